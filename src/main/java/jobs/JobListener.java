/*
 * Callbacks from an EventStateMachine. One fires for each change of its ResearchState, with the
 * old and new values, and one for each ResearchEvent.
 */
package jobs;

import driver.EventStateMachine;
import driver.ResearchEvent;
import state.ResearchState;

/**
 * Hears of a research's state transitions and of the events it handled.
 */
public interface JobListener {
    void onJobStatusChanged(EventStateMachine job, ResearchState oldStatus, ResearchState newStatus);

    void onJobNotification(EventStateMachine job, ResearchEvent event);
}
