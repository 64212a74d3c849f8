package com.belravo.trillian.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

import gesture.GestureHelper;
import widget.TouchImageBase;

/**
 * ImageView with pinch-to-zoom, panning with fling scrolling, animated zoom
 * and a square crop mode.
 */
public class ZoomableImageView extends TouchImageBase {
    // Default state
    public static final int DEFAULT_STATE = 0;
    
    // Zoom animation
    public ValueAnimator animator;
    
    // Fling support
    public OverScroller scroller;
    /**
     * Scroller position at the previous fling frame. Each frame moves the image by the difference
     * from it.
     */
    public float lastScrollX, lastScrollY;

    // Matrix objects (reuse to avoid GC)
    public final Matrix baseMatrix = new Matrix();   // fit-to-view transform (no user zoom)
    /**
     * Scale here is relative to the fitted image, so 1.0 means fitted. getCurrentScale reads it.
     */
    public final Matrix suppMatrix = new Matrix();   // user zoom/pan additions
    public final Matrix drawMatrix = new Matrix();   // combined (scratch buffer)
    public final float[] matrixValues = new float[9];
    
    // Gesture detectors
    public GestureHelper gestureDetector;
    public ScaleGestureDetector scaleDetector;

    // Listeners
    public OnSingleTapListener singleTapListener;
    public OnScaleChangeListener scaleChangeListener;
    
    // State flags
    public boolean gestureEnabled = true;

    // Cache for reusable rect objects (avoid allocations)
    public final RectF displayRect = new RectF();
    public final RectF viewRect = new RectF();
    
    public boolean unusedFlag = false;
    
    // Crop mode
    public boolean cropMode = false;
    
    public ZoomableImageView(Context context) {
        super(context, null);
        new RectF();
        initialize(context);
    }
    
    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new RectF();
        initialize(context);
    }
    
    public final void initialize(Context context) {
        // MATRIX is required for setImageMatrix to take effect.
        setScaleType(ImageView.ScaleType.MATRIX);
        scroller = new OverScroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        gestureDetector = new GestureHelper(context, new GestureListener(this));
    }
    
    /**
     * Fit image within view bounds, centering it.
     */
    public final void fitImageToView() {
        Drawable d = getDrawable();
        // Does nothing until the view is laid out and has a drawable. onSizeChanged and the
        // setImage overrides call this again.
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        
        float imgWidth = d.getIntrinsicWidth();
        float imgHeight = d.getIntrinsicHeight();
        
        // Drawables without an intrinsic size report non-positive values and are not fitted.
        if (imgWidth <= 0 || imgHeight <= 0) return;
        
        Matrix bm = baseMatrix;
        bm.reset();
        
        float scale;
        if (cropMode) {
            // Crop mode: fill the square viewport
            getViewBounds(viewRect);
            // max makes the image cover the crop square. min makes the whole image fit. For
            // example, a 1000x500 image in a 1080x1920 view: fit scale = min(1.08, 3.84) = 1.08,
            // giving 1080x540 with dy = 690.
            scale = Math.max(viewRect.width() / imgWidth, viewRect.height() / imgHeight);
        } else {
            // Normal mode: fit entire image
            scale = Math.min((float)getWidth() / imgWidth, (float)getHeight() / imgHeight);
        }
        
        // Centers on the whole view even in crop mode. The crop square is also centered, so the
        // two centers coincide.
        float dx = (getWidth() - imgWidth * scale) / 2f;
        float dy = (getHeight() - imgHeight * scale) / 2f;
        
        bm.postScale(scale, scale);
        bm.postTranslate(dx, dy);
        
        // Resetting drops any user zoom and pan.
        suppMatrix.reset();
        applyMatrix();
        notifyScaleChanged();
    }
    
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImageToView();
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!gestureEnabled) return false;
        
        // Offer to both detectors
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        if (gestureDetector != null) {
            gestureDetector.detector.onTouchEvent(event);
        }
        
        // Handle parent interception based on gesture state
        switch (event.getActionMasked()) {
            // Always consumed, so the rest of the gesture is delivered here.
            case MotionEvent.ACTION_DOWN:
                // Stop fling
                scroller.forceFinished(true);
                removeCallbacks(flingRunnable);
                
                // If zoomed, prevent parent from intercepting
                if (getCurrentScale() > 1.01f) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true; // We consumed DOWN — we need the full gesture

            case MotionEvent.ACTION_POINTER_DOWN:
                // Second finger down — definitely handling for pinch
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            case MotionEvent.ACTION_POINTER_UP:
                // If back to 1 finger and not zoomed, release parent
                if (event.getPointerCount() <= 2 && getCurrentScale() <= 1.01f) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getCurrentScale() <= 1.01f) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
        }

        return true;
    }
    
    /**
     * Moves opposite to the scroller delta and clamps on every frame. It reposts itself until the
     * scroller finishes.
     */
    public final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                float x = scroller.getCurrX();
                float y = scroller.getCurrY();
                
                float dx = x - lastScrollX;
                float dy = y - lastScrollY;
                
                lastScrollX = x;
                lastScrollY = y;
                
                suppMatrix.postTranslate(-dx, -dy);
                keepDisplayRectInBounds(ZoomableImageView.this);
                applyMatrix();
                
                postOnAnimation(this);
            }
        }
    };
    
    /**
     * Checks if image is at minimum zoom level.
     */
    public final boolean isAtMinScale() {
        return getCurrentScale() <= 1.01f;
    }
    
    public final void getViewBounds(RectF outRect) {
        int w = getWidth();
        int h = getHeight();
        
        if (cropMode) {
            // Square crop region with 16dp padding
            float density = getResources().getDisplayMetrics().density;
            float pad = 16f * density;
            // Example at density 3 in a 1080x1920 view: pad 48, size 984, left 48, top 468.
            float size = Math.min(w, h) - 2 * pad;
            float left = (w - size) / 2f;
            float top = (h - size) / 2f;
            outRect.set(left, top, left + size, top + size);
        } else {
            // Full view bounds
            outRect.set(0, 0, w, h);
        }
    }
    
    /**
     * Maps a square of the given radius around a view point into drawable
     * coordinates, clipped to the drawable; null if nothing remains.
     */
    public final Rect mapToImageRect(int x, int y, int radius) {
        Drawable d = getDrawable();
        if (d == null) return null;
        
        // Inverse of base then supp, mapping view points to drawable pixels. If the matrix cannot
        // be inverted, invert leaves inverse as identity.
        Matrix inverse = new Matrix();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.invert(inverse);
        
        float[] pts = {x - radius, y - radius, x + radius, y + radius};
        inverse.mapPoints(pts);
        
        // Clipped to the drawable's intrinsic bounds. For example, radius 50 at (540,960) with
        // scale 1.08, dy 690 and identity supp gives (454,204)-(546,296).
        int left = Math.max(0, Math.round(pts[0]));
        int top = Math.max(0, Math.round(pts[1]));
        int right = Math.min(d.getIntrinsicWidth(), Math.round(pts[2]));
        int bottom = Math.min(d.getIntrinsicHeight(), Math.round(pts[3]));
        
        if (right > left && bottom > top) {
            return new Rect(left, top, right, bottom);
        }
        return null;
    }
    
    /**
     * Keep display rect within bounds (centered or edge-stuck).
     */
    public static void keepDisplayRectInBounds(ZoomableImageView v) {
        RectF rect = v.getDisplayRect();
        if (rect == null) return;
        
        RectF bounds = v.viewRect;
        v.getViewBounds(bounds);
        
        float dx = 0, dy = 0;
        
        // Horizontal
        if (rect.width() <= bounds.width()) {
            // Center horizontally
            dx = (bounds.left + bounds.right) / 2 - (rect.left + rect.right) / 2;
        } else if (rect.left > bounds.left) {
            // Left edge gap
            dx = bounds.left - rect.left;
        } else if (rect.right < bounds.right) {
            // Right edge gap
            dx = bounds.right - rect.right;
        }
        
        // Vertical
        if (rect.height() <= bounds.height()) {
            // Center vertically
            dy = (bounds.top + bounds.bottom) / 2 - (rect.top + rect.bottom) / 2;
        } else if (rect.top > bounds.top) {
            // Top edge gap
            dy = bounds.top - rect.top;
        } else if (rect.bottom < bounds.bottom) {
            // Bottom edge gap
            dy = bounds.bottom - rect.bottom;
        }
        
        // Only suppMatrix changes. The caller must call applyMatrix to show the result.
        if (dx != 0 || dy != 0) {
            v.suppMatrix.postTranslate(dx, dy);
        }
    }
    
    /**
     * Lets the parent intercept touches again when the image is at a
     * horizontal edge and is being scrolled towards it.
     */
    public static void updateParentInterception(ZoomableImageView v, float dx) {
        RectF rect = v.getDisplayRect();
        if (rect == null) return;
        
        int w = v.getWidth();
        // Half-pixel tolerance. Uses the full view width even in crop mode.
        boolean atLeft = rect.left >= -0.5f;
        boolean atRight = rect.right <= w + 0.5f;
        
        // Allow parent to take over if at edge and scrolling in edge direction
        if ((atLeft && dx > 0) || (atRight && dx < 0)) {
            v.getParent().requestDisallowInterceptTouchEvent(false);
        }
    }
    
    public void setGestureEnabled(boolean enabled) {
        gestureEnabled = enabled;
        if (!enabled) {
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            if (!enabled) {
                scroller.forceFinished(true);
                removeCallbacks(flingRunnable);
            }
        }
    }
    
    public void setCropMode(boolean crop) {
        // Refitting resets any current zoom and pan.
        cropMode = crop;
        fitImageToView();
    }
    
    public void setOnSingleTapListener(OnSingleTapListener listener) {
        singleTapListener = listener;
    }
    
    public void setOnScaleChangeListener(OnScaleChangeListener listener) {
        scaleChangeListener = listener;
    }
    
    // ===== Notifications =====
    
    public final void notifyScaleChanged() {
        if (scaleChangeListener != null) {
            // The listener interface declares no callbacks; only the scale values are refreshed
            getCurrentScale();
        }
    }
    
    // ===== Matrix Operations =====
    
    /**
     * Get current scale from supp matrix.
     */
    private float getCurrentScale() {
        // Reads only the X scale. The shown code always scales x and y equally and never rotates.
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }
    
    /**
     * Get display rect (current visible bounds of image).
     */
    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) return null;
        
        float w = d.getIntrinsicWidth();
        float h = d.getIntrinsicHeight();
        
        // Returns the shared displayRect, which the next call overwrites. Copy it to keep it.
        RectF rect = displayRect; // Reuse cached object
        rect.set(0, 0, w, h);
        
        // drawMatrix is scratch shared with applyMatrix and mapToImageRect, so it is rebuilt on
        // every use.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(rect);
        
        return rect;
    }
    
    /**
     * Apply combined matrix to ImageView.
     */
    public final void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }
    
    /**
     * Override to also fit the drawable.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        // A new image is refitted, which drops the previous zoom.
        super.setImageBitmap(bm);
        fitImageToView();
    }
    
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImageToView();
    }
    
    /**
     * Helper method to safely animate zoom.
     */
    public final void animateScale(float from, float to, final float focusX, final float focusY) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(250);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Need to track last scale to calculate delta
            private float lastScale = from;
            
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Example, 1.0 to 1.5 to 2.0: ratios 1.5 then 1.333, total 2.0.
                float ratio = value / lastScale;
                lastScale = value;
                
                // The focus is in view coordinates. Clamping after each step keeps edges from
                // drifting out.
                suppMatrix.postScale(ratio, ratio, focusX, focusY);
                keepDisplayRectInBounds(ZoomableImageView.this);
                applyMatrix();
            }
        });
        
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also runs after cancel, so a cancelled zoom still notifies.
                notifyScaleChanged();
            }
        });
        
        animator.start();
    }

    /**
     * Animates the scale back into [1.0, 4.0], or notifies if already inside it.
     */
    public static void snapScaleToRange(ZoomableImageView v) {
        float currentScale = v.getCurrentScale();
        
        if (currentScale < 1.0f) {
            // The allowed range is 1.0 to 4.0 times the fitted scale. Snapping zooms about the
            // view center.
            v.animateScale(currentScale, 1.0f, v.getWidth() / 2f, v.getHeight() / 2f);
        } else if (currentScale > 4.0f) {
            v.animateScale(currentScale, 4.0f, v.getWidth() / 2f, v.getHeight() / 2f);
        } else {
            v.notifyScaleChanged();
        }
    }
    
    public static float scaleOf(ZoomableImageView v) { return v.getCurrentScale(); }

    /**
     * Exposes the shared rect from getDisplayRect, overwritten on the next call.
     */
    public static RectF displayRectOf(ZoomableImageView v) { return v.getDisplayRect(); }
    
    /**
     * Zoom level change callback.
     */
    public interface OnScaleChangeListener {}
    
    /**
     * Single tap callback.
     */
    public interface OnSingleTapListener {}

    /**
     * Pinch zoom about the focus point; the scale snaps back into range when the pinch ends.
     */
    static final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final ZoomableImageView view;

        ScaleListener(ZoomableImageView view) {
            this.view = view;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (view.getDrawable() == null) return false;
            float factor = detector.getScaleFactor();
            view.suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            keepDisplayRectInBounds(view);
            view.applyMatrix();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            snapScaleToRange(view);
        }
    }

    /**
     * Drag pans the zoomed image, fling continues the pan, double tap zooms in to 2x at the tap
     * or back out to the fitted size.
     */
    static final class GestureListener extends android.view.GestureDetector.SimpleOnGestureListener {
        private final ZoomableImageView view;

        GestureListener(ZoomableImageView view) {
            this.view = view;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (view.getDrawable() == null) return false;
            view.suppMatrix.postTranslate(-distanceX, -distanceY);
            keepDisplayRectInBounds(view);
            view.applyMatrix();
            updateParentInterception(view, -distanceX);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (view.getDrawable() == null || view.isAtMinScale()) return false;
            view.lastScrollX = 0;
            view.lastScrollY = 0;
            view.scroller.forceFinished(true);
            view.scroller.fling(0, 0, (int) -velocityX, (int) -velocityY,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            view.postOnAnimation(view.flingRunnable);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (view.getDrawable() == null) return false;
            float scale = scaleOf(view);
            if (view.isAtMinScale()) {
                view.animateScale(scale, 2.0f, e.getX(), e.getY());
            } else {
                view.animateScale(scale, 1.0f, view.getWidth() / 2f, view.getHeight() / 2f);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return view.performClick();
        }
    }
}
