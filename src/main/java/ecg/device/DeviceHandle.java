package ecg.device;

import protocol.Protocol;

import ru.ixrevia.transport.device.IDevice;

/**
 * Running flag, protocol, underlying device and timestamp of one device.
 */
public interface DeviceHandle {
    void setRunning(boolean b);

    boolean isRunning();

    Protocol getProtocol();

    IDevice getDevice();

    long getTimestamp();
}
