package com.belravo.trillian.android;

/** Posted on the app's event bus when an identity's display name was changed. */
public final class DisplayNameEvent {
	public final int kind;
	public final String accountName;
	public final String identityId;
	public final String displayName;

	public DisplayNameEvent(int kind, String accountName, String identityId, String displayName) {
		this.kind = kind;
		this.accountName = accountName;
		this.identityId = identityId;
		this.displayName = displayName;
	}
}
