/*
 * Click handler for the account sheet: it dismisses the bottom sheet, then opens the chosen
 * account in AccountFragment through the fragment's activity.
 */
package com.belravo.trillian.android;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** "Edit account" in SettingsAccountsFragment's sheet: closes the sheet and opens the account in AccountFragment. */
final class EditAccountClickListener implements View.OnClickListener {
	private final SettingsAccountsFragment fragment;
	private final BottomSheetDialog sheet;
	private final SettingsAccountsFragment.AccountMenuTarget target;

	EditAccountClickListener(SettingsAccountsFragment fragment, BottomSheetDialog sheet, SettingsAccountsFragment.AccountMenuTarget target) {
		this.fragment = fragment;
		this.sheet = sheet;
		this.target = target;
	}

	@Override
	public void onClick(View v) {
		sheet.dismiss();
		// requireActivity() throws IllegalStateException when the fragment is no longer attached,
		// so a click after detaching fails here.
		AccountFragment.enqueue(fragment.requireActivity(), 1, target.account, null);
	}
}
