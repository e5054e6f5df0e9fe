/*
 * Makes one DeviceManager, DeviceMonitor and PageRouter from the given context at construction and
 * returns the same objects on every call, so all pages share one router. isManualMode reads
 * SettingsStorage on each call, so a changed setting takes effect at once.
 */
package ru.ixrevia.ecgdongle.flavorconfig;

import android.content.Context;

import monitor.DeviceMonitor;
import preferences.SettingsStorage;
import ru.ixrevia.ecgdongle.router.PageRouter;

/**
 * What this build of the app runs with: how it finds and watches dongles, its page router, and
 * whether scanning starts by itself.
 */
public class FlavorConfig {
    private final Context context;
    private final DeviceManager deviceManager;
    private final DeviceMonitor deviceMonitor;
    private final PageRouter router;

    public FlavorConfig(Context context) {
        this.context = context.getApplicationContext();
        this.deviceManager = new DeviceManager(context);
        this.deviceMonitor = new DeviceMonitor(context);
        this.router = new PageRouter(context);
    }

    public DeviceManager getDeviceManager() {
        return deviceManager;
    }

    public DeviceMonitor getDeviceMonitor() {
        return deviceMonitor;
    }

    public PageRouter getRouter() {
        return router;
    }

    /**
     * In manual mode the user starts scanning; otherwise it starts when a dongle is ready.
     */
    public boolean isManualMode() {
        return SettingsStorage.get(context).getBoolean("settings.manualMode", false);
    }

    /**
     * When scanning is asked for: the timestamp of the start-scanning page's config.
     */
    public long getScanMode() {
        // Each call returns the current time in milliseconds, so every request gets a fresh value.
        return System.currentTimeMillis();
    }
}
