package com.belravo.trillian.android;

/**
 * Shared base for contact kinds. Each instance gets its own id from a static counter.
 */
abstract class ContactBase {
    public static interface ContactListener {
        public void onMessage(ContactBase c, MediaLibrary.MediaItem mi, String msg);

        public void onContact(ContactBase c, MediaLibrary.MediaItem mi);

        public void onCountChanged(ContactBase c, int count);

        public void onStateChanged(ContactBase c, int state);

        public void onRemoved(ContactBase c, MediaLibrary.MediaItem icon);
    }

    protected long lastSeen = -1L;
    protected long lastUpdate = 0L;
    protected long lastSent = 0L;
    protected long lastReceived = 0L;
    /**
     * Takes the next counter value, so ids start at 1 and rise by one per instance created.
     */
    protected int id = idCounter++;
    protected int type;
    protected int state;
    protected int count;
    protected int flags;
    protected static int idCounter = 1;
    protected abstract int getType();
    protected abstract int getState();
}
