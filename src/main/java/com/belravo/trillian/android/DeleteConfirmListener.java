/*
 * Handles OK in the delete confirmation dialog by deleting, in one LogFileUtils call, the names
 * that DeleteLogFilesListener picked, read through the factory that built the dialog.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener
{
	final DeleteConfirmDialogFactory factory;
	final Activity activity;

	DeleteConfirmListener(DeleteConfirmDialogFactory factory, Activity activity)
	{
		this.factory = factory;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		String input	= DialogUtils.getInputText((Dialog)dialogInterface);

		LogFileUtils.deleteFiles(factory.files);
	}
}
