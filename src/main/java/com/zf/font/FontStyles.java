/*
 * Keeps one process-wide registry that maps each font size to a set of three mutable styles.
 * Launch code registers the sets, and the font generators read them back by size. The map is
 * static and unsynchronized, so registration and reads must not overlap across threads. It also
 * outlives any single activity, which is why tests clear it before checking a launch.
 */
package com.zf.font;

import java.util.EnumMap;
import java.util.Map;

/**
 * The game's font styles: the sets of styles registered by size, where the font generators find
 * them.
 */
public class FontStyles {

	/**
	 * The font sizes a set is registered under.
	 */
	public enum Size {
		BIG, SMALL
	}

	/**
	 * The registered sets, by size.
	 */
	public static final Map<Size, StyleSet> sets = new EnumMap<Size, StyleSet>(Size.class);

	/**
	 * Registers the set under its size; a later set for the same size replaces it.
	 */
	public static void register(Size size, StyleSet set) {
		sets.put(size, set);
	}

	/**
	 * A set of three styles: small, large and huge.
	 */
	public static class StyleSet {
		public final Style small;
		public final Style large;
		public final Style huge;

		public StyleSet(Style small, Style large, Style huge) {
			this.small = small;
			this.large = large;
			this.huge = huge;
		}
	}

	/**
	 * One font style.
	 */
	public static class Style {
		public float charHeight;
		public float charWidth;
		public float charSpace;
		public int lineHeight;
		public boolean usesTextureMapping;
		public float mappingOffset1, mappingOffset2, mappingOffset3;
		/** the coloured effect's colour and its four sizes */
		public int effectColor;
		/**
		 * This array always has four entries. reset and setEffect each put in a new array, so an
		 * array read earlier keeps its old values.
		 */
		public float[] effectSizes = new float[4];
		public int borderColor;

		/**
		 * Resets the style to its defaults: all sizes 0, no texture mapping, no effect and a
		 * transparent border.
		 */
		public void reset() {
			// The chained assignment zeroes all three float measures in one step.
			charHeight = charWidth = charSpace = 0;
			lineHeight = 0;
			usesTextureMapping = false;
			mappingOffset1 = mappingOffset2 = mappingOffset3 = 0;
			effectColor = 0;
			effectSizes = new float[4];
			borderColor = 0;
		}

		/**
		 * Sets the coloured effect and its four sizes.
		 */
		public void setEffect(int color, float size1, float size2, float size3, float size4) {
			effectColor = color;
			effectSizes = new float[] { size1, size2, size3, size4 };
		}

		public void setBorderColor(int borderColor) {
			this.borderColor = borderColor;
		}
	}
}
