package com.belravo.trillian.android;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

/**
 * State for one message entry: type, fonts, measured sizes, upload progress and drawing modes.
 * Colors, paddings and the drawing scratch objects are static and shared by all entries.
 */
class MessageEntry extends MessageEntryAbstract {
	
	private static int sizeSenderAvatarDefault_ = -1;
	
	/**
	 * These colors are read from resources once, when the class loads. The application instance
	 * must already exist at that point, or class initialisation fails. A later theme or resource
	 * change does not refresh them.
	 */
	private static int BUBBLE_COLOR_RIGHT_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightBubbleBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_RIGHT_PENDING_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightPendingBubbleBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_RIGHT_PRESSED_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightPressedBubbleBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_LEFT_PRESSED_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_LEFT_BACK_TRILLIAN_BOT_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleTrillianBotBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_LEFT_PRESSED_BACK_TRILLIAN_BOT_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleTrillianBotBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_LEFT_RIGHT_BACK_URGENT_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightBubbleTrillianUrgentBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_LEFT_RIGHT_PRESSED_BACK_URGENT_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightPressedBubbleTrillianUrgentBack_Color_ThemeLight);
	
	/**
	 * The dark-theme set mirrors the light set above, entry for entry. Adding a bubble state means
	 * adding both.
	 */
	private static int BUBBLE_COLOR_RIGHT_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightBubbleBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_RIGHT_PENDING_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightPendingBubbleBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_RIGHT_PRESSED_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightPressedBubbleBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_LEFT_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_LEFT_PRESSED_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_LEFT_BACK_TRILLIAN_BOT_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleTrillianBotBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_LEFT_PRESSED_BACK_TRILLIAN_BOT_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleTrillianBotBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_LEFT_RIGHT_BACK_URGENT_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightBubbleTrillianUrgentBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_LEFT_RIGHT_PRESSED_BACK_URGENT_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightPressedBubbleTrillianUrgentBack_Color_ThemeBlack);
	
	/**
	 * The group-chat palette is twelve literal color ints rather than resources, so resource
	 * overlays do not affect it. Keep the numbering contiguous from 1.
	 */
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_1_THEME_LIGHT = -1971214;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_2_THEME_LIGHT = -1903903;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_3_THEME_LIGHT = -855583;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_4_THEME_LIGHT = -1969423;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_5_THEME_LIGHT = -925198;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_6_THEME_LIGHT = -1314079;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_7_THEME_LIGHT = -859678;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_8_THEME_LIGHT = -1973518;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_9_THEME_LIGHT = -859669;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_10_THEME_LIGHT = -857631;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_11_THEME_LIGHT = -1969431;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_12_THEME_LIGHT = -1449486;
	
	/**
	 * Mention backgrounds for the light theme: one shared value, then one per accent theme color.
	 * The accent entries use only two distinct values between them.
	 */
	private static final int MENTION_BACKGROUND_OTHER_LIGHT = -6381922;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_AMBER_LIGHT = -16744224;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_BLUE_GREY_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_BROWN_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_CERULEAN_BLUE_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_CYAN_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_DEEP_ORANGE_LIGHT = -16744224;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_DEEP_PURPLE_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_GREEN_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_GREY_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_INDIGO_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_LIGHT_BLUE_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_LIGHT_GREEN_LIGHT = -16744224;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_LIME_LIGHT = -16744224;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_ORANGE_LIGHT = -16744224;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_PINK_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_PURPLE_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_RED_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_TEAL_LIGHT = -689152;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_YELLOW_LIGHT = -16744224;
	
	/**
	 * Dark-theme counterpart of the mention table above, with one entry for each accent color
	 * listed there.
	 */
	private static final int MENTION_BACKGROUND_OTHER_DARK = -9079435;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_AMBER_DARK = -16748089;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_BLUE_GREY_DARK = -16748089;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_BROWN_DARK = -16748089;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_CERULEAN_BLUE_DARK = -1086464;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_CYAN_DARK = -1086464;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_DEEP_ORANGE_DARK = -16748089;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_DEEP_PURPLE_DARK = -1086464;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_GREEN_DARK = -1086464;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_GREY_DARK = -16748089;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_INDIGO_DARK = -1086464;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_LIGHT_BLUE_DARK = -1086464;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_LIGHT_GREEN_DARK = -1086464;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_LIME_DARK = -16748089;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_ORANGE_DARK = -16748089;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_PINK_DARK = -1086464;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_PURPLE_DARK = -1086464;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_RED_DARK = -1086464;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_TEAL_DARK = -1086464;
	private static final int MENTION_BACKGROUND_WE_FOR_ACCENT_THEME_COLOR_YELLOW_DARK = -16748089;
	
	/**
	 * These offsets are stored without dip conversion, unlike the paddings computed just below.
	 * They do not scale with screen density.
	 */
	public static int RIGHT_BUBBLE_DX = 6;
	private static int LEFT_BUBBLE_IMAGE_INTERNAL_LEFT_PADDING = 0;
	public static int LEFT_BUBBLE_DX = 10;
	public static int LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING = 0;
	/**
	 * Converted from dip once at class load. A density change after that is not reflected, and
	 * ResourcesStuff must be usable before this class is first touched.
	 */
	private static int AVATAR_BUBBLE_LEFT_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(6.0f);
	private static int SENDER_NAME_BOTTOM_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
	private static int SENDER_NAME_TOP_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(8.0f);
	public static int BUBBLE_ERROR_ICON_DX = 5;
	public static int BUBBLE_ERROR_ICON_WIDTH = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(24.0f);
	private static int MESSAGE_STATUS_TOP_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
	private static int MESSAGE_STATUS_BOTTOM_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
	private static FontPaint BUBBLE_ERROR_ICON_FONT = null;
	/**
	 * This path and these paints are single static objects used by every entry. Any setting left
	 * on them by one entry carries into the next entry's use unless it is set again.
	 */
	private static Path bubblePath_ = new Path();
	private static Paint bubblePaint_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private static Paint errorIconPaint_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	public static float BUBBLE_TRIANGLE_DW_SIZE = ResourcesStuff.GetInstance().ConvertDipToPixel(10.0f);
	public static float BUBBLE_TRIANGLE_DH_SIZE = ResourcesStuff.GetInstance().ConvertDipToPixel(7.0f);
	/**
	 * Static scratch bounds shared by all entries, like the path and paints above.
	 */
	private static Rect senderAvatarBounds_ = new Rect();
	/**
	 * This initial value must stay above the static block. Initialisers run in textual order, so
	 * the block overwrites 8.25 dip with 7 dip on O and later. Moving the block first would let
	 * 8.25 win everywhere.
	 */
	private static float BIG_EMOJI_DW_OFFSET = ResourcesStuff.GetInstance().ConvertDipToPixel(8.25f);
	
	// Big emoji glyphs need a smaller horizontal offset on Android O and later
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			BIG_EMOJI_DW_OFFSET = ResourcesStuff.GetInstance().ConvertDipToPixel(7f);
		}
	}
	
	/**
	 * Message kind codes. 0 to 11 are contiguous, while the informational and standalone kinds sit
	 * apart at 100, 150 and 200. New codes must not collide with either range.
	 */
	public static final int INCOMING_MESSAGE = 0;
	public static final int OUTGOING_MESSAGE = 1;
	public static final int INCOMING_HISTORY_MESSAGE = 2;
	public static final int OUTGOING_HISTORY_MESSAGE = 3;
	public static final int INCOMING_GROUP_MESSAGE = 4;
	public static final int OUTGOING_GROUP_MESSAGE = 5;
	public static final int INCOMING_GROUP_HISTORY_MESSAGE = 6;
	public static final int OUTGOING_GROUP_HISTORY_MESSAGE = 7;
	public static final int PENDING_OUTGOING_MESSAGE = 8;
	public static final int SENT_OUTGOING_MESSAGE = 9;
	public static final int TYPING_MESSAGE = 10;
	public static final int FIRST_UNREAD_MESSAGE_BUBBLE = 11;
	
	public static final int INFORMATIONAL_MESSAGE = 100;
	public static final int INFORMATIONAL_HISTORY_MESSAGE = 150;
	public static final int STANDALONE_MESSAGE = 200;
	
	/**
	 * Only a default flag value is defined here.
	 */
	public static final int FLAGS_DEFAULT = 0;
	
	/**
	 * Style codes. STYLE_DEFAULT is 0, so a style_ left at its field default already means the
	 * default style.
	 */
	public static final int STYLE_DEFAULT = 0;
	public static final int STYLE_NO_SENDER_INFO = 1;
	
	private int style_;
	private int flags_;
	/**
	 * typeOriginal_ is a second field next to type_, so the two can hold different kinds.
	 */
	private int type_;
	private int typeOriginal_;
	private long peerackedtimestamp_;
	private MessageWindows.MessageWindow.Nickname nickname_;
	private int sizeSenderAvatar_;
	
	private boolean hadUnreadStateInitially_;
	private int colorSentDeliveredOutgoingStateColor_;
	
	private String uploadUrl_;
	private long uploadProgressBytes_;
	private long uploadProgressTotalBytes_;
	private boolean uploadPaused_;
	private boolean sendingCancelled_;
	private boolean showProgressForAutoDownloadedImage_;
	private int bubbleBackgroundColor_;
	private int bubbleUploadProgressBackgroundColor_;
	private boolean hasUrgentFlag_;
	private boolean hasUnread_;
	private boolean hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
	private boolean showMessageStatusIcon_;
	private boolean showMessageBottomLabel_;
	private boolean useSpecialBigEmojiMode_;
	private boolean useBackgroundForMention_;
	
	private byte[] msgData_;
	/**
	 * Kept as a separate field from msgData_, so it need not equal the array length.
	 */
	private int msgDataLen_;
	
	private String senderName_;
	private FontPaint fontSenderName_;
	private FontPaint fontSenderBOT_;
	private FontPaint fontMentionItems_;
	private FontPaint fontBigEmoji_;
	private FontPaint fontSenderBOTName_;
	private FontPaint fontSenderURGENTLabel_;
	private FontPaint fontReadTimestamp_;
	private FontPaint fontReadTimestampBold_;
	private FontPaint fontButton_;
	private FontPaint fontMediaObjectFileName_;
	private FontPaint fontMediaObjectFileSize_;
	private FontPaint fontReactionCount_;
	private FontPaint fontSenderTimestamp_;
	private FontPaint fontSenderTimestampBold_;
	
	private FontPaint defaultFont_;
	private FontPaint defaultFontUrlLinks_;
	
	private int width_;
	private int maxLineWidth_;
	private int maxLineWidthOrig_;
	private int bWidthOrig_;
	private int bHeightOrig_;
	private int bWidthMaxInGroup_;
	/**
	 * Per-entry values despite the constant-style names. Each instance can hold different bubble
	 * offsets.
	 */
	private int BUBBLE_TOP_DY;
	private int BUBBLE_BOTTOM_DY;
	
	private String remoteContactName_;
	private MessageContainer messageContainer_;
	private MessageContainer messageContainerSenderName_;
	private MessageContainer messageContainerMessageStatus_;
	private MessageHtmlParser messageHtmlParser_;
	/**
	 * Per-entry scratch objects. The two below start as null and hold nothing until assigned.
	 * sbTmp_ is created once per entry so it can be reused.
	 */
	private RectF previouslyUsed_bubbleRectWithoutArrow_;
	private Rect rectTmp1;
	private RectF rectFTmp1_;
	private StringBuilder sbTmp_ = new StringBuilder();

	ContactListTreeHelper.AvatarDrawable avatarTypingBubbleDrawable_;
	ContactListTreeHelper.UrgentIconDrawable urgentIconDrawable_;

	private boolean cacheImages_;
	
	private Reactions reactions_;
	private boolean isTextAlertForAddedReaction_;
	
	/**
	 * Drawing-mode settings come in pairs: each apply flag has the alpha that sits directly after
	 * it. Change them together.
	 */
	boolean drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_;
	int drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_;
	boolean drawingMode_ApplyAlphaToSenderName__apply_;
	int drawingMode_ApplyAlphaToSenderName__alpha_;
	boolean drawingMode_ApplyAlphaToBottomStatus__apply_;
	int drawingMode_ApplyAlphaToBottomStatus__alpha_;
	boolean drawingMode_ApplyAlphaToReactions__apply_;
	int drawingMode_ApplyAlphaToReactions__alpha_;
	boolean drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_;
	int drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__alpha_;
	boolean skipDrawing_;
	
	private MessageEntryAbstract.EventListener eventListener_;
	private MessageWindows.MessageWindow wnd_;
	/**
	 * Links to other entries. Entries can refer to one another through these fields, including
	 * neighbours within a group.
	 */
	private MessageEntry startBlock_;
	private MessageEntry meSharedToPostAllEventListenerActions_ = null;
	
	private MessageEntry nextEntryInGroup_;
	private MessageEntry prevEntryInGroup_;
	
	private MessageEntry inReplyToStuffOutgoingEchoedEntry_;
	private long inReplyToStuffTimestamp_;
	
	private boolean isPushedDownState_;

}
