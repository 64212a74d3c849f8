package com.belravo.trillian.android;

import androidx.appcompat.app.AlertController;

import dialogs.DialogBuilder;

public final class EmptyListDialogFactory implements ActivityNavigator.DialogFactory {
    public final String[] items;
    public final EmptyListClickListener clickListener;

    public EmptyListDialogFactory(String[] items, EmptyListClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public androidx.appcompat.app.d_2 createDialog(HostActivityBase bridge, ActivityNavigator.DialogHost host) {
        DialogBuilder builder = new DialogBuilder(bridge, 0);
        DialogBuilder withMessage = builder.setMessage(DisplayUtils.getInstance().getString(R.string.TEXT__ContactListScreen__LaunchPad__Dialog_EmptyCL_Helper__Message));
        AlertController.b_2 params = withMessage.params;
        params.p = items;
        params.r = clickListener;
        params.m = true;
        androidx.appcompat.app.d_2 dlg = withMessage.create();
        dlg.setOnShowListener(new DialogShowListener(dlg, 1));
        return dlg;
    }
}
