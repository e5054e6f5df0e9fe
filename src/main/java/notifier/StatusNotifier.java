/*
 * One status line posted under a single id, so each show replaces the previous text. The shared
 * instance owns the NotificationManager and creates the low-importance channel that build targets
 * on API 26 and later. build is static, so other notifications can use the same channel and look.
 */
package notifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import link.ResearchOptions;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.R;

/**
 * The one status notification of the app: a dongle connected, the recording time, data saved,
 * a research finished.
 */
public class StatusNotifier {
    public static final String CHANNEL = "status";
    private static final int ID = 2;
    private static StatusNotifier instance;
    private final Context context;
    private final NotificationManager manager;

    private StatusNotifier(Context context) {
        this.context = context;
        this.manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static synchronized StatusNotifier getInstance(Context context) {
        // The instance is rebuilt when asked with a different application context, so it always
        // belongs to the caller's application.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new StatusNotifier(context.getApplicationContext());
        }
        return instance;
    }

    public static Notification build(Context context, String text) {
        // From API 26 a notification must name a channel, and getInstance is what creates that
        // channel.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        return builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .build();
    }

    /**
     * text is a string resource id, formatted with args.
     */
    private void show(int text, Object... args) {
        manager.notify(ID, build(context, context.getString(text, args)));
    }

    public void hide() {
        manager.cancel(ID);
    }

    public void showConnected(boolean demo, boolean foreground) {
        show(demo ? R.string.status_demo_connected : R.string.status_connected);
    }

    public void showRecordingTime(int seconds) {
        // Splits the time into minutes and seconds, e.g. 125 gives 2 and 5.
        show(R.string.status_recording, seconds / 60, seconds % 60);
    }

    public void showDataSaved() {
        show(R.string.status_data_saved);
    }

    /**
     * A research that was not saved shows as lasting 0 s.
     */
    public void showResearchFinished(Research research, ResearchOptions options) {
        // The duration in milliseconds is divided by 1000, e.g. 90000 shows as 90.
        show(R.string.status_research_finished, research == null ? 0 : research.getDurationMillis() / 1000);
    }
}
