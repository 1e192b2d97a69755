/*
 * Save-storage contract with a single flush call for pending writes.
 */
package com.zf.cloudstorage;

/**
 * The game's save storage; flush writes out what is pending.
 */
public interface CloudStorage {
	void flush();
}
