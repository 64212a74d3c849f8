/*
 * Asks ActivityQueue for the log-files dialog under SettingsSettingsFragment.logDialogId, logs any
 * failure and always reports the click as handled.
 */
package com.belravo.trillian.android;

import androidx.preference.Preference;

public final class ManageLogsClickListener implements Preference.OnPreferenceClickListener {

	@Override
	public boolean onPreferenceClick(Preference preference) {
		try {
			ActivityQueue.getInstance().requestDialog(SettingsSettingsFragment.logDialogId, new LogFilesDialogFactory(null), null);
		}
		catch (Throwable t) {
			ErrorLogger.log(t,new StringBuilder("::onPreferenceClick: exception: "),"Trillian/UI");
		}
		return true;
	}
}
