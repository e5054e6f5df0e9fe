/*
 * Reads a user message's id, title and text from the server's JSON.
 */
package ru.ixrevia.ecgdongle.model;

import org.json.JSONObject;

/**
 * A message from the server for the user.
 */
public class InfoMessage {
    public final String id;
    public final String title;
    public final String text;

    public InfoMessage(JSONObject json) {
        // optString gives an empty string, not null, for a missing key, so all three fields are
        // always non-null.
        id = json.optString("id");
        title = json.optString("title");
        text = json.optString("text");
    }
}
