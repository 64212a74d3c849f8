package com.belravo.trillian.android;

import android.view.View;

import androidx.core.view.ViewPropertyAnimatorListener;

/** The FAB's fade-in listener: it leaves the button fully shown however the fade ends. */
final class FadeListener implements ViewPropertyAnimatorListener {
	@Override
	public void onAnimationStart(View view) {
	}

	@Override
	public void onAnimationEnd(View view) {
		view.setAlpha(1.0F);
	}

	@Override
	public void onAnimationCancel(View view) {
		view.setAlpha(1.0F);
	}
}
