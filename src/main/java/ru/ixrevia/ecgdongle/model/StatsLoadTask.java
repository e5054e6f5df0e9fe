/*
 * Loads statistics for a profile in the background, then counts the database records from the last
 * given number of days. Both results go to the callback on the UI thread.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;
import android.os.AsyncTask;

import ru.ixrevia.common.db2.Database;
import ru.ixrevia.common.model.UserProfile;
import stats.StatsLoader;

public class StatsLoadTask extends AsyncTask {

	final Context context;
	private final UserProfile profile;
	private final int days;
	private final int sessionId;
	private final boolean includeAll;
	private final LoadCallback callback;
	/**
	 * Volatile because they are written in doInBackground and read in onPostExecute on another
	 * thread.
	 */
	private volatile boolean success;
	private volatile boolean hasRecords;

	public StatsLoadTask(Context context, UserProfile profile, int days, int similarCount, boolean includeAll, LoadCallback callback) {
		this.context = context;
		this.profile = profile;
		this.days = days;
		// The similarCount argument is kept as sessionId and passed to StatsLoader.
		sessionId = similarCount;
		this.includeAll = includeAll;
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		final StatsLoader loader;
		loader = new StatsLoader(profile, sessionId);
		success = loader.load(days, includeAll);
		// The 24L keeps the product in long: for 30 days the result is 2,592,000,000 ms, which
		// would overflow int.
		final long start = System.currentTimeMillis() - days * 24L * 3600 * 1000;
		final long end = System.currentTimeMillis();
		long count = Database.getInstance().records().countBetween(start, end);
		hasRecords = count > 0;
		return null;
	}

	@Override
	protected void onPostExecute(Object o) {
		callback.onLoaded(success, hasRecords);
	}

	public interface LoadCallback {
		void onLoaded(boolean loadStatsSuccess, boolean hasRecords);
	}
}
