package com.belravo.trillian.android;

/**
 * Named boolean resource ids.
 */
public class BoolRes {
	public static int allowRotation = R.bool.allow_rotation;
	public static int tabsOnTop = R.bool.tabs_on_top;
}
