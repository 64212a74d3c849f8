package com.belravo.trillian.android;

/**
 * Named colour resource ids read through ThemeResources2.getColor2.
 */
public class ColorIds {
	public static int COLOR_SELECTED = R.color.md_grey_500;
	public static int COLOR_DARK_LINK = R.color.md_grey_800;
	public static int COLOR_LIGHT_LINK = R.color.md_grey_200;
	public static int COLOR_NINEPATCH_DARK = R.color.Global__HoloThemeMainBlueColor_ThemeBlack;
	public static int COLOR_NINEPATCH_LIGHT = R.color.Global__HoloThemeMainBlueColor_ThemeLight;
}
