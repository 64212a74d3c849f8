/*
 * Handles the second request of the expired-password change, which posts the new password with the
 * obtained token. It reaches the new password, the dialog and the login screen through
 * tokenHandler. A 200, 201 or 204 status fills the password field, logs in with the new password
 * and closes both dialogs. Any other status, an error or an exception removes only the progress
 * dialog and shows a failure message, leaving the password-change dialog open for another try.
 * Every path returns true.
 */
package com.belravo.trillian.android;

import java.io.InputStream;
import java.util.Vector;

class PasswordResetResponseHandler extends SslCertificateHandler {
    final TokenResponseHandler tokenHandler;

    PasswordResetResponseHandler(final TokenResponseHandler tokenHandler) {
        this.tokenHandler = tokenHandler;
    }

    @Override
    public boolean onError(final ConnectionThread sender, final Object body, final Object what) {
        LogFile.GetInstance().Write("ShortLoginScreen.ChangeExpiredPasswordHandlerReset.OnResponseException(): exception = " + what.toString());
        try {
            ActivityQueue.getInstance().removeDialog2(ShortLoginScreen.expiredPasswordProgressDialogId);
        }
        catch (Throwable t) {}
        ActivityQueue.showDialog(ResourceIds4.password_change_failed);
        return true;
    }

    @Override
    public boolean onResponse(final ConnectionThread sender, final int status, final Object body, final String responseBody, final Vector headers, final InputStream fullResponse) {
        try {
            if (status == 200 || status == 201 || status == 204) {
                // The new password goes into the field via the UI queue, and login starts with it
                // there too (it switches the form). The dialogs are then removed from the background executor.
                ActivityQueue.getInstance().post(new FillPasswordRunnable(this));
                final PasswordChangeDialog dialog = this.tokenHandler.submitHandler.dialog;
                // Login uses the account name from the dialog and the new password held by
                // tokenHandler.
                ActivityQueue.getInstance().post(() -> dialog.screen.loginAccount(dialog.username, this.tokenHandler.password));
                BackgroundExecutor.submit(new HideProgressRunnable(this));
                return true;
            }
            try {
                ActivityQueue.getInstance().removeDialog2(ShortLoginScreen.expiredPasswordProgressDialogId);
            }
            catch (Throwable t2) {}
            ActivityQueue.showDialog(ResourceIds4.password_change_failed);
            return true;
        }
        catch (Throwable ex) {
            try {
                ActivityQueue.getInstance().removeDialog2(ShortLoginScreen.expiredPasswordProgressDialogId);
            }
            catch (Throwable t3) {}
            ActivityQueue.showDialog(ResourceIds4.password_change_failed);
            LogFile.GetInstance().Write("ShortLoginScreen.ChangeExpiredPasswordHandlerReset.OnResponseData Exception: Error during processing of response. What(): " + ex.toString());
            return true;
        }
    }
}
