package com.mivorio.dev842139.app993124;

import android.content.Context;

/**
 * The app's name, as the screens show and share it.
 */
final class AppNameProvider {
	private AppNameProvider() {
	}

	/**
	 * @return the resource id of the app's label.
	 */
	static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}
}
