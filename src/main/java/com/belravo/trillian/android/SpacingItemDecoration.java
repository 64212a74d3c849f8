/*
 * Spaces RecyclerView rows apart by adding a fixed pixel gap to the top offset of each row after
 * the first. HomeFragment uses it with 2 dp, at least 1 px, for its settings list.
 */
package com.belravo.trillian.android;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Adds top space above every item except the first */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    public final int spacing;

    public SpacingItemDecoration(int spacing) {
        super();
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // getChildAdapterPosition is -1 (NO_POSITION) for a view with no adapter position, so such
        // a view, like row 0, gets no gap.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = spacing;
        }
    }
}
