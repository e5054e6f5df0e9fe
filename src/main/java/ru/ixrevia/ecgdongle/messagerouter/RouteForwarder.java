/*
 * Route endpoint that makes no dispatch decision of its own: it advances each message one step and
 * passes it to the MessageSink supplied at construction.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Транслятор сообщений в маршруте.
 */
public class RouteForwarder implements RouteEndpoint {

	private final List<String> routes;
	private final MessageSink sink;

	/**
	 * Uses routes as given, so its last element serves as this endpoint's tag; an empty list makes
	 * getRouteTag throw.
	 */
	public RouteForwarder(List<String> routes, MessageSink sink) {
		this.routes = Collections.unmodifiableList(routes);
		this.sink = sink;
	}

	public RouteForwarder(List<String> routes, String tag, MessageSink sink) {
		List<String> tmp = new ArrayList<>(routes.size() + 1);
		tmp.addAll(routes);
		tmp.add(tag);
		this.routes = Collections.unmodifiableList(tmp);
		this.sink = sink;
	}

	@Override
	public List<String> getRoutes() {
		return routes;
	}

	@Override
	public String getRouteTag() {
		return routes.get(routes.size() - 1);
	}

	@Override
	public void route(RoutableMessage message) {
		sink.accept(message.next());
	}

	public interface MessageSink {
		void accept(RoutableMessage message);
	}
}
