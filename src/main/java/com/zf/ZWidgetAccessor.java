/*
 * Holds the one intent interpreter for the widgets; a later set replaces the earlier one.
 */
package com.zf;

/**
 * Gives the native widgets the interpreter of the intents that reach the game.
 */
public class ZWidgetAccessor {
	private IntentInterpreter intentInterpreter;

	public void setIntentInterpreter(IntentInterpreter intentInterpreter) {
		this.intentInterpreter = intentInterpreter;
	}
}
