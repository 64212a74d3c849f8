/*
 * UI-thread half of the forgot-credentials flow, run once ForgotCredentialsLookupTask finishes. It
 * reaches the fragment through the lookup task's link, shows the link text again, hides the
 * progress indicator, then shows either a message or a chooser.
 */
package com.belravo.trillian.android;

import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;

final class ForgotCredentialsDialogTask implements Runnable
{
	private final ForgotCredentialsLookupTask lookupTask;
	private final boolean domainUser;

	/*package private*/ ForgotCredentialsDialogTask(ForgotCredentialsLookupTask task, boolean domainUser)
	{
		this.lookupTask = task;
		this.domainUser = domainUser;
	}

	public void run()
	{
		ForgotCredentialsLookupTask task = this.lookupTask;

		ForgotLinkSpan link = task.forgotLink;
		ShortLoginScreen fragment = link.fragment;

		fragment.linkText.setVisibility(View.VISIBLE);
		fragment.linkProgress.setVisibility(View.GONE);

		// The saved states are restored rather than set to true, so a control that was disabled
		// before the click stays disabled.
		fragment.loginButton.setEnabled(task.signInWasEnabled);
		fragment.usernameField.setEnabled(task.usernameWasEnabled);

		// A domain user only gets the unavailable message. Anyone else gets a two-item list,
		// password first and username second. The fragment's ForgotCredentialsListener handles the
		// choice through ChoiceDialogListener.
		if (this.domainUser) {
			ActivityNavigator.showMessage(ResourceIds4.recover_unavailable_message, null);
		} else {
			AppCompatActivity activity = fragment;
			int layout = android.R.layout.select_dialog_item;
			String option1 = StringResourceHelper.getString(ResourceIds4.recover_password_option);
			String option2 = StringResourceHelper.getString(ResourceIds4.recover_username_option);
			String[] options = new String[] {option1, option2};
			ArrayAdapter adapter = new ArrayAdapter<>(activity, layout, options);
			ShortLoginScreen.ForgotCredentialsListener listener = fragment.new ForgotCredentialsListener();
			ChoiceDialogListener dialogListener = new ChoiceDialogListener(adapter, listener);
			ActivityNavigator.ActivityTracker.showDialog(ShortLoginScreen.chooserDialogId, dialogListener, null);
		}

	}
}
