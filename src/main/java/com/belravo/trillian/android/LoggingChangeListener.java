package com.belravo.trillian.android;

import androidx.preference.Preference;

/**
 * Only Boolean.TRUE turns logging on; null or any other value turns it off. The change is always
 * accepted.
 */
public final class LoggingChangeListener implements Preference.c_2 {

	@Override
	public boolean a(Preference preference, Object obj) {
		LogFile.GetInstance().SetLoggedMode(Boolean.TRUE.equals(obj));
		return true;
	}
}
