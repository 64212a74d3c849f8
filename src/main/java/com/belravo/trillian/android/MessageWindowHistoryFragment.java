/*
 * Pages a conversation's older history into its chat window from three sources, tried in order:
 * messages waiting in a per-contact pending queue, items already parsed from server replies and
 * buffered in a ThreadHistory, and a new server request for the next range. Each contact's state
 * is one ThreadHistory in the static historyThreads list, keyed by the active contact's medium and
 * name and guarded by locks on that list or on the thread itself. The static HistoryListener
 * receives server replies, parses their XML with the handler classes further down and posts
 * checker runnables to the main thread. The scroll view turns a pull or a scroll at the top of the
 * list into a background call to fetchMoreHistory. Both fetch methods add at most fetchLimit
 * entries, then keep going only while entries share the thread id of the last counted one, so a
 * page can end on a thread boundary.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class MessageWindowHistoryFragment extends MessageWindowFragment {
   /**
    * Every contact's paging state. getOrCreateThread, findThread and the listener's remove calls
    * all lock this vector, and each thread's requestedIds and requestedSets sets are changed under
    * the same lock.
    */
   public static final Vector<ThreadHistory> historyThreads = new Vector<>();
   /**
    * Receives chat manager callbacks for all windows; the static block sets it, and loadHistory
    * and onActivityCreated register a new one only if this field is null.
    */
   public static HistoryListener historyListener;
   /**
    * One parser instance shared by onHistorySet and onMessageSet. Its thread, windowId and
    * accountName fields are set under the historyThreads lock just before each parse, and
    * endDocument sets thread back to null.
    */
   public static final HistorySetParser historySetState;
   /**
    * Shared XML reader; HistorySetParser stops it part way by clearing its running flag when a
    * batch turns out to be a duplicate.
    */
   public static final XmlParser xmlParser;
   /**
    * Set once a page of pending or buffered messages has been drawn. While true, fetchMoreHistory
    * returns at its first check, and within the call that set it the closing server request goes
    * out only if pendingRefresh is also set.
    */
   public boolean loadingMore = false;
   public boolean pendingRefresh = false;
   /**
    * Starts true and is cleared only by onResume when the fragment has a conversation, so a
    * fragment that never resumes with one never pages history from fetchMoreHistory or
    * onScrollChanged.
    */
   public boolean paused = true;

   static {
      // The field is cleared and then replaced by one new listener, which is registered with the
      // chat manager when the class loads.
      historyListener = null;
      historySetState = new HistorySetParser();
      xmlParser = new XmlParser();
      historyListener = new HistoryListener();
      ChatManager.getInstance().addListener(historyListener);
   }

   /**
    * Loads the next page into the fragment's conversation. The order is local history when nothing
    * is pending, then pending messages, then buffered items from nextIndex, then a background
    * server request for the range oldestIndex to newestIndex. Everything after the local-history
    * check runs while holding the thread's lock, which HistorySetParser also takes when it inserts
    * items and onHistorySet takes when it resets a thread.
    */
   public static void fetchMoreHistory(MessageWindowHistoryFragment fragment) {
      // Re-entry guard: a page already drawn (loadingMore) or a paused fragment ends the call
      // before any state changes.
      if (fragment.loadingMore || fragment.paused) {
         return;
      }
      Account controller = fragment.chatController;
      // In thread mode, paging goes through loadThreadPage in onScrollChanged, so this path does
      // nothing.
      if (controller != null && controller.isThreadMode()) {
         return;
      }
      // With nothing pending and local history available, that local load is the whole page and
      // neither buffered items nor the server are touched.
      if (getThread(fragment.conversation).pendingMessages.isEmpty() && fragment.conversation.hasLocalHistory()) {
         fragment.conversation.loadLocalHistory(true, true);
         return;
      }
      ThreadHistory thread = fragment.getThread();
      synchronized (thread) {
         // More exists when the server range is still open (both indices at least 0; the listener
         // sets both to -1 once a reply carries 0 and 0) or buffered items remain past nextIndex.
         // For example oldestIndex -1 with nextIndex 3 of 3 items ends here with both indicators
         // off.
         if (!(thread.oldestIndex >= 0 && thread.newestIndex >= 0 || thread.nextIndex < thread.items.size())) {
            fragment.setLoadingState(0);
            fragment.chatController.setLoadingIndicator(0);
            return;
         }
         // Zero or less means no page is under way, so a new page of 25 starts; a positive
         // leftover from an unfinished page is kept as it is.
         if (thread.fetchLimit <= 0) {
            thread.fetchLimit = 25;
         }
         // Read once, before anything is added, and handed to the add callbacks and the scroll
         // restore runnable, so they all see the active state as it was when the page began.
         boolean active = fragment.chatController.isActive();
         if (thread.pendingMessages.size() > 0) {
            fragment.setLoadingState(1);
            // Takes the newest message first whatever the sort direction: for timestamps [300,
            // 200, 100] first is greater than last, so it removes from the front and gets 300; for
            // [100, 200, 300] it removes from the back and also gets 300. With one message
            // fromFront is false and that only element is taken.
            boolean fromFront = thread.pendingMessages.size() >= 2
                    && thread.pendingMessages.firstElement().timestamp > thread.pendingMessages.lastElement().timestamp;
            Calendar.getInstance();
            // Stays 0 until a thread id is captured; while 0, the loop stops as soon as fetchLimit
            // is not positive. This loop only reads fetchLimit and never lowers it itself.
            long threadId = 0L;
            while (!thread.pendingMessages.isEmpty()) {
               if (thread.fetchLimit <= 0) {
                  // Past the limit, only keep going while the messages belong to the same thread
                  if (threadId == 0L || thread.pendingMessages.isEmpty()) {
                     break;
                  }
                  PendingMessage next = fromFront ? thread.pendingMessages.firstElement() : thread.pendingMessages.lastElement();
                  long nextThreadId;
                  try {
                     nextThreadId = next.body != null ? ChatManager.ChatWindow.getThreadId(next.body) : 0L;
                  } catch (Throwable e) {
                     nextThreadId = 0L;
                  }
                  if (nextThreadId != threadId) {
                     break;
                  }
               }
               PendingMessage message = fromFront ? thread.pendingMessages.firstElement() : thread.pendingMessages.lastElement();
               if (fromFront) {
                  thread.pendingMessages.removeElementAt(0);
               } else {
                  thread.pendingMessages.removeElementAt(thread.pendingMessages.size() - 1);
               }
               // The thread id is taken from the message that may be the last one counted
               // (fetchLimit 1 or less), so later messages with the same id are still drained
               // after the limit runs out; a failing lookup leaves it 0, which ends the loop at
               // the limit.
               if (threadId == 0L && thread.fetchLimit <= 1 && message.body != null) {
                  try {
                     threadId = ChatManager.ChatWindow.getThreadId(message.body);
                  } catch (Throwable e) {
                  }
               }
               // Each message is added with a FetchMoreAddCallback bound to this fragment, the
               // thread and the active flag captured above.
               fragment.conversation.addMessage(message.fromId, message.toId, message.body, true, message.isIncoming,
                       message.timestamp, message.serverTime, message.flags, true, message.sortKey, message.kind,
                       message.notify, new FetchMoreAddCallback(fragment, thread, active));
            }
            // After draining, the saved scroll position is restored and loadingMore is set. Unlike
            // loadHistory, the method does not return here: buffered items are added in the same
            // call.
            fragment.conversation.scrollTo(fragment.conversation.scrollPosition);
            fragment.loadingMore = true;
         }

         // Collects reply counts for the items still to show before any is added. getReplyInfo
         // gives an id and a count; only a non-zero id with a count of at least 2 is kept, and a
         // later item overwrites an earlier entry for the same id. The map is created only on the
         // first match, so nothing is sent when no item qualifies.
         HashMap<Long, Integer> replyCounts = null;
         for (int index = thread.nextIndex; index < thread.items.size(); index++) {
            byte[] body = thread.items.elementAt(index).body;
            if (body != null) {
               long[] info = ChatManager.ChatWindow.getReplyInfo(body);
               if (info != null && info[0] != 0L && info[1] >= 2L) {
                  if (replyCounts == null) {
                     replyCounts = new HashMap<>();
                  }
                  replyCounts.put(info[0], (int) info[1]);
               }
            }
         }
         if (replyCounts != null) {
            fragment.conversation.account.setReplyCounts(replyCounts);
         }

         // Batch mode stays on for the whole item loop and is closed by endBatch in the finally
         // block, even when a step throws.
         fragment.chatController.batchUpdate = true;
         boolean added = false;
         try {
            try {
               int size = thread.items.size();
               int index = thread.nextIndex;
               long threadId = 0L;
               while (index < size) {
                  try {
                     // Same thread-boundary rule as the pending loop: once fetchLimit is used up,
                     // only items whose getThreadId equals the captured id are added; a null body
                     // or a failing lookup gives 0 and stops the loop.
                     if (thread.fetchLimit <= 0) {
                        if (threadId == 0L || index >= size) {
                           break;
                        }
                        byte[] body = thread.items.elementAt(index).body;
                        long itemThreadId;
                        if (body == null) {
                           itemThreadId = 0L;
                        } else {
                           try {
                              itemThreadId = ChatManager.ChatWindow.getThreadId(body);
                           } catch (Throwable e) {
                              itemThreadId = 0L;
                           }
                        }
                        if (itemThreadId != threadId) {
                           break;
                        }
                     }
                     HistoryItem item = thread.items.elementAt(index);
                     // Default sender name is the own account name, used for outgoing and
                     // timestamp rows; incoming private rows replace it with the active contact's
                     // name and incoming group rows with the sender's name in this conversation.
                     String displayName = AccountManager.current.getOwnName();
                     int type;
                     // Maps the stored type text, compared ignoring case, to a row type: 150 for
                     // generated timestamps, 2 and 3 for incoming and outgoing private messages, 6
                     // and 7 for incoming and outgoing group messages, and -1 for anything else,
                     // which is not added but still uses up its index.
                     if ("timestamp_generated_message".equalsIgnoreCase(item.type)) {
                        type = 150;
                     } else if ("incoming_privateMessage".equalsIgnoreCase(item.type)
                             || "message_incoming".equalsIgnoreCase(item.type)) {
                        displayName = getActiveContact(fragment.conversation).getDisplayName(null);
                        type = 2;
                     } else if ("outgoing_privateMessage".equalsIgnoreCase(item.type)
                             || "message_outgoing".equalsIgnoreCase(item.type)) {
                        type = 3;
                     } else if ("incoming_groupMessage".equalsIgnoreCase(item.type)
                             || "incoming_groupMessageHistory".equalsIgnoreCase(item.type)
                             || "groupmessage_incoming".equalsIgnoreCase(item.type)) {
                        displayName = fragment.conversation.getDisplayName(item.sender);
                        type = 6;
                     } else if ("outgoing_groupMessage".equalsIgnoreCase(item.type)
                             || "outgoing_groupMessageHistory".equalsIgnoreCase(item.type)
                             || "groupmessage_outgoing".equalsIgnoreCase(item.type)) {
                        type = 7;
                     } else {
                        type = -1;
                     }
                     // Timestamp rows are added only while the controller is active; rows not
                     // added still advance nextIndex.
                     if (type >= 0 && (type != 150 || fragment.chatController.isActive())) {
                        int position;
                        if ("timestamp_generated_message".equalsIgnoreCase(item.type)) {
                           // The second argument is the offset from the thread's createdAt:
                           // messageId 1000500 with createdAt 1000000 gives 500.
                           position = fragment.chatController.addTimestamp(item.messageId, item.messageId - thread.createdAt);
                        } else {
                           position = fragment.chatController.addMessage(item.body, item.body.length, type, true,
                                   displayName, item.sender, false, item.messageId, item.parentId,
                                   item.messageId - thread.createdAt, item.replyId, item.kind, false, true, false,
                                   item.deleted);
                           // Only message rows with a positive id move newestTimestamp, and only
                           // forward.
                           if (item.messageId > 0L) {
                              fragment.conversation.newestTimestamp = Math.max(fragment.conversation.newestTimestamp, item.messageId);
                           }
                        }
                        // A negative position means the row was not added; it neither sets added
                        // nor counts against fetchLimit.
                        added = position >= 0 || added;
                        if (position >= 0) {
                           // Each added row uses one unit of fetchLimit, and the row that brings
                           // it to exactly 0 supplies the thread id that lets the rest of its
                           // thread follow. With fetchLimit 2, the second added row drops it to 0
                           // and its thread id is captured.
                           if (--thread.fetchLimit == 0 && threadId == 0L && item.body != null) {
                              try {
                                 threadId = ChatManager.ChatWindow.getThreadId(item.body);
                              } catch (Throwable e) {
                              }
                           }
                           fragment.conversation.onMessageAdded(position);
                           // Attachments are applied to the row found at the returned position:
                           // type 1 becomes a reaction with the stored label and value; type 32770
                           // carries data whose first 8 decoded bytes are read as a long, and a
                           // positive value marks the row as replying to that timestamp. Shorter
                           // or undecodable data gives 0 and is ignored.
                           Conversation message = fragment.conversation.account.getMessageAt(position);
                           if (message != null) {
                              for (HistoryItem.Attachment attachment : item.attachments) {
                                 if (attachment.type == 1) {
                                    message.addReaction(attachment.data, attachment.label, attachment.value, false);
                                 } else if (attachment.type == 32770) {
                                    byte[] raw = StringUtils2.decodeBytes(attachment.data);
                                    long target = raw != null && raw.length >= 8 ? StringUtils2.readLong(raw) : 0L;
                                    if (target > 0L) {
                                       message.setReplyRange(target, target);
                                    }
                                 }
                              }
                              // Reactions are recalculated only when at least one exists, but the
                              // row is redrawn by its timestamp whenever it was found.
                              if (message.reactions.size() > 0) {
                                 message.updateReactions();
                              }
                              ChatManager.ChatWindow.refreshMessage(fragment.conversation, message.timestamp);
                           }
                        }
                     }
                  } catch (Throwable e) {
                     // A failing item is logged and the loop goes on with the next one.
                     ErrorReporter.warn("Trillian/UI", "::GetMoreHistory: exception: " + e.toString());
                  }
                  // index and nextIndex advance together even after an item throws, so a failing
                  // item is skipped for good rather than retried on the next page.
                  index++;
                  thread.nextIndex++;
               }
            } catch (Throwable e) {
               ErrorReporter.warn("Trillian/UI", "::GetMoreHistory: exception: " + e.toString());
            }
            // Only a page that added at least one row notifies the adapter, refreshes and restores
            // the scroll. With a root view the restore is posted to it; without one the scroll
            // happens now and, for an inactive controller, the history-loaded notice is sent at
            // once.
            if (added) {
               try {
                  fragment.conversation.account.notifyDataChanged();
                  fragment.loadingMore = true;
                  fragment.chatController.refresh(false);
                  View view = fragment.chatController.rootView;
                  if (view != null) {
                     view.post(new ScrollRestoreRunnable(fragment, active));
                  } else {
                     fragment.conversation.scrollTo(fragment.conversation.scrollPosition);
                     if (!active) {
                        ChatManager.getInstance().notifyHistoryLoaded(fragment.conversation);
                     }
                  }
               } catch (Throwable e) {
                  ErrorReporter.error("Trillian/UI", "::GetRemoteContactHistoryRecord: exception: " + e.toString());
               }
            }
         } finally {
            fragment.chatController.endBatch();
         }

         // When more can still come, a server request starts only if none is in flight, both
         // indices are at least 0, fetchLimit is still positive (the page ran short) and either
         // pendingRefresh is set or this call drew nothing. The method returns either way with the
         // indicator left on; otherwise the indicator goes off.
         if (thread.oldestIndex >= 0 && thread.newestIndex >= 0 || thread.nextIndex < thread.items.size()) {
            if (!thread.requestInFlight && thread.oldestIndex >= 0 && thread.newestIndex >= 0 && thread.fetchLimit > 0
                    && (fragment.pendingRefresh || !fragment.loadingMore)) {
               fragment.setLoadingState(1);
               // requestInFlight is set under the thread lock before the runnable is queued, so a
               // second call cannot queue another request; the listener clears it when the reply
               // arrives.
               thread.requestInFlight = true;
               AvatarStore.ChatInfo contact = getActiveContact(fragment.conversation);
               BackgroundExecutor.execute(new HistoryRequestRunnable(fragment, thread, contact));
            }
            return;
         }
         fragment.setLoadingState(0);
         fragment.chatController.setLoadingIndicator(0);
      }
   }

   /**
    * Routes a live message for the window. While the thread is still queueing, from its creation
    * until the first flushPendingMessages, a copy goes into queuedMessages; afterwards it goes
    * straight into the window with no add callback. The check and the write both happen under the
    * thread lock.
    */
   public static void queueActiveMessage(ChatManager.ChatWindow window, String fromId, String toId, byte[] body, long timestamp, long serverTime, int flags, long sortKey, int kind, boolean isIncoming, boolean notify) {
      ThreadHistory thread = getThread(window);
      synchronized(thread) {
         if(thread.queueing) {
            PendingMessage message = new PendingMessage();
            message.timestamp = timestamp;
            message.serverTime = serverTime;
            message.fromId = fromId;
            message.toId = toId;
            message.body = body;
            message.flags = flags;
            message.sortKey = sortKey;
            message.kind = kind;
            message.isIncoming = isIncoming;
            message.notify = notify;
            thread.queuedMessages.add(message);
         } else {
            window.addMessage(fromId, toId, body, true, isIncoming, timestamp, serverTime, flags, true, sortKey, kind, notify, null);
         }
      }
   }

   /**
    * Ends the queueing phase for a window: queued messages are moved into pendingMessages in the
    * order set by PendingMessageComparator and the queue is cleared; only on the first flush does
    * the method then decide how the pending messages get shown.
    */
   public static void flushPendingMessages(ChatManager.ChatWindow window) {
      ThreadHistory thread = getThread(window);
      synchronized(thread) {
         if(thread.queuedMessages.size() > 0) {
            for (PendingMessage message : thread.queuedMessages) {
               synchronized(thread) {
                  StringUtils2.ListUtils.insertSorted(thread.pendingMessages, new PendingMessageComparator(), message);
               }
            }

            // Cleared after the loop rather than per element, so the loop iterates over an
            // unchanged vector.
            thread.queuedMessages.removeAllElements();
         }

         // queueing turns false once; later flushes still move queued messages but skip the
         // display step below.
         if(thread.queueing) {
            thread.queueing = false;
            if(!getThread(window).pendingMessages.isEmpty()) {
               // If the current fragment shows this window, fetchMoreHistory drains the pending
               // messages into it on a background thread, and the method ends there.
               final MessageWindowHistoryFragment current = (MessageWindowHistoryFragment)MessageWindowFragment.getCurrent();
               if(current != null && current.conversation == window) {
                  BackgroundExecutor.execute(new Runnable() {
                     @Override
                     public final void run() {
                        try {
                           MessageWindowHistoryFragment.fetchMoreHistory(current);
                        } catch (Throwable e) {
                           ErrorLogger.log(e, new StringBuilder("::AddMessageActiveEntryBatchFinished: exception: "), "Trillian/UI");
                        }

                     }
                  });
                  return;
               }
               if(!getThread(window).pendingMessages.isEmpty()) {
                  // Otherwise the last pending entry's timestamp is compared with the account's
                  // last message: when the account is active and that entry is not newer, local
                  // history is reloaded if there is any; in every other case fetchHistory loads a
                  // page of 25.
                  if(window.account.isActive() && thread.pendingMessages.lastElement().timestamp <= window.account.getLastMessage().timestamp) {
                     if(window.hasLocalHistory()) {
                        window.loadLocalHistory(true, true);
                     }
                  } else {
                     fetchHistory(window);
                  }
               }
            }
         }

      }
   }

   /**
    * Starts a one-message history load for an inactive window when the session is ready and either
    * the contact supports history or history sync is enabled on the current session account. A
    * request already in flight or waiting for a retry makes it return with no load and no
    * notification.
    */
   public static void requestHistoryIfNeeded(ChatManager.ChatWindow window) {
      TrillianAPI api = TrillianAPI.GetInstance();
      if(api.IsSessionReady() && (window.contact.isHistorySupported() || TrillianAPI.GetInstance().GetCurrentAstraAccount().historySyncEnabled) && !window.account.isActive()) {
         ThreadHistory thread = getThread(window);
         synchronized(thread) {
            if(thread.requestInFlight || thread.retryPending) {
               return;
            }
         }
         // loadHistory applies the limit of 1 only when no page is under way; a positive
         // fetchLimit from an earlier page is kept.
         loadHistory(window, 1);
         ChatManager.getInstance().notifyHistoryRequested(window);
      }

   }

   /**
    * Asks the server, by window id, for specific messages. Only positive timestamps newly added to
    * the thread's requestedIds go out, and ReactionFetchParser removes each as its reply is
    * parsed, so repeats are held back until then. For {5, 0, 5, 7} with 7 already requested, only
    * [5] is sent. No thread for the window's own contact, which is not passed through
    * getActiveContact, or nothing new sends nothing.
    */
   public static void requestMessagesByTimestamp(ChatManager.ChatWindow window, long[] timestamps) {
      if(window != null && timestamps.length != 0) {
         AvatarStore.ChatInfo contact = window.contact;
         ThreadHistory thread = findThread(contact.medium, contact.name);
         if(thread != null) {
            long[] requested;
            synchronized(historyThreads) {
               ArrayList<Long> list = new ArrayList<>();
               for (long timestamp : timestamps) {
                  if(timestamp > 0L && thread.requestedIds.add(timestamp)) {
                     list.add(Long.valueOf(timestamp));
                  }
               }

               if(list.isEmpty()) {
                  return;
               }
               requested = new long[list.size()];

               for(int i = 0; i < list.size(); ++i) {
                  requested[i] = list.get(i);
               }
            }

            TrillianAPI.GetInstance().MessageGetByTimestamps(window.windowId, requested);
         }
      }

   }

   /**
    * Same filtering as requestMessagesByTimestamp, tracked in requestedSets instead;
    * ThreadFetchParser drains that set and replaces the returned rows. Returns true only when a
    * request was sent.
    */
   public static boolean requestMessagesByTimestampSet(ChatManager.ChatWindow window, long[] timestamps) {
      if(window != null && timestamps.length != 0) {
         AvatarStore.ChatInfo contact = window.contact;
         ThreadHistory thread = findThread(contact.medium, contact.name);
         if(thread != null) {
            long[] requested;
            synchronized(historyThreads) {
               ArrayList<Long> list = new ArrayList<>();
               for (long timestamp : timestamps) {
                  if(timestamp > 0L && thread.requestedSets.add(timestamp)) {
                     list.add(Long.valueOf(timestamp));
                  }
               }

               if(list.isEmpty()) {
                  return false;
               }
               requested = new long[list.size()];

               for(int i = 0; i < list.size(); ++i) {
                  requested[i] = list.get(i);
               }
            }

            TrillianAPI.GetInstance().MessageGetByTimestamps(window.windowId, requested);
            return true;
         }
      }

      return false;
   }

   /**
    * Linear search by medium and name using StringUtils2.namesEqual; a miss appends a new thread
    * with default state, queueing on and both indices 0. Holding the list lock across search and
    * insert keeps two callers from creating two threads for one contact.
    */
   public static ThreadHistory getOrCreateThread(String contactId, String networkName) {
      synchronized(historyThreads) {
         int size = historyThreads.size();
         for(int i = 0; i < size; ++i) {
            ThreadHistory thread = historyThreads.elementAt(i);
            if(StringUtils2.namesEqual(networkName, thread.networkName) && StringUtils2.namesEqual(contactId, thread.contactId)) {
               return thread;
            }
         }

         ThreadHistory thread = new ThreadHistory();
         thread.contactId = contactId;
         thread.networkName = networkName;
         historyThreads.add(thread);
         return thread;
      }
   }

   /**
    * Same search without creating; a miss returns null, which every caller here treats as nothing
    * to do.
    */
   public static ThreadHistory findThread(String contactId, String networkName) {
      synchronized(historyThreads) {
         int size = historyThreads.size();
         for(int i = 0; i < size; ++i) {
            ThreadHistory thread = historyThreads.elementAt(i);
            if(StringUtils2.namesEqual(networkName, thread.networkName) && StringUtils2.namesEqual(contactId, thread.contactId)) {
               return thread;
            }
         }

         return null;
      }
   }

   /**
    * Standard page of 25 messages; also used to retry a deferred request.
    */
   public static void fetchHistory(ChatManager.ChatWindow window) {
      loadHistory(window, 25);
   }

   /**
    * Window-level counterpart of fetchMoreHistory for callers without a fragment: local history
    * first when nothing is pending, then pending messages, returning right after them, then
    * buffered items, then a background server request. It has no pause or loadingMore guard, and
    * its pending adds lower fetchLimit through their own callback.
    */
   public static void loadHistory(final ChatManager.ChatWindow window, int limit) {
      if(!TrillianAPI.GetInstance().IsSessionReady()) {
         return;
      }
      if(historyListener == null) {
         historyListener = new HistoryListener();
         ChatManager.getInstance().addListener(historyListener);
      }

      if(getThread(window).pendingMessages.isEmpty() && window.hasLocalHistory()) {
         window.loadLocalHistory(true, true);
         return;
      }

      final ThreadHistory thread = getThread(window);
      synchronized(thread) {
         if(thread.fetchLimit <= 0) {
            thread.fetchLimit = limit;
         }

         boolean active = window.account.isActive();
         // Both indices still 0 means no server reply has reached this thread yet;
         // historyRequested is reported and cleared at the end of a call that finds nothing more
         // to load.
         if(!active && thread.oldestIndex == 0 && thread.newestIndex == 0) {
            window.historyRequested = true;
         }

         if(thread.pendingMessages.size() > 0) {
            // Same reply-count collection as for buffered items, here over the pending messages; a
            // count below 2 or a zero id is skipped.
            HashMap<Long, Integer> replyCounts = null;
            for(int i = 0; i < thread.pendingMessages.size(); ++i) {
               byte[] body = thread.pendingMessages.elementAt(i).body;
               if(body != null) {
                  long[] info = ChatManager.ChatWindow.getReplyInfo(body);
                  if(info != null && info[0] != 0L && info[1] >= 2L) {
                     if(replyCounts == null) {
                        replyCounts = new HashMap<>();
                     }
                     replyCounts.put(info[0], (int) info[1]);
                  }
               }
            }

            if(replyCounts != null) {
               window.account.setReplyCounts(replyCounts);
            }

            // Same newest-first choice as in fetchMoreHistory: a descending vector is drained from
            // the front, an ascending one or a single message from the back.
            boolean fromFront = thread.pendingMessages.size() >= 2
                    && thread.pendingMessages.firstElement().timestamp > thread.pendingMessages.lastElement().timestamp;

            Calendar.getInstance();
            long threadId = 0L;

            while(!thread.pendingMessages.isEmpty()) {
               if(thread.fetchLimit <= 0) {
                  // Past the limit, only keep going while the messages belong to the same thread
                  if(threadId == 0L || thread.pendingMessages.isEmpty()) {
                     break;
                  }
                  PendingMessage next = fromFront ? thread.pendingMessages.firstElement() : thread.pendingMessages.lastElement();
                  long nextThreadId;
                  try {
                     nextThreadId = next.body != null ? ChatManager.ChatWindow.getThreadId(next.body) : 0L;
                  } catch (Throwable e) {
                     nextThreadId = 0L;
                  }

                  if(nextThreadId != threadId) {
                     break;
                  }
               }

               PendingMessage message;
               if(fromFront) {
                  message = thread.pendingMessages.firstElement();
                  thread.pendingMessages.removeElementAt(0);
               } else {
                  message = thread.pendingMessages.lastElement();
                  thread.pendingMessages.removeElementAt(thread.pendingMessages.size() - 1);
               }

               if(threadId == 0L && thread.fetchLimit <= 1 && message.body != null) {
                  try {
                     threadId = ChatManager.ChatWindow.getThreadId(message.body);
                  } catch (Throwable e) {
                  }
               }

               // The callback, not the loop, lowers fetchLimit for each message actually added and
               // queues a HistoryAddedRunnable for the window.
               window.addMessage(message.fromId, message.toId, message.body, true, message.isIncoming, message.timestamp,
                       message.serverTime, message.flags, true, message.sortKey, message.kind, message.notify,
                       new ChatManager.ChatWindow.AddCallback() {
                  @Override
                  public final void onAdded(int position) {
                     if(position >= 0) {
                        thread.fetchLimit--;
                        BackgroundExecutor.execute(new HistoryAddedRunnable(window));
                     }

                  }
               });
            }

            // Pending messages are the whole page for this call; buffered items and any server
            // request wait for a later call.
            window.scrollTo(window.scrollPosition);
            return;
         }

         if(thread.oldestIndex >= 0 && thread.newestIndex >= 0 || thread.nextIndex < thread.items.size()) {
            HashMap<Long, Integer> replyCounts = null;
            for(int index = thread.nextIndex; index < thread.items.size(); ++index) {
               byte[] body = thread.items.elementAt(index).body;
               if(body != null) {
                  long[] info = ChatManager.ChatWindow.getReplyInfo(body);
                  if(info != null && info[0] != 0L && info[1] >= 2L) {
                     if(replyCounts == null) {
                        replyCounts = new HashMap<>();
                     }
                     replyCounts.put(info[0], (int) info[1]);
                  }
               }
            }

            if(replyCounts != null) {
               window.account.setReplyCounts(replyCounts);
            }

            // size is read once; nextIndex moves with index in the loop header, so items skipped
            // by type or by an exception are consumed, while a break leaves nextIndex on the first
            // unread item.
            int size = thread.items.size();
            window.account.batchUpdate = true;
            boolean added = false;
            try {
               long threadId = 0L;
               for(int index = thread.nextIndex; index < size; ++index, ++thread.nextIndex) {
                  try {
                     if(thread.fetchLimit <= 0) {
                        if(threadId == 0L || index >= size) {
                           break;
                        }
                        byte[] body = thread.items.elementAt(index).body;
                        long itemThreadId;
                        if(body == null) {
                           itemThreadId = 0L;
                        } else {
                           try {
                              itemThreadId = ChatManager.ChatWindow.getThreadId(body);
                           } catch (Throwable e) {
                              itemThreadId = 0L;
                           }
                        }
                        if(itemThreadId != threadId) {
                           break;
                        }
                     }

                     HistoryItem item = thread.items.elementAt(index);
                     String displayName = AccountManager.current.getOwnName();
                     int type;
                     if("timestamp_generated_message".equalsIgnoreCase(item.type)) {
                        type = 150;
                     } else if("incoming_privateMessage".equalsIgnoreCase(item.type) || "message_incoming".equalsIgnoreCase(item.type)) {
                        displayName = getActiveContact(window).getDisplayName(null);
                        type = 2;
                     } else if("outgoing_privateMessage".equalsIgnoreCase(item.type) || "message_outgoing".equalsIgnoreCase(item.type)) {
                        type = 3;
                     } else if("incoming_groupMessage".equalsIgnoreCase(item.type) || "incoming_groupMessageHistory".equalsIgnoreCase(item.type) || "groupmessage_incoming".equalsIgnoreCase(item.type)) {
                        displayName = window.getDisplayName(item.sender);
                        type = 6;
                     } else if("outgoing_groupMessage".equalsIgnoreCase(item.type) || "outgoing_groupMessageHistory".equalsIgnoreCase(item.type) || "groupmessage_outgoing".equalsIgnoreCase(item.type)) {
                        type = 7;
                     } else {
                        type = -1;
                     }

                     // Same row rules as fetchMoreHistory: timestamp rows need an active account,
                     // and unknown types are not added.
                     if(type >= 0 && (type != 150 || window.account.isActive())) {
                        int position;
                        if("timestamp_generated_message".equalsIgnoreCase(item.type)) {
                           position = window.account.addTimestamp(item.messageId, item.messageId - thread.createdAt);
                        } else {
                           position = window.account.addMessage(item.body, item.body.length, type, true, displayName, item.sender, false, item.messageId, item.parentId, item.messageId - thread.createdAt, item.replyId, item.kind, false, true, false, item.deleted);
                           if(item.messageId > 0L) {
                              window.newestTimestamp = Math.max(window.newestTimestamp, item.messageId);
                           }
                        }

                        added = position >= 0 || added;

                        if(position >= 0) {
                           if(--thread.fetchLimit == 0 && threadId == 0L && item.body != null) {
                              try {
                                 threadId = ChatManager.ChatWindow.getThreadId(item.body);
                              } catch (Throwable e) {
                              }
                           }

                           window.onMessageAdded(position);
                           Conversation message = window.account.getMessageAt(position);
                           if(message != null) {
                              for (HistoryItem.Attachment attachment : item.attachments) {
                                 if(attachment.type == 1) {
                                    message.addReaction(attachment.data, attachment.label, attachment.value, false);
                                 } else if(attachment.type == 32770) {
                                    byte[] raw = StringUtils2.decodeBytes(attachment.data);
                                    long target;
                                    if(raw != null && raw.length >= 8) {
                                       target = StringUtils2.readLong(raw);
                                    } else {
                                       target = 0L;
                                    }

                                    if(target > 0L) {
                                       message.setReplyRange(target, target);
                                    }
                                 }
                              }

                              if(message.reactions.size() > 0) {
                                 message.updateReactions();
                              }

                              ChatManager.ChatWindow.refreshMessage(window, message.timestamp);
                           }
                        }
                     }
                  } catch (Throwable e) {
                     ErrorReporter.warn("Trillian/UI", "::GetMoreHistory: exception: " + e.toString());
                  }
               }

               // Only when rows were added: scroll restore, a non-forced refresh and, if the
               // account was inactive when the call began, the history-loaded notice; endBatch
               // runs regardless.
               if(added) {
                  window.scrollTo(window.scrollPosition);
                  window.account.refresh(false);
                  if(!active) {
                     ChatManager.getInstance().notifyHistoryLoaded(window);
                  }
               }
            } finally {
               window.account.endBatch();
            }

            // Server request condition, without the loadingMore check that fetchMoreHistory adds:
            // no request in flight, the range still open and the page not yet full.
            if(!thread.requestInFlight && thread.oldestIndex >= 0 && thread.newestIndex >= 0 && thread.fetchLimit > 0) {
               thread.requestInFlight = true;
               final AvatarStore.ChatInfo contact = getActiveContact(window);
               BackgroundExecutor.execute(new Runnable() {
                  @Override
                  public final void run() {
                     // While offline, the first attempt for this thread marks a not yet loaded
                     // window as loaded, passing true when the thread has never had a reply (both
                     // indices 0); refreshed keeps this to once per thread.
                     if(window.isOffline()) {
                        if(!thread.refreshed) {
                           thread.refreshed = true;
                           if(!window.loaded) {
                              if(thread.oldestIndex == 0 && thread.newestIndex == 0) {
                                 window.markLoaded(true);
                              } else {
                                 window.markLoaded(false);
                              }
                           }
                        }
                     }

                     // Protocol version 4 or newer asks by window id and is not sent offline: it
                     // sets retryPending and releases requestInFlight, and onWindowStateChanged
                     // fetches again when the window comes back online. Older protocols are asked
                     // by medium and name, offline or not.
                     if(TrillianAPI.GetInstance().GetServerProtocolVersion() >= 4) {
                        if(window.isOffline()) {
                           thread.retryPending = true;
                           thread.requestInFlight = false;
                           return;
                        }
                        TrillianAPI.GetInstance().MessageGet(window.windowId, thread.oldestIndex, thread.newestIndex);
                        return;
                     }
                     TrillianAPI.GetInstance().HistoryGet(contact.medium, contact.name, thread.oldestIndex, thread.newestIndex);
                  }
               });
            }
            return;
         }

         // Nothing left anywhere: the indicator goes off, and a pending historyRequested is
         // reported once and cleared.
         window.account.setLoadingIndicator(0);
         if(window.historyRequested) {
            window.historyRequested = false;
            ChatManager.getInstance().notifyHistoryRequested(window);
         }
      }

   }

   /**
    * The key is the active contact's medium and name, so for a meta contact it follows whichever
    * sub-contact is online and can name a different thread over time.
    */
   public static ThreadHistory getThread(ChatManager.ChatWindow window) {
      return getOrCreateThread(getActiveContact(window).medium, getActiveContact(window).name);
   }

   /**
    * For a meta contact, the first sub-contact that is online and has an account for its medium;
    * otherwise, including when none qualifies, the contact itself.
    */
   public static AvatarStore.ChatInfo getActiveContact(ChatManager.ChatWindow window) {
      AvatarStore.ChatInfo contact = window.contact;
      if(contact.isMetaContact()) {
         for (AvatarStore.ChatInfo subContact : contact.subContacts) {
            if(subContact.isOnline() && AccountManager.current.findAccount(subContact.medium) != null) {
               return subContact;
            }
         }
      }
      return contact;
   }

   /**
    * Drops every cached thread; the next lookup for any contact starts a new thread with queueing
    * on and no buffered items.
    */
   public static final void clearHistoryCache() {
      synchronized(historyThreads) {
         historyThreads.clear();
      }
   }

   /**
    * Instance form of getThread for this fragment's conversation.
    */
   public final ThreadHistory getThread() {
      return getOrCreateThread(getActiveContact(this.conversation).medium, getActiveContact(this.conversation).name);
   }

   /**
    * Posted to the history view rather than run directly, so background threads can call it. 0
    * turns the indicator off, 1 and 2 both turn it on, and any other value does nothing.
    */
   public final void setLoadingState(final int state) {
      this.historyFragment.post(new Runnable() {
         @Override
         public final void run() {
            if(state == 0) {
               MessageWindowHistoryFragment.this.conversation.account.setLoadingIndicator(0);
            } else if(state == 1 || state == 2) {
               MessageWindowHistoryFragment.this.conversation.account.setLoadingIndicator(1);
            }

         }
      });
   }

   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Everything below needs the messages scroll view, which is linked back to this fragment so
      // its touch and scroll handlers can reach it.
      if(this.messagesListener != null) {
         if(this.historyFragment != null) {
            this.historyFragment.listener = this;
         }

         ((MessagesViewHistoryScrollView)this.messagesListener).fragment = this;
         if(historyListener == null) {
            historyListener = new HistoryListener();
            ChatManager.getInstance().addListener(historyListener);
         }

         // With no conversation there is no contact to page; such a fragment stays paused (see onResume).
         if(this.conversation == null) {
            return;
         }
         String medium = getActiveContact(this.conversation).medium;
         String name = getActiveContact(this.conversation).name;
         // Creates the thread now if none exists, so its createdAt base and queueing state date
         // from fragment setup.
         ThreadHistory thread = getOrCreateThread(medium, name);
         if(this.conversation == null) {
            AvatarStore.ChatInfo contact = AvatarStore.registry.findContact(null, medium, name, null);
            if(contact == null) {
               contact = new AvatarStore.ChatInfo(medium, name, null, name, null, "Offline", null, null);
            }

            new ChatManager.ChatWindow(contact, null, -1);
         }

         // An inactive controller has no rows yet, so buffered items are replayed from the start
         // on the next page.
         if(!this.chatController.isActive()) {
            thread.nextIndex = 0;
         }

         // The indicator stays off only when nothing is loading, retrying or pending, no range has
         // been received (oldestIndex 0 or less) and history is disabled or the range is closed
         // (oldestIndex -1); every other case shows it.
         if(!this.getThread().requestInFlight && !this.getThread().retryPending && this.getThread().oldestIndex <= 0 && this.getThread().pendingMessages.size() <= 0) {
            TrillianAPI.GetInstance().GetCurrentAstraAccount();
            if(!AstraSession.AstraAccount.isHistoryEnabled() || this.getThread().oldestIndex < 0) {
               this.setLoadingState(0);
               return;
            }
         }
         this.setLoadingState(1);
      }

   }

   @Override
   public final void onPause() {
      super.onPause();
      // Checked by fetchMoreHistory and onScrollChanged, so no paging starts while the fragment is
      // in the background.
      this.paused = true;
      if(this.historyFragment != null) {
         this.historyFragment.listener = null;
      }

   }

   @Override
   public final void onResume() {
      super.onResume();
      if(this.conversation != null) {
         // Only a fragment with a conversation is unpaused and relinked to the history view.
         this.paused = false;
         if(this.historyFragment != null) {
            this.historyFragment.listener = this;
         }

         // Resuming reloads any local history into the conversation.
         if(this.conversation.hasLocalHistory()) {
            this.conversation.loadLocalHistory(true, true);
         }
      }

   }

   /**
    * Scroll container for the message list that starts history loads: a downward pull of more than
    * 30 pixels at the top, tracked by trackPull, or a scroll that reaches the top, which
    * onScrollChanged turns into a load 200 ms later.
    */
   public static final class MessagesViewHistoryScrollView extends MessagesView.ScrollContainer {
      public MessageWindowHistoryFragment fragment;
      /**
       * Posted from onScrollChanged; it only hands the work to the background executor, since
       * fetchMoreHistory takes the thread lock and walks the lists.
       */
      public final Runnable loadMoreRunnable = new Runnable() {
         @Override
         public final void run() {
            MessageWindowHistoryFragment fragment = MessagesViewHistoryScrollView.this.fragment;
            BackgroundExecutor.execute(new FetchMoreHistoryRunnable(fragment));
         }
      };
      /**
       * Sentinels meaning no start point: pullStartY equal to unsetHigh means no pull is under
       * way, pushStartY equal to unsetLow means no push.
       */
      public final float unsetHigh;
      public final float unsetLow;
      /**
       * 0 before any load in a gesture, -1 after a pull has started a load, 1 once an upward push
       * or a move off the top has re-armed it.
       */
      public int direction;
      public float lastY;
      public float pullStartY;
      public float pushStartY;

      public MessagesViewHistoryScrollView(Context context, AttributeSet attrs) {
         super(context, attrs);
         unsetHigh = 1E06F;
         unsetLow = -1E06F;
         direction = 0;
         lastY = 0.0F;
         pullStartY = 1E06F;
         pushStartY = -1E06F;
         // Always over-scrolls, so the list can be pulled past its top edge.
         setOverScrollMode(View.OVER_SCROLL_ALWAYS);
      }

      // Starts loading older history when the list is pulled down at its top
      public final void trackPull(MotionEvent event) {
         ThreadHistory thread = this.fragment.getThread();
         // Pulls are tracked only while there is more to load: unread buffered items or an open
         // server range.
         if(thread.items.size() - thread.nextIndex > 0 || thread.oldestIndex >= 0 && thread.newestIndex >= 0) {
            int action = event.getAction();
            float low = this.unsetLow;
            float high = this.unsetHigh;
            // Moves are ignored, and lastY is not updated, while a request is outstanding.
            if(action == MotionEvent.ACTION_MOVE) {
               if(!this.fragment.getThread().requestInFlight) {
                  // A start point is set on the first move in its direction and cleared by a move
                  // the other way. With lastY 500, a move to 510 sets pullStartY to 510; a move to
                  // 541 gives 31, more than 30, so a load starts and direction becomes -1. A later
                  // move up from 541 to 530 sets pushStartY to 530, and reaching 499 gives -31,
                  // which sets direction to 1.
                  if(this.fragment.messagesListener.getScrollY() <= 0) {
                     float rawY = event.getRawY();
                     float delta = rawY - lastY;
                     if(delta > 0.0F && pullStartY == high) {
                        pullStartY = rawY;
                     } else if(delta < 0.0F) {
                        pullStartY = high;
                     }
                     if(delta < 0.0F && pushStartY == low) {
                        pushStartY = rawY;
                     } else if(delta > 0.0F) {
                        pushStartY = low;
                     }
                     // direction of 0 or more allows one load per pull; after it fires, -1 blocks
                     // another until an upward push of more than 30 pixels, or moving off the top,
                     // sets it to 1.
                     if(event.getRawY() - pullStartY > 30.0F && direction >= 0) {
                        direction = -1;
                        pushStartY = low;
                        BackgroundExecutor.execute(new FetchMoreHistoryRunnable(this.fragment));
                     } else if(event.getRawY() - pushStartY < -30.0F && direction < 0) {
                        direction = 1;
                        pullStartY = high;
                     }
                  } else if(direction < 0) {
                     // Moving while not at the top re-arms a pull that has already fired.
                     direction = 1;
                  }
                  lastY = event.getRawY();
               }
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
               // Lifting the finger clears both start points and direction, so the next gesture
               // starts fresh.
               pullStartY = high;
               pushStartY = low;
               direction = 0;
            }
         }
      }

      @Override
      public final boolean onInterceptTouchEvent(MotionEvent event) {
         // Touches are tracked here before any child gets them, and the new-message bar sees them
         // too; bar errors are ignored so they cannot block interception.
         trackPull(event);
         try {
            MessageWindowFragment fragment = this.fragment;
            if(fragment != null) {
               NewMessageBar bar = fragment.newMessageBar;
               if(bar != null) {
                  bar.handleTouch(event);
               }
            }
         } catch (Throwable e) {
         }
         return super.onInterceptTouchEvent(event);
      }

      @Override
      public final void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
         // At the top of the list, for an unpaused fragment: in thread mode it asks for the page
         // of replies older than the oldest loaded one; otherwise it shows the indicator when more
         // may come and schedules loadMoreRunnable.
         Runnable loadMore = this.loadMoreRunnable;
         super.onScrollChanged(left, top, oldLeft, oldTop);
         checkTop: {
            if(this.fragment.messagesListener.getScrollY() <= 0) {
               MessageWindowHistoryFragment fragment = this.fragment;
               if(!fragment.paused) {
                  ChatManager.ChatWindow window = fragment.conversation;
                  Account account = window != null ? window.account : null;
                  if(account != null && account.isThreadMode()) {
                     try {
                        // Thread paging needs a loaded thread in normal mode with a window, no
                        // page loading and more to come; the root timestamp and the oldest loaded
                        // reply must both be positive.
                        if(account.threadLoaded && account.threadMode == Account.ThreadMode.NORMAL && account.chatWindow != null && !account.loadingThread && !account.threadComplete) {
                           long rootTimestamp = account.threadRoot.timestamp;
                           if(rootTimestamp > 0L) {
                              long oldest = account.getOldestLoadedTimestamp(rootTimestamp);
                              if(oldest > 0L) {
                                 account.loadThreadPage(rootTimestamp, oldest);
                              }
                           }
                        }
                     } catch (Throwable e) {
                        ErrorLogger.log(e, new StringBuilder("::onScrollChanged: thread pagination exception: "), "Trillian/UI");
                     }
                  } else {
                     try {
                        // Same rule as onActivityCreated: with no range yet, no request and
                        // nothing pending, a disabled history ends the check through break
                        // checkTop, so no load is scheduled.
                        if(this.fragment.getThread().oldestIndex == 0 && !this.fragment.getThread().requestInFlight && this.fragment.getThread().pendingMessages.size() <= 0) {
                           TrillianAPI.GetInstance().GetCurrentAstraAccount();
                           if(!AstraSession.AstraAccount.isHistoryEnabled() || this.fragment.getThread().oldestIndex < 0) {
                              break checkTop;
                           }
                        }
                        // The indicator is shown only when pending messages exist or the range is
                        // not closed; the load below is scheduled either way.
                        if(this.fragment.getThread().pendingMessages.size() > 0 || this.fragment.getThread().oldestIndex >= 0) {
                           ChatManager.ChatWindow current = this.fragment.conversation;
                           if(current != null) {
                              Account currentAccount = current.account;
                              if(currentAccount != null) {
                                 currentAccount.setLoadingIndicator(1);
                              }
                           }
                        }
                        // Removing before posting collapses a burst of scroll events into one load
                        // 200 ms after the last of them.
                        removeCallbacks(loadMore);
                        postDelayed(loadMore, 200L);
                     } catch (Throwable e) {
                        ErrorLogger.log(e, new StringBuilder("::onScrollChanged: exception: "), "Trillian/UI");
                     }
                  }
               }
            }
         }
         // Runs for every scroll, at the top or not, so the message view can update which rows are
         // visible.
         try {
            if(getChildCount() > 0 && getChildAt(0) instanceof MessagesView) {
               ((MessagesView)getChildAt(0)).updateVisibleItems();
            }
         } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::onScrollChanged: exception: "), "Trillian/UI");
         }
      }

      @Override
      public final boolean onTouchEvent(MotionEvent event) {
         try {
            // Unlike onInterceptTouchEvent, the bar is handled before trackPull and its errors are
            // logged.
            fragment.newMessageBar.handleTouch(event);
         } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::onTouchEvent: exception: "), "Trillian/UI");
         }
         trackPull(event);
         return super.onTouchEvent(event);
      }
   }

   /**
    * Copy of the arguments of a live addMessage call, kept until it is drained into the window;
    * each field passes straight back to the matching addMessage parameter.
    */
   public static final class PendingMessage {
      public boolean isIncoming;
      public long serverTime;
      public long sortKey;
      public long timestamp;
      public byte[] body;
      public String fromId;
      public int flags;
      public int kind;
      public boolean notify;
      public String toId;
   }

   public static final class ThreadHistory {
      /**
       * Server range for the next request. Both 0 until a reply arrives, both -1 once a reply
       * reports 0 and 0; while both are at least 0 the range is open.
       */
      public int newestIndex = 0;
      public int oldestIndex = 0;
      /**
       * Index in items of the next buffered item to show; items before it have been used by
       * earlier pages.
       */
      public int nextIndex;
      /**
       * Base for the relative offset passed with each row (messageId minus createdAt); reset when
       * a duplicate batch clears the thread.
       */
      public long createdAt = System.currentTimeMillis();
      public String contactId;
      public String networkName;
      /**
       * Set before a request is queued and cleared when its reply is applied, when it is deferred
       * offline, or when a reply handler fails.
       */
      public boolean requestInFlight = false;
      /**
       * Timestamps sent by requestMessagesByTimestamp and not yet answered; ReactionFetchParser
       * removes each one it processes.
       */
      public final HashSet<Long> requestedIds = new HashSet<>();
      /**
       * Timestamps sent by requestMessagesByTimestampSet and not yet answered; ThreadFetchParser
       * removes each one it processes.
       */
      public final HashSet<Long> requestedSets = new HashSet<>();
      /**
       * Parsed items in paging order; HistorySetParser appends each batch at the end, reversed
       * from its document order.
       */
      public final Vector<HistoryItem> items = new Vector<>();
      /**
       * First timestamp of each parsed batch, used to spot a batch that has been seen before.
       */
      public final Vector<Long> itemTimes = new Vector<>();
      /**
       * Running item totals after each batch: batches of 25 and 10 give [25, 35].
       */
      public final Vector<Integer> itemOffsets = new Vector<>();
      /**
       * Live messages waiting to be drained, kept sorted by PendingMessageComparator.
       */
      public final Vector<PendingMessage> pendingMessages = new Vector<>();
      public final Vector<PendingMessage> queuedMessages = new Vector<>();
      /**
       * True from creation until the first flushPendingMessages; while true, live messages wait in
       * queuedMessages.
       */
      public boolean queueing = true;
      /**
       * Set when a protocol 4 request could not be sent because the window was offline;
       * onWindowStateChanged retries and clears it.
       */
      public boolean retryPending = false;
      public boolean refreshed = false;
      /**
       * Entries still to add in the current page; zero or less means no page is under way.
       */
      public int fetchLimit;
   }

   public static final class FixedMeasureMessagesView extends MessagesView {
      public FixedMeasureMessagesView(Context context) {
         super(context);
      }

      @Override
      public final void setMeasuredSize(int width, int height) {
         // Takes the given size as its measured size directly.
         this.setMeasuredDimension(width, height);
      }
   }

   /**
    * Chat manager listener that keeps the thread cache in step with window state and feeds server
    * replies into it; callbacks that do not touch history are left empty.
    */
   public static final class HistoryListener implements ChatManager.MessageListener {
      @Override
      public final void onListCleared() {
      }

      @Override
      public final void onWindowOpened(ChatManager.ChatWindow window) {
      }

      @Override
      public final void onConnectionStateChanged(boolean connected) {
      }

      @Override
      public final void onWindowsReordered() {
      }

      @Override
      public final void onTypingChanged(ChatManager.ChatWindow window, boolean typing) {
      }

      @Override
      public final void onAccountsChanged() {
      }

      @Override
      public final void onSessionStarted() {
      }

      @Override
      public final void onSessionEnded() {
      }

      @Override
      public final void onMessageReceived(int position, byte[] body, Conversation message, ChatManager.ChatWindow window, String sender, boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
      }

      @Override
      public final void onWindowClosed(ChatManager.ChatWindow window) {
         // Closing a window drops its cached thread, found through the active contact, and clears
         // its outstanding requests by window id on a background thread.
         synchronized(MessageWindowHistoryFragment.historyThreads) {
            ThreadHistory thread = MessageWindowHistoryFragment.findThread(MessageWindowHistoryFragment.getActiveContact(window).medium, MessageWindowHistoryFragment.getActiveContact(window).name);
            if(thread != null) {
               MessageWindowHistoryFragment.historyThreads.remove(thread);
            }
         }

         int windowId = window.windowId;
         BackgroundExecutor.execute(new HistoryRequestRemover(windowId));
      }

      @Override
      public final void onWindowActivated(ChatManager.ChatWindow window) {
      }

      @Override
      public final void onWindowUpdated(ChatManager.ChatWindow window) {
         // Window updates are handled by a WindowUpdateRunnable on the background executor.
         BackgroundExecutor.execute(new WindowUpdateRunnable(window, 3));
      }

      @Override
      public final void onUnreadCountChanged() {
      }

      @Override
      public final void onSettingsChanged() {
      }

      @Override
      public final void onWindowRenamed(ChatManager.ChatWindow window) {
      }

      @Override
      public final void onMessageSet(int windowId, int event, int result, int oldestIndex, int newestIndex, String payload) {
         // Handles a reply addressed by window id. Event 0 with result 0 carries direct message
         // fetches: reaction targets, requestedIds and requestedSets are ingested and the method
         // returns. Any other reply counts as a history page only while a request is in flight: it
         // is parsed into the thread's buffer, the range is stored and a MessageSetChecker is
         // posted to the main thread.
         try {
            if (event == 0 && result == 0) {
               ChatManager.ChatWindow w = ChatManager.getInstance().findWindow(windowId, 1);
               if (w != null) {
                  boolean noTargets;
                  synchronized (w.pendingReactionTargets) {
                     noTargets = w.pendingReactionTargets.isEmpty();
                  }
                  // Reaction-target parsing runs only when the window still waits for targets;
                  // MessageRecordParser removes each target it finds.
                  if (!noTargets && w.account != null) {
                     MessageRecordParser mp = new MessageRecordParser(w);
                     new XmlParser().parse(payload, mp);
                     // When rows were added: one forced refresh, then for each added timestamp the
                     // attachments with the same message time are applied as in the paging loops
                     // and, with an account name, also published as a ReactionEvent. Every added
                     // timestamp is redrawn even if its row is not found.
                     if (!mp.addedTimestamps.isEmpty()) {
                        w.account.refresh(true);
                        String me = TrillianAPI.GetInstance().GetAstraAccountName();
                        for (Long tid : mp.addedTimestamps) {
                           Conversation mf = w.account.findMessage(tid);
                           if (mf != null) {
                              for (HistoryItem.Attachment a : mp.attachments) {
                                 if (a.messageTime != tid) continue;
                                 if (a.type == 1) mf.addReaction(a.data, a.label, a.value, false);
                                 else if (a.type == 32770) {
                                    long fid = 0;
                                    byte[] raw = StringUtils2.decodeBytes(a.data);
                                    if (raw != null && raw.length >= 8) fid = StringUtils2.readLong(raw);
                                    if (fid > 0) mf.setReplyRange(fid, fid);
                                 }
                                 if (me != null) EventBus.getDefault().post(new ReactionEvent(me, w.windowId, a.messageTime, a.value, a.type, a.label, a.data));
                              }
                              if (mf.reactions.size() > 0) mf.updateReactions();
                           }
                           ChatManager.ChatWindow.refreshMessage(w, tid);
                        }
                     }
                  }
               }
            }
         } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::IngestReactionTargetFetch: "), "Trillian/Network");
         }
         ThreadHistory t = null;
         try {
            ChatManager.ChatWindow w = ChatManager.getInstance().findWindow(windowId, 0);
            if (w == null) return;
            // The thread key uses getActiveContact, the same key getThread uses.
            String contactName = MessageWindowHistoryFragment.getActiveContact(w).medium;
            String networkName = MessageWindowHistoryFragment.getActiveContact(w).name;
            Account acct = w.account;
            HistorySetParser p;
            // The shared parser is claimed under the list lock; parsing happens later without it.
            synchronized (MessageWindowHistoryFragment.historyThreads) {
               t = MessageWindowHistoryFragment.findThread(contactName, networkName);
               if (t == null) return;
               p = MessageWindowHistoryFragment.historySetState;
               p.thread = t;
               p.windowId = windowId;
               p.accountName = TrillianAPI.GetInstance().GetAstraAccountName();
            }
            if (event == 0 && result == 0) {
               // requestedIds answers update existing rows through ReactionFetchParser; each step
               // catches its own errors so the requestedSets step still runs.
               if (acct != null && !t.requestedIds.isEmpty()) {
                  try {
                     ReactionFetchParser rfp = new ReactionFetchParser(acct, t, TrillianAPI.GetInstance().GetAstraAccountName(), windowId);
                     new XmlParser().parse(payload, rfp);
                  } catch (Throwable e) {
                     ErrorReporter.error("Trillian/Network", "::OnMessageSet phantom grab: " + e.toString());
                  }
               }
               // requestedSets answers replace rows through ThreadFetchParser. Each message named
               // by a collected reply link gets its reply range set to the target timestamp, then
               // updateThread runs once per such message, with a redraw when it has reactions.
               if (!t.requestedSets.isEmpty()) {
                  try {
                     ChatManager.ChatWindow wCb = ChatManager.getInstance().findWindow(windowId, 1);
                     if (wCb != null) {
                        ThreadFetchParser tp = new ThreadFetchParser(t, wCb);
                        new XmlParser().parse(payload, tp);
                        if (tp.addedCount > 0 && wCb.account != null) wCb.account.refresh(true);
                        Account acctCb = wCb.account;
                        if (acctCb != null && !tp.replies.isEmpty()) {
                           HashSet<Long> affected = new HashSet<>();
                           for (long[] reply : tp.replies) {
                              Conversation mf = acctCb.findMessage(reply[0]);
                              if (mf != null) {
                                 mf.setReplyRange(reply[2], reply[2]);
                                 affected.add(reply[0]);
                              }
                           }
                           for (Long tidCb : affected) {
                              acctCb.updateThread(tidCb);
                              Conversation mf = acctCb.findMessage(tidCb);
                              if (mf != null && mf.reactions.size() > 0) wCb.updateMessage(mf);
                           }
                        }
                     }
                  } catch (Throwable e) {
                     ErrorReporter.error("Trillian/Network", "::OnMessageSet reply ingest: " + e.toString());
                  }
               }
               // Once every direct request is answered: if the window is gone, has no account, or
               // its account is inactive or detached, while a history load is still wanted, the
               // thread is closed (indices -1, both flags cleared) and a HistoryResetRunnable is
               // posted.
               if (t.requestedIds.isEmpty() && t.requestedSets.isEmpty()) {
                  try {
                     ChatManager cMgr = ChatManager.getInstance();
                     ChatManager.ChatWindow w1 = cMgr.findWindow(windowId, 1);
                     boolean offline = w1 == null || w1.account == null || !w1.account.isActive()
                             || w1.account.isDetached();
                     boolean stillNeeds = t.requestInFlight || t.retryPending
                             || (w1 != null && w1.historyRequested);
                     if (offline && stillNeeds) {
                        t.requestInFlight = false;
                        t.retryPending = false;
                        t.newestIndex = -1;
                        t.oldestIndex = -1;
                        MainThread.handler.post(new HistoryResetRunnable(w1, windowId));
                     }
                  } catch (Throwable e) {}
               }
               return;
            }
            // Only an awaited page is applied. requestInFlight is cleared before parsing, so a
            // throwing parse still leaves it clear, and a 0/0 range becomes -1/-1 to mark the end.
            if (t.requestInFlight) {
               t.requestInFlight = false;
               MessageWindowHistoryFragment.xmlParser.parse(payload, p);
               t.oldestIndex = oldestIndex;
               t.newestIndex = newestIndex;
               if (oldestIndex == 0 && newestIndex == 0) {
                  t.newestIndex = -1;
                  t.oldestIndex = -1;
               }
               MainThread.handler.post(new MessageSetChecker(networkName, contactName));
            }
         } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::OnMessageSet: exception: "), "Trillian/UI");
            // On any failure the in-flight flag is released so paging can request again; if t is
            // still null, the inner catch logs that instead.
            try {
               t.requestInFlight = false;
            } catch (Throwable ignored) {
               ErrorLogger.log(ignored, new StringBuilder("::OnMessageSet: exception: "), "Trillian/UI");
            }
         }
      }

      @Override
      public final void onStatusChanged() {
      }

      @Override
      public final void onWindowMuted(ChatManager.ChatWindow window, boolean muted) {
      }

      @Override
      public final void onWindowStateChanged(ChatManager.ChatWindow window) {
         // Back online, a deferred protocol 4 request is retried as a page of 25. Going offline
         // drops the window's cached thread.
         if(!window.isOffline()) {
            ThreadHistory thread = MessageWindowHistoryFragment.findThread(MessageWindowHistoryFragment.getActiveContact(window).medium, MessageWindowHistoryFragment.getActiveContact(window).name);
            if(thread != null && thread.retryPending) {
               thread.retryPending = false;
               MessageWindowHistoryFragment.fetchHistory(window);
            }
         } else {
            synchronized(MessageWindowHistoryFragment.historyThreads) {
               ThreadHistory thread = MessageWindowHistoryFragment.findThread(MessageWindowHistoryFragment.getActiveContact(window).medium, MessageWindowHistoryFragment.getActiveContact(window).name);
               if(thread != null) {
                  MessageWindowHistoryFragment.historyThreads.remove(thread);
               }
            }
         }

      }

      @Override
      public final void onHistorySet(int oldIdx, int newIdx, String contact, String network, String historyXml) {
         try {
            ThreadHistory thread;
            HistorySetParser parser;
            synchronized (MessageWindowHistoryFragment.historyThreads) {
               thread = MessageWindowHistoryFragment.findThread(contact, network);
               if (thread == null) {
                  return;
               }
               parser = MessageWindowHistoryFragment.historySetState;
               parser.thread = thread;
               parser.accountName = null;
            }
            MessageWindowHistoryFragment.xmlParser.parse(historyXml, parser);
            if (parser.duplicate) {
               synchronized (thread) {
                  thread.oldestIndex = 0;
                  thread.newestIndex = 0;
                  thread.nextIndex = 0;
                  thread.fetchLimit = 0;
                  thread.createdAt = System.currentTimeMillis();
                  thread.requestInFlight = false;
                  thread.items.clear();
                  thread.itemTimes.clear();
                  thread.itemOffsets.clear();
               }
            }
            if (!parser.duplicate) {
               thread.oldestIndex = oldIdx;
               thread.newestIndex = newIdx;
               if (oldIdx == 0 && newIdx == 0) {
                  thread.newestIndex = -1;
                  thread.oldestIndex = -1;
               }
            }
            thread.requestInFlight = false;
            // requestInFlight is cleared in both cases, then the checker runs on the main thread
            // with network and contact.
            MainThread.handler.post(new HistorySetChecker(network, contact));
         } catch (Throwable e) {
            Logger.log(e, new StringBuilder("::OnHistorySet: exception: "), "Trillian/UI");
         }
      }

      @Override
      public final void onWindowCleared(ChatManager.ChatWindow window) {
      }

      @Override
      public final void onWindowRefreshed(ChatManager.ChatWindow window) {
      }

      @Override
      public final void onWindowActiveChanged(ChatManager.ChatWindow window, boolean active) {
         // Deactivation is handled exactly like a close.
         if(!active) {
            this.onWindowClosed(window);
         }

      }

      @Override
      public final void onWindowTitleChanged(ChatManager.ChatWindow window) {
      }

      /**
       * Parses a direct fetch of reaction targets. Attachment elements are collected whenever mt
       * and at are both positive; item elements are added to the account only if their timestamp
       * was waiting in the window's pendingReactionTargets, which is removed on match so each
       * target is added once.
       */
      public static final class MessageRecordParser extends XmlParser.XmlHandler {
         public ThreadHistory thread;
         public final ArrayList<Long> addedTimestamps = new ArrayList<>();
         public final ArrayList<HistoryItem.Attachment> attachments = new ArrayList<>();
         public final ChatManager.ChatWindow window;

         public MessageRecordParser(ChatManager.ChatWindow window) {
            this.window = window;
         }

         @Override
         public final void startElement(String name, Hashtable<String, String> attributes) {
            if(name == null) {
               return;
            }
            // Filled from the attachment's t attribute or the item's ur attribute, depending on
            // the element, and 0 when absent or unreadable.
            int type = 0;
            long replyId = 0L;
            if(name.compareTo("a") == 0) {
               long messageTime;
               try {
                  String value = attributes.get("mt");
                  if(value != null && !value.isEmpty()) {
                     messageTime = Long.parseLong(value);
                  } else {
                     messageTime = 0L;
                  }
                  if(messageTime <= 0L) {
                     return;
                  }
               } catch (Throwable e) {
                  return;
               }
               long attachmentTime = 0L;
               try {
                  String value = attributes.get("at");
                  attachmentTime = value != null && !value.isEmpty() ? Long.parseLong(value) : 0L;
               } catch (Throwable e) {
               }
               if(attachmentTime > 0L) {
                  try {
                     String value = StringUtils2.unescape(attributes.get("t"));
                     if(value != null && !value.isEmpty()) {
                        type = Integer.parseInt(value);
                     }
                  } catch (Throwable e) {
                  }
                  String from = StringUtils2.unescape(attributes.get("f"));
                  String rawData = attributes.get("ad");
                  // Types 32770 and 32769 keep their data only unescaped; every other type is also
                  // passed through decodeText.
                  String data = type != 32770 && type != 32769 ? StringUtils2.decodeText(StringUtils2.unescape(rawData)) : StringUtils2.unescape(rawData);
                  this.attachments.add(new HistoryItem.Attachment(type, messageTime, attachmentTime, from, data));
               }
            } else if(name.compareTo("i") == 0) {
               long timestamp;
               try {
                  String value = attributes.get("ts");
                  if(value != null && !value.isEmpty()) {
                     timestamp = Long.parseLong(value);
                  } else {
                     timestamp = 0L;
                  }
                  if(timestamp <= 0L) {
                     return;
                  }
               } catch (Throwable e) {
                  return;
               }

               boolean removed;
               synchronized(this.window.pendingReactionTargets) {
                  removed = this.window.pendingReactionTargets.remove(timestamp);
               }

               if(removed) {
                  long parentId = 0L;
                  try {
                     String value = attributes.get("ea");
                     parentId = value != null && !value.isEmpty() ? Long.parseLong(value) : 0L;
                  } catch (Throwable e) {
                  }
                  try {
                     String value = StringUtils2.unescape(attributes.get("ur"));
                     if(value != null && !value.isEmpty()) {
                        type = Integer.parseInt(value);
                     }
                  } catch (Throwable e) {
                  }
                  try {
                     String value = StringUtils2.unescape(attributes.get("ir"));
                     if(value != null && !value.isEmpty()) {
                        replyId = Long.parseLong(value);
                     }
                  } catch (Throwable e) {
                  }
                  String recipient = StringUtils2.unescape(attributes.get("r"));
                  // Sender is r, falling back to u when r is absent.
                  String sender = recipient == null ? StringUtils2.unescape(attributes.get("u")) : recipient;
                  String messageType = StringUtils2.unescape(attributes.get("ty"));
                  String text = StringUtils2.unescape(attributes.get("te"));
                  byte[] body = StringUtils2.getBytes(text == null ? "" : text, "UTF-8");
                  String displayName = AccountManager.current.getOwnName();
                  int kind;
                  // Same type mapping as the paging loops; an unknown type gives -1 and is not
                  // added.
                  if(!"incoming_privateMessage".equalsIgnoreCase(messageType) && !"message_incoming".equalsIgnoreCase(messageType)) {
                     if(!"outgoing_privateMessage".equalsIgnoreCase(messageType) && !"message_outgoing".equalsIgnoreCase(messageType)) {
                        if(!"incoming_groupMessage".equalsIgnoreCase(messageType) && !"incoming_groupMessageHistory".equalsIgnoreCase(messageType) && !"groupmessage_incoming".equalsIgnoreCase(messageType)) {
                           kind = !"outgoing_groupMessage".equalsIgnoreCase(messageType) && !"outgoing_groupMessageHistory".equalsIgnoreCase(messageType) && !"groupmessage_outgoing".equalsIgnoreCase(messageType) ? -1 : 7;
                        } else {
                           displayName = this.window.getDisplayName(sender);
                           kind = 6;
                        }
                     } else {
                        kind = 3;
                     }
                  } else {
                     displayName = MessageWindowHistoryFragment.getActiveContact(this.window).getDisplayName(null);
                     kind = 2;
                  }

                  if(kind >= 0) {
                     ChatManager.ChatWindow current = this.window;
                     Account account = current.account;
                     if(account != null) {
                        if(this.thread == null) {
                           // The thread is looked up only when a row is added, for the createdAt
                           // base of its relative offset.
                           this.thread = MessageWindowHistoryFragment.getThread(current);
                        }
                        account.addMessage(body, body.length, kind, true, displayName, sender, false, timestamp, parentId, timestamp - this.thread.createdAt, replyId, type, false, false, false, false);
                        this.addedTimestamps.add(Long.valueOf(timestamp));
                     }
                  }
               }
            }
         }
      }

      /**
       * Parses answers to requestMessagesByTimestamp. Each requested item becomes a MessageUpdate
       * for an existing row and is saved to the local message store; its attachments are published
       * on the event bus for another handler to apply.
       */
      public static final class ReactionFetchParser extends XmlParser.XmlHandler {
         public final HashSet<Long> foundTimestamps = new HashSet<>();
         public final Account account;
         public final ThreadHistory thread;
         public final String accountName;
         public final int windowId;

         public ReactionFetchParser(Account account, ThreadHistory thread, String accountName, int windowId) {
            this.account = account;
            this.thread = thread;
            this.accountName = accountName;
            this.windowId = windowId;
         }

         @Override
         public final void startElement(String name, Hashtable<String, String> attributes) {
            if(name == null) {
               return;
            }
            int type = 0;
            // Each item element must come before its attachments: foundTimestamps is filled by
            // items, and attachments are published only for timestamps already in it.
            if(name.compareTo("i") == 0) {
               long timestamp;
               try {
                  String value = attributes.get("ts");
                  // A missing ts becomes 0, which is never in requestedIds since only positive
                  // values are added there, so the item is ignored.
                  timestamp = value != null && !value.isEmpty() ? Long.parseLong(value) : 0L;
               } catch (Throwable e) {
                  return;
               }

               boolean removed;
               synchronized(MessageWindowHistoryFragment.historyThreads) {
                  removed = this.thread.requestedIds.remove(timestamp);
               }

               if(!removed) {
                  return;
               }

               this.foundTimestamps.add(timestamp);
               String messageType = StringUtils2.unescape(attributes.get("ty"));
               String text = StringUtils2.unescape(attributes.get("te"));
               byte[] body = StringUtils2.getBytes(text == null ? "" : text, "UTF-8");
               int deleted;
               // deleted is set for any type starting with deletedmessage; only the exact
               // deletedmessage_outgoing then counts as outgoing.
               if(messageType != null && messageType.startsWith("deletedmessage")) {
                  deleted = 1;
               } else {
                  deleted = 0;
               }

               boolean outgoing;
               if(deleted != 0) {
                  outgoing = "deletedmessage_outgoing".equals(messageType);
               } else {
                  outgoing = "outgoing_privateMessage".equalsIgnoreCase(messageType) || "message_outgoing".equalsIgnoreCase(messageType) || "outgoing_groupMessage".equalsIgnoreCase(messageType) || "outgoing_groupMessageHistory".equalsIgnoreCase(messageType) || "groupmessage_outgoing".equalsIgnoreCase(messageType);
               }

               String sender = StringUtils2.unescape(attributes.get("r"));
               if(sender == null) {
                  sender = StringUtils2.unescape(attributes.get("u"));
               }

               Account target = this.account;
               String messageText = "";
               if(body != null) {
                  try {
                     if(body.length > 0) {
                        int length = body.length;
                        // Drop a trailing NUL terminator
                        if(body[length - 1] == 0) {
                           length--;
                        }
                        if(length > 0) {
                           messageText = StringUtils2.bytesToString(body, length);
                        }
                     }
                  } catch (Throwable e) {
                  }
               }

               Account.MessageUpdate update = new Account.MessageUpdate();
               update.text = messageText;
               update.outgoing = outgoing;
               update.deleted = deleted != 0;
               update.sender = sender;
               String ownAccount = TrillianAPI.GetInstance().GetAstraAccountName();
               // replyCount is the larger of the stored count and the loaded rows whose parent is
               // this timestamp, placeholders excluded: stored 4 and 6 loaded gives 6.
               int storedReplies;
               if(ownAccount != null && target.chatWindow != null) {
                  storedReplies = MessageStore.getInstance().getReplyCount(target.chatWindow.windowId, timestamp, ownAccount);
               } else {
                  storedReplies = 0;
               }

               int loadedReplies;
               synchronized(target.messages) {
                  loadedReplies = 0;
                  for(int i = 0; i < target.messages.size(); i++) {
                     ReactionHost host = (ReactionHost)target.messages.elementAt(i);
                     if(host instanceof Conversation && !(host instanceof Account.Placeholder) && ((Conversation)host).parentTimestamp == timestamp) {
                        ++loadedReplies;
                     }
                  }
               }

               update.replyCount = Math.max(storedReplies, loadedReplies);

               // Also written to the local store as kind 3 or 2, with a null sender for outgoing
               // messages; store errors are ignored.
               try {
                  String currentAccount = TrillianAPI.GetInstance().GetAstraAccountName();
                  if(currentAccount != null && target.chatWindow != null) {
                     int kind = outgoing ? 3 : 2;
                     String storedSender = outgoing ? null : sender;
                     MessageStore.getInstance().saveMessage(currentAccount, target.chatWindow.windowId, storedSender, messageText, kind, timestamp, 0L, 0L, 0, 0, 0, 0, 0, deleted, 0);
                     if(deleted != 0) {
                        MessageStore.getInstance().markDeleted(target.chatWindow.windowId, timestamp, currentAccount);
                     }
                  }
               } catch (Throwable e) {
               }

               // The row update runs on the account's root view when it has one, else on the main
               // handler.
               MessageUpdateRunnable task = new MessageUpdateRunnable(target, timestamp, update);
               View view = target.rootView;
               if(view != null) {
                  view.post(task);
               } else {
                  MainThread.handler.post(task);
               }
            } else if(name.compareTo("a") == 0 && this.accountName != null) {
               long messageTime;
               try {
                  String value = attributes.get("mt");
                  if(value != null && !value.isEmpty()) {
                     messageTime = Long.parseLong(value);
                  } else {
                     messageTime = 0L;
                  }
               } catch (Throwable e) {
                  return;
               }
               if(messageTime > 0L && this.foundTimestamps.contains(messageTime)) {
                  long attachmentTime;
                  try {
                     String value = attributes.get("at");
                     if(value != null && !value.isEmpty()) {
                        attachmentTime = Long.parseLong(value);
                     } else {
                        attachmentTime = 0L;
                     }
                  } catch (Throwable e) {
                     attachmentTime = 0L;
                  }
                  if(attachmentTime > 0L) {
                     try {
                        String value = StringUtils2.unescape(attributes.get("t"));
                        if(value != null && !value.isEmpty()) {
                           type = Integer.parseInt(value);
                        }
                     } catch (Throwable e) {
                     }
                     String from = StringUtils2.unescape(attributes.get("f"));
                     String rawData = attributes.get("ad");
                     String data = type != 32770 && type != 32769 ? StringUtils2.decodeText(StringUtils2.unescape(rawData)) : StringUtils2.unescape(rawData);
                     EventBus.getDefault().post(new ReactionFetchEvent(this, messageTime, attachmentTime, type, from, data));
                  }
               }
            }
         }
      }

      /**
       * Parses answers to requestMessagesByTimestampSet: requested items replace their rows, and
       * reply attachments are collected for onMessageSet to apply after parsing.
       */
      public static final class ThreadFetchParser extends XmlParser.XmlHandler {
         public int addedCount = 0;
         public final ArrayList<long[]> replies = new ArrayList<>();
         public final ChatManager.ChatWindow window;
         public final ThreadHistory thread;

         public ThreadFetchParser(ThreadHistory thread, ChatManager.ChatWindow window) {
            this.window = window;
            this.thread = thread;
         }

         @Override
         public final void startElement(String name, Hashtable<String, String> attributes) {
            if(name == null) {
               return;
            }
            // kind defaults to 2, which incoming private messages keep; itemKind comes from ur.
            int kind = 2;
            int itemKind = 0;
            long replyId = 0L;
            if(name.compareTo("a") == 0) {
               long messageTime;
               try {
                  String value = attributes.get("mt");
                  if(value != null && !value.isEmpty()) {
                     messageTime = Long.parseLong(value);
                  } else {
                     messageTime = 0L;
                  }
                  if(messageTime <= 0L) {
                     return;
                  }
               } catch (Throwable e) {
                  return;
               }
               int type;
               try {
                  String value = StringUtils2.unescape(attributes.get("t"));
                  if(value != null && !value.isEmpty()) {
                     type = Integer.parseInt(value);
                  } else {
                     type = 0;
                  }
               } catch (Throwable e) {
                  type = 0;
               }
               // Only type 32770 attachments are used: the first 8 decoded bytes give the target,
               // and a positive one is recorded as [message time, attachment time, target] and
               // published as a ReplyEvent when an account name is known.
               if(type == 32770) {
                  long attachmentTime = 0L;
                  try {
                     String value = attributes.get("at");
                     attachmentTime = value != null && !value.isEmpty() ? Long.parseLong(value) : 0L;
                  } catch (Throwable e) {
                  }
                  if(attachmentTime > 0L) {
                     String data = StringUtils2.unescape(attributes.get("ad"));
                     byte[] raw = StringUtils2.decodeBytes(data);
                     long target;
                     if(raw != null && raw.length >= 8) {
                        target = StringUtils2.readLong(raw);
                     } else {
                        target = 0L;
                     }
                     if(target > 0L) {
                        this.replies.add(new long[]{messageTime, attachmentTime, target});
                        String accountName = TrillianAPI.GetInstance().GetAstraAccountName();
                        if(accountName != null) {
                           int windowId = this.window.windowId;
                           String from = StringUtils2.unescape(attributes.get("f"));
                           EventBus.getDefault().post(new ReplyEvent(accountName, windowId, messageTime, attachmentTime, type, from, data));
                        }
                     }
                  }
               }
            } else if(name.compareTo("i") == 0) {
               long timestamp;
               try {
                  String value = attributes.get("ts");
                  if(value != null && !value.isEmpty()) {
                     timestamp = Long.parseLong(value);
                  } else {
                     timestamp = 0L;
                  }
                  if(timestamp <= 0L) {
                     return;
                  }
               } catch (Throwable e) {
                  return;
               }

               boolean removed;
               synchronized(MessageWindowHistoryFragment.historyThreads) {
                  removed = this.thread.requestedSets.remove(timestamp);
               }

               if(removed) {
                  long parentId = 0L;
                  try {
                     String value = attributes.get("ea");
                     parentId = value != null && !value.isEmpty() ? Long.parseLong(value) : 0L;
                  } catch (Throwable e) {
                  }
                  try {
                     String value = StringUtils2.unescape(attributes.get("ur"));
                     if(value != null && !value.isEmpty()) {
                        itemKind = Integer.parseInt(value);
                     }
                  } catch (Throwable e) {
                  }
                  try {
                     String value = StringUtils2.unescape(attributes.get("ir"));
                     if(value != null && !value.isEmpty()) {
                        replyId = Long.parseLong(value);
                     }
                  } catch (Throwable e) {
                  }
                  String sender = StringUtils2.unescape(attributes.get("r"));
                  if(sender == null) {
                     sender = StringUtils2.unescape(attributes.get("u"));
                  }
                  String messageType = StringUtils2.unescape(attributes.get("ty"));
                  String text = StringUtils2.unescape(attributes.get("te"));
                  byte[] body = StringUtils2.getBytes(text == null ? "" : text, "UTF-8");
                  String displayName = AccountManager.current.getOwnName();
                  if(!"incoming_privateMessage".equalsIgnoreCase(messageType) && !"message_incoming".equalsIgnoreCase(messageType)) {
                     if(!"outgoing_privateMessage".equalsIgnoreCase(messageType) && !"message_outgoing".equalsIgnoreCase(messageType)) {
                        if(!"incoming_groupMessage".equalsIgnoreCase(messageType) && !"incoming_groupMessageHistory".equalsIgnoreCase(messageType) && !"groupmessage_incoming".equalsIgnoreCase(messageType)) {
                           kind = !"outgoing_groupMessage".equalsIgnoreCase(messageType) && !"outgoing_groupMessageHistory".equalsIgnoreCase(messageType) && !"groupmessage_outgoing".equalsIgnoreCase(messageType) ? -1 : 7;
                        } else {
                           displayName = this.window.getDisplayName(sender);
                           kind = 6;
                        }
                     } else {
                        kind = 3;
                     }
                  } else {
                     displayName = MessageWindowHistoryFragment.getActiveContact(this.window).getDisplayName(null);
                  }
                  if(kind >= 0) {
                     Account account = this.window.account;
                     if(account != null) {
                        // The row is removed first so the fetched version replaces any existing
                        // one instead of being added twice.
                        account.removeMessage(timestamp);
                        account.addMessage(body, body.length, kind, true, displayName, sender, false, timestamp, parentId, timestamp - this.thread.createdAt, replyId, itemKind, false, false, false, false);
                        // onMessageSet forces one refresh when this count is above 0.
                        this.addedCount++;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * One parsed history entry: messageId is its timestamp, parentId comes from ea, replyId from
    * ir, kind from ur, and deleted is true when nm equals 1.
    */
   public static final class HistoryItem {
      public Vector<Attachment> attachments;
      public long messageId;
      public long parentId;
      public long replyId;
      public String type;
      public String sender;
      public byte[] body;
      public int kind;
      public boolean deleted;

      public static final class Attachment {
         public final String label;
         public final long messageTime;
         public final long value;
         public final int type;
         public final String data;

         /**
          * Callers pass the attachment time as value and the sender as label.
          */
         public Attachment(int type, long messageTime, long value, String label, String data) {
            this.label = label;
            this.messageTime = messageTime;
            this.value = value;
            this.type = type;
            this.data = data;
         }
      }
   }

   /**
    * Parses one history page into thread.items. startDocument fixes insertIndex at the current
    * size and each item is inserted there, so a batch A, B, C is stored as C, B, A after the
    * existing items. Attachments go to the most recent item. With accountName set, as on the
    * onMessageSet path, each item and attachment is also published on the event bus.
    */
   public static final class HistorySetParser extends XmlParser.XmlHandler {
      public ThreadHistory thread;
      public boolean firstItem;
      public boolean duplicate;
      public int addedCount;
      public int insertIndex;
      public HistoryItem currentItem;
      public int windowId;
      public String accountName;

      @Override
      public final void error(int line, int column, String message) {
      }

      @Override
      public final void characters(String text) {
      }

      @Override
      public final void endDocument() {
         // Records the running total: with itemOffsets [25] and 10 new items, addedCount becomes
         // 35 and the list becomes [25, 35]. A batch that added nothing records nothing.
         if(this.addedCount > 0) {
            if(!this.thread.itemOffsets.isEmpty()) {
               int count = this.addedCount;
               this.addedCount = this.thread.itemOffsets.lastElement().intValue() + count;
            }

            this.thread.itemOffsets.add(Integer.valueOf(this.addedCount));
         }

         // Clearing thread ends this parse's claim on the shared parser; the next caller sets it
         // again.
         this.thread = null;
      }

      @Override
      public final void startElement(String name, Hashtable<String, String> attributes) {
         int type = 0;
         if(name.compareTo("a") == 0) {
            // An attachment is ignored when no item is held in currentItem.
            if(this.currentItem != null) {
               String from = StringUtils2.unescape(attributes.get("f"));
               String messageTimeText = attributes.get("mt");
               long messageTime;
               if(messageTimeText != null && !messageTimeText.isEmpty()) {
                  try {
                     messageTime = Long.parseLong(messageTimeText);
                  } catch (Throwable e) {
                     ErrorLogger.log(e, new StringBuilder("::StartElement: exception: "), "Trillian/UI");
                     messageTime = 0L;
                  }
               } else {
                  messageTime = 0L;
               }

               String attachmentTimeText = attributes.get("at");
               long attachmentTime;
               if(attachmentTimeText != null && !attachmentTimeText.isEmpty()) {
                  try {
                     attachmentTime = Long.parseLong(attachmentTimeText);
                  } catch (Throwable e) {
                     ErrorLogger.log(e, new StringBuilder("::StartElement: exception: "), "Trillian/UI");
                     attachmentTime = 0L;
                  }
               } else {
                  attachmentTime = 0L;
               }

               String typeText = StringUtils2.unescape(attributes.get("t"));
               if(typeText != null && !typeText.isEmpty()) {
                  try {
                     type = Integer.parseInt(typeText);
                  } catch (Throwable e) {
                     ErrorLogger.log(e, new StringBuilder("::StartElement: exception: "), "Trillian/UI");
                  }
               }

               String rawData = attributes.get("ad");
               String data = type != 32770 && type != 32769 ? StringUtils2.decodeText(StringUtils2.unescape(rawData)) : StringUtils2.unescape(rawData);
               HistoryItem.Attachment attachment = new HistoryItem.Attachment(type, messageTime, attachmentTime, from, data);
               this.currentItem.attachments.add(attachment);
               String account = this.accountName;
               if(account != null && attachmentTime > 0L) {
                  // Only attachments with a positive attachment time are published.
                  EventBus.getDefault().post(new HistoryAttachmentEvent(account, this.windowId, messageTime, attachmentTime, type, from, data));
               }
            }
         } else if(name.compareTo("i") == 0) {
            String timestampText = attributes.get("ts");
            long timestamp;
            if(timestampText != null && !timestampText.isEmpty()) {
               try {
                  timestamp = Long.parseLong(timestampText);
               } catch (Throwable e) {
                  ErrorLogger.log(e, new StringBuilder("::StartElement: exception: "), "Trillian/UI");
                  timestamp = 0L;
               }
            } else {
               timestamp = 0L;
            }

            String parentText = attributes.get("ea");
            long parentId;
            if(parentText != null && !parentText.isEmpty()) {
               try {
                  parentId = Long.parseLong(parentText);
               } catch (Throwable e) {
                  ErrorLogger.log(e, new StringBuilder("::StartElement: exception: "), "Trillian/UI");
                  parentId = 0L;
               }
            } else {
               parentId = 0L;
            }

            String sender = StringUtils2.unescape(attributes.get("r"));
            String messageType = StringUtils2.unescape(attributes.get("ty"));
            String text = StringUtils2.unescape(attributes.get("te"));
            String kindText = StringUtils2.unescape(attributes.get("ur"));
            int itemKind;
            if(kindText != null && !kindText.isEmpty()) {
               try {
                  itemKind = Integer.parseInt(kindText);
               } catch (Throwable e) {
                  ErrorLogger.log(e, new StringBuilder("::StartElement: exception: "), "Trillian/UI");
                  itemKind = 0;
               }
            } else {
               itemKind = 0;
            }

            String replyText = StringUtils2.unescape(attributes.get("ir"));
            long replyId;
            if(replyText != null && !replyText.isEmpty()) {
               try {
                  replyId = Long.parseLong(replyText);
               } catch (Throwable e) {
                  ErrorLogger.log(e, new StringBuilder("::StartElement: ir parse exception: "), "Trillian/UI");
                  replyId = 0L;
               }
            } else {
               replyId = 0L;
            }

            if(sender == null) {
               sender = StringUtils2.unescape(attributes.get("u"));
            }

            // nm equal to 1 marks the item deleted.
            boolean flagged = StringUtils2.valueEquals(attributes.get("nm"), "1");
            // Only the first item of each document is checked against, and added to, itemTimes;
            // later items are never recorded there.
            if(this.firstItem) {
               this.firstItem = false;
               // The first item of a batch already known means the history was reset
               if(this.thread.itemTimes.contains(timestamp)) {
                  this.duplicate = true;
                  MessageWindowHistoryFragment.xmlParser.running = false;
                  return;
               }

               this.thread.itemTimes.add(Long.valueOf(timestamp));
            }

            byte[] body = StringUtils2.getBytes(text, "UTF-8");
            // Creation and insertion happen under the thread lock, which the paging methods hold
            // while reading items.
            synchronized(this.thread) {
               HistoryItem item = new HistoryItem();
               item.attachments = new Vector<>();
               item.messageId = timestamp;
               item.parentId = parentId;
               item.type = messageType;
               item.sender = sender;
               item.body = body;
               item.kind = itemKind;
               item.replyId = replyId;
               this.currentItem = item;
               item.deleted = flagged;
               this.addedCount++;
               this.thread.items.add(this.insertIndex, item);
            }

            int kind;
            boolean outgoing;
            boolean deletedMessage;
            // For the event, deleted message types map onto the private incoming and outgoing
            // kinds, and their text is replaced by a fixed placeholder string; unknown types
            // publish nothing.
            if("incoming_privateMessage".equalsIgnoreCase(messageType) || "message_incoming".equalsIgnoreCase(messageType)) {
               kind = 2;
               outgoing = false;
               deletedMessage = false;
            } else if("outgoing_privateMessage".equalsIgnoreCase(messageType) || "message_outgoing".equalsIgnoreCase(messageType)) {
               kind = 3;
               outgoing = true;
               deletedMessage = false;
            } else if("incoming_groupMessage".equalsIgnoreCase(messageType) || "incoming_groupMessageHistory".equalsIgnoreCase(messageType) || "groupmessage_incoming".equalsIgnoreCase(messageType)) {
               kind = 6;
               outgoing = false;
               deletedMessage = false;
            } else if("outgoing_groupMessage".equalsIgnoreCase(messageType) || "outgoing_groupMessageHistory".equalsIgnoreCase(messageType) || "groupmessage_outgoing".equalsIgnoreCase(messageType)) {
               kind = 7;
               outgoing = true;
               deletedMessage = false;
            } else if("deletedmessage_incoming".equalsIgnoreCase(messageType) || "deletedmessage_outgoing".equalsIgnoreCase(messageType)) {
               outgoing = "deletedmessage_outgoing".equalsIgnoreCase(messageType);
               deletedMessage = true;
               kind = outgoing ? 3 : 2;
            } else {
               kind = -1;
               outgoing = false;
               deletedMessage = false;
            }

            String account = this.accountName;
            if(account != null && kind >= 0) {
               String eventSender = outgoing ? null : sender;
               String eventText = deletedMessage ? "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0" : text;
               EventBus.getDefault().post(new HistoryMessageEvent(account, this.windowId, eventSender, eventText, kind, timestamp, replyId, parentId, itemKind, deletedMessage, flagged));
            }
         }

      }

      @Override
      public final void startDocument() {
         this.firstItem = true;
         this.duplicate = false;
         this.addedCount = 0;
         this.insertIndex = this.thread.items.size();
      }
   }
}
