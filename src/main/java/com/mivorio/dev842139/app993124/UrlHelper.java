/*
 * Static checks and formatting for link URIs. They decide which schemes belong to apps or must
 * stay in the WebView, shorten a link for display, and turn a tel link into a dialer URI.
 */
package com.mivorio.dev842139.app993124;

import android.net.Uri;

/**
 * What the web screens ask of a link's URI.
 */
final class UrlHelper {
	/**
	 * Display URLs longer than this are cut short in messages.
	 */
	private static final int MAX_DISPLAY_LENGTH = 50;

	private UrlHelper() {
	}

	/**
	 * @return true for links that name an app rather than a page: Android intent links and the
	 * app's own scheme.
	 */
	static boolean isAppLink(Uri uri) {
		String scheme = uri.getScheme();
		return "intent".equals(scheme) || "mivorio".equals(scheme);
	}

	/**
	 * @return the link without its scheme, for messages; an intent link without its intent
	 * fragment.
	 */
	static String getDisplayUrl(Uri uri) {
		// The scheme-specific part leaves out both the scheme and the fragment, and the leading //
		// is dropped, so an http link shows as host and path.
		String part = uri.getSchemeSpecificPart();
		if (part == null) {
			return uri.toString();
		}
		return part.startsWith("//") ? part.substring(2) : part;
	}

	/**
	 * @return the display URL, cut short with an ellipsis when it is too long for a message.
	 */
	static String formatUrl(String displayUrl) {
		if (displayUrl.length() <= MAX_DISPLAY_LENGTH) {
			return displayUrl;
		}
		// A longer URL keeps its first 49 characters plus the ellipsis, so the result is exactly
		// 50 long.
		return displayUrl.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}

	/**
	 * @return the dialer URI of a tel link's number.
	 */
	static Uri toPhoneUri(Uri uri) {
		// Rebuilds the number with Uri.fromParts, which encodes it into a tel URI.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}

	/**
	 * @return true for the URLs that only the WebView can show (asset pages, about pages, data and
	 * script URLs), which stay in the WebView even when links open in an external browser.
	 */
	static boolean shouldLoadInWebView(Uri uri) {
		String scheme = uri.getScheme();
		return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
	}
}
