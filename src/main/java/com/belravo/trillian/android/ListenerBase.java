/*
 * Empty abstract base type; it only provides a common supertype.
 */
package com.belravo.trillian.android;

public abstract class ListenerBase {
}
