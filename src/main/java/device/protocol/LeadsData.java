/*
 * Holds one data frame's raw samples per channel. parse fills them from a USB packet and
 * receiveSamples from an assembled BLE frame, and each sets the mode, stores the sequence in
 * status and then sets ready. The sample count per channel comes from SettingsV2 for USB packets
 * and from the signal's range for assembled frames. applyConfig attaches the channel filters that
 * subclasses use when they copy lead samples out.
 */
package device.protocol;

import java.nio.ByteBuffer;

import channels.ChannelFilters;
import device.settings.SettingsV2;
import dongle.transport.SampleReceiver;
import ecg.device.ChannelConfig;
import ecg.device.Signal;
import leads.IntLeadValues;
import leads.Lead;
import leads.LeadValues;

/**
 * A data frame: per channel raw samples, the device mode and the frame's sequence number. A USB
 * data packet holds 30 / channels samples per channel (byte 2 the mode, byte 3 the sequence, then
 * the samples interleaved by channel); a frame assembled from BLE packets holds the signal's range.
 * Subclasses turn raw samples into lead values with the attached channel filters.
 */
public abstract class LeadsData extends Reply implements SampleReceiver, IntLeadValues, LeadValues {
    protected final int channelCount;
    protected final int samplesPerChannel;
    /**
     * Indexed as [channel][sample]; allocated once in the constructor and overwritten by each
     * parse or receiveSamples.
     */
    protected final int[][] rawValues;
    protected ChannelFilters filters;
    private int status;
    /**
     * Set only after all of a frame's samples and its trailer are stored.
     */
    private boolean ready;

    protected LeadsData(ByteBuffer packet, int channelCount, int samplesPerChannel) {
        super(packet);
        this.channelCount = channelCount;
        this.samplesPerChannel = samplesPerChannel;
        this.rawValues = new int[channelCount][samplesPerChannel];
    }

    protected LeadsData(ByteBuffer packet, Signal signal, ChannelConfig channelConfig) {
        this(packet, signal.getChannelCount(), SettingsV2.getSamplesPerChannel(signal.getChannelCount()));
    }

    /**
     * Without a packet, the Reply fields hidReportNum and replyNum stay 0.
     */
    protected LeadsData(Signal signal, ChannelConfig channelConfig) {
        this.channelCount = signal.getChannelCount();
        this.samplesPerChannel = signal.getRange();
        this.rawValues = new int[channelCount][samplesPerChannel];
    }

    public void parse(ByteBuffer buffer) {
        // Position 2 skips the report number and reply type bytes that Reply reads.
        buffer.position(2);
        mode = new DeviceMode(buffer.get());
        // The sequence byte, masked to a value from 0 to 255.
        status = buffer.get() & 0xFF;
        for (int i = 0; i < samplesPerChannel; i++) {
            for (int ch = 0; ch < channelCount; ch++) {
                // The samples are interleaved: sample i of every channel, then sample i+1. With
                // two channels of 15 samples, the 30 shorts fill bytes 4 to 63. Each short is
                // sign-extended, so the values run from -32768 to 32767.
                rawValues[ch][i] = buffer.getShort();
            }
        }
        ready = true;
    }

    /**
     * Takes a frame laid out channel by channel, followed by its sequence number, the count of
     * zero-filled samples and the flags (the mode byte).
     */
    @Override
    public void receiveSamples(int[] samples) {
        for (int ch = 0; ch < channelCount; ch++) {
            // Unlike the packet, this input is laid out channel by channel: channel ch's samples
            // start at ch * samplesPerChannel.
            System.arraycopy(samples, ch * samplesPerChannel, rawValues[ch], 0, samplesPerChannel);
        }
        // Example: 2 channels of 250 samples put the sequence at 500, the zero-filled count at
        // 501, which is not kept, and the flags at 502; samples must hold at least trailer + 3
        // values.
        int trailer = channelCount * samplesPerChannel;
        status = samples[trailer];
        mode = new DeviceMode((byte) samples[trailer + 2]);
        ready = true;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void applyConfig(ChannelFilters filters) {
        this.filters = filters;
    }

    @Override
    public void copyDoubleSamples(Lead lead, int dataOffset, int length, double[] dest, int destOffset) {
        // Turns the length into an end index, dataOffset + length.
        computeLeads(lead, dataOffset, dataOffset + length, dest, destOffset);
    }

    @Override
    public void copyFloatSamples(Lead lead, int dataOffset, int length, float[] dest, int destOffset) {
        computeLeadsFloat(lead, dataOffset, dataOffset + length, dest, destOffset);
    }

    @Override
    public int[][] getRawData() {
        return rawValues;
    }

    @Override
    public short[][] getCompressedData() {
        return null;
    }

    @Override
    public void prepare() {
    }

    @Override
    public void release() {
    }
}
