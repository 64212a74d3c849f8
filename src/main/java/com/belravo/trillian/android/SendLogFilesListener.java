/*
 * Handles the Send button of the log files dialog by mapping checked rows to file names and
 * passing them to LogFileUtils.sendLogFiles with the dialog's context. Nothing happens when no row
 * is checked.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

final class SendLogFilesListener implements DialogInterface.OnClickListener
{
	final LogFilesDialogFactory factory;
	final String[] files;

	SendLogFilesListener(LogFilesDialogFactory factory, String[] files)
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
			String[] toSend	= new String[checked.length];
			for( int f = 0; f < checked.length; f++)
			{
				// Ids serve as row indices into files, so checking rows 1 and 3 sends {files[1],
				// files[3]}.
				toSend[f] = files[(int)checked[f]];
			}

			LogFileUtils.sendLogFiles(((AlertDialog)dialogInterface).getContext(), "", toSend, false);
		}
	}
}
