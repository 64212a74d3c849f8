/*
 * Receives check changes in the log files list and takes no action; the send and delete listeners
 * read the checked rows from the list view instead.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;

final class LogFileSelectionListener implements DialogInterface.OnMultiChoiceClickListener
{
	final LogFilesDialogFactory factory;

	LogFileSelectionListener(LogFilesDialogFactory factory)
	{
		this.factory = factory;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int index, boolean checked)
	{
	}
}
