/*
 * Keeps one instance per application context and reads the diagnostics switch from the app's
 * settings. reportDeviceError adds the session's request index and state to the log only when that
 * switch is on and a session is given. Otherwise it logs the bare exception.
 */
package diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

import ecg.device.DeviceSession;
import logging.Logger;
import preferences.SettingsStorage;

/**
 * Device diagnostics: when the user turns them on, device errors are logged with the state of
 * the session they happened in.
 */
public class DeviceDiagnostics {
    private static DeviceDiagnostics instance;
    private final Context context;
    private final SharedPreferences prefs;

    private DeviceDiagnostics(Context context) {
        this.context = context;
        prefs = SettingsStorage.get(context);
    }

    public static synchronized DeviceDiagnostics getInstance(Context context) {
        // The stored context is always the application context, so this comparison rebuilds the
        // instance only when the application context itself differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DeviceDiagnostics(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isEnabled() {
        // Off unless the user has stored true.
        return prefs.getBoolean("settings.diagnostics", false);
    }

    public static void reportDeviceError(Context context, Exception e, DeviceSession session) {
        if (getInstance(context).isEnabled() && session != null) {
            Logger.logWithTag(e, "session", "requests: " + session.getIndex() + ", written: " + session.getState(), 0);
        } else {
            Logger.logException(e);
        }
    }
}
