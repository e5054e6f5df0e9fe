/*
 * Until setSignal is called, parse builds frames from the buffer alone. After that, both parse and
 * next build frames sized by the signal set last. configure records the channel, sample size and
 * buffer figures and returns this for chaining; within this class only toString reads those
 * figures, for the logs.
 */
package device.protocol;

import java.nio.ByteBuffer;

import device.protocol.v2.FilteredEcgLeadsData;
import dongle.util.DongleConfig;
import ecg.device.Signal;

/**
 * Parser of the BLE dongle's v2 data: parses data replies and hands out the frames that the
 * transport fills. Frames follow the research's signal once it is set.
 */
public class EcgFilter implements DongleConfig {
    private int channels;
    private int bytesPerSample;
    private int bufferSize;
    private Signal signal;

    public EcgFilter configure(int channels, int bytesPerSample, int bufferSize) {
        this.channels = channels;
        this.bytesPerSample = bytesPerSample;
        this.bufferSize = bufferSize;
        return this;
    }

    @Override
    public void setSignal(Signal signal) {
        this.signal = signal;
    }

    /**
     * An empty frame of the signal's channels and range, for the transport to fill.
     */
    public LeadsData next() {
        return new FilteredEcgLeadsData(signal, null);
    }

    public Reply parse(ByteBuffer buffer) {
        return signal == null ? new FilteredEcgLeadsData(buffer) : new FilteredEcgLeadsData(buffer, signal, null);
    }

    @Override
    public String toString() {
        return "EcgFilter{channels=" + channels + ", bytesPerSample=" + bytesPerSample + ", bufferSize=" + bufferSize + '}';
    }
}
