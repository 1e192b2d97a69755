/*
 * Shared test harness: it launches CTRMActivity with Robolectric, runs renderer work on the view's
 * GL thread and collects the engine's output lines. Everything is static, so each launch replaces
 * controller and activity for whatever runs next. A static initializer copies every System.out
 * byte into a buffer, which engine reads and clears.
 */
package com.zf;

import android.content.Intent;
import android.os.Looper;

import com.zaldelix.ctrm.CTRMActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the game as the host does, plays the device's part for the GL view, and
 * reads what the engine's stand-in was handed (its "ctrm ..." lines on System.out).
 */
public final class Game {
	/**
	 * StringBuffer is synchronized, so the GL thread's writes and the test thread's reads can't
	 * interleave within a single call.
	 */
	private static final StringBuffer out = new StringBuffer();

	static {
		final PrintStream console = System.out;
		// Each byte still reaches the real console and is also appended to the buffer as one char;
		// autoflush is on, so println writes through at once.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				out.append((char) b);
			}
		}, true));
	}

	public static ActivityController<CTRMActivity> controller;
	public static CTRMActivity activity;
	/** What the engine was handed by the last launch, up to its first frame. */
	public static List<String> started;

	/** Starts the game from the launcher's intent. */
	public static CTRMActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/** Starts the game from the intent, with its surface and first frame; keeps the engine's lines in started. */
	public static CTRMActivity launch(Intent intent) {
		// This static flag outlives the previous activity, so it is cleared before a new one is
		// built.
		ZActivity.instanceRunning = false;
		controller = Robolectric.buildActivity(CTRMActivity.class, intent).setup();
		controller.windowFocusChanged(true);
		activity = controller.get();
		// Surface creation and sizing run on the GL thread before the first frame, in the order a
		// device uses.
		gl(new Runnable() {
			public void run() {
				renderer().onSurfaceCreated(null, null);
				renderer().onSurfaceChanged(null, 1280, 720);
			}
		});
		frame();
		// engine drains the buffer, so started holds exactly this launch's lines.
		started = engine();
		return activity;
	}

	public static ZRenderer renderer() {
		return activity.view.renderer;
	}

	public static Object service(String key) {
		return activity.view.jniManager.get(key);
	}

	/** Draws one frame on the GL thread. */
	public static void frame() {
		gl(new Runnable() {
			public void run() {
				renderer().onDrawFrame(null);
			}
		});
	}

	/** Runs the task on the GL thread after what is queued there, then runs the main looper. */
	public static void gl(final Runnable task) {
		final CountDownLatch done = new CountDownLatch(1);
		activity.view.queueEvent(new Runnable() {
			public void run() {
				task.run();
				done.countDown();
			}
		});
		try {
			// Fails the test if the GL thread hasn't run the task within ten seconds.
			assertTrue("GL thread", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the engine was handed since the last call, once the GL thread is done with its queue. */
	public static List<String> engine() {
		// The empty task runs after everything queued before it, so the engine's earlier work has
		// already printed.
		gl(new Runnable() {
			public void run() {
			}
		});
		List<String> lines = new ArrayList<String>();
		synchronized (out) {
			for (String line : out.toString().split("\n")) {
				// Only lines with the "ctrm " prefix count: "ctrm
				// ZVideoActivity.nativePlaybackFinished()" becomes
				// "ZVideoActivity.nativePlaybackFinished()".
				if (line.startsWith("ctrm ")) {
					lines.add(line.substring(5));
				}
			}
			// Clearing the buffer makes each call return only what was printed since the last one.
			out.setLength(0);
		}
		return lines;
	}
}
