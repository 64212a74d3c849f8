package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Root FrameLayout for the image viewer that handles:
 *   1. Horizontal swipe-to-dismiss (translate + fade), for swipes that start
 *      at the left or right edge
 *
 * Disables the ZoomableImageView's gestures while a swipe is being dragged.
 *
 * During swipe: translates content horizontally + fades background to transparent.
 * On release: decides whether to dismiss or spring back.
 */
public class ImageViewerRoot extends FrameLayout {
	public ImageViewerFragment host;

	public final int touchSlop;
	public final int edgeSize; // width of the edge zones a swipe has to start in
	public float downX, downY;
	public int swipeDirection; // > 0 right, < 0 left
	public boolean isDragging;
	public boolean slopExceeded; // gesture has already been classified
	public boolean startedAtLeftEdge;
	public boolean startedAtRightEdge;

	public ImageViewerRoot(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A 24 dp edge zone, converted to pixels.
		edgeSize = (int) (24 * getResources().getDisplayMetrics().density);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (host == null) return super.dispatchTouchEvent(event);
		View content = host.contentView;
		if (content == null) return super.dispatchTouchEvent(event);

		// Multi-touch (pinch-to-zoom): immediately cancel any active horizontal drag
		// and pass through to the children
		if (event.getPointerCount() > 1) {
			if (isDragging) {
				content.setTranslationX(0f);
				setBackgroundColor(0xFF000000);
				if (host.chromeView != null && host.chromeVisible) host.chromeView.setAlpha(1f);
				isDragging = false;
				ZoomableImageView zoomView = host.getCurrentImageView();
				if (zoomView != null) zoomView.setGestureEnabled(true);
			}
			slopExceeded = true; // prevent further interception of this pinch sequence
			return super.dispatchTouchEvent(event);
		}

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getRawY();
				downX = event.getRawX();
				isDragging = false;
				slopExceeded = false;
				// The edge zones are tested in this view's own x coordinate, while the swipe
				// distances use raw screen coordinates.
				startedAtLeftEdge = event.getX() < edgeSize;
				startedAtRightEdge = event.getX() > getWidth() - edgeSize;
				swipeDirection = 0;
				break;

			case MotionEvent.ACTION_MOVE: {
				// Allow pass-through until finger has actually moved.
				if (!slopExceeded) {
					float deltaY = event.getRawY() - downY;
					float deltaX = event.getRawX() - downX;
					// The gesture is classified once, on the first move past the slop. A vertical
					// move, or one that did not start at an edge, leaves children in full control.
					if (Math.abs(deltaY) > touchSlop || Math.abs(deltaX) > touchSlop) {
						slopExceeded = true;
						
						// Horizontal swipe-to-dismiss: check if horizontal movement dominates
						if (Math.abs(deltaX) > Math.abs(deltaY)) {
							boolean fullyZoomedOut = true;
							ZoomableImageView zoomView = host.getCurrentImageView();
							if (zoomView != null && !zoomView.isAtMinScale()) {
								fullyZoomedOut = false;
							}
							
							// A drag starts only at minimum zoom, from the left edge moving right
							// or from the right edge moving left.
							if (startedAtLeftEdge && deltaX > touchSlop && fullyZoomedOut) {
								isDragging = true;
								swipeDirection = 1;
								if (zoomView != null) zoomView.setGestureEnabled(false);
							} else if (startedAtRightEdge && deltaX < -touchSlop && fullyZoomedOut) {
								isDragging = true;
								swipeDirection = -1;
								if (zoomView != null) zoomView.setGestureEnabled(false);
							}
						}
					}
				}

				if (isDragging) {
					float deltaX = event.getRawX() - downX;
					
					// Prevent backward movement past 0
					if (swipeDirection > 0 && deltaX < 0) {
						deltaX = 0f;
					} else if (swipeDirection < 0 && deltaX > 0) {
						deltaX = 0f;
					}
					
					content.setTranslationX(deltaX);

					// Fade background to transparent and fade out the chrome
					float progress = Math.min(1.0f, Math.abs(deltaX) / (getWidth() * 0.4f));
					float fade = 1.0f - progress;
					setBackgroundColor(Color.argb((int) (fade * 255), 0, 0, 0));
					if (host.chromeView != null && host.chromeVisible) host.chromeView.setAlpha(fade);
				}
				break;
			}

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isDragging) {
					float deltaX = event.getRawX() - downX;
					// Dismisses past 20% of the width in the swipe direction. ACTION_CANCEL is
					// judged the same way as a release.
					float dismissThreshold = getWidth() * 0.2f;
					
					boolean validDirection = (swipeDirection > 0 && deltaX > 0) || (swipeDirection < 0 && deltaX < 0);
					
					if (Math.abs(deltaX) > dismissThreshold && validDirection) {
						// Reset translation and background before closing
						content.setTranslationX(0f);
						setBackgroundColor(0xFF000000);
						isDragging = false;
						
						// Dismiss the viewer
						if (host != null) host.closeViewer();
						// The closing event is consumed and not passed to children.
						return true;
					} else {
						// Spring back & restore alpha
						content.animate().translationX(0f).setDuration(200).start();
						setBackgroundColor(0xFF000000);
						if (host.chromeView != null && host.chromeVisible) host.chromeView.animate().alpha(1f).setDuration(200).start();
						
						// Re-enable pinch-to-zoom on inner view
						ZoomableImageView zoomView2 = host.getCurrentImageView();
						if (zoomView2 != null) zoomView2.setGestureEnabled(true);
					}
					isDragging = false;
				}
				// Cleared for every finished gesture, dragged or not.
				slopExceeded = false;
				startedAtLeftEdge = false;
				startedAtRightEdge = false;
				swipeDirection = 0;
				break;
		}

		// Children still receive events during a drag; the zoom view's own gestures are disabled
		// instead.
		return super.dispatchTouchEvent(event);
	}
}
