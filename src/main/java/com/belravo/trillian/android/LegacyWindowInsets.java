package com.belravo.trillian.android;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Before Android 11 the settings screens draw under the system bars; this pads the view by the
 * system-bar insets it is given.
 */
final class LegacyWindowInsets {
	private LegacyWindowInsets() {}

	static void apply(View view) {
		ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
	}
}
