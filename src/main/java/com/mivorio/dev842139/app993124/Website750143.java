/*
 * Hosts a WebView in an activity and decides where each link goes. onCreate sets up JavaScript,
 * storage, zoom, cookies and downloads. It then loads a bundled asset page named by an intent
 * extra, or else restores saved state, or else loads a URL from resources. LinkWebViewClient
 * either lets the view load a link or hands it to another app, and keeps lastUrl plus the
 * activity's currentUrl, loading flag and refresh item up to date. ChromeWebClient answers
 * geolocation prompts and stores the callback and origin until a dialog or
 * onRequestPermissionsResult replies. Lifecycle methods pause and resume the view and cookie sync,
 * and set the resumed flag that gates the error dialog.
 */
package com.mivorio.dev842139.app993124;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website750143 extends MivorioActivity
{
	/**
	 * refreshItem stays null until onCreateOptionsMenu runs. A page that starts before then only
	 * sets loading, and onCreateOptionsMenu shows the indicator later.
	 */
	protected final void showRefreshIndicator() {
		if (refreshItem != null) { android.support.v4.view.MenuItemCompat.expandActionView(refreshItem); }
	}

	final class ChromeWebClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size whatever the current quota is, so an estimate of 5
			// MB gives a quota of 10 MB.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		/**
		 * Shared with onRequestPermissionsResult, which uses it to recognise the answer to this
		 * location request.
		 */
		private static final int REQUEST_LOCATION = 1;

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {
			// When geolocation is off, the prompt is denied at once and nothing is stored.
			if (geolocationEnabled) {
				// The origin is allowed at once only when both fine and coarse location are
				// already granted. The third argument, false, tells WebView not to remember the
				// decision.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website750143.this, Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED
						&& android.support.v4.content.ContextCompat.checkSelfPermission(Website750143.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// Kept in fields because the answer comes later, from the dialog listeners or
					// from onRequestPermissionsResult, which also clears them.
					geoCallback = callback;
					geoOrigin = origin;

					// If the system asks for a rationale for either permission, the user sees an
					// explanation first. Otherwise the system request is made directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website750143.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Website750143.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String msgText = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website750143.this, locationPermissions, REQUEST_LOCATION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining in the dialog denies the origin without ever
										// asking the system.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog with back or an outside tap also denies,
								// so the page's request is still answered.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website750143.this);
						builder.setMessage(msgText);
						builder.setPositiveButton(android.R.string.ok, listener);
						builder.setNegativeButton(android.R.string.cancel, listener);
						builder.setOnCancelListener(cancelListener);

						// Create the AlertDialog object
						android.support.v7.app.AlertDialog dlg = builder.create();
						dlg.show();
					} else {
						ActivityCompat.requestPermissions(Website750143.this, locationPermissions, REQUEST_LOCATION);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name at run time and calls it on the current
	 * view. A missing method, an access failure or an exception thrown inside it is swallowed, and
	 * the call then does nothing.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			Method method = null;
			try {
				method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
				/* ignore */
			} catch (IllegalAccessException e) {
				/* ignore */
			} catch (InvocationTargetException e) {
				/* ignore */
			}
		}
	}

	final class LinkWebViewClient extends WebViewClient {

		/**
		 * The last URL this client handled or launched. An about:blank navigation uses it to
		 * return to that place.
		 */
		String lastUrl = "";

		/**
		 * Reacts only when the failing URL is the page in currentUrl, so errors from resources at
		 * other URLs are ignored. The dialog is shown only while the activity is resumed and not
		 * finishing, because it needs a live window.
		 */
		private void showConnectionError(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website750143.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// Retry reloads currentUrl, which onPageStarted never replaces
								// with about:blank.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/**
		 * Returns true when the link was dealt with here and the view must not load it, false when
		 * the view should load it. Order matters: app links come first, then tel is dialed
		 * whatever externalHandling is, then the fixed schemes are handled. For example,
		 * "mailto:x" opens ACTION_VIEW and returns true.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UrlHelper.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Website750143.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlHelper.toPhoneUri(uri), 0x1538), R.string.dialer_not_available);
				return true;
			}
			// When externalHandling is on, sms and smsto skip this branch and reach the external
			// branch below, after the mailto, geo, market and vnd.youtube checks.
			if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUri(IntentFactory.prepareUri(uri, 0x1538), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 0x152a), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 0x152a), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 0x1538), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 0x1507), R.string.no_app_found_to_open_url);
				return true;
			} else if (externalHandling) {
				Uri fixedUri = null;
				try {
					if (UrlHelper.shouldLoadInWebView(uri)) {
						lastUrl = url;
						return false;
					}

					fixedUri = IntentFactory.prepareExternalUri(uri);
					url = fixedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;
					return true;
				} catch (Exception e) {
					if (UrlHelper.shouldLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.formatUrl(UrlHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (fixedUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(fixedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
					lastUrl = uri.toString();
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				Uri lastUri = Uri.parse(lastUrl);
				boolean isAboutHotLink = false;
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					isAboutHotLink = "mivorio".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) || "geo".equals(lastUriScheme)
							|| "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme)
							|| "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
				}

				if (isAboutHotLink) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			} else {
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Records the URI first, then starts the intent built by IntentHelper. Any exception,
		 * including no matching activity, turns into a toast and false.
		 */
		private boolean launchUri(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent launchIntent = IntentHelper.createIntent(uri, scheme);
				startActivity(launchIntent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Same pattern with a plain intent for the given action. A resource id of 0 suppresses the
		 * toast.
		 */
		private boolean launchAction(String action, Uri uri, int noAppResId) {
			lastUrl = uri.toString();
			try {
				Intent launchIntent = new Intent(action, uri);
				startActivity(launchIntent);
				return true;
			} catch (Exception e) {
				if (noAppResId != 0) { Toast.makeText(getApplicationContext(), noAppResId, Toast.LENGTH_SHORT).show(); }
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state and collapses the refresh indicator. The sync call writes
			// cookies to storage.
			loading = false;
			if (refreshItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem); }

			CookieSyncManager.getInstance().sync();

			// clear about:blank so that it doesn't get preserved in history
			if (url.equals("about:blank")) { view.clearHistory(); }
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that currentUrl keeps the real page for retry and refresh
			// after an error.
			if (!url.equals("about:blank")) { currentUrl = url; }

			loading = true;
			showRefreshIndicator();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The string-based error callback; it reports through the same path as the
			// request-based overload below.
			showConnectionError(view, failingUrl);
		}

		@Override
		@TargetApi(24)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Only the request URL is passed on, so the currentUrl comparison decides whether the
			// error dialog appears.
			String url = request.getUrl().toString();
			showConnectionError(view, url);
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(24)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Sends the request's URI straight to handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is absorbed: it is recorded as lastUrl and never loaded.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}
	}

	/**
	 * Null before onCreate, and again after onDestroy or a renderer loss.
	 */
	WebView webView;

	/**
	 * -1 marks an app name that has not been resolved yet.
	 */
	int appNameId = -1;

	private int lastRequestCode = -1;

	/**
	 * When true, handleUrl opens links that UrlHelper does not keep inline in outside apps.
	 */
	private boolean externalHandling = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;

	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Requested together, so onRequestPermissionsResult needs every entry granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website750143_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Static, so all instances of this activity share one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Resolved once per instance; -1 means not yet resolved.
		if (appNameId == -1) { appNameId = AppNameProvider.getAppNameId(this); }

    	setToolbarTitle(R.string.Website750143_activity_title);

		// start cookie support
		CookieSyncManager.createInstance(this);

		// requires setContentView() be called prior to this
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients must be in place before the first load below so that its navigation and
		// prompts are handled.
		webView.setWebChromeClient(new ChromeWebClient());
		if (geolocationEnabled) { webView.getSettings().setGeolocationEnabled(true); }
		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies need Lollipop or later.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}		
		if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download goes to any app that views the URL with its MIME type. If none exists, the
		// URL is opened through IntentHelper.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
				Intent downloader = new Intent(Intent.ACTION_VIEW);
				downloader.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(downloader);
				} catch (android.content.ActivityNotFoundException anfe) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}});

		String urlPath = "";

		Intent requestIntent = getIntent();
		if (requestIntent != null) {
			urlPath = requestIntent.getStringExtra("com.mivorio.dev842139.app993124.NAVIGATION_PAGE");
		}

		if (urlPath != null && !urlPath.equals("")) {
			String urlStr = "file:///android_asset/" + "Website750143" + urlPath;
			webView.loadUrl(urlStr);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website750143_webview_content));
		}
	
		// Fills the layout's ad container; onDelayedAdLoad repeats the same call.
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdHelper.Format.DEFAULT, true);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdHelper.Format.DEFAULT, true);
	}

	@Override
	public void onDestroy() {
		// Destroyed before super.onDestroy and then nulled so later callbacks skip it.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// The back key first walks the WebView's own history, and only when none is left does the
		// default handling apply.
		if( keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack() ) {
			webView.goBack();
			return true;
		}
    	return super.onKeyDown( keyCode, event );
	}

	MenuItem refreshItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can expand or collapse the refresh indicator.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) { showRefreshIndicator(); }
		return super.onCreateOptionsMenu(menu);
	}

	private String currentUrl;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Refresh prefers currentUrl, which returns to the real page even when
					// about:blank is showing after an error.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * True only between onResume and onPause; the connection error dialog checks it.
	 */
	private boolean resumed;

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
    	// Cookie sync stops while paused and starts again in onResume.
    	CookieSyncManager.getInstance().stopSync();
    	resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Acts only while a prompt is pending. Access is granted only if results exist and every
		// entry is granted; an empty result array, as with an interrupted request, denies. The
		// fields are cleared afterwards so the callback is invoked just once.
		if (requestCode == ChromeWebClient.REQUEST_LOCATION && geoCallback != null && geoOrigin != null) {
			boolean granted = true;
			if (grantResults.length > 0) {
				for (int grant : grantResults) {
					if (grant != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}

			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
    	resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The saved WebView state is restored in onCreate only when no asset path extra is
		// present.
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		// This layout provides webView1 and contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}
}
