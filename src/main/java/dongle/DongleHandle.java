/*
 * Wraps a DongleProtocol and hands device access and the data listener on to it, while recording
 * when the handle was made and a running flag.
 */
package dongle;

import driver.DataListener;
import ecg.device.ConfigurableHandle;
import protocol.DongleProtocol;
import ru.ixrevia.transport.device.IDevice;

/**
 * The connection the research service keeps to a device: its driver, when it was made, and
 * whether it was forced to run on.
 */
public class DongleHandle implements ConfigurableHandle {
    private final DongleProtocol protocol;
    /**
     * Milliseconds since the epoch, taken when this handle was made.
     */
    private final long timestamp = System.currentTimeMillis();
    /**
     * Volatile, so a change made on one thread is seen by readers on another.
     */
    private volatile boolean running;

    public DongleHandle(DongleProtocol protocol) {
        this.protocol = protocol;
    }

    @Override
    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public DongleProtocol getProtocol() {
        return protocol;
    }

    @Override
    public IDevice getDevice() {
        return protocol.getDevice();
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setListener(DataListener listener) {
        // Attaches the listener to the protocol; this handle keeps no reference to it.
        protocol.attachListener(listener);
    }
}
