/*
 * Animates falling snowflakes over the view and lets them build up snow piles that strong wind can
 * melt. onSizeChanged derives a width-based scale, renders three snowflake sprite bitmaps when
 * none exist and creates a flake population sized from the aspect ratio. updateAnimation starts or
 * stops the self-reposting frameTicker based on the enabled, attached, visible and sized state.
 * Each tick advances gust-driven wind, melts piles, moves flakes, recycles those that leave the
 * screen or land on a pile, and evens out pile columns. onDraw paints the flakes from the sprites
 * and each pile as a smoothed outline; detaching recycles the sprites and reattaching rebuilds
 * them.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import util.MathUtils;

import java.util.Random;

public class SnowfallView extends View {
    /**
     * createFlake reads each row in this order: min and max size, min and max alpha, min and max
     * sway amplitude, and a base fall speed. Sizes and sway are multiplied by scale, and fall
     * speed is varied by plus or minus 20 percent and multiplied by density.
     */
    public static final float[] smallFlakeParams  = {  5f,  8f, 110f, 150f, 3f,  8f, 35f };
    public static final float[] mediumFlakeParams = {  9f, 14f, 166f, 204f, 5f, 11f, 60f };
    public static final float[] largeFlakeParams  = { 16f, 32f, 214f, 245f, 8f, 18f, 92f };

    /**
     * Per-flake state. posX is the sway centre; the ticker and onDraw both add swayAmplitude times
     * sin(swayPhase) to it to get the drawn x.
     */
    public static final class Snowflake {
        public float posX, posY;
        public float size;
        public int alpha;

        public float swayAmplitude;
        public float swaySpeed;
        public float swayPhase;

        public float spinSpeed;
        public float angle;

        public float fallSpeed;
        public float driftSpeed;

        public int spriteIndex;
    }

    /**
     * A row of count equal-width columns spanning width from left, whose heights rise upward from
     * the floor line top.
     */
    public static final class SnowPile {
        public float left;
        public float top;
        public float width;
        public float[] heights;
        public int count;
    }

    /**
     * View width divided by 1024, set in onSizeChanged; a 1024 px wide view gives 1.
     */
    public float scale = 1f;
    public final boolean frozen = false;

    public Snowflake[] flakes;
    public SnowPile[]  piles;

    public Bitmap[] sprites;
    public float spriteSize;
    public float spriteHalfSize;

    public final Paint spritePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Matrix spriteMatrix = new Matrix();
    public final Random random = new Random();

    /**
     * Set to 30 dp. A flake is recycled once its top passes this far below the bottom edge, and it
     * respawns between one and two times this distance above the top.
     */
    public float fallLimit;

    /**
     * windAngle eases toward windTargetAngle, which alternates between 0 and a gust value.
     * windTimer counts seconds of ticks, and nextGustTime is the windTimer value at which the
     * target next switches.
     */
    public float windAngle       = 0f;
    public float windTargetAngle = 0f;
    public float windTimer       = 0f;
    public float nextGustTime    = 0f;

    /**
     * Set to 60 dp; a flake whose swayed x drifts this far past either side is recycled.
     */
    public float edgeMargin;

    /**
     * Pile tuning in pixels: the height added per landing, the column height cap, and the
     * neighbour height difference tolerated before smoothing moves snow.
     */
    public float pileRaiseStep;
    public float pileMaxHeight;
    public float pileMinGap;

    public boolean enabled = false;
    public final Paint pilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path pilePath = new Path();

    public final float dp() { return getResources().getDisplayMetrics().density; }

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);

        // windTimer only advances during ticks, so the first gust comes after 10 to 14 seconds of
        // running time.
        nextGustTime = randomBetween(0f, 4f) + 10f;
    }

    public final Snowflake createFlake(float[] p, int panelWidth, int panelHeight) {
        Snowflake s = new Snowflake();
        s.size       = randomBetween(p[0], p[1]) * scale;
        s.alpha      = Math.round(randomBetween(p[2], p[3]));
        s.swayAmplitude   = randomBetween(p[4], p[5]) * scale;
        s.swaySpeed       = randomBetween(0.08f, 0.22f);
        s.swayPhase       = randomBetween(0f, (float)(Math.PI * 2));
        // A random rate of 0.18 to 0.5 radians per second, multiplied by 57.2958 to give degrees
        // per second, with a random direction.
        s.spinSpeed = randomBetween(0.18f, 0.5f)
                * 57.2958f
                * (random.nextBoolean() ? 1f : -1f);
        s.angle           = randomBetween(0f, 360f);
        // For a small flake the base 35 gives 28 to 42 before density, so 56 to 84 px per second
        // at density 2.
        float fall    = randomBetween(p[6] * 0.8f, p[6] * 1.2f);
        s.fallSpeed       = fall * dp();
        s.driftSpeed      = randomBetween(0.5f, 1.4f);
        s.posX                   = randomBetween(0f, panelWidth);
        // Initial y may be anywhere from 60 dp above the top down to the bottom edge, so the view
        // starts already filled rather than waiting for a first wave to fall in.
        s.posY                   = randomBetween(-60f * dp(), panelHeight);
        // Uses index 0 while sprites are not built yet; onDraw indexes sprites with this value.
        s.spriteIndex            = random.nextInt(sprites != null ? sprites.length : 1);
        return s;
    }

    public boolean attached        = false;
    public boolean running         = false;
    public long    lastFrameNanos  = 0L;

    /**
     * Frame callback that reposts itself with postOnAnimation until running is cleared;
     * updateAnimation and onDetachedFromWindow clear it and remove the pending post.
     */
    public final Runnable frameTicker = new Runnable() {
        @Override public void run() {
            if (!running) return;

            long now = System.nanoTime();
            float dt;
            // lastFrameNanos is 0 right after a start, so the first frame moves nothing instead of
            // measuring from a stale time.
            if (lastFrameNanos == 0L) {
                dt = 0f;
            } else {
                dt = (now - lastFrameNanos) / 1_000_000_000f;
            }
            lastFrameNanos = now;
            // Caps the step at 0.1 s so that after a stalled frame flakes and wind do not jump far
            // in a single update.
            if (dt > 0.1f) dt = 0.1f;

            if (flakes != null && !frozen) {
                float driveForce = dp();

                windTimer += dt;
                // The target alternates. When a gust ends, the air stays calm for 9 to 16 s; when
                // calm ends, a gust of 150 to 330 with a random sign lasts 2.5 to 5 s.
                if (windTimer >= nextGustTime) {
                    if (windTargetAngle != 0f) {
                        windTargetAngle = 0f;
                        nextGustTime = windTimer + randomBetween(9f, 16f);
                    } else {
                        float strength = randomBetween(150f, 330f) * (random.nextBoolean() ? 1f : -1f);
                        windTargetAngle = strength;
                        nextGustTime = windTimer + randomBetween(2.5f, 5f);
                    }
                }

                // Moves windAngle by a fraction of the remaining gap each tick. At 60 fps dt is
                // about 0.0167, giving about 2.5 percent per frame, so a change builds over a few
                // seconds.
                float lerp = Math.min(1f, 1.5f * dt);
                windAngle += (windTargetAngle - windAngle) * lerp;

                if (piles != null) {
                    // Only wind beyond 90 melts piles. With windAngle 200, density 2 and dt
                    // 0.0167, the excess of 110 gives 2 × 110 × 0.09 × 0.0167 ≈ 0.33 px removed
                    // from every column per frame, floored at 0.
                    float meltExcess = Math.abs(windAngle) - 90f;
                    if (meltExcess > 0f) {
                        float meltRate = driveForce * (meltExcess * 0.09f * dt);
                        if (meltRate > 0f) {
                            for (SnowPile pile : piles) {
                                for (int j = 0; j < pile.count; j++) {
                                    pile.heights[j] -= meltRate;
                                    if (pile.heights[j] < 0f) pile.heights[j] = 0f;
                                }
                            }
                        }
                    }
                }

                int panelWidth  = getWidth();
                int panelHeight = getHeight();
                float maxY = panelHeight + fallLimit;
                boolean hasPiles = piles != null && piles.length > 0;
                // Horizontal speed in px per second is windAngle times density times each flake's
                // driftSpeed, so flakes with driftSpeed 0.5 to 1.4 spread apart during a gust.
                float windOffset = windAngle * driveForce;

                for (Snowflake s : flakes) {
                    s.posY    += s.fallSpeed * dt;
                    s.posX       += windOffset * s.driftSpeed * dt;
                    s.swayPhase += s.swaySpeed * (float)(Math.PI * 2) * dt;
                    s.angle  += s.spinSpeed * dt;

                    // This is the same swayed x that onDraw uses, so edge and pile checks match
                    // what is on screen.
                    float renderX = s.posX + s.swayAmplitude * (float)Math.sin(s.swayPhase);
                    boolean belowScreen = (s.posY - s.size) > maxY;
                    if (belowScreen || renderX < -edgeMargin || renderX > panelWidth + edgeMargin) {
                        resetFlake(s, panelWidth);
                        continue;
                    }

                    if (!hasPiles) continue;
                    float flakeBottom = s.posY + s.size;
                    // This is the bottom before this frame's fall. A flake lands only on the frame
                    // its bottom crosses the surface from above, so a flake already below a
                    // surface passes through it.
                    float prevBottom = flakeBottom - s.fallSpeed * dt;

                    for (SnowPile pile : piles) {
                        if (renderX < pile.left || renderX > pile.left + pile.width) continue;
                        // Column from the swayed x: with left 0, width 300 and count 10, x 125
                        // falls in column 4. The clamps put x exactly at the right edge into the
                        // last column.
                        int col = (int)((renderX - pile.left) / (pile.width / pile.count));
                        if (col < 0) col = 0;
                        if (col >= pile.count) col = pile.count - 1;
                        float surfaceY = pile.top - pile.heights[col];
                        if (prevBottom < surfaceY && flakeBottom >= surfaceY) {
                            // A full column stops growing but still absorbs the flake. Neighbours
                            // gain 30 percent of the step, capped at pileMaxHeight, which rounds
                            // the heap.
                            if (pile.heights[col] < pileMaxHeight) {
                                pile.heights[col] = Math.min(pileMaxHeight, pile.heights[col] + pileRaiseStep);
                                float spread = pileRaiseStep * 0.3f;
                                if (col > 0)             pile.heights[col - 1] = Math.min(pileMaxHeight, pile.heights[col - 1] + spread);
                                if (col < pile.count - 1) pile.heights[col + 1] = Math.min(pileMaxHeight, pile.heights[col + 1] + spread);
                            }
                            resetFlake(s, panelWidth);
                            // Stops testing further piles, since the flake has already been
                            // respawned.
                            break;
                        }
                    }
                }

                if (hasPiles && piles != null) {
                    for (SnowPile pile : piles) {
                        // Left-to-right pass that moves a quarter of any difference beyond
                        // pileMinGap from the higher column to the lower one. Heights 10 and 2
                        // with gap 4 give excess 4 and transfer 1, ending at 9 and 3. Each pair
                        // sees the values already changed for the pair before it.
                        for (int j = 0; j < pile.count - 1; j++) {
                            float diff = pile.heights[j] - pile.heights[j + 1];
                            float excessDiff = Math.abs(diff) - pileMinGap;
                            if (excessDiff > 0f) {
                                float transfer = excessDiff * 0.5f * 0.5f;
                                if (diff > 0f) { pile.heights[j] -= transfer; pile.heights[j + 1] += transfer; }
                                else { pile.heights[j] += transfer; pile.heights[j + 1] -= transfer; }
                            }
                        }
                    }
                }
            }

            // Redraws and queues the next tick on every run while running is set.
            invalidate();
            postOnAnimation(this);
        }
    };

    /**
     * Runs the ticker only when enabled, attached, visible, sized and holding flakes. Repeated
     * calls do nothing unless that outcome differs from running.
     */
    public final void updateAnimation() {
        boolean shouldRun = enabled && attached
                && getVisibility() == VISIBLE
                && getWidth() > 0 && getHeight() > 0
                && flakes != null
                && !frozen;
        if (shouldRun && !running) {
            running = true;
            // Zeroing makes the first tick after a restart use dt 0 instead of the whole paused
            // time.
            lastFrameNanos = 0L;
            postOnAnimation(frameTicker);
        } else if (!shouldRun && running) {
            running = false;
            removeCallbacks(frameTicker);
        }
    }

    /** Returns a random value between min and max. */
    public final float randomBetween(float min, float max) {
        return MathUtils.interpolate(max, min, random.nextFloat(), min);
    }

    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Sprites are recycled on detach. A view reattached with its size already known rebuilds
        // them by replaying onSizeChanged with equal old and new sizes, which keeps the existing
        // flakes.
        if (sprites == null && getWidth() > 0 && getHeight() > 0) {
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
        updateAnimation();
    }

    @Override public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        running  = false;
        removeCallbacks(frameTicker);
        // Recycles the sprite bitmaps and drops the array; onDraw draws nothing while sprites is
        // null.
        if (sprites != null) {
            for (Bitmap b : sprites) {
                if (b != null && !b.isRecycled()) b.recycle();
            }
            sprites = null;
        }
    }

    @Override public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    @Override public final void onDraw(Canvas canvas){
        // Nothing is drawn until onSizeChanged has built both the flakes and the sprites.
        if (flakes == null || sprites == null || spriteSize <= 0f) return;

        for (Snowflake s : flakes) {
            Bitmap sprite = sprites[s.spriteIndex];
            if (sprite == null || sprite.isRecycled()) continue;

            // Every flake shares a sprite drawn at the largest size. A 5 px small flake at scale 1
            // draws at 5 / 51.2 ≈ 0.1 of it. Both values carry scale, so the ratio does not depend
            // on view width.
            float drawScale = s.size / spriteSize;
            float posX     = s.posX + s.swayAmplitude * (float)Math.sin(s.swayPhase);

            // The matrix steps apply in order: centre the texture on the origin, scale it, rotate
            // it about that centre, then move it to the flake position.
            spriteMatrix.reset();
            spriteMatrix.postTranslate(-spriteHalfSize, -spriteHalfSize);
            spriteMatrix.postScale(drawScale, drawScale);
            spriteMatrix.postRotate(s.angle);
            spriteMatrix.postTranslate(posX, s.posY);

            spritePaint.setAlpha(s.alpha);
            canvas.drawBitmap(sprite, spriteMatrix, spritePaint);
        }

        if (piles != null) {
            pilePaint.setColor(0xF2FFFFFF);
            for (SnowPile pile : piles) {
                // Skips piles with no width or columns, which also avoids dividing by zero below,
                // and piles whose columns are all 0.5 px or lower.
                if (pile.width <= 0f || pile.count <= 0) continue;
                boolean hasPile = false;
                for (float h : pile.heights) if (h > 0.5f) { hasPile = true; break; }
                if (!hasPile) continue;

                float colWidth = pile.width / pile.count;
                float floorY   = pile.top;

                // The outline rises up the left edge to the first column height and runs across to
                // that column's centre. Quadratic curves then use each previous column centre as
                // the control point and end halfway to the next centre. Finally it goes to the
                // right edge at the last column height and back down to the floor.
                pilePath.rewind();
                pilePath.moveTo(pile.left, floorY);
                pilePath.lineTo(pile.left, floorY - pile.heights[0]);

                float prevX = pile.left + colWidth * 0.5f;
                float prevY = floorY - pile.heights[0];
                pilePath.lineTo(prevX, prevY);

                for (int j = 1; j < pile.count; j++) {
                    float curX = pile.left + colWidth * (j + 0.5f);
                    float curY = floorY - pile.heights[j];
                    pilePath.quadTo(prevX, prevY, (prevX + curX) * 0.5f, (prevY + curY) * 0.5f);
                    prevX = curX;
                    prevY = curY;
                }

                pilePath.lineTo(pile.left + pile.width, floorY - pile.heights[pile.count - 1]);
                pilePath.lineTo(pile.left + pile.width, floorY);
                pilePath.close();
                canvas.drawPath(pilePath, pilePaint);
            }
        }
    }

    /**
     * Rebuilds state on resize: the sprites only when absent, and the flakes when absent or when
     * the width changed. A zero size only refreshes the animation state, which stops it.
     */
    @Override public final void onSizeChanged(int  w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) {
            updateAnimation();
            return;
        }

        float refWidth = 1024f;
        scale = (float)w / refWidth;

        if (sprites == null) {
            float density = dp();
            float[] large = largeFlakeParams;
            // Textures are drawn at 1.6 times the largest flake size. At scale 1 that is 51.2 px
            // with a stroke of 51.2 / 7 ≈ 7.31; at density 2, texDim = ceil((8 + 58.51) × 2) =
            // 134, so spriteHalfSize is 67.
            spriteSize = large[1] * scale * 1.6f;

            float strokeWidth  = Math.max(1.2f, spriteSize / 7f);
            int texDim = (int) Math.ceil((density * 4f + (spriteSize + strokeWidth)) * 2f);
            spriteHalfSize = texDim / 2f;
            Bitmap[] bitmaps = new Bitmap[3];
            for (int variant = 0; variant < 3; variant++) {
                Bitmap bitmap = Bitmap.createBitmap(texDim, texDim, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);

                // Fixed seeds give each variant the same crystal jitter every time the sprites are
                // rebuilt.
                Random variantRng = new Random(1000L + variant);
                float size   = spriteSize;
                float sw     = strokeWidth;
                float cx     = spriteHalfSize;
                float cy     = spriteHalfSize;
                int   branches = 6;
                float spread = 45f;

                float armLen     = size;
                double branchLen = 0.22 * armLen;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(0xFFFFFFFF);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);

                // Draws six arms at 60 degree steps, each a full-width stroke from the centre.
                // Thinner strokes form two tips at ±45 degrees, angled back toward the centre from
                // the arm end. Two side crystal pairs sit at about 45 and 70 percent along the
                // arm, angled ±60 degrees outward, with lengths near 30 and 22 percent of the arm.
                for (int i = 0; i < branches; i++) {
                    double angle = Math.toRadians(i * (360.0 / branches));
                    double cos = Math.cos(angle);
                    double sin = Math.sin(angle);

                    float endX = (float) (cx + armLen * cos);
                    float endY = (float) (cy + armLen * sin);
                    p.setStrokeWidth(sw);
                    canvas.drawLine(cx, cy, endX, endY, p);
                    p.setStrokeWidth(Math.max(1f, sw - 1f));
                    for (int side = -1; side <= 1; side += 2) {
                        double childAngle = angle + Math.toRadians(side * spread);
                        double childLen = branchLen;
                        float ex = (float) (endX - childLen * Math.cos(childAngle));
                        float ey = (float) (endY - childLen * Math.sin(childAngle));
                        canvas.drawLine(endX, endY, ex, ey, p);
                    }
                    float[][] crystals = { { 0.45f, 0.30f }, { 0.70f, 0.22f } };
                    for (float[] crystal : crystals) {
                        float t = crystal[0] + (variantRng.nextFloat() - 0.5f) * 0.05f;
                        float l = crystal[1] + (variantRng.nextFloat() - 0.5f) * 0.04f;
                        float bx = (float) (cx + armLen * t * cos);
                        float by = (float) (cy + armLen * t * sin);
                        for (int side = -1; side <= 1; side += 2) {
                            double ca = angle + Math.toRadians(side * 60);
                            canvas.drawLine(bx, by, (float)(bx + armLen * l * Math.cos(ca)), (float)(by + armLen * l * Math.sin(ca)), p);
                        }
                    }
                }
                // A filled hexagon with a radius of 12 percent of the arm length covers the centre
                // where the arms meet.
                p.setStyle(Paint.Style.FILL);
                Path hex = new Path();
                float hexR = size * 0.12f;
                for (int i = 0; i < 6; i++) {
                    double a = Math.toRadians(i * 60);
                    float hx = (float)(cx + hexR * Math.cos(a));
                    float hy = (float)(cy + hexR * Math.sin(a));
                    if (i == 0) hex.moveTo(hx, hy); else hex.lineTo(hx, hy);
                }
                hex.close();
                canvas.drawPath(hex, p);

                bitmaps[variant] = bitmap;
            }
            sprites = bitmaps;
        }

        if (flakes == null || w != oldw) {
            float density = dp();
            // The flake count is the height-to-width ratio times 100, clamped to 24..400. A 1080 ×
            // 2340 view gives 217, split into 31 large, 62 medium and 124 small flakes.
            int density100px = Math.round((float) h / w * 100f);
            int particleCount = Math.max(24, Math.min(400, density100px));

            int largeCount = particleCount / 7;
            int midCount   = (particleCount * 2) / 7;
            int smallCount = particleCount - largeCount - midCount;

            fallLimit            = 30f * density;
            edgeMargin     = 60f * density;

            // Flakes are stored small first, then medium, then large, so onDraw paints the larger
            // flakes on top.
            Snowflake[] fs = new Snowflake[particleCount];
            int idx = 0;
            for (int i = 0; i < smallCount; i++) fs[idx++] = createFlake(smallFlakeParams, w, h);
            for (int i = 0; i < midCount;   i++) fs[idx++] = createFlake(mediumFlakeParams, w, h);
            for (int i = 0; i < largeCount; i++) fs[idx++] = createFlake(largeFlakeParams, w, h);
            flakes = fs;
        }

        updateAnimation();
    }

    /**
     * Respawns a flake above the top with a new x and sway phase; its size, speed, alpha and spin
     * stay as created. The sprite is re-chosen only while sprites exist.
     */
    public final void resetFlake(Snowflake s, int panelWidth) {
        s.posY   = -fallLimit - randomBetween(0f, fallLimit);
        s.posX      = randomBetween(0f, panelWidth);
        s.swayPhase = randomBetween(0f, (float)(Math.PI * 2));
        if (sprites != null) s.spriteIndex = random.nextInt(sprites.length);
    }

}
