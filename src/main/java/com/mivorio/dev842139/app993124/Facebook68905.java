/*
 * Shows web content in a single WebView screen: onCreate configures the view and loads a bundled
 * asset page named by an intent extra, the saved state, or a URL from a string resource, in that
 * order of preference. PageWebViewClient records each real page in currentUrl and drives the
 * refresh menu item as a loading indicator. It also swaps failed main loads for about:blank plus a
 * retry dialog, and sends non-web schemes to other apps through handleUrlScheme.
 * GeoWebChromeClient answers page location prompts, parking the callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult or its dialog settles it. Lifecycle methods
 * pause and resume the WebView and cookie syncing and set resumed, which gates the error dialog.
 */
package com.mivorio.dev842139.app993124;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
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

public class Facebook68905 extends MivorioActivity {
  	
    /**
     * Null until onCreateOptionsMenu runs, so every indicator call checks it; the loading flag
     * lets the menu start the indicator for a page that began before the menu existed.
     */
    MenuItem refreshItem;
	WebView webView;
	int appNameId = -1;
	/**
	 * Static, so one instance serves every instance of this activity; it is used only by
	 * isParentReachable.
	 */
	private static ParentChecker sharedHelper = new ParentChecker();
	/**
	 * The last page URL that started loading, excluding about:blank; refresh and Retry reload it,
	 * and the error dialog appears only for failures on this URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the connection error dialog is shown only while it is
	 * true.
	 */
	private boolean resumed;
	private int pendingIndex = -1;
	/**
	 * While false, SMS links go through launchExternalIntent and the external-browser branch of
	 * handleUrlScheme is skipped.
	 */
	private boolean useExternalIntents = false;
	private boolean loading = false;
		
	/**
	 * While false, every page location prompt is denied at once and WebView geolocation is never
	 * switched on.
	 */
	private boolean geolocationEnabled = false;	
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Request code matched in onRequestPermissionsResult to route the result to the pending
	 * location prompt.
	 */
	final private static int LOCATION_PERMISSION_REQUEST = 1;
	private static String[] locationPermissions = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it; does nothing when webView
	 * is null after destruction, and lookup or invocation failures are ignored.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
	    	try {
				Method m = WebView.class.getMethod(name);
	    	    m.invoke(webView);
	    	} 
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {}
		}
	}
	
	/**
	 * Expanding the item's action view serves as the loading indicator; onPageFinished collapses
	 * it.
	 */
	protected final void startRefreshIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook68905_activity_title);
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
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
		
    @Override
	public void onBackPressed() {
    	// Only delegates; back navigation inside page history is handled in onKeyDown instead.
    	super.onBackPressed();    	
    }
    
    final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL this client let through or handed off; loading about:blank replays it.
		 */
		String lastUrl = "";

		/**
		 * Reacts only when the failing URL equals currentUrl, so failed images or scripts on a
		 * page raise no dialog. The page is swapped for about:blank, which onPageStarted does not
		 * record, so currentUrl keeps the failed address for Retry.
		 */
		private void showConnectionErrorDialog(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				// Avoids showing a dialog for an activity that is not in the foreground or is
				// closing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
							Facebook68905.this);
					alertDialogBuilder.setTitle("No Internet connection");
					alertDialogBuilder
							.setMessage("Please check your connection and try again.");
					alertDialogBuilder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (currentUrl != null) {
										// currentUrl still holds the failed page here, because
										// about:blank never overwrites it.
										view.loadUrl(currentUrl);
									}
								}
							});

					alertDialogBuilder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder
							.create();
					alertDialog.show();
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Cleared so a later onCreateOptionsMenu does not restart the indicator.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Pushes cookies gathered during this page to storage.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clearing history here means after an error the back key finds no earlier page
				// and falls through to the activity.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String urlString, Bitmap icon) {
			// Skipping about:blank keeps currentUrl pointing at the real page for refresh and
			// Retry.
			if (!urlString.equals("about:blank")) {
				currentUrl = urlString;
			}
			loading = true;
			startRefreshIndicator();
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String url) {
			// Older callback; both error overloads hand the failing URL to the same dialog logic.
			showConnectionErrorDialog(view, url);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError webResourceError) {			
			webResourceError.getErrorCode();

			// The request URL, not the page URL, is compared with currentUrl, so only failures of
			// the page itself show the dialog.
			showConnectionErrorDialog(view, request.getUrl().toString());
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
		public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
			return super.shouldInterceptRequest(view, urlString);
		}
		
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer overload; both overloads end in handleUrlScheme.
			return handleUrlScheme(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is consumed so the WebView loads nothing.
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}

			return handleUrlScheme(view, Uri.parse(urlString));
		}
		
		/**
		 * Returns true when the URL was consumed (handed to another app, shown as a toast, or
		 * replayed) and false to let the WebView load it; checks run in order and the first match
		 * wins. For example "tel:123" opens the dialer and returns true, while an https link with
		 * useExternalIntents false reaches the end and returns false.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			
			// Look for Android intents
			if (UrlHelper.isAppLink(uri))
			{
				// Still returns true on failure, after a toast, so the WebView never tries to load
				// the app link itself.
				if (!IntentHelper.openAppLink(Facebook68905.this, uri))
				{
					String displayUrl = UrlHelper.getDisplayUrl(uri);
					String failedMessage = getString(R.string.failed_to_open_url, displayUrl);
					Toast.makeText(getApplicationContext(), failedMessage, Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			
			// Open the dialer for telephone links
			if ("tel".equals(scheme)) {
				Uri phoneNumber = UrlHelper.toPhoneUri(uri);
				// ACTION_DIAL only fills in the dialer; the number is not called.
				startActivityOrWarn(Intent.ACTION_DIAL, IntentFactory.prepareUri(phoneNumber, 5432), R.string.dialer_not_available);
				return true;
			}
		
			// Let the Messaging app handle SMS links
			if (!useExternalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}

			// E-mail links
			if ("mailto".equals(scheme)) {
				startActivityOrWarn(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			// Map locations
			if ("geo".equals(scheme)) {
				startActivityOrWarn(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Market links
			if ("market".equals(scheme)) {
				startActivityOrWarn(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			// YouTube video links
			if ("vnd.youtube".equals(scheme)) {
				startActivityOrWarn(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
									
			// Handle links when configured for external browser
			if (useExternalIntents)
			{
				String navUrl = null;
				Uri normalizedUri = null;
				try {
					if (UrlHelper.shouldLoadInWebView(uri))
					{
						lastUrl = urlString;
						return false;
					}
					
					// Assigned before openUrl, so after an exception a non-null normalizedUri
					// means normalizing worked and a later step threw.
					normalizedUri = IntentFactory.prepareExternalUri(uri);
					navUrl = normalizedUri.toString();
					try {
						IntentHelper.openUrl(view.getContext(), navUrl);
					} catch (ActivityNotFoundException e) {
						// A missing handler gives a toast but the link still counts as consumed.
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = navUrl;
					return true;
				} catch (Exception e) {}

				String displayUrl;
				// Three outcomes: a WebView-loadable link gets a formatted display URL, a
				// normalized one gets its own toast and lastUrl, otherwise the raw display URL is
				// used.
				if (UrlHelper.shouldLoadInWebView(uri)) {
					displayUrl = UrlHelper.formatUrl(UrlHelper.getDisplayUrl(uri));
				} else if (normalizedUri != null) {
					String failedMessage = getString(R.string.failed_to_open_url, UrlHelper.getDisplayUrl(normalizedUri));
					Toast.makeText(getApplicationContext(), failedMessage, Toast.LENGTH_SHORT).show();
					lastUrl = navUrl;
					return true;
				} else {
					displayUrl = UrlHelper.getDisplayUrl(uri);
				}
				String failedMessage = getString(R.string.failed_to_open_url, displayUrl);
				Toast.makeText(getApplicationContext(), failedMessage, Toast.LENGTH_SHORT).show();
				lastUrl = urlString;
				return true;
			}
						
			// The bundled webkit asset folder is always loaded inside the WebView.
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			}
			
			// A blank navigation replays lastUrl: special schemes are dispatched through this
			// method again, anything else is loaded into the view; either way the blank load is
			// consumed.
			if ("about:blank".equalsIgnoreCase(urlString)) {
				// Handle blank links
				Uri blankUri = Uri.parse(lastUrl);
				if (blankUri != null) {
					String blankScheme = blankUri.getScheme();
					boolean isSpecialScheme = "mivorio".equals(blankScheme) || "tel".equals(blankScheme) || "mailto".equals(blankScheme) || "geo".equals(blankScheme)
						|| "market".equals(blankScheme) || "vnd.youtube".equals(blankScheme) || "sms".equals(blankScheme) || "smsto".equals(blankScheme);
					if (isSpecialScheme) {
						handleUrlScheme(view, blankUri);
					}
					else
					{
						view.loadUrl(lastUrl);
					}					
					return true;
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			// Ordinary web link: remembered and left to the WebView.
			lastUrl = urlString;
			return false;				
		}
		
		/**
		 * Stores lastUrl before trying, so a later about:blank replay can repeat this hand-off.
		 * Any exception, not only a missing activity, leads to the toast, and a zero resource id
		 * suppresses it.
		 */
		private boolean startActivityOrWarn(String action, Uri uri, int warningResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (warningResId != 0) {
					Toast.makeText(getApplicationContext(), warningResId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}
		
		/**
		 * Same pattern as startActivityOrWarn, with the intent built by IntentHelper and a fixed
		 * failure toast.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}
	}
    
    final class GeoWebChromeClient extends WebChromeClient {
    	
    	 @Override
    	 public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
    		// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
    		quotaUpdater.updateQuota(estimatedSize * 2);
    	 }
    	
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// Denies without retaining the decision, so the page may prompt again.
				callback.invoke(origin, false, false);
				return;
			}

			// Both fine and coarse location must be granted before the origin is allowed.
			boolean hasLocPermissions = (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68905.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					  && (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68905.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
						
			if (hasLocPermissions) {
				callback.invoke(origin, true, false);
			} else {
				// Stored before any request so onRequestPermissionsResult or the dialog can answer
				// later; a newer prompt overwrites an unanswered one.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				
				// We need to request location access
				boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(Facebook68905.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Facebook68905.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				
				// Without a rationale to show, the system permission request goes out directly and
				// the dialog is skipped.
				if (!showRationale) {
					ActivityCompat.requestPermissions(Facebook68905.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
					return;
				}
				
				// Construct a message describing why the location permission is requested
			    String message = getString(R.string.location_permission_request);
			    
				// Display the alert dialog
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Facebook68905.this, locationPermissions, LOCATION_PERMISSION_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
			                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener oListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};
				
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook68905.this);
				builder.setMessage(message);
				builder.setPositiveButton(android.R.string.ok, listener);
				builder.setNegativeButton(android.R.string.cancel, listener);
				builder.setOnCancelListener(oListener);
				Dialog dialog = builder.create();
				dialog.show();
			}
		}
	};
		
	/**
	 * Filled by the location prompt and cleared once onRequestPermissionsResult has answered it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // -1 marks appNameId as unresolved, so it is resolved only once per instance.
         if (appNameId == -1) {
        	 appNameId = AppNameProvider.getAppNameId(this);
         }
        
         setToolbarTitle(R.string.Facebook68905_activity_title);

         // Must run before the CookieSyncManager.getInstance calls in page and lifecycle
         // callbacks.
         CookieSyncManager.createInstance(this);

         webView = (WebView) findViewById(R.id.webView1);
         // Chrome and page clients are attached before any load, so the first page already uses
         // them.
         webView.setWebChromeClient(new GeoWebChromeClient());
         if (geolocationEnabled)
         {
        	 webView.getSettings().setGeolocationEnabled(true);
         }         
         webView.setWebViewClient(new PageWebViewClient());
         webView.getSettings().setJavaScriptEnabled(true);
         webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
         webView.getSettings().setLightTouchEnabled(true);
         webView.getSettings().setDatabaseEnabled(true);
         // Database files go under the app's own data folder, built from the package name.
         webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
         webView.getSettings().setDomStorageEnabled(true);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
         {
        	 // On Lollipop and later, mixed content is allowed in compatibility mode and
        	 // third-party cookies are accepted for this view.
        	 webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	 CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
         }
         if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
         {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
         }
         webView.getSettings().setBuiltInZoomControls(zoomEnabled);
         // Pinch zoom works while the on-screen zoom buttons stay hidden.
         webView.getSettings().setDisplayZoomControls(false);
         webView.getSettings().setSupportZoom(zoomEnabled);         
         webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
         webView.getSettings().setUseWideViewPort(zoomEnabled);
         
         // Downloads open with ACTION_VIEW and the reported MIME type; when no app takes that, the
         // URL goes to IntentHelper.openUrl.
         webView.setDownloadListener(new DownloadListener(){

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
         });
         
         String url = "";
         Intent navigationIntent = this.getIntent();
         if (navigationIntent != null)
         {         
        	 url = navigationIntent.getStringExtra("com.mivorio.dev842139.app993124.NAVIGATION_PAGE");
         }         
         if (url != null && !url.equals(""))
         {
        	 String baseUrl = "file:///android_asset/Facebook68905";
        	 baseUrl += url;
        	 webView.loadUrl(baseUrl);
         }
         else if (savedInstanceState != null)
         {
        	 webView.restoreState(savedInstanceState);
         }
         else 
         {
             webView.loadUrl(getString(R.string.Facebook68905_webview_content));
         }
         
		// onDelayedAdLoad repeats this same call into the same layout.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdHelper.Format.CONTENT, false);         
    }
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {	    	
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);	
		// If a page is already loading, the indicator starts at once, since onPageStarted found no
		// item.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			startRefreshIndicator();
		}
	    return super.onCreateOptionsMenu(menu);
	}
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdHelper.Format.CONTENT, false);
     }

	@Override
	public void onDestroy() {
		if (webView != null) {
			// Destroyed before super and set to null so any late callback sees no view.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	/* 
     * take over back button from physical buttons
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key steps back through page history first and only otherwise reaches
        // the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.refresh:
        	// Loading currentUrl instead of reload means that after an error, refresh retries the
        	// failed page rather than reloading about:blank.
        	if (webView != null) {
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

	@Override
	public void onPause() {
		super.onPause();		
		// Pauses the WebView, stops cookie syncing and clears resumed, so error dialogs stay
		// hidden while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST: {
            	// Granted needs at least one result and every result granted: [GRANTED, DENIED]
            	// gives false, and an empty array gives false.
            	if (pendingGeoCallback != null && pendingGeoOrigin != null) {
	                boolean granted = grantResults.length > 0;
	                
	                for (int i : grantResults) {
	                	if (i != PackageManager.PERMISSION_GRANTED) {
	                		granted = false;
	                		break;
	                	}
	                }
                	
                	pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);                	
                	// Cleared so a later result cannot answer the same prompt twice; with nothing
                	// pending, the result falls through to super.
                	pendingGeoCallback = null;
                	pendingGeoOrigin = null;

                    return;
            	}
            }
        }
        
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
    public void onResume() {
    	super.onResume();
    	// Mirrors onPause, undoing each step.
    	invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {	    
	    super.onSaveInstanceState(outState);
	    if (webView != null) {
	    	// Writes the WebView history into the bundle that onCreate restores when no page extra
	    	// is given.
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
    	// The layout must provide webView1 and contentAdLayout, which onCreate looks up.
    	setContentView(R.layout.webview_main);		
	}
}
