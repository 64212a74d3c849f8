/*
 * Declares an empty abstract class with no members.
 */
package com.belravo.trillian.android;

public abstract class ReservedBaseF {
}
