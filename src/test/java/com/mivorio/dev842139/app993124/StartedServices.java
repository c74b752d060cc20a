/*
 * Empties Robolectric's queue of started services, one round at a time, and runs each intent
 * service's work on the calling thread. Cancel intents go to their service first. The intents for
 * other services are collected for the caller, which is ServiceHost.run.
 */
package com.mivorio.dev842139.app993124;

import android.app.IntentService;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the system's start of services: runs the work that the app has handed to its
 * intent services, until none is left, and gives back the other started services' intents.
 */
final class StartedServices {
	private StartedServices() {
	}

	/**
	 * Idles the main looper before reading the queue, so work that was posted there can start
	 * services first.
	 */
	static List<Intent> run() throws ClassNotFoundException {
		List<Intent> others = new ArrayList<>();
		ShadowLooper.idleMainLooper();
		List<Intent> pending = new ArrayList<>();
		for (Intent intent = next(); intent != null; intent = next()) {
			pending.add(intent);
		}
		// The system hands a cancel to its service at once, while earlier work may still wait.
		for (Intent intent : pending) {
			if ((intent.getAction() != null) && intent.getAction().endsWith(".action.CANCEL")) {
				Class<?> service = Class.forName(intent.getComponent().getClassName());
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().get().onStartCommand(intent, 0, 1);
			}
		}
		for (Intent intent : pending) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(service)) {
				Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
			} else {
				others.add(intent);
			}
			// Idles after each intent, so posted work and broadcasts are done before the next
			// intent is handled.
			ShadowLooper.idleMainLooper();
		}
		if (!pending.isEmpty()) {
			// Handled work may have started further services, so this recurses until a round finds
			// none; an empty round returns an empty list.
			others.addAll(run());
		}
		return others;
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}
}
