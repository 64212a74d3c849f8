package com.belravo.trillian.android;

/** Named resource ids, read from R. */
public final class ColorIds {
    public static int menuIconTint = R.color.menu_icon_tint;
}
