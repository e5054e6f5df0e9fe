/*
 * Reads the keep-alive switch from the app's settings each time it is asked.
 */
package driver;

import android.content.Context;

import preferences.SettingsStorage;

/**
 * The user's settings for the dongle's driver.
 */
public class DongleSettings {
    private final Context context;

    public DongleSettings(Context context) {
        this.context = context;
    }

    /**
     * Whether a research that is only being shown keeps running when its page stops or the
     * service is abandoned.
     */
    public boolean shouldKeepAlive() {
        // False unless the user has stored true.
        return SettingsStorage.get(context).getBoolean("settings.keepAlive", false);
    }
}
