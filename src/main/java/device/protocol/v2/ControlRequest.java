/*
 * Builds start and stop commands with a checksum. Byte 0 is 2, byte 1 holds the checksum and byte
 * 2 is the fixed command 2. These are followed by the action code, an eight-byte access code and
 * three one-byte parameters. The checksum is written last, once every field is in place. A stop
 * uses access code 0 and parameters 1, 1, 0, and no reply is expected.
 */
package device.protocol.v2;

import common.Checksum;
import dongle.util.HexFormat;
import device.protocol.Request;

import java.nio.Buffer;

public class ControlRequest extends Request {
    private final Action action;
    private final long accessCode;
    private final int frequencyMultiplier;
    private final int average;
    private final int crutchesNum;


    public ControlRequest(Action action, long accessCode, int frequencyMultiplier, int average, int crutchesNum) {
        this.action = action;
        this.accessCode = accessCode;
        this.frequencyMultiplier = frequencyMultiplier;
        this.average = average;
        this.crutchesNum = crutchesNum;

        ((Buffer) buffer).clear();
        buffer.put((byte) 2);
        // This byte is a slot for the checksum, which is overwritten at index 1 after all fields
        // are written.
        buffer.put((byte) 0);
        buffer.put((byte) 2);

        buffer.put((byte) action.code);

        buffer.putLong(accessCode);
        // Each of these three parameters is truncated to one byte, so 300 becomes 44.
        buffer.put((byte) frequencyMultiplier);
        buffer.put((byte) average);
        buffer.put((byte) crutchesNum);
        // The absolute put at index 1 leaves the position unchanged. The checksum covers the
        // backing array from index 2 to the array's end, not only up to the current position.
        buffer.put(1, Checksum.compute(buffer.array(), 2, buffer.array().length));
    }

    public static ControlRequest createStart(long accessCode, int frequencyMultiplier, int average, int crutchesNum, boolean unsigned) {
        return new ControlRequest(unsigned ? Action.UnsignedStart : Action.Start, accessCode, frequencyMultiplier, average, crutchesNum);
    }

    public static ControlRequest createStop() {
        return new ControlRequest(Action.Stop, 0L, 1 , 1 , 0);
    }

    @Override
    public boolean isReplyExpected() {
        return false;
    }

    public int getAverage() {
        return average;
    }

    public int getFrequencyMultiplier() {
        return frequencyMultiplier;
    }

    public boolean isUnsignedStart() {
        return action == Action.UnsignedStart;
    }

    @Override
    public String toString() {
        return "ControlRequestV2{" +
                "action=" + action +
                ", accessCode=" + accessCode +
                ", freqMulty=" + frequencyMultiplier +
                ", ave=" + average +
                ", crutchesNum=" + crutchesNum +
                ", data=" + HexFormat.toHex(buffer.array(), false, 0, 16) +
                '}';
    }

    /**
     * Each action's code is sent at byte 3; there is no factory method for TestStart.
     */
    public enum Action {
        Stop(0),
        Start (1),
        TestStart(2),
        UnsignedStart (3);

        public final int code;

        Action(int code) {
            this.code = code;
        }
    }
}
