/*
 * Runnable that ends a busy state on an AlertDialog: on the UI thread it re-enables the dialog
 * buttons at indexes 0 and 1, re-enables and shows the given button, and removes the progress
 * overlay from its container.
 */
package com.belravo.trillian.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.appcompat.app.AlertDialog;
import android.widget.ProgressBar;

/*package private*/
final class ButtonRestoreTask implements Runnable
{
	private final AlertDialog dialog;
	private final Button button;
	private final ViewGroup container;
	private final ProgressBar overlay;

	/*package private*/
	ButtonRestoreTask(AlertDialog dialog, Button button, ViewGroup container, ProgressBar overlay)
	{
		this.dialog = dialog;
		this.button = button;
		this.container = container;
		this.overlay = overlay;
	}

	@Override
	public void run()
	{
		// The view changes are wrapped and posted through the activity tracker because Android
		// views may only be touched on the UI thread.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Any throwable silently skips the remaining steps, and the overlay is removed
				// last, so it stays on screen if an earlier step fails.
				try {
					DialogHelper.getButton(ButtonRestoreTask.this.dialog, 0).setEnabled(true);
					DialogHelper.getButton(ButtonRestoreTask.this.dialog, 1).setEnabled(true);

					ButtonRestoreTask.this.button.setEnabled(true);
					ButtonRestoreTask.this.button.setVisibility(View.VISIBLE);

					ButtonRestoreTask.this.container.removeView(ButtonRestoreTask.this.overlay);
				} catch (Throwable ignored) {}
			}
		};

		ActivityNavigator.ActivityTracker.runOnUiThread(task);
	}
}
