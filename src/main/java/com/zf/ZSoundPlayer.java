/*
 * Owns one SoundPool that allows up to 16 streams at once on the music stream, and pauses and
 * resumes all of them around phone calls.
 */
package com.zf;

import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * The game's sound player. Its sounds are played from the assets through one SoundPool.
 */
public class ZSoundPlayer {
	private static final int MAX_STREAMS = 16;

	private AssetManager assets;
	@SuppressWarnings("deprecation")
	private SoundPool soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);

	public ZSoundPlayer(AssetManager assets) {
		this.assets = assets;
	}

	/**
	 * Pauses the sounds that are playing.
	 */
	public void callStarted() {
		// autoPause pauses every active stream of the pool, so callFinished must follow to bring
		// them back through autoResume.
		soundPool.autoPause();
	}

	/**
	 * Resumes the sounds that callStarted paused.
	 */
	public void callFinished() {
		soundPool.autoResume();
	}
}
