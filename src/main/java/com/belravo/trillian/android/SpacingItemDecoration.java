package com.belravo.trillian.android;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Adds top space above every item except the first */
public final class SpacingItemDecoration extends RecyclerView.n_2 {
    public final int spacing;

    public SpacingItemDecoration(int spacing) {
        super();
        this.spacing = spacing;
    }

    @Override
    public void c(Rect outRect, View view, RecyclerView parent) {
        if (RecyclerView.Q(view) > 0) {
            outRect.top = spacing;
        }
    }
}
