/*
 * Builds packets from incoming BLE chunks. The first chunk of a packet must carry format.header in
 * byte 0 and a known type code in byte 1; the code sets the packet length. Chunks that cannot
 * start a packet are counted, logged and discarded. Later chunks are appended until the packet is
 * full, and it then goes into a bounded, fair queue that take reads from.
 */
package app.ble.packet;

import android.util.Log;

import app.ble.log.TransportLogger;
import dongle.util.HexFormat;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PacketReader {

    /**
     * Holds up to 100 packets; when it is full, feed throws away the oldest one.
     */
    ArrayBlockingQueue<Packet> completed = new ArrayBlockingQueue<>(100, true);
    int droppedBytes = 0;
    private int totalBytes = 0;
    private int receivedPackets = 0;
    private final PacketFormat format;
    private final PacketPool pool;
    Packet current;
    private TransportLogger logger;

    public PacketReader(PacketFormat format) {
        this.format = format;
        this.pool = new PacketPool(20, format.size);
    }

    /**
     * For example, a chunk starting 1,2 under the default format gives 180, and a wrong header or
     * an unknown code gives -1.
     */
    private int packetLength(byte[] data) {
        if (data[0] != format.header) {
            return -1;
        }
        PacketType[] types = format.types;
        for (PacketType type : types) {
            if (data[1] == type.code)
                return type.value;
        }
        return -1;
    }


    public void feed(byte[] data) {
        totalBytes += data.length;
        // Only the first chunk of a packet is checked for a header; continuation chunks are
        // appended without any check.
        if (current == null) {
            int dataLength = packetLength(data);
            if (dataLength <= 0) {
                droppedBytes += data.length;
                if (logger != null) {
                    logger.logPacket(data, TransportLogger.Direction.In, "can't parse:");
                }
                Log.e("bleTransport", String.format("Dropping unknown packed, total : %d, packet: %s", droppedBytes, HexFormat.toHex(data, false)));
                return;
            }
            current = pool.acquire(dataLength);
        }
        current.append(data);
        if (logger != null) {
            logger.logPacket(data, TransportLogger.Direction.In, null);
        }
        if (current.isFull()) {
            if (logger != null) {
                logger.logMessage("done packet");
            }
            // queue full: drop the oldest packet to make room
            if (!completed.offer(current)) {
                // The evicted packet is flushed, and the new packet then takes its place.
                Packet packet = completed.poll();
                if (packet != null) packet.flush();
                completed.offer(current);
            }
            current = null;
        }
    }

    public void setLogger(TransportLogger logger) {
        this.logger = logger;
    }

    /**
     * When millis is greater than 0, it waits and throws TimeoutException if no packet arrives
     * within that time. When millis is 0 or less, it returns at once, with null if the queue is
     * empty.
     */
    public Packet take(long millis) throws InterruptedException, TimeoutException {
        if (millis > 0) {
            long start = System.currentTimeMillis();
            Packet packet = completed.poll(millis, TimeUnit.MILLISECONDS);
            if (packet == null && System.currentTimeMillis() >= start + millis) {
                throw new TimeoutException();
            }
            return packet;
        } else {
            return completed.poll();
        }
    }
}
