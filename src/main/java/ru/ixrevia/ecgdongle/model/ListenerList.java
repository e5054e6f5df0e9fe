/*
 * The list of bound clients, which can drop the entries that are no longer alive.
 */
package ru.ixrevia.ecgdongle.model;

import java.util.ArrayList;

import ru.ixrevia.ecgdongle.service.ResearchServiceBinder;

/**
 * The research service's bound clients.
 */
public class ListenerList extends ArrayList<ResearchServiceBinder> {
    /**
     * Drops the clients whose binder has died.
     */
    public void purgeDead() {
        // Removes in place every binder whose isBinderAlive is false.
        removeIf(binder -> !binder.isBinderAlive());
    }
}
