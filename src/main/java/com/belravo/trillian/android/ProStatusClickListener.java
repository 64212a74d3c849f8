package com.belravo.trillian.android;

import androidx.preference.Preference;

/** A tap on the Pro status entry of SettingsTrillianFragment opens the billing screen. */
final class ProStatusClickListener implements Preference.OnPreferenceClickListener {
	ProStatusClickListener(SettingsTrillianFragment fragment) {
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		ActivityQueue.showActivity(BillingActivity.class);
		return true;
	}
}
