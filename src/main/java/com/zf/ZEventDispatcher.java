/*
 * Holds one pending event id: addEvent overwrites it, and getNextEvent reads it and can reset it
 * to 0. The field is static, so every instance shares the same slot.
 */
package com.zf;

import android.content.Context;

import com.zf.utils.Logger;

public class ZEventDispatcher {
		private static int event;
		private Context context;

		public ZEventDispatcher(Context context) {
			this.context = context;
		}

		public void addEvent(int eventId){
			event = eventId;
			Logger.log("Event Dispatcher", "event added: " + eventId);
		}

		public void clearEvent(){
			Logger.log("Event Dispatcher", "event cleared");
			event = 0;
		}

		public int getNextEvent(boolean clear){
			int tmpEvent = event;
			Logger.log("Event Dispatcher", "event id read: " + tmpEvent);
			if (clear) {
				clearEvent();
			}
			return tmpEvent;
		}
}
