/*
 * Builds a chat message bubble as an ordered list of layout items (text pieces, mentions, links,
 * emoji, line breaks, images and media or file items) kept by the cursor inherited from
 * ItemListLayout. Text enters through appendWrappedText, which splits it by bidi run, whitespace
 * and newline into copies of a template segment; addMention, addTextLine and addFileOrLink all
 * feed it, while addFileOrLink sends certain URLs to image or media items instead. When emoticon
 * parsing is on, onItemsShifted cuts text segments into plain text and emoji pieces and swaps them
 * into the list. Style, highlight and progress updates change existing items and lay them out
 * again from index 0. Query methods inspect item 0 or join item text, and the static paints,
 * bitmaps, sizes and rects are shared by every bubble.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.TextureView;
import java.lang.ref.WeakReference;
import java.text.Bidi;
import java.util.Hashtable;
import java.util.Vector;

public class ChatBubbleView extends ItemListLayout {
    /**
     * Static, so one player, one playback session and one video surface are shared by all bubbles
     * rather than held per bubble.
     */
    private static MediaPlayer mediaPlayer;
    private static VideoPlayback.PlaybackSession playbackSession;
    private static TextureView videoView;
    private static Paint fillPaint = new Paint();
    private static Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private static Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * These resource lookups run once, when the class is first initialized, and need the
     * application instance to be available at that time.
     */
    private static int accentColor = TrillianApplication.getInstance().getResources().getColor(ColorIds.ACCENT);
    private static int highlightColor = TrillianApplication.getInstance().getResources().getColor(ColorIds.HIGHLIGHT);
    /**
     * Starts out equal to the accent color.
     */
    private static int activeColor = ChatBubbleView.accentColor;
    /**
     * Half of the smaller screen side, truncated to int; on a 1080 by 1920 screen this is 540.
     */
    private static int halfScreenSize = (int) (Math.min(StringUtils.getScreenWidth(), StringUtils.getScreenHeight()) * 0.5);
    /**
     * Seventy percent of halfScreenSize, truncated; 540 gives 378.
     */
    private static int handleSize = (int) (ChatBubbleView.halfScreenSize * 0.7);
    /**
     * The cast requires each of these drawable resources to be a BitmapDrawable; any other
     * drawable type throws during class initialization.
     */
    private static Bitmap iconBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources().getDrawable(DrawableIds.ICON))
            .getBitmap();
    private static Bitmap alternateIconBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources().getDrawable(DrawableIds.ALTERNATE_ICON))
            .getBitmap();
    private static Bitmap badgeBitmap = ((BitmapDrawable) TrillianApplication.getInstance().getResources().getDrawable(DrawableIds.BADGE))
            .getBitmap();
    /**
     * Small scratch bitmaps: 10 by 10 in ARGB_8888 and 5 by 5 in ARGB_4444.
     */
    private static Bitmap scratchBitmap = StringUtils.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    private static Bitmap smallScratchBitmap = StringUtils.createBitmap(5, 5, Bitmap.Config.ARGB_4444);
    private static Rect sourceRect;
    private static Rect targetRect;
    private static Rect clipRect;
    private static StyledTextPaint defaultStyle;
    private static StyledTextPaint linkStyle;
    private static StyledTextPaint mentionStyle;
    private static int paddingLeft;
    private static int paddingTop;
    private static int paddingRight;
    private static int paddingBottom;
    private static int iconSize;
    private static int iconPadding;
    private static Vector pendingItems;
    private static SpinAnimation spinAnimation;
    private static MediaItem activeMediaItem;
    private static boolean videoReady;
    private static int videoState;
    /**
     * cellWidth and cellHeight are the x and y offsets given to mention segments in addMention and
     * updateHighlight; updateHighlight passes zero instead when no background color applies.
     */
    private static float cellWidth;
    private static float cellHeight;
    private static Rect cachedBounds;
    /**
     * Bounds rect given to mention segments. updateHighlight swaps in cachedBounds when the chosen
     * color is 0.
     */
    private static Rect defaultRect;
    private static Drawable overlayDrawable;
    private SizeListener sizeListener;
    private WeakReference viewRef;
    /**
     * Set by appendWrappedText to the font's pixel size plus one and used by addLineBreak, so it
     * stays 0 until text has been added.
     */
    private int lineHeight;
    /**
     * Passed to MediaServerDownloader.isAccountMediaUrl when addFileOrLink chooses a route.
     */
    private String baseUrl;
    /**
     * Holds a new StyledTextPaint built from the accent given to updateStyles, or null.
     */
    StyledTextPaint accentStyle;
    public int bubbleId;
    private LineMetricsTracker lineMetricsTracker;
    /**
     * Scratch vector that onItemsShifted clears and fills on every reparse, then hands to
     * replaceItems.
     */
    private Vector segments;
    private boolean selected;
    private boolean emoticonParsingEnabled;
    private boolean staticEmojiOnly;
    /**
     * progressPercent, progressCurrent and progressTotal are the last values accepted by
     * updateProgress. They are compared on each call to decide whether to lay out again or
     * schedule a redraw.
     */
    private int progressPercent;
    private long progressCurrent;
    private long progressTotal;
    /**
     * When set, isVideoPlaying returns false.
     */
    private boolean finished;
    /**
     * Time in milliseconds of the last unforced progress update. Zero means none has happened yet,
     * so the first update is never throttled.
     */
    private long lastProgressUpdate;
    private int x;
    private int y;
    private int measuredWidth;
    private boolean pressed;
    private int pressedIndex;

    /**
     * Pairs a byte array with a length value.
     */
    public static class ByteChunk {
        public byte[] data;
        public int length;
    }

    /**
     * Reads a tag count, then one tag character for each tag, and appends an empty item of the
     * matching type. Each new item then reads its own data from the same text through the shared
     * offset[0] position. A tag character that matches none of the cases is consumed without
     * creating an item. Returns the result of reading the closing tag.
     */
    protected boolean parseTags(String text, int[] offset, int end) {
        // Freezes only if no outer caller has already frozen, so that nested calls leave
        // unfreezing to whoever froze first.
        boolean wasFrozen = isFrozen();
        if (!wasFrozen) {
            freeze();
        }
        int i = 0;
        for (int count = StringUtils.countTags(text, offset); i < count; i++) {
            // offset is a one-element array used as an in/out read position; the post-increment
            // consumes the tag character before the item reads its spans.
            char tag = text.charAt(offset[0]++);
            if (tag == 'u') {
                LinkItem item = new LinkItem(null, 0);
                // The item is added to the list before it parses its content, so it already sits
                // at its final index while collectSpans advances offset.
                getCursor().appendItem(item);
                item.collectSpans(text, offset, end);
            } else if (tag == 'g') {
                MentionSegment item = new MentionSegment(null, null, 0);
                getCursor().appendItem(item);
                item.collectSpans(text, offset, end);
            } else if (tag == 'b') {
                NewlineSegment item = new NewlineSegment(0);
                getCursor().appendItem(item);
                item.collectSpans(text, offset, end);
            } else if (tag == 'e') {
                EmojiSegment item = new EmojiSegment((Emoticons.Emoticon) null);
                getCursor().appendItem(item);
                item.collectSpans(text, offset, end);
            } else if (tag == 't') {
                TextSegment item = new TextSegment(null, 0, 0.0f, 0.0f, null);
                getCursor().appendItem(item);
                item.collectSpans(text, offset, end);
            }
        }
        // The closing tag is read after all tagged items, and layout is unfrozen only after that.
        boolean result = StringUtils.readClosingTag(text, offset);
        if (!wasFrozen) {
            unfreeze(false);
        }
        return result;
    }

    /**
     * After the caption changes, layout is redone from this item's index onward, because its size
     * can change and shift the items after it.
     */
    public void addText(ImageItem item, String text) {
        item.setCaption(text, false);
        getCursor().relayoutFrom(getCursor().indexOfItem(item));
    }

    /**
     * When the direction flag is 1 the cursor moves to position 0 first, so the image item goes at
     * the start. The result is cast back to ImageItem from what addItem returns.
     */
    public ImageItem addLinkItem(String url, boolean sent) {
        if (getDirectionFlag() == 1) {
            getCursor().moveTo(0, true, 1);
        }
        return (ImageItem) getCursor().addItem(new ImageItem(url, sent));
    }

    /**
     * Stores the image bytes from offset to offset + length on the item, then lays out again from
     * that item onward.
     */
    public void addImageData(ImageItem item, byte[] data, int offset, int length) {
        item.setImageBytes(data, offset, length);
        getCursor().relayoutFrom(getCursor().indexOfItem(item));
    }

    /**
     * Line height comes from the most recent appendWrappedText call; before any text it is 0.
     */
    public void addLineBreak() {
        if (getDirectionFlag() == 1) {
            getCursor().moveTo(0, true, 1);
        }
        super.getCursor().addItem(new NewlineSegment(this.lineHeight));
    }

    /**
     * Only item 0 is inspected. A media item there gets all three styles and its controls are
     * tinted with the main color, followed by a full relayout. An image item there only gets its
     * tint, without relayout. A null style skips the tinting.
     */
    public void updateStyles(StyledTextPaint style, StyledTextPaint accent, StyledTextPaint muted) {
        if (getCursor().size() > 0 && (getCursor().itemAt(0) instanceof MediaItem)) {
            MediaItem item = (MediaItem) getCursor().itemAt(0);
            item.applyStyles(style, accent, muted);
            if (style != null) {
                item.controls.setTint(style.getColor());
            }
            super.getCursor().relayoutFrom(0);
        }
        if (getCursor().size() > 0 && (getCursor().itemAt(0) instanceof ImageItem)) {
            ImageItem imageItem = (ImageItem) getCursor().itemAt(0);
            if (style != null) {
                imageItem.setTint(style.getColor());
            }
        }
        // Keeps a new StyledTextPaint built from the accent, so this bubble holds its own instance
        // rather than the caller's; a null accent leaves accentStyle null.
        this.accentStyle = accent;
        if (accent != null) {
            this.accentStyle = new StyledTextPaint(this.accentStyle);
        }
    }

    /**
     * Same as addFileMessage with no text.
     */
    public void addMessage(String url, StyledTextPaint primary, StyledTextPaint secondary, Hashtable attrs, boolean sent) {
        addFileMessage(url, null, primary, secondary, attrs, sent);
    }

    /**
     * Recolors every mention segment. Mentions of "all" or of this account's normalized name get
     * primaryColor and all others get secondaryColor. Layout is redone from 0 only when at least
     * one segment reports that its style changed.
     */
    public void updateHighlight(StyledTextPaint color, int primaryColor, int secondaryColor) {
        int count = getCursor().size();
        boolean changed = false;
        for (int i = 0; i < count; i++) {
            Item item = getCursor().itemAt(i);
            if (item instanceof MentionSegment) {
                MentionSegment segment = (MentionSegment) item;
                int bgColor = (StringUtils.stringsMatch("all", segment.mention) || StringUtils.stringsMatch(StringUtils.normalizeName(TrillianAPI.GetInstance().GetAstraAccountName()), segment.mention)) ? primaryColor : secondaryColor;
                float w = ChatBubbleView.cellWidth;
                float h = ChatBubbleView.cellHeight;
                Rect coords = ChatBubbleView.defaultRect;
                // A color of 0 means no background, so the segment gets zero offsets and
                // cachedBounds instead of the cell size and defaultRect.
                if (bgColor == 0) {
                    coords = cachedBounds;
                    w = 0.0f;
                    h = 0.0f;
                }
                if (segment.updateStyle(color, bgColor, w, h, coords, false)) {
                    changed = true;
                }
            }
        }
        if (changed) {
            super.getCursor().relayoutFrom(0);
        }
    }

    /**
     * Same as addFileMessage with no text and no attributes; callers in addFileOrLink pass the
     * secondary style first.
     */
    public void addStatusMessage(String url, StyledTextPaint primary, StyledTextPaint secondary, boolean sent) {
        addFileMessage(url, null, primary, secondary, null, sent);
    }

    /**
     * Accepts a byte count pair and converts it to a percentage, with layout and redraw work done
     * only when something moved. Unforced calls arriving within 500 ms of the last one are dropped
     * unless current has reached total. The first call always passes because lastProgressUpdate
     * starts at 0. Forced calls skip the throttle and leave the timestamp alone.
     */
    public void updateProgress(long total, long current, boolean force) {
        int percentage;
        if (!force) {
            // Throttle unfinished progress updates to one per 500 ms
            if (this.lastProgressUpdate > 0 && current < total && System.currentTimeMillis() - this.lastProgressUpdate < 500) {
                return;
            }
            this.lastProgressUpdate = System.currentTimeMillis();
        }
        boolean changed = false;
        // Becomes false when current and total both equal the stored values, so the only remaining
        // reason to redraw is a percentage change.
        boolean valuesChanged = true;
        if (this.progressCurrent != current || this.progressTotal != total) {
            // Width and edge offset are captured before relayout; changed is set only if either
            // differs afterwards, meaning the bubble's size moved.
            int prevW = getContentWidth();
            int prevH = getEdgeOffset();
            this.progressCurrent = current;
            this.progressTotal = total;
            getCursor().relayoutFrom(0);
            if (!(getContentWidth() == prevW && getEdgeOffset() == prevH)) {
                changed = true;
            }
        } else {
            valuesChanged = false;
        }
        if (total > 0) {
            // Clamped to 0..100, for example 250 of 1000 gives 25 and 1200 of 1000 gives 120,
            // clamped to 100. A zero or negative total yields 0, which also avoids dividing by
            // zero.
            percentage = Math.min(Math.max(0, (int) ((current * 100) / total)), 100);
        } else {
            percentage = 0;
        }
        boolean changes;
        if (this.progressPercent != percentage) {
            this.progressPercent = percentage;
            changes = true;
        } else {
            changes = valuesChanged;
        }
        if (changes || changed) {
            try {
                // The flag tells scheduleUpdate whether the size changed; any exception it throws
                // is swallowed so progress reporting cannot break the caller.
                scheduleUpdate(changed, null, 0);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Hides headers, builds a media item carrying the attribute table and inserts it at position
     * 0. Its timer is reset only after it is in the list.
     */
    public void addFileMessage(String url, String text, StyledTextPaint primary, StyledTextPaint secondary, Hashtable attrs, boolean sent) {
        if (getDirectionFlag() == 1) {
            getCursor().moveTo(0, true, 1);
        }
        setShowHeaders(false);
        MediaItem item = new MediaItem(url, text, primary, secondary, sent);
        item.setAttributes(attrs);
        // This move happens whatever the direction flag is, so the media item always goes to the
        // front.
        getCursor().moveTo(0, true, 1);
        getCursor().addItem(item);
        item.resetTimer();
    }

    public void addFileMessageDefault(String url, String text, StyledTextPaint primary, StyledTextPaint secondary, boolean sent) {
        addFileMessage(url, text, primary, secondary, null, sent);
    }

    /**
     * Adds a mention as wrapped text with a MentionSegment as the template, so every piece gets
     * the cell offsets and defaultRect. The own account's domain is cut off: with text "x@d" and
     * own domain "d", "x" is shown.
     */
    public void addMention(String text, StyledTextPaint font, int flags) {
        setShowHeaders(false);
        MentionSegment link = new MentionSegment(text, font, flags);
        String displayText = text;
        try {
            // Drop the own account's domain from the mention
            String domain = StringUtils.getAccountDomain(TrillianAPI.GetInstance().GetAstraAccountName());
            if (domain != null) {
                int index = text.indexOf("@" + domain);
                // Everything from the first "@domain" onward is dropped.
                displayText = index >= 0 ? text.substring(0, index) : text;
            }
        } catch (Throwable th) {
            // Any failure while looking up the account or domain falls back to the unchanged text.
            displayText = text;
        }
        // If cutting the domain left an empty string, as with text that starts with "@domain", the
        // full text is used instead.
        appendWrappedText(displayText != null && displayText.length() > 0 ? displayText : text, font, flags, true, ChatBubbleView.cellWidth, ChatBubbleView.cellHeight, ChatBubbleView.defaultRect, link);
    }

    /**
     * Uses a plain TextSegment template with zero offsets and no rect, so each piece gets its own
     * new Rect.
     */
    public void addTextLine(String text, StyledTextPaint font, int flags, boolean marked) {
        appendWrappedText(text, font, flags, marked, 0.0f, 0.0f, null, new TextSegment(font, flags, 0.0f, 0.0f, null));
    }

    /**
     * Turns a string into segments cloned from template. The text is split first into bidi runs,
     * then into maximal pieces that share the same space or non-space class, never crossing a
     * newline; each newline becomes a line break item. For example, "hi  there\nyo" in one
     * left-to-right run gives "hi", "  ", "there", a break, then "yo". Null or empty text adds
     * nothing and leaves lineHeight unchanged.
     */
    public void appendWrappedText(String text, StyledTextPaint font, int flags, boolean marked, float x, float y, Rect rect, TextSegment template) {
        if (text == null || text.length() <= 0) {
            return;
        }
        int initialDirection = getDirectionFlag();
        if (initialDirection == 1) {
            getCursor().moveTo(0, true, 1);
        }
        this.lineHeight = font.getTextSizePx() + 1;
        // -2 is Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT: the base direction comes from the first
        // strong character, and text with none is treated as left-to-right.
        Bidi bidi = new Bidi(text, -2);
        boolean mixedRtl = bidi.isMixed() || bidi.isRightToLeft();
        // The layout is reversed if the text contains any right-to-left part or the direction flag
        // was already 1.
        setReversed(mixedRtl || initialDirection == 1);
        int runCount = bidi.getRunCount();
        int runIndex = 0;
        int firstRtl = 0;
        while (runIndex < runCount) {
            int end = bidi.getRunLimit(runIndex);
            int start = bidi.getRunStart(runIndex);
            Bidi runBidi = null;
            int segmentRtl = 0;
            if (mixedRtl) {
                // Each run is analyzed again on its own to learn its direction; runBidi stays null
                // when the text is purely left-to-right, which is why the later check tests
                // mixedRtl first.
                runBidi = new Bidi(text.substring(start, end), -2);
                segmentRtl = runBidi.isRightToLeft() ? 1 : 0;
                if (runIndex == 0) {
                    firstRtl = segmentRtl;
                }
            }
            // If the first run was right-to-left, or the direction flag is 1, every run starts by
            // moving the cursor to position 0.
            if (firstRtl != 0 || initialDirection == 1) {
                getCursor().moveTo(0, true, 1);
            }
            int pos = start;
            while (pos < end) {
                // Split the run into alternating space and non-space pieces, stopping at line breaks
                boolean isSpace = isSpaceCharacter(text.charAt(pos));
                int nextPos = pos;
                // The inner scan stops at the run end, at a change between space and non-space, or
                // at a newline. A newline at pos therefore yields an empty piece and only a line
                // break.
                while (nextPos < end && isSpaceCharacter(text.charAt(nextPos)) == isSpace && text.charAt(nextPos) != '\n') {
                    nextPos++;
                }
                if (pos < nextPos) {
                    // Each piece is a new segment built from the template and then takes on its
                    // settings, so mention and link templates carry over to every piece.
                    TextSegment item = template.newSegment(font, flags);
                    item.setBidi(mixedRtl);
                    item.setText(text.substring(pos, nextPos));
                    item.setMarked(marked);
                    item.inheritFrom(template);
                    item.bgColor = flags;
                    item.leftOffset = x;
                    item.offsetYf = y;
                    // A shared rect passed by the caller is reused for every piece; otherwise each
                    // piece gets its own Rect.
                    item.bounds = rect != null ? rect : new Rect();
                    item.setDirection(segmentRtl);
                    // Right-to-left pieces are each added after moving the cursor to position 0.
                    if (mixedRtl && runBidi.isRightToLeft()) {
                        getCursor().moveTo(0, true, 1);
                    }
                    getCursor().addItem(item);
                }
                // The newline is consumed here; without the increment the scan would stop at the
                // same newline forever.
                if (nextPos < end && text.charAt(nextPos) == '\n') {
                    addLineBreak();
                    nextPos++;
                }
                pos = nextPos;
            }
            runIndex++;
        }
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
    }

    /**
     * Same as addAttachmentWithType with no type.
     */
    public void addAttachment(String text, StyledTextPaint primary, StyledTextPaint secondary, int flags, boolean marked, boolean sent) {
        addAttachmentWithType(text, primary, secondary, flags, marked, sent, null);
    }

    /**
     * Same as addFileOrLink without forcing the file transfer route.
     */
    public void addAttachmentWithType(String text, StyledTextPaint primary, StyledTextPaint secondary, int flags, boolean marked, boolean sent, String type) {
        addFileOrLink(text, primary, secondary, flags, marked, sent, type, false);
    }

    /**
     * Picks where an attachment goes, testing in this order. A type, or a text when type is null,
     * that starts with the files host becomes an image item. A type or text that is an own or
     * account media URL, or a downloadable type, becomes a media item through addStatusMessage
     * with the styles swapped. When addAsFiletransfer is set, or the text is not downloadable
     * media, the text is wrapped as link segments whose url is type. Otherwise the text goes to a
     * media item.
     */
    public void addFileOrLink(String text, StyledTextPaint primary, StyledTextPaint secondary, int flags, boolean marked, boolean sent, String type, boolean addAsFiletransfer) {
        if (!addAsFiletransfer && type != null && (type.startsWith("http://files.messenger.example") || type.startsWith("https://files.messenger.example"))) {
            addLinkItem(type, sent);
        } else if (!addAsFiletransfer && type == null && text != null && (text.startsWith("http://files.messenger.example") || text.startsWith("https://files.messenger.example"))) {
            addLinkItem(text, sent);
        } else if (!addAsFiletransfer && (MediaServerDownloader.isOwnMediaServerUrl(type) || MediaServerDownloader.isAccountMediaUrl(type, this.baseUrl))) {
            addStatusMessage(type, secondary, primary, sent);
        } else if (!addAsFiletransfer && (MediaServerDownloader.isOwnMediaServerUrl(text) || MediaServerDownloader.isAccountMediaUrl(text, this.baseUrl))) {
            addStatusMessage(text, secondary, primary, sent);
        } else if (!addAsFiletransfer && MediaServerDownloader.isDownloadableMedia(type)) {
            addStatusMessage(type, secondary, primary, sent);
        } else if (addAsFiletransfer || !MediaServerDownloader.isDownloadableMedia(text)) {
            // addAsFiletransfer skips every earlier branch, so a forced call always ends up here.
            setShowHeaders(false);
            LinkItem item = new LinkItem(primary, flags);
            item.url = type;
            appendWrappedText(text, primary, flags, marked, 0.0f, 0.0f, null, item);
        } else {
            addStatusMessage(text, secondary, primary, sent);
        }
    }

    /**
     * True as soon as any image or media item is found at any index; a bubble with only text,
     * emoji or breaks gives false.
     */
    public final boolean hasVisibleItems() {
        int count = getCursor().size();
        for (int i = 0; i < count; i++) {
            Item item = getCursor().itemAt(i);
            if (item instanceof ImageItem) {
                return true;
            }
            if (item instanceof MediaItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether two bubbles carry the same content. When both have a media item at index 0
     * they match on the download object URL or the item URL. When both have an image item there
     * they match on the fallback URL. In every other case, including one media and one text
     * bubble, the joined text of both is compared. Any exception gives false.
     */
    public boolean isSameConversation(ChatBubbleView other) {
        try {
            if (getCursor().size() > 0 && (getCursor().itemAt(0) instanceof MediaItem) && other.getCursor().size() > 0 && (other.getCursor().itemAt(0) instanceof MediaItem)) {
                // False only when the object URL test fails (either download info is missing or
                // the URLs differ) and the plain item URLs also differ.
                if ((((MediaItem) getCursor().itemAt(0)).downloadInfo == null || ((MediaItem) other.getCursor().itemAt(0)).downloadInfo == null || !StringUtils.stringsMatch(((MediaItem) getCursor().itemAt(0)).downloadInfo.objectUrl, ((MediaItem) other.getCursor().itemAt(0)).downloadInfo.objectUrl)) && !StringUtils.stringsMatch(((MediaItem) getCursor().itemAt(0)).getUrl(), ((MediaItem) other.getCursor().itemAt(0)).getUrl())) {
                    return false;
                }
                return true;
            } else if (getCursor().size() > 0 && (getCursor().itemAt(0) instanceof ImageItem) && other.getCursor().size() > 0 && (other.getCursor().itemAt(0) instanceof ImageItem)) {
                if (!StringUtils.stringsMatch(((ImageItem) getCursor().itemAt(0)).getFallbackUrl(), ((ImageItem) other.getCursor().itemAt(0)).getFallbackUrl())) {
                    return false;
                }
                return true;
            } else {
                // Joins link URL and text, segment text, emoji plain text and "<br>" for each
                // break, in item order. Other item types add nothing.
                StringBuilder original = new StringBuilder();
                int count = getCursor().size();
                for (int i = 0; i < count; i++) {
                    Item item = getCursor().itemAt(i);
                    if (item instanceof LinkItem) {
                        if (((LinkItem) item).url != null) {
                            original.append(((LinkItem) item).url);
                        }
                        if (((LinkItem) item).primaryText != null) {
                            original.append(((LinkItem) item).primaryText);
                        }
                    } else if (item instanceof TextSegment) {
                        if (((TextSegment) item).primaryText != null) {
                            original.append(((TextSegment) item).primaryText);
                        }
                    } else if (item instanceof EmojiSegment) {
                        original.append(((EmojiSegment) item).getPlainText());
                    } else if (item instanceof NewlineSegment) {
                        original.append("<br>");
                    }
                }
                // Built the same way from the other bubble, so both strings are comparable for
                // StringUtils.isSameText.
                StringBuilder candidate = new StringBuilder();
                int outerCount = other.getCursor().size();
                for (int i = 0; i < outerCount; i++) {
                    Item item = other.getCursor().itemAt(i);
                    if (item instanceof LinkItem) {
                        if (((LinkItem) item).url != null) {
                            candidate.append(((LinkItem) item).url);
                        }
                        if (((LinkItem) item).primaryText != null) {
                            candidate.append(((LinkItem) item).primaryText);
                        }
                    } else if (item instanceof TextSegment) {
                        if (((TextSegment) item).primaryText != null) {
                            candidate.append(((TextSegment) item).primaryText);
                        }
                    } else if (item instanceof EmojiSegment) {
                        candidate.append(((EmojiSegment) item).getPlainText());
                    } else if (item instanceof NewlineSegment) {
                        candidate.append("<br>");
                    }
                }
                if (StringUtils.isSameText(original.toString(), candidate.toString())) {
                    return true;
                }
                return false;
            }
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Returns the downloadPaused flag of the download info on item 0. It is false when item 0 is
     * not a media item or has no download info.
     */
    public boolean isDownloadFinished() {
        if (getCursor().size() <= 0 || !(getCursor().itemAt(0) instanceof MediaItem)) {
            return false;
        }
        MediaServerDownloader.MediaObject info = ((MediaItem) getCursor().itemAt(0)).downloadInfo;
        if (info == null) {
            return false;
        }
        return info.downloadPaused;
    }

    @Override
    protected LayoutContext getLayoutContext() {
        return this.lineMetricsTracker;
    }

    /**
     * Counts how much content the letter-starting text segments and the emoji add up to, and
     * accepts totals from 1 to 3. Each such text segment adds its cached width and each emoji adds
     * 1. For example, two emoji plus a text segment of cached width 1 make 3 and pass, while a
     * fourth emoji fails. Any other item type, an emoji with a sourceEntry, or a text segment with
     * a non-positive cached width gives false. On success it also sets flag 4 on the remaining
     * text segments, so this query can change layout.
     */
    public final boolean isSmallMessage() {
        try {
            int count = getCursor().size();
            int line = 0;
            for (int i = 0; i < count; i++) {
                Item item = getCursor().itemAt(i);
                if (item instanceof TextSegment) {
                    if (((TextSegment) item).startsWithLetter() && ((TextSegment) item).originalText.length() > 0) {
                        int cachedWidth = ((TextSegment) item).getCachedWidth();
                        if (cachedWidth <= 0) {
                            return false;
                        }
                        line += cachedWidth;
                        if (line > 3) {
                            return false;
                        }
                    }
                } else if (!(item instanceof EmojiSegment)) {
                    return false;
                } else {
                    if (((EmojiSegment) item).sourceEntry != null) {
                        return false;
                    }
                    line++;
                    if (line > 3) {
                        return false;
                    }
                }
            }
            // A bubble with nothing counted, such as one holding only whitespace pieces, is not
            // small.
            if (line <= 0) {
                return false;
            }
            boolean isDirty = false;
            for (int i2 = 0; i2 < count; i2++) {
                Item item2 = getCursor().itemAt(i2);
                if ((item2 instanceof TextSegment) && !((TextSegment) item2).startsWithLetter()) {
                    boolean flag4 = item2.hasFlag(4);
                    isDirty = isDirty || !flag4;
                    item2.setFlag(true, 4);
                }
            }
            // Layout is redone only if some segment did not already have flag 4, so repeated calls
            // do not relayout again.
            if (isDirty) {
                getCursor().relayoutFrom(0);
            }
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * True only when item 0 is a media item, the bubble is not finished, and the weakly held view
     * is still alive. That view must also be a ChatMessageItem whose receipt is not sent and whose
     * item type is 8.
     */
    public boolean isVideoPlaying() {
        if (getCursor().size() <= 0 || !(getCursor().itemAt(0) instanceof MediaItem)) {
            return false;
        }
        MediaItem item = (MediaItem) getCursor().itemAt(0);
        if (this.finished) {
            return false;
        }
        if (this.viewRef == null) {
            return false;
        }
        // The WeakReference may have been cleared, so get() is checked before casting.
        if (this.viewRef.get() == null) {
            return false;
        }
        if (((ChatMessageItem) this.viewRef.get()).isReceiptSent()) {
            return false;
        }
        if (((ChatMessageItem) this.viewRef.get()).getItemType() != 8) {
            return false;
        }
        return true;
    }

    @Override
    protected void onChanged() {
    }

    public boolean isFinished() {
        return this.finished;
    }

    @Override
    protected void onItemsShifted(int index) {
        if (this.emoticonParsingEnabled && (getCursor().itemAt(index) instanceof TextSegment)) {
            TextSegment item = (TextSegment) getCursor().itemAt(index);
            if (item.startsWithLetter()) {
                // Remember whether the cursor sits on the affected item, so it can be placed
                // inside the replacement afterwards.
                boolean keepCursor = getCursor().getIndex() == index;
                int pos = 0;
                TextSegment source;
                int replaceCount;
                if (index > 0) {
                    ItemListLayout.ItemCursor itemCursor = getCursor();
                    int previousIndex = index - 1;
                    if ((itemCursor.itemAt(previousIndex) instanceof TextSegment) && ((TextSegment) getCursor().itemAt(previousIndex)).startsWithLetter()) {
                        source = (TextSegment) getCursor().itemAt(previousIndex);
                        // Merge with the preceding text segment and reparse both together
                        if (source.canMergeWith(item, getCursor().getIndex() == previousIndex)) {
                            keepCursor = keepCursor || getCursor().getIndex() == previousIndex;
                            // Two items, starting one earlier, are replaced by the pieces built
                            // from source's text.
                            replaceCount = 2;
                            index = previousIndex;
                        } else {
                            source = item;
                            replaceCount = 1;
                        }
                    } else {
                        source = item;
                        replaceCount = 1;
                    }
                } else {
                    source = item;
                    replaceCount = 1;
                }
                String chunk = source.primaryText.toString();
                // The shared scratch vector is cleared first, so pieces from an earlier call never
                // leak in.
                this.segments.removeAllElements();
                int chunkLength = chunk.length();
                int cursorIndex = -1;
                Emoticons.Emoticon pending = null;
                int chunkStart = 0;
                // Split the text into plain text pieces and emoticon items
                for (; pos <= chunkLength; pos++) {
                    int animatedEnd;
                    int staticEnd;
                    if (!this.staticEmojiOnly) {
                        animatedEnd = EmojiUtils.findEmojiSafe(chunk, pos);
                        if (animatedEnd < 0) {
                            staticEnd = EmojiUtils.findEmojiOrSmiley(chunk, pos);
                        } else {
                            staticEnd = -1;
                        }
                    } else {
                        staticEnd = EmojiUtils.findEmojiOrSmiley(chunk, pos);
                        animatedEnd = -1;
                    }
                    // A piece boundary is the end of the text once pieces exist, or any match at
                    // pos. With a match of length 2 at position 3 in an 8-character text, the
                    // pieces are text 0..3, the emoji, and text 5..8.
                    if (pos == chunkLength && this.segments.size() > 0 || (pending = Emoticons.findEmoticonAt(chunk, pos)) != null || animatedEnd >= 0 || staticEnd >= 0) {
                        if (chunkStart < pos) {
                            TextSegment part = source.newSegment(source.style, source.bgColor);
                            part.setText(chunk.substring(chunkStart, pos));
                            part.setMarked(source.marked);
                            part.inheritFrom(source);
                            part.columnCount = source.columnCount;
                            this.segments.addElement(part);
                            int cursorPos = source.cursor;
                            // The source's cursor offset moves into the text piece that contains
                            // it, made relative to that piece's start.
                            if (cursorPos >= chunkStart && cursorPos < pos) {
                                part.cursor = cursorPos - chunkStart;
                                cursorIndex = this.segments.size() - 1;
                            }
                        }
                        if (pos < chunkLength) {
                            if (animatedEnd >= 0) {
                                AnimatedImage image = new AnimatedImage(chunk.substring(pos, animatedEnd), null, null, 0L, 0, 0);
                                EmojiSegment emoji = new EmojiSegment(image);
                                this.segments.addElement(emoji);
                                emoji.prepareLayout(source.style);
                                int cursorPos = source.cursor;
                                if (cursorPos >= pos && cursorPos < pos + (animatedEnd - pos)) {
                                    // A cursor inside an emoji points to the piece after it,
                                    // because the index is taken after the emoji was appended.
                                    cursorIndex = this.segments.size();
                                }
                                // pos moves to the emoji's last character, and the loop's
                                // increment then steps past it.
                                pos += (animatedEnd - pos) - 1;
                            } else if (staticEnd >= 0) {
                                EmojiStore.StaticEmoticon staticEmoticon = EmojiStore.getInstance().getStaticImage(chunk, pos, staticEnd);
                                EmojiSegment emoji = new EmojiSegment(staticEmoticon);
                                this.segments.addElement(emoji);
                                emoji.prepareLayout(source.style);
                                int cursorPos = source.cursor;
                                if (cursorPos >= pos && cursorPos < pos + (staticEnd - pos)) {
                                    cursorIndex = this.segments.size();
                                }
                                pos += (staticEnd - pos) - 1;
                            } else {
                                if (pending == null) {
                                    continue;
                                }
                                this.segments.addElement(new EmojiSegment(pending));
                                int cursorPos = source.cursor;
                                // The matched code length of the emoticon is the entry at
                                // selectedIndex in codeLengths.
                                if (cursorPos >= pos && cursorPos < pos + pending.codeLengths[pending.selectedIndex]) {
                                    cursorIndex = this.segments.size();
                                }
                                pos += pending.codeLengths[pending.selectedIndex] - 1;
                            }
                            // The next plain text piece starts right after the matched item.
                            chunkStart = pos + 1;
                        }
                    }
                }
                if (this.segments.size() > 0) {
                    // The cursor goes to the computed piece only if it was on one of the replaced
                    // items; -1 is passed otherwise.
                    getCursor().replaceItems(index, replaceCount, this.segments, keepCursor ? cursorIndex : -1);
                }
            }
        }
    }
}
