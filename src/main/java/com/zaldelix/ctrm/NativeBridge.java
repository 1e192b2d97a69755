package com.zaldelix.ctrm;

/**
 * The game's layouts, ids and style, as GameState holds them.
 */
public class NativeBridge {
	public static class Layouts {
	}

	public static class Ids {
	}

	public static class Style {
	}
}
