package com.belravo.trillian.android;

import android.view.View;

import androidx.fragment.app.Fragment;

/** The settings toolbar's up button: goes back as the back key does. */
final class ToolbarNavigationListener implements View.OnClickListener {
	private final Fragment fragment;

	ToolbarNavigationListener(Fragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		fragment.requireActivity().getOnBackPressedDispatcher().onBackPressed();
	}
}
