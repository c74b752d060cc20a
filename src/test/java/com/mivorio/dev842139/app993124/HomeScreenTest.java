/*
 * Robolectric checks of screen navigation. The first test confirms the home activity lists one
 * entry per class in activity_000_classes, titled by that class's string resource, and that
 * tapping an entry starts that class. The second confirms that Up on one screen starts the home
 * activity and finishes the screen.
 */
package com.mivorio.dev842139.app993124;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	@Test
	public void listsEveryScreenByTitleAndOpensTheTappedOne() {
		activity_000 home = Robolectric.buildActivity(activity_000.class).setup().get();
		ListView list = home.findViewById(R.id.screens);
		String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
		assertEquals(classes.length, list.getAdapter().getCount());

		for (int i = 0; i < classes.length; i++) {
			// Keeps the text after the last dot, so "x.y.Name" gives "Name", whose title resource
			// is "Name_activity_title".
			String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
			String title = home.getString(home.getResources().getIdentifier(name + "_activity_title", "string", home.getPackageName()));
			assertEquals(title, list.getAdapter().getItem(i));
			// Each click's started activity is taken off the queue by getNextStartedActivity, so
			// the next pass checks only its own click.
			shadowOf(list).performItemClick(i);
			assertEquals(classes[i], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void upLeadsFromAScreenBackToHome() {
		Website750143 screen = Robolectric.buildActivity(Website750143.class).setup().get();
		// A menu item with android.R.id.home stands for the Up button in the action bar.
		MenuItem up = new RoboMenuItem(android.R.id.home);
		assertTrue(screen.onOptionsItemSelected(up));
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(activity_000.class.getName(), home.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
