/*
 * Forwards alarm broadcasts from ZPushesLocalScheduler to ZPushes.sendNotification, which builds
 * the notification.
 */
package com.zf.pushes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zf.utils.Logger;

public class LocalPushBroadcastReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("LocalPushBroadcastReceiver", "Received LocalPush intent");

		Bundle extras = intent.getExtras();
		// The extras hold message, requestCode, isPush and playSounds, as set on the scheduler's
		// sender intent.
		ZPushes.sendNotification(context, extras);
	}
}
