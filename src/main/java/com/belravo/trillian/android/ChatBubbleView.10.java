/*
 * Lays out and draws runs of styled chat text as items of an ItemListLayout, with colors, paints
 * and bitmaps shared by every instance and loaded from the application resources when the class
 * initializes. Each text run is a TextSegment that keeps its displayed text in primaryText and the
 * text to restore on reset in originalText. Whenever the text or style changes, applyStyle
 * rebuilds the StaticLayouts through layoutText and measures width and height again. The
 * surrounding layout merges, splits and inserts segments through the overridden Item callbacks,
 * and calls onLayout to copy line metrics from a LineMetricsTracker before draw2 places the text.
 * Selection uses the anchor set in onSelected and the cursor: updateRange turns them into the
 * range that drawHighlighted paints and getText returns.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import androidx.emoji2.text.EmojiCompat;
import java.text.Bidi;
import java.util.Vector;

/**
 * Item-list layout whose static fields are built once at class initialization, so the application
 * object and its resources must already exist when this class first loads.
 */
public class ChatBubbleView extends ItemListLayout
{
    private boolean animating2;
    private int mode;
    private boolean cancelled;
    private boolean dirty;
    public final int maxWidth;
    private boolean animating3;
    private boolean autoplay;
    private LineMetricsTracker animState;
    /**
     * Theme colors are read from the application resources once and shared by all instances.
     */
    private static int accentColor = TrillianApplication.app().getResources().getColor(ColorIds.colorAccent);
    private static int highlightColor = TrillianApplication.app().getResources().getColor(ColorIds.colorHighlight);
    private Vector segments;
    private int anchor;
    private int column;
    private int columnIndex;
    private int minWidth;
    private int lineSpacing;
    private int emojiSize;
    private static Paint fillPaint = new Paint();
    private static Paint strokePaint = new Paint();
    private static Paint haloPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private static Paint iconPaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private static int defaultColor = accentColor;
    /**
     * Half of the shorter screen side; for a 1080x1920 screen this is 540, and handleSize below
     * becomes 378.
     */
    private static int halfScreenSize = (int)(0.5 * Math.min(StringUtils.getScreenWidth(), StringUtils.getScreenHeight()));
    private static int handleSize = (int)(0.7 * halfScreenSize);
    /**
     * The cast requires these drawables to be bitmap drawables; any other drawable type makes the
     * class initializer throw.
     */
    private static Bitmap avatarBitmap = ((BitmapDrawable)TrillianApplication.app().getResources().getDrawable(ResourceIds.avatarImage)).getBitmap();
    private static Bitmap altBitmap = ((BitmapDrawable)TrillianApplication.app().getResources().getDrawable(ResourceIds.altImage)).getBitmap();
    private static Bitmap placeholderBitmap = ((BitmapDrawable)TrillianApplication.app().getResources().getDrawable(ResourceIds.placeholderImage)).getBitmap();
    /**
     * Small blank bitmaps, one 10x10 with 8 bits per channel and one 5x5 with 4 bits per channel.
     */
    private static Bitmap blankBitmap10 = StringUtils.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    private static Bitmap blankBitmap5 = StringUtils.createBitmap(5, 5, Bitmap.Config.ARGB_4444);
    private HighlightState flags2;
    private int selectionIndex;
    private CursorListener listener;
    private SizeListener sizeListener;
    private boolean active;
    private long lastTouchTime;
    /**
     * While set, draw2 replaces the alpha byte of text and background colors with the alpha field
     * for that draw only.
     */
    private boolean highlighted;
    /**
     * Visible region checked by draw2; a segment skips drawing when this rectangle has positive
     * size and does not intersect the segment.
     */
    private Rect bounds;
    private static Rect scratchRect;
    private static Rect scratchRect2;
    private static Rect clipBounds;
    private static StyledTextPaint bodyStyle;
    private StyledTextPaint activeIcon;
    StyledTextPaint defaultStyle;
    private static PorterDuffXfermode srcInXfermode;
    private static PorterDuffXfermode clearMode;
    /**
     * Layout type allowed to draw segments; 0 lets every layout draw, otherwise only the layout
     * whose getLayoutType matches draws.
     */
    private static int activeOwner;
    private static float cellWidth;
    private static float cellHeight;
    private static Rect cachedBounds;
    private String baseUrl;
    private String[] labels;
    private int autoplayCount;
    /**
     * Alpha byte, 0 to 255, put into the top 8 bits of each color while highlighted is set.
     */
    private int alpha;
    private float[] floatValues;
    private long startTime;
    private long endTime;
    private int fixedHeight;

    /**
     * One run of text placed as a list item; draw2 treats the inherited state as its left x,
     * offset as its top y, getAdvance as its width and getLength as its height.
     */
    protected class TextSegment extends ItemListLayout.Item
    {
        /**
         * Selected character range, written by updateRange; for direction 1 getText and
         * drawHighlighted count these indices from the end of the text.
         */
        private int selStart;
        private int endIndex;
        /**
         * Built only for bidi segments with non-empty text, and drawn in place of plain text.
         */
        private StaticLayout staticLayout;
        protected float leftOffset;
        protected float offsetYf;
        protected StyledTextPaint style;
        protected int textColor;
        protected int bgColor;
        protected int cursor;
        protected int textWidth;
        protected int height;
        protected int lineHeight;
        private int lineStart;
        private int descentGap;
        private int ascentGap;
        private int charIndex;
        private int baseline;
        private int charCount;
        private int bottomGap;
        /**
         * Text that is displayed, measured and split; for direction 1 its order is mirrored by the
         * index arithmetic in insertSegment, getText and drawHighlighted.
         */
        protected StringBuilder primaryText = new StringBuilder(7);
        /**
         * Text restored by onReset and counted for emoji; setTextInternal leaves it unchanged when
         * fromState is true.
         */
        protected StringBuilder originalText = new StringBuilder(7);
        protected boolean wrapped = false;
        protected Paint linePaint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        /**
         * Cursor position recorded when this segment was selected; -1 means no anchor lies in this
         * segment.
         */
        private int lastIndex = -1;
        private boolean bidi = false;
        /**
         * 0 for left-to-right text, 1 when bidi analysis finds right-to-left or mixed text;
         * merging, splitting, insertion and selection all branch on it.
         */
        private int direction = 0;
        /**
         * Segments merge only when this count is equal on both.
         */
        private int columnCount = 0;
        /**
         * Set by the span check in layoutText; on the non-bidi path backLayout is built only when
         * it is true.
         */
        private boolean editable = false;
        private Rect textBounds = new Rect();
        private RectF boundsF = new RectF();
        /**
         * When true, the staticLayout, backLayout and plain-text paths in draw2 draw only if
         * pendingText is non-null, and plain text then draws pendingText.
         */
        private boolean hasLayoutOverride = false;
        private StringBuilder pendingText = null;
        /**
         * Drawn first and exclusively by draw2 whenever it is non-null.
         */
        private StaticLayout overrideLayout = null;
        private StaticLayout backLayout = null;
        /**
         * Padding: left and top shift the drawn text, and top plus bottom are added by
         * measureHeight.
         */
        protected Rect bounds2 = new Rect();
        protected int emojiCount = 0;

        // Builds the layouts used for bidirectional text or text with emoji spans
        private final void layoutText()
        {
            // With no style nothing is rebuilt, so layouts from earlier text stay in place.
            if (this.style != null)
            {
                CharSequence processed = null;
                // All layouts and flags are cleared first, so a layout built from earlier text can
                // never be drawn with the current text.
                this.staticLayout = null;
                this.backLayout = null;
                this.direction = 0;
                this.editable = false;

                if (this.bidi)
                {
                    if (this.primaryText.length() > 0)
                    {
                        // The flag -2 asks Bidi to default to left-to-right when the text has no
                        // strong directional characters.
                        Bidi bidi = new Bidi(this.primaryText.toString(), -2);
                        // For example, plain Latin text gives 0, while text that is wholly or
                        // partly right-to-left gives 1.
                        this.direction = !bidi.isRightToLeft() && !bidi.isMixed() ? 0 : 1;
                        CharSequence text = this.primaryText;

                        if (TrillianApplication.isEmoji2Enabled())
                        {
                            SpannableStringBuilder builder = new SpannableStringBuilder(text);
                            text = EmojiCompat.get().process(builder);

                            if (text instanceof Spannable && ((Spannable)text).getSpanStart(Object.class) >= 0)
                                this.editable = true;
                        }

                        // The layout width is the text's desired width rounded up, so the text is
                        // not wrapped into a narrower box.
                        this.staticLayout = new StaticLayout(text, this.style, (int)Math.ceil(Layout.getDesiredWidth(text, 0, text.length(), this.style)), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                    }
                }
                else if (TrillianApplication.isEmoji2Enabled() && this.primaryText.length() > 0)
                {
                    // If emoji processing throws, processed stays null and the plain primaryText
                    // is used below.
                    try
                    {
                        SpannableStringBuilder builder = new SpannableStringBuilder(this.primaryText);
                        processed = EmojiCompat.get().process(builder);
                    }
                    catch (Throwable throwable)
                    {
                        // fall back to the plain text
                    }

                    CharSequence text = processed == null ? this.primaryText : processed;

                    if (text instanceof Spannable && ((Spannable)text).getSpanStart(Object.class) >= 0)
                        this.editable = true;

                    if (this.editable)
                    {
                        // Non-bidi text gets a layout only in this case; otherwise draw2 falls
                        // back to drawing primaryText with drawText.
                        this.backLayout = new StaticLayout(text, this.style, (int)Math.ceil(Layout.getDesiredWidth(text, 0, text.length(), this.style)), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                    }
                }
            }
        }

        private void setColumnCount(int count)
        {
            this.columnCount = count;
        }

        private void updateRange(int dir)
        {
            // No anchor here: the selection passes through this segment, or ends in it when it
            // holds the cursor.
            if (this.lastIndex < 0)
            {
                if (ChatBubbleView.this.getCursor().getSelectedItem() == this)
                {
                    // The selection ends in this segment, so it runs from the start up to the
                    // cursor; for dir <= 0 it runs from the cursor to the end.
                    if (dir > 0)
                    {
                        this.selStart = 0;
                        this.endIndex = this.cursor;
                        return;
                    }

                    this.selStart = this.cursor;
                    this.endIndex = this.primaryText.length();
                    return;
                }

                // The segment lies wholly inside the selection.
                this.selStart = 0;
                this.endIndex = this.primaryText.length();
                return;
            }

            // Anchor and cursor are both here; for example, lastIndex 1 and cursor 4 give the
            // range 1 to 4 whichever way the selection was made.
            if (ChatBubbleView.this.getCursor().getSelectedItem() == this)
            {
                if (this.cursor > this.lastIndex)
                {
                    this.selStart = this.lastIndex;
                    this.endIndex = this.cursor;
                    return;
                }

                this.selStart = this.cursor;
                this.endIndex = this.lastIndex;
                return;
            }

            // Only the anchor is here, so the selection runs from the anchor to the end or from
            // the start, depending on the direction.
            if (dir > 0)
            {
                this.selStart = this.lastIndex;
                this.endIndex = this.primaryText.length();
                return;
            }

            this.selStart = 0;
            this.endIndex = this.lastIndex;
        }

        @Override
        protected boolean isLocked()
        {
            // Right-to-left and mixed segments report themselves as locked.
            return this.direction == 1;
        }

        @Override
        protected boolean canMergeWith(ItemListLayout.Item item, boolean jumpToEnd)
        {
            // Merges only text segments that pass canMerge and have identical flag bits; returns
            // false and leaves both segments unchanged otherwise.
            if (item instanceof TextSegment)
            {
                TextSegment segment = (TextSegment)item;

                if (canMerge(segment) && this.flagBits == segment.flagBits)
                {
                    // Left-to-right: the other text is appended. For example, this "ab" merged
                    // with "cd" whose cursor is 1 puts the cursor at 3 unless jumpToEnd is set.
                    if (this.direction == 0)
                    {
                        if (!jumpToEnd)
                            this.cursor = segment.cursor + this.primaryText.length();

                        this.primaryText.append(segment.primaryText);
                        this.textWidth += segment.textWidth;
                        // Width is added, not measured again, while the layouts are rebuilt for
                        // the joined text.
                        layoutText();
                    }
                    else
                    {
                        // Right-to-left: the other text is prepended, and with jumpToEnd the
                        // cursor moves by the prepended length so it stays on the same character.
                        if (jumpToEnd)
                            this.cursor += segment.primaryText.length();
                        else
                            this.cursor = segment.cursor;

                        this.primaryText.insert(0, segment.primaryText);
                        this.textWidth += segment.textWidth;
                        layoutText();
                    }

                    return true;
                }
            }

            return false;
        }

        @Override
        protected boolean canMove(int targetX, int targetY, boolean forward)
        {
            // Horizontal step inside navigable text: returns false while the cursor stays within
            // the text, and true once it would leave it.
            if (targetY == 0 && isNavigable())
            {
                this.cursor += targetX > 0 ? 1 : -1;

                if (this.cursor >= 0 && this.cursor < this.primaryText.length())
                    return false;

                // Clamps to the last character. For length 5 and cursor 4, a step right gives 5,
                // which clamps back to 4 and returns true. Empty text clamps to 0.
                this.cursor = Math.max(0, this.cursor = Math.min(this.primaryText.length() - 1, this.cursor));
                return true;
            }

            // Vertical moves, and horizontal moves on text that is not navigable, put the cursor
            // at the last character for targetY >= 0 and at the first for negative targetY.
            this.cursor = targetY >= 0 ? this.primaryText.length() - 1 : 0;
            return true;
        }

        @Override
        protected ItemListLayout.Item insertSegment(ItemListLayout.Item item)
        {
            // A matching segment is inserted into the original text at the cursor; any other item
            // makes this segment split at the cursor instead.
            if (item instanceof TextSegment)
            {
                TextSegment segment = (TextSegment)item;

                if (canMerge(segment))
                {
                    // The displayed text is first reset to originalText, so the insertion applies
                    // to the original text.
                    this.primaryText.setLength(0);
                    this.primaryText.append(this.originalText);

                    if (this.direction == 0)
                    {
                        // A negative cursor is treated as 0, which inserts at the front.
                        this.primaryText.insert(Math.max(0, this.cursor), segment.primaryText);
                        this.originalText.setLength(0);
                        this.originalText.append(this.primaryText);
                        this.emojiCount = EmojiUtils.countEmojis(this.originalText, 10, true);
                    }
                    else
                    {
                        // The cursor counts from the end in right-to-left text. For example, with
                        // "abcd" and cursor 1 the new text goes in at index 3.
                        this.primaryText.insert(this.primaryText.length() - this.cursor, segment.primaryText);
                        this.originalText.setLength(0);
                        this.originalText.append(this.primaryText);
                        this.emojiCount = EmojiUtils.countEmojis(this.originalText, 10, true);
                    }

                    this.textWidth += segment.textWidth;
                    // The cursor advances past the inserted characters, and reapplyStyle then
                    // measures width and height again and rebuilds the layouts.
                    this.cursor += segment.primaryText.length();
                    reapplyStyle();
                    return this;
                }
            }

            // Returns the tail segment, or null when the cursor is at either end of the text.
            return splitAt(this.cursor);
        }

        @Override
        protected void prepare()
        {
        }

        @Override
        protected void moveBy(int xDelta, int yDelta, ItemListLayout.Item previousItem, boolean wrapFlag)
        {
            // Entering from the right (negative xDelta) lands on the last character, otherwise on
            // the first; empty text clamps to 0.
            this.cursor = 0;

            if (xDelta < 0)
                this.cursor = this.primaryText.length() - 1;

            this.cursor = Math.max(0, this.cursor = Math.min(this.primaryText.length() - 1, this.cursor));
        }

        @Override
        protected void setPosition(int pos)
        {
            this.cursor = 0;

            if (this.textWidth > 0)
            {
                // Maps an x position to a character in proportion to width. For length 10,
                // textWidth 200, state 50 and pos 130: 10*80/200 = 4. Positions left of the
                // segment clamp to 0.
                this.cursor = this.primaryText.length() * (pos - this.state) / this.textWidth;
                this.cursor = Math.max(0, this.cursor = Math.min(this.primaryText.length() - 1, this.cursor));
            }
        }

        @Override
        protected boolean isBreakable()
        {
            return false;
        }

        @Override
        protected void onReset()
        {
            // Flags are cleared and the original text is shown again; fromState true keeps
            // originalText and emojiCount as they are.
            this.flagBits = 0;
            setTextInternal(this.originalText.toString(), true);
        }

        @Override
        protected void setFlag(boolean enabled, int flag)
        {
            // Only a change in hidden state matters: hiding zeroes width and height, and showing
            // forces a full measurement again.
            boolean wasHidden = isHidden();
            super.setFlag(enabled, flag);
            boolean hidden = isHidden();

            if (wasHidden == hidden)
                return;

            if (hidden)
            {
                this.textWidth = 0;
                this.height = 0;
                return;
            }

            applyStyle(this.style, this.bgColor, this.leftOffset, this.offsetYf, this.bounds2, true, true);
        }

        @Override
        protected void onSelected()
        {
            // Records where the selection began, for updateRange.
            this.lastIndex = this.cursor;
        }

        protected void setText(String text)
        {
            setTextInternal(text, false);
        }

        /**
         * fromState true replaces only the displayed text and leaves originalText and the emoji
         * count unchanged.
         */
        protected void setTextInternal(String text, boolean fromState)
        {
            this.primaryText.setLength(0);
            this.primaryText.append(text);

            if (!fromState)
            {
                this.originalText.setLength(0);
                this.originalText.append(this.primaryText);
                this.emojiCount = EmojiUtils.countEmojis(this.originalText, 10, true);
            }

            layoutText();
            // This first width is replaced when applyStyle below forces a measurement with
            // measureText.
            this.textWidth = measureString(text);
            // The cursor goes to the last character; for an empty string it becomes -1.
            this.cursor = text.length() - 1;
            applyStyle(this.style, this.bgColor, this.leftOffset, this.offsetYf, this.bounds2, false, true);
        }

        /**
         * Carries the column count and wrapped flag over to a segment split from this one.
         */
        void copyFrom(TextSegment segment)
        {
            this.columnCount = segment.columnCount;
            setMarked(segment.wrapped);
        }

        /**
         * Returns null unless 0 < index < length, so both halves always keep at least one
         * character.
         */
        TextSegment splitAt(int index)
        {
            if (index >= this.primaryText.length())
                return null;

            if (index <= 0)
                return null;

            // Example: "hello world" split at 6 leaves "hello " here and puts "world" in the new
            // segment. A cursor of 8 becomes 2 there, and this cursor clamps to 5.
            int splitWidth = measureText(this.primaryText, 0, index);
            TextSegment newSegment = newSegment(this.style, this.bgColor);
            char[] chars = new char[this.primaryText.length() - index];
            this.primaryText.getChars(index, this.primaryText.length(), chars, 0);
            newSegment.primaryText.append(chars);
            this.primaryText.setLength(index);
            layoutText();
            newSegment.layoutText();
            // The tail width is the old total minus the measured head; reapplyStyle below measures
            // both halves again.
            newSegment.textWidth = this.textWidth - splitWidth;
            this.textWidth = splitWidth;
            newSegment.columnCount = this.columnCount;
            newSegment.cursor = this.cursor >= index ? this.cursor - index : 0;
            this.cursor = Math.max(0, this.cursor = Math.min(this.primaryText.length() - 1, this.cursor));
            int clampedCursor = this.cursor;

            // Right-to-left text keeps its halves in swapped order
            if (this.direction == 1)
            {
                // Text, width, cursor and bidi layout are swapped, so for direction 1 this segment
                // keeps the characters from index onward and the new one the characters before it.
                StringBuilder tempBuilder = this.primaryText;
                this.primaryText = newSegment.primaryText;
                newSegment.primaryText = tempBuilder;
                int tempWidth = this.textWidth;
                this.textWidth = newSegment.textWidth;
                newSegment.textWidth = tempWidth;
                this.cursor = newSegment.cursor;
                newSegment.cursor = clampedCursor;
                StaticLayout tempLayout = this.staticLayout;
                this.staticLayout = newSegment.staticLayout;
                newSegment.staticLayout = tempLayout;
            }

            // Runs after the swap, so the new segment gets the column count and wrapped flag
            // whatever the direction.
            newSegment.copyFrom(this);
            reapplyStyle();
            newSegment.reapplyStyle();
            return newSegment;
        }

        /**
         * The new segment takes this segment's style, background color, offsets, padding and bidi
         * flag.
         */
        TextSegment newSegment(StyledTextPaint style, int bgColor)
        {
            return new TextSegment(this.style, this.bgColor, this.leftOffset, this.offsetYf, this.bounds2, this.bidi);
        }

        /**
         * Hidden segments take no height. Otherwise the height is at least the text size in
         * pixels; for example, height 30, text size 36 and padding 4 and 6 give 46, or 36 with
         * excludePadding.
         */
        protected int measureHeight(boolean excludePadding)
        {
            if (isHidden())
                return 0;

            if (excludePadding)
                return Math.max(this.height, this.style != null ? this.style.getTextSizePx() : 0);

            return Math.max(this.height, this.style != null ? this.style.getTextSizePx() : 0) + this.bounds2.top + this.bounds2.bottom;
        }

        protected int getEmojiCount()
        {
            return this.emojiCount;
        }

        boolean hasSameStyle(TextSegment segment)
        {
            // Styles are compared by reference. Background color matters only when this segment is
            // wrapped, because only wrapped segments paint a background.
            return this.style == segment.style && this.textColor == segment.textColor && (this.bgColor == segment.bgColor || !this.wrapped) && this.leftOffset == segment.leftOffset && this.offsetYf == segment.offsetYf && this.bounds2.equals(segment.bounds2);
        }

        boolean canMerge(TextSegment segment)
        {
            // Both segments also need the same direction and column count, and when both are
            // non-empty their first characters must both be spaces or both non-spaces, which keeps
            // whitespace runs apart from word runs.
            boolean result = hasSameStyle(segment) && this.direction == segment.direction && this.columnCount == segment.columnCount;

            if (this.primaryText.length() > 0 && segment.primaryText.length() > 0)
                return result && ChatBubbleView.this.isSpaceCharacter(this.primaryText.charAt(0)) == ChatBubbleView.this.isSpaceCharacter(segment.primaryText.charAt(0));

            return result;
        }

        /**
         * True for non-empty text whose first character is not a space character according to
         * isSpaceCharacter.
         */
        boolean startsWithLetter()
        {
            return this.primaryText.length() > 0 && !ChatBubbleView.this.isSpaceCharacter(this.primaryText.charAt(0));
        }

        protected void setMarked(boolean marked)
        {
            this.wrapped = marked;
        }

        public final void setBidi(boolean enabled)
        {
            this.bidi = enabled;
        }

        /**
         * Sets new style values without forcing a measurement; it measures only if the style
         * reference or the padding changed.
         */
        protected boolean updateStyle(StyledTextPaint style, int bgColor, float leftOffset, float offsetYf, Rect bounds, boolean keepStyleFlags)
        {
            return applyStyle(style, bgColor, leftOffset, offsetYf, bounds, keepStyleFlags, false);
        }

        protected boolean applyStyle(StyledTextPaint newStyle, int newBgColor, float leftOffset, float offsetYf, Rect bounds, boolean keepStyleFlags, boolean forceUpdate)
        {
            StyledTextPaint oldStyle = this.style;
            boolean styleChanged = oldStyle != newStyle;

            // With keepStyleFlags, a new style whose flags differ is replaced by a copy with its
            // size and color and the old style flags.
            if (styleChanged && keepStyleFlags && oldStyle != null && newStyle != null && newStyle.getStyleFlags() != this.style.getStyleFlags())
            {
                newStyle = new StyledTextPaint(newStyle.getTextSize(), newStyle.getColor(), this.style.getStyleFlags());
            }

            this.style = newStyle;
            // A null style gives text color 0 and skips all measuring below.
            this.textColor = newStyle != null ? newStyle.getColor() : 0;
            this.bgColor = newBgColor;
            this.linePaint.setColor(newBgColor);
            Rect oldBounds = this.bounds2;
            this.leftOffset = leftOffset;
            this.offsetYf = offsetYf;

            // Null bounds keep the current padding.
            if (bounds == null)
                bounds = oldBounds;

            this.bounds2 = bounds;
            // Style changes are found by reference and padding changes by value.
            boolean changed = styleChanged || !bounds.equals(oldBounds);

            if ((changed || forceUpdate) && this.style != null)
            {
                layoutText();
                // Width is measured again from the whole displayed text.
                this.textWidth = measureText(this.primaryText, 0, this.primaryText.length());
                this.height = 0;
                this.ascentGap = 0;
                this.baseline = 0;

                if (this.primaryText.length() > 0)
                {
                    String str = this.primaryText.toString();
                    // Height comes from the tight bounds of the actual text, and is replaced by
                    // the layout height when a bidi or emoji layout exists.
                    this.style.getTextBounds(str, 0, str.length(), this.textBounds);
                    int bottom = this.textBounds.bottom;
                    int top = this.textBounds.top;
                    this.height = bottom - top;
                    this.ascentGap = Math.abs(top);
                    this.baseline = Math.abs(this.textBounds.bottom);

                    if (this.staticLayout != null)
                        this.height = this.staticLayout.getHeight();
                    else if (this.backLayout != null)
                        this.height = this.backLayout.getHeight();
                }

                // Measure with sample glyphs that reach the full ascent and descent
                this.style.getTextBounds("qPfgj,\"UO", 0, 9, this.textBounds);
                // Line metrics use fixed sample glyphs, so each line gets the same height whatever
                // its text; lineHeight is never less than the text size in pixels.
                this.lineHeight = Math.max(this.style.getTextSizePx(), this.textBounds.bottom - this.textBounds.top);
                this.ascentGap = Math.abs(this.textBounds.top);
                this.baseline = Math.abs(this.textBounds.bottom);

                if (this.bounds2.left <= 0 && this.bounds2.top <= 0 && this.bounds2.right <= 0)
                {
                    int paddingBottom = this.bounds2.bottom;
                }
            }

            // Tells callers whether layouts and measurements were rebuilt.
            return changed || forceUpdate;
        }

        protected void reapplyStyle()
        {
            // Forces a rebuild with the current style, colors and padding, keeping the style
            // flags.
            applyStyle(this.style, this.bgColor, this.leftOffset, this.offsetYf, this.bounds2, true, true);
        }

        @Override
        protected void appendText(StringBuilder sb)
        {
            // Writes the fields after the base fields in a fixed order; anything reading this
            // string must use the same order. The two offsets are truncated to ints.
            super.appendText(sb);
            StringUtils.appendString(sb, this.primaryText.toString());
            StringUtils.appendString(sb, this.originalText.toString());
            StringUtils.appendInt(sb, this.textColor);
            StringUtils.appendInt(sb, this.bgColor);
            StringUtils.appendBoolean(sb, this.wrapped);
            StringUtils.appendInt(sb, this.cursor);
            StringUtils.appendInt(sb, this.textWidth);
            StringUtils.appendInt(sb, this.height);
            StringUtils.appendInt(sb, this.lineHeight);
            StringUtils.appendInt(sb, this.lineStart);
            StringUtils.appendInt(sb, this.bottomGap);
            StringUtils.appendInt(sb, this.ascentGap);
            StringUtils.appendInt(sb, this.descentGap);
            StringUtils.appendInt(sb, this.baseline);
            StringUtils.appendInt(sb, this.charIndex);
            StringUtils.appendInt(sb, this.charCount);
            StringUtils.appendBoolean(sb, this.bidi);
            StringUtils.appendInt(sb, this.direction);
            StringUtils.appendInt(sb, this.columnCount);
            StringUtils.appendBoolean(sb, this.editable);
            StringUtils.appendInt(sb, (int)this.leftOffset);
            StringUtils.appendInt(sb, (int)this.offsetYf);
            StringUtils.appendInt(sb, this.bounds2.left);
            StringUtils.appendInt(sb, this.bounds2.top);
            StringUtils.appendInt(sb, this.bounds2.right);
            StringUtils.appendInt(sb, this.bounds2.bottom);
            StringUtils.appendInt(sb, this.emojiCount);
        }

        @Override
        protected ItemListLayout.Item split(int splitPass, int targetWidth, ItemListLayout.Item.SplitFlags splitFlags)
        {
            // A target width or text width that is not positive gives no split.
            if (targetWidth > 0 && this.textWidth > 0)
            {
                // First guess in proportion to width: length 20, width 400 and target 150 give
                // index 7.
                int i = this.primaryText.length() * targetWidth / this.textWidth;

                if (i > this.primaryText.length())
                    i = this.primaryText.length();

                int breachIdx = -1;

                if (this.direction == 1)
                {
                    // Right-to-left: the start of the tail moves right until the tail, measured
                    // from i to the end, fits within the target width.
                    for (i = this.primaryText.length() - i; i >= 0 && i < this.primaryText.length(); i++)
                    {
                        if (measureText(this.primaryText, i, this.primaryText.length() - i) <= targetWidth)
                            break;
                    }

                    // Do not split inside a sequence reported by EmojiUtils
                    int k = Math.max(0, i - 20);
                    int breachEnd = -1;

                    // Each positive findEmoji result from k is taken as the end of a sequence
                    // starting at k, so the scan jumps past it and keeps the last sequence that
                    // starts at or before i.
                    for (; k <= i; k++)
                    {
                        int pos = EmojiUtils.findEmoji(this.primaryText, k);

                        if (pos > 0)
                        {
                            breachIdx = k;
                            k = pos - 1;
                            breachEnd = pos;
                        }
                    }

                    if (breachIdx >= 0 && breachIdx <= i && breachEnd >= i)
                    {
                        // A sequence reaching i moves the split to its end, so it stays whole.
                        i = breachEnd;
                    }

                    // Right-to-left split allows the cursor move when the cursor lies before the
                    // split index.
                    splitFlags.allowed = this.cursor < i && this.direction == 1;
                }
                else
                {
                    // Left-to-right: the index drops until the prefix 0 to i fits within the
                    // target width.
                    for (; i > 0 && i <= this.primaryText.length() && measureText(this.primaryText, 0, i) > targetWidth; i--)
                    {
                    }

                    // Do not split inside a sequence reported by EmojiUtils
                    int k = Math.max(0, i - 20);
                    int breachEnd = -1;

                    for (; k <= i; k++)
                    {
                        int pos = EmojiUtils.findEmoji(this.primaryText, k);

                        if (pos > 0)
                        {
                            breachIdx = k;
                            k = pos - 1;
                            breachEnd = pos;
                        }
                    }

                    if (breachIdx >= 0 && breachIdx <= i && breachEnd > i)
                    {
                        // A sequence crossing i moves the split to its start. For example, a
                        // sequence from 5 to 7 with i = 6 splits at 5.
                        i = breachIdx;
                    }

                    // Left-to-right split allows the cursor move when the cursor falls in the new
                    // tail segment.
                    splitFlags.allowed = this.cursor >= i && this.direction == 0;
                }

                // Returns null when the index ended at either end of the text.
                return splitAt(i);
            }

            return null;
        }

        @Override
        protected void onDeselected()
        {
            // Drops the selection anchor, so updateRange treats this segment as passed through.
            this.lastIndex = -1;
        }

        @Override
        protected void draw2(Canvas canvas)
        {
            // Draws only when no owner is active or this layout's type matches the active owner.
            if ((activeOwner == 0 || activeOwner == ChatBubbleView.this.getLayoutType()) && !isHidden())
            {
                // The visible region is checked only when it has positive width and height.
                if (ChatBubbleView.this.bounds.right - ChatBubbleView.this.bounds.left > 0 && ChatBubbleView.this.bounds.bottom - ChatBubbleView.this.bounds.top > 0)
                {
                    Rect clip = ChatBubbleView.this.bounds;
                    int left = this.state;

                    if (!clip.intersects(left, this.offset, getAdvance() + left, this.offset + getLength()))
                        return;
                }

                int oldColor = 0;

                if (this.wrapped)
                {
                    // Background box spanning the segment's width and length, from the line top
                    // given by lineStart minus the ascent.
                    this.boundsF.set(this.state, this.offset + this.lineStart - this.style.getAscentPx(), this.state + getAdvance(), this.offset + this.lineStart - this.style.getAscentPx() + getLength());
                    int paintColor;

                    if (ChatBubbleView.this.highlighted)
                    {
                        paintColor = this.linePaint.getColor();
                        // For example, color 0xFF336699 with alpha 128 becomes 0x80336699; the old
                        // color is restored after drawing.
                        this.linePaint.setColor(paintColor & 0xffffff | ChatBubbleView.this.alpha << 24);
                    }
                    else
                    {
                        paintColor = 0;
                    }

                    // leftOffset and offsetYf act as the x and y corner radii of the rounded
                    // background.
                    canvas.drawRoundRect(this.boundsF, this.leftOffset, this.offsetYf, this.linePaint);

                    if (ChatBubbleView.this.highlighted)
                        this.linePaint.setColor(paintColor);
                }

                // An override layout, when present, is the only text drawn.
                StaticLayout layout = this.overrideLayout;

                if (layout != null)
                {
                    int textX = this.state + this.bounds2.left;
                    int top = this.offset + this.lineStart - this.style.getAscentPx();
                    getLength();
                    int textY = top + 0 / 2 + this.bounds2.top;

                    // Centers vertically when span exceeds charCount; for example, span 40 and
                    // charCount 30 move the text down 5 pixels.
                    if (this.span > this.charCount)
                        textY = (int)(textY + (this.span - this.charCount) / 2.0);

                    // StaticLayout draws at the origin, so the canvas is moved to the text
                    // position and moved back after drawing.
                    canvas.translate(textX, textY);

                    if (ChatBubbleView.this.highlighted)
                    {
                        oldColor = this.overrideLayout.getPaint().getColor();
                        this.overrideLayout.getPaint().setColor(0xffffff & oldColor | ChatBubbleView.this.alpha << 24);
                    }

                    this.overrideLayout.draw(canvas);

                    if (ChatBubbleView.this.highlighted)
                        this.overrideLayout.getPaint().setColor(oldColor);

                    canvas.translate(-textX, -textY);
                    return;
                }

                if (this.staticLayout != null)
                {
                    // With the override flag set, this layout draws only while pendingText is
                    // present.
                    if (this.pendingText != null || !this.hasLayoutOverride)
                    {
                        int textX = this.state + this.bounds2.left;
                        int top = this.offset + this.lineStart - this.style.getAscentPx();
                        getLength();
                        int textY = top + 0 / 2 + this.bounds2.top;

                        if (this.span > this.charCount)
                            textY = (int)(textY + (this.span - this.charCount) / 2.0);

                        canvas.translate(textX, textY);

                        if (ChatBubbleView.this.highlighted)
                        {
                            oldColor = this.staticLayout.getPaint().getColor();
                            this.staticLayout.getPaint().setColor(0xffffff & oldColor | ChatBubbleView.this.alpha << 24);
                        }

                        this.staticLayout.draw(canvas);

                        if (ChatBubbleView.this.highlighted)
                            this.staticLayout.getPaint().setColor(oldColor);

                        canvas.translate(-textX, -textY);
                    }
                }
                else if (this.backLayout != null)
                {
                    if (this.pendingText != null || !this.hasLayoutOverride)
                    {
                        int textX = this.state + this.bounds2.left;
                        int top = this.offset + this.lineStart - this.style.getAscentPx();
                        getLength();
                        int textY = top + 0 / 2 + this.bounds2.top;

                        if (this.span > this.charCount)
                            textY = (int)(textY + (this.span - this.charCount) / 2.0);

                        canvas.translate(textX, textY);

                        if (ChatBubbleView.this.highlighted)
                        {
                            oldColor = this.backLayout.getPaint().getColor();
                            this.backLayout.getPaint().setColor(0xffffff & oldColor | ChatBubbleView.this.alpha << 24);
                        }

                        this.backLayout.draw(canvas);

                        if (ChatBubbleView.this.highlighted)
                            this.backLayout.getPaint().setColor(oldColor);

                        canvas.translate(-textX, -textY);
                    }
                }
                else
                {
                    StringBuilder pending = this.pendingText;

                    if ((pending != null || !this.hasLayoutOverride) && layout == null)
                    {
                        // Plain text draws pendingText only when the override flag is set and
                        // pendingText exists, and primaryText otherwise.
                        StringBuilder textBuilder = pending == null || !this.hasLayoutOverride ? this.primaryText : pending;
                        float textX = this.state + this.bounds2.left;
                        float top = this.offset + this.bounds2.top - this.style.descent() * 0.0F;
                        getLength();
                        float baselineY = (float)(top + 0 / 2 + (this.style.getTextSizePx() - this.style.descent() + this.baseline / 2.0)) + (this.lineStart - this.style.getAscentPx());
                        float textY = this.span > this.charCount ? (float)(baselineY + (this.span - this.charCount) / 2.0) : baselineY;

                        if (ChatBubbleView.this.highlighted)
                        {
                            oldColor = this.style.getColor();
                            this.style.setColor(0xffffff & oldColor | ChatBubbleView.this.alpha << 24);
                        }

                        canvas.drawText(textBuilder, 0, textBuilder.length(), textX, textY, this.style);

                        if (ChatBubbleView.this.highlighted)
                            this.style.setColor(oldColor);
                    }
                }
            }
        }

        @Override
        protected void drawAt(Canvas canvas, int yPos)
        {
        }

        @Override
        protected void drawHighlighted(Canvas canvas, int dir, boolean selectStart, boolean isCurrent)
        {
            // The selected range must be computed before the overlay is measured.
            updateRange(dir);

            if (this.direction == 0)
            {
                // Left-to-right overlay: starts after the width of the text before selStart and
                // spans the width of the selected characters.
                ChatBubbleView.this.drawOverlay(canvas, this.state + measureText(this.primaryText, 0, this.selStart), this.offset, measureText(this.primaryText, this.selStart, this.endIndex - this.selStart), this.span);
                return;
            }

            // Right-to-left overlay: the same range measured from the end of the text.
            ChatBubbleView.this.drawOverlay(canvas, this.state + measureText(this.primaryText, this.primaryText.length() - this.selStart, this.selStart), this.offset, measureText(this.primaryText, this.primaryText.length() - this.selStart - (this.endIndex - this.selStart), this.endIndex - this.selStart), this.span);
        }

        @Override
        protected void onLayout(ItemListLayout.LayoutContext context)
        {
            // The context must be a LineMetricsTracker. Its line metrics are copied here because
            // draw2 uses lineStart and charCount to place the text.
            LineMetricsTracker tracker = (LineMetricsTracker)context;
            this.lineStart = tracker.segment.lineStart;
            this.bottomGap = tracker.segment.bottomGap;
            this.descentGap = tracker.segment.descentGap;
            this.charIndex = tracker.segment.charIndex;
            this.charCount = tracker.segment.charCount;
        }

        @Override
        protected String getText(int sel)
        {
            // The range is computed again on each call, so the result follows the current cursor
            // and anchor.
            updateRange(sel);

            if (this.direction == 0)
                return this.primaryText.toString().substring(this.selStart, this.endIndex);

            // Right-to-left indices are mirrored from the end; for length 10 and range 2 to 5, the
            // characters 5 to 8 are returned.
            return this.primaryText.toString().substring(this.primaryText.length() - this.endIndex, this.primaryText.length() - this.selStart);
        }
    }
}
