/*
 * Validates the new password from the expired-password dialog and starts the change as a two-step
 * exchange. Once the policy, match and not-same-as-old checks pass, it requests a token with the
 * old credentials. TokenResponseHandler gets the new password and the derived-keys URL for the
 * second step, and a progress dialog is bound to the same pooled connection. It returns false on
 * every path, so the input dialog stays open until HideProgressRunnable removes it after success.
 */
package com.belravo.trillian.android;

import android.app.Dialog;
import android.content.DialogInterface;
import com.belravo.trillian.android.AstraAccountsStorage.AstraAccount;

class ExpiredPasswordSubmitHandler implements DialogUtils.Validator {
    final PasswordChangeDialog dialog;

    ExpiredPasswordSubmitHandler(final PasswordChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean validate(final DialogInterface dialogInterface) {
        final Dialog dialog = (Dialog)dialogInterface;
        final String password1 = DialogUtils.getInputTextAt(dialog, 0);
        final String password2 = DialogUtils.getInputTextAt(dialog, 1);
        final AstraAccount account = AstraAccountsStorage.getInstance().findAccount(this.dialog.username);
        if (!TrillianScreen.validatePasswordAgainstPolicy(password1, account, true)) {
            return false;
        }
        else if (!StringUtils.isSameValue(password1, password2)) {
            ActivityQueue.showDialog(ResourceIds4.passwords_do_not_match);
            return false;
        }
        else if (StringUtils.isSameValue(password1, this.dialog.password)) {
            ActivityQueue.showDialog(ResourceIds4.password_same_as_old);
            return false;
        }
        else {
            final String domain = StringUtils.getDomainPart(this.dialog.username);
            final String username = StringUtils.getUserLocalPart(this.dialog.username);
            // With a domain, an SRV lookup may name the server; with no domain or no record the
            // default host is used, and the default domain also stands in inside the paths.
            final Utils.DNSSRVRecord urlInfo = domain != null ? StringUtils.lookupServiceRecord("_impp-media._tcp." + domain) : null;
            String server;
            if (urlInfo != null) {
                server = urlInfo.toString();
            }
            else {
                server = "api.service.example";
            }
            final String baseUrl = "https://" + server + "/v2/" + (domain != null ? domain : "service.example") + "/users/" + StringUtils.encodeParam(username) + "/tokens/";
            final String url = "https://" + server + "/v2/" + (domain != null ? domain : "service.example") + "/users/" + StringUtils.encodeParam(username) + "/security/derivedkeys/";
            // The token request asks for a scope limited to POST on this user's derived-keys path,
            // with an expiresin of 3600, and authenticates with the old password kept by the
            // dialog.
            final StringBuilder body = new StringBuilder().append("scope=").append(StringUtils.encodeParam("POST /" + ((domain != null) ? domain : "service.example") + "/users/" + StringUtils.encodeParam(username) + "/security/derivedkeys/")).append("&owner=").append(StringUtils.encodeParam(this.dialog.username)).append("&expiresin=3600").append("&im=").append(StringUtils.encodeParam(this.dialog.username)).append("&password=").append(StringUtils.encodeParam(this.dialog.password));
            final ConnectionThread connection = ConnectionPool.getInstance().acquire();
            connection.resume();
            // password2 equals password1 by this point, so either would serve as the new password.
            connection.sendRequestWithType(body, new TokenResponseHandler(this, connection, password2, url), baseUrl, "POST");
            ActivityQueue.getInstance().requestDialog(ShortLoginScreen.expiredPasswordProgressDialogId, new ProgressDialogFactory(this, connection), null);
            return false;
        }
    }
}
