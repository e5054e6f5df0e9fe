/*
 * Handle on a device exposing a run flag, its Dongle protocol, the underlying IDevice and a
 * timestamp.
 */
package ecg.device;

import driver.Dongle;

import ru.ixrevia.transport.device.IDevice;

public interface DeviceHandle {
    void setRunning(boolean b);

    boolean isRunning();

    Dongle getProtocol();

    IDevice getDevice();

    long getTimestamp();
}
