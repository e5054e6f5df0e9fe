package ecg.bluetooth;

import android.content.Context;

import ecg.transport.BaseTransport;
import ecg.transport.TransportProvider;

import permission.PermissionBatch;

public class BleTransportProvider extends TransportProvider {

    public BleTransportProvider() {
        super(new DeviceJsonFactory());
    }

    @Override
    protected BaseTransport createTransport(Context context) {
        // Every call hands out the shared BleTransport singleton, never a new transport.
        return BleTransport.getInstance(context);
    }

    @Override
    public PermissionBatch getPermissions() {
        return null;
    }
}
