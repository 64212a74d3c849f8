/*
 * Draws a single vertical divider along the right edge of a RecyclerView. Each item is given right
 * padding equal to the divider's width. The drawable comes from android:listDivider. When it
 * cannot be resolved, nothing is reserved and nothing is drawn.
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

public class RightBorderDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider_;

    /**
     * The TypedArray is recycled right after the one drawable is read.
     */
    public RightBorderDividerItemDecoration(Context context, AttributeSet attrs) {
        // Get divider
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.listDivider});
        divider_ = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (divider_ == null) {
            return;
        }

        // Reserves room on the right of every item so the divider does not cover item content.
        outRect.right = divider_.getIntrinsicWidth();
    }

    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider_ == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Drawn once per frame, over the children, as a strip as wide as the divider's intrinsic
        // width at the parent's right edge.
        divider_.setBounds(parent.getWidth() - divider_.getIntrinsicWidth(), 0, parent.getWidth(), parent.getBottom());

        divider_.draw(c);
    }

    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
