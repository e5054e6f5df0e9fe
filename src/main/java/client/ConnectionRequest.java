/*
 * Bundles the scan configuration, which names the device, with the research options, and reads the
 * device and its online state from that configuration.
 */
package client;

import link.ResearchOptions;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.transport.device.IDevice;

/**
 * A page's request to the research service: record from this device with these options.
 */
public class ConnectionRequest {
    private final StartScanningConfig config;
    private final ResearchOptions options;

    public ConnectionRequest(StartScanningConfig config, ResearchOptions options) {
        this.config = config;
        this.options = options;
    }

    public IDevice getDevice() {
        return config.device;
    }

    public StartScanningConfig getConfig() {
        return config;
    }

    public ResearchOptions getOptions() {
        return options;
    }

    /**
     * True when the configuration's device reports itself as not online.
     */
    public boolean isOffline() {
        return !config.device.isOnline();
    }
}
