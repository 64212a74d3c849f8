/*
 * Keeps a per-contact cache of chat history and feeds it into a message window in batches as the
 * user reaches the top of the list. Server replies arrive through SessionHistoryListener and are
 * parsed by HistoryXmlHandler into ContactHistory.entries. loadMoreHistory (per activity) or
 * loadHistory (static) then moves up to a budget of pending messages and entries into the window,
 * and asks the server for the next batch with the stored cursors once the cache runs out. The
 * loadRequested flag keeps requests from overlapping, and loadingHistory with savedScrollHeight
 * and savedScrollOffset lets onLayoutChanged hold the scroll position after items are prepended.
 * All histories sit in one static list, so they outlive any activity; parseHistoryData rebuilds
 * that list from a serialized string.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.belravo.trillian.android.MessageWindows.MessageWindow;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class MessageWindowHistoryActivity extends MessageWindowActivity implements MessagesView.MessageLayoutListener {
	/**
	 * Scroll view that turns a downward pull at the top of the list into a history load.
	 * setActivity must be called before any touch or scroll event, because every handler here
	 * dereferences activity.
	 */
	public static final class MessagesViewHistoryScrollView extends MessagesView.ScrollAnimator {
		/* package */ MessageWindowHistoryActivity activity;
		/**
		 * Posted by onScrollChanged with a one-second delay while the list sits at the top.
		 */
		Runnable loadRunnable = new Runnable() {
			public void run() {
				activity.scheduleHistoryLoad();
			}
		};
		/**
		 * Sentinels meaning no pull or push start is recorded; their magnitude lies outside any
		 * screen coordinate, so a real position never equals them.
		 */
		float upperLimit = 1000000;
		float lowerLimit = -1000000;
		
		public MessagesViewHistoryScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
			setOverScrollMode(OVER_SCROLL_ALWAYS);
		}
		
		public void setActivity(MessageWindowHistoryActivity a) {
			activity = a;
		}
		
		/**
		 * 0 before a gesture, -1 after a pull has triggered a load, 1 after a push back up.
		 * Another pull only triggers while direction is 0 or more, so one continuous pull starts
		 * one load.
		 */
		int direction = 0;
		float lastRawY = 0.0f;
		float pullStartY = upperLimit;
		float pushStartY = lowerLimit;
		public void handleEvent(MotionEvent event) {
			try {
				// The input panel sees the touch first, and if it consumes the event nothing else
				// happens; any error from it is ignored so gesture tracking still runs.
				if(activity.inputPanel.OnHandleTouchEventOutsideView(event))
					return;
			}
			catch(Throwable t) {}
			
			// Gestures are tracked only while more history may exist; the offset is refreshed on
			// every event so a later load measures from the current position.
			if(activity.currentHistory() == null || activity.currentHistory().hasMore()) {
				activity.savedScrollOffset = activity.scrollView.getScrollY();

				if(event.getAction() == MotionEvent.ACTION_MOVE) {
					if(activity.currentHistory() != null && !activity.currentHistory().loadRequested) {
						if(activity.scrollView.getScrollY() <= 0) {
							// pullStartY marks where continuous downward motion began and is
							// cleared by any upward step, so only an unbroken pull is measured;
							// pushStartY does the same for upward motion.
							if(event.getRawY() - lastRawY > 0 && pullStartY == upperLimit)
								pullStartY = event.getRawY();
							else if(event.getRawY() - lastRawY < 0)
								pullStartY = upperLimit;
							
							if(event.getRawY() - lastRawY < 0 && pushStartY == lowerLimit)
								pushStartY = event.getRawY();
							else if(event.getRawY() - lastRawY > 0)
								pushStartY = lowerLimit;
							
							// For example, a pull starting at raw y 400 triggers once the finger
							// passes 430, more than 30 pixels down; clearing pushStartY makes the
							// re-arm check start from the next upward step.
							if(event.getRawY() - pullStartY > 30 && direction >= 0) {
								direction = -1;
								pushStartY = lowerLimit;
								
								activity.scheduleHistoryLoad();
							}
							else if(event.getRawY() - pushStartY < -30 && direction < 0) {
								direction = 1;
								pullStartY = upperLimit;
							}
						}
						else {
							// Once the list is scrolled away from the top, a finished pull is
							// re-armed as well.
							if(direction < 0)
								direction = 1;
						}
						
						// lastRawY is updated only while no request is outstanding, so the next
						// delta is measured from the last tracked position.
						lastRawY = event.getRawY();
					}
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					// Lifting the finger clears all gesture state so the next touch starts fresh.
					pullStartY = upperLimit;
					pushStartY = lowerLimit;
					direction = 0;
				}
			}
		}
		
		/**
		 * Both the intercept path and the touch path feed handleEvent, so pulls are seen whether a
		 * child or this view handles the touch; the superclass still decides the return value.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			handleEvent(event);
			return super.onInterceptTouchEvent(event);
		}
		
		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			// At the top, and only while resumed, a load is scheduled if more history can come: a
			// non-zero start cursor, a request in flight, pending messages, or history sync with a
			// non-negative start cursor. Errors such as a missing account are swallowed.
			if(activity.scrollView.getScrollY() <= 0 && !activity.paused) {
				try {
					if(activity.currentHistory().startCursor != 0 || activity.currentHistory().loadRequested || activity.currentHistory().pendingMessages.size() > 0
							|| (TrillianAPI.GetInstance().GetCurrentAstraAccount().isHistorySyncEnabled() && activity.currentHistory().startCursor >= 0))
						ActivityQueue.getInstance().postDelayed(1000L, loadRunnable);
				}
				catch(Throwable t1) {}
			}

			try {
				// Every scroll change makes the MessagesView child refresh its layout for the new
				// position.
				if(getChildCount() > 0 && getChildAt(0) instanceof MessagesView)
					((MessagesView)getChildAt(0)).refreshLayout();
			}
			catch(Throwable t1) {}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			handleEvent(event);
			return super.onTouchEvent(event);
		}
	}
	
	/**
	 * A live or restored message held back until it can be added to the window; its fields match
	 * the arguments later passed to MessageWindow.addMessage.
	 */
	private static class QueuedMessage {
		QueuedMessage(String network, String contact, byte[] data, long ts, long extra, int type, long time2, int count, boolean isForward) {
			this.ts = ts;
			this.extra = extra;
			this.network = network;
			this.contact = contact;
			this.data = data;
			this.type = type;
			this.time2 = time2;
			this.count = count;
			this.isForward = isForward;
		}
		
		long ts;
		long extra;
		String network;
		String contact;
		byte[] data;
		int type;
		long time2;
		int count;
		boolean isForward;
	}
	
	/**
	 * One history item, either parsed from a server batch or restored by parseHistoryData. time2
	 * receives the ea attribute (or the restored extra value), and count receives the ur
	 * attribute; reactions holds MessageReaction objects.
	 */
	private static class HistoryMessage {
		long ts;
		long time2;
		String type;
		String contact;
		byte[] data;
		int count;
		
		Vector reactions = new Vector();
		
		HistoryMessage(long ts, long time2, String type, String contact, byte[] data, int count) {
			this.ts = ts;
			this.time2 = time2;
			this.type = type;
			this.contact = contact;
			this.data = data;
			this.count = count;
		}
		
		/**
		 * Reaction parsed from an a element; the loaders add only those with disposition 1 to the
		 * displayed item.
		 */
		private static class MessageReaction {
			MessageReaction(String id, long time, long extra, int disposition, String text) {
				this.id = id;
				this.time = time;
				this.extra = extra;
				this.disposition = disposition;
				this.text = text;
			}
			
			String id;
			long time;
			long extra;
			int disposition;
			String text;
		}
	}
	
	/**
	 * History state for one network and contact pair. startCursor and endCursor are passed to the
	 * next server request, and -1 in either means the server has no more; entries holds parsed
	 * items, loadPosition is the index of the next entry to show, and remainingLoads is how many
	 * more items the current load may add.
	 */
	static class ContactHistory {
		private ContactHistory(){}
		
		String network;
		String contact;
		
		int startCursor = 0;
		int endCursor = 0;
		int loadPosition;
		int remainingLoads;
		
		/**
		 * Reference point for the time offset given to each added item, computed as msg.ts minus
		 * this value.
		 */
		long lastLoadTime;
		/**
		 * True while a server request is outstanding; it blocks new requests and is cleared by the
		 * reply handlers or on failure.
		 */
		boolean loadRequested;
		/**
		 * Set when a protocol 4+ request is deferred instead of sent.
		 * onWindowOpenedOnServerStatusChanged clears it and calls loadHistory when the window
		 * reports it is not opened on the server.
		 */
		boolean pendingFlag;
		/**
		 * Limits the markHistoryStart or markHistoryContinued call to one per history object; it
		 * is only ever set to true here, apart from parseHistoryData.
		 */
		boolean fetchedFlag;
		/**
		 * True from construction until the first flushQueuedMessages; while it is true,
		 * queueIncomingMessage holds messages back instead of adding them.
		 */
		boolean initialized;
		
		Vector entries;
		/**
		 * Timestamp of the first item of each received batch; a repeated one marks the whole batch
		 * as a duplicate.
		 */
		Vector seenIds;
		/**
		 * Running totals of batch sizes: each element is the previous total plus the newest
		 * batch's item count.
		 */
		Vector counts;
		
		/**
		 * Messages waiting to be shown before stored history, ordered by insertQueuedMessage's
		 * ascending timestamp comparator.
		 */
		Vector pendingMessages;
		/**
		 * Messages received while initialized, in arrival order, until flushQueuedMessages moves
		 * them into pendingMessages.
		 */
		Vector queuedMessages;
		
		{
			// The initializer runs for every construction, including the private constructor used
			// by getOrCreateHistory and parseHistoryData.
			lastLoadTime = System.currentTimeMillis();
			loadRequested = false;
			entries = new Vector();
			seenIds = new Vector();
			counts = new Vector();
			
			pendingMessages = new Vector();
			queuedMessages = new Vector();
			
			initialized = true;
			pendingFlag = false;
			fetchedFlag = false;
		}
		
		MessageWindow session;
		
		/**
		 * More exists if unshown entries remain or both cursors are still non-negative; for
		 * example, 10 entries with loadPosition 10 and cursors of -1 gives false.
		 */
		public boolean hasMore() {
			return entries.size() - loadPosition > 0 || (startCursor >= 0 && endCursor >= 0);
		}
		
		/**
		 * Returns cursors, counters and caches to their start, but keeps pendingMessages,
		 * queuedMessages and the three flags other than loadRequested.
		 */
		public void reset() {
			startCursor = 0;
			endCursor = 0;
			loadPosition = 0;
			remainingLoads = 0;
			lastLoadTime = System.currentTimeMillis();
			loadRequested = false;
			entries.clear();
			seenIds.clear();
			counts.clear();
		}
	}
	
	/**
	 * Every ContactHistory, shared by all activities and windows; lookups and removals synchronize
	 * on this Vector.
	 */
	private static Vector histories = new Vector();
	/**
	 * Registered at class load and re-registered by loadHistoryFor or onActivityCreated only if it
	 * is still null.
	 */
	private static SessionHistoryListener historyListener = null;
	
	/**
	 * MessagesView that records the platform's scaled touch slop at construction; its size
	 * handling only delegates.
	 */
	public static class TouchSlopMessagesView extends MessagesView {
		public TouchSlopMessagesView(Context context) {
			super(context);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}
		
		int touchSlop;
		@Override
		public void onSizeChanged(int w, int h) {
			super.onSizeChanged(w, h);
		}
	}
	
	/**
	 * Content height and scroll offset captured before items are prepended; onLayoutChanged adds
	 * the height gained to the offset.
	 */
	int savedScrollHeight = 0;
	int savedScrollOffset = 0;
	/**
	 * -1 means unset; a non-negative value replaces the computed scroll target once and is then
	 * reset.
	 */
	private int pendingScrollOffset = -1;
	/**
	 * True from adding history items until the next onLayoutChanged; while set, loadMoreHistory
	 * returns at once.
	 */
	boolean loadingHistory = false;
	
	/**
	 * Items per load, except that loadMoreHistory allows only one item when no entries are cached
	 * yet.
	 */
	private static final int HISTORY_COUNT = 30;
	/**
	 * One parser and one handler serve every history; handler.history is assigned just before each
	 * parse and cleared when the document ends.
	 */
	private static XmlParser historyParser = new XmlParser();
	private static HistoryXmlHandler historyParserHandler = new HistoryXmlHandler();
	
	/**
	 * Turns one XML history batch into HistoryMessage entries. Each i element becomes an entry
	 * inserted at the index where the batch began, and each a element adds a reaction to the entry
	 * this handler created most recently.
	 */
	private static final class HistoryXmlHandler extends XmlParser.Handler2 {
		private ContactHistory history;
		
		/**
		 * Adds the running total: for example, counts [30] and a new batch of 20 gives [30, 50]. A
		 * batch with no items, including one stopped as a duplicate, adds nothing.
		 */
		@Override
		public void onEndDocument() {
			if(count > 0) {
				if(!history.counts.isEmpty())
					count += ((Integer)history.counts.lastElement()).intValue();
				history.counts.add(Integer.valueOf(count));
			}
			history = null;
		}
		
		private int count;
		private int index;
		private boolean first, duplicate;
		
		/**
		 * index is fixed at the entry count before the batch, so every item of the batch is
		 * inserted at that same position.
		 */
		@Override
		public void onStartDocument() {
			first = true;
			duplicate = false;
			count = 0;
			index = history.entries.size();
		}
		
		@Override
		public void onStartTag(String tagName, Hashtable attributes) {
			// An a element before any i element has been handled is ignored because message is
			// still null.
			if(tagName.compareTo("a") == 0) {
				if(message != null) {
					long mt = 0;
					long at = 0;
					String r = StringUtils.orEmpty((String)attributes.get("f"));
					int t = 0;

					// A missing or unparseable numeric attribute leaves its default of 0.
					try {mt = Long.parseLong((String)attributes.get("mt"));}
					catch(Throwable t1) {}
					
					try {at = Long.parseLong((String)attributes.get("at"));}
					catch(Throwable t1) {}
					
					try {t = Integer.parseInt(StringUtils.orEmpty((String)attributes.get("t")));}
					catch(Throwable t1) {}
					
					String ad = StringUtils.unescapeXml(StringUtils.orEmpty((String)attributes.get("ad")));

					HistoryMessage.MessageReaction mr = new HistoryMessage.MessageReaction(r, mt, at, t, ad);
					message.reactions.add(mr);
				}
			}
			else if(tagName.compareTo("i") == 0) {
				long ts = 0;
				long extra = 0;
				try {ts = Long.parseLong((String)attributes.get("ts"));}
				catch(Throwable t) {}
				
				try {extra = Long.parseLong((String)attributes.get("ea"));}
				catch(Throwable t) {}
				
				String rt = StringUtils.orEmpty((String)attributes.get("r"));
				String type = StringUtils.orEmpty((String)attributes.get("ty"));
				String text = StringUtils.orEmpty((String)attributes.get("te"));
				int unreadCount = 0;

				try {unreadCount = Integer.parseInt(StringUtils.orEmpty((String)attributes.get("ur")));}
				catch(Throwable t) {}
				
				// A non-empty r attribute names the contact; otherwise the u attribute is used.
				String contact = rt.length() > 0 ? rt : StringUtils.orEmpty((String)attributes.get("u"));
				
				// the first item of a batch tells whether this batch was already received
				if(first) {
					first = false;
					
					// A repeated first timestamp sets duplicate and stops the parse before
					// anything is added; onHistorySet then resets the history.
					if(history.seenIds.contains(ts)) {
						duplicate = true;
						historyParser.stop();
						return;
					}
					
					history.seenIds.add(Long.valueOf(ts));
				}
				
				byte[] data = StringUtils.decodeBytes(text, "UTF-8");
				// Locks the history because the loaders read entries under the same lock.
				synchronized(history) {
					HistoryMessage newMessage = new HistoryMessage(ts, extra, type, contact, data, unreadCount);
					message = newMessage;
					count++;
					// Inserting at a fixed index reverses the batch: with 5 entries and items A,
					// B, C, A goes to index 5, then B pushes it to 6, then C pushes both, leaving
					// C, B, A.
					history.entries.add(index, message);
				}
			}
		}
		
		@Override
		public void onEndTag(String tagName) {
		}

		/* package */ HistoryMessage message;
		
		@Override
		public void onText(String text, int start, int length) {
		}
	}
	
	static {
		// Registers the shared listener once when the class loads.
		if(historyListener == null) {
			historyListener = new SessionHistoryListener();
			MessageWindows.getInstance().addListener(historyListener);
		}
	}
	
	/**
	 * Sorts into pendingMessages by ascending timestamp; the lock is reentrant, so callers that
	 * already hold the history lock can call it.
	 */
	private static void insertQueuedMessage(final ContactHistory history, final QueuedMessage m) {
		synchronized(history) {
			StringUtils.SortedList.insertSorted(history.pendingMessages, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					return Long.compare(((QueuedMessage)lhs).ts, ((QueuedMessage)rhs).ts);
				}
			}, m);
		}
	}
	
	/**
	 * While the history is still initialized, incoming messages wait in arrival order; after the
	 * first flush they are added straight to the window with no callback.
	 */
	public static void queueIncomingMessage(MessageWindow w, String network, String contact, byte[] data, long ts, long extra, int type, long time2, int count, boolean isForward) {
		final ContactHistory history = historyFor(w);
		synchronized(history) {
			if(history.initialized) {
				final QueuedMessage m = new QueuedMessage(network, contact, data, ts, extra, type, time2, count, isForward);
				history.queuedMessages.add(m);
			}
			else
				w.addMessage(network, contact, data, true, isForward, ts, extra, type, true, time2, count, null);
		}
	}
	
	/**
	 * Moves held messages into pendingMessages in timestamp order. Only on the first call, while
	 * initialized is true, does it start showing pending messages: through the current activity's
	 * loadMoreHistory if that activity shows this window, otherwise through loadHistory.
	 */
	public static void flushQueuedMessages(MessageWindow w) {
		final ContactHistory history = historyFor(w);
		synchronized(history) {
			if(history.queuedMessages.size() > 0) {
				for(Object queued : history.queuedMessages) {
					final QueuedMessage m = (QueuedMessage)queued;
					insertQueuedMessage(history, m);
				}
				history.queuedMessages.removeAllElements();
			}

			if(history.initialized) {
				history.initialized = false;
				if(hasPendingHistory(w)) {
					// The current activity is assumed to be a MessageWindowHistoryActivity; any
					// window other than w falls through to the static path.
					final MessageWindowHistoryActivity a = (MessageWindowHistoryActivity)MessageWindowsActivity.GetCurrentMessageWindowActivity();
					
					if(a != null && a.getMessageWindow() == w) {
						BackgroundExecutor.execute(new Runnable() { public void run() {
							try {
								a.loadMoreHistory();
							}
							catch(Throwable t) {
							}
						}});
						// The activity loads on a background thread, so the static path below is
						// skipped.
						return;
					}
					
					if(hasPendingHistory(w)) {
						// If the window shows more than its first item and the last pending
						// message is no newer than the list's first item, nothing is loaded and
						// only the pending-history mark is cleared.
						if(w.getMessageList().hasItemsBeyondFirst() && ((QueuedMessage)history.pendingMessages.lastElement()).ts <= w.getMessageList().getFirstItem().messageTime) {
							if(w.isHistoryPending())
								w.clearHistoryPending();
						}
						else
							loadHistory(w);
					}
				}
			}
		}
	}
	
	public static final void appendHistoryHeader(StringBuilder b) {
		StringUtils.appendHeader(b, 0);
	}
	
	/**
	 * Removes matching items from entries, pendingMessages and queuedMessages: an exact timestamp
	 * when timestamp is positive, otherwise every item whose timestamp StringUtils.matchesTime
	 * accepts for start and end. It creates the history if none exists yet.
	 */
	public static void removeHistoryEntries(String network, String contact, int start, int end, long timestamp) {
		final ContactHistory history = getOrCreateHistory(network, contact);
		synchronized(history) {
		
			// Going backwards keeps unvisited indexes stable during removal. loadPosition drops
			// for each removed entry before it, so it still points at the same next entry; for
			// example, position 5 becomes 4 when index 2 is removed.
			for(int i = history.entries.size(); --i >= 0;) {
				if(timestamp > 0) {
					if(timestamp == ((HistoryMessage)history.entries.elementAt(i)).ts) {
						history.entries.remove(i);
						if(i < history.loadPosition)
							history.loadPosition--;
					}
				}
				else if(StringUtils.matchesTime(((HistoryMessage)history.entries.elementAt(i)).ts, start, end)) {
					history.entries.remove(i);
					if(i < history.loadPosition)
						history.loadPosition--;
				}
			}
		
			for(int i = history.pendingMessages.size(); --i >= 0;) {
				if(timestamp > 0) {
					if(timestamp == ((QueuedMessage)history.pendingMessages.elementAt(i)).ts)
						history.pendingMessages.remove(i);
				}
				else if(StringUtils.matchesTime(((QueuedMessage)history.pendingMessages.elementAt(i)).ts, start, end))
					history.pendingMessages.remove(i);
			}
		
			for(int i = history.queuedMessages.size(); --i >= 0;) {
				if(timestamp > 0) {
					if(timestamp == ((QueuedMessage)history.queuedMessages.elementAt(i)).ts)
						history.queuedMessages.remove(i);
				}
				else if(StringUtils.matchesTime(((QueuedMessage)history.queuedMessages.elementAt(i)).ts, start, end))
					history.queuedMessages.remove(i);
			}
		}
	}
	
	/**
	 * Linear search by contact and network with StringUtils.sameText; creates and registers a
	 * history when none matches, so repeated calls for the same pair get the same object.
	 */
	private static ContactHistory getOrCreateHistory(String network, String contact) {
		synchronized(histories) {
			final int n = histories.size();
			for(int i = 0; i < n; i++) {
				final ContactHistory history = (ContactHistory)histories.elementAt(i);
				if(StringUtils.sameText(contact, history.contact) && StringUtils.sameText(network, history.network))
					return history;
			}
			
			final ContactHistory history = new ContactHistory();
			history.network = network;
			history.contact = contact;
			histories.add(history);
			
			return history;
		}
	}
	
	/**
	 * Same lookup as getOrCreateHistory without creating anything; returns null when no history
	 * matches.
	 */
	private static ContactHistory findHistory(String network, String contact) {
		synchronized(histories) {
			final int n = histories.size();
			for(int i = 0; i < n; i++) {
				final ContactHistory history = (ContactHistory)histories.elementAt(i);
				if(StringUtils.sameText(contact, history.contact) && StringUtils.sameText(network, history.network))
					return history;
			}
			
			return null;
		}
	}
	/* package */ void scheduleHistoryLoad() {
		// Runs loadMoreHistory on a background thread unless a server request is already
		// outstanding; loadMoreHistory makes its own further checks.
		BackgroundExecutor.execute(new Runnable() { public void run() {
			if(!currentHistory().loadRequested)
				loadMoreHistory();
		}});
	}

	/**
	 * Moves cached history into this activity's window. It shows pending messages newest first,
	 * then entries from loadPosition on, up to remainingLoads items. It then requests the next
	 * server batch when history is not exhausted and either nothing was added or the content does
	 * not fill the viewport.
	 */
	private void loadMoreHistory() {
		if(loadingHistory || paused)
			return;
		
		// A pending-history mark with nothing pending is only cleared; no load follows.
		if(!hasPendingHistory(this.messageWindow) && this.messageWindow.isHistoryPending()) {
			this.messageWindow.clearHistoryPending();
			return;
		}

		final ContactHistory history = currentHistory();
		synchronized(history) {
			// Both cursors are exhausted and every entry and pending message is shown, so the
			// loading indicator is hidden.
			if((history.startCursor < 0 || history.endCursor < 0) && history.loadPosition >= history.entries.size() && history.pendingMessages.isEmpty()) {
				setScrollState(0);

				this.messageList.setFirstItemState(0);
			}
			else {
				// A new budget is set only after the previous one is spent: 1 item while no
				// entries are cached, otherwise HISTORY_COUNT.
				if(history.remainingLoads <= 0) {
					if(history.entries.isEmpty())
						history.remainingLoads = 1;
					else
						history.remainingLoads = HISTORY_COUNT;
				}

				// Height and offset are saved and the layout locked before the list changes, so
				// onLayoutChanged can measure the added height.
				savedScrollHeight = messagesView.getHeight();
				savedScrollOffset = scrollView.getScrollY();
				this.messagesView.lockLayout();

				// When the list had no items beyond its first, the window is reported as having
				// loaded history once items are added.
				boolean hadMoreItems = this.messageList.hasItemsBeyondFirst();

				if(history.pendingMessages.size() > 0) {
					setScrollState(1);

					savedScrollHeight = messagesView.getHeight();
					savedScrollOffset = scrollView.getScrollY();
					this.messagesView.lockLayout();
					
					// Detects a list stored newest first, so that either way the newest message is
					// taken next: [10, 20, 30] is taken from the end and [30, 20, 10] from the
					// front, both giving 30, 20, 10.
					boolean reverseOrdering = history.pendingMessages.size() >= 2 && ((QueuedMessage)history.pendingMessages.firstElement()).ts > ((QueuedMessage)history.pendingMessages.lastElement()).ts;
					Calendar.getInstance();
					// remainingLoads is decremented by each LoadMoreCallback rather than by this
					// loop.
					while(!history.pendingMessages.isEmpty() && history.remainingLoads > 0) {
						QueuedMessage msg = (QueuedMessage)(reverseOrdering ? history.pendingMessages.firstElement() : history.pendingMessages.lastElement());
						if(reverseOrdering)
							history.pendingMessages.removeElementAt(0);
						else
							history.pendingMessages.removeElementAt(history.pendingMessages.size() - 1);
						
						messageWindow.addMessage(msg.network, msg.contact, msg.data, true, msg.isForward, msg.ts, msg.extra, msg.type, true, msg.time2, msg.count, new LoadMoreCallback(this, history, hadMoreItems));
					}
					messageWindow.setReadMarker(messageWindow.getReadMarker());
					// Makes the next onLayoutChanged restore the scroll position and blocks
					// another loadMoreHistory until then.
					loadingHistory = true;
				}
				
				boolean loadedSomething = false;
				try {
					int count = history.entries.size();
					// loadPosition advances with i for every entry visited, including skipped or
					// failing ones, and also after the entry that spends the last load, so no
					// entry is shown twice.
					for(int i = history.loadPosition; i < count && history.remainingLoads > 0; i++, history.loadPosition++) {
						try {
							HistoryMessage msg = (HistoryMessage)history.entries.elementAt(i);
							
							String title;
							int type;
							String ready = ConnectionManager.getInstance().getCurrentIdentityDisplayName();
							// The entry's type string picks the list item type and the title: your
							// own display name for outgoing, timestamp and unrecognized types, the
							// resolved contact's display text for private incoming messages, and
							// the nickname for group incoming messages.
							if(StringUtils.sameText("timestamp_generated_message", msg.type)) {
								type = 150;
								title = ready;
							}
							else if(StringUtils.sameText("incoming_privateMessage", msg.type) || StringUtils.sameText("message_incoming", msg.type)) {
								type = 2;
								title = resolveContact(messageWindow).getDisplayText();
							}
							else if(StringUtils.sameText("outgoing_privateMessage", msg.type) || StringUtils.sameText("message_outgoing", msg.type)) {
								type = 3;
								title = ready;
							}
							else if(StringUtils.sameText("incoming_groupMessage", msg.type) || StringUtils.sameText("incoming_groupMessageHistory", msg.type) || StringUtils.sameText("groupmessage_incoming", msg.type)) {
								type = 6;
								title = messageWindow.getNickname(msg.contact);
							}
							else if(StringUtils.sameText("outgoing_groupMessage", msg.type) || StringUtils.sameText("outgoing_groupMessageHistory", msg.type) || StringUtils.sameText("groupmessage_outgoing", msg.type)) {
								type = 7;
								title = ready;
							}
							else {
								type = -1;
								title = ready;
							}
							// Unrecognized types (-1) are skipped, and timestamp entries are added
							// only when the list already has items beyond its first.
							if(type >= 0 && (type != 150 || this.messageList.hasItemsBeyondFirst())) {
								final MessageStore ms = this.messageList;
								int identifier;
								
								if(StringUtils.sameText("timestamp_generated_message", msg.type))
									identifier = ms.addDateMarker(true, msg.ts, msg.ts - history.lastLoadTime, true);
								else
									identifier = ms.addMessageWithFlags(msg.data, msg.data.length, type, true, 0, title, msg.contact, msg.contact, msg.ts, msg.time2, msg.ts - history.lastLoadTime, 0L, msg.count, false, true, true);
								
								loadedSomething = loadedSomething || identifier >= 0;
								// Only items the list accepted (non-negative id) spend the budget,
								// are registered as history items and get their reactions.
								if(identifier >= 0) {
									history.remainingLoads--;
									
									this.messageWindow.addHistoryItem(identifier);
									
									this.messageWindow.updateHistoryState();

									ChatMessageItem item = messageWindow.getMessageList().findItemById(identifier);
									if(item != null) {
										// Only reactions with disposition 1 are applied, and then
										// the message is refreshed by its time.
										for(HistoryMessage.MessageReaction r : (Vector<HistoryMessage.MessageReaction>)msg.reactions) {
											if(r.disposition == 1)
												item.addReaction(r.text, r.id, r.extra);
										}
										MessageWindow.refreshMessage(messageWindow, item.messageTime);
									}
								}
							}
						}
						catch(Throwable t) {
							LogFile.GetInstance().Write("MessageWindowHistoryActivity.GetMoreHistory() Exception: " + t.toString());
						}
					}
					
					// Height and offset are taken again just before unlocking. With loadingHistory
					// set, the next onLayoutChanged scrolls by the height change so the visible
					// content stays put.
					if(loadedSomething) {
						this.messageWindow.getMessageList().refreshAllItems();
						
						this.messageWindow.setReadMarker(this.messageWindow.getReadMarker());

						savedScrollHeight = messagesView.getHeight();
						savedScrollOffset = scrollView.getScrollY();

						loadingHistory = true;

						this.messagesView.unlockLayout();
						this.messageList.refreshViewAsync();

						if(!hadMoreItems)
							MessageWindows.getInstance().onHistoryLoaded(this.messageWindow);
					}
					else
						this.messagesView.unlockLayout();
				}
				catch(Throwable t) {
				}
				// Unlocks the layout even when the block above threw.
				this.messagesView.unlockLayout();

				// Exhausted cursors with every entry shown set first item state 0; unlike the
				// check at the start, pending messages are not considered here.
				if((history.startCursor < 0 || history.endCursor < 0) && history.loadPosition >= history.entries.size()) {
					setScrollState(0);
					this.messageList.setFirstItemState(0);
				}
				else {
					// if the display isn't full, try to load more history
					if(!history.loadRequested && history.startCursor >= 0 && history.endCursor >= 0 && history.remainingLoads > 0 && (!loadedSomething || this.messagesView.getMeasuredHeight() <= this.messageWindow.getMessageList().getViewportHeight())) {
						// First item state 1 is set while the request is outstanding.
						setScrollState(1);

						// Set before the background task starts, so a second call cannot queue
						// another request meanwhile.
						history.loadRequested = true;

						final ContactList.Contact contact = resolveContact(this.messageWindow);
						BackgroundExecutor.execute(new Runnable() { public void run() {
							if(messageWindow.isOpenedOnServer() && !history.fetchedFlag) {
								history.fetchedFlag = true;

								// Both cursors at 0 means no batch has been stored since creation
								// or reset, so the start of history is marked; otherwise a
								// continuation is marked.
								if(history.startCursor == 0 && history.endCursor == 0)
									messageWindow.markHistoryStart(true);
								else
									messageWindow.markHistoryContinued();
							}

							// From protocol 4 on, a window not yet usable on the server defers the
							// request: pendingFlag makes onWindowOpenedOnServerStatusChanged load
							// once the window opens there. Otherwise MessageGet asks by
							// window id. Older protocols use HistoryGet by contact.
							if(TrillianAPI.GetInstance().GetServerProtocolVersion() >= 4) {
								// Clearing loadRequested on the deferred branch lets a later load
								// request again.
								if(messageWindow.isOpenedOnServer()) {
									history.pendingFlag = true;
									history.loadRequested = false;
								}
								else
									TrillianAPI.GetInstance().MessageGet(messageWindow.getWindowId(), history.startCursor, history.endCursor);
							}
							else
								TrillianAPI.GetInstance().HistoryGet(contact.getService(), contact.getName(), history.startCursor, history.endCursor);
						}});
					}
				}
			}
		}
	}
	
	/**
	 * Static load of one HISTORY_COUNT batch into a window, used when no matching activity is
	 * showing or after a window update.
	 */
	public static void loadHistory(MessageWindow w) {
		loadHistoryFor(w, HISTORY_COUNT);
	}
	
	/**
	 * Static counterpart of loadMoreHistory that needs no activity, does not lock the layout and
	 * keeps no scroll bookkeeping. It does nothing until the session is ready. If messages are
	 * pending, it shows those and returns; otherwise it adds cached entries and requests more.
	 * size applies only when the previous budget is spent.
	 */
	public static void loadHistoryFor(final MessageWindow w, int size) {
		if(!TrillianAPI.GetInstance().IsSessionReady())
			return;
		if(historyListener == null) {
			historyListener = new SessionHistoryListener();
			MessageWindows.getInstance().addListener(historyListener);
		}

		if(!hasPendingHistory(w) && w.isHistoryPending()) {
			w.clearHistoryPending();
			return;
		}

		final ContactHistory history = historyFor(w);
		synchronized(history) {
			if(history.remainingLoads <= 0)
				history.remainingLoads = size;
			
			boolean hadMoreItems = w.getMessageList().hasItemsBeyondFirst();
			
			if(history.pendingMessages.size() > 0) {
				boolean reverseOrdering = history.pendingMessages.size() >= 2 && ((QueuedMessage)history.pendingMessages.firstElement()).ts > ((QueuedMessage)history.pendingMessages.lastElement()).ts;
				Calendar.getInstance();
				// Each accepted message decrements remainingLoads in its callback and refreshes
				// the list and window on a background thread.
				while(!history.pendingMessages.isEmpty() && history.remainingLoads > 0) {
					QueuedMessage msg = (QueuedMessage)(reverseOrdering ? history.pendingMessages.firstElement() : history.pendingMessages.lastElement());
					if(reverseOrdering)
						history.pendingMessages.removeElementAt(0);
					else
						history.pendingMessages.removeElementAt(history.pendingMessages.size() - 1);
					
					w.addMessage(msg.network, msg.contact, msg.data, true, msg.isForward, msg.ts, msg.extra, msg.type, true, msg.time2, msg.count, new MessageWindow.IdCallback() { @Override public void onResult(int messageId) {
						if(messageId >= 0) {
							history.remainingLoads--;
							BackgroundExecutor.execute(new Runnable() { public void run() {
								w.getMessageList().refreshAllItems();
								w.refresh();
							}});
						}
					}});
				}

				w.setReadMarker(w.getReadMarker());
				// While pending messages exist, stored entries and server requests wait for a
				// later call.
				return;
			}
			
			// Cursors exhausted and every entry shown: only the first item state is reset.
			if((history.startCursor < 0 || history.endCursor < 0) && history.loadPosition >= history.entries.size()) {
				w.getMessageList().setFirstItemState(0);
			}
			else {
				boolean loadedSomething = false;
				int count = history.entries.size();
				for(int i = history.loadPosition; i < count && history.remainingLoads > 0; i++, history.loadPosition++) {
					try {
						HistoryMessage msg = (HistoryMessage)history.entries.elementAt(i);
						
						String title;
						int type;
						String ready = ConnectionManager.getInstance().getCurrentIdentityDisplayName();
						if(StringUtils.sameText("timestamp_generated_message", msg.type)) {
							type = 150;
							title = ready;
						}
						else if(StringUtils.sameText("incoming_privateMessage", msg.type) || StringUtils.sameText("message_incoming", msg.type)) {
							type = 2;
							title = resolveContact(w).getDisplayText();
						}
						else if(StringUtils.sameText("outgoing_privateMessage", msg.type) || StringUtils.sameText("message_outgoing", msg.type)) {
							type = 3;
							title = ready;
						}
						else if(StringUtils.sameText("incoming_groupMessage", msg.type) || StringUtils.sameText("incoming_groupMessageHistory", msg.type) || StringUtils.sameText("groupmessage_incoming", msg.type)) {
							type = 6;
							title = w.getNickname(msg.contact);
						}
						else if(StringUtils.sameText("outgoing_groupMessage", msg.type) || StringUtils.sameText("outgoing_groupMessageHistory", msg.type) || StringUtils.sameText("groupmessage_outgoing", msg.type)) {
							type = 7;
							title = ready;
						}
						else {
							type = -1;
							title = ready;
						}
						if(type >= 0 && (type != 150 || w.getMessageList().hasItemsBeyondFirst())) {
							int identifier;
							if(StringUtils.sameText("timestamp_generated_message", msg.type))
								identifier = w.getMessageList().addDateMarker(true, msg.ts, msg.ts - history.lastLoadTime, true);
							else
								identifier = w.getMessageList().addMessageWithFlags(msg.data, msg.data.length, type, true, 0, title, msg.contact, msg.contact, msg.ts, msg.time2, msg.ts - history.lastLoadTime, 0L, msg.count, false, true, true);
							
							loadedSomething = loadedSomething || identifier >= 0;
							if(identifier >= 0) {
								history.remainingLoads--;
								
								w.addHistoryItem(identifier);

								w.updateHistoryState();

								ChatMessageItem item = w.getMessageList().findItemById(identifier);
								if(item != null) {
									for(Object r : msg.reactions) {
										if(((HistoryMessage.MessageReaction)r).disposition == 1)
											item.addReaction(((HistoryMessage.MessageReaction)r).text, ((HistoryMessage.MessageReaction)r).id, ((HistoryMessage.MessageReaction)r).extra);
									}
									MessageWindow.refreshMessage(w, item.messageTime);
								}
							}
						}
					}
					catch(Throwable t) {
						LogFile.GetInstance().Write("MessageWindowHistoryActivity.GetMoreHistory().static Exception: " + t.toString());
					}
				}
				
				// The list is refreshed here with no layout unlock or scroll restore, since no
				// activity is involved.
				if(loadedSomething) {
					w.setReadMarker(w.getReadMarker());
					w.getMessageList().refreshViewAsync();

					if(!hadMoreItems)
						MessageWindows.getInstance().onHistoryLoaded(w);
				}

				// request the next batch from the server
				if(!history.loadRequested && history.startCursor >= 0 && history.endCursor >= 0 && history.remainingLoads > 0) {
					// Unlike the activity path, there is no viewport check: any remaining budget
					// with live cursors triggers a request.
					history.loadRequested = true;

					final ContactList.Contact contact = resolveContact(w);
					BackgroundExecutor.execute(new Runnable() { public void run() {
						if(w.isOpenedOnServer() && !history.fetchedFlag) {
							history.fetchedFlag = true;

							if(history.startCursor == 0 && history.endCursor == 0)
								w.markHistoryStart(true);
							else
								w.markHistoryContinued();
						}

						if(TrillianAPI.GetInstance().GetServerProtocolVersion() >= 4) {
							if(w.isOpenedOnServer()) {
								history.pendingFlag = true;
								history.loadRequested = false;
							}
							else
								TrillianAPI.GetInstance().MessageGet(w.getWindowId(), history.startCursor, history.endCursor);
						}
						else
							TrillianAPI.GetInstance().HistoryGet(contact.getService(), contact.getName(), history.startCursor, history.endCursor);
					}});
				}
			}
		}
	}
	
	// for a meta contact, prefer an online sub-contact with an active connection
	private static ContactList.Contact resolveContact(MessageWindow w) {
		// Falls back to the window's own contact when no child qualifies; the returned contact's
		// service and name are the key for the history.
		ContactList.Contact contact = w.getContact();
		if(contact.isMultiChat()) {
			final int n = contact.getChildren().size();
			for(int i = 0; i < n; i++) {
				final ContactList.Contact subContact = (ContactList.Contact)contact.getChildren().elementAt(i);
				if(subContact.isAvailable() && ConnectionManager.getInstance().getFirstConnection(subContact.getService()) != null)
					return subContact;
			}
		}
		
		return contact;
	}
	
	/**
	 * Creates the history on first access, so the result is never null.
	 */
	private ContactHistory currentHistory() {
		return getOrCreateHistory(resolveContact(messageWindow).getService(), resolveContact(messageWindow).getName());
	}
	
	private static ContactHistory historyFor(MessageWindow w) {
		return getOrCreateHistory(resolveContact(w).getService(), resolveContact(w).getName());
	}
	
	/**
	 * Creates the history as a side effect if none exists for the window's contact.
	 */
	public static boolean hasPendingHistory(MessageWindow w) {
		return !historyFor(w).pendingMessages.isEmpty();
	}
	
	/**
	 * Receives window and server events for all windows. It drops histories when windows close or
	 * change server state, parses server replies into the cache, and then triggers display through
	 * the showing activity or the static loadHistory.
	 */
	private static class SessionHistoryListener implements MessageWindows.MessageWindowListener {
		/**
		 * Drops the cached history and releases the window id on a background thread.
		 */
		@Override
		public void onWindowRemove(MessageWindow window) {
			synchronized(histories) {
				final ContactHistory history = findHistory(resolveContact(window).getService(), resolveContact(window).getName());
				if(history != null)
					histories.remove(history);
			}

			final int wid = window.getWindowId();
			BackgroundExecutor.execute(new Runnable() { public void run() {
				TrillianAPI.GetInstance().GetNetworkCommunicator().releaseWindow(wid);
			}});
		}
		
		/**
		 * Reply to MessageGet, keyed by window id. Data is parsed only while a request is
		 * outstanding, and the duplicate result is not consulted. Cursors of 0 and 0 from the
		 * server mean history is exhausted and are stored as -1, which hasMore and the loaders
		 * treat as done.
		 */
		@Override
		public void onMessageSet(final int wid, int err, int status, final int startCursor, final int endCursor, String data) {
			ContactHistory history = null;
			final String contact, network;
			try {
				synchronized(histories) {
					final MessageWindow w = MessageWindows.getInstance().findWindow(wid, 0);
					if(w == null)
						return;
					network = resolveContact(w).getService();
					contact = resolveContact(w).getName();
					history = findHistory(network, contact);
					if(history == null)
						return;

					// The shared handler is pointed at this history under the histories lock, just
					// before parsing.
					historyParserHandler.history = history;
				}
				
				if(history.loadRequested) {
					history.loadRequested = false;
					
					historyParser.parse(data, historyParserHandler);
					history.startCursor = startCursor;
					history.endCursor = endCursor;
					
					if(startCursor == 0 && endCursor == 0) {
						history.endCursor = -1;
						history.startCursor = -1;
					}
					
					// Display runs through ActivityQueue and then a background thread. If the
					// current activity shows this contact, it loads; if there is no current
					// activity, every window whose own contact matches gets loadHistory; if an
					// activity shows another contact, nothing loads.
					ActivityQueue.getInstance().post(new Runnable() { public void run() {
						try {
							MessageWindowHistoryActivity a = (MessageWindowHistoryActivity)MessageWindowsActivity.GetCurrentMessageWindowActivity();
							if(a != null) {
								final MessageWindow w = a.getMessageWindow();
								if(StringUtils.sameText(resolveContact(w).getName(), contact) && StringUtils.sameText(resolveContact(w).getService(), network)) {
									BackgroundExecutor.execute(new Runnable() { public void run() {
										a.loadMoreHistory();
									}});
									return;
								}
							}
							else {
								BackgroundExecutor.execute(new Runnable() { public void run() {
									final int n = MessageWindows.getInstance().getWindowCount();
									for(int i = 0; i < n; i++) {
										MessageWindow w = MessageWindows.getInstance().getWindowAt(i);
										if(StringUtils.sameText(contact, w.getContact().getName()) && StringUtils.sameText(network, w.getContact().getService()))
											loadHistory(w);
									}
								}});
							}
						}
						catch(Throwable t) {
						}
					}});
				}
			}
			catch(Throwable t) {
				// Any failure clears loadRequested so a later load can request again; a null
				// history is caught by the inner handler.
				try {
					history.loadRequested = false;
				}
				catch(Throwable t1) {
				}
			}
		}

		/**
		 * Reply to HistoryGet, keyed by network and contact. A duplicate batch resets the history
		 * so loading restarts from cursors 0; otherwise cursors are stored as in onMessageSet.
		 * loadRequested is cleared in both cases, whether or not a request was outstanding.
		 */
		@Override
		public void onHistorySet(String network, final String contact, int startCursor, int endCursor, String data) {
			ContactHistory history = null;
			try {
				synchronized(histories) {
					history = findHistory(network, contact);
					if(history == null)
						return;

					historyParserHandler.history = history;
				}
				
				final String _network = network;
				
				historyParser.parse(data, historyParserHandler);
				if(historyParserHandler.duplicate) {
					synchronized(history) {
						history.reset();
					}
				}
				if(!historyParserHandler.duplicate) {
					history.startCursor = startCursor;
					history.endCursor = endCursor;
					
					if(startCursor == 0 && endCursor == 0) {
						history.endCursor = -1;
						history.startCursor = -1;
					}
				}
				
				history.loadRequested = false;

				ActivityQueue.getInstance().post(new Runnable() { public void run() {
					try {
						MessageWindowHistoryActivity a = (MessageWindowHistoryActivity)MessageWindowsActivity.GetCurrentMessageWindowActivity();
						if(a != null) {
							final MessageWindow w = a.getMessageWindow();
							if(StringUtils.sameText(resolveContact(w).getName(), contact) && StringUtils.sameText(resolveContact(w).getService(), _network)) {
								BackgroundExecutor.execute(new Runnable() { public void run() {
									a.loadMoreHistory();
								}});
								return;
							}
						}
						else {
							BackgroundExecutor.execute(new Runnable() { public void run() {
								final int n = MessageWindows.getInstance().getWindowCount();
								for(int i = 0; i < n; i++) {
									MessageWindow w = MessageWindows.getInstance().getWindowAt(i);
									if(StringUtils.sameText(contact, w.getContact().getName()) && StringUtils.sameText(_network, w.getContact().getService()))
										loadHistory(w);
								}
							}});
						}
					}
					catch(Throwable t) {
					}
				}});
			}
			catch(Throwable t) {
				if(history != null)
					history.loadRequested = false;
			}
		}

		@Override
		public void onWindowCreate(MessageWindow window) {
		}
		@Override
		public void onLastActivity(MessageWindow window) {
		}
		@Override
		public void onWindowSetCapabilities(MessageWindow window, int capabilities) {
		}
		@Override
		public void onWindowSetContactTyping(MessageWindow window, boolean typing) {
		}
		@Override
		public void onWindowSend(MessageWindow window) {
		}
		@Override
		public void onWindowSetDisabledState(MessageWindow window, boolean disabled, String reason) {
		}
		@Override
		public void onWindowMessageSent(MessageWindow window) {
		}
		/**
		 * Loads history for an updated window only when it has no pending-history mark and shows
		 * nothing beyond its first item.
		 */
		@Override
		public void onWindowUpdateContact(final MessageWindow window) {
			BackgroundExecutor.execute(new Runnable() { public void run() {
				if(!window.isHistoryPending() && !window.getMessageList().hasItemsBeyondFirst())
					loadHistory(window);
			}});
		}
		@Override
		public void onWindowSetAddRequestState(MessageWindow window, boolean disabled) {
		}
		@Override
		public void onWindowOpenedOnServerStatusChanged(MessageWindow window) {
			// When the window opens on the server, a deferred load runs. When it goes offline,
			// the history is dropped so it is rebuilt.
			if(!window.isOpenedOnServer()) {
				// Only an existing history with a deferred request is loaded, and the flag is
				// cleared first so the load happens once.
				ContactHistory history = findHistory(resolveContact(window).getService(), resolveContact(window).getName());
				if(history != null && history.pendingFlag) {
					history.pendingFlag = false;

					loadHistory(window);
				}
				return;
			}

			// Opening on the server discards the cached history, so the next access creates an
			// empty one with cursors 0.
			synchronized(histories) {
				final ContactHistory history = findHistory(resolveContact(window).getService(), resolveContact(window).getName());
				if(history != null)
					histories.remove(history);
			}
		}
		@Override
		public void onWindowUniformOpenedStateChanged(MessageWindow window,
				boolean open) {
			// A window closed uniformly is handled like a removed window.
			if(!open)
				onWindowRemove(window);
		}
		@Override
		public void onWindowRecieve(MessageWindow window, boolean isFirst) {
		}
		@Override
		public void onWindowRecieveBuzz(final MessageWindow window, final boolean isFirst) {
		}
		@Override
		public void onWindowIsPinnedStateChange(MessageWindow window) {
		}

		@Override
		public void onWindowSendProcessedByServer(MessageWindow window) {
		}

		@Override
		public void onUnreadMessageChanged(int active, byte[] senderName,
				ChatMessageItem chatMessageItem, MessageWindow window,
				String contactName, boolean isMention, boolean isReplyTo,
				boolean isReaction, boolean isPresence, boolean isTyping) {
		}

		@Override
		public void onServiceListUpdated() {
		}

		@Override
		public void onAckedTimestampUpdate(MessageWindow window) {
		}

		@Override
		public void onNicklistBatchCompleted(MessageWindow window) {
		}
	}
	
	/**
	 * Runs on the view's thread through post: state 0 sets first item state 0, states 1 and 2 set
	 * it to 1, and any other value does nothing.
	 */
	private void setScrollState(final int state) {
		MessageWindowHistoryActivity.this.messagesView.post(new Runnable() { public void run() {
			if(state == 0)
				MessageWindowHistoryActivity.this.messageWindow.getMessageList().setFirstItemState(0);
			else if(state == 1 || state == 2)
				MessageWindowHistoryActivity.this.messageWindow.getMessageList().setFirstItemState(1);
		}});
	}
	
	/**
	 * Makes sure a history exists and has a session window. Without an activity window it builds
	 * one for the contact, using an offline placeholder if the contact list has no match.
	 * loadPosition rewinds to 0 when the list shows only its first item, so cached entries are
	 * shown again.
	 */
	private final void initHistory(String network, String contact) {
		final ContactHistory history = getOrCreateHistory(network, contact);
		history.session = getMessageWindow();
		if(history.session == null) {
			com.belravo.trillian.android.ContactList.Contact contactObj = ContactList.getInstance().findContact(contact, network, true);
			if(contactObj == null)
				contactObj = new com.belravo.trillian.android.ContactList.Contact(network, contact, null, contact, null, null, "Offline", null);
			history.session = new MessageWindow(contactObj, null, -1);
		}

		if(!messageList.hasItemsBeyondFirst())
			history.loadPosition = 0;
	}

	/**
	 * Rebuilds histories from a serialized string and returns the read position after the last
	 * field. Per history, it reads the name fields, cursors, counters and flag, then entries, seen
	 * ids, counts, pending messages and queued messages, each prefixed by its count, then three
	 * flags. Each history is appended without checking for an existing one with the same key.
	 */
	public static final int parseHistoryData(String data, int linenum, final int protocolVersion) {
		int i = 0 ;
		int entryCount = i;
		// is[0] is the read position, starting at linenum and advanced by every StringUtils read
		// call.
		final int[] is = new int[] {linenum};

		entryCount = StringUtils.readInt(data, is);

		for(i = 0; i < entryCount; i++) {
			ContactHistory history = new ContactHistory();
			histories.add(history);

			history.network = StringUtils.readString(data, is);
			history.contact = StringUtils.readString(data, is);

			history.startCursor = StringUtils.readInt(data, is);
			history.endCursor = StringUtils.readInt(data, is);
			history.loadPosition = StringUtils.readInt(data, is);
			history.remainingLoads = StringUtils.readInt(data, is);
			history.lastLoadTime = StringUtils.readLong(data, is);
			history.loadRequested = StringUtils.readBoolean(data, is);
			
			int msgCount = StringUtils.readInt(data, is);
			for(int i1 = 0; i1 < msgCount; i1++) {
				final long ts = StringUtils.readLong(data, is);
				long extra = 0;
				// The extra field and reactions exist only from version 15; isForward exists only
				// from version 13.
				if(protocolVersion >= 15)
					extra = StringUtils.readLong(data, is);
				final String type = StringUtils.readString(data, is);
				final String contact = StringUtils.readString(data, is);
				final String text = StringUtils.readString(data, is);
				// Empty or missing text leaves the message data null.
				final byte[] msg = text != null && text.length() > 0 ? StringUtils.decodeBytes(text, "ISO-8859-1") : null;
				final int count = StringUtils.readInt(data, is);
				
				HistoryMessage histMsg = new HistoryMessage(ts, extra, type, contact, msg, count);
				history.entries.add(histMsg);

				if(protocolVersion >= 15) {
					int rc = StringUtils.readInt(data, is);
					for(int i2 = 0; i2 < rc; i2++) {
						String id = StringUtils.readString(data, is);
						long time = StringUtils.readLong(data, is);
						long extra1 = StringUtils.readLong(data, is);
						int disposition = StringUtils.readInt(data, is);
						String text1 = StringUtils.readString(data, is);

						HistoryMessage.MessageReaction reaction = new HistoryMessage.MessageReaction(id, time, extra1, disposition, text1); 
						histMsg.reactions.add(reaction);
					}
				}
			}

			// Restored first-item timestamps, used for duplicate detection on later batches.
			msgCount = StringUtils.readInt(data, is);
			for(int i1 = 0; i1 < msgCount; i1++) {
				final long ts = StringUtils.readLong(data, is);
				history.seenIds.add(Long.valueOf(ts));
			}

			msgCount = StringUtils.readInt(data, is);
			for(int i1 = 0; i1 < msgCount; i1++) {
				final int count = StringUtils.readInt(data, is);
				history.counts.add(Integer.valueOf(count));
			}

			msgCount = StringUtils.readInt(data, is);
			for(int i1 = 0; i1 < msgCount; i1++) {
				final String network = StringUtils.readString(data, is);
				final String contact = StringUtils.readString(data, is);
				final String text = StringUtils.readString(data, is);
				final byte[] msg = text != null && text.length() > 0 ? StringUtils.decodeBytes(text, "ISO-8859-1") : null;
				final long ts = StringUtils.readLong(data, is);
				long extra = 0;
				if(protocolVersion >= 15)
					extra = StringUtils.readLong(data, is);
				final int type = StringUtils.readInt(data, is);
				final long time2 = StringUtils.readLong(data, is);
				final int count = StringUtils.readInt(data, is);
				boolean isForward = false;
				if(protocolVersion >= 13)
					isForward = StringUtils.readBoolean(data, is);
				
				QueuedMessage queuedMsg = new QueuedMessage(network, contact, msg, ts, extra, type, time2, count, isForward);
				history.pendingMessages.add(queuedMsg);
			}

			msgCount = StringUtils.readInt(data, is);
			for(int i1 = 0; i1 < msgCount; i1++) {
				final String network = StringUtils.readString(data, is);
				final String contact = StringUtils.readString(data, is);
				final String text = StringUtils.readString(data, is);
				final byte[] msg = text != null && text.length() > 0 ? StringUtils.decodeBytes(text, "ISO-8859-1") : null;
				final long ts = StringUtils.readLong(data, is);
				long extra = 0;
				if(protocolVersion >= 15)
					extra = StringUtils.readLong(data, is);
				final int type = StringUtils.readInt(data, is);
				final long time2 = StringUtils.readLong(data, is);
				final int count = StringUtils.readInt(data, is);
				boolean isForward = false;
				if(protocolVersion >= 13)
					isForward = StringUtils.readBoolean(data, is);

				QueuedMessage queuedMsg = new QueuedMessage(network, contact, msg, ts, extra, type, time2, count, isForward);
				history.queuedMessages.add(queuedMsg);
			}

			// The three trailing flags restore initialized, pendingFlag and fetchedFlag, in that
			// order.
			history.initialized = StringUtils.readBoolean(data, is);
			history.pendingFlag = StringUtils.readBoolean(data, is);
			history.fetchedFlag = StringUtils.readBoolean(data, is);
		}
		return is[0];
	}
	
	/**
	 * Drops every cached history; the next access for any contact creates a fresh one.
	 */
	public static final void clearHistories() {
		synchronized(histories) {
			histories.clear();
		}
	}
	
	/**
	 * Returns false when the contact has no server history and account history is disabled or
	 * unavailable. Otherwise it returns true only while no cursors are stored, a request is
	 * outstanding and the list shows only its first item; it creates the history if needed.
	 */
	public static boolean isHistoryComplete(MessageWindow w) {
		if(!w.getContact().hasServerHistory() && (!TrillianAPI.GetInstance().GetCurrentAstraAccount().isHistoryEnabled() || !TrillianAPI.GetInstance().GetCurrentAstraAccount().isHistoryAvailable()))
			return false;

		ContactHistory history = historyFor(w);
		return history.startCursor == 0 && history.endCursor == 0 && history.loadRequested && !w.getMessageList().hasItemsBeyondFirst();
	}

	/**
	 * Called by the MessagesView on layout. When no load is in progress, it schedules one if the
	 * content is no taller than the measured space. After a load, it scrolls so that the
	 * previously visible content stays in place.
	 */
	@Override
	public void onLayoutChanged(View changingView, int heightMeasureSpec) {
		boolean needsMoreItems = View.MeasureSpec.getSize(heightMeasureSpec) >= changingView.getMeasuredHeight();
		// With protocol 4+ and no history sync, a history at start cursor 0 with no request
		// outstanding does not auto-load from layout.
		if(TrillianAPI.GetInstance().GetServerProtocolVersion() >= 4 && !TrillianAPI.GetInstance().GetCurrentAstraAccount().isHistorySyncEnabled()) {
			if(this.currentHistory().startCursor == 0 && !this.currentHistory().loadRequested)
				needsMoreItems = false;
		}
		
		if(!loadingHistory) {
			loadingHistory = false;
			if(needsMoreItems)
				scheduleHistoryLoad();
			return;
		}

		// keep the visible content in place after prepending history
		final int newHeight = this.messagesView.getMeasuredHeight();
		// For example, a saved offset of 0 with height 1000 before and 1600 after gives scrollTo
		// 600, which keeps the old top item at the top.
		int scrollTo = savedScrollOffset + (newHeight - savedScrollHeight);
		if(pendingScrollOffset >= 0) {
			scrollTo = pendingScrollOffset;
			pendingScrollOffset = -1;
		}

		loadingHistory = false;
		messagesView.unlockLayout();

		final MessageWindowHistoryActivity activity = this;
		// Autoscroll is turned off during the scroll and turned back on in a queued task, but only
		// if the current activity still shows this window.
		final Runnable scheduleLayout = () -> {
			final MessageWindowActivity a = MessageWindowsActivity.GetCurrentMessageWindowActivity();
			if(a != null && a.messageWindow == activity.messageWindow) {
				a.messagesView.setAutoScroll(false);
				ActivityQueue.getInstance().post(() -> a.messagesView.setAutoScroll(true));
			}
		};
		
		scrollView.scrollToPosition(scrollTo, scheduleLayout);
	}

	/**
	 * onActivityCreated casts scrollView to MessagesViewHistoryScrollView, so this factory must
	 * keep returning that type.
	 */
	@Override
	protected MessagesView.ScrollAnimator createScrollView(Context context) {
		return new MessagesViewHistoryScrollView(context, null);
	}

	@Override
	protected MessagesView createMessagesView(Context context) {
		return new TouchSlopMessagesView(context);
	}

	/**
	 * Connects the views to this activity, registers the listener if it is missing and prepares
	 * the history. It sets first item state 1 when more history may come: a request outstanding or
	 * deferred, a positive start cursor, pending messages, or history sync with a non-negative
	 * start cursor.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Without a scroll view, no history setup happens.
		if(scrollView == null)
			return;
		
		if(messagesView != null) {
			messagesView.setListener(this);
			messagesView.unlockLayout();
		}

		((MessagesViewHistoryScrollView)scrollView).setActivity(this);

		if(historyListener == null) {
			historyListener = new SessionHistoryListener();
			MessageWindows.getInstance().addListener(historyListener);
		}

		initHistory(resolveContact(messageWindow).getService(), resolveContact(messageWindow).getName());

		if(currentHistory().loadRequested || currentHistory().pendingFlag || currentHistory().startCursor > 0 || currentHistory().pendingMessages.size() > 0 || (TrillianAPI.GetInstance().GetCurrentAstraAccount().isHistorySyncEnabled() && currentHistory().startCursor >= 0))
			setScrollState(1);
		else
			setScrollState(0);
	}
	
	/* package */ boolean paused = true;
	
	/**
	 * paused starts true and only onResume clears it; loadMoreHistory and onScrollChanged do
	 * nothing while it is set. Detaching the listener stops onLayoutChanged from triggering loads
	 * while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
		if(messagesView != null)
			messagesView.setListener(null);
	}
	
	/**
	 * Takes a fresh scroll snapshot, ignoring errors from missing views, and clears any
	 * pending-history mark each time the activity resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		if(messagesView != null)
			messagesView.setListener(this);

		try {
			savedScrollHeight = messagesView.getHeight();
		}
		catch(Throwable t) {}
		try {
			savedScrollOffset = scrollView.getScrollY();
		}
		catch(Throwable t) {}
		
		if(messageWindow.isHistoryPending())
			messageWindow.clearHistoryPending();
	}
}
