package app;

import android.app.Application;

import ru.ixrevia.common.db2.Database;

/**
 * The application: sets going at start what the app's parts share.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Database.init(this);
    }
}
