/*
 * Receives Bluetooth discovery and link-lost broadcasts through the application context and passes
 * each device to a DeviceListener. Found devices are reported as added, and every other action as
 * removed. A flag guards register and unregister, so repeated calls do nothing, and unregister
 * before register does nothing.
 */
package ru.ixrevia.bletransport.manager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import ecg.bluetooth.DeviceListener;

/**
 * Reports the Bluetooth devices that the system finds, and those whose link is lost, to a
 * DeviceListener.
 */
public class BleDeviceBroadcastListener extends BroadcastReceiver {
    private final Context context;
    private final DeviceListener listener;
    private boolean registered;

    public BleDeviceBroadcastListener(Context context, DeviceListener listener) {
        // The application context is held so that registering does not tie the receiver to an
        // activity's lifetime.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null)
            return;
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            listener.onDeviceAdded(device);
        } else {
            listener.onDeviceRemoved(device);
        }
    }

    public void register() {
        if (registered)
            return;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // API 33 added a flag that states whether other apps may send to a receiver; here the
        // receiver is registered as exported.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        registered = true;
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }
}
