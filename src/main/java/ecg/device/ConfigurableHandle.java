package ecg.device;

import protocol.Listener;

/**
 * Device handle that additionally accepts a protocol listener.
 */
public interface ConfigurableHandle extends DeviceHandle {
    void setListener(Listener listener);
}
