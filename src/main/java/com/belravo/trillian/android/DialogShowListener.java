package com.belravo.trillian.android;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/** Gives a dialog the theme's button colours once it is shown. */
final class DialogShowListener implements DialogInterface.OnShowListener {
	private final AlertDialog dialog;
	private final int kind;

	DialogShowListener(AlertDialog dialog, int kind) {
		this.dialog = dialog;
		this.kind = kind;
	}

	@Override
	public void onShow(DialogInterface d) {
		ActivityBaseStuff.ApplyThemeToDialog(this.dialog);
	}
}
