/*
 * Full-screen activity that plays a video bundled as a raw resource and closes when playback
 * completes, on any touch, or on Back. The resource name and a mute flag come from the launching
 * intent, and playback pauses and resumes with the activity lifecycle.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.zaldelix.ctrm.no_connectivity.R;

public class ZVideoActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnTouchListener{

	private Runnable visibilityCallback = null;
	private boolean mute;
	private VideoView videoView;

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void setFullScreen() {
		ZActivities.makeFullScreen(this);
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();
		// The window flags and the no-title feature are set before setContentView, which
		// requestWindowFeature requires.
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setFullScreen();

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if ( visibility == View.SYSTEM_UI_FLAG_VISIBLE ) {
						if ( visibilityCallback != null ) {
							visibilityCallback.run();
						}
					}
				}
			});	
		}
		
		View root = View.inflate(this, R.layout.video_view, null);
		videoView = (VideoView)root.findViewById(R.id.video_player);

		videoView.setOnCompletionListener(this);
		videoView.setOnTouchListener(this);
		videoView.setOnPreparedListener(this);
		videoView.requestFocus();

		setContentView(root);
		mute = getIntent().getBooleanExtra("mute", false);
		String moviePath = getIntent().getStringExtra("moviePath");

		String pathWithoutExt = moviePath.substring(0, moviePath.lastIndexOf('.'));
		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + pathWithoutExt);
		videoView.setVideoURI(uri);
		videoView.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			
			finish();
			return true;
		default:
            return super.onKeyDown(keyCode, msg);
		}
	

	}
	
	public static native void nativePlaybackFinished();

	@Override
	public void onPause() {
		videoView.pause();
		super.onPause();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Volume can only be set once the MediaPlayer exists, which is why muting waits for the
		// prepared callback.
		if ( mute ) { 
			mp.setVolume(0f, 0f);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts playback paused in onPause; on the first resume after onCreate, it follows the
		// start call made there.
		videoView.start();
	}

	public boolean onSearchRequested() { 
		// Returning false suppresses the search UI.
		return false;
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Any touch ends the activity and consumes the event.
		finish();
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if ( hasFocus && visibilityCallback != null ) {
			visibilityCallback.run();
		}
	}
}
