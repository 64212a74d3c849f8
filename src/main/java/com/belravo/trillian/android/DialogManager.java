package com.belravo.trillian.android;

/** ActivityQueue under the name the accounts and camera code use. */
public final class DialogManager extends ActivityQueue {
	private DialogManager() {
	}
}
