package com.belravo.trillian.android;

import android.content.DialogInterface;
import android.widget.EditText;

/** Puts the cursor at the end of the dialog's first field and opens the keyboard when the dialog shows. */
final class EditNameShowListener implements DialogInterface.OnShowListener {
	private final EditText field;

	EditNameShowListener(EditText field) {
		this.field = field;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		field.requestFocus();
		field.setSelection(field.getText().length());
		StringUtils.showKeyboard(field);
	}
}
