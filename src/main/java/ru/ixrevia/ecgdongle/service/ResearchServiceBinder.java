/*
 * Serves as the Binder returned from onBind, linking one client to the service. A client calls
 * register to join the service's listener list, sets a job listener and a detach callback, and
 * calls attachDevice, which is passed straight to the service. Service callbacks are reposted to
 * the handler, so clients receive them on the binder's creating thread. unregister clears the
 * listener and then removes the binder, which schedules the service's unused-job check.
 */
package ru.ixrevia.ecgdongle.service;

import android.os.Binder;
import android.os.Handler;

import ru.ixrevia.ecgdongle.model.JobView;
import ru.ixrevia.ecgdongle.model.ResearchJob;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.ShouldReconnectDeviceException;

import client.ConnectionRequest;
import client.DeviceDetachCallback;
import client.JobChangeListener;

/**
 * Binder handed to clients of {@link DongleResearchService}.
 */
public class ResearchServiceBinder extends Binder implements JobChangeListener {
	private final DongleResearchService service;
	private DeviceDetachCallback callback;
	private JobChangeListener listener;
	/**
	 * Bound to the looper of the thread that created the binder, which is onBind's thread.
	 */
	private final Handler handler = new Handler();

	public ResearchServiceBinder(DongleResearchService service) {
		this.service = service;
	}

	public void register() {
		service.addListener(this);
	}

	public void unregister() {
		// Later onJobChanged calls deliver nothing. Posts already queued still run because they
		// captured the listener.
		listener = null;
		service.removeListener(this);
	}

	public ResearchJob getJob() {
        return service.job;
	}

	public void attachDevice(ConnectionRequest connection) throws AlreadyDisconnectedException, ShouldReconnectDeviceException {
		service.attachDevice(connection);
	}

	@Override
	public void onJobChanged(ResearchJob job) {
		// Read once, so a concurrent setListener or unregister cannot null the listener between
		// the check and the post.
		JobChangeListener listener = this.listener;
		if (listener != null) {
			handler.post(() -> deliverJob(listener, job));
		}
	}

	private static void deliverDevice(DeviceDetachCallback cb, IDevice d) {
		cb.onDeviceDetached(d);
	}

	private static void deliverJob(JobChangeListener listener, ResearchJob j) {
		listener.onJobChanged(j);
	}

	public void notifyDeviceDisconnected(IDevice device) {
		DeviceDetachCallback callback = this.callback;
		if (callback != null) {
			handler.post(() -> { deliverDevice(callback, device); });
		}
	}
	public void setCallback(DeviceDetachCallback listener) {
		this.callback = listener;
	}

	// The user listener
	public void setListener(JobChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Aborts the service job and clears the current job if it is the given one.
	 */
	public void detachJob(JobView job) {
		// The service must have a job here, since abortJob does not check for one.
		service.abortJob();
		if (DongleResearchService.currentJob == job) {
			DongleResearchService.currentJob = null;
		}
	}
}
