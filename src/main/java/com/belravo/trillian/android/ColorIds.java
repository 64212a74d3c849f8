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
	// Message bubbles (ChatMessageItem): the colours MessageEntry reads for the same bubble states.
	public static int messageText = R.color.MessageWindowScreen_MessagesView_Color_RightBubbleBack_Color_ThemeLight;
	public static int privateMessageText = R.color.MessageWindowScreen_MessagesView_Color_RightPendingBubbleBack_Color_ThemeLight;
	public static int markedMessageText = R.color.MessageWindowScreen_MessagesView_Color_RightPressedBubbleBack_Color_ThemeLight;
	public static int messageBackground = R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeLight;
	public static int messageBorder = R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleBack_Color_ThemeLight;
	public static int privateMessageBackground = R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleTrillianBotBack_Color_ThemeLight;
	public static int privateMessageBorder = R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleTrillianBotBack_Color_ThemeLight;
	public static int markedMessageBackground = R.color.MessageWindowScreen_MessagesView_Color_LeftRightBubbleTrillianUrgentBack_Color_ThemeLight;
	public static int markedMessageBorder = R.color.MessageWindowScreen_MessagesView_Color_LeftRightPressedBubbleTrillianUrgentBack_Color_ThemeLight;
	public static int messageTextDark = R.color.MessageWindowScreen_MessagesView_Color_RightBubbleBack_Color_ThemeBlack;
	public static int privateMessageTextDark = R.color.MessageWindowScreen_MessagesView_Color_RightPendingBubbleBack_Color_ThemeBlack;
	public static int markedMessageTextDark = R.color.MessageWindowScreen_MessagesView_Color_RightPressedBubbleBack_Color_ThemeBlack;
	public static int messageBackgroundDark = R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeBlack;
	public static int messageBorderDark = R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleBack_Color_ThemeBlack;
	public static int privateMessageBackgroundDark = R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleTrillianBotBack_Color_ThemeBlack;
	public static int privateMessageBorderDark = R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleTrillianBotBack_Color_ThemeBlack;
	public static int markedMessageBackgroundDark = R.color.MessageWindowScreen_MessagesView_Color_LeftRightBubbleTrillianUrgentBack_Color_ThemeBlack;
	public static int markedMessageBorderDark = R.color.MessageWindowScreen_MessagesView_Color_LeftRightPressedBubbleTrillianUrgentBack_Color_ThemeBlack;
}
