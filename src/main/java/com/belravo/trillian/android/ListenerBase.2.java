package com.belravo.trillian.android;

/**
 * Empty abstract type. It declares no members for subclasses to implement.
 */
public abstract class ListenerBase {
}
