/*
 * Single-list counterpart of the concurrent node: its path is the parent routes plus its own tag,
 * and route advances the message one step before dispatching it.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Узел маршрута. Отвечает за диспечеризацию события.
 */
public class RouteNode implements RouteEndpoint {

	private final List<RouteHandler> handlers = new ArrayList<>();

	private final List<String> routes;

	public RouteNode(List<String> routes, String tag) {
		List<String> tmp = new ArrayList<>(routes.size() + 1);
		tmp.addAll(routes);
		tmp.add(tag);
		this.routes = Collections.unmodifiableList(tmp);
	}

	/**
	 * Handlers are tried in the order they were added; only the first whose tag equals the
	 * message's current route element receives it, and a message with no match is dropped.
	 */
	private void dispatch(RoutableMessage message) {
		for (RouteHandler h : handlers) {
			if (message.matchesRoute(h.getRouteTag())) {
				h.route(message);
				break;
			}
		}
	}

	public void addHandler(RouteHandler routeHandler) {
		if (!handlers.contains(routeHandler)) {
			handlers.add(routeHandler);
		}
	}

	public void removeHandler(RouteHandler routeHandler) {
		handlers.remove(routeHandler);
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
		dispatch(message.next());
	}
}
