/*
 * Creates the SignalBuffers that carry parsed USB data, drawn from a pool built for the current
 * signal. setSignal must run before createBuffer, since the pool exists only after that call.
 */
package ru.ixrevia.ecgdongle.model;

import dongle.util.DongleConfig;
import dongle.util.ObjectPool;
import ecg.device.Signal;

/**
 * The USB data parser's setup: once the research's signal is known, data packets are
 * SignalBuffers of that signal, reused through a pool.
 */
public class DongleInfo implements DongleConfig {
    private ObjectPool pool;

    @Override
    public void setSignal(Signal signal) {
        // Each call replaces the pool. A buffer is handed the pool that made it, so a buffer from
        // an older pool still returns to that older pool.
        pool = new ObjectPool(8) {
            @Override
            protected Object create() {
                return new SignalBuffer(signal, this);
            }
        };
    }

    public SignalBuffer createBuffer() {
        return (SignalBuffer) pool.obtain(true);
    }
}
