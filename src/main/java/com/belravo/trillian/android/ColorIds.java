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
	public static int alertIconColorDark = R.color.message_list_alert_icon_color_dark;
	public static int alertIconColorLight = R.color.message_list_alert_icon_color_light;
	public static int alertIconShadowColorDark = R.color.message_list_alert_icon_shadow_color_dark;
	public static int alertIconShadowColorLight = R.color.message_list_alert_icon_shadow_color_light;
	public static int bodyStyleColorDark = R.color.message_list_body_style_color_dark;
	public static int bodyStyleColorLight = R.color.message_list_body_style_color_light;
	public static int bodyStyleShadowColorDark = R.color.message_list_body_style_shadow_color_dark;
	public static int bodyStyleShadowColorLight = R.color.message_list_body_style_shadow_color_light;
	public static int bubbleWidthColor = R.color.message_list_bubble_width_color;
	public static int dateStyleColorDark = R.color.message_list_date_style_color_dark;
	public static int dateStyleColorLight = R.color.message_list_date_style_color_light;
	public static int dateStyleShadowColorDark = R.color.message_list_date_style_shadow_color_dark;
	public static int dateStyleShadowColorLight = R.color.message_list_date_style_shadow_color_light;
	public static int defaultIconColor = R.color.message_list_default_icon_color;
	public static int deliveredBackgroundColorDark = R.color.message_list_delivered_background_color_dark;
	public static int deliveredBackgroundColorLight = R.color.message_list_delivered_background_color_light;
	public static int deliveredBackgroundShadowColorDark = R.color.message_list_delivered_background_shadow_color_dark;
	public static int deliveredBackgroundShadowColorLight = R.color.message_list_delivered_background_shadow_color_light;
	public static int dividerPaintColorDark = R.color.message_list_divider_paint_color_dark;
	public static int dividerPaintColorLight = R.color.message_list_divider_paint_color_light;
	public static int dividerPaintShadowColorDark = R.color.message_list_divider_paint_shadow_color_dark;
	public static int dividerPaintShadowColorLight = R.color.message_list_divider_paint_shadow_color_light;
	public static int dividerSkinColorDark = R.color.message_list_divider_skin_color_dark;
	public static int dividerSkinColorLight = R.color.message_list_divider_skin_color_light;
	public static int dividerSkinShadowColorDark = R.color.message_list_divider_skin_shadow_color_dark;
	public static int dividerSkinShadowColorLight = R.color.message_list_divider_skin_shadow_color_light;
	public static int errorPaintColorDark = R.color.message_list_error_paint_color_dark;
	public static int errorPaintColorLight = R.color.message_list_error_paint_color_light;
	public static int errorPaintShadowColorDark = R.color.message_list_error_paint_shadow_color_dark;
	public static int errorPaintShadowColorLight = R.color.message_list_error_paint_shadow_color_light;
	public static int fallbackAltIconColorDark = R.color.message_list_fallback_alt_icon_color_dark;
	public static int fallbackAltIconColorLight = R.color.message_list_fallback_alt_icon_color_light;
	public static int fallbackAltIconShadowColorDark = R.color.message_list_fallback_alt_icon_shadow_color_dark;
	public static int fallbackAltIconShadowColorLight = R.color.message_list_fallback_alt_icon_shadow_color_light;
	public static int fallbackIconColorDark = R.color.message_list_fallback_icon_color_dark;
	public static int fallbackIconColorLight = R.color.message_list_fallback_icon_color_light;
	public static int fallbackIconShadowColorDark = R.color.message_list_fallback_icon_shadow_color_dark;
	public static int fallbackIconShadowColorLight = R.color.message_list_fallback_icon_shadow_color_light;
	public static int fontNormalColorDark = R.color.message_list_font_normal_color_dark;
	public static int fontNormalColorLight = R.color.message_list_font_normal_color_light;
	public static int fontNormalShadowColorDark = R.color.message_list_font_normal_shadow_color_dark;
	public static int fontNormalShadowColorLight = R.color.message_list_font_normal_shadow_color_light;
	public static int groupBackgroundColorDark = R.color.message_list_group_background_color_dark;
	public static int groupBackgroundColorLight = R.color.message_list_group_background_color_light;
	public static int groupBackgroundShadowColorDark = R.color.message_list_group_background_shadow_color_dark;
	public static int groupBackgroundShadowColorLight = R.color.message_list_group_background_shadow_color_light;
	public static int headerBackgroundColorDark = R.color.message_list_header_background_color_dark;
	public static int headerBackgroundColorLight = R.color.message_list_header_background_color_light;
	public static int headerBackgroundShadowColorDark = R.color.message_list_header_background_shadow_color_dark;
	public static int headerBackgroundShadowColorLight = R.color.message_list_header_background_shadow_color_light;
	public static int incomingBackgroundColorDark = R.color.message_list_incoming_background_color_dark;
	public static int incomingBackgroundColorLight = R.color.message_list_incoming_background_color_light;
	public static int incomingBackgroundShadowColorDark = R.color.message_list_incoming_background_shadow_color_dark;
	public static int incomingBackgroundShadowColorLight = R.color.message_list_incoming_background_shadow_color_light;
	public static int incomingPaintColorLight = R.color.message_list_incoming_paint_color_light;
	public static int incomingPaintShadowColorLight = R.color.message_list_incoming_paint_shadow_color_light;
	public static int namePaintColorDark = R.color.message_list_name_paint_color_dark;
	public static int namePaintColorLight = R.color.message_list_name_paint_color_light;
	public static int namePaintShadowColorDark = R.color.message_list_name_paint_shadow_color_dark;
	public static int namePaintShadowColorLight = R.color.message_list_name_paint_shadow_color_light;
	public static int subjectPaintColorDark = R.color.message_list_subject_paint_color_dark;
	public static int subjectPaintColorLight = R.color.message_list_subject_paint_color_light;
	public static int subjectPaintShadowColorDark = R.color.message_list_subject_paint_shadow_color_dark;
	public static int subjectPaintShadowColorLight = R.color.message_list_subject_paint_shadow_color_light;
	public static int warningPaintColorDark = R.color.message_list_warning_paint_color_dark;
	public static int warningPaintColorLight = R.color.message_list_warning_paint_color_light;
	public static int warningPaintShadowColorDark = R.color.message_list_warning_paint_shadow_color_dark;
	public static int warningPaintShadowColorLight = R.color.message_list_warning_paint_shadow_color_light;
}
