/*
 * Pairs a fixed enabled flag and a replaceable FilterSettings with the chain of filters built from
 * them.
 */
package ru.ixrevia.transport.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters applied to a research's signal, with the settings they were built from.
 */
public class FilterInfo {
    public final boolean enabled;
    /**
     * The list itself is returned by getFilters, so callers build the chain by adding to it
     * directly. Its order is the chain's order.
     */
    protected final List<Filter> filters = new ArrayList<>();
    private FilterSettings filterSettings;

    public FilterInfo(boolean enabled, FilterSettings filterSettings) {
        this.enabled = enabled;
        this.filterSettings = filterSettings;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    /**
     * Replaces only the settings and leaves the existing filters as they are.
     */
    public void setFilterSettings(FilterSettings filterSettings) {
        this.filterSettings = filterSettings;
    }
}
