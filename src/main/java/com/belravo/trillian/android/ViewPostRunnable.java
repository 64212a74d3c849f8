package com.belravo.trillian.android;

import android.view.View;

import androidx.core.view.ViewCompat;

/** Posted after LegacyWindowInsets.apply: asks for the insets again once the view is attached. */
final class ViewPostRunnable implements Runnable {
	private final View view;
	private final int passes;

	ViewPostRunnable(View view, int passes) {
		this.view = view;
		this.passes = passes;
	}

	@Override
	public void run() {
		ViewCompat.requestApplyInsets(view);
		// The insets can arrive before the first layout; asking once more after it catches them.
		if (passes > 1) {
			view.post(new ViewPostRunnable(view, passes - 1));
		}
	}
}
