/*
 * Handles the first response of the expired-password change. On 200 or 201 it cuts the token out
 * of the body and posts the new password with that token to the derived-keys URL over the same
 * connection. It passes itself to PasswordResetResponseHandler, which reads its fields. A missing
 * token, another status, an error or an exception removes the progress dialog and shows a failure
 * message; every path returns true.
 */
package com.belravo.trillian.android;

import java.io.InputStream;
import java.util.Vector;

class TokenResponseHandler extends SslCertificateHandler {
    final ExpiredPasswordSubmitHandler submitHandler;
    final ConnectionThread connection;
    /**
     * The new password, carried to the second request and later to the login.
     */
    final String password;
    final String url;

    TokenResponseHandler(final ExpiredPasswordSubmitHandler submitHandler, final ConnectionThread connection, final String password, final String url) {
        this.submitHandler = submitHandler;
        this.connection = connection;
        this.password = password;
        this.url = url;
    }

    @Override
    public boolean onError(final ConnectionThread sender, final Object body, final Object what) {
        LogFile.GetInstance().Write("ShortLoginScreen.ChangeExpiredPasswordHandlerToken.OnResponseException(): exception = " + what.toString());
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
            // A null responseBody makes indexOf throw, which lands in the catch below with the
            // failure message.
            if (status == 200 || status == 201) {
                // Worked example: for the body <r><token name="ab"></r> the marker is found at 4,
                // start moves past its 12 characters to 16, the closing quote and bracket are
                // found at 18, and the token is ab. A marker at index 0 or no closing pair leaves
                // token null.
                int start = responseBody.indexOf("token name=\"");
                String token = null;
                if (start > 0) {
                    final int end = responseBody.indexOf("\">", start);
                    if (end > 0) {
                        start += "token name=\"".length();
                        token = responseBody.substring(start, end);
                    }
                }
                if (token != null) {
                    // The same connection carries the second request, so the progress dialog's
                    // cancel button still reaches it.
                    this.connection.resume();
                    this.connection.sendRequestWithType("password=" + StringUtils.encodeParam(this.password) + "&token=" + StringUtils.encodeParam(token), new PasswordResetResponseHandler(this), this.url, "POST");
                    return true;
                }
                try {
                    ActivityQueue.getInstance().removeDialog2(ShortLoginScreen.expiredPasswordProgressDialogId);
                }
                catch (Throwable t2) {}
                ActivityQueue.showDialog(ResourceIds4.password_change_failed);
                return true;
            }
            else {
                try {
                    ActivityQueue.getInstance().removeDialog2(ShortLoginScreen.expiredPasswordProgressDialogId);
                }
                catch (Throwable t3) {}
                ActivityQueue.showDialog(ResourceIds4.password_change_failed);
                return true;
            }
        }
        catch (Throwable ex) {
            try {
                ActivityQueue.getInstance().removeDialog2(ShortLoginScreen.expiredPasswordProgressDialogId);
            }
            catch (Throwable t4) {}
            ActivityQueue.showDialog(ResourceIds4.password_change_failed);
            LogFile.GetInstance().Write("ShortLoginScreen.ChangeExpiredPasswordHandlerToken.OnResponseData Exception: Error during processing of response. What(): " + ex.toString());
            return true;
        }
    }
}
