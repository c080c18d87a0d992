/*
 * Process-wide counter that yields 1, 2, 3 and so on; after Integer.MAX_VALUE it wraps to negative
 * values.
 */
package com.gateway.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class SeqUtils {
	private static final AtomicInteger seq = new AtomicInteger();

	public static int getSeq() {
		return seq.incrementAndGet();
	}
}
