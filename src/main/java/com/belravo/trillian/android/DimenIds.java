package com.belravo.trillian.android;

/** Named resource ids, read from R. */
public final class DimenIds {
    public static int avatarSpacing = R.dimen.welcome_avatar_spacing;
    public static int avatarSize = R.dimen.welcome_avatar_size;
    public static int avatarStripHeight = R.dimen.welcome_avatar_strip_height;
    public static int inputFieldTopMargin = R.dimen.input_field_top_margin;
	public static int keypadButtonSize = R.dimen.keypad_button_size;
	public static int keypadButtonTextSize = R.dimen.keypad_button_text_size;
	// Message bubbles (ChatMessageItem).
	public static int bubblePaddingTop = R.dimen.MessageWindowScreen_MessagesView_Top_Bubble_Dy;
	public static int bubblePaddingBottom = R.dimen.MessageWindowScreen_MessagesView_Bottom_Bubble_Dy;
	public static int bubblePaddingTail = R.dimen.MessageWindowScreen_MessagesView_Left_Bubble_Dx;
	public static int bubblePaddingSide = R.dimen.MessageWindowScreen_MessagesView_Right_Bubble_Dx;
	public static int emojiTextSize = R.dimen.MessageWindowScreen_NewMessage_Font_BigEmoji_Size;
}
