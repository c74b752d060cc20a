/*
 * Resolves the app's display name. getAppNameId reads the label resource id from the application
 * info. getAppName turns an id into text, and loads the label through the package manager whenever
 * the id is zero or negative.
 */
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

	/**
	 * @return the name that the resource holds, or the app's label when the id is none.
	 */
	static String getAppName(Context context, int nameResId) {
		return (nameResId > 0) ? context.getString(nameResId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
