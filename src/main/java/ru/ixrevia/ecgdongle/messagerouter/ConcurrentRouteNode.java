/*
 * Routing node whose path is its parent's routes plus its own tag, so getRouteTag returns that tag
 * as the last element. Each incoming message is advanced one step and handed to a matching
 * handler. Handlers live in a copy-on-write list, so they can be added or cleared while another
 * thread is dispatching.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConcurrentRouteNode implements RouteEndpoint {

	private final List<RouteHandler> handlers = new CopyOnWriteArrayList<>();
	private final List<String> routes;

	public ConcurrentRouteNode(List<String> routes, String tag) {
		List<String> tmp = new ArrayList<>(routes.size() + 1);
		tmp.addAll(routes);
		tmp.add(tag);
		this.routes = Collections.unmodifiableList(tmp);
	}

	public void addHandler(RouteHandler routeHandler) {
		if (!handlers.contains(routeHandler)) {
			handlers.add(routeHandler);
		}
	}

	public void clearHandlers() {
		handlers.clear();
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
		// The message must have an element after its current position, otherwise List.get inside
		// matchesRoute throws. Only the first handler whose tag matches receives the message, and
		// with no match it is dropped.
		RoutableMessage next = message.next();
		for (RouteHandler h : handlers) {
			if (next.matchesRoute(h.getRouteTag())) {
				h.route(next);
				break;
			}
		}
	}
}
