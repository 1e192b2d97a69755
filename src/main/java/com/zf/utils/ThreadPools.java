/*
 * Builds thread pool executors backed by an unbounded FIFO queue.
 */
package com.zf.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

	/**
	 * The queue is unbounded, so the pool never grows past corePoolSize: with one core thread the
	 * tasks run one at a time, in the order they were given.
	 */
	public static ThreadPoolExecutor create(int corePoolSize, int maximumPoolSize) {
		// The constructor throws IllegalArgumentException if corePoolSize is negative, or if
		// maximumPoolSize is zero or below corePoolSize.
		return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
	}
}
