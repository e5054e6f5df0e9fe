/*
 * Reads the last network-provider location and a lower-case country code through the state's
 * context, then hands both to LocationState.store in one call. The position may be null, and the
 * country falls back from the mobile network to the locale.
 */
package ecg.update;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

import ecg.location.GeoPosition;
import ecg.location.LocationState;

/**
 * Refreshes the stored position and country: the last location the system knows, and the country
 * of the mobile network, else of the device's locale.
 */
public final class LocationUpdater {
    private LocationUpdater() {
    }

    public static void update(LocationState state) {
        Context context = state.getContext();
        GeoPosition position = null;
        // Without location permission getLastKnownLocation throws SecurityException, and a missing
        // network provider gives IllegalArgumentException. Both leave position null rather than
        // failing the update.
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null)
                position = new GeoPosition(last.getLatitude(), last.getLongitude(), last.getAltitude(), last.getAccuracy(), last.getProvider());
        } catch (SecurityException | IllegalArgumentException e) {
            position = null;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getNetworkCountryIso();
        if (country == null || country.isEmpty())
            country = Locale.getDefault().getCountry();
        // Lower-casing with Locale.US keeps the result the same whatever the user's language is,
        // e.g. "US" becomes "us".
        state.store(position, country.toLowerCase(Locale.US));
    }
}
