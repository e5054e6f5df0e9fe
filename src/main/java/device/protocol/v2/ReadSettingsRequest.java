package device.protocol.v2;

import common.Checksum;
import dongle.util.HexFormat;
import device.protocol.Request;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Eight-byte v2 frame: 2, checksum, 0x01, four zero bytes, then the settings index at 7, cut to
 * one byte. toString shows nine bytes.
 */
public class ReadSettingsRequest extends Request {

    private final int indexSet;

    public ReadSettingsRequest(int ind) {
        indexSet = ind;
        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        buffer.put((byte) 0);
        buffer.put((byte) 0x01);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) ind);
        ByteBuffer request = buffer;
        // Computed last so that it covers the index byte.
        request.put(1, Checksum.compute(request.array(), 2, buffer.array().length)); //v2 checksum
    }

    @Override
    public boolean isReplyExpected() {
        return true;
    }

    @Override
    public String toString() {
        return "ReadSettingsRequestV2{" +
                "indexSet=" + indexSet +
                ", data=" + HexFormat.toHex(buffer.array(), false, 0, 9) +
                '}';
    }
}
