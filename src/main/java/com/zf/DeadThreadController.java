/*
 * Logs the exception of a dying thread, then runs at most one registered callback whose key is a
 * substring of a class or method name in its stack trace.
 */
package com.zf;

import com.zf.utils.Logger;

import java.util.Map;
import java.util.TreeMap;

public class DeadThreadController implements Thread.UncaughtExceptionHandler {

	static final String TAG = "ZDeadThreadController";
	
	public interface DeadThreadHandler {
		void handle();
	}
	
	public Map<String, DeadThreadHandler> handlers = new  TreeMap<String, DeadThreadHandler>();

	public void registerHandler(final String key, final DeadThreadHandler handler) {
		handlers.put(key, handler);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logger.log(TAG,"Thread " + thread.getName() + " died, exception was: " );
		ex.printStackTrace();
		Logger.log(TAG, "Trying to handling exception");
		// Frames are walked from the top and keys in sorted order within each frame; the first
		// match runs its handler and returns. If nothing matches, nothing more happens.
		for (StackTraceElement e : ex.getStackTrace() ) {
			for( String key: handlers.keySet() ) {
				if ( e.getClassName().contains(key) || e.getMethodName().contains(key) ) {
					Logger.log(TAG,"Handle found! I hope, we will not die!");
					handlers.get(key).handle();
					return;
				}
			}
		}
	}

}
