/*
 * Reads a packet's samples lead by lead into double or float arrays, or hands out the raw int and
 * compressed short arrays.
 */
package leads;

/**
 * Samples of a data packet, read lead by lead.
 */
public interface Leads {
    void copyDoubleSamples(Lead lead, int dataOffset, int length, double[] dest, int destOffset);

    void copyFloatSamples(Lead lead, int dataOffset, int length, float[] dest, int destOffset);

    int[][] getRawData();

    short[][] getCompressedData();
}
