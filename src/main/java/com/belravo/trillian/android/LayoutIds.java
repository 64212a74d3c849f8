package com.belravo.trillian.android;

/** Named resource ids, read from R. */
public final class LayoutIds {
    public static int initial_loading_screen = R.layout.initial_loading_screen;
    public static int splash_screen = R.layout.splash_screen;
    public static int contactListHeader = R.layout.contact_list_header;
    public static int IMAGE_SCREEN = R.layout.image_screen;
}
