/*
 * Collects interleaved 16-bit samples into per-channel arrays until each channel holds
 * samplesPerChannel values. finishFrame then copies them into output channel by channel, followed
 * by a timestamp, the count of zero-filled slots and a flags value. skip pads lost samples with
 * zeros so later samples stay in place.
 */
package app.ble.packet;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class EcgFrameBuffer {
  /**
   * Layout: frameSize sample slots, then timestamp, skipped count and flags. With 2 channels of 10
   * it has 23 ints: samples 0–19, timestamp 20, skipped 21, flags 22.
   */
  public final int[] output;

  private final int skippedIndex;
  private final int flagsIndex;
  private final int samplesPerChannel;
  private final int frameSize;
  private final int channels;

  private final int[][] samples;

  private int fillCount = 0;
  private int skippedCount = 0;

  public EcgFrameBuffer(int channels, int samplesPerChannel, PacketFormat format) {
    this.channels = channels;
    this.samplesPerChannel = samplesPerChannel;
    this.frameSize = channels * samplesPerChannel;
    this.skippedIndex = frameSize + 1;
    this.flagsIndex = frameSize + 2;

    this.output = new int[frameSize + 3];

    samples = new int[channels][samplesPerChannel];
  }

  public int skip(int skipCount) {
    // Zero-fills at most up to one slot short of full, so a skip alone never completes a frame.
    // With 10 per channel, fillCount 3 and a request of 20, 6 slots are filled; a full frame
    // takes none.
    int limit = Math.max(0, Math.min(samplesPerChannel - fillCount - 1, skipCount));
    int newFillLimit = fillCount + limit;

    for (int i = 0; i < channels; i++)
      Arrays.fill(samples[i], fillCount, newFillLimit, 0);

    fillCount = newFillLimit;
    skippedCount += limit;

    return limit;
  }

  public void fill(ByteBuffer buffer) {
    while (fillCount < samplesPerChannel) {
      for (int i = 0; i < channels; i++) {
        // Running out mid-row returns without advancing fillCount, so the part-read row is
        // overwritten from channel 0 by the next buffer.
        if (buffer.position() >= buffer.limit())
          return;

        samples[i][fillCount] = buffer.getShort();
      }

      fillCount++;
    }
  }

  public void finishFrame(byte flags, int timestamp) {
    // A partial frame clears output first, so slots past fillCount read zero and not the previous
    // frame's values.
    if (fillCount < samplesPerChannel)
      Arrays.fill(output, 0);

    for (int i = 0; i < channels; i++)
      System.arraycopy(samples[i], 0, output, i * samplesPerChannel, fillCount);

    output[frameSize] = timestamp;
    output[skippedIndex] = skippedCount;
    // The flags byte is sign-extended into the int slot.
    output[flagsIndex] = flags;

    skippedCount = 0;
    fillCount = 0;
  }

  public boolean isFull() {
    return fillCount == samplesPerChannel;
  }
}
