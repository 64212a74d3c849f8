package com.belravo.trillian.android;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * "Change" in the display-name dialog of SettingsTrillianFragment: keeps the typed display name in
 * the fragment and shows it; it reaches the server when the fragment closes (syncProfileChanges).
 */
final class DisplayNameConfirmListener implements DialogInterface.OnClickListener {
	private final SettingsTrillianFragment fragment;
	private final EditText input;

	DisplayNameConfirmListener(SettingsTrillianFragment fragment, EditText input) {
		this.fragment = fragment;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.displayName = input.getText().toString().trim();
		fragment.displayNamePreference.setSummary(fragment.displayName);
	}
}
