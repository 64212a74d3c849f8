/*
 * Text view that reports its baseline at its full height, not at the first line of text.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public abstract class BaselineTextView extends AppCompatTextView {
    public BaselineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getBaseline() {
        // Takes the larger of the laid-out height and the measured size, so before layout (height
        // 0) the measured value still puts the baseline at the bottom edge.
        int height = getHeight();
        int measuredHeight = View.MeasureSpec.getSize(getMeasuredHeight());
        return Math.max(height, measuredHeight);
    }
}
