/*
 * Draws a decorative loop of 16 rising, wobbling translucent white circles inside a sub-area of
 * bounds. updateAnimation starts the frame loop only when the view is attached, visible and sized,
 * boundsReady is true and bounds is non-empty, and it stops the loop otherwise. The attach, size
 * and visibility callbacks keep those conditions current; no method in this class sets bounds or
 * boundsReady. Each frame, frameRunnable moves the bubbles by the elapsed time, recycles those
 * that are out of range, invalidates the view and posts itself again, and onDraw maps positions to
 * pixels and fades the bubbles near both ends.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

import util.MathUtils;

public class BubbleView extends View {
    /**
     * These round to 56 and 140; onDraw scales each by alpha / 0.55, so a bubble at alpha 0.55
     * uses the full value.
     */
    public static final int FILL_ALPHA = Math.round(56.1f);
    public static final int STROKE_ALPHA = Math.round(140.25f);
    public BubbleParticle[] particles;
    /**
     * The center and span of the bubble area, as fractions of the width and height of bounds;
     * onDraw turns them into pixels.
     */
    public float centerXFraction = 0.538f;
    public float centerYFraction = 0.543f;
    public float areaWidthFraction = 0.088f;
    public float areaHeightFraction = 0.25f;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG, so circle edges are smoothed.
     */
    public final Paint fillPaint = new Paint(1);
    public final Paint strokePaint = new Paint(1);
    public final Random random = new Random();
    public final RectF bounds = new RectF();
    /**
     * Accumulates the capped frame deltas and drives the wobble phase.
     */
    public float elapsedSeconds = 0.0f;
    public boolean boundsReady = false;
    public boolean attached = false;
    public boolean running = false;
    /**
     * Zero marks the first frame after a start, which then gets a delta of 0.
     */
    public long lastFrameNanos = 0L;
    public final Runnable frameRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            if (!running) {
                return;
            }
            long nanoTime = System.nanoTime();
            float delta;
            if (lastFrameNanos == 0L) {
                delta = 0.0f;
            } else {
                delta = (nanoTime - lastFrameNanos) / 1000000000.0f;
            }
            lastFrameNanos = nanoTime;
            // The step is capped at 0.1 s so that a stalled frame does not move bubbles in a large
            // jump.
            if (delta > 0.1f) {
                delta = 0.1f;
            }
            // Before particles exist, the loop only invalidates and reposts.
            BubbleParticle[] current = particles;
            if (current != null) {
                elapsedSeconds += delta;
                for (BubbleParticle bubbleParticle : current) {
                    // Once a bubble has left its range it is replaced by a fresh one at the bottom.
                    if ((bubbleParticle.y -= bubbleParticle.speed * delta) <= (bubbleParticle.escapes ? -1.6f : 0.0f)) {
                        // The fresh values are copied into the existing object, so the array keeps
                        // the same 16 instances; createParticle(false) starts each one at the
                        // bottom (y = 1).
                        BubbleParticle fresh = createParticle(false);
                        bubbleParticle.x = fresh.x;
                        bubbleParticle.y = fresh.y;
                        bubbleParticle.size = fresh.size;
                        bubbleParticle.speed = fresh.speed;
                        bubbleParticle.wobbleAmplitude = fresh.wobbleAmplitude;
                        bubbleParticle.wobblePhase = fresh.wobblePhase;
                        bubbleParticle.escapes = fresh.escapes;
                    }
                }
            }
            invalidate();
            // Keeps rescheduling until running is cleared; stopping also removes the pending
            // callback.
            postOnAnimation(this);
        }
    };

    /**
     * x and y are in units of the area's span, with y at 1 at the bottom and 0 at the top;
     * escaping bubbles continue up to -1.6. size is a fraction of the horizontal span, and speed
     * is in y units per second.
     */
    public static final class BubbleParticle {
        public float x;
        public float y;
        public float size;
        public float speed;
        public float wobbleAmplitude;
        public float wobblePhase;
        public boolean escapes;
    }

    public BubbleView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setWillNotDraw(false);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(-1);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(-1);
        this.strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.0f);
    }

    /**
     * randomHeight spreads the first set over the full height instead of starting them all at the
     * bottom. speed = 1 / [1.6, 3.2] gives 0.3125 to 0.625 units per second, so a bubble takes 1.6
     * to 3.2 s to cross from 1 to 0.
     */
    public final BubbleParticle createParticle(boolean randomHeight) {
        BubbleParticle bubbleParticle = new BubbleParticle();
        bubbleParticle.x = randomRange(0.12f, 0.88f);
        bubbleParticle.y = randomHeight ? randomRange(0.0f, 1.0f) : 1.0f;
        bubbleParticle.size = randomRange(0.08f, 0.2f);
        bubbleParticle.speed = 1.0f / randomRange(1.6f, 3.2f);
        bubbleParticle.wobbleAmplitude = randomRange(0.02f, 0.07f);
        bubbleParticle.wobblePhase = randomRange(0.0f, 6.2831855f);
        // About 35% of bubbles keep rising past the top and fade out, instead of fading before
        // they reach it.
        bubbleParticle.escapes = randomRange(0.0f, 1.0f) < 0.35f;
        return bubbleParticle;
    }

    public final void updateAnimation() {
        boolean ready = this.boundsReady;
        int i = 0;
        RectF area;
        boolean shouldRun;
        if (ready && attached && getVisibility() == VISIBLE && getWidth() > 0 && getHeight() > 0 && (area = this.bounds).width() > 0.0f
                && area.height() > 0.0f) {
            shouldRun = true;
        } else {
            shouldRun = false;
        }
        Runnable runnable = this.frameRunnable;
        if (shouldRun && !running) {
            // Creates particles here when onSizeChanged has not yet done so.
            if (particles == null) {
                BubbleParticle[] bubbleParticleArr = new BubbleParticle[16];
                for (; i < 16; i++) {
                    bubbleParticleArr[i] = createParticle(true);
                }
                particles = bubbleParticleArr;
            }
            running = true;
            // The first frame after a restart measures no time, so the bubbles do not jump across
            // the pause.
            lastFrameNanos = 0L;
            postOnAnimation(runnable);
            return;
        }
        if (!shouldRun && running) {
            running = false;
            removeCallbacks(runnable);
        }
    }

    public final float randomRange(float min, float max) {
        return MathUtils.interpolate(max, min, this.random.nextFloat(), min);
    }

    @Override // android.view.View
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
        updateAnimation();
    }

    @Override // android.view.View
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        // Detaching stops the loop directly. The particles are kept, so reattaching resumes from
        // where they were.
        this.running = false;
        removeCallbacks(this.frameRunnable);
    }

    @Override // android.view.View
    public void onDraw(Canvas canvas) {
        if (this.particles == null) return;

        RectF area = this.bounds;
        float width = area.width();
        float height = area.height();
        float centerX = this.centerXFraction * width + area.left;
        float centerY = this.centerYFraction * height + area.top;
        float spanX = this.areaWidthFraction * width;
        float spanY = this.areaHeightFraction * height;

        // An area smaller than one pixel in either direction draws nothing.
        if (spanX < 1.0f || spanY < 1.0f) return;

        for (BubbleParticle bubbleParticle : this.particles) {
            float progress = 1.0f - bubbleParticle.y;
            float baseSize = bubbleParticle.size * spanX;
            // The size grows by half its base for each unit risen, capped at progress 1.6.
            // Example: progress 0 gives 1.0× the base, 1 gives 1.5×, and 2.6 (an escaped bubble at
            // y = -1.6) gives 1.8×.
            float diameter = (Math.min(progress, 1.6f) * 0.5f + 1.0f) * baseSize;
            // Once above the top, the sideways swing is 1.6 times wider.
            float wobble = bubbleParticle.wobbleAmplitude * (bubbleParticle.y < 0.0f ? 1.6f : 1.0f);
            float drawX = (wobble * (float) Math.sin(this.elapsedSeconds * 7.5398226682211265 + bubbleParticle.wobblePhase) + bubbleParticle.x) * spanX + centerX;
            float drawY = bubbleParticle.y * spanY + centerY;

            // Fade in near the bottom, fade out near the top or while leaving the area.
            float alpha;
            // Fades in over the first 0.15 of the rise. Example: progress 0.075 gives alpha 0.275.
            if (progress < 0.15f) {
                alpha = progress / 0.15f * 0.55f;
            } else {
                alpha = 0.55f;
            }
            if (bubbleParticle.escapes) {
                if (bubbleParticle.y < 0.0f) {
                    // An escaping bubble fades linearly above the top. Example: y = -0.8 halves
                    // its alpha, and y = -1.6 reaches 0 just as it is recycled.
                    alpha *= 1.0f - -bubbleParticle.y / 1.6f;
                }
            } else if (progress > 0.7f) {
                // Other bubbles fade over the last 0.3 of the rise. Example: progress 0.85 gives
                // 0.55 × 0.5 = 0.275.
                alpha *= (1.0f - progress) / 0.3f;
            }

            if (alpha < 0.0f) {
                alpha = 0.0f;
            } else if (alpha > 1.0f) {
                alpha = 1.0f;
            }
            if (alpha <= 0.0f) continue;

            float radius = diameter / 2.0f;
            // Example: alpha 0.275 gives a fill alpha of round(56 × 0.5) = 28.
            int round = Math.round(FILL_ALPHA * alpha / 0.55f);
            this.fillPaint.setAlpha(round);
            int round2 = Math.round(STROKE_ALPHA * alpha / 0.55f);
            this.strokePaint.setAlpha(round2);

            canvas.drawCircle(drawX, drawY, radius, this.fillPaint);
            canvas.drawCircle(drawX, drawY, radius, this.strokePaint);
        }
    }

    @Override // android.view.View
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Bubbles are first created once the view has a real size; later resizes keep the existing
        // ones.
        if (width > 0 && height > 0 && this.particles == null) {
            BubbleParticle[] bubbleParticleArr = new BubbleParticle[16];
            for (int index = 0; index < 16; index++) {
                bubbleParticleArr[index] = createParticle(true);
            }
            this.particles = bubbleParticleArr;
        }
        updateAnimation();
    }

    @Override // android.view.View
    public void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        // Also called when an ancestor's visibility changes, but the check in updateAnimation
        // looks only at this view's own visibility.
        updateAnimation();
    }
}
