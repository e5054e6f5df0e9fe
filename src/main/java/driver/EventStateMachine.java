/*
 * Keeps a research's state and its listeners. setStatus checks and sets the state under the
 * object's lock, then tells the subclass and the listeners outside that lock. postEvent queues an
 * event on the main looper, where the subclass handles it before the listeners hear of it, so
 * events are handled one at a time in the order they were posted.
 */
package driver;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jobs.JobListener;
import state.ResearchState;

/**
 * A research's state machine. Events are posted to the main thread and handled there in order;
 * a state is entered only when the subclass allows the transition. Listeners hear of both.
 */
public abstract class EventStateMachine {
    /**
     * Volatile, so getStatus on any thread sees the last state set.
     */
    protected volatile ResearchState status = ResearchState.Idle;
    /**
     * Copy-on-write, so listeners may be added or removed while a notification loops over them.
     */
    private final List<JobListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract void handleEvent(ResearchEvent event);

    protected abstract boolean isTransitionAllowed(ResearchState target);

    protected abstract void onStatusChanged(ResearchState oldStatus, ResearchState newStatus);

    public ResearchState getStatus() {
        return status;
    }

    public boolean isShowing() {
        return status == ResearchState.Showing;
    }

    /**
     * Returns whether the state was entered.
     */
    public boolean setStatus(ResearchState target) {
        ResearchState old;
        synchronized (this) {
            // The check and the change happen under one lock, so two threads cannot both pass the
            // check from the same old state.
            if (!isTransitionAllowed(target))
                return false;
            old = status;
            status = target;
        }
        // Called after the lock is released, so callbacks can set the state again without holding
        // it.
        onStatusChanged(old, target);
        for (JobListener l : listeners) {
            l.onJobStatusChanged(this, old, target);
        }
        return true;
    }

    public void postEvent(ResearchEvent event) {
        handler.post(() -> {
            handleEvent(event);
            for (JobListener l : listeners) {
                l.onJobNotification(this, event);
            }
        });
    }

    public void addListener(JobListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(JobListener listener) {
        listeners.remove(listener);
    }
}
