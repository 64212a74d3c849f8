package com.belravo.trillian.android;

/** Named resource ids, read from R. */
public final class DrawableIds {
    public static int titleIcon = R.drawable.title_icon;
}
