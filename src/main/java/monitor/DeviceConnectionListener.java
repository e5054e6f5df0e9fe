/*
 * The flag tells whether the broadcast carried a Bluetooth device rather than a USB one.
 */
package monitor;

import ru.ixrevia.transport.device.IDevice;

/**
 * Told when a watched device is attached or detached.
 */
public interface DeviceConnectionListener {
    void onDetached(IDevice device, boolean bluetooth);

    void onAttached(IDevice device, boolean bluetooth);
}
