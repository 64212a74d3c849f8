package com.belravo.trillian.android;

/** ThemeResources2 under the name the contact tree uses. */
public final class UiResources extends ThemeResources2 {
	private UiResources() {
	}
}
