package com.belravo.trillian.android;

import android.app.Activity;

import java.util.Hashtable;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The registry of open chat windows: one MessageWindow per conversation (a contact or a group chat),
 * found by its server window id or by its contact. It keeps the unread counts, the pinned state, the
 * pending authorization requests and the sends queued for a group chat that is still being created,
 * and tells two kinds of listeners about every change: the older EventListener (OnWindow...) and
 * MessageWindowListener (onWindow...).
 */
public class MessageWindows {

	private static MessageWindows instance;

	public static synchronized MessageWindows getInstance() {
		if (instance == null) {
			instance = new MessageWindows();
		}
		return instance;
	}

	public static MessageWindows GetInstance() {
		return getInstance();
	}

	/** Name of the bot account whose chat offers the service commands. */
	private static final String TRILLIAN_BOT_NAME = "trillianbot";

	/** The open windows, newest activity first is not kept: order is creation order. */
	public final Vector<MessageWindow> windows = new Vector<MessageWindow>();
	/** Windows closed by the user; a window id from a notification may still name one of them. */
	private final Vector<MessageWindow> closedWindows = new Vector<MessageWindow>();
	public final Vector<MessageWindowListener> listeners = new Vector<MessageWindowListener>();
	/** The local id of each window the server has since opened, and the id it gave. */
	private final java.util.Hashtable<Integer, Integer> openedLocalIds = new java.util.Hashtable<Integer, Integer>();
	private final Vector<EventListener> eventListeners = new Vector<EventListener>();
	private final Vector<PendingRequest> pendingRequests = new Vector<PendingRequest>();
	private final Vector<PendingSendRequestForUpcomingNewGroupChat> pendingGroupSends = new Vector<PendingSendRequestForUpcomingNewGroupChat>();
	private final Vector<TrillianBotService> botServices = new Vector<TrillianBotService>();
	private final Set<String> ignored = new HashSet<String>();
	/** Local ids for windows the server has not opened yet; they count down from -1. */
	private int nextLocalWindowId = -1;

	/**
	 * One chat window: the conversation with a contact or group chat, its message list, the
	 * participants of a group chat, unread and typing state.
	 */
	public static class MessageWindow {

		public interface IdCallback {
			void onResult(int messageId);
		}

		public interface AddCallback {
			void onAdded(MessageWindow window, int position);
		}

		public static class Participant {
			public String name;
			public String displayName;
			public String status;
			public String extra;
			public boolean hidden;
			public boolean hasBadge;
			public boolean isOperator;
			public boolean hasVoice;
			public ContactList.Contact contact;

			public Participant(String name, String displayName) {
				this.name = name;
				this.displayName = displayName != null ? displayName : name;
			}

			public ContactList.Contact getContact() {
				return contact;
			}

			public android.graphics.Bitmap getAvatar(int size) {
				return contact != null ? contact.getAvatar(size, size, true, true) : null;
			}
		}

		public static class Nickname {
			public final String name;
			public final String nick;
			public boolean bot;
			/** What follows the "@" when this participant is mentioned: the nick. */
			public final String mention;
			/** The participant's contact, whose avatar stands for the nick. */
			ContactList.Contact contact;

			public Nickname(String name, String nick) {
				this.name = name;
				this.nick = nick;
				this.mention = nick != null && nick.length() > 0 ? nick : name;
			}

			public String GetNicknameBestDisplayName() {
				return nick != null && nick.length() > 0 ? nick : name;
			}

			public android.graphics.Bitmap GetOverloadedAvatar(int size) {
				return contact != null ? contact.getAvatar(size, size, true, true) : null;
			}
		}

		/** A send made while the window was not yet open on the server; it runs with the real id. */
		interface PendingSend {
			void send(int windowId);
		}

		static class PendingMessage implements PendingSend {
			final int messageId;
			final byte[] data;
			final int length;
			final int urgent;

			PendingMessage(int messageId, byte[] data, int length, int urgent) {
				this.messageId = messageId;
				this.data = data;
				this.length = length;
				this.urgent = urgent;
			}

			@Override
			public void send(int windowId) {
				TrillianAPI.GetInstance().SendMessage(windowId, messageId, data, length, urgent);
			}
		}

		public int windowId;
		public ContactList.Contact contact;
		public int capabilities;
		public boolean active;
		public boolean archived;
		public boolean historyRequested;
		public boolean loaded;
		public long newestTimestamp;
		public final Vector<Participant> participants = new Vector<Participant>();
		public final Set<Long> pendingReactionTargets = new HashSet<Long>();
		final Vector<PendingSend> pendingMessages = new Vector<PendingSend>();
		final Vector<String> typing = new Vector<String>();
		/** The messages that arrived in this window, oldest first. */
		final Vector<ChatMessageItem> messages = new Vector<ChatMessageItem>();
		final Vector<Integer> sentMessageIds = new Vector<Integer>();

		private MessageStore messageList;
		private int unreadCount;
		private int pendingAstraUnread;
		private int pendingAstraCount;
		private boolean mentioned;
		private long readMarker;
		private long lastMessageTime;
		private long lastActivity;
		private long ackedTimestamp;
		private boolean historyPending;
		private boolean openedOnServer;
		private boolean pinned;
		private boolean closed;
		private boolean detached;
		private boolean disabled;
		private String disabledMessage;
		private boolean addRequest;
		private boolean localTyping;
		private boolean disclaimerAdded;
		private boolean localHistory;
		private final Hashtable<String, Integer> tenorRanks = new Hashtable<String, Integer>();

		MessageWindow(int windowId, ContactList.Contact contact) {
			this.windowId = windowId;
			this.contact = contact;
		}

		/** A window outside the registry, e.g. the history screen's stand-in for a contact with none open. */
		public MessageWindow(ContactList.Contact contact, MessageStore list, int windowId) {
			this(windowId, contact);
			this.messageList = list;
		}

		public ContactList.Contact getContact() {
			return contact;
		}

		public int getWindowId() {
			return windowId;
		}

		public int GetWindowID() {
			return windowId;
		}

		public ContactList.Contact GetRemoteContact() {
			return contact;
		}

		/** A window id below zero was made up locally: the server has not opened the window yet. */
		public boolean HasFictionalWindowID() {
			return windowId < 0;
		}

		/** An unknown contact's window that waits for us to authorize (add) it. */
		public boolean isPending() {
			return addRequest;
		}

		public String getTitle() {
			return contact != null ? contact.getDisplayText() : "";
		}

		public String getDisplayName() {
			return getTitle();
		}

		/** The name a participant shows in this window: its nick here, else the name itself. */
		public String getDisplayName(String name) {
			Participant p = getParticipant(name);
			return p != null ? p.displayName : name;
		}

		public String getNickname(String name) {
			return getDisplayName(name);
		}

		public Nickname GetNickname(String name) {
			Participant p = getParticipant(name);
			if (p == null) {
				return null;
			}
			Nickname n = new Nickname(p.name, p.displayName);
			n.contact = p.contact;
			return n;
		}

		public Vector<Nickname> GetNicknameList() {
			Vector<Nickname> list = new Vector<Nickname>();
			synchronized (participants) {
				for (Participant p : participants) {
					Nickname n = new Nickname(p.name, p.displayName);
					n.contact = p.contact;
					n.bot = MessageWindows.getInstance().IsTrillianBotChatContact(p.name, contact != null ? contact.getService() : null);
					list.addElement(n);
				}
			}
			return list;
		}

		public String getSubtitle() {
			if (!typing.isEmpty()) {
				return getTypingSummary();
			}
			return contact != null ? contact.getStatusDetail() : null;
		}

		public String getTypingSummary() {
			StringBuilder sb = new StringBuilder();
			synchronized (typing) {
				for (String name : typing) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(getDisplayName(name));
				}
			}
			return sb.toString();
		}

		public boolean hasTypingEntries() {
			return !typing.isEmpty();
		}

		public Vector<Participant> getParticipants() {
			return participants;
		}

		public Participant getParticipant(String name) {
			synchronized (participants) {
				for (Participant p : participants) {
					if (Utils.equalNames(p.name, name)) {
						return p;
					}
				}
			}
			return null;
		}

		public Participant findParticipant(String name) {
			return getParticipant(name);
		}

		public boolean containsParticipant(String name) {
			return getParticipant(name) != null;
		}

		public Participant addParticipant(String name, String displayName) {
			Participant p = getParticipant(name);
			if (p == null) {
				p = new Participant(name, displayName);
				p.contact = ContactList.getInstance().findContact(name, contact != null ? contact.getService() : null, true);
				participants.addElement(p);
			} else if (displayName != null) {
				p.displayName = displayName;
			}
			return p;
		}

		public void removeParticipant(String name) {
			Participant p = getParticipant(name);
			if (p != null) {
				participants.removeElement(p);
			}
		}

		/** The window's messages, made on first use; it outlives the chat screens that show it. */
		public synchronized MessageStore getMessageList() {
			if (messageList == null) {
				// The chat pane (MessageWindowHistoryActivity) scrolls the list in its scroll view on every
				// screen, so the list is as tall as its content: the store's scroll-parent mode.
				messageList = new MessageStore(this, true) {
					@Override
					protected void onListRefreshed() {
						MessageWindows.getInstance().fireWindowUpdated(MessageWindow.this);
					}

					@Override
					protected void onItemsChanged() {
						MessageWindows.getInstance().fireMessagesChanged(MessageWindow.this);
					}
				};
			}
			return messageList;
		}

		public int getUnreadCount() {
			return unreadCount;
		}

		public int unreadCount() {
			return unreadCount;
		}

		/** The count shown on badges: unread messages, or one for a window marked unread. */
		public int getDisplayUnread() {
			return unreadCount > 0 ? unreadCount : (pendingAstraUnread > 0 ? 1 : 0);
		}

		public boolean hasUnread() {
			return unreadCount > 0 || pendingAstraUnread > 0;
		}

		public boolean hasMentions() {
			return mentioned && unreadCount > 0;
		}

		public int getPendingAstraUnread() {
			return pendingAstraUnread;
		}

		public int getPendingAstraCount() {
			return pendingAstraCount;
		}

		/** Counts an incoming message as pending (to be alerted); an urgent one also as urgent. */
		public void addUnread(boolean urgent, boolean mention) {
			unreadCount++;
			pendingAstraCount++;
			if (urgent) {
				pendingAstraUnread++;
			}
			if (mention) {
				mentioned = true;
			}
		}

		/** Everything up to the marker has been read; no unread message remains. */
		public void setReadMarker(long timestamp) {
			readMarker = Math.max(readMarker, timestamp);
			boolean had = hasUnread();
			unreadCount = 0;
			pendingAstraUnread = 0;
			pendingAstraCount = 0;
			mentioned = false;
			if (had) {
				MessageWindows.getInstance().fireUnreadChanged(this, false);
			}
		}

		public long getReadMarker() {
			return readMarker;
		}

		public Vector<ChatMessageItem> getMessages() {
			return messages;
		}

		/** The newest message that arrived in the window, or null. */
		public ChatMessageItem getCurrentItem() {
			synchronized (messages) {
				return messages.isEmpty() ? null : messages.lastElement();
			}
		}

		/** The newest unreadCount messages. */
		public Vector<ChatMessageItem> getUnreadMessages() {
			Vector<ChatMessageItem> result = new Vector<ChatMessageItem>();
			synchronized (messages) {
				for (int i = Math.max(0, messages.size() - unreadCount); i < messages.size(); i++) {
					result.addElement(messages.elementAt(i));
				}
			}
			return result;
		}

		/** The server has seen our read state up to now. */
		public void flushAck() {
			ackedTimestamp = Math.max(ackedTimestamp, readMarker);
			MessageWindows.getInstance().fireAckedTimestampUpdate(this);
		}

		/** The other side has read everything up to this time (its read receipt). */
		private long peerReadTimestamp;

		/** The footer of one of our messages: read once the other side's receipt reaches it. */
		public String GetReadReceiptInfoText(long timestamp) {
			return timestamp > 0 && timestamp <= peerReadTimestamp
					? TrillianApplication.getInstance().getAppContext().getString(R.string.chat_receipt_read) : "";
		}

		public String getReceiptText(long timestamp) {
			return GetReadReceiptInfoText(timestamp);
		}

		public long getLastMessageTime() {
			return lastMessageTime;
		}

		public long getLastTime() {
			return Math.max(lastMessageTime, lastActivity);
		}

		public void setLastActivity(long time) {
			lastActivity = Math.max(lastActivity, time);
		}

		public void notifyLastActivity() {
			MessageWindows.getInstance().fireLastActivity(this);
		}

		public void onMessageAdded(long timestamp) {
			lastMessageTime = Math.max(lastMessageTime, timestamp);
			newestTimestamp = Math.max(newestTimestamp, timestamp);
		}

		public boolean isHistoryPending() {
			return historyPending;
		}

		public void markHistoryStart(boolean pending) {
			historyPending = pending;
		}

		public void markHistoryContinued() {
			historyPending = true;
		}

		public void clearHistoryPending() {
			historyPending = false;
		}

		public void updateHistoryState() {
			MessageWindows.getInstance().fireWindowUpdated(this);
		}

		public void markLoaded(boolean value) {
			loaded = value;
		}

		public boolean hasLocalHistory() {
			return localHistory;
		}

		public void loadLocalHistory(boolean value, boolean notify) {
			localHistory = value;
			if (notify) {
				MessageWindows.getInstance().fireWindowUpdated(this);
			}
		}

		/** True while the window is not usable on the server (session not ready, or not opened there): isOffline in MessageWindowHistoryFragment. */
		public boolean isOpenedOnServer() {
			return !TrillianAPI.GetInstance().IsSessionReady() || !openedOnServer;
		}

		public boolean isPinned() {
			return pinned;
		}

		public void setPinned(boolean value) {
			if (pinned != value) {
				pinned = value;
				MessageWindows.getInstance().firePinnedChanged(this);
			}
		}

		public boolean isClosed() {
			return closed;
		}

		public boolean isDetached() {
			return detached;
		}

		/** The window of the bot account or of a system notice rather than a person. */
		public boolean isSystemWindow() {
			return contact != null && MessageWindows.getInstance().IsTrillianBotChatContact(contact.getName(), contact.getService());
		}

		public boolean isBusinessWindow() {
			return contact != null && MessageWindows.getInstance().isBusinessContact(contact.getName(), contact.getService());
		}

		public int GetCapabilities() {
			return capabilities;
		}

		public boolean GetDisabledState() {
			return disabled;
		}

		public String GetDisabledStateMessage() {
			return disabledMessage;
		}

		/** Our typing state; the other side is told when it changes (typing notice). */
		public void SetIsLocalTyping(boolean value) {
			if (localTyping == value) {
				return;
			}
			localTyping = value;
			if (!HasFictionalWindowID() && TrillianAPI.GetInstance().IsSessionReady()) {
				TrillianAPI.GetInstance().MessageTyping(windowId, value);
			}
		}

		public boolean ShouldAddDisclaimerTextMessage() {
			return !disclaimerAdded && isBusinessWindow();
		}

		public void SetHasAddedDisclaimerTextMessage(boolean value) {
			disclaimerAdded = value;
		}

		/** Search text of a GIF search sent from this window → the rank of the result picked. */
		public Hashtable<String, Integer> GetTenorGifSearchRequestRanks() {
			return tenorRanks;
		}

		public void ResetTenorGifSearchRequestRanks() {
			tenorRanks.clear();
		}

		/** Keeps a message until the server opens the window; onOpenedOnServer sends it. */
		public void AddPendingMessage(int messageId, byte[] data, int length, int urgent) {
			pendingMessages.addElement(new PendingMessage(messageId, data, length, urgent));
		}

		public void AddPendingSendImageDirectViaOctopus(final int messageId, final byte[] data, final int urgent) {
			queueSend(id -> TrillianAPI.GetInstance().SendImageDirectViaOctopus(id, messageId, data, urgent));
		}

		public void AddPendingSendMediaObjectViaOctopus(final int messageId, final String name, final String ext, final String type, final byte[] data,
				final String path, final byte[] thumbnail, final int width, final int height, final int urgent, final String owner) {
			queueSend(id -> TrillianAPI.GetInstance().SendMediaObjectViaOctopus(id, messageId, name, ext, type, data, path, thumbnail, width, height, urgent, owner));
		}

		/** Sends now when the server has the window open, else when it opens it (onOpenedOnServer). */
		private void queueSend(PendingSend send) {
			if (HasFictionalWindowID() || !openedOnServer) {
				pendingMessages.addElement(send);
			} else {
				send.send(windowId);
			}
		}

		/** The message list resends its unsent items: what was queued before is dropped first. */
		public void prepareQueue() {
			pendingMessages.removeAllElements();
		}

		public void queueImageMessage(int messageId, byte[] data, int urgent) {
			AddPendingSendImageDirectViaOctopus(messageId, data, urgent);
		}

		public void queueMediaMessage(int messageId, String name, String ext, String type, byte[] data, String path, byte[] thumbnail,
				int width, int height, int urgent, String owner) {
			AddPendingSendMediaObjectViaOctopus(messageId, name, ext, type, data, path, thumbnail, width, height, urgent, owner);
		}

		/** Our own name in this window, the sender of what we send. */
		public String GetYourMessageOwner() {
			return TrillianAPI.GetInstance().GetAstraAccountName();
		}

		public String getAstraDisplayAddress() {
			return GetYourMessageOwner();
		}

		public ContactList.Contact GetContactFromOurListForNickname(String name) {
			return ContactList.getInstance().findContact(name, contact != null ? contact.getService() : null, true);
		}

		public String GetRemoteTypingListTextForTypingBubble() {
			return getTypingSummary();
		}

		/**
		 * Adds a message (from the server, history or a queue) to the window's list; the callback
		 * gets its position there.
		 */
		public void addMessage(String sender, String recipient, byte[] data, boolean followsSameSender, boolean forward, long timestamp,
				long extra, int type, boolean scroll, long time2, int count, final IdCallback callback) {
			addMessage(sender, recipient, data, followsSameSender, forward, timestamp, extra, type, scroll, time2, count, true,
					callback == null ? null : (w, position) -> callback.onResult(position));
		}

		public void addMessage(String sender, String recipient, byte[] data, boolean followsSameSender, boolean forward, long timestamp,
				long extra, int type, boolean scroll, long time2, int count, boolean notify, AddCallback callback) {
			int position = -1;
			if (data != null) {
				position = getMessageList().addMessageWithFlags(data, data.length, type, followsSameSender, 0, getDisplayName(sender), sender, sender,
						timestamp, time2, extra, timestamp, count, scroll, notify, forward);
				// the list is laid out again, as after the composer's sends: it grows in its scroll view
				getMessageList().refreshLayout();
				onMessageAdded(timestamp);
			}
			if (callback != null) {
				callback.onAdded(this, position);
			}
		}

		/** Items that came from history rather than live; they do not count as unread. */
		final Vector<Integer> historyItems = new Vector<Integer>();

		public void addHistoryItem(int identifier) {
			if (identifier >= 0 && !historyItems.contains(identifier)) {
				historyItems.addElement(identifier);
			}
		}

		public void updateMessage(ChatMessageItem item) {
			MessageWindows.getInstance().fireWindowUpdated(this);
		}

		public void CancelMessageSending(int messageId) {
			synchronized (pendingMessages) {
				for (int i = pendingMessages.size() - 1; i >= 0; i--) {
					PendingSend p = pendingMessages.elementAt(i);
					if (p instanceof PendingMessage && ((PendingMessage) p).messageId == messageId) {
						pendingMessages.removeElementAt(i);
						return;
					}
				}
			}
			if (!HasFictionalWindowID()) {
				// the list cancels it on the server and marks its message as not sent
				GetMessagesViewStuff().cancelSending(messageId);
			}
		}

		public void MarkMessageAsSent(int messageId) {
			sentMessageIds.addElement(messageId);
			// the list's own copy (kept when the window echoes, capability 4) is now a sent message
			getMessageList().setMessageStatus(messageId, contact != null && contact.isGroupChat() ? 5 : 1);
			MessageWindows.getInstance().fireSendProcessedByServer(this);
		}

		/** The server opened the window under this id: send what waited for it. */
		void onOpenedOnServer() {
			closed = false;
			openedOnServer = true;
			Vector<PendingSend> copy;
			synchronized (pendingMessages) {
				copy = new Vector<PendingSend>(pendingMessages);
				pendingMessages.removeAllElements();
			}
			for (PendingSend m : copy) {
				m.send(windowId);
			}
			MessageWindows.getInstance().fireOpenedOnServerChanged(this);
		}

		public void activate() {
			active = true;
			MessageWindows.getInstance().fireWindowActivated(this);
		}

		public void refresh() {
			MessageWindows.getInstance().fireWindowUpdated(this);
		}

		/** Shows the chat screen on this window; false when there is nothing to show it from. */
		public boolean show() {
			return MessageWindowsActivity.openWindow(TrillianApplication.getInstance().getAppContext(), this);
		}

		public boolean openWindowNow() {
			return show();
		}

		/** Shows the window; for an unknown contact the chat screen then asks whether to add it. */
		public boolean showAuthDialog() {
			return show();
		}

		public void setAddRequestState(boolean value) {
			addRequest = value;
			MessageWindows.getInstance().fireAddRequestState(this, value);
		}

		public MessageStore getWindowStore() {
			return getMessageList();
		}

		public MessageStore GetMessagesViewStuff() {
			return getMessageList();
		}

		/** A message changed (reactions, edits): it is laid out again. */
		public static void refreshMessage(MessageWindow window, Long timestamp) {
			if (window == null) {
				return;
			}
			if (timestamp != null) {
				ChatMessageItem item = window.getMessageList().findItemByTime(timestamp);
				if (item != null) {
					window.getMessageList().relayoutItem(item);
				}
			}
			MessageWindows.getInstance().fireWindowUpdated(window);
		}

		void setTyping(String name, boolean on) {
			synchronized (typing) {
				typing.removeElement(name);
				if (on) {
					typing.addElement(name);
				}
			}
		}

		/** The messages forget the participant they found for their sender, so their headers look it up again (e.g. after a theme change). */
		public void clearParticipantItems() {
			synchronized (messages) {
				for (ChatMessageItem m : messages) {
					m.clearParticipant();
				}
			}
		}

		/**
		 * A reaction was put on one of this window's messages. One from the other side counts as
		 * activity in the window, and its sender is no longer shown typing.
		 */
		public void addReactionItem(ChatMessageItem item, ChatMessageItem.ReactionItem reaction, boolean incoming) {
			if (reaction == null) {
				return;
			}
			if (incoming) {
				setLastActivity(System.currentTimeMillis());
				notifyLastActivity();
				removeTypingItems(item, reaction);
			} else {
				MessageWindows.getInstance().fireWindowUpdated(this);
			}
		}

		/** The reaction's sender is no longer shown typing in this window; the window is shown again. */
		public void removeTypingItems(ChatMessageItem item, ChatMessageItem.ReactionItem reaction) {
			if (reaction != null && reaction.account != null) {
				setTyping(reaction.account, false);
			}
			MessageWindows.getInstance().fireWindowUpdated(this);
		}
	}

	/** Older listener of window events (MainActivity, NewMessageBar). */
	public interface EventListener {
		default void OnWindowCreate(MessageWindow wnd) {}
		default void OnWindowRemove(MessageWindow wnd) {}
		default void OnWindowRecieve(MessageWindow wnd, boolean noalert) {}
		default void OnWindowRecieveBuzz(MessageWindow wnd, boolean noalert) {}
		default void OnWindowSend(MessageWindow wnd) {}
		default void OnWindowMessageSent(MessageWindow wnd) {}
		default void OnWindowSendProcessedByServer(MessageWindow wnd) {}
		default void OnWindowSetContactTyping(MessageWindow wnd, boolean on) {}
		default void OnWindowUpdateContact(MessageWindow wnd) {}
		default void OnWindowSetCapabilities(MessageWindow wnd, int caps) {}
		default void OnWindowSetAddRequestState(MessageWindow wnd, boolean state) {}
		default void OnWindowSetDisabledState(MessageWindow wnd, boolean disabled, String reason) {}
		default void OnWindowOpenedOnServerStatusChanged(MessageWindow wnd) {}
		default void OnWindowUniformOpenedStateChanged(MessageWindow wnd, boolean open) {}
		default void OnWindowIsPinnedStateChange(MessageWindow wnd) {}
		default void OnTrillianBotServiceListUpdated() {}
		default void OnNicklistBatchOperationsCompleted(MessageWindow wnd) {}
		default void OnLastActivity(MessageWindow wnd) {}
		default void OnPeerAckedTimestampUpdate(MessageWindow wnd) {}
		default void OnMessageSet(int windowId, int error, int status, int startCursor, int endCursor, String data) {}
		default void OnHistorySet(String network, String contact, int startCursor, int endCursor, String data) {}
		default void OnUnreadMessage(int count, byte[] sender, MessageEntry entry, MessageWindow wnd, String text,
				boolean sessionReady, boolean muted, boolean failed, boolean edited, boolean history) {}
	}

	/** Listener of window events (contact list, notifications, history screens). */
	public interface MessageWindowListener {
		default void onWindowCreate(MessageWindow window) {}
		default void onWindowRemove(MessageWindow window) {}
		default void onWindowRecieve(MessageWindow window, boolean noalert) {}
		default void onWindowRecieveBuzz(MessageWindow window, boolean noalert) {}
		default void onWindowSend(MessageWindow window) {}
		default void onWindowMessageSent(MessageWindow window) {}
		default void onWindowSendProcessedByServer(MessageWindow window) {}
		default void onWindowSetContactTyping(MessageWindow window, boolean typing) {}
		default void onWindowUpdateContact(MessageWindow window) {}
		default void onWindowSetCapabilities(MessageWindow window, int capabilities) {}
		default void onWindowSetAddRequestState(MessageWindow window, boolean state) {}
		default void onWindowSetDisabledState(MessageWindow window, boolean disabled, String reason) {}
		default void onWindowOpenedOnServerStatusChanged(MessageWindow window) {}
		default void onWindowUniformOpenedStateChanged(MessageWindow window, boolean open) {}
		default void onWindowIsPinnedStateChange(MessageWindow window) {}
		default void onWindowActivated(MessageWindow window) {}
		default void onWindowUpdated(MessageWindow window) {}
		default void onWindowUnreadChanged(MessageWindow window, boolean unread) {}
		default void onUnreadMessageChanged(int count, byte[] sender, ChatMessageItem item, MessageWindow window, String text,
				boolean sessionReady, boolean muted, boolean failed, boolean edited, boolean history) {}
		default void onMessageSet(int windowId, int error, int status, int startCursor, int endCursor, String data) {}
		default void onHistorySet(String network, String contact, int startCursor, int endCursor, String data) {}
		default void onLastActivity(MessageWindow window) {}
		default void onAckedTimestampUpdate(MessageWindow window) {}
		default void onNicklistBatchCompleted(MessageWindow window) {}
		default void onServiceListUpdated() {}
		default void onHistoryLoaded(MessageWindow window) {}
		default void onWindowClosed(MessageWindow window) {}
		default void onWindowStateChanged(MessageWindow window) {}
		default void onWindowMessagesChanged(MessageWindow window) {}
		default void onWindowsInitialized() {}
		default void onHistoryRequested(MessageWindow window) {}
	}

	/** A command the bot account offers in its service list. */
	public static class TrillianBotService {
		public final String command;
		public final String description;
		/** How the command is typed, shown in the service list. */
		public final String example;

		public TrillianBotService(String command, String description, String example) {
			this.command = command;
			this.description = description;
			this.example = example;
		}
	}

	/** A send waiting for a group chat window the server is still creating. */
	public static class PendingSendRequestForUpcomingNewGroupChat {
		public final Vector membersWithoutOurAccount;
		public final String groupName;
		public final Vector<NewMessageBar.PendingFile> files;
		public final String msg;
		public final String audioFilePath;
		public final boolean urgent;

		public PendingSendRequestForUpcomingNewGroupChat(Vector members, String groupName, Vector files, String text, String audioFilePath, boolean urgent) {
			this.membersWithoutOurAccount = members;
			this.groupName = groupName;
			this.files = files;
			this.msg = text;
			this.audioFilePath = audioFilePath;
			this.urgent = urgent;
		}
	}

	/** An authorization (add) request from a contact not yet in the list. */
	public static class PendingRequest {
		private final String type;
		private final String name;
		public final int windowId;

		public PendingRequest(String type, String name, int windowId) {
			this.type = type;
			this.name = name;
			this.windowId = windowId;
		}

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}
	}

	// ----- listeners

	public void addListener(MessageWindowListener l) {
		if (l != null && !listeners.contains(l)) {
			listeners.addElement(l);
		}
	}

	public void AddListener(EventListener l) {
		if (l != null && !eventListeners.contains(l)) {
			eventListeners.addElement(l);
		}
	}

	public void RemoveListener(EventListener l) {
		eventListeners.removeElement(l);
	}

	private Vector<MessageWindowListener> listenerCopy() {
		return new Vector<MessageWindowListener>(listeners);
	}

	private Vector<EventListener> eventListenerCopy() {
		return new Vector<EventListener>(eventListeners);
	}

	void fireWindowCreate(MessageWindow w) {
		for (EventListener l : eventListenerCopy()) l.OnWindowCreate(w);
		for (MessageWindowListener l : listenerCopy()) l.onWindowCreate(w);
	}

	void fireWindowRemove(MessageWindow w) {
		for (EventListener l : eventListenerCopy()) l.OnWindowRemove(w);
		for (MessageWindowListener l : listenerCopy()) {
			l.onWindowRemove(w);
			l.onWindowClosed(w);
		}
	}

	void fireWindowActivated(MessageWindow w) {
		for (MessageWindowListener l : listenerCopy()) l.onWindowActivated(w);
	}

	void fireWindowUpdated(MessageWindow w) {
		for (EventListener l : eventListenerCopy()) l.OnWindowUpdateContact(w);
		for (MessageWindowListener l : listenerCopy()) {
			l.onWindowUpdateContact(w);
			l.onWindowUpdated(w);
		}
	}

	void fireMessagesChanged(MessageWindow w) {
		for (MessageWindowListener l : listenerCopy()) l.onWindowMessagesChanged(w);
	}

	void fireUnreadChanged(MessageWindow w, boolean unread) {
		for (MessageWindowListener l : listenerCopy()) l.onWindowUnreadChanged(w, unread);
	}

	void fireAckedTimestampUpdate(MessageWindow w) {
		for (EventListener l : eventListenerCopy()) l.OnPeerAckedTimestampUpdate(w);
		for (MessageWindowListener l : listenerCopy()) l.onAckedTimestampUpdate(w);
	}

	void fireLastActivity(MessageWindow w) {
		for (EventListener l : eventListenerCopy()) l.OnLastActivity(w);
		for (MessageWindowListener l : listenerCopy()) l.onLastActivity(w);
	}

	void fireOpenedOnServerChanged(MessageWindow w) {
		for (EventListener l : eventListenerCopy()) l.OnWindowOpenedOnServerStatusChanged(w);
		for (MessageWindowListener l : listenerCopy()) {
			l.onWindowOpenedOnServerStatusChanged(w);
			l.onWindowStateChanged(w);
		}
	}

	void firePinnedChanged(MessageWindow w) {
		for (EventListener l : eventListenerCopy()) l.OnWindowIsPinnedStateChange(w);
		for (MessageWindowListener l : listenerCopy()) l.onWindowIsPinnedStateChange(w);
	}

	void fireAddRequestState(MessageWindow w, boolean state) {
		for (EventListener l : eventListenerCopy()) l.OnWindowSetAddRequestState(w, state);
		for (MessageWindowListener l : listenerCopy()) l.onWindowSetAddRequestState(w, state);
	}

	void fireSendProcessedByServer(MessageWindow w) {
		for (EventListener l : eventListenerCopy()) l.OnWindowSendProcessedByServer(w);
		for (MessageWindowListener l : listenerCopy()) l.onWindowSendProcessedByServer(w);
	}

	/** A message of ours went out in this window. */
	public void OnWindowSend(MessageWindow w) {
		w.onMessageAdded(System.currentTimeMillis());
		for (EventListener l : eventListenerCopy()) l.OnWindowSend(w);
		for (MessageWindowListener l : listenerCopy()) l.onWindowSend(w);
	}

	/** Tells the unread listeners about a message that arrived (or changed) in a window. */
	public void notifyUnreadChanged(byte[] sender, ChatMessageItem item, MessageWindow w, String text, boolean sessionReady,
			boolean muted, boolean history, boolean failed, boolean edited) {
		if (w != null && item != null && !edited && !w.messages.contains(item)) {
			w.messages.addElement(item);
		}
		int count = w != null ? w.getUnreadCount() : 0;
		for (EventListener l : eventListenerCopy()) l.OnUnreadMessage(count, sender, null, w, text, sessionReady, muted, failed, edited, history);
		for (MessageWindowListener l : listenerCopy()) l.onUnreadMessageChanged(count, sender, item, w, text, sessionReady, muted, failed, edited, history);
	}

	public void onHistoryLoaded(MessageWindow w) {
		if (w != null) {
			w.loaded = true;
			w.historyRequested = false;
		}
		for (MessageWindowListener l : listenerCopy()) l.onHistoryLoaded(w);
	}

	public void notifyHistoryLoaded(MessageWindow w) {
		onHistoryLoaded(w);
	}

	public void notifyHistoryRequested(MessageWindow w) {
		if (w != null) {
			w.historyRequested = true;
		}
		for (MessageWindowListener l : listenerCopy()) l.onHistoryRequested(w);
	}

	// ----- server events (called by TrillianAPI as the session server reports them)

	/** The server opened (or re-opened) a window for a contact or group chat. */
	public MessageWindow onServerWindowOpen(int windowId, String medium, String name) {
		MessageWindow w = findWindowById(windowId, 1);
		if (w == null) {
			w = findOrRestoreWindow(medium, name, 1);
		}
		if (w == null) {
			ContactList.Contact c = ContactList.getInstance().findContact(name, medium, true);
			if (c == null) {
				// Someone not on the list opened it: an entry is made for the handle, as for an imto: link.
				c = new ContactList.Contact(medium, name, TrillianAPI.GetInstance().GetAstraAccountName(), name, null, null, "Offline", null);
			}
			w = addWindow(windowId, c);
		} else if (w.windowId != windowId) {
			openedLocalIds.put(w.windowId, windowId);
			w.windowId = windowId;
		}
		if (closedWindows.removeElement(w)) {
			windows.addElement(w);
		}
		w.onOpenedOnServer();
		return w;
	}

	/** The server closed a window. */
	public void onServerWindowClose(int windowId) {
		MessageWindow w = findWindowById(windowId, 0);
		if (w != null) {
			closeWindow(w);
		}
	}

	/**
	 * A message arrived in a window: counts it unread unless the window is on screen, and tells the
	 * listeners (notifications, contact list, the open chat screen).
	 */
	public void onServerMessage(int windowId, String sender, boolean outgoing, long timestamp, boolean buzz, boolean urgent, boolean mention) {
		MessageWindow w = findWindowById(windowId, 1);
		if (w == null) {
			return;
		}
		w.onMessageAdded(timestamp);
		w.setTyping(sender, false);
		MessageWindowActivity pane = MessageWindowsActivity.GetCurrentMessageWindowActivity();
		boolean visible = pane != null && pane.messageWindow == w;
		if (!outgoing && !visible) {
			w.addUnread(urgent, mention);
		}
		boolean noalert = outgoing || visible;
		for (EventListener l : eventListenerCopy()) {
			if (buzz) l.OnWindowRecieveBuzz(w, noalert); else l.OnWindowRecieve(w, noalert);
		}
		for (MessageWindowListener l : listenerCopy()) {
			if (buzz) l.onWindowRecieveBuzz(w, noalert); else l.onWindowRecieve(w, noalert);
		}
		if (!outgoing && !visible) {
			fireUnreadChanged(w, true);
			// the unread listeners (the notifications) read: unread, vibrate, muted, urgent, recent
			notifyUnreadChanged(null, w.getMessageList().findItemByTime(timestamp), w, sender, true, false, false, false, urgent);
		}
	}

	/** A participant started or stopped typing in a window. */
	public void onServerTyping(int windowId, String sender, boolean on) {
		MessageWindow w = findWindowById(windowId, 0);
		if (w == null) {
			return;
		}
		w.setTyping(sender, on);
		for (EventListener l : eventListenerCopy()) l.OnWindowSetContactTyping(w, on);
		for (MessageWindowListener l : listenerCopy()) l.onWindowSetContactTyping(w, on);
	}

	/** The server changed what a window can do (reactions, edits, files...). */
	public void onServerCapabilities(int windowId, int capabilities) {
		MessageWindow w = findWindowById(windowId, 0);
		if (w == null) {
			return;
		}
		w.capabilities = capabilities;
		for (EventListener l : eventListenerCopy()) l.OnWindowSetCapabilities(w, capabilities);
		for (MessageWindowListener l : listenerCopy()) l.onWindowSetCapabilities(w, capabilities);
	}

	/** A page of window messages or of contact history arrived (MessageGet / HistoryGet). */
	public void onServerMessageSet(int windowId, int error, int status, int startCursor, int endCursor, String data) {
		for (EventListener l : eventListenerCopy()) l.OnMessageSet(windowId, error, status, startCursor, endCursor, data);
		for (MessageWindowListener l : listenerCopy()) l.onMessageSet(windowId, error, status, startCursor, endCursor, data);
	}

	public void onServerHistorySet(String network, String contact, int startCursor, int endCursor, String data) {
		for (EventListener l : eventListenerCopy()) l.OnHistorySet(network, contact, startCursor, endCursor, data);
		for (MessageWindowListener l : listenerCopy()) l.onHistorySet(network, contact, startCursor, endCursor, data);
	}

	/** The member list of a group chat changed; a null display name removes the member. */
	public void onServerParticipant(int windowId, String name, String displayName, boolean remove, boolean batchEnd) {
		MessageWindow w = findWindowById(windowId, 0);
		if (w == null) {
			return;
		}
		if (remove) {
			w.removeParticipant(name);
		} else {
			w.addParticipant(name, displayName);
			// Only a group chat has a member list.
			if (w.contact != null && !w.contact.isGroupChat()) {
				w.contact.markAsGroupChat();
			}
		}
		if (batchEnd) {
			for (EventListener l : eventListenerCopy()) l.OnNicklistBatchOperationsCompleted(w);
			for (MessageWindowListener l : listenerCopy()) l.onNicklistBatchCompleted(w);
			// A group chat we asked for with a send queued (queueSend) opens; its chat bar sends what waits.
			synchronized (pendingGroupSends) {
				for (PendingSendRequestForUpcomingNewGroupChat send : pendingGroupSends) {
					if (sameMembers(w, send.membersWithoutOurAccount)) {
						showWindow(w);
						break;
					}
				}
			}
		}
	}

	/** An authorization request arrived: it waits in the pending list until answered. */
	public void onServerAddRequest(String type, String name, int windowId) {
		removePendingRequest(type, name);
		pendingRequests.addElement(new PendingRequest(type, name, windowId));
		MessageWindow w = findWindowById(windowId, 0);
		if (w != null) {
			w.setAddRequestState(true);
		}
		// the pending requests are listed for the user to accept or deny
		ActivityQueue.showActivity(AddRequestActivity.class);
	}

	// ----- lookups

	public int getWindowCount() {
		return windows.size();
	}

	public MessageWindow getWindow(int index) {
		synchronized (windows) {
			return index >= 0 && index < windows.size() ? windows.elementAt(index) : null;
		}
	}

	public MessageWindow getWindowAt(int index) {
		return getWindow(index);
	}

	public MessageWindow getSession(int index) {
		return getWindow(index);
	}

	public MessageWindow getChatSession(int index) {
		return getWindow(index);
	}

	/** The open window of a contact, or null. */
	public MessageWindow getWindow(ContactList.Contact contact) {
		return findWindowFor(contact);
	}

	public MessageWindow findWindow(ContactList.Contact contact) {
		return findWindowFor(contact);
	}

	public MessageWindow findWindowFor(ContactList.Contact contact) {
		if (contact == null) {
			return null;
		}
		synchronized (windows) {
			for (MessageWindow w : windows) {
				if (w.contact == contact || (w.contact != null && Utils.equalNames(w.contact.getName(), contact.getName())
						&& Utils.equalNames(w.contact.getService(), contact.getService()))) {
					return w;
				}
			}
		}
		return null;
	}

	/**
	 * The window with this id; with includeClosed (1) also a window the user closed, which a
	 * notification or a late server reply may still name.
	 */
	public MessageWindow findWindowById(int windowId, int includeClosed) {
		// A local id handed out before the server opened the window (a chat screen's intent) finds it still.
		Integer opened = openedLocalIds.get(windowId);
		if (opened != null) {
			windowId = opened;
		}
		synchronized (windows) {
			for (MessageWindow w : windows) {
				if (w.windowId == windowId) {
					return w;
				}
			}
		}
		if (includeClosed != 0) {
			synchronized (closedWindows) {
				for (MessageWindow w : closedWindows) {
					if (w.windowId == windowId) {
						return w;
					}
				}
			}
		}
		return null;
	}

	public MessageWindow findWindow(int windowId, int includeClosed) {
		return findWindowById(windowId, includeClosed);
	}

	public MessageWindow GetWindowByWindowID(int windowId, int includeClosed) {
		return findWindowById(windowId, includeClosed);
	}

	/** The window of medium/name; with restore (1) a closed one comes back into the list. */
	public MessageWindow findOrRestoreWindow(String medium, String name, int restore) {
		synchronized (windows) {
			for (MessageWindow w : windows) {
				if (w.contact != null && Utils.equalNames(w.contact.getName(), name) && Utils.equalNames(w.contact.getMedium(), medium)) {
					return w;
				}
			}
		}
		if (restore != 0) {
			synchronized (closedWindows) {
				for (MessageWindow w : closedWindows) {
					if (w.contact != null && Utils.equalNames(w.contact.getName(), name) && Utils.equalNames(w.contact.getMedium(), medium)) {
						closedWindows.removeElement(w);
						w.closed = false;
						windows.addElement(w);
						fireWindowCreate(w);
						return w;
					}
				}
			}
		}
		return null;
	}

	public boolean hasSession(MessageWindow w) {
		return w != null && windows.contains(w);
	}

	public boolean hasOpenWindow(ContactList.Contact contact) {
		MessageWindow w = findWindowFor(contact);
		return w != null && !w.isClosed();
	}

	public boolean hasUnreadWindows() {
		synchronized (windows) {
			for (MessageWindow w : windows) {
				if (w.hasUnread()) {
					return true;
				}
			}
		}
		return false;
	}

	/** Newest message time over all windows (for the urgent-notification bookmark). */
	public long getLatestTimestamp() {
		long latest = 0L;
		synchronized (windows) {
			for (MessageWindow w : windows) {
				latest = Math.max(latest, w.getLastMessageTime());
			}
		}
		return latest;
	}

	public boolean isPinned(ContactList.Contact contact) {
		MessageWindow w = findWindowFor(contact);
		return w != null && w.isPinned();
	}

	public void unpin(ContactList.Contact contact) {
		MessageWindow w = findWindowFor(contact);
		if (w != null) {
			w.setPinned(false);
		}
	}

	public boolean IsContactPinned(ContactList.Contact contact) {
		return isPinned(contact);
	}

	// ----- opening and closing

	private MessageWindow addWindow(int windowId, ContactList.Contact contact) {
		MessageWindow w = new MessageWindow(windowId, contact);
		windows.addElement(w);
		fireWindowCreate(w);
		return w;
	}

	/**
	 * The contact's window, made if it has none. A new window gets a local id until the server opens
	 * it; what is sent meanwhile waits in it (AddPendingMessage).
	 */
	public synchronized MessageWindow createWindow(ContactList.Contact contact, boolean activate) {
		MessageWindow w = findWindowFor(contact);
		if (w == null && contact != null) {
			w = findOrRestoreWindow(contact.getMedium(), contact.getName(), 1);
		}
		if (w == null && contact != null) {
			w = addWindow(nextLocalWindowId--, contact);
			// The server opens the window and names its id; onServerWindowOpen then sends what waited.
			if (TrillianAPI.GetInstance().IsSessionReady()) {
				TrillianAPI.GetInstance().MessageWindowOpen(contact.getMedium(), contact.getName());
			}
		}
		if (w != null && activate) {
			w.activate();
		}
		return w;
	}

	/** A new session numbers its windows anew: the open chats get local ids and are opened on it again (onServerWindowOpen). */
	public synchronized void reopenOnServer() {
		for (MessageWindow w : new Vector<MessageWindow>(windows)) {
			if (w.contact != null) {
				w.windowId = nextLocalWindowId--;
				w.openedOnServer = false;
				TrillianAPI.GetInstance().MessageWindowOpen(w.contact.getMedium(), w.contact.getName());
			}
		}
	}

	public MessageWindow getOrOpenWindow(ContactList.Contact contact) {
		return createWindow(contact, false);
	}

	/** The contact's window; with create one is made if it has none. */
	public MessageWindow getConversation(ContactList.Contact contact, boolean create) {
		return create ? createWindow(contact, false) : findWindowFor(contact);
	}

	public MessageWindow RequestForWindow(ContactList.Contact contact) {
		return createWindow(contact, false);
	}

	public MessageWindow openSession(ContactList.Contact contact, boolean activate) {
		return createWindow(contact, activate);
	}

	public MessageWindow findOrCreateSession(ContactList.Contact contact, boolean activate) {
		return createWindow(contact, activate);
	}

	/**
	 * The window of a handle that is not in the contact list (an imto: link), on the given account
	 * of the service: a contact entry is made for it.
	 */
	public MessageWindow openWindowForContact(String medium, String accountName, String name, String connectionId) {
		ContactList.Contact c = ContactList.getInstance().findContact(name, medium, true);
		if (c == null) {
			c = new ContactList.Contact(medium, name, accountName, name, null, null, "Offline", connectionId);
		}
		return createWindow(c, true);
	}

	public MessageWindow openWindowIfExists(ContactList.Contact contact) {
		MessageWindow w = findWindowFor(contact);
		if (w != null) {
			showWindow(w);
		}
		return w;
	}

	public void openChatSession(MessageWindow w) {
		showWindow(w);
	}

	/** Brings the window up in the chat screen. */
	public void showWindow(MessageWindow w) {
		if (w != null) {
			w.activate();
			w.show();
		}
	}

	public void openWindowInActivity(Activity activity, MessageWindow w) {
		if (w != null) {
			w.activate();
			MessageWindowsActivity.openWindow(activity, w);
		}
	}

	/**
	 * The window of a group chat with exactly these members (besides us). With create, a group chat
	 * is asked of the server; its window appears when the server opens it.
	 */
	public MessageWindow requestGroupWindow(Vector members, boolean create, String groupName, String topic, String extra1, String extra2, String extra3) {
		synchronized (windows) {
			for (MessageWindow w : windows) {
				if (w.contact != null && w.contact.isGroupChat() && sameMembers(w, members)) {
					return w;
				}
			}
		}
		if (create && members != null && members.size() > 0) {
			// No window yet (id 0): the server makes a new group chat of these members and opens it.
			TrillianAPI.GetInstance().GroupChatMembersAddRequest(0, members);
		}
		return null;
	}

	public MessageWindow RequestForGroupChatWindow(Vector members, boolean create, String groupName, String topic, String extra1, String extra2, String extra3) {
		return requestGroupWindow(members, create, groupName, topic, extra1, extra2, extra3);
	}

	private static String memberName(Object o) {
		return o instanceof ContactList.Contact ? ((ContactList.Contact) o).getName() : String.valueOf(o);
	}

	private static boolean sameMembers(MessageWindow w, Vector members) {
		if (members == null) {
			return false;
		}
		// The window's member list (the server's messagewindow_member events)
		Vector<String> names = new Vector<String>();
		for (MessageWindow.Participant p : w.getParticipants()) {
			names.add(p.name);
		}
		int count = 0;
		for (Object o : members) {
			if (!TrillianAPI.GetInstance().GetAstraAccountName().equalsIgnoreCase(memberName(o))) {
				count++;
				if (names == null || !names.contains(memberName(o))) {
					return false;
				}
			}
		}
		return names != null && count == names.size() - (names.contains(TrillianAPI.GetInstance().GetAstraAccountName()) ? 1 : 0);
	}

	/** Keeps a send (typed text, files or a recorded clip) for the group chat being made of these members; its chat bar sends it once open. */
	public void queueSend(Vector members, String text, Vector files, String audioFilePath, int mode) {
		pendingGroupSends.addElement(new PendingSendRequestForUpcomingNewGroupChat(members, null, files, text, audioFilePath, mode != 0));
		// the server may have named the new chat's members before the send was queued
		showWindow(requestGroupWindow(members, false, null, null, null, null, null));
	}

	/** Hands the queued group sends over (and forgets them). */
	public Vector<PendingSendRequestForUpcomingNewGroupChat> GetPendingSendRequestsForUpcomingNewGroupChat() {
		synchronized (pendingGroupSends) {
			Vector<PendingSendRequestForUpcomingNewGroupChat> copy = new Vector<PendingSendRequestForUpcomingNewGroupChat>(pendingGroupSends);
			pendingGroupSends.removeAllElements();
			return copy;
		}
	}

	/** Closes a window: it leaves the list but stays findable by id (includeClosed). */
	public void closeWindow(MessageWindow w) {
		if (w == null || !windows.removeElement(w)) {
			return;
		}
		w.closed = true;
		w.active = false;
		closedWindows.addElement(w);
		fireWindowRemove(w);
	}

	public void closeChatSession(MessageWindow w) {
		closeWindow(w);
	}

	/** Drops a pending (unauthorized) window: its request is forgotten and the window closed. */
	public void removeWindowPending(MessageWindow w) {
		if (w == null) {
			return;
		}
		if (w.isPending() && w.contact != null) {
			removePendingRequest(w.contact.getService(), w.contact.getName());
			w.setAddRequestState(false);
		}
		closeWindow(w);
	}

	public void hideWindowsFor(ContactList.Contact contact) {
		MessageWindow w;
		while ((w = findWindowFor(contact)) != null) {
			closeWindow(w);
		}
	}

	/** Sign-off: every window goes; with forget the closed ones too. */
	public void clearAllWindows(boolean forget) {
		Vector<MessageWindow> copy = new Vector<MessageWindow>(windows);
		for (MessageWindow w : copy) {
			closeWindow(w);
		}
		if (forget) {
			closedWindows.removeAllElements();
			pendingRequests.removeAllElements();
			pendingGroupSends.removeAllElements();
		}
	}

	/** The favorites are the contacts given: a window is kept pinned for each (missing ones made), the others are unpinned. */
	public void updateWindowsFromContacts(Vector contacts) {
		if (contacts == null) {
			return;
		}
		Vector<MessageWindow> pinned = new Vector<MessageWindow>();
		for (Object o : contacts) {
			if (o instanceof ContactList.Contact) {
				pinned.add(createWindow((ContactList.Contact) o, false));
			}
		}
		for (MessageWindow w : new Vector<MessageWindow>(windows)) {
			w.setPinned(pinned.contains(w));
		}
	}

	/** Asks the server for the newest messages of every open window. */
	public void refreshHistoryAsync() {
		BackgroundExecutor.execute(() -> {
			for (MessageWindow w : new Vector<MessageWindow>(windows)) {
				if (!w.HasFictionalWindowID() && TrillianAPI.GetInstance().IsSessionReady()) {
					notifyHistoryRequested(w);
					TrillianAPI.GetInstance().MessageGet(w.windowId, -1, -1);
				}
			}
		});
	}

	// ----- authorization requests

	public int getPendingCount() {
		return pendingRequests.size();
	}

	public PendingRequest getPendingRequest(int index) {
		synchronized (pendingRequests) {
			return index >= 0 && index < pendingRequests.size() ? pendingRequests.elementAt(index) : null;
		}
	}

	public void removePendingRequest(String type, String name) {
		synchronized (pendingRequests) {
			for (int i = pendingRequests.size() - 1; i >= 0; i--) {
				PendingRequest r = pendingRequests.elementAt(i);
				if (Utils.equalNames(r.getType(), type) && Utils.equalNames(r.getName(), name)) {
					pendingRequests.removeElementAt(i);
					MessageWindow w = findWindowById(r.windowId, 0);
					if (w != null) {
						w.setAddRequestState(false);
					}
				}
			}
		}
	}

	// ----- accounts and the bot

	public boolean isOwnAccount(String name, String medium) {
		return name != null && name.equalsIgnoreCase(TrillianAPI.GetInstance().GetAstraAccountName());
	}

	public boolean isOwnName(String name, String medium) {
		return isOwnAccount(name, medium);
	}

	public boolean isIgnored(String name, String medium) {
		return ignored.contains(medium + "/" + name);
	}

	/** A business (company) account: a name in the company's domain of a business account. */
	public boolean isBusinessContact(String name, String medium) {
		if (name == null || !TrillianAPI.GetInstance().IsBusinessAccount()) {
			return false;
		}
		String own = TrillianAPI.GetInstance().GetAstraAccountName();
		int at = own != null ? own.indexOf('@') : -1;
		return at >= 0 && name.toLowerCase().endsWith(own.substring(at).toLowerCase());
	}

	public String GetTrillianBotContactName() {
		return TRILLIAN_BOT_NAME;
	}

	public boolean IsTrillianBotChatContact(String name, String medium) {
		return name != null && name.equalsIgnoreCase(TRILLIAN_BOT_NAME) && (medium == null || "ASTRA".equalsIgnoreCase(medium));
	}

	public Vector<TrillianBotService> GetTrillianBotServiceList() {
		synchronized (botServices) {
			return new Vector<TrillianBotService>(botServices);
		}
	}

	/** A message typed in another chat that starts with one of the bot's commands goes to the bot. */
	public boolean IsTrillianBotChatEchoCommandSupportedForChat(String message, String name, String medium) {
		if (message == null || IsTrillianBotChatContact(name, medium)) {
			return false;
		}
		synchronized (botServices) {
			for (TrillianBotService s : botServices) {
				if (s.command != null && message.startsWith(s.command)) {
					return true;
				}
			}
		}
		return false;
	}

	// ----- saved state (kept with the session, AstraAccountsStorage)

	/** The open windows as XML: medium, name, pinned state, read marker; with full, the ids too. */
	public String createDataXML(boolean full) {
		StringBuilder sb = new StringBuilder("<windows>");
		synchronized (windows) {
			for (MessageWindow w : windows) {
				if (w.contact == null) {
					continue;
				}
				sb.append("<w m=\"").append(android.text.TextUtils.htmlEncode(w.contact.getGroup()))
						.append("\" n=\"").append(android.text.TextUtils.htmlEncode(w.contact.getName()))
						.append("\" p=\"").append(w.isPinned() ? 1 : 0)
						.append("\" r=\"").append(w.getReadMarker()).append('"');
				if (full) {
					sb.append(" id=\"").append(w.windowId).append('"');
				}
				sb.append("/>");
			}
		}
		return sb.append("</windows>").toString();
	}

	/** Restores the windows saved by createDataXML; returns ok unless the data is unreadable. */
	public boolean initializeWithData(String xml, boolean ok) {
		if (xml == null || xml.length() == 0) {
			return ok;
		}
		try {
			org.xmlpull.v1.XmlPullParser p = android.util.Xml.newPullParser();
			p.setInput(new java.io.StringReader(xml));
			for (int ev = p.getEventType(); ev != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev == org.xmlpull.v1.XmlPullParser.START_TAG && "w".equals(p.getName())) {
					String medium = p.getAttributeValue(null, "m");
					String name = p.getAttributeValue(null, "n");
					ContactList.Contact c = ContactList.getInstance().findContact(name, medium, true);
					if (c == null) {
						continue;
					}
					MessageWindow w = createWindow(c, false);
					String id = p.getAttributeValue(null, "id");
					if (id != null && w.HasFictionalWindowID()) {
						w.windowId = Integer.parseInt(id);
					}
					w.pinned = "1".equals(p.getAttributeValue(null, "p"));
					String r = p.getAttributeValue(null, "r");
					if (r != null) {
						w.readMarker = Long.parseLong(r);
					}
				}
			}
			for (MessageWindowListener l : listenerCopy()) l.onWindowsInitialized();
			return ok;
		} catch (Exception e) {
			LogFile.GetInstance().Write("MessageWindows.initializeWithData: " + e);
			return false;
		}
	}
}
