// Stand-in (see README): not part of the app; plays what the host, a device or the server would.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the BLE dongle as a GATT peripheral, on Robolectric's BluetoothGatt shadow: the
 * transparent service with tx (notify, with its configuration descriptor) and rx (write without
 * response). Requests written to rx in chunks go to the StandInDongle; its frames come back as tx
 * notifications of at most 20 bytes, from the peripheral's own thread at the dongle's sample rate,
 * as a real link delivers them. Devices with no stand-in dongle behave as Robolectric's shadow does.
 */
@Implements(BluetoothGatt.class)
public class ShadowDongleGatt extends ShadowBluetoothGatt {
    static final UUID SERVICE = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    static final UUID TX = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616");
    static final UUID RX = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final Map<String, StandInDongle> dongles = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothGatt gatt;
    private StandInDongle dongle;
    private BluetoothGattCharacteristic tx;
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private volatile boolean open;

    static void plugIn(String address, StandInDongle dongle) {
        dongles.put(address, dongle);
    }

    @Implementation
    @Override
    protected boolean connect() {
        dongle = dongles.get(gatt.getDevice().getAddress());
        if (dongle == null)
            return super.connect();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        addDiscoverableService(service);
        open = true;
        Thread caller = Thread.currentThread();
        Thread peripheral = new Thread(() -> run(caller), "stand-in BLE dongle");
        peripheral.setDaemon(true);
        peripheral.start();
        return true;
    }

    /**
     * Connects once the caller waits for it, then sends the dongle's frames while the link is open.
     */
    private void run(Thread caller) {
        while (caller.getState() != Thread.State.WAITING && caller.isAlive())
            Thread.yield();
        super.connect();
        while (open) {
            byte[] frame = dongle.nextMessage(180);
            if (frame != null) {
                for (int i = 0; i < frame.length && open; i += 20) {
                    tx.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                    getGattCallback().onCharacteristicChanged(gatt, tx);
                }
            }
            try {
                if (frame == null || frame.length == 64)
                    Thread.sleep(2);
                else
                    dongle.awaitRate();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * A chunk shorter than 20 bytes ends a request. The dongle's busyWrites are refused first.
     */
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (dongle == null)
            return super.writeCharacteristic(characteristic);
        if (dongle.busyWrites > 0) {
            dongle.busyWrites--;
            return false;
        }
        byte[] chunk = characteristic.getValue();
        dongle.chunks.add(chunk.length);
        request.write(chunk, 0, chunk.length);
        if (chunk.length < 20) {
            dongle.receive(Arrays.copyOf(request.toByteArray(), 64));
            request.reset();
        }
        getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        open = false;
        if (dongle != null && getGattCallback() != null)
            getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        super.disconnect();
    }
}
