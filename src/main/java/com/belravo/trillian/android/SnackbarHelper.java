package com.belravo.trillian.android;

import android.widget.Toast;

/** A message for the user when no activity is there to anchor a snackbar. */
public final class SnackbarHelper {
	private SnackbarHelper() {
	}

	public static void show(int messageResId) {
		Toast.makeText(TrillianApplication.getAppContext(), messageResId, Toast.LENGTH_LONG).show();
	}
}
