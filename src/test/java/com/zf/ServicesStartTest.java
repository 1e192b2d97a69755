/*
 * Tests the services the game starts at launch, with the engine's native calls read back through
 * Game.engine(). It covers the keyboard field, the debug overlay, the accelerometer, call-state
 * handling, rewards and the push manager. Calls that the engine would make are issued through
 * Game.gl. System events come from Robolectric shadows: the sensor manager, the telephony manager,
 * the input method manager and the log. Views that services add are found as the last child of the
 * activity's layout.
 */
package com.zf;

import android.Manifest;
import android.content.ClipboardManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldelix.ctrm.CTRMActivity;
import com.zaldelix.ctrm.no_connectivity.R;
import com.zf.pushes.ZPushesManagerOL;
import com.zf.rewards.Rewards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesStartTest {

	/** Delivers the call state on registration later on the main thread, as the system does (the stock shadow calls back inside listen). */
	@Implements(TelephonyManager.class)
	public static class AsyncTelephony extends ShadowTelephonyManager {
		@Override
		protected void initListener(PhoneStateListener l, int flags) {
			// Posting the callback means the initial call state arrives on a later pass of the
			// main looper, after listen has returned.
			new Handler(Looper.getMainLooper()).post(() -> super.initListener(l, flags));
		}
	}

	private static View last(CTRMActivity a) {
		// Services append their views to the layout, so the most recent one is the last child.
		return a.view.layout.getChildAt(a.view.layout.getChildCount() - 1);
	}

	private static String text(View o, int id) {
		return ((TextView) o.findViewById(id)).getText().toString();
	}

	private static String lastLine() {
		List<String> lines = Game.engine();
		// Reading the list also clears it, like every Game.engine() call.
		return lines.get(lines.size() - 1);
	}

	/** Keyboard: the engine's field takes focus and the keyboard, reports typing and Return, takes setText/clear, copies. */
	@Test
	public void keyboardFieldTalksToTheEngine() {
		CTRMActivity a = Game.launch();
		ZKeyboardManager keyboard = (ZKeyboardManager) Game.service(ZView.KEYBOARD_MANAGER);
		// Creating instance 7 adds its EditText as the newest child of the layout.
		Game.gl(() -> keyboard.instanceCreated(7));
		EditText field = (EditText) last(a);
		Game.gl(() -> keyboard.showKeyboard(7));
		assertTrue(field.isFocused());
		assertTrue(shadowOf(a.getSystemService(InputMethodManager.class)).isSoftInputVisible());
		field.getText().append("ab");
		// Before the change the engine is asked whether it may go ahead, with the range 0, 0 of
		// the empty field, and then it gets the new text.
		assertEquals(List.of("ZKeyboardManager.nativeShouldChangeText(7, \"ab\", 0, 0)", "ZKeyboardManager.nativeTextChanged(7, \"ab\")"), Game.engine());
		field.getText().append("\n");
		// A typed newline is reported as Return and is not kept in the field.
		assertEquals(List.of("ZKeyboardManager.nativeReturnPressed(7)"), Game.engine());
		assertEquals("ab", field.getText().toString());
		Game.gl(() -> keyboard.setText(7, "xyz"));
		assertEquals("xyz", field.getText().toString());
		Game.gl(() -> keyboard.clear(7));
		assertEquals("", field.getText().toString());
		Game.gl(() -> keyboard.setText(7, "a\nb"));
		// Text holding a newline is not shown: the field stays empty after the clear.
		assertEquals("", field.getText().toString());
		Game.gl(() -> keyboard.copyToClipboard("code"));
		assertEquals("code", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
	}

	/** Debug overlay: device info, resolution spinner, size fields, Reset, fps and memory line; hidden again. */
	@Test
	public void debugOverlayDrivesTheEngine() throws Exception {
		CTRMActivity a = Game.launch();
		// Set before the overlay opens, because the overlay fills in the ID when it is shown.
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		Game.gl(() -> a.view.setDebugMenuEnabled(true));
		View o = last(a);
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, text(o, R.id.infoDeviceNameValue));
		assertEquals(Build.VERSION.RELEASE, text(o, R.id.infoAndroidVersionValue));
		assertEquals("a1b2", text(o, R.id.infoAndroidIDValue));
		// Clears the calls made while the overlay was set up, so the next check sees only the
		// spinner's call.
		Game.engine();
		((Spinner) o.findViewById(R.id.resolutions)).setSelection(1);
		// The spinner's selection callback is posted, so it runs only once the main looper is
		// idled.
		Game.idle();
		assertTrue(Game.engine().contains("ZRenderer.nativeEmulateResolution(240, 320)"));
		((TextView) o.findViewById(R.id.width)).setText("300");
		((TextView) o.findViewById(R.id.height)).setText("400");
		// Each text change sends a native call. After the height is set the last one carries both
		// values.
		assertEquals("ZRenderer.nativeEmulateResolution(300, 400)", lastLine());
		o.findViewById(R.id.reset).performClick();
		assertEquals("ZRenderer.nativeResetEmulatedResolution()", lastLine());
		((TextView) o.findViewById(R.id.fps)).setText("30");
		// Typing 30 in the fps field stored it in ZRenderer.MAX_FPS. It is read here before setFps
		// is called.
		int fps = ZRenderer.MAX_FPS;
		Game.renderer().setFps(62);
		assertEquals(30, fps);
		// The memory line is filled in later, so the loop idles the looper every 10 ms for up to 5
		// seconds, waiting for the JVM heap value.
		for (long end = System.currentTimeMillis() + 5000; text(o, R.id.jvmHeapValue).isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
			Game.idle();
		}
		assertFalse(text(o, R.id.nativeHeapValue).isEmpty() || text(o, R.id.jvmHeapValue).isEmpty());
		Game.gl(() -> a.view.setDebugMenuEnabled(false));
		assertEquals(View.GONE, o.getVisibility());
	}

	/** Accelerometer: a tilt reaches the engine on the next frame, mapped for the rotation; unregistered on pause. */
	@Test
	public void tiltReachesTheEngine() {
		SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before launch, so the activity finds it when it registers.
		shadowOf(sm).addSensor(accel);
		CTRMActivity a = Game.launch();
		for (String xyz : new String[] { "1, -2, 3", "-2, -1, 3" }) {
			// The raw values are always 1, 2, 3. The first pass maps them for rotation 0 to 1, -2,
			// 3, and the rotation set at the end of the loop maps the second pass to -2, -1, 3.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] { 1, 2, 3 }).build());
			Game.frame();
			assertTrue(Game.engine().contains("ZRenderer.nativePassAccelerometer(" + xyz + ")"));
			shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		}
		Game.controller.pause();
		// Pausing unregisters the activity as a sensor listener.
		assertFalse(shadowOf(sm).hasListener(a));
	}

	/** Phone permission: with READ_PHONE_STATE a call pauses the renderer and its end resumes it; without, nothing. */
	@Test
	@Config(shadows = AsyncTelephony.class)
	public void callsPauseTheGameOnlyWithPermission() {
		TelephonyManager tm = Game.launch().getSystemService(TelephonyManager.class);
		// Without READ_PHONE_STATE no call listener is registered, so ringing reaches nothing.
		assertNull(shadowOf(tm).getListener());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(List.of(), Game.engine());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// The launch after the grant registers a listener.
		tm = Game.launch().getSystemService(TelephonyManager.class);
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK }) {
			shadowOf(tm).setCallState(state);
			// Ringing and off-hook each pause the renderer. Idle resumes it.
			assertEquals(List.of(state == TelephonyManager.CALL_STATE_IDLE ? "ZRenderer.nativeOnResume()" : "ZRenderer.nativeOnPause()"), Game.engine());
		}
	}

	/** Rewards and push manager: registered and lifecycle listeners; rewards logs events, push metadata empty. */
	@Test
	public void rewardsAndPushManagerAreJoined() throws Exception {
		Game.launch();
		Rewards rewards = (Rewards) Game.service(ZView.REWARDS);
		ZPushesManagerOL pushes = (ZPushesManagerOL) Game.service(ZView.PUSH_MANAGER);
		// Both services are also registered as lifecycle listeners of the view.
		assertTrue(Game.activity.view.lifecycleListeners.containsAll(List.of(rewards, pushes)));
		rewards.event("x", false);
		rewards.eventWithValue("x", 3, false);
		assertEquals(List.of("EVENT x", "EVENT x VALUE 3"), ShadowLog.getLogsForTag("REWARDS").stream().map(l -> l.msg).toList());
		assertFalse(rewards.canShowInterstitial());
		Field app = Rewards.class.getDeclaredField("app");
		app.setAccessible(true);
		// The static field "app" holds the application, which is why get is passed null.
		assertSame(RuntimeEnvironment.getApplication(), app.get(null));
		assertEquals(0, pushes.getPushedMetadata().length);
	}
}
