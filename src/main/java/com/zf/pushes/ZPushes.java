/*
 * Turns a push or alarm Bundle into a status-bar notification unless the app is in the foreground.
 * sendNotification reads the title, the text, a code under key p, requestCode, isPush and a
 * notification id from the extras. It packs these into the app's launch intent and wraps that in a
 * PendingIntent, which opens the app when the notification is tapped. The lifecycle callbacks
 * share the static appIsRunning flag: resume sets it and pause or destroy clears it, so
 * notifications are suppressed only while the app is resumed.
 */
package com.zf.pushes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.zaldelix.ctrm.no_connectivity.R;
import com.zf.LifecycleListener;
import com.zf.utils.Logger;

public class ZPushes implements LifecycleListener {
	private static final String TAG = "ZPushes";
	/**
	 * getCode keeps a p value only if it is strictly longer than this, so a 6-character value
	 * passes and a 5-character one yields "".
	 */
	private static final Integer pCodeLength = 5;
	private static boolean appIsRunning = false;

	public enum PushType {
		None, Local, Remote
	}

	public static int pushType = PushType.None.ordinal();
	public static int pushId = 0;

	public native static void pushRegIdReceived(String id);

	/**
	 * Used as the title fallback; returns "(unknown)" when the package lookup fails.
	 */
	private static String getApplicationName(Context context) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (final NameNotFoundException e) {
		}
		return (String) ((appInfo != null) ? pm.getApplicationLabel(appInfo)
				: "(unknown)");
	}

	/**
	 * Keys match "p" ignoring case, and the last qualifying key wins. A null Bundle, or a p entry
	 * that is not a String (getString gives null, so length throws), is caught and yields "".
	 */
	private static CharSequence getCode(Bundle extras) {
		CharSequence text;
		try {
			text = "";
			for (final String key : extras.keySet()) {
				if (key.compareToIgnoreCase("p") == 0
						&& extras.getString(key).length() > pCodeLength) {
					text = extras.getString(key);
				}
			}
		} catch (final NullPointerException ex) {
			text = "";
		}
		return text;
	}

	private static Intent getLaunchIntent(Context context) {
		return context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
	}

	/**
	 * Keys are checked in the Bundle's iteration order, not by name priority. A payload counts
	 * only if non-empty, but message or content is returned even when empty, so a message of ""
	 * ends the search with "".
	 */
	private static CharSequence getMessageText(Bundle extras) {
		CharSequence text;
		try {
			for (final String key : extras.keySet()) {
				if (key.compareToIgnoreCase("payload") == 0) {
					text = extras.getString(key);
					if (text != null && text.length() > 0) {
						Logger.debug(TAG, String.format("onMessage: %s = %s", key, text));
						return text;
					}
				}
				if (key.compareToIgnoreCase("message") == 0) {
					text = extras.getString(key);
					if (text != null)
						return text;
				}
				if (key.compareToIgnoreCase("content") == 0) {
					text = extras.getString(key);
					if (text != null)
						return text;
				}
			}
			text = "";
		} catch (final NullPointerException ex) {
			text = "";
		}
		return text;
	}

	/**
	 * Returns the first non-empty value under a key equal to "title" ignoring case, otherwise "".
	 * A null Bundle is caught and also gives "".
	 */
	private static CharSequence getMessageTitle(Bundle extras) {
		CharSequence text;
		try {
			for (final String key : extras.keySet()) {
				if (key.compareToIgnoreCase("title") == 0) {
					text = extras.getString(key);
					if (text != null && text.length() > 0)
						return text;
				}
			}
			text = "";
		} catch (final NullPointerException ex) {
			text = "";
		}
		return text;
	}

	/**
	 * Defaults to 1, and the scheduler never sets uniqueID. Local pushes therefore share
	 * notification id 1 and replace one another.
	 */
	private static int getUniqueId(Bundle extras) {
		return (extras.containsKey("uniqueID")) ? extras.getInt("uniqueID")
				: 1;
	}

	public static void sendNotification(Context context, Bundle extras) {
		if (appIsRunning)
			return;
		final NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final long when = System.currentTimeMillis();
		CharSequence contentTitle = getMessageTitle(extras);
		// getMessageTitle returns "" rather than null, so the length test picks the application
		// label.
		if (contentTitle == null || contentTitle.length() == 0) {
			contentTitle = getApplicationName(context);
		}
		final CharSequence contentText = getMessageText(extras);
		final Intent notificationIntent = getLaunchIntent(context);
		notificationIntent.putExtra("p", getCode(extras));
		// Without these keys, a remote push arrives as requestCode -1 and isPush false, which lets
		// the launched activity tell it apart from a local alarm.
		notificationIntent.putExtra("requestCode",
				extras.getInt("requestCode", -1));
		notificationIntent.putExtra("isPush",
				extras.getBoolean("isPush", false));
		final int unicalID = getUniqueId(extras);
		// The request code equals the notification id. FLAG_UPDATE_CURRENT overwrites the extras
		// of an existing PendingIntent with the same id, so a tap opens the newest payload.
		final PendingIntent intent = PendingIntent.getActivity(context,
				unicalID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder contentBuilder = new NotificationCompat.Builder(context.getApplicationContext());
		contentBuilder.setSmallIcon(R.drawable.icon_notif);
		contentBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon));
		contentBuilder.setContentIntent(intent);
		contentBuilder.setTicker(contentText);
		contentBuilder.setContentText(contentText);
		contentBuilder.setContentTitle(contentTitle);
		contentBuilder.setWhen(when);
		// Tapping the notification removes it.
		contentBuilder.setAutoCancel(true);
		// Vibration is never requested.
		int methods = Notification.DEFAULT_LIGHTS;
		// Sound is added unless the extras explicitly set playSounds to false.
		if (shouldPlaySounds(extras)) {
			methods = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
		}
		contentBuilder.setDefaults(methods);
		final Notification notification = contentBuilder.build();
		notificationManager.notify(unicalID, notification);
	}

	public static final String SOUNDS_KEY = "playSounds";

	/**
	 * Returns true when the key is missing or when reading it throws, for example on a null
	 * Bundle.
	 */
	private static boolean shouldPlaySounds(Bundle extras) {
		boolean playSounds = true;
		try {
			if (extras.keySet().contains(SOUNDS_KEY)) {
				playSounds = extras.getBoolean(SOUNDS_KEY);
			}
		} catch (Exception e) {
		}
		return playSounds;
	}

	@Override
	public void zOnDestroy() {
		appIsRunning = false;
	}

	@Override
	public void zOnPause() {
		appIsRunning = false;
	}

	@Override
	public void zOnResume() {
		// While this flag is true, sendNotification returns without posting anything.
		appIsRunning = true;
	}
}
