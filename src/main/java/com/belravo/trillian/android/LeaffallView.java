/*
 * Draws an animated field of falling, swaying, spinning leaves. onSizeChanged loads the leaf asset
 * and its tinted copies through BuildTints, then spawns a leaf population sized to the view's
 * aspect ratio. UpdateAnimation starts or stops a self-reposting frame task that advances the leaf
 * positions and a shared wind value and then invalidates, and onDraw renders each leaf with one
 * reused Matrix and Paint. Attach, size and visibility callbacks call UpdateAnimation, while
 * detach stops the loop directly and frees the bitmaps, which a later attach or resize rebuilds.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;
import java.util.Random;

import textutils.StringBuilders;
import utils.AndroidUtilities;

public class LeaffallView extends View {
    // RGB multipliers per tint; the last one leaves the leaf bitmap untouched.
    public static final float[][] TINTS = {new float[]{1.05f, 0.82f, 0.6f}, new float[]{1.0f, 0.62f, 0.45f}, new float[]{1.0f, 0.9f, 0.55f}, new float[]{1.0f, 1.0f, 1.0f}};
    public final boolean paused;
    public Bitmap leafBitmap;
    public final Matrix matrix;
    public final Paint paint;
    public final Random random;
    /**
     * Current leaf population, replaced on first sizing and on width changes; while it is null
     * UpdateAnimation will not start the loop.
     */
    public LeafSprite[] leaves;
    /**
     * View width divided by 1024, so leaf sizes and sway amplitudes grow with the view; at 1080 px
     * it is about 1.055.
     */
    public float scale;
    /**
     * Current wind, eased toward swayTarget each frame and added to every leaf's x after scaling
     * by density and the leaf's fallScale.
     */
    public float sway;
    /**
     * Wind the gust cycle is heading for: 0 during a calm, otherwise plus or minus 120 to 280.
     */
    public float swayTarget;
    public float nextSwayTime;
    /**
     * Seconds of animation time, advanced by the clamped frame step and never reset; it drives the
     * sine sway, the spin and the gust timer.
     */
    public float time;
    public boolean attached;
    /**
     * One bitmap per TINTS row in the same order, so a leaf's tintIndex picks its colour; untinted
     * or failed rows share leafBitmap itself.
     */
    public Bitmap[] tintedBitmaps;
    public boolean sized;
    public final Runnable frameTask;
    /**
     * True while the frame loop should keep reposting; the frame task checks it first, so clearing
     * it ends the loop.
     */
    public boolean animating;
    /**
     * Nano time of the previous frame, or 0 so the next frame advances by zero seconds.
     */
    public long lastFrameTime;

    /**
     * Loads the leaf asset and derives one bitmap per TINTS row. A row of all 1.0 reuses
     * leafBitmap; any other row is drawn through a ColorMatrix that multiplies red, green and blue
     * by the row's factors and keeps alpha, so row 0 lifts red by 5% and cuts blue to 60%. A
     * failed load leaves both fields null, and a failed tint falls back to the plain bitmap, so
     * every array slot is filled.
     */
    private void BuildTints() {
        Context context = getContext();
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("scene-layers/leaf.png");
            this.leafBitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Throwable error) {
            ErrorLogger.error("Trillian/UI", "LeaffallView.buildTints: leaf.png load failed: " + error.toString());
            this.leafBitmap = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable ignored) {
                }
            }
        }
        if (this.leafBitmap == null) {
            this.tintedBitmaps = null;
            return;
        }
        this.leafBitmap.getHeight();
        Math.max(1, this.leafBitmap.getWidth());
        int length = TINTS.length;
        Bitmap[] bitmaps = new Bitmap[length];
        for (int index = 0; index < length; index++) {
            float[] tint = TINTS[index];
            float red = tint[0];
            float green = tint[1];
            float blue = tint[2];
            if (red == 1.0f && green == 1.0f && blue == 1.0f) {
                bitmaps[index] = this.leafBitmap;
            } else {
                try {
                    ColorMatrix colorMatrix = new ColorMatrix(new float[]{red, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, green, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, blue, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f});
                    Bitmap tinted = Bitmap.createBitmap(this.leafBitmap.getWidth(), this.leafBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(tinted);
                    // Flag 3 combines Paint.ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG for smooth
                    // scaled drawing.
                    Paint paint = new Paint(3);
                    paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                    canvas.drawBitmap(this.leafBitmap, 0.0f, 0.0f, paint);
                    bitmaps[index] = tinted;
                } catch (Throwable error) {
                    ErrorLogger.log(error, StringBuilders.build(index, "LeaffallView.buildTints: tint ", " failed: "), "Trillian/UI");
                    bitmaps[index] = this.leafBitmap;
                }
            }
        }
        this.tintedBitmaps = bitmaps;
    }

    /**
     * Runs the loop only when the view is sized, attached, VISIBLE (0), non-empty and has leaves.
     * Starting resets lastFrameTime so the first frame after a pause moves nothing instead of
     * jumping by the stopped time; stopping removes any pending frame. Calls that change nothing
     * do nothing, so lifecycle hooks can call it freely.
     */
    public final void UpdateAnimation() {
        boolean shouldAnimate = this.sized && this.attached && getVisibility() == 0 && getWidth() > 0 && getHeight() > 0 && this.leaves != null && !this.paused;
        if (!shouldAnimate && this.animating) {
            this.animating = false;
            removeCallbacks(this.frameTask);
        } else if (shouldAnimate && !this.animating) {
            this.animating = true;
            this.lastFrameTime = 0L;
            postOnAnimation(this.frameTask);
        }
    }

    /**
     * Draws one value from random and passes it with both bounds to AndroidUtilities.lerp; callers
     * use the result as a random value between min and max.
     */
    public final float randomRange(float min, float max) {
        return AndroidUtilities.lerp(max, min, this.random.nextFloat(), min);
    }

    /**
     * Per-leaf state: position, size and fall speed in pixels, alpha 0 to 255, an index into
     * tintedBitmaps, and the phases and frequencies for sway, spin and flip.
     */
    public static final class LeafSprite {
        public int alpha;
        public float fallScale;
        public float fallSpeed;
        public int tintIndex;
        public float size;
        public float spinFrequency;
        public float spinOffset;
        public float spinPhase;
        public float spinSpeed;
        public float swayAmplitude;
        public float swayFrequency;
        public float swayPhase;
        public float x;
        public float y;
    }

    public LeaffallView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.matrix = new Matrix();
        this.paint = new Paint(3);
        this.random = new Random();
        this.sway = 0.0f;
        this.scale = 1.0f;
        this.paused = false;
        this.sized = false;
        this.attached = false;
        this.animating = false;
        this.lastFrameTime = 0L;
        this.frameTask = new Runnable() {
            @Override
            public final void run() {
                float elapsed;
                if (!animating) {
                    return;
                }
                long nanoTime = System.nanoTime();
                if (lastFrameTime == 0) {
                    elapsed = 0.0f;
                } else {
                    elapsed = (nanoTime - lastFrameTime) / 1.0E9f;
                }
                lastFrameTime = nanoTime;
                // Clamps the step to 0.1 s, so a 2 s stall moves leaves as if only a tenth of a
                // second passed rather than teleporting them.
                float step = elapsed > 0.1f ? 0.1f : elapsed;
                LeafSprite[] leafSprites = leaves;
                if (leafSprites != null && !paused) {
                    time += step;
                    // Alternate between calm periods and wind gusts in a random direction.
                    if (time >= nextSwayTime) {
                        // A gust ends with a calm of 9 to 16 s; a calm ends with a gust of 2.5 to
                        // 5 s whose direction is a coin flip.
                        if (swayTarget != 0.0f) {
                            swayTarget = 0.0f;
                            nextSwayTime = time + randomRange(9.0f, 16.0f);
                        } else {
                            swayTarget = randomRange(120.0f, 280.0f) * (random.nextBoolean() ? 1.0f : -1.0f);
                            nextSwayTime = time + randomRange(2.5f, 5.0f);
                        }
                    }
                    float previousSway = sway;
                    // Closes a fraction min(1, 1.5 × step) of the gap to swayTarget; at 60 fps
                    // (step about 0.0167) that is about 2.5% per frame, so gusts build and fade
                    // over a few seconds.
                    sway = Math.min(1.0f, 1.5f * step) * (swayTarget - previousSway) + previousSway;
                    float height = getHeight();
                    float width = getWidth();
                    float bottomLimit = height + 120.0f;
                    for (LeafSprite leaf : leafSprites) {
                        leaf.y += leaf.fallSpeed * step;
                        leaf.x += getResources().getDisplayMetrics().density * sway * leaf.fallScale * step;
                        // Uses the same offset as onDraw, swayAmplitude × sin(2π × swayFrequency ×
                        // time + swayPhase), so the bounds test checks where the leaf is drawn;
                        // the 120 px bottom and 140 px side margins let leaves leave the screen
                        // fully first.
                        float drawX = leaf.x + (leaf.swayAmplitude * ((float) Math.sin(((double) leaf.swayFrequency) * 6.283185307179586d * ((double) time) + ((double) leaf.swayPhase))));
                        // Respawn leaves that left the screen above the top edge.
                        if ((leaf.y - leaf.size > bottomLimit) || (drawX < -140.0f) || (drawX > 140.0f + width)) {
                            // Restarts the leaf between its own size and half the view height
                            // above the top, at a new random x and sway phase.
                            leaf.y = (-leaf.size) - randomRange(0.0f, height * 0.5f);
                            leaf.x = randomRange(0.0f, width);
                            leaf.swayPhase = randomRange(0.0f, 6.2831855f);
                        }
                    }
                }
                // Invalidates and reposts even when leaves are null, so the loop ends only by
                // clearing animating.
                invalidate();
                postOnAnimation(this);
            }
        };
        setWillNotDraw(false);
        // The first gust comes after 8 s plus randomRange(0, 4).
        this.nextSwayTime = randomRange(0.0f, 4.0f) + 8.0f;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
        // Rebuilds bitmaps freed by an earlier detach, but only once leaves exist; on a first
        // attach onSizeChanged does this instead.
        if (this.tintedBitmaps == null && this.leaves != null) {
            BuildTints();
        }
        UpdateAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Stops the loop, then frees only the tinted copies, because entries equal to leafBitmap
        // are freed once below. Nulling tintedBitmaps lets a later attach or onSizeChanged rebuild them.
        super.onDetachedFromWindow();
        this.attached = false;
        this.animating = false;
        removeCallbacks(this.frameTask);
        Bitmap[] bitmaps = this.tintedBitmaps;
        if (bitmaps != null) {
            for (Bitmap bitmap : bitmaps) {
                if (bitmap != null && bitmap != this.leafBitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            this.tintedBitmaps = null;
        }
        Bitmap leaf = this.leafBitmap;
        if (leaf != null) {
            if (!leaf.isRecycled()) {
                this.leafBitmap.recycle();
            }
            this.leafBitmap = null;
        }
    }

    /**
     * Draws nothing until leaves, tintedBitmaps and leafBitmap all exist. Leaves are painted in
     * array order, so the large front leaves that onSizeChanged places last land on top; null or
     * recycled entries are skipped.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        Bitmap[] bitmaps;
        if (this.leaves != null && (bitmaps = this.tintedBitmaps) != null && this.leafBitmap != null) {
            float bitmapWidth = Math.max(1, this.leafBitmap.getWidth());
            for (LeafSprite leafSprite : this.leaves) {
                int tintIndex = leafSprite.tintIndex;
                Bitmap bitmap = bitmaps[tintIndex];
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Dividing by the asset width makes the leaf draw size pixels wide: a 92 px
                    // leaf from a 184 px asset draws at half scale.
                    float sizeScale = leafSprite.size / bitmapWidth;
                    float drawX = leafSprite.x + (leafSprite.swayAmplitude * ((float) Math.sin(((double) leafSprite.swayFrequency) * 6.283185307179586d * ((double) this.time) + ((double) leafSprite.swayPhase))));
                    float rotation = leafSprite.spinPhase + (leafSprite.spinSpeed * this.time);
                    // Horizontal squash simulates the leaf flipping around its axis.
                    float flip = 0.15f + (Math.abs((float) Math.cos(((double) leafSprite.spinFrequency) * 6.283185307179586d * ((double) this.time) + ((double) leafSprite.spinOffset))) * 0.85f);
                    // Transform order: centre the bitmap on the origin, scale width by flip ×
                    // sizeScale and height by sizeScale, rotate by the spin angle turned from
                    // radians to degrees, then move to the drawn position; another order would
                    // scale or spin about the corner. flip spans 0.15 to 1.0, so an edge-on leaf
                    // keeps 15% of its width.
                    Matrix matrix = this.matrix;
                    matrix.reset();
                    matrix.postTranslate(-bitmapWidth * 0.5f, -this.leafBitmap.getHeight() * 0.5f);
                    matrix.postScale(flip * sizeScale, sizeScale);
                    matrix.postRotate((float) Math.toDegrees(rotation));
                    matrix.postTranslate(drawX, leafSprite.y);
                    int alpha = leafSprite.alpha;
                    Paint paint = this.paint;
                    // The paint is shared, so alpha is set for each leaf just before its draw.
                    paint.setAlpha(alpha);
                    canvas.drawBitmap(bitmap, matrix, paint);
                }
            }
        }
    }

    /**
     * Only non-zero sizes count. The first sizing builds the bitmaps and leaves; later sizings
     * respawn every leaf only when the width changed, so a height-only change keeps the current
     * leaves.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            this.sized = true;
            float width = w;
            this.scale = width / 1024.0f;
            if (this.tintedBitmaps == null) {
                BuildTints();
            }
            if (this.leaves == null || w != oldw) {
                Bitmap[] bitmaps = this.tintedBitmaps;
                if (bitmaps != null && bitmaps.length != 0) {
                    float leafScale = this.scale;
                    float height = h;
                    // Leaf count follows the aspect ratio, round(h / w × 24) clamped to 12..60. A
                    // 1080 × 2400 view gives 53 leaves: round(2.5 × 53 / 12) = 11 front, round(4.5
                    // × 53 / 12) = 20 mid, and 22 back.
                    int count = Math.round((height / width) * 24.0f);
                    if (count < 12) {
                        count = 12;
                    }
                    if (count > 60) {
                        count = 60;
                    }
                    float countF = count;
                    int frontCount = Math.round(2.5f * countF / 12.0f);
                    int midCount = Math.round(countF * 4.5f / 12.0f);
                    if (frontCount + midCount > count) {
                        midCount = count - frontCount;
                    }
                    LeafSprite[] leafSprites = new LeafSprite[count];
                    int index = 0;
                    while (index < count) {
                        // Front leaves fill the last frontCount slots and mid leaves the slots
                        // just before, so drawing goes back, mid, front; nearer layers are larger,
                        // faster, more opaque and sway wider.
                        boolean front = index >= count - frontCount;
                        boolean mid = !front && index >= (count - frontCount) - midCount;
                        float minAlpha = 0.92f;
                        float minSize;
                        float maxSize;
                        float fallSpeedBase;
                        float minSwayAmplitude;
                        float maxSwayAmplitude;
                        float maxAlpha;
                        if (front) {
                            minSize = 60.0f;
                            maxSize = 92.0f;
                            fallSpeedBase = 55.0f;
                            minSwayAmplitude = 40.0f;
                            maxSwayAmplitude = 70.0f;
                            maxAlpha = 1.0f;
                        } else if (mid) {
                            minSize = 36.0f;
                            minAlpha = 0.78f;
                            maxSize = 56.0f;
                            maxAlpha = 0.92f;
                            minSwayAmplitude = 28.0f;
                            maxSwayAmplitude = 46.0f;
                            fallSpeedBase = 38.0f;
                        } else {
                            minSize = 22.0f;
                            fallSpeedBase = 24.0f;
                            minSwayAmplitude = 18.0f;
                            maxAlpha = 0.78f;
                            maxSize = 34.0f;
                            minAlpha = 0.59f;
                            maxSwayAmplitude = 30.0f;
                        }
                        LeafSprite leafSprite = new LeafSprite();
                        leafSprite.size = randomRange(minSize, maxSize) * leafScale;
                        leafSprite.x = randomRange(0.0f, width);
                        // Starting y runs from one view height above the top to the bottom, so the
                        // screen is filled at once and leaves keep arriving.
                        leafSprite.y = randomRange(-h, height);
                        leafSprite.swayAmplitude = randomRange(minSwayAmplitude, maxSwayAmplitude) * leafScale;
                        leafSprite.swayFrequency = randomRange(0.05f, 0.18f);
                        leafSprite.swayPhase = randomRange(0.0f, 6.2831855f);
                        leafSprite.fallSpeed = getResources().getDisplayMetrics().density * randomRange(fallSpeedBase * 0.8f, fallSpeedBase * 1.2f);
                        leafSprite.spinSpeed = randomRange(0.3f, 1.1f) * (this.random.nextBoolean() ? 1.0f : -1.0f);
                        leafSprite.spinPhase = randomRange(0.0f, 6.2831855f);
                        leafSprite.spinFrequency = randomRange(0.12f, 0.35f);
                        leafSprite.spinOffset = randomRange(0.0f, 6.2831855f);
                        leafSprite.fallScale = randomRange(0.7f, 1.6f);
                        int alpha = Math.round(randomRange(minAlpha, maxAlpha) * 255.0f);
                        if (alpha < 0) {
                            alpha = 0;
                        }
                        if (alpha > 255) {
                            alpha = 255;
                        }
                        // The bound is the current array length, which is TINTS.length after every
                        // rebuild, so the index stays valid in onDraw.
                        leafSprite.tintIndex = this.random.nextInt(this.tintedBitmaps.length);
                        leafSprite.alpha = alpha;
                        leafSprites[index] = leafSprite;
                        index++;
                    }
                    this.leaves = leafSprites;
                } else {
                    this.leaves = null;
                }
            }
        }
        // A zero size keeps sized set, but UpdateAnimation's own width and height checks stop the
        // loop.
        UpdateAnimation();
    }

    @Override
    public final void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        UpdateAnimation();
    }
}
