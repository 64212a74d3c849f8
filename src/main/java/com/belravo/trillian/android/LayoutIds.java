/*
 * Holds layout resource ids in static fields, each set from R.layout when the class is first
 * initialized, so callers read them by these names.
 */
package com.belravo.trillian.android;

/** Named resource ids, read from R. */
public final class LayoutIds {
    public static int initial_loading_screen = R.layout.initial_loading_screen;
    public static int splash_screen = R.layout.splash_screen;
    /**
     * The field name differs from its layout's resource name, contact_list_header.
     */
    public static int contactListHeader = R.layout.contact_list_header;
    public static int accounts = R.layout.accounts;
    public static int activity_av_call_screen = R.layout.activity_av_call_screen;
    public static int dialog_call_feedback = R.layout.dialog_call_feedback;
    public static int IMAGE_SCREEN = R.layout.image_screen;
}
