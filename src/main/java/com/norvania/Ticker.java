package com.norvania;

import android.os.Handler;

/*
 * Emits update ticks to a listener at a certain rate. This aids animation. The
 * parent View is expected to drive its own refresh and do animation at given
 * the duration between update ticks.
 */
public class Ticker {
	public interface Listener {
		/*
		 * Alerts the listener at an update tick using the time-delta (in
		 * seconds) since the last update tick.
		 */
		public void onTick(float deltaTime);
	}

	/**
	 * Delay in milliseconds between ticks, so about ten ticks per second; onTick still gets the
	 * measured delta, which can exceed 0.1 s.
	 */
	private final static int period = 100;

	private boolean enabled = false;
	private Handler handler = new Handler();
	private Listener listener;
	private long then;

	public Ticker(Listener listener) {
		this.listener = listener;
	}

	/* By default, the ticker is disabled. */
	public void setEnabled(boolean value) {
		// Ignoring repeat calls keeps a second callback from being queued, which would double the
		// tick rate.
		if (enabled != value) {
			enabled = value;
			if (enabled) {
				then = System.currentTimeMillis();
				handler.postDelayed(callback, period);
			} else
				handler.removeCallbacks(callback);
		}
	}

	public boolean getEnabled() {
		return enabled;
	}

	private final Runnable callback = new Runnable() {
		@Override
		public void run() {
			// A tick already queued when the ticker is disabled does nothing and does not
			// reschedule.
			if (enabled) {
				long now = System.currentTimeMillis();
				// Example: a 120 ms gap gives a delta of 0.12 s.
				float deltaTime = (float)(now - then) / 1000;
				then = now;
				listener.onTick(deltaTime);
				handler.postDelayed(callback, period);
			}
		}
	};
}
