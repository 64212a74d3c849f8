/*
 * Models one chat message row: it parses message bytes into a MessageContainer, measures them, and
 * paints the bubble, avatar, name row, receipt icon, status label, error badge and emoji reactions
 * onto a Canvas. Entries chain into groups through startBlock_, prevEntryInGroup_ and
 * nextEntryInGroup_. JoinMessage stacks each follower below its predecessor; the group's start
 * entry shows the name row and the last entry shows the avatar. Content is parsed only once a
 * default font exists, and the font or width setters re-measure bWidth_ and bHeight_. Draw and
 * DrawReactions also act as measuring passes when given a null canvas. AppendDataToXML and
 * InitializeWithData share one versioned field order.
 */
package com.belravo.trillian.android;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.graphics.Canvas;
import android.util.TypedValue;
import androidx.core.graphics.ColorUtils;
import java.util.Vector;
import android.content.res.Resources;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.HashMap;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import java.util.Calendar;

/**
 * Holds per-entry layout state on top of MessageEntryAbstract, whose y_, bWidth_, bHeight_,
 * timestamp and related fields are read and written here. The static colours, paints and paddings
 * are shared by every instance.
 */
class MessageEntry extends MessageEntryAbstract {
	
	/**
	 * Avatar size shared by all entries, where -1 means unset. When it is positive, Draw
	 * overwrites this entry's sizeSenderAvatar_ and its start block's with it, and
	 * GetArrowBottomOffset derives the arrow's distance from the bubble bottom from it.
	 */
	private static int sizeSenderAvatarDefault_ = -1;
	
	/**
	 * Bubble colours are read once from application resources when the class loads, one set for
	 * the light theme and one for the dark theme. SetBubbleImage and GetLeftBubbleBackgroundColor
	 * choose between the sets by ResourcesStuff.IsThemeBlack.
	 */
	private static int BUBBLE_COLOR_RIGHT_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightBubbleBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_RIGHT_PENDING_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightPendingBubbleBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_RIGHT_PRESSED_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightPressedBubbleBack_Color_ThemeLight);	
	
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_LEFT_PRESSED_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleBack_Color_ThemeLight);
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_BACK_TRILLIAN_BOT_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleTrillianBotBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_LEFT_PRESSED_BACK_TRILLIAN_BOT_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleTrillianBotBack_Color_ThemeLight);
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_RIGHT_BACK_URGENT_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightBubbleTrillianUrgentBack_Color_ThemeLight);
	private static int BUBBLE_COLOR_LEFT_RIGHT_PRESSED_BACK_URGENT_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightPressedBubbleTrillianUrgentBack_Color_ThemeLight);
	
	private static int BUBBLE_COLOR_RIGHT_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightBubbleBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_RIGHT_PENDING_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightPendingBubbleBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_RIGHT_PRESSED_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_RightPressedBubbleBack_Color_ThemeBlack);
	
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_LEFT_PRESSED_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleBack_Color_ThemeBlack);
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_BACK_TRILLIAN_BOT_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleTrillianBotBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_LEFT_PRESSED_BACK_TRILLIAN_BOT_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftPressedBubbleTrillianBotBack_Color_ThemeBlack);
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_RIGHT_BACK_URGENT_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightBubbleTrillianUrgentBack_Color_ThemeBlack);
	private static int BUBBLE_COLOR_LEFT_RIGHT_PRESSED_BACK_URGENT_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightPressedBubbleTrillianUrgentBack_Color_ThemeBlack);
	
	
	/**
	 * Light-theme palette for incoming group-chat bubbles. SetBubbleImage uses entry n for a
	 * sender whose member index modulo 13 is n, so index 0 and unmatched senders keep the plain
	 * left colour.
	 */
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_1_THEME_LIGHT = 0xFFE1EBF2;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_2_THEME_LIGHT = 0xFFE2F2E1;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_3_THEME_LIGHT = 0xFFF2F1E1;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_4_THEME_LIGHT = 0xFFE1F2F1;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_5_THEME_LIGHT = 0xFFF1E1F2;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_6_THEME_LIGHT = 0xFFEBF2E1;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_7_THEME_LIGHT = 0xFFF2E1E2;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_8_THEME_LIGHT = 0xFFE1E2F2;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_9_THEME_LIGHT = 0xFFF2E1EB;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_10_THEME_LIGHT = 0xFFF2E9E1;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_11_THEME_LIGHT = 0xFFE1F2E9;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_12_THEME_LIGHT = 0xFFE9E1F2;
	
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
	 * Horizontal bubble paddings in pixels. Every constructor reassigns LEFT_BUBBLE_DX and
	 * RIGHT_BUBBLE_DX from dimension resources, so they behave as values shared by all entries,
	 * not as per-entry settings.
	 */
	public static int RIGHT_BUBBLE_DX = 6;
	private static int LEFT_BUBBLE_IMAGE_INTERNAL_LEFT_PADDING = 0;
	public static int LEFT_BUBBLE_DX = 10;
	/**
	 * The bubble-drawing helpers add this inset to x and y and subtract it twice from the
	 * available width and height.
	 */
	public static int LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING = 0;
	/**
	 * Gaps around the avatar, the sender name row and the status label, converted from dip to
	 * pixels once when the class loads.
	 */
	private static int AVATAR_BUBBLE_LEFT_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(6.0f);
	private static int SENDER_NAME_BOTTOM_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
	private static int SENDER_NAME_TOP_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(8.0f);
	/**
	 * Space reserved beside the bubble for the cancelled-send badge. GetX (for outgoing types) and
	 * GetEntryWidth reserve it whether or not a badge is actually drawn.
	 */
	public static int BUBBLE_ERROR_ICON_DX = 5;
	public static int BUBBLE_ERROR_ICON_WIDTH = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(24.0f);
	private static int MESSAGE_STATUS_TOP_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
	private static int MESSAGE_STATUS_BOTTOM_PADDING = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
	/**
	 * Created by the first DrawBubbleErrorIcon call and reused after that, so its text size
	 * follows the first fixedSize passed in.
	 */
	private static FontPaint BUBBLE_ERROR_ICON_FONT = null;
	/**
	 * Path and paints shared by all entries. Each user sets colour, style and shadow immediately
	 * before drawing, because the previous user may have left any state in them.
	 */
	private static Path bubblePath_ = new Path();
	private static Paint bubblePaint_ = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG );
	private static Paint errorIconPaint_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	/**
	 * Arrow triangle sizes. The bubble helpers reserve BUBBLE_TRIANGLE_DW_SIZE of the bubble width
	 * for the arrow and use BUBBLE_TRIANGLE_DH_SIZE as its half-height around the tip.
	 */
	public static float BUBBLE_TRIANGLE_DW_SIZE = ResourcesStuff.GetInstance().ConvertDipToPixel(10.0f);
	public static float BUBBLE_TRIANGLE_DH_SIZE = ResourcesStuff.GetInstance().ConvertDipToPixel(7.0f);
	/**
	 * Reused by Draw for the avatar rectangle. Because it is static, its contents are only
	 * meaningful during a single Draw call.
	 */
	private static Rect senderAvatarBounds_ = new Rect();
	/**
	 * Horizontal nudge for big-emoji content drawn without a bubble: Draw subtracts it for
	 * outgoing entries and adds it for incoming ones.
	 */
	private static float BIG_EMOJI_DW_OFFSET = ResourcesStuff.GetInstance().ConvertDipToPixel(8.25f);
	
	// Big emoji glyphs need a smaller horizontal offset on Android O and later
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			BIG_EMOJI_DW_OFFSET = ResourcesStuff.GetInstance().ConvertDipToPixel(7f);
		}
	}
	
	/**
	 * Values stored in type_, which the methods below compare as plain literals. Outgoing types
	 * are 1, 3, 5, 7, 8 and 9; types 0, 2, 4, 6 and 10 are laid out on the left; types 100 and 150
	 * are centred without a bubble.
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
	
	public static final int FLAGS_DEFAULT = 0;
	
	/**
	 * style_ is tested as a bit mask. When bit 0 (STYLE_NO_SENDER_INFO) is set, neither the name
	 * row nor the avatar space is produced.
	 */
	public static final int STYLE_DEFAULT = 0;
	public static final int STYLE_NO_SENDER_INFO = 1;


    private int style_ = 0;
	private int flags_;
	/**
	 * type_ can change through SetMessageType, while typeOriginal_ keeps the creation type unless
	 * the caller asks to update it. Draw chooses the read-receipt icon from typeOriginal_.
	 */
	private int type_;
	private int typeOriginal_;


    /**
     * Latest timestamp the peer has acknowledged. Draw shows the double check on outgoing entries
     * whose own timestamp is not later than this value.
     */
    private long peerackedtimestamp_ = 0;
	private MessageWindows.MessageWindow.Nickname nickname_;

    /**
     * Per-entry avatar size in pixels. The constructor sets it from a dimension resource, and Draw
     * replaces it with sizeSenderAvatarDefault_ when that value is positive.
     */
    private int sizeSenderAvatar_ = 24;


    private boolean hadUnreadStateInitially_ = false;

    private int colorSentDeliveredOutgoingStateColor_ = 0;
	
	private String uploadUrl_;

    /**
     * Upload progress; 1 of 1 means nothing is in flight. Draw treats an upload as running only
     * while uploadProgressBytes_ is below uploadProgressTotalBytes_.
     */
    private long uploadProgressBytes_ = 1;
    private long uploadProgressTotalBytes_ = 1;
    private boolean uploadPaused_ = false;

    private boolean sendingCancelled_ = false;
    private boolean showProgressForAutoDownloadedImage_ = true;


    /**
     * Bubble fill and upload-progress overlay colours, both set by SetBubbleImage. They differ for
     * pending entries (type 8) and for urgent sent ones (type 9): there the base colour is
     * darkened or lightened, while the progress fill keeps the full colour.
     */
    private int bubbleBackgroundColor_ = 0;
    private int bubbleUploadProgressBackgroundColor_ = 0;


    private boolean hasUrgentFlag_ = false;
    private boolean hasUnread_ = false;


    private boolean hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_ = false;


    private boolean showMessageStatusIcon_ = false;
    private boolean showMessageBottomLabel_ = false;

    /**
     * Big-emoji rendering applies only when this flag is set and the container reports big-emoji
     * content. The content then uses fontBigEmoji_ and is drawn without a bubble.
     */
    private boolean useSpecialBigEmojiMode_ = false;
    /**
     * When this is false, both mention colour getters return 0.
     */
    private boolean useBackgroundForMention_ = true;
	/**
	 * Raw message bytes waiting to be parsed. ParseMessage sets this to null once the container
	 * holds the content, so later code must read the text back from the container.
	 */
	private byte [] msgData_;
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
	
	/**
	 * width_ is the parent control width used to right-align outgoing entries. maxLineWidth_ is
	 * the wrap width after FixMaxLineWidth and maxLineWidthOrig_ the value before it. bWidthOrig_
	 * and bHeightOrig_ hold the last measured content size.
	 */
	private int width_;
	private int maxLineWidth_;
	private int maxLineWidthOrig_;
	private int bWidthOrig_;
	private int bHeightOrig_;
	/**
	 * Widest content among a group's entries, kept on the start block. Bubbles use it as their
	 * width when entries do not keep their own width; it is set to 0 for entries that do.
	 */
	private int bWidthMaxInGroup_;

    /**
     * Per-entry vertical bubble padding. UpdateBubbleInternalPadding sets it to 5dp when the
     * content has mention items and otherwise takes it from dimension resources.
     */
    private int BUBBLE_TOP_DY = 6;
    private int BUBBLE_BOTTOM_DY = 6;
	
	private String remoteContactName_;

    /**
     * Main content container. Ordinary types draw through the base class; informational types 100
     * and 150 go through the per-line loop below.
     */
    private MessageContainer messageContainer_ = new MessageContainer(true) {
        @Override
        public void Draw(Canvas canvas) {
            if (MessageEntry.this.type_ != 100 && MessageEntry.this.type_ != 150) {
                super.Draw(canvas);
            } else {
                // center every line horizontally inside the entry width
                int lastLineWidth = -1;
                int elementsCount = GetCursor().GetElementsCount();
                int offsetX = 0;
                for (int index = 0; index < elementsCount; index++) {
                    BoxContainer.ContainerElement element = GetCursor().GetElementAtIndex(index);
                    if (element != null) {
                        // A change of lineWidth_ marks the start of a new line. The old offset is
                        // undone before the new one is applied, so shifts never add up. For width_
                        // 600 and a 400-pixel line the offset is (600-400)/2 = 100; a line wider
                        // than width_ gets an offset of 0.
                        if (lastLineWidth != element.lineWidth_) {
                            lastLineWidth = element.lineWidth_;
                            canvas.translate(-offsetX, 0.0F);
                            offsetX = Math.max(0, MessageEntry.this.width_ - lastLineWidth) / 2;
                            canvas.translate(offsetX, 0.0F);
                        }
                        element.Draw(canvas);
                    }
                }
                // Removes the last line's shift so the caller's canvas is left as it was.
                canvas.translate(-offsetX, 0.0F);
            }
        }
    };

    /**
     * Separate containers for the name row above the bubble and the read-receipt label below it.
     * Both wrap at maxLineWidth_, like the content.
     */
    private MessageContainer messageContainerSenderName_ = new MessageContainer(false);
    private MessageContainer messageContainerMessageStatus_ = new MessageContainer(false);


    private MessageHtmlParser messageHtmlParser_ = new MessageHtmlParser();


    /**
     * Bubble body rectangle, without the arrow, from the latest draw or measuring pass.
     * DrawReactions positions the reactions relative to it.
     */
    private RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF();

    /**
     * Scratch objects reused across calls to avoid allocations; their contents carry no meaning
     * between calls.
     */
    private Rect rectTmp1 = new Rect();

    private RectF rectFTmp1_ = new RectF();
	private StringBuilder sbTmp_ = new StringBuilder();


    /**
     * Drawables reused by Draw for the typing bubble's avatar and for the urgent marker.
     */
    ContactListTreeHelper.AvatarDrawable avatarTypingBubbleDrawable_ = new ContactListTreeHelper.AvatarDrawable();

    ContactListTreeHelper.MarkerDrawable urgentIconDrawable_ = new ContactListTreeHelper.MarkerDrawable();

    private boolean cacheImages_ = true;

    private Reactions reactions_ = new Reactions();
    private boolean isTextAlertForAddedReaction_ = false;
    /**
     * Animation flags set by the ApplyDrawingMode_ methods and read in Draw and DrawReactions.
     * While NoBubbleAndApplyAlphaToTheRest is on, neither the bubble nor the content is painted,
     * and its alpha takes precedence over the reactions alpha.
     */
    boolean drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ = false;
    int drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ = 0;
    boolean drawingMode_ApplyAlphaToSenderName__apply_ = false;
    int drawingMode_ApplyAlphaToSenderName__alpha_ = 0;
    boolean drawingMode_ApplyAlphaToBottomStatus__apply_ = false;
    int drawingMode_ApplyAlphaToBottomStatus__alpha_ = 0;
    boolean drawingMode_ApplyAlphaToReactions__apply_ = false;
    int drawingMode_ApplyAlphaToReactions__alpha_ = 0;

    boolean drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_ = false;
    int drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__alpha_ = 0;

    /**
     * When set, Draw replaces the canvas with null, so the pass only measures.
     */
    boolean skipDrawing_ = false;
	
	private MessageEntryAbstract.EventListener eventListener_;
	private MessageWindows.MessageWindow wnd_;


    /**
     * First entry of this entry's group; an entry that is alone in its group points to itself.
     * Avatar space, name-row and group-width decisions are all read from this entry.
     */
    private MessageEntry startBlock_ = this;
	/**
	 * A second entry whose listener also receives the events of this entry's containers.
	 */
	private MessageEntry meSharedToPostAllEventListenerActions_ = null;
	
	private MessageEntry nextEntryInGroup_;
	private MessageEntry prevEntryInGroup_;
	
	/**
	 * Reply linkage. An in-reply-to timestamp above 0 makes UpdateSenderNameFont add the
	 * only-seen-by-you label to incoming bot messages.
	 */
	private MessageEntry inReplyToStuffOutgoingEchoedEntry_;
	private long inReplyToStuffTimestamp_;

    /**
     * Stored by SetPushDownState, which also recomputes the bubble colours when the value changes.
     */
    private boolean isPushedDownState_ = false;

	/**
	 * A reaction counts as custom when its emoji string is not one of the predefined top-bar
	 * emojis.
	 */
	private static boolean IsCustomReactionType( String emojiStr )
	{
		return Utils.GetStringIndex( MessageWindowActivity.ReactionsGroup.PredefinedEmojiTopBarStrArr, emojiStr, -1 ) < 0;
	}

	/**
	 * Lays out the reactions and paints them when cv is not null. The return value is the pixel
	 * height they take, so callers pass a null canvas and zeros to measure. In group chats every
	 * emoji group becomes a pill with a count, wrapped below the bubble; otherwise at most two
	 * circles overlap the top of the bubble. Returns 0 when there is no window or no count font.
	 */
	private int DrawReactions( Canvas cv, float xButtonLeft, float yButtonTop, float w, float h )
	{
		if( wnd_ == null || fontReactionCount_ == null )
		{
			return 0;
		}

		// Colour set: the accent fills our reactions, with the outgoing text colour for their
		// counts. Other people's reactions use the incoming bubble colour on outgoing entries, or
		// this entry's own bubble colour on incoming ones, with the incoming text colour for their
		// counts.
		int defaultReactionColor = ResourcesStuff.GetInstance().GetThemeAccentColor();

		int ourBubbleBackgroundColor = wnd_.GetMessagesViewStuff().GetBubbleOutgoingTextFont().getColor();
		int ourBubbleNormalColor;
		if ( IsOutgoingMessage() )
		{
			ourBubbleNormalColor = GetLeftBubbleBackgroundColor();
		}
		else
		{
			ourBubbleNormalColor = GetCurrentBubbleBackgroundColor();
		}
		int contactBubbleBackgroundColor = wnd_.GetMessagesViewStuff().GetBubbleIncomingTextFont().getColor();

		// Ring colour behind each single-mode circle: the foreground activity's window background
		// when that theme attribute is a plain colour, otherwise 0.
		int circleBackgroundColor = 0;
		{
			if ( ActivityQueue.GetInstance().GetForegroundActivity() != null )
			{
				TypedValue tv = new TypedValue();
				ActivityQueue.GetInstance().GetForegroundActivity().getTheme().resolveAttribute( android.R.attr.windowBackground, tv, true );
				if ( (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (tv.type <= TypedValue.TYPE_LAST_COLOR_INT) )
				{
					circleBackgroundColor = tv.data;
				}
			}
		}

		// Alpha from the no-bubble animation takes precedence over the reactions-only alpha.
		// Either one replaces the alpha of every colour used below.
		if ( drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ )
		{
			ourBubbleNormalColor = ColorUtils.setAlphaComponent( ourBubbleNormalColor, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );
			ourBubbleBackgroundColor = ColorUtils.setAlphaComponent( ourBubbleBackgroundColor, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );

			contactBubbleBackgroundColor = ColorUtils.setAlphaComponent( contactBubbleBackgroundColor, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );

			defaultReactionColor = ColorUtils.setAlphaComponent( defaultReactionColor, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );

			circleBackgroundColor = ColorUtils.setAlphaComponent( circleBackgroundColor, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );
		}
		else if( drawingMode_ApplyAlphaToReactions__apply_ )
		{
			ourBubbleNormalColor = ColorUtils.setAlphaComponent( ourBubbleNormalColor, drawingMode_ApplyAlphaToReactions__alpha_ );
			ourBubbleBackgroundColor = ColorUtils.setAlphaComponent( ourBubbleBackgroundColor, drawingMode_ApplyAlphaToReactions__alpha_ );

			contactBubbleBackgroundColor = ColorUtils.setAlphaComponent(contactBubbleBackgroundColor, drawingMode_ApplyAlphaToReactions__alpha_ );

			defaultReactionColor = ColorUtils.setAlphaComponent( defaultReactionColor, drawingMode_ApplyAlphaToReactions__alpha_ );

			circleBackgroundColor = ColorUtils.setAlphaComponent( circleBackgroundColor, drawingMode_ApplyAlphaToReactions__alpha_ );
		}

		float reactionHeight = 0;
		float reactionWidth;

		// Multiple mode measures in a first pass and draws in a second, so outgoing entries can
		// right-align the whole block before anything is drawn.
		if( IsMultipleReactionsMode() )
		{
			float cxLine = 0;
			float cxTmpText = 0, cyTmpText = 0;
			float reactionCountIntervalFromEmoji;
			float reactionHeightTmp;
			float xReactionLeft, yReactionTop;
			// first pass: measure the widest line and the total height
			for ( Vector<ReactionInfo> groupedReactions : reactions_.allList )
			{
				// The count shown is the number of reactions in the group, and its text bounds
				// feed into the pill width.
				String strCount = String.valueOf( groupedReactions.size() );
				fontReactionCount_.getTextBounds( strCount, 0, strCount.length(), rectTmp1 );

				reactionHeightTmp = groupedReactions.firstElement().GetHeight();

				// Pill width is the emoji square, plus the count text, plus the negative
				// count-to-emoji gap, plus the gap between count and border, plus one
				// DP_Emoji_Internal.
				reactionCountIntervalFromEmoji = groupedReactions.firstElement().GetWidth();
				reactionWidth = reactionCountIntervalFromEmoji + rectTmp1.width() + Reactions.DP_MultipleReactions_BetweenCountAndEmoji + Reactions.DP_MultipleReactions_BetweenCountAndBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal;
				// cyTmpText starts at the first item's height; each wrap adds the new item's
				// height plus the gap.
				if ( cxLine == 0 )
				{
					cyTmpText = reactionHeightTmp;
				}

				// Wrap rule: an item starts a new line when it would push the current line past
				// maxLineWidth_, unless the line is empty. With maxLineWidth_ 200, gap 5 and items
				// 80 wide, the line grows to 80, then 80+5+80 = 165; the third item would make 250
				// > 200, so it starts line two and the widest line stays 165.
				if( cxLine != 0 && !( cxLine + Reactions.DP_MultipleReactions_BetweenItems + reactionWidth <= maxLineWidth_ ) )
				{
					cxTmpText = Math.max( cxTmpText, cxLine );

					cyTmpText += reactionHeightTmp + Reactions.DP_MultipleReactions_BetweenItems;

					cxLine = reactionWidth;
				}
				else
				{
					cxLine = cxLine + Reactions.DP_MultipleReactions_BetweenItems * ( cxLine == 0 ? 0 : 1 ) + reactionWidth;

					cxTmpText = Math.max( cxTmpText, cxLine );
				}
			}

			final float cyVerticalSpace = Reactions.DP_MultipleReactions_BetweenItems;

			// Pills sit below the bubble rectangle, one gap under its bottom edge.
			yButtonTop += h + cyVerticalSpace;

			// Outgoing entries align the block's right edge with the bubble's right edge: left =
			// bubble left + bubble width - widest line.
			if( IsOutgoingMessage() )
			{
				xButtonLeft = ( xButtonLeft + w - cxTmpText );
			}

			int bubbleBackgroundColor;
			int reactionForegroundColor;

			float xButtonLeftTmp = xButtonLeft;
			float cxLine_Tmp = 0;
			yReactionTop = yButtonTop;
			// The second pass repeats the first pass's wrapping with the same widths, so the drawn
			// positions match the measured size.
			for ( Vector<ReactionInfo> groupedReactions : reactions_.allList )
			{
				{
					boolean isOurReaction = false;
					for ( ReactionInfo reactionInfo : groupedReactions )
					{
						// the group counts as ours once any of its reactions is ours.
						if ( isOurReaction == false && reactionInfo.isOurReaction == false )
						{
							continue;
						}
						isOurReaction = true;
					}

					if( isOurReaction )
					{
						bubbleBackgroundColor = defaultReactionColor;
						reactionForegroundColor = ourBubbleBackgroundColor;
					}
					else
					{
						bubbleBackgroundColor = ourBubbleNormalColor;
						reactionForegroundColor = contactBubbleBackgroundColor;
					}
				}

				String strCount = String.valueOf(groupedReactions.size());
				fontReactionCount_.getTextBounds( strCount, 0, strCount.length(), rectTmp1 );

				reactionHeightTmp = groupedReactions.firstElement().GetHeight();

				reactionCountIntervalFromEmoji = groupedReactions.firstElement().GetWidth();
				reactionWidth = reactionCountIntervalFromEmoji + rectTmp1.width() + Reactions.DP_MultipleReactions_BetweenCountAndEmoji + Reactions.DP_MultipleReactions_BetweenCountAndBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal;

				// On a wrap the item moves to the line start at xButtonLeft and the next item's x
				// follows it; otherwise the item continues at the running x.
				if( cxLine_Tmp != 0 && !( cxLine_Tmp + Reactions.DP_MultipleReactions_BetweenItems + reactionWidth <= maxLineWidth_ ) )
				{
					yReactionTop += Reactions.DP_MultipleReactions_BetweenItems + reactionHeightTmp;

					cxLine_Tmp = reactionWidth;

					xButtonLeftTmp = xButtonLeft + reactionWidth + Reactions.DP_MultipleReactions_BetweenItems;

					xReactionLeft = xButtonLeft;
				}
				else
				{
					cxLine_Tmp = cxLine_Tmp + Reactions.DP_MultipleReactions_BetweenItems * ( cxLine_Tmp == 0 ? 0 : 1 ) + reactionWidth;

					xReactionLeft = xButtonLeftTmp;

					xButtonLeftTmp = reactionWidth + xReactionLeft + Reactions.DP_MultipleReactions_BetweenItems;
				}

				if ( cv != null && fontReactionCount_ != null )
				{
					bubblePaint_.setColor( bubbleBackgroundColor );
					// A corner radius of half the height makes each pill fully rounded at both
					// ends.
					float roundCornerRadius = reactionHeightTmp / 2;
					cv.drawRoundRect( xReactionLeft, yReactionTop, xReactionLeft + reactionWidth, yReactionTop + reactionHeightTmp,  roundCornerRadius, roundCornerRadius, bubblePaint_);

					// The emoji is centred inside the emoji-sized part of the pill, leaving
					// DP_Emoji_Internal on each side; the count is drawn to its right.
					float xText_Emoji = xReactionLeft + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionCountIntervalFromEmoji - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - groupedReactions.firstElement().emojiMessageContainer.GetContentWidth() ) / 2;
					float yText_Emoji = yReactionTop + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionHeightTmp - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - groupedReactions.firstElement().emojiMessageContainer.GetContentHeight() ) / 2;

					cv.translate(xText_Emoji, yText_Emoji );

					// The emoji container keeps its alpha setting between draws, so full alpha is
					// set again explicitly when no mode applies.
					if ( drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ )
					{
						groupedReactions.firstElement().emojiMessageContainer.ApplyAlphaToText( true, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );
					}
					else if ( drawingMode_ApplyAlphaToReactions__apply_ )
					{
						groupedReactions.firstElement().emojiMessageContainer.ApplyAlphaToText( true, drawingMode_ApplyAlphaToReactions__alpha_ );
					}
					else
					{
						groupedReactions.firstElement().emojiMessageContainer.ApplyAlphaToText( false, 255 );
					}
					groupedReactions.firstElement().emojiMessageContainer.Draw( cv );

					cv.translate(-xText_Emoji, -yText_Emoji );

					fontReactionCount_.setColor( reactionForegroundColor );

					// Baseline: the count's bounds are centred in the pill, then the position
					// steps from the top of the line box to the baseline by font height minus
					// descent.
					cv.drawText( strCount, xReactionLeft + reactionCountIntervalFromEmoji + Reactions.DP_MultipleReactions_BetweenCountAndEmoji, yReactionTop + ( reactionHeightTmp - rectTmp1.height() ) / 2 + fontReactionCount_.getHeight() - fontReactionCount_.descent(), fontReactionCount_ );

				}
			}

			// The reported height is the wrapped block height plus one gap above and one below; an
			// empty list reports 0.
			reactionHeight = cyTmpText;
			if ( reactionHeight > 0 )
			{
				reactionHeight += Reactions.DP_MultipleReactions_BetweenItems * 2;
			}
		}
		else
		{
			// Single mode picks up to two reactions. On outgoing entries the first remote group
			// comes first and our first reaction follows; on incoming entries ours comes first and
			// the first remote group follows.
			ReactionInfo reactionInfo1 = null;
			ReactionInfo reactionInfo2 = null;
			boolean isIncoming = IsOutgoingMessage() == false;
			if ( isIncoming == false )
			{
				if ( reactions_.remoteList.isEmpty() == false )
				{
					reactionInfo1 = reactions_.remoteList.firstElement().firstElement();
				}

				if ( reactions_.ourList.isEmpty() == false )
				{
					if ( reactionInfo1 == null )
					{
						reactionInfo1 = reactions_.ourList.firstElement();
					}
					else
					{
						reactionInfo2 = reactions_.ourList.firstElement();
					}
				}
			}
			else
			{
				if ( reactions_.ourList.isEmpty() == false )
				{
					reactionInfo1 = reactions_.ourList.firstElement();
				}

				if ( reactions_.remoteList.isEmpty() == false )
				{
					if ( reactionInfo1 == null )
					{
						reactionInfo1 = reactions_.remoteList.firstElement().firstElement();
					}
					else
					{
						reactionInfo2 = reactions_.remoteList.firstElement().firstElement();
					}
				}
			}

			// When neither list yields a reaction, the first group of allList is used. The height
			// is that group's reaction height, minus the bubble overlap, plus a 2dp ring above and
			// below; it is computed even with a null canvas.
			if ( reactions_.allList.isEmpty() == false )
			{
				if ( reactionInfo1 == null )
				{
					reactionInfo1 = reactions_.allList.firstElement().firstElement();
				}
				reactionHeight += reactions_.allList.firstElement().firstElement().GetHeight() - Reactions.DY_OverlapBubble;

				float reactionLineBorder = ResourcesStuff.GetInstance().ConvertDipToPixel( 2.0F );

				reactionHeight += reactionLineBorder*2;

				if( cv != null )
				{
					float xReaction1;
					float yReaction1;

					{
						float reactionWidth1 = reactionInfo1.GetWidth();
						float reactionHeight1 = reactionInfo1.GetHeight();

						float wBorder1 = reactionWidth1 + reactionLineBorder * 2;
						float radius1 = wBorder1 / 2;
						xReaction1 = xButtonLeft;
						// The circles start reactionHeight above the bubble top, so their lower
						// edge reaches DY_OverlapBubble into the bubble.
						yReaction1 = yButtonTop - reactionHeight;
						// both circles share the vertical center of the first one
						float cy1 = yReaction1 + ( reactionLineBorder * 2 + reactionHeight1 ) / 2;
						// On incoming entries the first circle is centred on the bubble's right
						// edge and the second steps left. On outgoing entries it is centred on the
						// left edge and the second steps right.
						if ( isIncoming )
						{
							xReaction1 += w - radius1;
							// just move little bit if it overlaps slightly.
							if ( reactionInfo2 != null && ( xReaction1 - Reactions.DP_MultipleReactions_BetweenItems + wBorder1 < xButtonLeft - radius1 ) )
							{
								xReaction1 += xButtonLeft - radius1 - ( xReaction1 - Reactions.DP_MultipleReactions_BetweenItems + wBorder1 );
							}
						}
						else
						{
							xReaction1 -= radius1;
							// just move little bit if it overlaps slightly.
							if ( reactionInfo2 != null && ( xReaction1 + Reactions.DP_MultipleReactions_BetweenItems + wBorder1 > xButtonLeft + w - radius1 ) )
							{
								xReaction1 -= xReaction1 + Reactions.DP_MultipleReactions_BetweenItems + wBorder1 - ( xButtonLeft + w - radius1 );
							}
						}

						// Each reaction is a window-coloured disc of radius radius1 with a smaller
						// filled disc, half the reaction width in radius, on top of it, which
						// leaves a 2dp ring. Our reactions are filled with the accent, other
						// people's with the normal bubble colour.
						if ( reactionInfo1 != null )
						{
							bubblePaint_.setColor( circleBackgroundColor );
							cv.drawCircle( xReaction1 + radius1, cy1, radius1, bubblePaint_ );

							if ( reactionInfo1.isOurReaction )
							{
								bubblePaint_.setColor( defaultReactionColor );
							}
							else
							{
								bubblePaint_.setColor( ourBubbleNormalColor );
							}
							cv.drawCircle( xReaction1 + radius1, cy1, reactionWidth1 / 2, bubblePaint_ );

							float xButtonNameTab = xReaction1;
							float yButtonNameTab = yReaction1;

							float emojiWidth = reactionInfo1.emojiMessageContainer.GetContentWidth();
							float emojiHeight = reactionInfo1.emojiMessageContainer.GetContentHeight();

							float xText_Emoji = xButtonNameTab + reactionLineBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionWidth1 - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - emojiWidth ) / 2;
							float yText_Emoji = yButtonNameTab + reactionLineBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionHeight1 - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - emojiHeight ) / 2;

							cv.translate( xText_Emoji, yText_Emoji );

							if ( drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ )
							{
								reactionInfo1.emojiMessageContainer.ApplyAlphaToText( true, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );
							}
							else if ( drawingMode_ApplyAlphaToReactions__apply_ )
							{
								reactionInfo1.emojiMessageContainer.ApplyAlphaToText( true, drawingMode_ApplyAlphaToReactions__alpha_ );
							}
							else
							{
								reactionInfo1.emojiMessageContainer.ApplyAlphaToText( false, 255 );
							}
							reactionInfo1.emojiMessageContainer.Draw( cv );

							cv.translate(-xText_Emoji, -yText_Emoji );

							// Advances by one circle diameter plus a gap, to where the second
							// circle goes.
							if ( isIncoming )
							{
								xReaction1 -= radius1 * 2 + Reactions.DP_MultipleReactions_BetweenItems;
							}
							else
							{
								xReaction1 += radius1 * 2 + Reactions.DP_MultipleReactions_BetweenItems;
							}

						}

						// The second circle reuses the first circle's outer radius and vertical
						// centre, so both sit on one line.
						if ( reactionInfo2 != null )
						{
							float reactionWidth2 = reactionInfo2.GetWidth();
							float reactionHeight2 = reactionInfo2.GetHeight();

							bubblePaint_.setColor( circleBackgroundColor );
							cv.drawCircle( xReaction1 + radius1, cy1, radius1, bubblePaint_ );

							if ( reactionInfo2.isOurReaction )
							{
								bubblePaint_.setColor( defaultReactionColor );
							}
							else
							{
								bubblePaint_.setColor( ourBubbleNormalColor );
							}
							cv.drawCircle( xReaction1 + radius1, cy1, reactionWidth2 / 2, bubblePaint_ );

							float xButtonNameTab = xReaction1;
							float yButtonNameTab = yReaction1;

							float emojiWidth = reactionInfo2.emojiMessageContainer.GetContentWidth();
							float emojiHeight = reactionInfo2.emojiMessageContainer.GetContentHeight();

							float xText_Emoji = xButtonNameTab + reactionLineBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionWidth2 - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - emojiWidth ) / 2;
							float yText_Emoji = yButtonNameTab + reactionLineBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionHeight2 - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - emojiHeight ) / 2;

							cv.translate(xText_Emoji, yText_Emoji );

							if ( drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ )
							{
								reactionInfo2.emojiMessageContainer.ApplyAlphaToText( true, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );
							}
							else if ( drawingMode_ApplyAlphaToReactions__apply_ )
							{
								reactionInfo2.emojiMessageContainer.ApplyAlphaToText( true, drawingMode_ApplyAlphaToReactions__alpha_ );
							}
							else
							{
								reactionInfo2.emojiMessageContainer.ApplyAlphaToText( false, 255 );
							}
							reactionInfo2.emojiMessageContainer.Draw( cv );

							cv.translate(-xText_Emoji, -yText_Emoji );
						}

					}
				}
			}
		}

		// The float height is truncated to whole pixels.
		return (int)reactionHeight;
	}

	/**
	 * Finds our own reaction by exact emoji match; returns null when we have none for that emoji.
	 */
	public ReactionInfo HasOurReaction( String emojiStr )
	{
		for ( ReactionInfo reactionInfo : reactions_.ourList )
		{
			if ( Utils.strEqual( reactionInfo.emoji, emojiStr ) )
			{
				return reactionInfo;
			}
		}
		return null;
	}
	/**
	 * Returns our first custom reaction, or null when all of ours are predefined.
	 */
	public ReactionInfo HasAnyOurCustomReaction()
	{
		for ( ReactionInfo reactionInfo : reactions_.ourList )
		{
			if ( IsCustomReactionType( reactionInfo.emoji ) )
			{
				return reactionInfo;
			}
		}

		return null;
	}


	/**
	 * Group chats use the wrapped pill layout below the bubble; any other chat, or an entry
	 * without a window, uses the overlapping circles.
	 */
	private boolean IsMultipleReactionsMode()
	{
		if ( wnd_ == null || wnd_.GetRemoteContact().isGroupChat() == false )
		{
			return false;
		}

		return true;
	}

	/**
	 * Toggles our reaction locally and mirrors each change through MessageAttachmentRemove or
	 * MessageAttachmentAdd for this message's timestamp; wnd_ must be set. Tapping an emoji we
	 * already used removes it. In group chats a new custom emoji first removes our other custom
	 * ones, so we keep at most one custom reaction while predefined ones add up. In other chats
	 * every earlier reaction of ours is removed first.
	 */
	public void ToogleOurReaction( String emojiStr )
	{
		if ( wnd_.GetRemoteContact().isGroupChat() )
		{
			ReactionInfo reactionInfo = HasOurReaction( emojiStr );
			if ( reactionInfo != null )
			{
				RemoveReaction( reactionInfo.attachmenttimestamp );
				TrillianAPI.GetInstance().MessageAttachmentRemove( wnd_.GetWindowID(), timestamp, reactionInfo.attachmenttimestamp );
			}
			else
			{
				if (IsCustomReactionType(emojiStr ) )
				{
					// Iterates over a copy because RemoveReaction removes items from ourList
					// itself.
					Vector<ReactionInfo> vec = (Vector<ReactionInfo>)reactions_.ourList.clone();
					for ( ReactionInfo oldReactionInfo : vec )
					{
						if ( IsCustomReactionType( oldReactionInfo.emoji ) )
						{
							RemoveReaction( oldReactionInfo.attachmenttimestamp );
							TrillianAPI.GetInstance().MessageAttachmentRemove( wnd_.GetWindowID(), timestamp, oldReactionInfo.attachmenttimestamp );
						}
					}
				}

				AddReaction( emojiStr, TrillianAPI.GetInstance().GetAstraAccountName(), System.currentTimeMillis() );
				TrillianAPI.GetInstance().MessageAttachmentAdd( wnd_.GetWindowID(), 1, emojiStr, timestamp );
			}
		}
		else
		{
			ReactionInfo reactionInfo = HasOurReaction( emojiStr );
			if ( reactionInfo != null )
			{
				RemoveReaction( reactionInfo.attachmenttimestamp );
				TrillianAPI.GetInstance().MessageAttachmentRemove( wnd_.GetWindowID(), timestamp, reactionInfo.attachmenttimestamp );
			}
			else
			{
				Vector<ReactionInfo> vec = (Vector<ReactionInfo>)reactions_.ourList.clone();
				for ( ReactionInfo oldReactionInfo : vec )
				{
					RemoveReaction( oldReactionInfo.attachmenttimestamp );
					TrillianAPI.GetInstance().MessageAttachmentRemove( wnd_.GetWindowID(), timestamp, oldReactionInfo.attachmenttimestamp );
				}

				AddReaction( emojiStr, TrillianAPI.GetInstance().GetAstraAccountName(), System.currentTimeMillis() );
				TrillianAPI.GetInstance().MessageAttachmentAdd( wnd_.GetWindowID(), 1, emojiStr, timestamp );
			}
		}
	}


    /**
     * Records a reaction from from_ and keeps all three lists in step. A sender who already used
     * this emoji only gets a new attachment timestamp, so no duplicate appears; either way, the
     * method returns the newly built object. Whether the reaction is ours is decided by a
     * case-insensitive match against our account name.
     */
    public ReactionInfo AddReaction(String emoji_, String from_, long attachmenttimestamp_) {

        boolean ourReaction = Utils.strEqualIgnoreCase(from_, TrillianAPI.singelton_.GetAstraAccountName());

        ReactionInfo reactionInfo = new ReactionInfo(emoji_);
        reactionInfo.isOurReaction = ourReaction;
        reactionInfo.type = 1;
        reactionInfo.from = from_;
        reactionInfo.attachmenttimestamp = attachmenttimestamp_;

        boolean alreadyAddedInThisEmojiList = false;

        Vector<ReactionInfo> existingReactionsForSameEmoji = null;

        // Emoji groups are matched case-sensitively on their first element, since every element of
        // a group carries the same emoji.
        for (Vector<ReactionInfo> reactions: reactions_.allList) {
            if (Utils.strEqual(reactions.firstElement().emoji, emoji_)) {
                existingReactionsForSameEmoji = reactions;
                break;
            }
        }

        if (existingReactionsForSameEmoji != null) {
            for (ReactionInfo existingReaction: existingReactionsForSameEmoji) {
                if (Utils.strEqualIgnoreCase(existingReaction.from, reactionInfo.from)) {
                    existingReaction.attachmenttimestamp = attachmenttimestamp_;
                    alreadyAddedInThisEmojiList = true;
                    break;
                }
            }
            if (!alreadyAddedInThisEmojiList)
                existingReactionsForSameEmoji.add(reactionInfo);
        } else {

            existingReactionsForSameEmoji = new Vector<>();
            existingReactionsForSameEmoji.add(reactionInfo);

            // predefined emojis come first in bar order, all others after them ordered by their character sum
            Utils.SortUtils.AddInAscent(reactions_.allList, new Comparator<Vector<ReactionInfo>>() {
                @Override
                public int compare(Vector<ReactionInfo> object1, Vector<ReactionInfo> object2) {

                    String emojiBar[] = MessageWindowActivity.ReactionsGroup.PredefinedEmojiTopBarStrArr;

                    // Sort key example: a predefined emoji's key is its top-bar index, while a
                    // custom string whose chars are 0x41 and 0x42 gets 65 + 66 + 100 = 231. Equal
                    // keys compare as equal, so two custom strings with the same char sum tie.
                    int index1 = Utils.GetStringIndex(emojiBar, object1.firstElement().emoji, -1);
                    if (index1 < 0) {
                        index1 = 0;
                        for (int counterChc = 0; counterChc < object1.firstElement().emoji.length(); counterChc++)
                            index1 += object1.firstElement().emoji.charAt(counterChc);
                        if (index1 < 0)
                            index1 = -index1;

                        index1 += 100;
                    }

                    int index2 = Utils.GetStringIndex(emojiBar, object2.firstElement().emoji, -1);
                    if (index2 < 0) {
                        index2 = 0;
                        for (int counterChc = 0; counterChc < object2.firstElement().emoji.length(); counterChc++)
                            index2 += object2.firstElement().emoji.charAt(counterChc);
                        if (index2 < 0)
                            index2 = -index2;

                        index2 += 100;
                    }


                    return Integer.compare(index1, index2);
                }
            }, existingReactionsForSameEmoji);
        }


        // Our reactions also go into the flat ourList, again with no duplicate for the same sender
        // and emoji.
        if (ourReaction) {

            ReactionInfo existingOur = null;
            for (ReactionInfo infoCandidate : reactions_.ourList) {
                if (Utils.strEqualIgnoreCase(infoCandidate.from, reactionInfo.from) && Utils.strEqual(infoCandidate.emoji, reactionInfo.emoji)) {

                    existingOur = infoCandidate;
                    break;
                }
            }

            if (existingOur != null) {
                existingOur.attachmenttimestamp = attachmenttimestamp_;

            } else
                reactions_.ourList.add(reactionInfo);

        } else {

            // put all without ourOnes in new list
            Vector<Vector<ReactionInfo>> remoteListMinusOurs = new Vector<>();
            // remoteList is rebuilt from allList on each remote reaction and holds the same group
            // vectors, not copies. A group counts as remote when its first element is not ours, so
            // a group that begins with a remote reaction stays listed even after we add ours.
            for (Vector<ReactionInfo> subList : reactions_.allList) {
                if (!subList.firstElement().isOurReaction)
                    remoteListMinusOurs.add(subList);
            }
            reactions_.remoteList = remoteListMinusOurs;
        }
        return reactionInfo;
    }


    /**
     * Removes every reaction with this attachment timestamp from all three lists and drops any
     * group that becomes empty. It walks backwards so removals do not skip entries, and returns
     * the last match seen, or null.
     */
    public ReactionInfo RemoveReaction(long attachmentTimestamp_) {
        ReactionInfo removedReaction = null;

        // remove from all
        {
            for (int counter = reactions_.allList.size() - 1; counter >= 0; counter--) {
                Vector<ReactionInfo> vector = reactions_.allList.elementAt(counter);
                for (int counterChc = vector.size() - 1; counterChc >= 0; counterChc--) {
                    if (vector.elementAt(counterChc).attachmenttimestamp == attachmentTimestamp_) {

                        removedReaction = vector.elementAt(counterChc);

                        vector.remove(counterChc);
                    }
                }
                if (vector.isEmpty()) {
                    reactions_.allList.remove(counter);
                }
            }
        }

        // remove from ours
        {
            for (int counter = reactions_.ourList.size() - 1; counter >= 0; counter--) {
                ReactionInfo reactionInfo = reactions_.ourList.elementAt(counter);
                if (reactionInfo.attachmenttimestamp == attachmentTimestamp_) {
                    reactions_.ourList.remove(counter);
                    removedReaction = reactionInfo;
                }
            }
        }

        // remove from remote
        {
            // In state built by AddReaction, remoteList shares its vectors with allList, so this
            // pass mostly drops groups already emptied above. After Reactions.Clone the vectors
            // are separate copies, and matches are removed here as well.
            for (int counter = reactions_.remoteList.size() - 1; counter >= 0; counter--) {
                Vector<ReactionInfo> vector = reactions_.remoteList.elementAt(counter);
                for (int counterChc = vector.size() - 1; counterChc >= 0; counterChc--) {
                    if (vector.elementAt(counterChc).attachmenttimestamp == attachmentTimestamp_) {

                        removedReaction = vector.elementAt(counterChc);

                        vector.remove(counterChc);
                    }
                }
                if (vector.isEmpty()) {
                    reactions_.remoteList.remove(counter);
                }
            }
        }

        return removedReaction;
    }


    /**
     * Removes by sender and emoji, both compared case-sensitively, passing each match to the
     * timestamp overload.
     */
    public void RemoveReaction(String from_, String emoji_) {

        for (int counter = reactions_.allList.size() - 1; counter >= 0; counter--) {
            Vector<ReactionInfo> vector = reactions_.allList.elementAt(counter);

            for (int counterChc = vector.size() - 1; counterChc >= 0; counterChc--) {
                ReactionInfo reactionInfo = vector.elementAt(counterChc);

                if (Utils.strEqual(from_, reactionInfo.from) && Utils.strEqual(emoji_, reactionInfo.emoji)) {
                    RemoveReaction(reactionInfo.attachmenttimestamp);
                }
            }
        }
    }


    /**
     * historyCache_ maps attachment timestamps to reactions; these helpers only remove or read
     * entries.
     */
    public void RemoveReactionFromHistoryCache(long attachmentTimestamp_) {
        reactions_.historyCache_.remove(attachmentTimestamp_);
    }

    public void RemoveReactionFromHistoryCache(String from_, String emoji_) {
        Hashtable htNew = (Hashtable)reactions_.historyCache_.clone();

        // iterate over a copy so entries can be removed from the original table
        Iterator it = htNew.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();

            if (Utils.strEqual(((ReactionInfo)pair.getValue()).from, from_) &&
                    Utils.strEqual(((ReactionInfo)pair.getValue()).emoji, emoji_)) {
                reactions_.historyCache_.remove(((ReactionInfo) pair.getValue()).attachmenttimestamp);
            }
        }
    }

    public ReactionInfo GetReactionFromHistory(long attachmentTimestamp_) {
        return reactions_.historyCache_.get(attachmentTimestamp_);
    }

    public void SetIsTextAlertForAddedReaction(boolean isTextAlertForAddedReaction_) {
        this.isTextAlertForAddedReaction_ = isTextAlertForAddedReaction_;
    }

    public boolean IsTextAlertForAddedReaction() {
        return isTextAlertForAddedReaction_;
    }

    /**
     * Convenience constructor that passes flags 0.
     */
    public MessageEntry(EventListener eventListener_, byte[] notSplitTextData_, int notSplitTextLength_, int type_, int y_, FontPaint defaultFont_, FontPaint defaultFontUrlLinks_, int externalMaxLineWidth_, int arg3_, FontPaint fontButton_, boolean cacheImages, MessageWindows.MessageWindow sourceWnd, String senderName_, long timestamp) {
        this(eventListener_, notSplitTextData_, notSplitTextLength_, type_, y_, defaultFont_, defaultFontUrlLinks_, externalMaxLineWidth_, arg3_, fontButton_, cacheImages, sourceWnd, senderName_, timestamp, 0);
    }

    /**
     * Order matters: fields and the window are set first, container listeners are installed, the
     * shared paddings are refreshed from resources, bubble colours are chosen, and only then is
     * the message parsed and its wrap width applied. Parsing happens only when defaultFont_ is not
     * null; otherwise UpdateMessage keeps the bytes for a later UpdateFont.
     */
    public MessageEntry(EventListener eventListener_, byte[] notSplitTextData_, int notSplitTextLength_, int type_, int y_, FontPaint defaultFont_, FontPaint defaultFontUrlLinks_, int externalMaxLineWidth_, int arg3_, FontPaint fontButton_, boolean cacheImages, MessageWindows.MessageWindow sourceWnd, String senderName_, long timestamp, int flags_) {

        this.eventListener_ = eventListener_;
        this.y_ = y_;
        this.type_ = type_;
        this.typeOriginal_ = type_;
        this.defaultFont_ = defaultFont_;
        this.defaultFontUrlLinks_ = defaultFontUrlLinks_;
        this.fontMentionItems_ = defaultFont_;
        this.fontButton_ = fontButton_;
        this.cacheImages_ = cacheImages;

        this.timestamp = timestamp;
        timestampForUI = timestamp;
        this.flags_ = flags_;

        this.wnd_ = sourceWnd;
        this.senderName_ = senderName_;

        sizeSenderAvatar_ = ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Msg_SenderAvatarSize);

        // The container must know its owning entry before any parsing happens.
        this.messageContainer_.SetMessageEntry(this);

        // Any failure reading the account option leaves the default value of true.
        try {
            showProgressForAutoDownloadedImage_ = AstraAccountProfile.GetInstance().GetOptionInt("Account.ShowProgressForAutoDownloadedImagme") != 0;
        } catch (Throwable exc) {
        }

        if (this.wnd_ != null) {
            this.messageContainer_.SetMedium(this.wnd_.GetRemoteContact().getGroup());
        }

        this.messageContainer_.SetIsEmoticonSupport(this.type_ != 100 && this.type_ != 150);

        // Layout changes re-measure this entry before the listener is told, so the listener sees
        // the new size; the shared entry, if any, is told as well.
        this.messageContainer_.SetOnElementLayoutUpdateListener(new MessageContainer.IElementLayoutUpdate() {
            @Override
            public void OnLayoutUpdate(int width_, int height_) {
                SetUpLayoutForContent();

                if (MessageEntry.this.eventListener_ != null)
                    MessageEntry.this.eventListener_.OnLayoutUpdate(MessageEntry.this, height_);

                if (meSharedToPostAllEventListenerActions_ != null && meSharedToPostAllEventListenerActions_.eventListener_ != null)
                    meSharedToPostAllEventListenerActions_.eventListener_.OnLayoutUpdate(meSharedToPostAllEventListenerActions_, height_);
            }

            @Override
            public void OnInvalidateUpdate(int width_, int height_) {
                if (MessageEntry.this.eventListener_ != null)
                    MessageEntry.this.eventListener_.OnInvalidateUpdate(MessageEntry.this, height_);

                if (meSharedToPostAllEventListenerActions_ != null && meSharedToPostAllEventListenerActions_.eventListener_ != null)
                    meSharedToPostAllEventListenerActions_.eventListener_.OnInvalidateUpdate(meSharedToPostAllEventListenerActions_, height_);
            }

        });


        this.messageContainer_.SetMediaObjectEventListener(new MessageContainer.MediaObjectEventListener() {
            @Override
            public void OnMediaObjectPlayActionCompleted(MessageContainer.MediaServerObjectElement mediaObjectElement_) {
                if (MessageEntry.this.eventListener_ != null)
                    MessageEntry.this.eventListener_.OnMediaObjectPlayActionCompleted(MessageEntry.this, mediaObjectElement_);

                if (meSharedToPostAllEventListenerActions_ != null && meSharedToPostAllEventListenerActions_.eventListener_ != null)
                    meSharedToPostAllEventListenerActions_.eventListener_.OnMediaObjectPlayActionCompleted(meSharedToPostAllEventListenerActions_, mediaObjectElement_);
            }

            @Override
            public void OnMediaObjectFileDownloaded(MessageContainer.MediaServerObjectElement mediaObjectElement_) {
                if (MessageEntry.this.eventListener_ != null)
                    MessageEntry.this.eventListener_.OnMediaObjectFileDownloaded(MessageEntry.this, mediaObjectElement_);

                if (meSharedToPostAllEventListenerActions_ != null && meSharedToPostAllEventListenerActions_.eventListener_ != null)
                    meSharedToPostAllEventListenerActions_.eventListener_.OnMediaObjectFileDownloaded(meSharedToPostAllEventListenerActions_, mediaObjectElement_);
            }

            @Override
            public void OnMediaObjectSearchGifRequestResolved(MessageContainer.MediaServerObjectElement mediaObjectElement_, String searchGifRequest_) {
                if (MessageEntry.this.eventListener_ != null)
                    MessageEntry.this.eventListener_.OnMediaObjectSearchGifRequestResolved(MessageEntry.this, mediaObjectElement_, searchGifRequest_);

                if (meSharedToPostAllEventListenerActions_ != null && meSharedToPostAllEventListenerActions_.eventListener_ != null)
                    meSharedToPostAllEventListenerActions_.eventListener_.OnMediaObjectSearchGifRequestResolved(meSharedToPostAllEventListenerActions_, mediaObjectElement_, searchGifRequest_);
            }

        });


        // These assignments change static fields, so every existing entry sees the new values too.
        Resources res = TrillianApplication.GetTrillianAppInstance().getResources();

        LEFT_BUBBLE_DX = res.getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Left_Bubble_Dx);
        RIGHT_BUBBLE_DX = res.getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Right_Bubble_Dx);

        BUBBLE_ERROR_ICON_DX = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(5);


        BUBBLE_TOP_DY = res.getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Top_Bubble_Dy);
        BUBBLE_BOTTOM_DY = res.getDimensionPixelSize(R.dimen.MessageWindowScreen_MessagesView_Bottom_Bubble_Dy);

        int iconSize = (int)ResourcesStuff.GetInstance().ConvertSpToPixel(20);
        this.messageContainer_.SetMediaObjectIconSize(iconSize);

        // A pending send starts at 0 of 1 bytes, so Draw treats it as uploading. The progress
        // overlay width is then 0, which the bubble helpers skip.
        if (this.type_ == 8) {
            UpdateMessageSendingProgress(1, 0, true);
        }


        // Bubble colours are chosen before parsing; SetBubbleImage also passes them to the
        // container's image elements.
        SetBubbleImage();


        UpdateMessage(notSplitTextData_, notSplitTextLength_);

        // Applied last. A non-positive width is ignored and leaves maxLineWidth_ unchanged.
        SetMaxLineWidth(externalMaxLineWidth_);
    }

	/**
	 * Copies the reactions with Reactions.Clone: the group vectors are new, but the ReactionInfo
	 * objects are shared, and the history cache is not copied.
	 */
	public final void SetReactionsFrom(MessageEntry me) {
		reactions_ = me.reactions_.Clone();
	}
	/**
	 * Drops all reactions and re-measures the content.
	 */
	public final void ResetReactions() {
		reactions_ = new Reactions();
		SetUpLayoutForContent();
	}

	/**
	 * Builds a separate entry: the content is rebuilt from the container's serialised message
	 * rather than from msgData_, which is null after parsing, and then the layout and state fields
	 * are copied over.
	 */
	public final MessageEntry Clone() {
		MessageContainer.MessageData messageData = messageContainer_.GetMessage(false);
		MessageEntry me = new MessageEntry(eventListener_, messageData.data, messageData.length, type_, y_, defaultFont_, defaultFontUrlLinks_, maxLineWidthOrig_, 0, fontButton_, cacheImages_, wnd_, senderName_, timestamp, flags_);
		
		me.nickname_ = nickname_;
		me.typeOriginal_ = typeOriginal_;
		me.maxLineWidth_ = maxLineWidth_;
		me.maxLineWidthOrig_ = maxLineWidthOrig_;
		me.width_ = width_;
		me.fontSenderName_ = fontSenderName_;
		me.fontReactionCount_ = fontReactionCount_;
		me.fontSenderBOT_ = fontSenderBOT_;
		me.fontReadTimestamp_ = fontReadTimestamp_;
		me.fontReadTimestampBold_ = fontReadTimestampBold_;
		me.fontSenderTimestampBold_ = fontSenderTimestampBold_;
		
		me.fontSenderTimestamp_ = fontSenderTimestamp_;
		me.fontSenderURGENTLabel_ = fontSenderURGENTLabel_;

		me.fontMediaObjectFileName_ = fontMediaObjectFileName_;
		me.fontMediaObjectFileSize_ = fontMediaObjectFileSize_;
		me.fontBigEmoji_ = fontBigEmoji_;
		me.fontMentionItems_ = fontMentionItems_;
		me.colorSentDeliveredOutgoingStateColor_ = colorSentDeliveredOutgoingStateColor_;
		me.bWidthOrig_ = bWidthOrig_;
		me.bHeightOrig_ = bHeightOrig_;
		me.bWidthMaxInGroup_ = bWidthMaxInGroup_;
		me.style_ = style_;
		me.sizeSenderAvatar_ = sizeSenderAvatar_;
		me.sendingCancelled_ = sendingCancelled_;
		me.uploadProgressBytes_ = uploadProgressBytes_;
		me.uploadProgressTotalBytes_ = uploadProgressTotalBytes_;
		me.uploadPaused_ = uploadPaused_;
		me.uploadUrl_ = uploadUrl_;
		me.hadUnreadStateInitially_ = hadUnreadStateInitially_;
		me.showProgressForAutoDownloadedImage_ = showProgressForAutoDownloadedImage_;
		me.bubbleBackgroundColor_ = bubbleBackgroundColor_;
		me.bubbleUploadProgressBackgroundColor_ = bubbleUploadProgressBackgroundColor_;
		me.cacheImages_ = cacheImages_;
		
		me.y_ = y_;
		me.bHeight_ = bHeight_;
		me.bWidth_ = bWidth_;
		me.dyOffsetWithPreviousEntry_ = dyOffsetWithPreviousEntry_;
		me.xseqSortIndex = xseqSortIndex;
		
		me.timestamp = timestamp;
		me.timestampForUI = timestampForUI;
		me.msgID_ = msgID_;
		me.hasUrgentFlag_ = hasUrgentFlag_;
		me.hasUnread_ = hasUnread_;
		me.hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_ = hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
		me.peerackedtimestamp_ = peerackedtimestamp_;
		me.showMessageBottomLabel_ = showMessageBottomLabel_;
		me.showMessageStatusIcon_ = showMessageStatusIcon_;
		me.useSpecialBigEmojiMode_ = useSpecialBigEmojiMode_;

		me.reactions_ = reactions_.Clone();
	  
		return me;
	}

	// Shares the message containers and group links with this entry instead of copying them
	public final MessageEntry CloneShared()
	{
		// msgData_ is null once ParseMessage has run. The containers assigned below replace
		// whatever the constructor built, so both entries then draw and edit the same content.
		MessageEntry me = new MessageEntry(eventListener_, msgData_, msgDataLen_, type_, y_, defaultFont_, defaultFontUrlLinks_, maxLineWidthOrig_, 0, fontButton_, cacheImages_, wnd_, senderName_, timestamp, flags_);
		me.nickname_ = nickname_;
		me.typeOriginal_ = typeOriginal_;
		me.maxLineWidth_ = maxLineWidth_;
		me.maxLineWidthOrig_ = maxLineWidthOrig_;
		me.width_ = width_;
		me.fontSenderName_ = fontSenderName_;
		me.fontReactionCount_ = fontReactionCount_;

		me.fontSenderBOT_ = fontSenderBOT_;
		me.fontReadTimestamp_ = fontReadTimestamp_;
		me.fontReadTimestampBold_ = fontReadTimestampBold_;
		me.fontSenderTimestampBold_ = fontSenderTimestampBold_;
		
		me.fontSenderTimestamp_ = fontSenderTimestamp_;
		me.fontSenderURGENTLabel_ = fontSenderURGENTLabel_;

		me.fontMediaObjectFileName_ = fontMediaObjectFileName_;
		me.fontMediaObjectFileSize_ = fontMediaObjectFileSize_;
		me.fontBigEmoji_ = fontBigEmoji_;
		me.fontMentionItems_ = fontMentionItems_;
		me.colorSentDeliveredOutgoingStateColor_ = colorSentDeliveredOutgoingStateColor_;
		me.bWidthOrig_ = bWidthOrig_;
		me.bHeightOrig_ = bHeightOrig_;
		me.bWidthMaxInGroup_ = bWidthMaxInGroup_;
		me.style_ = style_;
		me.sizeSenderAvatar_ = sizeSenderAvatar_;
		me.sendingCancelled_ = sendingCancelled_;
		me.uploadProgressBytes_ = uploadProgressBytes_;
		me.uploadProgressTotalBytes_ = uploadProgressTotalBytes_;
		me.uploadPaused_ = uploadPaused_;
		me.uploadUrl_ = uploadUrl_;
		me.hadUnreadStateInitially_ = hadUnreadStateInitially_;
		me.showProgressForAutoDownloadedImage_ = showProgressForAutoDownloadedImage_;
		me.bubbleBackgroundColor_ = bubbleBackgroundColor_;
		me.bubbleUploadProgressBackgroundColor_ = bubbleUploadProgressBackgroundColor_;
		me.cacheImages_ = cacheImages_;

		// Sharing the containers also shares their listeners, which still report to the original
		// entry. Registering this copy through
		// SetMessageEntrySharedToPostAllEventListenerActionsFromThisObject on the original
		// forwards those events here.
		me.messageContainerSenderName_ = messageContainerSenderName_;
		me.messageContainerMessageStatus_ = messageContainerMessageStatus_;
		me.messageContainer_ = messageContainer_;
		me.startBlock_ = startBlock_;
		me.nextEntryInGroup_ = nextEntryInGroup_;
		me.prevEntryInGroup_ = prevEntryInGroup_;

		me.y_ = y_;
		me.bHeight_ = bHeight_;
		me.bWidth_ = bWidth_;
		me.dyOffsetWithPreviousEntry_ = dyOffsetWithPreviousEntry_;
		me.xseqSortIndex = xseqSortIndex;
		
		me.timestamp = timestamp;
		me.timestampForUI = timestampForUI;
		me.msgID_ = msgID_;
		me.hasUrgentFlag_ = hasUrgentFlag_;
		me.hasUnread_ = hasUnread_;
		me.hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_ = hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
		me.peerackedtimestamp_ = peerackedtimestamp_;
		me.showMessageBottomLabel_ = showMessageBottomLabel_;
		me.showMessageStatusIcon_ = showMessageStatusIcon_;
		me.useSpecialBigEmojiMode_ = useSpecialBigEmojiMode_;

		me.reactions_ = reactions_.Clone();
	  
		return me;
	}

	// Re-points group links to their clones, where the map has one
	public void CloneSharedFixLinks(HashMap<MessageEntry,MessageEntry> lookupMap)
	{
		// lookupMap maps originals to their CloneShared copies. Run this on each copy after all
		// copies exist, so group links point inside the copied set; links to entries outside the
		// map are kept.
		MessageEntry value;
		
		value = lookupMap.get(startBlock_);
		if (value != null) startBlock_ = value;

		value = lookupMap.get(nextEntryInGroup_);
		if (value != null) nextEntryInGroup_ = value;

		value = lookupMap.get(prevEntryInGroup_);
		if (value != null) prevEntryInGroup_ = value;
	}

	public void SetMessageEntrySharedToPostAllEventListenerActionsFromThisObject(MessageEntry me) {
	    meSharedToPostAllEventListenerActions_ = me;
	}
	public final void SetEventListener(EventListener listener) { eventListener_ = listener; }
	public final void ReleaseLocal() { messageContainer_.ReleaseLocal(); }
	public void PrepareForUIRendering() { messageContainer_.PrepareForUIRendering(); }
	public void OnNotGoingToUIRenderAnymore() { messageContainer_.OnNotGoingToUIRenderAnymore(); }
	
	public final void SetStyle(int style) { style_ = style; }
	public final int GetStyle() { return style_; }
	public boolean ContainsMentionItems(String screenNameUTF8) { return messageContainer_.ContainsMentionItems(screenNameUTF8); }
	public final void SetSenderName(String senderName) { senderName_ = senderName; }

	/**
	 * Converts a clip rectangle from list coordinates into content coordinates. It subtracts y_
	 * and everything drawn above the content: bubble top padding, the name row and single-mode
	 * reactions. With y_ 500, padding 6 and a 30-pixel name row including its paddings, y1 520
	 * becomes 520 - 500 - 36 = -16.
	 */
	public final void SetDrawClipRect(int x1, int y1, int x2, int y2)
	{
		int delta = 0;
		
		if (IsNeedToDrawBubble())
		{
			delta += BUBBLE_TOP_DY;
		}
		if (IsNeedToDrawSenderInfoName())
		{
			delta += SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;
			delta += messageContainerSenderName_.GetContentHeight();
		}
		if (!reactions_.allList.isEmpty() && !IsMultipleReactionsMode())
		{
			delta += DrawReactions(null, 0, 0, 0, 0);
		}

		messageContainer_.SetDrawClipRect(x1, y1 - y_ - delta, x2, y2 - y_ - delta);
	}

	/**
	 * Compares content through the other entry's container.
	 */
	public boolean IsContentEqualed(MessageEntry me)
	{
		return me.messageContainer_.IsContentEqualed(messageContainer_);
	}
	public final boolean IsEmpty() { return messageContainer_.IsEmpty(); }
	public final String GetSenderName() { return senderName_; }
	public final MessageContainer GetMessageContainer() { return messageContainer_; }
	public final boolean GetPushDownState() { return isPushedDownState_; }
	public final void SetAnimateImages(boolean animate) { messageContainer_.SetAnimateImages(animate); }
	public final void RestoreFailedCacheState() { messageContainer_.RestoreFailedCacheState(); }
	public final void ForceStartingUIPreparations() {
		messageContainer_.ForceStartingUIPreparations();
		messageContainerSenderName_.ForceStartingUIPreparations();
	}
	public final void ForceStartingUIPreparationsForEmoticonsOnly(boolean forceStartingUIPreparations) {
		messageContainer_.ForceStartingUIPreparationsForEmoticonsOnly(forceStartingUIPreparations);
		messageContainerSenderName_.ForceStartingUIPreparationsForEmoticonsOnly(forceStartingUIPreparations);
	}
	/**
	 * Bubble colours are recomputed only when the state actually changes.
	 */
	public final void SetPushDownState(boolean newPushDownState)
	{
		if (isPushedDownState_ != newPushDownState)
		{
			isPushedDownState_ = newPushDownState;
			SetBubbleImage();
		}		
	}
	
	public final void SetIgnoreLeadingLineSpaces(boolean yes) { messageContainer_.SetIgnoreLeadingLineSpaces(yes); }

	public final void SetImageElementIconSize(int nIconSize) { messageContainer_.SetImageElementIconSize(nIconSize); }	

	// Re-layout the content unless both the old and the new draw style are among styles 1, 5, 2, 6
	public final void SetImageElementDrawStyle(int nNewMode)
	{
		int nOldMode = messageContainer_.GetImageElementDrawStyle();
		if (nOldMode != nNewMode) 
		{
			messageContainer_.SetImageElementDrawStyle(nNewMode);
			boolean b = true;
			do
			{
				if (nOldMode == 1 || nOldMode == 5 || nOldMode == 2 || nOldMode == 6)
				{
					if (nNewMode == 1 || nNewMode == 5 || nNewMode == 2 || nNewMode == 6)
					{
						b = false;
						break;
					}
					break;
				}
			} while(false);
			if (b)
			{
				SetUpLayoutForContent();
			}
		}
	}

	/**
	 * Moves the cursor; the selection extends only while text is focusable and selection mode is
	 * on.
	 */
	public boolean MoveFocus(int lineDelta, int columnDelta)
	{
	  return messageContainer_.GetCursor().Move(lineDelta, columnDelta, true, messageContainer_.GetFocusableText(), messageContainer_.GetFocusableText() && messageContainer_.GetCursor().IsInSelectingMode(), false);
	}

	/**
	 * Only message types 0 to 9 accept text focus; typing, unread-marker and informational entries
	 * ignore the call.
	 */
	public void SetFocusableText(boolean state)
	{
        if (type_ == 0
        	||
        	type_ == 1
        	||
        	type_ == 8
        	||
        	type_ == 9
        	||
        	type_ == 2
        	||
        	type_ == 3
        	||
        	type_ == 4
        	||
        	type_ == 5
        	||
        	type_ == 6
        	||
        	type_ == 7
        	)
        {
        	messageContainer_.SetFocusableText(state);
        }
	}
	/**
	 * Uses the same set of types as SetFocusableText.
	 */
	public boolean IsFocusableType()
	{
        if (type_ == 0
        	||
        	type_ == 1
        	||
        	type_ == 8
        	||
        	type_ == 9
        	||
        	type_ == 2
        	||
        	type_ == 3
        	||
        	type_ == 4
        	||
        	type_ == 5
        	||
        	type_ == 6
        	||
        	type_ == 7
        	)
        {
        	return true;
        }
        return false;
	}

	/**
	 * Non-negative origins mean focus came from above, so the cursor goes to the first element,
	 * moving forward. Otherwise it goes to the end, moving backward: to the last element, or one
	 * past it when text is focusable.
	 */
	public void OnSetFocus(int originX, int originY)
	{
	boolean fromTop;
	
	if (originX >= 0 && originY >= 0)
	{
		fromTop = true;
	}
	else
	{
		fromTop = false;
	}
	if (fromTop)
	{
		messageContainer_.GetCursor().SetCursorToElement(0, false, +1);
	}
	else
	{
		int nAnchorIndex;
		if (!messageContainer_.GetFocusableText())
		{
			nAnchorIndex = messageContainer_.GetCursor().GetElementsCount() - 1;
		}
		else
		{
			nAnchorIndex = messageContainer_.GetCursor().GetElementsCount();
		}
		messageContainer_.GetCursor().SetCursorToElement(nAnchorIndex, false, -1);
	}
	}
	/**
	 * Maps a point to content coordinates. It subtracts GetX and the bubble padding (left padding
	 * when GetX is 0, right padding otherwise), then the top padding and the name row, and finally
	 * y_.
	 */
	public void OnSetFocusXY(int originX, int originY)
	{
	BoxContainer.Cursor cursor = messageContainer_.GetCursor();
	int myX, myY;
	
	myX = originX - GetX();
	if (GetX() == 0)
	{
		myX -= (IsNeedToDrawBubble() ? LEFT_BUBBLE_DX : 0);
	}
	else
	{
		myX -= (IsNeedToDrawBubble() ? RIGHT_BUBBLE_DX : 0);
	}
	
	if (IsNeedToDrawBubble())
	{
		myY = originY - BUBBLE_TOP_DY;		
	}
	else
	{
		myY = originY;
	}
	
	int dy = 0;
	
	if (IsNeedToDrawSenderInfoName())
	{
		dy += messageContainerSenderName_.GetContentHeight();
		dy += (SENDER_NAME_TOP_PADDING + SENDER_NAME_BOTTOM_PADDING);
	}
	
	myY -= dy;
	
	// The vertical position is made relative to the entry's y_ only at this point, after the
	// bubble and sender-name offsets have been applied.
	cursor.MoveXY(myX, myY - y_, !messageContainer_.GetFocusableText());
	}

	  // Fills rect.top and rect.bottom with the vertical bounds of the next focusable element
	  public boolean GetNextFocusableElementSizes(Rect rect, int fromInclusive)
	  {
		BoxContainer.ContainerElement element = messageContainer_.GetCursor().GetNextFocusableElement(fromInclusive);
		int dy = 0;
		
		if (element != null)
		{
		  if (IsNeedToDrawBubble())
		  {
		    dy += BUBBLE_TOP_DY;
		  }
		  // rect.top is in list coordinates: y_ plus the top padding plus the element's offset.
		  rect.top = y_ + dy;
		  rect.top += element.y_;
		  rect.bottom = rect.top + element.GetHeight();
		  return true;
		}
		return false;
	  }

	 public final String GetTextSnippet() {
		 return messageContainer_.GetTextSnippet(true);
	 }
	  
	/**
	 * Uses the same coordinate sum as above; without a cursored element it returns the top of the
	 * content.
	 */
	public int GetCursoredElementYCoord()
	{
	int dy = 0;
	BoxContainer.ContainerElement element = messageContainer_.GetCursoredElement();
	
	if (element != null)
	{
	  if (IsNeedToDrawBubble())
	  {
	    dy += BUBBLE_TOP_DY;
	  }
	  return y_ + dy + element.y_;
	}
	else
	{
	  if (IsNeedToDrawBubble())
	  {
	    dy += BUBBLE_TOP_DY;
	  }
	return y_ + dy;
	}
	}
	
	public BoxContainer.ContainerElement GetCursoredElement()
	{
	  return messageContainer_.GetCursoredElement();
	}
	
	public void StartSelection() { messageContainer_.GetCursor().StartSelection(); }
    public void StartSelectionAt(boolean hasHitLeftBorderOfTheScreen) 	{
    	messageContainer_.GetCursor().StartSelectionAt(hasHitLeftBorderOfTheScreen);
	}
	public void CancelSelection() { messageContainer_.GetCursor().CancelSelection(); }
	public String GetCurrentSelectionText() { return messageContainer_.GetCursor().GetCurrentSelectionText(); }
	public boolean IsInSelectingMode() { return messageContainer_.GetCursor().IsInSelectingMode(); }
	
    // Image and media-server entries drawn with styles 1, 2, 5 or 6 and big emoji content have no bubble
    private boolean IsNeedToDrawBubble()
    {
    	// Only types 0 to 11 can have a bubble. A media object keeps its bubble when it requires
    	// an external one; otherwise, like a lone image, it loses the bubble under draw styles 1,
    	// 2, 5 and 6.
    	return (
    				(type_ == 0 ||
					type_ == 1 ||
	    			type_ == 8 ||
	    			type_ == 9 ||
	    			type_ == 10 ||
	    			type_ == 11 ||
					type_ == 2 ||
					type_ == 3 ||
					type_ == 4 ||
					type_ == 5 ||
					type_ == 6 ||
					type_ == 7 )
						
				&&
				 
				!(messageContainer_.GetCursor().GetElementsCount() == 1 && 
				(messageContainer_.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.ImageElement) && 
				(
				messageContainer_.GetImageElementDrawStyle() == 1 ||
				messageContainer_.GetImageElementDrawStyle() == 2 ||
				messageContainer_.GetImageElementDrawStyle() == 5 ||
				messageContainer_.GetImageElementDrawStyle() == 6
						)) 
				
				&&
				
				!(useSpecialBigEmojiMode_ && messageContainer_.IsSpecialBigEmojiContent())
				
				&& 
				 
				!(messageContainer_.GetCursor().GetElementsCount() >= 1 && 
				(messageContainer_.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.MediaServerObjectElement) && 
				!((MessageContainer.MediaServerObjectElement) messageContainer_.GetCursor().GetElementAtIndex(0)).IsRequireExternalBubble()	&&
						
				(
				messageContainer_.GetImageElementDrawStyle() == 1 ||
				messageContainer_.GetImageElementDrawStyle() == 2 ||
				messageContainer_.GetImageElementDrawStyle() == 5 ||
				messageContainer_.GetImageElementDrawStyle() == 6
					)) 				
							
								
				);
	}
    
    /**
     * The avatar appears on the last entry of a group whose start entry reserves avatar space.
     */
    public boolean IsNeedToDrawSenderInfoAvatar()
    {
    	return startBlock_.IsNeedToAddSpaceForSenderInfoAvatar() && IsLastElementInGroup();
    }	
	
	/**
	 * Avatar space is reserved only for incoming and typing types (0, 2, 4, 6, 10), only on the
	 * group's start entry, and never when the no-sender-info style bit is set. Callers ask
	 * startBlock_, for which startBlock_ == this holds.
	 */
	private boolean IsNeedToAddSpaceForSenderInfoAvatar()
	{
		if ((style_ & 0x01) == 1) return (false);
		
		int tp = type_;
		if (tp == 4 || tp == 6)
		{
			if (startBlock_ == this) return (true);
		}

		if (tp == 2 ||
			tp == 0 ||
			tp == 10)
		{
			if (startBlock_ == this) return (true);
		}
			
		return (false);
	}
	
    /**
     * The name row appears on a group's start entry for types 0 to 10, unless the no-sender-info
     * style bit is set. Type 11 and the informational types never show it.
     */
    private boolean IsNeedToDrawSenderInfoName()
    {
		if ((style_ & 0x01) == 1) return (false);

		int tp = type_;
		if (tp == 4 || tp == 6)
		{
			if (startBlock_ == this) return (true);
		}

    	if (
    		tp == 2 ||
			tp == 0
			)
    	{
    		if (startBlock_ == this) return (true);
    	}
    		
    	if (
    		tp == 8 ||
			tp == 9 ||
			tp == 3 ||
			tp == 1 ||
			tp == 7 ||
			tp == 5
			)
    	{
    		if (startBlock_ == this) return (true);
    	}
    		
    	if (tp == 10)
    	{
    		if (startBlock_ == this) return (true);
    	}
    		
    	return (false);
    }
    
    /**
     * Height above the content apart from bubble padding: the name row plus single-mode reactions.
     */
    public int GetSenderInfoNamePartHeight()
    {
    	int ret = 0;
    	if (IsNeedToDrawSenderInfoName())
    	{
    		ret += messageContainerSenderName_.GetContentHeight() + SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;    		
    	}
    	
    	if (!IsMultipleReactionsMode())
    	{
	    	if (reactions_.allList.size() > 0)
	    	{
	    		ret += DrawReactions(null, 0, 0, 0, 0);
	    	}
    	}
    	
    	return (ret); 
    }
    
    /**
     * Height below the bubble: the status label plus multiple-mode reactions. Together with the
     * method above, this splits reaction height by layout mode.
     */
    public int GetBottomPartHeight()
    {
    	int ret = 0;
    	if (showMessageBottomLabel_) 
    	{
    		ret += messageContainerMessageStatus_.GetContentHeight() + MESSAGE_STATUS_TOP_PADDING + MESSAGE_STATUS_BOTTOM_PADDING;
    	}
    	
    	if (IsMultipleReactionsMode())
    	{
	    	if (reactions_.allList.size() > 0)
	    	{
	    		ret += DrawReactions(null, 0, 0, 0, 0);
	    	}
    	}
    	
    	return (ret);
    }    
    
    /**
     * Full original height. For bubble types it is the content plus bubble padding, name row,
     * status label and reactions; other types report the content height alone.
     */
    public int GetOrigHeight()
    {
    	if (type_ != 0 &&
    			type_ != 1 && 
    			type_ != 8 && 
    			type_ != 9 && 
    			type_ != 10 && 
    			type_ != 11 &&
    			type_ != 2 &&
    			type_ != 3 &&
    			type_ != 4 &&
    			type_ != 5 &&
    			type_ != 6 &&
    			type_ != 7)    		
    	{
    		return (bHeightOrig_);
    	}
    	
   		int ret = bHeightOrig_;
   		if (IsNeedToDrawBubble())
   		{
   			ret += BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY;
   		}
   		
   		if (IsNeedToDrawSenderInfoName())
   		{
   			ret += messageContainerSenderName_.GetContentHeight() + SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;
   		}
   		
   		if (showMessageBottomLabel_)
   		{
   			ret += messageContainerMessageStatus_.GetContentHeight() + MESSAGE_STATUS_TOP_PADDING + MESSAGE_STATUS_BOTTOM_PADDING;
   		}

    	if (reactions_.allList.size() > 0)
    	{
    		ret += DrawReactions(null, 0, 0, 0, 0);
    	}
   		
   		return (ret);
    }
    
    /**
     * Bottom edge in list coordinates, which JoinMessage uses to place the next entry. Unlike
     * GetOrigHeight it uses the current bHeight_.
     */
    @Override
	protected int GetBottomLine()
    {
		int ret = y_; 
		ret += bHeight_;
		
    	if (type_ == 0 ||
    	    type_ == 1 || 
    	    type_ == 8 || 
    		type_ == 9 || 
    		type_ == 10 || 
    		type_ == 11 ||
    		type_ == 2 ||
    		type_ == 3 ||
    		type_ == 4 ||
    		type_ == 5 ||
    		type_ == 6 ||
    		type_ == 7)    		
    	{
    		int h = 0;

    		if (IsNeedToDrawBubble())
    		{
    			h += BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY;
    		}
    		
    		if (IsNeedToDrawSenderInfoName())
    		{
    			h += messageContainerSenderName_.GetContentHeight() + SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;
    		}
    		
    		if (showMessageBottomLabel_)
    		{
    			h += messageContainerMessageStatus_.GetContentHeight() + MESSAGE_STATUS_TOP_PADDING + MESSAGE_STATUS_BOTTOM_PADDING;
    		}
    		
    		ret += h;
    		
        	if (reactions_.allList.size() > 0)
        	{
        		ret += DrawReactions(null, 0, 0, 0, 0);
        	}
    	}
    	
    	return ret;
    }
    	
    /**
     * Left edge of the entry. Outgoing: width_ minus the content, bubble padding and badge space;
     * for width_ 1080, bWidth_ 400, paddings 10 and 6, badge gap 5 and badge width 72, x is 1080 -
     * 400 - 16 - 77 = 587. Left-side types start after the group's avatar space; other types start
     * at 0.
     */
    public int GetX()
    {
    	int ret = 0;
    	
    	int tp = type_;
    	if (tp == 8 ||
    		tp == 9 ||
    		tp == 1 || 
    		tp == 3 || 
			tp == 5 ||
			tp == 7)
    	{
    		ret = width_ - bWidth_;
    		if (IsNeedToDrawBubble())
    		{
    			ret -= LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX;
    		}

			ret -= BUBBLE_ERROR_ICON_DX + BUBBLE_ERROR_ICON_WIDTH + LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
			
    	} else
    	if (tp == 4 ||
    		tp == 2 ||
    		tp == 0 || 
    		tp == 6 || 
			tp == 10)
    	{
   			ret = 0;
   			if (startBlock_.IsNeedToAddSpaceForSenderInfoAvatar())
			{
				ret += startBlock_.sizeSenderAvatar_ + AVATAR_BUBBLE_LEFT_PADDING + LEFT_BUBBLE_IMAGE_INTERNAL_LEFT_PADDING;
			}
    	}
    	
    	return ret;
    }
    
    /**
     * Total width: content, bubble padding, avatar space and, except for informational types,
     * badge space.
     */
    public int GetEntryWidth()
    {
    	int ret = bWidth_;
    	if (IsNeedToDrawBubble())
    	{
    		ret += LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX;
    	}
    	
    	if (startBlock_.IsNeedToAddSpaceForSenderInfoAvatar())
		{
			ret += startBlock_.sizeSenderAvatar_ + AVATAR_BUBBLE_LEFT_PADDING;
		}
    	
    	if (type_ != 100 && type_ != 150)
    	{
    		ret += BUBBLE_ERROR_ICON_DX + BUBBLE_ERROR_ICON_WIDTH + LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
    	}    	
    	
    	return ret;
    }
    
	public long GetUploadProgressTotalBytes() 
	{
		return (uploadProgressTotalBytes_);
	}

	/**
	 * Always returns false; the container receives the new progress.
	 */
	public boolean UpdateMessageSendingProgress(long totalBytes, long bytes)
	{
		return (UpdateMessageSendingProgress(totalBytes, bytes, false));
	}		

	public boolean UpdateMessageSendingProgress(long totalBytes, long bytes, boolean force)
	{
		uploadProgressBytes_ = bytes;
		uploadProgressTotalBytes_ = totalBytes;
		messageContainer_.UpdateMessageSendingProgress(totalBytes, bytes, force);
		return (false);
	}
	
	public boolean GetUploadPaused() 
	{
		return (uploadPaused_);
	}	

	public void SetUploadPaused(boolean val) 
	{
		uploadPaused_ = val;
		messageContainer_.SetUploadPaused(val);
	}
	public String Protocol12_GetUploadUrl()
	{
		return (uploadUrl_);
	}	

	public void Protocol12_SetUploadUrl(String val)
	{
		uploadUrl_ = val;
	}	
	
	/**
	 * Both branches pass uploadPaused_ again so the container refreshes its upload state. Draw
	 * shows the error badge on outgoing entries while sendingCancelled_ is set.
	 */
	public void SetCancelledSendingOfMessage(boolean cancel)
	{
		if (cancel)
		{
			sendingCancelled_ = true;
			messageContainer_.SetUploadPaused(uploadPaused_);
		} else
		{
			sendingCancelled_ = false;
			messageContainer_.SetUploadPaused(uploadPaused_);
		}
	}
	
	public boolean GetCancelledSendingOfMessage()
	{
		return (sendingCancelled_);
	}	    

    public void SetWidth(int w_)
    {
    	width_ = w_;
    }  
    
    /**
     * Wrap width left for text. It subtracts the avatar space when the group reserves it,
     * otherwise the inset for outgoing types, and never goes below 0. With maxLineWidth 800,
     * avatar 72 and padding 18 the result is 710.
     */
    public int FixMaxLineWidth(int maxLineWidth)
    {
    	int ret = maxLineWidth;
       	int dx = 0;
	
    	if (startBlock_.IsNeedToAddSpaceForSenderInfoAvatar())
		{
    		ret -= startBlock_.sizeSenderAvatar_;
    		dx = AVATAR_BUBBLE_LEFT_PADDING;
    		ret -= dx;
		} else    
    	if (type_ == 5 ||
   			type_ == 3 ||
   			type_ == 1 ||
   			type_ == 7 ||
   			type_ == 8 ||
   			type_ == 9)
    	{
			dx = LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;    		
	      	ret -= dx;
    	}
    	
    	ret = Math.max(ret, 0);
		return ret;
    }

    /**
     * Ignores non-positive widths. Keeps the unadjusted width so later font changes can redo the
     * adjustment, re-wraps all three containers, and re-measures the content.
     */
    public void SetMaxLineWidth(int maxWidth)
    {
    	if (maxWidth <= 0)
    	{
    		return;
    	}
    	
    	// backup
    	maxLineWidthOrig_ = maxWidth;

    	maxLineWidth_ = maxWidth;
    	maxLineWidth_ = FixMaxLineWidth(maxWidth);
    	
        messageContainer_.SetMaxLineWidth(maxLineWidth_);
        messageContainerSenderName_.SetMaxLineWidth(maxLineWidth_);
        messageContainerMessageStatus_.SetMaxLineWidth(maxLineWidth_);
    	
        bWidthOrig_ = bWidth_ = messageContainer_.GetContentWidth();
        bHeightOrig_ = bHeight_ = messageContainer_.GetContentHeight();

        bWidthMaxInGroup_ = IsKeepOriginalWidthEntry() ? 0 : bWidth_;
    }

    public int GetParentControlWidth()
    {
    	return (width_);
    }
        
    public int GetMessageType()
    {
        return (type_);
    }
    
    public int GetMessageTypeOriginal()
    {
        return (typeOriginal_);
    }  
    
    public MessageContainer.MessageData GetMessageData(boolean noBB)
    {
    	return messageContainer_.GetMessage(noBB);
    }
    
    /**
     * An image entry has exactly one element, and it is an ImageElement; media-server entries
     * below need only their first element to be one.
     */
    public boolean IsImageEntry()
    {
    	return messageContainer_.GetCursor().GetElementsCount() == 1 &&
    	(messageContainer_.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.ImageElement);
    }
    
    public MessageContainer.ImageElement GetImageEntry()
    {
    	if (IsImageEntry())
    	{
    		return (MessageContainer.ImageElement) messageContainer_.GetCursor().GetElementAtIndex(0);
    	} else
    	{
    		return (null);
    	}
    }
    
    /**
     * Returns a resized, encoded copy of the image file, or null for non-image entries and on any
     * failure, including a missing window.
     */
    public byte[] GetImageData()
    {
    	try
		{	
	    	if (IsImageEntry() == false)
	    	{
	    		return (null);
	    	}

		    MessageContainer.ImageElement ie = (MessageContainer.ImageElement) messageContainer_.GetCursor().GetElementAtIndex(0);		    
	    	byte []val = Utils.CreateResizedEncodedImageWithDefaultScale(ie.GetFileFullPath(), wnd_.GetRemoteContact());
		    return val;
        } catch (Throwable e)
        {	
        	return (null);
        }
    }

    public final boolean IsContainsAnyMediaObject()
    {
    	return messageContainer_.IsContainsAnyMediaObject();
    }
    
    public boolean IsMediaServerObjectEntry()
    {
    	return messageContainer_.GetCursor().GetElementsCount() >= 1 &&
    	(messageContainer_.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.MediaServerObjectElement);
    }
    
    public MessageContainer.MediaServerObjectElement GetMediaServerObjectEntry()
    {
    	if (IsMediaServerObjectEntry())
    	{
    		return (MessageContainer.MediaServerObjectElement) messageContainer_.GetCursor().GetElementAtIndex(0);
    	} else
    	{
    		return (null);
    	}
    }
    
    public MediaServerDownloader.MediaObjectInfo GetMediaObjectInfo()
    {
    	MessageContainer.MediaServerObjectElement elem = GetMediaServerObjectEntry();
    	if (elem != null)
    	{
    		return (elem.GetMediaObjectInfo());
    	} else
    	{
    		return (null);
    	}
    }    
        
    public void SetMessageOriginalType(int type)
    {
        typeOriginal_ = type;
    }       
    
    /**
     * Changing the type can change colours, big-emoji fonts and the urgent label. SetBubbleImage
     * runs before UpdateSenderNameFont because the urgent label font is built from the new bubble
     * colour.
     */
    public void SetMessageType(int type, boolean setOriginal) 
    {
        type_ = type;
        
        if (setOriginal)
        {
        	typeOriginal_ = type;
        }
        
        // Re-fonts at the original width only when big-emoji content is active.
        if (useSpecialBigEmojiMode_ && messageContainer_.IsSpecialBigEmojiContent())
        {
            UpdateFont(defaultFont_, defaultFontUrlLinks_, fontMentionItems_, maxLineWidthOrig_, 0, fontButton_, true);
        }        
            
        SetBubbleImage();
        
        if (hasUrgentFlag_)
        {
        	UpdateSenderNameFont(fontSenderName_, fontSenderBOT_,fontSenderBOTName_, fontSenderTimestamp_, fontReadTimestamp_,
        			colorSentDeliveredOutgoingStateColor_);
        }
    }
    
    public void UpdateMediaObjectFonts(FontPaint fontMediaObjectFileName, FontPaint fontMediaObjectFileSize)
    {
    	fontMediaObjectFileName_ = fontMediaObjectFileName;
    	fontMediaObjectFileSize_ = fontMediaObjectFileSize;
    	messageContainer_.UpdateMediaObjectFonts(fontMediaObjectFileName_, fontMediaObjectFileSize_, defaultFontUrlLinks_);
    }

    public boolean IsTrillianBotMessage()
    {
    	return IsTrillianBotIncomingMessage() || IsTrillianBotOutgoingMessage();
    }

    /**
     * Bot detection for incoming-side types: the sender must be a bot contact in the window's
     * group and must not be the window's own remote contact. The outgoing variant below applies
     * the same checks to remoteContactName_.
     */
    public boolean IsTrillianBotIncomingMessage()
    {
    	return 	type_ != 8 &&
    			type_ != 9 && 
    	    	type_ != 1 && 
    	    	type_ != 3 && 
	    	    type_ != 5 && 
	    	    type_ != 7 && 
				senderName_ != null &&
				wnd_ != null &&
				MessageWindows.GetInstance().IsTrillianBotChatContact(senderName_, wnd_.GetRemoteContact().getGroup()) &&
				!Utils.strEqualIgnoreCase(senderName_, wnd_.GetRemoteContact().getName());
    }
    
    public boolean IsTrillianBotOutgoingMessage()
    {
    	return 	(type_ == 8 ||
			type_ == 9 || 
	    	type_ == 1 || 
	    	type_ == 3 || 
    	    type_ == 5 ||
    	    type_ == 7) &&
    	    remoteContactName_ != null &&
    	    wnd_ != null &&
    		MessageWindows.GetInstance().IsTrillianBotChatContact(remoteContactName_, wnd_.GetRemoteContact().getGroup()) &&
    		!Utils.strEqualIgnoreCase(remoteContactName_, wnd_.GetRemoteContact().getName());
    }

    public boolean IsOutgoingMessage()
	{
    	return type_ == 8 || 	type_ == 9 || type_ == 1 ||
    	type_ == 3 || type_ == 5 || type_ == 7;
	}
    
    public boolean UpdateMentionItemsFont(FontPaint fontMentionItems, int selMentionItemIndexImage, int selMentionItemIndexNumber)
    {
		// The return value reports whether the content size or the sender-name and status heights
		// changed, so the caller knows to re-lay out.
		int h_old = messageContainer_.GetContentHeight() + messageContainerSenderName_.GetContentHeight() + messageContainerMessageStatus_.GetContentHeight();		
		int w_old = messageContainer_.GetContentWidth();
		fontMentionItems_ = fontMentionItems;
        messageContainer_.UpdateMentionItemsFont(fontMentionItems, selMentionItemIndexImage, selMentionItemIndexNumber);
        return (h_old != messageContainer_.GetContentHeight() + messageContainerSenderName_.GetContentHeight() + messageContainerMessageStatus_.GetContentHeight() || w_old != messageContainer_.GetContentWidth());
    }

    /**
     * Rebuilds the name row from scratch and refreshes the derived fonts. The reaction count font
     * copies the name font's size and colour, the urgent label font uses the current bubble colour
     * in bold, and bold copies of both timestamp fonts are made. Returns true when the name row
     * and status label together changed height.
     */
    public boolean UpdateSenderNameFont(FontPaint fontSenderName, FontPaint fontSenderBOT, FontPaint fontSenderBOTName, FontPaint fontSenderTimestamp, FontPaint fontReadTimestamp, int colorSentDeliveredOutgoingStateColor)
    {
        boolean wasModified = false;
        int oldHeigth = (messageContainerSenderName_.GetContentHeight() + messageContainerMessageStatus_.GetContentHeight());
        messageContainerSenderName_.RemoveAllElements();

        fontSenderName_ = fontSenderName;
        fontSenderBOT_ = fontSenderBOT;
        fontSenderBOTName_ = fontSenderBOTName;
        fontSenderTimestamp_ = fontSenderTimestamp;
        fontSenderTimestampBold_ = fontSenderTimestamp;
        fontSenderURGENTLabel_ = fontSenderName;
        fontReadTimestamp_ = fontReadTimestamp;
        fontReadTimestampBold_ = fontReadTimestamp;

        if (fontSenderName_ != null)
            fontReactionCount_ = new FontPaint(fontSenderName_.getTextSize(), fontSenderName_.getColor(), Typeface.NORMAL);

        colorSentDeliveredOutgoingStateColor_ = colorSentDeliveredOutgoingStateColor;

        if (fontSenderURGENTLabel_ != null)
            fontSenderURGENTLabel_ = new FontPaint(fontSenderURGENTLabel_.getTextSize(), bubbleBackgroundColor_, Typeface.BOLD);

        if (fontSenderTimestampBold_ != null)
            fontSenderTimestampBold_ = new FontPaint(fontSenderTimestampBold_.getTextSize(), fontSenderTimestampBold_.getColor(), Typeface.BOLD);

        if (fontReadTimestampBold_ != null)
            fontReadTimestampBold_ = new FontPaint(fontReadTimestampBold_.getTextSize(), fontReadTimestampBold_.getColor(), Typeface.BOLD);

        messageContainerSenderName_.SetFontForAllTextParts(fontSenderName_, null, fontMentionItems_, true);

        String senderDisplayName = null;

        // Name row contents by case. Incoming bot messages get the name and a BOT label. Our
        // replies to a bot get our display name, a separator and the bot's name. Outgoing types
        // get no name. Other types use the best display name, which is inserted only when the row
        // is shown.
        boolean isBO = IsTrillianBotIncomingMessage();
        if (isBO == true)
        {
            if (fontSenderName_ != null)
                messageContainerSenderName_.InsertString(GetBestDisplayNameForSender() + " ", fontSenderName_, 0, false);

            if (fontSenderBOT_ != null)
                messageContainerSenderName_.InsertString(ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__BOT), fontSenderBOT_, 0, false);
        }
        else
        {
            boolean isBOInReply = IsTrillianBotOutgoingMessage();
            if (isBOInReply == true)
            {
                String mainDisplayName = TrillianAPI.GetInstance().GetCurrentAstraAccount().GetDisplayName();
                String botCommandName = GetBestDisplayNameForRemoteContact();
                if (botCommandName != null)
                    botCommandName += " ";

                if (fontSenderName_ != null)
                    messageContainerSenderName_.InsertString(mainDisplayName + " \u25b6/ ", fontSenderName_, 0, false);

                if (fontSenderBOTName_ != null)
                    messageContainerSenderName_.InsertString(botCommandName, fontSenderBOTName_, 0, false);
            }
            else
            {
                // These message types show no sender name
                if ((type_ == 8)
                || (type_ == 9)
                || (type_ == 1)
                || (type_ == 3)
                || (type_ == 5)
                || (type_ == 7))
                {
                    // Empty
                }
                else
                {
                    senderDisplayName = GetBestDisplayNameForSender();
                }
            }
        }

        if ((senderDisplayName != null)
        && (fontSenderName_ != null)
        && (IsNeedToDrawSenderInfoName() == true))
        {
            messageContainerSenderName_.InsertString(senderDisplayName, fontSenderName_, 0, false);
        }

        GetHasUrgentFlag();
        // The timestamp comes from the group's start entry, so every entry in a group shows the
        // first entry's time; typing bubbles (type 10) show no timestamp.
        String strTimestamp = GetTimestampText(startBlock_.timestampForUI, startBlock_.timestampEditedAt);

        // Separate the timestamp from the name before it
        if (strTimestamp != null)
        {
            String space = "";
            if (isBO == true) // Incoming bot message
            {
                space = " ";
            }
            else if (senderDisplayName != null)
            {
                space = "  ";
            }
            strTimestamp = space + strTimestamp;
        }

        if ((strTimestamp != null)
        && (fontSenderTimestamp_ != null)
        && (IsNeedToDrawSenderInfoName() == true)
        && (type_ != 10))
        {
            messageContainerSenderName_.InsertString(strTimestamp, fontSenderTimestamp_, 0, false);

            // An edit time above 0 on the start entry adds the edited label in the bold timestamp
            // font.
            if (startBlock_.timestampEditedAt > 0)
            {
                messageContainerSenderName_.InsertString(" " + ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp__Label_Edited), fontSenderTimestampBold_, 0, false);
            }
        }

        if ((isBO == true)
        && (inReplyToStuffTimestamp_ > 0)
        && (fontSenderBOT_ != null)
        && (IsNeedToDrawSenderInfoName() == true))
        {
            messageContainerSenderName_.InsertString(" " + ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__OnlySeenByYou), fontSenderBOT_, 0, false);
        }

        // The status label keeps its text and only takes the read-timestamp font.
        messageContainerMessageStatus_.SetFontForAllTextParts(fontReadTimestamp_, null, fontMentionItems_, true);

        int newHeigth = (messageContainerSenderName_.GetContentHeight() + messageContainerMessageStatus_.GetContentHeight());
        if (oldHeigth != newHeigth)
        {
            wasModified = true;
        }

        return wasModified;
    }

    /**
     * Three-argument font update. The first call, made while defaultFont_ is null, stores the
     * fonts and parses the pending bytes; later calls re-font and re-measure.
     */
    public void UpdateFont(FontPaint fontDefault, FontPaint fontMarkdown, FontPaint fontMentionItems)
    {
        boolean isNewDefaultFont = ((defaultFont_ != fontDefault) && (fontDefault != null));

        if (defaultFont_ == null)
        {
            defaultFont_ = fontDefault;
            defaultFontUrlLinks_ = fontMarkdown;
            fontMentionItems_ = fontMentionItems;

            ParseMessage();
        }
        else
        {
            defaultFont_ = fontDefault;
            defaultFontUrlLinks_ = fontMarkdown;
            fontMentionItems_ = fontMentionItems;

            if ((useSpecialBigEmojiMode_ == true) && (messageContainer_.IsSpecialBigEmojiContent() == true))
            {
                if ((fontBigEmoji_ == null) || (isNewDefaultFont == true))
                {
                    // The big-emoji colour is the RGB complement of the default text colour at
                    // full alpha: 0xff202020 becomes 0xffdfdfdf.
                    fontBigEmoji_ = new FontPaint(ResourcesStuff.GetInstance().GetDimension(R.dimen.MessageWindowScreen_NewMessage_Font_BigEmoji_Size), 0xff000000 | ((0xffffff - (defaultFont_.getColor() & 0xffffff))), Typeface.NORMAL);
                }

                messageContainer_.SetFontForAllTextParts(fontBigEmoji_, fontBigEmoji_, fontMentionItems_, false);
            }
            else
            {
                messageContainer_.SetFontForAllTextParts(fontDefault, defaultFontUrlLinks_, fontMentionItems_, true);
            }

            bWidthOrig_ = bWidth_ = messageContainer_.GetContentWidth();
            bHeightOrig_ = bHeight_ = messageContainer_.GetContentHeight();

            bWidthMaxInGroup_ = IsKeepOriginalWidthEntry() ? 0 : bWidth_;
        }
    }

    public void UpdateFont(FontPaint fontDefault, FontPaint fontMarkdown, FontPaint fontMentionItems, int neededWidth, int unusedParam, FontPaint fontButton)
    {
        UpdateFont(fontDefault, fontMarkdown, fontMentionItems, neededWidth, unusedParam, fontButton, true);
    }

    /**
     * Font update that also takes a wrap width. A positive neededWidth is stored as the original
     * width and adjusted by FixMaxLineWidth. Sizes are re-measured only when a font, the width or
     * the big-emoji font changed, and a null fontDefault keeps the current default font.
     */
    public void UpdateFont(FontPaint fontDefault, FontPaint fontMarkdown, FontPaint fontMentionItems, int neededWidth, int unusedParam, FontPaint fontButton, boolean updateAllTextParts)
    {
        boolean isNewDefaultFont = ((defaultFont_ != fontDefault) && (fontDefault != null));

        if (neededWidth > 0)
        {
            maxLineWidthOrig_ = neededWidth;
            neededWidth = FixMaxLineWidth(neededWidth);
        }

        fontButton_ = fontButton;

        if (defaultFont_ == null)
        {
            maxLineWidth_ = (neededWidth > 0) ? neededWidth : maxLineWidth_;

            defaultFont_ = fontDefault;
            defaultFontUrlLinks_ = fontMarkdown;
            fontMentionItems_ = fontMentionItems;

            ParseMessage();
        }
        else
        {
            boolean neededUpdateEntryReLayout = (((fontDefault != null) && (defaultFont_ != fontDefault)) || ((fontMarkdown != null) && (defaultFontUrlLinks_ != fontMarkdown)));
            defaultFont_ = (fontDefault != null) ? fontDefault : defaultFont_;
            defaultFontUrlLinks_ = fontMarkdown;
            fontMentionItems_ = fontMentionItems;

            // A width change re-wraps all three containers.
            if ((neededWidth > 0) && (neededWidth != maxLineWidth_))
            {
                neededUpdateEntryReLayout = true;

                maxLineWidth_ = neededWidth;
                messageContainer_.SetMaxLineWidth(neededWidth);
                messageContainerSenderName_.SetMaxLineWidth(maxLineWidth_);
                messageContainerMessageStatus_.SetMaxLineWidth(maxLineWidth_);
            }

            if ((useSpecialBigEmojiMode_ == true) && (messageContainer_.IsSpecialBigEmojiContent() == true))
            {
                if ((fontBigEmoji_ == null) || (isNewDefaultFont == true))
                {
                    fontBigEmoji_ = new FontPaint(ResourcesStuff.GetInstance().GetDimension(R.dimen.MessageWindowScreen_NewMessage_Font_BigEmoji_Size), 0xff000000 | ((0xffffff - (defaultFont_.getColor() & 0xffffff))), Typeface.NORMAL);
                    neededUpdateEntryReLayout = true;
                }

                messageContainer_.SetFontForAllTextParts(fontBigEmoji_, fontBigEmoji_, fontMentionItems_, false);
            }
            else
            {
                messageContainer_.SetFontForAllTextParts(fontDefault, defaultFontUrlLinks_, fontMentionItems_, updateAllTextParts);
            }

            // Media object fonts are applied again because they take the link font, which may have
            // changed.
            UpdateMediaObjectFonts(fontMediaObjectFileName_, fontMediaObjectFileSize_);

            if (neededUpdateEntryReLayout == true)
            {
                bWidthOrig_ = bWidth_ = messageContainer_.GetContentWidth();
                bHeightOrig_ = bHeight_ = messageContainer_.GetContentHeight();

                bWidthMaxInGroup_ = IsKeepOriginalWidthEntry() ? 0 : bWidth_;
            }
        }
    }

    /**
     * Encodes the text as UTF-8 and replaces the content, then applies big-emoji mode again, which
     * re-fonts and re-measures for the new text.
     */
    public void UpdateMessage(String fullMessageText)
    {
        byte[] messageContent = Utils.GetBytesOfString(fullMessageText, "UTF-8");
        UpdateMessage(messageContent, messageContent.length);

        SetUseSpecialBigEmojiMode(useSpecialBigEmojiMode_);
    }

    /**
     * Stores the bytes; parsing waits until a default font exists.
     */
    public void UpdateMessage(byte[] fullMessageText, int fullMessageTextLen)
    {
        msgData_ = fullMessageText;
        msgDataLen_ = fullMessageTextLen;

        if (defaultFont_ == null)
            return;

        ParseMessage();
    }

    /**
     * Fill colour for mentions of us, chosen from the theme and the accent colour. Each listed
     * accent maps to one of two fixed colours per theme; an accent that is not listed yields 0,
     * the same as a disabled setting.
     */
    public int GetMentionItemBackgroundColorForUs()
    {
        if (useBackgroundForMention_ == false) return 0;

        int backgroundColor = 0;

        if (ResourcesStuff.GetInstance().IsThemeBlack() == true)
        {
            int themeAccentColor = ResourcesStuff.GetInstance().GetThemeAccentColor();
            if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_RED_DARK)
            {
                backgroundColor = 0xffef6c00; // Mention background color - dark theme
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PINK_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PURPLE_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_PURPLE_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_INDIGO_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_BLUE_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CYAN_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_TEAL_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREEN_DARK)
            {
                backgroundColor = 0xffef6c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_GREEN_DARK)
            {
                backgroundColor = 0xffef6c00;
            }

            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIME_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_YELLOW_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_AMBER_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_ORANGE_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_ORANGE_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BROWN_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREY_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BLUE_GREY_DARK)
            {
                backgroundColor = 0xff0071c7;
            }
        }
        else // White
        {
            int themeAccentColor = ResourcesStuff.GetInstance().GetThemeAccentColor();
            if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_RED_LIGHT)
            {
                backgroundColor = 0xfff57c00; // Mention background color - light theme
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PINK_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PURPLE_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_PURPLE_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_INDIGO_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_BLUE_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CYAN_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_TEAL_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREEN_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_GREEN_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIME_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_YELLOW_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_AMBER_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_ORANGE_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_ORANGE_LIGHT)
            {
                backgroundColor = 0xff0080e0;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BROWN_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREY_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
            else if (themeAccentColor == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BLUE_GREY_LIGHT)
            {
                backgroundColor = 0xfff57c00;
            }
        }

        return backgroundColor;
    }
	/**
	 * Fill colour for mentions of others: transparent when disabled, otherwise one fixed colour
	 * per theme.
	 */
	public int GetMentionItemBackgroundColorForOthers(){
		if(!useBackgroundForMention_){
			return Color.TRANSPARENT;
		}
		
		if(ResourcesStuff.GetInstance().IsThemeBlack()){
			return 0xFF757575;
		}else{
			return 0xFF9E9E9E;
		}
	}
	public static int GetSharedDefaultSenderAvatarSize() {
		return sizeSenderAvatarDefault_;
	}
	/**
	 * Sets the shared avatar size to the height of a one-line bubble. A sample string is measured
	 * with a very wide wrap width so it stays on one line, then the top and bottom bubble padding
	 * are added and twice the inset is removed. A null font resets the size to -1.
	 */
	public static void SetUpSharedDefaultSenderAvatarSize(FontPaint defaultFont){
		if(defaultFont == null){
			sizeSenderAvatarDefault_ = -1;
		}else{
			MessageContainer m = new MessageContainer(false);
			m.InsertString("AgJI", defaultFont, 0, false);
			m.SetMaxLineWidth(1000000);
			int topDy = ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Top_Bubble_Dy);
			int bottomDy = ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Bottom_Bubble_Dy);
			sizeSenderAvatarDefault_ = m.GetContentHeight() + topDy + bottomDy - LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING*2;
		}
	}
	public FontPaint GetTextFont() {
		return defaultFont_;
	}
	public FontPaint GetBigEmojiTextFont() {
		return fontBigEmoji_;
	}

	/**
	 * Chooses bubbleBackgroundColor_ and bubbleUploadProgressBackgroundColor_ from the theme,
	 * urgency, type and sender, then passes both to the container's image elements. Checks run in
	 * this order: urgent, outgoing accent, pending, bot, then the plain left colour.
	 */
	protected final void SetBubbleImage(){
		if(ResourcesStuff.GetInstance().IsThemeBlack()){
			if(GetHasUrgentFlag()){
				bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_RIGHT_BACK_URGENT_THEME_DARK;
				if(type_ == 8 || type_ == 9){
					int clr = bubbleBackgroundColor_;
					// darken: scale each channel by 127/255
					float scale = 0.49803922f, offset = 0.0f;
					// Example: a channel value of 200 becomes (int)(200 × 0.498 / 255 × 255) = 99,
					// while the upload-progress colour keeps the undarkened value.
					bubbleBackgroundColor_ = Color.rgb(
							(int)((Color.red(clr) * scale / 255 + offset) * 255),
							(int)((Color.green(clr) * scale / 255 + offset) * 255),
							(int)((Color.blue(clr) * scale / 255 + offset) * 255)
						);
				}
			}else{
				// Non-urgent outgoing types other than pending use the accent for both colours.
				if(type_ == 1 || type_ == 5 ||
						type_ == 3 || type_ == 7 || type_ == 9){
					bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = ResourcesStuff.GetInstance().GetThemeAccentColor();
				}else{
					// A pending message uses the accent for the progress overlay and a darkened
					// accent for the base, so the overlay grows in full colour over a dimmer
					// bubble.
					if(type_ == 8){
						bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = ResourcesStuff.GetInstance().GetThemeAccentColor();
						int clr = bubbleBackgroundColor_;
						float scale = 0.49803922f, offset = 0.0f;
						bubbleBackgroundColor_ = Color.rgb(
								(int)((Color.red(clr) * scale / 255 + offset) * 255),
								(int)((Color.green(clr) * scale / 255 + offset) * 255),
								(int)((Color.blue(clr) * scale / 255 + offset) * 255)
							);
					}else{
						if(IsTrillianBotIncomingMessage()){
							bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_TRILLIAN_BOT_THEME_DARK;
						}else{
							if(type_ == 11){
								bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_THEME_DARK;
							}else{
								bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_THEME_DARK;
							}
						}
					}
				}
			}
		}else{
			if(GetHasUrgentFlag()){
				bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_RIGHT_BACK_URGENT_THEME_LIGHT;
				if(type_ == 8 || type_ == 9){
					int clr = bubbleBackgroundColor_;
					// lighten: blend each channel towards white
					float scale = 0.56078434f, offset = 0.43921566f;
					// Example: a channel value of 200 becomes (int)((200 × 0.5608 / 255 + 0.4392)
					// × 255) = 224.
					bubbleBackgroundColor_ = Color.rgb(
							(int)((Color.red(clr) * scale / 255 + offset) * 255),
							(int)((Color.green(clr) * scale / 255 + offset) * 255),
							(int)((Color.blue(clr) * scale / 255 + offset) * 255)
						);
				}
			}else{
				if(type_ == 1 || type_ == 5 ||
						type_ == 3 || type_ == 7 || type_ == 9){
					bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = ResourcesStuff.GetInstance().GetThemeAccentColor();
				}else{
					if(type_ == 8){
						bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = ResourcesStuff.GetInstance().GetThemeAccentColor();
						int clr = bubbleBackgroundColor_;
						float scale = 0.56078434f, offset = 0.43921566f;
						bubbleBackgroundColor_ = Color.rgb(
								(int)((Color.red(clr) * scale / 255 + offset) * 255),
								(int)((Color.green(clr) * scale / 255 + offset) * 255),
								(int)((Color.blue(clr) * scale / 255 + offset) * 255)
							);
					}else{
						if(IsTrillianBotIncomingMessage()){
							bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_TRILLIAN_BOT_THEME_LIGHT;
						}else{
							if(type_ == 11){
								bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT;
							}else{
								// In the light theme, group-chat senders get a palette colour. The
								// plain left colour stays for member indexes 0, 13 and 26, for
								// unknown senders (indexOf gives -1, and -1 % 13 is -1), and for
								// any lookup failure such as a null wnd_.
								bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT;
								if(type_ == 4 ||
									type_ == 6){
									
									try{
										int memberIndex = 0;
										// Members come from the contact's member list when it has
										// any, otherwise from the window's nickname list.
										if(wnd_.GetRemoteContact().getMemberCount() > 0){
											memberIndex = wnd_.GetRemoteContact().getMemberNames().indexOf(senderName_);
										}else{
											memberIndex = wnd_.GetNicknameList().indexOf(wnd_.GetNickname(senderName_));
										}
										memberIndex = memberIndex % 13;
										if(memberIndex == 1){
											bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_1_THEME_LIGHT;
										}else{
											if(memberIndex == 2){
												bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_2_THEME_LIGHT;
											}else{
												if(memberIndex == 3){
													bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_3_THEME_LIGHT;
												}else{
													if(memberIndex == 4){
														bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_4_THEME_LIGHT;
													}else{
														if(memberIndex == 5){
															bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_5_THEME_LIGHT;
														}else{
															if(memberIndex == 6){
																bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_6_THEME_LIGHT;
															}else{
																if(memberIndex == 7){
																	bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_7_THEME_LIGHT;
																}else{
																	if(memberIndex == 8){
																		bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_8_THEME_LIGHT;
																	}else{
																		if(memberIndex == 9){
																			bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_9_THEME_LIGHT;
																		}else{
																			if(memberIndex == 10){
																				bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_10_THEME_LIGHT;
																			}else{
																				if(memberIndex == 11){
																					bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_11_THEME_LIGHT;
																				}else{
																					if(memberIndex == 12){
																						bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_12_THEME_LIGHT;
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}catch(Throwable e){
									}
								}
								// The progress colour follows whichever base colour was picked.
								bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_;
							}
						}
					}
				}
			}
		}
		messageContainer_.SetImageElementCustomBackgroundColor(bubbleBackgroundColor_);
		messageContainer_.SetImageElementCustomUploadProgressBackgroundColor(bubbleUploadProgressBackgroundColor_);
	}
	
	/**
	 * Plain incoming bubble colour for the current theme, independent of this entry's state.
	 */
	public int GetLeftBubbleBackgroundColor(){
		if(ResourcesStuff.GetInstance().IsThemeBlack()){
			return BUBBLE_COLOR_LEFT_BACK_THEME_DARK;
		}else{
			return BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT;
		}
	}

	public int GetCurrentBubbleBackgroundColor(){
		return bubbleBackgroundColor_;
	}

	public MessageEntry GetStartBlockElement(){
		return startBlock_;
	}

	/**
	 * Detaches this entry from its group. It restores its own size if it was the start entry,
	 * becomes its own start block, and clears the previous entry's next pointer.
	 */
	public void ResetPreviousJoin(){
		if(this == startBlock_){//reset block size only for first message
			bWidth_ = bWidthOrig_;
			bHeight_ = bHeightOrig_;
			bWidthMaxInGroup_ = IsKeepOriginalWidthEntry() ? 0 : bWidth_;
		}
			
		startBlock_ = this;
		if(prevEntryInGroup_ != null){
			prevEntryInGroup_.nextEntryInGroup_ = null;
		}
		prevEntryInGroup_ = null;
		nextEntryInGroup_ = null;
	}
	
	/**
	 * Appends next to this entry's group; joining an entry to itself resets it to a standalone
	 * group of one.
	 */
	public void JoinMessage(MessageEntry next){
		
		if(this == next){
			bWidth_ = bWidthOrig_;
			bHeight_ = bHeightOrig_;
			prevEntryInGroup_ = null;
			nextEntryInGroup_ = null;
			bWidthMaxInGroup_ = IsKeepOriginalWidthEntry() ? 0 : bWidth_;
		}else{
		
			//chain entries:
			nextEntryInGroup_ = next;
			next.prevEntryInGroup_ = this;
			// next inherits this group's start entry. Its y_ is then this entry's bottom line plus
			// its own gap: y_ 100, content 40 and paddings 6 + 6 give 152, and an offset of 4
			// gives 156.
			next.startBlock_ = startBlock_;
			
	        //calc y coord of next message:
			next.y_ = GetBottomLine() + next.dyOffsetWithPreviousEntry_;
	        
			//processing MaxWidth
			if(!next.IsKeepOriginalWidthEntry()){
				// The group width is kept on the start entry and only grows.
				startBlock_.bWidthMaxInGroup_ = Math.max(startBlock_.bWidthMaxInGroup_, next.bWidth_);
			}
		}
	}
	
	public boolean IsInOneGroup(MessageEntry element){
		return startBlock_ == element.startBlock_;
	}

	public boolean IsLastElementInGroup(){
		return nextEntryInGroup_ == null;
	}
	
	public MessageEntry GetStartMessageOfThisGroup(){
		return startBlock_;
	}

	public MessageEntry GetNextMessageInThisGroup(){
		return nextEntryInGroup_;
	}
	
	public RectF GetPreviouslyUsed_bubbleRectWithoutArrow(){
		// a measuring pass without a canvas refreshes the stored bubble rectangle
		Draw(null, false, false);
		return previouslyUsed_bubbleRectWithoutArrow_;
	}
	/**
	 * Paints the entry, or only measures when canvas is null. It picks the horizontal origin and
	 * name-row offset by type, moves the bubble down for single-mode reactions, then paints the
	 * bubble and upload overlay, avatar, name row, read-receipt icon, content, cursor and
	 * selection, cancelled-send badge and status label. Reactions come last, placed around the
	 * stored bubble rectangle, and every translate is undone.
	 */
	@Override
	protected void Draw(Canvas canvas, boolean drawCursor, boolean drawSelection) {
		if (skipDrawing_) {
			if (canvas != null) {
				canvas = null;
			}
		}

		// Layer filter: when MessageContainer.GetLayersToDraw is not 0, bubbles, avatar and name
		// row are painted only in the layer the content prefers, and the error badge only in layer
		// 2.
		int layerOfContent = messageContainer_.GetPreferredLayerToDraw();

		boolean isNeedToDrawBubble = IsNeedToDrawBubble();
		boolean isKeepOriginalWidth = IsKeepOriginalWidthEntry();		
		boolean isInError = false;
		if (IsImageEntry() && GetImageEntry().IsImageInLoadingErrorState()) {
			isInError = true;
		} else {
			if (IsMediaServerObjectEntry() && GetMediaServerObjectEntry().IsObjectInLoadingErrorState()) {
				isInError = true;
			}
		}

		boolean isInBigEmojiMode = messageContainer_.IsSpecialBigEmojiContent();
		boolean isInDownloadPausedMode = false;
		if (GetMediaObjectInfo() != null) {
			isInDownloadPausedMode = GetMediaObjectInfo().downloadPaused_;
		}

		// A shared default avatar size overrides both this entry's size and its start entry's.
		if (sizeSenderAvatarDefault_ > 0) {
			if (startBlock_ != null) {
				startBlock_.sizeSenderAvatar_ = sizeSenderAvatarDefault_;
			}
			sizeSenderAvatar_ = sizeSenderAvatarDefault_;
		}

		int drawingX = 0;
		int drawingY = y_;
		int rightDrawingXForBubble = 0;
		
		int localLeftBubbleX = LEFT_BUBBLE_DX;
		// Outgoing types: drawingX places the bubble by this entry's own width and
		// rightDrawingXForBubble by the group's widest entry, both 2dp in from the right. The
		// content also moves below the name row when that row is shown.
		if (type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7) {
			// outgoing messages are aligned to the right edge
			int rightDrawingXForBubble_Inside = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f);
			int rightSideOrigModePos = width_ - bWidthOrig_ - (isNeedToDrawBubble ? (LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX) : 0);
			localLeftBubbleX = RIGHT_BUBBLE_DX;
			int rightSideGroupModePos = isKeepOriginalWidth ? rightSideOrigModePos : width_ - startBlock_.bWidthMaxInGroup_ - (isNeedToDrawBubble ? (LEFT_BUBBLE_DX + localLeftBubbleX) : 0);
			if (IsNeedToDrawSenderInfoName()) {
				drawingY += messageContainerSenderName_.GetContentHeight() + SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;
			}
			rightDrawingXForBubble = rightSideGroupModePos - rightDrawingXForBubble_Inside;
			drawingX = rightSideOrigModePos - rightDrawingXForBubble_Inside;
		} else if (type_ == 4 || type_ == 2 || type_ == 0 || type_ == 10 || type_ == 6) {
			int leftMargin = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(11.0f);
			int avatarSpace = startBlock_.IsNeedToAddSpaceForSenderInfoAvatar() ? startBlock_.sizeSenderAvatar_ + AVATAR_BUBBLE_LEFT_PADDING + LEFT_BUBBLE_IMAGE_INTERNAL_LEFT_PADDING : 0;
			// During the avatar animation the left shift shrinks with alpha: 255 keeps the full
			// avatar space, 0 removes it plus the triangle width, and 128 removes about half of
			// that.
			if (drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_) {
				if (startBlock_.IsNeedToAddSpaceForSenderInfoAvatar()) {
					avatarSpace += -(int)((1.0f - ((float)drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__alpha_/255.0f)) * (startBlock_.sizeSenderAvatar_ + AVATAR_BUBBLE_LEFT_PADDING + LEFT_BUBBLE_IMAGE_INTERNAL_LEFT_PADDING + BUBBLE_TRIANGLE_DW_SIZE));
				}
			}
			if (IsNeedToDrawSenderInfoName()) {
				drawingY += messageContainerSenderName_.GetContentHeight() + SENDER_NAME_BOTTOM_PADDING + SENDER_NAME_TOP_PADDING;
			}
			localLeftBubbleX = LEFT_BUBBLE_DX;
			drawingX = avatarSpace + leftMargin;
			rightDrawingXForBubble = drawingX;
		} else if (type_ == 100 || type_ == 150 || type_ == 200) {
			localLeftBubbleX = 0;
		}

		int reactions_height_ = 0;
		int bubbleY = drawingY;
		// Single-mode reactions sit above the bubble, so the bubble starts lower by their measured
		// height.
		if (!(reactions_.allList.isEmpty()) && !IsMultipleReactionsMode()) {
			reactions_height_ = DrawReactions(null, 0, (float)0.0, (float)0.0, (float)0.0);
			bubbleY += reactions_height_;
		}
		// The upload overlay is drawn while the bytes sent are below the total. Its width is the
		// bubble width scaled by bytes/total, e.g. 300 × 250 / 1000 = 75.
		boolean isUploadingInProgress = uploadProgressBytes_ < uploadProgressTotalBytes_;

		if (isNeedToDrawBubble && !IsNeedToUseTransparentBubble()) {
			if (type_ == 4 || type_ == 2 || type_ == 0 || type_ == 10 || type_ == 6) {
				if (MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == layerOfContent) {
					// With keep-original width the bubble uses this entry's width; otherwise it
					// uses the group's widest entry. The call also stores the body rectangle in
					// previouslyUsed_bubbleRectWithoutArrow_, and the arrow is drawn only on the
					// group's last entry.
					if (isKeepOriginalWidth) {
						DrawLeftBubble(canvas, bubbleBackgroundColor_, drawingX, bubbleY, bWidthOrig_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX, bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, IsLastElementInGroup(), bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						if (isUploadingInProgress) {
							DrawLeftBubble(canvas, bubbleUploadProgressBackgroundColor_, drawingX, bubbleY, (int)((bWidthOrig_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX) * uploadProgressBytes_ / uploadProgressTotalBytes_), bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, false, bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						}
					} else {
						DrawLeftBubble(canvas, bubbleBackgroundColor_, drawingX, bubbleY, startBlock_.bWidthMaxInGroup_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX, bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, IsLastElementInGroup(), bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						if (isUploadingInProgress) {
							DrawLeftBubble(canvas, bubbleUploadProgressBackgroundColor_, drawingX, bubbleY, (int)((startBlock_.bWidthMaxInGroup_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX) * uploadProgressBytes_ / uploadProgressTotalBytes_), bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, false, bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						}
					}
				}
			}

			else if (type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7
					|| type_ == 11) {
				// The unread marker (type 11) also uses the right-side bubble shape.
				if (MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == layerOfContent) {
					if (isKeepOriginalWidth) {
						DrawRightBubble(canvas, bubbleBackgroundColor_, drawingX, bubbleY, bWidth_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX, bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, IsLastElementInGroup(), bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						if (isUploadingInProgress) {
							DrawRightBubble(canvas, bubbleUploadProgressBackgroundColor_, drawingX, bubbleY, (int)((bWidth_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX) * uploadProgressBytes_ / uploadProgressTotalBytes_), bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, false, bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						}
					} else {
						DrawRightBubble(canvas, bubbleBackgroundColor_, rightDrawingXForBubble, bubbleY, startBlock_.bWidthMaxInGroup_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX, bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, IsLastElementInGroup(), bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						if (isUploadingInProgress) {
							DrawRightBubble(canvas, bubbleUploadProgressBackgroundColor_, rightDrawingXForBubble, bubbleY, (int)((startBlock_.bWidthMaxInGroup_ + LEFT_BUBBLE_DX + RIGHT_BUBBLE_DX) * uploadProgressBytes_ / uploadProgressTotalBytes_), bHeight_ + BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY, false, bubblePath_, rectFTmp1_, bubblePaint_, drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_, previouslyUsed_bubbleRectWithoutArrow_);
						}
					}
				}
			}
		}
		if (MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == layerOfContent) {
			// For type 10 the typing avatar is drawn, and a nickname avatar is drawn whenever one
			// is available. If neither was drawn, the contact-list avatar is tried, and as a last
			// resort a rendered initials image is used.
			if (startBlock_.IsNeedToAddSpaceForSenderInfoAvatar() && IsLastElementInGroup()) {
				int oldAlpha = 0;
				// Alpha is applied to the shared image paint and restored afterwards.
				if (drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_) {
					oldAlpha = Utils.GetImageTransformBestPaint().getAlpha();
					Utils.GetImageTransformBestPaint().setAlpha(drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__alpha_);
				}
				boolean avatarFetchOK = false;
				// The avatar is bottom-aligned with the bubble and sits to the left of drawingX,
				// with AVATAR_BUBBLE_LEFT_PADDING between them.
				senderAvatarBounds_.set(drawingX - sizeSenderAvatar_ - AVATAR_BUBBLE_LEFT_PADDING, bubbleY + bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) - LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING - sizeSenderAvatar_, drawingX - AVATAR_BUBBLE_LEFT_PADDING, bubbleY + sizeSenderAvatar_ + bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) - LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING - sizeSenderAvatar_);
				if (wnd_ != null && type_ == 10) {
					
					avatarTypingBubbleDrawable_.setup(true, null, null, null, sizeSenderAvatar_, false, wnd_, true);
					avatarTypingBubbleDrawable_.setBounds(senderAvatarBounds_);
				
					if (canvas != null) {
						avatarTypingBubbleDrawable_.draw(canvas);
					}
					avatarFetchOK = true;
				}
				if (GetNickname() != null) {
					Bitmap avatar = GetNickname().GetOverloadedAvatar(sizeSenderAvatar_);								
					if (avatar != null) {
						if (canvas != null) {
							canvas.drawBitmap(avatar, senderAvatarBounds_.left, senderAvatarBounds_.top, Utils.GetImageTransformBestPaint());
						}
						avatarFetchOK = true;
					}
				}
				if (!avatarFetchOK) {
					ContactList.Contact contactEntry = GetContactFromOurListForSender();
					contactEntry = ContactListTreeView.resolveAvatarContact(contactEntry);
					if (contactEntry != null) {
						Bitmap avatar = contactEntry.getAvatar(sizeSenderAvatar_, -1, true, true);
						if (avatar != null) {
							if (canvas != null) {
								canvas.drawBitmap(avatar, senderAvatarBounds_.left, senderAvatarBounds_.top, Utils.GetImageTransformBestPaint());
							}
							avatarFetchOK = true;
						}
					}						
				}
				if (!avatarFetchOK) {
					rectTmp1.set(senderAvatarBounds_.left, senderAvatarBounds_.top, 0, 0);
					rectTmp1.right = rectTmp1.left + sizeSenderAvatar_;
					rectTmp1.bottom = rectTmp1.top + sizeSenderAvatar_;
					int contactListMainName_BackgroundColor_ = ResourcesStuff.GetInstance().GetThemeAccentColor();
					ContactList.Contact contactEntry = GetContactFromOurListForSender();
					if (canvas != null) {
						canvas.drawBitmap(
								ContactListTreeHelper.renderInitialsAvatar(
										GetBestDisplayNameForSender(),											
										(contactEntry!=null)?contactEntry.getTitle():null,
										(contactEntry!=null)?contactEntry.getSecondaryName():null,
										contactListMainName_BackgroundColor_, 
										-1, sizeSenderAvatar_, true, 
										false, true
										),
								null, rectTmp1, Utils.GetImageTransformBestPaint()
						);
					}
				}
				if (drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_) {
					Utils.GetImageTransformBestPaint().setAlpha(oldAlpha);
				}
			}
			if (IsNeedToDrawSenderInfoName()) {
				// Name row x: incoming rows start at the content start inside the bubble; outgoing
				// rows are right-aligned at width_ minus the row width minus twice
				// RIGHT_BUBBLE_DX. The row's y lies above the bubble and above any single-mode
				// reactions.
				int rightDrawingX_Inside = drawingX + localLeftBubbleX;
				boolean leftJustifySenderInfo = true;
				if (type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7) {
					rightDrawingX_Inside = width_ - messageContainerSenderName_.GetContentWidth() - RIGHT_BUBBLE_DX * 2;
					leftJustifySenderInfo = false;
				}
				int rightDrawingY_Inside = bubbleY + LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING - messageContainerSenderName_.GetContentHeight() - SENDER_NAME_BOTTOM_PADDING - reactions_height_;
				// The urgent marker is a square one font height plus 4dp across. On left-aligned
				// rows the name shifts right to make room; on right-aligned rows the marker goes
				// to the name's left.
				if (GetHasUrgentFlag()) {
					if (fontSenderName_ != null) {
						int iconSize = fontSenderName_.getHeight() + (int)ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
						if (leftJustifySenderInfo) {
							urgentIconDrawable_.setBounds(rightDrawingX_Inside, rightDrawingY_Inside + messageContainerSenderName_.GetContentHeight() - iconSize + (int)ResourcesStuff.GetInstance().ConvertDipToPixel(1.0f), 0, 0);
							urgentIconDrawable_.setBounds(urgentIconDrawable_.getBounds().left, urgentIconDrawable_.getBounds().top, urgentIconDrawable_.getBounds().left + iconSize, urgentIconDrawable_.getBounds().top + iconSize);
							rightDrawingX_Inside += iconSize + (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
						} else {
							urgentIconDrawable_.setBounds(rightDrawingX_Inside - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f) - iconSize, rightDrawingY_Inside + messageContainerSenderName_.GetContentHeight() - iconSize + (int)ResourcesStuff.GetInstance().ConvertDipToPixel(1.0f), 0, 0);
							urgentIconDrawable_.setBounds(urgentIconDrawable_.getBounds().left, urgentIconDrawable_.getBounds().top, urgentIconDrawable_.getBounds().left + iconSize, urgentIconDrawable_.getBounds().top + iconSize);
						}
						if (canvas != null) {
							int oldAlpha = 0;
							if (drawingMode_ApplyAlphaToSenderName__apply_) {	
								oldAlpha = urgentIconDrawable_.getAlpha();
								urgentIconDrawable_.setAlpha(drawingMode_ApplyAlphaToSenderName__alpha_);
							}
							urgentIconDrawable_.draw(canvas);
							if (drawingMode_ApplyAlphaToSenderName__apply_) {
								urgentIconDrawable_.setAlpha(oldAlpha);
							}
						}
					}
				}					
				if (canvas != null) {
					canvas.translate(rightDrawingX_Inside, rightDrawingY_Inside);
				}						
				if (canvas != null) {
					messageContainerSenderName_.Draw(canvas);						
				}
				// The boxed BOT badge follows the name for bot nicknames, or when the sender is
				// the bot this window talks to.
				if (fontSenderBOT_ != null && ((nickname_ != null && nickname_.bot) || (senderName_ != null && wnd_ != null && MessageWindows.GetInstance().IsTrillianBotChatContact(senderName_, wnd_.GetRemoteContact().getGroup()) && Utils.strEqualIgnoreCase(senderName_, wnd_.GetRemoteContact().getName())))) {
					String BOTLabel = ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__BOT);
					fontSenderBOT_.getTextBounds(BOTLabel, 0, BOTLabel.length(), rectTmp1);
					int box_padding_x = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
					int box_padding_y = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
					int draw_positionX = messageContainerSenderName_.GetContentWidth() + (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
					int draw_positionY = -box_padding_y + (messageContainerSenderName_.GetContentHeight() - fontSenderBOT_.getHeight()) / 2;
					rectFTmp1_.set(
							draw_positionX,
							draw_positionY, 
							rectTmp1.right - rectTmp1.left + draw_positionX + box_padding_x * 2,
							rectTmp1.bottom - rectTmp1.top + draw_positionY + box_padding_y * 2
					);
					bubblePaint_.setColor(bubbleBackgroundColor_);
					if (canvas != null) {
						canvas.drawRoundRect(rectFTmp1_, ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f), ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f), bubblePaint_);
						canvas.drawText(
								BOTLabel,
								draw_positionX + box_padding_x,
								draw_positionY + box_padding_y + fontSenderBOT_.getHeight() - fontSenderBOT_.descent(),
								fontSenderBOT_
						);
					}
				}				
				if (canvas != null) {
					canvas.translate(-rightDrawingX_Inside, -rightDrawingY_Inside);
				}	
			}
		}	
		// Drawn only when an ack timestamp exists, the status icon is enabled and the account
		// shows read receipts. Original types 1, 3, 5 and 7 get a double check, tinted with the
		// accent once acknowledged (a fixed colour when urgent) and with the sent colour before
		// that. Original type 9 gets a single check. mutate keeps the tint off the shared resource
		// drawable.
		boolean drawReadReceiptsStatus = (AstraAccountProfile.GetInstance().GetOptionInt("Account.ShowReadReceipts") != 0);
		if (peerackedtimestamp_ > 0 && showMessageStatusIcon_ && drawReadReceiptsStatus) {
			Resources res = TrillianApplication.GetTrillianAppInstance().getResources();
			float multi = 1;
			BitmapDrawable d = null;
			if ((GetMessageTypeOriginal() == 7 || GetMessageTypeOriginal() == 5 || GetMessageTypeOriginal() == 3 || GetMessageTypeOriginal() == 1) && timestamp <= peerackedtimestamp_)  {
				int iconSize = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
				multi = 0.8f;
				d = (BitmapDrawable)res.getDrawable(R.drawable.ic_check_all_white_24dp).mutate();
				if (hasUrgentFlag_) {
					d.setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
				} else {
					d.setColorFilter(ResourcesStuff.GetInstance().GetThemeAccentColor(), PorterDuff.Mode.MULTIPLY);
				}
			} else if (GetMessageTypeOriginal() == 7 || GetMessageTypeOriginal() == 5 || GetMessageTypeOriginal() == 3 || GetMessageTypeOriginal() == 1) {
				int iconSize = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
				multi = 0.8f;
				d = (BitmapDrawable)res.getDrawable(R.drawable.ic_check_all_white_24dp).mutate();
				if (colorSentDeliveredOutgoingStateColor_ != 0) {
					d.setColorFilter(colorSentDeliveredOutgoingStateColor_, PorterDuff.Mode.MULTIPLY);
				} else {
					d.setColorFilter(fontSenderTimestamp_.getColor(), PorterDuff.Mode.MULTIPLY);
				}
			} else if (GetMessageTypeOriginal() == 9) {
				int iconSize = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
				multi = 0.8f;
				d = (BitmapDrawable)res.getDrawable(R.drawable.ic_check_white_24dp).mutate();
				if (colorSentDeliveredOutgoingStateColor_ != 0) {
					d.setColorFilter(colorSentDeliveredOutgoingStateColor_, PorterDuff.Mode.MULTIPLY);
				} else {
					d.setColorFilter(fontSenderTimestamp_.getColor(), PorterDuff.Mode.MULTIPLY);
				}
			}
			if (d != null) {
				// The icon is scaled to 80%, ends 12dp left of drawingX, and its bottom meets the
				// bubble bottom minus the bottom padding.
				int left = drawingX - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(12.0f) - (int)(d.getBitmap().getWidth() * multi);
				int top = bubbleY + (bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) - BUBBLE_BOTTOM_DY) - (int)(d.getBitmap().getHeight() * multi);
				d.setBounds(left, top, left + (int)(d.getBitmap().getWidth() * multi), top + (int)(d.getBitmap().getHeight() * multi));
				if (canvas != null) {
					int oldAlpha = 0;
					if (drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_) {	
						oldAlpha = d.getAlpha();
						d.setAlpha(drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_);
					}
					d.draw(canvas);
					if (drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_) {
						d.setAlpha(oldAlpha);
					}
				}
			}
		}
		
		// The content origin lies inside the bubble padding. Without a bubble the content starts
		// at drawingX, nudged for big emoji.
		int content_draw_positionX = drawingX + localLeftBubbleX;
		int content_draw_positionY = bubbleY + BUBBLE_TOP_DY;
		
		if (!isNeedToDrawBubble) {

			content_draw_positionX = drawingX;
			if (useSpecialBigEmojiMode_ && isInBigEmojiMode) {
				if (type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7) {
					content_draw_positionX = (int)(drawingX - BIG_EMOJI_DW_OFFSET);
				} else {
					content_draw_positionX = (int)(drawingX + BIG_EMOJI_DW_OFFSET);
				}
			}
			
			content_draw_positionY = bubbleY;
		}
	
		if (canvas != null) {
			canvas.translate(content_draw_positionX, content_draw_positionY);			
			if (!(drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_)) {
				messageContainer_.Draw(canvas);				
			}
		}
		
		// Bubble-less entries store the content box here, because no bubble helper ran to set it.
		if (!isNeedToDrawBubble) {			
			previouslyUsed_bubbleRectWithoutArrow_.set(
					content_draw_positionX,
					content_draw_positionY,
					content_draw_positionX + bWidth_,
					content_draw_positionY + bHeight_
			);
		}
		
		if (drawCursor) {
			if (canvas != null && !(drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_)) {
				messageContainer_.GetCursor().DrawCursor(canvas);	
			}
		}
		if (drawSelection && HasFocus()) {	
			if (canvas != null && !(drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_)) {
				messageContainer_.GetCursor().DrawSelection(canvas);	
			}
		}			
		if (MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == 2) {
			if (sendingCancelled_) {
				if (type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7) {
					if (isKeepOriginalWidth) {
						// The canvas is still translated to the content origin, so the badge
						// position subtracts it. The badge sits left of the bubble, vertically
						// centred.
						int bubbleErrorIcon_X = drawingX - content_draw_positionX - BUBBLE_ERROR_ICON_DX - BUBBLE_ERROR_ICON_WIDTH;
						int bubbleErrorIcon_Y = bubbleY - content_draw_positionY + (bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) - BUBBLE_ERROR_ICON_WIDTH) / 2;
						if (canvas != null) {
							DrawBubbleErrorIcon(canvas, bubbleErrorIcon_X, bubbleErrorIcon_Y, BUBBLE_ERROR_ICON_WIDTH, errorIconPaint_);
						}
					} else {
						int bubbleErrorIcon_X = drawingX + (rightDrawingXForBubble - drawingX) - content_draw_positionX - BUBBLE_ERROR_ICON_DX - BUBBLE_ERROR_ICON_WIDTH;
						int bubbleErrorIcon_Y = bubbleY + (drawingY - bubbleY) - content_draw_positionY + (bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) - BUBBLE_ERROR_ICON_WIDTH) / 2;
						if (canvas != null) {
							DrawBubbleErrorIcon(canvas, bubbleErrorIcon_X, bubbleErrorIcon_Y, BUBBLE_ERROR_ICON_WIDTH, errorIconPaint_);
						}
					}				
				}		
			}		
		}
		if (canvas != null) {
			canvas.translate(-content_draw_positionX, -content_draw_positionY);
		}		
		if ((type_ == 8 || type_ == 9 || type_ == 1 || type_ == 3 || type_ == 5 || type_ == 7)) {
			if (showMessageBottomLabel_) {
				// The status label sits below the bubble, right-aligned like the name row, and 2dp
				// higher in big-emoji mode.
				int messageStatus_Draw_positionX = width_ - messageContainerMessageStatus_.GetContentWidth() - RIGHT_BUBBLE_DX * 2;
				int messageStatus_Draw_positionY = bubbleY + MESSAGE_STATUS_TOP_PADDING + bHeight_ + (isNeedToDrawBubble ? (BUBBLE_TOP_DY + BUBBLE_BOTTOM_DY) : 0) + (isInBigEmojiMode?-(int)ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f):0);			
				if (canvas != null) {
					canvas.translate(messageStatus_Draw_positionX, messageStatus_Draw_positionY);
					messageContainerMessageStatus_.Draw(canvas);
					canvas.translate(-messageStatus_Draw_positionX, -messageStatus_Draw_positionY);
				}
			}			
		}		
		// Reactions are drawn last, positioned from the rectangle stored during this pass.
		DrawReactions(
				canvas,
				previouslyUsed_bubbleRectWithoutArrow_.left,
				previouslyUsed_bubbleRectWithoutArrow_.top,
				previouslyUsed_bubbleRectWithoutArrow_.width(),
				previouslyUsed_bubbleRectWithoutArrow_.height()
		);		
	}

	/**
	 * Distance of the arrow centre above the bubble bottom: half the shared avatar size, so an
	 * unset size of -1 gives 0.
	 */
	public static int GetArrowBottomOffset()
	{
		return (sizeSenderAvatarDefault_ / 2);
	}
	/**
	 * Draws a circle outline, fixedSize across at (x, y), with a centred '!'. The glyph's left
	 * bearing is subtracted so it centres visually, and the baseline sits at half the spare height
	 * plus the glyph height; for example, fixedSize 72 and glyph height 40 give y + 56.
	 */
	private void DrawBubbleErrorIcon(Canvas canvas, int x, int y, int fixedSize, Paint p) {
		if (canvas == null)
			return;
		
		// draw the border red line .....
		final float strokeW = ResourcesStuff.GetInstance().ConvertDipToPixel(1);
		p.setColor( (255<<24) | (0xEA) << 16 | (0x33<<8) | (0x23));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(strokeW);
		float wHalfF=((float)fixedSize / 2f);
		canvas.drawCircle(wHalfF + x, wHalfF + y, wHalfF, p);		
		
		if (BUBBLE_ERROR_ICON_FONT==null){
			BUBBLE_ERROR_ICON_FONT=new FontPaint(fixedSize*0.8f, (255<<24) | (0xFF) << 16, Typeface.NORMAL);
		}
		

		rectTmp1.set(0, 0, 0, 0);

		BUBBLE_ERROR_ICON_FONT.getTextBounds("!", 0, 1, rectTmp1);
		final float width = rectTmp1.right - rectTmp1.left, height = rectTmp1.bottom - rectTmp1.top;

		float xpos, ypos;
		
		xpos = (float)x + (wHalfF - width / 2f - rectTmp1.left);
		ypos = (float)y + (fixedSize - height )/2f + height;

		canvas.drawText("!", xpos, ypos, BUBBLE_ERROR_ICON_FONT);
		

	}
	
	
	/**
	 * Rebuilds the content from msgData_: clears the containers, resets the sizes, parses, makes
	 * unread-marker entries (type 11) a single line, measures, and frees the bytes. It then
	 * rebuilds the name row, media fonts and padding; padding comes after measuring because it
	 * does not change the content size.
	 */
	private void ParseMessage() {
		messageContainerMessageStatus_.RemoveAllElements();
		messageContainer_.RemoveAllElements();
		messageContainer_.SetMaxLineWidth(maxLineWidth_);
		messageContainerSenderName_.SetMaxLineWidth(maxLineWidth_);
		messageContainerMessageStatus_.SetMaxLineWidth(maxLineWidth_);

		bWidth_=bHeight_=0;
		bWidthOrig_=bHeightOrig_=0;
		
		bWidthMaxInGroup_=0;
		
		messageHtmlParser_.ParseMessage(messageContainer_, wnd_, msgData_, msgDataLen_, defaultFont_, defaultFontUrlLinks_, cacheImages_, wnd_!=null ? wnd_.GetRemoteContact().getGroup() : null);

		if (type_ == 11) {
			messageContainer_.MakeOneLineMessage(defaultFont_);
		}
		else {
			messageContainer_.SetIgnoreLeadingLineSpaces(true);
		}

		bWidthOrig_ = bWidth_ = messageContainer_.GetContentWidth();
		bHeightOrig_ = bHeight_ = messageContainer_.GetContentHeight();
		
		bWidthMaxInGroup_=IsKeepOriginalWidthEntry() ? 0 : bWidth_;

		msgData_ = null;

		messageContainerSenderName_.RemoveAllElements();
		UpdateSenderNameFont(fontSenderName_, fontSenderBOT_, fontSenderBOTName_, fontSenderTimestamp_, fontReadTimestamp_, colorSentDeliveredOutgoingStateColor_);
		UpdateMediaObjectFonts(fontMediaObjectFileName_, fontMediaObjectFileSize_);
		
		UpdateBubbleInternalPadding();
	}
	/**
	 * Content with mentions gets 5dp top and bottom padding; other content gets the resource
	 * values.
	 */
	private void UpdateBubbleInternalPadding(){
		if (messageContainer_.ContainsMentionItems()){
			BUBBLE_TOP_DY=(int) ResourcesStuff.GetInstance().ConvertDipToPixel(5);
			BUBBLE_BOTTOM_DY=(int) ResourcesStuff.GetInstance().ConvertDipToPixel(5);
		}
		else{
			BUBBLE_TOP_DY=(int) ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Top_Bubble_Dy);
			BUBBLE_BOTTOM_DY=(int) ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Bottom_Bubble_Dy);
		}
	}
	
	public void MakeNLineMessage(FontPaint font, int cnt) {
		messageContainer_.MakeNLineMessage(font, cnt);
	}

	public final void SetEmoticonSize(int size) {
		messageContainer_.SetEmoticonSize(size);
	}

	/**
	 * Looks the nickname up on first use and caches it; while no nickname is found, the lookup
	 * repeats on each call.
	 */
	private final MessageWindows.MessageWindow.Nickname GetNickname()
	{
		if (nickname_==null && wnd_!=null && senderName_!=null){
			nickname_=wnd_.GetNickname(senderName_);
		}
		return nickname_;
	}
	/**
	 * Returns the display text of the first matching contact in the window's group, or else the
	 * raw name. wnd_ must be set whenever remoteContactName_ is.
	 */
	public String GetBestDisplayNameForRemoteContact() {
		if (remoteContactName_==null)
			return null;
		
		ContactList.ContactBucket entry=ContactList.getInstance().getContacts(wnd_.GetRemoteContact().getGroup(), remoteContactName_);
		if (entry!=null && entry.contacts.size()>0){
			return ((ContactList.Contact) entry.contacts.firstElement()).getDisplayText();
		}
		return remoteContactName_;
	}
	/**
	 * Name priority: the typing list text for type 10, then the contact-list entry, the nickname,
	 * the window's own contact for one-to-one chats, and finally the raw sender name.
	 */
	public String GetBestDisplayNameForSender(){
		if (type_ == 10) {
			return wnd_!=null ? wnd_.GetRemoteTypingListTextForTypingBubble() : null;
		}
		final MessageWindows.MessageWindow.Nickname nickname=GetNickname();
		final ContactList.Contact contact=GetContactFromOurListForSender();
		if (contact!=null) {
			return PhoneCountryCodeList.GetBestPhoneContactDisplayName(contact.getDisplayText(), contact.getName());
		}
		else if (nickname!=null && nickname.nick!=null){
			return nickname.nick;
		}
		else if (wnd_!=null && wnd_.GetRemoteContact().isContact() && wnd_.GetRemoteContact().getDisplayText()!=null){
			return PhoneCountryCodeList.GetBestPhoneContactDisplayName(wnd_.GetRemoteContact().getDisplayText(), wnd_.GetRemoteContact().getName());
		}
		return senderName_;
	}	
	/**
	 * Tries the nickname's contact first, then looks up the sender by service and group.
	 */
	private ContactList.Contact GetContactFromOurListForSender() {
		MessageWindows.MessageWindow.Nickname nick=GetNickname();
		
		if (nick!=null) {
			ContactList.Contact contact = wnd_.GetContactFromOurListForNickname(nick.name);
			if (contact != null) return contact;
		}
		
		if (senderName_!=null && wnd_!=null) {
			ContactList.Contact contact = ContactList.getInstance().lookupContact(wnd_.GetRemoteContact().getService(), wnd_.GetRemoteContact().getGroup(), senderName_);
			if (contact != null) return contact;
		}
		
		return null;
	}


	/**
	 * Stores the acknowledged timestamp and returns true when this outgoing message is covered by
	 * it, e.g. message 1000 with ack 1200.
	 */
	public boolean UpdatePeerAckedTimestamp(long timestamp_) {
		boolean res = false;

		if (
				type_ == 8 ||
				type_ == 9 ||
				type_ == 1 ||
				type_ == 3 ||
				type_ == 5 ||
				type_ == 7
			) {
			if (timestamp <= timestamp_) {
				res = true;
			}
		}
		peerackedtimestamp_ = timestamp_;
		

		return res;
	}
	
	/**
	 * Returns whether the value changed.
	 */
	public boolean SetShowMessageStatusIcon(final boolean newValue) {
		boolean res = false;
		
		if (showMessageStatusIcon_ != newValue) {
			res = true;
		}
		
		showMessageStatusIcon_ = newValue;

		return res;
	}
	public boolean SetShowReadReceiptInfoText(final boolean newValue){
		return SetShowMessageBottomLabel(newValue);
	}
	public boolean GetShowReadReceiptInfoText(){
		return showMessageBottomLabel_;
	}
	public boolean GetShowMessageBottomLabel() {
		return showMessageBottomLabel_;
	}
	/**
	 * Turning the label on builds the read-receipt text. If nothing is produced, as for incoming
	 * types or without a window, the label stays off and false is returned.
	 */
	public boolean SetShowMessageBottomLabel(final boolean newValue) {
		boolean res = false;

		if (showMessageBottomLabel_ != newValue) {
			res = true;
		}

		showMessageBottomLabel_ = newValue;

		if (res) {
			if (newValue) {
				// re-generate string
				messageContainerMessageStatus_.RemoveAllElements();
				
				if (wnd_ != null) {
					if (
						type_ == 8 ||
						type_ == 9 ||
						type_ == 1 ||
						type_ == 3 ||
						type_ == 5 ||
						type_ == 7) {
						final String displayText = wnd_.GetReadReceiptInfoText(timestamp);
						messageContainerMessageStatus_.InsertString(displayText, fontReadTimestamp_, 0, false);
					}
				}

				if (messageContainerMessageStatus_.GetCursor().GetElementsCount() <= 0) {
					showMessageBottomLabel_ = false;
					res = false;
				}
			}
			else {
				messageContainerMessageStatus_.RemoveAllElements();
			}
		}

		return res;
	}
	
	/**
	 * Overload that uses the default 4dp corner radius and leaves painting enabled.
	 */
	public static void DrawLeftBubble(
			Canvas canvas,
			int bgColor,
			int x,
			int y,
			int w,
			int h,
			boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			RectF resultBubbleRectF
			) {
		DrawLeftBubble(
				canvas,
				bgColor,
				x,
				y,
				w,
				h,
				ResourcesStuff.GetInstance().ConvertDipToPixel(4),
				drawArrow,
				bubbleArrow,
				bubbleContainerRectF,
				paint,
				false,
				0,
				resultBubbleRectF
			);
	}


	/**
	 * Overload that uses the default 4dp corner radius.
	 */
	public static void DrawLeftBubble(
			Canvas canvas,
			int bgColor,
			int x,
			int y,
			int w,
			int h,
			boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			boolean reDrawShadowOnly,
			int maxShadowSize,
			RectF resultShadowRect
			) {
		DrawLeftBubble(
				canvas,
				bgColor,
				x,
				y,
				w,
				h,
				ResourcesStuff.GetInstance().ConvertDipToPixel(4),
				drawArrow,
				bubbleArrow,
				bubbleContainerRectF,
				paint,
				reDrawShadowOnly,
				maxShadowSize,
				resultShadowRect
			);
	}

	/**
	 * Draws a rounded bubble whose arrow points left; the left BUBBLE_TRIANGLE_DW_SIZE of w holds
	 * the arrow. A width not larger than that returns with an empty path, which also skips a
	 * zero-width progress overlay. resultShadowRect receives the body rectangle. reDrawShadowOnly
	 * suppresses all painting but still computes the rectangles.
	 */
	public static void DrawLeftBubble(
			Canvas canvas,
			int bgColor,
			int x, int y,
			int w, int h, final float radiusRoundRect, boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			boolean reDrawShadowOnly,
			int maxShadowSize,
			RectF resultShadowRect
			) {

		// Drawing the bubble outline
		bubbleArrow.reset();
		
		x += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		y += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		if (w<=BUBBLE_TRIANGLE_DW_SIZE+2*LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING)
			return;
		
		
		if (drawArrow) {			
			final float bLeft = x + BUBBLE_TRIANGLE_DW_SIZE;
			final int bRight = x + w, bTop = y, bBottom = y + h;

			final int bottomPadOffset=MessageEntry.GetArrowBottomOffset();
			
			bubbleContainerRectF.set(bLeft, bTop , bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING);
			// The body is added to the path only when measuring. When painting, the body is drawn
			// separately with drawRoundRect and the path holds just the arrow.
			if (canvas==null){
				bubbleArrow.addRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, Path.Direction.CW);
			}
			
			resultShadowRect.set(bubbleContainerRectF);
			
			
			// Arrow triangle: its tip is at x and its base on the body edge, centred
			// GetArrowBottomOffset above the bottom. With bottom 200, offset 30 and half-height
			// 21, the tip is at 170 and the base spans 149 to 191.
			bubbleArrow.moveTo(bLeft, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset + BUBBLE_TRIANGLE_DH_SIZE);
			bubbleArrow.lineTo(x, bBottom-2*LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset);
			bubbleArrow.lineTo(bLeft, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset - BUBBLE_TRIANGLE_DH_SIZE);
			bubbleArrow.lineTo(bLeft, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset + BUBBLE_TRIANGLE_DH_SIZE);

		}
		else {
			final float bLeft = x + BUBBLE_TRIANGLE_DW_SIZE;
			final int bRight = x + w, bTop = y, bBottom = y + h;
			bubbleContainerRectF.set(bLeft, bTop, bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING);
			if (canvas==null){
				bubbleArrow.addRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, Path.Direction.CW);
			}
			
			resultShadowRect.set(bubbleContainerRectF);
		}
		
		paint.setColor(bgColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1.0f);
		// Clears any shadow left on the shared paint.
		paint.setShadowLayer(0f, 0f, 0f, 0);

		if (canvas!=null && !reDrawShadowOnly)
			canvas.drawPath(bubbleArrow, paint);
		

		if (canvas!=null && !reDrawShadowOnly) {
			canvas.drawRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, paint);
			
		}


	}


	
	
	public static void DrawRightBubble(
			Canvas canvas,
			int bgColor,
			int x,
			int y,
			int w,
			int h,
			boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			RectF resultBubbleRectF
			) {
		DrawRightBubble(
				canvas,
				bgColor,
				x,
				y,
				w,
				h,
				ResourcesStuff.GetInstance().ConvertDipToPixel(4),
				drawArrow,
				bubbleArrow,
				bubbleContainerRectF,
				paint,
				false,
				0,
				resultBubbleRectF
			);
	}


	public static void DrawRightBubble(
			Canvas canvas,
			int bgColor,
			int x,
			int y,
			int w,
			int h,
			boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			boolean reDrawShadowOnly,
			int maxShadowSize,
			RectF resultShadowRect
			) {
		DrawRightBubble(
				canvas,
				bgColor,
				x,
				y,
				w,
				h,
				ResourcesStuff.GetInstance().ConvertDipToPixel(4),
				drawArrow,
				bubbleArrow,
				bubbleContainerRectF,
				paint,
				reDrawShadowOnly,
				maxShadowSize,
				resultShadowRect
			);
	}

	

	/**
	 * Mirror of DrawLeftBubble: the body runs from x to the right edge minus the arrow width, and
	 * the arrow tip is at the right edge.
	 */
	public static void DrawRightBubble(
			Canvas canvas,
			int bgColor,
			int x, int y,
			int w, int h, final float radiusRoundRect, boolean drawArrow,
			Path bubbleArrow,
			RectF bubbleContainerRectF,
			Paint paint,
			boolean reDrawShadowOnly,
			int maxShadowSize,
			RectF resultShadowRect
			) {

		// Drawing the bubble outline
		bubbleArrow.reset();
		
		x += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		y += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		if (w<=BUBBLE_TRIANGLE_DW_SIZE+2*LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING)
			return;
		
		if (drawArrow) {
			final int bLeft = x, bRight = x + w, bTop = y, bBottom = y + h;
			
			final int bottomPadOffset=MessageEntry.GetArrowBottomOffset();
			
			bubbleContainerRectF.set(bLeft, bTop, bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING - BUBBLE_TRIANGLE_DW_SIZE, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING);
			if (canvas==null){
				bubbleArrow.addRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, Path.Direction.CW);
			}
			
			resultShadowRect.set(bubbleContainerRectF);
			
			bubbleArrow.moveTo(bRight
					- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING
					- BUBBLE_TRIANGLE_DW_SIZE,
					bBottom
					- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
					- BUBBLE_TRIANGLE_DH_SIZE);
			bubbleArrow.lineTo(bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset);
			bubbleArrow.lineTo(bRight
					- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING
					- BUBBLE_TRIANGLE_DW_SIZE,
					bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
					+ BUBBLE_TRIANGLE_DH_SIZE);
			bubbleArrow.lineTo(bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING
					- BUBBLE_TRIANGLE_DW_SIZE,
					bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
					- BUBBLE_TRIANGLE_DH_SIZE);

		}
		else {
			final int bLeft = x, bRight = x + w, bTop = y, bBottom = y + h;
			bubbleContainerRectF.set(bLeft, bTop, bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING - BUBBLE_TRIANGLE_DW_SIZE, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING);
			if (canvas==null){
				bubbleArrow.addRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, Path.Direction.CW);
			}
			
			resultShadowRect.set(bubbleContainerRectF);
		}
		
		paint.setColor(bgColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1.0f);
		paint.setShadowLayer(0f, 0f, 0f, 0);

		if (canvas!=null && !reDrawShadowOnly)
			canvas.drawPath(bubbleArrow, paint);
		

		if (canvas!=null && !reDrawShadowOnly) {
			canvas.drawRoundRect(bubbleContainerRectF, radiusRoundRect, radiusRoundRect, paint);
			
		}
		

	}
	

	/**
	 * Draws only a right-pointing arrow, whose base is at x + w and whose tip extends
	 * BUBBLE_TRIANGLE_DW_SIZE beyond it.
	 */
	public static void DrawRightBubbleArrow(
			Canvas canvas,
			int bgColor,
			int x,
			int y,
			int w,
			int h,
			Path bubbleArrow,
			Paint paint
			) {

		// Drawing the bubble outline
		bubbleArrow.reset();
		
		x += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		y += LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
		if (w<=BUBBLE_TRIANGLE_DW_SIZE+2*LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING)
			return;
		
		final int bRight = x + w, bBottom = y + h;
		
		final int bottomPadOffset=MessageEntry.GetArrowBottomOffset();
		bubbleArrow.moveTo(bRight
				- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING,
				bBottom
				- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
				- BUBBLE_TRIANGLE_DH_SIZE);
		bubbleArrow.lineTo(bRight - 2*LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING+BUBBLE_TRIANGLE_DW_SIZE, bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset);
		bubbleArrow.lineTo(bRight
				- 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING,
				bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
				+ BUBBLE_TRIANGLE_DH_SIZE);
		bubbleArrow.lineTo(bRight - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING
				,
				bBottom - 2 * LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING-bottomPadOffset
				- BUBBLE_TRIANGLE_DH_SIZE);
		
		paint.setColor(bgColor);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(1.0f);
		paint.setShadowLayer(0f, 0f, 0f, 0);

		if (canvas!=null)
			canvas.drawPath(bubbleArrow, paint);
		
		

	}

    /**
     * Overload without a shadow.
     */
    public static void DrawBottomBubble(Canvas canvas_, int bgColor_, int bDx_, int bDy_, int bWidth_, int bHeight_, boolean innerStyle_,
                                         Path path_, RectF rectf_, Paint paint_)
    {
        DrawBottomBubble(canvas_, bgColor_, bDx_, bDy_, bWidth_, bHeight_, innerStyle_, 0, 0, 0, 0, path_, rectf_, paint_);
    }

    /**
     * Draws a box with a downward triangle centred on its bottom (innerStyle_), or a plain box
     * shortened by the triangle height. Boxes too small in either dimension return with an empty
     * path. The shadow arguments are set on the paint; the left and right bubble helpers clear
     * them again.
     */
    public static void DrawBottomBubble(
            Canvas canvas_, int bgColor_, int bDx_, int bDy_, int bWidth_, int bHeight_, boolean innerStyle_,
            float shadowRadius_, float shadowDx_, float shadowDy_, int shadowColor_, Path path_, RectF rectf_, Paint paint_)
    {
        path_.reset();

        final int leftShift_= LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING;
        bDx_ += leftShift_;
        bDy_ += leftShift_;

        if (bWidth_ <= leftShift_*2+BUBBLE_TRIANGLE_DW_SIZE || bHeight_<=leftShift_*2+BUBBLE_TRIANGLE_DH_SIZE)
        {
            return;
        }

        if (innerStyle_)
        {
            float x_= bDx_;
            float y_= bDy_;

            path_.moveTo(x_, y_);
            path_.lineTo(bDx_ + bWidth_ - leftShift_*2, y_);                                                  // line to top right corner

            float dh_ = MessageEntry.BUBBLE_TRIANGLE_DH_SIZE;
            float dw_ = MessageEntry.BUBBLE_TRIANGLE_DW_SIZE;

            path_.lineTo(bDx_ + bWidth_ - leftShift_*2, bDy_ + bHeight_ - leftShift_*2- dh_);             // line to bottom right corner

            path_.lineTo(bDx_ + (bWidth_-leftShift_*2)/2 + dw_, bDy_ + bHeight_ - leftShift_*2- dh_);     // line to right part of the triangle
            path_.lineTo(bDx_ + (bWidth_-leftShift_*2)/2, bDy_ + bHeight_ - leftShift_*2);                 // line to the point of the triangle
            path_.lineTo(bDx_ + (bWidth_ - leftShift_ * 2) / 2 - dw_, bDy_ + bHeight_ - leftShift_ * 2 - dh_);  // line to left part of the triangle

            path_.lineTo(x_, bDy_ + bHeight_ - leftShift_*2- dh_);                                        // line to bottom left corner

            path_.moveTo(x_, y_);
        }
        else
        {
            path_.addRect(bDx_, bDy_,
                    bDx_ + bWidth_ - leftShift_*2,
                    bDy_ + bHeight_ - leftShift_*2 - BUBBLE_TRIANGLE_DH_SIZE,
                    Path.Direction.CW);
        }
        paint_.setColor(bgColor_);
        paint_.setStyle(Paint.Style.FILL_AND_STROKE);
        paint_.setStrokeWidth(1);

        paint_.setShadowLayer(shadowRadius_, shadowDx_, shadowDy_, shadowColor_);
        if (canvas_!=null) {
            canvas_.drawPath(path_, paint_);
        }
    }

    // The current time is always taken from the system clock; the second argument is ignored.
    public String GetTimestampText(long msgTimestamp_, long unusedTimestamp_) {
        // Picks a label by distance from now. Today and yesterday show only the time in their
        // templates, the same calendar week adds the weekday name, the same year adds day and
        // month in locale order, and older messages also add the year.
        long curTime_= System.currentTimeMillis();
        long msgTime_= msgTimestamp_;
        Calendar cal_ = Calendar.getInstance();
        cal_.setTimeInMillis(msgTime_);
        Calendar calCur_ = Calendar.getInstance();
        calCur_.setTimeInMillis(curTime_);
        Calendar calNext_ = (Calendar) cal_.clone();
        // Yesterday means the message date plus one day is today, which also covers the year
        // boundary.
        calNext_.add(Calendar.DAY_OF_YEAR, 1);
        String timeString_;
        if (calCur_.get(Calendar.YEAR) == cal_.get(Calendar.YEAR) && calCur_.get(Calendar.DAY_OF_YEAR) == cal_.get(Calendar.DAY_OF_YEAR)) {
            String str_;
            if (DateFormat.is24HourFormat(TrillianApplication.GetTrillianAppInstance())) {
                str_ = "k:mm";
            } else {
                str_ = "h:mm aa";
            }
            timeString_= DateFormat.format(str_, msgTime_).toString();
            timeString_= ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp_Today,
                    new String[]{"ts", timeString_});
            return timeString_;
        } else if (calCur_.get(Calendar.YEAR)==calNext_.get(Calendar.YEAR) && calCur_.get(Calendar.DAY_OF_YEAR) == calNext_.get(Calendar.DAY_OF_YEAR)) {
            String str_;
            if (DateFormat.is24HourFormat(TrillianApplication.GetTrillianAppInstance())) {
                str_ = "k:mm";
            } else {
                str_ = "h:mm aa";
            }
            timeString_= DateFormat.format(str_, msgTime_).toString();
            timeString_= ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp_Yesterday,
                    new String[]{"ts", timeString_});

            return timeString_;
        } else if (calCur_.get(Calendar.YEAR)==cal_.get(Calendar.YEAR) && calCur_.get(Calendar.WEEK_OF_YEAR) == cal_.get(Calendar.WEEK_OF_YEAR)) {
            String time_str_;
            if (DateFormat.is24HourFormat(TrillianApplication.GetTrillianAppInstance())) {
                time_str_ = "k:mm";

            } else {
                time_str_ = "h:mm aa";
            }
            timeString_= DateFormat.format(time_str_, msgTime_).toString();
            String dateString_= DateFormat.format("EEEE", msgTime_).toString();
            timeString_= ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp_Day,
                    new String[]{"ts", timeString_,"ds", dateString_});
            return timeString_;

        } else if (calCur_.get(Calendar.YEAR) == cal_.get(Calendar.YEAR)) {
            String str_;
            if (DateFormat.is24HourFormat(TrillianApplication.GetTrillianAppInstance())) {
                str_ = "k:mm";
            } else {
                str_ = "h:mm aa";
            }

            String dateStr_;
            char[] dateOrder_ = DateFormat.getDateFormatOrder(TrillianApplication.GetTrillianAppInstance());
            // Day-first locales get 'd MMMM', all others 'MMMM d'.
            if (dateOrder_ != null && dateOrder_.length > 0 && dateOrder_[0] == 'd') {
                dateStr_ = "d MMMM";
            } else {
                dateStr_ = "MMMM d";
            }

            timeString_= DateFormat.format(str_, msgTime_).toString();

            String dateString_= DateFormat.format(dateStr_, msgTime_).toString();
            timeString_= ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp_Full,
                    new String[]{"ts", timeString_,"ds", dateString_});
            return timeString_;
        } else {
            String str_;
            if (DateFormat.is24HourFormat(TrillianApplication.GetTrillianAppInstance())) {
                str_ = "k:mm";
            } else {
                str_ = "h:mm aa";
            }

            String dateStr_;
            char[] dateOrder_ = DateFormat.getDateFormatOrder(TrillianApplication.GetTrillianAppInstance());
            if (dateOrder_ != null && dateOrder_.length > 0 && dateOrder_[0] == 'd') {
                dateStr_ = "d MMMM";
            } else {
                dateStr_ = "MMMM d";
            }
            dateStr_ += " yyyy";

            timeString_= DateFormat.format(str_, msgTime_).toString();
            String dateString_ = DateFormat.format(dateStr_, msgTime_).toString();

            timeString_= ResourcesStuff.GetInstance().GetString(R.string.TEXT__MessageWindowScreen__Label__Timestamp_Full,
                    new String[]{"ts", timeString_,"ds", dateString_});
            return timeString_;
        }
    }

    public MessageWindows.MessageWindow GetMessageWindow() { return wnd_; }

    public void SetRemoteContactName(String remoteContactName_) {
        this.remoteContactName_ = remoteContactName_;
    }

    public String GetRemoteContactName() {
        return remoteContactName_;
    }

    /**
     * Recomputes the colours only when the flag actually changes.
     */
    public void SetHasUrgentFlag(boolean hasUrgentFlag_) {
        boolean shouldUpdateBubble_ = this.hasUrgentFlag_ != hasUrgentFlag_;
        this.hasUrgentFlag_ = hasUrgentFlag_;
        if (shouldUpdateBubble_)
            SetBubbleImage();
    }

    public boolean GetHasUrgentFlag() {
        return hasUrgentFlag_;
    }

    public boolean GetHasUnreadFlag() {
        return hasUnread_;
    }

    public void SetHasUnreadFlag(boolean hasUnread_) {
        this.hasUnread_ = hasUnread_;
    }

    public boolean Get_hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat() {
        return hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
    }

    public void Set_hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat(boolean hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_) {
        this.hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_ = hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_;
    }

    /**
     * Rebuilds the name row so the new time appears.
     */
    public void SetTimestampForUI(long timestampForUI) {
        this.timestampForUI = timestampForUI;
        UpdateSenderNameFont(fontSenderName_, fontSenderBOT_, fontSenderBOTName_, fontSenderTimestamp_, fontReadTimestamp_, colorSentDeliveredOutgoingStateColor_);
    }

    /**
     * Re-fonts at the original width, then re-measures.
     */
    public void SetUseSpecialBigEmojiMode(boolean useSpecialBigEmojiMode_) {
        this.useSpecialBigEmojiMode_ = useSpecialBigEmojiMode_;
        UpdateFont(defaultFont_, defaultFontUrlLinks_, fontMentionItems_, maxLineWidthOrig_, 0, fontButton_, true);
        messageContainer_.IsSpecialBigEmojiContent();
        SetUpLayoutForContent();
    }

    /**
     * Applies mention styling again with the current colours, passed as the two int arguments, and
     * re-measures only when the text size changed.
     */
    public void SetUseBackgroundForMention(boolean useBackgroundForMention_) {
        this.useBackgroundForMention_= useBackgroundForMention_;
        boolean needsRelayoutBecauseMentionTextChangedInSize_ = UpdateMentionItemsFont(fontMentionItems_, GetMentionItemBackgroundColorForUs(), GetMentionItemBackgroundColorForOthers());
        if (needsRelayoutBecauseMentionTextChangedInSize_)
            SetUpLayoutForContent();
    }

    /**
     * Field order must match ReadReactionInfoFromXml: emoji, type, sender, ours flag, attachment
     * timestamp.
     */
    private void WriteReactionInfoToXml(StringBuilder builder_, ReactionInfo reactionInfo_) {
        Utils.BinaryWriteBigString(builder_, reactionInfo_.emoji);
        Utils.BinaryWriteInt32(builder_, reactionInfo_.type);
        Utils.BinaryWriteBigString(builder_, reactionInfo_.from);
        Utils.BinaryWriteBoolean(builder_, reactionInfo_.isOurReaction);
        Utils.BinaryWriteLong(builder_, reactionInfo_.attachmenttimestamp);
    }

    /**
     * Builds the reaction through its constructor, so the emoji container uses this entry's
     * current default font.
     */
    private ReactionInfo ReadReactionInfoFromXml(String str_, int[] offset_) {
        String emoji_= Utils.BinaryReadBigStringOrNull(str_, offset_);
        ReactionInfo reactionInfo_ = new ReactionInfo(emoji_);

        reactionInfo_.type = Utils.BinaryReadInt32(str_, offset_);
        reactionInfo_.from= Utils.BinaryReadBigStringOrNull(str_, offset_);
        reactionInfo_.isOurReaction= Utils.BinaryReadBoolean(str_, offset_);
        reactionInfo_.attachmenttimestamp= Utils.BinaryReadLong(str_, offset_);
        return reactionInfo_;
    }

    /**
     * Restores an entry written by AppendDataToXML, reading fields in the same order and skipping
     * those absent from older versions, and returns the offset after the entry. From version 20 a
     * length prefix comes first, so supressParse_ can skip the whole entry by adding that length.
     */
    public final int InitializeWithData(String str, int offset_, int version_, boolean supressParse_) {
        int offset[] = {offset_};
        int maxIndex = 0;
        if (version_ >= 20) {
            maxIndex = Utils.BinaryReadInt32(str, offset);
            if (supressParse_) {
                // Skips the entry without reading any of its fields.
                return offset[0] += maxIndex;
            }
        }
        y_ = Utils.BinaryReadInt32(str, offset);
        bWidth_ = Utils.BinaryReadInt32(str, offset);
        bHeight_ = Utils.BinaryReadInt32(str, offset);
        dyOffsetWithPreviousEntry_ = Utils.BinaryReadInt32(str, offset);
        xseqSortIndex = Utils.BinaryReadLong(str, offset);
        timestamp = Utils.BinaryReadLong(str, offset);
        timestampForUI = Utils.BinaryReadLong(str, offset);

        if (version_>=15) {
            timestampEditedAt = Utils.BinaryReadLong(str, offset);
        }

        // Reactions (version 16 and later) are read as groups, then our flat list, then remote
        // groups, then the history cache, each preceded by its count.
        if (version_>=16) {
            reactions_= new Reactions();
            int groups_= Utils.BinaryReadInt32(str, offset);
            for (int i_=0; i_<groups_; i_++) {
                Vector<ReactionInfo> vn_= new Vector<>();
                reactions_.allList.add(vn_);
                int n_= Utils.BinaryReadInt32(str, offset);
                for (int index_=0; index_<n_; index_++) {
                    vn_.add(ReadReactionInfoFromXml(str, offset));
                }
            }

            int ourReactions_= Utils.BinaryReadInt32(str, offset);
            for (int i_=0; i_<ourReactions_; i_++) {
                ReactionInfo ourReaction_= ReadReactionInfoFromXml(str, offset);
                reactions_.ourList.add(ourReaction_);
            }

            int remoteGroups_= Utils.BinaryReadInt32(str, offset);
            for (int i_=0; i_<remoteGroups_; i_++) {
                Vector<ReactionInfo> vn_= new Vector<>();
                reactions_.remoteList.add(vn_);
                int n_= Utils.BinaryReadInt32(str, offset);
                for (int index_=0; index_<n_; index_++) {
                    vn_.add(ReadReactionInfoFromXml(str, offset));
                }
            }

            int historyCacheSize_= Utils.BinaryReadInt32(str, offset);
            for (int index_=0; index_<historyCacheSize_; index_++) {
                long t_= Utils.BinaryReadLong(str, offset);
                ReactionInfo reactionInfo_ = ReadReactionInfoFromXml(str, offset);
                reactions_.historyCache_.put(t_, reactionInfo_);
            }
        }

        msgID_ = Utils.BinaryReadInt32(str, offset);
        boolean had_= false;
        // Saved containers (version 9 and later) are restored directly. had_ reports whether the
        // content container was restored, in which case the text is not parsed again.
        if (version_ >= 9) {
            had_= messageContainer_.InitializeWithData(str, offset, version_);
            messageContainerMessageStatus_.InitializeWithData(str, offset, version_);
            messageContainerSenderName_.InitializeWithData(str, offset, version_);
        }

        msgDataLen_ = Utils.BinaryReadInt32(str, offset);
        String msgDataStr_ = Utils.BinaryReadBigStringOrNull(str, offset);
        if (msgDataStr_ != null && msgDataStr_.length() > 0) {
            // ISO-8859-1 maps each char from 0 to 255 back to one byte, reversing the conversion
            // in AppendDataToXML.
            msgData_ = Utils.GetBytesOfString(msgDataStr_, "ISO-8859-1");
        }

        if (!had_ && !supressParse_) {
            // Parsing here happens before type_, the wrap width and senderName_ are read further
            // down, so it uses the values this object already holds.
            UpdateMessage(msgData_, msgDataLen_);
        }

        senderName_ = Utils.BinaryReadSmallStringOrNull(str, offset);
        remoteContactName_ = Utils.BinaryReadSmallStringOrNull(str, offset);
        type_ = Utils.BinaryReadInt32(str, offset);
        typeOriginal_= Utils.BinaryReadInt32(str, offset);
        maxLineWidth_ = Utils.BinaryReadInt32(str, offset);
        maxLineWidthOrig_ = Utils.BinaryReadInt32(str, offset);
        width_ = Utils.BinaryReadInt32(str, offset);
        bWidthOrig_ = Utils.BinaryReadInt32(str, offset);
        bHeightOrig_ = Utils.BinaryReadInt32(str, offset);
        bWidthMaxInGroup_ = Utils.BinaryReadInt32(str, offset);
        style_ = Utils.BinaryReadInt32(str, offset);
        flags_ = Utils.BinaryReadInt32(str, offset);

        peerackedtimestamp_ = Utils.BinaryReadLong(str, offset);

        sendingCancelled_ = Utils.BinaryReadBoolean(str, offset);
        SetCancelledSendingOfMessage(sendingCancelled_);

        // A pending message restarts at 0 of 1 bytes. From version 12 the saved progress then
        // replaces this, and the entry is forced into the paused state.
        if (type_==8) {
            UpdateMessageSendingProgress(1L, 0L, true);
        }

        if (version_>=12) {
            uploadProgressBytes_ = Utils.BinaryReadLong(str, offset);
            uploadProgressTotalBytes_ = Utils.BinaryReadLong(str, offset);
            uploadPaused_ = Utils.BinaryReadBoolean(str, offset);

            uploadUrl_ = Utils.BinaryReadBigStringOrNull(str, offset);
            if (type_==8) {
                uploadPaused_= true;
            }
            UpdateMessageSendingProgress(uploadProgressTotalBytes_, uploadProgressBytes_, true);
            SetUploadPaused(uploadPaused_);
            hadUnreadStateInitially_= Utils.BinaryReadBoolean(str, offset);

            showProgressForAutoDownloadedImage_ = Utils.BinaryReadBoolean(str, offset);
            try {
                // The current account option overrides the stored flag whenever it can be read.
                showProgressForAutoDownloadedImage_= AstraAccountProfile.GetInstance().GetOptionInt("Account.ShowProgressForAutoDownloadedImagme")!=0;
            } catch (Throwable t_){
            }
        }

        // The echoed reply entry is a live reference that is not stored, so it starts out empty.
        inReplyToStuffOutgoingEchoedEntry_= null;
        inReplyToStuffTimestamp_= Utils.BinaryReadLong(str, offset);

        hasUrgentFlag_ = Utils.BinaryReadBoolean(str, offset);

        if (version_>=20) {
            hasUnread_= Utils.BinaryReadBoolean(str, offset);
            hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_ = Utils.BinaryReadBoolean(str, offset);
        }

        showMessageStatusIcon_ = Utils.BinaryReadBoolean(str, offset);
        showMessageBottomLabel_ = Utils.BinaryReadBoolean(str, offset);
        useSpecialBigEmojiMode_ = Utils.BinaryReadBoolean(str, offset);
        useBackgroundForMention_ = Utils.BinaryReadBoolean(str, offset);

         return offset[0];
    }


    public void SetInReplyToStuffOutgoingEchoedEntry(MessageEntry inReplyToStuffOutgoingEchoedEntry_) {
        this.inReplyToStuffOutgoingEchoedEntry_ = inReplyToStuffOutgoingEchoedEntry_;
    }

    public MessageEntry GetInReplyToStuffOutgoingEchoedEntry() {
        return inReplyToStuffOutgoingEchoedEntry_;
    }

    public void SetInReplyTo(long inReplyToStuffTimestamp_) {
        this.inReplyToStuffTimestamp_ = inReplyToStuffTimestamp_;
    }

    public long GetInReplyTo() {
        return this.inReplyToStuffTimestamp_;
    }
    /**
     * Reaction storage used by layout and serialisation. allList holds one vector per emoji in
     * sort order, ourList our reactions as a flat list, remoteList the groups whose first reaction
     * is not ours, and historyCache_ reactions keyed by attachment timestamp.
     * DP_MultipleReactions_BetweenCountAndEmoji is negative, which pulls the count 2dp toward the
     * emoji.
     */
    public static class Reactions {
        static final float DP_MultipleReactions_BetweenCountAndBorder = ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
        static final float DP_MultipleReactions_BetweenCountAndEmoji = (ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f) * -1.0f);
        static final float DP_MultipleReactions_BetweenItems = ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
        static final float DY_OverlapBubble = ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
        public static final int TYPE_ATTACHMENT_EMOJI = 1;
        Vector<Vector<ReactionInfo>> allList;
        Hashtable<Long, ReactionInfo> historyCache_;
        Vector<ReactionInfo> ourList;
        Vector<Vector<ReactionInfo>> remoteList;

        Reactions() {
            this.allList = new Vector<>();
            this.ourList = new Vector<>();
            this.remoteList = new Vector<>();
            this.historyCache_ = new Hashtable<>();
        }

        /**
         * Copies the outer vectors and each group vector, while the ReactionInfo objects stay
         * shared and the history cache starts empty.
         */
        Reactions Clone() {
            Reactions clonedRreactions = new Reactions();
            clonedRreactions.allList = new Vector<>();
            for (Vector<ReactionInfo> list : this.allList) {
                clonedRreactions.allList.add((Vector) list.clone());
            }
            clonedRreactions.ourList = (Vector) this.ourList.clone();
            clonedRreactions.remoteList = new Vector<>();
            for (Vector<ReactionInfo> list : this.remoteList) {
                clonedRreactions.remoteList.add((Vector) list.clone());
            }
            return clonedRreactions;
        }
    }

    /**
     * One reaction plus a private container that renders its emoji. It is an inner class so it can
     * use the entry's default font and listeners.
     */
    public class ReactionInfo {
        long attachmenttimestamp = 0;
        String emoji;
        MessageContainer emojiMessageContainer;
        String from;
        boolean isOurReaction;
        int type = 1;

        ReactionInfo(String emoji_) {
            this.emojiMessageContainer = new MessageContainer(true);
            this.emoji = emoji_;
            this.emojiMessageContainer.StopEmoticonAnimation(true);
            // Layout events from the emoji container are forwarded to both listeners. Exceptions
            // thrown by listeners are swallowed, so one failing listener does not stop the other.
            this.emojiMessageContainer.SetOnElementLayoutUpdateListener(new MessageContainer.IElementLayoutUpdate() {
                @Override
                public void OnLayoutUpdate(int y, int mcUpdatedElementsCnt) {
                    try {
                        if (MessageEntry.this.eventListener_ != null) {
                            MessageEntry.this.eventListener_.OnLayoutUpdate(MessageEntry.this, mcUpdatedElementsCnt);
                        }
                    } catch (Throwable th) {
                    }
                    if (MessageEntry.this.meSharedToPostAllEventListenerActions_ != null && MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_ != null) {
                        try {
                            if (MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_ != null) {
                                MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_.OnLayoutUpdate(MessageEntry.this.meSharedToPostAllEventListenerActions_, mcUpdatedElementsCnt);
                            }
                        } catch (Throwable th2) {
                        }
                    }
                }

                @Override
                public void OnInvalidateUpdate(int y, int mcUpdatedElementsCnt) {
                    try {
                        if (MessageEntry.this.eventListener_ != null) {
                            MessageEntry.this.eventListener_.OnInvalidateUpdate(MessageEntry.this, mcUpdatedElementsCnt);
                        }
                    } catch (Throwable th) {
                    }
                    if (MessageEntry.this.meSharedToPostAllEventListenerActions_ != null && MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_ != null) {
                        try {
                            if (MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_ != null) {
                                MessageEntry.this.meSharedToPostAllEventListenerActions_.eventListener_.OnInvalidateUpdate(MessageEntry.this.meSharedToPostAllEventListenerActions_, mcUpdatedElementsCnt);
                            }
                        } catch (Throwable th2) {
                        }
                    }
                }
            });
            this.emojiMessageContainer.RemoveAllElements();
            // A very wide wrap width keeps the emoji on one line. The container is prepared and
            // measured at once, so GetWidth and GetHeight are valid immediately.
            this.emojiMessageContainer.SetMaxLineWidth(10000);
            this.emojiMessageContainer.InsertString(this.emoji, MessageEntry.this.defaultFont_, 0, false);
            this.emojiMessageContainer.ForceStartingUIPreparations();
            this.emojiMessageContainer.PrepareForUIRendering();
            this.emojiMessageContainer.GetCursor().RecalculateAtIndex(0);
            this.emojiMessageContainer.GetContentWidth();
        }

        /**
         * Width and height are the same square size: the larger content side plus
         * DP_Emoji_Internal on each side, truncated. Content 40 by 48 with an internal gap of 4
         * gives 56.
         */
        float GetHeight() {
            return (int) Math.max(this.emojiMessageContainer.GetContentWidth() + (MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2.0f), this.emojiMessageContainer.GetContentHeight() + (MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2.0f));
        }

        float GetWidth() {
            return (int) Math.max(this.emojiMessageContainer.GetContentWidth() + (MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2.0f), this.emojiMessageContainer.GetContentHeight() + (MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2.0f));
        }
    }

    // Serializes the entry into sbTmp_ and appends it to sb_ as a length-prefixed block.
    public final void AppendDataToXML(StringBuilder sb_) {
        // sbTmp_ is reused, so it is cleared before and after use. Fields follow the exact order
        // InitializeWithData reads for version 20 and later, and the newest layout is always
        // written.
        this.sbTmp_.setLength(0);
        Utils.BinaryWriteInt32(this.sbTmp_, this.y_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.bWidth_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.bHeight_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.dyOffsetWithPreviousEntry_);
        Utils.BinaryWriteLong(this.sbTmp_, this.xseqSortIndex);
        Utils.BinaryWriteLong(this.sbTmp_, this.timestamp);
        Utils.BinaryWriteLong(this.sbTmp_, this.timestampForUI);
        Utils.BinaryWriteLong(this.sbTmp_, this.timestampEditedAt);
        Utils.BinaryWriteInt32(this.sbTmp_, this.reactions_.allList.size());
        for (Vector<ReactionInfo> v : this.reactions_.allList) {
            Utils.BinaryWriteInt32(this.sbTmp_, v.size());
            for (ReactionInfo info : v) {
                WriteReactionInfoToXml(this.sbTmp_, info);
            }
        }
        Utils.BinaryWriteInt32(this.sbTmp_, this.reactions_.ourList.size());
        for (ReactionInfo info : this.reactions_.ourList) {
            WriteReactionInfoToXml(this.sbTmp_, info);
        }
        Utils.BinaryWriteInt32(this.sbTmp_, this.reactions_.remoteList.size());
        for (Vector<ReactionInfo> v2 : this.reactions_.remoteList) {
            Utils.BinaryWriteInt32(this.sbTmp_, v2.size());
            for (ReactionInfo info : v2) {
                WriteReactionInfoToXml(this.sbTmp_, info);
            }
        }
        Utils.BinaryWriteInt32(this.sbTmp_, this.reactions_.historyCache_.size());
        for (Map.Entry<Long, ReactionInfo> e : this.reactions_.historyCache_.entrySet()) {
            Utils.BinaryWriteLong(this.sbTmp_, e.getKey().longValue());
            WriteReactionInfoToXml(this.sbTmp_, e.getValue());
        }
        Utils.BinaryWriteInt32(this.sbTmp_, this.msgID_);
        this.messageContainer_.AppendDataToXML(this.sbTmp_);
        this.messageContainerMessageStatus_.AppendDataToXML(this.sbTmp_);
        this.messageContainerSenderName_.AppendDataToXML(this.sbTmp_);
        // The text is taken from the container because msgData_ is dropped after parsing.
        MessageContainer.MessageData msgData = this.messageContainer_.GetMessage(false);
        Utils.BinaryWriteInt32(this.sbTmp_, msgData.length);
        String utfStr = null;
        if (msgData.data != null && msgData.length > 0) {
            utfStr = Utils.ConvertToString(msgData.data, "ISO-8859-1");
        }
        Utils.BinaryWriteBigString(this.sbTmp_, utfStr);
        Utils.BinaryWriteSmallString(this.sbTmp_, this.senderName_);
        Utils.BinaryWriteSmallString(this.sbTmp_, this.remoteContactName_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.type_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.typeOriginal_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.maxLineWidth_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.maxLineWidthOrig_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.width_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.bWidthOrig_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.bHeightOrig_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.bWidthMaxInGroup_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.style_);
        Utils.BinaryWriteInt32(this.sbTmp_, this.flags_);
        Utils.BinaryWriteLong(this.sbTmp_, this.peerackedtimestamp_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.sendingCancelled_);
        Utils.BinaryWriteLong(this.sbTmp_, this.uploadProgressBytes_);
        Utils.BinaryWriteLong(this.sbTmp_, this.uploadProgressTotalBytes_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.uploadPaused_);
        Utils.BinaryWriteBigString(this.sbTmp_, this.uploadUrl_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.hadUnreadStateInitially_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.showProgressForAutoDownloadedImage_);
        Utils.BinaryWriteLong(this.sbTmp_, this.inReplyToStuffTimestamp_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.hasUrgentFlag_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.hasUnread_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.hasAnotherFollowingUnreadMessages_whichWeRemovedForPerformanceReasonFromSuspendDat_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.showMessageStatusIcon_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.showMessageBottomLabel_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.useSpecialBigEmojiMode_);
        Utils.BinaryWriteBoolean(this.sbTmp_, this.useBackgroundForMention_);
        // The length prefix lets a reader skip the entry without parsing it.
        Utils.BinaryWriteInt32(sb_, this.sbTmp_.length());
        sb_.append(this.sbTmp_);
        this.sbTmp_.setLength(0);
    }

    /**
     * Re-measures the content after a change that affects layout. It refreshes the padding, wrap
     * width and media fonts, then stores the new size as both current and original.
     */
    public void SetUpLayoutForContent() {
        UpdateBubbleInternalPadding();
        this.messageContainer_.SetMaxLineWidth(this.maxLineWidth_);
        this.messageContainer_.SetIgnoreLeadingLineSpaces(true);
        UpdateMediaObjectFonts(this.fontMediaObjectFileName_, this.fontMediaObjectFileSize_);
        this.bWidthOrig_ = this.bWidth_ = this.messageContainer_.GetContentWidth();
        this.bHeightOrig_ = this.bHeight_ = this.messageContainer_.GetContentHeight();
        if (IsKeepOriginalWidthEntry()) {
            this.bWidthMaxInGroup_ = 0;
        } else {
            this.bWidthMaxInGroup_ = this.bWidth_;
        }
    }

    /**
     * Pauses position recalculation in all three containers; ResumeCallingRecalculatePositions
     * restarts it and re-measures the content.
     */
    public void StopCallingReCalculatePositions() {
        this.messageContainer_.StopCallingReCalculatePositions();
        this.messageContainerSenderName_.StopCallingReCalculatePositions();
        this.messageContainerMessageStatus_.StopCallingReCalculatePositions();
    }

    public void ResumeCallingRecalculatePositions(boolean updateNow_) {
        this.messageContainer_.ResumeCallingRecalculatePositions(updateNow_);
        this.messageContainerSenderName_.ResumeCallingRecalculatePositions(updateNow_);
        this.messageContainerMessageStatus_.ResumeCallingRecalculatePositions(updateNow_);
        this.bWidthOrig_ = this.bWidth_ = this.messageContainer_.GetContentWidth();
        this.bHeightOrig_ = this.bHeight_ = this.messageContainer_.GetContentHeight();
        if (IsKeepOriginalWidthEntry()) {
            this.bWidthMaxInGroup_ = 0;
        } else {
            this.bWidthMaxInGroup_ = this.bWidth_;
        }
    }

    public boolean GetHadUnreadStateInitially() {
        return this.hadUnreadStateInitially_;
    }

    public void SetHadUnreadStateInitially(boolean b) {
        this.hadUnreadStateInitially_ = b;
    }

    public boolean GetShowProgressForAutoDownloadedImage() {
        return this.showProgressForAutoDownloadedImage_;
    }

    public void SetShowProgressForAutoDownloadedImage(boolean b) {
        this.showProgressForAutoDownloadedImage_ = b;
    }

    public void SetSkipDrawing(boolean b) {
        this.skipDrawing_ = b;
    }

    /**
     * The sender-name and status containers take the alpha directly; the content, bubble, avatar
     * and reactions read the stored values during Draw.
     */
    public void ApplyDrawingMode_NoBubbleAndApplyAlphaToTheRest(boolean apply_, int alpha_) {
        this.drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ = apply_;
        this.drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ = alpha_;
        this.messageContainerSenderName_.ApplyAlphaToText(apply_, alpha_);
        this.messageContainerMessageStatus_.ApplyAlphaToText(apply_, alpha_);
    }

    public void ApplyDrawingMode_ApplyAlphaToSenderName(boolean apply_, int alpha_) {
        this.drawingMode_ApplyAlphaToSenderName__apply_ = apply_;
        this.drawingMode_ApplyAlphaToSenderName__alpha_ = alpha_;
        this.messageContainerSenderName_.ApplyAlphaToText(apply_, alpha_);
    }

    public void ApplyDrawingMode_ApplyAlphaToBottomStatus(boolean apply_, int alpha_) {
        this.drawingMode_ApplyAlphaToBottomStatus__apply_ = apply_;
        this.drawingMode_ApplyAlphaToBottomStatus__alpha_ = alpha_;
        this.messageContainerMessageStatus_.ApplyAlphaToText(apply_, alpha_);
    }

    public void ApplyDrawingMode_ApplyAlphaToReactions(boolean apply_, int alpha_) {
        this.drawingMode_ApplyAlphaToReactions__apply_ = apply_;
        this.drawingMode_ApplyAlphaToReactions__alpha_ = alpha_;
    }

    public void ApplyDrawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft(boolean apply_, int alpha_) {
        this.drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__apply_ = apply_;
        this.drawingMode_ApplyAlphaToAvatarAndMoveContentToTheLeft__alpha_ = alpha_;
    }

    public void SetTimestampEditedAt(long timestampEditedAt_) {
        this.timestampEditedAt = timestampEditedAt_;
        UpdateSenderNameFont(this.fontSenderName_, this.fontSenderBOT_, this.fontSenderBOTName_, this.fontSenderTimestamp_, this.fontReadTimestamp_, this.colorSentDeliveredOutgoingStateColor_);
    }

    /**
     * Returns true for every entry, so bWidthMaxInGroup_ is set to 0 wherever it is computed and
     * bubbles use each entry's own width.
     */
    private boolean IsKeepOriginalWidthEntry() {
        return true;
    }

    /**
     * Returns false, so bubbles are painted whenever IsNeedToDrawBubble allows.
     */
    private boolean IsNeedToUseTransparentBubble() {
        return false;
    }

    /**
     * Returns true, so Draw paints the selection whenever drawSelection is set.
     */
    public boolean HasFocus() {
        return true;
    }
}
