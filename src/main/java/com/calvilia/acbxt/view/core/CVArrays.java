package com.calvilia.acbxt.view.core;

import java.util.Arrays;

/**
 * Array helpers for the views.
 */
public class CVArrays {
	/**
	 * The elements of original from start (inclusive) to end (exclusive), as Arrays.copyOfRange.
	 */
	public static <T> T[] copyOfRange(T[] original, int start, int end) {
		return Arrays.copyOfRange(original, start, end);
	}
}
