/*
 * A single setter, implemented by parsers such as EcgFilter.
 */
package dongle.util;

import ecg.device.Signal;

/**
 * What a transport's data parser is set up with; it learns the research's signal before data
 * flows.
 */
public interface DongleConfig {
    void setSignal(Signal signal);
}
