/*
 * Hands out pending-intent request codes from one shared counter, and incrementAndGet gives
 * concurrent callers distinct codes.
 */
package com.mivorio.dev842139.app993124;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, each one new, so that no pending intent takes the place of
 * another.
 */
final class RequestCodes {
	/**
	 * Starts from the time, so that codes stay new after the app starts again.
	 */
	private static final AtomicInteger lastCode = new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

	private RequestCodes() {
	}

	static int next() {
		// The start is at most 2^30 − 1, so over a billion increments pass before the value wraps
		// to negative.
		return lastCode.incrementAndGet();
	}
}
