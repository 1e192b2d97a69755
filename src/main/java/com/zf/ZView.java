package com.zf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import jni.wrappers.BillingWrapper;
import jni.wrappers.PreferencesWrapper;

import com.zf.ads.interstitial.InterstitialAds;
import com.zf.billing.BillingManager;
import com.zf.cloudstorage.CloudStorage;
import com.zf.cloudstorage.FileCloudStorage;
import com.zf.cloudstorage.ZNativeCloudStorageDelegate;
import com.zf.crashes.hockeyapp.HockeyApp;
import com.zf.font.ZFontGeneratorFactory;
import com.zf.pushes.ZPushes;
import com.zf.pushes.ZPushesLocalScheduler;
import com.zf.pushes.ZPushesManagerOL;
import com.zf.rewards.Rewards;
import com.zf.socialgamingnetwork.GameNetwork;
import com.zf.video.brightcove.Brightcove;

import java.util.ArrayList;

/**
 * The class is a base class for OpenGL view class, which does all necessary initialization and registers
 * the listeners in the JNI manager.
 */
public abstract class ZView extends GLSurfaceView 
{
	static 
	{
		// Loads libctrm.so when the class is loaded.
		System.loadLibrary("ctrm");
	}

	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String LOADER = "loader";

	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String URL_LOADER = "URLLoader";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String WIDGET_ACCESSOR = "widgetAccessor";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String EVENT_DISPATCHER = "eventDispatcher";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String KEYBOARD_MANAGER = "keyboardManager";

	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String HELPSHIFT = "helpshift";

	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String SOUND_PLAYER = "soundPlayer";

	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String VIDEO_PLAYER = "videoPlayer";

	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String ACTIVITIES = "activities";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String SYSTEM_INFO = "systemInfo";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String PREFERENCES = "preferences";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String SAVE_MANAGER = "saveManager";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String ANALYTICS = "analytics";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String FONT_GENERATOR_FACTORY = "fontGeneratorFactory";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String GAME_NETWORK = "gameNetwork";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String BILLING = "billing";

	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String AD_BANNER = "adBanner";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String ADMARVEL = "admarvel";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String AD_INTERSTITIAL = "adInterstitial";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String REVIEW_REQUEST = "reviewRequest";

	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String PUSH_MANAGER = "pushManager";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String VIRTUAL_CURRENCY_MANAGER = "virtualCurrencyManager";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String PUSH_LOCAL_SCHEDULER = "pushLocalScheduler";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String YOUTUBE_SERVICE = "youtubeService";

	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String REWARDS = "rewards";

	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String FACEBOOK = "facebook";
	
	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String CLOUD_VIDEO_PLAYER = "cloudVideoPlayer";

	/**
	 * A key string to identify listener for JNI.
	 */
	public static final String PUSHES_GCM = "pushesGCM";
	
	/**
	 * Parent activity of the view.
	 */
	protected FragmentActivity activity;

	/**
	 * A root view of the Activity.
	 */
	protected RelativeLayout layout;

	/**
	 * A dispatcher for calls between C++ and Java sides.
	 * It has methods for setting and getting references on objects by their string keys.
	 */
	protected ZJNIManager jniManager;

	/*
	 * Listeners for Application's lifecycle events
	 */
	protected ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<LifecycleListener>();

	/*
	 * ActivityResultListeners listener of onActivityResult calls. 
	 */
	protected ArrayList<ActivityResultListener> activityResultListeners = new ArrayList<ActivityResultListener>();

	/*
	 * Renderer class for the view.
	 */
	protected ZRenderer renderer;

	/*
	 * Preferences of the game.
	 */
	private final PrefsCache preferences;

	/*
	 * A reference on a class handling ads shown between levels.
	 */
	protected InterstitialAds interstitialAds = new InterstitialAds();

	/*
	 * A class to handle game network 
	 */
	protected GameNetwork gameNetwork;

	/*
	 * A class to handle buying 
	 */
	protected BillingManager billing;
	
	/*
	 * A class to handle analytics
	 */
	protected ZAnalytics analytics;
	
	/*
	 * A listeners, which monitors calls to the phone and pauses or resumes OpenGL renderer accordingly.
     */
	private CallStateListener phoneStateListener;

	/*
	 * A flag indicating that the view currently has window focus.
	 */
	private boolean hasWindowFocus = false;

	/*
	 * A Factory class to obtain instances of FontGenerators
	 */
	protected ZFontGeneratorFactory fontGeneratorFactory;
	
	/*
	 * A boolean flag indicating that the renderer is currently running
	 */
	private boolean resumed = true;

	/*
	 * The debug overlay, created on first use
	 */
	private DebugOverlay debugOverlay;
	
	/**
	 * Registers every native-facing service in jniManager under the key constants above. The
	 * native side looks them up by those strings.
	 */
	@SuppressLint("NewApi")
	public ZView(FragmentActivity activity, RelativeLayout layout) 
	{

		super(activity);

		this.activity = activity;
		this.layout = layout;
		getHolder().setFormat(PixelFormat.OPAQUE);
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			// The literal "release" never contains "debug", so the EGL context is always preserved
			// on pause.
			boolean preserveEGLContext = ( "release".contains("debug") ) ? false : true;
			try {
				setPreserveEGLContextOnPause(preserveEGLContext);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// GL ES 2 and the config chooser must be set before setRenderer. GLSurfaceView throws if
		// they are set afterwards.
		setEGLContextClientVersion(2);
		// RGBA 8 bits each, a 16-bit depth buffer and an 8-bit stencil buffer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 8);

		// This replaces the process-wide default handler for all threads, not only the GL thread.
		Thread.setDefaultUncaughtExceptionHandler(new DeadThreadController());

		jniManager = new ZJNIManager();
		
		ZResourceLoader zLoader = new ZResourceLoader(activity, this); 
		jniManager.put(LOADER, zLoader);
		
		ZURLLoader urlLoader = new ZURLLoader(activity, this);
		jniManager.put(URL_LOADER, urlLoader);

		
		final boolean isNativeTextInput = false;
		if ( isNativeTextInput ) {
			jniManager.put(WIDGET_ACCESSOR, null);
		}

		ZEventDispatcher eventDispatcher = new ZEventDispatcher(activity);
		jniManager.put(EVENT_DISPATCHER, eventDispatcher);

		jniManager.put(KEYBOARD_MANAGER, new ZKeyboardManager(activity, this, layout));

		ZSoundPlayer soundPlayer = new ZSoundPlayer(activity.getAssets());
		phoneStateListener = new CallStateListener(this, soundPlayer);
		// Call state is watched only when READ_PHONE_STATE is granted. Otherwise the listener is
		// created but never registered.
		if ( ContextCompat.checkSelfPermission( activity, Manifest.permission.READ_PHONE_STATE ) == PackageManager.PERMISSION_GRANTED ) {
			TelephonyManager mgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			mgr.listen( phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE );
		}
		jniManager.put(SOUND_PLAYER, soundPlayer);

		ZVideoPlayer videoPlayer = new ZVideoPlayer(activity);
		jniManager.put(VIDEO_PLAYER, videoPlayer);

		ZActivities activities = new ZActivities(activity);
		jniManager.put(ACTIVITIES, activities);

		ZSystemInfo systemInfo = new ZSystemInfo(activity);
		lifecycleListeners.add( systemInfo );
		jniManager.put(SYSTEM_INFO, systemInfo);

		preferences = new PrefsCache(activity, "CTRM");

		
		jniManager.put(PREFERENCES, new PreferencesWrapper(preferences));

		ZPushes zPushes = new ZPushes();
		lifecycleListeners.add(zPushes);

		ZPushesManagerOL pushManager = new ZPushesManagerOL();
		pushManager.initialize(activity.getApplicationContext(), activity, preferences, systemInfo, this);
		jniManager.put(PUSH_MANAGER, pushManager);
		lifecycleListeners.add(pushManager);

		Rewards rewards = new Rewards(activity, this);
		jniManager.put(REWARDS, rewards);
		lifecycleListeners.add(rewards);


		final boolean useZSave = true;
		FileCloudStorage zSave = null;
		if ( useZSave ) {
			zSave = new FileCloudStorage(this, new ZNativeCloudStorageDelegate());
		}
		// Stored even when null, so flushSaves must check the lookup for null.
		jniManager.put(SAVE_MANAGER, zSave);

		analytics = new ZAnalytics(activity, systemInfo, preferences);
		jniManager.put(ANALYTICS, analytics);
		lifecycleListeners.add(analytics);

		fontGeneratorFactory = new ZFontGeneratorFactory();
		jniManager.put(FONT_GENERATOR_FACTORY, fontGeneratorFactory);

		if ( this.gameNetwork != null ) {
			jniManager.put(GAME_NETWORK, gameNetwork);
		}
		if ( billing != null ) {
			jniManager.put(BILLING, new BillingWrapper(billing));
		}

		final boolean adBannerEnabled = false;
		if ( adBannerEnabled ) {
			jniManager.put(AD_BANNER, null);
		}

		// Registered only when at least one interstitial provider exists.
		if ( interstitialAds.count() > 0 ) {
			jniManager.put(AD_INTERSTITIAL, interstitialAds);
		}

		ZReviewRequest reviewRequest = new ZReviewRequest(activity, this);
		jniManager.put(REVIEW_REQUEST, reviewRequest);
		
		ZPushesLocalScheduler pushesScheduler = new ZPushesLocalScheduler(activity);
		jniManager.put(PUSH_LOCAL_SCHEDULER, pushesScheduler);
		
		Brightcove brightcove = new Brightcove(activity, this, preferences);
		jniManager.put(CLOUD_VIDEO_PLAYER, brightcove);		
		
		HockeyApp hockeyApp = new HockeyApp(activity);
		lifecycleListeners.add(hockeyApp);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		// Any renderer other than a ZRenderer throws ClassCastException here.
		ZRenderer r = (ZRenderer)renderer;
		// The asset manager must be set before super.setRenderer starts the GL thread, which may
		// use it.
		r.assetManager = activity.getResources().getAssets();
		super.setRenderer(renderer);
	}
	
	/**
	 * Blocks the caller until nativeOnDestroy has run on the GL thread. The GL thread must still
	 * be processing queued events, or the wait never ends.
	 */
	public void destroyRenderer()
	{

		// Do renderer's destruction in its thread.
		final boolean[] done = { false };
		queueEvent(new Runnable() {
			public void run() {
				// Setting the flag inside the lock prevents a lost wakeup if this runs before the
				// caller starts waiting.
				synchronized(done) {
					renderer.nativeOnDestroy();
					done[0] = true;
					done.notify();						
				}
			}
		});

		TelephonyManager mgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		mgr.listen( phoneStateListener,
				PhoneStateListener.LISTEN_NONE );
		
		for ( LifecycleListener l: lifecycleListeners ) {
			l.zOnDestroy();
		}

		synchronized(done) {
			// The loop handles spurious wakeups. Interrupts are ignored and waiting continues.
			while (!done[0])
				try {
					done.wait();
				} catch (InterruptedException e) {}
		}

	}

	public void addEvent(int message) {
		((ZEventDispatcher)jniManager.get(EVENT_DISPATCHER)).addEvent(message);
	}

	/** Passes the activity result to the listeners until one of them handles it. */
	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		for( ActivityResultListener listener: activityResultListeners ) {
			if ( listener.onActivityResult(requestCode, resultCode, data) ) {
				break;
			}
		}
	}
	
	public void onSensor(final SensorEvent event, final int orientation) {
		renderer.onSensorChanged(event, orientation);
	}

	/**
	 * Unlike the queued calls, state save and restore run on the caller's thread.
	 */
	public void saveState(Bundle outState) {
		renderer.nativeSaveState(outState);
	}
	
	public void menuPressed() {
		Runnable onMenuPressed = new Runnable() {
			public void run() {
				renderer.nativeMenuPressed();
			}
		};
		queueEvent(onMenuPressed);
	}

	public void restoreState(Bundle instanceState) {
		renderer.nativeRestoreState(instanceState);
	}
	
	/**
	 * Native code gets the first chance to consume the back press. The activity finishes only if
	 * it returns false.
	 */
	public void backPressed() {
		Runnable onBackPressed = new Runnable() {
			public void run() {
				if (renderer.nativeBackPressed()) return;
				activity.finish();
			}
		};
		queueEvent(onBackPressed);
	}
	
	public void analyticsStart() {
		analytics.onStart();
	}

	public void analyticsStop() {
		analytics.onStop();
	}

	
	public void pauseRenderer() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.nativeOnPause();
			}
		});
	}

	public void resumeRenderer() {
		queueEvent(new Runnable() {
			public void run() {
				renderer.nativeOnResume();
			}
		});
	}

	public PrefsCache getPreferences(){ 
		return preferences;
	}

	/**
	 * Does nothing while the activity is paused, so onResume stays in charge of restarting.
	 */
	public void pauseIfActive(){
		if ( resumed ) pauseRenderer();
	}

	public void resumeIfActive(){
		if ( resumed ) resumeRenderer();
	}

	/**
	 * Pending preference writes are awaited first, then cloud storage is flushed.
	 */
	public void flushSaves(){
		if ( preferences != null ) {
			preferences.waitForPendingWrites();
		}


		CloudStorage zSave = (CloudStorage)jniManager.get(SAVE_MANAGER);
		if ( zSave != null ) {
			zSave.flush();
		}
	}

	public native void nativeInitAdMarvelAds();


	@Override
	public void onPause() 
	{
		// Pauses only if the renderer is actually running. A lost focus or an active call means it
		// was already paused.
		if ( resumed && !phoneStateListener.isInCall() && hasWindowFocus ){
			pauseRenderer();
		}
		resumed = false;

		for ( LifecycleListener l: lifecycleListeners ) {
			l.zOnPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() 
	{
		// Listeners are resumed before the GL thread is resumed.
		for ( LifecycleListener l: lifecycleListeners ) {
			l.zOnResume();
		}
		super.onResume();
		
		// Without focus the renderer stays paused; onWindowFocusChanged resumes it once focus
		// returns.
		if ( !resumed && !phoneStateListener.isInCall() && hasWindowFocus ){
			resumeRenderer();
		}
		resumed = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		hasWindowFocus = hasFocus;
		
		// While the activity is resumed, the renderer follows window focus, whatever the call
		// state.
		if ( resumed &&  hasWindowFocus ){
			resumeRenderer();
		}
		if ( resumed && !hasWindowFocus ){
			pauseRenderer();
		}
	}

	/**
	 * Shows the debug overlay over the game's layout, or hides it. Runs on the UI thread.
	 */
	public void setDebugMenuEnabled(final boolean enabled){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if ( enabled && debugOverlay == null ) {
					debugOverlay = new DebugOverlay(activity, layout, ZView.this, renderer);
				}
				if ( debugOverlay != null ) {
					debugOverlay.setVisible(enabled);
				}
			}
		});
	}




	/**
	 * Sets intent interpreter.
	 * 
	 * @param intentInterpreter
	 *            an intent interpreter
	 * @see IntentInterpreter
	 */
	public void setIntentInterpreter(IntentInterpreter intentInterpreter) {
		// Does nothing when no accessor is registered under WIDGET_ACCESSOR.
		ZWidgetAccessor widgetAccessor = (ZWidgetAccessor)jniManager.get(WIDGET_ACCESSOR);
		if (widgetAccessor != null)
			widgetAccessor.setIntentInterpreter(intentInterpreter);
	}

}
