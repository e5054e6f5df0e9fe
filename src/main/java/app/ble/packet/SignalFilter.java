/*
 * Turns received packets into fixed-size frames. Each packet has a flag byte at offset 2, a
 * sequence byte at 3, and samples after that. A jump in sequence zero-pads the lost packets'
 * samples through skip. Bytes left over once a frame is full are stashed. feed reports a full
 * frame, takeFrame emits it, and drain works off pending skips and stashed bytes, reporting
 * whether another frame is full.
 */
package app.ble.packet;

import java.nio.ByteBuffer;

import ru.ixrevia.bletransport.ByteOrderHolder;

public class SignalFilter {
  private int packetCounter;

  private int samplesPerPacket;

  private final EcgFrameBuffer frameBuffer;

  private int skipRemaining = 0;

  private final ByteBuffer carry;
  private boolean pendingCopy;

  private byte flag;
  private byte previousSeq = 0;
  private int gapCount = 0;

  public SignalFilter(int channels, int samplesPerChannel, PacketFormat format) {
    frameBuffer = new EcgFrameBuffer(channels, samplesPerChannel, format);
    carry = ByteBuffer.allocate(format.size).order(ByteOrderHolder.byteOrder);
    // Position at limit marks the carry buffer as empty.
    carry.position(carry.limit());
    // Four header bytes, then 2-byte samples shared across channels; for size 20 and 2 channels
    // that is 4 samples per packet.
    samplesPerPacket = (format.size - 4) / 2 / channels;
  }

  private void stashRemainder(ByteBuffer buffer) {
    int pos = buffer.position();
    buffer.position(0);
    carry.position(0);
    carry.put(buffer);
    carry.position(pos);
    pendingCopy = true;
  }

  public boolean feed(Packet packet) {
    ByteBuffer buffer = packet.view;
    buffer.position(2);
    flag = buffer.get(); // packet flag data

    byte sequence = buffer.get();
    int delta = sequence - previousSeq;
    previousSeq = sequence;

    // The first packet has no predecessor to count a gap from.
    if (delta != 1 && gapCount > 0)
      skipRemaining = ((delta - 1) & 0xFF) * samplesPerPacket;
    gapCount++;

    if (skipRemaining > 0)
      skipRemaining -= frameBuffer.skip(skipRemaining);

    if (!frameBuffer.isFull())
      frameBuffer.fill(buffer);

    if (frameBuffer.isFull()) {
      if (buffer.position() < buffer.limit()) {
        // The whole packet is copied, but the carry position is set to the first unread byte, so
        // drain resumes exactly there.
        stashRemainder(buffer);
      }

      return true;
    }

    return false;
  }

  public int[] takeFrame() {
    // The running frame counter serves as the frame's timestamp.
    frameBuffer.finishFrame(this.flag, packetCounter++);

    return frameBuffer.output;
  }

  public boolean drain() {
    if (skipRemaining > 0)
      skipRemaining -= frameBuffer.skip(skipRemaining);

    // Stashed samples wait until the gap's zeros are written, keeping them after the padding.
    if (pendingCopy && skipRemaining == 0) {
      frameBuffer.fill(carry);
      if (carry.limit() == carry.position())
        pendingCopy = false;
    }

    return frameBuffer.isFull();
  }
}
