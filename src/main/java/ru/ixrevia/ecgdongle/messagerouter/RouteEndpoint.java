/*
 * One point on a message route: its path of tags, its own tag, and where it passes messages on.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import java.util.List;

/**
 * A point on a message route: its path of route tags, its own tag (the last), and how it hands a
 * message on.
 */
public interface RouteEndpoint {
    List<String> getRoutes();

    String getRouteTag();

    void route(RoutableMessage message);
}
