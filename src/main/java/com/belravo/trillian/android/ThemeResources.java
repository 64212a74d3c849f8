/*
 * Holds one static, reassignable theme resource id for other code.
 */
package com.belravo.trillian.android;

public abstract class ThemeResources {
	public static int themeResId = 2131755008;
}
