/*
 * Pins the byte layout of outgoing requests for both protocol versions and the parsing of the
 * replies that DongleReplies builds. head() compares a request's leading bytes. V1 settings writes
 * are read field by field through a little-endian view. Each V2 request carries a checksum at
 * index 1. V2 settings arrive in three parts that fill one SettingsV2 before all leads count as
 * active.
 */
package device.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

import channel.DeviceChannel;
import device.protocol.v1.ChangeModeRequest;
import device.protocol.v1.EcgLeadsData;
import device.protocol.v1.SetTimeRequest;
import device.protocol.v1.WriteSettingsRequest;
import device.protocol.v2.ControlRequest;
import device.protocol.v2.FilteredEcgLeadsData;
import device.protocol.v2.GetAccessCodeRequest;
import device.protocol.v2.ReadSettingsRequest;
import device.settings.SettingsV1;
import device.settings.SettingsV2;
import ecg.device.DeviceInfo;
import ecg.device.DeviceType;
import standin.DongleReplies;

public class ProtocolFramesTest {
    private static final UUID ID = UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10");

    private static byte[] head(Request request, int n) {
        // The copy starts at index 0 of the backing array whatever the buffer's position, and it
        // pads with zeros if n runs past the array.
        return Arrays.copyOf(request.getBuffer().array(), n);
    }

    @Test
    public void buildsV1Requests() {
        ByteBuffer time = SetTimeRequest.create(DeviceChannel.hz60, 0x0102030405060708L).getBuffer();
        // The 64-bit time 0x0102030405060708 appears at indexes 4..11 least significant byte
        // first.
        assertArrayEquals(new byte[]{2, 5, 0x0F, 1, 8, 7, 6, 5, 4, 3, 2, 1}, Arrays.copyOf(time.array(), 12));
        assertArrayEquals(new byte[]{2, 2, 0, 0}, head(ChangeModeRequest.createZeroMode(), 4));

        SettingsV1 settings = new device.protocol.v1.ReadSettingsReply(DongleReplies.settingsV1(1, 0, 150, 300, 20, 5, 1000, 3, 4, 500)).getSettings();
        // The order is set on a duplicate, which shares the bytes but keeps its own order and
        // position, so the request's buffer is left as it was. The absolute getters below read
        // fixed offsets without moving anything.
        ByteBuffer write = new WriteSettingsRequest(settings, false).getBuffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals(new byte[]{2, 1, 1}, Arrays.copyOf(write.array(), 3));
        assertEquals(50, write.getInt(3));
        // The doubles take indexes 7..14 and 15..22, so the two chars follow at 23 and 25. They
        // carry the 150, 300, 20 and 5 given to the settings reply.
        assertEquals(150.0, write.getDouble(7), 0);
        assertEquals(300.0, write.getDouble(15), 0);
        assertEquals(20, write.getChar(23));
        assertEquals(5, write.getChar(25));
    }

    @Test
    public void buildsV2RequestsWithChecksum() {
        ControlRequest start = ControlRequest.createStart(0x0102030405060708L, 16, 32, 1, true);
        // Index 1 is filled below. The time again appears least significant byte first at indexes
        // 4..11, followed by the 16, 32 and 1 passed to createStart.
        byte[] expected = {2, 0, 2, 3, 8, 7, 6, 5, 4, 3, 2, 1, 16, 32, 1};
        int sum = 0;
        // The checksum is the sum of the signed bytes from index 2 on, cut to a byte. Here 2 + 3 +
        // 8 + 7 + 6 + 5 + 4 + 3 + 2 + 1 + 16 + 32 + 1 = 90.
        for (int i = 2; i < expected.length; i++) sum += expected[i];
        expected[1] = (byte) sum;
        assertArrayEquals(expected, head(start, 15));
        assertFalse(start.isReplyExpected());
        assertTrue(start.isUnsignedStart());

        // The same rule holds for these prefixes: 6 for the access code request, 1 + 2 = 3 for
        // reading settings and 2 + 1 + 1 = 4 for stop.
        assertArrayEquals(new byte[]{2, 6, 6, 0}, head(new GetAccessCodeRequest(), 4));
        assertArrayEquals(new byte[]{2, 3, 1, 0, 0, 0, 0, 2}, head(new ReadSettingsRequest(2), 8));
        assertArrayEquals(new byte[]{2, 4, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0}, head(ControlRequest.createStop(), 15));
    }

    @Test
    public void parsesV1Replies() {
        device.protocol.v1.ReadSettingsReply settings = new device.protocol.v1.ReadSettingsReply(DongleReplies.settingsV1(0x1F, 1, 150, 300, 20, 5, 1000, 3, 4, 500));
        SettingsV1 s = settings.getSettings();
        assertTrue(settings.isSettingsValid());
        assertEquals(DeviceChannel.hz60, s.filterFrequency);
        // The seventh, eighth and tenth arguments of the settings reply come back as maxAmplitude
        // 1000, median 3 and frequency 500.
        assertEquals(1000, s.maxAmplitude);
        assertEquals(3, s.median);
        assertEquals(500, s.getFrequency());
        assertTrue(settings.getDeviceMode().isRunning());
        // A reply with most fields zero is reported as invalid.
        assertFalse(new device.protocol.v1.ReadSettingsReply(DongleReplies.settingsV1(0, 0, 0, 300, 0, 0, 0, 0, 0, 500)).isSettingsValid());

        DeviceInfo info = new device.protocol.v1.DeviceInfoReply(DongleReplies.deviceInfo(ID, 7, 2, 0x00010002, 9)).getDeviceInfo();
        assertEquals(ID, info.uuid);
        // For these arguments the V1 reply yields capabilities 2, while the V2 parser below
        // returns the last argument, 200, as capabilities.
        assertEquals(2, info.capabilities);
        assertEquals(DeviceType.UsbV1, info.deviceType);
        assertEquals(0x1122334455L, new device.protocol.v1.SerialNumberReply(DongleReplies.serialNumber(0x1122334455L)).getSerial());

        EcgLeadsData data = new EcgLeadsData(DongleReplies.data(64, 0x03, 9, new int[][]{{100, -5}, {50, 7}}));
        assertEquals(9, data.getStatus());
        assertEquals(0x03, data.getDeviceMode().getCode());
        // A 64-byte data packet with two channels gives 15 samples per channel. With four
        // channels, further down, it gives 7.
        assertEquals(15, data.getRawData()[0].length);
        assertArrayEquals(new int[]{100, -5}, Arrays.copyOf(data.getRawData()[0], 2));
        assertArrayEquals(new int[]{50, 7}, Arrays.copyOf(data.getRawData()[1], 2));
    }

    @Test
    public void parsesV2Replies() {
        DeviceInfo info = new device.protocol.v2.DeviceInfoReply(DongleReplies.deviceInfo(ID, 7, 2, 0x2000107, 200)).getDeviceInfo();
        assertEquals(200, info.capabilities);
        assertEquals(0x2000107, info.version);
        assertEquals(DeviceType.UsbV2, info.deviceType);

        DeviceInfo eight = new DeviceInfo(ID, 7, 2, 0x2000107, 8, DeviceType.UsbV2);
        SettingsV2 settings = new SettingsV2(eight, 100, false);
        device.protocol.v2.ReadSettingsReply first = new device.protocol.v2.ReadSettingsReply(DongleReplies.settingsV2(4000, 0, 1, 2, 3, 4, 5, 6));
        // Only the part with index 0 has arrived here, so not all leads are active yet.
        first.applySettings(settings, eight);
        assertEquals(4000, settings.maxValue);
        // the fixed factors of firmware 0x2000107 replace the reported ones of channels 0 and 1
        assertEquals(4.843509590535836, settings.sums[0], 0);
        assertEquals(4.0, settings.rawValues[1], 0);
        assertFalse(settings.isAllLeadsActive());
        new device.protocol.v2.ReadSettingsReply(DongleReplies.settingsV2(4000, 1, 7, 8, 9, 10, 11, 12)).applySettings(settings, eight);
        new device.protocol.v2.ReadSettingsReply(DongleReplies.settingsV2(4000, 2, 13, 14, 15, 16, 17, 18)).applySettings(settings, eight);
        // After the parts with indexes 1 and 2, all leads are active, and their values land in the
        // later channels, such as 11 in sums[4] and 18 in rawValues[7].
        assertTrue(settings.isAllLeadsActive());
        assertEquals(11.0, settings.sums[4], 0);
        assertEquals(18.0, settings.rawValues[7], 0);

        assertEquals(0x1122334455L, new device.protocol.v2.SerialNumberReply(DongleReplies.serialNumber(0x1122334455L)).getSerial());
        FilteredEcgLeadsData data = new FilteredEcgLeadsData(DongleReplies.data(64, 1, 4, new int[][]{{1, 2}, {3, 4}, {5, 6}, {7, 8}}), new SettingsV2(new DeviceInfo(ID, 0, 0, 0, 4, DeviceType.UsbV2), 100, false), null);
        assertEquals(7, data.getRawData()[0].length);
        assertArrayEquals(new int[]{7, 8}, Arrays.copyOf(data.getRawData()[3], 2));
    }
}
