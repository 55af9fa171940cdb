/*
 * Turns the activity lifecycle into session work for its host v: stop flushes the queue, pause
 * only records a state, resumed and paused activities update the current activity, and checkpoints
 * become type 18 events.
 */
package com.lanviza;

import android.app.Activity;

import com.lanviza.a.LifecycleListener;

import java.util.HashMap;
import java.util.Map;

final class SessionLifecycleListener implements LifecycleListener {

	private v host;

	SessionLifecycleListener(v host) {
		super();

		this.host = host;
	}

	/**
	 * Unlike onPause(), this calls queue.flush() without a null check, so the queue must be set before this runs.
	 */
	@Override
	public final void onStop() {
		v.logStopping(this.host);
		this.host.queue.flush();
		v.setState(this.host, 4);
	}

	@Override
	public final void onPause() {
		v.logPaused(this.host);
		if (this.host.queue != null) {
			// State 5 is recorded only once the host's queue exists.
			v.setState(this.host, 5);
		}
	}

	@Override
	public final void onActivityResumed(Activity activity) {
		v.setCurrentActivity(this.host, activity);
	}

	@Override
	public final void onActivityPaused(Activity activity) {
		v.clearCurrentActivity(this.host, activity);
	}

	@Override
	public final void onCheckpoint(String name) {
		Map args = new HashMap(2);
		args.put("name", name);

		// Checkpoints wait in the queue until the next flush.
		this.host.queue.add(new Event(18, args));
	}
}
