package com.belravo.trillian.android;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** "Remove account" in SettingsAccountsFragment's sheet: closes the sheet and asks the server to remove the account. */
final class RemoveAccountClickListener implements View.OnClickListener {
	private final BottomSheetDialog sheet;
	private final SettingsAccountsFragment.AccountMenuTarget target;

	RemoveAccountClickListener(SettingsAccountsFragment fragment, BottomSheetDialog sheet, SettingsAccountsFragment.AccountMenuTarget target) {
		this.sheet = sheet;
		this.target = target;
	}

	@Override
	public void onClick(View v) {
		sheet.dismiss();
		TrillianAPI.GetInstance().IdentityAccountRemove(target.account.getIdentityName(), target.account.getNetwork(), target.account.getUserId());
	}
}
