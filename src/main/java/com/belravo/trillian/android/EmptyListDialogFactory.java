/*
 * Builds the cancelable list dialog that ActivityNavigator shows when the contact list is empty.
 * The helper message becomes the title, the given labels become the rows, and taps go to the given
 * EmptyListClickListener, which expects Add Accounts as row 0.
 */
package com.belravo.trillian.android;

import androidx.appcompat.app.AlertDialog;

public final class EmptyListDialogFactory implements ActivityNavigator.DialogFactory {
    public final String[] items;
    public final EmptyListClickListener clickListener;

    public EmptyListDialogFactory(String[] items, EmptyListClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public AlertDialog createDialog(HostActivityBase bridge, ActivityNavigator.DialogHost host) {
        // Theme id 0 leaves the dialog on the default alert theme resolved from the host activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(bridge, 0);
        AlertDialog.Builder withMessage = builder.setTitle(DisplayUtils.getInstance().getString(R.string.TEXT__ContactListScreen__LaunchPad__Dialog_EmptyCL_Helper__Message));
        withMessage.setItems(items, clickListener);
        withMessage.setCancelable(true);
        AlertDialog dlg = withMessage.create();
        dlg.setOnShowListener(new DialogShowListener(dlg, 1));
        return dlg;
    }
}
