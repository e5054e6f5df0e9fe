/*
 * Checks how ResearchEcgDongle opens a stored research. loadConfig reads ChannelFilters JSON from
 * config.js in the research folder and keeps it, so getChannelFilters returns the same object;
 * createCardiogramData reads the record header of the research's cardiogram file and builds
 * RecordData from it. Without config.js or a header, both give null.
 */
package ru.ixrevia.ecgdongle.model.research;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import channels.ChannelFilters;
import device.settings.DeviceSettings;
import device.settings.SettingsV2;
import ecg.device.DeviceInfo;
import ecg.device.DeviceType;
import record.RecordData;
import record.RecordFile;
import record.RecordHeader;
import ru.ixrevia.common.model.CardiogramFile;

@RunWith(RobolectricTestRunner.class)
public class ResearchEcgDongleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void opensARecordedResearch() throws Exception {
        ResearchEcgDongle research = new ResearchEcgDongle(17);
        File folder = new File(research.getFolderPath(context));
        // Creates the folder the config and record files are written into below.
        folder.mkdirs();
        DeviceInfo info = new DeviceInfo(new UUID(3, 4), 1, 2, 0x03000100, 2, DeviceType.UsbV2);
        SettingsV2 settings = new SettingsV2(info, 100, false);
        settings.configure(8, 4, false);
        settings.maxValue = 4000;
        settings.sums[0] = settings.sums[1] = 1;
        ChannelFilters stored = new ChannelFilters(new DeviceSettings(settings, info), false);
        // Written in the same JSON form loadConfig is expected to read back.
        Files.write(new File(folder, "config.js").toPath(), stored.toJson().toString().getBytes(StandardCharsets.UTF_8));
        CardiogramFile file = new CardiogramFile(new File(folder, "0.ecg").getPath());
        research.getCardiogramFiles().add(file);
        JSONObject decoder = new JSONObject().put("channels", 2);
        // The stream is closed before the research reads the file.
        try (OutputStream out = new RecordFile(file).create(new RecordHeader(RecordHeader.DeviceType.Joined, decoder))) {
            out.write(new byte[]{1, 0, 2, 0});
        }

        ChannelFilters config = research.loadConfig(context);
        RecordData data = (RecordData) research.createCardiogramData();

        assertArrayEquals(stored.channels, config.channels);
        assertSame(config, research.getChannelFilters());
        assertEquals(2, research.getResearchType());
        assertSame(research, data.research);
        // The decoder config comes from the header written above, not from config.js.
        assertEquals(2, data.decoder.config.getInt("channels"));
    }

    @Test
    public void givesNothingWithoutConfigOrHeader() throws Exception {
        ResearchEcgDongle research = new ResearchEcgDongle(18);
        // This research's folder has no config.js.
        assertNull(research.loadConfig(context));

        File empty = new File(context.getFilesDir(), "empty.ecg");
        assertTrue(empty.createNewFile());
        research.getCardiogramFiles().add(new CardiogramFile(empty.getPath()));
        // A zero-length file has no header to read.
        assertNull(research.createCardiogramData());
    }
}
