/*
 * Fixed-size receive buffer that fills from notification fragments. It is viewed as a ByteBuffer
 * in the shared byte order, and flush returns it to its pool.
 */
package app.ble.packet;

import java.nio.ByteBuffer;

import ru.ixrevia.bletransport.ByteOrderHolder;

/** Packet used for reception of BLE notifications. */
public class Packet {
  /** Raw buffer */
  public final byte[] data;
  /** Wrapped ByteBuffer for easy data interpretation */
  public final ByteBuffer view;

  private final PacketPool sink;

  int position = 0;

  public Packet(int size, PacketPool pool) {
    data = new byte[size];
    sink = pool;
    view = ByteBuffer.wrap(data).order(ByteOrderHolder.byteOrder);
  }

  public void append(byte[] packetData) {
    int newPosition = position + packetData.length;
    if (newPosition <= data.length) {
      System.arraycopy(packetData, 0, data, position, packetData.length);
      position = newPosition;
    }
    else {
      System.arraycopy(packetData, 0, data, position, data.length - position);
      position = data.length;
    }
  }

  public boolean isFull() {
    return position == data.length;
  }

  public void flush() {
    // Resetting position before release lets the pool hand the packet out again as empty.
    position = 0;
    sink.releasePacket(this);
  }
}
