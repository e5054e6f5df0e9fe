/*
 * Builds the research notification once, with demo or normal text, and posts or cancels it under
 * id 1. That id differs from the status notification's id 2, so the two never replace each other.
 */
package notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import notifier.StatusNotifier;
import ru.ixrevia.ecgdongle.R;

/**
 * The notification the research service runs in the foreground with.
 */
public class ResearchNotification {
    private static final int ID = 1;
    private final Context context;
    private final boolean demo;
    private final Notification notification;

    public ResearchNotification(Context context, boolean demo) {
        this.context = context;
        this.demo = demo;
        // Creating the StatusNotifier makes sure its channel exists on API 26 and later; the
        // notification built next is posted on that channel.
        StatusNotifier.getInstance(context);
        this.notification = StatusNotifier.build(context, context.getString(demo ? R.string.status_demo_research : R.string.status_research));
    }

    public Notification getNotification() {
        return notification;
    }

    public boolean isDemo() {
        return demo;
    }

    public void show() {
        context.getSystemService(NotificationManager.class).notify(ID, notification);
    }

    public void cancel() {
        context.getSystemService(NotificationManager.class).cancel(ID);
    }
}
