/*
 * Receives the research service's job start and release events.
 */
package ru.ixrevia.ecgdongle.model;

/**
 * Told when the research service starts and releases a job.
 */
public interface JobRegistry {
    void onJobStarted(JobView job);

    void onJobReleased(JobView job);
}
