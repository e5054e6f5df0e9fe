/*
 * Holds the current FilterSettings, which can be replaced at any time.
 */
package dongle.protocol;

import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.filter.FilterSettings;

/**
 * A session's filter state: the filter settings that the next research runs with. In multi-reply
 * mode a research keeps running on the device between sessions, so its settings are kept when a
 * research stops; otherwise they go back to the defaults.
 */
public class FilterSet {
    private final boolean multiReply;
    /**
     * Starts as a default FilterSettings.
     */
    private FilterSettings filterSettings = new FilterSettings();

    public FilterSet(boolean multiReply, IDevice device) {
        this.multiReply = multiReply;
    }

    public FilterSettings getFilterSettings() {
        return filterSettings;
    }

    public void setFilterSettings(FilterSettings filterSettings) {
        this.filterSettings = filterSettings;
    }

    /**
     * Example: with multiReply false, settings set before a research are replaced by a fresh
     * FilterSettings when it stops; with multiReply true, they stay as they were set.
     */
    public void onResearchStopped() {
        if (!multiReply) {
            filterSettings = new FilterSettings();
        }
    }
}
