package com.mivorio.dev842139.app993124;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which the app does not ship: it shows no ads and leaves every ad
 * layout empty.
 */
final class AdHelper {
	/**
	 * Where an ad is placed.
	 */
	enum Format {
		DEFAULT,
		CONTENT
	}

	private AdHelper() {
	}

	static void loadAd(Activity activity, LinearLayout adLayout, Format format, boolean delayed) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	static void loadAd(Activity activity, LinearLayout adLayout) {
		loadAd(activity, adLayout, Format.CONTENT, false);
	}

	/**
	 * Would show new ads when a screen comes back; there are none.
	 */
	static void refresh() {
	}
}
