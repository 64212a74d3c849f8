/*
 * Runnable posted by SettingsClickListener that opens settings on whichever activity is current
 * when it runs, and does nothing if there is none.
 */
package com.belravo.trillian.android;

import android.app.Activity;

final class SettingsDelayedOpenTask implements Runnable
{
	SettingsDelayedOpenTask()
	{
	}

	@Override
	public void run()
	{
		Activity activity = ActivityNavigator.ActivityTracker.getCurrentActivity();
		if (activity != null) {
			SettingsSettingsFragment.openSettings(activity);
		}
	}
}
