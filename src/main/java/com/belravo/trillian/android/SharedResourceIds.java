/*
 * Holds three integer resource identifiers as public, reassignable static fields.
 */
package com.belravo.trillian.android;

public abstract class SharedResourceIds {
    public static int resIdFirst = 2131886080;
    public static int resIdSecond = 2131886083;
    public static int resIdThird = 2131886087;
}
