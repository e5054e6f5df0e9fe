/*
 * A named app store service.
 */
package ru.ixrevia.transport.services;

/**
 * An app store's services (purchases, push messages), by name.
 */
public interface Service {
    String getName();
}
