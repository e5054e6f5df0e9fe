/*
 * Each call builds a new LocationState; this is the way for code outside the package to get one.
 */
package ecg.location;

import android.content.Context;

/**
 * Where the last known position and country are kept.
 */
public final class LocationStore {
    private LocationStore() {
    }

    public static LocationState getState(Context context) {
        return new LocationState(context);
    }
}
