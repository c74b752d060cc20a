package com.mivorio.dev842139.app993124;

import android.content.Context;
import android.content.res.TypedArray;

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
		try {
			return values.getColor(0, -1);
		} finally {
			values.recycle();
		}
	}
}
