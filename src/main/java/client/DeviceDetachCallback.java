/*
 * Implemented by whatever must react when a device with no running job goes away.
 */
package client;

import ru.ixrevia.transport.device.IDevice;

/**
 * Told, on the binder's thread, that a device was detached while no job ran on it.
 */
public interface DeviceDetachCallback {
    void onDeviceDetached(IDevice device);
}
