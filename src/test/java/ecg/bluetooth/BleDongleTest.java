package ecg.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.ble.log.TransportLogger;
import app.ble.packet.DongleTransport;
import device.protocol.v2.FilteredEcgLeadsData;
import device.settings.SettingsV2;
import dongle.output.DongleResult;
import ecg.device.ConnectionType;
import ecg.device.DeviceSession;
import link.ResearchOptions;
import ru.ixrevia.bletransport.Ble4EcgDongle;
import standin.BleDongleStandIn;
import standin.StandInDongle;

@RunWith(RobolectricTestRunner.class)
public class BleDongleTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private BleTransport transport;

    @After
    public void forgetTransport() {
        // Resetting the static field through reflection keeps one test's transport and its device
        // list from leaking into the next.
        ReflectionHelpers.setStaticField(BleTransport.class, "instance", null);
    }

    @Before
    public void startTransport() {
        forgetTransport();
        // Scan and connect permissions are granted before the transport is created.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        transport = (BleTransport) new BleTransportProvider().getTransport(context);
    }

    private void broadcast(boolean found, BluetoothDevice device) {
        if (found)
            BleDongleStandIn.found(context, device);
        else
            BleDongleStandIn.lost(context, device);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void discoversDongles() {
        BluetoothDevice dongle = BleDongleStandIn.device("ECGDONGLE", null);
        broadcast(true, BleDongleStandIn.device("Headset", null));
        // A device named Headset is not taken as a dongle.
        assertNull(transport.getDevice(ConnectionType.BLE4, false));

        broadcast(true, dongle);
        broadcast(true, dongle);
        broadcast(true, BleDongleStandIn.device("my Dongle 2", null));
        // ECGDONGLE broadcast twice and my Dongle 2 leave two entries, not three, so a repeated
        // device is not added again.
        assertEquals(2, transport.deviceList.size());
        Ble4EcgDongle found = (Ble4EcgDongle) transport.getDevice(ConnectionType.BLE4, false);
        assertSame(dongle, found.getDevice());
        assertTrue(found.isEnabled(context));

        // The device manager hands back the very instance the transport found.
        assertSame(found, app.App.flavorConfig.getDeviceManager().findDevice(null, true));

        broadcast(false, dongle);
        // The lost broadcast disables that dongle and removes it from the list.
        assertFalse(found.isEnabled(context));
        assertEquals(1, transport.deviceList.size());
    }

    @Test
    public void recordsFromBleDongle() throws Exception {
        StandInDongle firmware = new StandInDongle(2, 2);
        broadcast(true, BleDongleStandIn.device("BLE_Dongle", firmware));
        DeviceSession session = transport.getDevice(ConnectionType.BLE4, false).openSession(context, null, null);
        session.reset();
        assertTrue(session.isStarted());
        assertEquals(2, session.getSignal().getChannelCount());

        // startResearch returns the first data packet along with the session's settings and device
        // info.
        DongleResult result = session.startResearch(new ResearchOptions(0));

        assertTrue(((SettingsV2) result.session.getConfig()).isAllLeadsActive());
        assertEquals(firmware.uuid, result.session.getInfo().uuid);
        assertEquals(firmware.serial, session.getTimestamp());
        FilteredEcgLeadsData frame = (FilteredEcgLeadsData) result.packet;
        assertEquals(100, frame.getRawData()[0].length);
        assertTrue(frame.getDeviceMode().isRunning());
        assertEquals(2 * frame.getRawData()[0][0], frame.getRawData()[1][0]);
        FilteredEcgLeadsData next = (FilteredEcgLeadsData) session.getLink();
        // The next packet from the link carries a status one higher than the first.
        assertEquals(result.packet.getStatus() + 1, next.getStatus());

        session.setEnabled(true);
        assertFalse(firmware.isRunning());
        session.close();
        session.release();
    }

    @Test
    public void writesLongRequestsInChunks() throws Exception {
        StandInDongle firmware = new StandInDongle(2, 2);
        broadcast(true, BleDongleStandIn.device("RN_BLE", firmware));
        Ble4EcgDongle dongle = (Ble4EcgDongle) transport.getDevice(ConnectionType.BLE4, false);
        DongleTransport link = new DongleTransport(dongle, context);
        link.reset();
        byte[] request = new byte[64];
        Arrays.fill(request, 0, 45, (byte) 7);

        link.send(() -> ByteBuffer.wrap(request));

        assertEquals(Arrays.asList(20, 20, 5), firmware.chunks);
        link.close();

        // a request written before the link is up, or refused by a busy stack, goes with the next
        link = new DongleTransport(dongle, context);
        // This request is sent before reset and stays pending through reset, since the chunk list
        // is cleared after reset and the request still appears at the front below.
        link.send(() -> ByteBuffer.wrap(new byte[]{2, 1}));
        link.reset();
        firmware.chunks.clear();
        // One write is refused as busy, so nothing is recorded for the long request.
        firmware.busyWrites = 1;
        link.send(() -> ByteBuffer.wrap(request));
        assertEquals(Arrays.asList(), firmware.chunks);
        link.send(() -> ByteBuffer.wrap(new byte[]{2, 3}));
        // The next send writes everything pending in order: the early 2-byte request, the long one
        // in its three chunks, and then the new 2-byte request.
        assertEquals(Arrays.asList(2, 20, 20, 5, 2), firmware.chunks);
        link.close();
    }

    @Test
    public void logsTrafficToItsDocument() throws Exception {
        TransportLogger logger = new TransportLogger(context);
        logger.logPacket(new byte[]{1, 2, (byte) 0xAB}, TransportLogger.Direction.In, "got");
        logger.close(context);

        // The logger writes its file under the app's files directory in ECG, named ble_*.log.
        File[] logs = new File(context.getFilesDir(), "ECG").listFiles((dir, name) -> name.startsWith("ble_") && name.endsWith(".log"));
        assertEquals(1, logs.length);
        // An inbound packet is logged as > followed by the label and its bytes in lowercase hex,
        // after a start line.
        assertEquals("Start ble log\n>got 0102ab\n", new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8));
    }
}
