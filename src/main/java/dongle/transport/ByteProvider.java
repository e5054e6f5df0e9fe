package dongle.transport;

/**
 * Source that yields data one byte per call to nextByte.
 */
public interface ByteProvider {

    public byte nextByte();
}
