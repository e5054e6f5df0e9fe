/*
 * Counts the database records in a time window ending at the current moment and reports whether
 * the read succeeded.
 */
package stats;

import android.database.SQLException;

import ru.ixrevia.common.db2.Database;
import ru.ixrevia.common.model.UserProfile;

/**
 * Loads a user's recording statistics from the database: the records of the last days.
 */
public class StatsLoader {
    private final UserProfile profile;
    private final int sessionId;

    public StatsLoader(UserProfile profile, int sessionId) {
        this.profile = profile;
        this.sessionId = sessionId;
    }

    /**
     * False when the database cannot be read. includeAll counts every record, not only the last
     * days'.
     */
    public boolean load(int days, boolean includeAll) {
        long now = System.currentTimeMillis();
        try {
            // The window starts days × 86,400,000 ms before now, or at 0 when includeAll is set,
            // and ends 1 ms after now. The 24L makes this long arithmetic: 7 days gives
            // 604,800,000, and int arithmetic would overflow beyond about 24 days.
            Database.getInstance().records().countBetween(includeAll ? 0 : now - days * 24L * 3600 * 1000, now + 1);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }
}
