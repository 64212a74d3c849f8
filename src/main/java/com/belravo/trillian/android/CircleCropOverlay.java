/*
 * Draws a circular crop guide: a translucent dark fill over everything outside a centred circle
 * and a white ring on its edge, with the inside left see-through. onDraw recomputes the circle
 * from the current size on every pass and stores it in the fields the getters return, and the view
 * takes no touches or focus.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleCropOverlay extends View {
    public int circleCenterX;
    public int circleCenterY;
    public int circleRadius;
    public final Path circlePath = new Path();
    public final Paint overlayPaint = new Paint();

    /**
     * These getters report the circle from the last onDraw and return 0 before the first draw.
     */
    public int getCircleRadius() {
        return this.circleRadius;
    }

    public int getCircleCenterX() {
        return this.circleCenterX;
    }

    public int getCircleCenterY() {
        return this.circleCenterY;
    }

    public CircleCropOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        new RectF();
        this.overlayPaint.setColor(-1442840576); // semi-transparent black (alpha 0xAA)
        this.overlayPaint.setStyle(Paint.Style.FILL);
        this.overlayPaint.setAntiAlias(true);
        setClickable(false);
        setFocusable(false);
    }

    @Override // android.view.View
    public final void onDraw(Canvas canvas) {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        float density = getResources().getDisplayMetrics().density;
        int margin = (int)(density * 16.0f); // 16dp margin
        // Diameter is the shorter side minus a 16dp margin on each side; e.g. 1080×1920 at density
        // 3 gives margin 48 and radius (1080 − 96) / 2 = 492, centred at (540, 960).
        this.circleRadius = (Math.min(viewWidth, viewHeight) - margin * 2) / 2;
        this.circleCenterX = viewWidth / 2;
        this.circleCenterY = viewHeight / 2;

        // 1. Draw the circle area (make it transparent)
        canvas.save();
        this.circlePath.reset();
        this.circlePath.addCircle(this.circleCenterX, this.circleCenterY, this.circleRadius, Path.Direction.CW);
        canvas.clipPath(this.circlePath);
        // Don't draw anything inside the circle (leave it transparent)
        canvas.drawColor(0);
        canvas.restore();

        // 2. Draw the outside area (fill everything outside the circle)
        canvas.save();
        // Clipping out the circle limits the fill below to the area around it.
        canvas.clipOutPath(this.circlePath);
        canvas.drawRect(0.0f, 0.0f, (float)viewWidth, (float)viewHeight, this.overlayPaint);
        canvas.restore();

        // 3. Draw the circle stroke
        Paint circlePaint = new Paint();
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStyle(Paint.Style.STROKE);
        // The 2dp stroke is centred on the radius, so half of it lies inside the circle.
        float strokeWidth = density * 2.0f;
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setAntiAlias(true);
        canvas.drawCircle(this.circleCenterX, this.circleCenterY, (float)this.circleRadius, circlePaint);
    }

    @Override // android.view.View
    public final boolean onTouchEvent(MotionEvent event) {
        return false; // Don't consume touch events
    }
}
