/*
 * Wraps the game's PrefsCache for the engine; it is set once at construction.
 */
package jni.wrappers;

import com.zf.PrefsCache;

/**
 * The engine's face of the game's preferences.
 */
public class PreferencesWrapper {
	protected PrefsCache preferences;

	public PreferencesWrapper(PrefsCache preferences) {
		this.preferences = preferences;
	}
}
