package com.zf.font;

import java.util.EnumMap;
import java.util.Map;

/**
 * The game's font styles: the sets of styles registered by size, where the font generators find
 * them.
 */
public class a {

	/**
	 * The font sizes a set is registered under.
	 */
	public enum a_2 {
		BIG, SMALL
	}

	/**
	 * The registered sets, by size.
	 */
	public static final Map<a_2, b> sets = new EnumMap<a_2, b>(a_2.class);

	/**
	 * Registers the set under its size; a later set for the same size replaces it.
	 */
	public static void a(a_2 size, b set) {
		sets.put(size, set);
	}

	/**
	 * A set of three styles: small, large and huge.
	 */
	public static class b {
		public final c small;
		public final c large;
		public final c huge;

		public b(c small, c large, c huge) {
			this.small = small;
			this.large = large;
			this.huge = huge;
		}
	}

	/**
	 * One font style.
	 */
	public static class c {
		/** char height */
		public float d;
		/** char width */
		public float e;
		/** char space */
		public float f;
		/** line h */
		public int g;
		/** uses texture mapping */
		public boolean h;
		/** mapping offsets */
		public float i, j, k;
		/** the coloured effect's colour and its four sizes */
		public int effectColor;
		public float[] effectSizes = new float[4];
		public int borderColor;

		/**
		 * Resets the style to its defaults: all sizes 0, no texture mapping, no effect and a
		 * transparent border.
		 */
		public void a() {
			d = e = f = 0;
			g = 0;
			h = false;
			i = j = k = 0;
			effectColor = 0;
			effectSizes = new float[4];
			borderColor = 0;
		}

		/**
		 * Sets the coloured effect and its four sizes.
		 */
		public void a(int color, float size1, float size2, float size3, float size4) {
			effectColor = color;
			effectSizes = new float[] { size1, size2, size3, size4 };
		}

		/**
		 * Sets the border colour.
		 */
		public void a(int borderColor) {
			this.borderColor = borderColor;
		}
	}
}
