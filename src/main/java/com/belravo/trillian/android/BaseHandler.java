/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.belravo.trillian.android;

public abstract class BaseHandler
{
}
