package com.belravo.trillian.android;

/** Named resource ids, read from R. */
public final class DrawableIds {
    public static int titleIcon = R.drawable.title_icon;
    // Read receipts under a message (ChatMessageItem).
    public static int receiptCheck = R.drawable.ic_check_all_white_24dp;
    public static int receiptPending = R.drawable.ic_check_white_24dp;
    public static int round_button_background = R.drawable.round_button_background;
    public static int label_button_background = R.drawable.label_button_background;
}
