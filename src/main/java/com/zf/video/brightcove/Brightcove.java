/*
 * Holds the activity, view and preferences the cloud video player needs, all given once at
 * construction.
 */
package com.zf.video.brightcove;

import android.app.Activity;

import com.zf.PrefsCache;
import com.zf.ZView;

/**
 * The cloud video player, registered under ZView.CLOUD_VIDEO_PLAYER.
 */
public class Brightcove {
	protected Activity activity;
	protected ZView view;
	protected PrefsCache preferences;

	public Brightcove(Activity activity, ZView view, PrefsCache preferences) {
		this.activity = activity;
		this.view = view;
		this.preferences = preferences;
	}
}
