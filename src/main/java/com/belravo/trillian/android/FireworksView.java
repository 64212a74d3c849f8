/*
 * Animates fireworks bursts built from teardrop sprites. buildSprites renders five bitmaps, one
 * per BURST_COLORS row, once the view has a size; on each animation frame frameCallback launches a
 * burst when nextBurstTime is reached and fewer than three are live, ages every burst and drops
 * those reaching 1.7 s, and onDraw places each spark from its burst's age. updateAnimationState
 * runs the loop only while attached, visible, sized, with sprites built and autoLaunch set, and
 * detaching recycles the sprites so they are rebuilt on the next attach or size change.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import util.MathUtils;

import java.util.ArrayList;
import java.util.Random;

public class FireworksView extends View {
    private static final float BURST_MAX_AGE = 1.7f;
    private static final float BURST_SPACING_MAX = 1.3f;
    private static final float BURST_SPACING_MIN = 0.45f;
    /**
     * Each row gives the outer, middle and inner fill of one sprite as RGB without an alpha byte;
     * buildSprites adds full opacity.
     */
    public static final int[][] BURST_COLORS = {new int[]{9411507, 13358048, 16777215}, new int[]{16723310, 16742943, 16769610}, new int[]{2831615, 16732070, 16767468}, new int[]{2072122, 7328031, 15400842}, new int[]{2059263, 2082815, 14087423}};
    /**
     * Design width of a sprite in path units; 16.71, the x of every shape, is its centre column.
     */
    private static final float STARBURST_W = 33.42f;
    private static final float BURST_RADIUS_FRAC = 0.085f;
    /**
     * Most bursts alive at once; while three are live a due launch is skipped without moving
     * nextBurstTime, so it fires as soon as one is removed.
     */
    private static final int   BURST_CAP       = 3;

    public final Runnable frameCallback = new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            if (!FireworksView.this.animating) {
                return;
            }
            long now = System.nanoTime();
            float dt = FireworksView.this.lastFrameTime == 0 ? 0.0f : (float) (now - FireworksView.this.lastFrameTime) / 1.0E9f;
            FireworksView.this.lastFrameTime = now;
            if (dt > 0.1f) {
                dt = 0.1f;
            }
            ArrayList<Burst> list = FireworksView.this.bursts;
            // Time, launches and ageing stop while paused or without sprites, but the loop still
            // invalidates and reposts every frame.
            if (!FireworksView.this.paused && FireworksView.this.sprites != null) {
                FireworksView.this.elapsedTime += dt;
                float f = FireworksView.this.elapsedTime;
                if (FireworksView.this.autoLaunch && FireworksView.this.launching && f >= FireworksView.this.nextBurstTime && list.size() < FireworksView.BURST_CAP) {
                    int width = FireworksView.this.getWidth();
                    int height = FireworksView.this.getHeight();
                    if (width >= 1 && height >= 1 && FireworksView.this.sprites != null && FireworksView.this.sprites.length != 0) {
                        // Outer ring radius is 20% of the shorter side; e.g. a 1000×1800 view
                        // gives dim 200.
                        float dim = Math.min(width, height) * 0.2f;
                        Burst burst = new Burst();
                        float topY = height * 0.06f;
                        // Keep bursts above the launch ceiling when one is set
                        float bottomLimit = FireworksView.this.launchCeiling > 0.0f ? FireworksView.this.launchCeiling - dim : height * 0.4f;
                        if (bottomLimit < 1.0f + topY) {
                            bottomLimit = 1.0f + topY;
                        }
                        burst.x = FireworksView.this.randomBetween(width * 0.12f, width * 0.88f);
                        burst.y = FireworksView.this.randomBetween(topY, bottomLimit);
                        burst.age = 0.0f;
                        burst.spriteIndex = FireworksView.this.random.nextInt(FireworksView.this.sprites.length);
                        float[] radiusScale = new float[5];
                        float[] sizeScale = new float[5];
                        float[] alpha = new float[5];
                        int[] counts = new int[5];
                        int total = 0;
                        // Five concentric rings, each holding as many sparks as fit around its circumference
                        for (int i = 0; i < 5; i++) {
                            // Ring i uses f = (i + 1) / 5: radius f × dim, spark height 0.085 ×
                            // dim × (0.4 + 0.6f) and alpha 0.45 + 0.55f, so outer rings are wider,
                            // with bigger and brighter sparks.
                            float sparkH = (dim * BURST_RADIUS_FRAC) * (0.6f * ((i + 1) / 5.0f) + 0.4f);
                            radiusScale[i] = ((i + 1) / 5.0f) * dim;
                            sizeScale[i] = sparkH;
                            alpha[i] = 0.45f + (0.55f * ((i + 1) / 5.0f));
                            // Sparks per ring are the circumference over 2.4 spark heights, at
                            // least 6; dim cancels out, so e.g. the inner ring gets floor(2π × 0.2
                            // / (0.204 × 0.52)) = 11 and the outer ring 30 whatever the view size.
                            counts[i] = Math.max(6, (int) Math.floor((3.141592653589793d * 2.0d) * radiusScale[i] / (sparkH * 2.4f)));
                            total += counts[i];
                        }
                        Spark[] arr = new Spark[total];
                        int index = 0;
                        for (int ring = 0; ring < 5; ring++) {
                            // Each ring gets its own random phase, with its sparks evenly spaced
                            // from it.
                            float off = FireworksView.this.randomBetween(0.0f, 6.2831855f);
                            int k = 0;
                            while (k < counts[ring]) {
                                float a = off + ((float) ((k * 3.141592653589793d) * 2.0d / counts[ring]));
                                Spark s = new Spark();
                                s.angle = a;
                                s.radius = radiusScale[ring];
                                s.size = sizeScale[ring];
                                s.alpha = alpha[ring];
                                // Adding 90° turns the sprite's downward tip towards the burst
                                // centre and its round end outward.
                                s.rotation = (float) Math.toDegrees(a) + 90.0f;
                                arr[index] = s;
                                k++;
                                index++;
                            }
                        }
                        burst.sparks = arr;
                        list.add(burst);
                    }
                    // Set after every due launch, even one skipped for a zero size, so the next
                    // comes 0.45–1.3 s later.
                    FireworksView.this.nextBurstTime = f + FireworksView.this.randomBetween(FireworksView.BURST_SPACING_MIN, FireworksView.BURST_SPACING_MAX);
                }
                // Walking backwards lets remove(k2) run without skipping the next burst.
                int k2 = list.size() - 1;
                while (k2 >= 0) {
                    Burst burst2 = list.get(k2);
                    burst2.age += dt;
                    if (burst2.age >= FireworksView.BURST_MAX_AGE) {
                        list.remove(k2);
                    }
                    k2--;
                }
            }
            FireworksView.this.invalidate();
            FireworksView.this.postOnAnimation(this);
        }
    };
    public final Paint paint = new Paint(3);
    public final Matrix matrix = new Matrix();
    public final Random random = new Random();
    public final ArrayList<Burst> bursts = new ArrayList<>();
    public Bitmap[] sprites;
    public float spriteSize;
    public float spriteHeight;
    public final boolean paused;
    public boolean animating = false;
    public long lastFrameTime = 0;
    public boolean launching = true;
    public float launchCeiling = 0.0f;
    public float nextBurstTime = 0.0f;
    public boolean autoLaunch = false;
    public boolean attached = false;
    public float elapsedTime = 0.0f;

    public static final class Spark {
        public float angle;
        public float radius;
        public float size;
        public float alpha;
        public float rotation;
    }

    public static final class Burst {
        public float age;
        public int spriteIndex;
        public Spark[] sparks;
        public float x;
        public float y;
    }

    public FireworksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paused = false;
        setWillNotDraw(false);
        // The first burst comes 0.2–0.8 s of running time after the loop starts.
        this.nextBurstTime = randomBetween(0.2f, 0.8f);
    }

    // Teardrop shape: a circle joined by tangent lines to a tip point below it
    public static Path buildBurstPath(float centerY, float radius, float tipY, float scale) {
        // With d = tipY − centerY, the lines from the tip touch the circle where the radius makes
        // acos(r / d) with the axis; min(1, …) keeps acos defined if the tip lies inside the
        // circle. For the outer shape d = 46.71, r / d ≈ 0.358 and tangentAngle ≈ 69°.
        float tangentAngle = (float) Math.acos(Math.min(1.0, radius / (tipY - centerY)));
        // Angles run from +x with y pointing down, so π/2 is straight down; this is the right
        // tangent point, ≈21° for the outer shape.
        float startAngle = 1.5707964f - tangentAngle;
        Path path = new Path();
        float tipX = 16.71f * scale;
        float tipYScaled = tipY * scale;
        path.moveTo(tipX, tipYScaled);
        double start = startAngle;
        path.lineTo(((float) Math.cos(start) * radius + 16.71f) * scale, ((float) Math.sin(start) * radius + centerY) * scale);
        float startDegrees = (float) Math.toDegrees(start);
        // The sweep equals 2 × tangentAngle − 360°, a negative arc over the top of the circle to
        // the left tangent point, ≈ −222° for the outer shape.
        float sweepDegrees = (float) Math.toDegrees(tangentAngle + 1.5707964f - startAngle) - 360.0f;
        path.arcTo(new RectF((16.71f - radius) * scale, (centerY - radius) * scale, (16.71f + radius) * scale, (centerY + radius) * scale), startDegrees, sweepDegrees);
        path.lineTo(tipX, tipYScaled);
        path.close();
        return path;
    }

    public final void buildSprites() {
        // Sprites are 64 px per density unit wide, never below 64 px; e.g. density 3 gives 192 ×
        // 364.35 px, rounded up to a 192 × 365 bitmap.
        float size = Math.max(1.0f, getResources().getDisplayMetrics().density) * 64.0f;
        float scale = size / STARBURST_W;
        this.spriteSize = size;
        // 1.8976661 × 33.42 = 63.42, the outer shape's tip, so the height just holds the tallest
        // path.
        this.spriteHeight = 1.8976661f * size;
        int bitmapWidth = Math.max(1, (int) Math.ceil(size));
        int bitmapHeight = Math.max(1, (int) Math.ceil(this.spriteHeight));
        Paint fill = new Paint(1);
        fill.setStyle(Paint.Style.FILL);
        Bitmap[] bitmaps = new Bitmap[5];
        for (int i = 0; i < 5; i++) {
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            int[][] colors = BURST_COLORS;
            fill.setColor(colors[i][0] | 0xFF000000);
            // Shapes are drawn outer to inner, each smaller one painted over the previous.
            canvas.drawPath(buildBurstPath(16.71f, 16.71f, 63.42f, scale), fill);
            fill.setColor(colors[i][1] | 0xFF000000);
            canvas.drawPath(buildBurstPath(20.82f, 11.21f, 54.74f, scale), fill);
            fill.setColor(colors[i][2] | 0xFF000000);
            canvas.drawPath(buildBurstPath(25.05f, 6.85f, 45.79f, scale), fill);
            bitmaps[i] = bitmap;
        }
        this.sprites = bitmaps;
    }

    public final void updateAnimationState() {
        // paused is always false, and autoLaunch starts false and is not set in this class, so the
        // loop stays off until other code sets it and calls this again.
        boolean needAnimation = !this.paused && this.attached && getVisibility() == 0 && getWidth() > 0 && getHeight() > 0 && this.sprites != null && this.autoLaunch;
        if (needAnimation && !this.animating) {
            this.animating = true;
            this.lastFrameTime = 0;
            postOnAnimation(this.frameCallback);
        } else if (!needAnimation && this.animating) {
            this.animating = false;
            removeCallbacks(this.frameCallback);
        }
    }

    public final float randomBetween(float min, float max) {
        return MathUtils.scaledDifference(max, min, this.random.nextFloat(), min);
    }

    @Override // android.view.View
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attached = true;
        // A re-attach at an unchanged size gets no onSizeChanged call, so sprites recycled on
        // detach are rebuilt here.
        if (this.sprites == null && getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
        updateAnimationState();
    }

    @Override // android.view.View
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        this.animating = false;
        removeCallbacks(this.frameCallback);
        // The sprites are built again on the next attach or size change.
        if (this.sprites != null) {
            for (Bitmap bmp : this.sprites) {
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
            this.sprites = null;
        }
    }

    @Override // android.view.View
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sprites depend on density, not view size, so they are built only while none exist; a
        // failed build is logged and leaves sprites null, which keeps the loop off.
        if (w > 0 && h > 0 && this.sprites == null) {
            try {
                buildSprites();
            } catch (Throwable t) {
                ErrorLogger.logError("FireworksView.buildSprites: ", "Trillian/UI", t);
            }
        }
        updateAnimationState();
    }

    @Override // android.view.View
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimationState();
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        if (this.sprites != null && !(this.spriteSize <= 0.0f)) {
            for (int n = 0; n < this.bursts.size(); n++) {
                Burst burst = this.bursts.get(n);
                float age = burst.age;
                // Ease-out expansion over the first half second, then fade out towards the end of life
                float remaining = 1.0f - Math.min(1.0f, age / 0.5f);
                float expansion = 1.0f - remaining * remaining * remaining;
                float throb = 0.6f * expansion + 0.4f;
                // The burst sinks 13 × age² px, about 37.6 px by 1.7 s.
                float lift = age * age * 13.0f;
                // Opacity stays 1 until 0.765 s, then falls linearly to 0 at 0.765 + 0.935 = 1.7
                // s, the age at which the burst is removed.
                float op = age > 0.765f ? Math.max(0.0f, 1.0f - ((age - 0.765f) / 0.93500006f)) : 1.0f;
                Bitmap sprite = this.sprites[burst.spriteIndex];
                if (sprite != null && !sprite.isRecycled()) {
                    for (int i = 0; i < burst.sparks.length; i++) {
                        Spark s = burst.sparks[i];
                        float sparkRadius = s.radius * expansion;
                        float px = (float) Math.cos(s.angle) * sparkRadius + burst.x;
                        float py = (float) Math.sin(s.angle) * sparkRadius + burst.y + lift;
                        // Scales the sprite so its width becomes size × throb.
                        float sparkScale = s.size * throb / this.spriteSize;
                        int alpha = Math.round(s.alpha * 255.0f * op * 1.0f);
                        if (alpha > 0) {
                            if (alpha > 255) {
                                alpha = 255;
                            }
                            Matrix m = this.matrix;
                            // Order matters: centre the sprite on the origin, scale, rotate about
                            // that centre, then move it to the spark position.
                            m.reset();
                            m.postTranslate((-this.spriteSize) * 0.5f, (-this.spriteHeight) * 0.5f);
                            m.postScale(sparkScale, sparkScale);
                            m.postRotate(s.rotation);
                            m.postTranslate(px, py);
                            Paint p = this.paint;
                            p.setAlpha(alpha);
                            canvas.drawBitmap(sprite, m, p);
                        }
                    }
                }
            }
        }
    }
}
