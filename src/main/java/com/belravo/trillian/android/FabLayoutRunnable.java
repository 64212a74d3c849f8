package com.belravo.trillian.android;

import android.content.res.ColorStateList;

/** Gives the home screen's floating button the accent colour once it is laid out. */
final class FabLayoutRunnable implements Runnable {
	private final HomeFragment fragment;
	private final int accent;
	private final int kind;

	FabLayoutRunnable(HomeFragment fragment, int accent, int kind) {
		this.fragment = fragment;
		this.accent = accent;
		this.kind = kind;
	}

	@Override
	public void run() {
		if (fragment.fabMenu != null) {
			fragment.fabMenu.toggleButton.setBackgroundTintList(ColorStateList.valueOf(accent));
		}
	}
}
