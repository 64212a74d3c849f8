/*
 * Draws one asset bitmap fitted inside the bounds rectangle and makes it flicker like a flame by
 * changing the paint's alpha on every animation frame. updateAnimationState is the gate: it starts
 * the frame loop only while the view is enabled, attached, visible, sized, given a non-empty
 * bounds and holding a live bitmap, and stops it otherwise, and the lifecycle callbacks call it
 * after each change. Each frame eases currentLevel towards a random targetLevel, adds a small sine
 * shimmer and writes the result as alpha into glowPaint before invalidating, so onDraw only has to
 * place the bitmap.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import util.MathUtils;

import java.io.InputStream;
import java.util.Random;

public class CandleGlowView extends View {
    private static final float FLICKER_BASE_A = 0.8f;
    private static final float FLICKER_DIP_A = 0.45f;
    private static final float FLICKER_DIP_PROBABILITY = 0.18f;
    private static final float FLICKER_DURATION_A = 0.05f;
    private static final float FLICKER_DURATION_VARIATION = 0.15f;
    private static final float FLICKER_RESPONSE_RATE = 14.0f;
    private static final int MAX_OVERLAY_ALPHA = 255;
    private static final float MIN_VISIBLE_OVERLAY = 0.45f;
    private static final float NORMAL_OVERLAY = 0.9f;
    private static final float SHIMMER_AMOUNT = 0.03f;
    /**
     * True while frameCallback is posted; updateAnimationState posts only when this is false, so a
     * second copy of the loop is never started.
     */
    public boolean animating = false;
    public boolean attached = false;
    /**
     * Area in view coordinates that the bitmap is fitted into; nothing in this class sets it, and
     * while it is empty the view neither animates nor draws.
     */
    public final RectF bounds = new RectF();
    public float currentLevel = NORMAL_OVERLAY;
    public final RectF dstRect = new RectF();
    /**
     * Required for the animation to run; it is not set here, so whoever changes it or bounds has
     * to call updateAnimationState afterwards.
     */
    public boolean enabled = false;
    public float flickerTimeLeft = 0.0f;
    /**
     * Flag 3 is ANTI_ALIAS_FLAG plus FILTER_BITMAP_FLAG, so the scaled bitmap is smoothed; its
     * alpha is the flicker output.
     */
    public final Paint glowPaint = new Paint(3);
    public Bitmap glowBitmap;
    public final Runnable frameCallback = new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            CandleGlowView view = CandleGlowView.this;
            Random random = view.random;
            if (!view.animating) {
                return;
            }
            long now = System.nanoTime();
            // The first frame after a start sees lastFrameTime 0 and uses dt 0, so time spent
            // stopped is not counted; the 0.1 s cap below does the same for a late frame.
            float dt = view.lastFrameTime == 0L ? 0.0f : (now - view.lastFrameTime) / 1.0E9f;
            view.lastFrameTime = now;
            if (dt > 0.1f) {
                dt = 0.1f;
            }
            view.elapsedTime += dt;
            view.flickerTimeLeft -= dt;
            // Pick a new random brightness target once the current flicker has run out
            if (view.flickerTimeLeft <= 0.0f) {
                // About 18% of picks are dips to 0.45–0.60 and the rest land in 0.80–1.00; each
                // target holds for 0.05–0.20 s.
                if (random.nextFloat() * 1.0f + 0.0f < FLICKER_DIP_PROBABILITY) {
                    view.targetLevel = random.nextFloat() * 0.15000004f + FLICKER_DIP_A;
                } else {
                    view.targetLevel = random.nextFloat() * 0.19999999f + FLICKER_BASE_A;
                }
                view.flickerTimeLeft = random.nextFloat() * FLICKER_DURATION_VARIATION + FLICKER_DURATION_A;
            }
            // Ease towards the target and add a fast shimmer on top
            float level = view.currentLevel;
            // Closes the fraction min(1, dt × 14) of the gap each frame: at 60 fps about 23%, and
            // a dt of 1/14 s or more jumps straight to the target.
            view.currentLevel = Math.min(1.0f, dt * FLICKER_RESPONSE_RATE) * (view.targetLevel - level) + level;
            // The shimmer swings ±0.03 with a period of 2π / 56.55 ≈ 0.111 s; the sum is then
            // clamped to 0.45–1.0.
            float overlayLevel = (float) Math.sin(view.elapsedTime * 56.548667764616276) * SHIMMER_AMOUNT + view.currentLevel;
            if (overlayLevel < MIN_VISIBLE_OVERLAY) {
                overlayLevel = MIN_VISIBLE_OVERLAY;
            }
            if (overlayLevel > 1.0f) {
                overlayLevel = 1.0f;
            }
            // E.g. a level of 0.9 gives round(229.5) = 230.
            int alpha = Math.round(overlayLevel * 255.0f);
            if (alpha < 0) {
                alpha = 0;
            }
            if (alpha > MAX_OVERLAY_ALPHA) {
                alpha = MAX_OVERLAY_ALPHA;
            }
            view.glowPaint.setAlpha(alpha);
            view.invalidate();
            view.postOnAnimation(this);
        }
    };
    public float elapsedTime = 0.0f;
    public long lastFrameTime = 0;
    public final Rect srcRect = new Rect();
    public float targetLevel = NORMAL_OVERLAY;
    public final Random random = new Random();

    public final void updateAnimationState() {
        boolean canAnimate;
        if (this.enabled && this.attached && getVisibility() == 0 && getWidth() > 0 && getHeight() > 0 && this.bounds.width() > 0.0f && this.bounds.height() > 0.0f && this.glowBitmap != null && !this.glowBitmap.isRecycled()) {
            canAnimate = true;
        } else {
            canAnimate = false;
        }
        if (canAnimate && !this.animating) {
            this.animating = true;
            this.lastFrameTime = 0;
            postOnAnimation(this.frameCallback);
        } else if (!canAnimate && this.animating) {
            this.animating = false;
            removeCallbacks(this.frameCallback);
        }
    }

    @Override // android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
        // The bitmap is kept across detach and reattach and loaded only when missing or recycled;
        // a failed open or decode is logged and leaves no usable bitmap, which keeps animation off
        // and onDraw empty.
        if (this.glowBitmap == null || this.glowBitmap.isRecycled()) {
            InputStream stream = null;
            try {
                stream = getContext().getAssets().open("scene-layers/pumpkinlights.png");
                this.glowBitmap = BitmapFactory.decodeStream(stream);
            } catch (Throwable th) {
                ErrorLogger.logException("CandleGlowView.loadGlowIfNeeded", th);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (this.glowBitmap != null) {
                // srcRect spans the whole bitmap, so onDraw draws all of it.
                this.srcRect.set(0, 0, this.glowBitmap.getWidth(), this.glowBitmap.getHeight());
            }
        }
        updateAnimationState();
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        // Stops the loop directly without updateAnimationState; the bitmap is kept for the next
        // attach.
        this.animating = false;
        removeCallbacks(this.frameCallback);
    }

    @Override // android.view.View
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateAnimationState();
    }

    @Override // android.view.View
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimationState();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        if (this.glowBitmap != null && !this.glowBitmap.isRecycled()) {
            float viewWidth = this.bounds.width();
            float viewHeight = this.bounds.height();
            float srcWidth = this.glowBitmap.getWidth();
            float srcHeight = this.glowBitmap.getHeight();
            // Sizes under one pixel skip drawing, which also avoids dividing by a zero source
            // size.
            if (!(viewWidth < 1.0f) && !(viewHeight < 1.0f) && !(srcWidth < 1.0f) && !(srcHeight < 1.0f)) {
                // Uniform fit: the smaller ratio keeps the aspect ratio and the whole bitmap
                // inside bounds; e.g. bounds 400×300 and bitmap 200×100 give scale min(2, 3) = 2
                // and a 400×200 destination.
                float scale = Math.min(viewWidth / srcWidth, viewHeight / srcHeight);
                float dstWidth = srcWidth * scale;
                float dstHeight = srcHeight * scale;
                float dstLeft = MathUtils.scaledDifference(viewWidth, dstWidth, 0.5f, this.bounds.left);
                float dstTop = MathUtils.scaledDifference(viewHeight, dstHeight, 0.5f, this.bounds.top);
                this.dstRect.set(dstLeft, dstTop, dstWidth + dstLeft, dstHeight + dstTop);
                canvas.drawBitmap(this.glowBitmap, this.srcRect, this.dstRect, this.glowPaint);
            }
        }
    }

    public CandleGlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, View may skip calling onDraw for this view.
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);
    }
}
