/*
 * Receives the job itself, so the listener can show it anew.
 */
package client;

import ru.ixrevia.ecgdongle.model.ResearchJob;

/**
 * Told, on the binder's thread, that the service's job was started or has to be shown anew.
 */
public interface JobChangeListener {
    void onJobChanged(ResearchJob job);
}
