/*
 * Implements the lifecycle interface and offers push registration, tag and enable methods whose
 * bodies here do no work. getTags is native, and getPushedMetadata returns an empty array. None of
 * the declared fields, locks or volatile flags are read or written by any shown method, so they
 * keep their initial values.
 */
package com.zf.pushes;

import android.app.Activity;
import android.content.Context;

import com.zf.LifecycleListener;
import com.zf.PrefsCache;
import com.zf.ZSystemInfo;
import com.zf.ZView;

import java.util.ArrayList;

public class ZPushesManagerOL implements LifecycleListener {

	private static final String TAG = "ZPushesManagerOL";

	@SuppressWarnings("unused")
	private final String PREFS_GCM_APP_VERSION = "GCM_app_version";
	@SuppressWarnings("unused")
	private final String PREFS_GCM_REGID = "GCM_regid";
	private final Object appTagsLock = new Object();
	private static final String OUR_APPS_TAG = "our_games_installed";

	private String gcmProjectId;
	private String olAppId;
	private String olPushChannel;
	@SuppressWarnings("unused")
	private String olAuthKey;
	protected Context context;
	protected PrefsCache prefs;
	protected ZSystemInfo systemInfo;
	protected volatile Activity activity;
	protected volatile boolean inited = false;
	private volatile boolean initialized = false;

	protected volatile String appTags;
	protected volatile ArrayList<String> pushedMetaTags;

	private volatile String ourAppsTag = null;
	private final Object ourAppsLock = new Object();

	private volatile ZView view = null;
	private volatile Runnable pendingRunnable = null;
	private final Object lock = new Object();
	private volatile boolean running = false;

	public ZPushesManagerOL() {
		// EMPTY CONSTRUCTOR
	}

	/**
	 * Implemented through JNI in the native library.
	 */
	public native String getTags();

	/**
	 * Every argument is ignored, so context, prefs, systemInfo, activity and view remain null, and
	 * inited and initialized stay false.
	 */
	public void initialize(Context context, Activity activity,
			PrefsCache prefs, ZSystemInfo systemInfo, ZView view) {

	}

	public void register() {

	}

	private void sendAppsTag(final String tag) {

	}

	/**
	 * Running enable or disable has no effect.
	 */
	private final Runnable enable = new Runnable() {
		public void run() {
		}
	};

	private final Runnable disable = new Runnable() {
		public void run() {
		}
	};

	public void updateAppsTag(final String newAppTag) {

	}

	/**
	 * Returns a new empty array rather than null, so callers can iterate without a null check.
	 */
	public String[] getPushedMetadata() {
		return new String[0];
	}

	/**
	 * zOnResume, zOnDestroy and zOnPause do nothing when the lifecycle dispatches them.
	 */
	@Override
	public void zOnResume() {
		
		
	}

	@Override
	public void zOnDestroy() {
		
		
	}

	@Override
	public void zOnPause() {
		
		
	}


	/**
	 * Has no effect whether doEnable is true or false.
	 */
	public void enableNotifications(boolean doEnable) {

	}
}
