/*
 * Static accessors over the app's settings preferences, each reading or writing one "dongle." key.
 * Writes use apply, which stores asynchronously.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import ecg.device.DeviceSession;
import ecg.device.ReplyMode;
import preferences.SettingsStorage;
import ru.ixrevia.ecgdongle.model.usb.UsbSessionStats;

/**
 * What the app keeps about the USB dongle between sessions: the reply mode ("crutches") the
 * dongle is driven with, its saved access code, and the counters of the last session.
 */
public final class DongleStorage {
    private DongleStorage() {
    }

    private static SharedPreferences prefs(Context context) {
        return SettingsStorage.get(context);
    }

    public static ReplyMode getReplyMode(Context context) {
        // The enum is stored by ordinal. Reordering ReplyMode changes what saved values mean, and
        // a stored number outside the range throws. ReplyMode.No is the default.
        return ReplyMode.values()[prefs(context).getInt("dongle.replyMode", ReplyMode.No.ordinal())];
    }

    public static long getSavedAccessCode(Context context) {
        return prefs(context).getLong("dongle.accessCode", 0);
    }

    public static void saveSentCount(Context context, int count) {
        prefs(context).edit().putInt("dongle.sentCount", count).apply();
    }

    public static void saveSessionStats(Context context, UsbSessionStats stats, DeviceSession session) {
        // All four counters go in one editor, so they are saved together.
        prefs(context).edit()
                .putInt("dongle.stats.gotReplies", stats.getDefault())
                .putInt("dongle.stats.lostReplies", stats.getMin())
                .putInt("dongle.stats.lostReplyFacts", stats.getMax())
                .putInt("dongle.stats.requests", session.getIndex())
                .apply();
    }
}
