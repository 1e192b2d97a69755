package com.zf;

import android.support.multidex.MultiDexApplication;

import com.zf.utils.Logger;

/**
 * Multidex base class. onLowMemory only logs.
 */
public class ZApplication extends MultiDexApplication {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onLowMemory() {
		Logger.log("ZApplication", "WARNING: MEMORY IS LOW");
	}
}
