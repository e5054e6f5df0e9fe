/*
 * Exercises the packet layer in three stages. PacketReader joins notification-sized slices into
 * whole packets and counts stray bytes. SignalFilter turns sequence-numbered packets into frames
 * with a fixed number of samples per channel, writing zeros for lost packets. PacketPool hands a
 * released full-size packet back out. packet() builds the raw bytes that feed all three, and
 * bufferOf() wraps them in a Packet for the filter.
 */
package app.ble.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketAssemblyTest {
    private final PacketFormat format = PacketFormat.createDefault();

    /**
     * Byte 0 is 1, byte 1 the type and byte 3 the sequence, while byte 2 stays zero. The value
     * goes only at even indexes from 4 whose next index still fits, so a 64-byte packet has it at
     * 4, 6, ..., 62.
     */
    private static byte[] packet(int type, int size, int sequence, int value) {
        byte[] p = new byte[size];
        p[0] = 1;
        p[1] = (byte) type;
        p[3] = (byte) sequence;
        for (int i = 4; i + 1 < size; i += 2) {
            p[i] = (byte) value;
        }
        return p;
    }

    @Test
    public void assemblesPacketsFromNotifications() throws Exception {
        PacketReader reader = new PacketReader(format);
        byte[] settings = packet(1, 64, 0, 5);
        // The slices start at offsets 0, 20, 40 and 60, and the last is only 4 bytes long, so the
        // reader must carry one packet across four feeds.
        for (int i = 0; i < 64; i += 20) {
            reader.feed(Arrays.copyOfRange(settings, i, Math.min(64, i + 20)));
        }
        // These bytes do not start with the 1 that packet() puts first, and all four are expected
        // in droppedBytes with no packet built from them.
        reader.feed(new byte[]{9, 1, 2, 3});
        assertArrayEquals(settings, reader.take(0).data);
        assertNull(reader.take(0));
        assertEquals(4, reader.droppedBytes);

        // 101 packets with sequences 0 to 100 go in, and the head taken afterwards has sequence 1,
        // so exactly the oldest one is gone.
        for (int i = 0; i <= 100; i++) {
            reader.feed(packet(3, 64, i, i));
        }
        assertEquals(1, reader.take(0).data[3]);
    }

    @Test
    public void zeroFillsASequenceGap() {
        SignalFilter filter = new SignalFilter(2, 100, format);
        // With 2 channels, a 180-byte packet carries 44 samples each. Sequence 1 fills samples
        // 0..43, lost sequence 2 becomes zeros at 44..87, and sequence 3 fills 88..131, which
        // passes 100 and completes the frame.
        assertEquals(false, filter.feed(bufferOf(packet(2, 180, 1, 1))));
        // packet 2 is lost: its 44 samples per channel become zeros
        assertEquals(true, filter.feed(bufferOf(packet(2, 180, 3, 3))));
        int[] frame = filter.takeFrame();

        assertEquals(1, frame[43]);
        assertEquals(0, frame[44]);
        assertEquals(0, frame[87]);
        assertEquals(3, frame[88]);
        // Channel 1 starts at index 100, so this is its sample 99, taken from sequence 3. Index
        // 201 lies past both channels and is expected to hold 44.
        assertEquals(3, frame[100 + 99]);
        assertEquals(44, frame[201]);
        // The 32 samples per channel left from sequence 3 do not make another frame of 100.
        assertEquals(false, filter.drain());
    }

    @Test
    public void carriesTheZerosOfAGapAcrossAFrameEnd() {
        // 3 channels, 29 samples each per packet: lost packet 3 held samples 87..115, across the
        // end of the first frame of 100
        SignalFilter filter = new SignalFilter(3, 100, format);
        // Sequence 3 is skipped, and each packet's value is its sequence plus one, so the packets
        // before the gap read 1 to 3 and those after it 5 and up.
        int[] sequence = {0, 1, 2, 4, 5, 6};
        int next = 0;
        List<int[]> frames = new ArrayList<>();
        // In the inner feed, sequence[next] is read before next++ moves on, and next++ yields the
        // old index, so sequence and value come from the same element. The clone keeps each stored
        // frame apart from whatever array takeFrame returns next.
        while (frames.size() < 2) {
            // as DongleTransport.requestSamples takes them
            while (!filter.drain())
                filter.feed(bufferOf(packet(2, 180, sequence[next], sequence[next++] + 1)));
            frames.add(filter.takeFrame().clone());
        }
        assertEquals(3, frames.get(0)[86]);
        assertEquals(0, frames.get(0)[87]);
        assertEquals(0, frames.get(0)[98]);
        assertEquals(5, frames.get(0)[99]);
        // The zeros of the lost packet continue at the start of the second frame before sequence
        // 4's values resume.
        assertEquals(0, frames.get(1)[0]);
        assertEquals(0, frames.get(1)[16]);
        assertEquals(5, frames.get(1)[17]);
    }

    private static Packet bufferOf(byte[] data) {
        // Each wrapped packet gets a pool of its own with one slot sized to the data.
        Packet p = new Packet(data.length, new PacketPool(1, data.length));
        p.append(data);
        return p;
    }

    @Test
    public void poolsFullSizePacketsOnly() {
        PacketPool pool = new PacketPool(2, 180);
        Packet full = pool.acquire(180);
        full.flush();
        // Flushing the 180-byte packet is expected to put it back into the pool, so the next
        // acquire of 180 returns that same object. A smaller request still gets an array of
        // exactly 64 bytes.
        assertSame(full, pool.acquire(180));
        assertEquals(64, pool.acquire(64).data.length);
    }
}
