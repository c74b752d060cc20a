/*
 * Wraps a service in a Binder that holds only a weak reference to it.
 */
package com.mivorio.dev842139.app993124;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a service to the screens that bind to it. The reference is weak, so a bound screen does
 * not keep a destroyed service alive.
 */
class ServiceBinder<S> extends Binder {
	/**
	 * get() returns null once the service has been collected, so every reader must check for null.
	 */
	final WeakReference<S> reference;

	ServiceBinder(S service) {
		reference = new WeakReference<>(service);
	}
}
