/*
 * Abstract base for contact entries. Each instance takes a sequential id from the shared static
 * counter when it is constructed, and carries timestamps, counters, flags and list-placement
 * fields that subclasses fill in. The nested listener lets observers receive message, count, state
 * and removal callbacks for a contact.
 */
package com.belravo.trillian.android;

abstract class ContactBase {
    public static interface ContactListener {
        public void onMessage(ContactBase c, MessageContainer.MediaServerObjectElement mi, String msg);

        public void onContact(ContactBase c, MessageContainer.MediaServerObjectElement mi);

        public void onCountChanged(ContactBase c, int count);

        public void onStateChanged(ContactBase c, int state);

        public void onRemoved(ContactBase c, MessageContainer.MediaServerObjectElement icon);
    }

    protected long lastSeen = -1L;
    protected long lastUpdate = 0L;
    protected long lastSent = 0L;
    protected long lastReceived = 0L;
    /**
     * Ids start at 1 because idCounter starts at 1 and is incremented after each read.
     */
    protected int id = idCounter++;
    /** Top of the item in the list and its gap to the item above. */
    int top;
    int gap;
    protected int type;
    protected int state;
    protected int count;
    protected int flags;
    protected static int idCounter = 1;
    protected abstract int getType();
    protected abstract int getState();
}
