/*
 * Models and paints one chat row: a message's parsed content view, a header view (sender, time,
 * badges), a footer view (receipt text) and its reactions, with size, colours and drawing on an
 * Android Canvas. Rows chain through previous and next under a shared groupHead, whose avatarSize
 * and groupMaxWidth feed each member's geometry. linkAfter places a row below the bottom that
 * getType reports for its predecessor. draw both paints and, with a null or offscreen canvas, only
 * computes geometry such as contentBounds, which drawReactions then reads. serialize and
 * deserialize exchange a length-prefixed record whose fields must stay in the same order.
 */
package com.belravo.trillian.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.TypedValue;

import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Behaviour is keyed on the int type. Types 8, 9, 1, 3, 5 and 7 count as outgoing: right-aligned,
 * no sender name, receipt footer and receipt icons, send-failure warning. Types 0, 2, 4, 6 and 10
 * are left-aligned with an avatar column. Type 11 is laid out as one line. Types 100 and 150 get
 * no emoticons, centered lines and no warning space. Type 10 takes its name and avatar from the
 * window rather than from a participant.
 */
class ChatMessageItem extends ContactBase
{
	/**
	 * Created by the first drawWarningIcon call and then shared by every item, so its text size
	 * stays at 0.8 of the size passed to that first call.
	 */
	private static StyledTextPaint warningPaint;
	/**
	 * These three statics are public and mutable. Every constructor overwrites the padding pair
	 * from dimension resources and the margin with 5dp, so the initial values only hold until the
	 * first item is built.
	 */
	public static int bubblePaddingTail = 10;
	public static int bubblePaddingSide = 6;
	public static int warningIconMargin = 5;
	/**
	 * Height of a one-line bubble, set by updateMaxWidth and -1 until then. draw copies a positive
	 * value into avatarSize, and getHalfWidth halves it to place the tail tip. With -1 the integer
	 * division yields 0, so the tip sits on the bubble's bottom edge.
	 */
	private static int singleLineBubbleHeight = -1;
	/**
	 * Read once when the class initializes, through the application context, so later resource
	 * changes are not seen. updateColors and getDefaultBubbleColor choose the Dark set or the
	 * light set through isDarkTheme on each call.
	 */
	private static int messageTextColor = TrillianApplication.getContext().getResources().getColor(ColorIds.messageText);
	private static int privateMessageTextColor = TrillianApplication.getContext().getResources().getColor(ColorIds.privateMessageText);
	private static int markedMessageTextColor = TrillianApplication.getContext().getResources().getColor(ColorIds.markedMessageText);
	private static int messageBackgroundColor = TrillianApplication.getContext().getResources().getColor(ColorIds.messageBackground);
	private static int messageBorderColor = TrillianApplication.getContext().getResources().getColor(ColorIds.messageBorder);
	private static int privateMessageBackgroundColor = TrillianApplication.getContext().getResources().getColor(ColorIds.privateMessageBackground);
	private static int privateMessageBorderColor = TrillianApplication.getContext().getResources().getColor(ColorIds.privateMessageBorder);
	private static int markedMessageBackgroundColor = TrillianApplication.getContext().getResources().getColor(ColorIds.markedMessageBackground);
	private static int markedMessageBorderColor = TrillianApplication.getContext().getResources().getColor(ColorIds.markedMessageBorder);
	private static int messageTextColorDark = TrillianApplication.getContext().getResources().getColor(ColorIds.messageTextDark);
	private static int privateMessageTextColorDark = TrillianApplication.getContext().getResources().getColor(ColorIds.privateMessageTextDark);
	private static int markedMessageTextColorDark = TrillianApplication.getContext().getResources().getColor(ColorIds.markedMessageTextDark);
	private static int messageBackgroundColorDark = TrillianApplication.getContext().getResources().getColor(ColorIds.messageBackgroundDark);
	private static int messageBorderColorDark = TrillianApplication.getContext().getResources().getColor(ColorIds.messageBorderDark);
	private static int privateMessageBackgroundColorDark = TrillianApplication.getContext().getResources().getColor(ColorIds.privateMessageBackgroundDark);
	private static int privateMessageBorderColorDark = TrillianApplication.getContext().getResources().getColor(ColorIds.privateMessageBorderDark);
	private static int markedMessageBackgroundColorDark = TrillianApplication.getContext().getResources().getColor(ColorIds.markedMessageBackgroundDark);
	private static int markedMessageBorderColorDark = TrillianApplication.getContext().getResources().getColor(ColorIds.markedMessageBorderDark);
	// Background colors of group chat members, chosen by the member's index
	private static int groupMemberColor1 = -1971214;
	/**
	 * A member index of 0, or -1 when the member is not found, keeps messageBackgroundColor; see
	 * updateColors.
	 */
	private static int groupMemberColor2 = -1903903;
	private static int groupMemberColor3 = -855583;
	private static int groupMemberColor4 = -1969423;
	private static int groupMemberColor5 = -925198;
	private static int groupMemberColor6 = -1314079;
	private static int groupMemberColor7 = -859678;
	private static int groupMemberColor8 = -1973518;
	private static int groupMemberColor9 = -859669;
	private static int groupMemberColor10 = -857631;
	private static int groupMemberColor11 = -1969431;
	private static int groupMemberColor12 = -1449486;
	/**
	 * Space reserved beside an outgoing bubble for the failure icon: getOffset and getTotalHeight
	 * add warningIconMargin, this size and BubbleInset.
	 */
	public static int warningIconSize = (int) ThemeResources2.getInstance().dpToPx(24.0F);
	private static int avatarExtraMargin = 0;
	/**
	 * BubbleInset enters every bubble, avatar and warning-space computation, and it is subtracted
	 * twice from a bubble's width and height; at its value of 0 all of those terms vanish.
	 */
	public static int BubbleInset = 0;
	private static int avatarMargin = (int) ThemeResources2.getInstance().dpToPx(6.0F);
	/**
	 * A visible header takes its content height plus headerGap plus headerBottomGap, and a visible
	 * footer its height plus footerGap plus footerBottomGap. getType, getState, setCursor,
	 * setVisibleRange and draw each repeat these sums, so a change to one gap must hold in all of
	 * them.
	 */
	private static int headerGap = (int) ThemeResources2.getInstance().dpToPx(3.0F);
	private static int headerBottomGap = (int) ThemeResources2.getInstance().dpToPx(8.0F);
	private static int footerGap = (int) ThemeResources2.getInstance().dpToPx(5.0F);
	private static int footerBottomGap = (int) ThemeResources2.getInstance().dpToPx(5.0F);
	/**
	 * Drawing scratch shared by every item: each draw call overwrites the path, both paints and
	 * the avatar rectangle, so their contents only mean anything within a single draw.
	 */
	private static Path bubblePath = new Path();
	private static Paint fillPaint = new Paint(7);
	private static Paint strokePaint = new Paint(7);
	private static Rect avatarRect = new Rect();
	/**
	 * Tail geometry: the tail is tailWidth wide and reaches tailHalfHeight above and below its
	 * tip. The bubble body starts or ends tailWidth from the edge whether or not a tail is drawn.
	 */
	public static float tailWidth = ThemeResources2.getInstance().dpToPx(10.0F);
	public static float tailHalfHeight = ThemeResources2.getInstance().dpToPx(7.0F);
	private static float emojiOffset;
	private int rawLength;
	private MessageWindows.MessageWindow.Participant participant;
	private String recipient;
	/**
	 * maxWidth is availableWidth after subtractMargins and is the line width given to all three
	 * views. rowWidth is the full row; it right-aligns outgoing bubbles, headers and footers and
	 * centers the lines of types 100 and 150.
	 */
	private int maxWidth;
	private int availableWidth;
	private int rowWidth;
	private StyledTextPaint namePaint;
	private StyledTextPaint timePaint;
	private StyledTextPaint timeBoldPaint;
	private StyledTextPaint badgePaint;
	private StyledTextPaint recipientPaint;
	private StyledTextPaint nameBoldPaint;
	private StyledTextPaint footerPaint;
	private StyledTextPaint footerBoldPaint;
	private StyledTextPaint invertedPaint;
	private StyledTextPaint reactionCountPaint;
	private StyledTextPaint linkPaint;
	private StyledTextPaint linkPressedPaint;
	/**
	 * Chain links, set by linkAfter, cleared by unlink and remapped by relink. A null next marks
	 * the last item of a group, which gets the tail and, in avatar groups, the avatar.
	 */
	private ChatMessageItem next;
	private ChatMessageItem previous;
	/**
	 * baseWidth and baseHeight are the content view's measured size. width and height start equal
	 * to them and are reset to them when the chain changes. groupMaxWidth is meaningful on the
	 * head and widens a shared bubble; because usesFullHeight returns true, every layout method
	 * stores 0 in it.
	 */
	private int baseWidth;
	private int baseHeight;
	private int groupMaxWidth;
	private String extraText;
	private ChatMessageItem replyTarget;
	private long privateReplyTime;
	/**
	 * Raw message bytes waiting to be parsed. relayout releases them after parsing, so any later
	 * re-parse needs setRawData to supply bytes again.
	 */
	private byte[] rawData;
	/**
	 * Another item that receives, through its own listener, the same layout, invalidate and media
	 * events that come from this item's content and reaction views.
	 */
	private ChatMessageItem proxyItem = null;
	/**
	 * Reused by serialize to build one record before its length is written; it is emptied before
	 * and after each use.
	 */
	private StringBuilder buffer = new StringBuilder();
	/**
	 * Size in the list (its top and gap to the item above are ContactBase's), and place in the
	 * history: content width and height, message id, and the received, message and displayed times
	 * (the same record as MessageEntryAbstract's y_, bWidth_, bHeight_, dyOffsetWithPreviousEntry_,
	 * msgID_, xseqSortIndex, timestamp and timestampForUI).
	 */
	int width;
	int height;
	int extra;
	long receivedTime;
	long messageTime;
	long sortTime;
	/**
	 * fadeOut takes precedence over dimmed. fadeOut skips painting the bubble and the content, and
	 * tints the header, footer, receipt icon and reactions with fadeOutAlpha. dimmed only affects
	 * the reactions.
	 */
	boolean fadeOut;
	int fadeOutAlpha;
	boolean headerFade;
	int headerFadeAlpha;
	boolean footerFade;
	int footerFadeAlpha;
	boolean dimmed;
	int dimAlpha;
	boolean avatarFade;
	int avatarFadeAlpha;
	/**
	 * When set, draw runs with a null canvas even if one is passed, so it only recomputes
	 * geometry.
	 */
	boolean offscreen;
	/**
	 * Bubble top and bottom padding in pixels. They start at 6, the constructor replaces them with
	 * resource values, and updateMargins sets 5dp each when the content holds mention items.
	 */
	private int paddingTop;
	private int paddingBottom;
	private boolean blocked;
	/**
	 * Colour filter for the receipt icons; 0 falls back to the time paint's colour.
	 */
	private int receiptColor;
	private ChatMessageItem groupHead;
	/**
	 * Bit value 1 hides the header and keeps the item from counting as a group head; this class
	 * reads no other bit.
	 */
	private int flags;
	/**
	 * Last read time passed to isExpiring. A positive value, together with showReceipt and the
	 * account option, lets draw show a receipt icon.
	 */
	private long readTime;
	private int avatarSize;
	private MessageHtmlParser contentBuilder;
	private boolean pending;
	private boolean sendFailed;
	/**
	 * Upload progress. While progress is below progressMax, draw overlays a second bubble whose
	 * width is scaled by progress over progressMax. Both start at 1, so nothing is overlaid.
	 */
	private long progress;
	private long progressMax;
	private boolean sending;
	private boolean showProgress;
	private int bubbleColor;
	private int progressColor;
	private boolean marked;
	private boolean pinned;
	private boolean autoDownload;
	private boolean showReceipt;
	private boolean footerVisible;
	private boolean largeEmoji;
	private boolean searchHighlight;
	private Rect tmpRect;
	private RectF bubbleRect;
	private boolean richText;
	private MessageContainer headerView;
	private MessageContainer footerView;
	/**
	 * Rectangle of the bubble body, or of the content when there is no bubble, written during
	 * draw. drawReactions places its chips and badges relative to it.
	 */
	private RectF contentBounds;
	ContactListTreeHelper.AvatarDrawable avatarDrawable;
	ContactListTreeHelper.UrgentIconDrawable markerDrawable;
	private MessageSections reactions;
	private boolean expanded;
	private MessageContainer contentView;
	private ContactBase.ContactListener listener;
	private int type;
	/**
	 * setType may change type while originalType keeps the type the message arrived with; draw
	 * chooses the receipt icon by originalType.
	 */
	private int originalType;
	private StyledTextPaint textPaint;
	private StyledTextPaint secondaryPaint;
	private StyledTextPaint highlightPaint;
	private StyledTextPaint extraPaint;
	private int variant;
	private MessageWindows.MessageWindow window;
	private String sender;

	static
	{
		// Horizontal offset for bubble-less large-emoji content; API level 26 and later use 7dp
		// instead of 8.25dp.
		emojiOffset = ThemeResources2.getInstance().dpToPx(8.25F);
		if (Build.VERSION.SDK_INT >= 26)
			emojiOffset = ThemeResources2.getInstance().dpToPx(7.0F);
	}

	/**
	 * Builds an item with variant 0; the full constructor sets the order of initialization.
	 */
	public ChatMessageItem(ContactBase.ContactListener listener, byte[] data, int dataLength, int type, int top, StyledTextPaint textPaint, StyledTextPaint secondaryPaint, int availableWidth, int reserved, StyledTextPaint extraPaint,
			boolean richText, MessageWindows.MessageWindow window, String sender, long messageTime)
	{
		this(listener, data, dataLength, type, top, textPaint, secondaryPaint, availableWidth, reserved, extraPaint, richText, window, sender, messageTime, 0);
	}

	/**
	 * Half of singleLineBubbleHeight, which is the distance of the tail tip above a bubble's
	 * bottom; it is 0 while the height is still -1.
	 */
	public static int getHalfWidth()
	{
		return singleLineBubbleHeight / 2;
	}

	/**
	 * Always true, so every groupMaxWidth assignment stores 0, linkAfter never widens a head, and
	 * draw sizes each bubble by its own width.
	 */
	private boolean usesFullHeight()
	{
		return true;
	}

	/**
	 * Finds the sender's contact. It tries the cached participant's contact first, then looks up
	 * the sender name in the window contact's service and group, and returns null when both fail.
	 * The second step dereferences window, so a sender without a participant needs a window.
	 */
	private ContactList.Contact getSenderContact()
	{
		getParticipant();
		MessageWindows.MessageWindow.Participant currentParticipant = this.participant;
		if (currentParticipant != null)
		{
			ContactList.Contact contact = currentParticipant.getContact();
			if (contact != null)
				return contact;
		}
		if (this.sender != null)
		{
			ContactList.Contact contact = ContactList.getInstance().lookupContact(this.window.getContact().getService(), this.window.getContact().getGroup(), this.sender);
			if (contact != null)
				return contact;
		}
		return null;
	}

	/**
	 * True when the window's contact supports reactions. Reactions are then laid out as wrapping
	 * chip rows under the content and counted by getFooterHeight; otherwise they are at most two
	 * round badges above the content, counted by getReactionsHeight.
	 */
	private boolean hasReactionRows()
	{
		if (this.window.getContact().supportsReactions())
			return true;
		return false;
	}

	/**
	 * True only for an item that is its own group head, has flag bit 1 clear and has type 0, 2, 4,
	 * 6 or 10, the left-aligned types. Callers ask groupHead whether the group reserves an avatar
	 * column; outgoing heads answer false, so outgoing groups never get one.
	 */
	private boolean isGroupHead()
	{
		if ((this.flags & 1) == 1)
			return false;
		int currentType = this.type;
		if ((currentType != 4 && currentType != 6) || this.groupHead != this)
			return (currentType == 2 || currentType == 0 || currentType == 10) && this.groupHead == this;
		return true;
	}

	/**
	 * A bubble is drawn only for types 0 to 11. Even then there is none when the whole content is
	 * a single image element in draw style 1, 2, 5 or 6, when the content is large-emoji-only, or
	 * when the first element is a media object needing no external bubble while the style is one
	 * of those four. The image case needs exactly one element; the media case looks only at the
	 * first element, whatever the count.
	 */
	private boolean hasBubble()
	{
		int currentType = this.type;
		return (currentType == 0 || currentType == 1 || currentType == 8 || currentType == 9 || currentType == 10 || currentType == 11 || currentType == 2 || currentType == 3 || currentType == 4 || currentType == 5
				|| currentType == 6 || currentType == 7) && (this.contentView.GetCursor().GetElementsCount() != 1 || !(this.contentView.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.ImageElement)
				|| this.contentView.GetImageElementDrawStyle() != 1 && this.contentView.GetImageElementDrawStyle() != 2 && this.contentView.GetImageElementDrawStyle() != 5 && this.contentView.GetImageElementDrawStyle() != 6) && (!this.largeEmoji || !this.contentView.IsSpecialBigEmojiContent()) && (this.contentView.GetCursor().GetElementsCount() < 1
				|| !(this.contentView.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.MediaServerObjectElement) || ((MessageContainer.MediaServerObjectElement) this.contentView.GetCursor().GetElementAtIndex(0)).IsRequireExternalBubble()
				|| this.contentView.GetImageElementDrawStyle() != 1 && this.contentView.GetImageElementDrawStyle() != 2 && this.contentView.GetImageElementDrawStyle() != 5 && this.contentView.GetImageElementDrawStyle() != 6);
	}

	/**
	 * With flag bit 1 clear, only an item that is its own group head gets a header, and only for
	 * types 0 to 10. Type 11 and the centered types 100 and 150 never have one.
	 */
	private boolean hasHeader()
	{
		if ((this.flags & 1) == 1)
			return false;
		int currentType = this.type;
		if ((currentType != 4 && currentType != 6) || this.groupHead != this)
		{
			if ((currentType != 2 && currentType != 0) || this.groupHead != this)
			{
				if ((currentType != 8 && currentType != 9 && currentType != 3 && currentType != 1 && currentType != 7 && currentType != 5) || this.groupHead != this)
					return currentType == 10 && this.groupHead == this;
				return true;
			}
			return true;
		}
		return true;
	}

	private boolean isBubbleHidden()
	{
		return false;
	}

	/**
	 * Measures one line of a short sample string with paint, without wrapping. It stores that
	 * height plus the bubble's top and bottom padding resources, minus twice BubbleInset, as
	 * singleLineBubbleHeight; a null paint resets it to -1. Example: a 20 px line and 6 px
	 * paddings give 32, so avatars become 32 px and the tail tip sits 16 px above the bubble's
	 * bottom.
	 */
	public static void updateMaxWidth(StyledTextPaint paint)
	{
		if (paint == null)
		{
			singleLineBubbleHeight = -1;
			return;
		}
		MessageContainer view = new MessageContainer(false);
		view.InsertString("AgJI", paint, 0, false);
		view.SetMaxLineWidth(1000000);
		int topPadding = ThemeResources2.getInstance().getDimensionPixelOffset2(DimenIds.bubblePaddingTop);
		int bottomPadding = ThemeResources2.getInstance().getDimensionPixelOffset2(DimenIds.bubblePaddingBottom);
		singleLineBubbleHeight = view.GetContentHeight() + topPadding + bottomPadding - BubbleInset * 2;
	}

	/**
	 * Full rebuild. It empties the footer and content, applies maxWidth to all three views, parses
	 * rawData into the content and measures it. It then rebuilds the header, link fonts and
	 * margins, in that order. The width is set before parsing so lines wrap at the current limit.
	 */
	private void relayout()
	{
		this.footerView.RemoveAllElements();
		this.contentView.RemoveAllElements();
		this.contentView.SetMaxLineWidth(this.maxWidth);
		this.headerView.SetMaxLineWidth(this.maxWidth);
		this.footerView.SetMaxLineWidth(this.maxWidth);
		int noGroupWidth = 0;
		this.height = 0;
		this.width = 0;
		this.baseWidth = 0;
		this.baseHeight = 0;
		this.groupMaxWidth = 0;
		MessageHtmlParser builder = this.contentBuilder;
		MessageContainer view = this.contentView;
		MessageWindows.MessageWindow currentWindow = this.window;
		// The window contact's group is passed to the parser when a window is present, null
		// otherwise.
		builder.ParseMessage(view, currentWindow, this.rawData, this.rawLength, this.textPaint, this.secondaryPaint, this.richText, currentWindow != null ? currentWindow.getContact().getGroup() : null);
		if (this.type == 11)
			this.contentView.MakeOneLineMessage(this.textPaint);
		else
			this.contentView.SetIgnoreLeadingLineSpaces(true);
		this.baseWidth = this.width = this.contentView.GetContentWidth();
		this.baseHeight = this.height = this.contentView.GetContentHeight();
		this.groupMaxWidth = !usesFullHeight() ? this.width : noGroupWidth;
		this.rawData = null;
		this.headerView.RemoveAllElements();
		// The header is rebuilt with the paints stored by the last updateTexts call. These may
		// still be null on a first layout, in which case nothing is inserted for them.
		updateTexts(this.namePaint, this.badgePaint, this.recipientPaint, this.timePaint, this.footerPaint, this.receiptColor);
		updateDecorations(this.linkPaint, this.linkPressedPaint);
		updateMargins();
	}

	/**
	 * Reads one reaction in the order writeReaction writes it: text, count, account, own flag,
	 * timestamp. Each Utils read advances the one-element position array, so these calls must stay
	 * in step with writeReaction.
	 */
	private ReactionItem buildAttachment(String data, int[] position)
	{
		String text = Utils.readString(data, position);
		ReactionItem item = new ReactionItem(text);
		item.count = Utils.readInt(data, position);
		item.account = Utils.readString(data, position);
		item.own = Utils.readBoolean(data, position);
		item.timestamp = Utils.readLong(data, position);
		return item;
	}

	/**
	 * Content with mention items gets 5dp top and bottom bubble padding; any other content gets
	 * the theme's bubble padding dimensions.
	 */
	private void updateMargins()
	{
		if (this.contentView.ContainsMentionItems())
		{
			this.paddingTop = (int) ThemeResources2.getInstance().dpToPx(5.0F);
			this.paddingBottom = (int) ThemeResources2.getInstance().dpToPx(5.0F);
			return;
		}
		this.paddingTop = ThemeResources2.getInstance().getDimensionPixelOffset2(DimenIds.bubblePaddingTop);
		this.paddingBottom = ThemeResources2.getInstance().getDimensionPixelOffset2(DimenIds.bubblePaddingBottom);
	}

	/**
	 * Resolves the sender to the window's participant and caches the result. A null result leaves
	 * the cache empty, so the lookup repeats on each call until it succeeds; clearParticipant
	 * empties the cache again.
	 */
	private final MessageWindows.MessageWindow.Participant getParticipant()
	{
		MessageWindows.MessageWindow.Participant currentParticipant = this.participant;
		if (currentParticipant == null)
		{
			MessageWindows.MessageWindow currentWindow = this.window;
			if (currentWindow != null)
			{
				String currentSender = this.sender;
				if (currentSender != null)
				{
					currentParticipant = currentWindow.getParticipant(currentSender);
					this.participant = currentParticipant;
				}
			}
		}
		return currentParticipant;
	}

	/**
	 * Writes one reaction for serialize; the field order must match buildAttachment.
	 */
	private void writeReaction(StringBuilder builder, ReactionItem item)
	{
		Utils.writeString(builder, item.text);
		Utils.writeInt(builder, item.count);
		Utils.writeString(builder, item.account);
		Utils.writeBoolean(builder, item.own);
		Utils.writeLong(builder, item.timestamp);
	}

	/**
	 * Draws a warning sign in a square box with its top-left at (x, y): a 1dp circle outline of
	 * radius size/2, then an exclamation mark centered by its measured text bounds. Example: size
	 * 24 gives a circle centered at (x+12, y+12). A mark 14 px tall gets its baseline at y + 5 +
	 * 14 = y + 19, leaving 5 px above and below it.
	 */
	private void drawWarningIcon(Canvas canvas, int x, int y, int size, Paint paint)
	{
		if (canvas == null)
			return;
		float strokeWidth = ThemeResources2.getInstance().dpToPx(1.0F);
		paint.setColor(-1428701);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		float sizeF = size;
		float radius = sizeF / 2.0F;
		float centerX = x + radius;
		float yF = y;
		canvas.drawCircle(centerX, yF + radius, radius, paint);
		if (warningPaint == null)
			warningPaint = new StyledTextPaint(0.8F * sizeF, -65536, 0);
		this.tmpRect.set(0, 0, 0, 0);
		warningPaint.getTextBounds("!", 0, 1, this.tmpRect);
		Rect rect = this.tmpRect;
		int right = rect.right;
		int left = rect.left;
		int bottom = rect.bottom;
		int rectTop = rect.top;
		canvas.drawText("!", centerX - (right - left) / 2.0F - left, yF + (sizeF - (bottom - rectTop)) / 2.0F + (bottom - rectTop), warningPaint);
	}

	/**
	 * Builds and paints a bubble whose tail points left, and does nothing when bubbleWidth is no
	 * larger than twice BubbleInset plus tailWidth. bubbleWidth includes the tail: the body runs
	 * from tailWidth in to the full width. The body rectangle is written into bounds even with
	 * skipDraw, so a geometry pass still yields contentBounds. The shared paint is left with this
	 * colour, fill-and-stroke style and no shadow.
	 */
	public static void drawBubble(Canvas canvas, int color, int x, int y, int bubbleWidth, int bubbleHeight, float radius, boolean withTail, Path path, RectF rect,
			Paint paint, boolean skipDraw, int alpha, RectF bounds)
	{
		path.reset();
		int inset = BubbleInset;
		int left = x + inset;
		int top = y + inset;
		float tail = tailWidth;
		if (!(bubbleWidth <= inset * 2 + tail))
		{
			if (withTail)
			{
				// Height of the tail tip above the body's bottom. Example with x = y = 0, width
				// 100, height 40, BubbleInset 0, tailWidth 10, tip offset 16 and tailHalfHeight 7:
				// body (10, 0)-(100, 40), tip at (0, 24), base from (10, 31) to (10, 17).
				int tailOffset = getHalfWidth();
				float leftF = left;
				float bodyLeft = tailWidth + leftF;
				int currentInset = BubbleInset;
				int bottom = top + bubbleHeight;
				rect.set(bodyLeft, top, left + bubbleWidth - currentInset * 2, bottom - currentInset * 2);
				// With no canvas, the rounded body is added to the path itself. When painting, the
				// body is drawn separately with drawRoundRect and the path carries only the tail.
				if (canvas == null)
					path.addRoundRect(rect, radius, radius, Path.Direction.CW);
				bounds.set(rect);
				path.moveTo(tailWidth + leftF, bottom - BubbleInset * 2 - tailOffset + tailHalfHeight);
				path.lineTo(leftF, top + (bubbleHeight - BubbleInset * 2) - tailOffset);
				path.lineTo(tailWidth + leftF, bottom - BubbleInset * 2 - tailOffset - tailHalfHeight);
				path.lineTo(leftF + tailWidth, bottom - BubbleInset * 2 - tailOffset + tailHalfHeight);
			}
			else
			{
				// Without a tail the body still starts tailWidth in, so it lines up with the
				// tailed bubbles of the same group.
				rect.set(left + tail, top, left + bubbleWidth - inset * 2, top + bubbleHeight - inset * 2);
				if (canvas == null)
					path.addRoundRect(rect, radius, radius, Path.Direction.CW);
				bounds.set(rect);
			}
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(1.0F);
			paint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
			if (canvas != null && !skipDraw)
				canvas.drawPath(path, paint);
			if (canvas != null && !skipDraw)
				canvas.drawRoundRect(rect, radius, radius, paint);
		}
	}

	/**
	 * Bubble with 4dp corners that always paints.
	 */
	public static void drawBubbleFlat(Canvas canvas, int color, int x, int y, int bubbleWidth, int bubbleHeight, boolean withTail, Path path, RectF rect,
			Paint paint, RectF bounds)
	{
		drawBubble(canvas, color, x, y, bubbleWidth, bubbleHeight, ThemeResources2.getInstance().dpToPx(4.0F), withTail, path, rect, paint, false, 0, bounds);
	}

	/**
	 * Bubble with 4dp corners that passes skipDraw through; draw sets skipDraw from fadeOut.
	 */
	public static void drawBubbleFlagged(Canvas canvas, int color, int x, int y, int bubbleWidth, int bubbleHeight, boolean withTail, Path path, RectF rect,
			Paint paint, boolean skipDraw, int alpha, RectF bounds)
	{
		drawBubble(canvas, color, x, y, bubbleWidth, bubbleHeight, ThemeResources2.getInstance().dpToPx(4.0F), withTail, path, rect, paint, skipDraw, alpha, bounds);
	}

	/**
	 * Lays out the reactions around the content rectangle (left, top, areaWidth, areaHeight),
	 * paints them when given a canvas, and returns the vertical space they take. With a null
	 * canvas only the height is computed; getType, getState, getFooterHeight, getReactionsHeight
	 * and draw size reactions this way. Returns 0 without a window, or before updateTexts has
	 * created reactionCountPaint.
	 */
	private int drawReactions(Canvas canvas, float left, float top, float areaWidth, float areaHeight)
	{
		if (this.window != null && this.reactionCountPaint != null)
		{
			// Own reactions use the accent fill with the outgoing text colour. Other reactions use
			// the default bubble colour on outgoing rows and this bubble's colour on incoming
			// rows, with the incoming text colour.
			int ownColor = ThemeResources2.getInstance().getAccentColor();
			int ownTextColor = this.window.GetMessagesViewStuff().GetBubbleOutgoingTextFont().getColor();
			int chipColor;
			if (isOutgoing())
				chipColor = getDefaultBubbleColor();
			else
				chipColor = getBackgroundColor();
			int textColor = this.window.GetMessagesViewStuff().GetBubbleIncomingTextFont().getColor();
			int backgroundColor;
			// The badge ring is filled with the top activity's window background colour, or with 0
			// when there is no activity or the background is not a colour.
			if (ActivityQueue.getInstance().getTopActivity() != null)
			{
				TypedValue value = new TypedValue();
				ActivityQueue.getInstance().getTopActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
				int valueType = value.type;
				// Only color values of the window background are usable
				if (valueType >= 28 && valueType <= 31)
					backgroundColor = value.data;
				else
					backgroundColor = 0;
			}
			else
				backgroundColor = 0;
			// fadeOut takes precedence over dimmed. Each colour, including the background ring,
			// goes through the same setAlphaComponent call with the active alpha.
			if (this.fadeOut)
			{
				chipColor = androidx.core.graphics.ColorUtils.setAlphaComponent(chipColor, this.fadeOutAlpha);
				textColor = androidx.core.graphics.ColorUtils.setAlphaComponent(textColor, this.fadeOutAlpha);
				ownColor = androidx.core.graphics.ColorUtils.setAlphaComponent(ownColor, this.fadeOutAlpha);
				ownTextColor = androidx.core.graphics.ColorUtils.setAlphaComponent(ownTextColor, this.fadeOutAlpha);
				backgroundColor = androidx.core.graphics.ColorUtils.setAlphaComponent(backgroundColor, this.fadeOutAlpha);
			}
			else if (this.dimmed)
			{
				chipColor = androidx.core.graphics.ColorUtils.setAlphaComponent(chipColor, this.dimAlpha);
				textColor = androidx.core.graphics.ColorUtils.setAlphaComponent(textColor, this.dimAlpha);
				ownColor = androidx.core.graphics.ColorUtils.setAlphaComponent(ownColor, this.dimAlpha);
				ownTextColor = androidx.core.graphics.ColorUtils.setAlphaComponent(ownTextColor, this.dimAlpha);
				backgroundColor = androidx.core.graphics.ColorUtils.setAlphaComponent(backgroundColor, this.dimAlpha);
			}
			boolean rows = hasReactionRows();
			float totalHeight = 0.0F;
			if (rows)
			{
				// First pass: wraps the chips into rows no wider than maxWidth to find the widest
				// row and the total height. Example with maxWidth 200, spacing 5 and chips 60
				// wide: the row grows to 60, 125 and 190. A fourth chip would need 255, so it
				// starts a second row; widestRow stays 190 and the height becomes two chip heights
				// plus 5.
				float maxRowWidth = this.maxWidth;
				float rowWidth = 0.0F;
				float widestRow = 0.0F;
				float reactionsHeight = 0.0F;
				for (Vector group : (Vector<Vector>) this.reactions.groups)
				{
					String count = String.valueOf(group.size());
					this.reactionCountPaint.getTextBounds(count, 0, count.length(), this.tmpRect);
					float chipHeight = ((ReactionItem) group.firstElement()).getHeight();
					// Chip width is the reaction view's square side, plus the count text width,
					// COUNT_OFFSET, COUNT_PADDING and iconPadding. The second pass recomputes the
					// same sum, and the two must stay identical.
					float chipWidth = ((ReactionItem) group.firstElement()).getWidth() + this.tmpRect.width() + MessageSections.COUNT_OFFSET + MessageSections.COUNT_PADDING
							+ MessageWindowActivity.ReactionsGroup.iconPadding;
					if (rowWidth == 0.0F)
						reactionsHeight = chipHeight;
					if (rowWidth != 0.0F)
					{
						float spacing = MessageSections.SPACING;
						if (!(rowWidth + spacing + chipWidth <= maxRowWidth))
						{
							widestRow = Math.max(widestRow, rowWidth);
							reactionsHeight += chipHeight + spacing;
							rowWidth = chipWidth;
							continue;
						}
					}
					rowWidth += MessageSections.SPACING * (rowWidth == 0.0F ? 0 : 1) + chipWidth;
					widestRow = Math.max(widestRow, rowWidth);
				}
				// Rows start one spacing below the content rectangle. On outgoing rows the block
				// is shifted so that the widest row ends at the content's right edge.
				float rowTop = top + areaHeight + MessageSections.SPACING;
				if (isOutgoing())
					left = left + areaWidth - widestRow;
				Iterator iterator = this.reactions.groups.iterator();
				float chipLeft = left;
				float currentRowWidth = 0.0F;
				while (iterator.hasNext())
				{
					Vector group = (Vector) iterator.next();
					Iterator itemIterator = group.iterator();
					// Scans the group. A reaction seen before the first own one restarts the scan
					// while the iterator keeps its place; once an own reaction is seen, ownFound
					// stays set. At the end ownFound is nonzero exactly when the group holds an
					// own reaction, and the chip then gets the own colours.
					scan: while (true)
					{
						int ownFound = 0;
						while (itemIterator.hasNext())
						{
							ReactionItem item = (ReactionItem) itemIterator.next();
							if (ownFound == 0 && !item.own)
								continue scan;
							ownFound = 1;
						}
						int chipFill;
						int chipText;
						if (ownFound != 0)
						{
							chipFill = ownColor;
							chipText = ownTextColor;
						}
						else
						{
							chipFill = chipColor;
							chipText = textColor;
						}
						String count = String.valueOf(group.size());
						this.reactionCountPaint.getTextBounds(count, 0, count.length(), this.tmpRect);
						float chipHeight = ((ReactionItem) group.firstElement()).getHeight();
						float iconWidth = ((ReactionItem) group.firstElement()).getWidth();
						float withCount = iconWidth + this.tmpRect.width();
						float countOffset = MessageSections.COUNT_OFFSET;
						float withPadding = withCount + countOffset + MessageSections.COUNT_PADDING;
						float iconPadding = MessageWindowActivity.ReactionsGroup.iconPadding;
						float chipWidth = withPadding + iconPadding;
						float nextLeft;
						float spacing;
						if (currentRowWidth != 0.0F)
						{
							float rowSpacing = MessageSections.SPACING;
							// Same wrapping rule as the first pass: a chip that does not fit
							// starts a new row at the left edge, one chip height plus spacing
							// lower.
							if (!(currentRowWidth + rowSpacing + chipWidth <= maxRowWidth))
							{
								rowTop += chipHeight + rowSpacing;
								chipLeft = left;
								nextLeft = left + (chipWidth + rowSpacing);
								currentRowWidth = chipWidth;
							}
							else
							{
								spacing = MessageSections.SPACING;
								nextLeft = chipLeft + (chipWidth + spacing);
								currentRowWidth += (currentRowWidth == 0.0F ? 0 : 1) * spacing + chipWidth;
							}
						}
						else
						{
							spacing = MessageSections.SPACING;
							nextLeft = chipLeft + (chipWidth + spacing);
							currentRowWidth += (currentRowWidth == 0.0F ? 0 : 1) * spacing + chipWidth;
						}
						if (canvas != null && this.reactionCountPaint != null)
						{
							fillPaint.setColor(chipFill);
							float radius = chipHeight / 2.0F;
							// The chip is pill-shaped, with a corner radius of half its height.
							// The first reaction's view is drawn centered in the icon square, with
							// its text alpha taken from fadeOut or dimmed, or reset to opaque. The
							// count is then drawn after the icon, vertically centered by its text
							// bounds.
							canvas.drawRoundRect(chipLeft, rowTop, chipLeft + chipWidth, rowTop + chipHeight, radius, radius, fillPaint);
							float iconX = chipLeft + iconPadding + (iconWidth - iconPadding * 2.0F - ((ReactionItem) group.firstElement()).view.GetContentWidth()) / 2.0F;
							float iconY = rowTop + iconPadding + (chipHeight - iconPadding * 2.0F - ((ReactionItem) group.firstElement()).view.GetContentHeight()) / 2.0F;
							canvas.translate(iconX, iconY);
							if (this.fadeOut)
								((ReactionItem) group.firstElement()).view.ApplyAlphaToText(true, this.fadeOutAlpha);
							else if (this.dimmed)
								((ReactionItem) group.firstElement()).view.ApplyAlphaToText(true, this.dimAlpha);
							else
								((ReactionItem) group.firstElement()).view.ApplyAlphaToText(false, 255);
							((ReactionItem) group.firstElement()).view.Draw(canvas);
							canvas.translate(-iconX, -iconY);
							this.reactionCountPaint.setColor(chipText);
							canvas.drawText(count, chipLeft + iconWidth + countOffset, (chipHeight - this.tmpRect.height()) / 2.0F + rowTop + this.reactionCountPaint.getHeight() - this.reactionCountPaint.descent(), this.reactionCountPaint);
						}
						chipLeft = nextLeft;
						break;
					}
				}
				// Rows add one spacing above and one below; with no groups the height is 0.
				totalHeight = reactionsHeight > 0.0F ? reactionsHeight + MessageSections.SPACING * 2.0F : reactionsHeight;
			}
			else
			{
				// Badge mode shows at most two reactions. Outgoing rows lead with someone else's
				// reaction and add an own one as the second badge; incoming rows lead with an own
				// reaction and add another's. Outgoing badges sit at the content's left edge,
				// incoming ones at its right edge.
				boolean outgoing = isOutgoing();
				ReactionItem second = null;
				ReactionItem primary;
				int alignRight;
				if (outgoing)
				{
					if (!this.reactions.others.isEmpty())
						primary = (ReactionItem) ((Vector) this.reactions.others.firstElement()).firstElement();
					else
						primary = null;
					if (!this.reactions.own.isEmpty())
					{
						if (primary == null)
							primary = (ReactionItem) this.reactions.own.firstElement();
						else
							second = (ReactionItem) this.reactions.own.firstElement();
					}
					alignRight = 0;
				}
				else
				{
					if (!this.reactions.own.isEmpty())
						primary = (ReactionItem) this.reactions.own.firstElement();
					else
						primary = null;
					if (!this.reactions.others.isEmpty())
					{
						if (primary == null)
							primary = (ReactionItem) ((Vector) this.reactions.others.firstElement()).firstElement();
						else
							second = (ReactionItem) ((Vector) this.reactions.others.firstElement()).firstElement();
					}
					alignRight = 1;
				}
				if (!this.reactions.groups.isEmpty())
				{
					// The reserved height comes from the first group's first item and is
					// independent of which items are shown: item height minus BADGE_INSET, plus a
					// 2dp border on each side. When neither own nor others holds an item, the
					// first group's first item is shown.
					if (primary == null)
						primary = (ReactionItem) ((Vector) this.reactions.groups.firstElement()).firstElement();
					float base = 0.0F + (((ReactionItem) ((Vector) this.reactions.groups.firstElement()).firstElement()).getHeight() - MessageSections.BADGE_INSET);
					float border = ThemeResources2.getInstance().dpToPx(2.0F);
					float borderTwice = border * 2.0F;
					totalHeight = base + borderTwice;
					if (canvas != null)
					{
						float iconWidth = primary.getWidth();
						float iconHeight = primary.getHeight();
						float outerWidth = iconWidth + borderTwice;
						float radius = outerWidth / 2.0F;
						float halfHeight = (borderTwice + iconHeight) / 2.0F;
						// Badges sit in a band of height totalHeight directly above the content
						// rectangle.
						float badgeTop = top - totalHeight;
						float badgeLeft;
						if (alignRight != 0)
						{
							// The first badge's centre sits on the content's right edge, and the
							// second goes one spacing further left. If the second's centre would
							// fall left of the content's left edge, both badges move right.
							// Example: left 0, width 30, outer width 34 (radius 17), spacing 5.
							// The first badge's left is 13, and the second's left of -26 is below
							// -17, so both shift by 9, leaving the second centered on 0.
							badgeLeft = left + areaWidth - radius;
							if (second != null)
							{
								float secondRight = badgeLeft - MessageSections.SPACING - outerWidth;
								float limit = left - radius;
								if (secondRight < limit)
									badgeLeft += limit - secondRight;
							}
						}
						else
						{
							// Mirror case for outgoing rows: the first badge's centre sits on the
							// content's left edge and the second goes right. Both shift left if
							// the second's centre would pass the right edge.
							badgeLeft = left - radius;
							if (second != null)
							{
								float secondRight = badgeLeft + MessageSections.SPACING + outerWidth;
								float limit = left + areaWidth - radius;
								if (secondRight > limit)
									badgeLeft -= secondRight - limit;
							}
						}
						// Each badge is a ring in the window-background colour, sized by the
						// primary's width plus the 2dp border. A circle in the own or other colour
						// fills it, with the reaction view centered inside. Both rings use the
						// primary's radius.
						fillPaint.setColor(backgroundColor);
						float centerX = badgeLeft + radius;
						float centerY = badgeTop + halfHeight;
						canvas.drawCircle(centerX, centerY, radius, fillPaint);
						if (primary.own)
							fillPaint.setColor(ownColor);
						else
							fillPaint.setColor(chipColor);
						canvas.drawCircle(centerX, centerY, iconWidth / 2.0F, fillPaint);
						float iconPadding = MessageWindowActivity.ReactionsGroup.iconPadding;
						float iconX = badgeLeft + border + iconPadding + (iconWidth - iconPadding * 2.0F - primary.view.GetContentWidth()) / 2.0F;
						float iconY = badgeTop + border + iconPadding + (iconHeight - iconPadding * 2.0F - primary.view.GetContentHeight()) / 2.0F;
						canvas.translate(iconX, iconY);
						if (this.fadeOut)
							primary.view.ApplyAlphaToText(true, this.fadeOutAlpha);
						else if (this.dimmed)
							primary.view.ApplyAlphaToText(true, this.dimAlpha);
						else
							primary.view.ApplyAlphaToText(false, 255);
						primary.view.Draw(canvas);
						canvas.translate(-iconX, -iconY);
						float secondLeft;
						if (alignRight != 0)
							secondLeft = badgeLeft - (MessageSections.SPACING + outerWidth);
						else
							secondLeft = badgeLeft + (MessageSections.SPACING + outerWidth);
						if (second != null)
						{
							float secondWidth = second.getWidth();
							float secondHeight = second.getHeight();
							fillPaint.setColor(backgroundColor);
							float secondCenterX = secondLeft + radius;
							float secondCenterY = badgeTop + halfHeight;
							canvas.drawCircle(secondCenterX, secondCenterY, radius, fillPaint);
							if (second.own)
								fillPaint.setColor(ownColor);
							else
								fillPaint.setColor(chipColor);
							canvas.drawCircle(secondCenterX, secondCenterY, secondWidth / 2.0F, fillPaint);
							float secondIconX = secondLeft + border + iconPadding + (secondWidth - iconPadding * 2.0F - second.view.GetContentWidth()) / 2.0F;
							float secondIconY = badgeTop + border + iconPadding + (secondHeight - iconPadding * 2.0F - second.view.GetContentHeight()) / 2.0F;
							canvas.translate(secondIconX, secondIconY);
							if (this.fadeOut)
								second.view.ApplyAlphaToText(true, this.fadeOutAlpha);
							else if (this.dimmed)
								second.view.ApplyAlphaToText(true, this.dimAlpha);
							else
								second.view.ApplyAlphaToText(false, 255);
							second.view.Draw(canvas);
							canvas.translate(-secondIconX, -secondIconY);
						}
					}
				}
			}
			return (int) totalHeight;
		}
		return 0;
	}

	/**
	 * Mirror of drawBubble with the tail on the right: the body ends tailWidth before the right
	 * edge, and the tip touches that edge at getHalfWidth above the body's bottom. It has the same
	 * early exit, bounds output and paint side effects as drawBubble.
	 */
	public static void drawRightBubble(Canvas canvas, int color, int x, int y, int bubbleWidth, int bubbleHeight, float radius, boolean withTail, Path path, RectF rect,
			Paint paint, boolean skipDraw, int alpha, RectF bounds)
	{
		path.reset();
		int inset = BubbleInset;
		int left = x + inset;
		int top = y + inset;
		float tail = tailWidth;
		if (!(bubbleWidth <= inset * 2 + tail))
		{
			if (withTail)
			{
				int tailOffset = getHalfWidth();
				int right = left + bubbleWidth;
				int currentInset = BubbleInset;
				// Example with x = y = 0, width 100, height 40, BubbleInset 0, tailWidth 10, tip
				// offset 16 and half height 7: body (0, 0)-(90, 40), tip at (100, 24), base from
				// (90, 17) to (90, 31).
				rect.set(left, top, right - currentInset * 2 - tailWidth, top + bubbleHeight - currentInset * 2);
				if (canvas == null)
					path.addRoundRect(rect, radius, radius, Path.Direction.CW);
				bounds.set(rect);
				path.moveTo(right - BubbleInset * 2 - tailWidth, bubbleHeight - BubbleInset * 2 + top - tailOffset - tailHalfHeight);
				path.lineTo(right - BubbleInset * 2, bubbleHeight - BubbleInset * 2 + top - tailOffset);
				path.lineTo(right - BubbleInset * 2 - tailWidth, bubbleHeight - BubbleInset * 2 + top - tailOffset + tailHalfHeight);
				path.lineTo(right - BubbleInset * 2 - tailWidth, top + (bubbleHeight - BubbleInset * 2) - tailOffset - tailHalfHeight);
			}
			else
			{
				rect.set(left, top, left + bubbleWidth - inset * 2 - tail, top + bubbleHeight - inset * 2);
				if (canvas == null)
					path.addRoundRect(rect, radius, radius, Path.Direction.CW);
				bounds.set(rect);
			}
			paint.setColor(color);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setStrokeWidth(1.0F);
			paint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
			if (canvas != null && !skipDraw)
				canvas.drawPath(path, paint);
			if (canvas != null && !skipDraw)
				canvas.drawRoundRect(rect, radius, radius, paint);
		}
	}

	public static void drawRightBubbleFlat(Canvas canvas, int color, int x, int y, int bubbleWidth, int bubbleHeight, boolean withTail, Path path, RectF rect,
			Paint paint, RectF bounds)
	{
		drawRightBubble(canvas, color, x, y, bubbleWidth, bubbleHeight, ThemeResources2.getInstance().dpToPx(4.0F), withTail, path, rect, paint, false, 0, bounds);
	}

	public static void drawRightBubbleFlagged(Canvas canvas, int color, int x, int y, int bubbleWidth, int bubbleHeight, boolean withTail, Path path, RectF rect,
			Paint paint, boolean skipDraw, int alpha, RectF bounds)
	{
		drawRightBubble(canvas, color, x, y, bubbleWidth, bubbleHeight, ThemeResources2.getInstance().dpToPx(4.0F), withTail, path, rect, paint, skipDraw, alpha, bounds);
	}

	/**
	 * A reaction is unknown when its text is not among the default reactions. toggleAttachment and
	 * findUnknownReaction use this test to keep at most one custom reaction.
	 */
	private static boolean isUnknownReaction(String text)
	{
		return Utils.indexOf(MessageWindowActivity.ReactionsGroup.defaultReactions, text, -1) < 0;
	}

	public final boolean isLoaded()
	{
		return !this.contentView.IsEmpty();
	}

	/**
	 * Non-positive widths are ignored. The width left after margins goes to all three views, and
	 * the content is re-measured without re-parsing.
	 */
	public void setAvailableWidth(int newWidth)
	{
		if (newWidth <= 0)
			return;
		this.availableWidth = newWidth;
		int contentWidth = this.maxWidth = subtractMargins(newWidth);
		this.contentView.SetMaxLineWidth(contentWidth);
		this.headerView.SetMaxLineWidth(this.maxWidth);
		this.footerView.SetMaxLineWidth(this.maxWidth);
		this.baseWidth = this.width = this.contentView.GetContentWidth();
		this.baseHeight = this.height = this.contentView.GetContentHeight();
		this.groupMaxWidth = usesFullHeight() ? 0 : this.width;
	}

	/**
	 * Resolves recipient to the display text of the first matching contact in the window's group,
	 * falling back to the raw recipient, which may be null. A non-null recipient needs a window.
	 */
	public String getDisplayText()
	{
		if (this.recipient != null)
		{
			ContactList.ContactBucket bucket = ContactList.getInstance().getContacts(this.window.getContact().getGroup(), this.recipient);
			if (bucket != null && bucket.contacts.size() > 0)
				return ((ContactList.Contact) bucket.contacts.firstElement()).getDisplayText();
		}
		return this.recipient;
	}

	/**
	 * Text types are the bubble types 0 to 9, without 10 and 11; setSelectable uses the same set.
	 */
	public boolean isTextType()
	{
		int currentType = this.type;
		return currentType == 0 || currentType == 1 || currentType == 8 || currentType == 9 || currentType == 2 || currentType == 3 || currentType == 4 || currentType == 5 || currentType == 6 || currentType == 7;
	}

	public void setProxyItem(ChatMessageItem proxyItem)
	{
		this.proxyItem = proxyItem;
	}

	/**
	 * Picks the header name in this order: the window title for type 10; the sender contact's
	 * display text, formatted together with its name; the participant's displayName; the window
	 * contact's display text in a group chat; and finally the raw sender.
	 */
	public String getSenderName()
	{
		if (this.type == 10)
		{
			MessageWindows.MessageWindow currentWindow = this.window;
			if (currentWindow != null)
				return currentWindow.getTitle();
			return null;
		}
		getParticipant();
		if (getSenderContact() != null)
			return CountryDialCodes.formatInternational(getSenderContact().getDisplayText(), getSenderContact().getName());
		MessageWindows.MessageWindow.Participant currentParticipant = this.participant;
		if (currentParticipant != null)
		{
			String displayName = currentParticipant.displayName;
			if (displayName != null)
				return displayName;
		}
		MessageWindows.MessageWindow currentWindow = this.window;
		if (currentWindow != null && currentWindow.getContact().isGroupChat() && this.window.getContact().getDisplayText() != null)
			return CountryDialCodes.formatInternational(this.window.getContact().getDisplayText(), this.window.getContact().getName());
		return this.sender;
	}

	/**
	 * True for exactly one element that is an image. hasAttachment instead accepts a media object
	 * as the first of any number of elements.
	 */
	public boolean hasSingleAttachment()
	{
		return this.contentView.GetCursor().GetElementsCount() == 1 && this.contentView.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.ImageElement;
	}

	public void setOriginalType(int originalType)
	{
		this.originalType = originalType;
	}

	public StyledTextPaint getInvertedPaint()
	{
		return this.invertedPaint;
	}

	public boolean inSameGroup(ChatMessageItem item)
	{
		return this.groupHead == item.groupHead;
	}

	/**
	 * Changing the type can change alignment and colours. Big-emoji content has its paints applied
	 * again, colours are recomputed, and the header is rebuilt only for marked items.
	 */
	public void setType(int newType, boolean updateOriginal)
	{
		this.type = newType;
		if (updateOriginal)
			this.originalType = newType;
		if (this.largeEmoji && this.contentView.IsSpecialBigEmojiContent())
			applyPaints(this.textPaint, this.secondaryPaint, this.highlightPaint, this.availableWidth, 0, this.extraPaint, true);
		updateColors();
		if (this.marked)
			updateTexts(this.namePaint, this.badgePaint, this.recipientPaint, this.timePaint, this.footerPaint, this.receiptColor);
	}

	/**
	 * Height of the visible footer with its gaps, plus the height of the reaction rows when
	 * reactions are laid out in rows and at least one exists.
	 */
	public int getFooterHeight()
	{
		int total;
		if (this.footerVisible)
			total = this.footerView.GetContentHeight() + footerGap + footerBottomGap;
		else
			total = 0;
		return hasReactionRows() && this.reactions.groups.size() > 0 ? total + drawReactions(null, 0.0F, 0.0F, 0.0F, 0.0F) : total;
	}

	public final void setPending(boolean pending)
	{
		if (this.pending != pending)
		{
			this.pending = pending;
			updateColors();
		}
	}

	public boolean isReceiptSent()
	{
		return this.sendFailed;
	}

	public boolean isLastInGroup()
	{
		return this.next == null;
	}

	/**
	 * Takes a structural copy of another item's reactions. MessageSections.copy does not carry
	 * pending reactions, so the copy starts with none.
	 */
	public final void copyReactions(ChatMessageItem item)
	{
		this.reactions = item.reactions.copy();
	}

	public boolean hasAttachment()
	{
		return this.contentView.GetCursor().GetElementsCount() >= 1 && this.contentView.GetCursor().GetElementAtIndex(0) instanceof MessageContainer.MediaServerObjectElement;
	}

	public void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}

	public int getBackgroundColor()
	{
		return this.bubbleColor;
	}

	public final void setSender(String sender)
	{
		this.sender = sender;
	}

	public String getItemText()
	{
		return this.contentView.GetCursor().GetCurrentSelectionText();
	}

	/**
	 * Shows or hides the footer and reports whether visibility changed. Showing fills the footer
	 * with the window's receipt text for the message time, for outgoing types only. If nothing was
	 * inserted, the footer stays hidden and false is returned. Example: calling with true on an
	 * incoming item leaves footerVisible false and returns false.
	 */
	public boolean setAttachmentsVisible(boolean visible)
	{
		boolean changed;
		if (this.footerVisible != visible)
			changed = true;
		else
			changed = false;
		this.footerVisible = visible;
		if (changed)
		{
			if (visible)
			{
				this.footerView.RemoveAllElements();
				MessageWindows.MessageWindow currentWindow = this.window;
				if (currentWindow != null)
				{
					int currentType = this.type;
					if (currentType == 8 || currentType == 9 || currentType == 1 || currentType == 3 || currentType == 5 || currentType == 7)
						this.footerView.InsertString(currentWindow.getReceiptText(this.messageTime), this.footerPaint, 0, false);
				}
				if (this.footerView.GetCursor().GetElementsCount() <= 0)
				{
					this.footerVisible = false;
					return false;
				}
			}
			else
			{
				this.footerView.RemoveAllElements();
			}
		}
		return changed;
	}

	public BoxContainer.ContainerElement getFocusedItem()
	{
		return this.contentView.GetCursoredElement();
	}

	public boolean setShowReceipt(boolean show)
	{
		boolean changed = this.showReceipt != show;
		this.showReceipt = show;
		return changed;
	}

	/**
	 * Y of the cursored element in list coordinates: the item top, plus the bubble's top padding
	 * when there is a bubble, plus the element's y inside the content. Without a cursored element
	 * it returns the content's top.
	 */
	public int getFocusedItemTop()
	{
		BoxContainer.ContainerElement item = this.contentView.GetCursoredElement();
		int none = 0;
		if (item != null)
			return this.top + (hasBubble() ? this.paddingTop : none) + item.y_;
		return this.top + (hasBubble() ? this.paddingTop : none);
	}

	/**
	 * True for the last item of a group whose head is an incoming group head; draw uses the same
	 * condition to paint the avatar.
	 */
	public boolean showsAvatar()
	{
		return this.groupHead.isGroupHead() && isLastInGroup();
	}

	public void setShowProgress(boolean showProgress)
	{
		this.showProgress = showProgress;
	}

	/**
	 * Sums horizontal extents: the content width, both bubble paddings when there is a bubble, the
	 * avatar column when the group head is a group head, and warning space for every type except
	 * 100 and 150. Example: width 120, paddings 10 and 6, avatar 24 plus margin 6, warning 5 plus
	 * 24 give 120 + 16 + 30 + 29 = 195.
	 */
	public int getTotalHeight()
	{
		int contentWidth = this.width;
		boolean bubble = hasBubble();
		int extra = 0;
		int total = contentWidth + (bubble ? bubblePaddingTail + bubblePaddingSide : 0) + (this.groupHead.isGroupHead() ? this.groupHead.avatarSize + avatarMargin : 0);
		int currentType = this.type;
		if (currentType != 100 && currentType != 150)
		{
			int warningSpace = warningIconMargin + warningIconSize;
			extra = BubbleInset + warningSpace;
		}
		return total + extra;
	}

	public boolean applyAttachmentsVisible(boolean visible)
	{
		return setAttachmentsVisible(visible);
	}

	public boolean isBlocked()
	{
		return this.blocked;
	}

	public void setOffscreen(boolean offscreen)
	{
		this.offscreen = offscreen;
	}

	public boolean isPinned()
	{
		return this.pinned;
	}

	public boolean isOutgoing()
	{
		int currentType = this.type;
		return currentType == 8 || currentType == 9 || currentType == 1 || currentType == 3 || currentType == 5 || currentType == 7;
	}

	public final void setFlags(int flags)
	{
		this.flags = flags;
	}

	public boolean isMarked()
	{
		return this.marked;
	}

	public boolean isExpanded()
	{
		return this.expanded;
	}

	/**
	 * lastReceived is inherited from ContactBase. The header rebuilt here reads the group head's
	 * value, so only a head's value shows in it.
	 */
	public void setLastReceived(long lastReceived)
	{
		this.lastReceived = lastReceived;
		updateTexts(this.namePaint, this.badgePaint, this.recipientPaint, this.timePaint, this.footerPaint, this.receiptColor);
	}

	/**
	 * Loads the bytes of the single image's file through Utils. Returns null when there is no
	 * single image, and any Throwable is swallowed into null.
	 */
	public byte[] getAttachmentBytes()
	{
		byte[] bytes = null;
		try
		{
			if (!hasSingleAttachment())
				return null;
			bytes = Utils.loadAttachmentBytes(((MessageContainer.ImageElement) this.contentView.GetCursor().GetElementAtIndex(0)).GetFileFullPath(), this.window.getContact());
		}
		catch (Throwable ignored)
		{
		}
		return bytes;
	}

	/**
	 * An incoming message counts as a private chat message when its sender is a business contact
	 * of the window's group other than the window's own contact. The header then shows a private
	 * badge, and updateColors uses the private background.
	 */
	public boolean isPrivateChat()
	{
		int currentType = this.type;
		return currentType != 8 && currentType != 9 && currentType != 1 && currentType != 3 && currentType != 5 && currentType != 7 && this.sender != null && MessageWindows.getInstance().isBusinessContact(this.sender, this.window.getContact().getGroup())
				&& !Utils.equalNames(this.sender, this.window.getContact().getName());
	}

	/**
	 * The header's time comes from the group head's sortTime, so setting this on a non-head item
	 * does not change its own header text.
	 */
	public void setSortTime(long sortTime)
	{
		this.sortTime = sortTime;
		updateTexts(this.namePaint, this.badgePaint, this.recipientPaint, this.timePaint, this.footerPaint, this.receiptColor);
	}

	public MessageContainer.ImageElement getAttachmentItem()
	{
		if (hasSingleAttachment())
			return (MessageContainer.ImageElement) this.contentView.GetCursor().GetElementAtIndex(0);
		return null;
	}

	public boolean isMediaPending()
	{
		return isPrivateChat() || isInlineShare();
	}

	/**
	 * Re-measures the parsed content after a change of margins, width or element layout, without
	 * parsing again. The content view's layout listener calls this.
	 */
	public void refreshLayout()
	{
		updateMargins();
		this.contentView.SetMaxLineWidth(this.maxWidth);
		this.contentView.SetIgnoreLeadingLineSpaces(true);
		updateDecorations(this.linkPaint, this.linkPressedPaint);
		this.baseWidth = this.width = this.contentView.GetContentWidth();
		this.baseHeight = this.height = this.contentView.GetContentHeight();
		this.groupMaxWidth = usesFullHeight() ? 0 : this.width;
	}

	public ChatMessageItem getReplyTarget()
	{
		return this.replyTarget;
	}

	/**
	 * An outgoing message counts as an inline share when its recipient is a business contact of
	 * the window's group other than the window's own contact. updateTexts then puts the account,
	 * an arrow and the recipient in the header.
	 */
	public boolean isInlineShare()
	{
		int currentType = this.type;
		return (currentType == 8 || currentType == 9 || currentType == 1 || currentType == 3 || currentType == 5 || currentType == 7) && this.recipient != null && this.window != null
				&& MessageWindows.getInstance().isBusinessContact(this.recipient, this.window.getContact().getGroup()) && !Utils.equalNames(this.recipient, this.window.getContact().getName());
	}

	public int getDefaultBubbleColor()
	{
		if (ThemeResources2.getInstance().isDarkTheme())
			return messageBackgroundColorDark;
		return messageBackgroundColor;
	}

	/**
	 * Appends item after this one in the same group; linking an item to itself resets it to a
	 * standalone head. The appended item's top becomes this item's bottom from getType plus its
	 * gap, so items must be linked in list order after each predecessor is laid out. item's own
	 * earlier links are not cleared.
	 */
	public void linkAfter(ChatMessageItem item)
	{
		if (this == item)
		{
			this.width = this.baseWidth;
			this.height = this.baseHeight;
			this.previous = null;
			this.next = null;
			this.groupMaxWidth = usesFullHeight() ? 0 : this.width;
			return;
		}
		this.next = item;
		item.previous = this;
		item.groupHead = this.groupHead;
		item.top = getType() + item.gap;
		if (!item.usesFullHeight())
		{
			ChatMessageItem head = this.groupHead;
			head.groupMaxWidth = Math.max(head.groupMaxWidth, item.width);
		}
	}

	public void setSending(boolean sending)
	{
		this.sending = sending;
		this.contentView.SetUploadPaused(sending);
	}

	public MediaServerDownloader.MediaObjectInfo getActiveAttachment()
	{
		MessageContainer.MediaServerObjectElement item = getLinkItem();
		if (item != null)
			return item.GetMediaObjectInfo();
		return null;
	}

	public void applyFitWidth(StyledTextPaint paint, int value)
	{
		this.contentView.MakeNLineMessage(paint, value);
	}

	/**
	 * Turns the search highlight on or off for mention items, and re-measures only when that
	 * changed the content size.
	 */
	public void setHighlightedFlag(boolean enabled)
	{
		this.searchHighlight = enabled;
		if (updateHighlight(this.highlightPaint, getTextColorTheme(), getNoteColor()))
			refreshLayout();
	}

	public MessageContainer.MediaServerObjectElement getLinkItem()
	{
		if (hasAttachment())
			return (MessageContainer.MediaServerObjectElement) this.contentView.GetCursor().GetElementAtIndex(0);
		return null;
	}

	public boolean hitTest(int x, int y)
	{
		return this.contentView.GetCursor().Move(x, y, true, this.contentView.GetFocusableText(), this.contentView.GetFocusableText() && this.contentView.GetCursor().IsInSelectingMode(), false);
	}

	/**
	 * Applies the paints again so big-emoji content switches to or from the inverted emoji paint,
	 * then re-measures.
	 */
	public void setLargeEmoji(boolean largeEmoji)
	{
		this.largeEmoji = largeEmoji;
		applyPaints(this.textPaint, this.secondaryPaint, this.highlightPaint, this.availableWidth, 0, this.extraPaint, true);
		this.contentView.IsSpecialBigEmojiContent();
		refreshLayout();
	}

	/**
	 * Note colour passed to the mention highlight: 0 when highlighting is off, otherwise one fixed
	 * value per theme.
	 */
	public int getNoteColor()
	{
		if (!this.searchHighlight)
			return 0;
		if (ThemeResources2.getInstance().isDarkTheme())
			return -9079435;
		return -6381922;
	}

	public void pause()
	{
		this.contentView.OnNotGoingToUIRenderAnymore();
	}

	public void setRowWidth(int rowWidth)
	{
		this.rowWidth = rowWidth;
	}

	/**
	 * Highlight text colour for the current accent. It is 0 when highlighting is off; in each
	 * theme the accents fall into two groups that share one colour each, and an unlisted accent
	 * gives 0. Example: in the dark theme, lime gets the value shared by the lime-to-blue-grey
	 * accents, and teal the value shared by red to light green.
	 */
	public int getTextColorTheme()
	{
		if (!this.searchHighlight)
			return 0;
		if (ThemeResources2.getInstance().isDarkTheme())
		{
			int accent = ThemeResources2.getInstance().getAccentColor();
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_RED_DARK)
				return -1086464;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PINK_DARK)
				return -1086464;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PURPLE_DARK)
				return -1086464;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_PURPLE_DARK)
				return -1086464;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_INDIGO_DARK)
				return -1086464;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE_DARK)
				return -1086464;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_BLUE_DARK)
				return -1086464;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CYAN_DARK)
				return -1086464;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_TEAL_DARK)
				return -1086464;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREEN_DARK)
				return -1086464;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_GREEN_DARK)
				return -1086464;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIME_DARK)
				return -16748089;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_YELLOW_DARK)
				return -16748089;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_AMBER_DARK)
				return -16748089;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_ORANGE_DARK)
				return -16748089;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_ORANGE_DARK)
				return -16748089;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BROWN_DARK)
				return -16748089;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREY_DARK)
				return -16748089;
			if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BLUE_GREY_DARK)
				return -16748089;
			return 0;
		}
		int accent = ThemeResources2.getInstance().getAccentColor();
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_RED_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PINK_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_PURPLE_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_PURPLE_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_INDIGO_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CERULEAN_BLUE_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_BLUE_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_CYAN_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_TEAL_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREEN_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIGHT_GREEN_LIGHT)
			return -16744224;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_LIME_LIGHT)
			return -16744224;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_YELLOW_LIGHT)
			return -16744224;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_AMBER_LIGHT)
			return -16744224;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_ORANGE_LIGHT)
			return -16744224;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_DEEP_ORANGE_LIGHT)
			return -16744224;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BROWN_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_GREY_LIGHT)
			return -689152;
		if (accent == GlobalPersistentStorageOptions.GLOBAL_VALUE_OPTION_ACCENT_THEME_COLOR_BLUE_GREY_LIGHT)
			return -689152;
		return 0;
	}

	/**
	 * Non-negative coordinates put the cursor on the first element, moving forward. Negative ones
	 * put it at the end, moving back: after the last element for focusable text, otherwise on the
	 * last element.
	 */
	public void moveFocus(int x, int y)
	{
		if (x >= 0 && y >= 0)
		{
			this.contentView.GetCursor().SetCursorToElement(0, false, 1);
			return;
		}
		this.contentView.GetCursor().SetCursorToElement(!this.contentView.GetFocusableText() ? this.contentView.GetCursor().GetElementsCount() - 1 : this.contentView.GetCursor().GetElementsCount(), false, -1);
	}

	public void setAutoDownloadFlag(boolean autoDownload)
	{
		this.autoDownload = autoDownload;
	}

	public final MessageContainer getContentLayout()
	{
		return this.contentView;
	}

	/**
	 * Converts list coordinates into content coordinates and moves the content cursor there. x
	 * loses getOffset and the bubble padding on the text's side: tail padding when the offset is
	 * 0, side padding otherwise. y loses the bubble's top padding, the header block and the item's
	 * top. Example: x 200, offset 150 and side padding 6 give content x 44.
	 */
	public void setCursor(int x, int y)
	{
		BoxContainer.Cursor content = this.contentView.GetCursor();
		int relativeX = x - getOffset();
		int offset = getOffset();
		int footerSpace = 0;
		int padding;
		if (offset == 0)
		{
			if (hasBubble())
				padding = bubblePaddingTail;
			else
				padding = 0;
		}
		else if (hasBubble())
			padding = bubblePaddingSide;
		else
			padding = 0;
		int contentX = relativeX - padding;
		int contentY = y - (hasBubble() ? this.paddingTop : 0) - (hasHeader() ? this.headerView.GetContentHeight() + headerGap + headerBottomGap : 0);
		if (this.footerVisible)
		{
			int footerHeight = this.footerView.GetContentHeight() + footerGap;
			footerSpace = footerBottomGap + footerHeight;
		}
		content.MoveXY(contentX, contentY - this.top, !this.contentView.GetFocusableText());
	}

	public void commitLayout()
	{
		this.contentView.GetCursor().CancelSelection();
	}

	public MessageContainer.MessageData getChunk(boolean full)
	{
		return this.contentView.GetMessage(full);
	}

	public void selectEdge(boolean select)
	{
		this.contentView.GetCursor().StartSelectionAt(select);
	}

	public int getMessageType()
	{
		return this.type;
	}

	public String getExtraText()
	{
		return this.extraText;
	}

	public void recycle()
	{
		this.contentView.ReleaseLocal();
		this.headerView.ReleaseLocal();
		this.footerView.ReleaseLocal();
	}

	/**
	 * Returns the y of the item's bottom: top plus content height, plus the bubble padding, the
	 * header block, the visible footer block and the reactions in either layout. Types outside 0
	 * to 11 return top plus height. linkAfter places the next item here. Example: top 100, height
	 * 40, paddings 6 and 6, header 14 + 3 + 8 give 177.
	 */
	@Override
	protected int getType()
	{
		int bottom = this.top + this.height;
		int currentType = this.type;
		if (currentType != 0 && currentType != 1 && currentType != 8 && currentType != 9 && currentType != 10 && currentType != 11 && currentType != 2 && currentType != 3 && currentType != 4 && currentType != 5
				&& currentType != 6 && currentType != 7)
			return bottom;
		int total = bottom + ((hasBubble() ? this.paddingTop + this.paddingBottom : 0) + (hasHeader() ? this.headerView.GetContentHeight() + headerGap + headerBottomGap : 0) + (this.footerVisible ? this.footerView.GetContentHeight() + footerGap + footerBottomGap : 0));
		return this.reactions.groups.size() > 0 ? total + drawReactions(null, 0.0F, 0.0F, 0.0F, 0.0F) : total;
	}

	public int getOriginalType()
	{
		return this.originalType;
	}

	public void setExtraText(String extraText)
	{
		this.extraText = extraText;
	}

	/**
	 * Toggles the account's own reaction with this text and tells the server. An existing own
	 * reaction with the text is removed. Otherwise, when the contact supports reactions, adding a
	 * non-default reaction first removes the own non-default ones, keeping at most one custom
	 * reaction. When it does not, all own reactions are removed first, so only one remains. The
	 * local reaction's id is the current time; the server gets only the text and the message time.
	 */
	public void toggleAttachment(String text)
	{
		if (this.window.getContact().supportsReactions())
		{
			ReactionItem existing = findReaction(text);
			if (existing != null)
			{
				removeReaction(existing.timestamp);
				TrillianAPI.GetInstance().MessageAttachmentRemove(this.window.getWindowId(), this.messageTime, existing.timestamp);
				return;
			}
			if (isUnknownReaction(text))
			{
				// Iterates a clone because removeReaction removes entries from own.
				for (ReactionItem item : (Vector<ReactionItem>) this.reactions.own.clone())
				{
					if (isUnknownReaction(item.text))
					{
						removeReaction(item.timestamp);
						TrillianAPI.GetInstance().MessageAttachmentRemove(this.window.getWindowId(), this.messageTime, item.timestamp);
					}
				}
			}
			addReaction(text, TrillianAPI.GetInstance().GetAstraAccountName(), System.currentTimeMillis());
			TrillianAPI.GetInstance().MessageAttachmentAdd(this.window.getWindowId(), 1, text, this.messageTime);
			return;
		}
		ReactionItem existing = findReaction(text);
		if (existing != null)
		{
			removeReaction(existing.timestamp);
			TrillianAPI.GetInstance().MessageAttachmentRemove(this.window.getWindowId(), this.messageTime, existing.timestamp);
			return;
		}
		for (ReactionItem item : (Vector<ReactionItem>) this.reactions.own.clone())
		{
			removeReaction(item.timestamp);
			TrillianAPI.GetInstance().MessageAttachmentRemove(this.window.getWindowId(), this.messageTime, item.timestamp);
		}
		addReaction(text, TrillianAPI.GetInstance().GetAstraAccountName(), System.currentTimeMillis());
		TrillianAPI.GetInstance().MessageAttachmentAdd(this.window.getWindowId(), 1, text, this.messageTime);
	}

	/**
	 * Full height of the item without its top: base content height, bubble padding, header block,
	 * visible footer block and reactions in either layout. Types outside 0 to 11 return baseHeight
	 * alone. It mirrors getType but starts from baseHeight rather than top plus height.
	 */
	@Override
	public int getState()
	{
		int currentType = this.type;
		if (currentType != 0 && currentType != 1 && currentType != 8 && currentType != 9 && currentType != 10 && currentType != 11 && currentType != 2 && currentType != 3 && currentType != 4 && currentType != 5 && currentType != 6
				&& currentType != 7)
			return this.baseHeight;
		int base = this.baseHeight;
		boolean bubble = hasBubble();
		int footer = 0;
		int total = base + (bubble ? this.paddingTop + this.paddingBottom : 0) + (hasHeader() ? this.headerView.GetContentHeight() + headerGap + headerBottomGap : 0);
		if (this.footerVisible)
		{
			int footerHeight = this.footerView.GetContentHeight() + footerGap;
			footer = footerBottomGap + footerHeight;
		}
		int withFooter = total + footer;
		return this.reactions.groups.size() > 0 ? withFooter + drawReactions(null, 0.0F, 0.0F, 0.0F, 0.0F) : withFooter;
	}

	public MessageWindows.MessageWindow getWindow()
	{
		return this.window;
	}

	/**
	 * Records a reaction by account; it counts as own when the account matches the current
	 * account. The reaction's group is found by its first item's text. An account already in that
	 * group only has its timestamp updated; otherwise the item is appended, and a new text gets a
	 * new group inserted in rank order. Own reactions are then added to own or refreshed there.
	 * For other accounts, others is rebuilt from all groups whose first item is not own. The
	 * returned item is new even when an existing one was only updated.
	 */
	public ReactionItem addReaction(String text, String account, long timestamp)
	{
		boolean own = Utils.equalNames(account, TrillianAPI.singelton_.GetAstraAccountName());
		ReactionItem item = new ReactionItem(text);
		item.own = own;
		item.count = 1;
		item.account = account;
		item.timestamp = timestamp;
		Iterator iterator = this.reactions.groups.iterator();
		Vector group;
		do
		{
			if (!iterator.hasNext())
			{
				group = null;
				break;
			}
			group = (Vector) iterator.next();
		}
		while (!Utils.equalStrings(((ReactionItem) group.firstElement()).text, text));
		added:
		{
			if (group != null)
			{
				Iterator itemIterator = group.iterator();
				ReactionItem existing;
				do
				{
					if (!itemIterator.hasNext())
					{
						group.add(item);
						break added;
					}
					existing = (ReactionItem) itemIterator.next();
				}
				while (!Utils.equalNames(existing.account, item.account));
				existing.timestamp = timestamp;
			}
			else
			{
				Vector newGroup = new Vector<>();
				newGroup.add(item);
				// Default reactions keep their order, others follow sorted by a character sum
				StringUtils.SortedList.insertSorted(this.reactions.groups, new Comparator()
				{
					// A group's rank is its first reaction's index among the default reactions, or
					// 100 plus the sum of its characters for any other text. Example: a default at
					// index 2 ranks 2, while a custom text ab ranks 97 + 98 + 100 = 295 and sorts
					// after it.
					public int compareGroups(Vector first, Vector second)
					{
						String[] defaults = MessageWindowActivity.ReactionsGroup.defaultReactions;
						int firstRank = Utils.indexOf(defaults, ((ReactionItem) first.firstElement()).text, -1);
						int index = 0;
						if (firstRank < 0)
						{
							int sum = 0;
							for (int position = 0; position < ((ReactionItem) first.firstElement()).text.length(); position++)
							{
								sum += ((ReactionItem) first.firstElement()).text.charAt(position);
							}
							firstRank = (sum < 0 ? -sum : sum) + 100;
						}
						int secondRank = Utils.indexOf(defaults, ((ReactionItem) second.firstElement()).text, -1);
						if (secondRank < 0)
						{
							secondRank = 0;
							for (; index < ((ReactionItem) second.firstElement()).text.length(); index++)
							{
								secondRank += ((ReactionItem) second.firstElement()).text.charAt(index);
							}
							if (secondRank < 0)
								secondRank = -secondRank;
							secondRank += 100;
						}
						return Integer.compare(firstRank, secondRank);
					}

					@Override
					public int compare(Object first, Object second)
					{
						return compareGroups((Vector) first, (Vector) second);
					}
				}, newGroup);
			}
		}
		if (own)
		{
			for (ReactionItem ownItem : (Vector<ReactionItem>) this.reactions.own)
			{
				if (Utils.equalNames(ownItem.account, item.account) && Utils.equalStrings(ownItem.text, item.text))
				{
					ownItem.timestamp = timestamp;
					return item;
				}
			}
			this.reactions.own.add(item);
			return item;
		}
		// others is rebuilt only when a non-own reaction arrives, and then holds the same group
		// vectors as groups.
		Vector others = new Vector<>();
		for (Vector candidate : (Vector<Vector>) this.reactions.groups)
		{
			if (!((ReactionItem) candidate.firstElement()).own)
				others.add(candidate);
		}
		this.reactions.others = others;
		return item;
	}

	public final void resume()
	{
		this.contentView.PrepareForUIRendering();
	}

	/**
	 * A first call with no text paint stores the paints and parses the content. Later calls
	 * re-apply fonts. Big-emoji content uses an inverted paint at the emoji size, opaque with each
	 * RGB channel inverted, created only when missing or when the paint changed. Example: text
	 * colour 0xFF202020 gives 0xFFDFDFDF. The content is re-measured on every later call.
	 */
	public void setTextPaints(StyledTextPaint paint, StyledTextPaint secondary, StyledTextPaint highlight)
	{
		StyledTextPaint current = this.textPaint;
		int none = 0;
		int paintChanged = current != paint && paint != null ? 1 : 0;
		if (current == null)
		{
			this.textPaint = paint;
			this.secondaryPaint = secondary;
			this.highlightPaint = highlight;
			relayout();
			return;
		}
		this.textPaint = paint;
		this.secondaryPaint = secondary;
		this.highlightPaint = highlight;
		if (this.largeEmoji && this.contentView.IsSpecialBigEmojiContent())
		{
			if (this.invertedPaint == null || paintChanged != 0)
				this.invertedPaint = new StyledTextPaint(ThemeResources2.getInstance().getDimension2(DimenIds.emojiTextSize), 0xff000000 | 16777215 - (this.textPaint.getColor() & 0xffffff), 0);
			MessageContainer view = this.contentView;
			StyledTextPaint inverted = this.invertedPaint;
			view.SetFontForAllTextParts(inverted, inverted, this.highlightPaint, false);
		}
		else
		{
			this.contentView.SetFontForAllTextParts(paint, this.secondaryPaint, this.highlightPaint, true);
		}
		this.baseWidth = this.width = this.contentView.GetContentWidth();
		this.baseHeight = this.height = this.contentView.GetContentHeight();
		this.groupMaxWidth = !usesFullHeight() ? this.width : none;
	}

	/**
	 * Writes one record to builder as its length followed by the fields built in buffer, so
	 * deserialize can skip a whole record at version 20 or later. The field order must match
	 * deserialize. The content, footer and header views write their own data in that order. The
	 * raw content bytes are written as an ISO-8859-1 string, which maps each byte to one
	 * character, or as null when there are none.
	 */
	public final void serialize(StringBuilder builder)
	{
		this.buffer.setLength(0);
		Utils.writeInt(this.buffer, this.top);
		Utils.writeInt(this.buffer, this.width);
		Utils.writeInt(this.buffer, this.height);
		Utils.writeInt(this.buffer, this.gap);
		Utils.writeLong(this.buffer, this.receivedTime);
		Utils.writeLong(this.buffer, this.messageTime);
		Utils.writeLong(this.buffer, this.sortTime);
		Utils.writeLong(this.buffer, this.lastReceived);
		Utils.writeInt(this.buffer, this.reactions.groups.size());
		for (Vector group : (Vector<Vector>) this.reactions.groups)
		{
			Utils.writeInt(this.buffer, group.size());
			for (ReactionItem item : (Vector<ReactionItem>) group)
			{
				writeReaction(this.buffer, item);
			}
		}
		Utils.writeInt(this.buffer, this.reactions.own.size());
		for (ReactionItem item : (Vector<ReactionItem>) this.reactions.own)
		{
			writeReaction(this.buffer, item);
		}
		Utils.writeInt(this.buffer, this.reactions.others.size());
		for (Vector group : (Vector<Vector>) this.reactions.others)
		{
			Utils.writeInt(this.buffer, group.size());
			for (ReactionItem item : (Vector<ReactionItem>) group)
			{
				writeReaction(this.buffer, item);
			}
		}
		// Pending reactions are written as their map key followed by the reaction.
		Utils.writeInt(this.buffer, this.reactions.pending.size());
		for (Map.Entry entry : (Set<Map.Entry>) this.reactions.pending.entrySet())
		{
			Utils.writeLong(this.buffer, (Long) entry.getKey());
			writeReaction(this.buffer, (ReactionItem) entry.getValue());
		}
		Utils.writeInt(this.buffer, this.extra);
		this.contentView.AppendDataToXML(this.buffer);
		this.footerView.AppendDataToXML(this.buffer);
		this.headerView.AppendDataToXML(this.buffer);
		MessageContainer.MessageData data = this.contentView.GetMessage(false);
		Utils.writeInt(this.buffer, data.length);
		byte[] bytes = data.data;
		String encoded = bytes != null && data.length > 0 ? Utils.newString(bytes, "ISO-8859-1") : null;
		Utils.writeString(this.buffer, encoded);
		Utils.writeNullableString(this.buffer, this.sender);
		Utils.writeNullableString(this.buffer, this.recipient);
		Utils.writeInt(this.buffer, this.type);
		Utils.writeInt(this.buffer, this.originalType);
		Utils.writeInt(this.buffer, this.maxWidth);
		Utils.writeInt(this.buffer, this.availableWidth);
		Utils.writeInt(this.buffer, this.rowWidth);
		Utils.writeInt(this.buffer, this.baseWidth);
		Utils.writeInt(this.buffer, this.baseHeight);
		Utils.writeInt(this.buffer, this.groupMaxWidth);
		Utils.writeInt(this.buffer, this.flags);
		Utils.writeInt(this.buffer, this.variant);
		Utils.writeLong(this.buffer, this.readTime);
		Utils.writeBoolean(this.buffer, this.sendFailed);
		Utils.writeLong(this.buffer, this.progress);
		Utils.writeLong(this.buffer, this.progressMax);
		Utils.writeBoolean(this.buffer, this.sending);
		Utils.writeString(this.buffer, this.extraText);
		Utils.writeBoolean(this.buffer, this.blocked);
		Utils.writeBoolean(this.buffer, this.showProgress);
		Utils.writeLong(this.buffer, this.privateReplyTime);
		Utils.writeBoolean(this.buffer, this.marked);
		Utils.writeBoolean(this.buffer, this.pinned);
		Utils.writeBoolean(this.buffer, this.autoDownload);
		Utils.writeBoolean(this.buffer, this.showReceipt);
		Utils.writeBoolean(this.buffer, this.footerVisible);
		Utils.writeBoolean(this.buffer, this.largeEmoji);
		Utils.writeBoolean(this.buffer, this.searchHighlight);
		Utils.writeInt(builder, this.buffer.length());
		builder.append(this.buffer);
		this.buffer.setLength(0);
	}

	/**
	 * Runs draw with no canvas to refresh contentBounds from the current layout, then returns that
	 * rectangle, which draw keeps writing into.
	 */
	public RectF getContentBounds()
	{
		draw(null, false, false);
		return this.contentBounds;
	}

	/**
	 * Removes every reaction with this timestamp from groups, own and others, drops groups left
	 * empty, and returns the last one removed, or null. The loops run backward so removals keep
	 * earlier indices valid. Pending reactions are untouched. After addReaction, others holds the
	 * same vectors as groups, so the item is already gone there and only the empty group is
	 * dropped.
	 */
	public ReactionItem removeReaction(long timestamp)
	{
		int index = this.reactions.groups.size() - 1;
		ReactionItem removed = null;
		for (; index >= 0; index--)
		{
			Vector group = (Vector) this.reactions.groups.elementAt(index);
			for (int position = group.size() - 1; position >= 0; position--)
			{
				ReactionItem item = (ReactionItem) group.elementAt(position);
				if (item.timestamp == timestamp)
				{
					group.remove(position);
					removed = item;
				}
			}
			if (group.isEmpty())
				this.reactions.groups.remove(index);
		}
		for (int position = this.reactions.own.size() - 1; position >= 0; position--)
		{
			ReactionItem item = (ReactionItem) this.reactions.own.elementAt(position);
			if (item.timestamp == timestamp)
			{
				this.reactions.own.remove(position);
				removed = item;
			}
		}
		for (int groupIndex = this.reactions.others.size() - 1; groupIndex >= 0; groupIndex--)
		{
			Vector group = (Vector) this.reactions.others.elementAt(groupIndex);
			for (int position = group.size() - 1; position >= 0; position--)
			{
				ReactionItem item = (ReactionItem) group.elementAt(position);
				if (item.timestamp == timestamp)
				{
					group.remove(position);
					removed = item;
				}
			}
			if (group.isEmpty())
				this.reactions.others.remove(groupIndex);
		}
		return removed;
	}

	public void setPaints(StyledTextPaint paint, StyledTextPaint secondary, StyledTextPaint highlight, int newWidth, int unused, StyledTextPaint extra)
	{
		applyPaints(paint, secondary, highlight, newWidth, unused, extra, true);
	}

	public void setAvatarFade(boolean avatarFade, int avatarFadeAlpha)
	{
		this.avatarFade = avatarFade;
		this.avatarFadeAlpha = avatarFadeAlpha;
	}

	public final boolean isPending()
	{
		return this.pending;
	}

	/**
	 * Removes each reaction by account with text through removeReaction, which also clears it from
	 * own and others by its timestamp.
	 */
	public void removeReactionsBy(String account, String text)
	{
		for (int index = this.reactions.groups.size() - 1; index >= 0; index--)
		{
			Vector group = (Vector) this.reactions.groups.elementAt(index);
			for (int position = group.size() - 1; position >= 0; position--)
			{
				ReactionItem item = (ReactionItem) group.elementAt(position);
				if (Utils.equalStrings(account, item.account) && Utils.equalStrings(text, item.text))
					removeReaction(item.timestamp);
			}
		}
	}

	/**
	 * Applies paints and an optional new available width, and re-measures only when something
	 * changed. A positive width updates availableWidth and becomes the line width after margins.
	 * With no text paint yet, the paints are stored and the content is parsed. Otherwise a new
	 * text or secondary paint, or a new line width, triggers re-measuring. Big-emoji content keeps
	 * its inverted paint while the text paint is unchanged; otherwise it gets a new one and always
	 * re-measures. Example: the same paints and width give no re-measure.
	 */
	public void applyPaints(StyledTextPaint paint, StyledTextPaint secondary, StyledTextPaint highlight, int newWidth, int unused, StyledTextPaint extra, boolean formatted)
	{
		StyledTextPaint current = this.textPaint;
		int keepChanged = 1;
		int none = 0;
		int paintChanged = current != paint && paint != null ? 1 : 0;
		if (newWidth > 0)
		{
			this.availableWidth = newWidth;
			newWidth = subtractMargins(newWidth);
		}
		this.extraPaint = extra;
		StyledTextPaint previous = this.textPaint;
		if (previous == null)
		{
			this.maxWidth = newWidth <= 0 ? this.maxWidth : newWidth;
			this.textPaint = paint;
			this.secondaryPaint = secondary;
			this.highlightPaint = highlight;
			relayout();
			return;
		}
		int changed;
		if (paint != null && previous != paint || secondary != null && this.secondaryPaint != secondary)
			changed = 1;
		else
			changed = 0;
		// A null paint keeps the previous text paint.
		this.textPaint = paint != null ? paint : previous;
		this.secondaryPaint = secondary;
		this.highlightPaint = highlight;
		if (newWidth > 0 && newWidth != this.maxWidth)
		{
			this.maxWidth = newWidth;
			this.contentView.SetMaxLineWidth(newWidth);
			this.headerView.SetMaxLineWidth(this.maxWidth);
			this.footerView.SetMaxLineWidth(this.maxWidth);
			changed = 1;
		}
		if (this.largeEmoji && this.contentView.IsSpecialBigEmojiContent())
		{
			if (this.invertedPaint != null && paintChanged == 0)
				keepChanged = changed;
			else
				this.invertedPaint = new StyledTextPaint(ThemeResources2.getInstance().getDimension2(DimenIds.emojiTextSize), 0xff000000 | 16777215 - (this.textPaint.getColor() & 0xffffff), 0);
			MessageContainer view = this.contentView;
			StyledTextPaint inverted = this.invertedPaint;
			view.SetFontForAllTextParts(inverted, inverted, this.highlightPaint, false);
			changed = keepChanged;
		}
		else
		{
			this.contentView.SetFontForAllTextParts(paint, this.secondaryPaint, this.highlightPaint, formatted);
		}
		updateDecorations(this.linkPaint, this.linkPressedPaint);
		if (changed != 0)
		{
			this.baseWidth = this.width = this.contentView.GetContentWidth();
			this.baseHeight = this.height = this.contentView.GetContentHeight();
			this.groupMaxWidth = !usesFullHeight() ? this.width : none;
		}
	}

	public void setFooterFade(boolean footerFade, int footerFadeAlpha)
	{
		this.footerFade = footerFade;
		this.footerFadeAlpha = footerFadeAlpha;
		this.footerView.ApplyAlphaToText(footerFade, footerFadeAlpha);
	}

	/**
	 * Pending reactions are keyed by a long, boxed for the lookup.
	 */
	public ReactionItem getPendingReaction(long timestamp)
	{
		return (ReactionItem) this.reactions.pending.get(timestamp);
	}

	public void removePendingReaction(long timestamp)
	{
		this.reactions.pending.remove(Long.valueOf(timestamp));
	}

	public void updateDecorations(StyledTextPaint linkPaint, StyledTextPaint linkPressedPaint)
	{
		this.linkPaint = linkPaint;
		this.linkPressedPaint = linkPressedPaint;
		this.contentView.UpdateMediaObjectFonts(linkPaint, linkPressedPaint, this.secondaryPaint);
	}

	public void setDimmed(boolean dimmed, int dimAlpha)
	{
		this.dimmed = dimmed;
		this.dimAlpha = dimAlpha;
	}

	/**
	 * Header block height, plus the badges' height when reactions are shown as badges; draw pushes
	 * the bubble down by that same badge height.
	 */
	public int getReactionsHeight()
	{
		int total;
		if (hasHeader())
			total = this.headerView.GetContentHeight() + headerGap + headerBottomGap;
		else
			total = 0;
		return !hasReactionRows() && this.reactions.groups.size() > 0 ? total + drawReactions(null, 0.0F, 0.0F, 0.0F, 0.0F) : total;
	}

	/**
	 * Iterates a clone of pending so that entries can be removed; each match is removed under its
	 * reaction's timestamp.
	 */
	public void removePendingReactionsBy(String account, String text)
	{
		for (Map.Entry entry : (Set<Map.Entry>) ((Hashtable) this.reactions.pending.clone()).entrySet())
		{
			if (Utils.equalStrings(((ReactionItem) entry.getValue()).account, account) && Utils.equalStrings(((ReactionItem) entry.getValue()).text, text))
				this.reactions.pending.remove(Long.valueOf(((ReactionItem) entry.getValue()).timestamp));
		}
	}

	/**
	 * Returns true when the content size or the header and footer height changed, so the caller
	 * must lay out again.
	 */
	public boolean updateHighlight(StyledTextPaint paint, int color, int noteColor)
	{
		int oldHeight = this.contentView.GetContentHeight() + this.headerView.GetContentHeight() + this.footerView.GetContentHeight();
		int oldWidth = this.contentView.GetContentWidth();
		this.highlightPaint = paint;
		this.contentView.UpdateMentionItemsFont(paint, color, noteColor);
		return oldHeight != this.contentView.GetContentHeight() + this.headerView.GetContentHeight() + this.footerView.GetContentHeight() || oldWidth != this.contentView.GetContentWidth();
	}

	public void setHeaderFade(boolean headerFade, int headerFadeAlpha)
	{
		this.headerFade = headerFade;
		this.headerFadeAlpha = headerFadeAlpha;
		this.headerView.ApplyAlphaToText(headerFade, headerFadeAlpha);
	}

	public final String getSender()
	{
		return this.sender;
	}

	/**
	 * Detaches this item: it becomes its own head, a head resets its size to the base size, and
	 * the previous item loses its next link. The next item's previous link is left as it is.
	 */
	public void unlink()
	{
		if (this == this.groupHead)
		{
			this.width = this.baseWidth;
			this.height = this.baseHeight;
			this.groupMaxWidth = usesFullHeight() ? 0 : this.width;
		}
		this.groupHead = this;
		ChatMessageItem previousItem = this.previous;
		if (previousItem != null)
			previousItem.next = null;
		this.previous = null;
		this.next = null;
	}

	/**
	 * Replaces the content with text encoded as UTF-8 and parses it when a text paint exists. It
	 * then applies the paints again for the current large-emoji setting and re-measures.
	 */
	public void setText(String text)
	{
		byte[] bytes = Utils.getBytes(text, "UTF-8");
		setRawData(bytes, bytes.length);
		setLargeEmoji(this.largeEmoji);
	}

	public void setFade(boolean fadeOut, int fadeOutAlpha)
	{
		this.fadeOut = fadeOut;
		this.fadeOutAlpha = fadeOutAlpha;
		this.headerView.ApplyAlphaToText(fadeOut, fadeOutAlpha);
		this.footerView.ApplyAlphaToText(fadeOut, fadeOutAlpha);
	}

	public boolean showsProgress()
	{
		return this.showProgress;
	}

	public final void clearReactions()
	{
		this.reactions = new MessageSections();
		refreshLayout();
	}

	/**
	 * Parsing waits until a text paint exists; applyPaints or setTextPaints parse the stored bytes
	 * once one arrives.
	 */
	public void setRawData(byte[] rawData, int rawLength)
	{
		this.rawData = rawData;
		this.rawLength = rawLength;
		if (this.textPaint == null)
			return;
		relayout();
	}

	public void resetCursor()
	{
		this.contentView.GetCursor().StartSelection();
	}

	public boolean isFooterVisible()
	{
		return this.footerVisible;
	}

	public final void release()
	{
		this.contentView.GetCursor().CancelSelection();
	}

	public boolean setTimes(long progressMax, long progress)
	{
		return setProgress(progressMax, progress, false);
	}

	/**
	 * Copies this item into a new one built from the content's current message data, which the
	 * constructor parses again when a text paint is set, then copies state, paints and sizes.
	 * Links are not copied, so the clone is its own head, and reactions are copied without the
	 * pending ones.
	 */
	public final ChatMessageItem cloneItem()
	{
		MessageContainer.MessageData data = this.contentView.GetMessage(false);
		ChatMessageItem item;
		item = new ChatMessageItem(this.listener, data.data, data.length, this.type, this.top, this.textPaint, this.secondaryPaint, this.availableWidth, 0, this.extraPaint, this.richText, this.window, this.sender, this.messageTime, this.variant);
		item.participant = this.participant;
		item.originalType = this.originalType;
		item.maxWidth = this.maxWidth;
		item.availableWidth = this.availableWidth;
		item.rowWidth = this.rowWidth;
		item.namePaint = this.namePaint;
		item.reactionCountPaint = this.reactionCountPaint;
		item.badgePaint = this.badgePaint;
		item.footerPaint = this.footerPaint;
		item.footerBoldPaint = this.footerBoldPaint;
		item.timeBoldPaint = this.timeBoldPaint;
		item.timePaint = this.timePaint;
		item.nameBoldPaint = this.nameBoldPaint;
		item.linkPaint = this.linkPaint;
		item.linkPressedPaint = this.linkPressedPaint;
		item.invertedPaint = this.invertedPaint;
		item.highlightPaint = this.highlightPaint;
		item.receiptColor = this.receiptColor;
		item.baseWidth = this.baseWidth;
		item.baseHeight = this.baseHeight;
		item.groupMaxWidth = this.groupMaxWidth;
		item.flags = this.flags;
		item.avatarSize = this.avatarSize;
		item.sendFailed = this.sendFailed;
		item.progress = this.progress;
		item.progressMax = this.progressMax;
		item.sending = this.sending;
		item.extraText = this.extraText;
		item.blocked = this.blocked;
		item.showProgress = this.showProgress;
		item.bubbleColor = this.bubbleColor;
		item.progressColor = this.progressColor;
		item.richText = this.richText;
		item.top = this.top;
		item.height = this.height;
		item.width = this.width;
		item.gap = this.gap;
		item.receivedTime = this.receivedTime;
		item.messageTime = this.messageTime;
		item.sortTime = this.sortTime;
		item.extra = this.extra;
		item.marked = this.marked;
		item.pinned = this.pinned;
		item.autoDownload = this.autoDownload;
		item.readTime = this.readTime;
		item.footerVisible = this.footerVisible;
		item.showReceipt = this.showReceipt;
		item.largeEmoji = this.largeEmoji;
		item.reactions = this.reactions.copy();
		return item;
	}

	public ChatMessageItem getGroupHead()
	{
		return this.groupHead;
	}

	/**
	 * Resumes, for all three views and with the given alignment, the position recalculation that
	 * clearLayouts held back, then re-measures the content.
	 */
	public void setAlignmentFlags(boolean rightAligned)
	{
		this.contentView.ResumeCallingRecalculatePositions(rightAligned);
		this.headerView.ResumeCallingRecalculatePositions(rightAligned);
		this.footerView.ResumeCallingRecalculatePositions(rightAligned);
		this.baseWidth = this.width = this.contentView.GetContentWidth();
		this.baseHeight = this.height = this.contentView.GetContentHeight();
		this.groupMaxWidth = usesFullHeight() ? 0 : this.width;
	}

	/**
	 * Stores the progress and passes it to the content; the result is always false.
	 */
	public boolean setProgress(long progressMax, long progress, boolean immediate)
	{
		this.progress = progress;
		this.progressMax = progressMax;
		this.contentView.UpdateMessageSendingProgress(progressMax, progress, immediate);
		return false;
	}

	/**
	 * Copy that shares this item's header, footer and content view objects and its links, so both
	 * items change together. The shared views keep the listeners and owner set up for this item.
	 * rawData is passed as it stands, which is null after a parse.
	 */
	public final ChatMessageItem cloneWithData()
	{
		ChatMessageItem item;
		item = new ChatMessageItem(this.listener, this.rawData, this.rawLength, this.type, this.top, this.textPaint, this.secondaryPaint, this.availableWidth, 0, this.extraPaint, this.richText, this.window, this.sender, this.messageTime, this.variant);
		item.participant = this.participant;
		item.originalType = this.originalType;
		item.maxWidth = this.maxWidth;
		item.availableWidth = this.availableWidth;
		item.rowWidth = this.rowWidth;
		item.namePaint = this.namePaint;
		item.reactionCountPaint = this.reactionCountPaint;
		item.badgePaint = this.badgePaint;
		item.footerPaint = this.footerPaint;
		item.footerBoldPaint = this.footerBoldPaint;
		item.timeBoldPaint = this.timeBoldPaint;
		item.timePaint = this.timePaint;
		item.nameBoldPaint = this.nameBoldPaint;
		item.linkPaint = this.linkPaint;
		item.linkPressedPaint = this.linkPressedPaint;
		item.invertedPaint = this.invertedPaint;
		item.highlightPaint = this.highlightPaint;
		item.receiptColor = this.receiptColor;
		item.baseWidth = this.baseWidth;
		item.baseHeight = this.baseHeight;
		item.groupMaxWidth = this.groupMaxWidth;
		item.flags = this.flags;
		item.avatarSize = this.avatarSize;
		item.sendFailed = this.sendFailed;
		item.progress = this.progress;
		item.progressMax = this.progressMax;
		item.sending = this.sending;
		item.extraText = this.extraText;
		item.blocked = this.blocked;
		item.showProgress = this.showProgress;
		item.bubbleColor = this.bubbleColor;
		item.progressColor = this.progressColor;
		item.richText = this.richText;
		item.headerView = this.headerView;
		item.footerView = this.footerView;
		item.contentView = this.contentView;
		item.groupHead = this.groupHead;
		item.next = this.next;
		item.previous = this.previous;
		item.top = this.top;
		item.height = this.height;
		item.width = this.width;
		item.gap = this.gap;
		item.receivedTime = this.receivedTime;
		item.messageTime = this.messageTime;
		item.sortTime = this.sortTime;
		item.extra = this.extra;
		item.marked = this.marked;
		item.pinned = this.pinned;
		item.autoDownload = this.autoDownload;
		item.readTime = this.readTime;
		item.footerVisible = this.footerVisible;
		item.showReceipt = this.showReceipt;
		item.largeEmoji = this.largeEmoji;
		item.reactions = this.reactions.copy();
		return item;
	}

	public final int getFlags()
	{
		return this.flags;
	}

	public final void setPlaying(boolean playing)
	{
		this.contentView.SetAnimateImages(playing);
	}

	/**
	 * Stores readTime and returns whether this outgoing message was sent at or before it. Example:
	 * messageTime 1000 and readTime 1500 give true for type 1 and false for type 0.
	 */
	public boolean isExpiring(long readTime)
	{
		int currentType = this.type;
		boolean read = (currentType == 8 || currentType == 9 || currentType == 1 || currentType == 3 || currentType == 5 || currentType == 7) && this.messageTime <= readTime;
		this.readTime = readTime;
		return read;
	}

	/**
	 * Replaces each link with its entry in replacements, which is keyed by the old item; links
	 * without an entry stay as they are.
	 */
	public void relink(HashMap replacements)
	{
		ChatMessageItem head = (ChatMessageItem) replacements.get(this.groupHead);
		if (head != null)
			this.groupHead = head;
		ChatMessageItem nextItem = (ChatMessageItem) replacements.get(this.next);
		if (nextItem != null)
			this.next = nextItem;
		ChatMessageItem previousItem = (ChatMessageItem) replacements.get(this.previous);
		if (previousItem != null)
			this.previous = previousItem;
	}

	public StyledTextPaint getTextPaint()
	{
		return this.textPaint;
	}

	/**
	 * Chooses the bubble and progress colours from theme, marked state and type, then hands both
	 * to the content's image elements. Marked items use the marked colour. Unmarked type 8 uses a
	 * softened accent for the bubble and the plain accent for progress; types 1, 3, 5, 7 and 9 use
	 * the accent. Private incoming messages use the private colour, and other messages the message
	 * colour, with per-member colours for types 4 and 6 in the light theme.
	 */
	protected final void updateColors()
	{
		if (ThemeResources2.getInstance().isDarkTheme())
		{
			if (isMarked())
			{
				int color = markedMessageBackgroundColorDark;
				this.bubbleColor = color;
				this.progressColor = color;
				int currentType = this.type;
				if (currentType == 8 || currentType == 9)
				{
					// Dark softening scales each channel by about one half. Example: a channel of
					// 200 becomes 99.
					this.bubbleColor = Color.rgb((int) ((Color.red(color) * 0.49803922F / 255.0F + 0.0F) * 255.0F),
							(int) ((Color.green(color) * 0.49803922F / 255.0F + 0.0F) * 255.0F),
							(int) ((Color.blue(color) * 0.49803922F / 255.0F + 0.0F) * 255.0F));
				}
			}
			else
			{
				int currentType = this.type;
				if (currentType != 1 && currentType != 5 && currentType != 3 && currentType != 7 && currentType != 9)
				{
					if (currentType == 8)
					{
						int accent = ThemeResources2.getInstance().getAccentColor();
						this.progressColor = accent;
						this.bubbleColor = Color.rgb((int) ((Color.red(accent) * 0.49803922F / 255.0F + 0.0F) * 255.0F),
								(int) ((Color.green(accent) * 0.49803922F / 255.0F + 0.0F) * 255.0F),
								(int) ((Color.blue(accent) * 0.49803922F / 255.0F + 0.0F) * 255.0F));
					}
					else if (isPrivateChat())
					{
						this.progressColor = this.bubbleColor = privateMessageBackgroundColorDark;
					}
					else if (this.type == 11)
					{
						this.progressColor = this.bubbleColor = messageBackgroundColorDark;
					}
					else
					{
						this.progressColor = this.bubbleColor = messageBackgroundColorDark;
					}
				}
				else
				{
					this.progressColor = this.bubbleColor = ThemeResources2.getInstance().getAccentColor();
				}
			}
		}
		else if (isMarked())
		{
			int color = markedMessageBackgroundColor;
			this.bubbleColor = color;
			this.progressColor = color;
			int currentType = this.type;
			if (currentType == 8 || currentType == 9)
			{
				// Light softening mixes each channel toward white, as c times 0.561 plus 112.
				// Example: a channel of 200 becomes 224.
				this.bubbleColor = Color.rgb((int) ((Color.red(color) * 0.56078434F / 255.0F + 0.43921566F) * 255.0F),
						(int) ((Color.green(color) * 0.56078434F / 255.0F + 0.43921566F) * 255.0F),
						(int) ((Color.blue(color) * 0.56078434F / 255.0F + 0.43921566F) * 255.0F));
			}
		}
		else
		{
			int currentType = this.type;
			if (currentType != 1 && currentType != 5 && currentType != 3 && currentType != 7 && currentType != 9)
			{
				if (currentType == 8)
				{
					int accent = ThemeResources2.getInstance().getAccentColor();
					this.progressColor = accent;
					this.bubbleColor = Color.rgb((int) ((Color.red(accent) * 0.56078434F / 255.0F + 0.43921566F) * 255.0F),
							(int) ((Color.green(accent) * 0.56078434F / 255.0F + 0.43921566F) * 255.0F),
							(int) ((Color.blue(accent) * 0.56078434F / 255.0F + 0.43921566F) * 255.0F));
				}
				else if (isPrivateChat())
				{
					this.progressColor = this.bubbleColor = privateMessageBackgroundColor;
				}
				else
				{
					int messageType = this.type;
					if (messageType == 11)
					{
						this.progressColor = this.bubbleColor = messageBackgroundColor;
					}
					else
					{
						this.bubbleColor = messageBackgroundColor;
						if (messageType == 4 || messageType == 6)
						{
							try
							{
								// The index comes from the window contact's member names, or from
								// the window's participants when there are no members, taken
								// modulo 13. An index of 0 or -1 keeps the default colour, and so
								// does any exception, such as one from a missing window. Example:
								// index 14 gives 1 and groupMemberColor1.
								int colorIndex = (this.window.getContact().getMemberCount() > 0 ? this.window.getContact().getMemberNames().indexOf(this.sender) : this.window.getParticipants().indexOf(this.window.getParticipant(this.sender))) % 13;
								if (colorIndex == 1)
									this.bubbleColor = groupMemberColor1;
								else if (colorIndex == 2)
									this.bubbleColor = groupMemberColor2;
								else if (colorIndex == 3)
									this.bubbleColor = groupMemberColor3;
								else if (colorIndex == 4)
									this.bubbleColor = groupMemberColor4;
								else if (colorIndex == 5)
									this.bubbleColor = groupMemberColor5;
								else if (colorIndex == 6)
									this.bubbleColor = groupMemberColor6;
								else if (colorIndex == 7)
									this.bubbleColor = groupMemberColor7;
								else if (colorIndex == 8)
									this.bubbleColor = groupMemberColor8;
								else if (colorIndex == 9)
									this.bubbleColor = groupMemberColor9;
								else if (colorIndex == 10)
									this.bubbleColor = groupMemberColor10;
								else if (colorIndex == 11)
									this.bubbleColor = groupMemberColor11;
								else if (colorIndex == 12)
									this.bubbleColor = groupMemberColor12;
							}
							catch (Throwable ignored)
							{
							}
						}
						this.progressColor = this.bubbleColor;
					}
				}
			}
			else
			{
				this.progressColor = this.bubbleColor = ThemeResources2.getInstance().getAccentColor();
			}
		}
		this.contentView.SetImageElementCustomBackgroundColor(this.bubbleColor);
		this.contentView.SetImageElementCustomUploadProgressBackgroundColor(this.progressColor);
	}

	/**
	 * Stores the paints and receipt colour, derives the reaction count paint and the bold
	 * variants, then rebuilds the header text. The header holds either a private name with badge,
	 * or the account and recipient for an inline share, or the sender name for other incoming
	 * messages, followed by the time and its suffixes. The footer only gets its font refreshed.
	 * Returns whether the summed header and footer height changed.
	 */
	public boolean updateTexts(StyledTextPaint nameTextPaint, StyledTextPaint badgeTextPaint, StyledTextPaint recipientTextPaint, StyledTextPaint timeTextPaint, StyledTextPaint footerTextPaint, int color)
	{
		int oldHeight = this.headerView.GetContentHeight() + this.footerView.GetContentHeight();
		this.headerView.RemoveAllElements();
		this.namePaint = nameTextPaint;
		this.badgePaint = badgeTextPaint;
		this.recipientPaint = recipientTextPaint;
		this.timePaint = timeTextPaint;
		this.timeBoldPaint = timeTextPaint;
		this.nameBoldPaint = nameTextPaint;
		this.footerPaint = footerTextPaint;
		this.footerBoldPaint = footerTextPaint;
		if (nameTextPaint != null)
			this.reactionCountPaint = new StyledTextPaint(this.namePaint.getTextSize(), this.namePaint.getColor(), 0);
		this.receiptColor = color;
		// nameBoldPaint keeps the name paint's size but takes the bubble's colour.
		if (this.nameBoldPaint != null)
			this.nameBoldPaint = new StyledTextPaint(this.nameBoldPaint.getTextSize(), this.bubbleColor, 1);
		if (this.timeBoldPaint != null)
			this.timeBoldPaint = new StyledTextPaint(this.timeBoldPaint.getTextSize(), this.timeBoldPaint.getColor(), 1);
		if (this.footerBoldPaint != null)
			this.footerBoldPaint = new StyledTextPaint(this.footerBoldPaint.getTextSize(), this.footerBoldPaint.getColor(), 1);
		this.headerView.SetFontForAllTextParts(nameTextPaint, null, this.highlightPaint, true);
		boolean privateChat = isPrivateChat();
		String name;
		if (privateChat)
		{
			if (this.namePaint != null)
				this.headerView.InsertString(getSenderName() + " ", this.namePaint, 0, false);
			if (this.badgePaint != null)
				this.headerView.InsertString(ThemeResources2.getInstance().getString2(StringIds.privateBadge), this.badgePaint, 0, false);
			name = null;
		}
		else if (isInlineShare())
		{
			String accountName = TrillianAPI.GetInstance().GetCurrentAstraAccount().getDisplayName();
			String target = getDisplayText();
			if (target != null)
				target = target + " ";
			if (this.namePaint != null)
				this.headerView.InsertString(accountName + " \u25b6/ ", this.namePaint, 0, false);
			StyledTextPaint targetPaint = this.recipientPaint;
			if (targetPaint != null)
				this.headerView.InsertString(target, targetPaint, 0, false);
			name = null;
		}
		else
		{
			int currentType = this.type;
			if (currentType != 8 && currentType != 9 && currentType != 1 && currentType != 3 && currentType != 5 && currentType != 7)
				name = getSenderName();
			else
				name = null;
		}
		if (name != null && this.namePaint != null && hasHeader())
			this.headerView.InsertString(name, this.namePaint, 0, false);
		isMarked();
		ChatMessageItem head = this.groupHead;
		String time = formatTimestamp(head.sortTime, head.lastReceived);
		// Separator before the time: one space after a private badge, two after a name, none
		// otherwise.
		if (time != null)
			time = new StringBuilder().append(privateChat ? " " : name != null ? "  " : "").append(time).toString();
		// Type 10 gets no time. The edited suffix follows the time when the group head has a
		// positive lastReceived.
		if (time != null && this.timePaint != null && hasHeader() && this.type != 10)
		{
			this.headerView.InsertString(time, this.timePaint, 0, false);
			if (this.groupHead.lastReceived > 0L)
				this.headerView.InsertString(" " + ThemeResources2.getInstance().getString2(StringIds.editedSuffix), this.timeBoldPaint, 0, false);
		}
		// A private message with a reply time gets the seen suffix.
		if (privateChat && this.privateReplyTime > 0L && this.badgePaint != null && hasHeader())
			this.headerView.InsertString(" " + ThemeResources2.getInstance().getString2(StringIds.privateSeen), this.badgePaint, 0, false);
		this.footerView.SetFontForAllTextParts(this.footerPaint, null, this.highlightPaint, true);
		return oldHeight != this.headerView.GetContentHeight() + this.footerView.GetContentHeight();
	}

	public boolean containsStatus(String status)
	{
		return this.contentView.ContainsMentionItems(status);
	}

	public final String getText()
	{
		return this.contentView.GetTextSnippet(true);
	}

	/**
	 * Sets the failure flag that draws the warning icon, and in either case re-applies the upload
	 * pause state from sending.
	 */
	public void setRead(boolean failed)
	{
		if (failed)
		{
			this.sendFailed = true;
			this.contentView.SetUploadPaused(this.sending);
			return;
		}
		this.sendFailed = false;
		this.contentView.SetUploadPaused(this.sending);
	}

	/**
	 * Paints the item at its place in the list, or with a null target only computes geometry
	 * (contentBounds, avatar and marker bounds). Order: placement by type, space for badges,
	 * bubble and progress overlay, avatar, header, receipt icon, content with selection and
	 * cursor, warning icon, footer, then reactions. Bubble, avatar and header are drawn only when
	 * the layer filter is 0 or matches the content's preferred layer; the warning icon uses layer
	 * 2.
	 */
	protected void draw(Canvas canvas, boolean drawSelection, boolean drawCursor)
	{
		Canvas target;
		if (this.offscreen && canvas != null)
			target = null;
		else
			target = canvas;
		int renderLayer = this.contentView.GetPreferredLayerToDraw();
		boolean bubble = hasBubble();
		boolean fullHeight = usesFullHeight();
		if ((!hasSingleAttachment() || !getAttachmentItem().IsImageInLoadingErrorState()) && hasAttachment())
			getLinkItem().IsObjectInLoadingErrorState();
		boolean emojiOnly = this.contentView.IsSpecialBigEmojiContent();
		if (getActiveAttachment() != null)
		{
			boolean downloaded = getActiveAttachment().downloadPaused_;
		}
		// Once the single-line bubble height is known, the avatar size follows it, for this item
		// and for its head.
		int lineHeight = singleLineBubbleHeight;
		if (lineHeight > 0)
		{
			ChatMessageItem head = this.groupHead;
			if (head != null)
				head.avatarSize = lineHeight;
			this.avatarSize = lineHeight;
		}
		int contentTop = this.top;
		int messageType = this.type;
		int bubbleLeft = 0;
		int textPadding;
		int groupBubbleLeft;
		if (messageType != 8 && messageType != 9 && messageType != 1 && messageType != 3 && messageType != 5 && messageType != 7)
		{
			if (messageType != 4 && messageType != 2 && messageType != 0 && messageType != 10 && messageType != 6)
			{
				if (messageType != 100 && messageType != 150 && messageType != 200)
				{
					textPadding = bubblePaddingTail;
					groupBubbleLeft = 0;
				}
				else
				{
					textPadding = 0;
					groupBubbleLeft = 0;
				}
			}
			else
			{
				// Incoming placement: 11dp from the left, plus the head's avatar column. While the
				// avatar fades, the bubble slides left by the faded fraction of the column plus
				// the tail. Example: column 38 (32 + 6), tail 10 and alpha 128 give a shift of
				// (int)(0.498 x 48) = 23, so the bubble starts at 15 + 11 = 26.
				int leftMargin = (int) ThemeResources2.getInstance().dpToPx(11.0F);
				int avatarSpace;
				if (this.groupHead.isGroupHead())
					avatarSpace = this.groupHead.avatarSize + avatarMargin + avatarExtraMargin;
				else
					avatarSpace = 0;
				int shiftedSpace = this.avatarFade && this.groupHead.isGroupHead() ? avatarSpace + -(int) ((1.0F - this.avatarFadeAlpha / 255.0F) * (this.groupHead.avatarSize + avatarMargin + avatarExtraMargin + tailWidth)) : avatarSpace;
				contentTop += hasHeader() ? this.headerView.GetContentHeight() + headerGap + headerBottomGap : 0;
				textPadding = bubblePaddingTail;
				groupBubbleLeft = shiftedSpace + leftMargin;
				bubbleLeft = groupBubbleLeft;
			}
		}
		else
		{
			int rightMargin = (int) ThemeResources2.getInstance().dpToPx(2.0F);
			int fullRowWidth = this.rowWidth;
			// Outgoing placement: the bubble ends at the row's right edge, moved 2dp in. Example:
			// row 400, base width 200 and paddings 16 give a left of 184, then 182.
			int ownLeft = fullRowWidth - this.baseWidth - (bubble ? bubblePaddingTail + bubblePaddingSide : 0);
			textPadding = bubblePaddingSide;
			int groupLeft = fullHeight ? ownLeft : fullRowWidth - this.groupHead.groupMaxWidth - (bubble ? bubblePaddingTail + textPadding : 0);
			int headerSpace = hasHeader() ? this.headerView.GetContentHeight() + headerGap + headerBottomGap : 0;
			groupBubbleLeft = groupLeft - rightMargin;
			contentTop += headerSpace;
			bubbleLeft = ownLeft - rightMargin;
		}
		int bubbleTop;
		int reactionsHeight;
		// Reaction badges sit above the bubble, so the bubble moves down by their height.
		if (!this.reactions.groups.isEmpty() && !hasReactionRows())
		{
			reactionsHeight = drawReactions(null, 0.0F, 0.0F, 0.0F, 0.0F);
			bubbleTop = contentTop + reactionsHeight;
		}
		else
		{
			reactionsHeight = 0;
			bubbleTop = contentTop;
		}
		int inProgress;
		// Only progress below its maximum draws a second, narrower bubble in the progress colour,
		// without a tail. Example: a full width of 116 at progress 1 of 4 gives 29.
		if (this.progress < this.progressMax)
			inProgress = 1;
		else
			inProgress = 0;
		if (bubble && !isBubbleHidden())
		{
			int bubbleType = this.type;
			if (bubbleType == 8 || bubbleType == 9 || bubbleType == 1 || bubbleType == 0 || bubbleType == 10 || bubbleType == 11 || bubbleType == 2
					|| (bubbleType == 3 || bubbleType == 4 || (bubbleType == 5 || bubbleType == 6 || bubbleType == 7)))
			{
				if (bubbleType != 4 && bubbleType != 2 && bubbleType != 0 && bubbleType != 10 && bubbleType != 6)
				{
					if (MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == renderLayer)
					{
						if (fullHeight)
						{
							int color = this.bubbleColor;
							int bubbleWidth = this.width + bubblePaddingTail + bubblePaddingSide;
							int contentHeight = this.height + this.paddingTop;
							drawRightBubbleFlagged(target, color, bubbleLeft, bubbleTop, bubbleWidth, this.paddingBottom + contentHeight, isLastInGroup(), bubblePath, this.bubbleRect, fillPaint, this.fadeOut, this.fadeOutAlpha, this.contentBounds);
							if (inProgress != 0)
							{
								int color2 = this.progressColor;
								int progressWidth = (int) ((this.width + bubblePaddingTail + bubblePaddingSide) * this.progress / this.progressMax);
								int progressHeight = this.height + this.paddingTop;
								drawRightBubbleFlagged(target, color2, bubbleLeft, bubbleTop, progressWidth, this.paddingBottom + progressHeight, false, bubblePath, this.bubbleRect, fillPaint, this.fadeOut, this.fadeOutAlpha, this.contentBounds);
							}
						}
						else
						{
							int color = this.bubbleColor;
							int groupWidth = this.groupHead.groupMaxWidth + bubblePaddingTail;
							int bubbleWidth = bubblePaddingSide + groupWidth;
							int contentHeight = this.height + this.paddingTop;
							drawRightBubbleFlagged(target, color, groupBubbleLeft, bubbleTop, bubbleWidth, this.paddingBottom + contentHeight, isLastInGroup(), bubblePath, this.bubbleRect, fillPaint, this.fadeOut, this.fadeOutAlpha, this.contentBounds);
							if (inProgress != 0)
							{
								drawRightBubbleFlagged(target, this.progressColor, groupBubbleLeft, bubbleTop, (int) ((this.groupHead.groupMaxWidth + bubblePaddingTail + bubblePaddingSide) * this.progress / this.progressMax), this.height + this.paddingTop + this.paddingBottom,
										false, bubblePath, this.bubbleRect, fillPaint, this.fadeOut, this.fadeOutAlpha, this.contentBounds);
							}
						}
					}
				}
				else if (MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == renderLayer)
				{
					if (fullHeight)
					{
						drawBubbleFlagged(target, this.bubbleColor, bubbleLeft, bubbleTop, this.baseWidth + bubblePaddingTail + bubblePaddingSide, this.height + this.paddingTop + this.paddingBottom, isLastInGroup(), bubblePath, this.bubbleRect, fillPaint, this.fadeOut, this.fadeOutAlpha, this.contentBounds);
						if (inProgress != 0)
						{
							drawBubbleFlagged(target, this.progressColor, bubbleLeft, bubbleTop, (int) ((this.baseWidth + bubblePaddingTail + bubblePaddingSide) * this.progress / this.progressMax), this.height + this.paddingTop + this.paddingBottom, false, bubblePath, this.bubbleRect,
									fillPaint, this.fadeOut, this.fadeOutAlpha, this.contentBounds);
						}
					}
					else
					{
						drawBubbleFlagged(target, this.bubbleColor, bubbleLeft, bubbleTop, this.groupHead.groupMaxWidth + bubblePaddingTail + bubblePaddingSide, this.height + this.paddingTop + this.paddingBottom, isLastInGroup(), bubblePath, this.bubbleRect, fillPaint, this.fadeOut, this.fadeOutAlpha, this.contentBounds);
						if (inProgress != 0)
						{
							drawBubbleFlagged(target, this.progressColor, bubbleLeft, bubbleTop, (int) ((this.groupHead.groupMaxWidth + bubblePaddingTail + bubblePaddingSide) * this.progress / this.progressMax), this.height + this.paddingTop + this.paddingBottom, false,
									bubblePath, this.bubbleRect, fillPaint, this.fadeOut, this.fadeOutAlpha, this.contentBounds);
						}
					}
				}
			}
		}
		if (MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == renderLayer)
		{
			// The avatar square has its right edge avatarMargin left of the bubble, and its bottom
			// on the bubble's bottom minus BubbleInset. Sources are tried in order until one
			// draws: the window avatar for type 10, the participant's bitmap, the sender contact's
			// avatar, then an initials bitmap in the accent colour.
			if (this.groupHead.isGroupHead() && isLastInGroup())
			{
				int alpha;
				// Fading changes the alpha of the shared bitmap paint, so the old alpha is
				// restored after the avatar.
				if (this.avatarFade)
				{
					alpha = Utils.getBitmapPaint().getAlpha();
					Utils.getBitmapPaint().setAlpha(this.avatarFadeAlpha);
				}
				else
				{
					alpha = 0;
				}
				Rect rect = avatarRect;
				int size = this.avatarSize;
				int margin = avatarMargin;
				int avatarLeft = bubbleLeft - size - margin;
				int currentHeight = this.height;
				int blockHeight = (bubble ? this.paddingTop + this.paddingBottom : 0) + currentHeight;
				int inset = BubbleInset;
				int avatarTop = blockHeight - inset - size + bubbleTop;
				int avatarRight = bubbleLeft - margin;
				int avatarBottomBase = bubbleTop + size;
				int padding;
				if (bubble)
				{
					int topPadding = this.paddingTop;
					padding = this.paddingBottom + topPadding;
				}
				else
				{
					padding = 0;
				}
				rect.set(avatarLeft, avatarTop, avatarRight, avatarBottomBase + (currentHeight + padding - inset - size));
				MessageWindows.MessageWindow currentWindow = this.window;
				int drawn;
				if (currentWindow != null && this.type == 10)
				{
					this.avatarDrawable.setup(true, null, null, null, this.avatarSize, false, currentWindow, true);
					this.avatarDrawable.setBounds(avatarRect);
					if (target != null)
						this.avatarDrawable.draw(target);
					drawn = 1;
				}
				else
				{
					drawn = 0;
				}
				if (drawn == 0 && getParticipant() != null)
				{
					Bitmap bitmap = getParticipant().getAvatar(this.avatarSize);
					if (bitmap != null)
					{
						if (target != null)
						{
							Rect bounds = avatarRect;
							target.drawBitmap(bitmap, bounds.left, bounds.top, Utils.getBitmapPaint());
						}
						drawn = 1;
					}
				}
				if (drawn == 0)
				{
					ContactList.Contact contact = ContactListTreeView.resolveAvatarContact(getSenderContact());
					if (contact != null)
					{
						Bitmap bitmap = contact.getAvatar(this.avatarSize, -1, true, true);
						if (bitmap != null)
						{
							if (target != null)
							{
								Rect bounds = avatarRect;
								target.drawBitmap(bitmap, bounds.left, bounds.top, Utils.getBitmapPaint());
							}
							drawn = 1;
						}
					}
				}
				if (drawn == 0)
				{
					Rect letterRect = this.tmpRect;
					Rect bounds = avatarRect;
					letterRect.set(bounds.left, bounds.top, 0, 0);
					Rect sizedRect = this.tmpRect;
					int rectLeft = sizedRect.left;
					int letterSize = this.avatarSize;
					sizedRect.right = rectLeft + letterSize;
					sizedRect.bottom = sizedRect.top + letterSize;
					int accent = ThemeResources2.getInstance().getAccentColor();
					ContactList.Contact contact = getSenderContact();
					if (target != null)
					{
						target.drawBitmap(ContactListTreeHelper.renderInitialsAvatar(getSenderName(), contact != null ? contact.getTitle() : null,
								contact != null ? contact.getSecondaryName() : null, accent, -1, this.avatarSize, true, false, true), null, this.tmpRect, Utils.getBitmapPaint());
					}
				}
				if (this.avatarFade)
					Utils.getBitmapPaint().setAlpha(alpha);
			}
			if (hasHeader())
			{
				int headerLeft = bubbleLeft + textPadding;
				int headerType = this.type;
				int leftAligned;
				if (headerType != 8 && headerType != 9 && headerType != 1 && headerType != 3 && headerType != 5 && headerType != 7)
				{
					leftAligned = 1;
				}
				else
				{
					// Outgoing headers are right-aligned to the row, with twice the side padding
					// as margin.
					headerLeft = this.rowWidth - this.headerView.GetContentWidth() - bubblePaddingSide * 2;
					leftAligned = 0;
				}
				// The header sits headerGap above the bubble and above any reaction badges.
				int headerTop = BubbleInset + bubbleTop - this.headerView.GetContentHeight() - headerGap - reactionsHeight;
				if (isMarked())
				{
					StyledTextPaint paint = this.namePaint;
					if (paint != null)
					{
						// The mark icon is a square as tall as the name text plus 4dp, with 3dp of
						// space to the header. On the left it pushes the header text right; on the
						// right it sits before the header.
						int iconSize = paint.getHeight() + (int) ThemeResources2.getInstance().dpToPx(4.0F);
						if (leftAligned != 0)
						{
							this.markerDrawable.setBounds(headerLeft, this.headerView.GetContentHeight() + headerTop - iconSize + (int) ThemeResources2.getInstance().dpToPx(1.0F), 0, 0);
							Drawable drawable = this.markerDrawable;
							drawable.setBounds(drawable.getBounds().left, this.markerDrawable.getBounds().top, this.markerDrawable.getBounds().left + iconSize,
									this.markerDrawable.getBounds().top + iconSize);
							headerLeft += iconSize + (int) ThemeResources2.getInstance().dpToPx(3.0F);
						}
						else
						{
							this.markerDrawable.setBounds(headerLeft - (int) ThemeResources2.getInstance().dpToPx(3.0F) - iconSize, this.headerView.GetContentHeight() + headerTop - iconSize + (int) ThemeResources2.getInstance().dpToPx(1.0F),
									0, 0);
							Drawable drawable = this.markerDrawable;
							drawable.setBounds(drawable.getBounds().left, this.markerDrawable.getBounds().top, this.markerDrawable.getBounds().left + iconSize,
									this.markerDrawable.getBounds().top + iconSize);
						}
						if (target != null)
						{
							int alpha;
							if (this.headerFade)
							{
								alpha = this.markerDrawable.getAlpha();
								this.markerDrawable.setAlpha(this.headerFadeAlpha);
							}
							else
							{
								alpha = 0;
							}
							this.markerDrawable.draw(target);
							if (this.headerFade)
								this.markerDrawable.setAlpha(alpha);
						}
					}
				}
				if (target != null)
					target.translate(headerLeft, headerTop);
				if (target != null)
					this.headerView.Draw(target);
				if (this.badgePaint != null)
				{
					MessageWindows.MessageWindow.Participant currentParticipant = this.participant;
					// A badge follows the header text for a participant with hasBadge, or when the
					// sender is the window's own business contact. It is a rounded rectangle in
					// the bubble colour around the text, with 3dp padding, placed 5dp after the
					// header in header coordinates, and it reuses bubbleRect as scratch.
					if (currentParticipant != null && currentParticipant.hasBadge || this.sender != null && this.window != null && MessageWindows.getInstance().isBusinessContact(this.sender, this.window.getContact().getGroup()) && Utils.equalNames(this.sender, this.window.getContact().getName()))
					{
						String badge = ThemeResources2.getInstance().getString2(StringIds.privateBadge);
						this.badgePaint.getTextBounds(badge, 0, badge.length(), this.tmpRect);
						int horizontalPadding = (int) ThemeResources2.getInstance().dpToPx(3.0F);
						int verticalPadding = (int) ThemeResources2.getInstance().dpToPx(3.0F);
						int badgeLeft = this.headerView.GetContentWidth() + (int) ThemeResources2.getInstance().dpToPx(5.0F);
						int badgeTop = -verticalPadding + (this.headerView.GetContentHeight() - this.badgePaint.getHeight()) / 2;
						RectF badgeRect = this.bubbleRect;
						Rect textBounds = this.tmpRect;
						badgeRect.set(badgeLeft, badgeTop, textBounds.right - textBounds.left + badgeLeft + horizontalPadding * 2, textBounds.bottom - textBounds.top + badgeTop + verticalPadding * 2);
						fillPaint.setColor(this.bubbleColor);
						if (target != null)
						{
							target.drawRoundRect(this.bubbleRect, ThemeResources2.getInstance().dpToPx(4.0F), ThemeResources2.getInstance().dpToPx(4.0F), fillPaint);
							target.drawText(badge, badgeLeft + horizontalPadding, badgeTop + verticalPadding + this.badgePaint.getHeight() - this.badgePaint.descent(), this.badgePaint);
						}
					}
				}
				if (target != null)
					target.translate(-headerLeft, -headerTop);
			}
		}
		// The account's read-receipt option is read again on every draw.
		int receiptsEnabled = MediaFileCache.getInstance().getIntOption("Account.ShowReadReceipts") != 0 ? 1 : 0;
		if (this.readTime > 0L && this.showReceipt && receiptsEnabled != 0)
		{
			Resources resources = TrillianApplication.getContext().getResources();
			int original = getOriginalType();
			float scale = 0.8F;
			BitmapDrawable drawable;
			// Receipt icon by originalType. Types 1, 3, 5 and 7 read at or after messageTime get
			// the check, tinted with the accent or, when marked, a fixed colour. The same types
			// not yet read get the check tinted with receiptColor or the time colour. Type 9 gets
			// the pending icon, tinted the same way. Other types get no icon.
			if (original != 7 && getOriginalType() != 5 && getOriginalType() != 3 && getOriginalType() != 1 || this.messageTime > this.readTime)
			{
				if (getOriginalType() != 7 && getOriginalType() != 5 && getOriginalType() != 3 && getOriginalType() != 1)
				{
					if (getOriginalType() == 9)
					{
						ThemeResources2.getInstance().dpToPx(4.0F);
						drawable = (BitmapDrawable) ((BitmapDrawable) resources.getDrawable(DrawableIds.receiptPending)).mutate();
						int color = this.receiptColor;
						if (color != 0)
							drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
						else
							drawable.setColorFilter(this.timePaint.getColor(), PorterDuff.Mode.MULTIPLY);
					}
					else
					{
						drawable = null;
						scale = 1.0F;
					}
				}
				else
				{
					ThemeResources2.getInstance().dpToPx(4.0F);
					drawable = (BitmapDrawable) ((BitmapDrawable) resources.getDrawable(DrawableIds.receiptCheck)).mutate();
					int color = this.receiptColor;
					if (color != 0)
						drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
					else
						drawable.setColorFilter(this.timePaint.getColor(), PorterDuff.Mode.MULTIPLY);
				}
			}
			else
			{
				ThemeResources2.getInstance().dpToPx(4.0F);
				drawable = (BitmapDrawable) ((BitmapDrawable) resources.getDrawable(DrawableIds.receiptCheck)).mutate();
				if (this.marked)
					drawable.setColorFilter(-65536, PorterDuff.Mode.MULTIPLY);
				else
					drawable.setColorFilter(ThemeResources2.getInstance().getAccentColor(), PorterDuff.Mode.MULTIPLY);
			}
			if (drawable != null)
			{
				// The icon, scaled to 0.8, sits 12dp left of the bubble; with a bubble, its bottom
				// lies on the content's bottom edge.
				int iconLeft = bubbleLeft - (int) ThemeResources2.getInstance().dpToPx(12.0F) - (int) (drawable.getBitmap().getWidth() * scale);
				int iconTop = this.height + (bubble ? this.paddingTop + this.paddingBottom : 0) - this.paddingBottom + bubbleTop - (int) (drawable.getBitmap().getHeight() * scale);
				drawable.setBounds(iconLeft, iconTop, (int) (drawable.getBitmap().getWidth() * scale) + iconLeft,
						(int) (drawable.getBitmap().getHeight() * scale) + iconTop);
				if (target != null)
				{
					int alpha;
					if (this.fadeOut)
					{
						alpha = drawable.getAlpha();
						drawable.setAlpha(this.fadeOutAlpha);
					}
					else
					{
						alpha = 0;
					}
					drawable.draw(target);
					if (this.fadeOut)
						drawable.setAlpha(alpha);
				}
			}
		}
		int contentLeft;
		int contentY;
		// Content origin: inside the bubble by the text padding and the top padding. Bubble-less
		// large emoji moves by emojiOffset, to the right on incoming rows and to the left on
		// outgoing ones.
		if (bubble)
		{
			contentY = this.paddingTop + bubbleTop;
			contentLeft = bubbleLeft + textPadding;
		}
		else
		{
			if (this.largeEmoji && emojiOnly)
			{
				int emojiType = this.type;
				contentLeft = (int) (emojiType != 8 && emojiType != 9 && emojiType != 1 && emojiType != 3 && emojiType != 5 && emojiType != 7 ? bubbleLeft + emojiOffset : bubbleLeft - emojiOffset);
			}
			else
			{
				contentLeft = bubbleLeft;
			}
			contentY = bubbleTop;
		}
		if (target != null)
		{
			target.translate(contentLeft, contentY);
			if (!this.fadeOut)
				this.contentView.Draw(target);
		}
		// Without a bubble the content rectangle becomes contentBounds; with one, the bubble call
		// has already set it.
		if (!bubble)
			this.contentBounds.set(contentLeft, contentY, this.width + contentLeft, this.height + contentY);
		if (drawSelection && target != null && !this.fadeOut)
			this.contentView.GetCursor().DrawSelection(target);
		if (drawCursor && canDrawReceipts() && target != null && !this.fadeOut)
			this.contentView.GetCursor().DrawCursor(target);
		if ((MessageContainer.GetLayersToDraw() == 0 || MessageContainer.GetLayersToDraw() == 2) && this.sendFailed)
		{
			int warningType = this.type;
			if (warningType == 8 || warningType == 9 || (warningType == 1 || warningType == 3 || warningType == 5) || warningType == 7)
			{
				if (fullHeight)
				{
					// Coordinates here are relative to the content origin. The icon's right edge
					// is warningIconMargin left of the bubble, and the icon is centered on the
					// bubble block. Example: with the content origin 6 right of the bubble and a
					// margin of 5, the right edge is at -11 and a 24 icon starts at -35.
					int iconRight = bubbleLeft - contentLeft - warningIconMargin;
					int iconSize = warningIconSize;
					int iconLeft = iconRight - iconSize;
					int iconTop = (this.height + (bubble ? this.paddingTop + this.paddingBottom : 0) - iconSize) / 2 + (bubbleTop - contentY);
					if (target != null)
						drawWarningIcon(target, iconLeft, iconTop, iconSize, strokePaint);
				}
				else
				{
					int iconRight = groupBubbleLeft - bubbleLeft + bubbleLeft - contentLeft - warningIconMargin;
					int iconSize = warningIconSize;
					int iconLeft = iconRight - iconSize;
					int offset = contentTop - bubbleTop + bubbleTop - contentY;
					int currentHeight = this.height;
					int padding;
					if (bubble)
					{
						int topPadding = this.paddingTop;
						padding = this.paddingBottom + topPadding;
					}
					else
					{
						padding = 0;
					}
					int iconTop = offset + (currentHeight + padding - iconSize) / 2;
					if (target != null)
						drawWarningIcon(target, iconLeft, iconTop, iconSize, strokePaint);
				}
			}
		}
		if (target != null)
			target.translate(-contentLeft, -contentY);
		int footerType = this.type;
		// Outgoing footers are right-aligned like the header, footerGap below the bubble, and 2dp
		// higher for emoji-only content.
		if ((footerType == 8 || footerType == 9 || footerType == 1 || footerType == 3 || footerType == 5 || footerType == 7) && this.footerVisible)
		{
			int footerLeft = this.rowWidth - this.footerView.GetContentWidth() - bubblePaddingSide * 2;
			int lift = -(int) ThemeResources2.getInstance().dpToPx(2.0F);
			int footerTop = footerGap + bubbleTop + this.height + (bubble ? this.paddingTop + this.paddingBottom : 0) + (!emojiOnly ? 0 : lift);
			if (target != null)
			{
				target.translate(footerLeft, footerTop);
				this.footerView.Draw(target);
				target.translate(-footerLeft, -footerTop);
			}
		}
		RectF bounds = this.contentBounds;
		// Reactions come last, placed against the contentBounds just computed.
		drawReactions(target, bounds.left, bounds.top, bounds.width(), this.contentBounds.height());
	}

	/**
	 * Formats a header time. Today shows the time; yesterday shows the time in a yesterday
	 * template; the same week of the year shows the weekday and time; the same year shows a
	 * day-and-month date; older times show that date with the year. The clock format follows the
	 * device's 24-hour setting, and day-first order follows the locale's date order.
	 */
	public String formatTimestamp(long time, long editTime)
	{
		long now = System.currentTimeMillis();
		Calendar messageDate = Calendar.getInstance();
		messageDate.setTimeInMillis(time);
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		int currentYear = today.get(1);
		int messageYear = messageDate.get(1);
		String timeFormat12 = "h:mm aa";
		// Calendar field 1 is YEAR and field 6 is DAY_OF_YEAR, so this compares calendar dates.
		if (currentYear == messageYear && today.get(6) == messageDate.get(6))
		{
			String formatted = DateFormat.is24HourFormat(TrillianApplication.getContext()) ? DateFormat.format("k:mm", time).toString()
					: DateFormat.format("h:mm aa", time).toString();
			return ThemeResources2.getInstance().getFormattedString(StringIds.timeToday, new String[] { "ts", formatted });
		}
		Calendar nextDay = (Calendar) messageDate.clone();
		// Yesterday is found by adding one day to the message date, and add carries across years,
		// so a message from the last day of a year, seen on the first day of the next, matches.
		nextDay.add(6, 1);
		if (today.get(1) == nextDay.get(1) && today.get(6) == nextDay.get(6))
		{
			String formatted = DateFormat.is24HourFormat(TrillianApplication.getContext()) ? DateFormat.format("k:mm", time).toString()
					: DateFormat.format("h:mm aa", time).toString();
			return ThemeResources2.getInstance().getFormattedString(StringIds.timeYesterday, new String[] { "ts", formatted });
		}
		// Field 3 is WEEK_OF_YEAR, counted by the default locale's week rules.
		if (today.get(1) == messageDate.get(1) && today.get(3) == messageDate.get(3))
		{
			String[] values = { "ts",
					DateFormat.is24HourFormat(TrillianApplication.getContext()) ? DateFormat.format("k:mm", time).toString()
					: DateFormat.format("h:mm aa", time).toString(), "ds", DateFormat.format("EEEE", time).toString() };
			return ThemeResources2.getInstance().getFormattedString(StringIds.timeThisWeek, values);
		}
		int thisYear = today.get(1);
		int dateYear = messageDate.get(1);
		String dayFirst = "d MMMM";
		if (thisYear == dateYear)
		{
			String timeFormat = DateFormat.is24HourFormat(TrillianApplication.getContext()) ? "k:mm" : timeFormat12;
			char[] dateFormatOrder = DateFormat.getDateFormatOrder(TrillianApplication.getContext());
			// Day-first when the locale's date order starts with the day; month-first otherwise.
			String dateFormat = dateFormatOrder == null || dateFormatOrder.length <= 0 || dateFormatOrder[0] != 'd' ? "MMMM d"
					: dayFirst;
			String[] values = { "ts", DateFormat.format(timeFormat, time).toString(), "ds", DateFormat.format(dateFormat, time).toString() };
			return ThemeResources2.getInstance().getFormattedString(StringIds.timeDate, values);
		}
		String timeFormat = DateFormat.is24HourFormat(TrillianApplication.getContext()) ? "k:mm" : timeFormat12;
		char[] dateFormatOrder = DateFormat.getDateFormatOrder(TrillianApplication.getContext());
		String dateFormat = dateFormatOrder == null || dateFormatOrder.length <= 0 || dateFormatOrder[0] != 'd' ? "MMMM d" : dayFirst;
		String[] values = new String[4];
		values[0] = "ts";
		String dateWithYear = dateFormat + " yyyy";
		values[1] = DateFormat.format(timeFormat, time).toString();
		values[2] = "ds";
		values[3] = DateFormat.format(dateWithYear, time).toString();
		return ThemeResources2.getInstance().getFormattedString(StringIds.timeDate, values);
	}

	/**
	 * Converts the visible rectangle into content coordinates by subtracting the item's top and
	 * the block above the content: bubble top padding, the header block, and the footer block when
	 * it is visible. The result becomes the content's clip.
	 */
	public final void setVisibleRange(int startX, int startY, int endX, int endY)
	{
		int offset;
		if (hasBubble())
			offset = this.paddingTop;
		else
			offset = 0;
		if (hasHeader())
			offset += this.headerView.GetContentHeight() + headerGap + headerBottomGap;
		if (this.footerVisible)
			offset += this.footerView.GetContentHeight() + footerGap + footerBottomGap;
		MessageContainer view = this.contentView;
		int currentTop = this.top;
		view.SetDrawClipRect(startX, startY - currentTop - offset, endX, endY - currentTop - offset);
	}

	public boolean isSending()
	{
		return this.sending;
	}

	public final void setListener(ContactBase.ContactListener listener)
	{
		this.listener = listener;
	}

	public long getProgressMax()
	{
		return this.progressMax;
	}

	public void setSelectable(boolean selectable)
	{
		int currentType = this.type;
		if (currentType != 0 && currentType != 1 && currentType != 8 && currentType != 9 && currentType != 2 && currentType != 3 && currentType != 4 && currentType != 5 && currentType != 6 && currentType != 7)
			return;
		this.contentView.SetFocusableText(selectable);
	}

	/**
	 * Left offset of the content area. For outgoing types it is the free space left of the bubble,
	 * minus the bubble paddings and the warning space. For types 0, 2, 4, 6 and 10 it is the
	 * avatar column when the head is a group head. Otherwise it is 0. Example: row 400, width 200,
	 * paddings 16 and warning 5 + 24 give 155.
	 */
	public int getOffset()
	{
		int currentType = this.type;
		int padding = 0;
		if (currentType != 8 && currentType != 9 && currentType != 1 && currentType != 3 && currentType != 5 && currentType != 7)
		{
			if (currentType != 4 && currentType != 2 && currentType != 0 && currentType != 6 && currentType != 10)
				return 0;
			if (this.groupHead.isGroupHead())
				return this.groupHead.avatarSize + avatarMargin + avatarExtraMargin;
			return 0;
		}
		int free = this.rowWidth - this.width;
		if (hasBubble())
		{
			int tailPadding = bubblePaddingTail;
			padding = bubblePaddingSide + tailPadding;
		}
		return free - padding - (warningIconMargin + warningIconSize + BubbleInset);
	}

	public void setBlocked(boolean blocked)
	{
		this.blocked = blocked;
	}

	public boolean isAutoDownload()
	{
		return this.autoDownload;
	}

	public void setPinned(boolean pinned)
	{
		this.pinned = pinned;
	}

	public ReactionItem findUnknownReaction()
	{
		for (ReactionItem item : (Vector<ReactionItem>) this.reactions.own)
		{
			if (isUnknownReaction(item.text))
				return item;
		}
		return null;
	}

	/**
	 * Colours are recomputed only when the mark changes; the header's mark icon follows at the
	 * next draw.
	 */
	public void setMarked(boolean marked)
	{
		int changed = this.marked != marked ? 1 : 0;
		this.marked = marked;
		if (changed != 0)
			updateColors();
	}

	public boolean canDrawReceipts()
	{
		return true;
	}

	public final void setFormatted(boolean formatted)
	{
		this.contentView.SetIgnoreLeadingLineSpaces(formatted);
	}

	public ReactionItem findReaction(String text)
	{
		for (ReactionItem item : (Vector<ReactionItem>) this.reactions.own)
		{
			if (Utils.equalStrings(item.text, text))
				return item;
		}
		return null;
	}

	/**
	 * Changes the image draw style, and re-measures unless both the old and the new style are
	 * among 1, 2, 5 and 6. Example: 1 to 5 keeps the layout, while 0 to 1 re-measures.
	 */
	public final void setMode(int mode)
	{
		int current = this.contentView.GetImageElementDrawStyle();
		if (current != mode)
		{
			this.contentView.SetImageElementDrawStyle(mode);
			if (current != 1 && current != 5 && current != 2 && current != 6 || mode != 1 && mode != 5 && mode != 2 && mode != 6)
				refreshLayout();
		}
	}

	/**
	 * Reads a record written by serialize and returns the offset after it. version gates fields:
	 * from 20 a length prefix (letting skipContent skip the record), pinned and autoDownload; from
	 * 15 lastReceived; from 16 reactions; from 9 saved view data; from 12 progress, sending,
	 * extraText, blocked and showProgress. Without saved view data the raw bytes are parsed again,
	 * unless skipContent is set.
	 */
	public final int deserialize(String data, int offset, int version, boolean skipContent)
	{
		boolean enabled = true;
		int[] position = { offset };
		if (version >= 20)
		{
			int length = Utils.readInt(data, position);
			if (skipContent)
				return position[0] += length;
		}
		this.top = Utils.readInt(data, position);
		this.width = Utils.readInt(data, position);
		this.height = Utils.readInt(data, position);
		this.gap = Utils.readInt(data, position);
		this.receivedTime = Utils.readLong(data, position);
		this.messageTime = Utils.readLong(data, position);
		this.sortTime = Utils.readLong(data, position);
		if (version >= 15)
			this.lastReceived = Utils.readLong(data, position);
		if (version >= 16)
		{
			// Reactions are rebuilt from scratch, and here groups and others get separate vectors,
			// unlike after addReaction.
			this.reactions = new MessageSections();
			int groupCount = Utils.readInt(data, position);
			for (int groupIndex = 0; groupIndex < groupCount; groupIndex++)
			{
				Vector group = new Vector<>();
				this.reactions.groups.add(group);
				int itemCount = Utils.readInt(data, position);
				for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
				{
					group.add(buildAttachment(data, position));
				}
			}
			int ownCount = Utils.readInt(data, position);
			for (int ownIndex = 0; ownIndex < ownCount; ownIndex++)
			{
				ReactionItem item = buildAttachment(data, position);
				this.reactions.own.add(item);
			}
			int otherCount = Utils.readInt(data, position);
			for (int otherIndex = 0; otherIndex < otherCount; otherIndex++)
			{
				Vector group = new Vector<>();
				this.reactions.others.add(group);
				int itemCount = Utils.readInt(data, position);
				for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
				{
					group.add(buildAttachment(data, position));
				}
			}
			int pendingCount = Utils.readInt(data, position);
			for (int pendingIndex = 0; pendingIndex < pendingCount; pendingIndex++)
			{
				long key = Utils.readLong(data, position);
				ReactionItem item = buildAttachment(data, position);
				this.reactions.pending.put(key, item);
			}
		}
		this.extra = Utils.readInt(data, position);
		boolean restored;
		if (version >= 9)
		{
			restored = this.contentView.InitializeWithData(data, position, version);
			this.footerView.InitializeWithData(data, position, version);
			this.headerView.InitializeWithData(data, position, version);
		}
		else
		{
			restored = false;
		}
		this.rawLength = Utils.readInt(data, position);
		String encoded = Utils.readString(data, position);
		if (encoded != null && encoded.length() > 0)
			this.rawData = Utils.getBytes(encoded, "ISO-8859-1");
		this.sender = Utils.readNullableString(data, position);
		this.recipient = Utils.readNullableString(data, position);
		this.type = Utils.readInt(data, position);
		this.originalType = Utils.readInt(data, position);
		this.maxWidth = Utils.readInt(data, position);
		this.availableWidth = Utils.readInt(data, position);
		this.rowWidth = Utils.readInt(data, position);
		this.baseWidth = Utils.readInt(data, position);
		this.baseHeight = Utils.readInt(data, position);
		this.groupMaxWidth = Utils.readInt(data, position);
		this.flags = Utils.readInt(data, position);
		this.variant = Utils.readInt(data, position);
		this.readTime = Utils.readLong(data, position);
		// Re-parse only when the views were not restored; this runs before the remaining flags are
		// read.
		if (!restored && !skipContent)
			setRawData(this.rawData, this.rawLength);
		setRead(this.sendFailed = Utils.readBoolean(data, position));
		// Type 8 starts as a fresh upload; from version 12 it is also forced to sending after its
		// stored progress is read.
		if (this.type == 8)
			setProgress(1L, 0L, true);
		if (version >= 12)
		{
			this.progress = Utils.readLong(data, position);
			this.progressMax = Utils.readLong(data, position);
			this.sending = Utils.readBoolean(data, position);
			this.extraText = Utils.readString(data, position);
			if (this.type == 8)
				this.sending = true;
			setProgress(this.progressMax, this.progress, true);
			setSending(this.sending);
			this.blocked = Utils.readBoolean(data, position);
			this.showProgress = Utils.readBoolean(data, position);
			try
			{
				// The stored showProgress is replaced by the account option whenever the option
				// can be read.
				this.showProgress = MediaFileCache.getInstance().getIntOption("Account.ShowProgressForAutoDownloadedImagme") == 0 ? false : enabled;
			}
			catch (Throwable ignored)
			{
			}
		}
		// Reply links are not stored; linkParent must set them again.
		this.replyTarget = null;
		this.privateReplyTime = Utils.readLong(data, position);
		this.marked = Utils.readBoolean(data, position);
		if (version >= 20)
		{
			this.pinned = Utils.readBoolean(data, position);
			this.autoDownload = Utils.readBoolean(data, position);
		}
		this.showReceipt = Utils.readBoolean(data, position);
		this.footerVisible = Utils.readBoolean(data, position);
		this.largeEmoji = Utils.readBoolean(data, position);
		this.searchHighlight = Utils.readBoolean(data, position);
		return position[0];
	}

	public final void setMinWidth(int minWidth)
	{
		this.contentView.SetEmoticonSize(minWidth);
	}

	/**
	 * Width left for content: minus the avatar column when the head is a group head, otherwise
	 * minus BubbleInset for outgoing types, and never below 0. Example: 300 with avatar 32 and
	 * margin 6 gives 262.
	 */
	public int subtractMargins(int value)
	{
		int margin;
		if (this.groupHead.isGroupHead())
		{
			value -= this.groupHead.avatarSize;
			margin = avatarMargin;
			value -= margin;
		}
		else
		{
			int currentType = this.type;
			if (currentType == 5 || currentType == 3 || currentType == 1 || currentType == 7 || currentType == 8 || currentType == 9)
			{
				margin = BubbleInset;
				value -= margin;
			}
		}
		return Math.max(value, 0);
	}

	public final boolean isScrolling()
	{
		return this.contentView.IsContainsAnyMediaObject();
	}

	public void setPrivateReplyTime(long privateReplyTime)
	{
		this.privateReplyTime = privateReplyTime;
	}

	public final void invalidate()
	{
		this.contentView.ForceStartingUIPreparations();
		this.headerView.ForceStartingUIPreparations();
	}

	public boolean isSameLayout(ChatMessageItem item)
	{
		return item.contentView.IsContentEqualed(this.contentView);
	}

	public void linkParent(ChatMessageItem replyTarget)
	{
		this.replyTarget = replyTarget;
	}

	public final void setCompact(boolean compact)
	{
		this.contentView.ForceStartingUIPreparationsForEmoticonsOnly(compact);
		this.headerView.ForceStartingUIPreparationsForEmoticonsOnly(compact);
	}

	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}

	/**
	 * Sets defaults and builds the content view, with centered drawing for types 100 and 150 and
	 * listeners that forward to listener and proxyItem. It reloads the shared padding statics,
	 * then runs updateColors, setRawData and setAvailableWidth in that order. Colours read window
	 * and sender, parsing happens only with a textPaint, and measuring reads the parsed content.
	 */
	public ChatMessageItem(ContactBase.ContactListener listener, byte[] data, int dataLength, int type, int top, StyledTextPaint textPaint, StyledTextPaint secondaryPaint, int availableWidth, int reserved, StyledTextPaint extraPaint,
			boolean richText, MessageWindows.MessageWindow window, String sender, long messageTime, int variant)
	{
		boolean disabled = false;
		this.fadeOut = false;
		this.fadeOutAlpha = 0;
		this.headerFade = false;
		this.headerFadeAlpha = 0;
		this.footerFade = false;
		this.footerFadeAlpha = 0;
		this.dimmed = false;
		this.dimAlpha = 0;
		this.avatarFade = false;
		this.avatarFadeAlpha = 0;
		this.offscreen = false;
		this.paddingTop = 6;
		this.paddingBottom = 6;
		this.blocked = false;
		this.receiptColor = 0;
		this.groupHead = this;
		this.flags = 0;
		this.readTime = 0L;
		this.avatarSize = 24;
		this.contentBuilder = new MessageHtmlParser();
		this.pending = false;
		this.sendFailed = false;
		this.progress = 1L;
		this.progressMax = 1L;
		this.sending = false;
		this.showProgress = true;
		this.bubbleColor = 0;
		this.progressColor = 0;
		this.marked = false;
		this.pinned = false;
		this.autoDownload = false;
		this.showReceipt = false;
		this.footerVisible = false;
		this.largeEmoji = false;
		this.searchHighlight = true;
		this.tmpRect = new Rect();
		this.bubbleRect = new RectF();
		this.richText = true;
		this.headerView = new MessageContainer(false);
		this.footerView = new MessageContainer(false);
		this.contentBounds = new RectF();
		this.avatarDrawable = new ContactListTreeHelper.AvatarDrawable();
		this.markerDrawable = new ContactListTreeHelper.UrgentIconDrawable();
		this.reactions = new MessageSections();
		this.expanded = false;
		this.contentView = new MessageContainer(true)
		{
			@Override
			public void Draw(Canvas canvas)
			{
				if (ChatMessageItem.this.type != 100 && ChatMessageItem.this.type != 150)
				{
					super.Draw(canvas);
					return;
				}
				// Centered messages: every line is centered within the row
				int count = GetCursor().GetElementsCount();
				int lastLineWidth = -1;
				int shift = 0;
				for (int index = 0; index < count; index++)
				{
					BoxContainer.ContainerElement item = GetCursor().GetElementAtIndex(index);
					if (item != null)
					{
						int lineWidth = item.lineWidth_;
						if (lastLineWidth != lineWidth)
						{
							canvas.translate(-shift, 0.0F);
							shift = Math.max(0, ChatMessageItem.this.rowWidth - lineWidth) / 2;
							canvas.translate(shift, 0.0F);
							lastLineWidth = lineWidth;
						}
						item.Draw(canvas);
					}
				}
				canvas.translate(-shift, 0.0F);
			}
		};
		this.listener = listener;
		this.top = top;
		this.type = type;
		this.originalType = type;
		this.textPaint = textPaint;
		this.secondaryPaint = secondaryPaint;
		this.highlightPaint = textPaint;
		this.extraPaint = extraPaint;
		this.richText = richText;
		this.messageTime = messageTime;
		this.sortTime = messageTime;
		this.variant = variant;
		this.window = window;
		this.sender = sender;
		// A dimension value until draw replaces it with the single-line bubble height.
		this.avatarSize = ThemeResources2.getInstance().getDimensionPixelOffset2(DimenIds.avatarSize);
		this.contentView.setOwner(this);
		try
		{
			this.showProgress = MediaFileCache.getInstance().getIntOption("Account.ShowProgressForAutoDownloadedImagme") != 0;
		}
		catch (Throwable ignored)
		{
		}
		MessageWindows.MessageWindow currentWindow = this.window;
		if (currentWindow != null)
			this.contentView.SetMedium(currentWindow.getContact().getGroup());
		MessageContainer view = this.contentView;
		int currentType = this.type;
		// The centered types 100 and 150 get no emoticon support.
		view.SetIsEmoticonSupport(currentType != 100 && currentType != 150 ? true : disabled);
		this.contentView.SetOnElementLayoutUpdateListener(new MessageContainer.IElementLayoutUpdate()
		{
			@Override
			public void OnLayoutUpdate(int previous, int current)
			{
				// A content layout change re-measures this item before listener and proxyItem are
				// told the new value.
				ChatMessageItem.this.refreshLayout();
				if (ChatMessageItem.this.listener != null)
					ChatMessageItem.this.listener.onCountChanged(ChatMessageItem.this, current);
				if (ChatMessageItem.this.proxyItem != null && ChatMessageItem.this.proxyItem.listener != null)
					ChatMessageItem.this.proxyItem.listener.onCountChanged(ChatMessageItem.this.proxyItem, current);
			}

			@Override
			public void OnInvalidateUpdate(int previous, int current)
			{
				if (ChatMessageItem.this.listener != null)
					ChatMessageItem.this.listener.onStateChanged(ChatMessageItem.this, current);
				if (ChatMessageItem.this.proxyItem != null && ChatMessageItem.this.proxyItem.listener != null)
					ChatMessageItem.this.proxyItem.listener.onStateChanged(ChatMessageItem.this.proxyItem, current);
			}
		});
		// Media play completion, file downloads and GIF search results go to onRemoved, onContact
		// and onMessage, first of listener and then of proxyItem's listener.
		this.contentView.SetMediaObjectEventListener(new MessageContainer.MediaObjectEventListener()
		{
			@Override
			public void OnMediaObjectPlayActionCompleted(MessageContainer.MediaServerObjectElement item)
			{
				if (ChatMessageItem.this.listener != null)
					ChatMessageItem.this.listener.onRemoved(ChatMessageItem.this, item);
				if (ChatMessageItem.this.proxyItem != null && ChatMessageItem.this.proxyItem.listener != null)
					ChatMessageItem.this.proxyItem.listener.onRemoved(ChatMessageItem.this.proxyItem, item);
			}

			@Override
			public void OnMediaObjectFileDownloaded(MessageContainer.MediaServerObjectElement item)
			{
				if (ChatMessageItem.this.listener != null)
					ChatMessageItem.this.listener.onContact(ChatMessageItem.this, item);
				if (ChatMessageItem.this.proxyItem != null && ChatMessageItem.this.proxyItem.listener != null)
					ChatMessageItem.this.proxyItem.listener.onContact(ChatMessageItem.this.proxyItem, item);
			}

			@Override
			public void OnMediaObjectSearchGifRequestResolved(MessageContainer.MediaServerObjectElement item, String action)
			{
				if (ChatMessageItem.this.listener != null)
					ChatMessageItem.this.listener.onMessage(ChatMessageItem.this, item, action);
				if (ChatMessageItem.this.proxyItem != null && ChatMessageItem.this.proxyItem.listener != null)
					ChatMessageItem.this.proxyItem.listener.onMessage(ChatMessageItem.this.proxyItem, item, action);
			}
		});
		Resources resources = TrillianApplication.getContext().getResources();
		// Every construction refreshes these shared statics from resources.
		bubblePaddingTail = resources.getDimensionPixelSize(DimenIds.bubblePaddingTail);
		bubblePaddingSide = resources.getDimensionPixelSize(DimenIds.bubblePaddingSide);
		warningIconMargin = (int) ThemeResources2.getInstance().dpToPx(5.0F);
		this.paddingTop = resources.getDimensionPixelSize(DimenIds.bubblePaddingTop);
		this.paddingBottom = resources.getDimensionPixelSize(DimenIds.bubblePaddingBottom);
		this.contentView.SetMediaObjectIconSize((int) ThemeResources2.getInstance().spToPx(20.0F));
		if (this.type == 8)
			setProgress(1L, 0L, true);
		updateColors();
		setRawData(data, dataLength);
		setAvailableWidth(availableWidth);
	}

	/**
	 * Reaction state of one message. groups holds one vector per reaction text, each with one item
	 * per account. own holds this account's items, and others the groups whose first item is not
	 * own. pending maps a long key to a reaction. The layout constants are read by drawReactions.
	 */
	public static class MessageSections
	{
		static final float BADGE_INSET = ThemeResources2.getInstance().dpToPx(5.0F);
		static final float SPACING = ThemeResources2.getInstance().dpToPx(5.0F);
		/**
		 * Negative, so the count is drawn 2dp into the icon square.
		 */
		static final float COUNT_OFFSET = ThemeResources2.getInstance().dpToPx(2.0F) * -1.0F;
		static final float COUNT_PADDING = ThemeResources2.getInstance().dpToPx(5.0F);
		Vector groups = new Vector<>();
		Vector own = new Vector<>();
		Vector others = new Vector<>();
		Hashtable pending = new Hashtable<>();

		/**
		 * Copies the group vectors and the own list, so adding or removing in the copy leaves the
		 * source alone, while the ReactionItem objects themselves are shared. pending is not
		 * copied.
		 */
		MessageSections copy()
		{
			MessageSections sections = new MessageSections();
			sections.groups = new Vector<>();
			for (Vector group : (Vector<Vector>) this.groups)
			{
				sections.groups.add((Vector) group.clone());
			}
			sections.own = (Vector) this.own.clone();
			sections.others = new Vector<>();
			for (Vector group : (Vector<Vector>) this.others)
			{
				sections.others.add((Vector) group.clone());
			}
			return sections;
		}
	}

	/**
	 * One reaction: account, own flag, timestamp used as its id, and a small content view holding
	 * its text. As an inner class, it lays out with the outer item's text paint at creation. It
	 * forwards its view's layout and invalidate events to the outer item's listener and proxy,
	 * swallowing any exceptions they throw.
	 */
	public class ReactionItem
	{
		String account;
		boolean own;
		long timestamp;
		int count = 1;
		MessageContainer view;
		String text;

		ReactionItem(String text)
		{
			MessageContainer created = this.view = new MessageContainer(true);
			this.text = text;
			created.StopEmoticonAnimation(true);
			this.view.SetOnElementLayoutUpdateListener(new MessageContainer.IElementLayoutUpdate()
			{
				@Override
				public void OnLayoutUpdate(int previous, int current)
				{
					try
					{
						if (ChatMessageItem.this.listener != null)
							ChatMessageItem.this.listener.onCountChanged(ChatMessageItem.this, current);
					}
					catch (Throwable ignored)
					{
					}
					if (ChatMessageItem.this.proxyItem != null && ChatMessageItem.this.proxyItem.listener != null)
					{
						try
						{
							if (ChatMessageItem.this.proxyItem.listener != null)
								ChatMessageItem.this.proxyItem.listener.onCountChanged(ChatMessageItem.this.proxyItem, current);
						}
						catch (Throwable ignored)
						{
						}
					}
				}

				@Override
				public void OnInvalidateUpdate(int previous, int current)
				{
					try
					{
						if (ChatMessageItem.this.listener != null)
							ChatMessageItem.this.listener.onStateChanged(ChatMessageItem.this, current);
					}
					catch (Throwable ignored)
					{
					}
					if (ChatMessageItem.this.proxyItem != null && ChatMessageItem.this.proxyItem.listener != null)
					{
						try
						{
							if (ChatMessageItem.this.proxyItem.listener != null)
								ChatMessageItem.this.proxyItem.listener.onStateChanged(ChatMessageItem.this.proxyItem, current);
						}
						catch (Throwable ignored)
						{
						}
					}
				}
			});
			this.view.RemoveAllElements();
			// A very wide line limit keeps the reaction text on one line.
			this.view.SetMaxLineWidth(10000);
			this.view.InsertString(text, ChatMessageItem.this.textPaint, 0, false);
			this.view.ForceStartingUIPreparations();
			this.view.PrepareForUIRendering();
			this.view.GetCursor().RecalculateAtIndex(0);
			this.view.GetContentWidth();
		}

		/**
		 * getHeight and getWidth both return the side of a square: the larger of the view's width
		 * and height, plus iconPadding on each side, truncated to whole pixels. Example: a view 18
		 * by 22 with padding 4 gives 30.
		 */
		float getHeight()
		{
			float viewWidth = this.view.GetContentWidth();
			float padding = MessageWindowActivity.ReactionsGroup.iconPadding;
			return (int) Math.max(viewWidth + padding * 2.0F, this.view.GetContentHeight() + padding * 2.0F);
		}

		float getWidth()
		{
			float viewWidth = this.view.GetContentWidth();
			float padding = MessageWindowActivity.ReactionsGroup.iconPadding;
			return (int) Math.max(viewWidth + padding * 2.0F, this.view.GetContentHeight() + padding * 2.0F);
		}
	}

	/** Holds the layout of the content, header and footer until setAlignmentFlags resumes it. */
	public void clearLayouts()
	{
		this.contentView.StopCallingReCalculatePositions();
		this.headerView.StopCallingReCalculatePositions();
		this.footerView.StopCallingReCalculatePositions();
	}

	/** Size of the image elements' icons in the content. */
	public final void setDirtyFlag(int iconSize)
	{
		this.contentView.SetImageElementIconSize(iconSize);
	}

	/**
	 * A notification shows each message on one line, so a message laid out over several lines is
	 * cut there.
	 */
	public boolean isTruncated()
	{
		return this.contentView.IsContainMultipleLines();
	}

	/** Lays the reaction chips' texts out again with the current text paint, e.g. after a theme or font change. */
	public void setTextDirty(boolean dirty)
	{
		if (!dirty)
			return;
		for (Vector group : (Vector<Vector>) this.reactions.groups)
		{
			for (ReactionItem item : (Vector<ReactionItem>) group)
				relayoutReaction(item);
		}
		for (ReactionItem item : (Vector<ReactionItem>) this.reactions.own)
			relayoutReaction(item);
	}

	/**
	 * Rebuilds a reaction's view with the current text paint, repeating the constructor's layout
	 * steps.
	 */
	private void relayoutReaction(ReactionItem item)
	{
		item.view.RemoveAllElements();
		item.view.InsertString(item.text, this.textPaint, 0, false);
		item.view.ForceStartingUIPreparations();
		item.view.PrepareForUIRendering();
		item.view.GetCursor().RecalculateAtIndex(0);
	}

	/** Takes the bubble's margins again from the theme's dimensions. */
	public void setLayoutDirty(boolean dirty)
	{
		if (dirty)
			updateMargins();
	}

	/** Forgets the participant found for the sender, so the next header looks it up again. */
	public void clearParticipant()
	{
		this.participant = null;
	}

	/** How many reaction groups (one per reaction text) the message carries. */
	public int getReactionCount()
	{
		return this.reactions.groups.size();
	}
}
