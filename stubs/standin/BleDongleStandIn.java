// Stand-in (see README): not part of the app; plays what the host, a device or the server would.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

/**
 * A stand-in BLE ECG dongle: a named Bluetooth device whose GATT peripheral (ShadowDongleGatt)
 * runs a StandInDongle, in range of the radio (ShadowBluetoothRadio) or lost.
 */
public final class BleDongleStandIn {
    private static int counter;

    private BleDongleStandIn() {
    }

    public static BluetoothDevice device(String name, StandInDongle dongle) {
        String address = String.format("00:11:22:33:44:%02X", ++counter);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (dongle != null)
            ShadowDongleGatt.plugIn(address, dongle);
        return device;
    }

    /** The device comes in range; the radio reports it found while it discovers. */
    public static void found(Context context, BluetoothDevice device) {
        ShadowBluetoothRadio.inRange(device);
    }

    public static void lost(Context context, BluetoothDevice device) {
        ShadowBluetoothRadio.outOfRange(device);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }
}
