/*
 * File-backed save storage tied to the view and to the engine-side delegate, both passed in at
 * construction.
 */
package com.zf.cloudstorage;

import com.zf.ZView;

/**
 * The save storage kept in files, registered under ZView.SAVE_MANAGER.
 */
public class FileCloudStorage implements CloudStorage {
	protected ZView view;
	protected ZNativeCloudStorageDelegate delegate;

	public FileCloudStorage(ZView view, ZNativeCloudStorageDelegate delegate) {
		this.view = view;
		this.delegate = delegate;
	}

	@Override
	public void flush() {
	}
}
