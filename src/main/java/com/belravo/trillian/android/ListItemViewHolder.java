/*
 * RecyclerView view holder base that also carries a package-private row index.
 */
package com.belravo.trillian.android;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ListItemViewHolder extends RecyclerView.ViewHolder {
    int rowIndex;

    public ListItemViewHolder(View itemView) {
        super(itemView);
    }
}
