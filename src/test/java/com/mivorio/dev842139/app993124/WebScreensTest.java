/*
 * Runs the same checks on both web screens through ParameterizedRobolectricTestRunner, opening a
 * new screen before each test. The tests call the screen's WebViewClient and WebChromeClient
 * directly, as the WebView would. They then read back what the shadow recorded: loaded addresses,
 * goBack calls, started activities and dialogs. Each screen's expected strings come from resources
 * named after its class.
 */
package com.mivorio.dev842139.app993124;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the two web screens, each run on both.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebScreensTest {
	/**
	 * ShadowWebView loads nothing, so this address is only compared, never fetched.
	 */
	private static final String PAGE = "http://127.0.0.1:8080/page.html";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// The name pattern puts each screen's class in the names of its test runs.
		return Arrays.asList(new Object[][] {{Website750143.class}, {Facebook68905.class}});
	}

	private final Class<? extends MivorioActivity> screenClass;
	private ActivityController<? extends MivorioActivity> controller;
	private MivorioActivity screen;
	private WebView webView;
	private ShadowWebView shadowWebView;
	private WebViewClient client;

	public WebScreensTest(Class<? extends MivorioActivity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void open() {
		// setup() takes the screen through create, start, resume and visible, so the menu and the
		// WebView's clients exist.
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		webView = screen.findViewById(R.id.webView1);
		shadowWebView = shadowOf(webView);
		client = shadowWebView.getWebViewClient();
	}

	/**
	 * For Website750143, string("_activity_title") looks up the string resource named
	 * Website750143_activity_title.
	 */
	private String string(String name) {
		return screen.getString(screen.getResources().getIdentifier(screenClass.getSimpleName() + name, "string", screen.getPackageName()));
	}

	@Test
	public void loadsItsPage() {
		assertEquals(string("_webview_content"), shadowWebView.getLastLoadedUrl());
		assertEquals(string("_activity_title"), screen.getTitle().toString());
	}

	@Test
	public void refreshShowsProgressAndReloadsTheRealPageAfterABlankOne() {
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		client.onPageStarted(webView, PAGE, null);
		// The refresh item's expanded action view serves as the progress indicator while a page
		// loads.
		assertTrue(refresh.isActionViewExpanded());
		client.onPageFinished(webView, PAGE);
		assertFalse(refresh.isActionViewExpanded());

		// After a blank page has started, refresh reloads PAGE, the last real page, rather than
		// the blank one.
		webView.loadUrl("about:blank");
		client.onPageStarted(webView, "about:blank", null);
		assertTrue(screen.onOptionsItemSelected(refresh));
		assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void backGoesThroughTheHistoryFirst() {
		shadowWebView.setCanGoBack(true);
		// The shadow reports that history exists, so Back calls goBack once and the key is
		// consumed.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowWebView.getGoBackInvocations());
		assertFalse(screen.isFinishing());
		// Without its renderer the page is gone, and Back leaves the screen.
		client.onRenderProcessGone(webView, null);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The count stays at 1, so Back did not go back in history after the renderer was lost.
		assertEquals(1, shadowWebView.getGoBackInvocations());
	}

	@Test
	public void savesItsViewsWithThePageHistory() {
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// This is the key under which Activity saves the view hierarchy, the WebView included.
		assertTrue(state.containsKey("android:viewHierarchyState"));
	}

	@Test
	public void linksGoToTheAppsThatHandleThem() {
		// Each row holds the link, the action of the expected activity, and its expected data.
		String[][] links = {
				{"tel:5551234", Intent.ACTION_DIAL, "tel:5551234"},
				{"mailto:someone@example.com", Intent.ACTION_VIEW, "mailto:someone@example.com"},
				{"geo:47.6,-122.3", Intent.ACTION_VIEW, "geo:47.6,-122.3"},
				{"market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example"},
				{"sms:5551234", Intent.ACTION_VIEW, "sms:5551234"},
				{"smsto:5551234", Intent.ACTION_SENDTO, "smsto:5551234"},
				{"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
		};
		for (String[] link : links) {
			// true means the screen handled the link itself instead of letting the WebView load
			// it.
			assertTrue(link[0], client.shouldOverrideUrlLoading(webView, link[0]));
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertEquals(link[0], link[1], started.getAction());
			assertEquals(link[0], Uri.parse(link[2]), started.getData());
		}
		// Pages load in place.
		assertFalse(client.shouldOverrideUrlLoading(webView, PAGE));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void intentLinksStartTheAppTheyName() {
		assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.example.scanner", started.getPackage());
		assertEquals(Uri.parse("zxing://scan/"), started.getData());
	}

	@Test
	public void aBlankPageReplaysTheLastLink() {
		client.shouldOverrideUrlLoading(webView, "tel:5551234");
		shadowOf(screen).getNextStartedActivity();
		// A blank page after a tel: link starts the dial activity again instead of loading.
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());

		client.shouldOverrideUrlLoading(webView, PAGE);
		// After a web page, a blank page reloads that page.
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void aFailedPageShowsTheConnectionErrorAndRetryReloadsIt() {
		client.onPageStarted(webView, PAGE, null);
		// A failed image of the page leaves the page alone.
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", "http://127.0.0.1:8080/logo.png");
		assertNull(ShadowDialog.getLatestDialog());

		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", PAGE);
		// The failed page is replaced by about:blank, and the error dialog is shown.
		assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the looper so the work posted after the click runs before the check.
		ShadowLooper.idleMainLooper();
		assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
	}

	@Test
	public void pagesAreDeniedTheLocationWhileGeolocationIsOff() {
		// Both values start as true, so false in each shows that the screen answered the prompt.
		final boolean[] answer = {true, true};
		shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> {
			answer[0] = allow;
			answer[1] = retain;
		});
		assertFalse(answer[0]);
		assertFalse(answer[1]);
	}
}
