/*
 * Turns links into intents and starts other apps' screens with them. openAppLink parses an intent:
 * URI and reports failure as false. openUrl sends a plain view intent and lets
 * ActivityNotFoundException escape. createIntent only builds a messaging intent for the caller to
 * start.
 */
package com.mivorio.dev842139.app993124;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Opens links in other apps.
 */
final class IntentHelper {
	private IntentHelper() {
	}

	/**
	 * Starts the app that an app link names.
	 * @return false when the link cannot be read or no app takes it.
	 */
	static boolean openAppLink(Context context, Uri uri) {
		try {
			Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
			// A page may only reach what a browser may reach.
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// Clearing the explicit component and the selector leaves the intent to be resolved by
			// its action, data and categories alone, so the browsable category added above limits
			// what handles it.
			intent.setComponent(null);
			intent.setSelector(null);
			context.startActivity(intent);
			return true;
		} catch (URISyntaxException | ActivityNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the URL in the app that views it, such as a browser.
	 * @throws ActivityNotFoundException when there is none.
	 */
	static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * @return the intent for a messaging link: smsto links write a message, sms links view the
	 * conversation.
	 */
	static Intent createIntent(Uri uri, String scheme) {
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
