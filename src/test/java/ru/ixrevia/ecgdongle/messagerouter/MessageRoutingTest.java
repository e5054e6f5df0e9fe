/*
 * Checks message routing. A RoutableMessage pairs a route, a list of hop tags, with a payload; a
 * node consumes its own hop and hands the message to the first handler whose tag matches, and a
 * RouteForwarder passes it into another node. RoutableMessageIntentShooter sends a message to an
 * activity as an intent extra, and both it and messages survive a Parcel round trip.
 */
package ru.ixrevia.ecgdongle.messagerouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.router.Page;

@RunWith(RobolectricTestRunner.class)
public class MessageRoutingTest {
    /**
     * Records every message it is given, under a fixed tag.
     */
    private static class Handler implements RouteHandler {
        final String tag;
        final List<RoutableMessage> got = new ArrayList<>();

        Handler(String tag) {
            this.tag = tag;
        }

        @Override
        public String getRouteTag() {
            return tag;
        }

        @Override
        public void route(RoutableMessage message) {
            got.add(message);
        }
    }

    @Test
    public void routesHopByHopToTheFirstMatchingHandler() {
        RouteNode root = new RouteNode(Collections.emptyList(), "root");
        // A child node takes its parent's route list and appends its own tag, giving ["root",
        // "pages"] as checked at the end.
        ConcurrentRouteNode pages = new ConcurrentRouteNode(root.getRoutes(), "pages");
        Handler first = new Handler("info");
        Handler second = new Handler("info");
        pages.addHandler(first);
        // Two handlers share a tag; only the one added first may receive the message.
        pages.addHandler(second);
        RouteForwarder forwarder = new RouteForwarder(root.getRoutes(), "pages", pages::route);
        root.addHandler(new Handler("other"));
        // Delegates both methods to the forwarder so root can hold it as a handler.
        root.addHandler(new RouteHandler() {
            @Override
            public String getRouteTag() {
                return forwarder.getRouteTag();
            }

            @Override
            public void route(RoutableMessage message) {
                forwarder.route(message);
            }
        });

        Page payload = Page.infoPage();
        // No node or handler is tagged "x", yet the "info" handler under pages is expected to
        // receive the message.
        root.route(new RoutableMessage(Arrays.asList("root", "pages", "x", "info"), payload));

        assertEquals(1, first.got.size());
        assertEquals(0, second.got.size());
        assertSame(payload, first.got.get(0).getPayload());
        assertEquals(Arrays.asList("root", "pages"), pages.getRoutes());
    }

    @Test
    public void sendsMessagesToTheActivity() {
        MainActivityEcgStick context = Robolectric.setupActivity(MainActivityEcgStick.class);
        RoutableMessageIntentShooter shooter = new RoutableMessageIntentShooter(MainActivityEcgStick.class, Arrays.asList("a", "b"));
        Parcel parcel = Parcel.obtain();
        shooter.writeToParcel(parcel, 0);
        // Reading starts from where writing stopped unless the position is reset to 0.
        parcel.setDataPosition(0);
        RoutableMessageIntentShooter copy = RoutableMessageIntentShooter.CREATOR.createFromParcel(parcel);

        copy.send(context, Page.infoPage());

        Intent sent = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivityEcgStick.class.getName(), sent.getComponent().getClassName());
        RoutableMessage message = RoutableMessageIntentShooter.fromIntent(sent);
        assertEquals(Page.infoPage(), message.getPayload());
        assertEquals(true, message.matchesRoute("a"));
        // matchesRoute tests the current hop and next() advances to the following one.
        assertEquals(true, message.next().matchesRoute("b"));

        Parcel hop = Parcel.obtain();
        message.next().writeToParcel(hop, 0);
        hop.setDataPosition(0);
        assertEquals(true, RoutableMessage.CREATOR.createFromParcel(hop).matchesRoute("b"));
        // A null bundle under the message key yields null rather than a message.
        assertNull(RoutableMessageIntentShooter.fromIntent(new Intent().putExtra("messageRouter.message", (Bundle) null)));
    }
}
