package com.belravo.trillian.android;

/** Named resource ids, read from R. */
public final class ResourceBools {
    public static int limitAdViews = R.bool.limit_ad_views;
}
