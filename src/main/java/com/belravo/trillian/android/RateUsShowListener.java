/*
 * Recolours the dialog's standard buttons once it shows, because getButton can return null before
 * that.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/** Colours the rate-us dialog's buttons with the accent colour once it is shown. */
final class RateUsShowListener implements DialogInterface.OnShowListener {
	private final AlertDialog dialog;
	private final int accent;

	RateUsShowListener(AlertDialog dialog, int accent) {
		this.dialog = dialog;
		this.accent = accent;
	}

	@Override
	public void onShow(DialogInterface d) {
		int[] which = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		for (int w : which) {
			Button b = dialog.getButton(w);
			// Skips any of the three standard buttons the dialog does not have.
			if (b != null) {
				b.setTextColor(accent);
			}
		}
	}
}
