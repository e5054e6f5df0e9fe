/*
 * A DeviceHandle that additionally accepts a DataListener.
 */
package ecg.device;

import driver.DataListener;

public interface ConfigurableHandle extends DeviceHandle {
    void setListener(DataListener listener);
}
