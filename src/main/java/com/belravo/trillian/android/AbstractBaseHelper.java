/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.belravo.trillian.android;

public abstract class AbstractBaseHelper {
}
