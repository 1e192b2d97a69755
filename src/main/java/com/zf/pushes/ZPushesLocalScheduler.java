/*
 * Schedules and cancels one-shot wake-up alarms that broadcast to LocalPushBroadcastReceiver,
 * which then posts a notification through ZPushes. Each alarm is keyed by its request code.
 */
package com.zf.pushes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class ZPushesLocalScheduler {
	
	private Context context;
	
	public ZPushesLocalScheduler(Context context){
		this.context = context;
	}
	
	
    /**
     * The PendingIntent is matched by request code and target component, not by extras. This lets
     * cancel rebuild an equal sender with a null message.
     */
    private PendingIntent createSender(int id, String message, boolean playSounds) {
    	Intent intent = new Intent(context, LocalPushBroadcastReceiver.class);
    	
    	if (message != null) {
    		intent.putExtra("message",  message);
    	}
    	intent.putExtra("requestCode", id);
    	intent.putExtra("isPush", true);
    	intent.putExtra(ZPushes.SOUNDS_KEY, playSounds);
    	
        PendingIntent sender = PendingIntent.getBroadcast(
                context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        return sender;
    }
	
    public void schedule(int requestCode, String text, int seconds, boolean playSounds)
    {
        Calendar c = Calendar.getInstance();
        // The offset is relative to now: seconds = 60 fires one minute later.
        c.add(Calendar.SECOND, seconds);
        long time = c.getTimeInMillis();
        
    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent sender = createSender(requestCode, text, playSounds);
        // Setting an alarm with an equal PendingIntent replaces the one already scheduled under
        // that request code.
        am.set(AlarmManager.RTC_WAKEUP, time, sender);
    }

	
    public void cancel (int requestCode)
    {
       AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
       PendingIntent sender = createSender(requestCode, null, false);
       am.cancel(sender);
    }
    
    public void removeAllNotifications() {
    	NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Removes every notification this app has posted, including those from ZPushes.
    	notificationManager.cancelAll();
    }
}
