/*
 * Wraps one mode byte and tests its flag bits. nextByte lets the byte be written out as a
 * ByteProvider, and update changes it in place, so an instance can follow the device's mode frame
 * by frame.
 */
package device.protocol;

import dongle.transport.ByteProvider;

/**
 * The dongle's mode byte: bit flags for a running research and for the signal processing the
 * device applies.
 */
public class DeviceMode implements ByteProvider {
    public static final int RUNNING = 0x01;
    public static final int FILTERED = 0x02;
    public static final int MULTIPLIER = 0x04;
    public static final int REJECTION = 0x08;
    public static final int AVERAGING = 0x10;

    /**
     * No mode known yet; never updated in place.
     */
    public static final DeviceMode EMPTY = new DeviceMode();

    private byte code;

    public DeviceMode() {
        this((byte) 0);
    }

    public DeviceMode(byte code) {
        this.code = code;
    }

    /**
     * The mode a research is started in: running with the filters on.
     */
    public static DeviceMode getDefault() {
        // 0x01 | 0x02 | 0x04 | 0x08 gives 0x0F, with averaging off.
        return new DeviceMode((byte) (RUNNING | FILTERED | MULTIPLIER | REJECTION));
    }

    public static DeviceMode fromValue(int value) {
        // Only the low eight bits are kept: 0x10F gives 0x0F.
        return new DeviceMode((byte) value);
    }

    public void update(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    @Override
    public byte nextByte() {
        // Every call gives the current code, unchanged.
        return code;
    }

    public boolean isRunning() {
        // All the flags lie below 0x80, so the byte's sign extension to int never affects these
        // tests.
        return (code & RUNNING) != 0;
    }

    public boolean isFiltered() {
        return (code & FILTERED) != 0;
    }

    public boolean hasMultiplier() {
        return (code & MULTIPLIER) != 0;
    }

    public boolean hasRejection() {
        return (code & REJECTION) != 0;
    }

    public boolean isAveraging() {
        return (code & AVERAGING) != 0;
    }
}
