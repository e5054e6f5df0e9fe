/*
 * Implemented by the consumers of a running research's packets, which are delivered one DeviceLink
 * at a time.
 */
package driver;

import ecg.device.DeviceLink;

/**
 * Receives the data packets of a running research.
 */
public interface DataListener {
    void deliver(DeviceLink packet);
}
