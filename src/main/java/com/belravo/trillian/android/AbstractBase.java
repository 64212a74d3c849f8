/*
 * An empty abstract class with no members, fields or behaviour.
 */
package com.belravo.trillian.android;

public abstract class AbstractBase {
}//AbstractBase
