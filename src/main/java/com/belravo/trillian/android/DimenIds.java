package com.belravo.trillian.android;

/** Named resource ids, read from R. */
public final class DimenIds {
	public static int avatarSpacing = R.dimen.welcome_avatar_spacing;
	public static int avatarSize = R.dimen.welcome_avatar_size;
	public static int avatarStripHeight = R.dimen.welcome_avatar_strip_height;
	public static int inputFieldTopMargin = R.dimen.input_field_top_margin;
	public static int statusTextSize = R.dimen.status_text_size;
	public static int statusIconSize = R.dimen.status_icon_size;
	public static int keypadButtonSize = R.dimen.keypad_button_size;
	public static int keypadButtonTextSize = R.dimen.keypad_button_text_size;
	// Message bubbles (ChatMessageItem).
	public static int bubblePaddingTop = R.dimen.MessageWindowScreen_MessagesView_Top_Bubble_Dy;
	public static int bubblePaddingBottom = R.dimen.MessageWindowScreen_MessagesView_Bottom_Bubble_Dy;
	public static int bubblePaddingTail = R.dimen.MessageWindowScreen_MessagesView_Left_Bubble_Dx;
	public static int bubblePaddingSide = R.dimen.MessageWindowScreen_MessagesView_Right_Bubble_Dx;
	public static int emojiTextSize = R.dimen.MessageWindowScreen_NewMessage_Font_BigEmoji_Size;
	public static int alertIconTextSizeDark = R.dimen.message_list_alert_icon_text_size_dark;
	public static int alertIconTextSizeLight = R.dimen.message_list_alert_icon_text_size_light;
	public static int baseMargin = R.dimen.message_list_base_margin;
	public static int bodyStyleTextSizeDark = R.dimen.message_list_body_style_text_size_dark;
	public static int bodyStyleTextSizeLight = R.dimen.message_list_body_style_text_size_light;
	public static int dateStyleTextSizeDark = R.dimen.message_list_date_style_text_size_dark;
	public static int dateStyleTextSizeLight = R.dimen.message_list_date_style_text_size_light;
	public static int defaultIconTextSize = R.dimen.message_list_default_icon_text_size;
	public static int defaultPadding = R.dimen.message_list_default_padding;
	public static int defaultSpacing = R.dimen.message_list_default_spacing;
	public static int deliveredBackgroundTextSizeDark = R.dimen.message_list_delivered_background_text_size_dark;
	public static int deliveredBackgroundTextSizeLight = R.dimen.message_list_delivered_background_text_size_light;
	public static int dividerPaintTextSizeDark = R.dimen.message_list_divider_paint_text_size_dark;
	public static int dividerPaintTextSizeLight = R.dimen.message_list_divider_paint_text_size_light;
	public static int dividerSkinTextSizeDark = R.dimen.message_list_divider_skin_text_size_dark;
	public static int dividerSkinTextSizeLight = R.dimen.message_list_divider_skin_text_size_light;
	public static int errorPaintTextSizeDark = R.dimen.message_list_error_paint_text_size_dark;
	public static int errorPaintTextSizeLight = R.dimen.message_list_error_paint_text_size_light;
	public static int fallbackAltIconTextSizeDark = R.dimen.message_list_fallback_alt_icon_text_size_dark;
	public static int fallbackAltIconTextSizeLight = R.dimen.message_list_fallback_alt_icon_text_size_light;
	public static int fallbackIconTextSizeDark = R.dimen.message_list_fallback_icon_text_size_dark;
	public static int fallbackIconTextSizeLight = R.dimen.message_list_fallback_icon_text_size_light;
	public static int fontNormalTextSizeDark = R.dimen.message_list_font_normal_text_size_dark;
	public static int fontNormalTextSizeLight = R.dimen.message_list_font_normal_text_size_light;
	public static int groupBackgroundTextSizeDark = R.dimen.message_list_group_background_text_size_dark;
	public static int groupBackgroundTextSizeLight = R.dimen.message_list_group_background_text_size_light;
	public static int headerBackgroundTextSizeDark = R.dimen.message_list_header_background_text_size_dark;
	public static int headerBackgroundTextSizeLight = R.dimen.message_list_header_background_text_size_light;
	public static int incomingBackgroundTextSizeDark = R.dimen.message_list_incoming_background_text_size_dark;
	public static int incomingBackgroundTextSizeLight = R.dimen.message_list_incoming_background_text_size_light;
	public static int incomingPaintTextSizeLight = R.dimen.message_list_incoming_paint_text_size_light;
	public static int namePaintTextSizeDark = R.dimen.message_list_name_paint_text_size_dark;
	public static int namePaintTextSizeLight = R.dimen.message_list_name_paint_text_size_light;
	public static int smallSpacing = R.dimen.message_list_small_spacing;
	public static int subjectPaintTextSizeDark = R.dimen.message_list_subject_paint_text_size_dark;
	public static int subjectPaintTextSizeLight = R.dimen.message_list_subject_paint_text_size_light;
	public static int warningPaintTextSizeDark = R.dimen.message_list_warning_paint_text_size_dark;
	public static int warningPaintTextSizeLight = R.dimen.message_list_warning_paint_text_size_light;
}
