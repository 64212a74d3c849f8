/*
 * Converts density-independent pixels to pixels through the shared ThemeResources2 instance.
 */
package com.belravo.trillian.android;

/** Density conversion through ThemeResources2. */
public final class ScreenUtils {
	private ScreenUtils() {
	}

	public static float dpToPx(float dp) {
		return ThemeResources2.getInstance().dpToPx(dp);
	}
}
