/*
 * Holds the messaging permission name as a constant for code to reference.
 */
package com.belravo.trillian.android;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.belravo.trillian.android.permission.C2D_MESSAGE";
    }
}
