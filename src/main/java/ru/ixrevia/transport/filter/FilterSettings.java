package ru.ixrevia.transport.filter;

import channel.DeviceChannel;
import device.protocol.DeviceMode;

/**
 * The filters a user chose for a research: whether filtering is on, the mains frequency of the
 * rejection filter and the device mode that carries them.
 */
public class FilterSettings {
    public final boolean enabled;
    public DeviceChannel frequency = DeviceChannel.hz50;
    public int mode = DeviceMode.getDefault().getCode();

    public FilterSettings() {
        this.enabled = true;
    }

    /**
     * A copy of source with the given enabled flag.
     */
    public FilterSettings(FilterSettings source, boolean enabled) {
        this.enabled = enabled;
        this.frequency = source.frequency;
        this.mode = source.mode;
    }

    public FilterSettings copy(boolean enabled) {
        return new FilterSettings(this, enabled);
    }
}
