/*
 * Round-trips ChannelFilters through JSON for V1 and V2 settings, and checks that an unknown
 * settings version is refused. roundTrip() serializes to text and parses it again, so only what
 * survives the JSON is read back. It then checks that DeviceSettingsFactory accepts the tree and
 * that DeviceJsonFactory reads the same channels from it.
 */
package device.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

import channels.ChannelFilters;
import device.protocol.v1.ReadSettingsReply;
import ecg.bluetooth.DeviceJsonFactory;
import ecg.device.DeviceInfo;
import standin.DongleReplies;

public class DeviceSettingsJsonTest {
    private static final UUID ID = UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10");

    private static ChannelFilters roundTrip(ChannelFilters filters) throws Exception {
        // Parsing the string rather than reusing the JSONObject keeps any live object from
        // reaching the factories.
        JSONObject stored = new JSONObject(filters.toJson().toString());
        DeviceSettingsFactory factory = new DeviceSettingsFactory();
        assertTrue(factory.accepts(stored));
        ChannelFilters read = factory.createDevice(stored);
        assertArrayEquals(read.channels, new DeviceJsonFactory().createDevice(stored).channels);
        assertArrayEquals(filters.channels, read.channels);
        assertEquals(filters.isDemo(), read.isDemo());
        assertEquals(ID.toString(), read.getDeviceDescriptor().getUuidString());
        return read;
    }

    @Test
    public void storesSettingsV1WithItsChannels() throws Exception {
        SettingsV1 settings = new ReadSettingsReply(DongleReplies.settingsV1(0x1F, 1, 150, 300, 20, 5, 1000, 3, 4, 500)).getSettings();
        // 0x00020003 comes back below as major version 2 and minor version 3.
        DeviceInfo info = new DeviceInfo(ID, 7, 2, 0x00020003, 2, ecg.device.DeviceType.UsbV1);

        // The true given to ChannelFilters must come back as isDemo, which roundTrip compares.
        ChannelFilters read = roundTrip(new ChannelFilters(new DeviceSettings(settings, info), true));

        SettingsV1 back = (SettingsV1) read.getSignal();
        assertEquals(channel.DeviceChannel.hz60, back.filterFrequency);
        assertEquals(0.0375, back.getScaledValue(0), 1e-12);
        assertEquals(500, back.getFrequency());
        assertEquals(0x1F, back.mode.getCode());
        assertEquals(2, read.getDeviceDescriptor().getInfo().versionMajor);
        assertEquals(3, read.getDeviceDescriptor().getInfo().versionMinor);
    }

    @Test
    public void storesSettingsV2WithItsIdentity() throws Exception {
        DeviceInfo identity = new DeviceInfo(ID, 1, 2, 0x03000100, 3, ecg.device.DeviceType.UsbV2);
        SettingsV2 settings = new SettingsV2(identity, 100, true);
        settings.configure(5, 5, false);
        settings.maxValue = 4000;
        settings.sums[2] = 2.5;
        settings.rawValues[1] = 0.125;

        ChannelFilters read = roundTrip(new ChannelFilters(new DeviceSettings(settings, identity), false));

        SettingsV2 back = (SettingsV2) read.getSignal();
        assertEquals(1000, back.getFrequency());
        // The channel count of 3 matches the capabilities value given to DeviceInfo, as does the
        // three-channel label.
        assertEquals(3, back.getChannelCount());
        assertEquals(2.5, back.sums[2], 0);
        assertEquals(0.125, back.rawValues[1], 0);
        assertEquals(DeviceType.EcgDongle3ch, back.getLabel());
    }

    @Test
    public void refusesAnUnknownSettingsVersion() throws Exception {
        // A tree shaped like a stored one, whose settings version under "ca" is 3.
        JSONObject device = new JSONObject().put("ca", new JSONObject().put("v", 3)).put("i", DeviceInfo.unknown().toJson());
        JSONObject tree = new JSONObject().put("di", device).put("ch", new org.json.JSONArray());
        assertFalse(new DeviceSettingsFactory().accepts(tree));
        // A tree without "di" is refused as well.
        assertFalse(new DeviceSettingsFactory().accepts(new JSONObject("{\"ch\":[]}")));
        try {
            new DeviceJsonFactory().createDevice(tree);
            // This AssertionError is not an UnsupportedOperationException, so the catch below lets
            // it through and the test fails if reading succeeds.
            throw new AssertionError("version 3 was read");
        } catch (UnsupportedOperationException expected) {
            // The message must name the refused version.
            assertTrue(expected.getMessage().contains("3"));
        }
    }
}
