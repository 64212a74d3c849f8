package com.belravo.trillian.android;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

/**
 * The overflow button of SettingsAccountsFragment: a menu with the same items as AccountsActivity's
 * options menu, each shown only when it applies. "Add account" needs a service besides ASTRA,
 * "connect all" an account that is not connected, "disconnect all" a connected one; the two bulk
 * actions ask first.
 */
final class MenuButtonClickListener implements View.OnClickListener {
	private final SettingsAccountsFragment fragment;

	MenuButtonClickListener(SettingsAccountsFragment fragment, int mode) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View anchor) {
		PopupMenu popup = new PopupMenu(fragment.requireContext(), anchor);
		int total = ConnectionManager.getInstance().getTotalAccountCount();
		int connected = ConnectionManager.getInstance().getConnectedAccountCount();
		if (AccountFragment.isAccountCreationAllowed())
			popup.getMenu().add(0, 5, 0, fragment.getText(StringIds.add_account));
		if (total > connected)
			popup.getMenu().add(0, 10, 0, fragment.getText(StringIds.connect_all));
		if (connected > 0)
			popup.getMenu().add(0, 12, 0, fragment.getText(StringIds.disconnect_all));
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case 5:
					AccountFragment.enqueue(fragment.requireActivity(), 0, null, null);
					return true;
				case 10:
					confirm(StringIds.connect_all_confirm, StringIds.connect, true);
					return true;
				case 12:
					confirm(StringIds.disconnect_all_confirm, StringIds.disconnect, false);
					return true;
				default:
					return false;
				}
			}
		});
		popup.show();
	}

	private void confirm(int message, int button, final boolean connect) {
		new AlertDialog.Builder(fragment.requireContext())
				.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (connect)
							ConnectionManager.getInstance().connectAccounts();
						else
							ConnectionManager.getInstance().disconnectAccounts();
					}
				})
				.setNegativeButton(StringIds.cancel, null)
				.create()
				.show();
	}
}
