/*
 * Registers the Bluetooth LE transport with the transport framework. It hands out the shared
 * BleTransport and a DeviceJsonFactory for restoring device settings. On Android 12 and later it
 * also supplies the batch of run-time Bluetooth permissions, and granting one of them can trigger
 * navigation again.
 */
package ecg.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import app.App;
import ecg.transport.BaseTransport;
import ecg.transport.TransportProvider;

import permission.PermissionActionBase;
import permission.PermissionBatch;

public class BleTransportProvider extends TransportProvider {

    public BleTransportProvider() {
        super(new DeviceJsonFactory());
    }

    @Override
    protected BaseTransport createTransport(Context context) {
        // Every call yields the same singleton; the context matters only on the first call, which
        // builds it.
        return BleTransport.getInstance(context);
    }

    /**
     * From Android 12 on, discovery and a device's name need BLUETOOTH_SCAN and BLUETOOTH_CONNECT
     * granted at run time; when BLUETOOTH_SCAN is granted, the router navigates again, once, which
     * starts the transport's discovery.
     */
    @Override
    public PermissionBatch getPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Below API 31 no run-time permission batch is returned.
            return null;
        }
        PermissionBatch batch = new PermissionBatch();
        batch.add(new BluetoothPermission(Manifest.permission.BLUETOOTH_SCAN));
        batch.add(new BluetoothPermission(Manifest.permission.BLUETOOTH_CONNECT));
        return batch;
    }

    private static class BluetoothPermission extends PermissionActionBase {
        private final String permission;

        BluetoothPermission(String permission) {
            this.permission = permission;
        }

        @Override
        public String getPermission() {
            return permission;
        }

        @Override
        public void onResult(Activity activity, boolean granted) {
            // Only the scan grant navigates; a granted connect permission or any denial does
            // nothing here.
            if (granted && Manifest.permission.BLUETOOTH_SCAN.equals(permission)) {
                App.flavorConfig.getRouter().navigate(null);
            }
        }
    }
}
