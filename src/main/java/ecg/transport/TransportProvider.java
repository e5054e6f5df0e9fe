package ecg.transport;

import android.content.Context;

import channels.ChannelFiltersFactory;
import permission.PermissionBatch;

/**
 * Hands out a transport, listening for devices, and reads the research configurations it stores.
 */
public abstract class TransportProvider {
    private final ChannelFiltersFactory factory;

    protected TransportProvider(ChannelFiltersFactory factory) {
        this.factory = factory;
    }

    protected abstract BaseTransport createTransport(Context context);

    /**
     * The permissions the transport needs, or null when it needs none.
     */
    public abstract PermissionBatch getPermissions();

    public BaseTransport getTransport(Context context) {
        BaseTransport transport = createTransport(context);
        transport.start();
        return transport;
    }

    public ChannelFiltersFactory getFactory() {
        return factory;
    }
}
