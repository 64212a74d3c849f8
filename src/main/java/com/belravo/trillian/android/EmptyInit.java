/*
 * Offers a static init method that does nothing.
 */
package com.belravo.trillian.android;

public abstract class EmptyInit
{
    public static void init() {
	}
}
