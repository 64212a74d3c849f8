/*
 * Clickable span on the forgot link that starts the forgot-credentials flow. It swaps the link
 * text for a progress indicator, disables the sign-in button and username field, and runs a
 * ForgotCredentialsLookupTask on a background executor.
 */
package com.belravo.trillian.android;

import android.text.Spannable;
import android.view.View;

final class ForgotLinkSpan extends ColorTintUtils.NoSelectionClickableSpan {
	final ShortLoginScreen fragment;

	/*package private*/ ForgotLinkSpan(ShortLoginScreen fragment, Spannable text) {
		super(text);
		this.fragment = fragment;
	}

	public void onClick(View widget) {
		ShortLoginScreen fragment = this.fragment;

		fragment.linkText.setVisibility(View.GONE);
		fragment.linkProgress.setVisibility(View.VISIBLE);

		// Each enabled state is read before disabling, so the dialog task can later restore it.
		boolean signInWasEnabled = fragment.loginButton.isEnabled();
		fragment.loginButton.setEnabled(false);

		boolean usernameWasEnabled = fragment.usernameField.isEnabled();
		fragment.usernameField.setEnabled(false);

		ForgotCredentialsLookupTask task = new ForgotCredentialsLookupTask(this, signInWasEnabled, usernameWasEnabled);

		BackgroundExecutor.execute("JobThreads.ModalDialog_Stuff_Thread", task, -1);
	}
}
