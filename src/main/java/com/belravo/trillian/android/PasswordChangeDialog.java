/*
 * Builds the expired-password dialog requested through setPendingPasswordChange, holding the login
 * screen plus the username and old password that ExpiredPasswordSubmitHandler reads. The dialog
 * has two masked fields, the new password at index 0 and the confirmation at index 1. The submit
 * handler reads them by those indexes, so the order here and there must stay in step.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;

class PasswordChangeDialog implements ActivityQueue.DialogFactory {
    final ShortLoginScreen screen;
    final String username;
    final String password;

    PasswordChangeDialog(final ShortLoginScreen screen, final String username, final String password) {
        this.screen = screen;
        this.username = username;
        this.password = password;
    }

    @Override
    public Dialog createDialog(final int requestCode, final Activity activity, final ActivityQueue.DismissListenerHolder holder) {
        // Submit goes through ExpiredPasswordSubmitHandler and the other button through
        // AcceptAllDialogHandler; both get this object for the username, old password and screen.
        final DialogUtils.InputDialogBuilder builder = DialogUtils.createInputDialog(this.screen, ThemeResources2.getInstance().getString2(ResourceIds4.password_expired_title), ThemeResources2.getInstance().getString2(ResourceIds4.change_password), ThemeResources2.getInstance().getString2(ResourceIds4.cancel), new ExpiredPasswordSubmitHandler(this), new AcceptAllDialogHandler(this));
        builder.addField(ThemeResources2.getInstance().getString2(ResourceIds4.new_password_label), "");
        builder.addField(ThemeResources2.getInstance().getString2(ResourceIds4.confirm_password_label), "");
        builder.getFieldAt(0).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.getFieldAt(1).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final Dialog dialog = builder.show();
        return dialog;
    }
}
