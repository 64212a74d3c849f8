/*
 * Calls StringUtils.openNotificationSettings with TrillianApplication.N, logs any failure and
 * always reports the click as handled.
 */
package com.belravo.trillian.android;

import androidx.preference.Preference;

public final class NotificationSettingsClickListener implements Preference.OnPreferenceClickListener {

	@Override
	public boolean onPreferenceClick(Preference preference) {
		try {
			StringUtils.openNotificationSettings(TrillianApplication.N);
		} catch (Throwable t) {
			ErrorLogger.log(t,new StringBuilder("::onPreferenceClick: exception: "),"Trillian/UI");
		}
		return true;
	}
}
