/*
 * Builds the log files dialog each time ActivityQueue asks for it. It calls UseNextFile on the log
 * and lists the log file names as multi-choice rows with none checked. It then attaches Send and
 * Delete listeners and a context menu that all share the same names array, so row positions map
 * straight to file names. With no files it returns a plain message dialog with an OK button
 * instead.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

final class LogFilesDialogFactory implements ActivityQueue.DialogFactory
{
		final LogFilesPreferenceListener listener;

		LogFilesDialogFactory(LogFilesPreferenceListener listener)
		{
			this.listener = listener;
		}

		@Override
		public Dialog createDialog(int id, Activity activity, ActivityQueue.DismissListenerHolder dismissListenerHolder)
		{
			{
				// Runs before the names are read, so the listing reflects the log files as they
				// stand after this call.
				LogFile.GetInstance().UseNextFile();
			}

			String[] files	= LogFileUtils.getLogFileNames();
			if (null != files && files.length > 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMultiChoiceItems(files, new boolean[files.length], new LogFileSelectionListener(this));
				builder.setPositiveButton(activity.getResources().getText(ResourceIds4.send), new SendLogFilesListener(this, files));
				builder.setNegativeButton(activity.getResources().getText(ResourceIds4.delete), new DeleteLogFilesListener(this, files));

				final AlertDialog dialog = builder.create();

				final ListView listView = dialog.getListView();
				final android.view.View.OnCreateContextMenuListener listener = new LogFileListMenu(this, files, listView);

				listView.setOnCreateContextMenuListener(listener);

				return dialog;
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(ThemeResources2.getInstance().getString2(ResourceIds4.no_log_files_message)).setCancelable(true).setPositiveButton(activity.getResources().getText(ResourceIds4.ok), null);
				return builder.create();
			}
		}
	}
