/*
 * Robolectric tests drive the game activity the way the system would and check what reaches the
 * native engine. Each test starts from Game.launch() and reads Game.engine(). The assertions rely
 * on Game.engine() returning only the native calls recorded since its previous call, so a bare
 * call to it clears the earlier ones. Game.controller steps the activity through its lifecycle,
 * Game.frame() runs a render frame, and ZPushes keeps the launching push in static fields that
 * later launches must not overwrite.
 */
package com.zf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zaldelix.ctrm.CTRMActivity;
import com.zf.pushes.ZPushes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/** A push launch is recorded; a second instance finishes at once. */
	@Test
	public void launchFromPushAndSecondInstance() {
		// The extras mark this launch as coming from a local push with id 42, the same extras the
		// notification in ServicesTest carries.
		Game.launch(new Intent(Intent.ACTION_MAIN).putExtra("isPush", true).putExtra("requestCode", 42));
		assertEquals(ZPushes.PushType.Local.ordinal(), ZPushes.pushType);
		assertEquals(42, ZPushes.pushId);
		// A second activity built while the game is running finishes during setup, so it never
		// creates its view.
		CTRMActivity second = Robolectric.buildActivity(CTRMActivity.class).setup().get();
		assertTrue(second.isFinishing());
		assertNull(second.view);
		// The second instance leaves the push id alone, and the first activity stays open.
		assertEquals(42, ZPushes.pushId);
		assertFalse(Game.activity.isFinishing());
	}

	/**
	 * Builds one event with a pointer per x, y pair, where each pointer id equals its index; with
	 * an odd count of values the last one is dropped by the integer division.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// Zero times, meta state, button state, device, edge flags, source and flags, with a
		// precision of 1 on both axes.
		return MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Touches reach the engine in order on the next frame. */
	@Test
	public void touches() {
		Game.launch();
		// Any touches queued earlier and the calls made while launching are cleared, so the list
		// below holds only these six events.
		Game.renderer().clearTouchQueue();
		Game.frame();
		Game.engine();
		ZView v = Game.activity.view;
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 40));
		v.onTouchEvent(touch(MotionEvent.ACTION_UP, 30, 40));
		v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
		// The shift binds tighter than the or, so this is a pointer-down for pointer index 1 while
		// pointer 0 stays down.
		v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 1, 2, 3, 4));
		v.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 2, 3, 4));
		// Touches are queued by the view and passed on only inside a frame.
		assertTrue(Game.engine().isEmpty());
		Game.frame();
		List<String> passed = new ArrayList<String>();
		for (String line : Game.engine()) {
			if (line.startsWith("ZRenderer.nativePassTouch")) {
				// The prefix "ZRenderer.nativePassTouch(" is 26 characters long, so this keeps
				// only the arguments and the closing parenthesis.
				passed.add(line.substring(26));
			}
		}
		// The pairs give the engine codes: down 0, move 1, up 2, cancel 3. The pointer-down is
		// sent as a down for pointer 1, and the cancel is sent once for each of the two pointers.
		assertEquals(Arrays.asList("10, 20, 0, 0)", "30, 40, 0, 1)", "30, 40, 0, 2)", "1, 2, 0, 0)", "1, 2, 0, 3)",
				"3, 4, 1, 0)", "3, 4, 1, 3)"), passed);
	}

	/** Menu and back go to the engine first; back then finishes the game. */
	@Test
	public void backAndMenuKeys() {
		CTRMActivity a = Game.launch();
		// Menu only notifies the engine and leaves the activity open.
		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals(Arrays.asList("ZRenderer.nativeMenuPressed()"), Game.engine());
		assertFalse(a.isFinishing());
		// Back notifies the engine first and then finishes the activity.
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("ZRenderer.nativeBackPressed()"), Game.engine());
		assertTrue(a.isFinishing());
	}

	/** Pause, resume and focus drive the renderer and the lifecycle listeners; a rotation keeps the activity. */
	@Test
	public void pauseResumeFocus() {
		Game.launch();
		final List<String> seen = new ArrayList<String>();
		// Added after launch, so the listener sees only the calls that follow.
		Game.activity.view.lifecycleListeners.add(new LifecycleListener() {
			public void zOnPause() {
				seen.add("pause");
			}

			public void zOnResume() {
				seen.add("resume");
			}

			public void zOnDestroy() {
				seen.add("destroy");
			}
		});
		Game.controller.pause();
		assertEquals(Arrays.asList("ZRenderer.nativeOnPause()"), Game.engine());
		Game.controller.resume();
		assertEquals(Arrays.asList("ZRenderer.nativeOnResume()"), Game.engine());
		// Losing and regaining window focus sends the same native pause and resume as the
		// lifecycle calls do.
		Game.controller.windowFocusChanged(false);
		assertEquals(Arrays.asList("ZRenderer.nativeOnPause()"), Game.engine());
		Game.controller.windowFocusChanged(true);
		assertEquals(Arrays.asList("ZRenderer.nativeOnResume()"), Game.engine());
		// The listeners get one pause and one resume, although the engine got two of each.
		assertEquals(Arrays.asList("pause", "resume"), seen);
		Configuration turned = new Configuration(Game.activity.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Using the height as the width gives the configuration landscape sizes to go with the
		// landscape orientation.
		turned.screenWidthDp = turned.screenHeightDp;
		Game.controller.configurationChange(turned);
		// The activity handles the rotation itself: it is not recreated and the engine is not
		// destroyed.
		assertSame(Game.activity, Game.controller.get());
		assertFalse(Game.engine().contains("ZRenderer.nativeOnDestroy()"));
	}

	/** Saved state goes to the engine and back; activity results reach the listeners and the video end. */
	@Test
	public void savedStateAndActivityResults() {
		CTRMActivity a = Game.launch();
		Bundle state = new Bundle();
		Game.controller.saveInstanceState(state);
		assertEquals(Arrays.asList("ZRenderer.nativeSaveState(android.os.Bundle)"), Game.engine());
		// An empty bundle is not passed on to the engine. The one with a key set below is.
		Game.controller.restoreInstanceState(new Bundle());
		assertTrue(Game.engine().isEmpty());
		state.putInt("level", 3);
		Game.controller.restoreInstanceState(state);
		assertEquals(Arrays.asList("ZRenderer.nativeRestoreState(android.os.Bundle)"), Game.engine());
		final List<Integer> codes = new ArrayList<Integer>();
		a.view.activityResultListeners.add(new ActivityResultListener() {
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				return codes.add(requestCode);
			}
		});
		Intent video = new Intent(a, ZVideoActivity.class);
		a.startActivityForResult(video, 0);
		shadowOf(a).receiveResult(video, Activity.RESULT_OK, null);
		// A result for the video activity tells the engine that playback ended, and the listener
		// also gets request code 0.
		assertEquals(Arrays.asList("ZVideoActivity.nativePlaybackFinished()"), Game.engine());
		Intent web = new Intent(a, WebViewActivity.class);
		a.startActivityForResult(web, 5);
		shadowOf(a).receiveResult(web, Activity.RESULT_OK, null);
		// A result from the web view reaches only the listener.
		assertTrue(Game.engine().isEmpty());
		assertEquals(Arrays.asList(0, 5), codes);
	}

	/** Destroy: the renderer is destroyed, preferences flushed, and the process exits. */
	@Test
	public void destroyEndsTheProcess() {
		CTRMActivity a = Game.launch();
		SecurityManager old = System.getSecurityManager();
		// With this manager a System.exit call throws SecurityException carrying its status, so
		// the test survives the exit. Every other permission check is a no-op, so nothing else is
		// refused.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			public void checkPermission(Permission perm) {
			}

			public void checkPermission(Permission perm, Object context) {
			}
		});
		try {
			for (int i = 1; i <= 100; i++) {
				// Each of the 100 writes passes true, so the value on disk must end at the last
				// one, 100.
				a.view.getPreferences().putInt("last", i, true);
			}
			// Destroy is expected to end in System.exit(0), which the manager above turns into the
			// exception caught below.
			Game.controller.pause().stop().destroy();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Puts the JVM-wide manager back even when an assertion fails.
			System.setSecurityManager(old);
		}
		assertTrue(Game.engine().contains("ZRenderer.nativeOnDestroy()"));
		// The last write reached the "CTRM" preferences before the process exit.
		assertEquals(100, a.getSharedPreferences("CTRM", 0).getInt("last", 0));
	}
}
