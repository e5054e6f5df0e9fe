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
     * Whether a research is ended when its page stops or the service is abandoned, even while it
     * is only being shown.
     */
    public boolean shouldKeepAlive() {
        return SettingsStorage.get(context).getBoolean("settings.keepAlive", false);
    }
}
