/*
 * Maps an incoming intent to an engine event id by reading one int extra; the key constant is
 * public so the widget side can build intents with the same key.
 */
package com.zaldelix.ctrm;

import android.content.Intent;

import com.zf.IntentInterpreter;

/**
 * Turns the intent of the game's home-screen widget into the engine's event id: the int extra
 * that the widget puts in it. Any other intent gives 0, no event.
 */
public class WidgetIntentInterpreter implements IntentInterpreter {
	public static final String EXTRA_EVENT = "widgetEvent";

	@Override
	public int interpret(Intent intent) {
		// getIntExtra falls back to 0 when the extra is missing or isn't an int, so a link intent
		// with no extra yields no event.
		return intent.getIntExtra(EXTRA_EVENT, 0);
	}
}
