/*
 * A HashSet whose add lets an element in only when the filter accepts it.
 */
package ru.ixrevia.ecgdongle.model;

import java.util.HashSet;

/**
 * A set that takes in only what its filter accepts.
 */
public class FilteredSet extends HashSet<Object> {
    private final Filter filter;

    public FilteredSet(Filter filter) {
        this.filter = filter;
    }

    @Override
    public boolean add(Object o) {
        // The filter runs first. A rejected element is never stored and add returns false.
        // AbstractCollection.addAll goes through add, so it is filtered too.
        return filter.accept(o) && super.add(o);
    }

    public interface Filter {
        boolean accept(Object o);
    }
}
