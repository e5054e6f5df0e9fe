/*
 * markActive reports a resume after a timeout and cancels pending checks. startCountdown schedules
 * onTimeout, which fires only if no activity and no newer countdown came since.
 */
package ru.ixrevia.ecgdongle.model;

import android.os.Handler;

public class IdleTimer {

	private final TimeoutListener listener;
	private final long timeoutMillis;
	protected final Handler handler = new Handler();
	private volatile long lastActivityTime;
	private volatile boolean active;

	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Zero means markActive ran after the countdown. With countdowns at 0 and 3000 ms and
			// a 5000 ms timeout, the first check sees only 2000 ms elapsed and leaves the timeout
			// to the second.
			if (lastActivityTime != 0) {
				long now = System.currentTimeMillis();
				if (now - lastActivityTime >= timeoutMillis) {
					active = false;
					listener.onTimeout();
				}
			}
		}
	};


	public IdleTimer(long timeout, TimeoutListener timeoutListener) {
		this.timeoutMillis = timeout;
		this.listener = timeoutListener;
	}

	public void markActive() {
		if (!active) {
			listener.onResume();
			active = true;
		}
		lastActivityTime = 0;
	}

	public void startCountdown() {
		if (active) {
			lastActivityTime = System.currentTimeMillis();
			handler.postDelayed(timeoutRunnable, timeoutMillis);
		}
	}
	
	public interface TimeoutListener {
		void onTimeout();
		void onResume();
	}
}
