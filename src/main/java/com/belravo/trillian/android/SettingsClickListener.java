/*
 * Click listener that ignores the clicked view and posts a SettingsDelayedOpenTask to open
 * settings after 500 ms.
 */
package com.belravo.trillian.android;

import android.view.View;

final class SettingsClickListener implements View.OnClickListener
{

	SettingsClickListener()
	{
	}

	public void onClick(View v)
	{
		ActivityNavigator navigator = ActivityNavigator.ActivityTracker;

		Runnable task = new SettingsDelayedOpenTask();

		navigator.postDelayed(task, 500);
	}
}
