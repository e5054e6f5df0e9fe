/*
 * A single-instance enum whose one method returns the device record's own name.
 */
package ecg.sources;

import ecg.device.DeviceRecord;

/**
 * The names the server knows ECG sources by.
 */
public enum SourceRegistry {
    INSTANCE;

    /**
     * The device's model, as its settings label it.
     */
    public String getSourceName(DeviceRecord device) {
        return device.getName();
    }
}
