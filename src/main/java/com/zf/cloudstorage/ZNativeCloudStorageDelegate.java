package com.zf.cloudstorage;

/**
 * The engine's side of the save storage.
 */
public class ZNativeCloudStorageDelegate {
}
