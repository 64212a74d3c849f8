/*
 * Stores the color picked in the accent dialog and updates the row that opened it.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

public final class AccentColorSelectListener implements DialogInterface.OnClickListener {

	public final AccentColorClickListener parent;
	public final SettingsSettingsFragment.AccentColorPreference widget;
	public final GlobalPersistentStorageOptions.AccentColorElement[] colors;

	public AccentColorSelectListener(AccentColorClickListener parent, SettingsSettingsFragment.AccentColorPreference widget, GlobalPersistentStorageOptions.AccentColorElement[] colors) {
		this.parent = parent;
		this.widget = widget;
		this.colors = colors;
	}

	@Override
	public void onClick(DialogInterface dialog,int newColor){
		try {
			SettingsSettingsFragment fragment = parent.fragment;
			String key;
			key = widget==fragment.accentLightPreference?"theme.accent_light":"theme.accent_dark";
			PreferenceManager.getDefaultSharedPreferences(TrillianApplication.N).edit().putString(key,String.valueOf(newColor)).apply();
			fragment.accentChanged = true;
			widget.setSummary(colors[newColor].name);
			widget.widgetView.invalidate();
		} catch(Throwable t) {
			ErrorLogger.log(t,new StringBuilder("::onClick: exception: "),"Trillian/UI");
		}
	}
}
