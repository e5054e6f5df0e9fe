/*
 * Runs as an Android bound service that owns at most one research job and the device connection it
 * uses. Clients bind through ResearchServiceBinder, register as listeners and call attachDevice.
 * attachDevice either starts a job, by creating and binding a connection, or decides whether the
 * existing job is kept, replaced, or the caller must retry. The job controller, the connection
 * protocol and the device monitor report back through listener callbacks, and dongle state is
 * moved onto the main thread through a Handler. A static currentJob mirrors the job for the static
 * getters, and updateServiceState decides from the job, connection and listener count whether the
 * foreground notification is shown.
 */
package ru.ixrevia.ecgdongle.service;

import ecg.device.ConfigurableHandle;

import driver.Dongle;
import driver.DongleState;
import driver.DongleStateListener;
import driver.DongleStatus;
import driver.EventStateMachine;
import driver.ResearchEvent;
import jobs.JobListener;

import monitor.DeviceConnectionListener;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import tracking.ForegroundStateTracker;

import dongle.DongleHandle;
import app.App;
import notifier.StatusNotifier;
import protocol.DongleProtocol;
import dongle.research.ResearchController;
import state.ResearchState;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;
import ru.ixrevia.ecgdongle.model.JobRegistry;
import ru.ixrevia.ecgdongle.model.JobView;
import ru.ixrevia.ecgdongle.model.ListenerList;
import ru.ixrevia.ecgdongle.model.ResearchJob;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.transport.demo.FakeDeviceConnection;
import ru.ixrevia.transport.demo.IFakeDevice;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.ShouldReconnectDeviceException;

import notification.ResearchNotification;

import client.ConnectionRequest;

public class DongleResearchService extends Service implements JobListener, DongleStateListener, BatteryChargingManager.ChargingListener {
	/**
	 * Static so getResearch and getScanningConfig work without a service instance. It is set in
	 * startJob and onStartCommand, and cleared in abortJob, handleJobStatus and the binder's
	 * detachJob.
	 */
	static ResearchJob currentJob = null;
	ResearchJob job;
	protected ConnectionRequest connection;
	/**
	 * A null value means no device connection is held. The device listener reads it under the
	 * service lock because it may run on another thread.
	 */
	ConfigurableHandle jobConnection;
	JobRegistry jobRegistry;

    private ResearchNotification foregroundNotification;

	private final ListenerList listeners = new ListenerList();
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service.
	 * Android creates services on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Registered for the job's device in startJob and removed in releaseJob.
	 */
	private final DeviceConnectionListener deviceListener = new DeviceConnectionListener() {
		@Override
		public void onDetached(final IDevice device, boolean bluetooth) {
			// if the job's device has disconnected, the job is told about it
			ConfigurableHandle c;
			synchronized (DongleResearchService.this) {
				c = jobConnection;
			}
			// A detach of a different device while a connection is held is ignored.
			if (c != null && c.getDevice().equals(device)) {
				onDeviceDisconnected(device);
			} else if (c == null) {
				// propagate directly to those without jobs
				for (ResearchServiceBinder l : listeners) {
					l.notifyDeviceDisconnected(device);
				}
			}
		}


		@Override
		public void onAttached(IDevice device, boolean bluetooth) {
		}
	};

    /**
     * Does nothing if a notification already exists, so repeated calls keep one notification under
     * id 1. The plain status notification is hidden first so both are never shown together.
     */
    private void startForegroundNotification(boolean recreating) {
        if (foregroundNotification == null) {
            StatusNotifier.getInstance(this).hide();
            foregroundNotification = new ResearchNotification(this, recreating);
            ForegroundStateTracker.getInstance(this).onStarted();
            startForeground(1, foregroundNotification.getNotification());
        }
    }

    /**
     * Passing null skips the connected status. attachDevice and startJob do this when no device
     * was actually taken.
     */
    private void stopForegroundNotification(IDevice device) {
        if (foregroundNotification != null) {
            stopForeground(true);
            if (device != null && !(device instanceof IFakeDevice)) {
                StatusNotifier.getInstance(this).showConnected(false, false);
            }
            foregroundNotification.cancel();
            ForegroundStateTracker.getInstance(this).onStopped();
            foregroundNotification = null;
        }
    }

	public static Research getResearch() {
		ResearchJob job = currentJob;
		return job == null? null : job.getResearch();
	}

    public static StartScanningConfig getScanningConfig() {
        ResearchJob job = currentJob;
        return job == null? null : job.getScanRequest().getConfig();
    }

	private boolean isForeground() {
		return isServiceRunningForeground(this, getClass());
	}

	/**
	 * Returns the foreground flag of the first running service whose class name matches, and false
	 * if none matches.
	 */
	public static boolean isServiceRunningForeground(Context c, Class serviceClass) {
        ActivityManager manager = (ActivityManager)c.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }

        return false;
    }


	/**
	 * Runs one second after a listener is removed, so a client that rebinds within that second
	 * keeps its running session.
	 */
	private void abandonJobIfUnused() {
        // with no listeners left, nobody is going to stop the running job
		if (!hasListeners()) {
            ResearchJob job = this.job;
			if (job != null && job.getSession() != null && job.getSession().isRunning()) {
				job.getController().postEvent(ResearchEvent.ResearchServiceAbandoned);
			}
		}
	}


	private void updateForegroundState(IDevice device) {
		if (device.isOnline() && device.isAttached(getApplicationContext())) {
			StatusNotifier.getInstance(this).showConnected((device instanceof IFakeDevice), isForeground());
		} else {
			// device is offline or no longer attached
			StatusNotifier.getInstance(this).hide();
		}
	}

	/**
	 * Does not close the connection or clear currentJob; abortJob and handleJobStatus do that. job
	 * is nulled before updateServiceState so the released job no longer counts toward the
	 * foreground check.
	 */
	void releaseJob() {
		// notify listeners
		jobRegistry.onJobReleased(job);
		job = null;
		BatteryChargingManager.getInstance().removeListener(this);


        FlavorConfig c = App.flavorConfig;
        c.getDeviceMonitor().setActive(false);
        updateServiceState();
		c.getDeviceMonitor().removeListener(deviceListener);
    }

	/**
	 * The notification is started before the attachment check so the service is foreground while
	 * the job is set up. It is dropped again if the device is already gone.
	 */
	public void attachDevice(ConnectionRequest newConnection) throws AlreadyDisconnectedException, ShouldReconnectDeviceException {
        startForegroundNotification((newConnection.getDevice() instanceof IFakeDevice));
		if (!newConnection.getDevice().isAttached(this)) {
            stopForegroundNotification(null);
			throw new AlreadyDisconnectedException();
		}

		// job does not exist. start it.
		ResearchJob job = this.job;

		if (job == null) {
			startJob(newConnection);
		} else {
			Log.d("usbService","job exists in status " + job.getController().getStatus().toString());
			switch (job.getController().getStatus()) {
				case Initialising:
					// a job that has been initialising for too long is aborted; the caller should retry
					if (System.currentTimeMillis() - job.getSession().getTimestamp() > 3000) {
						abortJob();
						throw new ShouldReconnectDeviceException();
					}
					break;
				case Finished:
				case Terminated:
				case Finishing:
				case Terminating:
					// An ending job whose session is still running is aborted and replaced at once
					// by a new job for this connection.
					if (!job.getSession().isRunning()) {
						throw new ShouldReconnectDeviceException(); // instruct the calling thread to repeat the call
					}
					abortJob();
					startJob(newConnection);
					return;
				default:
					break;
			}

			// job exists and is running. notify listeners that it should be recreated
			for (ResearchServiceBinder l : listeners) {
				l.onJobChanged(job);
			}
		}
	}

	/**
	 * An open connection to the same device is reused. A connection to another device, or one
	 * whose research is still ending, is closed first. If no connection can be bound, no job is
	 * created and the foreground notification is dropped.
	 */
	void startJob(ConnectionRequest newConnection) {
		// Kept so ResearchSaveListener can read the connection options when a research finishes.
		connection = newConnection;

		if (jobConnection == null) {
			bindConnection(createConnection(newConnection));
		} else if (!jobConnection.getDevice().equals(newConnection.getDevice()) || !jobConnection.isRunning()) {
			// if connection is already open, but with another device or still stopping, we'll forcibly close old connection
			jobConnection.setRunning(true);
			// detachDevice closes the old protocol, nulls jobConnection and drops the foreground
			// notification. A new connection is then bound in its place.
			detachDevice(jobConnection.getDevice());
			bindConnection(createConnection(newConnection));
		}

		if (jobConnection == null) {
			stopForegroundNotification(null);
			Log.e("usbService", "startJob: ", new IllegalStateException("device is not connected"));
			return;
		}

		// Order matters: the service listens on the controller before the registry sees the job
		// and before start, so no early status change is missed.
		job = new ResearchJob(this, jobConnection, newConnection);
		job.getController().addListener(this);
		jobRegistry.onJobStarted(job);
		job.start();
		currentJob = job;
		updateServiceState();

        FlavorConfig fc = App.flavorConfig;

		fc.getDeviceMonitor().addListener(newConnection.getDevice(), deviceListener, false);
		fc.getDeviceMonitor().setActive(true);

		// The charging listener is only added for USB devices. detachDevice and releaseJob both
		// remove it.
		if (newConnection.getDevice().isUsb()) {
			BatteryChargingManager.getInstance().addListener(this);
		}

		// notify listeners
		for (ResearchServiceBinder l : listeners) {
			l.onJobChanged(job);
		}
	}

	/**
	 * Expects a job to exist. The device is read first because releaseJob nulls the job. The
	 * listener is removed before destroy, so status changes the destruction raises do not reach
	 * handleJobStatus.
	 */
	void abortJob() {
        ResearchJob job = this.job;
		IDevice device = job.getController().getDongle().getDevice();

        job.getController().removeListener(this);
        job.destroy();

		releaseJob();
		currentJob = null;

		detachDevice(device);
	}

	/**
	 * Ignores null. A bound connection reports dongle state to onDongleStateChanged through the
	 * protocol's status listener.
	 */
	void bindConnection(ConfigurableHandle connection) {
		if (connection != null) {
			jobConnection = connection;
			connection.getProtocol().attachStatusListener(this);
		}
	}

	/**
	 * The driver tells its state on its own thread; the service handles it on the main thread,
	 * where its fields are used.
	 */
	@Override
	public void onDongleStateChanged(Dongle dongle, DongleState oldState, DongleState newState) {
		handler.post(() -> handleDongleState(dongle, newState));
	}

	/**
	 * Only Stopped is acted on: the connection is closed, the service state is updated, the
	 * service asks to stop, and the status notification is refreshed for the stopped device.
	 */
	private void handleDongleState(Dongle dongle, DongleState newState) {
		// the end of a driver that a new connection has replaced
		if (jobConnection != null && jobConnection.getProtocol() != dongle) {
			return;
		}
		switch (newState) {
			case Stopped:
				final IDevice device = dongle.getDevice();


				detachDevice(device);
				updateServiceState();
				stopSelf();

				updateForegroundState(device);


                switch (dongle.getStopReason()) {
                    default:
                        break;
                }
				break;
			default:
				break;
		}
	}

	@Override
	public void onJobStatusChanged(EventStateMachine job, ResearchState oldStatus, ResearchState newStatus) {
		handleJobStatus((ResearchController) job, oldStatus, newStatus);
	}


	/**
	 * Fake devices get an in-process connection. An access code of 0 requires none.
	 */
	public ConfigurableHandle createConnection(ConnectionRequest connection) {
		IDevice device = connection.getDevice();
		connection.isOffline();
		if (device instanceof IFakeDevice) {
			return new FakeDeviceConnection(this, (IFakeDevice) device);
		}
		DongleProtocol handle = new DongleProtocol(this, device, null);
		if (connection.getOptions().getAccessCode() != 0) {
			handle.setRequiredAccessCode(connection.getOptions().getAccessCode());
		}
		return new DongleHandle(handle);
	}

	/**
	 * The device argument only chooses what stopForegroundNotification shows. Whatever connection
	 * is current is detached and closed, whichever device it belongs to.
	 */
	void detachDevice(IDevice device) {
		ConfigurableHandle current = jobConnection;
		if (current != null) {
			current.getProtocol()
					.detach(this);

			jobConnection.getProtocol().close();
			jobConnection = null;
			stopForegroundNotification(device);
		}
		// Runs even when no connection is held, so the charging listener never outlives the
		// connection.
		BatteryChargingManager.getInstance().removeListener(this);
	}


	@Override
	public void onDongleEvent(Dongle dongle, DongleStatus event) {

	}

	@Override
	public void onJobNotification(EventStateMachine job, ResearchEvent notification) {
		handleJobEvent((ResearchController) job, notification);
	}

	public JobView getJob() {
		return job;
	}

	/**
	 * Dead listeners are purged first so stale binders cannot keep the service foreground.
	 * Example: with no job and only a fake-device connection with no listeners, all three terms
	 * are false, so the notification is stopped.
	 */
	public void updateServiceState() {
		listeners.purgeDead();
		boolean isForegroundServiceRequired =
				// a connected device has listeners
				(jobConnection != null) && (listeners.size() > 0)
				||
						// the job still needs the service
						(job != null && job.getController().isAvailableOn(this))
				||
						// a real device is still active
						(jobConnection != null && !(jobConnection.getDevice() instanceof IFakeDevice) && jobConnection.getProtocol().isBroadcasting(this));

		if (!isForegroundServiceRequired && foregroundNotification != null) {
			IDevice device = null;
			if (job != null) {
				device = job.getController().getDongle().getDevice();
			} else if (jobConnection != null) {
				device = jobConnection.getDevice();
			}
			stopForegroundNotification(device);
		} else if (isForegroundServiceRequired && foregroundNotification == null) {
			startForegroundNotification(job != null && job.isDemo());
		} else if (isForegroundServiceRequired && job != null &&
				(foregroundNotification.isDemo() != job.isDemo())) {
			foregroundNotification = new ResearchNotification(this, job.isDemo());
			foregroundNotification.show();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ResearchServiceBinder(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// jobRegistry must exist before startJob or releaseJob run, and those use it
		// unconditionally.
		jobRegistry = new ResearchSaveListener(this);
	}

	@Override
	public void onDestroy() {
		// An active job is terminated so it does not outlive the service.
		ResearchJob job = this.job;
		if (job != null && job.isActive()) {
			this.job.terminate();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start with an intent re-syncs the static currentJob with this instance's job.
		if (intent != null) {
			currentJob = job;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public boolean hasListeners() {
		listeners.purgeDead();
		return listeners.size() > 0;
	}

	@Override
	public void onChargerStateChanged(boolean isPluggedIn) {
		// Only plugging in is handled; unplugging is ignored, as is any change while no job
		// exists.
		if (isPluggedIn && job != null) {
			IDevice device = job.getSession().getProtocol().getDevice();
			FlavorConfig c = App.flavorConfig;
			c.getRouter().onStickEvent(5, device);
			c.getRouter().showPage(Page.waitForUsbStick());
			job.getController().postEvent(ResearchEvent.ChargerPluggedIn);
		}
	}

	public void addListener(ResearchServiceBinder l) {
		// Duplicates are skipped, so a binder that registers twice is notified once.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

    public void removeListener(ResearchServiceBinder l) {
        listeners.remove(l);
        handler.postDelayed(this::abandonJobIfUnused, 1000);
    }

	void onDeviceDisconnected(final IDevice device) {
		// With a job, the disconnect is posted as an event and handled later in handleJobEvent.
		// Without one, the activity is opened with the USB detach action, any launch failure is
		// ignored, and the connection is closed before the service stops itself.
		if (job != null)
			job.getController().postEvent(ResearchEvent.DisconnectedBroadcast);
		else {
			try {
				Intent intent = new Intent(this, MainActivityEcgStick.class);
				intent.setAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception ignored) {}

			detachDevice(device);
			stopSelf();

		}
	}


	/**
	 * Stopped scanning only closes the connection. A disconnect also updates the foreground state
	 * and stops the service.
	 */
	public void handleJobEvent(ResearchController job, ResearchEvent event) {
		IDevice device = job.getDongle().getDevice();

		switch(event) {
			case DongleStoppedScanning:
				detachDevice(device);
				break;
			case DisconnectedBroadcast:
				detachDevice(device);
				updateServiceState();
				stopSelf();
				break;
			default:
				break;
		}
	}

	public void handleJobStatus(ResearchController job, ResearchState oldStatus, ResearchState newStatus) {
		// Terminal states release the job and clear currentJob. Otherwise the status notification
		// is refreshed only when leaving recording for a state that is neither recording nor
		// stopping.
		switch (newStatus) {
			case Terminated:
			case Finished:
				job.removeListener(this);
				releaseJob();

				currentJob = null;

				updateForegroundState(job.getDongle().getDevice());
				break;
			default:
				if (oldStatus.isRecording() && (!newStatus.isRecording() && !newStatus.isStopping())
						) {
					updateForegroundState(job.getDongle().getDevice());
				}
				break;
		}
	}
}
