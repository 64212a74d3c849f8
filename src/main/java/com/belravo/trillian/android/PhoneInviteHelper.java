/*
 * Sends phone invites and normalizes numbers to a '+'-prefixed international form. sendInvite
 * posts a form-encoded body with the account name and password, app version, platform, client name
 * and comma-joined numbers over a connection taken from the pool on first use. It then shows a
 * progress dialog with a Cancel button that aborts the request. The response handler hides that
 * dialog and runs the success callback only for a 200 response whose body contains "success". The
 * connection and the shown dialog id are static state shared by these steps.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

public abstract class PhoneInviteHelper {
    /**
     * Acquired once and reused for every later invite.
     */
    private static ConnectionThread inviteService;
    /**
     * Recorded when the dialog is created, so dismissDialog removes the dialog that was actually
     * shown.
     */
    private static int shownDialogId;
    private static final int progressDialogId = ActivityQueue.nextRequestCode();

    private static final void dismissDialog() {
        try {
            ActivityQueue.getInstance().removeDialog2(shownDialogId);
        } catch (Throwable ex) {
        }
    }

    private static void ensureService() {
        if (inviteService == null) {
            inviteService = ConnectionPool.getInstance().acquire();
        }
    }

    /**
     * Only the phone numbers go into the body; each is followed by a comma before encoding, as in
     * "+15551234,+15559999,". The contacts' names are not sent. resume is called on the pooled
     * connection before each request.
     */
    public static void sendInvite(Vector phones, final Runnable onSuccess) {
        ensureService();
        inviteService.resume();
        StringBuilder sb = new StringBuilder();
        sb.append("au=");
        sb.append(StringUtils.encode(TrillianAPI.GetInstance().GetAstraAccountName()));
        {
            sb.append("&");
            sb.append("ap=");
            sb.append(StringUtils.encode(TrillianAPI.GetInstance().GetAstraAccountPassword()));
        }
        sb.append("&v=" + StringUtils.encode(ThemeResources2.getInstance().getAppVersion()));
        sb.append("&p=" + StringUtils.encode("Android"));
        sb.append("&c=Trillian");
        sb.append("&pn=");
        StringBuilder numbers = new StringBuilder();
        int max = phones.size();
        for (int i = 0; i < max; ++i) {
            numbers.append(((PhoneContact) phones.elementAt(i)).phone);
            numbers.append(",");
        }
        sb.append(StringUtils.encode(numbers.toString()));
        inviteService.sendRequestWithType(sb.toString(), new SslCertificateHandler() {
            // A new handler is made for each call, so failures count per invite request.
            private int failures = 0;

            @Override
            public boolean onError(ConnectionThread conn, Object body, Object errorValue) {
                LogFile.GetInstance().Write("PhoneInviteStuff.InvitePhoneAction.OnResponseException(): exception = " + errorValue.toString());
                // Let the request be retried until the fifth failure
                if (++failures < 5) {
                    return false;
                }
                hideProgress();
                ActivityQueue.showMessage(
                        ThemeResources2.getInstance().getString2(ResourceIds4.inviteConnectionError));
                return true;
            }

            @Override
            public boolean onResponse(ConnectionThread conn, int resultCode, Object body, String bodyString, Vector headers, InputStream inputStream) {
                try {
                    hideProgress();
                if (resultCode != 200) {
                    ActivityQueue.showMessage(ThemeResources2.getInstance().getString2(ResourceIds4.inviteConnectionError));
                } else if (bodyString != null && bodyString.toLowerCase(Locale.US).contains("success")) {
                    try {
                        if (onSuccess != null) {
                            onSuccess.run();
                        }
                    } catch (Throwable ex) {

                    }
                    return  true;
                } else {
                    ActivityQueue.showDialog(ResourceIds4.inviteFailed);
                }
                } catch (Throwable ex) {
                    ActivityQueue.showDialog(ResourceIds4.inviteFailed);
                    LogFile.GetInstance().Write("PhoneInviteStuff.InvitePhone.OnResponseData Exception: Error during processing of response. What(): " + ex.toString());
                }
                return true;
            }
        }, "https://api.example/api/user/0.1/index.php/invite", "POST");
        // The progress dialog is requested after the request is handed to the connection.
        showProgressDialog();
    }

    /**
     * A null or empty number is returned unchanged. A null prefix or country code is read from
     * CountryDialCodes, and a null prefix is then treated as empty. For example, in "us", "1 (555)
     * 123-4567" is stripped to "15551234567" and becomes "+15551234567". In "ru" with dialPrefix
     * "7", "8 912 345-67-89" drops its leading 8 and becomes "+79123456789".
     */
    public static String normalizePhone(String dialPrefix, String countryCode, String number) {
        String phone = number;
        if (number != null && number.length() > 0) {
            if (dialPrefix== null) {
                dialPrefix = CountryDialCodes.getDialPrefix();
            }
            if (dialPrefix == null) {
                dialPrefix = "";
            }
            if (countryCode == null) {
                countryCode = CountryDialCodes.getCountryCode();
            }
            String cleared = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
            // A number made only of separators is returned as given.
            if (cleared.length() == 0) {
                return phone;
            }

            // Russia: drop the leading 8; US: a leading 1 is already the country code
            if (StringUtils.sameText(countryCode, "ru")) {
                if (cleared.charAt(0) == '8') {
                    cleared = cleared.substring(1);
                }
            } else if (StringUtils.sameText(countryCode, "us")) {
                if (cleared.charAt(0) == '1') {
                    cleared = "+" + cleared;
                }
            }
            // The dial prefix is added only when no '+' is present yet; a '+' is forced afterwards
            // if the prefix did not supply one.
            if (!cleared.startsWith("+")) {
                cleared = dialPrefix + cleared;
            }
            if (!cleared.startsWith("+")) {
                cleared = "+" + cleared;
            }
            // Separators are stripped again because the dial prefix may carry its own.
            return cleared.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");

        }
        return phone;
    }


    /**
     * The dialog cannot be dismissed with Back. Its Cancel button closes it and cancels the
     * in-flight request identified by the connection's current body.
     */
    private static final void showProgressDialog() {
        ActivityQueue.getInstance().requestDialog(progressDialogId, new ActivityQueue.DialogFactory() {
            @Override
            public Dialog createDialog(int id, Activity activity, ActivityQueue.DismissListenerHolder dismissListenerHolder) {
                shownDialogId = id;
                ProgressDialog pDialog = new ProgressDialog(activity);
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(false);
                pDialog.setMessage(TrillianApplication.getInstance().getResources().getText(ResourceIds4.sendingInvite));
                pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, TrillianApplication.getInstance().getResources().getText(ResourceIds4.cancel),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        try {
                            inviteService.cancelRequest(inviteService.getBody());
                        }  catch (Throwable e) {

                        }
                    }
                });
                return pDialog;
            }
        }, null);
    }

    static void hideProgress() {
        dismissDialog();
    }

    /**
     * Phone-and-name pair passed to sendInvite; only the phone is read there.
     */
    public static class PhoneContact {
        String phone;
        String name;

        public PhoneContact(String phone, String name) {
            this.phone = phone;
            this.name = name;
        }

    }
}
