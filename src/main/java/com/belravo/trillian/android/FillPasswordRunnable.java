/*
 * Runnable posted to the UI queue after a successful password change; it puts the new password
 * into the login screen's password field.
 */
package com.belravo.trillian.android;

class FillPasswordRunnable implements Runnable {
    final PasswordResetResponseHandler resetHandler;

    FillPasswordRunnable(final PasswordResetResponseHandler resetHandler) {
        this.resetHandler = resetHandler;
    }

    @Override
    public void run() {
        this.resetHandler.tokenHandler.submitHandler.dialog.screen.passwordField.setText(this.resetHandler.tokenHandler.password);
    }
}
