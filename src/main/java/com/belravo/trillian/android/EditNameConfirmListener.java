package com.belravo.trillian.android;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * "Change" in the edit-name dialog of SettingsTrillianFragment: keeps the typed first and last name
 * in the fragment and shows them; they reach the server when the fragment closes (syncProfileChanges).
 */
final class EditNameConfirmListener implements DialogInterface.OnClickListener {
	private final SettingsTrillianFragment fragment;
	private final EditText firstNameInput;
	private final EditText lastNameInput;

	EditNameConfirmListener(SettingsTrillianFragment fragment, EditText firstNameInput, EditText lastNameInput) {
		this.fragment = fragment;
		this.firstNameInput = firstNameInput;
		this.lastNameInput = lastNameInput;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.firstName = firstNameInput.getText().toString().trim();
		fragment.lastName = lastNameInput.getText().toString().trim();
		SettingsTrillianFragment.updateNameText(fragment);
	}
}
