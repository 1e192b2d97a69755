/*
 * Holds the engine-facing services in one map under string keys; put and get share one lock, so
 * registration on one thread and lookup on another see the same map.
 */
package com.zf;

import java.util.HashMap;
import java.util.Map;

/**
 * The dispatcher between C++ and Java: the services the engine calls, under their string keys.
 */
public class ZJNIManager {
	/**
	 * A later put under the same key replaces the earlier service; get returns null for a key
	 * never put.
	 */
	private final Map<String, Object> objects = new HashMap<String, Object>();

	public synchronized void put(String key, Object value) {
		objects.put(key, value);
	}

	public synchronized Object get(String key) {
		return objects.get(key);
	}
}
