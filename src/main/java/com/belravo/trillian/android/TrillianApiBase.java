/*
 * Package-private base whose constructor passes 0 to ArgRunnable.
 */
package com.belravo.trillian.android;

// module private
abstract class TrillianApiBase extends ArgRunnable {
	protected TrillianApiBase() {
		super(0);
	}
}
