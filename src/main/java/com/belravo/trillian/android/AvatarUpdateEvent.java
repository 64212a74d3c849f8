package com.belravo.trillian.android;

/** Posted on the app's event bus when the own avatar of an account was stored or cleared. */
public final class AvatarUpdateEvent {
	public final String accountId;
	public final String sha256;
	public final String contentType;
	public final int kind;

	public AvatarUpdateEvent(String accountId, String sha256, String contentType, int kind) {
		this.accountId = accountId;
		this.sha256 = sha256;
		this.contentType = contentType;
		this.kind = kind;
	}
}
