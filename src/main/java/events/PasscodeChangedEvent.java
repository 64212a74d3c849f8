package events;

/** Posted on the app's event bus when the passcode of an account is changed in the settings dialog. */
public final class PasscodeChangedEvent {
	public final int kind;
	public final String accountIdentityId;
	public final String passcode;

	public PasscodeChangedEvent(int kind, String accountIdentityId, String passcode) {
		this.kind = kind;
		this.accountIdentityId = accountIdentityId;
		this.passcode = passcode;
	}
}
