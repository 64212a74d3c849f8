package com.belravo.trillian.android;

import android.graphics.drawable.Drawable;

/** ThemeResources2 under the name the call screen uses, with its short getters. */
public final class ResourceProvider extends ThemeResources2 {
	private static ResourceProvider provider;

	private ResourceProvider() {
	}

	public static synchronized ResourceProvider getInstance() {
		if (provider == null) {
			provider = new ResourceProvider();
		}
		return provider;
	}

	public String getString(int id) {
		return getString2(id);
	}

	public Drawable getDrawable(int id) {
		return getDrawable2(id);
	}
}
