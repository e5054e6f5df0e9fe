package device.protocol.v1;

import device.protocol.Request;
import device.settings.SettingsV1;

import java.nio.Buffer;

/**
 * Serializes a SettingsV1 into a write command starting with bytes 2, 0x01, 0x01. These are
 * followed by the filter frequency as an int, both calibration values as doubles, and the two
 * rejection values as 16-bit chars. The caller chooses whether a reply is expected.
 */
public class WriteSettingsRequest extends Request {
    SettingsV1 settings;
    boolean replyExpected;

    public WriteSettingsRequest(SettingsV1 settings, boolean replyExpected) {
        this.settings = settings;
        this.replyExpected = replyExpected;

        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 0x01);
        buffer.put((byte) 0x01);
        buffer.putInt(settings.filterFrequency.getValue());
        buffer.putDouble(settings.calibrationLow);
        buffer.putDouble(settings.calibrationHigh);
        // The char cast keeps only the low 16 bits of each rejection value.
        buffer.putChar((char) settings.rejectionFilter);
        buffer.putChar((char) settings.rejectionQuality);
    }

    @Override
    public boolean isReplyExpected() {
        return replyExpected;
    }
}
