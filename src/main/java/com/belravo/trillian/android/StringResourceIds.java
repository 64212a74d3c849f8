package com.belravo.trillian.android;

/** String ids of the certificate dialogs, by the names SslCertificateHandler reads. */
public final class StringResourceIds {
    public static int certificateWarningFormat = R.string.TEXT__Trillian__Dialog__Accept_SSL_Certificate;
    public static int hostnameWarningFormat = R.string.TEXT__Trillian__Dialog__Accept_SSL_Hostname_Verification;
    public static int acceptButtonText = R.string.TEXT__Button__AllowAnyway;
    public static int rejectButtonText = R.string.TEXT__Button__Cancel;
}
