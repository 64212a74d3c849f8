package com.belravo.trillian.android;

/** Named resource ids, read from R. */
public final class BoolRes {
    public static int tabsOnTop = R.bool.tabs_on_top;
}
