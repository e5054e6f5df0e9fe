package ecg.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Notified as BLE devices appear or disappear. BleTransport mirrors both events into its device
 * list.
 */
public interface DeviceListener {
    /**
     * The device was removed.
     *
     * @param device - the device that was removed
     */
    void onDeviceRemoved(BluetoothDevice device);

    /**
     * The device was added.
     *
     * @param device - the device that was added
     */
    void onDeviceAdded(BluetoothDevice device);
}
