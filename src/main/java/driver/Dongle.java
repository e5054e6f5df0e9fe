/*
 * Lets callers attach data and status listeners and drive a research through startScan,
 * stopDongle, resetScan and close. Callers can also read its state, error, stop reason, filter and
 * settings.
 */
package driver;

import android.content.Context;

import channels.ChannelFilters;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.filter.FilterSettings;

/**
 * The device driver a research runs on: it opens the device's session, starts the research and
 * streams its data packets to the attached listener, reporting its state to status listeners.
 */
public interface Dongle {
    IDevice getDevice();

    /**
     * Returns a Dongle so that attachments can be chained.
     */
    Dongle attachListener(DataListener listener);

    Dongle attachStatusListener(DongleStateListener listener);

    /**
     * Removes the listener from the status listeners, and as the data listener.
     */
    void detach(DongleStateListener listener);

    void startScan();

    void stopDongle();

    void resetScan();

    void close();

    /**
     * The research's device settings and channels once it streams; null before or after.
     */
    ChannelFilters getScanState();

    DongleError getError();

    DongleStatus getStopReason();

    FilterSettings getFilter();

    void setFilter(FilterSettings filter);

    DongleSettings getSettings();

    /**
     * Whether the driver still runs (opening or streaming).
     */
    boolean isAvailable(Context context);

    /**
     * Whether it streams from a device that is still attached.
     */
    boolean isBroadcasting(Context context);
}
