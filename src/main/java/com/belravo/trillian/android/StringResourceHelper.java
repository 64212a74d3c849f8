package com.belravo.trillian.android;

/** A string resource by id, through ThemeResources2. */
public final class StringResourceHelper {
	private StringResourceHelper() {
	}

	public static String getString(int id) {
		return ThemeResources2.getInstance().getString2(id);
	}

	public static String get(int id) {
		return ThemeResources2.getInstance().getString2(id);
	}
}
