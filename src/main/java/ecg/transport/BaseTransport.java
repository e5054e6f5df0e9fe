/*
 * Defines a device transport. Subclasses say which connection types they serve and which are
 * available, hand out or look up devices, and set how replies are read. start() turns on listening
 * at most once per instance, guarded by running, so repeated starts never call startListening
 * twice.
 */
package ecg.transport;

import android.content.Context;

import ecg.device.ConnectionType;
import ecg.device.ReplyMode;
import ru.ixrevia.transport.device.IDevice;

/**
 * A way of reaching devices (USB, BLE, ...): which connection types it serves, and the devices it
 * finds while it listens for them.
 */
public abstract class BaseTransport {
    protected final Context context;
    protected boolean running;

    protected BaseTransport(Context context) {
        // Keeps only the application context, so a transport never holds on to the Activity or
        // Service that created it.
        this.context = context.getApplicationContext();
    }

    public abstract void setReplyMode(ReplyMode mode);

    public abstract IDevice getDevice(ConnectionType type, boolean force);

    public abstract IDevice findDevice(Object source);

    public abstract boolean supports(ConnectionType type);

    public abstract boolean isAvailable(ConnectionType type);

    protected abstract void startListening();

    protected abstract void stopListening();

    /**
     * Starts listening for devices; a running transport is left as it is.
     */
    public void start() {
        if (!running) {
            running = true;
            startListening();
        }
    }
}
