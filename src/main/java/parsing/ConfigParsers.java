/*
 * Turns a parsed configuration tree into ChannelFilters by asking the factories in the order
 * given. DEFAULT knows only the device-settings factory.
 */
package parsing;

import org.json.JSONException;
import org.json.JSONObject;

import channels.ChannelFilters;
import channels.ChannelFiltersFactory;
import device.settings.DeviceSettingsFactory;

/**
 * Parsers of a research's stored configuration (config.js).
 */
public class ConfigParsers {
    public static final ConfigParsers DEFAULT = new ConfigParsers(new DeviceSettingsFactory());

    private final FiltersParser filtersParser;

    public ConfigParsers(ChannelFiltersFactory... factories) {
        // The first factory whose accepts returns true creates the filters, so order sets
        // priority. With no factories the parser always returns null.
        this.filtersParser = tree -> {
            for (ChannelFiltersFactory factory : factories) {
                if (factory.accepts(tree))
                    return factory.createDevice(tree);
            }
            return null;
        };
    }

    public FiltersParser getFiltersParser() {
        return filtersParser;
    }

    /**
     * Reads ChannelFilters with the first factory that accepts the tree; null when none does.
     */
    public interface FiltersParser {
        ChannelFilters parse(JSONObject tree) throws JSONException;
    }
}
