package com.zf.config;

import com.zaldelix.ctrm.NativeBridge;

/**
 * The game's layouts, ids and style, as the screens read them.
 */
public class GameState {
	public static NativeBridge.Layouts layouts;
	public static NativeBridge.Ids ids;
	public static NativeBridge.Style style;
}
