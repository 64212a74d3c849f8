/*
 * Plain ViewHolder holding the FrameLayout that ContainerAdapter creates for each item.
 */
package com.belravo.trillian.android;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ContainerViewHolder extends RecyclerView.ViewHolder {
    public ContainerViewHolder(View view) {
        super(view);
    }
}
