/*
 * Popup menu listener that, for item id 10015 only, posts a SettingsOpenTask after 500 ms and
 * returns true. Any other item returns false, leaving it unconsumed.
 */
package com.belravo.trillian.android;

import android.view.MenuItem;
import androidx.appcompat.widget.PopupMenu;

final class MenuSettingsClickListener implements PopupMenu.OnMenuItemClickListener
{

	MenuSettingsClickListener()
	{
	}

	public boolean onMenuItemClick(MenuItem item)
	{
		if (item.getItemId() == 10015) {
			ActivityNavigator navigator = ActivityNavigator.ActivityTracker;

			SettingsOpenTask task = new SettingsOpenTask();

			navigator.postDelayed(task, 500);

			return true;
		} else {
			return false;
		}
	}
}
