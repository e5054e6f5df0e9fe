/*
 * Describes the packet layout: a header byte, the full packet size, and a table mapping type codes
 * to packet lengths. The default uses header 1 and size 180, with codes 1, 3 and 6 meaning 64
 * bytes and code 2 meaning 180 bytes.
 */
package app.ble.packet;

public class PacketFormat {
    public final byte header;
    public final int size;
    public final PacketType[] types;

    public PacketFormat(int header, int size, PacketType... types) {
        this.header = (byte) header;
        this.size = size;
        this.types = types;
    }

    public static PacketFormat createDefault() {
        return new PacketFormat(
                1, 180,
                new PacketType(1, 64),
                new PacketType(2, 180),
                new PacketType(3, 64),
                new PacketType(6, 64)
        );
    }
}
