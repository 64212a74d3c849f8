package com.belravo.trillian.android;

import androidx.preference.Preference;

/**
 * Opens the log file dialog under logDialogId. Failures are logged, and the click is always
 * consumed.
 */
public final class ManageLogsClickListener implements Preference.d_2 {

	@Override
	public boolean a(Preference preference) {
		try {
			ActivityNavigator.instance.showDialog(SettingsSettingsFragment.logDialogId,new LogFilesDialogFactory(),null);
		}
		catch (Throwable t) {
			ErrorLogger.log(t,new StringBuilder("::onPreferenceClick: exception: "),"Trillian/UI");
		}
		return true;
	}
}
