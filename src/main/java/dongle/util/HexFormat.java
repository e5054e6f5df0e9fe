/*
 * Formats each byte as two lowercase hex digits, optionally separated by blanks.
 */
package dongle.util;

/**
 * Hex dumps of raw packets for logs.
 */
public final class HexFormat {
    private HexFormat() {
    }

    public static String toHex(byte[] data, boolean spaced) {
        return toHex(data, spaced, 0, data.length);
    }

    /**
     * Formats data[from] up to but not including data[to], clipped to the array; spaced puts a
     * blank between bytes.
     */
    public static String toHex(byte[] data, boolean spaced, int from, int to) {
        StringBuilder sb = new StringBuilder();
        // Only the upper bound is clipped, so a to beyond the array stops at the array's end.
        for (int i = from; i < Math.min(to, data.length); i++) {
            // No blank goes before the first byte, so spaced output reads "0a ff".
            if (spaced && sb.length() > 0)
                sb.append(' ');
            // Masking after the shift drops the sign extension: byte 0xAB gives "a" and then "b".
            sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(data[i] & 0xF, 16));
        }
        return sb.toString();
    }
}
