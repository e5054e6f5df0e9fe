/*
 * Matches system broadcasts to watched devices. addListener maps each listener to one device, and
 * setActive registers or unregisters this receiver. onReceive compares the broadcast's USB or
 * Bluetooth device with each watched one and calls onAttached or onDetached. USB dongles are
 * matched by their UsbDevice and BLE dongles by their BluetoothDevice; other device types are
 * never reported.
 */
package monitor;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.ixrevia.bletransport.Ble4EcgDongle;
import ru.ixrevia.ecgdongle.model.usb.DongleUsbDevice;
import ru.ixrevia.transport.device.IDevice;

/**
 * While active, watches the system's attach and detach broadcasts of USB devices and the loss of
 * Bluetooth links, and tells each listener of its own device.
 */
public class DeviceMonitor extends BroadcastReceiver {
    private final Context context;
    /**
     * Keyed by listener, so adding the same listener again replaces the device it watches. The map
     * is concurrent, so broadcasts can iterate it while listeners are added or removed.
     */
    private final Map<DeviceConnectionListener, IDevice> listeners = new ConcurrentHashMap<>();
    private boolean active;

    public DeviceMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(IDevice device, DeviceConnectionListener listener, boolean bluetooth) {
        listeners.put(listener, device);
    }

    public void removeListener(DeviceConnectionListener listener) {
        listeners.remove(listener);
    }

    public synchronized void setActive(boolean active) {
        // Registering only on a real change keeps register and unregister paired. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        if (active == this.active)
            return;
        this.active = active;
        if (active) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // The overload that takes export flags exists from API 33; older versions use the
            // plain one.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
        } else {
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        UsbDevice usb = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        BluetoothDevice bluetooth = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Only a USB attach counts as attached. A USB detach and a Bluetooth disconnect both
        // report onDetached.
        boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
        for (Map.Entry<DeviceConnectionListener, IDevice> entry : listeners.entrySet()) {
            IDevice device = entry.getValue();
            if (!sameDevice(device, usb, bluetooth))
                continue;
            if (attached)
                entry.getKey().onAttached(device, bluetooth != null);
            else
                entry.getKey().onDetached(device, bluetooth != null);
        }
    }

    /**
     * For a Bluetooth broadcast usb is null, so no USB dongle matches, and the reverse holds for
     * BLE dongles.
     */
    private static boolean sameDevice(IDevice watched, UsbDevice usb, BluetoothDevice bluetooth) {
        if (watched instanceof DongleUsbDevice)
            return ((DongleUsbDevice) watched).getDevice().equals(usb);
        if (watched instanceof Ble4EcgDongle)
            return ((Ble4EcgDongle) watched).getDevice().equals(bluetooth);
        return false;
    }
}
