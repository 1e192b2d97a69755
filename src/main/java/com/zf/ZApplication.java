package com.zf;

import android.support.multidex.MultiDexApplication;

import com.zf.rewards.Rewards;
import com.zf.utils.Logger;

/**
 * Multidex base class. It hands itself to Rewards; onLowMemory only logs.
 */
public class ZApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		Rewards.onApplicationCreate(this);
	}

	@Override
	public void onLowMemory() {
		Logger.log("ZApplication", "WARNING: MEMORY IS LOW");
	}
}
