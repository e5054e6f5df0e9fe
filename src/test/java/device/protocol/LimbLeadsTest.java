/*
 * Checks that leads data of both protocol versions turns two measured channels into the six limb
 * leads, and only once applyConfig has supplied the channel filters. Channel 0 gives II and
 * channel 1 gives III. From these, I = II − III, aVR = −(I + II) / 2, aVL = (I − III) / 2 and aVF
 * = (II + III) / 2.
 */
package device.protocol;

import static org.junit.Assert.assertArrayEquals;

import java.util.UUID;

import org.junit.Test;

import channels.ChannelFilters;
import device.protocol.v1.EcgLeadsData;
import device.protocol.v1.ReadSettingsReply;
import device.protocol.v2.FilteredEcgLeadsData;
import device.settings.DeviceSettings;
import device.settings.SettingsV1;
import device.settings.SettingsV2;
import ecg.device.DeviceInfo;
import ecg.device.DeviceType;
import leads.Lead;
import standin.DongleReplies;

public class LimbLeadsTest {
    private static final DeviceInfo INFO = new DeviceInfo(new UUID(1, 2), 0, 0, 0, 2, DeviceType.UsbV2);

    private static double[] lead(LeadsData data, Lead lead) {
        // computeLeads reads samples from index 0, two of them, into out starting at offset 1, so
        // out[0] staying zero shows nothing is written before the offset.
        double[] out = new double[3];
        data.computeLeads(lead, 0, 2, out, 1);
        return out;
    }

    @Test
    public void computesLimbLeadsFromV1Channels() {
        // calibration 100 / amplitude 1000 / average 10 (averaging mode 0x10): factor 0.01 on both channels
        SettingsV1 settings = new ReadSettingsReply(DongleReplies.settingsV1(0x11, 0, 100, 100, 20, 5, 1000, 1, 10, 500)).getSettings();
        // Two channels of two samples each: {100, 200} and {50, −100}.
        EcgLeadsData data = new EcgLeadsData(DongleReplies.data(64, 0x11, 1, new int[][]{{100, 200}, {50, -100}}), settings, null);

        // Without applyConfig every lead reads zero.
        assertArrayEquals(new double[]{0, 0, 0}, lead(data, Lead.II), 0);
        data.applyConfig(new ChannelFilters(new DeviceSettings(settings, INFO), false));

        // With the factor 0.01, II is 100 × 0.01 = 1.0 and 200 × 0.01 = 2.0, and III is 0.5 and
        // −1.0.
        assertArrayEquals(new double[]{0, 1.0, 2.0}, lead(data, Lead.II), 1e-6);
        assertArrayEquals(new double[]{0, 0.5, -1.0}, lead(data, Lead.III), 1e-6);
        // I = II − III: 1.0 − 0.5 = 0.5 and 2.0 − (−1.0) = 3.0.
        assertArrayEquals(new double[]{0, 0.5, 3.0}, lead(data, Lead.I), 1e-6);
        // aVR = −(I + II) / 2: −(0.5 + 1.0) / 2 = −0.75 and −(3.0 + 2.0) / 2 = −2.5.
        assertArrayEquals(new double[]{0, -0.75, -2.5}, lead(data, Lead.aVR), 1e-6);
        assertArrayEquals(new double[]{0, 0, 2.0}, lead(data, Lead.aVL), 1e-6);
        // aVF = (II + III) / 2: (1.0 + 0.5) / 2 = 0.75 and (2.0 − 1.0) / 2 = 0.5. The float copy
        // below yields the same values.
        assertArrayEquals(new double[]{0, 0.75, 0.5}, lead(data, Lead.aVF), 1e-6);

        float[] floats = new float[2];
        data.copyFloatSamples(Lead.aVF, 0, 2, floats, 0);
        assertArrayEquals(new float[]{0.75f, 0.5f}, floats, 1e-6f);
    }

    @Test
    public void computesLimbLeadsFromCorrectedV2Channels() {
        SettingsV2 settings = new SettingsV2(INFO, 100, false);
        settings.configure(4, 4, false);
        settings.maxValue = 1000;
        // rawValues acts as an offset added to a channel and sums as its multiplier, as the worked
        // values below show.
        settings.rawValues[0] = 0.1;
        settings.sums[0] = 2;
        settings.rawValues[1] = 0;
        settings.sums[1] = 1;
        FilteredEcgLeadsData data = new FilteredEcgLeadsData(DongleReplies.data(64, 1, 1, new int[][]{{2000, 0}, {4000, -400}}), settings, null);
        data.applyConfig(new ChannelFilters(new DeviceSettings(settings, INFO), false));

        // II = (2000 / 4000 + 0.1) * 2 = 1.2 and III = 4000 / 4000 = 1 at the first sample
        assertArrayEquals(new double[]{0, 1.2, 0.2}, lead(data, Lead.II), 1e-6);
        // At the second sample, II = (0 / 4000 + 0.1) × 2 = 0.2 and III = −400 / 4000 = −0.1.
        assertArrayEquals(new double[]{0, 1.0, -0.1}, lead(data, Lead.III), 1e-6);
        // I = II − III, which gives 1.2 − 1.0 = 0.2 and 0.2 + 0.1 = 0.3.
        assertArrayEquals(new double[]{0, 0.2, 0.3}, lead(data, Lead.I), 1e-6);
        // aVR = −(0.2 + 1.2) / 2 = −0.7 and −(0.3 + 0.2) / 2 = −0.25. aVL = (0.2 − 1.0) / 2 =
        // −0.4, and aVF = (1.2 + 1.0) / 2 = 1.1.
        assertArrayEquals(new double[]{0, -0.7, -0.25}, lead(data, Lead.aVR), 1e-6);
        assertArrayEquals(new double[]{0, -0.4, 0.2}, lead(data, Lead.aVL), 1e-6);
        assertArrayEquals(new double[]{0, 1.1, 0.05}, lead(data, Lead.aVF), 1e-6);
    }
}
