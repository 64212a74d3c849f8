package com.belravo.trillian.android;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The Rename button of the name dialogs: the contact takes the typed name when it is non-empty and
 * differs from the one the dialog opened with. The server has no rename request, so the new name
 * is set in the contact list on this device (ContactList.renameContactLocally).
 */
final class RenameClickListener implements DialogInterface.OnClickListener {
	private final EditText field;
	private final String originalName;
	private final ContactList.Contact contact;

	RenameClickListener(EditText field, String originalName, ContactList.Contact contact) {
		this.field = field;
		this.originalName = originalName;
		this.contact = contact;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			String newName = field.getText().toString().trim();
			if (newName.length() > 0 && !newName.equals(originalName))
				ContactList.getInstance().renameContactLocally(contact, newName);
		} catch (Throwable t) {
			ErrorLogger.log(t, new StringBuilder("::RenameClickListener: exception: "), "Trillian/UI");
		}
	}
}
