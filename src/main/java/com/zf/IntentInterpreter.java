/*
 * Contract for turning an intent into an engine event id, with 0 returned when the intent carries
 * none.
 */
package com.zf;

import android.content.Intent;

/**
 * Turns an intent that reached the game into an event id for the engine; 0 means no event.
 */
public interface IntentInterpreter {
	int interpret(Intent intent);
}
