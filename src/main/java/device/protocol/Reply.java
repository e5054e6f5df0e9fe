/*
 * Reads the two header bytes by absolute index, so the buffer's position is left where it was.
 */
package device.protocol;

import java.nio.ByteBuffer;

/**
 * A parsed reply frame. Byte 0 is the report number and byte 1 the reply type; subclasses set mode
 * when the frame carries the device mode.
 */
public class Reply {
    /**
     * When set, unknown and unparsable replies give null instead of an exception.
     */
    public static boolean LENIENT = false;

    protected DeviceMode mode;
    protected int hidReportNum;
    protected int replyNum;

    public Reply(ByteBuffer buffer) {
        // The bytes are signed, so a value above 0x7F comes out negative: 0x81 gives -127.
        hidReportNum = buffer.get(0);
        replyNum = buffer.get(1);
    }

    /**
     * Used for frames built without a packet; both header fields stay 0.
     */
    protected Reply() {
    }

    public DeviceMode getDeviceMode() {
        return mode;
    }
}
