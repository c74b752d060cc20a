/*
 * Creates the player and download-cache services once per instance and registers their binders
 * with Robolectric. A screen that binds then gets these same instances. run() passes the commands
 * the app starts to the two services. Create the host before any screen binds, call run() after
 * each step that starts services, and call stop() at the end so the cache service's static
 * cacheMaps does not carry into the next test.
 */
package com.mivorio.dev842139.app993124;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the system's side of the services that the screens use: the player and the
 * download cache run, a screen that binds to them gets them, and what the app starts is run.
 */
final class ServiceHost {
	/**
	 * A bind finds its binder only when its intent matches a registered one, so the player is
	 * registered under both the START and the PLAY action built from this prefix.
	 */
	private static final String ACTION = "com.mivorio.dev842139.app993124.audio.action.";

	private final ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
	private final ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
	final AudioService audio = audioController.get();
	final AudioCacheService cache = cacheController.get();

	ServiceHost() {
		Context context = RuntimeEnvironment.getApplication();
		// The device has its shared storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		for (String action : new String[] {"START", "PLAY"}) {
			application.setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION + action, null, context, AudioService.class),
					new ComponentName(context, AudioService.class), audio.onBind(null));
		}
		application.setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioCacheService.class),
				new ComponentName(context, AudioCacheService.class), cache.onBind(null));
	}

	/**
	 * Runs what the app has started until nothing is left: the intent services' work, and the
	 * commands to the player and the download cache.
	 */
	void run() throws ClassNotFoundException {
		// Handling a command can start more services, so this repeats until a round finds no
		// started intents.
		for (List<Intent> commands = StartedServices.run(); !commands.isEmpty(); commands = StartedServices.run()) {
			for (Intent command : commands) {
				// Robolectric counts a bind as a start too; a bind carries no command.
				if (command.getAction() == null) {
					continue;
				}
				// Each command is handed over with flags 0 and start id 1; an intent for any other
				// component is dropped.
				if (AudioService.class.getName().equals(command.getComponent().getClassName())) {
					audio.onStartCommand(command, 0, 1);
				} else if (AudioCacheService.class.getName().equals(command.getComponent().getClassName())) {
					cache.onStartCommand(command, 0, 1);
				}
			}
		}
	}

	/**
	 * Ends the services, and with them what the app's process holds.
	 */
	void stop() throws ReflectiveOperationException {
		audioController.destroy();
		cacheController.destroy();
		// cacheMaps is static, so it outlives the destroyed service; setting it to null through
		// reflection gives the next test a fresh start.
		Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
		cacheMaps.setAccessible(true);
		cacheMaps.set(null, null);
	}
}
