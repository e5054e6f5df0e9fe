/*
 * Builds a request for one settings group from byte 2, a checksum slot, command 0x01 and four zero
 * bytes. The group index follows at byte 7, the position where the settings reply carries its
 * index. The checksum over the array from index 2 is written last, and a reply is expected.
 */
package device.protocol.v2;

import common.Checksum;
import dongle.util.HexFormat;
import device.protocol.Request;

import java.nio.Buffer;

public class ReadSettingsRequest extends Request {

    private final int settingsIndex;

    public ReadSettingsRequest(int settingsIndex) {
        this.settingsIndex = settingsIndex;
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 0);
        buffer.put((byte) 0x01);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        // The index is cast to a byte, so values above 255 wrap around.
        buffer.put((byte) settingsIndex);
        buffer.put(1, Checksum.compute(buffer.array(), 2, buffer.array().length)); //v2 checksum
    }

    @Override
    public boolean isReplyExpected() {
        return true;
    }

    @Override
    public String toString() {
        return "ReadSettingsRequestV2{" +
                "indexSet=" + settingsIndex +
                ", data=" + HexFormat.toHex(buffer.array(), false, 0, 9) +
                '}';
    }
}
