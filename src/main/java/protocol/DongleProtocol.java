/*
 * Runs one research per startScan on a new thread. It opens the device session and starts the
 * research. It then loops: it takes each packet, applies any pending filter and the channel
 * configuration, and queues the packet on the output handler until stopDongle. Status listeners
 * hear Connecting, Scanning and Stopped in that order, and the stop reason and error are set
 * before Stopped. A static lock per device keeps runs of different instances on the same device
 * one after another.
 */
package protocol;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import channels.ChannelFilters;
import dongle.output.DongleOutputHandler;
import dongle.output.DongleResult;
import driver.DataListener;
import driver.Dongle;
import driver.DongleError;
import driver.DongleSettings;
import driver.DongleState;
import driver.DongleStateListener;
import driver.DongleStatus;
import ecg.device.DeviceLink;
import ecg.device.DeviceSession;
import link.ResearchOptions;
import logging.Logger;
import ru.ixrevia.transport.demo.IFakeDevice;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.BadAccessCodeException;
import ru.ixrevia.transport.exception.RequestFailedException;
import ru.ixrevia.transport.exception.WeirdReplyException;
import ru.ixrevia.transport.filter.FilterSettings;

/**
 * The driver of a device: on its own thread it opens the device's session, synchronizes and
 * starts the research, then hands each data packet to the data listener through a
 * DongleOutputHandler until it is stopped, and stops the research on the device.
 */
public class DongleProtocol implements Dongle {
    /**
     * Gives each output handler a distinct number, starting at 1.
     */
    private static final AtomicInteger counter = new AtomicInteger();
    /**
     * One lock object per device, shared by all instances, so two protocols on one device never
     * run sessions at the same time.
     */
    private static final Map<IDevice, Object> deviceLocks = new ConcurrentHashMap<>();

    private final Context context;
    private final IDevice device;
    private final ResearchOptions options;
    private final DongleOutputHandler output;
    private final List<DongleStateListener> statusListeners = new CopyOnWriteArrayList<>();
    private final DongleSettings settings;
    private volatile DongleState state = DongleState.Idle;
    private volatile ChannelFilters scanState;
    private volatile DongleError error;
    private volatile DongleStatus stopReason;
    private volatile FilterSettings filter = new FilterSettings();
    /**
     * Filter waiting for the driver thread. setFilter sets it, and the next loop pass takes it and
     * then clears it.
     */
    private volatile FilterSettings pendingFilter;
    private volatile boolean stopRequested;
    private volatile DataListener listener;
    /**
     * Plain field, so set it before startScan: Thread.start makes earlier writes visible to the
     * driver thread.
     */
    private long requiredAccessCode;
    private Thread thread;

    public DongleProtocol(Context context, IDevice device, ResearchOptions options) {
        this.context = context.getApplicationContext();
        this.device = device;
        this.options = options;
        this.output = new DongleOutputHandler(counter.incrementAndGet());
        this.settings = new DongleSettings(this.context);
    }

    /**
     * The access code the research must be started with; 0 for none.
     */
    public void setRequiredAccessCode(long accessCode) {
        this.requiredAccessCode = accessCode;
    }

    @Override
    public IDevice getDevice() {
        return device;
    }

    @Override
    public Dongle attachListener(DataListener listener) {
        this.listener = listener;
        output.setListener(listener);
        return this;
    }

    @Override
    public Dongle attachStatusListener(DongleStateListener listener) {
        if (!statusListeners.contains(listener))
            statusListeners.add(listener);
        return this;
    }

    @Override
    public void detach(DongleStateListener listener) {
        statusListeners.remove(listener);
        // An object that is both the status listener and the data listener stops getting data too.
        if (this.listener == listener) {
            this.listener = null;
            output.setListener(null);
        }
    }

    @Override
    public synchronized void startScan() {
        // Only one run per instance. thread is cleared when the run ends, so startScan can then
        // start a new one.
        if (thread != null)
            return;
        stopRequested = false;
        thread = new Thread(this::run, "Dongle driver " + device);
        thread.start();
    }

    @Override
    public void stopDongle() {
        // Only raises the flag. The loop sees it after the current packet, so the thread ends
        // later.
        stopRequested = true;
    }

    @Override
    public void resetScan() {
        scanState = null;
    }

    @Override
    public void close() {
        stopDongle();
        output.stop();
    }

    @Override
    public ChannelFilters getScanState() {
        return scanState;
    }

    @Override
    public DongleError getError() {
        return error;
    }

    @Override
    public DongleStatus getStopReason() {
        return stopReason;
    }

    @Override
    public FilterSettings getFilter() {
        return filter;
    }

    @Override
    public void setFilter(FilterSettings filter) {
        this.filter = filter;
        pendingFilter = filter;
    }

    @Override
    public DongleSettings getSettings() {
        return settings;
    }

    @Override
    public boolean isAvailable(Context context) {
        return state == DongleState.Connecting || state == DongleState.Scanning;
    }

    @Override
    public boolean isBroadcasting(Context context) {
        return state == DongleState.Scanning && device.isAttached(context);
    }

    private void setState(DongleState newState) {
        DongleState old = state;
        state = newState;
        // Listeners run on the calling thread, which is the driver thread during a run. The
        // copy-on-write list lets them detach during the callback.
        for (DongleStateListener l : statusListeners) {
            l.onDongleStateChanged(this, old, newState);
        }
    }

    /**
     * One research on a device at a time: the run of a research that is still stopping ends
     * before the next one opens its session.
     */
    private void run() {
        synchronized (deviceLocks.computeIfAbsent(device, d -> new Object())) {
            runSession();
        }
    }

    private void runSession() {
        setState(DongleState.Connecting);
        DeviceSession session = null;
        try {
            session = device.openSession(context, null, null);
            session.reset();
            // 0 means no access code, so the call is skipped.
            if (requiredAccessCode != 0)
                session.setRequiredAccessCode(requiredAccessCode);
            DongleResult result = session.startResearch(options);
            // A non-null status means the research never started streaming; that status becomes
            // the stop reason as is.
            if (result.status != null) {
                stopReason = result.status;
            } else {
                stream(session, result);
                // Without an exception, stream returns only once a stop was requested.
                stopReason = DongleStatus.StopRequested;
            }
        } catch (BadAccessCodeException e) {
            // A wrong code is readable through getError and also ends the run as bad data.
            error = DongleError.BadAccessCode;
            stopReason = DongleStatus.BadData;
        } catch (WeirdReplyException e) {
            Logger.logException(e);
            stopReason = DongleStatus.BadData;
        } catch (RequestFailedException e) {
            Logger.logException(e);
            stopReason = DongleStatus.DisconnectedWhileCommunicating;
        } catch (RuntimeException e) {
            // an unsupported device, or data the driver cannot read: the research ends too
            Logger.logException(e);
            stopReason = DongleStatus.BadData;
        } finally {
            if (session != null)
                stopSession(session);
            // thread is cleared before Stopped is announced, so a listener reacting to Stopped can
            // call startScan again. The new thread then waits on the device lock until this run
            // exits.
            synchronized (this) {
                thread = null;
            }
            setState(DongleState.Stopped);
        }
    }

    private void stream(DeviceSession session, DongleResult result) throws WeirdReplyException {
        // Set before Scanning is announced, so getScanState is non-null for listeners; a fake
        // device is flagged to the filters.
        scanState = new ChannelFilters(result.session, device instanceof IFakeDevice);
        setState(DongleState.Scanning);
        // The first packet comes with the start result, and later ones come from getLink.
        DeviceLink packet = result.packet;
        while (!stopRequested) {
            FilterSettings newFilter = pendingFilter;
            if (newFilter != null) {
                pendingFilter = null;
                // A new filter is applied before the next packet is configured and queued.
                session.applyFilter(scanState, newFilter);
            }
            packet.applyConfig(scanState);
            output.enqueue(packet);
            packet = session.getLink();
        }
    }

    private void stopSession(DeviceSession session) {
        try {
            // A failure here is only logged, so release and close still run.
            session.setEnabled(true);
        } catch (Exception e) {
            Logger.logException(e);
        }
        session.release();
        session.close();
    }
}
