/*
 * Routing envelope holding a path of route tags, a payload and a position in that path. next()
 * returns a copy one step further instead of changing this one. Parcelling keeps only the
 * unvisited part of the path.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

/**
 * Декоратор сообщения для маршрутизации. Хранит целевой путь, сообщение и позицию в пути маршрута.
 */
public class RoutableMessage <T extends Parcelable> implements Parcelable {

	private final List<String> routes;
	private final int index;
	private Parcelable payload;

	public RoutableMessage(List<String> routes, Parcelable payload) {
		this.routes = Collections.unmodifiableList(routes);
		this.payload = payload;
		index = 0;
	}

	public RoutableMessage next() {
		return new RoutableMessage(routes, payload, index + 1);
	}

	public Parcelable getPayload() {
		return payload;
	}

	private List<String> remainingRoutes() {
		return (index == 0) ? routes : routes.subList(index, routes.size());
	}

	/**
	 * Compares against the element at the current position; an index at or past the end makes get
	 * throw IndexOutOfBoundsException.
	 */
	public boolean matchesRoute(String routeTag) {
		return routeTag.equals(routes.get(index));
	}

	private RoutableMessage(List<String> routes, Parcelable payload, int index) {
		this.routes = routes;
		this.payload = payload;
		this.index = index;
	}

	/**
	 * The index restarts at 0 because writeToParcel writes only the remaining routes: a message
	 * with routes [a, b, c] at index 2 is written as [c] and read back pointing at c.
	 */
	protected RoutableMessage(Parcel in) {
		routes = in.createStringArrayList();
		payload = in.readParcelable(RoutableMessage.class.getClassLoader());
		index = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringList(remainingRoutes());
		dest.writeParcelable(payload, flags);
	}

	public static final Creator<RoutableMessage> CREATOR = new Creator<RoutableMessage>() {
		@Override
		public RoutableMessage createFromParcel(Parcel in) {
			return new RoutableMessage(in);
		}

		@Override
		public RoutableMessage[] newArray(int size) {
			return new RoutableMessage[size];
		}
	};
}
