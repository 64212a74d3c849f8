/*
 * Removes the expired-password progress dialog and then the password-change input dialog after a
 * successful change; each removal is tried on its own, so a failure on the first does not stop the
 * second.
 */
package com.belravo.trillian.android;

class HideProgressRunnable implements Runnable {
    final PasswordResetResponseHandler resetHandler;

    HideProgressRunnable(final PasswordResetResponseHandler resetHandler) {
        this.resetHandler = resetHandler;
    }

    @Override
    public void run() {
        try {
            ActivityQueue.getInstance().removeDialog2(ShortLoginScreen.expiredPasswordProgressDialogId);
        }
        catch (Throwable t) {}
        try {
            ActivityQueue.getInstance().removeDialog2(ShortLoginScreen.passwordChangeDialogId);
        }
        catch (Throwable t2) {}
    }
}
