/*
 * Watches for the app's own USB permission broadcast and, when it reports access granted for the
 * one device this instance was built for, stops watching and hands that device to the listener.
 * Call start before the answer can arrive, because a broadcast sent while nothing is registered is
 * lost. A denial, or an answer about another device, is ignored and the receiver stays registered
 * until stop.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import ru.ixrevia.ecgdongle.model.usb.DongleUsbDevice;
import ru.ixrevia.transport.device.IDevice;

/**
 * Waits for the answer to a USB permission request (the ru.ixrevia.ecgdongle.USB_PERMISSION
 * broadcast) and tells the listener when access to its device was granted.
 */
public class ConnectionManager {
    private final Context context;
    private final DongleUsbDevice device;
    private final IDevice.PermissionListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    && device.getDevice().equals(usbDevice)) {
                // Unregistering before the listener runs means one start gives at most one grant
                // notification, even if more broadcasts follow.
                stop();
                listener.onPermissionGranted(device);
            }
        }
    };
    private boolean registered;

    public ConnectionManager(Context context, DongleUsbDevice device, IDevice.PermissionListener listener) {
        this.context = context.getApplicationContext();
        this.device = device;
        this.listener = listener;
    }

    public void start() {
        IntentFilter filter = new IntentFilter("ru.ixrevia.ecgdongle.USB_PERMISSION");
        // From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED delivers only
        // broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        registered = true;
    }

    public void stop() {
        // The flag guards unregisterReceiver, which throws when the receiver is not registered, so
        // stop can be called at any time, and more than once.
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
