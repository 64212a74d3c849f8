package com.belravo.trillian.android;

import androidx.appcompat.app.AlertDialog;

/** After the server accepted the new email address: closes the change-email dialog (on the UI thread). */
final class EmailChangeSuccessRunnable implements Runnable {
	private final AlertDialog dialog;

	EmailChangeSuccessRunnable(Object request, AlertDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.dismiss();
	}
}
