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

/**
 * Chat window fragment that pages older history into the conversation. Each contact's paging state
 * lives in the static historyThreads list, so it outlives the fragment. The static HistoryListener
 * fills that state from server replies.
 */
public class MessageWindowHistoryFragment extends MessageWindowActivity implements MessagesView.MessageLayoutListener {
   /**
    * Holds one ThreadHistory per contact key. Lookups, adds and removes, and every change to a
    * thread's requestedIds or requestedSets, are done while holding this list's monitor.
    */
   public static final Vector<ThreadHistory> historyThreads = new Vector<>();
   public static HistoryListener historyListener;
   /**
    * A single parser instance is shared by onHistorySet and onMessageSet. Its thread, windowId and
    * accountName are set under the historyThreads lock just before each parse, so two parses must
    * not overlap.
    */
   public static final HistorySetParser historySetState;
   /**
    * HistorySetParser stops this exact instance when it sees a duplicate batch, so history
    * payloads must be parsed with it and not with a new XmlParser.
    */
   public static final XmlParser xmlParser;
   public boolean loadingMore = false;
   public boolean pendingRefresh = false;
   /**
    * Starts true. fetchMoreHistory does nothing until onResume clears it, and onPause sets it
    * again.
    */
   public boolean paused = true;

   static {
      historyListener = null;
      historySetState = new HistorySetParser();
      xmlParser = new XmlParser();
      historyListener = new HistoryListener();
      // Registered once per process; loadHistory and onActivityCreated re-register only if the
      // field is null.
      MessageWindows.getInstance().addListener(historyListener);
   }

   /**
    * Shows the next page of history for the fragment's window, in this order: local history if
    * there are no pending live messages, then pending live messages, then cached server items from
    * nextIndex, and finally a server request for more. A page is fetchLimit messages (25 when
    * unset). Once the limit runs out, paging continues only while the following items share the
    * thread id of the item that used the last slot. Example: with a limit of 25, if the 25th item
    * has thread id 7, items 26 and 27 with id 7 are also shown, and the page ends at the first
    * item with another id.
    */
   public static void fetchMoreHistory(MessageWindowHistoryFragment fragment) {
      if (fragment.loadingMore || fragment.paused) {
         return;
      }
      MessageStore controller = fragment.messageList;
      // Thread mode pages through MessageStore.loadThreadPage from onScrollChanged instead.
      if (controller != null && controller.isThreadMode()) {
         return;
      }
      // Local history takes priority and ends this call; nothing from the cache or the server is
      // shown in the same pass.
      if (getThread(fragment.messageWindow).pendingMessages.isEmpty() && fragment.messageWindow.hasLocalHistory()) {
         fragment.messageWindow.loadLocalHistory(true, true);
         return;
      }
      ThreadHistory thread = fragment.getThread();
      synchronized (thread) {
         // Both indexes are -1 once the server has reported an empty range. This test therefore
         // means "the server has more, or cached items remain unshown".
         if (!(thread.oldestIndex >= 0 && thread.newestIndex >= 0 || thread.nextIndex < thread.items.size())) {
            fragment.setLoadingState(0);
            fragment.messageList.setFirstItemState(0);
            return;
         }
         // A positive limit left over from an unfinished page is kept; only a used-up limit is
         // refilled.
         if (thread.fetchLimit <= 0) {
            thread.fetchLimit = 25;
         }
         boolean active = fragment.messageList.hasItemsBeyondFirst();
         if (thread.pendingMessages.size() > 0) {
            fragment.setLoadingState(1);
            // Picks the end that holds the newest message. If the first element is newer than the
            // last, the list runs newest-first and is drained from the front; otherwise it is
            // drained from the back. A single element is taken from the back.
            boolean fromFront = thread.pendingMessages.size() >= 2
                    && thread.pendingMessages.firstElement().timestamp > thread.pendingMessages.lastElement().timestamp;
            Calendar.getInstance();
            long threadId = 0L;
            while (!thread.pendingMessages.isEmpty()) {
               // This loop never lowers fetchLimit itself, so it can only stop here if the limit
               // is lowered elsewhere while messages are added.
               if (thread.fetchLimit <= 0) {
                  // Past the limit, only keep going while the messages belong to the same thread
                  if (threadId == 0L || thread.pendingMessages.isEmpty()) {
                     break;
                  }
                  PendingMessage next = fromFront ? thread.pendingMessages.firstElement() : thread.pendingMessages.lastElement();
                  long nextThreadId;
                  try {
                     nextThreadId = next.body != null ? MessageWindows.MessageWindow.getThreadId(next.body) : 0L;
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
               // The thread id is taken from the message expected to use the last slot (limit 1 or
               // less). If it cannot be read, threadId stays 0 and the next limit check ends the
               // page.
               if (threadId == 0L && thread.fetchLimit <= 1 && message.body != null) {
                  try {
                     threadId = MessageWindows.MessageWindow.getThreadId(message.body);
                  } catch (Throwable e) {
                  }
               }
               fragment.messageWindow.addMessage(message.fromId, message.toId, message.body, true, message.isIncoming,
                       message.timestamp, message.serverTime, message.flags, true, message.sortKey, message.kind,
                       message.notify, new FetchMoreAddCallback(fragment, thread, active));
            }
            // Re-applies the saved scroll position so inserting older messages does not move the
            // view.
            fragment.messageWindow.scrollTo(fragment.messageWindow.scrollPosition);
            // Once this is set, a later call stops at the first check. The server request at the
            // end of this pass is also skipped unless pendingRefresh is set.
            fragment.loadingMore = true;
         }

         // Collects reply counts for every unshown cached item before any are added. Only entries
         // with a non-zero parent and at least 2 replies are kept, and a later item for the same
         // parent overwrites an earlier one.
         HashMap<Long, Integer> replyCounts = null;
         for (int index = thread.nextIndex; index < thread.items.size(); index++) {
            byte[] body = thread.items.elementAt(index).body;
            if (body != null) {
               long[] info = MessageWindows.MessageWindow.getReplyInfo(body);
               if (info != null && info[0] != 0L && info[1] >= 2L) {
                  if (replyCounts == null) {
                     replyCounts = new HashMap<>();
                  }
                  replyCounts.put(info[0], (int) info[1]);
               }
            }
         }
         if (replyCounts != null) {
            fragment.messageWindow.getMessageList().setReplyCounts(replyCounts);
         }

         // endBatch runs in the finally below, so a throw while adding never leaves the controller
         // in batch mode.
         fragment.messageList.batchUpdate = true;
         boolean added = false;
         try {
            try {
               // The parser adds items only while holding this same thread monitor, so the list
               // cannot grow during this loop and the size snapshot stays valid.
               int size = thread.items.size();
               int index = thread.nextIndex;
               long threadId = 0L;
               while (index < size) {
                  try {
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
                              itemThreadId = MessageWindows.MessageWindow.getThreadId(body);
                           } catch (Throwable e) {
                              itemThreadId = 0L;
                           }
                        }
                        if (itemThreadId != threadId) {
                           break;
                        }
                     }
                     HistoryItem item = thread.items.elementAt(index);
                     String displayName = ConnectionManager.getInstance().getCurrentIdentityDisplayName();
                     int type;
                     // Maps the item type to a message kind, ignoring case. Unknown types get -1
                     // and are skipped, but they are still consumed because nextIndex advances for
                     // them too.
                     if ("timestamp_generated_message".equalsIgnoreCase(item.type)) {
                        type = 150;
                     } else if ("incoming_privateMessage".equalsIgnoreCase(item.type)
                             || "message_incoming".equalsIgnoreCase(item.type)) {
                        displayName = getActiveContact(fragment.messageWindow).getDisplayName(null);
                        type = 2;
                     } else if ("outgoing_privateMessage".equalsIgnoreCase(item.type)
                             || "message_outgoing".equalsIgnoreCase(item.type)) {
                        type = 3;
                     } else if ("incoming_groupMessage".equalsIgnoreCase(item.type)
                             || "incoming_groupMessageHistory".equalsIgnoreCase(item.type)
                             || "groupmessage_incoming".equalsIgnoreCase(item.type)) {
                        displayName = fragment.messageWindow.getDisplayName(item.sender);
                        type = 6;
                     } else if ("outgoing_groupMessage".equalsIgnoreCase(item.type)
                             || "outgoing_groupMessageHistory".equalsIgnoreCase(item.type)
                             || "groupmessage_outgoing".equalsIgnoreCase(item.type)) {
                        type = 7;
                     } else {
                        type = -1;
                     }
                     // Generated timestamp rows are shown only while the controller is active;
                     // otherwise they are consumed without being added.
                     if (type >= 0 && (type != 150 || fragment.messageList.hasItemsBeyondFirst())) {
                        int position;
                        if ("timestamp_generated_message".equalsIgnoreCase(item.type)) {
                           // The second value is relative to the thread's createdAt: with
                           // messageId 1000500 and createdAt 1000000 it is 500.
                           position = fragment.messageList.addDateMarker(true, item.messageId, item.messageId - thread.createdAt, true);
                        } else {
                           position = fragment.messageList.addMessageWithFlags(item.body, item.body.length, type, true, 0,
                                   displayName, item.sender, item.sender, item.messageId, item.parentId,
                                   item.messageId - thread.createdAt, item.replyId, item.kind, false, true,
                                   item.deleted);
                           // newestTimestamp only moves forward and ignores ids of 0 or less.
                           if (item.messageId > 0L) {
                              fragment.messageWindow.newestTimestamp = Math.max(fragment.messageWindow.newestTimestamp, item.messageId);
                           }
                        }
                        added = position >= 0 || added;
                        if (position >= 0) {
                           // Only rows that were actually placed use up the page, and timestamp
                           // rows count too. When the count reaches exactly 0, the item's thread
                           // id is recorded for the continuation rule at the top of the loop.
                           if (--thread.fetchLimit == 0 && threadId == 0L && item.body != null) {
                              try {
                                 threadId = MessageWindows.MessageWindow.getThreadId(item.body);
                              } catch (Throwable e) {
                              }
                           }
                           fragment.messageWindow.onMessageAdded(position);
                           ChatMessageItem message = fragment.messageWindow.getMessageList().findItemById(position);
                           if (message != null) {
                              // Type 1 attachments become reactions. For type 32770 the data is
                              // decoded to bytes and a long is read from them; fewer than 8 bytes,
                              // or a result of 0 or less, sets nothing.
                              for (HistoryItem.Attachment attachment : item.attachments) {
                                 if (attachment.type == 1) {
                                    message.addReaction(attachment.data, attachment.label, attachment.value);
                                 } else if (attachment.type == 32770) {
                                    byte[] raw = StringUtils.decodeBytes(attachment.data);
                                    long target = raw != null && raw.length >= 8 ? StringUtils.readLong(raw) : 0L;
                                    if (target > 0L) {
                                       message.setPrivateReplyTime(target);
                                    }
                                 }
                              }
                              if (message.getReactionCount() > 0) {
                                 message.refreshLayout();
                              }
                              // Redraws the row so the reactions and reply range applied above
                              // appear.
                              MessageWindows.MessageWindow.refreshMessage(fragment.messageWindow, message.messageTime);
                           }
                        }
                     }
                  } catch (Throwable e) {
                     // A failing item is logged and skipped. The increments below still run, so it
                     // is not retried on the next call.
                     ErrorLogger.warn("Trillian/UI", "::GetMoreHistory: exception: " + e.toString());
                  }
                  // nextIndex keeps progress between calls. A break above skips these increments,
                  // so the item that ended the page is the first one shown next time.
                  index++;
                  thread.nextIndex++;
               }
            } catch (Throwable e) {
               ErrorLogger.warn("Trillian/UI", "::GetMoreHistory: exception: " + e.toString());
            }
            // Nothing is refreshed, scrolled or announced when no row was placed.
            if (added) {
               try {
                  fragment.messageWindow.getMessageList().refreshAllItems();
                  fragment.loadingMore = true;
                  fragment.messageList.refreshViewAsync();
                  View view = fragment.messageList.getMessagesView();
                  if (view != null) {
                     // Posted to the view so the scroll is restored after the refresh has been
                     // laid out.
                     view.post(new ScrollRestoreRunnable(fragment, active));
                  } else {
                     fragment.messageWindow.scrollTo(fragment.messageWindow.scrollPosition);
                     // Inactive windows announce the loaded history here; the posted runnable
                     // receives the same flag.
                     if (!active) {
                        MessageWindows.getInstance().notifyHistoryLoaded(fragment.messageWindow);
                     }
                  }
               } catch (Throwable e) {
                  ErrorLogger.error("Trillian/UI", "::GetRemoteContactHistoryRecord: exception: " + e.toString());
               }
            }
         } finally {
            fragment.messageList.endBatch();
         }

         if (thread.oldestIndex >= 0 && thread.newestIndex >= 0 || thread.nextIndex < thread.items.size()) {
            // A request is made only when no request is outstanding, the server range is known,
            // the page is still short (fetchLimit above 0), and either a refresh is pending or
            // this pass showed no pending messages or cached items.
            if (!thread.requestInFlight && thread.oldestIndex >= 0 && thread.newestIndex >= 0 && thread.fetchLimit > 0
                    && (fragment.pendingRefresh || !fragment.loadingMore)) {
               fragment.setLoadingState(1);
               // Set under the thread monitor before scheduling, so a second caller cannot start a
               // duplicate request. The listener clears it when the reply arrives.
               thread.requestInFlight = true;
               ContactList.Contact contact = getActiveContact(fragment.messageWindow);
               BackgroundExecutor.execute(new HistoryRequestRunnable(fragment, thread, contact));
            }
            return;
         }
         // Nothing is cached and the server range is exhausted, so both loading indicators are
         // hidden.
         fragment.setLoadingState(0);
         fragment.messageList.setFirstItemState(0);
      }
   }

   /**
    * While the thread is still queueing, live messages are held in queuedMessages with every
    * argument addMessage needs. After flushPendingMessages ends queueing, they go straight to the
    * window with no callback.
    */
   public static void queueActiveMessage(MessageWindows.MessageWindow window, String fromId, String toId, byte[] body, long timestamp, long serverTime, int flags, long sortKey, int kind, boolean isIncoming, boolean notify) {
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
    * Moves queued live messages into pendingMessages in comparator order and ends queueing.
    * Queueing ends only once per thread. That first flush then starts loading, through the visible
    * fragment when it shows this window, otherwise through local history or a server page.
    */
   public static void flushPendingMessages(MessageWindows.MessageWindow window) {
      ThreadHistory thread = getThread(window);
      synchronized(thread) {
         if(thread.queuedMessages.size() > 0) {
            for (PendingMessage message : thread.queuedMessages) {
               synchronized(thread) {
                  StringUtils.SortedList.insertSorted(thread.pendingMessages, new PendingMessageComparator(), message);
               }
            }

            // Cleared only after every message has been inserted, so none is lost or inserted
            // twice.
            thread.queuedMessages.removeAllElements();
         }

         if(thread.queueing) {
            thread.queueing = false;
            if(!getThread(window).pendingMessages.isEmpty()) {
               // getCurrent() is cast to this class, so whenever the current fragment is not null
               // it must be a MessageWindowHistoryFragment.
               final MessageWindowHistoryFragment current = (MessageWindowHistoryFragment)MessageWindowsActivity.GetCurrentMessageWindowActivity();
               if(current != null && current.messageWindow == window) {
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
                  // The visible fragment drains the pending messages itself, so fetchHistory is
                  // not called as well.
                  return;
               }
               if(!getThread(window).pendingMessages.isEmpty()) {
                  // When the account is active and the last pending message is no newer than its
                  // last message, only local history is reloaded. In every other case a page of 25
                  // is requested.
                  if(window.getMessageList().hasItemsBeyondFirst() && thread.pendingMessages.lastElement().timestamp <= window.getLastMessageTime()) {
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
    * Asks for one message of history for an inactive window. This happens only when the session is
    * ready and history is supported by the contact or enabled for the account. It does nothing
    * while a request is outstanding or a retry is waiting for the window to come online.
    */
   public static void requestHistoryIfNeeded(MessageWindows.MessageWindow window) {
      TrillianAPI api = TrillianAPI.GetInstance();
      if(api.IsSessionReady() && (window.contact.hasServerHistory() || TrillianAPI.GetInstance().GetCurrentAstraAccount().historySyncEnabled) && !window.getMessageList().hasItemsBeyondFirst()) {
         ThreadHistory thread = getThread(window);
         synchronized(thread) {
            if(thread.requestInFlight || thread.retryPending) {
               return;
            }
         }
         // The limit of 1 applies only if the thread has no positive limit left from an earlier
         // page.
         loadHistory(window, 1);
         MessageWindows.getInstance().notifyHistoryRequested(window);
      }

   }

   /**
    * Requests specific messages by timestamp. Timestamps of 0 or less, and ones already in
    * requestedIds, are dropped, so each is sent at most once until ReactionFetchParser removes it
    * on reply. If no thread exists for the contact, nothing is sent; no thread is created here.
    */
   public static void requestMessagesByTimestamp(MessageWindows.MessageWindow window, long[] timestamps) {
      if(window != null && timestamps.length != 0) {
         ContactList.Contact contact = window.contact;
         ThreadHistory thread = findThread(contact.getMedium(), contact.name);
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

            // Sent outside the lock; the reply arrives through onMessageSet.
            TrillianAPI.GetInstance().MessageGetByTimestamps(window.windowId, requested);
         }
      }

   }

   /**
    * Same as requestMessagesByTimestamp, but records into requestedSets, whose replies are handled
    * by ThreadFetchParser. Returns true only when at least one new timestamp was sent.
    */
   public static boolean requestMessagesByTimestampSet(MessageWindows.MessageWindow window, long[] timestamps) {
      if(window != null && timestamps.length != 0) {
         ContactList.Contact contact = window.contact;
         ThreadHistory thread = findThread(contact.getMedium(), contact.name);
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
    * Callers pass the contact's medium first and its name second; a lookup with the two swapped
    * finds nothing. A new thread starts with both indexes at 0, meaning the server has not been
    * asked yet.
    */
   public static ThreadHistory getOrCreateThread(String contactId, String networkName) {
      synchronized(historyThreads) {
         int size = historyThreads.size();
         for(int i = 0; i < size; ++i) {
            ThreadHistory thread = historyThreads.elementAt(i);
            if(StringUtils.namesEqual(networkName, thread.networkName) && StringUtils.namesEqual(contactId, thread.contactId)) {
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
    * Like getOrCreateThread, but never adds; returns null when no thread matches.
    */
   public static ThreadHistory findThread(String contactId, String networkName) {
      synchronized(historyThreads) {
         int size = historyThreads.size();
         for(int i = 0; i < size; ++i) {
            ThreadHistory thread = historyThreads.elementAt(i);
            if(StringUtils.namesEqual(networkName, thread.networkName) && StringUtils.namesEqual(contactId, thread.contactId)) {
               return thread;
            }
         }

         return null;
      }
   }

   /**
    * Page size for a normal history fetch.
    */
   public static void fetchHistory(MessageWindows.MessageWindow window) {
      loadHistory(window, 25);
   }

   /**
    * Shows the next page for a window that has no fragment. It follows the same order and page
    * rule as fetchMoreHistory: local history, then pending live messages, then cached items, then
    * a server request. The given limit applies only when the thread's current limit is used up.
    */
   public static void loadHistory(final MessageWindows.MessageWindow window, int limit) {
      if(!TrillianAPI.GetInstance().IsSessionReady()) {
         return;
      }
      if(historyListener == null) {
         historyListener = new HistoryListener();
         MessageWindows.getInstance().addListener(historyListener);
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

         boolean active = window.getMessageList().hasItemsBeyondFirst();
         // Both indexes at 0 means the server has never been asked. The flag makes the end of this
         // method report the request if there turns out to be nothing to load.
         if(!active && thread.oldestIndex == 0 && thread.newestIndex == 0) {
            window.historyRequested = true;
         }

         // Pending live messages end this call; cached items and the server request wait for a
         // later call.
         if(thread.pendingMessages.size() > 0) {
            HashMap<Long, Integer> replyCounts = null;
            for(int i = 0; i < thread.pendingMessages.size(); ++i) {
               byte[] body = thread.pendingMessages.elementAt(i).body;
               if(body != null) {
                  long[] info = MessageWindows.MessageWindow.getReplyInfo(body);
                  if(info != null && info[0] != 0L && info[1] >= 2L) {
                     if(replyCounts == null) {
                        replyCounts = new HashMap<>();
                     }
                     replyCounts.put(info[0], (int) info[1]);
                  }
               }
            }

            if(replyCounts != null) {
               window.getMessageList().setReplyCounts(replyCounts);
            }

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
                     nextThreadId = next.body != null ? MessageWindows.MessageWindow.getThreadId(next.body) : 0L;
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
                     threadId = MessageWindows.MessageWindow.getThreadId(message.body);
                  } catch (Throwable e) {
                  }
               }

               window.addMessage(message.fromId, message.toId, message.body, true, message.isIncoming, message.timestamp,
                       message.serverTime, message.flags, true, message.sortKey, message.kind, message.notify,
                       new MessageWindows.MessageWindow.AddCallback() {
                  @Override
                  public final void onAdded(MessageWindows.MessageWindow added, int position) {
                     if(position >= 0) {
                        // The page is counted down as each message is placed, and a
                        // HistoryAddedRunnable is scheduled for every one.
                        thread.fetchLimit--;
                        BackgroundExecutor.execute(new HistoryAddedRunnable(window));
                     }

                  }
               });
            }

            window.scrollTo(window.scrollPosition);
            return;
         }

         if(thread.oldestIndex >= 0 && thread.newestIndex >= 0 || thread.nextIndex < thread.items.size()) {
            HashMap<Long, Integer> replyCounts = null;
            for(int index = thread.nextIndex; index < thread.items.size(); ++index) {
               byte[] body = thread.items.elementAt(index).body;
               if(body != null) {
                  long[] info = MessageWindows.MessageWindow.getReplyInfo(body);
                  if(info != null && info[0] != 0L && info[1] >= 2L) {
                     if(replyCounts == null) {
                        replyCounts = new HashMap<>();
                     }
                     replyCounts.put(info[0], (int) info[1]);
                  }
               }
            }

            if(replyCounts != null) {
               window.getMessageList().setReplyCounts(replyCounts);
            }

            int size = thread.items.size();
            window.getMessageList().batchUpdate = true;
            boolean added = false;
            try {
               long threadId = 0L;
               // index and nextIndex advance together. A break leaves the item that ended the page
               // for the next call.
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
                              itemThreadId = MessageWindows.MessageWindow.getThreadId(body);
                           } catch (Throwable e) {
                              itemThreadId = 0L;
                           }
                        }
                        if(itemThreadId != threadId) {
                           break;
                        }
                     }

                     HistoryItem item = thread.items.elementAt(index);
                     String displayName = ConnectionManager.getInstance().getCurrentIdentityDisplayName();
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

                     // Same rules as in fetchMoreHistory: unknown types are consumed silently, and
                     // timestamp rows appear only for an active account.
                     if(type >= 0 && (type != 150 || window.getMessageList().hasItemsBeyondFirst())) {
                        int position;
                        if("timestamp_generated_message".equalsIgnoreCase(item.type)) {
                           position = window.getMessageList().addDateMarker(true, item.messageId, item.messageId - thread.createdAt, true);
                        } else {
                           position = window.getMessageList().addMessageWithFlags(item.body, item.body.length, type, true, 0, displayName, item.sender, item.sender, item.messageId, item.parentId, item.messageId - thread.createdAt, item.replyId, item.kind, false, true, item.deleted);
                           if(item.messageId > 0L) {
                              window.newestTimestamp = Math.max(window.newestTimestamp, item.messageId);
                           }
                        }

                        added = position >= 0 || added;

                        if(position >= 0) {
                           if(--thread.fetchLimit == 0 && threadId == 0L && item.body != null) {
                              try {
                                 threadId = MessageWindows.MessageWindow.getThreadId(item.body);
                              } catch (Throwable e) {
                              }
                           }

                           window.onMessageAdded(position);
                           ChatMessageItem message = window.getMessageList().findItemById(position);
                           if(message != null) {
                              for (HistoryItem.Attachment attachment : item.attachments) {
                                 if(attachment.type == 1) {
                                    message.addReaction(attachment.data, attachment.label, attachment.value);
                                 } else if(attachment.type == 32770) {
                                    byte[] raw = StringUtils.decodeBytes(attachment.data);
                                    long target;
                                    if(raw != null && raw.length >= 8) {
                                       target = StringUtils.readLong(raw);
                                    } else {
                                       target = 0L;
                                    }

                                    if(target > 0L) {
                                       message.setPrivateReplyTime(target);
                                    }
                                 }
                              }

                              if(message.getReactionCount() > 0) {
                                 message.refreshLayout();
                              }

                              MessageWindows.MessageWindow.refreshMessage(window, message.messageTime);
                           }
                        }
                     }
                  } catch (Throwable e) {
                     ErrorLogger.warn("Trillian/UI", "::GetMoreHistory: exception: " + e.toString());
                  }
               }

               if(added) {
                  window.scrollTo(window.scrollPosition);
                  window.getMessageList().refreshViewAsync();
                  if(!active) {
                     MessageWindows.getInstance().notifyHistoryLoaded(window);
                  }
               }
            } finally {
               window.getMessageList().endBatch();
            }

            // Unlike fetchMoreHistory, there is no loadingMore check here.
            if(!thread.requestInFlight && thread.oldestIndex >= 0 && thread.newestIndex >= 0 && thread.fetchLimit > 0) {
               thread.requestInFlight = true;
               final ContactList.Contact contact = getActiveContact(window);
               BackgroundExecutor.execute(new Runnable() {
                  @Override
                  public final void run() {
                     // Once per thread, an offline window that has not finished loading is marked
                     // loaded; true is passed when the server range was never fetched.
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

                     // Protocol 4 and later fetch by window id and do not run offline. Instead the
                     // request is parked as retryPending and requestInFlight is cleared, and
                     // onWindowStateChanged retries when the window comes back online. Older
                     // protocols fetch by medium and name even when offline.
                     if(TrillianAPI.GetInstance().GetServerProtocolVersion() >= 4) {
                        if(window.isOffline()) {
                           thread.retryPending = true;
                           thread.requestInFlight = false;
                           return;
                        }
                        TrillianAPI.GetInstance().MessageGet(window.windowId, thread.oldestIndex, thread.newestIndex);
                        return;
                     }
                     TrillianAPI.GetInstance().HistoryGet(contact.getMedium(), contact.name, thread.oldestIndex, thread.newestIndex);
                  }
               });
            }
            return;
         }

         // Reached when the server range is exhausted and no cached items remain.
         window.getMessageList().setFirstItemState(0);
         if(window.historyRequested) {
            window.historyRequested = false;
            MessageWindows.getInstance().notifyHistoryRequested(window);
         }
      }

   }

   /**
    * The thread key comes from getActiveContact, so a meta-contact's key can change as its
    * sub-contacts go online or offline.
    */
   public static ThreadHistory getThread(MessageWindows.MessageWindow window) {
      return getOrCreateThread(getActiveContact(window).getMedium(), getActiveContact(window).name);
   }

   /**
    * For a meta-contact, returns the first online sub-contact whose medium has an account. If none
    * qualifies, returns the meta-contact itself.
    */
   public static ContactList.Contact getActiveContact(MessageWindows.MessageWindow window) {
      ContactList.Contact contact = window.contact;
      if(contact.isMultiChat()) {
         for (ContactList.Contact subContact : (java.util.Vector<ContactList.Contact>) contact.getChildren()) {
            if(subContact.isAvailable() && ConnectionManager.getInstance().getFirstConnection(subContact.getMedium()) != null) {
               return subContact;
            }
         }
      }
      return contact;
   }

   /**
    * Drops every cached thread, so the next lookup starts each contact from the unfetched state.
    */
   public static final void clearHistoryCache() {
      synchronized(historyThreads) {
         historyThreads.clear();
      }
   }

   public final ThreadHistory getThread() {
      return getOrCreateThread(getActiveContact(this.messageWindow).getMedium(), getActiveContact(this.messageWindow).name);
   }

   /**
    * Runs through the history view's post. 0 hides the indicator, 1 and 2 show it, and any other
    * value does nothing.
    */
   public final void setLoadingState(final int state) {
      this.messagesView.post(new Runnable() {
         @Override
         public final void run() {
            if(state == 0) {
               MessageWindowHistoryFragment.this.messageWindow.getMessageList().setFirstItemState(0);
            } else if(state == 1 || state == 2) {
               MessageWindowHistoryFragment.this.messageWindow.getMessageList().setFirstItemState(1);
            }

         }
      });
   }

   @Override
   protected MessagesView.ScrollAnimator createScrollView(Context context) {
      return new MessagesViewHistoryScrollView(context, null);
   }

   @Override
   protected MessagesView createMessagesView(Context context) {
      return new FixedMeasureMessagesView(context);
   }

   /**
    * While the list does not fill the view (the available height is at least the content height)
    * and the thread still has cached items or a server range to ask for, the next page is fetched.
    */
   @Override
   public final void onLayoutChanged(View changingView, int heightMeasureSpec) {
      if(this.loadingMore || this.paused || this.messageWindow == null) {
         return;
      }
      if(View.MeasureSpec.getSize(heightMeasureSpec) >= changingView.getMeasuredHeight()) {
         ThreadHistory thread = getThread();
         // As on scrolling to the top: an unfetched thread loads nothing while history is disabled.
         if(thread.oldestIndex == 0 && !thread.requestInFlight && thread.pendingMessages.size() <= 0 && !TrillianAPI.GetInstance().GetCurrentAstraAccount().isHistorySyncEnabled()) {
            return;
         }
         if(thread.nextIndex < thread.items.size() || !thread.requestInFlight && thread.oldestIndex >= 0 && thread.newestIndex >= 0) {
            BackgroundExecutor.execute(new FetchMoreHistoryRunnable(this));
         }
      }
   }

   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if(this.scrollView != null) {
         if(this.messagesView != null) {
            this.messagesView.setListener(this);
         }

         ((MessagesViewHistoryScrollView)this.scrollView).fragment = this;
         if(historyListener == null) {
            historyListener = new HistoryListener();
            MessageWindows.getInstance().addListener(historyListener);
         }

         String medium = getActiveContact(this.messageWindow).getMedium();
         String name = getActiveContact(this.messageWindow).name;
         ThreadHistory thread = getOrCreateThread(medium, name);
         if(this.messageWindow == null) {
            ContactList.Contact contact = ContactList.getInstance().findContactEntry(null, medium, name, null);
            if(contact == null) {
               contact = new ContactList.Contact(medium, name, null, name, null, "Offline", null, null);
            }

            new MessageWindows.MessageWindow(contact, null, -1);
         }

         // An inactive controller replays cached items from the start.
         if(!this.messageList.hasItemsBeyondFirst()) {
            thread.nextIndex = 0;
         }

         // The indicator is hidden only when there is no request, retry or pending message, the
         // server range is unfetched or exhausted, and either history is disabled or the range is
         // exhausted. In all other cases it is shown.
         if(!this.getThread().requestInFlight && !this.getThread().retryPending && this.getThread().oldestIndex <= 0 && this.getThread().pendingMessages.size() <= 0) {
            TrillianAPI.GetInstance().GetCurrentAstraAccount();
            if(!TrillianAPI.GetInstance().GetCurrentAstraAccount().isHistorySyncEnabled() || this.getThread().oldestIndex < 0) {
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
      // Stops fetchMoreHistory from running while the fragment is not visible.
      this.paused = true;
      if(this.messagesView != null) {
         this.messagesView.setListener(null);
      }

   }

   @Override
   public final void onResume() {
      super.onResume();
      if(this.messageWindow != null) {
         // paused stays true when there is no conversation, so such a fragment never fetches
         // history.
         this.paused = false;
         if(this.messagesView != null) {
            this.messagesView.setListener(this);
         }

         // Local history is reloaded on every resume.
         if(this.messageWindow.hasLocalHistory()) {
            this.messageWindow.loadLocalHistory(true, true);
         }
      }

   }

   /**
    * Scroll container that loads older history when the list is at its top, either by scrolling
    * there or by pulling down.
    */
   public static final class MessagesViewHistoryScrollView extends MessagesView.ScrollAnimator {
      public MessageWindowHistoryFragment fragment;
      /**
       * Posted from onScrollChanged with a delay; the fetch itself runs on a background executor.
       */
      public final Runnable loadMoreRunnable = new Runnable() {
         @Override
         public final void run() {
            MessageWindowHistoryFragment fragment = MessagesViewHistoryScrollView.this.fragment;
            BackgroundExecutor.execute(new FetchMoreHistoryRunnable(fragment));
         }
      };
      /**
       * unsetHigh and unsetLow mean "no start position recorded" for pullStartY and pushStartY.
       */
      public final float unsetHigh;
      public final float unsetLow;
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
         // 0 is OVER_SCROLL_ALWAYS, so the list can be pulled past its top edge.
         setOverScrollMode(0);
      }

      // Starts loading older history when the list is pulled down at its top
      public final void trackPull(MotionEvent event) {
         ThreadHistory thread = this.fragment.getThread();
         // Does nothing unless cached items remain or the server range is known.
         if(thread.items.size() - thread.nextIndex > 0 || thread.oldestIndex >= 0 && thread.newestIndex >= 0) {
            int action = event.getAction();
            float low = this.unsetLow;
            float high = this.unsetHigh;
            // 2 is ACTION_MOVE and 1 below is ACTION_UP. Moves are ignored, and lastY is not
            // updated, while a request is outstanding.
            if(action == 2) {
               if(!this.fragment.getThread().requestInFlight) {
                  if(this.fragment.scrollView.getScrollY() <= 0) {
                     float rawY = event.getRawY();
                     float delta = rawY - lastY;
                     // pullStartY records where a downward drag began and resets on any upward
                     // step; pushStartY does the same for upward drags.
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
                     // A drag of more than 30 pixels down fetches once and sets direction to -1.
                     // Another fetch needs an upward drag of more than 30 pixels, or leaving the
                     // top, to re-arm. Example: a downward drag starting at y 400 fetches at y
                     // 431, and moving back up re-arms at y 400.
                     if(event.getRawY() - pullStartY > 30.0F && direction >= 0) {
                        direction = -1;
                        pushStartY = low;
                        BackgroundExecutor.execute(new FetchMoreHistoryRunnable(this.fragment));
                     } else if(event.getRawY() - pushStartY < -30.0F && direction < 0) {
                        direction = 1;
                        pullStartY = high;
                     }
                  } else if(direction < 0) {
                     direction = 1;
                  }
                  lastY = event.getRawY();
               }
            } else if(event.getAction() == 1) {
               // Lifting the finger resets both start positions and the direction.
               pullStartY = high;
               pushStartY = low;
               direction = 0;
            }
         }
      }

      @Override
      public final boolean onInterceptTouchEvent(MotionEvent event) {
         // trackPull runs here and again in onTouchEvent.
         trackPull(event);
         try {
            MessageWindowActivity fragment = this.fragment;
            if(fragment != null) {
               NewMessageBar bar = fragment.inputPanel;
               if(bar != null) {
                  // Errors from the new-message bar are swallowed, so interception always reaches
                  // the superclass.
                  bar.OnHandleTouchEventOutsideView(event);
               }
            }
         } catch (Throwable e) {
         }
         return super.onInterceptTouchEvent(event);
      }

      @Override
      public final void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
         // Loads more when the list reaches its top and the fragment is not paused. The
         // visible-item update at the end runs on every scroll.
         Runnable loadMore = this.loadMoreRunnable;
         super.onScrollChanged(left, top, oldLeft, oldTop);
         checkTop: {
            if(this.fragment.scrollView.getScrollY() <= 0) {
               MessageWindowHistoryFragment fragment = this.fragment;
               if(!fragment.paused) {
                  MessageWindows.MessageWindow window = fragment.messageWindow;
                  MessageStore account = window != null ? window.getMessageList() : null;
                  if(account != null && account.isThreadMode()) {
                     try {
                        // Pages the open thread from its oldest loaded message. This happens only
                        // once the thread is loaded, in NORMAL mode, not already loading and not
                        // complete, and only with positive timestamps.
                        if(account.threadLoaded && account.threadMode == MessageStore.ThreadMode.NORMAL && account.chatWindow != null && !account.loadingThread && !account.threadComplete) {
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
                        // An unfetched thread with no request and no pending messages loads
                        // nothing when history is disabled; the break skips the scheduling below.
                        if(this.fragment.getThread().oldestIndex == 0 && !this.fragment.getThread().requestInFlight && this.fragment.getThread().pendingMessages.size() <= 0) {
                           TrillianAPI.GetInstance().GetCurrentAstraAccount();
                           if(!TrillianAPI.GetInstance().GetCurrentAstraAccount().isHistorySyncEnabled() || this.fragment.getThread().oldestIndex < 0) {
                              break checkTop;
                           }
                        }
                        // The indicator is shown only when pending messages exist or the server
                        // range is known.
                        if(this.fragment.getThread().pendingMessages.size() > 0 || this.fragment.getThread().oldestIndex >= 0) {
                           MessageWindows.MessageWindow current = this.fragment.messageWindow;
                           if(current != null) {
                              MessageStore currentAccount = current.getMessageList();
                              if(currentAccount != null) {
                                 currentAccount.setFirstItemState(1);
                              }
                           }
                        }
                        // Removing the callback first debounces: a burst of scroll events produces
                        // a single fetch 200 ms after the last one.
                        removeCallbacks(loadMore);
                        postDelayed(loadMore, 200L);
                     } catch (Throwable e) {
                        ErrorLogger.log(e, new StringBuilder("::onScrollChanged: exception: "), "Trillian/UI");
                     }
                  }
               }
            }
         }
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
            // Failures here are logged and do not stop pull tracking or normal touch handling.
            fragment.inputPanel.OnHandleTouchEventOutsideView(event);
         } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::onTouchEvent: exception: "), "Trillian/UI");
         }
         trackPull(event);
         return super.onTouchEvent(event);
      }
   }

   /**
    * A live message held until it can be shown; its fields are passed straight to
    * ChatWindow.addMessage.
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

   /**
    * Paging state for one contact. Both indexes at 0 means never fetched, and both at -1 means the
    * server reported an empty range; otherwise they hold the range to request next. nextIndex is
    * the first cached item not yet shown.
    */
   public static final class ThreadHistory {
      public int newestIndex = 0;
      public int oldestIndex = 0;
      public int nextIndex;
      /**
       * Base for the relative offsets passed with each message; reset only when onHistorySet wipes
       * the thread.
       */
      public long createdAt = System.currentTimeMillis();
      public String contactId;
      public String networkName;
      public boolean requestInFlight = false;
      /**
       * Timestamps requested and not yet answered; guarded by the historyThreads monitor.
       */
      public final HashSet<Long> requestedIds = new HashSet<>();
      public final HashSet<Long> requestedSets = new HashSet<>();
      public final Vector<HistoryItem> items = new Vector<>();
      /**
       * Holds the first timestamp of each parsed batch and is used to spot a batch that was
       * already received.
       */
      public final Vector<Long> itemTimes = new Vector<>();
      /**
       * Running total of items after each batch; see HistorySetParser.endDocument.
       */
      public final Vector<Integer> itemOffsets = new Vector<>();
      public final Vector<PendingMessage> pendingMessages = new Vector<>();
      public final Vector<PendingMessage> queuedMessages = new Vector<>();
      /**
       * Starts true so live messages are held until flushPendingMessages runs.
       */
      public boolean queueing = true;
      public boolean retryPending = false;
      public boolean refreshed = false;
      /**
       * Messages left in the current page; 0 or less means the next load starts a new page.
       */
      public int fetchLimit;
   }

   public static final class FixedMeasureMessagesView extends MessagesView {
      public FixedMeasureMessagesView(Context context) {
         super(context);
      }

      @Override
      public final void setMeasuredSize(int width, int height) {
         this.setMeasuredDimension(width, height);
      }
   }

   /**
    * Receives server replies and window events for all history threads.
    */
   public static final class HistoryListener implements MessageWindows.MessageWindowListener {
      public final void onListCleared() {
      }

      public final void onWindowOpened(MessageWindows.MessageWindow window) {
      }

      public final void onConnectionStateChanged(boolean connected) {
      }

      public final void onWindowsReordered() {
      }

      public final void onTypingChanged(MessageWindows.MessageWindow window, boolean typing) {
      }

      public final void onAccountsChanged() {
      }

      public final void onSessionStarted() {
      }

      public final void onSessionEnded() {
      }

      public final void onMessageReceived(int position, byte[] body, ChatMessageItem message, MessageWindows.MessageWindow window, String sender, boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
      }

      /**
       * Closing a window drops its cached thread, so reopening starts unfetched. Outstanding
       * requests for the window id are removed in the background.
       */
      @Override
      public final void onWindowRemove(MessageWindows.MessageWindow window) {
         synchronized(MessageWindowHistoryFragment.historyThreads) {
            ThreadHistory thread = MessageWindowHistoryFragment.findThread(MessageWindowHistoryFragment.getActiveContact(window).getMedium(), MessageWindowHistoryFragment.getActiveContact(window).name);
            if(thread != null) {
               MessageWindowHistoryFragment.historyThreads.remove(thread);
            }
         }

         int windowId = window.windowId;
         BackgroundExecutor.execute(new HistoryRequestRemover(windowId));
      }

      @Override
      public final void onWindowActivated(MessageWindows.MessageWindow window) {
      }

      @Override
      public final void onWindowUpdated(MessageWindows.MessageWindow window) {
         BackgroundExecutor.execute(new WindowUpdateRunnable(window, 3));
      }

      public final void onUnreadCountChanged() {
      }

      public final void onSettingsChanged() {
      }

      public final void onWindowRenamed(MessageWindows.MessageWindow window) {
      }

      /**
       * Two independent steps, each with its own error handling. First, on success, the payload
       * fills in messages the window was waiting for as reaction targets. Second, it is applied to
       * the contact's history thread: on success it answers timestamp requests, and on any other
       * event or result it is treated as the next history range.
       */
      @Override
      public final void onMessageSet(int windowId, int event, int result, int oldestIndex, int newestIndex, String payload) {
         try {
            if (event == 0 && result == 0) {
               MessageWindows.MessageWindow w = MessageWindows.getInstance().findWindow(windowId, 1);
               if (w != null) {
                  boolean noTargets;
                  // Only the emptiness test holds the lock; MessageRecordParser removes targets
                  // under the same lock as it finds them.
                  synchronized (w.pendingReactionTargets) {
                     noTargets = w.pendingReactionTargets.isEmpty();
                  }
                  if (!noTargets && w.getMessageList() != null) {
                     MessageRecordParser mp = new MessageRecordParser(w);
                     new XmlParser().parse(payload, mp);
                     if (!mp.addedTimestamps.isEmpty()) {
                        w.getMessageList().refreshAllItems();
                        String me = TrillianAPI.GetInstance().GetAstraAccountName();
                        for (Long tid : mp.addedTimestamps) {
                           ChatMessageItem mf = w.getMessageList().findItemByTime(tid);
                           if (mf != null) {
                              for (HistoryItem.Attachment a : mp.attachments) {
                                 // Only attachments belonging to the message just added are
                                 // applied to it.
                                 if (a.messageTime != tid) continue;
                                 if (a.type == 1) mf.addReaction(a.data, a.label, a.value);
                                 else if (a.type == 32770) {
                                    long fid = 0;
                                    byte[] raw = StringUtils.decodeBytes(a.data);
                                    if (raw != null && raw.length >= 8) fid = StringUtils.readLong(raw);
                                    if (fid > 0) mf.setPrivateReplyTime(fid);
                                 }
                                 if (me != null) EventBus.getDefault().post(new ReactionEvent(me, w.windowId, a.messageTime, a.value, a.type, a.label, a.data));
                              }
                              if (mf.getReactionCount() > 0) mf.refreshLayout();
                           }
                           MessageWindows.MessageWindow.refreshMessage(w, tid);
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
            MessageWindows.MessageWindow w = MessageWindows.getInstance().findWindow(windowId, 0);
            if (w == null) return;
            // The thread key uses the window's own contact, not getActiveContact.
            String contactName = w.contact.getMedium();
            String networkName = w.contact.name;
            MessageStore acct = w.getMessageList();
            HistorySetParser p;
            synchronized (MessageWindowHistoryFragment.historyThreads) {
               t = MessageWindowHistoryFragment.findThread(contactName, networkName);
               if (t == null) return;
               // The shared parser's fields are set while the lock is held, before either path
               // below runs.
               p = MessageWindowHistoryFragment.historySetState;
               p.thread = t;
               p.windowId = windowId;
               p.accountName = TrillianAPI.GetInstance().GetAstraAccountName();
            }
            if (event == 0 && result == 0) {
               // requestedIds and requestedSets can both be non-empty; the same payload is then
               // parsed once for each.
               if (acct != null && !t.requestedIds.isEmpty()) {
                  try {
                     ReactionFetchParser rfp = new ReactionFetchParser(acct, t, TrillianAPI.GetInstance().GetAstraAccountName(), windowId);
                     new XmlParser().parse(payload, rfp);
                  } catch (Throwable e) {
                     ErrorLogger.error("Trillian/Network", "::OnMessageSet phantom grab: " + e.toString());
                  }
               }
               if (!t.requestedSets.isEmpty()) {
                  try {
                     MessageWindows.MessageWindow wCb = MessageWindows.getInstance().findWindow(windowId, 1);
                     if (wCb != null) {
                        ThreadFetchParser tp = new ThreadFetchParser(t, wCb);
                        new XmlParser().parse(payload, tp);
                        // The account is refreshed before reply ranges are applied, so findMessage
                        // can see the messages this parser added.
                        if (tp.addedCount > 0 && wCb.getMessageList() != null) wCb.getMessageList().refreshAllItems();
                        MessageStore acctCb = wCb.getMessageList();
                        if (acctCb != null && !tp.replies.isEmpty()) {
                           HashSet<Long> affected = new HashSet<>();
                           for (long[] reply : tp.replies) {
                              ChatMessageItem mf = acctCb.findItemByTime(reply[0]);
                              if (mf != null) {
                                 mf.setPrivateReplyTime(reply[2]);
                                 affected.add(reply[0]);
                              }
                           }
                           for (Long tidCb : affected) {
                              MessageWindows.MessageWindow.refreshMessage(wCb, tidCb);
                              ChatMessageItem mf = acctCb.findItemByTime(tidCb);
                              if (mf != null && mf.getReactionCount() > 0) wCb.updateMessage(mf);
                           }
                        }
                     }
                  } catch (Throwable e) {
                     ErrorLogger.error("Trillian/Network", "::OnMessageSet reply ingest: " + e.toString());
                  }
               }
               // With no timestamp request left, a window that is offline, inactive or detached
               // while still waiting for history has its range marked exhausted and its pending
               // flags cleared, so it stops waiting.
               if (t.requestedIds.isEmpty() && t.requestedSets.isEmpty()) {
                  try {
                     MessageWindows cMgr = MessageWindows.getInstance();
                     MessageWindows.MessageWindow w1 = cMgr.findWindow(windowId, 1);
                     boolean offline = w1 == null || w1.getMessageList() == null || !w1.getMessageList().hasItemsBeyondFirst()
                             || w1.getMessageList().getMessagesView() == null;
                     boolean stillNeeds = t.requestInFlight || t.retryPending
                             || (w1 != null && w1.historyRequested);
                     if (offline && stillNeeds) {
                        t.requestInFlight = false;
                        t.retryPending = false;
                        t.newestIndex = -1;
                        t.oldestIndex = -1;
                        ActivityQueue.getInstance().post(new HistoryResetRunnable(w1, windowId));
                     }
                  } catch (Throwable e) {}
               }
               // The success path never touches the history range below.
               return;
            }
            // A history payload is applied only while a request is outstanding; otherwise it is
            // ignored.
            if (t.requestInFlight) {
               t.requestInFlight = false;
               MessageWindowHistoryFragment.xmlParser.parse(payload, p);
               t.oldestIndex = oldestIndex;
               t.newestIndex = newestIndex;
               // An empty range from the server is stored as -1, -1 so it is not confused with the
               // unfetched 0, 0.
               if (oldestIndex == 0 && newestIndex == 0) {
                  t.newestIndex = -1;
                  t.oldestIndex = -1;
               }
               ActivityQueue.getInstance().post(new HistorySetChecker(networkName, contactName));
            }
         } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::OnMessageSet: exception: "), "Trillian/UI");
            try {
               // Clears the flag so a failed reply does not block a later fetch.
               t.requestInFlight = false;
            } catch (Throwable ignored) {
               ErrorLogger.log(ignored, new StringBuilder("::OnMessageSet: exception: "), "Trillian/UI");
            }
         }
      }

      public final void onStatusChanged() {
      }

      public final void onWindowMuted(MessageWindows.MessageWindow window, boolean muted) {
      }

      @Override
      public final void onWindowOpenedOnServerStatusChanged(MessageWindows.MessageWindow window) {
         // Coming online retries a request parked by loadHistory; going offline drops the thread
         // so it is fetched again later.
         if(!window.isOffline()) {
            ThreadHistory thread = MessageWindowHistoryFragment.findThread(window.contact.getMedium(), window.contact.name);
            if(thread != null && thread.retryPending) {
               thread.retryPending = false;
               MessageWindowHistoryFragment.fetchHistory(window);
            }
         } else {
            synchronized(MessageWindowHistoryFragment.historyThreads) {
               ThreadHistory thread = MessageWindowHistoryFragment.findThread(MessageWindowHistoryFragment.getActiveContact(window).getMedium(), MessageWindowHistoryFragment.getActiveContact(window).name);
               if(thread != null) {
                  MessageWindowHistoryFragment.historyThreads.remove(thread);
               }
            }
         }

      }

      /**
       * Applies a history range reply. The local thread is used after parsing because endDocument
       * clears parser.thread.
       */
      @Override
      public final void onHistorySet(String contact, String network, int oldIdx, int newIdx, String historyXml) {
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
            }
            MessageWindowHistoryFragment.xmlParser.parse(historyXml, parser);
            // The thread is wiped back to the unfetched 0, 0 state, and the range in this reply is
            // discarded.
            if (parser.duplicate) {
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
            if (!parser.duplicate) {
               thread.oldestIndex = oldIdx;
               thread.newestIndex = newIdx;
               if (oldIdx == 0 && newIdx == 0) {
                  thread.newestIndex = -1;
                  thread.oldestIndex = -1;
               }
            }
            // Cleared in both cases so the next page can be requested.
            thread.requestInFlight = false;
            ActivityQueue.getInstance().post(new HistorySetChecker(network, contact));
         } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::OnHistorySet: exception: "), "Trillian/UI");
         }
      }

      public final void onWindowCleared(MessageWindows.MessageWindow window) {
      }

      public final void onWindowRefreshed(MessageWindows.MessageWindow window) {
      }

      public final void onWindowActiveChanged(MessageWindows.MessageWindow window, boolean active) {
         // Becoming inactive is handled like closing.
         if(!active) {
            this.onWindowRemove(window);
         }

      }

      public final void onWindowTitleChanged(MessageWindows.MessageWindow window) {
      }

      /**
       * Reads messages the window requested as reaction targets. Items whose timestamp is not in
       * pendingReactionTargets are ignored, and removing each one under the lock means it is added
       * at most once. Attachments are collected for every message in the payload and matched later
       * by messageTime.
       */
      public static final class MessageRecordParser extends XmlParser.XmlHandler {
         public ThreadHistory thread;
         public final ArrayList<Long> addedTimestamps = new ArrayList<>();
         public final ArrayList<HistoryItem.Attachment> attachments = new ArrayList<>();
         public final MessageWindows.MessageWindow window;

         public MessageRecordParser(MessageWindows.MessageWindow window) {
            this.window = window;
         }

                  public final void startElement(String name, Hashtable<String, String> attributes) {
            if(name == null) {
               return;
            }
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
               // An attachment without a positive time is dropped.
               if(attachmentTime > 0L) {
                  try {
                     String value = StringUtils.unescape(attributes.get("t"));
                     if(value != null && !value.isEmpty()) {
                        type = Integer.parseInt(value);
                     }
                  } catch (Throwable e) {
                  }
                  String from = StringUtils.unescape(attributes.get("f"));
                  String rawData = attributes.get("ad");
                  // Types 32770 and 32769 keep their data encoded; all other types are decoded as
                  // text.
                  String data = type != 32770 && type != 32769 ? StringUtils.decodeText(StringUtils.unescape(rawData)) : StringUtils.unescape(rawData);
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
                     String value = StringUtils.unescape(attributes.get("ur"));
                     if(value != null && !value.isEmpty()) {
                        type = Integer.parseInt(value);
                     }
                  } catch (Throwable e) {
                  }
                  try {
                     String value = StringUtils.unescape(attributes.get("ir"));
                     if(value != null && !value.isEmpty()) {
                        replyId = Long.parseLong(value);
                     }
                  } catch (Throwable e) {
                  }
                  String recipient = StringUtils.unescape(attributes.get("r"));
                  // The r attribute wins over u when both are present.
                  String sender = recipient == null ? StringUtils.unescape(attributes.get("u")) : recipient;
                  String messageType = StringUtils.unescape(attributes.get("ty"));
                  String text = StringUtils.unescape(attributes.get("te"));
                  byte[] body = StringUtils.getBytes(text == null ? "" : text, "UTF-8");
                  String displayName = ConnectionManager.getInstance().getCurrentIdentityDisplayName();
                  int kind;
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
                     MessageWindows.MessageWindow current = this.window;
                     MessageStore account = current.getMessageList();
                     if(account != null) {
                        // The thread is looked up only when needed, for the createdAt base of the
                        // offset.
                        if(this.thread == null) {
                           this.thread = MessageWindowHistoryFragment.getThread(current);
                        }
                        account.addMessageWithFlags(body, body.length, kind, true, 0, displayName, sender, sender, timestamp, parentId, timestamp - this.thread.createdAt, replyId, type, false, false, false);
                        this.addedTimestamps.add(Long.valueOf(timestamp));
                     }
                  }
               }
            }
         }
      }

      /**
       * Applies replies to requestedIds. Each requested timestamp is answered once: the item is
       * saved to MessageStore and an on-screen update is posted. Attachments are forwarded only
       * for items found earlier in the same payload, so they must follow their item.
       */
      public static final class ReactionFetchParser extends XmlParser.XmlHandler {
         public final HashSet<Long> foundTimestamps = new HashSet<>();
         public final MessageStore account;
         public final ThreadHistory thread;
         public final String accountName;
         public final int windowId;

         public ReactionFetchParser(MessageStore account, ThreadHistory thread, String accountName, int windowId) {
            this.account = account;
            this.thread = thread;
            this.accountName = accountName;
            this.windowId = windowId;
         }

                  public final void startElement(String name, Hashtable<String, String> attributes) {
            if(name == null) {
               return;
            }
            int type = 0;
            if(name.compareTo("i") == 0) {
               long timestamp;
               try {
                  String value = attributes.get("ts");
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
               String messageType = StringUtils.unescape(attributes.get("ty"));
               String text = StringUtils.unescape(attributes.get("te"));
               byte[] body = StringUtils.getBytes(text == null ? "" : text, "UTF-8");
               int deleted;
               // Deleted messages are recognised by prefix. Among them, only the exact,
               // case-sensitive "deletedmessage_outgoing" counts as outgoing.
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

               String sender = StringUtils.unescape(attributes.get("r"));
               if(sender == null) {
                  sender = StringUtils.unescape(attributes.get("u"));
               }

               MessageStore target = this.account;
               String messageText = "";
               if(body != null) {
                  try {
                     if(body.length > 0) {
                        // Example: a 4-byte body ending in 0 converts 3 bytes, while a body of a
                        // single 0 byte leaves the text empty.
                        int length = body.length;
                        // Drop a trailing NUL terminator
                        if(body[length - 1] == 0) {
                           length--;
                        }
                        if(length > 0) {
                           messageText = StringUtils.bytesToString(body, length);
                        }
                     }
                  } catch (Throwable e) {
                  }
               }

               MessageStore.MessageUpdate update = new MessageStore.MessageUpdate();
               update.text = messageText;
               update.outgoing = outgoing;
               update.deleted = deleted != 0;
               update.sender = sender;
               String ownAccount = TrillianAPI.GetInstance().GetAstraAccountName();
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
                     // Every element of target.messages is cast to ReactionHost. Replies are
                     // counted as non-placeholder conversations whose parent is this timestamp.
                     ReactionHost host = (ReactionHost)target.messages.elementAt(i);
                     if(host instanceof ChatMessageItem && !(host instanceof MessageStore.Placeholder) && ((ChatMessageItem)host).parentTimestamp == timestamp) {
                        ++loadedReplies;
                     }
                  }
               }

               // The larger count wins, e.g. 3 stored and 5 loaded gives 5.
               update.replyCount = Math.max(storedReplies, loadedReplies);

               try {
                  String currentAccount = TrillianAPI.GetInstance().GetAstraAccountName();
                  if(currentAccount != null && target.chatWindow != null) {
                     int kind = outgoing ? 3 : 2;
                     String storedSender = outgoing ? null : sender;
                     // Outgoing messages are stored with kind 3 and no sender, others with kind 2.
                     // Storage failures are ignored so the on-screen update still happens.
                     MessageStore.getInstance().saveMessage(currentAccount, target.chatWindow.windowId, storedSender, messageText, kind, timestamp, 0L, 0L, 0, 0, 0, 0, 0, deleted, 0);
                     if(deleted != 0) {
                        MessageStore.getInstance().markDeleted(target.chatWindow.windowId, timestamp, currentAccount);
                     }
                  }
               } catch (Throwable e) {
               }

               MessageUpdateRunnable task = new MessageUpdateRunnable(target, timestamp, update);
               View view = target.getMessagesView();
               // The main handler is used when the account has no root view.
               if(view != null) {
                  view.post(task);
               } else {
                  ActivityQueue.getInstance().post(task);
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
                        String value = StringUtils.unescape(attributes.get("t"));
                        if(value != null && !value.isEmpty()) {
                           type = Integer.parseInt(value);
                        }
                     } catch (Throwable e) {
                     }
                     String from = StringUtils.unescape(attributes.get("f"));
                     String rawData = attributes.get("ad");
                     String data = type != 32770 && type != 32769 ? StringUtils.decodeText(StringUtils.unescape(rawData)) : StringUtils.unescape(rawData);
                     EventBus.getDefault().post(new ReactionFetchEvent(this, messageTime, attachmentTime, type, from, data));
                  }
               }
            }
         }
      }

      /**
       * Applies replies to requestedSets. Each answered message replaces any existing copy. Type
       * 32770 attachments produce reply records of {message time, attachment time, target}, of
       * which onMessageSet uses the first and third values.
       */
      public static final class ThreadFetchParser extends XmlParser.XmlHandler {
         public int addedCount = 0;
         public final ArrayList<long[]> replies = new ArrayList<>();
         public final MessageWindows.MessageWindow window;
         public final ThreadHistory thread;

         public ThreadFetchParser(ThreadHistory thread, MessageWindows.MessageWindow window) {
            this.window = window;
            this.thread = thread;
         }

                  public final void startElement(String name, Hashtable<String, String> attributes) {
            if(name == null) {
               return;
            }
            // kind starts at 2, and the incoming private branch below leaves it unchanged.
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
                  String value = StringUtils.unescape(attributes.get("t"));
                  if(value != null && !value.isEmpty()) {
                     type = Integer.parseInt(value);
                  } else {
                     type = 0;
                  }
               } catch (Throwable e) {
                  type = 0;
               }
               if(type == 32770) {
                  long attachmentTime = 0L;
                  try {
                     String value = attributes.get("at");
                     attachmentTime = value != null && !value.isEmpty() ? Long.parseLong(value) : 0L;
                  } catch (Throwable e) {
                  }
                  if(attachmentTime > 0L) {
                     String data = StringUtils.unescape(attributes.get("ad"));
                     byte[] raw = StringUtils.decodeBytes(data);
                     long target;
                     if(raw != null && raw.length >= 8) {
                        target = StringUtils.readLong(raw);
                     } else {
                        target = 0L;
                     }
                     if(target > 0L) {
                        this.replies.add(new long[]{messageTime, attachmentTime, target});
                        String accountName = TrillianAPI.GetInstance().GetAstraAccountName();
                        if(accountName != null) {
                           int windowId = this.window.windowId;
                           String from = StringUtils.unescape(attributes.get("f"));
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
                     String value = StringUtils.unescape(attributes.get("ur"));
                     if(value != null && !value.isEmpty()) {
                        itemKind = Integer.parseInt(value);
                     }
                  } catch (Throwable e) {
                  }
                  try {
                     String value = StringUtils.unescape(attributes.get("ir"));
                     if(value != null && !value.isEmpty()) {
                        replyId = Long.parseLong(value);
                     }
                  } catch (Throwable e) {
                  }
                  String sender = StringUtils.unescape(attributes.get("r"));
                  if(sender == null) {
                     sender = StringUtils.unescape(attributes.get("u"));
                  }
                  String messageType = StringUtils.unescape(attributes.get("ty"));
                  String text = StringUtils.unescape(attributes.get("te"));
                  byte[] body = StringUtils.getBytes(text == null ? "" : text, "UTF-8");
                  String displayName = ConnectionManager.getInstance().getCurrentIdentityDisplayName();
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
                     MessageStore account = this.window.getMessageList();
                     if(account != null) {
                        // Removed first so a fetched message replaces an existing copy instead of
                        // appearing twice.
                        account.deleteMessages(null, null, 0, 0, timestamp);
                        account.addMessageWithFlags(body, body.length, kind, true, 0, displayName, sender, sender, timestamp, parentId, timestamp - this.thread.createdAt, replyId, itemKind, false, false, false);
                        this.addedCount++;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * One cached history entry; messageId is the item's timestamp from the payload.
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
    * Appends one server batch to a thread's cached items. It must be run through the shared
    * xmlParser, and thread must be set before startDocument.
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
         // itemOffsets holds running totals: a first batch of 25 adds 25, and a following batch of
         // 10 adds 35. An empty batch adds nothing.
         if(this.addedCount > 0) {
            if(!this.thread.itemOffsets.isEmpty()) {
               int count = this.addedCount;
               this.addedCount = this.thread.itemOffsets.lastElement().intValue() + count;
            }

            this.thread.itemOffsets.add(Integer.valueOf(this.addedCount));
         }

         // Cleared so the shared parser holds no thread between parses.
         this.thread = null;
      }

      @Override
      public final void startElement(String name, Hashtable<String, String> attributes) {
         int type = 0;
         if(name.compareTo("a") == 0) {
            // Attachments belong to the last item parsed.
            if(this.currentItem != null) {
               String from = StringUtils.unescape(attributes.get("f"));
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

               String typeText = StringUtils.unescape(attributes.get("t"));
               if(typeText != null && !typeText.isEmpty()) {
                  try {
                     type = Integer.parseInt(typeText);
                  } catch (Throwable e) {
                     ErrorLogger.log(e, new StringBuilder("::StartElement: exception: "), "Trillian/UI");
                  }
               }

               String rawData = attributes.get("ad");
               String data = type != 32770 && type != 32769 ? StringUtils.decodeText(StringUtils.unescape(rawData)) : StringUtils.unescape(rawData);
               HistoryItem.Attachment attachment = new HistoryItem.Attachment(type, messageTime, attachmentTime, from, data);
               this.currentItem.attachments.add(attachment);
               String account = this.accountName;
               // Events are posted only with an account name and a positive attachment time.
               if(account != null && attachmentTime > 0L) {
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

            String sender = StringUtils.unescape(attributes.get("r"));
            String messageType = StringUtils.unescape(attributes.get("ty"));
            String text = StringUtils.unescape(attributes.get("te"));
            String kindText = StringUtils.unescape(attributes.get("ur"));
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

            String replyText = StringUtils.unescape(attributes.get("ir"));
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
               sender = StringUtils.unescape(attributes.get("u"));
            }

            // nm equal to "1" marks the item as deleted.
            boolean flagged = StringUtils.valueEquals(attributes.get("nm"), "1");
            // Only the first item of each batch is checked, and only against the first timestamps
            // of earlier batches.
            if(this.firstItem) {
               this.firstItem = false;
               // The first item of a batch already known means the history was reset
               if(this.thread.itemTimes.contains(timestamp)) {
                  this.duplicate = true;
                  // Stops the shared parser so nothing else from this batch is added.
                  MessageWindowHistoryFragment.xmlParser.stop();
                  return;
               }

               this.thread.itemTimes.add(Long.valueOf(timestamp));
            }

            byte[] body = StringUtils.getBytes(text, "UTF-8");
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
               // insertIndex stays fixed for the whole batch, so each new item goes in front of
               // the items added before it and the batch ends up stored in reverse document order.
               // Example: with 10 cached items, the first item of the batch lands at 10 and moves
               // to 11 when the second is inserted at 10.
               this.thread.items.add(this.insertIndex, item);
            }

            int kind;
            boolean outgoing;
            boolean deletedMessage;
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
               // Deleted messages are sent with a fixed run of non-breaking spaces instead of
               // their text, and outgoing messages carry no sender.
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
         // New items are placed after everything already cached.
         this.insertIndex = this.thread.items.size();
      }
   }

   /**
    * Counts a replayed pending message against the page and, once it is placed, restores the
    * saved scroll position through the list view.
    */
   public static final class FetchMoreAddCallback implements MessageWindows.MessageWindow.AddCallback {
      public final MessageWindowHistoryFragment fragment;
      public final ThreadHistory thread;
      public final boolean active;

      public FetchMoreAddCallback(MessageWindowHistoryFragment fragment, ThreadHistory thread, boolean active) {
         this.fragment = fragment;
         this.thread = thread;
         this.active = active;
      }

      @Override
      public final void onAdded(MessageWindows.MessageWindow window, int position) {
         if(position >= 0) {
            thread.fetchLimit--;
            View view = fragment.messagesView;
            if(view != null) {
               view.post(new ScrollRestoreRunnable(fragment, active));
            }
         }
      }
   }

   /**
    * Puts the list back at its saved scroll position after a page was laid out, lets the next
    * page load, and announces the loaded history for a window that was not active.
    */
   public static final class ScrollRestoreRunnable implements Runnable {
      public final MessageWindowHistoryFragment fragment;
      public final boolean active;

      public ScrollRestoreRunnable(MessageWindowHistoryFragment fragment, boolean active) {
         this.fragment = fragment;
         this.active = active;
      }

      @Override
      public final void run() {
         try {
            fragment.messageWindow.scrollTo(fragment.messageWindow.scrollPosition);
            fragment.loadingMore = false;
            if(!active) {
               MessageWindows.getInstance().notifyHistoryLoaded(fragment.messageWindow);
            }
         } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::ScrollRestore: exception: "), "Trillian/UI");
         }
      }
   }

   /**
    * Announces history placed for a window without a fragment.
    */
   public static final class HistoryAddedRunnable implements Runnable {
      public final MessageWindows.MessageWindow window;

      public HistoryAddedRunnable(MessageWindows.MessageWindow window) {
         this.window = window;
      }

      @Override
      public final void run() {
         MessageWindows.getInstance().notifyHistoryLoaded(window);
      }
   }

   /**
    * Asks the server for the thread's next range for the fragment's window, by window id from
    * protocol 4 on (parked while the window is offline), else by medium and name.
    */
   public static final class HistoryRequestRunnable implements Runnable {
      public final MessageWindowHistoryFragment fragment;
      public final ThreadHistory thread;
      public final ContactList.Contact contact;

      public HistoryRequestRunnable(MessageWindowHistoryFragment fragment, ThreadHistory thread, ContactList.Contact contact) {
         this.fragment = fragment;
         this.thread = thread;
         this.contact = contact;
      }

      @Override
      public final void run() {
         MessageWindows.MessageWindow window = fragment.messageWindow;
         if(TrillianAPI.GetInstance().GetServerProtocolVersion() >= 4) {
            if(window.isOffline()) {
               thread.retryPending = true;
               thread.requestInFlight = false;
               return;
            }
            TrillianAPI.GetInstance().MessageGet(window.windowId, thread.oldestIndex, thread.newestIndex);
            return;
         }
         TrillianAPI.GetInstance().HistoryGet(contact.getMedium(), contact.name, thread.oldestIndex, thread.newestIndex);
      }
   }

   /**
    * Orders held live messages by their timestamp, oldest first.
    */
   public static final class PendingMessageComparator implements java.util.Comparator<Object> {
      @Override
      public final int compare(Object left, Object right) {
         return Long.compare(((PendingMessage)left).timestamp, ((PendingMessage)right).timestamp);
      }
   }

   /**
    * Runs fetchMoreHistory for a fragment off the UI thread.
    */
   public static final class FetchMoreHistoryRunnable implements Runnable {
      public final MessageWindowHistoryFragment fragment;

      public FetchMoreHistoryRunnable(MessageWindowHistoryFragment fragment) {
         this.fragment = fragment;
      }

      @Override
      public final void run() {
         try {
            MessageWindowHistoryFragment.fetchMoreHistory(fragment);
         } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::GetMoreHistory: exception: "), "Trillian/UI");
         }
      }
   }

   /**
    * Drops the queued history requests of a closed window.
    */
   public static final class HistoryRequestRemover implements Runnable {
      public final int windowId;

      public HistoryRequestRemover(int windowId) {
         this.windowId = windowId;
      }

      @Override
      public final void run() {
         TrillianAPI.GetInstance().GetNetworkCommunicator().releaseWindow(windowId);
      }
   }

   /**
    * An updated window asks for its history if it still needs it.
    */
   public static final class WindowUpdateRunnable implements Runnable {
      public final MessageWindows.MessageWindow window;
      public final int reason;

      public WindowUpdateRunnable(MessageWindows.MessageWindow window, int reason) {
         this.window = window;
         this.reason = reason;
      }

      @Override
      public final void run() {
         MessageWindowHistoryFragment.requestHistoryIfNeeded(window);
      }
   }

   /**
    * A window whose range was marked exhausted stops waiting: its loading indicator is hidden and
    * the pending history request is reported.
    */
   public static final class HistoryResetRunnable implements Runnable {
      public final MessageWindows.MessageWindow window;
      public final int windowId;

      public HistoryResetRunnable(MessageWindows.MessageWindow window, int windowId) {
         this.window = window;
         this.windowId = windowId;
      }

      @Override
      public final void run() {
         if(window == null) {
            return;
         }
         if(window.getMessageList() != null) {
            window.getMessageList().setFirstItemState(0);
         }
         if(window.historyRequested) {
            window.historyRequested = false;
            MessageWindows.getInstance().notifyHistoryRequested(window);
         }
      }
   }

   /**
    * After a history range reply: if the current fragment shows this contact, paging continues
    * there. With no current fragment, every window of the contact loads a page. If another contact
    * is shown, nothing happens.
    */
   public static final class HistorySetChecker implements Runnable {
      public final String name;
      public final String medium;

      public HistorySetChecker(String name, String medium) {
         this.name = name;
         this.medium = medium;
      }

      @Override
      public final void run() {
         try {
            final MessageWindowHistoryFragment current = (MessageWindowHistoryFragment)MessageWindowsActivity.GetCurrentMessageWindowActivity();
            if(current != null) {
               MessageWindows.MessageWindow window = current.messageWindow;
               if(window != null && StringUtils.sameText(getActiveContact(window).name, name) && StringUtils.sameText(getActiveContact(window).getMedium(), medium)) {
                  BackgroundExecutor.execute(new FetchMoreHistoryRunnable(current));
               }
               return;
            }
            BackgroundExecutor.execute(new Runnable() {
               @Override
               public final void run() {
                  int count = MessageWindows.getInstance().getWindowCount();
                  for(int i = 0; i < count; i++) {
                     MessageWindows.MessageWindow window = MessageWindows.getInstance().getWindowAt(i);
                     if(window != null && StringUtils.sameText(getActiveContact(window).name, name) && StringUtils.sameText(getActiveContact(window).getMedium(), medium)) {
                        fetchHistory(window);
                     }
                  }
               }
            });
         } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::OnHistorySet: exception: "), "Trillian/UI");
         }
      }
   }

   /**
    * Posted on the app's event bus for each attachment (reaction, reply link) of a message, with
    * the account, window, message time, attachment time, attachment type, sender and data.
    */
   public static class AttachmentEvent {
      public final String account;
      public final int windowId;
      public final long messageTime;
      public final long attachmentTime;
      public final int type;
      public final String from;
      public final String data;

      public AttachmentEvent(String account, int windowId, long messageTime, long attachmentTime, int type, String from, String data) {
         this.account = account;
         this.windowId = windowId;
         this.messageTime = messageTime;
         this.attachmentTime = attachmentTime;
         this.type = type;
         this.from = from;
         this.data = data;
      }
   }

   /** An attachment of a message fetched as a reaction target. */
   public static final class ReactionEvent extends AttachmentEvent {
      public ReactionEvent(String account, int windowId, long messageTime, long attachmentTime, int type, String from, String data) {
         super(account, windowId, messageTime, attachmentTime, type, from, data);
      }
   }

   /** An attachment of a message fetched by timestamp; account and window are the parser's. */
   public static final class ReactionFetchEvent extends AttachmentEvent {
      public ReactionFetchEvent(HistoryListener.ReactionFetchParser parser, long messageTime, long attachmentTime, int type, String from, String data) {
         super(parser.accountName, parser.windowId, messageTime, attachmentTime, type, from, data);
      }
   }

   /** An attachment of a message fetched as part of a reply thread. */
   public static final class ReplyEvent extends AttachmentEvent {
      public ReplyEvent(String account, int windowId, long messageTime, long attachmentTime, int type, String from, String data) {
         super(account, windowId, messageTime, attachmentTime, type, from, data);
      }
   }

   /** An attachment of a message that arrived in a history range. */
   public static final class HistoryAttachmentEvent extends AttachmentEvent {
      public HistoryAttachmentEvent(String account, int windowId, long messageTime, long attachmentTime, int type, String from, String data) {
         super(account, windowId, messageTime, attachmentTime, type, from, data);
      }
   }

   /**
    * Posted on the app's event bus for each message of a history range.
    */
   public static final class HistoryMessageEvent {
      public final String account;
      public final int windowId;
      public final String sender;
      public final String text;
      public final int kind;
      public final long timestamp;
      public final long replyId;
      public final long parentId;
      public final int itemKind;
      public final boolean deleted;
      public final boolean flagged;

      public HistoryMessageEvent(String account, int windowId, String sender, String text, int kind, long timestamp, long replyId, long parentId, int itemKind, boolean deleted, boolean flagged) {
         this.account = account;
         this.windowId = windowId;
         this.sender = sender;
         this.text = text;
         this.kind = kind;
         this.timestamp = timestamp;
         this.replyId = replyId;
         this.parentId = parentId;
         this.itemKind = itemKind;
         this.deleted = deleted;
         this.flagged = flagged;
      }
   }
}
