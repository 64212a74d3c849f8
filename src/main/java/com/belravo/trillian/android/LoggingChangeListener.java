/*
 * Sets LogFile's logged mode true only for Boolean.TRUE, and always accepts the change.
 */
package com.belravo.trillian.android;

import androidx.preference.Preference;

public final class LoggingChangeListener implements Preference.OnPreferenceChangeListener {

	@Override
	public boolean onPreferenceChange(Preference preference, Object obj) {
		LogFile.GetInstance().SetLoggedMode(Boolean.TRUE.equals(obj));
		return true;
	}
}
