/*
 * Runnable posted by MenuSettingsClickListener that opens settings on the current activity, and
 * skips this when none exists.
 */
package com.belravo.trillian.android;

import android.app.Activity;

final class SettingsOpenTask implements Runnable
{

	SettingsOpenTask()
	{
	}

	public void run()
	{
		Activity activity = ActivityNavigator.ActivityTracker.getCurrentActivity();
		if (activity != null) {
			SettingsSettingsFragment.openSettings(activity);
		}
	}
}
