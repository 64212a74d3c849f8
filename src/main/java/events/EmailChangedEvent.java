package events;

/** Posted on the app's event bus when the server has accepted a new email address for an account. */
public final class EmailChangedEvent {
	public final int kind;
	public final String accountIdentityId;
	public final String email;

	public EmailChangedEvent(int kind, String accountIdentityId, String email) {
		this.kind = kind;
		this.accountIdentityId = accountIdentityId;
		this.email = email;
	}
}
