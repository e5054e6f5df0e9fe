/*
 * Drives one recording session with a dongle as an event-driven state machine. The driver calls
 * back here with data, which is passed unchanged to the given listener, and with state changes,
 * which become posted events. handleEvent reacts to these and to view and service events, mostly
 * by changing status. onStatusChanged then starts the scan, detaches from the driver, or completes
 * termination. isTransitionAllowed refuses a repeat of the current status, and refuses finishing
 * or terminating once the session is already ending or ended.
 */
package dongle.research;

import buffer.DataBuffer;

import ecg.device.ConfigurableHandle;

import driver.DataListener;
import driver.DataSink;
import driver.Dongle;
import driver.DongleError;
import driver.DongleState;
import driver.DongleStateListener;
import driver.DongleStatus;
import driver.EventStateMachine;
import driver.ResearchEvent;

import state.ResearchState;

import channels.ChannelFilters;
import ecg.device.DeviceLink;

import android.content.Context;

import logging.Logger;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.JobView;
import ru.ixrevia.transport.filter.FilterSettings;

public class ResearchController extends EventStateMachine implements DataSink, DongleStateListener {
    private final ConfigurableHandle serviceContainer;
    private final JobView dongleInfo;

    /**
     * Captured from the dongle when scanning starts or is found already running; volatile so any
     * thread reading it sees the latest value.
     */
    private volatile ChannelFilters scanState;
    private final Dongle dongleDriver;
    private final DataListener listener;

    private volatile long startTime;
    private DataBuffer dataBuffer = new DataBuffer();

    /**
     * Set by GotMinDuration and cleared by ResetResearch.
     */
    private boolean minDurationReached;

    /**
     * True only if the latest finish() came from the user; automatic finishes from disconnect,
     * stop or max duration store false.
     */
    private boolean finishRequested;
    /**
     * Set by the delay-start and expect-delay events, cleared by DataDelayFinished; AttachedToView
     * reads it to pick which event to post.
     */
    private volatile boolean presentationDelayActive = false;
    private Research research;

    public ChannelFilters getScanState() {
        return scanState;
    }

    public boolean isAvailableOn(Context context) {
        return dongleDriver.isAvailable(context);
    }

    public boolean isMinDurationReached() {
        return this.minDurationReached;
    }

    public boolean isFinishRequested() {
        return this.finishRequested;
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public void setDataBuffer(DataBuffer buffer) {
        this.dataBuffer = buffer;
    }

    public void setResearch(Research research) {
        this.research = research;
    }

    /**
     * Goes through setStatus, so it is refused once the session is finishing or ended; otherwise
     * onStatusChanged detaches from the driver and moves straight on to Terminated.
     */
    public void requestTerminate() {
        setStatus(ResearchState.Terminating);
    }

    public void applyFilter(FilterSettings filterType) {
        this.dongleDriver.setFilter(filterType);
    }


    /**
     * Takes the driver from the container and registers this object as both its data listener and
     * its status listener.
     */
    public ResearchController(DataListener listener, JobView dongleInfo, ConfigurableHandle serviceContainer) {
        super();
        this.dongleInfo = dongleInfo;
        this.serviceContainer = serviceContainer;
        this.dongleDriver = this.serviceContainer.getProtocol();
        this.dongleDriver.attachListener(this)
                .attachStatusListener(this);
        this.listener = listener;
    }


    @Override
    public void deliver(DeviceLink packet) {
        listener.deliver(packet);
    }

    @Override
    public void onDongleStateChanged(Dongle dongle, DongleState fromState, DongleState toState) {
        // Only Stopped and Scanning produce events; any other target state is ignored.
        switch (toState) {
            case Stopped:
                postEvent(ResearchEvent.DongleStoppedScanning);
                // A bad access code also reports an incompatible device, posted after the
                // stopped-scanning event.
                if (dongleDriver.getError() == DongleError.BadAccessCode) {
                    postEvent(ResearchEvent.IncompatibleDevice);
                }
                break;
            case Scanning:
                scanState = dongle.getScanState();
                postEvent(ResearchEvent.DongleStartedScanning);

                break;
        }
    }

    @Override
    protected void handleEvent(ResearchEvent event) {
        switch (event) {
            case ChargerPluggedIn:
                dongleDriver.stopDongle();
                requestTerminate();
                break;
            case AttachedToView:
                // Replays the current delay state to a newly attached view; if none is active,
                // DataDelayFinished is posted, which leaves the flag false.
                postEvent(presentationDelayActive ?
                        ResearchEvent.ExpectPresentationDataDelay :
                        ResearchEvent.DataDelayFinished);
                break;
            case PresentationDataDelayStarted:
                presentationDelayActive = true;
                break;
            case ExpectPresentationDataDelay:
                presentationDelayActive = true;
                break;
            case DataDelayFinished:
                presentationDelayActive = false;
                break;
            case StartedSaving:
                setStatus(ResearchState.Saving);
                break;
            case ResearchStored:
                // Maps the ongoing status to its finished one: Saving to Showing, Terminating to
                // Terminated, Finishing to Finished. A repeat in Terminated is ignored, and any
                // other status is logged rather than thrown.
                switch (status) {
                    case Saving:
                        setStatus(ResearchState.Showing);
                        break;
                    case Terminating:
                        setStatus(ResearchState.Terminated);
                        break;
                    case Finishing:
                        setStatus(ResearchState.Finished);
                        break;
                    case Terminated:
                        break;
                    default:
                        Logger.logException(new IllegalStateException("don't know what to do with ResearchStored event in status " + status.name()));
                }
                break;
            case ResetResearch:
                minDurationReached = false;
                break;
            case GotMinDuration:
                minDurationReached = true;
                break;
            case DisconnectedBroadcast:
                // Ignored while Finishing, so a disconnect during a finish in progress does not
                // reset the scan or call finish again.
                if (status != ResearchState.Finishing) {
                    dongleDriver.resetScan();
                    finish(false);
                }
                break;
            case ResearchFragmentStopped:
            case ResearchServiceAbandoned:
                // Stops the dongle and terminates when not showing, or when the keep-alive setting
                // is off.
                if (!isShowing() || !dongleDriver.getSettings().shouldKeepAlive()) {
                    dongleDriver.stopDongle();

                    requestTerminate();
                }
                break;
            case DongleStartedScanning:
                setStatus(ResearchState.Showing);
                break;
            case DongleStoppedScanning:
                // Same guard as for a disconnect; otherwise the scan is reset and the session
                // finished automatically.
                if (status != ResearchState.Finishing) {
                    dongleDriver.resetScan();
                    finish(false);
                }
                break;
            case GotMaxDuration:
                // No status guard here; if the session is already ending, the Finishing transition
                // is refused but finish still stops the dongle.
                finish(false);
                break;
        }
    }

    @Override
    public void onDongleEvent(Dongle dongle, DongleStatus status) {
        // Only DongleAlreadyScanning is handled, treated like a fresh scan start: the scan state
        // is captured and DongleStartedScanning posted, which moves the status to Showing.
        switch (status) {
            case DongleAlreadyScanning:
                scanState = dongle.getScanState();
                postEvent(ResearchEvent.DongleStartedScanning);
                break;
        }
    }

    @Override
    protected boolean isTransitionAllowed(ResearchState target) {
        // Example: from Showing, target Finishing matches no inner case, falls through, differs
        // from the status and is allowed. From Terminated, target Terminating returns false, and
        // any target equal to the current status returns false.
        switch (target) {
            case Finishing:
            case Terminating:
                switch (status) {
                    case Finishing:
                    case Terminating:
                    case Terminated:
                    case Finished:
                        return false;
                }
                // falls through: any other status allows the transition
            default:
                if (target == status) {
                    return false;
                }
        }
        return true;
    }

    @Override
    protected void onStatusChanged(ResearchState oldStatus, ResearchState newStatus) {
        // Finishing only detaches; Finished comes later from ResearchStored. Terminating detaches
        // and moves to Terminated at once. Other statuses need no driver action.
        switch (newStatus) {
            case Initialising:
                dongleDriver.startScan();
                break;
            case Finishing:
                dongleDriver.detach(this);
                break;
            case Terminating:
                dongleDriver.detach(this);
                setStatus(ResearchState.Terminated);
        }
    }

    @Override
    public void postEvent(ResearchEvent event) {
        super.postEvent(event);
    }

    /**
     * The flag is stored and stopDongle is called whatever setStatus decides about the Finishing
     * transition.
     */
    public void finish(boolean byUser) {
        this.finishRequested = byUser;
        setStatus(ResearchState.Finishing);
        dongleDriver.stopDongle();
    }


    public Dongle getDongle() {
        return dongleDriver;
    }

    public long getStartTime() {
        return startTime;
    }

    public DataBuffer getDataBuffer() {
        return dataBuffer;
    }

    public FilterSettings getFilter() {
        return dongleDriver.getFilter();
    }

    public JobView getDongleInfo() {
        return dongleInfo;
    }

    public Research getResearch() {
        return research;
    }
}
