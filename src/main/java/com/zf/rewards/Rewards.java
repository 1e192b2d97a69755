/*
 * Holds the activity and view for a rewards and interstitial component, logs events, and declares
 * native callbacks. readyToShow starts false and nothing here sets it, so canShowInterstitial
 * reports false. showInterstitial and the lifecycle callbacks do nothing.
 */
package com.zf.rewards;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.zf.LifecycleListener;
import com.zf.ZView;
import com.zf.utils.Logger;

public class Rewards implements LifecycleListener {
	static final String TAG = "REWARDS";
	protected ZView view;
	protected FragmentActivity activity;
	protected boolean readyToShow = false;

	/**
	 * Shared by all instances; it stays null until onApplicationCreate runs.
	 */
	protected static Application app;

	public static void onApplicationCreate(Application application) {
		app = application;
	}

	public Rewards(FragmentActivity activity, ZView view) {
		this.activity = activity;
		this.view = view;
	}

	public boolean canShowInterstitial() {
		return readyToShow;
	}

	public void showInterstitial() {

	}

	@Override
	public void zOnResume() {

	}

	@Override
	public void zOnPause() {

	}

	@Override
	public void zOnDestroy() {

	}
	
	/**
	 * Only logs the event name and value; dummyTestMode does not change what is logged.
	 */
	public void eventWithValue(String event, int value, boolean dummyTestMode) {
		Logger.info(TAG, "EVENT " + event + " VALUE " + value);
	}

	public void event(String event, boolean dummyTestMode) {
		Logger.info(TAG, "EVENT " + event);
	}

	/**
	 * These are implemented in native code.
	 */
	protected native void nativeRewardsOnShowInterstitial();

	protected native void nativeRewardsOnHideInterstitial();

	protected native void nativeRewardsEventFinished(String eventName,
			boolean success);

	protected native void nativeRewardsEventFailed(String eventName);

	protected native void nativeRewardsOnContent(String contentId, int amount);

	protected native void nativeRewardsStartChallenge(String campaignId,
			int duration, int staus, int score);
}
