/*
 * Builds a transport through the subclass's createTransport and returns it already started, so
 * callers always get one that is listening. getPermissions reports what must be granted first.
 */
package ecg.transport;

import android.content.Context;

import channels.ChannelFiltersFactory;
import permission.PermissionBatch;

/**
 * Hands out a transport, listening for devices.
 */
public abstract class TransportProvider {
    /**
     * The factory reads the research configurations stored by this transport's devices.
     */
    protected TransportProvider(ChannelFiltersFactory factory) {
    }

    protected abstract BaseTransport createTransport(Context context);

    /**
     * The permissions the transport needs, or null when it needs none.
     */
    public abstract PermissionBatch getPermissions();

    public BaseTransport getTransport(Context context) {
        BaseTransport transport = createTransport(context);
        // start() does nothing on a running transport, so a subclass that returns one already
        // started leaves it unchanged.
        transport.start();
        return transport;
    }
}
