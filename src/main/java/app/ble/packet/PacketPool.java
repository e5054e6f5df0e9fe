/*
 * Pools packets of one fixed length. Requests for any other length get a new, unpooled Packet. On
 * release, only packets of the pooled length go back into the pool, and the rest are dropped.
 */
package app.ble.packet;

import dongle.util.ObjectPool;

public class PacketPool extends ObjectPool {
    private final int packetSize;

    public PacketPool(int size, int packetSize) {
        super(size);
        this.packetSize = packetSize;
    }

    @Override
    protected Packet create() {
        return new Packet(packetSize, this);
    }

    public Packet acquire(int size) {
        if (size == packetSize) {
            return (Packet) obtain(true);
        }
        return new Packet(size, this);
    }

    @Override
    public void release(Object p) {
        releasePacket((Packet) p);
    }

    public void releasePacket(Packet packet) {
        if (packet.data.length == packetSize) {
            super.release(packet);
        }
    }
}
