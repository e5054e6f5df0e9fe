/*
 * Adds up a range of bytes as unsigned values and keeps the low eight bits.
 */
package common;

/**
 * Checksum of v2 request frames: the low byte of the sum of the covered bytes.
 */
public final class Checksum {
    private Checksum() {
    }

    /**
     * Sums data[from] up to but not including data[to].
     */
    public static byte compute(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            // The mask counts 0x90 as 144, so 0x80 plus 0x90 is 0x110, which gives 0x10.
            sum += data[i] & 0xFF;
        }
        return (byte) sum;
    }
}
