/*
 * Builds the confirmation dialog shown before log files are deleted. It keeps the names the user
 * picked, and when the dialog is created it wires the OK button to a DeleteConfirmListener that
 * deletes those files.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;

final class DeleteConfirmDialogFactory implements ActivityQueue.DialogFactory
{
	final DeleteLogFilesListener listener;
	/**
	 * The log file names picked by the user, built by DeleteLogFilesListener from the checked
	 * rows.
	 */
	final String[] files;

	DeleteConfirmDialogFactory(DeleteLogFilesListener listener, String[] files)
	{
		this.listener = listener;
		this.files = files;
	}

	@Override
	public Dialog createDialog(int id, Activity activity, ActivityQueue.DismissListenerHolder dismissListenerHolder)
	{
		return DialogUtils.createEditTextDialog(activity,
					ThemeResources2.getInstance().getString2(ResourceIds4.delete_log_files_confirm_title),
					"",
					activity.getResources().getText(ResourceIds4.ok),
					null,
					new DeleteConfirmListener(this,activity),
					null);
	}
}
