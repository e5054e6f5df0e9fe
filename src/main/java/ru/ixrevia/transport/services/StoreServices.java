/*
 * A single enum instance whose current service is always the same one, named "none".
 */
package ru.ixrevia.transport.services;

/**
 * The app store services the app runs with. This build has none: purchases and push messages of
 * a store are not available, and the current service is named "none".
 */
public enum StoreServices {
    INSTANCE;

    private final Service none = () -> "none";

    public Service getCurrent() {
        return none;
    }
}
