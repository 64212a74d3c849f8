/*
 * Posts, updates and cancels the app's Android notifications: unread and urgent message
 * notifications per conversation, shared summaries used when previews are hidden, a status
 * notification tied to the foreground service, and call notifications. A NotificationListener
 * registered by initialize turns window, contact and session events into handleMessageEvent and
 * updateOngoingNotification calls. postUnreadNotification works out texts, counts and ids, and
 * hands each notification to postMessageNotification. The static entries Vector maps each
 * conversation window to the notification ids it currently holds; the two broadcast receivers
 * prune it when a notification is dismissed, or act on the reply, reaction and hang-up buttons.
 * initialize must run before anything is posted, since it sets the text paint, avatar size,
 * receivers and channels the rest relies on.
 */
package com.belravo.trillian.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.belravo.trillian.android.ContactList.Contact;
import com.belravo.trillian.android.MessageWindows.MessageWindow;

import java.util.Vector;

public abstract class TrillianNotificationManager {
	/**
	 * Monitor held by nextNotificationId while it advances requestCounter. The synchronized static
	 * methods lock the class monitor instead, so the counter has its own guard.
	 */
	private static Object lock = new Object();
	/**
	 * Key under which reply text travels. Inline replies carry it in RemoteInput results, and the
	 * reaction button carries it as a plain string extra that NotificationActionBroadcastReceiver
	 * reads.
	 */
	public static String remoteInputKey = "remoteInputData";
	/**
	 * Broadcast actions set on the PendingIntents built by postMessageNotification and
	 * updateCallNotification. The runtime filter in initialize lists only the reply and reaction
	 * actions; the hang-up intents name the receiver class directly.
	 */
	public static String remoteInputAction = "action.remoteInput";
	public static String remoteButtonAction = "action.remoteButton";
	public static String hangUpAction = "action.hangUp";
	private static int vibrateIntervalMs = 3000; // Don't vibrate more than once every 3 seconds
	/**
	 * Fixed ids 1 to 4. ongoingId is the status notification, messageId and urgentId are the
	 * shared summaries used when previews are hidden, and alertId is the forced-refresh alert.
	 * nextNotificationId hands out ids above these.
	 */
	private static int ongoingId = 1;
	private static int messageId = 2;
	private static int urgentId = 3;
	private static int alertId = 4;
	/**
	 * Last id handed out by nextNotificationId. writeState saves it so ids keep rising across
	 * restarts, and readState restores it as at least 100.
	 */
	private static int requestCounter = 5;
	/**
	 * Large-icon size in pixels; it stays -1 until initialize converts 64 dp.
	 */
	private static int avatarSize = -1;
	/**
	 * Paint used to build preview items and to filter emojis. initialize also reads null here as
	 * "listeners not yet registered".
	 */
	private static StyledTextPaint textPaint;
	/**
	 * SystemClock.elapsedRealtime of the last post that was allowed to sound or vibrate; the 3000
	 * ms throttle in postMessageNotification compares against it.
	 */
	private static long lastVibrateTime;
	/**
	 * True while the shared summary under messageId, urgentId or alertId is showing.
	 * postMessageNotification sets these flags, and cancelling or dismissing those ids clears
	 * them. DeleteUnreadMessageReceiver reads the first two to decide which entries a clear_all
	 * dismissal empties.
	 */
	private static boolean unreadNotified;
	private static boolean urgentNotified;
	private static boolean alertNotified;
	/**
	 * Kept so that initialize registers each receiver only once.
	 */
	private static DeleteUnreadMessageReceiver clearUnreadReceiver;
	private static NotificationActionBroadcastReceiver actionReceiver;
	/**
	 * NotificationEntry records. After postUnreadNotification runs for a window, that window has
	 * one entry, placed at the end, so the newest post sits last. Loops that remove while
	 * iterating either walk a clone or go backwards.
	 */
	private static Vector entries = new Vector(5);
	/**
	 * Wall-clock time of the last urgent or alert post. urgentRefreshTask skips a refresh while
	 * less than 115000 ms have passed since then.
	 */
	private static long lastUrgentTime = 0;

	// Set while the urgent notifications are being reposted by the refresh task
	private static boolean forceRefresh = false;

	/**
	 * Links one conversation window to the notification ids posted for it, where -1 means none.
	 * windowId, serviceName and contactName are the parts writeState saves. The window itself is
	 * resolved lazily, so entries restored by readState start with it null.
	 */
	private static class NotificationEntry {
		int windowId = -1;
		String serviceName;
		String contactName;
		private MessageWindow window;
		int unreadId = -1;
		int urgentId = -1;

		/**
		 * Returns the cached window, or else looks it up by windowId. A failed lookup leaves
		 * window null, so the next call tries again. Callers get null when the window can't be
		 * found.
		 */
		public MessageWindow getWindow() {
			if (window != null) {
				return window;
			}
			window = MessageWindows.getInstance().findWindowById(windowId, 0);
			return window;
		}

		/**
		 * Copies the id, group and name from w so they can be persisted; w must not be null.
		 */
		public void setWindow(MessageWindow w) {
			window = w;
			windowId = w.getWindowId();
			serviceName = w.getContact().getGroup();
			contactName = w.getContact().getName();
		}

		/**
		 * Two windows match when they are the same object, or when their contact names are equal
		 * and their groups are equal ignoring case. A window recreated under a new id therefore
		 * still finds its entry. Both null counts as a match, one null does not, and any exception
		 * from the contact getters yields false.
		 */
		public boolean matchesWindow(MessageWindow w) {
			getWindow();
			try {
				if (window != w) {
					if (window == null || w == null) {
						return false;
					}
					if (!StringUtils.equalsSafe(window.getContact().getName(), w.getContact().getName())) {
						return false;
					}
					if (!StringUtils.equalsIgnoreCase(window.getContact().getGroup(), w.getContact().getGroup())) {
						return false;
					}
				}
				return true;
			} catch (Throwable t) {
			}
			return false;
		}
	}

	/**
	 * Receives events from the five sources registered in initialize and forwards the few that
	 * affect notifications; most callbacks are empty.
	 */
	private static final class NotificationListener implements ContactList.ContactListListener, MessageWindows.MessageWindowListener,
			ConnectionManager.ConnectionManagerListener, MediaFileCache.MediaListener, AstraAccountsStorage.AccountListener {
		@Override
		public void onContactCreated(Contact c) {
		}

		@Override
		public void onWindowCreate(MessageWindow messageWindow) {
		}

		@Override
		public void onAckedTimestampUpdate(MessageWindow messageWindow) {
		}

		/**
		 * Cancels notifications (type 2) when no window is given and count is 0 or less, or when
		 * the window's pending count is 0 or less. Otherwise it posts (type 1) only for a window
		 * that has a pending count, is not a business window, is not muted and has vibrate false.
		 * The vibrate value handed on ends up in the silent argument of postMessageNotification.
		 */
		@Override
		public void onUnreadMessageChanged(int count, byte[] updatedUuid, ChatMessageItem item, MessageWindow messageWindow, String serviceName,
				boolean unread, boolean vibrate, boolean muted, boolean urgent, boolean recentMessage) {
			if ((messageWindow == null && count <= 0) || (messageWindow != null && messageWindow.getPendingAstraCount() <= 0)) {
				handleMessageEvent(2, messageWindow, updatedUuid, item, serviceName, vibrate, urgent, recentMessage);
				return;
			}
			if (messageWindow != null && messageWindow.getPendingAstraCount() > 0 && !messageWindow.isBusinessWindow() && !muted && !vibrate) {
				handleMessageEvent(1, messageWindow, updatedUuid, item, serviceName, vibrate, urgent, recentMessage);
			}
		}

		@Override
		public void onWindowRecieve(MessageWindow mw, boolean muted) {
			notifyEvent(3, muted);
		}

		@Override
		public void onMessageSet(int itemCount, int lastTimestampSeconds, int lastTimestampExtra, int unreadCount, int preserveScroll, String identityName) {
		}

		@Override
		public void onHistorySet(String identityName, String contactName, int lastToken, int haveTokens, String guid) {
		}

		@Override
		public void onLastActivity(MessageWindow mw) {
		}

		@Override
		public void onServiceListUpdated() {
		}

		@Override
		public void onNicklistBatchCompleted(MessageWindow mw) {
		}

		/**
		 * Forwards the event only while the contact list is not yet ready; the same holds for the
		 * idle-change callback below.
		 */
		@Override
		public void onContactBlocked(Contact contact) {
			if (!ContactList.getInstance().isReady()) {
				notifyEvent(5, false);
			}
		}

		@Override
		public void onContactIdleChanged(Contact clientContact) {
			if (!ContactList.getInstance().isReady()) {
				notifyEvent(6, false);
			}
		}

		@Override
		public void onWindowRemove(MessageWindow w) {
		}

		@Override
		public void onConnectionUpdated(ConnectionManager.Connection2 c, boolean justLoggedIn2) {
		}

		@Override
		public void onConnectionAdded(ConnectionManager.Connection2 c) {
		}

		@Override
		public void onConnectionRemoved(ConnectionManager.Connection2 c) {
		}

		@Override
		public void onGroupAdded(String serviceName, String groupName) {
		}

		@Override
		public void onContactRenamed(Contact contact) {
		}

		@Override
		public void onWindowMessageSent(MessageWindow mw) {
		}

		@Override
		public void onWindowOpenedOnServerStatusChanged(MessageWindow mw) {
		}

		/**
		 * A buzz vibrates directly through VibrationHelper unless the window is muted; the 3000 ms
		 * notification throttle plays no part.
		 */
		@Override
		public void onWindowRecieveBuzz(MessageWindow w, boolean muted) {
			if (!muted) {
				VibrationHelper.getInstance().vibrate(750);
			}
		}

		@Override
		public void onWindowSend(MessageWindow w) {
			notifyEvent(4, false);
		}

		@Override
		public void onWindowSetCapabilities(MessageWindow w, int flags) {
		}

		@Override
		public void onWindowSetContactTyping(MessageWindow mw, boolean isTypingMessage) {
		}

		@Override
		public void onContactListReset() {
		}

		public void onNetworkChanged() {
		}

		@Override
		public void onSessionOptionsLoading(AstraAccountsStorage.AstraAccount account, String cfgFilePath, String optionName) {
		}

		@Override
		public void onSessionOptionsFinished(AstraAccountsStorage.AstraAccount account) {
		}

		@Override
		public void onAccountAdded(AstraAccountsStorage.AstraAccount account) {
		}

		@Override
		public void onContactMuted(Contact contact) {
		}

		@Override
		public void onWindowUpdateContact(MessageWindow mw) {
		}

		@Override
		public void onContactListChanged() {
		}

		@Override
		public void onContactMoved(Contact contact, Contact fromGroup, Contact toGroup) {
		}

		@Override
		public void onContactRemoved(Contact contact) {
		}

		@Override
		public void onContactAlertChanged(Contact contact) {
		}

		@Override
		public void onContactInfoChanged(Contact clientContact) {
		}

		@Override
		public void onIdentityAccountUpdated(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account) {
		}

		@Override
		public void onIdentityAccountAdded(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account) {
		}

		@Override
		public void onIdentityAccountRemoved(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account) {
		}

		public void onGroupChatUpdated(Contact clientContact) {
		}

		@Override
		public void onContactGroupChanged(Contact contact) {
		}

		@Override
		public void onLoggedInAndReady(AstraAccountsStorage.AstraAccount account) {
		}

		@Override
		public void onWindowUniformOpenedStateChanged(MessageWindow w, boolean isOpen) {
		}

		public void onCountsChanged(int totalCount, int astraUnreadCount) {
		}

		@Override
		public void onContactListLoaded() {
		}

		@Override
		public void onIdentityRemoved(ConnectionManager.Identity identity) {
		}

		@Override
		public void onIdentityAdded(ConnectionManager.Identity identity) {
		}

		@Override
		public void onIdentitiesCleared() {
		}

		@Override
		public void onConnectionMapped(int oldConId, int newConId) {
		}

		@Override
		public void onAccountUpdated(AstraAccountsStorage.AstraAccount account) {
		}

		public void onIdentityStateChanged(ConnectionManager.Identity identity, boolean working) {
		}

		/**
		 * A domain policy can change what isPreviewHidden returns, so every notification is
		 * rebuilt in the current mode.
		 */
		@Override
		public void onDomainPolicySet(AstraAccountsStorage.AstraAccount account) {
			resetNotifications();
		}

		public void onAccountCordovaLoad(AstraAccountsStorage.AstraAccount account) {
		}

		@Override
		public void onContactFoundInSearch(Contact contact) {
		}

		@Override
		public void onContactOnlineChanged(Contact clientContact) {
		}

		@Override
		public void onContactAvatarChanged(Contact contact) {
		}

		@Override
		public void onContactAvatarUpdated(Contact contact) {
		}

		@Override
		public void onContactNicknameChanged(Contact contact) {
		}

		@Override
		public void onStatusUpdated(Contact contact) {
		}

		@Override
		public void onAccountsCleared() {
		}

		@Override
		public void onContactAliasChanged(Contact clientContact, String name, String alias) {
		}

		@Override
		public void onBatchOperationsComplete() {
		}

		@Override
		public void onIdentityUpdated(ConnectionManager.Identity identity, boolean isPrimary) {
		}

		public void onSessionStateChanged(boolean connected, boolean userInitiated) {
		}

		@Override
		public void onWindowSetDisabledState(MessageWindow mw, boolean isDisabled, String guid) {
		}

		@Override
		public void onOptionSet(String optionName, String optionValue) {
		}

		@Override
		public void onWindowSendProcessedByServer(MessageWindow mw) {
		}

		@Override
		public void onWindowSetAddRequestState(MessageWindow mw, boolean restore) {
		}

		public void onContactAvatarUpdated2(Contact clientContact) {
		}

		@Override
		public void onWindowIsPinnedStateChange(MessageWindow mw) {
		}

		@Override
		public void onAvatarUpdated2(Contact clientContact) {
		}

		/**
		 * Keeps the status notification in step with login state and the ongoing option after a
		 * batch finishes or the session status changes.
		 */
		@Override
		public void onBatchFinished(boolean aborted) {
			updateOngoingNotification();
		}

		@Override
		public void onSessionStatusUpdated() {
			updateOngoingNotification();
		}
	}

	/**
	 * Handles the delete intent set on every message notification. It prunes entries so that a
	 * later post assigns new ids instead of reusing the ids of notifications the user swiped away.
	 */
	public static class DeleteUnreadMessageReceiver extends BroadcastReceiver {
		/**
		 * Dismissing the notification whose id equals an entry's unreadId or urgentId clears that
		 * id. The entry is removed once each id still set has nothing left to show. Example: an
		 * entry has ids 105 and 106, and the user swipes 105 while the window still has pending
		 * unread; unreadId becomes -1 and the entry stays with 106.
		 */
		public void handleIntent(Intent intent) {
			try {
				if (intent.getAction().equals("com.belravo.trillian.android.intent.action.clear_unread_messages")) {
					NotificationManagerCompat.from(TrillianApplication.getAppContext());
					boolean saveTimestamp = false;
					boolean clearAll = intent.getBooleanExtra("clear_all", false);
					intent.getBooleanExtra("urgent", false);
					int notificationId = intent.getIntExtra("notification_id", -1);
					// clear_all comes from notifications posted with privateMode true. Only the flag of
					// the dismissed fixed id is cleared. An entry is dropped once every fixed
					// summary still marked shown has nothing unread for its window.
					if (clearAll) {
						if (notificationId == urgentId) {
							urgentNotified = false;
						} else if (notificationId == messageId) {
							unreadNotified = false;
						} else if (notificationId == alertId) {
							alertNotified = false;
						}
						// Iterates a clone because entries are removed from the live Vector inside
						// the loop.
						Vector ccopy = (Vector) entries.clone();
						for (int i = 0; i < ccopy.size(); i++) {
							NotificationEntry entry = (NotificationEntry) ccopy.elementAt(i);
							MessageWindow window = entry.getWindow();
							// An entry whose window can't be found is always dropped.
							if (window == null || (!unreadNotified || window.getUnreadCount() <= 0)
									&& (!urgentNotified || window.getPendingAstraUnread() <= 0)) {
								entries.remove(entry);
								saveTimestamp = true;
							}
						}
					} else if (MessageWindowsActivity.hasWindowId(intent)) {
						// The window id comes from the extra that postMessageNotification stores
						// with putWindowId.
						int windowId = MessageWindowsActivity.getWindowId(intent);
						Vector ccopy = (Vector) entries.clone();
						for (int i = 0; i < ccopy.size(); i++) {
							NotificationEntry entry = (NotificationEntry) ccopy.elementAt(i);
							MessageWindow window = entry.getWindow();
							if (window != null && window.getWindowId() == windowId) {
								// Only the id equal to the dismissed one is cleared. The other id
								// stays, so the window's remaining notification keeps its id.
								entry.unreadId = (entry.unreadId == notificationId ? -1 : entry.unreadId);
								entry.urgentId = (entry.urgentId == notificationId ? -1 : entry.urgentId);
								if ((entry.unreadId < 0 || entry.getWindow().getUnreadCount() <= 0)
										&& (entry.urgentId < 0 || entry.getWindow().getPendingAstraUnread() <= 0)) {
									entries.remove(entry);
									saveTimestamp = true;
								}
							}
						}
					}
					// Any removal refreshes the stored urgent timestamp, which urgentRefreshTask
					// uses to decide whether to keep repeating.
					if (saveTimestamp) {
						syncUrgentTimestamp();
					}
				}
			} catch (Throwable ex) {
			}
		}

		/**
		 * Moves the work off the broadcast's thread. handleIntent catches every Throwable, so
		 * failures are dropped without a trace.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					handleIntent(intent);
				}
			});
		}
	}

	/**
	 * Acts on the inline reply, the reaction button and the call hang-up button from
	 * notifications.
	 */
	public static class NotificationActionBroadcastReceiver extends BroadcastReceiver {
		/**
		 * For the reply and reaction actions, the text comes from RemoteInput results when they
		 * are present, and otherwise from the remoteInputKey string extra that reaction intents
		 * carry. Empty text or an unknown window does nothing. If the reaction can be applied to
		 * the message at the stored timestamp, it is added and sent as an attachment; otherwise
		 * the same text falls through and is sent as an ordinary message.
		 */
		public void handleIntent(Intent intent) {
			if (intent == null) return;
			try {
				if (StringUtils.equalsSafe(intent.getAction(), remoteInputAction)
						|| StringUtils.equalsSafe(intent.getAction(), remoteButtonAction)) {
					Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
					CharSequence text = null;
					if (remoteInput != null) {
						text = remoteInput.getCharSequence(remoteInputKey);
					} else {
						text = intent.getStringExtra(remoteInputKey);
					}
					if (text != null && text.length() > 0) {
						if (MessageWindowsActivity.hasWindowId(intent)) {
							int windowId = MessageWindowsActivity.getWindowId(intent);
							MessageWindowsActivity.getThreadIndex(intent);
							MessageWindow mw = MessageWindows.getInstance().findWindowById(windowId, 1);
							if (mw != null) {
								mw.flushAck();
								if (StringUtils.equalsSafe(intent.getAction(), remoteButtonAction)
										&& MessageWindowActivity.ReactionsGroup.canReact(mw, null)) {
									// This is the messageTime that postMessageNotification stored
									// from singleItem; it is -1 when the extra is absent.
									long timestamp = intent.getLongExtra("com.belravo.trillian.android.MessageWindowsActivity.timestamp", -1L);
									ChatMessageItem item = mw.getWindowStore().findItemByTime(timestamp);
									if (item != null && MessageWindowActivity.ReactionsGroup.canReact(mw, item)) {
										item.addReaction("\uD83D\uDC4D", TrillianAPI.GetInstance().GetAstraAccountName(), System.currentTimeMillis());
										TrillianAPI.GetInstance().MessageAttachmentAdd(mw.getWindowId(), 1, "\uD83D\uDC4D", item.messageTime);
										// Returns so the reaction is not also sent as a text
										// message.
										return;
									}
								}
								NewMessageBar.SendMessageHelper(text.toString(), mw, 0);
							}
						}
					}

				} else if (StringUtils.equalsSafe(intent.getAction(), hangUpAction)) {
					String callUUID = intent.getStringExtra("callUUID");
					AVCallStuff.GetInstance().ActionHangUpCurrentCall(callUUID);
				}
			} catch (Throwable t) {
			}
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					handleIntent(intent);
				}
			});
		}
	}

	/**
	 * Repeats urgent alerts while urgent messages stay unread. Each run moves to the background
	 * executor. It stops when no urgent timestamp is stored, or when the user is logged in with no
	 * unread windows. Otherwise it reschedules every 120000 ms until the stored timestamp is
	 * 1205000 ms old, and it refreshes only when the last urgent post is at least 115000 ms ago.
	 * Example: the timestamp is 300000 ms old and the last post was 100000 ms ago, so there is no
	 * refresh now but it reschedules.
	 */
	private static Runnable urgentRefreshTask = new Runnable() {
		@Override
		public void run() {
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					long now = System.currentTimeMillis();
					boolean reschedule = true;
					boolean refresh = true;
					// When logged out, the check goes ahead even with no unread windows.
					if (!MessageWindows.getInstance().hasUnreadWindows() && TrillianAPI.GetInstance().IsAstraLoggedIn()) {
						refresh = false;
					}
					long latestTimestamp = getLatestUrgentTimestamp();
					if (latestTimestamp <= 0 || !refresh) {
						reschedule = false;
					} else {
						if (now - latestTimestamp < 1205000L) {
							// Refresh for another 2 minutes
						} else {
							reschedule = false;
						}
						if (now - lastUrgentTime < 115000L) {
							// Don't refresh if we refreshed more often than every 2 minutes
						} else {
							refreshUrgentNotifications();
						}
					}
					if (reschedule) {
						TrillianService.scheduleAlarm(this, 120000L);
					}
				}
			});
		}
	};

	/**
	 * Each part is guarded, so repeated calls register the listeners and receivers only once. The
	 * channel setup and installDefaultSounds run on every call.
	 */
	public static final void initialize() {
		if (textPaint == null) {
			NotificationListener listener = new NotificationListener();
			// 16 dp text paint for previews. Once it is set, later calls skip listener
			// registration.
			textPaint = new StyledTextPaint(ThemeResources2.getInstance().dpToPx(16.0f), 0, 0);
			avatarSize = (int) ThemeResources2.getInstance().dpToPx(64.0f);
			MessageWindows.getInstance().addListener(listener);
			ContactList.getInstance().addListener(listener);
			ConnectionManager.getInstance().addListener(listener);
			MediaFileCache.getInstance().addListener(listener);
			AstraAccountsStorage.getInstance().addListener(listener);
		}
		if (clearUnreadReceiver == null) {
			clearUnreadReceiver = new DeleteUnreadMessageReceiver();
			IntentFilter filter = new IntentFilter("com.belravo.trillian.android.intent.action.clear_unread_messages");
			// RECEIVER_NOT_EXPORTED limits this registration to broadcasts from within the app.
			ContextCompat.registerReceiver(TrillianApplication.getAppContext(), clearUnreadReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (actionReceiver == null) {
			actionReceiver = new NotificationActionBroadcastReceiver();
			IntentFilter filter = new IntentFilter(remoteInputAction);
			filter.addAction(remoteButtonAction);
			ContextCompat.registerReceiver(TrillianApplication.getAppContext(), actionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		// Create Notification Channels on Android 8.0+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nMgr = (NotificationManager) TrillianApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// The removal flags live in the same trillian.notifications preferences as the urgent
			// timestamp and the call id list. Each deletion runs once, and its flag skips it on
			// later calls.
			SharedPreferences settings = TrillianApplication.getAppContext().getSharedPreferences("trillian.notifications", Context.MODE_PRIVATE);
			if(!settings.getBoolean("channel.muted.removed", false))
			{
				nMgr.deleteNotificationChannel("trillian.notification.muted.channel.id");
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("channel.muted.removed", true);
				editor.apply();
			}

			if(!settings.getBoolean("channel.incoming_call.removed", false))
			{
				// The incoming-call channel is deleted only once here, and is then created again
				// further down on every call.
				nMgr.deleteNotificationChannel("trillian.notification.incoming_call.channel.id");
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("channel.incoming_call.removed", true);
				editor.apply();
			}


			{
				// Regular messages channel: high importance, with lights, vibration and a badge.
				NotificationChannel channel = NotificationChannelFactory.createChannel("trillian.notification.channel.id",
						ThemeResources2.getInstance().getString2(ResourceIds4.messagesChannelName),
						NotificationManager.IMPORTANCE_HIGH);
				channel.enableLights(true);
				channel.enableVibration(true);
				channel.setShowBadge(true);
				channel.setLightColor(0xFF0080E0);
				nMgr.createNotificationChannel(channel);
			}
			{
				// Urgent messages channel: it may bypass Do Not Disturb, allows bubbles on Android
				// 10 and later, and plays the packaged resource named by resIdFirst as a
				// notification sound.
				NotificationChannel channel = NotificationChannelFactory.createChannel("trillian.notification.urgent.channel.id",
						ThemeResources2.getInstance().getString2(ResourceIds4.urgentChannelName),
						NotificationManager.IMPORTANCE_HIGH);
				channel.enableLights(true);
				channel.enableVibration(true);
				channel.setShowBadge(true);
				channel.setLightColor(0xffff0000);
				channel.setBypassDnd(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					channel.setAllowBubbles(true);
				}
				AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
				Uri soundUri = Uri.parse("android.resource://" + TrillianApplication.getAppContext().getPackageName() + "/" + SharedResourceIds.resIdFirst);
				if (soundUri != null) {
					channel.setSound(soundUri, audioAttributes);
				}
				nMgr.createNotificationChannel(channel);
			}
			{
				// Status channel: low importance with no sound, lights, vibration or badge, so the
				// notification that stays up while the option is on makes no noise.
				NotificationChannel channel = NotificationChannelFactory.createChannel("trillian.notification.ongoing.channel.id",
						ThemeResources2.getInstance().getString2(ResourceIds4.ongoingChannelName),
						NotificationManager.IMPORTANCE_LOW);
				channel.setSound(null, null);
				channel.enableLights(false);
				channel.enableVibration(false);
				channel.setShowBadge(false);
				nMgr.createNotificationChannel(channel);
			}
			{
				// Calls channel: ringtone-usage audio from the resIdThird resource, vibration off,
				// and public visibility on the lock screen.
				NotificationChannel channel = NotificationChannelFactory.createChannel("trillian.notification.incoming_call.channel.id",
						ThemeResources2.getInstance().getString2(ResourceIds4.callsChannelName),
						NotificationManager.IMPORTANCE_HIGH);
				channel.enableLights(true);
				channel.enableVibration(false);
				channel.setShowBadge(true);
				channel.setLightColor(0xFF0080E0);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
				Uri soundUri = Uri.parse("android.resource://" + TrillianApplication.getAppContext().getPackageName() + "/" + SharedResourceIds.resIdThird);
				if (soundUri != null) {
					channel.setSound(soundUri, audioAttributes);
				}
				nMgr.createNotificationChannel(channel);
			}
		}
		MediaFileCache.getInstance().installDefaultSounds();

	}

	/**
	 * Returns null when the ongoing option is 0 or when anything throws. The title is the
	 * identity's display name joined to " Trillian" by the ongoingTitleJoiner string, or just
	 * "Trillian". The text is the localized state, plus " - " and the status message when one is
	 * set, e.g. "Away - At lunch". The small icon is picked from that text, and a tap relaunches
	 * the loading screen through a task stack.
	 */
	public static final Notification buildOngoingNotification() {
		try {
			if (MediaFileCache.getInstance().getIntOption("Account.Notifications_Ongoing") == 0) { return null; }
			Context context = TrillianApplication.getAppContext().getApplicationContext();
			String state = ConnectionManager.getInstance().getStatus().getState();
			String contactStatus = ConnectionManager.getInstance().getStatus().getStatusMessage();
			Intent callingActivity = new Intent(Intent.ACTION_MAIN);
			callingActivity.setClass(TrillianApplication.getAppContext(), InitialAppLoadingScreen.class);
			callingActivity.addCategory(Intent.CATEGORY_LAUNCHER);
			callingActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(InitialAppLoadingScreen.class);
			stackBuilder.addNextIntent(callingActivity);
			// Request code 0 with FLAG_UPDATE_CURRENT makes each rebuild update the same
			// PendingIntent rather than create another.
			PendingIntent intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			String appName = ConnectionManager.getInstance().getCurrentIdentityDisplayName();
			if (appName == null)
				appName = "Trillian";
			else
				appName = appName + " " + ThemeResources2.getInstance().getString2(ResourceIds4.ongoingTitleJoiner) + " Trillian";
			String statusText;
			if (contactStatus != null && contactStatus.length() > 0) {
				statusText = ThemeResources2.getInstance().localizeStatus(state) + " - " + contactStatus;
			}
			else
				statusText = ThemeResources2.getInstance().localizeStatus(state);
			Bitmap avatarBitmap = ConnectionManager.getInstance().getCurrentIdentityAvatar(avatarSize);
			NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "trillian.notification.ongoing.channel.id")
					.setSmallIcon(ContactStatus.getSmileyIconFor(statusText))
					.setLargeIcon(avatarBitmap).setContentTitle(appName).setContentText(statusText).setOngoing(true).setLocalOnly(true).setSilent(true).setContentIntent(intent);
			notification.setColor(ThemeResources2.getInstance().getAccentColor());
			return notification.build();
		} catch (Throwable ex) {
			return null;
		}
	}

	public static final int getOngoingNotificationId() {
		return ongoingId;
	}

	/**
	 * The foreground service shows the ongoing notification while the ongoing option is above 0.
	 */
	public static final boolean isForegroundNotificationEnabled() {
		return MediaFileCache.getInstance().getIntOption("Account.Notifications_Ongoing") > 0;
	}

	/**
	 * Posts while logged in with the ongoing option above 0; in every other case it cancels and
	 * leaves the foreground.
	 */
	public static final void updateOngoingNotification() {
		if (TrillianAPI.GetInstance().IsAstraLoggedIn() && MediaFileCache.getInstance().getIntOption("Account.Notifications_Ongoing") > 0) {
			postOngoingNotification();
			return;
		}
		cancelOngoingNotification();
	}

	/**
	 * Cancels the three fixed summaries and every id held by entries, then resets all flags,
	 * including forceRefresh. It ends by re-evaluating the status notification, which is not
	 * cancelled here.
	 */
	public static final void clearAllNotifications() {
		NotificationManagerCompat mgr = NotificationManagerCompat.from(TrillianApplication.getAppContext());
		mgr.cancel(alertId);
		mgr.cancel(messageId);
		mgr.cancel(urgentId);
		for (int i = entries.size() - 1; i >= 0; i--) {
			mgr.cancel(((NotificationEntry) entries.elementAt(i)).unreadId);
			mgr.cancel(((NotificationEntry) entries.elementAt(i)).urgentId);
		}
		entries.clear();
		urgentNotified = false;
		unreadNotified = false;
		alertNotified = false;
		forceRefresh = false;
		updateOngoingNotification();
	}

	/**
	 * The layout must match readState: counter, entry count, then for each entry its windowId,
	 * serviceName, contactName, unreadId and urgentId.
	 */
	public static final void writeState(StringBuilder accum) {
		StringUtils.writeInt(accum, requestCounter);
		StringUtils.writeInt(accum, entries.size());
		for (Object o : entries) {
			NotificationEntry entry = (NotificationEntry) o;
			StringUtils.writeInt(accum, entry.windowId);
			StringUtils.writeString(accum, entry.serviceName);
			StringUtils.writeString(accum, entry.contactName);
			StringUtils.writeInt(accum, entry.unreadId);
			StringUtils.writeInt(accum, entry.urgentId);
		}
	}

	/**
	 * Reads the layout written by writeState starting at offset, appends the entries to the
	 * Vector, and returns the offset just past the last field. The counter is raised to at least
	 * 100, so a saved counter of 42 resumes at 101. Restored entries have no window until
	 * getWindow resolves their windowId.
	 */
	public static final int readState(String state, int offset, int stateVersion) {
		// A one-element array lets readInt and readString advance a shared cursor.
		int cur[] = { offset };
		int baseId = StringUtils.readInt(state, cur);
		requestCounter = Math.max(baseId, 100);

		int count = StringUtils.readInt(state, cur);
		for (int i = 0; i < count; i++) {
			NotificationEntry entry = new NotificationEntry();
			entries.add(entry);
			entry.windowId = StringUtils.readInt(state, cur);
			entry.serviceName = StringUtils.readString(state, cur);
			entry.contactName = StringUtils.readString(state, cur);
			entry.unreadId = StringUtils.readInt(state, cur);
			entry.urgentId = StringUtils.readInt(state, cur);
		}
		return cur[0];
	}

	/**
	 * Foreground promotion is delayed 2000 ms through the activity queue, and is skipped when
	 * notifications are disabled for the app. Any exception is swallowed.
	 */
	private static final void postOngoingNotification() {
		try {
			NotificationManagerCompat mgr = NotificationManagerCompat.from(TrillianApplication.getAppContext());
			mgr.notify(ongoingId, buildOngoingNotification());
			if (mgr.areNotificationsEnabled()) {
				ActivityQueue.getInstance().postDelayed(2000L, new Runnable() {
					@Override
					public void run() {
						TrillianForegroundService.promoteToForeground();
					}
				});
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Before Android 13 this is always true; from then on it is true only when POST_NOTIFICATIONS
	 * has been granted.
	 */
	public static final boolean canPostNotifications() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return true;
		}
		// Before API 33 there is no runtime permission to check.
		if (ContextCompat.checkSelfPermission(TrillianApplication.getAppContext(), "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) { return true; }
		return false;
	}

	/**
	 * Cancels the status notification and demotes the foreground service; failures are ignored.
	 */
	private static void cancelOngoingNotification() {
		try {
			NotificationManagerCompat mgr = NotificationManagerCompat.from(TrillianApplication.getAppContext());
			mgr.cancel(ongoingId);
			TrillianForegroundService.demoteFromForeground();
		} catch (Throwable t) {
		}
	}

	/**
	 * Type 1 with a window posts that window's notifications with content. Type 2 with no window
	 * cancels every message notification and resets the flags; the status notification stays. Type
	 * 2 with a window cancels only that window's entries, clears the alert once no window has
	 * unread, and reposts a summary when entries remain. Other types reach no branch. The class
	 * monitor serializes this with the other synchronized posting methods.
	 */
	public static final synchronized void handleMessageEvent(int eventType, MessageWindow mw, byte[] updatedUuid, ChatMessageItem recentMessage,
			String serviceName, boolean vibrate, boolean urgent, boolean recentMessage2) {
		if (eventType == 1 && mw != null) {
			postUnreadNotification(mw, updatedUuid, recentMessage, serviceName, true, vibrate, urgent, recentMessage2, true, true);
		} else if (eventType == 2) {
			NotificationManagerCompat mgr = NotificationManagerCompat.from(TrillianApplication.getAppContext());
			if (mw == null) {
				for (int i = entries.size() - 1; i >= 0; i--) {
					mgr.cancel(((NotificationEntry) entries.elementAt(i)).unreadId);
					mgr.cancel(((NotificationEntry) entries.elementAt(i)).urgentId);
				}
				mgr.cancel(messageId);
				mgr.cancel(urgentId);
				mgr.cancel(alertId);
				unreadNotified = false;
				urgentNotified = false;
				alertNotified = false;
				entries.clear();
			} else {
				for (int i = entries.size() - 1; i >= 0; i--) {
					// The backward loop lets entries.remove(i) run without skipping elements.
					if (((NotificationEntry) entries.get(i)).matchesWindow(mw)) {
						mgr.cancel(((NotificationEntry) entries.elementAt(i)).unreadId);
						mgr.cancel(((NotificationEntry) entries.elementAt(i)).urgentId);
						entries.remove(i);
					}
				}
				if (!MessageWindows.getInstance().hasUnreadWindows()) {
					mgr.cancel(alertId);
					alertNotified = false;
					syncUrgentTimestamp();
				}
				// With mw null, this summary is posted only when previews are hidden or a forced
				// refresh is running; postUnreadNotification returns early otherwise. vibrate true
				// reaches postMessageNotification as silent, so the repost does not alert.
				if (entries.size() > 0)
					postUnreadNotification(null, null, null, null, false, true, false, false, true, true);
			}
		}
	}

	/**
	 * Shortcut for events that carry no window or message.
	 */
	public static final void notifyEvent(int eventType, boolean vibrate) {
		handleMessageEvent(eventType, null, null, null, null, vibrate, false, false);
	}

	// Posts a notification that lets the user call back the given user
	public static final void postCallNotification(String userDest, Contact clEntry) {
		String caption = ThemeResources2.getInstance().getString2(ResourceIds4.callNotificationTitle);
		String sender = CountryDialCodes.formatInternational(clEntry != null ? clEntry.getDisplayText() : userDest, userDest);
		String[] tokens = new String[] { "user", sender };
		String message = ThemeResources2.getInstance().getFormattedString(ResourceIds4.callNotificationText, tokens);

		Context context = TrillianApplication.getAppContext().getApplicationContext();
		NotificationManagerCompat mgr = NotificationManagerCompat.from(TrillianApplication.getAppContext());
		// A fresh id per call gives each call-back notification its own slot. Using the id as the
		// request code keeps their PendingIntent extras apart.
		int notificationId = nextNotificationId();
		Intent callIntent = new Intent(Intent.ACTION_MAIN, null, context, InitialAppLoadingScreen.class);
		callIntent.putExtra("username", userDest);
		callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		AVCallStuff.SetIntentRequestToStartOutgoingCall(callIntent, userDest);
		PendingIntent intent = PendingIntent.getActivity(context, notificationId, callIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		Bitmap avatarBitmap = clEntry != null ? clEntry.getAvatar(avatarSize, -1, true, true) : null;
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "trillian.notification.channel.id")
				.setSmallIcon(ResourceIds.notificationIcon)
				.setLargeIcon(avatarBitmap).setContentTitle(caption).setContentText(message).setAutoCancel(true).setTicker(message);
		notification.setContentIntent(intent);
		Notification builtNotification = notification.build();

		mgr.notify(notificationId, builtNotification);
	}

	/**
	 * Shows a short-lived notification for one raw message sn. The bytes are parsed into a
	 * ChatMessageItem only to derive preview text. The notification goes to the urgent channel
	 * with window id -1, so it has no reply or reaction buttons, and an alarm cancels it 3000 ms
	 * later. Returns at once when mw or sn is null.
	 */
	public static final synchronized void postQuickNotification(MessageWindow mw, byte[] sn, String from, boolean showContent, boolean vibrate, boolean urgent,
			boolean showTimes) {
		Log.d("55555", "PostQuickSimpleNotification");
		if (mw == null || sn == null)
		{
			return;
		}

		boolean privateMode = isPreviewHidden();
		// messageText starts empty, so the localized new-message text is used only when the item's
		// getText returns null.
		String messageText = "";
		if (showContent)
		{
			ChatMessageItem recentMessage = new ChatMessageItem(null, sn, sn.length, 0, 0, textPaint, textPaint,
					StringUtils.getDisplayWidth(), 0, textPaint, false, mw, from, 0L);
			recentMessage.updateDecorations(textPaint, textPaint);
			String senderName;
			if (mw.getContact().isGroupChat())
			{
				senderName = recentMessage.getSenderName();
			}
			else
			{
				senderName = mw.getContact().getDisplayText();
			}
			if (senderName == null)
			{
				senderName = mw.getContact().getDisplayText();
			}
			String sender = CountryDialCodes.formatInternational(senderName, senderName);
			// With previews hidden, only who the message is from is shown.
			if (privateMode)
			{
				String[] tokens = new String[] { "user", sender };
				messageText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.messageFromUser, tokens);
			}
			else
			{
				// The order of tests picks the text. A single attachment or object type 0 gives
				// the photo text, 1 the audio text, 7 the sticker text and 2 the video text. A
				// general media URL or type 3 gives the file text. Anything else keeps the message
				// text, prefixed with the sender in group chats.
				if (recentMessage.hasSingleAttachment())
				{
					String[] tokens = new String[] { "name", sender };
					recentMessage.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentPhotoText, tokens).toString());
				}
				else if (recentMessage.hasAttachment() && recentMessage.getLinkItem().GetObjectType() == 0)
				{
					String[] tokens = new String[] { "name", sender };
					recentMessage.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentPhotoText, tokens).toString());
				}
				else if (recentMessage.hasAttachment() && recentMessage.getLinkItem().GetObjectType() == 1)
				{
					String[] tokens = new String[] { "name", sender };
					recentMessage.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentAudioText, tokens).toString());
				}
				else if (recentMessage.hasAttachment() && recentMessage.getLinkItem().GetObjectType() == 7)
				{
					String[] tokens = new String[] { "name", sender };
					recentMessage.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentStickerText, tokens).toString());
				}
				else if (recentMessage.hasAttachment() && recentMessage.getLinkItem().GetObjectType() == 2)
				{
					String[] tokens = new String[] { "name", sender };
					recentMessage.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentVideoText, tokens).toString());
				}
				else if (recentMessage.hasAttachment()
						&& (MediaServerDownloader.IsGeneralTrillianMediaUrl(recentMessage.getLinkItem().GetInitialMediaUrl(), mw.getContact().getGroup())
								|| recentMessage.getLinkItem().GetObjectType() == 1 || recentMessage.getLinkItem().GetObjectType() == 3))
				{
					String[] tokens = new String[] { "name", sender };
					recentMessage.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentFileText, tokens).toString());
				}
				else
				{
					if (recentMessage.hasAttachment())
					{
						recentMessage.getLinkItem().OnNotGoingToUIRenderAnymore();
					}
					String text = recentMessage.getText();
					if (mw.getContact().isGroupChat())
					{
						recentMessage.setText(sender + ": " + text);
					}
				}
				messageText = recentMessage.getText();
			}
		}

		String appName = mw.getContact().getDisplayText();
		String simpleMessage = messageText == null ? ThemeResources2.getInstance().getString2(ResourceIds4.newMessageText) : messageText;
		String ticker = urgent ? "\u26A0\uFE0F " + appName : appName;
		Bitmap avatarBitmap = mw.getContact().getAvatar(avatarSize, -1, true, true);
		// Declared final so the cancel Runnable can capture it.
		final int notificationId = nextNotificationId();
		postMessageNotification(-1, "trillian.notification.urgent.channel.id", notificationId, privateMode, ticker,
				simpleMessage, messageText, avatarBitmap, 0, showContent, urgent, vibrate, showTimes, null);
		TrillianService.scheduleAlarm(
			new Runnable()
			{
				@Override
				public void run()
				{
					NotificationManagerCompat.from(TrillianApplication.getAppContext()).cancel(notificationId);
				}
			}, 3000L);
	}

	/**
	 * Central builder for message notifications. It derives a one-line subText from recentMessage
	 * and moves the window's entry to the end with reused or new ids. It then either summarizes
	 * every entry (previews hidden or a forced refresh) or lists up to five unread messages of mw.
	 * Last, it cancels ids whose counts fell to zero and posts the unread, urgent and alert
	 * notifications that apply. Exceptions are logged, not thrown.
	 */
	private static final void postUnreadNotification(MessageWindow mw, byte[] updatedUuid, ChatMessageItem recentMessage, String serviceName,
			boolean showContent, boolean vibrate, boolean urgent, boolean recentMessage2, boolean postUnread, boolean postUrgent) {
		MessageWindow firstWindow = mw;
		try {
			TrillianApplication.getAppContext().getApplicationContext();
			NotificationManagerCompat mgr = NotificationManagerCompat.from(TrillianApplication.getAppContext());
			boolean privateMode = isPreviewHidden();
			// Calls without a message uuid come from reset, refresh or handleMessageEvent reposts,
			// and they take the urgent flag from postUrgent.
			if (updatedUuid == null) {
				urgent = postUrgent;
			}
			String subText;
			if (showContent && mw != null) {
				String senderName;
				// Group chats name the message's own sender, which needs recentMessage; other
				// windows use the contact's display text.
				if (mw.getContact().isGroupChat()) {
					senderName = recentMessage.getSenderName();
				} else {
					senderName = mw.getContact().getDisplayText();
				}
				if (senderName == null) {
					senderName = mw.getContact().getDisplayText();
				}
				String sender = CountryDialCodes.formatInternational(senderName, senderName);
				if (privateMode) {
					subText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.messageFromUser, new String[] { "user", sender });
				} else if (recentMessage != null) {
					if (recentMessage.hasSingleAttachment()) {
						subText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentPhotoText, new String[] { "name", sender });
					} else if (recentMessage.hasAttachment() && recentMessage.getLinkItem().GetObjectType() == 0) {
						subText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentPhotoText, new String[] { "name", sender });
					} else if (recentMessage.hasAttachment() && recentMessage.getLinkItem().GetObjectType() == 1) {
						subText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentAudioText, new String[] { "name", sender });
					} else if (recentMessage.hasAttachment() && recentMessage.getLinkItem().GetObjectType() == 7) {
						subText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentStickerText, new String[] { "name", sender });
					} else if (recentMessage.hasAttachment() && recentMessage.getLinkItem().GetObjectType() == 2) {
						subText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentVideoText, new String[] { "name", sender });
					} else if (recentMessage.hasAttachment()
							&& (MediaServerDownloader.IsGeneralTrillianMediaUrl(recentMessage.getLinkItem().GetInitialMediaUrl(), mw.getContact().getGroup())
									|| recentMessage.getLinkItem().GetObjectType() == 1 || recentMessage.getLinkItem().GetObjectType() == 3)) {
						subText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentFileText, new String[] { "name", sender });
					} else {
						subText = recentMessage.getText();
						if (subText != null) {
							subText = sender + ": " + subText;
						}
					}
				} else {
					subText = "";
				}
			} else {
				subText = "";
			}

			// Reuse the notification ids already assigned to this window
			int unreadId = -1;
			int urgentNotificationId = -1;
			if (mw != null) {
				// Every entry that matches mw is removed and its non-negative ids are kept. After
				// the add below, the window has a single entry at the end of the Vector.
				for (int i = entries.size() - 1; i >= 0; i--) {
					NotificationEntry entry = (NotificationEntry) entries.elementAt(i);
					if (entry.matchesWindow(mw)) {
						if (entry.unreadId >= 0) {
							unreadId = entry.unreadId;
						}
						if (entry.urgentId >= 0) {
							urgentNotificationId = entry.urgentId;
						}
						entries.remove(i);
					}
				}
			}
			// With previews hidden, every window shares the fixed summary ids, so one messageId
			// notification covers all windows.
			if (privateMode) {
				if (postUnread) {
					unreadId = messageId;
				}
				if (urgent) {
					urgentNotificationId = urgentId;
				}
			} else {
				if (postUnread && unreadId < 0) {
					unreadId = nextNotificationId();
				}
				// A new urgent id is taken only while the window reports unread.
				if (urgent && urgentNotificationId < 0 && mw != null && mw.hasUnread()) {
					urgentNotificationId = nextNotificationId();
				}
			}
			if (mw != null) {
				NotificationEntry entry = new NotificationEntry();
				entry.setWindow(mw);
				entry.unreadId = unreadId;
				entry.urgentId = urgentNotificationId;
				entries.addElement(entry);
			}

			String defaultText = ThemeResources2.getInstance().getString2(ResourceIds4.newMessageText);
			int unreadCount = 0;
			int urgentCount = 0;
			boolean hasUrgent = false;
			String title = null;
			String urgentTitle = null;
			CharSequence alertText = defaultText;
			CharSequence unreadText = null;
			CharSequence urgentText = null;
			// Summary pass. It walks entries from newest to oldest and builds the name lists.
			// Example: entries A, B, C with C newest, all unread. After C and B the list reads "C,
			// B" and A is held back, so at index 0 messagesFromUsers gets usersNm1 "C, B" and
			// userN "A". With one unread window, messageFromUser names it alone. Counts are summed
			// over all windows.
			if (privateMode || forceRefresh) {
				// Summarize all windows with unread messages
				long latestMessageTime = 0L;
				unreadText = "";
				urgentText = "";
				int unreadWindows = 0;
				int urgentWindows = 0;
				String unreadLast = null;
				String urgentLast = null;
				for (int i = entries.size() - 1; i >= 0; i--) {
					MessageWindow window = ((NotificationEntry) entries.elementAt(i)).getWindow();
					int windowUnread = window.getUnreadCount();
					int windowUrgent = window.getPendingAstraUnread();
					unreadCount += windowUnread;
					urgentCount += windowUrgent;
					// When mw is null, the first window visited, the newest entry, supplies the
					// window id for the tap intent.
					if (firstWindow == null) {
						firstWindow = window;
					}
					hasUrgent = hasUrgent || windowUrgent > 0;
					latestMessageTime = Math.max(latestMessageTime, window.getLastMessageTime());
					String displayName = window.getContact().getDisplayText();
					String name = CountryDialCodes.formatInternational(displayName, displayName);
					unreadWindows += windowUnread > 0 ? 1 : 0;
					urgentWindows += windowUrgent > 0 ? 1 : 0;
					if (windowUnread > 0) {
						if (unreadLast != null) {
							unreadText = unreadText.toString() + (unreadText.length() > 0 ? ", " : "") + unreadLast;
						}
						unreadLast = name;
					}
					if (windowUrgent > 0) {
						if (urgentLast != null) {
							urgentText = urgentText.toString() + (urgentText.length() > 0 ? ", " : "") + urgentLast;
						}
						urgentLast = name;
					}
					if (i == 0 && unreadWindows == 1) {
						unreadText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.messageFromUser, new String[] { "user", unreadLast });
					}
					if (i == 0 && urgentWindows == 1) {
						urgentText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.urgentMessageFromUser, new String[] { "user", urgentLast });
					}
					if (i == 0 && unreadWindows > 1) {
						unreadText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.messagesFromUsers,
								new String[] { "usersNm1", unreadText.toString(), "userN", unreadLast });
					}
					if (i == 0 && urgentWindows > 1) {
						urgentText = ThemeResources2.getInstance().getFormattedString(ResourceIds4.urgentMessagesFromUsers,
								new String[] { "usersNm1", urgentText.toString(), "userN", urgentLast });
					}
				}
				// The alert summary uses the urgent name list when it is non-empty, and keeps the
				// default new-message text otherwise.
				if (urgentText != null && urgentText.length() > 0) {
					alertText = urgentText;
				}
				title = "Trillian";
				urgentTitle = "Trillian";
			}

			String alertTitle = "Trillian";
			ChatMessageItem singleItem = null;
			Bitmap bitmap = null;
			// Detailed pass for one window. With mw null and no forced refresh there is nothing to
			// show in this mode, so it returns.
			if (!privateMode) {
				if (mw != null) {
					// Here hasUrgent follows mw.hasUnread, replacing any value from the summary
					// pass.
					hasUrgent = mw.hasUnread();
					mw.getLastMessageTime();
					unreadCount += mw.getUnreadCount();
					urgentCount += mw.getPendingAstraUnread();
					Vector messages = mw.getUnreadMessages();
					if (messages != null && messages.size() > 0) {
						// The reaction button needs exactly one unread message, and it must be
						// incoming.
						if (messages.size() == 1 && !((ChatMessageItem) messages.firstElement()).isOutgoing()) {
							singleItem = (ChatMessageItem) messages.firstElement();
						}
						String lineSeparator = "\n";
						try {
							lineSeparator = System.getProperty("line.separator");
						} catch (Throwable ex) {
						}
						// Falls back to "\n" when the property is missing or empty.
						if (lineSeparator == null || lineSeparator.length() <= 0) {
							lineSeparator = "\n";
						}
						// Show at most the last 5 unread messages
						int shown = Math.min(messages.size(), 5);
						int unreadShown = 0;
						int urgentShown = 0;
						unreadText = null;
						urgentText = null;
						try {
							// Marked messages go to the urgent text and the rest to the unread
							// text, one line each, with "..." after a truncated message. Example:
							// 8 unmarked unread messages with unreadCount 8. Indexes 3 to 7 are
							// shown and unreadShown ends at 5, so "..." is added after the last
							// line.
							for (int index = messages.size() - shown; index < messages.size(); index++) {
								ChatMessageItem message = (ChatMessageItem) messages.elementAt(index);
								String senderName;
								if (mw.getContact().isGroupChat()) {
									senderName = message.getSenderName();
								} else {
									senderName = mw.getContact().getDisplayText();
								}
								if (senderName == null) {
									senderName = mw.getContact().getDisplayText();
								}
								String sender = CountryDialCodes.formatInternational(senderName, senderName);
								String line;
								if (message.hasSingleAttachment()) {
									line = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentPhotoText, new String[] { "name", sender });
								} else if (message.hasAttachment() && message.getLinkItem().GetObjectType() == 0) {
									line = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentPhotoText, new String[] { "name", sender });
								} else if (message.hasAttachment() && message.getLinkItem().GetObjectType() == 1) {
									line = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentAudioText, new String[] { "name", sender });
								} else if (message.hasAttachment() && message.getLinkItem().GetObjectType() == 7) {
									line = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentStickerText, new String[] { "name", sender });
								} else if (message.hasAttachment() && message.getLinkItem().GetObjectType() == 2) {
									line = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentVideoText, new String[] { "name", sender });
								} else if (message.hasAttachment()
										&& (MediaServerDownloader.IsGeneralTrillianMediaUrl(message.getLinkItem().GetInitialMediaUrl(), mw.getContact().getGroup())
												|| message.getLinkItem().GetObjectType() == 1 || message.getLinkItem().GetObjectType() == 3)) {
									line = ThemeResources2.getInstance().getFormattedString(ResourceIds4.sentFileText, new String[] { "name", sender });
								} else if (mw.getContact().isGroupChat()) {
									line = sender + ": " + message.getText();
								} else {
									line = message.getText();
								}
								if (line != null && line.length() > 0) {
									if (!message.isMarked()) {
										unreadText = unreadText == null ? "" : unreadText + lineSeparator;
										unreadText = unreadText + line;
										unreadShown++;
										if (message.isTruncated()) {
											unreadText = unreadText + lineSeparator;
											unreadText = unreadText + "...";
										}
									} else {
										urgentText = urgentText == null ? "" : urgentText + lineSeparator;
										urgentText = urgentText + line;
										urgentShown++;
										if (message.isTruncated()) {
											urgentText = urgentText + lineSeparator;
											urgentText = urgentText + "...";
										}
									}
								}
								if (index == messages.size() - 1 && shown < messages.size()) {
									if (urgentCount > 0 && urgentShown < urgentCount && urgentText != null) {
										urgentText = urgentText + lineSeparator;
										urgentText = urgentText + "...";
									}
									if (unreadCount > 0 && unreadShown < unreadCount && unreadText != null) {
										unreadText = unreadText + lineSeparator;
										unreadText = unreadText + "...";
									}
								}
							}
						} catch (Throwable ex) {
						}
					} else {
						unreadText = null;
						urgentText = null;
					}
					title = mw.getContact().getDisplayText();
					urgentTitle = mw.getContact().getDisplayText();
					bitmap = mw.getContact().getAvatar(avatarSize, -1, true, true);
				} else if (!forceRefresh) {
					return;
				}
			}

			// A zero count cancels the window's existing notification even when nothing is posted
			// next.
			if (unreadCount <= 0 && unreadId >= 0) {
				mgr.cancel(unreadId);
			}
			if (urgentCount <= 0 && urgentNotificationId >= 0) {
				mgr.cancel(urgentNotificationId);
			}
			// Returns when there is nothing to post, unless a forced refresh asks for a post
			// anyway.
			if ((unreadCount <= 0 || !postUnread) && (urgentCount <= 0 || !urgent) && !forceRefresh) {
				return;
			}
			// Urgent and alert titles get a fixed prefix when the window reports unread or during
			// a forced refresh.
			if (hasUrgent || forceRefresh) {
				urgentTitle = "\u26A0\uFE0F " + urgentTitle;
				alertTitle = "\u26A0\uFE0F " + "Trillian";
			}
			int windowId = -1;
			if (firstWindow != null) {
				windowId = firstWindow.getWindowId();
			}
			// The silent argument is true when vibrate is set or an urgent post follows, so the
			// unread post stays quiet and the urgent one is left to alert.
			if (unreadCount > 0 && postUnread && (mw != null || privateMode)) {
				postMessageNotification(windowId, "trillian.notification.channel.id", unreadId, privateMode, title, unreadText, subText, bitmap,
						unreadCount, showContent, false, vibrate || (urgentCount > 0 && urgent), recentMessage2, singleItem);
			}
			// Reads as (urgentCount above 0, urgent set, and a window or private mode) or (a
			// forced refresh in private mode without a uuid), since && binds tighter than ||.
			if (urgentCount > 0 && urgent && (mw != null || privateMode) || forceRefresh && privateMode && updatedUuid == null) {
				// During a forced refresh the fixed urgent summary is cancelled first, so the
				// repost arrives as a new notification rather than an update to the one showing.
				if (forceRefresh && urgentNotificationId == urgentId) {
					mgr.cancel(urgentId);
					urgentNotified = false;
				}
				postMessageNotification(windowId, "trillian.notification.urgent.channel.id", urgentNotificationId, privateMode, urgentTitle,
						urgentText, subText, bitmap, urgentCount, showContent, true, vibrate, recentMessage2, singleItem);
				if (mw != null) {
					syncUrgentTimestamp();
				}
				lastUrgentTime = System.currentTimeMillis();
				// Each urgent post re-arms the refresh task for 120000 ms.
				TrillianService.scheduleAlarm(urgentRefreshTask, 120000L);
			}
			// A forced refresh outside private mode posts one alert summary on alertId. It is
			// passed privateMode true, so it has no reply button and its dismissal arrives as
			// clear_all.
			if (forceRefresh && !privateMode && updatedUuid == null) {
				mgr.cancel(alertId);
				alertNotified = false;
				postMessageNotification(windowId, "trillian.notification.urgent.channel.id", alertId, true, alertTitle, alertText, subText,
						bitmap, urgentCount, showContent, true, vibrate, recentMessage2, null);
				lastUrgentTime = System.currentTimeMillis();
			}
		} catch (Throwable ex) {
			// Logs to logcat, stderr and the app log file; the caller sees no failure.
			Log.d("55555", "PostUnreadNotification Exception dump = " + ex + " dump = " + ex.getStackTrace());
			ex.printStackTrace();
			LogFile.GetInstance().Write("PostUnreadNotification Exception: " + ex);
		}
	}

	/**
	 * Builds and posts one message notification. privateMode true leaves out reply and reaction and marks
	 * the dismissal as clear_all. urgent selects the bundled sound. notificationId is also the
	 * request code for every PendingIntent built here.
	 */
	private static final synchronized void postMessageNotification(int windowId, String channelId, int notificationId, boolean privateMode, CharSequence title,
			CharSequence text, CharSequence subText, Bitmap avatarBitmap, int count, boolean showContent, boolean urgent,
			boolean silent, boolean showTimes, ChatMessageItem singleItem) {
		Context context = TrillianApplication.getAppContext().getApplicationContext();
		NotificationManagerCompat mgr = NotificationManagerCompat.from(TrillianApplication.getAppContext());

		Uri.Builder builder = new Uri.Builder();
		// Putting the window id in the URI data makes intents for different windows differ under
		// Intent.filterEquals, so PendingIntents that share a request code don't overwrite each
		// other's extras.
		builder.appendPath(String.valueOf(windowId));
		Intent actionIntent = new Intent(Intent.ACTION_MAIN, builder.build(), context, InitialAppLoadingScreen.class);
		MessageWindowsActivity.putWindowId(actionIntent, windowId);
		actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, notificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		NotificationCompat.Action replyAction = null;
		NotificationCompat.Action reactionAction = null;
		// Reply and reaction are offered only for an identified window, and only when privateMode is
		// false.
		if (!privateMode && windowId >= 0)
		{
			builder = new Uri.Builder();
			builder.appendPath(String.valueOf(windowId));
			Intent replyIntent = new Intent(remoteInputAction, builder.build(), context, NotificationActionBroadcastReceiver.class);
			MessageWindowsActivity.putWindowId(replyIntent, windowId);
			// The reply, reaction, content and delete PendingIntents all use notificationId as
			// their request code, but each differs in action or kind, so each stays distinct.
			PendingIntent pendingReply = PendingIntent.getBroadcast(context, notificationId, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			RemoteInput remoteInput = new RemoteInput.Builder(remoteInputKey)
					.setLabel(ThemeResources2.getInstance().getString2(ResourceIds4.replyLabel))
					.setAllowFreeFormInput(true).build();
			replyAction = new NotificationCompat.Action.Builder(ResourceIds.replyIcon,
					ThemeResources2.getInstance().getString2(ResourceIds4.replyLabel),
					pendingReply).addRemoteInput(remoteInput).build();
			if (singleItem != null)
			{
				// Reuses the builder from the reply intent, so this intent carries the same window
				// path. The fixed string extra is what the receiver sends when there are no
				// RemoteInput results.
				Intent reactIntent = new Intent(remoteButtonAction, builder.build(), context, NotificationActionBroadcastReceiver.class);
				reactIntent.putExtra("com.belravo.trillian.android.MessageWindowsActivity.timestamp", singleItem.messageTime);
				MessageWindowsActivity.putWindowId(reactIntent, windowId);
				reactIntent.putExtra(remoteInputKey, "\uD83D\uDC4D");
				PendingIntent pendingReact = PendingIntent.getBroadcast(context, notificationId, reactIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				reactionAction = new NotificationCompat.Action.Builder(ResourceIds.likeIcon, ThemeResources2.getInstance().getString2(ResourceIds4.likeLabel), pendingReact).build();
			}
		}
		// Emoji filtering uses the same text paint that builds the previews.
		CharSequence newMesssage = EmojiUtils.filterEmojis(textPaint, title);
		CharSequence newCaption = EmojiUtils.filterEmojis(textPaint, text);
		CharSequence newSubtext = EmojiUtils.filterEmojis(textPaint, subText);

		// A silent or showTimes flag mutes the notification itself. The ticker is null when
		// content is hidden.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId).setSilent(silent || showTimes)
				.setSmallIcon(ResourceIds.notificationIcon)
				.setLargeIcon(avatarBitmap).setContentTitle(newMesssage).setContentText(newCaption).setContentIntent(intent).setAutoCancel(true).setNumber(count).setTicker(!showContent ? null : newSubtext);
		// Urgent notifications show a chronometer; the others take the accent color.
		if (urgent) {
			notificationBuilder.setUsesChronometer(true);
		} else {
			notificationBuilder.setColor(ThemeResources2.getInstance().getAccentColor());
		}
		NotificationCompat.WearableExtender extendedAction = null;
		if (reactionAction != null) {
			notificationBuilder.addAction(reactionAction);
			extendedAction = new NotificationCompat.WearableExtender();
			extendedAction.addAction(reactionAction);
		}
		if (replyAction != null) {
			notificationBuilder.addAction(replyAction);
			if (extendedAction == null) extendedAction = new NotificationCompat.WearableExtender();
			extendedAction.addAction(replyAction);
		}
		if (extendedAction != null) {
			notificationBuilder.extend(extendedAction);
		}
		notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(newCaption).setBigContentTitle(newMesssage));

		boolean playSound = false;
		int flags = 0;
		long currentTimeStamp = SystemClock.elapsedRealtime();
		// Sound and vibration are throttled to once per 3000 ms of elapsed realtime, strictly
		// greater. After an alert at 10000, a post at 12500 is silent and one at 13001 alerts.
		// Flagged posts (silent or showTimes) never alert and don't reset the timer.
		if (currentTimeStamp - lastVibrateTime > vibrateIntervalMs && showContent && !silent && !showTimes && !StringUtils.isSoundSuppressed()) {
			lastVibrateTime = currentTimeStamp;
			// Vibration follows the account option, but the throttle timer above has already moved
			// even when vibration and sound are both off.
			if (MediaFileCache.getInstance().getIntOption("Account.Notifications_Vibrate") != 0) {
				flags = Notification.DEFAULT_VIBRATE;
			}
			// Sound choice: urgent posts get the packaged resource, others get the account's sound
			// file URI, and failing that the system default sound is added to flags.
			if (MediaFileCache.getInstance().getIntOption("Account.Notifications_Sound") != 0 || urgent)
			{
				String soundName = MediaFileCache.getInstance().getAccountOption("Account.Notifications_Sound_File");
				// urgent plays the bundled sound even when the account sound option is 0.
				if (urgent) {
					notificationBuilder.setSound(Uri.parse("android.resource://" + TrillianApplication.getAppContext().getPackageName() + "/" + SharedResourceIds.resIdFirst));
				} else if (soundName != null && soundName.length() > 0) {
					notificationBuilder.setSound(Uri.parse(soundName));
				} else {
					flags |= Notification.DEFAULT_SOUND;
				}
				playSound = true;
			}
		}

		notificationBuilder.setDefaults(flags);

		// DeleteUnreadMessageReceiver gets this intent when the notification is swiped. clear_all
		// marks a shared summary; the other extras carry the window and notification id so a
		// single entry can be pruned.
		Intent delINtent = new Intent("com.belravo.trillian.android.intent.action.clear_unread_messages");
		delINtent.setClass(context, DeleteUnreadMessageReceiver.class);
		MessageWindowsActivity.putWindowId(delINtent, windowId);
		delINtent.putExtra("notification_id", notificationId);
		delINtent.putExtra("urgent", urgent);
		if (privateMode) {
			delINtent.putExtra("clear_all", true);
		}
		PendingIntent pendDelIntent = PendingIntent.getBroadcast(
					context, notificationId, delINtent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		notificationBuilder.setDeleteIntent(pendDelIntent);

		notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		// Without a sound on this post, updates to a notification already showing don't alert
		// again.
		if (!playSound) notificationBuilder.setOnlyAlertOnce(true);
		notificationBuilder.setNumber(count);
		Notification builtNotification = notificationBuilder.build();

		// LED settings apply unless the account option is "Off", in any case.
		if (!StringUtils.equalsIgnoreCase(MediaFileCache.getInstance().getAccountOption("Account.Notifications_LED"), "Off"))
		{
			applyLedSettings(builtNotification);
		}
		// Marking the shared summaries as shown lets DeleteUnreadMessageReceiver tell which
		// entries a clear_all dismissal empties.
		if (notificationId == messageId)
		{
			unreadNotified = true;
		}
		if (notificationId == urgentId)
		{
			urgentNotified = true;
		}
		if (notificationId == alertId)
		{
			alertNotified = true;
		}
		mgr.notify(notificationId, builtNotification);
	}

	/**
	 * "Default" in any case uses the system light defaults. Any other value turns the lights on,
	 * 700 ms on and 1000 ms off, with a color picked by name: "orange" gives 0xFFFFA500, and an
	 * unknown name gives green. Callers skip this when the option is "Off".
	 */
	public static final synchronized void applyLedSettings(Notification notification) {
		String colorOption = MediaFileCache.getInstance().getAccountOption("Account.Notifications_LED");
		if (StringUtils.equalsIgnoreCase(colorOption, "Default")) {
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		} else {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			if (StringUtils.equalsIgnoreCase(colorOption, "Red")) {
				notification.ledARGB = 0xFFFF0000;
			} else if (StringUtils.equalsIgnoreCase(colorOption, "Orange")) {
				notification.ledARGB = 0xFFFFA500;
			} else if (StringUtils.equalsIgnoreCase(colorOption, "Yellow")) {
				notification.ledARGB = 0xFFFFFF00;
			} else if (StringUtils.equalsIgnoreCase(colorOption, "Green")) {
				notification.ledARGB = 0xFF00FF00;
			} else if (StringUtils.equalsIgnoreCase(colorOption, "Blue")) {
				notification.ledARGB = 0xFF0000FF;
			} else if (StringUtils.equalsIgnoreCase(colorOption, "Indigo")) {
				notification.ledARGB = 0xFF4B0082;
			} else if (StringUtils.equalsIgnoreCase(colorOption, "Violet")) {
				notification.ledARGB = 0xFF7F00FF;
			} else {
				notification.ledARGB = 0xFF00FF00;
			}
			notification.ledOnMS = 700;
			notification.ledOffMS = 1000;

		}
	}

	/**
	 * Advances the counter under lock. A fixed id can only be hit when the old value is 0 to 3;
	 * the counter then jumps 101 past the old value, so 0 becomes 101. If the increment overflows
	 * past Integer.MAX_VALUE, the negative result resets the counter to 100.
	 */
	private static final int nextNotificationId() {
		synchronized (lock) {
			int previous = requestCounter;
			requestCounter++;
			// Skip the fixed notification ids
			if (requestCounter == ongoingId || requestCounter == messageId || requestCounter == urgentId || requestCounter == alertId) {
				requestCounter = previous + 101;
			}
			if (requestCounter < 0) requestCounter = 100;
			return requestCounter;
		}
	}

	/**
	 * Reposts urgent summaries for urgentRefreshTask. forceRefresh stays true until the end, which
	 * makes postUnreadNotification summarize and post even with mw null. With previews hidden it
	 * reposts the fixed urgent summary. Otherwise only the alert on alertId is posted, because the
	 * unread post needs postUnread and the urgent post needs a window. The alert is cancelled
	 * first so the repost starts fresh.
	 */
	private static void refreshUrgentNotifications() {
		forceRefresh = true;
		NotificationManagerCompat mgr = NotificationManagerCompat.from(TrillianApplication.getAppContext());
		mgr.cancel(alertId);
		alertNotified = false;
		if (isPreviewHidden()) {
			boolean refresh = forceRefresh;
			for (int i = entries.size() - 1; i >= 0; i--) {
				if (((NotificationEntry) entries.elementAt(i)).getWindow().hasUnread()) {
					refresh = true;
				}
			}
			if (refresh) {
				postUnreadNotification(null, null, null, null, false, false, false, false, false, true);
			}
		} else if (forceRefresh) {
			postUnreadNotification(null, null, null, null, false, false, false, false, false, true);
		} else {
			Vector ccopy = (Vector) entries.clone();
			for (int i = ccopy.size() - 1; i >= 0; i--) {
				if (((NotificationEntry) ccopy.elementAt(i)).getWindow().hasUnread()) {
					postUnreadNotification(((NotificationEntry) ccopy.elementAt(i)).getWindow(), null, null, null, false, false, true, false, false, true);
				}
			}
		}
		forceRefresh = false;
	}

	/**
	 * Rebuilds notifications after a policy change. With previews hidden, it cancels each window's
	 * own ids but keeps the shared ones, then posts one summary. Otherwise it cancels the shared
	 * summaries and reposts every window separately, iterating a clone because each repost removes
	 * and re-adds that window's entry. vibrate true reaches postMessageNotification as silent, so
	 * the reposts don't alert.
	 */
	private static void resetNotifications() {
		NotificationManagerCompat mgr = NotificationManagerCompat.from(TrillianApplication.getAppContext());
		mgr.cancel(alertId);
		alertNotified = false;
		if (isPreviewHidden()) {
			for (int i = entries.size() - 1; i >= 0; i--) {
				NotificationEntry entry = (NotificationEntry) entries.elementAt(i);
				if (entry.unreadId != messageId && entry.unreadId >= 0) {
					mgr.cancel(entry.unreadId);
					entry.unreadId = -1;
				}
				if (entry.urgentId != urgentId && entry.urgentId >= 0) {
					mgr.cancel(entry.urgentId);
					entry.urgentId = -1;
				}
			}
			postUnreadNotification(null, null, null, null, false, true, false, false, true, true);
			return;
		}
		mgr.cancel(messageId);
		mgr.cancel(urgentId);
		unreadNotified = false;
		urgentNotified = false;
		Vector ccopy = (Vector) entries.clone();
		for (int i = ccopy.size() - 1; i >= 0; i--) {
			NotificationEntry entry = (NotificationEntry) ccopy.elementAt(i);
			mgr.cancel(entry.unreadId);
			entry.unreadId = -1;
			mgr.cancel(entry.urgentId);
			entry.urgentId = -1;
			postUnreadNotification(entry.getWindow(), null, null, null, false, true, false, false, true, true);
		}
	}

	/**
	 * An account setting, when present, decides on its own: "private" in any case hides previews,
	 * and any other value shows them. Without that setting, a ShowMessagePreview option of 0 hides
	 * them. Any exception counts as previews shown.
	 */
	private static boolean isPreviewHidden() {
		try {
			if (AstraAccountsStorage.getInstance().getCurrentAccount().hasSetting("trillian.notifications.mobile")) {
				if (StringUtils
						.equalsIgnoreCase(AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.notifications.mobile"), "private")) {
					return true;
				}
			} else if (MediaFileCache.getInstance().getIntOption("Account.Notifications_ShowMessagePreview") == 0) {
				return true;
			}
		} catch (Throwable ex) {
		}
		return false;
	}

	/**
	 * Returns 0 when nothing is stored, which urgentRefreshTask treats as nothing to repeat.
	 */
	private static long getLatestUrgentTimestamp() {
		SharedPreferences settings = TrillianApplication.getAppContext().getSharedPreferences("trillian.notifications", Context.MODE_PRIVATE);
		return settings.getLong("latestUrgentMessageTimestamp", 0L);
	}

	private static void saveUrgentTimestamp(long timestamp) {
		SharedPreferences settings = TrillianApplication.getAppContext().getSharedPreferences("trillian.notifications", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("latestUrgentMessageTimestamp", timestamp);
		editor.apply();
	}

	/**
	 * Stores MessageWindows' latest timestamp as the urgent reference, which urgentRefreshTask
	 * compares against System.currentTimeMillis.
	 */
	private static void syncUrgentTimestamp() {
		saveUrgentTimestamp(MessageWindows.getInstance().getLatestTimestamp());
	}

	/**
	 * The list is ";"-delimited with a leading ";", e.g. ";105;107;". Matching ";105;" avoids
	 * finding 10 inside 105. commit writes synchronously, so the id is stored before the method
	 * returns.
	 */
	private static void addCallNotificationId(int notificationId) {
		SharedPreferences settings = TrillianApplication.getAppContext().getSharedPreferences("trillian.notifications", Context.MODE_PRIVATE);
		String list = settings.getString("call_notifications_id_list", ";");
		if (!list.contains(";" + notificationId + ";")) {
			list = list + notificationId + ";";
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("call_notifications_id_list", list);
		editor.commit();
	}

	/**
	 * Reads each id between separators and cancels it. For ";105;107;" it reads 105, then 107,
	 * then finds no further ";" and stops; empty segments from ";;" are skipped. The list is then
	 * reset to ";".
	 */
	public static void cancelStoredCallNotifications() {
		SharedPreferences settings = TrillianApplication.getAppContext().getSharedPreferences("trillian.notifications", Context.MODE_PRIVATE);
		String list = settings.getString("call_notifications_id_list", ";");
		TrillianApplication.getAppContext().getApplicationContext();
		NotificationManagerCompat mgr = NotificationManagerCompat.from(TrillianApplication.getAppContext());
		int pos = 0;
		int nextpos = 0;
		while (pos < list.length()) {
			nextpos = list.indexOf(';', pos + 1);
			if (nextpos < 0) break;
			if (pos + 1 < nextpos) {
				mgr.cancel(Integer.parseInt(list.substring(pos + 1, nextpos)));
			}
			pos = nextpos;
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("call_notifications_id_list", ";");
		editor.commit();
	}

	/**
	 * Replacing ";105;" with ";" turns ";105;107;" into ";107;", and leaves the list unchanged
	 * when the id is absent.
	 */
	private static void removeCallNotificationId(int prevNotificationId) {
		SharedPreferences settings = TrillianApplication.getAppContext().getSharedPreferences("trillian.notifications", Context.MODE_PRIVATE);
		String list = settings.getString("call_notifications_id_list", ";");
		String prevnext = ";" + prevNotificationId + ";";
		if (list.contains(prevnext)) {
			list = list.replace(prevnext, ";");
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("call_notifications_id_list", list);
		editor.commit();
	}

	// Returns the id of the posted call notification, or -1 when the call notification was removed.
	public static final int updateCallNotification(AVCallStuff.CallInfo info) {
		LogAvCallFile.GetInstance().Write("TrillianNotificationManager.UpdateCallNotification() Start");
		Contact contact = info.clEntry;
		String contactUsername = info.username;
		// This notification plays sound only when the self-managed connection is unsupported, and
		// the outgoing, connected and held states below turn it off.
		boolean playSound = !AVCallStuff.IsSelfManagedConnectionSupported();
		int color = ThemeResources2.getInstance().getColor2(ColorIds.callNotificationColor);
		String appName = ThemeResources2.getInstance().getString2(ResourceIds4.callTitle);
		String contactName = CountryDialCodes.formatInternational(contact != null ? contact.getDisplayText() : contactUsername, contactUsername);
		AVCallStuff.CallState state = info.state;
		boolean setupVoicePaths = false;
		boolean useProgress = false;
		boolean isnormallyAlerting = false;
		boolean useLargeIcon = false;
		boolean useFullScreenIntent = false;
		boolean usePhoneSound = false;
		boolean useCallLayout = false;
		// Outgoing, connected and held calls stay silent and get a hang-up action. Incoming calls
		// get the full-screen intent and the custom layout with answer and hang-up buttons.
		// Waiting for first byte also cancels the existing notification before reposting. Any
		// other state removes the call notification and returns -1.
		if (state == AVCallStuff.CallState.kConnectingOutgoing) {
			useLargeIcon = true;
			usePhoneSound = true;
			isnormallyAlerting = true;
			playSound = false;
		} else if (state == AVCallStuff.CallState.kConnectingIncoming) {
			useFullScreenIntent = true;
			useCallLayout = true;
		} else if (state == AVCallStuff.CallState.kConnected || state == AVCallStuff.CallState.kWaitingForFirstByte) {
			appName = ThemeResources2.getInstance().getString2(ResourceIds4.callInProgressTitle);
			useLargeIcon = true;
			useProgress = true;
			usePhoneSound = true;
			isnormallyAlerting = true;
			playSound = false;
			if (info.state == AVCallStuff.CallState.kWaitingForFirstByte) {
				setupVoicePaths = true;
			}
		} else if (state == AVCallStuff.CallState.kConnectedHeldByLocal || state == AVCallStuff.CallState.kConnectedHeldByRemote) {
			appName = "Call is Held...";
			useLargeIcon = true;
			useProgress = true;
			usePhoneSound = true;
			isnormallyAlerting = true;
			playSound = false;
		} else {
			// The call has ended
			if (info.previousAudioRoute > 0) {
				TrillianApplication.getAppContext().getApplicationContext();
				NotificationManagerCompat.from(TrillianApplication.getAppContext()).cancel(info.previousAudioRoute);
				removeCallNotificationId(info.previousAudioRoute);
			}
			LogAvCallFile.GetInstance().Write("TrillianNotificationManager.UpdateCallNotification() End remove notification");
			return -1;
		}
		Context context = TrillianApplication.getAppContext().getApplicationContext();
		NotificationManagerCompat mgr = NotificationManagerCompat.from(TrillianApplication.getAppContext());
		// The id is allocated once per call and written back to info, so later states update the
		// same notification.
		int notificationId = info.previousAudioRoute;
		if (notificationId < 0) {
			notificationId = nextNotificationId();
			info.previousAudioRoute = notificationId;
		} else {
			if (setupVoicePaths) {
				mgr.cancel(notificationId);
			}
		}
		new Uri.Builder().appendPath(String.valueOf(contactUsername));
		Intent tapIntent = new Intent(context, AVCallScreenActivity.class);
		tapIntent.putExtra("username", contactUsername);
		tapIntent.putExtra("callUUID", info.callUUID);
		tapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntentWithParentStack(tapIntent);
		// Using notificationId as the request code keeps this call's tap intent apart from other
		// notifications' intents.
		PendingIntent pendingTapIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		Bitmap largeIcon = null;
		if (contact != null) largeIcon = contact.getAvatar(avatarSize, -1, true, true);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "trillian.notification.incoming_call.channel.id");
		notification.setSmallIcon(ResourceIds.notificationIcon)
				.setContentTitle(appName).setContentText(contactName).setAutoCancel(false).setCategory(NotificationCompat.CATEGORY_CALL).setPriority(Notification.PRIORITY_HIGH).setColorized(true).setColor(Color.WHITE)
				.setOngoing(true).setOnlyAlertOnce(true).setUsesChronometer(useProgress).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setTicker(contactName);
		if (useLargeIcon) {
			notification.setLargeIcon(largeIcon);
		}
		notification.setContentIntent(pendingTapIntent);

		// The full-screen intent can bring an incoming call's screen up directly instead of
		// showing only a heads-up notification.
		if (useFullScreenIntent && !usePhoneSound) {
			notification.setFullScreenIntent(pendingTapIntent, true);
		}

		if (usePhoneSound) {
			notification.setSilent(true);
		}
		if (useCallLayout) {
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), ResourceIds3.callNotificationLayout);
			remoteViews.setTextViewText(ResourceIds2.callTitleText, appName);
			remoteViews.setTextViewText(ResourceIds2.callContactNameText, contactName);
			remoteViews.setImageViewBitmap(ResourceIds2.callAvatarImage, largeIcon);
			if (largeIcon == null) {
				remoteViews.setViewVisibility(ResourceIds2.callAvatarImage, View.GONE);
			}
			Intent hangUpIntent = new Intent(hangUpAction, null, context, NotificationActionBroadcastReceiver.class);
			hangUpIntent.putExtra("username", contactUsername);
			hangUpIntent.putExtra("callUUID", info.callUUID);
			// The hang-up and answer buttons each take a fresh id as their request code, so every
			// update uses up counter ids.
			PendingIntent hangUpPendingIntent = PendingIntent.getBroadcast(context, nextNotificationId(), hangUpIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			Intent answerIntent = new Intent(context, AVCallScreenActivity.class);
			answerIntent.putExtra("username", contactUsername);
			answerIntent.putExtra("callUUID", info.callUUID);
			answerIntent.putExtra("acceptCall", "acceptCall");
			answerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(context);
			stackBuilder2.addNextIntentWithParentStack(answerIntent);
			PendingIntent pendingAnswerIntent = stackBuilder2.getPendingIntent(nextNotificationId(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			remoteViews.setOnClickPendingIntent(ResourceIds2.hangUpButton, hangUpPendingIntent);
			remoteViews.setOnClickPendingIntent(ResourceIds2.answerButton, pendingAnswerIntent);

			notification.setStyle(null)
				.setCustomContentView(remoteViews)
				.setCustomHeadsUpContentView(remoteViews)
				.setCustomBigContentView(remoteViews);
		}
		else
		{
			notification.setStyle(new NotificationCompat.BigTextStyle().bigText(contactName).setBigContentTitle(appName));
		}
		// Only incoming calls can reach here with playSound still true, since every other state
		// sets it false.
		if (!usePhoneSound && playSound)
		{
			notification.setSound(Uri.parse("android.resource://" + TrillianApplication.getAppContext().getPackageName() + "/" + SharedResourceIds.resIdThird));
		}
		NotificationCompat.WearableExtender extendedAction = null;
		if (isnormallyAlerting) {
			extendedAction = new NotificationCompat.WearableExtender();
			Intent hangUpIntent = new Intent(hangUpAction, null, context, NotificationActionBroadcastReceiver.class);
			hangUpIntent.putExtra("username", contactUsername);
			hangUpIntent.putExtra("callUUID", info.callUUID);
			PendingIntent hangUpPendingIntent = PendingIntent.getBroadcast(context, nextNotificationId(), hangUpIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

			NotificationCompat.Action hangUp = new NotificationCompat.Action.Builder(ResourceIds.hangUpIcon,
					ThemeResources2.getInstance().getString2(ResourceIds4.hangUpLabel), hangUpPendingIntent).build();
			notification.addAction(hangUp);
			extendedAction.addAction(hangUp);
		}
		if (extendedAction != null) {
			notification.extend(extendedAction);
		}

		Notification builtNotification;
		if (color != 0 && useCallLayout) {
			builtNotification = notification.build();
		} else {
			builtNotification = notification.build();
		}
		if (!usePhoneSound && playSound) {
			// FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
			builtNotification.flags = builtNotification.flags | Notification.FLAG_INSISTENT;
			if (!StringUtils.equalsIgnoreCase(MediaFileCache.getInstance().getAccountOption("Account.Notifications_LED"), "Off"))
			{
				applyLedSettings(builtNotification);
			}
		}
		mgr.notify(notificationId, builtNotification);
		// Recorded so that cancelStoredCallNotifications can clear this notification later.
		addCallNotificationId(notificationId);
		LogAvCallFile.GetInstance().Write("TrillianNotificationManager.UpdateCallNotification() End post notification");
		return notificationId;
	}

}
