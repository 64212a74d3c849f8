/*
 * RecyclerView decoration that draws the theme's list divider between items of a list run by
 * LinearLayoutManager. getItemOffsets reserves the divider's height, or its width in a horizontal
 * list, before every item at adapter position 1 or later, and onDrawOver paints the drawable over
 * each laid-out child except the first. A last divider and a start padding apply to vertical lists
 * only. With no divider drawable both methods do nothing beyond the superclass; with one, any
 * other layout manager raises IllegalStateException once the orientation is needed.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration	extends RecyclerView.ItemDecoration {
	private Drawable divider;

	
	private boolean showLastDivider = false;
   private int paddingStart = 0;
	
	
    public DividerDecoration(Context context, AttributeSet attrs, boolean showLastDivider) {
        // Reads android:listDivider through the given attributes and theme; a theme without one
        // leaves divider null, which turns the decoration off.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        
        setShowLastDivider(showLastDivider);
    }
    

	private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (divider == null) {
            return;
        } else if (parent.getChildAdapterPosition(view) < 1) {
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = divider.getIntrinsicHeight();
        } else {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent,  RecyclerView.State  state) {
        if (divider == null) {
            super.onDrawOver(canvas, parent, state);
            return;
        }

        // Initialization needed to avoid compiler warning
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        if (orientation == LinearLayoutManager.VERTICAL) {
            size = divider.getIntrinsicHeight();
            
            // paddingStart is added to the left edge only, whatever the layout direction.
            left = parent.getPaddingLeft() + paddingStart;
            right =  parent.getWidth() - parent.getPaddingRight();
            // no divider above the first child
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // With a 2 px divider, a child whose top is 100 and top margin 0 gets the divider
                // from 100 to 102.
                top = child.getTop() - params.topMargin;
                bottom = top + size;
                
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            
            // Drawn only when the adapter position of the last child equals the adapter's item count minus one. No
            // offset is reserved for it, so it overlaps that child's bottom edge.
            if (showLastDivider && childCount > 0) {
        			if (parent.getChildAdapterPosition(parent.getChildAt(childCount - 1)) == parent.getAdapter().getItemCount() -1) {
        				size = divider.getIntrinsicHeight();
                    // Bounds end at the last child's bottom: a bottom of 500 with a 2 px divider
                    // gives 498 to 500.
                    top = parent.getChildAt(childCount - 1).getBottom() - size;
                    bottom = top + size;
            			divider.setBounds(left, top, right, bottom);
            			divider.draw(canvas);
        			}
        		}
        } else {
            // Horizontal lists get no last divider and ignore paddingStart; each divider spans the
            // padded height.
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                size = divider.getIntrinsicWidth();

                // With a 3 px wide divider and a child at left 40 with margin 0, bounds run from
                // 40 to 43.
                left = child.getLeft() - params.leftMargin;
                right = left + size;
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
        

    }
    
    /**
     * Takes effect at the next draw; getItemOffsets reserves no space for the last divider either
     * way.
     */
    public void setShowLastDivider(boolean showLastDivider) {
		this.showLastDivider = showLastDivider;
	}
    
    /**
     * Pixels added to the divider's left edge in vertical lists; default 0.
     */
    public void setPaddingStart(int padding) {
        paddingStart = padding;
    }
}
