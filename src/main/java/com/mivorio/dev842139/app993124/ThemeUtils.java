/*
 * Resolves colours and resources from theme attributes, and derives icon and inactive colours from
 * a text colour by replacing only its alpha.
 */
package com.mivorio.dev842139.app993124;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/**
 * Colours and resources of the app's themes.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * @return the colour that the context's theme gives the attribute, or -1 when it gives none.
	 */
	static int getAttrColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		// The typed array is recycled in finally, so it is given back even when reading throws.
		try {
			return values.getColor(0, -1);
		} finally {
			values.recycle();
		}
	}

	/**
	 * @return the resource that the context's theme gives the attribute, or 0 when it gives none.
	 */
	static int getAttrResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getResourceId(0, 0);
		} finally {
			values.recycle();
		}
	}

	/**
	 * @return the primary text colour of a theme, such as the toolbar's.
	 */
	static int getThemeTextColor(Context context, int themeResId) {
		// The wrapper resolves the attribute against the given theme laid over the context's own.
		return getAttrColor(new ContextThemeWrapper(context, themeResId), android.R.attr.textColorPrimary);
	}

	/**
	 * @return the colour of icons drawn in a text colour: the same colour, a little see-through.
	 */
	static int getIconColor(int textColor) {
		// Keeps the RGB bits and sets alpha 0xDF (223 of 255), so 0xFF212121 becomes 0xDF212121.
		return (textColor & 0x00FFFFFF) | 0xDF000000;
	}

	/**
	 * @return the colour of a control that is off, drawn beside text of the text colour; the
	 * active colour when there is no text colour.
	 */
	static int getInactiveColor(int textColor, int activeColor) {
		// Uses alpha 0x61 (97 of 255), so 0xFF212121 becomes 0x61212121.
		return (textColor == -1) ? activeColor : (textColor & 0x00FFFFFF) | 0x61000000;
	}
}
