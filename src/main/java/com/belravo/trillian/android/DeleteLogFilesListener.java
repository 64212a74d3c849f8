/*
 * Handles the Delete button of the log files dialog by turning the checked rows into file names
 * and queueing a confirmation dialog for them, so nothing is deleted until that second dialog is
 * accepted. With no row checked it does nothing.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class DeleteLogFilesListener implements DialogInterface.OnClickListener
{
	final LogFilesDialogFactory factory;
	final String[] files;

	DeleteLogFilesListener(LogFilesDialogFactory factory, String[] files)
	{
		this.factory = factory;
		this.files = files;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		long[] checked	= ((AlertDialog)dialogInterface).getListView().getCheckItemIds();
		if (null != checked && checked.length > 0)
		{
			String[] toDelete= new String[checked.length];
			for( int f = 0; f < checked.length; f++)
			{
				// Checked ids are used as indices into files, which relies on each id equalling
				// its row position; rows 0 and 2 checked give {files[0], files[2]}.
				toDelete[f] = files[(int)checked[f]];
			}

			{
				ActivityQueue.getInstance().requestDialog(GlobalPreferencesScreenFragment.DELETE_LOG_FILES_REQUEST_CODE, new DeleteConfirmDialogFactory(this,toDelete), null);
			}
		}
	}
}
