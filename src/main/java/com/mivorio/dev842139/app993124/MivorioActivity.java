/*
 * Every screen's base class sets up the layout and action bar in onCreate and hands the toolbar
 * colour to the screen in onPostCreate. While the screen is in front, a main-thread Handler
 * schedules onDelayedAdLoad, and onPause cancels it. Subclasses answer the abstract questions that
 * decide whether the toolbar shows and whether Up leads to activity_000, which
 * onOptionsItemSelected brings back rather than making anew.
 */
package com.mivorio.dev842139.app993124;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of every screen: it sets the screen's layout, shows the action bar with the screen's
 * title and leads Up to the home screen when the screen is reachable from it.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * Ads are loaded again this long after the screen comes to the front.
	 */
	private static final long AD_DELAY_MILLIS = 1000L;

	/**
	 * Created with the activity, so it posts to the thread that builds it, the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * A single Runnable instance, so removeCallbacks in onPause finds exactly what onResume
	 * posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen can go Up to its parent, the home screen.
	 */
	public static class ParentChecker {
		/**
		 * A screen is reachable when its parent lists it among its screens.
		 */
		public boolean isReachable(MivorioActivity activity, String navigationStyle) {
			String[] parentClasses = activity.getParentClassNamesArray();
			// A null array counts as not reachable, and the match is on the exact fully qualified
			// class name.
			return (parentClasses != null) && Arrays.asList(parentClasses).contains(activity.getClass().getName());
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * @return the class names of the screens that the parent lists.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's own layout.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen's layout is set before the action bar is fetched, so a toolbar that the
		// layout installs is there to be found.
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's views exist by now. -1 asks the screen to take its text colour from the
		// toolbar theme.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume posts a new load one second later; a screen left within that second never
		// gets it, since onPause removes it.
		handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
	}

	@Override
	protected void onPause() {
		// Removed before super.onPause so that no ad load runs while the screen is away.
		handler.removeCallbacks(delayedAdLoad);
		super.onPause();
	}

	/**
	 * Called a while after the screen comes to the front, so that the screen can load its ads
	 * again.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called once the toolbar's colours are known.
	 * @param backgroundColor the toolbar's background colour, or -1.
	 * @param textColor the colour of the toolbar's text, or -1 when the screen is to take it from
	 *                  its toolbar theme.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once the screen has inflated its own menu into it.
	 * @param commonItems whether the items that every screen shares are to be added; the app has
	 *                    none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean commonItems) {
		// Returns the platform's answer, which decides whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is handled here only when the screen is reachable; otherwise the platform handles
		// the item.
		if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
			Intent intent = new Intent(this, activity_000.class);
			// CLEAR_TOP ends the screens above an existing activity_000, and SINGLE_TOP hands that
			// instance the intent instead of making a new one. finish then closes this screen as
			// well.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}
}
