package com.belravo.trillian.android;

import androidx.appcompat.widget.SearchView;

/** Opens the search field once it is in the action bar, so typing starts at once. */
final class FocusSearchRunnable implements Runnable {
	private final SearchView view;

	FocusSearchRunnable(SearchView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.setIconified(false);
		view.requestFocus();
	}
}
