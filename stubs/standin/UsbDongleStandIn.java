// Stand-in (see README): not part of the app; plays what the host, a device or the server would.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.android.controller.ActivityController;

/**
 * Plugs a stand-in USB ECG dongle into Robolectric's UsbManager: vendor 0x2c74 with the product id
 * of its protocol (0x0c v1, 0x0d v2, 0x0e v3), an interrupt interface 0 and, for v2 and v3, a bulk
 * interface 1. ShadowNativeUsb talks to the StandInDongle plugged in under the device's name.
 */
public final class UsbDongleStandIn {
    private static int counter;

    private UsbDongleStandIn() {
    }

    public static UsbDevice plugIn(Context context, int protocol, StandInDongle dongle, boolean permitted) {
        String name = "/dev/bus/usb/001/" + (++counter);
        UsbInterface interrupt = new UsbInterface(0, 0, "ecg", 3, 0, 0);
        interrupt.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 3, 64, 1), new UsbEndpoint(0x01, 3, 64, 1)});
        UsbInterface bulk = new UsbInterface(1, 0, "ecg-bulk", 10, 0, 0);
        bulk.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(0, "ecg", 0, 50);
        configuration.setInterfaces(protocol == 1 ? new Parcelable[]{interrupt} : new Parcelable[]{interrupt, bulk});
        UsbDevice device = build(name, 0x2c74, 0x0b + protocol, configuration);
        ShadowNativeUsb.plugIn(name, dongle);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /**
     * Plugged in while the app runs: as Android does, the attach broadcast, and the app's activity
     * started for the dongle (its manifest's USB device filter) gets the attach intent.
     */
    public static UsbDevice plugIn(ActivityController<? extends Activity> app, int protocol, StandInDongle dongle, boolean permitted) {
        Activity activity = app.get();
        UsbDevice device = plugIn(activity, protocol, dongle, permitted);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        activity.sendBroadcast(attached);
        app.newIntent(attached);
        return device;
    }

    /** A USB device of another vendor, which the app does not support. */
    public static UsbDevice unsupported() {
        UsbConfiguration configuration = new UsbConfiguration(0, "other", 0, 50);
        configuration.setInterfaces(new Parcelable[0]);
        return build("/dev/bus/usb/002/1", 0x1234, 0x0c, configuration);
    }

    private static UsbDevice build(String name, int vendor, int product, UsbConfiguration configuration) {
        return new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "ixrevia", "ECG Dongle", "1.0",
                new UsbConfiguration[]{configuration}, "01000200", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "01000200";
                    }
                });
    }

    public static void unplug(Context context, UsbDevice device) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        ShadowNativeUsb.unplug(device.getDeviceName());
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** The user grants access in the system's dialog: the permission and its broadcast. */
    public static void grantPermission(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Android delivers the user's choice through the PendingIntent the app passed to
        // requestPermission; here the permission is set directly and a broadcast with a fixed
        // action goes to the package, whatever intent was requested.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent("ru.ixrevia.ecgdongle.USB_PERMISSION")
                .setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }
}
