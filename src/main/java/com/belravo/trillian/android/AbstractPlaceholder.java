/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.belravo.trillian.android;

abstract public class AbstractPlaceholder {
}
