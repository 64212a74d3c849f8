/*
 * Registered on a RecyclerView's view tree observer, it runs before the next frame, removes
 * itself, and scrolls a linear layout to the saved item at the saved pixel offset.
 */
package com.belravo.trillian.android;

import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Restores a list's scroll position once, just before it is next drawn. */
final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
	private final RecyclerView list;
	private final int position;
	private final int offset;

	PreDrawListener(RecyclerView list, int position, int offset) {
		this.list = list;
		this.position = position;
		this.offset = offset;
	}

	@Override
	public boolean onPreDraw() {
		ViewTreeObserver vto = list.getViewTreeObserver();
		// Removing the listener from a dead observer would throw. Without the removal, the scroll
		// would be forced again before every frame.
		if (vto.isAlive()) {
			vto.removeOnPreDrawListener(this);
		}
		RecyclerView.LayoutManager lm = list.getLayoutManager();
		// Other layout managers get no offset scroll, so their position is left as it is.
		if (lm instanceof LinearLayoutManager) {
			((LinearLayoutManager) lm).scrollToPositionWithOffset(position, offset);
		}
		// Returns true so that this frame still draws.
		return true;
	}
}
