/*
 * Empty abstract class with no members, so subclasses gain only the type.
 */
package com.belravo.trillian.android;

public abstract class BaseListener {
	
}
