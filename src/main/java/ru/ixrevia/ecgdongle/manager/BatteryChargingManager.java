/*
 * Keeps one app-wide receiver for charger plug and unplug broadcasts. start creates it, and
 * getInstance returns it, or null before start. The first state comes from the sticky battery
 * broadcast; after that, each broadcast sets charging and passes the new state to every listener.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows whether a charger is plugged in (the app starts it) and tells its listeners when that
 * changes.
 */
public class BatteryChargingManager extends BroadcastReceiver {
    private static BatteryChargingManager instance;
    private Context context;
    /**
     * Copy-on-write lets listeners add or remove themselves while onReceive iterates over the
     * list.
     */
    private final List<ChargingListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * volatile so that isCharging called on another thread sees the latest value written by
     * onReceive.
     */
    private volatile boolean charging;

    public static synchronized void start(Context context) {
        Context app = context.getApplicationContext();
        // Calling start again with the same application context keeps the running instance and its
        // listeners.
        if (instance != null && instance.context == app)
            return;
        instance = new BatteryChargingManager();
        instance.context = app;
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        app.registerReceiver(instance, filter);
        // A null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent.
        // EXTRA_PLUGGED is 0 on battery and nonzero for any charger, so AC and USB both count as
        // charging.
        Intent battery = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        instance.charging = battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    public static synchronized BatteryChargingManager getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only connected and disconnected are registered, so any action other than connected means
        // unplugged.
        charging = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
        for (ChargingListener l : listeners) {
            l.onChargerStateChanged(charging);
        }
    }

    public boolean isCharging() {
        return charging;
    }

    public void addListener(ChargingListener listener) {
        // The contains check keeps a listener from being added twice, so it hears each change
        // once.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ChargingListener listener) {
        listeners.remove(listener);
    }

    public interface ChargingListener {
        void onChargerStateChanged(boolean isPluggedIn);
    }
}
