package com.belravo.trillian.android;

/** Named view ids, read from R. */
public final class ViewIds {
    public static int confirmationCode = R.id.confirmation_code;
    public static int submitConfirmationCode = R.id.submit_confirmation_code;
    public static int headerContainer = R.id.contact_list_header_container;
    public static int headerIndicator = R.id.contact_list_header_indicator;
    public static int headerTitle = R.id.contact_list_header_title;
    public static int headerToggle = R.id.contact_list_header_toggle;
}
