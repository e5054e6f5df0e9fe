/*
 * The life cycle of a research, with tests for the recording and stopping phases.
 */
package state;

/**
 * The states of a research: created, starting the dongle, showing the live signal, saving
 * (recording) it, then finishing or terminating.
 */
public enum ResearchState {
    Idle,
    Initialising,
    Showing,
    Saving,
    Finishing,
    Finished,
    Terminating,
    Terminated;

    public boolean isRecording() {
        return this == Saving;
    }

    /**
     * True only during Finishing and Terminating, not after them, so a check for "ended" must also
     * test Finished and Terminated.
     */
    public boolean isStopping() {
        return this == Finishing || this == Terminating;
    }
}
