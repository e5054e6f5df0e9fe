/*
 * Maps each mains frequency between its protocol code and its value in hertz. Both lookups search
 * the constants in order and throw on any number that no constant carries.
 */
package channel;

/**
 * Mains frequency that the dongle's rejection filter is tuned to. The code is what the device
 * protocol carries; the value is the frequency in hertz.
 */
public enum DeviceChannel {
    hz50(0, 50),
    hz60(1, 60);

    private final int code;
    private final int value;

    DeviceChannel(int code, int value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return value;
    }

    /**
     * Example: fromCode(1) gives hz60, and fromCode(2) throws IllegalArgumentException.
     */
    public static DeviceChannel fromCode(int code) {
        for (DeviceChannel channel : values()) {
            if (channel.code == code)
                return channel;
        }
        throw new IllegalArgumentException("unknown channel code: " + code);
    }

    /**
     * Matches the hertz value, not the code: fromValue(50) gives hz50, and fromValue(0) throws.
     */
    public static DeviceChannel fromValue(int value) {
        for (DeviceChannel channel : values()) {
            if (channel.value == value)
                return channel;
        }
        throw new IllegalArgumentException("unknown mains frequency: " + value);
    }
}
