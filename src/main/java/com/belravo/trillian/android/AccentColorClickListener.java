/*
 * Handles clicks on either accent row. It picks the light or dark color list by comparing the
 * clicked row with the fragment's light accent row, then shows a list dialog of those colors
 * through AccentColorAdapter. The choice goes to AccentColorSelectListener with the same row and
 * list, so the chosen index lines up with the order shown. Dialog styling is applied after show().
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;

import androidx.preference.Preference;

public final class AccentColorClickListener implements Preference.OnPreferenceClickListener {

	public final SettingsSettingsFragment fragment;

	public AccentColorClickListener(SettingsSettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The cast requires every row using this listener to be an AccentColorPreference.
		SettingsSettingsFragment.AccentColorPreference accentPreference = (SettingsSettingsFragment.AccentColorPreference) preference;
		GlobalPersistentStorageOptions.AccentColorElement[] accentColorArray = accentPreference == this.fragment.accentLightPreference ? GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_LIGHT : GlobalPersistentStorageOptions.GLOBAL_ACCENT_THEME_COLOR_LIST_DARK;
		AccentColorAdapter listAdapter = new AccentColorAdapter(this, this.fragment.getContext(), accentColorArray);
		Dialog alertDialog = DialogHelper.createListDialog((Activity) this.fragment.getContext(), StringResourceHelper.getString(com.belravo.trillian.android.R.string.TEXT__Settings__Theme_AccentColor_Dialog_Title), listAdapter, new AccentColorSelectListener(this, accentPreference, accentColorArray));
		alertDialog.show();
		PreferenceFragmentCompatThemed.themeDialog(alertDialog);
		return true;
	}
}
