/*
 * Keeps discovered dongles in list order while a parallel FilteredSet of Bluetooth devices answers
 * membership. Each device is wrapped at most once, and removal clears it from both.
 */
package ecg.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

import ru.ixrevia.bletransport.Ble4EcgDongle;
import ru.ixrevia.ecgdongle.model.FilteredSet;

public class DongleDeviceList extends ArrayList<Ble4EcgDongle> implements FilteredSet.Filter {

    private final FilteredSet deviceSet = new FilteredSet(this);

    public boolean containsDevice(BluetoothDevice device) {
        return deviceSet.contains(device);
    }

    @Override
    public void clear() {
        super.clear();
        // Clearing both keeps the set from reporting devices the list no longer holds, which would
        // also block adding them again.
        deviceSet.clear();
    }

    @Override
    public boolean accept(Object device) {
        // Casts without checking, so an argument that is not a BluetoothDevice throws
        // ClassCastException.
        return isBle4Device((BluetoothDevice) device);
    }

    public boolean isBle4Device(BluetoothDevice device) {
        return Ble4EcgDongle.matchesDongleName(device);
    }

    public boolean removeDevice(BluetoothDevice device) {
        if (deviceSet.remove(device)) {
            for (int i = 0; i < size(); i++) {
                if (device.equals(get(i).getDevice())) {
                    remove(i);
                    // Steps back because removal shifts the next dongle into slot i; without this,
                    // that dongle would be skipped.
                    i--;
                }
            }
            return true;
        }
        return false;
    }

    public boolean addDevice(BluetoothDevice device) {
        // a device is added only once, duplicates are ignored
        if (deviceSet.add(device)) {
            add(new Ble4EcgDongle(device));
            return true;
        }
        return false;
    }

}
