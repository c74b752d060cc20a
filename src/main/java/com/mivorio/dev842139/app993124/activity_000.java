/*
 * Shows the titles array in a list and, when a row is tapped, starts the activity whose class name
 * sits at the same position in the classes array. Both arrays must therefore keep the same length
 * and order.
 */
package com.mivorio.dev842139.app993124;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: it lists the app's screens by their titles and opens the one tapped.
 */
public class activity_000 extends MivorioActivity implements AdapterView.OnItemClickListener {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);

		// Finding the list works only if super.onCreate has already called setContentView(), since
		// this class sets the layout nowhere else.
		ListView list = (ListView) findViewById(R.id.screens);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String className = getResources().getStringArray(R.array.activity_000_classes)[position];
		// The class is named in full within this app's package, and a name with no declared
		// activity makes startActivity throw.
		startActivity(new Intent().setClassName(this, className));
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}
}
