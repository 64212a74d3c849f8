package com.belravo.trillian.android;

import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * Restores the change-email dialog after a failed request: the progress indicator goes, the confirm
 * button and the address field come back so the user can try again. The request answers on its own
 * thread, so the views are changed on the UI thread.
 */
final class EmailChangeCleanup implements Runnable {
	private final AlertDialog dialog;
	private final Button confirmButton;
	private final ViewGroup buttonParent;
	private final CircularProgressIndicator progress;

	EmailChangeCleanup(AlertDialog dialog, Button confirmButton, ViewGroup buttonParent, CircularProgressIndicator progress) {
		this.dialog = dialog;
		this.confirmButton = confirmButton;
		this.buttonParent = buttonParent;
		this.progress = progress;
	}

	@Override
	public void run() {
		buttonParent.post(new Runnable() {
			@Override
			public void run() {
				buttonParent.removeView(progress);
				confirmButton.setVisibility(android.view.View.VISIBLE);
				DialogHelper.getField(dialog, 0).setEnabled(true);
			}
		});
	}
}
