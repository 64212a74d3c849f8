package com.belravo.trillian.android;

import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;

/**
 * Runs on the UI thread after the lookup and undoes the busy state set by ForgotLinkSpan. It then
 * either tells a domain user that recovery is unavailable or offers the recovery choices.
 */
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
		SignInFragment fragment = link.fragment;

		fragment.forgotPasswordLabel.setVisibility(View.VISIBLE);
		fragment.loginProgress.setVisibility(View.GONE);

		// Restores the enabled states captured before the click instead of forcing them on.
		fragment.signInButton.setEnabled(task.signInWasEnabled);
		fragment.usernameField.setEnabled(task.usernameWasEnabled);

		if (this.domainUser) {
			ActivityNavigator.showMessage(R.string.TEXT__SignInScreen__Dialog__NoRecoverUsernamePasswordForDomainUser, null);
		} else {
			AppCompatActivity activity = (AppCompatActivity)fragment.getActivity();
			int layout = android.R.layout.select_dialog_item;
			String option1 = StringResourceHelper.getString(R.string.TEXT__SignInScreen__Button__ForgotPassword);
			String option2 = StringResourceHelper.getString(R.string.TEXT__SignInScreen__Button__ForgotUsername);
			// The order sets the list positions: 0 is forgot password, 1 is forgot username.
			String[] options = new String[] {option1, option2};
			ArrayAdapter adapter = new ArrayAdapter<>(activity, layout, options);
			ForgotCredentialsListener listener = new ForgotCredentialsListener(fragment);
			ChoiceDialogListener dialogListener = new ChoiceDialogListener(adapter, listener);
			ActivityNavigator.ActivityTracker.showDialog(SignInFragment.dialogTitle, dialogListener, null);
		}

	}
}
