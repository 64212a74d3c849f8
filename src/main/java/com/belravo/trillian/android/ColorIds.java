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
	public static int detailText = R.color.contacts_detail_text;
	public static int nameDark = R.color.contacts_name_dark;
	public static int nameLight = R.color.contacts_name_light;
	public static int primaryText = R.color.contacts_primary_text;
	public static int secondaryText = R.color.contacts_secondary_text;
	public static int separatorDark = R.color.contacts_separator_dark;
}
