/*
 * Tests services reached after a launch. The preferences cache is checked against the "CTRM" store
 * on disk, analytics through the lines it logs, and local pushes through the alarm and
 * notification shadows plus a receiver called by hand. The uncaught-exception handler picks a
 * handler from the stack trace of the dead thread. Writes passed false stay pending until a later
 * write passes true or until waitForPendingWrites, so the tests wait before they read the disk.
 */
package com.zf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zaldelix.ctrm.CTRMActivity;
import com.zf.pushes.LocalPushBroadcastReceiver;
import com.zf.pushes.ZPushesLocalScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/** Preferences: cached typed values, ordered writes to "CTRM", removals, flush. */
	@Test
	public void preferences() {
		Game.launch();
		PrefsCache p = Game.activity.view.getPreferences();
		p.putInt("a.i", 7, false);
		p.putLong("a.l", 1L << 40, false);
		p.putFloat("a.f", 1.5f, false);
		p.putString("s", "x", false);
		// The second put replaces the first, and the read below gives "y".
		p.putString("s", "y", false);
		// The true flag asks for the pending writes to be saved along with this one.
		p.putBoolean("b", true, true);
		assertEquals(7, p.getInt("a.i"));
		assertEquals(1L << 40, p.getLong("a.l"));
		assertEquals(1.5f, p.getFloat("a.f"), 0);
		assertEquals("y", p.getString("s"));
		assertTrue(p.getBoolean("b"));
		p.waitForPendingWrites();
		// A fresh cache over the same "CTRM" name reads from storage, which shows the earlier
		// writes reached it.
		PrefsCache q = new PrefsCache(Game.activity, "CTRM");
		assertEquals(7, q.getInt("a.i"));
		assertEquals(1L << 40, q.getLong("a.l"));
		assertEquals(1.5f, q.getFloat("a.f"), 0);
		assertEquals("y", q.getString("s"));
		assertTrue(q.getBoolean("b"));
		p.remove("s", false);
		// Removes every key starting with "a.", which is a.i, a.l and a.f. A missing int reads as
		// 0 and a missing string as null.
		p.removeByPrefix("a.", true);
		assertNull(p.getString("s"));
		assertEquals(0, p.getInt("a.i"));
		p.waitForPendingWrites();
		SharedPreferences disk = Game.activity.getSharedPreferences("CTRM", Context.MODE_PRIVATE);
		// Only b remains on disk after both removals are saved.
		assertEquals(Collections.singletonMap("b", true), disk.getAll());
		p.putInt("pending", 1, false);
		// Clearing also drops the pending write that was never saved, so the store ends empty.
		p.clear(true);
		assertFalse(p.getBoolean("b"));
		p.waitForPendingWrites();
		assertTrue(disk.getAll().isEmpty());
	}

	/** Analytics: super properties, logged events, masks and the ecommerce check. */
	@Test
	public void analytics() throws Exception {
		Game.launch();
		ZAnalytics a = (ZAnalytics) Game.service(ZView.ANALYTICS);
		assertEquals("com.zaldelix.ctrm.no_connectivity", a.superprops.getString("package"));
		assertEquals("1.0", a.superprops.getString("version"));
		a.initEnum(1, 2, 4, 8, 16, 32, 64);
		// Drops the log lines written while starting, so the list starts at the first event.
		ShadowLog.clear();
		a.logEvent("start", 1);
		a.setProperty("p", "v");
		a.logPurchase(0.99, "ref", "USD", 1);
		Map<String, String> m = new HashMap<String, String>();
		m.put("id", "i");
		m.put("price", "1");
		m.put("currency", "USD");
		// The ecommerce check runs only when the mask holds the 32 bit. 33 is 32 + 1 and 32 pass
		// it, but 31 does not. With all three keys it logs the parameters, and after the currency
		// is removed it logs the error line. Mask 31 logs only the event.
		a.logEvent("ecommerce", m, 33);
		m.remove("currency");
		a.logEvent("ecommerce", m, 32);
		a.logEvent("ecommerce", m, 31);
		List<String> logs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			logs.add(item.msg);
		}
		String e = "Event logged (with params): ecommerce";
		assertEquals(Arrays.asList("Event fired: start", "Property set: p = v", "Purchase logged: 0.99 ref",
				e, "Ecommerce event (i, 1, USD)", e, "Wrong ecommerce event params", e), logs);
	}

	/** Local pushes: alarm, notification in the background only, cancel and clear. */
	@Test
	public void localPushes() {
		CTRMActivity act = Game.launch();
		ZPushesLocalScheduler s = (ZPushesLocalScheduler) Game.service(ZView.PUSH_LOCAL_SCHEDULER);
		ShadowAlarmManager am = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager nm = shadowOf((NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE));
		long now = System.currentTimeMillis();
		s.schedule(7, "Come back", 60, false);
		ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// 60 seconds becomes 60000 ms from now, with 2 seconds of slack for the time taken since
		// now was read.
		assertEquals(now + 60000, alarm.triggerAtTime, 2000);
		ShadowPendingIntent sent = shadowOf(alarm.operation);
		assertTrue(sent.isBroadcastIntent());
		Intent fired = sent.getSavedIntent();
		assertEquals(LocalPushBroadcastReceiver.class.getName(), fired.getComponent().getClassName());
		// While the activity is in the foreground the broadcast shows no notification.
		new LocalPushBroadcastReceiver().onReceive(act, fired);
		assertEquals(0, nm.size());
		// After a pause the same broadcast posts one.
		Game.controller.pause();
		new LocalPushBroadcastReceiver().onReceive(act, fired);
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("CTRM", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(4, n.defaults);
		ShadowPendingIntent open = shadowOf(n.contentIntent);
		assertTrue(open.isActivityIntent());
		Intent launch = open.getSavedIntent();
		assertEquals(CTRMActivity.class.getName(), launch.getComponent().getClassName());
		// Tapping the notification opens the activity with the push id and the isPush flag, the
		// extras that GameActivityTest launches with.
		assertEquals(7, launch.getIntExtra("requestCode", 0));
		assertTrue(launch.getBooleanExtra("isPush", false));
		s.schedule(8, "Again", 5, true);
		new LocalPushBroadcastReceiver().onReceive(act, shadowOf(am.peekNextScheduledAlarm().operation).getSavedIntent());
		assertEquals(1, nm.size());
		// The true flag on this push changes the defaults from 4 to 5. Only one notification is
		// present after it.
		assertEquals(5, nm.getAllNotifications().get(0).defaults);
		s.cancel(7);
		s.cancel(8);
		// Cancelling both ids removes every alarm that was scheduled.
		assertTrue(am.getScheduledAlarms().isEmpty());
		s.removeAllNotifications();
		assertEquals(0, nm.size());
	}

	/**
	 * Named so that "doomed" appears in the stack trace of a thread that dies inside it.
	 */
	static void doomed() {
		throw new IllegalStateException();
	}

	/** Dead threads: the handler whose key is in the dead thread's trace runs, others not. */
	@Test
	public void deadThreads() throws Exception {
		Game.launch();
		final AtomicInteger runs = new AtomicInteger();
		((DeadThreadController) Thread.getDefaultUncaughtExceptionHandler()).registerHandler("doomed",
				new DeadThreadController.DeadThreadHandler() {
					public void handle() {
						runs.incrementAndGet();
					}
				});
		Thread t = new Thread(new Runnable() {
			public void run() {
				doomed();
			}
		});
		t.start();
		// Join waits at most 10 seconds, so a handler that never runs makes the assertion fail
		// rather than the test hang.
		t.join(10000);
		assertEquals(1, runs.get());
		t = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException();
			}
		});
		t.start();
		t.join(10000);
		assertFalse(t.isAlive());
		// This thread throws without passing through doomed, so the count stays at 1.
		assertEquals(1, runs.get());
	}

	/** Application: ZApplication is the app and logs low memory. */
	@Test
	public void application() {
		// Robolectric creates the manifest's application class, so the cast shows it is
		// ZApplication.
		ZApplication app = (ZApplication) RuntimeEnvironment.getApplication();
		app.onLowMemory();
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ZApplication");
		// Only the last line logged under the tag is checked, the one written by onLowMemory.
		assertEquals("WARNING: MEMORY IS LOW", logs.get(logs.size() - 1).msg);
	}
}
