package com.belravo.trillian.android;

import android.graphics.Canvas;

/**
 * An entry of a chat window's message list: where it stands (y_), its content size, its place in the
 * history (timestamps, sort index, message id), and the three things the list asks of every entry:
 * its full height, the line below it, and drawing it.
 */
abstract class MessageEntryAbstract
{
	/**
	 * Told by an entry when its layout or look changes, so that the list can move the entries below
	 * it or repaint, and when a media object in it finishes an action.
	 */
	public interface EventListener
	{
		void OnLayoutUpdate(MessageEntryAbstract entry, int value);
		void OnInvalidateUpdate(MessageEntryAbstract entry, int value);
		/** element is the entry's media object (a MessageContainer.MediaServerObjectElement). */
		void OnMediaObjectPlayActionCompleted(MessageEntryAbstract entry, BoxContainer.ContainerElement element);
		void OnMediaObjectFileDownloaded(MessageEntryAbstract entry, BoxContainer.ContainerElement element);
		void OnMediaObjectSearchGifRequestResolved(MessageEntryAbstract entry, BoxContainer.ContainerElement element, String searchGifRequest);
	}

	/** Top of the entry in the list. */
	protected int y_;
	/** Width and height of the entry's content. */
	protected int bWidth_;
	protected int bHeight_;
	/** Gap between this entry and the bottom line of the one before it. */
	protected int dyOffsetWithPreviousEntry_;
	/** Order of the entry in the history. */
	public long xseqSortIndex;
	public long timestamp;
	/** The time shown under the message; may differ from timestamp (e.g. set when sent). */
	public long timestampForUI;
	/** When the message was last edited; 0 if never. */
	public long timestampEditedAt;
	protected int msgID_;

	/** The line under the entry, where the next one starts. */
	protected abstract int GetBottomLine();

	protected abstract void Draw(Canvas canvas, boolean drawCursor, boolean drawSelection);
}
