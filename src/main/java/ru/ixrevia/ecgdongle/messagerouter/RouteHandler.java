package ru.ixrevia.ecgdongle.messagerouter;

/**
 * Обработчик события на маршруте.
 */
public interface RouteHandler {
    /**
     * Compared with the message's current tag. The first handler whose tag matches receives the
     * message.
     */
    String getRouteTag();

    /**
     * Receives the message already advanced to this handler's hop.
     */
    void route(RoutableMessage message);
}
