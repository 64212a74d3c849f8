/*
 * Opens the log files dialog when the management preference is clicked, by asking ActivityQueue
 * for a dialog from LogFilesDialogFactory. Exceptions are swallowed, and the click always counts
 * as handled.
 */
package com.belravo.trillian.android;

import androidx.preference.Preference;

final class LogFilesPreferenceListener implements Preference.OnPreferenceClickListener
{
	final GlobalPreferencesScreenFragment fragment;

	LogFilesPreferenceListener(GlobalPreferencesScreenFragment fragment)
	{
		this.fragment	= fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		try
		{
			ActivityQueue.getInstance().requestDialog(GlobalPreferencesScreenFragment.LOG_FILES_REQUEST_CODE, new LogFilesDialogFactory(this), null);
		}
		catch (Throwable t)
		{
		}
		return true;
	}
}
