/*
 * A ViewPager that lets touches over a HorizontalScrollView reach that view instead of being taken
 * as page swipes, can be told to stop intercepting touches entirely, and can freeze its
 * measurement. onInterceptTouchEvent first checks the disable flag, then searches the child tree
 * for a HorizontalScrollView under the touch point, and only then defers to normal ViewPager swipe
 * handling. onMeasure reuses the last accepted specs while measuring is disabled.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager
extends ViewPager {
    /**
     * One rectangle reused for every hit test, so no object is allocated per touch event.
     */
    private Rect hitRect = new Rect();
    /**
     * False by default, so until it is enabled onMeasure passes specs of 0, which is an
     * UNSPECIFIED mode with size 0.
     */
    private boolean measureEnabled = false;
    private int lastWidthMeasureSpec = 0;
    private int lastHeightMeasureSpec = 0;
    private boolean interceptDisabled = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Depth-first search that stops at the first HorizontalScrollView containing the touch; the
     * children of a HorizontalScrollView itself are not searched further.
     */
    private boolean isTouchOnHorizontalScroll(ViewGroup g, MotionEvent ev) {
        int c = g.getChildCount();
        int i = 0;
        while (i < c) {
            View v = g.getChildAt(i);
            if (v instanceof HorizontalScrollView) {
                v.getHitRect(this.hitRect);
                // from g's coordinates to the pager's, where the touch point lies
                this.offsetDescendantRectToMyCoords(g, this.hitRect);
                // The touch is relative to the pager's visible edge, so the scroll offsets are
                // added to put it in the same coordinates as the converted rectangle.
                if (this.hitRect.contains((int)ev.getX() + this.getScrollX(), (int)ev.getY() + this.getScrollY())) {
                    return true;
                }
            } else if (v instanceof ViewGroup && this.isTouchOnHorizontalScroll((ViewGroup)v, ev)) {
                return true;
            }
            ++i;
        }
        return false;
    }

    public void setMeasureEnabled(boolean measureEnabled) {
        this.measureEnabled = measureEnabled;
    }

    public void setInterceptDisabled(boolean interceptDisabled) {
        this.interceptDisabled = interceptDisabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            if (this.interceptDisabled) {
                return false;
            }
            if (this.isTouchOnHorizontalScroll((ViewGroup)this, ev)) {
                return false;
            }
            // No horizontal scroller under the finger, so normal page-swipe detection decides.
            boolean retVal = super.onInterceptTouchEvent(ev);
            return retVal;
        }
        catch (Throwable t) {
            // Any exception from the check or from ViewPager makes the pager claim the gesture.
            return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While measuring is disabled, the last accepted specs are reused
        if (!this.measureEnabled) {
            // The incoming specs are ignored here, so size changes do not take effect while
            // measuring is disabled.
            super.onMeasure(this.lastWidthMeasureSpec, this.lastHeightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only specs from an enabled pass are stored, so later disabled passes repeat the last
        // enabled result.
        this.lastWidthMeasureSpec = widthMeasureSpec;
        this.lastHeightMeasureSpec = heightMeasureSpec;
    }
}
