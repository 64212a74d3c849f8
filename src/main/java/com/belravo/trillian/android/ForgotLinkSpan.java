package com.belravo.trillian.android;

import android.text.Spannable;
import android.view.View;

final class ForgotLinkSpan extends ColorUtils.ClickableSpanBase {
	final SignInFragment fragment;

	/*package private*/ ForgotLinkSpan(SignInFragment fragment, Spannable text) {
		super(text);
		this.fragment = fragment;
	}

	public void onClick(View widget) {
		SignInFragment fragment = this.fragment;

		fragment.forgotPasswordLabel.setVisibility(View.GONE);
		fragment.loginProgress.setVisibility(View.VISIBLE);

		// Each enabled state is saved before disabling so the dialog task can restore it exactly.
		boolean signInWasEnabled = fragment.signInButton.isEnabled();
		fragment.signInButton.setEnabled(false);

		boolean usernameWasEnabled = fragment.usernameField.isEnabled();
		fragment.usernameField.setEnabled(false);

		ForgotCredentialsLookupTask task = new ForgotCredentialsLookupTask(this, signInWasEnabled, usernameWasEnabled);

		// The lookup runs as a background job so this click handler does not block.
		BackgroundExecutor.execute("JobThreads.ModalDialog_Stuff_Thread", task, -1);
	}
}
