/*
 * Reads and writes the position and the country in the app's SharedPreferences. store always
 * records the current time, which isUpToDate compares against a 24 hour limit. Doubles are kept as
 * their long bit patterns because SharedPreferences has no double type, so they are read back
 * exactly.
 */
package ecg.location;

import android.content.Context;
import android.content.SharedPreferences;

import preferences.SettingsStorage;

/**
 * The last known position and country, as stored, and whether they are recent.
 */
public class LocationState {
    /**
     * 24 × 3600 × 1000 = 86,400,000 milliseconds.
     */
    private static final long MAX_AGE = 24L * 3600 * 1000;
    private final Context context;
    private final SharedPreferences prefs;

    LocationState(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = SettingsStorage.get(context);
    }

    public GeoPosition getLastLocation() {
        // The latitude key stands for a whole stored position, since store writes all five fields
        // together.
        if (!prefs.contains("location.latitude"))
            return null;
        return new GeoPosition(Double.longBitsToDouble(prefs.getLong("location.latitude", 0)),
                Double.longBitsToDouble(prefs.getLong("location.longitude", 0)),
                Double.longBitsToDouble(prefs.getLong("location.altitude", 0)),
                prefs.getFloat("location.precision", 0), prefs.getString("location.type", null));
    }

    public CountryInfo getCountry() {
        String code = prefs.getString("location.country", null);
        return code == null ? null : new CountryInfo(code);
    }

    public boolean isUpToDate() {
        // If no time was ever stored, the time reads as 0, so the difference is huge and the
        // result is false.
        return System.currentTimeMillis() - prefs.getLong("location.time", 0) < MAX_AGE;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Stores the position, when known, and the country, now.
     */
    public void store(GeoPosition position, String country) {
        // The time is written even when both arguments are null or empty.
        SharedPreferences.Editor editor = prefs.edit().putLong("location.time", System.currentTimeMillis());
        // A null or empty country leaves the stored one as it was.
        if (country != null && !country.isEmpty())
            editor.putString("location.country", country);
        if (position != null) {
            editor.putLong("location.latitude", Double.doubleToLongBits(position.getLatitude()))
                    .putLong("location.longitude", Double.doubleToLongBits(position.getLongitude()))
                    .putLong("location.altitude", Double.doubleToLongBits(position.getAltitude()))
                    .putFloat("location.precision", position.getPrecision())
                    .putString("location.type", position.getType());
        }
        // apply writes to disk asynchronously, but reads from these prefs see the new values at
        // once.
        editor.apply();
    }
}
