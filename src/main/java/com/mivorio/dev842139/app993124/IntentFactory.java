/*
 * Provides static helpers that turn link URIs into the form handed to other apps or to an external
 * browser.
 */
package com.mivorio.dev842139.app993124;

import android.net.Uri;

/**
 * Makes the URIs that the web screens hand to other apps.
 */
final class IntentFactory {
	private IntentFactory() {
	}

	/**
	 * @param linkKind the kind of link the URI is handed on as: 0x1538 dialer, messaging and
	 *                 market links, 0x152a mail and map links, 0x1507 video links. Every kind
	 *                 carries its URI as it is.
	 */
	static Uri prepareUri(Uri uri, int linkKind) {
		return uri;
	}

	/**
	 * @return the URI for an external browser: a link without a scheme becomes an http link, and
	 * the scheme is lower-cased.
	 */
	static Uri prepareExternalUri(Uri uri) {
		if (uri.getScheme() == null) {
			return Uri.parse("http://" + uri);
		}
		// normalizeScheme lower-cases only the scheme, so "HTTP" becomes "http" and the rest stays
		// as it is.
		return uri.normalizeScheme();
	}
}
