/*
 * A reusable research packet. Its sample buffer is allocated once from the signal's channel count
 * and range, then filled, read and handed back to its pool many times. prepare marks it taken, and
 * release marks it free and not ready before returning it to the pool.
 */
package ecgdata;

import channels.ChannelFilters;
import dongle.util.ObjectPool;
import ecg.device.DeviceLink;
import ecg.device.Signal;

/**
 * A pooled data packet of a research: the raw samples of each channel, the packet's index and
 * status, and when it was received. Released packets go back to their pool.
 */
public abstract class DataReply implements DeviceLink {
    protected final Signal description;
    protected final ObjectPool pool;
    protected final int channelCount;
    protected final int samplesPerChannel;
    /**
     * Indexed [channel][sample], e.g. 2 channels with range 250 give int[2][250]. getRawData hands
     * out this array itself, so its contents change once the packet is reused.
     */
    protected final int[][] samples;
    protected final PoolState state = new PoolState();
    protected int packetIndex;
    protected int packetStatus;
    /**
     * Volatile because readiness is checked through isReady from other threads. It starts true,
     * and release sets it back.
     */
    protected volatile boolean empty = true;
    protected long receivedTime;
    protected ChannelFilters filters;
    protected DataReadyListener listener;
    protected TimeSource source;

    public DataReply(Signal description, ObjectPool pool) {
        this.description = description;
        this.pool = pool;
        this.channelCount = description.getChannelCount();
        this.samplesPerChannel = description.getRange();
        this.samples = new int[channelCount][samplesPerChannel];
    }

    @Override
    public int[][] getRawData() {
        return samples;
    }

    @Override
    public boolean isReady() {
        return !empty;
    }

    @Override
    public int getStatus() {
        return packetStatus;
    }

    @Override
    public void applyConfig(ChannelFilters filters) {
        this.filters = filters;
    }

    @Override
    public void prepare() {
        state.released = false;
    }

    @Override
    public void release() {
        state.released = true;
        // Readiness is cleared before the pool takes the packet back, so a reader still holding it
        // does not see old samples as ready.
        empty = true;
        pool.release(this);
    }

    public static class PoolState {
        volatile boolean released;

        public boolean isReleased() {
            return released;
        }
    }

    /**
     * Told when a packet has been filled.
     */
    public interface DataReadyListener {
        void onDataReady();
    }

    /**
     * Receive times of earlier packets, by index.
     */
    public interface TimeSource {
        long getTimestamp(int index);
    }
}
