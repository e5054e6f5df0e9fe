/*
 * Decodes a settings reply into a SettingsV1 during construction and copies its mode into the
 * inherited mode field. toString checks that field to tell a parsed reply from an unparsed one.
 */
package device.protocol.v1;

import device.protocol.Reply;
import device.settings.SettingsV1;

import java.nio.ByteBuffer;
import java.util.Locale;

public class ReadSettingsReply extends Reply {

    SettingsV1 settings;

    public ReadSettingsReply(ByteBuffer buffer) {
        super(buffer);
        parse(buffer);
    }

    /**
     * The settings count as valid only when both calibration values and the frequency are
     * positive. The constructor's parse always assigns settings first.
     */
    public boolean isSettingsValid() {
        return ((settings.calibrationLow > 0) &&
                (settings.calibrationHigh > 0) &&
                (settings.getFrequency() > 0));
    }

    public SettingsV1 getSettings() {
        return settings;
    }

    public void parse(ByteBuffer buffer) {
        settings = new SettingsV1(buffer);
        mode = settings.mode;
    }

    @Override
    public String toString() {
        if (mode == null) {
            return "ReadSettingsReply - data not parced";
        }
        return String.format(Locale.US, "ReadSettingsReply : hidReportNum: %d, reply num: %d, mode: %d", hidReportNum, replyNum, mode.getCode());
    }
}
