/*
 * Lays out its visible children from left to right and wraps to a new row when the next child will
 * not fit, with configurable gaps between children and between rows. onMeasure measures each child
 * and groups them into Row objects that track used width and tallest height. It sizes the view
 * from those rows and stores them. onLayout then walks the children again, makes its own wrap
 * decision against the measured width, and uses the stored rows only for their heights when it
 * moves down. onLayout therefore depends on a preceding onMeasure having stored at least one row.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class FlowLayout extends ViewGroup
{
    private final class Row
    {

        private int widthWith(int childWidth)
        {
            // The first child in a row adds no spacing. Later children add horizontalSpacing, so
            // used width 40, spacing 8 and a child of 30 give 78.
            if(usedWidth == 0)
                return childWidth;
            else
                return usedWidth + horizontalSpacing + childWidth;
        }

        public void addChild(int childWidth, int childHeight)
        {
            usedWidth = widthWith(childWidth);
            rowHeight = Math.max(rowHeight, childHeight);
        }

        public int getHeight()
        {
            return rowHeight;
        }

        public int remainingWidth()
        {
            // With maxWidth 200, used width 78 and spacing 8, the space left is 114; an empty row
            // has all 200.
            return maxWidth - (usedWidth != 0 ? usedWidth + horizontalSpacing : 0);
        }

        public int getUsedWidth()
        {
            return usedWidth;
        }
        
        public boolean wouldOverflow(int childWidth)
        {
            // wrapEnabled holds the parent's width MeasureSpec mode. Mode 0 is UNSPECIFIED, which
            // never wraps, so every child goes in one row.
            if(wrapEnabled == 0)
                return false;
            else
                return widthWith(childWidth) > maxWidth;
        }
        
        private final int maxWidth;
        private final int wrapEnabled;
        private int rowHeight;
        private int usedWidth;

        public Row(int width, int widthMode)
        {
          maxWidth = width;
          wrapEnabled = widthMode;
        }
    }
        
    public FlowLayout(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        // Starts empty until the first onMeasure stores real rows.
        rows = Collections.emptyList();
        readAttributes(context, attributeset);
    }

    private void readAttributes(Context context, AttributeSet attributeset)
    {
        TypedArray typedarray = context.obtainStyledAttributes(attributeset, StyleableAttrs.flowLayout);
        horizontalSpacing = typedarray.getDimensionPixelSize(StyleableAttrs.flowLayoutHorizontalSpacing, 0);
        verticalSpacing = typedarray.getDimensionPixelSize(StyleableAttrs.flowLayoutVerticalSpacing, 0);
        // The TypedArray must be recycled after reading; missing attributes default to zero
        // spacing.
        typedarray.recycle();
    }

    private int makeChildMeasureSpec(int childDimension, int size, int remainingWidth, int widthMode)
    {
        // -1 is MATCH_PARENT and gets EXACTLY the given size.
        if(childDimension == -1)
            return android.view.View.MeasureSpec.makeMeasureSpec(size, 1073741824);
        if(childDimension == -2)
        {
            // WRAP_CONTENT gets AT_MOST the size, or UNSPECIFIED when the parent itself is
            // unconstrained.
            int specMode = widthMode != 0 ? 0x80000000 : 0;
            return android.view.View.MeasureSpec.makeMeasureSpec(size, specMode);
        } else
        {
            // A fixed pixel dimension is passed through as an EXACTLY spec.
            return android.view.View.MeasureSpec.makeMeasureSpec(childDimension, 1073741824);
        }
    }

    private List getLayoutChildren()
    {
        List list = new ArrayList();
        for(int i = 0; i < getChildCount(); i++)
        {
            View view = getChildAt(i);
            // 8 is View.GONE; INVISIBLE children are kept and still take up space.
            if(view.getVisibility() != 8)
                list.add(view);
        }

        return list;
    }

    protected int getHorizontalPadding()
    {
        return getPaddingLeft() + getPaddingRight();
    }

    protected int getVerticalPadding()
    {
        return getPaddingTop() + getPaddingBottom();
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int maxRight = getMeasuredWidth() - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        Iterator iterator = rows.iterator();
        // onMeasure always stores at least one row, so this next() succeeds once a measure pass
        // has run.
        Row row = (Row)iterator.next();
        Iterator iterator1 = getLayoutChildren().iterator();
        while(iterator1.hasNext()) 
        {
            View view = (View)iterator1.next();
            int leftMargin = 0;
            int topMargin = 0;
            // Margins are read only from LinearLayout.LayoutParams. They shift where the child is
            // drawn but are not counted in the x advance or the wrap test.
            if(view.getLayoutParams() instanceof android.widget.LinearLayout.LayoutParams )
            {
                leftMargin = ((android.widget.LinearLayout.LayoutParams )view.getLayoutParams()).leftMargin;
                topMargin = ((android.widget.LinearLayout.LayoutParams )view.getLayoutParams()).topMargin;
            }
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            // Wraps when the child would pass the right padding edge; the x position returns to
            // the left padding.
            if(x + width > maxRight)
            {
                x = getPaddingLeft();
                y += row.getHeight() + verticalSpacing;
                // If the stored rows run out, the last row's height is reused for further wraps.
                if(iterator.hasNext())
                    row = (Row)iterator.next();
            }
            int childLeft = x + leftMargin;
            int childTop = y + topMargin;
            view.layout(childLeft, childTop, childLeft + width, childTop + height);
            x += width + horizontalSpacing;
        }

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = android.view.View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = android.view.View.MeasureSpec.getMode(heightMeasureSpec);
        int availableWidth = android.view.View.MeasureSpec.getSize(widthMeasureSpec) - getHorizontalPadding();
        int availableHeight = android.view.View.MeasureSpec.getSize(heightMeasureSpec) - getVerticalPadding();
        ArrayList arraylist = new ArrayList();
        Row row = new Row(availableWidth, widthMode);
        arraylist.add(row);
        Iterator iterator = getLayoutChildren().iterator();
        do
        {
            if(iterator.hasNext()) 
            {
                View view = (View)iterator.next();
                android.view.ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
                int childWidthSpec;
                int childHeightSpec;
                // A MATCH_PARENT child is first measured as WRAP_CONTENT to learn its natural
                // width. With 300 available and 120 left in the row, a natural width of 80 is
                // stretched to exactly 120. A natural width of 150 gets exactly 300 and then wraps
                // onto a new row.
                if(layoutparams.width == -1)
                {
                    view.measure(makeChildMeasureSpec(-2, availableWidth, row.remainingWidth(), widthMode), makeChildMeasureSpec(layoutparams.height, availableHeight, availableHeight, heightMode));
                    if(view.getMeasuredWidth() > row.remainingWidth())
                    {
                        childWidthSpec = makeChildMeasureSpec(layoutparams.width, availableWidth, row.remainingWidth(), widthMode);
                        childHeightSpec = makeChildMeasureSpec(layoutparams.height, availableHeight, availableHeight, heightMode);
                    } else
                    {
                        childWidthSpec = makeChildMeasureSpec(layoutparams.width, row.remainingWidth(), row.remainingWidth(), widthMode);
                        childHeightSpec = makeChildMeasureSpec(layoutparams.height, availableHeight, availableHeight, heightMode);
                    }
                } else
                {
                    // Children that are not MATCH_PARENT are measured against the full available
                    // width, not the space left in the row.
                    childWidthSpec = makeChildMeasureSpec(layoutparams.width, availableWidth, row.remainingWidth(), widthMode);
                    childHeightSpec = makeChildMeasureSpec(layoutparams.height, availableHeight, availableHeight, heightMode);
                }
                view.measure(childWidthSpec, childHeightSpec);
                int childWidth = view.getMeasuredWidth();
                int childHeight = view.getMeasuredHeight();
                // The overflow test runs before the child is added, so the child opens the new
                // row.
                if(row.wouldOverflow(childWidth))
                {
                    row = new Row(availableWidth, widthMode);
                    arraylist.add(row);
                }
                row.addChild(childWidth, childHeight);
            } else
            {
                int index;
                int maxRowWidth;
                int totalHeight = 0;
                index = 0;
                maxRowWidth = 0;
                while(index < arraylist.size()) 
                {
                    Row row1 = (Row)arraylist.get(index);
                    totalHeight += row1.getHeight();
                    // Spacing goes only between rows, so rows of 20, 30 and 20 with spacing 4
                    // total 78.
                    if(index < arraylist.size() - 1)
                        totalHeight += verticalSpacing;
                    maxRowWidth = Math.max(maxRowWidth, row1.getUsedWidth());
                    index++;
                }
                int measuredWidth;
                int measuredHeight;
                
                // Only an EXACTLY spec takes the parent's size. AT_MOST and UNSPECIFIED report the
                // content size plus padding, without clamping it to the spec size.
                if(widthMode == 0x40000000)
                {
                    measuredWidth = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
                } else
                {
                    measuredWidth = maxRowWidth + getHorizontalPadding();
                }
                
                if(heightMode == 0x40000000)
                {
                    measuredHeight = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
                } else
                {
                    measuredHeight = totalHeight + getVerticalPadding();
                }
                
                setMeasuredDimension(measuredWidth, measuredHeight);
                // Stored read-only for onLayout to step through.
                rows = Collections.unmodifiableList(arraylist);
                
                return;
            }
        } while(true);
    }

    private int horizontalSpacing;
    private int verticalSpacing;
    private List rows;
    
}
