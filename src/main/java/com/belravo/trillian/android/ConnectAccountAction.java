package com.belravo.trillian.android;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks whether to connect a disconnected account and connects it (SettingsAccountsFragment), as AccountsActivity does: while
 * the Astra account is offline the change is kept in ConnectionManager only, otherwise it is also
 * sent with IdentityAccountUpdate.
 */
final class ConnectAccountAction implements ActivityNavigator.DialogFactory {
	private final ConnectionManager.IdentityAccount account;

	ConnectAccountAction(ConnectionManager.IdentityAccount account) {
		this.account = account;
	}

	@Override
	public AlertDialog createDialog(HostActivityBase bridge, ActivityNavigator.DialogHost host) {
		return new AlertDialog.Builder(bridge)
				.setMessage(GroupNameResolver.getInstance().getFormattedString(StringIds.connect_account_confirm, new String[] {"USERNAME", account.getUserId()}))
				.setCancelable(false)
				.setPositiveButton(StringIds.connect, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						account.setConnectedByUser(true);
						TrillianAPI.GetInstance().IdentityAccountConnect(account.getIdentityName(), account.getNetwork(), account.getUserId(), account.getStoredPassword());
						if (!AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).isConnected()) {
							ConnectionManager.getInstance().updateIdentityAccount(account.getNetwork(), account.getUserId(), account.getResource(), true, account.getIdentityName(), account.isRememberPassword());
							return;
						}
						TrillianAPI.GetInstance().IdentityAccountUpdate(account.getIdentityName(), account.getNetwork(), account.getUserId(), null, null, true);
					}
				})
				.setNegativeButton(StringIds.cancel, null)
				.create();
	}
}
