/*
 * Draws a bitmap sprite that flies along an eased quadratic curve from just outside the view's
 * top-left corner to an anchor point inside bounds, then hovers there with a gentle bob, tilt and
 * squash pulse. The self-reposting frameCallback advances the motion state (posX, posY, rotation,
 * squashY, alpha) once per animation frame and invalidates. onDraw renders that state through
 * drawSprite, either as one slice or as a trail slice above a body slice. updateAnimationState
 * starts or stops the frame loop as attachment, visibility, size and bitmap allow, and
 * onAttachedToWindow resets the state first so the fly-in replays on each attach.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import util.MathUtils;

public class FlyingSpriteView extends View {

    public Bitmap bitmap;
    /**
     * Fractions of bounds: with bounds 400x300 at the origin, the sprite settles with its centre
     * at (200, 90).
     */
    public float anchorX = 0.5f, anchorY = 0.3f;
    /**
     * Sprite width as a fraction of the bounds width; the height is that width times scale.
     */
    public float sizeRatio = 0.150f;
    public float startOffset = 0f;
    // Start position, as a fraction of the view size
    public final float startXFactor = -0.06f, startYFactor = -0.05f;
    // Scaling and trail
    public float scale = 1f;
    public int trailCount = 0;
    /**
     * Fraction of the sprite height given to the trail slice; it is used only when trailCount > 0
     * and trailSrcRect is not empty.
     */
    public float trailRatio = 0f;

    public final Rect trailSrcRect = new Rect(), spriteSrcRect = new Rect();
    public float posX, posY, rotation;
    public float elapsed = 0f;
    public float settleElapsed = 0f;
    public boolean settled = false;
    public float phase = 0f;
    /**
     * Position from the previous frame, used to find the heading; hasPrevPos is false after a
     * reset, so the first frame gets no tilt.
     */
    public float prevX, prevY;
    public boolean hasPrevPos = false;
    public float squashY = 1f;
    public float alpha = 0f;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Matrix matrix = new Matrix();
    public final RectF dstRect = new RectF();
    public final RectF bounds = new RectF();

    public boolean hasSize = false, attached = false, animating = false;
    public long lastFrameTime = 0L;
    // Flies in along a curve towards the anchor, then hovers there
    public final Runnable frameCallback = new Runnable() { public void run() {
        if (!animating) return;
        long now = System.nanoTime();
        // After a start or reset lastFrameTime is 0, so the first frame uses dt 0 and does not
        // jump; the clamp means a 0.5 s stall advances the motion by only 0.1 s.
        float dt = lastFrameTime == 0L ? 0f : (now - lastFrameTime) / 1_000_000_000f;
        lastFrameTime = now; if (dt > 0.1f) dt = 0.1f;

        RectF b = bounds; float w = b.width(), h = b.height();
        // Without usable bounds or a live bitmap the state freezes, but the loop below keeps
        // reposting.
        if (w >= 1f && h >= 1f && bitmap != null && !bitmap.isRecycled()) {
            float cx = b.left + w * anchorX, cy = b.top + h * anchorY;
            float x, y, sq, sp, rd;
            if (!settled) {
                // The flight lasts 3.6 s; p is normalised progress, so elapsed 1.8 gives p 0.5.
                elapsed += dt; float p = elapsed / 3.6f;
                if (p >= 1f) { p = 1f; settled = true; settleElapsed = 0f; }
                // Ease-out: p 0.5 gives g of about 0.81, so most of the distance is covered early
                // in the flight.
                float g = 1f - (float) Math.pow(1.0 - (double) p, 2.4);
                // Start position is relative to the view size
                float pad = getWidth() * startXFactor;

                float sx = pad, sy = getHeight() * startYFactor;
                // The curve's control point (mx, my) is derived from the anchor and start
                // coordinates through MathUtils.interpolate.
                float mx = MathUtils.interpolate(cx, pad, 0.65f, pad);
                float my = MathUtils.interpolate(cy, sy, 0.15f, sy);
                float v = 1f - g;
                // Quadratic Bezier weights, which always sum to 1; at g 0.81 they are about 0.036,
                // 0.31 and 0.66.
                float q0 = v * v, q1 = 2f * v * g, q2 = g * g;
                // The wobble radius shrinks linearly with progress: with w 400 it is 10 px at p 0
                // and 0 on arrival.
                float r = p < 1f ? w * 0.025f * (1f - p) : 0f;
                x = q0 * sx + q1 * mx + q2 * cx + (float) Math.sin(elapsed * 10.053097f) * r;
                y = q0 * sy + q1 * my + q2 * cy + r * 0.5f * (float) Math.cos(elapsed * 13.069025f);
                // Tilt along the direction of flight, limited to about +-18 degrees
                float vx = x - prevX, vy = y - prevY;
                // This must run before prevX and prevY are overwritten below. Moves under 0.1 px
                // (squared 0.01) give no tilt, and the factor 1 - p*p brings the tilt to 0 on
                // arrival.
                if (hasPrevPos && vx * vx + vy * vy > 0.01f) rd = Math.max(-0.31f, Math.min(0.31f, (float) Math.atan2(vy, vx) * 0.35f)) * (1f - p * p);
                else rd = 0f;
                sq = 0.55f; sp = 8f;
            } else {
                settleElapsed += dt; float t = settleElapsed;
                // The hover bob has an amplitude of 1.2% of the bounds height and a period of 2 s.
                x = cx; y = cy + h * 0.012f * (float) Math.sin(t * 3.1415927f);
                rd = (float) Math.sin(t * 2.0734513f) * 0.05f; sq = 0.3f; sp = 0.55f;
            }
            // phase advances sp full cycles per second: 8 in flight and 0.55 while hovering.
            phase += 6.2831855f * sp * dt;
            // Alpha ramps up over the first 0.3 s: elapsed 0.15 gives 0.5.
            if (alpha < 1f && !settled) alpha = Math.min(1f, elapsed / 0.3f); else alpha = 1f;
            prevX = x; prevY = y; hasPrevPos = true;
            posX = x; posY = y; rotation = rd;
            // squashY swings between 1 and 1 - sq, so between 1 and 0.45 in flight and between 1
            // and 0.7 while hovering.
            squashY = 1f - (0.5f - (float) Math.cos(phase) * 0.5f) * sq;
        }
        // The loop reposts itself on every frame; it only ends through the animating check at the
        // top.
        invalidate(); postOnAnimation(this);
    }};

    /**
     * setWillNotDraw(false) makes the view call onDraw.
     */
    public FlyingSpriteView(Context context, AttributeSet attrs) { super(context, attrs); setWillNotDraw(false); }

    public final void drawSprite(Canvas c, Rect src, float sy, float dw, float dh, float sx, float stx, float sty, float ax, float ay, float r) {
        if (dw <= 0f || dh <= 0f || src.width() <= 0 || src.height() <= 0) return;
        Matrix m = matrix; m.reset();
        // The post* calls apply in sequence: the squash in the slice's own space, then a rotation
        // about (ax, ay), the full sprite centre shared by both slices, then a move to (stx, sty).
        // Because of this, the trail and the body turn as one piece.
        m.postScale(sx, 1f, 0f + dw * 0.5f, sy + 0.5f * dh); // horizontal squash around the slice centre
        m.postRotate(r, ax, ay); m.postTranslate(stx, sty);
        // save and restoreToCount keep the concat from affecting later draws on the canvas.
        int s = c.save(); c.concat(m);
        RectF d = dstRect; d.set(0f, sy, 0f + dw, sy + dh); // Set dstRect for slicing
        c.drawBitmap(bitmap, src, d, paint); c.restoreToCount(s);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled() || alpha <= 0f) return;
        float totalW = bounds.width(); if (totalW < 1f) return;
        
        // Example: bounds width 400, sizeRatio 0.15, scale 1 and trailRatio 0.25 give dw 60, dh
        // 60, th 15 and ds 45.
        float dw = totalW * sizeRatio, dh = dw * scale, th = dh * trailRatio, ds = dh - th;
        // Alpha 0.5 becomes 128.
        int alphaInt = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        paint.setAlpha(alphaInt);
        
        float rd = (float) Math.toDegrees(rotation);
        float ax = dw * 0.5f, ay = dh * 0.5f;
        // posX and posY mark the sprite centre, so the top-left corner is offset from them by half
        // the size.
        float left = posX - ax, top = posY - ay;
        
        // The trail is drawn unsquashed on top, and the body is drawn below it, starting at offset
        // th, with the squash applied.
        if (trailCount > 0 && !trailSrcRect.isEmpty()) {
            drawSprite(canvas, trailSrcRect, 0f, dw, th, 1f, left, top, ax, ay, rd);
            drawSprite(canvas, spriteSrcRect, th, dw, ds, squashY, left, top, ax, ay, rd);
        } else {
            drawSprite(canvas, spriteSrcRect, 0f, dw, dh, squashY, left, top, ax, ay, rd);
        }
    }

    public final void updateAnimationState() {
        // Every condition must hold for the loop to run; losing any one of them stops it.
        boolean should = hasSize && attached && getVisibility() == View.VISIBLE && getWidth() > 0 && getHeight() > 0 && bounds.width() > 0f && bounds.height() > 0f && bitmap != null && !bitmap.isRecycled();
        // Clearing lastFrameTime makes the first frame after a start use dt 0.
        if (should && !animating) { animating = true; lastFrameTime = 0; postOnAnimation(frameCallback); }
        else if (!should && animating) { animating = false; removeCallbacks(frameCallback); }
    }

    /**
     * alpha 0 keeps the sprite hidden until the first frame has computed a position.
     */
    public final void resetAnimation() { elapsed=0f; settleElapsed=0f; settled=false; phase=0f; hasPrevPos=false; alpha=0f; lastFrameTime=0L; }

    /**
     * Resetting before starting makes each attach replay the fly-in from the start.
     */
    @Override
    public void onAttachedToWindow() { super.onAttachedToWindow(); attached = true; resetAnimation(); updateAnimationState(); }

    /**
     * Stops the loop without resetting; the next attach performs the reset.
     */
    @Override
    public void onDetachedFromWindow() { super.onDetachedFromWindow(); attached = false; animating = false; removeCallbacks(frameCallback); }

    /**
     * Visibility changes can start or stop the loop.
     */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); updateAnimationState(); }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) { super.onSizeChanged(w, h, oldw, oldh); updateAnimationState(); }
}
