/*
 * Picks a dongle. It first takes the first attached USB device for which DongleUsbDevice reports a
 * protocol version above zero. If there is none, it asks the BLE transport for its BLE4 device.
 */
package ru.ixrevia.ecgdongle.flavorconfig;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import ecg.bluetooth.BleTransportProvider;
import ecg.device.ConnectionType;
import ru.ixrevia.ecgdongle.model.usb.DongleUsbDevice;
import ru.ixrevia.transport.device.IDevice;

/**
 * Finds the dongle to record from: an attached USB dongle first, else a discovered BLE one.
 */
public class DeviceManager {
    private final Context context;

    public DeviceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * force only reaches the BLE transport's getDevice; a USB dongle is returned whatever force
     * says.
     */
    public IDevice findDevice(Object source, boolean force) {
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usb.getDeviceList().values()) {
            if (DongleUsbDevice.protocolVersionOf(device) > 0)
                return new DongleUsbDevice(device);
        }
        return new BleTransportProvider().getTransport(context).getDevice(ConnectionType.BLE4, force);
    }
}
