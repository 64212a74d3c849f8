/*
 * Lays out and styles one chat message as a list of flow items (text, link, mention, emoji and
 * newline segments) held in the inherited item list, while static fields hold paints, bitmaps,
 * matrices, animations and media-player references shared by every instance. Per-item spinner
 * animations are cached by id in a shared table; fetching a running one asks for an update, which
 * scheduleUpdate runs at once on the UI thread or posts to ActivityQueue. applyUpdate can refresh
 * the list and then reports the changed item's index to the SizeListener. The styling, highlight
 * and tint setters change item styles, flags or state, and refresh, relayout or recompute only
 * when a value actually changed.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Vector;

public class ChatBubbleView extends ItemListLayout {

    /**
     * Callbacks about playback of a MediaItem; each view can keep one in mediaListener.
     */
    public interface MediaItemListener {
        void onPlaybackStarted(MediaItem item);

        void onPlaybackStopped(MediaItem item);

        void onPlaybackStatus(MediaItem item, String status);
    }

    /**
     * Per-id animation record that getAnimationState creates and stores in animationStates; its
     * spinner animation is built with a reference back to this record.
     */
    class AnimationState {
        Matrix baseMatrix;
        Matrix drawMatrix;
        Matrix extraMatrix;
        ChatBubbleView.MatrixSpinnerAnimation animation;
        Transformation transformation;

        AnimationState() {
            baseMatrix = new Matrix();
            drawMatrix = new Matrix();
            extraMatrix = new Matrix();
            animation = null;
            transformation = new Transformation();
        }
    }

    /**
     * Display state booleans, all false until set; each view owns one instance in flags2.
     */
    class DisplayFlags {
        boolean hasCaption = false;
        boolean hasThumb = false;
        boolean isBubble = false;
        boolean hasFailed = false;
        boolean isExpanded = false;
        boolean isComplete = false;
        boolean isCancelled = false;
        boolean isError = false;
        boolean isHidden = false;
        boolean isFinished = false;
    }

    // Endless full-turn rotation around the centre of the avatar bitmap; the current matrix is published to spinMatrix.
    public static class SpinAnimation extends RotateAnimation {
        /**
         * Pivots at the avatar bitmap's centre using integer halves, so a 49x49 bitmap turns
         * around (24, 24). initialize gets the bitmap size as both object and parent size, so the
         * pivot is resolved before the first frame. A linear interpolator, 2000 ms per turn and a
         * repeat count of -1 (infinite) give a steady endless spin.
         */
        public SpinAnimation() {
            super(0.0F, 360.0F, ChatBubbleView.avatarBitmap.getWidth() / 2, ChatBubbleView.avatarBitmap.getHeight() / 2);
            initialize(ChatBubbleView.avatarBitmap.getWidth(), ChatBubbleView.avatarBitmap.getHeight(),
                    ChatBubbleView.avatarBitmap.getWidth(), ChatBubbleView.avatarBitmap.getHeight());
            setInterpolator(new LinearInterpolator());
            setDuration(2000L);
            setRepeatCount(-1);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            // Publishes the transformation's matrix through the shared static, so code that reads
            // spinMatrix sees the most recent rotation frame.
            ChatBubbleView.spinMatrix = transformation.getMatrix();
        }
    }

    /**
     * Notified by applyUpdate: onSizeChanged only when a list refresh was requested,
     * onHeightChanged on every update. The index comes from the item list's indexOf and the reason
     * is the caller's int code.
     */
    public interface SizeListener {
        void onSizeChanged(int index, int reason);

        void onHeightChanged(int index, int reason);
    }

    private static MediaPlayer mediaPlayer2;
    private static CacheHolder.ColorScheme audioSource;
    private static TextureView videoView;
    private static ChatBubbleView activeList;
    private static Bitmap cacheBitmap;
    private static Canvas cacheCanvas;
    private static Paint fillPaint = new Paint();
    private static Paint strokePaint = new Paint();
    /**
     * Paint flag 7 combines anti-alias (1), bitmap filtering (2) and dither (4).
     */
    private static Paint innerPaint = new Paint(7);
    private static Paint iconPaint = new Paint(7);
    /**
     * These static resource lookups run when the class is first loaded, so the application context
     * must already exist by then.
     */
    private static int accentColor = TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorText);
    private static int highlightColor = TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorHighlight);
    private static int defaultColor = accentColor;
    /**
     * Half of the smaller display side, e.g. 1080x1920 gives 540; handleSize is then 70% of that,
     * truncated to 378.
     */
    private static int halfScreenSize = (int)(Math.min(StringUtils.getDisplayWidth(), StringUtils.getDisplayHeight()) * 0.5);
    private static int handleSize = (int)(halfScreenSize * 0.7);

    /**
     * Each drawable is cast to BitmapDrawable, so these resources must be bitmaps or class loading
     * fails with a ClassCastException.
     */
    private static Bitmap avatarBitmap = ((BitmapDrawable) TrillianApplication.getAppContext().getResources().getDrawable(ResourceIds.avatarImage)).getBitmap();
    private static Bitmap altBitmap = ((BitmapDrawable) TrillianApplication.getAppContext().getResources().getDrawable(ResourceIds.altImage)).getBitmap();
    private static Bitmap placeholderBitmap = ((BitmapDrawable) TrillianApplication.getAppContext().getResources().getDrawable(ResourceIds.placeholderImage)).getBitmap();
    /**
     * Scratch bitmaps: 10x10 at full ARGB_8888 depth and 5x5 at ARGB_4444.
     */
    private static Bitmap blankBitmap10 = StringUtils.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    private static Bitmap blankBitmap5 = StringUtils.createBitmap(5, 5, Bitmap.Config.ARGB_4444);

    /**
     * Left, top, right and bottom insets, each read as a pixel size from dimension resources.
     */
    private static Rect paddingRect = new Rect(
        TrillianApplication.getAppContext().getResources().getDimensionPixelSize(DimenIds.paddingLeft),
        TrillianApplication.getAppContext().getResources().getDimensionPixelSize(DimenIds.paddingTop),
        TrillianApplication.getAppContext().getResources().getDimensionPixelSize(DimenIds.paddingRight),
        TrillianApplication.getAppContext().getResources().getDimensionPixelSize(DimenIds.paddingBottom));

    // Mirror of paddingRect with left and right swapped.
    private static Rect bounds2 = new Rect(paddingRect.right, paddingRect.top, paddingRect.left, paddingRect.bottom);
    /**
     * Insets given in dp (20, 10, 13, 10) and converted to pixels, with the fractions truncated by
     * the int cast.
     */
    private static Rect bounds3 = new Rect((int)ThemeResources2.getInstance().dpToPx(20.0f), (int)ThemeResources2.getInstance().dpToPx(10.0f), (int)ThemeResources2.getInstance().dpToPx(13.0f), (int)ThemeResources2.getInstance().dpToPx(10.0f));
    private static Rect clipBounds = new Rect((int)ThemeResources2.getInstance().dpToPx(10.0f), (int)ThemeResources2.getInstance().dpToPx(10.0f), (int)ThemeResources2.getInstance().dpToPx(23.0f), (int)ThemeResources2.getInstance().dpToPx(10.0f));

    /**
     * Each StyledTextPaint is built from a text size, a colour and a string resource, in that
     * order.
     */
    private static StyledTextPaint firstPaint = new StyledTextPaint(TrillianApplication.getAppContext().getResources().getDimension(DimenIds.textSizeSmall), TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorHighlight), TrillianApplication.getAppContext().getResources().getString(ResourceIds4.stringHeader));
    private static StyledTextPaint previewSecond = new StyledTextPaint(TrillianApplication.getAppContext().getResources().getDimension(DimenIds.textSizeSmall), TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorSecondary), TrillianApplication.getAppContext().getResources().getString(ResourceIds4.stringFooter));
    private static StyledTextPaint bodyStyle = new StyledTextPaint(TrillianApplication.getAppContext().getResources().getDimension(DimenIds.textSizeLarge), TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorText), TrillianApplication.getAppContext().getResources().getString(ResourceIds4.stringLabel));
    private static StyledTextPaint activeMedia = new StyledTextPaint(TrillianApplication.getAppContext().getResources().getDimension(DimenIds.textSizeLarge), TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorMuted), TrillianApplication.getAppContext().getResources().getString(ResourceIds4.stringHint));

    /**
     * Although these ints have size-like names, each holds a colour value read from resources.
     */
    private static int itemCount = TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorSurface);
    private static int cachedWidth = TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorSurfaceAlt);
    private static int cachedHeight = TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorOutline);
    private static int fitRowsToWidth = TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorOutlineAlt);
    private static int fitRows = TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorBackdrop);
    private static int gap = TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorBackdropAlt);
    private static int lastIndex = TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorTint);
    private static int disabledColor = TrillianApplication.getAppContext().getResources().getColor(ColorIds.colorTintAlt);

    /**
     * Text size of 10sp, colour 0 and the style string "normal".
     */
    private static StyledTextPaint defaultStyle = new StyledTextPaint(ThemeResources2.getInstance().spToPx(10.0f), 0, "normal");
    private static Paint antialiasPaint = new Paint(7);
    private static PorterDuffXfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
    private static PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private static PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    /**
     * Emptied by clearAnimations on the ActivityQueue.
     */
    private static Vector pendingAnimations = new Vector();
    private static Matrix baseMatrix = new Matrix();
    private static Matrix drawMatrix = new Matrix();
    /**
     * Shared default spinner animation; clearAnimations cancels and resets it together with
     * spinAnimation.
     */
    private static MatrixSpinnerAnimation openAnimation = new MatrixSpinnerAnimation();
    private static Transformation transformation = new Transformation();

    /**
     * Replaced on every SpinAnimation frame by applyTransformation.
     */
    private static Matrix spinMatrix = new Matrix();

    private static Matrix spinMatrix2 = new Matrix();

    /**
     * Static fields initialise in source order, and the SpinAnimation constructor reads
     * avatarBitmap, so this declaration must stay below avatarBitmap.
     */
    private static SpinAnimation spinAnimation = new SpinAnimation();
    private static Transformation closeTransformation = new Transformation();

    /**
     * Maps each item id, boxed as an Integer key, to its AnimationState.
     */
    private static Hashtable animationStates = new Hashtable();

    private static Rect clipRect = new Rect();
    private static Rect boundsRect = new Rect();
    private static int cachedTop = TrillianApplication.getAppContext().getResources().getDimensionPixelOffset(DimenIds.topOffset);
    /**
     * Set by requestRedraw and cleared when getAnimationState is asked for a new animation while
     * that animation is still running.
     */
    private static boolean animating = false;
    private static Path bubbleTailPath = new Path();
    private static CornerPathEffect cornerEffect = null;
    private static float cornerRadius = 0;
    /**
     * isMediaPlaying checks this reference together with mediaPlayer2 and audioSource.
     */
    private static MediaPlayer mediaPlayer = null;
    private static MediaItem activeState = null;
    private static boolean hasFocus = false;
    /**
     * Shared by all instances through setLayerIndex and getLayerIndex.
     */
    private static int activeOwner = 0;
    /**
     * Inset of 5sp, truncated to whole pixels.
     */
    private static int textInset = (int)ThemeResources2.getInstance().spToPx(5.0f);
    private static float cellWidth = ThemeResources2.getInstance().dpToPx(8.0f);
    private static float cellHeight = ThemeResources2.getInstance().dpToPx(8.0f);

    private static Rect cachedBounds = new Rect();
    private static Rect labelPadding = new Rect((int)ThemeResources2.getInstance().dpToPx(7.0f), (int)ThemeResources2.getInstance().dpToPx(5.0f), (int)ThemeResources2.getInstance().dpToPx(7.0f), (int)ThemeResources2.getInstance().dpToPx(5.0f));
    private static Drawable background = ThemeResources2.getInstance().getDrawable(ResourceIds.backgroundImage);

    private SizeListener sizeListener;
    private MediaItemListener mediaListener;
    private StyledTextPaint baseStyle;
    private WeakReference viewRef;
    private int contentWidth;
    private String messageText;
    StyledTextPaint currentStyle;
    /**
     * Always 0 when set by the constructor shown here.
     */
    public final int maxWidth;
    private LineMetricsTracker animState;
    private Vector segments;
    private boolean cancelled;
    private boolean dirty;
    private boolean animating2;
    private boolean active;
    /**
     * Starts at 100 in the constructor.
     */
    private int alpha2;
    private long startTime;
    private long endTime;
    private boolean animating3;
    private long lastTouchTime;
    private int minWidth;
    private int columnIndex;
    /**
     * Last tint colour passed to setTintColor; fixedHeight holds the darker shade derived from it.
     */
    private int column;
    private int fixedHeight;
    private int anchor;
    /**
     * Scratch array of three floats that setTintColor uses to hold hue, saturation and value.
     */
    private float[] charWidths;
    private int caretPosition;
    private boolean autoplay;
    private int emojiSize;
    private Rect bounds;
    private int lineSpacing;
    private DisplayFlags flags2;
    private String[] labels;
    private boolean highlighted;
    private int alpha;

    /**
     * The dirty flag is first reset with the other defaults and then overwritten by the argument.
     * strokePaint is static, so every construction sets its colour to -1 (opaque white,
     * 0xFFFFFFFF) for all instances.
     */
    public ChatBubbleView(boolean dirty) {
        this.maxWidth = 0;
        this.animState = new LineMetricsTracker();
        this.segments = new Vector(3);
        this.cancelled = false;
        this.dirty = false;
        this.animating2 = false;
        this.active = false;
        this.alpha2 = 100;
        this.startTime = 1L;
        this.endTime = 1L;
        this.animating3 = false;
        this.lastTouchTime = 0L;
        this.minWidth = TrillianApplication.getAppContext().getResources().getDimensionPixelOffset(DimenIds.minWidthDimen);
        this.columnIndex = 1;
        this.column = 0;
        this.fixedHeight = 0;
        this.anchor = 0;
        this.charWidths = new float[3];
        this.caretPosition = ThemeResources2.getInstance().getDimensionPixelOffset2(DimenIds.caretInset);
        this.autoplay = false;
        this.emojiSize = 0;
        this.bounds = new Rect();
        this.lineSpacing = -1;
        this.flags2 = new DisplayFlags();
        this.labels = new String[4];
        this.highlighted = false;
        this.alpha = 0;
        this.dirty = dirty;
        strokePaint.setColor(-1);
    }

    private void drawDecoration(Canvas canvas, int x, int y, int width, int height) {
    }

    /**
     * Static, so the value is shared by every ChatBubbleView.
     */
    public static final void setLayerIndex(int index) {
        activeOwner = index;
    }

    public static final int getLayerIndex() {
        return activeOwner;
    }

    /**
     * Returns null when no state exists for the id and newAnimation is false. Otherwise it creates
     * the state if needed, restarts an animation that was never started or has ended, and takes a
     * first transformation sample. drawMatrix is always rebuilt as a copy of baseMatrix, and
     * baseMatrix is cleared once the animation is no longer running.
     */
    private AnimationState getAnimationState(boolean newAnimation, int id, Item item) {
        AnimationState animationstate = (AnimationState)animationStates.get(id);
        if(animationstate == null && newAnimation) {
            animationstate = new AnimationState();
            animationstate.animation = new MatrixSpinnerAnimation(id, id, animationstate);
            animationStates.put(id, animationstate);
        }
        if(animationstate != null) {
            // Restarting only a finished or unstarted animation keeps repeated calls from jumping
            // a running spinner back to its start.
            if(newAnimation && (!animationstate.animation.hasStarted() || animationstate.animation.hasEnded())) {
                animationstate.animation.startNow();
                animationstate.animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), animationstate.transformation);
            }
            animationstate.drawMatrix.reset();
            if(!animationstate.animation.hasStarted() || animationstate.animation.hasEnded()) {
                animationstate.baseMatrix.reset();
            } else {
                // A running animation fetched as new clears the shared redraw flag and requests an
                // update with reason 2. Because callback is false, only onHeightChanged fires.
                if(newAnimation) {
                    animating = false;
                    scheduleUpdate(false, item, 2);
                    animationstate.animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), animationstate.transformation);
                }
            }
            animationstate.drawMatrix.set(animationstate.baseMatrix);
        }
        return animationstate;
    }

    /**
     * A delay of zero or less goes straight to scheduleUpdate, which may still post the work if
     * the caller is off the UI thread. A positive delay always posts through ActivityQueue.
     */
    private void scheduleDelayedUpdate(final boolean callback, final long delayMs, final Item item, final int int2) {
        if(delayMs <= 0L)
            scheduleUpdate(callback, item, int2);
        else
            ActivityQueue.getInstance().postDelayed(delayMs, new Runnable() {

                @Override
                public void run() {
                    scheduleUpdate(callback, item, int2);
                }

            });
    }

    /**
     * On the UI thread the update runs directly, so its exceptions reach the caller. When posted
     * from another thread, any Throwable is caught and dropped inside the Runnable.
     */
    private void scheduleUpdate(final boolean callback, final Item item, final int int2) {
        if(StringUtils.isOnUiThread())
            applyUpdate(callback, item, int2);
        else
            ActivityQueue.getInstance().post(new Runnable() {

                @Override
                public void run()
                {
                    try
                    {
                        applyUpdate(callback, item, int2);
                    }
                    catch(Throwable throwable) { }
                }

            });
    }

    /**
     * With callback set, the list is refreshed from index 0 before onSizeChanged, so the listener
     * sees the new layout. onHeightChanged fires in every case. Each listener call has its own
     * catch, so a failing onSizeChanged does not prevent onHeightChanged.
     */
    private void applyUpdate(boolean callback, Item item, int int2) {
        if(callback) {
            getItemList().refresh(0);
            // The listener is read into a local once, so a concurrent change to sizeListener
            // cannot cause a null call between the check and the call.
            SizeListener listener = sizeListener;
            if(listener != null)
                try {
                    listener.onSizeChanged(getItemList().indexOf(item), int2);
                }
                catch(Throwable throwable) { }
        }
        try
        {
            SizeListener listener = sizeListener;
            if(listener != null)
                listener.onHeightChanged(getItemList().indexOf(item), int2);
        }
        catch(Throwable throwable) { }
    }

    /**
     * Reports whether any of the three static media references is set; it does not query the
     * players themselves.
     */
    public static final boolean isMediaPlaying() {
        return mediaPlayer != null || mediaPlayer2 != null || audioSource != null;
    }

    /**
     * Covers both Java whitespace and Unicode space characters; a no-break space (U+00A0), for
     * example, is a space character but not whitespace.
     */
    private boolean isSpaceCharacter(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    private static final String MEDIA_SERVER_PREFIX_1 = "http://files.example";
    private static final String MEDIA_SERVER_PREFIX_2 = "https://files.example";

    /**
     * Returns true for either fixed prefix, for an own-media-server URL, or for a service media
     * URL checked with s1. Any other URL depends on isDownloadableMedia. The prefix test is
     * guarded against a null s.
     */
    public static boolean isFileTransferUrl(String s, String s1) {
        if (s != null && (s.startsWith(MEDIA_SERVER_PREFIX_1) || s.startsWith(MEDIA_SERVER_PREFIX_2)))
            return true;
        if (!MediaServerDownloader.isOwnMediaServerUrl(s) && !MediaServerDownloader.isServiceMediaUrl(s, s1))
            if (MediaServerDownloader.isDownloadableMedia(s))
                return true;
            else
                return false;
        return true;
    }

    /**
     * The clearing is posted rather than run at once, so it happens later on the ActivityQueue.
     * Each animation is cancelled before it is reset.
     */
    public static final void clearAnimations() {
        ActivityQueue.getInstance().post(new Runnable() {

            @Override
            public void run() {
                pendingAnimations.clear();
                openAnimation.cancel();
                spinAnimation.cancel();
                openAnimation.reset();
                spinAnimation.reset();
            }
        });
    }

    /**
     * Only raises the shared flag; getAnimationState clears it again.
     */
    public static final void requestRedraw() {
        animating = true;
    }

    /**
     * Writes the item count, then for each item a one-letter type code followed by that item's own
     * text. For example, a text item followed by an emoji item gives 't' plus text, then 'e' plus
     * text. An item of unknown type writes '_' with no text and marks the result false when it is
     * closed by appendEnd.
     */
    protected void appendState(StringBuilder stringbuilder) {
        int i = getItemList().getCount();
        StringUtils.appendCount(stringbuilder, i);
        boolean flag = true;
        for(int j = 0; j < i; j++) {
            Item mediaitem = getItemList().getItemAt(j);
            // Link, mention, newline and emoji items are tested before TextSegment. applyStyles
            // treats links and mentions as TextSegments, so testing TextSegment first would tag
            // them as 't'.
            if(mediaitem instanceof LinkItem) {
                stringbuilder.append('u');
                mediaitem.appendText(stringbuilder);
            } else
            if(mediaitem instanceof MentionSegment) {
                stringbuilder.append('g');
                mediaitem.appendText(stringbuilder);
            } else
            if(mediaitem instanceof NewlineSegment) {
                stringbuilder.append('b');
                mediaitem.appendText(stringbuilder);
            } else
            if(mediaitem instanceof EmojiSegment) {
                stringbuilder.append('e');
                mediaitem.appendText(stringbuilder);
            } else
            if(mediaitem instanceof TextSegment) {
                stringbuilder.append('t');
                mediaitem.appendText(stringbuilder);
            } else {
                stringbuilder.append('_');
                flag = false;
            }
        }

        StringUtils.appendEnd(stringbuilder, flag);
    }

    /**
     * Mentions take paint2 but keep their own background colour, offsets and bounds. Links use
     * paint1, or paint when paint1 is null. Plain text uses paint, and emoji segments re-run
     * prepareLayout with paint. The list is refreshed once at the end, and only if some item
     * reported a change.
     */
    public void applyStyles(StyledTextPaint paint, StyledTextPaint paint1, StyledTextPaint paint2, boolean flag) {
        int i = getItemList().getCount();
        boolean flag1 = false;
        for(int j = 0; j < i; j++) {
            Item mediaitem = getItemList().getItemAt(j);
            if(mediaitem instanceof MentionSegment) {
                ChatBubbleView.TextSegment textsegment = (ChatBubbleView.TextSegment)mediaitem;
                // The update call is the left operand of ||, so it runs for every item even after
                // an earlier item has already reported a change.
                if(textsegment.updateStyle(paint2, textsegment.bgColor, textsegment.leftOffset, textsegment.offsetYf, textsegment.bounds2, flag) || flag1)
                    flag1 = true;
            } else
            if(mediaitem instanceof LinkItem) {
                ChatBubbleView.TextSegment textsegment1 = (ChatBubbleView.TextSegment)mediaitem;
                if(textsegment1.updateStyle(paint1 != null ? paint1 : paint, 0, 0.0F, 0.0F, null, flag) || flag1)
                    flag1 = true;
            } else
            if(mediaitem instanceof TextSegment) {
                ChatBubbleView.TextSegment textsegment2 = (ChatBubbleView.TextSegment)mediaitem;
                if(textsegment2.updateStyle(paint, 0, 0.0F, 0.0F, null, flag) || flag1)
                    flag1 = true;
            } else
            if((mediaitem instanceof EmojiSegment) && (((ChatBubbleView.EmojiSegment)mediaitem).prepareLayout(paint) || flag1))
                flag1 = true;
        }

        if(flag1)
            super.getItemList().refresh(0);
    }

    /**
     * An update is queued only when the flag or the alpha value changes. It passes a null item and
     * reason 0, and callback is false, so only onHeightChanged is notified.
     */
    public void setHighlightState(boolean flag, int i) {
        boolean flag1 = false;
        if(highlighted != flag || alpha != i)
            flag1 = true;
        highlighted = flag;
        alpha = i;
        if(flag1)
            try {
                scheduleUpdate(false, null, 0);
            }
            catch(Throwable throwable) { }
    }

    /**
     * Not forced, so setting the current value again does nothing.
     */
    public final void setHighlighted(boolean flag) {
        setHighlightedInternal(flag, false);
    }

    /**
     * True as soon as any MentionSegment is found in the list; the loop stops at the first one.
     */
    public boolean hasHighlight() {
        boolean flag = false;
        int i = getItemList().getCount();
        for(int j = 0;; j++) {
            if(j >= i)
                break;
            if(!(getItemList().getItemAt(j) instanceof MentionSegment))
                continue;
            flag = true;
            break;
        }

        return flag;
    }

    // When enabled, a short text segment at the start of a line is flagged and the rest of that line
    // is shifted back by its width; when disabled, those flags are cleared again.
    public final void setHighlightedInternal(boolean flag, boolean flag1) {
        // Returns early unless the requested state differs from active or flag1 forces the pass to
        // run again.
        if(active == flag && !flag1)
            return;
        active = flag;
        if(flag) {
            int count = getItemList().getCount();
            boolean lineStart = true;
            boolean changed = false;
            int shift = 0;
            // An item whose state is 0 begins a new line and resets the shift. Each item's state
            // is reduced by the shift gathered so far on its line. Only the first item of a line,
            // or the first item of the list, can be flagged: that happens when it is a TextSegment
            // of at most 3 characters that does not start with a letter. Example: states 0, 20, 50
            // with a first segment "1." whose paddingStart is 12 become 0, 8, 38.
            for(int idx = 0; idx < count; idx++) {
                Item flowitem = getItemList().getItemAt(idx);
                int position = flowitem.state;
                if(position == 0) {
                    lineStart = true;
                    shift = 0;
                }
                flowitem.state = position - shift;
                if((flowitem instanceof TextSegment) && lineStart) {
                    ChatBubbleView.TextSegment textsegment = (ChatBubbleView.TextSegment)flowitem;
                    if(!textsegment.startsWithLetter() && textsegment.primaryText.length() <= 3) {
                        shift += textsegment.paddingStart;
                        textsegment.setFlag(true, 2);
                        changed = true;
                    }
                }
                lineStart = false;
            }
            // If no item was flagged the shift stayed 0, so no state changed and no relayout is
            // needed.
            if(changed) {
                getItemList().relayout(0, true);
                return;
            }
        } else {
            // Clears flag 2 on every item and relayouts once if at least one item had it set.
            int count = getItemList().getCount();
            boolean changed = false;
            for(int idx = 0; idx < count; idx++) {
                Item flowitem1 = getItemList().getItemAt(idx);
                if(flowitem1.hasFlag(2))
                    changed = true;
                flowitem1.setFlag(false, 2);
                if((flowitem1 instanceof TextSegment) && flowitem1.hasFlag(2)) {
                    flowitem1.setFlag(false, 2);
                    flowitem1.state = 1;
                }
            }
            if(changed)
                getItemList().relayout(0, true);
        }
    }

    /**
     * True when some MentionSegment's mention equals s or "all". A null s matches any mention.
     */
    public boolean hasItemNamed(String s) {
        boolean flag = false;
        int i = getItemList().getCount();
        for(int j = 0; j < i; j++) {
            Item mediaitem = getItemList().getItemAt(j);
            if(!(mediaitem instanceof MentionSegment) || s != null && !StringUtils.isSameString(((ChatBubbleView.MentionSegment)mediaitem).mention, s) && !StringUtils.isSameString(((ChatBubbleView.MentionSegment)mediaitem).mention, "all"))
                continue;
            flag = true;
            break;
        }

        return flag;
    }

    // Derives a darker, slightly more saturated shade of the tint colour.
    public final void setTintColor(int tintColor) {
         // Does nothing when the colour is unchanged. Otherwise it stores the colour, keeps the
         // hue, scales the value by 0.8 and moves the saturation 5% of the way toward 1. Example:
         // HSV (200, 0.6, 1.0) becomes (200, 0.62, 0.8). Color.HSVToColor with no alpha argument
         // returns an opaque colour, so any alpha in the tint is dropped.
         if(column != tintColor)
            {
                column = tintColor;
                Color.colorToHSV(tintColor, charWidths);
                charWidths[2] *= 0.8F;
                charWidths[1] = charWidths[1] + (1.0F - charWidths[1]) * 0.05F;
                // For inputs in range the saturation cannot exceed 1; the clamp keeps float
                // rounding from pushing it past 1.
                if(charWidths[1] > 1.0F)
                	charWidths[1] = 1.0F;
                fixedHeight = Color.HSVToColor(charWidths);
            }
    }
}
