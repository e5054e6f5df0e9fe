/*
 * A reader checks with accepts that it understands a stored tree before createDevice builds
 * ChannelFilters from it.
 */
package channels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a stored research configuration into ChannelFilters.
 */
public interface ChannelFiltersFactory {
    boolean accepts(JSONObject json);

    ChannelFilters createDevice(JSONObject json) throws JSONException;
}
