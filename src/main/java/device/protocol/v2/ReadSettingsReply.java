package device.protocol.v2;

import device.protocol.Reply;
import device.settings.SettingsV2;
import ecg.device.DeviceInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * toString reads the inherited mode, which parse here does not assign.
 */
public class ReadSettingsReply extends Reply {
    private int maxValue;
    private int settingsIndex;
    private double[] coefficients = new double[6];

    public ReadSettingsReply(ByteBuffer buffer) {
        super(buffer);
        parse(buffer);
    }

    /**
     * settingsIndex picks the channel group for the six factor and offset pairs: 0 for channels 0 to 2, 1
     * for 2 to 4, and 2 for 5 to 7. set.sums and set.rawValues need 8 entries whenever
     * channelCount exceeds 4.
     */
    public void applySettings(SettingsV2 set, DeviceInfo deviceInfo) {
        // maxValue takes the unsigned 16-bit value read at offset 2.
        set.maxValue = maxValue;
        switch (settingsIndex) {
            case 0: {
                set.sums[0] = coefficients[0];
                set.rawValues[0] = coefficients[1];

                set.sums[1] = coefficients[2];
                set.rawValues[1] = coefficients[3];

                if (set.channelCount == 3) {
                    set.sums[2] = coefficients[4];
                    set.rawValues[2] = coefficients[5];
                }
                // fixed coefficients for this device version
                if (set.channelCount == 8 && deviceInfo != null && deviceInfo.version == 0x2000107) {
                    set.sums[0] = 4.843509590535836;
                    set.sums[1] = 4.843509590535836;
                }
                break;
            }
            case 1: {
                if (set.channelCount > 3) {
                    set.sums[2] = coefficients[0];
                    set.rawValues[2] = coefficients[1];

                    set.sums[3] = coefficients[2];
                    set.rawValues[3] = coefficients[3];

                    if (set.channelCount > 4) {
                        set.sums[4] = coefficients[4];
                        set.rawValues[4] = coefficients[5];
                    }
                }
                break;
            }
            case 2: {
                if (set.channelCount > 4) {
                    set.sums[5] = coefficients[0];
                    set.rawValues[5] = coefficients[1];

                    set.sums[6] = coefficients[2];
                    set.rawValues[6] = coefficients[3];

                    set.sums[7] = coefficients[4];
                    set.rawValues[7] = coefficients[5];
                }
                break;
            }
            // An unknown index changes no coefficients but still reaches setLeadActive.
            default:
        }
        set.setLeadActive(settingsIndex);
    }

    public int getSettingsIndex() {
        return settingsIndex;
    }

    /**
     * Layout: an unsigned 16-bit value at 2, three skipped bytes, the settings index at 7, then six
     * doubles from 8 through 55. The buffer needs 56 bytes.
     */
    public void parse(ByteBuffer buffer) {
        ((Buffer) buffer).position(2);
        maxValue = buffer.getChar() & 0xFFFF;

        // skip three bytes
        buffer.get();
        buffer.get();
        buffer.get();
        settingsIndex = buffer.get() & 0xFF;

        for (int i = 0; i < coefficients.length; i++) {
            coefficients[i] = buffer.getDouble();
        }
    }

    @Override
    public String toString() {
        if (mode == null) {
            return "ReadSettingsReply - data not parced";
        }
        return String.format(Locale.US, "ReadSettingsReply : hidReportNum: %d, reply num: %d, mode: %d", hidReportNum, replyNum, mode.getCode());
    }
}
