package ecg.bluetooth;

import ecg.device.ConnectionType;
import ecg.device.ReplyMode;
import ecg.transport.BaseTransport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import app.App;
import ru.ixrevia.bletransport.Ble4EcgDongle;
import ru.ixrevia.bletransport.manager.BleDeviceBroadcastListener;
import ru.ixrevia.ecgdongle.router.PageHost;
import ru.ixrevia.transport.device.IDevice;

/**
 * Process-wide BLE4 transport. Devices reported by the broadcast listener are mirrored into
 * deviceList.
 */
public class BleTransport extends BaseTransport implements DeviceListener {
    final private BluetoothAdapter adapter;

    final private BleDeviceBroadcastListener listener;

    /**
     * The field is volatile for the double-checked locking in getInstance, so other threads never
     * see a partly built instance.
     */
    private static volatile BleTransport instance = null;


    DongleDeviceList deviceList = new DongleDeviceList();
    private final Handler handler = new Handler();

    private BleTransport(Context context) {
        super(context);
        BleDeviceBroadcastListener broadcastListener = null;
        BluetoothAdapter bluetoothAdapter = null;

        // BluetoothManager exists only from API 18. Below that, adapter and listener both stay
        // null. A SecurityException leaves listener null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = manager.getAdapter();
                broadcastListener = new BleDeviceBroadcastListener(context, this);
            } catch (SecurityException e) {
                broadcastListener = null;
            }
        }

        listener = broadcastListener;
        adapter = bluetoothAdapter;
    }

    /**
     * Only the first call's context builds the instance. Later context arguments are ignored.
     */
    public static BleTransport getInstance(Context context) {
        BleTransport localInstance = instance;
        if (localInstance == null) {
            synchronized (BleTransport.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new BleTransport(context);
                }
            }
        }
        return localInstance;
    }


    @Override
    public void onDeviceRemoved(BluetoothDevice device) {
        deviceList.removeDevice(device);
    }

    /**
     * A dongle found while the app waits for one moves it on, as a plugged-in USB dongle does; one
     * found while another page is shown changes no page.
     */
    @Override
    public void onDeviceAdded(BluetoothDevice device) {
        PageHost shown = App.flavorConfig.getRouter().getPageHost();
        if (deviceList.addDevice(device) && shown != null && shown.getFragmentType() == PageHost.FragmentType.DongleDetectionFragment) {
            App.flavorConfig.getRouter().navigate(null);
        }
    }

    @Override
    public void setReplyMode(ReplyMode mode) {
    }

    @Override
    public IDevice getDevice(ConnectionType type, boolean force) {
        // The first discovered dongle for any type or force value, or null when none is known.
        return deviceList.isEmpty() ? null : deviceList.get(0);
    }

    @Override
    public IDevice findDevice(Object source) {
        return null;
    }

    @Override
    public boolean supports(ConnectionType type) {
        return type == ConnectionType.BLE4;
    }

    @Override
    public boolean isAvailable(ConnectionType type) {
        if(type == ConnectionType.BLE4 &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return false;
    }


    @Override
    protected void startListening() {
        // listener is null without API 18 support or after a SecurityException. Listening is then
        // a no-op.
        if(listener!=null){
            listener.register();
        }
        // Discovery needs BLUETOOTH_SCAN from Android 12 on; until it is granted, the next start
        // tries again.
        try {
            if (adapter != null) {
                adapter.startDiscovery();
            }
        } catch (SecurityException e) {
            running = false;
        }
    }

    @Override
    protected void stopListening() {
        if(listener!=null){
            listener.unregister();
        }
        // running is cleared even when no listener was ever registered.
        running = false;
    }



    /**
     * Returns whether the Bluetooth device of the given dongle is in the known device list.
     *
     * @param dongle - the dongle to check
     * @return <code>true</code> if known, false otherwise
     */
    public boolean hasDongle(Ble4EcgDongle dongle) {
        // The lookup goes by the dongle's BluetoothDevice, not by the dongle object.
        return deviceList.containsDevice(dongle.getDevice());
    }
}
