package com.belravo.trillian.android;

import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.ListAdapter;
import androidx.appcompat.app.AlertDialog;

/**
 * Builds the list dialog of choices (ForgotCredentialsDialogTask); a picked row goes to the
 * listener with its position.
 */
final class ChoiceDialogListener implements ActivityNavigator.DialogFactory
{
	private final ListAdapter adapter;
	private final DialogInterface.OnClickListener listener;

	/*package private*/ ChoiceDialogListener(ListAdapter adapter, DialogInterface.OnClickListener listener)
	{
		this.adapter = adapter;
		this.listener = listener;
	}

	public AlertDialog createDialog(HostActivityBase bridge, ActivityNavigator.DialogHost host)
	{
		AlertDialog dialog = (AlertDialog)DialogUtils.createListDialog(bridge, null, this.adapter, this.listener, null, null, null, null, null, null);
		// As the sign-in screen's own chooser: the window may take focus and the keyboard.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		return dialog;
	}
}
