package com.lanviza;

import android.app.Activity;

import com.lanviza.a.LifecycleListener;

import java.util.HashMap;
import java.util.Map;

final class SessionLifecycleListener implements LifecycleListener {

	private v a;

	SessionLifecycleListener(v host) {
		super();

		this.a = host;
	}

	/**
	 * Unlike onPause(), this calls x.a() without a null check, so x must be set before this runs.
	 */
	@Override
	public final void onStop() {
		v.access$7500(this.a);
		this.a.x.a();
		v.access$6400(this.a, 4);
	}

	@Override
	public final void onPause() {
		v.access$7600(this.a);
		if (this.a.x != null) {
			v.access$6400(this.a, 5);
		}
	}

	@Override
	public final void onActivityResumed(Activity activity) {
		v.access$6500(this.a, activity);
	}

	@Override
	public final void onActivityPaused(Activity activity) {
		v.access$6800(this.a, activity);
	}

	@Override
	public final void onCheckpoint(String name) {
		Map args = new HashMap(2);
		args.put("name", name);

		this.a.x.a(new Event(18, args));
	}
}
