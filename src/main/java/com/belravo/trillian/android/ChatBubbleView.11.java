/*
 * Lays out chat text as ListItem entries, each holding a line of styled text with its cursor,
 * metrics and offsets, restored field by field from a serialized stream in collectSpans. Text
 * width is measured either by the paint's own range measurement or, when bidi or emoji support is
 * on, through Layout.getDesiredWidth, with EmojiCompat run first for editable items. A
 * LineMetricsTracker context keeps running maxima of ascent, text size and extra spacing for the
 * items placed on a line, reset by beginItem. The outer class holds animation, highlight and
 * listener state, static paints shared by every view, and a ByteAccumulator around a growable byte
 * buffer.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import androidx.emoji2.text.EmojiCompat;
import java.util.Vector;

public class ChatBubbleView extends ItemListLayout
{
    public static class ByteChunk
    {
        public int length;
        public byte[] data;
    }

    /**
     * One text run in the list; every field it needs is filled by collectSpans or by initItem, and
     * cursor counts characters into primaryText.
     */
    protected class ListItem extends ItemListLayout.Item
    {
        protected StringBuilder primaryText = new StringBuilder(0x07);
        protected StringBuilder originalText = new StringBuilder(0x07);
        protected boolean wrapped = false;
        protected int ascent;
        protected int lineHeight;
        private int lineStart;
        private int bottomGap;
        private int descentGap;
        private int ascentGap;
        private int baseline;
        private int charCount;
        private int charIndex;
        protected int cursor;
        protected int paddingStart;
        protected int height;
        protected int bgColor;
        protected StyledTextPaint style;
        private StaticLayout staticLayout;
        private boolean editable = false;
        private int lastIndex = -1;
        private int direction = 0;
        private int columnCount = 0;
        private StaticLayout backLayout = null;
        private boolean bidi = false;
        protected float leftOffset;
        protected float offsetYf;
        protected Rect bounds2 = new Rect();
        protected int cachedWidth = 0;

        // x position of the caret: item start plus the text before the cursor and half of the next character
        @Override
        protected int getExtraSpace()
        {
            // For a nonzero direction the cursor counts from the end of the text, so for "abcd"
            // with cursor 1 the caret sits at left plus the width of "d" plus half of "d"; with
            // direction 0 and cursor 1 it is the width of "a" plus half of "b".
            if(direction == 0)
            {
                return left + measureText(primaryText, 0, cursor) +
                    (cursor < primaryText.length() ? measureText(primaryText, cursor, 1) / 2 : 0);
            } else
            {
                return left + measureText(primaryText, primaryText.length() - cursor, cursor) +
                    (cursor > 0 ? measureText(primaryText, primaryText.length() - cursor, 1) / 2 : 0);
            }
        }

        @Override
        protected int getLength()
        {
            return measureHeight(false);
        }

        @Override
        protected int getAdvance()
        {
            // Any set flag gives the item no advance; otherwise the advance is the start padding
            // plus the left and right insets stored in bounds2.
            if(hasAnyFlag())
            {
                return 0;
            }

            return paddingStart + bounds2.left + bounds2.right;
        }

        /**
         * The third parameter is a character count, not an end index: callers pass cursor or 1,
         * and the ranges below use start + end; a null or empty text or a count of zero or less
         * gives 0.
         */
        protected final int measureText(CharSequence text, int start, int end)
        {
            if(text == null || text.length() <= 0 || end <= 0)
            {
                return 0;
            }

            // optimize for the common case.
            if(text == primaryText && start == 0 && end == primaryText.length())
            {
                // The cached layout width is used only for the whole primaryText, staticLayout
                // first; when both layouts are null measuring falls through to the paths below.
                if(staticLayout != null)
                    return staticLayout.getWidth();
                else if(backLayout != null)
                    return backLayout.getWidth();
            }

            // Bidi or emoji text goes through Layout.getDesiredWidth, rounded up with ceil;
            // editable items first copy the range into a SpannableStringBuilder so EmojiCompat can
            // add its replacement spans before measuring.
            if(bidi || TrillianApplication.isEmojiEnabled())
            {
                if(editable)
                {
                    SpannableStringBuilder textSpan = new SpannableStringBuilder(text, start, start + end);
                    CharSequence textSpan1 = EmojiCompat.get().process(textSpan);
                    return (int) Math.ceil(Layout.getDesiredWidth(textSpan1, 0, textSpan1.length(), style));
                } else
                {
                    return (int) Math.ceil(Layout.getDesiredWidth(text, start, start + end, style));
                }
            } else
            {
                // The plain path hands start and count straight to the paint's own measurement.
                return style.measureTextRange(text.toString(), start, end);
            }
        }

        @Override
        protected void collectSpans(final String names, final int[] sizes, final int version)
        {
            // Fields are read in a fixed order after the superclass's own reads, so this order
            // must match whatever wrote the stream; adding or moving a read shifts every later
            // value.
            super.collectSpans(names, sizes, version);
            // Clearing first keeps a reload from appending to text left over from an earlier read.
            primaryText.setLength(0);
            originalText.setLength(0);
            primaryText.append(StringUtils.readString(names, sizes));
            originalText.append(StringUtils.readString(names, sizes));
            ascent = StringUtils.readInt(names, sizes);
            lineHeight = StringUtils.readInt(names, sizes);
            wrapped = StringUtils.readBoolean(names, sizes);
            cursor = StringUtils.readInt(names, sizes);
            paddingStart = StringUtils.readInt(names, sizes);
            height = StringUtils.readInt(names, sizes);
            bgColor = StringUtils.readInt(names, sizes);
            lineStart = StringUtils.readInt(names, sizes);
            bottomGap = StringUtils.readInt(names, sizes);
            // Streams older than version 21 lack these five ints, so those fields keep their
            // previous values.
            if(version >= 21)
            {
                ascentGap = StringUtils.readInt(names, sizes);
                descentGap = StringUtils.readInt(names, sizes);
                charIndex = StringUtils.readInt(names, sizes);
                baseline = StringUtils.readInt(names, sizes);
                charCount = StringUtils.readInt(names, sizes);
            }
            bidi = StringUtils.readBoolean(names, sizes);
            direction = StringUtils.readInt(names, sizes);
            columnCount = StringUtils.readInt(names, sizes);
            editable = StringUtils.readBoolean(names, sizes);
            // Both offsets are stored as ints and widened to float here.
            leftOffset = StringUtils.readInt(names, sizes);
            offsetYf = StringUtils.readInt(names, sizes);
            bounds2.left = StringUtils.readInt(names, sizes);
            bounds2.top = StringUtils.readInt(names, sizes);
            bounds2.right = StringUtils.readInt(names, sizes);
            bounds2.bottom = StringUtils.readInt(names, sizes);
            cachedWidth = StringUtils.readInt(names, sizes);
        }

        protected final int measureString(final String star)
        {
            // A missing style or a null or empty string measures as 0; otherwise the same choice
            // as measureText is made for the whole string.
            if(style == null)
            {
                return 0;
            }

            if(star != null && star.length() > 0)
            {
                if(!bidi && !TrillianApplication.isEmojiEnabled())
                {
                    return style.measureTextWidth(star);
                }
                if(editable)
                {
                    SpannableStringBuilder textSpan = new SpannableStringBuilder(star);
                    CharSequence textSpan1 = EmojiCompat.get().process(textSpan);
                    return (int) Math.ceil(Layout.getDesiredWidth(textSpan1, 0, textSpan1.length(), style));
                }
                return (int) Math.ceil(Layout.getDesiredWidth(star, style));
            }
            return 0;
        }

        @Override
        protected final boolean isBreakable()
        {
            // Breakability follows the outer view's cancelled flag, so all items change together.
            return ChatBubbleView.this.cancelled;
        }

        protected ListItem(StyledTextPaint style, int index, float x, float y, Rect bounds, boolean active)
        {
            // The active state is set before initItem runs, and initItem is given false as its
            // last argument.
            setActive(active);
            initItem(style, index, x, y, bounds, false);
        }
    }

    private int minWidth;
    public final int maxWidth;
    private boolean cancelled;
    private long lastTouchTime;

    Vector segments;
    String labels[];

    int column;
    int columnIndex;

    private boolean bidi;

    private MediaItemListener listener;
    private String baseUrl;

    // collects the largest line metrics of the items placed on one line
    private class LineMetricsTracker extends ItemListLayout.LayoutContext
    {
        /**
         * Built with a null style and used only as scratch storage for the line maxima; it is
         * never placed itself.
         */
        private ListItem segment = new ListItem(null, 0, 0, 0, null, false); // transient object allocated once.
        private int spacing = 0;

        @Override
        protected void placeItem(ItemListLayout.Item item)
        {
            if(item instanceof ListItem)
            {
                ListItem listItem = (ListItem)item;
                // Items without a style are skipped and leave the maxima unchanged.
                if(listItem.style == null)
                    return;
                // Each value below is a running maximum over the line's items; charCount takes
                // each item's getLength result, which comes from measureHeight(false).
                segment.lineStart = Math.max(segment.lineStart, listItem.style.getAscentPx());
                segment.bottomGap = Math.max(segment.bottomGap, listItem.style.getTextSizePx());
                segment.descentGap = Math.max(segment.descentGap, listItem.ascentGap);
                segment.baseline = Math.max(segment.baseline, listItem.charIndex);
                segment.charCount = Math.max(segment.charCount, listItem.getLength());
                // Spacing is the largest extra leading, font spacing minus text size, truncated to
                // int, and never drops below the floor beginItem sets; for example a 3dp floor of
                // 6px with an item leading of 4.5 keeps 6.
                spacing = (int)Math.max(spacing, listItem.style.getFontSpacing() - listItem.style.getTextSizePx());
            }
        }

        @Override
        protected int getSpacing()
        {
            return spacing;
        }

        @Override
        protected void beginItem()
        {
            segment.lineStart = 0;
            segment.bottomGap = 0;
            segment.descentGap = 0;
            segment.baseline = 0;
            segment.charCount = 0;
            // Every line starts from a 3dp spacing floor, converted to pixels for the current
            // screen.
            spacing = (int)ScreenUtils.getInstance().dpToPx(3.0f);
        }
    }

    private LineMetricsTracker animState;

    private int alpha;
    StyledTextPaint currentAnimation;
    private boolean animating2;
    private boolean animating3;
    private long endTime;
    private long startTime;
    private int direction;

    private boolean active;

    private int caretPosition;

    /**
     * Static, so one value is shared by every ChatBubbleView.
     */
    private static float cellWidth;
    private float[] charWidths;

    private static Rect bounds2;
    private static PorterDuffXfermode srcInXfermode;
    private static PorterDuffXfermode clearMode;
    /**
     * These paints are static and shared by all instances, so a change to one affects every view
     * that draws with it.
     */
    private static Paint fillPaint = new Paint();
    private static Paint strokePaint = new Paint();
    private int alpha2;
    /**
     * Resolved once when the class loads, which requires the application instance to exist by
     * then.
     */
    private static int highlightColor = TrillianApplication.getInstance().getResources().getColor(ColorIds.highlight);
    /**
     * A 5 by 5 ARGB_4444 bitmap created once for the whole class.
     */
    private static Bitmap blankBitmap5 = StringUtils.createBitmap(5, 5, Bitmap.Config.ARGB_4444);
    private boolean highlighted;
    private SizeListener sizeListener;

    public interface SizeListener
    {
        void onSizeRequested(int width, int height);

        void onSizeChanged(int width, int height);
    }

    /**
     * Wraps a ByteArrayBuilder that starts with room for 100 bytes and grows as bytes are
     * appended.
     */
    private final class ByteAccumulator
    {
        private ByteArrayBuilder buffer = new ByteArrayBuilder(100);

        public final void appendAll(ByteAccumulator other)
        {
            // Only the other builder's reported length is copied, so just its filled bytes are
            // appended.
            buffer.append(other.buffer.getBytes(), 0, other.buffer.length());
        }

        public final void append(byte[] bytes)
        {
            // A null array throws here, since its length is read.
            buffer.append(bytes, 0, bytes.length);
        }

        public final byte[] getBytes()
        {
            return buffer.getBytes();
        }

        public final int size()
        {
            return buffer.length();
        }
    }
}
