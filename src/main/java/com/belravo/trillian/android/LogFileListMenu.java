/*
 * Builds the context menu of the log files list with two entries, select all and select none, each
 * handled by a SelectAllLogFilesListener.
 */
package com.belravo.trillian.android;

import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;

/**
 * Context menu of the log files list: select all rows or none.
 */
final class LogFileListMenu implements View.OnCreateContextMenuListener
{
	final LogFilesDialogFactory factory;
	final String[] files;
	final ListView listView;

	LogFileListMenu(LogFilesDialogFactory factory, String[] files, ListView listView)
	{
		this.factory = factory;
		// The array is stored as passed, not copied.
		this.files = files;
		this.listView = listView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The boolean picks the action, true selecting every file and false clearing the
		// selection; titles come from ThemeResources2.
		menu.add(ThemeResources2.getInstance().getString2(ResourceIds4.selectAllLogFiles)).setOnMenuItemClickListener(new SelectAllLogFilesListener(this, true));
		menu.add(ThemeResources2.getInstance().getString2(ResourceIds4.selectNoLogFiles)).setOnMenuItemClickListener(new SelectAllLogFilesListener(this, false));
	}
}
