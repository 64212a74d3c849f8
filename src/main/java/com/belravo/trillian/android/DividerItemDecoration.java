/*
 * Draws dividers between the items of a RecyclerView that uses a LinearLayoutManager, in either
 * orientation. getItemOffsets reserves the divider's intrinsic height above, or its width to the
 * left of, each item from adapter position 1 on. onDrawOver paints the drawable over the items for
 * every attached child after the first, plus an optional divider at the bottom of the last item.
 * With a null drawable, both methods add nothing.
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

public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    private Drawable divider_;
    private boolean drawBottomDivider_ = false;
    private int leftPadding_ = 0;

    /**
     * Reads the theme's listDivider drawable for the given attributes. It may be null, which
     * disables the decoration.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs, boolean drawBottomDivider)
    {
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider_ = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        SetDrawDividerForLastItem(drawBottomDivider);
    }

    /**
     * With this constructor the last-item divider stays off until SetDrawDividerForLastItem is
     * called.
     */
    public DividerItemDecoration(Drawable divider)
    {
        divider_ = divider;
    }

    /**
     * Sets the "drawBottomDivider" option for the last item in the list. The default
     * is false, which means that we don't draw anything for the last item.
     * Setting the value to true will cause the last item to have a divider.
     *
     * @param drawBottomDivider True to have the last item drawn with a divider.
     */
    public void SetDrawDividerForLastItem(boolean drawBottomDivider)
    {
        drawBottomDivider_ = drawBottomDivider;
    }

    /**
     * Indent in pixels, added only to the left edge of vertical dividers.
     */
    public void SetLeftPadding(int leftPadding)
    {
        leftPadding_ = leftPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);

        if (divider_ == null)
        {
            return;
        }

        int position = parent.getChildAdapterPosition(view);

        // Position 0 needs no divider before it, and a view without an adapter position (-1) is
        // skipped as well.
        if (position < 1)
        {
            return;
        }

        if (getOrientation(parent) == LinearLayoutManager.VERTICAL)
        {
            outRect.top = divider_.getIntrinsicHeight();
        }
        else
        {
            outRect.left = divider_.getIntrinsicWidth();
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (divider_ == null)
        {
            super.onDrawOver(c, parent, state);

            return;
        }

        // Initialization needed to avoid compiler warning
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        // Vertical dividers span the padded width and horizontal ones span the padded height; the
        // other axis is set per child below.
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            left = parent.getPaddingLeft() + leftPadding_;
            right = parent.getWidth() - parent.getPaddingRight();
        }
        else
        {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        for (int i = 1; i < childCount; i++)
        {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL)
            {
                // Example: a child top of 100, a top margin of 4 and a divider height of 2 give
                // bounds from 96 to 98.
                top = child.getTop();

                top = top - params.topMargin;
                bottom = top + divider_.getIntrinsicHeight();
            }
            else
            {
                left = child.getLeft() - params.leftMargin;
                right = left + divider_.getIntrinsicWidth();
            }

            divider_.setBounds(left, top, right, bottom);
            divider_.draw(c);
        }

        if (orientation == LinearLayoutManager.VERTICAL)
        {
            if (drawBottomDivider_)
            {
                // If we need to check the bottom
                if (childCount > 0)
                {
                    // The bottom divider is drawn only when the last attached child is the
                    // adapter's last item, and it sits inside that child's bottom edge.
                    if (parent.getChildAdapterPosition(parent.getChildAt(childCount - 1)) == parent.getAdapter().getItemCount() - 1)
                    {
                        int size2 = divider_.getIntrinsicHeight();
                        int top2 = parent.getChildAt(childCount - 1).getBottom() - size2;
                        int bottom2 = top2 + size2;

                        divider_.setBounds(left, top2, right, bottom2);
                        divider_.draw(c);
                    }
                }
            }
        }
    }

    /**
     * Throws for any other layout manager, including when none is set.
     */
    private int getOrientation(RecyclerView parent)
    {
        if (parent.getLayoutManager() instanceof LinearLayoutManager)
        {
            LinearLayoutManager layoutManager = (LinearLayoutManager)parent.getLayoutManager();
            return layoutManager.getOrientation();
        }
        else
        {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
