/*
 * Shows one bitmap loaded from the app assets, drawn at a fixed spot in the view and turned
 * continuously. loadSprite decodes it when the view attaches with a known size or receives a size.
 * updateAnimation then starts spinTicker, which advances angle from elapsed time and reposts
 * itself until spinning is cleared. onDraw scales the bitmap to a share of the view width and
 * rotates it about its own centre. Detaching stops the ticker and recycles the bitmap, so a later
 * attach or size change reloads it.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Draws a spinning sun sprite loaded from the assets.
 */
public class SpinningSpriteView extends View {
    /**
     * These give the sprite centre as fractions of the view width and height, and the sprite width
     * as a fraction of view width. A 1080 px wide view centres it at x ≈ 420 and draws it about
     * 77.8 px wide.
     */
    public final float CENTER_X_RATIO = 0.389f;
    public final float CENTER_Y_RATIO = 0.311f;
    public final float SCALE_RATIO = 0.072f;

    public final Paint spritePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Matrix spriteMatrix = new Matrix();
    public final RectF bounds = new RectF();

    public Bitmap sprite;
    public float angle = 0f;

    public boolean hasSize = false;
    public boolean attached = false;
    public boolean spinning = false;
    public long lastFrameNanos = 0L;

    public SpinningSpriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Loads only when no bitmap is held. A stream that fails to decode leaves sprite null, which
     * keeps the ticker from starting. Any failure is logged, and the stream is closed either way.
     */
    public final void loadSprite() {
        if (sprite != null) return;
        InputStream is = null;
        try {
            is = getContext().getAssets().open("scene-layers/summersun.png");
            Bitmap decoded = BitmapFactory.decodeStream(is);
            if (decoded != null) {
                sprite = decoded;
                int bitmapWidth = sprite.getWidth();
                int bitmapHeight = sprite.getHeight();
            }
        } catch (Throwable t) {
            ErrorLogger.logException("SpinningSpriteView.buildSprite", t);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Frame callback that reposts itself while spinning is set. The first tick after a start uses
     * dt 0, and each step is capped at 0.1 s.
     */
    public final Runnable spinTicker = new Runnable() {
        @Override
        public void run() {
            if (!spinning) return;

            long now = System.nanoTime();
            float dt;
            if (lastFrameNanos == 0L) {
                dt = 0f;
            } else {
                dt = (now - lastFrameNanos) / 1_000_000_000f;
            }
            lastFrameNanos = now;

            if (dt > 0.1f) dt = 0.1f;

            // Degrees per second
            angle += dt * 25.714285f;
            // 25.714285 degrees per second is one turn every 14 seconds. The wrap removes whole
            // turns, so angle stays within 0 to 360.
            if (angle >= 360f) angle -= 360f * (float) Math.floor(angle / 360f);

            invalidate();
            postOnAnimation(this);
        }
    };

    /**
     * Spins only when sized, attached, visible, with non-empty bounds and a loaded sprite; it acts
     * only when that outcome differs from spinning.
     */
    public final void updateAnimation() {
        boolean shouldSpin = hasSize && attached
                && getVisibility() == VISIBLE
                && getWidth() > 0 && getHeight() > 0
                && bounds.width() > 0 && bounds.height() > 0
                && sprite != null;

        if (shouldSpin && !spinning) {
            spinning = true;
            lastFrameNanos = 0L;
            postOnAnimation(spinTicker);
        } else if (!shouldSpin && spinning) {
            spinning = false;
            removeCallbacks(spinTicker);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // The bitmap is recycled on detach, so reattaching with a size already known loads it
        // again.
        if (sprite == null && getWidth() > 0 && getHeight() > 0) {
            loadSprite();
        }
        updateAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        spinning = false;
        removeCallbacks(spinTicker);
        if (sprite != null && !sprite.isRecycled()) {
            sprite.recycle();
        }
        sprite = null;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        hasSize = w > 0 && h > 0;
        // bounds follows the view size, and onDraw places the sprite from it.
        bounds.set(0f, 0f, w, h);
        if (w <= 0 || h <= 0) {
            updateAnimation();
            return;
        }

        if (sprite == null) {
            loadSprite();
        }

        updateAnimation();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Bitmap currentSprite = sprite;
        if (currentSprite == null || currentSprite.isRecycled()) return;

        final float width = bounds.width();
        final float height = bounds.height();
        if (width <= 0 || height <= 0) return;

        final int srcW = currentSprite.getWidth();
        if (srcW <= 0) return;

        final float targetWidth = width * SCALE_RATIO;
        // A single scale derived from width alone keeps the bitmap's aspect ratio.
        final float scale = targetWidth / (float) srcW;

        final float tx = bounds.left + width * CENTER_X_RATIO;
        final float ty = bounds.top  + height * CENTER_Y_RATIO;
        final float halfW = srcW * 0.5f;
        final float halfH = currentSprite.getHeight() * 0.5f;

        // Centres the bitmap on the origin, scales it, rotates it about its centre, then moves it
        // to the target point.
        spriteMatrix.reset();
        spriteMatrix.postTranslate(-halfW, -halfH);
        spriteMatrix.postScale(scale, scale);
        spriteMatrix.postRotate(angle);
        spriteMatrix.postTranslate(tx, ty);

        canvas.drawBitmap(currentSprite, spriteMatrix, spritePaint);
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }
}
