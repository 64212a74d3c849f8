/*
 * Binds HomeFragment's menu items to RecyclerView rows inflated from home_settings_item, each
 * showing its item's icon, title and optional subtitle. A tap on a row passes that item's id to
 * HomeFragment.handleMenuItem. The list is kept as passed, so any change to it needs the adapter
 * notified before the view reflects it.
 */
package com.belravo.trillian.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** The settings tab's rows (icon, title, subtitle); a tap runs the row's menu action. */
final class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.Row> {

	/**
	 * Finds the three child views once per inflated row, so binding never searches the view tree
	 * again.
	 */
	static final class Row extends RecyclerView.ViewHolder {
		final ImageView icon;
		final TextView title;
		final TextView subtitle;

		Row(View v) {
			super(v);
			icon = (ImageView) v.findViewById(R.id.menu_item_icon);
			title = (TextView) v.findViewById(R.id.menu_item_title);
			subtitle = (TextView) v.findViewById(R.id.menu_item_subtitle);
		}
	}

	private final HomeFragment fragment;
	private final List<HomeFragment.MenuItemData> items;

	MenuItemAdapter(HomeFragment fragment, List<HomeFragment.MenuItemData> items) {
		this.fragment = fragment;
		this.items = items;
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_settings_item, parent, false));
	}

	@Override
	public void onBindViewHolder(Row row, int position) {
		final HomeFragment.MenuItemData item = items.get(position);
		row.icon.setImageDrawable(item.icon);
		row.title.setText(item.title);
		row.subtitle.setText(item.subtitle);
		// GONE rather than INVISIBLE, so a row without a subtitle keeps no space for it.
		row.subtitle.setVisibility(item.subtitle != null ? View.VISIBLE : View.GONE);
		// A new listener is set on every bind, capturing this position's item, so a recycled row
		// never acts for the item it showed before.
		row.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.handleMenuItem(item.itemId);
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
