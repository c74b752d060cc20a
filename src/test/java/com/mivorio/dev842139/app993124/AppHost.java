/*
 * Resolves the screen name to an Activity class in this package and builds it through setup, with
 * the local server and service host in place. It then walks the decor view with print and draws it
 * into a bitmap of the same size.
 */
package com.mivorio.dev842139.app993124;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: opens the home screen, or the screen named by
 * -Dscreen, prints what it shows and saves a screenshot under target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "activity_000");
		// forName throws when the class does not exist, and asSubclass throws ClassCastException
		// when it is not an Activity.
		Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
		// The app's remote servers are stood in for by a local one, and the system's services by
		// the host's.
		LocalWebServer server = new LocalWebServer();
		ServiceHost services = new ServiceHost();
		Activity activity = Robolectric.buildActivity(screenClass).setup().get();
		services.run();

		System.out.println("== " + screen + ": " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root);

		// The class runs in Robolectric's native graphics mode, so drawing yields real pixels. A
		// window with zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so each run overwrites the previous
		// screenshot of the same screen.
		File file = new File("target/screenshots/" + screen + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
		services.stop();
		server.close();
	}

	private static void print(View view) {
		// A view that is gone or invisible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) {
				System.out.println(text);
			}
		} else if (view instanceof ListView) {
			// The whole list, also the rows scrolled out of sight.
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.println(list.getAdapter().getItem(i));
			}
			// Returning here keeps the row views, which are children of the list, from being
			// printed a second time.
			return;
		} else if (view instanceof WebView) {
			System.out.println("[page] " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
