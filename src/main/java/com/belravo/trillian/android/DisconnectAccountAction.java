package com.belravo.trillian.android;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Asks whether to disconnect a connected account and disconnects it (SettingsAccountsFragment), as AccountsActivity does: while
 * the Astra account is offline the change is kept in ConnectionManager only, otherwise it is also
 * sent with IdentityAccountUpdate.
 */
final class DisconnectAccountAction implements ActivityNavigator.DialogFactory {
	private final ConnectionManager.IdentityAccount account;

	DisconnectAccountAction(ConnectionManager.IdentityAccount account) {
		this.account = account;
	}

	@Override
	public AlertDialog createDialog(HostActivityBase bridge, ActivityNavigator.DialogHost host) {
		return new AlertDialog.Builder(bridge)
				.setMessage(GroupNameResolver.getInstance().getFormattedString(StringIds.disconnect_account_confirm, new String[] {"USERNAME", account.getUserId()}))
				.setCancelable(false)
				.setPositiveButton(StringIds.disconnect, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						account.setConnectedByUser(false);
						TrillianAPI.GetInstance().IdentityAccountDisconnect(account.getNetwork(), account.getUserId());
						if (!AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).isConnected()) {
							ConnectionManager.getInstance().updateIdentityAccount(account.getNetwork(), account.getUserId(), account.getResource(), false, account.getIdentityName(), account.isRememberPassword());
							return;
						}
						TrillianAPI.GetInstance().IdentityAccountUpdate(account.getIdentityName(), account.getNetwork(), account.getUserId(), null, null, false);
					}
				})
				.setNegativeButton(StringIds.cancel, null)
				.create();
	}
}
