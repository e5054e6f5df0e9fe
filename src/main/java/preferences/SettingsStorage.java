/*
 * Gives every caller the same private preferences file named settings, so keys are shared across
 * the app.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings file.
 */
public final class SettingsStorage {
    private SettingsStorage() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
