/*
 * Starts the video activity for one movie, passing its path and mute flag as extras. The launch is
 * moved onto the UI thread because the engine calls playVideo from its own thread.
 */
package com.zf;

import android.app.Activity;
import android.content.Intent;

/**
 * Plays the engine's movies in ZVideoActivity. Request code 0 makes ZActivity tell the engine
 * when the movie ends.
 */
public class ZVideoPlayer {
	private Activity activity;

	public ZVideoPlayer(Activity activity) {
		this.activity = activity;
	}

	public void playVideo(final String moviePath, final boolean mute) {
		// This posts to the main looper when called off the UI thread; on the UI thread the
		// runnable runs at once.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent(activity, ZActivities.VIDEO_ACTIVITY);
				// ZVideoActivity builds its video URI from moviePath, so this key must stay in
				// step with it.
				intent.putExtra("moviePath", moviePath);
				intent.putExtra("mute", mute);
				activity.startActivityForResult(intent, 0);
			}
		});
	}
}
