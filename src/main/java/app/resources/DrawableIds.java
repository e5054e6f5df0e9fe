/*
 * Holds fixed integer identifiers for call-action icons and notification background drawables as
 * public static final constants. The private constructor blocks instances, so the values are only
 * read statically. Each constant is a compile-time constant, so code that uses it copies the value
 * in at compile time.
 */
package app.resources;

public final class DrawableIds {
    private DrawableIds() {
    }

    /**
     * Answer, answer-video and decline icons each come in a normal and a low variant, and their
     * ids run consecutively in that order.
     */
    public static final int ic_call_answer = 2131230920;
    public static final int ic_call_answer_low = 2131230921;
    public static final int ic_call_answer_video = 2131230922;
    public static final int ic_call_answer_video_low = 2131230923;
    public static final int ic_call_decline = 2131230924;
    public static final int ic_call_decline_low = 2131230925;
    /**
     * The notification background ids run consecutively from here to the end of the list, with no
     * gaps.
     */
    public static final int notification_action_background = 2131231052;
    public static final int notification_bg = 2131231053;
    public static final int notification_bg_low = 2131231054;
    public static final int notification_bg_low_normal = 2131231055;
    public static final int notification_bg_low_pressed = 2131231056;
    public static final int notification_bg_normal = 2131231057;
    public static final int notification_bg_normal_pressed = 2131231058;
    public static final int notification_icon_background = 2131231059;
    public static final int notification_oversize_large_icon_bg = 2131231060;
    public static final int notification_template_icon_bg = 2131231061;
    public static final int notification_template_icon_low_bg = 2131231062;
    public static final int notification_tile_bg = 2131231063;
    public static final int notify_panel_notification_icon_bg = 2131231064;
}
