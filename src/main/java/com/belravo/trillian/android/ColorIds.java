package com.belravo.trillian.android;

/**
 * Named colour resource ids read through ThemeResources2.getColor2.
 */
public class ColorIds {
/** Named resource ids, read from R. */
public final class ColorIds {
    public static int menuIconTint = R.color.menu_icon_tint;
	public static int COLOR_SELECTED = R.color.md_grey_500;
	public static int COLOR_DARK_LINK = R.color.md_grey_800;
	public static int COLOR_LIGHT_LINK = R.color.md_grey_200;
	public static int COLOR_NINEPATCH_DARK = R.color.Global__HoloThemeMainBlueColor_ThemeBlack;
	public static int COLOR_NINEPATCH_LIGHT = R.color.Global__HoloThemeMainBlueColor_ThemeLight;
	public static int menuIconTint = R.color.menu_icon_tint;
}
