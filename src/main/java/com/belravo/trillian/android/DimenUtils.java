package com.belravo.trillian.android;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Density conversion through ThemeResources2. As a window-insets listener it leaves a view's
 * padding to its owner (the home screen pads its bottom navigation itself).
 */
public final class DimenUtils implements OnApplyWindowInsetsListener {

	public static float dp(float dp) {
		return ThemeResources2.getInstance().dpToPx(dp);
	}

	public static float dpToPx(float dp) {
		return ThemeResources2.getInstance().dpToPx(dp);
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
		return insets;
	}
}
