package network;

/**
 * Progress of the connection's work backlog (NetworkCommunicator.backlog): when it started, when it
 * last moved, how many items it holds and the item being worked on and the one after it. Cancelling
 * an account's pending work (PasscodeActivity's sign-out) clears it.
 */
public final class BacklogState {
	public long startTime;
	public long lastUpdateTime;
	public long itemCount;
	public Object currentItem;
	public Object nextItem;
}
