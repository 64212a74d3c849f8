/*
 * Confirm handler for the change-password dialog, whose fields 0, 1 and 2 hold the current, new
 * and repeated password. Once every check passes it locks the fields, swaps the confirm button for
 * a spinning indicator, leaves the dialog, indicator and hidden button in static fields of
 * SettingsTrillianFragment, and sends the new password to the server.
 */
package com.belravo.trillian.android;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class PasswordChangeCallback
        implements DialogHelper.DialogCallback {

    @Override
    public final boolean onConfirm(DialogInterface dialog) {
        AlertDialog dlg = (AlertDialog) dialog;

        String password = DialogHelper.getFieldText(dlg, 0);
        String newPassword = DialogHelper.getFieldText(dlg, 1);
        String newPasswordConfirm = DialogHelper.getFieldText(dlg, 2);

        if (!StringUtils.isEqual(password, TrillianAPI.GetInstance().GetAstraAccountPassword())) {
            ActivityNavigator.showMessage(R.string.TEXT__SettingsTrillian__Alert__ChangePassword__CurrentPasswordWrong, null);
            return false;
        }
        // validatePassword shows its own alert listing every broken rule, so no message is shown
        // here.
        if (!SettingsTrillianFragment.validatePassword(newPassword, AstraAccountsStorage.getInstance().getCurrentAccount())) {
            return false;
        }
        if (!StringUtils.isEqual(newPassword, newPasswordConfirm)) {
            ActivityNavigator.showMessage(R.string.TEXT__SettingsTrillian__Alert__ChangePassword__NewPasswordAndConfirmNewAreDifferent, null);
            return false;
        }

        // Locks all three fields so the entries cannot change while the update is pending.
        DialogHelper.getField(dlg, 0).setEnabled(false);
        DialogHelper.getField(dlg, 1).setEnabled(false);
        DialogHelper.getField(dlg, 2).setEnabled(false);

        // Swap the confirm button for a progress indicator until the server answers
        Button button = dlg.getButton(-1);
        button.setVisibility(View.GONE);
        CircularProgressIndicator progress = new CircularProgressIndicator(dlg.getContext());
        progress.setIndeterminate(true);
        // Sizes are 24 and 3 density-independent pixels; at density 2.0 that gives a 48 px
        // indicator with a 6 px track.
        progress.setIndicatorSize((int) (24.0f * dlg.getContext().getResources().getDisplayMetrics().density));
        progress.setTrackThickness((int) (3.0f * dlg.getContext().getResources().getDisplayMetrics().density));
        ViewGroup parent1 = (ViewGroup) button.getParent();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        parent1.addView(progress, lp);

        // Stored before the update call, overwriting whatever an earlier attempt left in these
        // static fields.
        SettingsTrillianFragment.passwordDialog = dlg;
        SettingsTrillianFragment.passwordProgress = progress;
        SettingsTrillianFragment.passwordButton = button;
        TrillianAPI.GetInstance().MembershipPasswordUpdate(newPassword);

        // Returns false on this path as well as on every failed check.
        return false;
    }
}
