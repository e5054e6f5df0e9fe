/*
 * The read-only side of a job: its research and its controller.
 */
package ru.ixrevia.ecgdongle.model;

import dongle.research.ResearchController;
import ru.ixrevia.common.model.Research;

/**
 * What pages and notifications read of a research job.
 */
public interface JobView {
    Research getResearch();

    ResearchController getController();
}
