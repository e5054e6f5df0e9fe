/*
 * Builds the filter chain for one device mode. Filtering is enabled only when the mode is
 * filtered, and then a MultiplierFilter from the settings' median and a RejectionFilter from the
 * settings' rejection frequency, quality and filter kind are added in that order, each only if the
 * mode calls for it.
 */
package ru.ixrevia.ecgdongle.model.usb;

import device.protocol.DeviceMode;
import device.settings.SettingsV1;
import ru.ixrevia.transport.filter.FilterInfo;
import ru.ixrevia.transport.filter.FilterSettings;
import ru.ixrevia.transport.filter.MultiplierFilter;
import ru.ixrevia.transport.filter.RejectionFilter;

public class UsbFilterInfo extends FilterInfo {

    /**
     * Takes the mode from the settings.
     */
    public UsbFilterInfo(SettingsV1 deviceSettings, FilterSettings filterSettings) {
        this(deviceSettings.mode, deviceSettings, filterSettings);
    }

    public UsbFilterInfo(DeviceMode mode, SettingsV1 deviceSettings, FilterSettings filterSettings) {
        super(mode.isFiltered(), filterSettings);
        if (this.enabled) {
            if (mode.hasMultiplier()) {
                filters.add(new MultiplierFilter(deviceSettings.median));
            }
            if(mode.hasRejection()) {
                filters.add(new RejectionFilter(
                        deviceSettings.getRejectionFrequency(), 0,
                        deviceSettings.rejectionQuality,
                        deviceSettings.rejectionFilter));
            }
        }
    }
}
