package com.belravo.trillian.android;

import android.view.View;

/**
 * The action button of AccountFragment. Adding an account connects it for the chosen identity;
 * signing in leaves the screen, whose saveAccount (onDestroyView) sends the new password.
 */
final class AccountActionClickListener implements View.OnClickListener {
	private final AccountFragment fragment;

	AccountActionClickListener(AccountFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.entry.mode == 0) {
			int idPos = StringUtils.indexOf(fragment.identityLabels, fragment.identityDropdown.getText().toString());
			String identity = idPos >= 0 ? fragment.identityNames[idPos]
					: (fragment.identityNames.length > 0 ? fragment.identityNames[0] : null);
			TrillianAPI.GetInstance().IdentityAccountConnect(identity, fragment.mediums[fragment.getSelectedServiceIndex()],
					fragment.usernameField.getText().toString().trim(), fragment.passwordField.getText().toString());
		}
		fragment.navigateBackOrFinish();
	}
}
