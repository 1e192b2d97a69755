/*
 * Answers the engine's questions about the device and the app by reading the activity's package
 * data, the Build constants and the secure settings. Only the language lookup is static, so it can
 * be used before any activity exists.
 */
package com.zf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * Facts about the device and the app, for the engine and the game's services.
 */
public class ZSystemInfo implements LifecycleListener {
	private Activity activity;

	public ZSystemInfo(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The device's language as the game's language codes have it: ISO 639-1, but Portuguese is
	 * "br" and Hebrew is "he", whichever code the platform gives for it.
	 */
	public static String getLocaleStatic() {
		// Only the language part of the default locale is used, so pt-BR and pt-PT both give "br"
		// and the country never matters.
		String lang = Locale.getDefault().getLanguage();
		if (lang.equals("pt")) {
			return "br";
		}
		if (lang.equals("iw")) {
			return "he";
		}
		return lang;
	}

	public String getPackageName() {
		return activity.getPackageName();
	}

	/**
	 * The versionName of the app's manifest, or null when it can't be read.
	 */
	public String getAppVersion() {
		try {
			// Flag 0 asks for no extra package data, since only the version name is read.
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// This is reached only if the app's own package can't be found, so callers must accept
			// null.
			return null;
		}
	}

	public String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getOSVersionAsString() {
		return Build.VERSION.RELEASE;
	}

	public String getAndroidId() {
		// Read from the secure settings through the activity's content resolver, so tests can set
		// the value by writing that same setting.
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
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
