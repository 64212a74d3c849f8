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
}
