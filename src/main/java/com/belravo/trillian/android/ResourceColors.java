package com.belravo.trillian.android;

/** A colour resource's value, from the application's resources. */
public final class ResourceColors {
	private ResourceColors() {
	}

	public static int get(int colorResId) {
		return TrillianApplication.getAppContext().getColor(colorResId);
	}
}
