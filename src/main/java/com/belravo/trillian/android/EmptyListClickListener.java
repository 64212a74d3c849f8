/*
 * Handles a tap in the dialog that handleMenuItem opens when the contact list is empty. It
 * dismisses the dialog first. Choice 0 then navigates to the accounts settings screen, and any
 * other choice opens the add-contact sheet on the fragment's activity.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.navigation.Navigation;

public final class EmptyListClickListener implements DialogInterface.OnClickListener {
    public final HomeFragment fragment;

    public EmptyListClickListener(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The navigator showed this dialog under emptyListDialogId, so the same id is handed back
        // to it here as well as dismissing the dialog itself.
        ActivityNavigator.instance.dismissDialog(HomeFragment.emptyListDialogId);
        Fragment host = this.fragment;
        // which is the row index in the items array built by handleMenuItem case 10, where 0 is
        // Add Accounts. A navigation failure is logged and nothing else is opened.
        if (which == 0) {
            FragmentActivity activity = host.getActivity();
            try {
                Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.settingsAccountsFragment, null, null);
                return;
            } catch (Throwable e) {
                ErrorLogger.log(e, new StringBuilder("::DisplayAsSheet: nav exception: "), "Trillian/UI");
                return;
            }
        }
        AddContactFragment.showAsSheet(host.getActivity());
    }
}
