/*
 * Crash reporting bound to the activity it receives, hooked into the game's pause, resume and
 * destroy callbacks through LifecycleListener.
 */
package com.zf.crashes.hockeyapp;

import android.app.Activity;

import com.zf.LifecycleListener;

/**
 * The crash reporting service, following the game's lifecycle.
 */
public class HockeyApp implements LifecycleListener {
	protected Activity activity;

	public HockeyApp(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void zOnPause() {
	}

	@Override
	public void zOnResume() {
	}

	@Override
	public void zOnDestroy() {
	}
}
