/*
 * Holds fixed integer identifiers for call-notification action and status texts plus one overflow
 * text, as static constants in a class that cannot be instantiated.
 */
package app.resources;

public final class StringIds {
    private StringIds() {
    }

    /**
     * The call notification ids are consecutive, while the overflow id at the end stands apart
     * from them.
     */
    public static final int call_notification_answer_action = 2131886158;
    public static final int call_notification_answer_video_action = 2131886159;
    public static final int call_notification_decline_action = 2131886160;
    public static final int call_notification_hang_up_action = 2131886161;
    public static final int call_notification_incoming_text = 2131886162;
    public static final int call_notification_ongoing_text = 2131886163;
    public static final int call_notification_screening_text = 2131886164;
    public static final int status_bar_notification_info_overflow = 2131886632;
}
