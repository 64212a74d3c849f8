/*
 * RecyclerView adapter that shows a fixed list of ready-made views, one per position, each inside
 * a full-size FrameLayout. onCreateViewHolder makes the empty frame, and onBindViewHolder moves
 * the view for the position into it.
 */
package com.belravo.trillian.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public final class ContainerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ArrayList views;

    public ContainerAdapter(ArrayList arrayList) {
        this.views = arrayList;
    }

    @Override
    public final int getItemCount() {
        return this.views.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FrameLayout frameLayout = (FrameLayout) holder.itemView;
        frameLayout.removeAllViews();
        View view = (View) this.views.get(position);
        // A View can have only one parent, so it is detached from whatever frame held it before
        // being added here; adding it while still attached elsewhere would throw.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        frameLayout.addView(view);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        FrameLayout frameLayout = new FrameLayout(viewGroup.getContext());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ContainerViewHolder(frameLayout);
    }
}
