/*
 * A lazily created singleton that only writes a log line when the service enters or leaves the
 * foreground.
 */
package tracking;

import android.content.Context;

import logging.Logger;

/**
 * Follows whether the research service runs in the foreground, for the logs.
 */
public class ForegroundStateTracker {
    private static ForegroundStateTracker instance;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized ForegroundStateTracker getInstance(Context context) {
        if (instance == null)
            instance = new ForegroundStateTracker();
        return instance;
    }

    public void onStarted() {
        Logger.log("research service in the foreground");
    }

    public void onStopped() {
        Logger.log("research service left the foreground");
    }
}
