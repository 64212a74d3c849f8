/*
 * Context menu action that gives every log file row one checked state, so true selects all rows
 * and false clears them. It loops over menu.files, the array the rows were built from.
 */
package com.belravo.trillian.android;

import android.view.MenuItem;

final class SelectAllLogFilesListener implements MenuItem.OnMenuItemClickListener
{
	final LogFileListMenu menu;
	final boolean checked;

	SelectAllLogFilesListener(LogFileListMenu menu, boolean checked)
	{
		this.menu = menu;
		this.checked = checked;
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		for (int i = 0; i < menu.files.length; i += 1)
		{
			menu.listView.setItemChecked(i, checked);
		}
		return true;
	}
}
