/*
 * Starts what the app's parts share when the process's application is created: the file log sink,
 * the database, BatteryChargingManager and the flavor configuration.
 */
package app;

import android.app.Application;

import logging.FileLogSink;
import logging.Logger;
import ru.ixrevia.common.db2.Database;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;

/**
 * The application: sets going at start what the app's parts share.
 */
public class App extends Application {
    public static FlavorConfig flavorConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        // The sink is set before the other parts start, so anything they log goes to the file.
        Logger.setSink(new FileLogSink(this));
        Database.init(this);
        BatteryChargingManager.start(this);
        // flavorConfig stays null until this line runs.
        flavorConfig = new FlavorConfig(this);
    }
}
