// Stand-in (see README): not part of the app; plays what the host, a device or the server would.
package standin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Stand-in for the ECG dongle's firmware: the reply frames a dongle sends, byte for byte, as the
 * app's protocol classes read them. Byte 0 is 1 (a reply), byte 1 the reply type: 1 settings,
 * 2 data, 3 device info, 6 serial number (access code). Shared by the USB and BLE stand-ins.
 */
public final class DongleReplies {
    private DongleReplies() {
    }

    private static ByteBuffer frame(int size, int type) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).put((byte) type);
        return b;
    }

    /** v1 settings: mode, mains code, calibrations, rejection filter and quality, amplitude, median, average, frequency. */
    public static ByteBuffer settingsV1(int mode, int mainsCode, double calibrationLow, double calibrationHigh,
                                       int rejectionFilter, int rejectionQuality, int maxAmplitude,
                                       int median, int average, int frequency) {
        ByteBuffer b = frame(64, 1);
        b.put((byte) mode).put((byte) mainsCode).putDouble(calibrationLow).putDouble(calibrationHigh);
        b.putChar((char) rejectionFilter).putChar((char) rejectionQuality).putChar((char) maxAmplitude);
        b.put((byte) median).put((byte) average).putShort((short) frequency);
        return b;
    }

    /** v2 settings packet `index` (lead group) with the maximal value and six factor/offset pairs' values. */
    public static ByteBuffer settingsV2(int maxValue, int index, double... coefficients) {
        ByteBuffer b = frame(64, 1);
        b.putChar((char) maxValue).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) index);
        for (int i = 0; i < 6; i++) {
            b.putDouble(i < coefficients.length ? coefficients[i] : 0);
        }
        return b;
    }

    /** Device info; capabilities (the channel count) is read by protocol v2 only. */
    public static ByteBuffer deviceInfo(UUID uuid, int typeCode, int subType, int version, int capabilities) {
        ByteBuffer b = frame(64, 3);
        b.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        b.putInt(typeCode).putInt(subType).putInt(version).put((byte) capabilities);
        return b;
    }

    public static ByteBuffer serialNumber(long serial) {
        return frame(64, 6).putLong(serial);
    }

    /** A data packet: mode, sequence number, then samples[channel][i] interleaved by channel. */
    public static ByteBuffer data(int size, int mode, int sequence, int[][] samples) {
        ByteBuffer b = frame(size, 2);
        b.put((byte) mode).put((byte) sequence);
        for (int i = 0; i < samples[0].length; i++) {
            for (int[] channel : samples) {
                b.putShort((short) channel[i]);
            }
        }
        return b;
    }
}
