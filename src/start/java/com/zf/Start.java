/*
 * Runs the game outside a device. main hands this class to JUnit, and the single test builds
 * CTRMActivity through Robolectric, drives its renderer on the GL thread, dumps the view tree and
 * presses back. Each GL step is queued on the view and awaited with a latch. The main looper is
 * then idled so that work the GL thread posted back runs before the next step. The process exit
 * code reports whether the test passed.
 */
package com.zf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zaldelix.ctrm.BranchService;
import com.zaldelix.ctrm.CTRMActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game with Robolectric as the host, which does a phone's part: it starts CTRMActivity
 * from its intent (the launcher's, or a link given as -Dlink=ctrm://bonus), takes it to the
 * foreground, plays the device for the GL view, prints what is on the screen, and leaves with the
 * back key. The activity is not destroyed: its onDestroy ends the process. Branch's service is its
 * stand-in, BranchService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BranchService.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// System.exit ends the JVM with 0 on success and 1 otherwise, whatever threads are still
		// running.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		String link = System.getProperty("link", "");
		Intent intent = link.isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// setup takes the activity through create, start and resume, then makes it visible.
		ActivityController<CTRMActivity> controller = Robolectric.buildActivity(CTRMActivity.class, intent).setup();
		// Window focus is given by hand here, and the printout below reports whether the activity
		// holds it.
		controller.windowFocusChanged(true);
		CTRMActivity activity = controller.get();

		// No surface exists here: the device's calls to the renderer go through the GL thread.
		final ZRenderer renderer = activity.view.renderer;
		final CountDownLatch drawn = new CountDownLatch(1);
		activity.view.queueEvent(new Runnable() {
			public void run() {
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, 1280, 720);
				for (int i = 0; i < 3; i++) {
					renderer.onDrawFrame(null);
				}
				drawn.countDown();
			}
		});
		// This waits at most ten seconds for the GL task; the idle that follows runs whatever the
		// GL thread posted to the main looper in the meantime.
		drawn.await(10, TimeUnit.SECONDS);
		shadowOf(activity.getMainLooper()).idle();

		System.out.println("On the screen: " + activity.getClass().getName()
				+ (activity.hasWindowFocus() ? ", focused" : ""));
		// Walks the view tree down from the decor view, indenting two more spaces per level.
		print(activity.getWindow().getDecorView(), "  ");

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The back key may hand work to the GL thread. An empty task queued behind that work
		// completes only after it, so the print below sees the result.
		final CountDownLatch back = new CountDownLatch(1);
		activity.view.queueEvent(new Runnable() {
			public void run() {
				back.countDown();
			}
		});
		back.await(10, TimeUnit.SECONDS);
		System.out.println("Back pressed, the activity is finishing: " + activity.isFinishing());
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		// Only view groups have children; any other view ends the recursion.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
