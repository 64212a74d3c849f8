package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;

import androidx.emoji2.text.EmojiCompat;

import java.util.UUID;
import java.util.Vector;

/**
 * The application object (the manifest's application). It serves both naming generations:
 * GetTrillianAppInstance()/GetInstance() and getInstance()/getAppContext()/getContext()/
 * getApplication()/app(), and the fields instance and N.
 */
public class TrillianApplication extends Application {

	/** Listener of the middle generation (LaunchPadScreen, AllContactsScreen, ShareWithScreen). */
	public interface ApplicationListener {
		void onCallStateChanged(boolean callInProgress);

		/** The connection is (or no longer is) reconnecting; screens without a banner ignore it. */
		default void onReconnectingChanged(boolean reconnecting) {
		}
	}

	/** Listener of the newest generation (HomeFragment and its call bar). */
	public interface AppCallback {
		void onReconnecting(boolean reconnecting);

		void onUiRefresh();
	}

	/** Listener of ShareActivity. */
	public interface Listener {
		void onReconnecting(boolean reconnecting);
	}

	/** Listener of the oldest generation (ContactListScreen). */
	public interface EventListener {
		void OnReconnecting(boolean reconnecting);
	}

	public static final int LOGOFF_DIALOG_ID = 0x10FF;

	/** How long the local history permission stays after the app left the foreground. */
	private static final long LOCAL_HISTORY_SHORT_TIMEOUT = 60 * 1000L;
	/** The same while the user is in another app on our request (camera, picker, settings). */
	private static final long LOCAL_HISTORY_LONG_TIMEOUT = 10 * 60 * 1000L;

	public static TrillianApplication instance;
	public static TrillianApplication N;

	/** Set while the user signs off, so screens closing meanwhile do not start anything new. */
	public volatile boolean stopping = false;
	/** Set when the sign off was asked for by the user. */
	public volatile boolean plannedStop = false;

	private final Vector<Object> listeners = new Vector<Object>();

	private long startTime;
	private volatile boolean startingUp = true;
	private int startedActivities = 0;
	private long backgroundSince = 0;
	private long localHistoryTimeout = LOCAL_HISTORY_SHORT_TIMEOUT;
	private boolean callInProgress = false;

	public TrillianApplication() {
		instance = this;
		N = this;
	}

	// --- instance access, both generations

	public static TrillianApplication GetTrillianAppInstance() {
		return instance;
	}

	public static TrillianApplication GetInstance() {
		return instance;
	}

	public static TrillianApplication getInstance() {
		return instance;
	}

	public static TrillianApplication getApplication() {
		return instance;
	}

	public static Context getAppContext() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		N = this;
		CrashReporter.getInstance().register(this);
		ActivityQueue.getInstance(); // its Handler belongs to the main thread
		startTime = System.currentTimeMillis();
		startingUp = true;

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				startedActivities++;
				if (startedActivities == 1) {
					PolicyLocalHistoryPermissionOnForegroundCall();
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivities--;
				if (startedActivities <= 0) {
					startedActivities = 0;
					backgroundSince = System.currentTimeMillis();
					// in the background Android may end the app: the session is kept for the next start, and what was
					// stored without a write (the media index) is written now
					AstraAccountsStorage.getInstance().saveSession();
					GlobalPersistentStorage.GetInstance().FlushUnsavedData();
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});

		// contacts' avatars, once drawn at a size, are kept in their own bitmap cache (sized from the free heap)
		BitmapCache.createCache("___contact_avatars__", 0);
		initEmoji();
		// the stored options (the theme among them) are read before any screen takes its theme
		GlobalPersistentStorage.GetInstance().ReadStorage();
		GlobalPersistentStorageOptions.Initialize();

		// The start work runs off the UI thread; the loading screen shows the splash meanwhile.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					onStartup();
				} finally {
					startingUp = false;
					onStartupFinished();
				}
			}
		}, "TrillianStartup").start();
	}

	/** The start work: runs once on a background thread, while isStartingUp() is true. */
	protected void onStartup() {
		getDeviceUuid();
		LogFile.GetInstance().SetLoggedMode(StringUtils.textEquals(GlobalPersistentStorage.GetInstance().GetOptionValue(GlobalPersistentStorageOptions.GLOBAL_OPTION_DIAGNOSTIC_LOG), "1"));
		TrillianNotificationManager.initialize();
		// what the app saved: the accounts (with their options) and the index of downloaded media, before any screen reads them
		AstraAccountsStorage.getInstance().loadAccounts();
		MediaServerDownloader.LoadMediaObjectCache();
		// ended while signed in: the account's last session comes back
		RestoreAfterProcessBeenTerminated();
	}

	/** Runs on the start thread once the start work is done. */
	protected void onStartupFinished() {
	}

	public boolean isStartingUp() {
		return startingUp;
	}

	public long getStartTime() {
		return startTime;
	}

	/** A random id made on first use and kept in the app's preferences. */
	public synchronized String getDeviceUuid() {
		SharedPreferences prefs = getSharedPreferences("device", 0);
		String uuid = prefs.getString("uuid", null);
		if (uuid == null || uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			prefs.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	// --- listeners

	public void addListener(Object listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public void removeListener(Object listener) {
		listeners.removeElement(listener);
	}

	public void AddListener(EventListener listener) {
		addListener(listener);
	}

	public void RemoveListener(EventListener listener) {
		removeListener(listener);
	}

	public void addCallback(AppCallback callback) {
		addListener(callback);
	}

	public void removeCallback(AppCallback callback) {
		removeListener(callback);
	}

	private Object[] listenersCopy() {
		return listeners.toArray();
	}

	/** Told by the call code whenever a call starts or ends. */
	public void updateActiveCallState(boolean hasActiveCall) {
		callInProgress = hasActiveCall;
		for (Object l : listenersCopy()) {
			try {
				if (l instanceof ApplicationListener) {
					((ApplicationListener) l).onCallStateChanged(hasActiveCall);
				}
				if (l instanceof AppCallback) {
					((AppCallback) l).onUiRefresh();
				}
			} catch (Throwable th) {
			}
		}
	}

	/** Tells every listener generation that the connection is (or no longer is) reconnecting. */
	public void notifyReconnecting(boolean reconnecting) {
		for (Object l : listenersCopy()) {
			try {
				if (l instanceof ApplicationListener) {
					((ApplicationListener) l).onReconnectingChanged(reconnecting);
				}
				if (l instanceof AppCallback) {
					((AppCallback) l).onReconnecting(reconnecting);
				} else if (l instanceof Listener) {
					((Listener) l).onReconnecting(reconnecting);
				} else if (l instanceof EventListener) {
					((EventListener) l).OnReconnecting(reconnecting);
				}
			} catch (Throwable th) {
			}
		}
	}

	// --- activity switches to other apps (camera, pickers, system settings)

	public void onActivityResumed() {
		PolicyLocalHistoryPermissionOnForegroundCall();
	}

	/** Called before the app starts another app's activity and expects to come back. */
	public void prepareActivitySwitch() {
		SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();
	}

	public void notifyExternalActivity() {
		prepareActivitySwitch();
	}

	public void prepareForExternalActivity() {
		prepareActivitySwitch();
	}

	public void onExternalActivityStarting() {
		prepareActivitySwitch();
	}

	// --- local history: files may be written to the cache while the app is in use, and for a
	// while after it left the foreground (longer when the user went to another app on our request)

	public synchronized void SetPolicyLocalHistoryPermissionClearTimoutToLongVersion() {
		localHistoryTimeout = LOCAL_HISTORY_LONG_TIMEOUT;
	}

	public synchronized void PolicyLocalHistoryPermissionOnForegroundCall() {
		backgroundSince = 0;
		localHistoryTimeout = LOCAL_HISTORY_SHORT_TIMEOUT;
	}

	public void PolicyLocalHistoryPermission_v2_OnForegroundCall() {
		PolicyLocalHistoryPermissionOnForegroundCall();
	}

	public synchronized boolean PolicyLocalHistoryPermissionCanSaveToCache() {
		if (startedActivities > 0 || backgroundSince == 0) {
			return true;
		}
		return System.currentTimeMillis() - backgroundSince < localHistoryTimeout;
	}

	/** The media cache is usable: the app's files folder exists and local history may be kept. */
	public boolean isStorageAvailable() {
		if (!PolicyLocalHistoryPermissionCanSaveToCache()) {
			return false;
		}
		try {
			if (getFilesDir() != null) {
				return true;
			}
			return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		} catch (Throwable th) {
			return false;
		}
	}

	// --- emoji: androidx EmojiCompat when a font configuration is available

	private volatile boolean emojiCompatConfigured = false;

	private void initEmoji() {
		try {
			EmojiCompat ec = EmojiCompat.init(this);
			emojiCompatConfigured = ec != null;
		} catch (Throwable th) {
			emojiCompatConfigured = false;
		}
	}

	public static boolean UseEmojiCompatLib() {
		return instance != null && instance.emojiCompatConfigured;
	}

	/** Starts loading the emoji font if it has not been loaded. */
	public static void ensureEmojiLoaded() {
		try {
			if (UseEmojiCompatLib() && EmojiCompat.get().getLoadState() != EmojiCompat.LOAD_STATE_SUCCEEDED
					&& EmojiCompat.get().getLoadState() != EmojiCompat.LOAD_STATE_LOADING) {
				EmojiCompat.get().load();
			}
		} catch (Throwable th) {
		}
	}

	/** A message's text changed (an edit arrived): the screens that show message texts refresh. */
	public void onMessageUpdated() {
		for (Object l : listenersCopy()) {
			try {
				if (l instanceof AppCallback) {
					((AppCallback) l).onUiRefresh();
				}
			} catch (Throwable th) {
			}
		}
	}

	/** A 2FA request or a session failure is waiting to be shown to the user. */
	public boolean hasPendingSessionUI() {
		return TrillianAPI.GetInstance().GetSession2FARequest() != null
				|| TrillianAPI.GetInstance().GetNetworkCommunicator().getLastSessionFailure() != null;
	}

	/** A screen of the app is in the foreground, so the pending session UI can be shown there. */
	public boolean isSessionUIReady() {
		return startedActivities > 0;
	}

	/** The user signs off: screens closing meanwhile start nothing new, and the server session ends. */
	public void logout() {
		stopping = true;
		plannedStop = true;
		// Signs off, or cancels a sign-in still in progress
		new AstraLoginToggleTask().run();
	}

	/** A phone number can be registered (and confirmed by SMS) only on a device with telephony. */
	public boolean isPhoneRegistrationEnabled() {
		return getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY);
	}

	// --- signing in (ShortLoginScreen)

	/** A new sign-in starts: the marks of an earlier sign off no longer hold. */
	public void prepareLogin() {
		stopping = false;
		plannedStop = false;
	}

	// ------------------------------------------------------------------ the session layer's hooks

	/** The presence sent with sign-in and every reconnect; ConnectionState fills it from the saved session. */
	private final ConnectionState.PresenceState presence = new ConnectionState.PresenceState();
	/** The account whose choices the presence last took. */
	private String presenceAccount;

	public ConnectionState.PresenceState getPresence() {
		return getPresence(TrillianAPI.GetInstance().GetAstraAccountName());
	}

	/** With the account's own choices in the settings: the mobile indicator, and its message while automatic away is on. */
	public ConnectionState.PresenceState getPresence(String accountName) {
		AstraAccountsStorage.AstraAccount account = accountName == null ? null : AstraAccountsStorage.getInstance().findAccount(accountName);
		if (account != null && account.getStoredValue("Account.Mobile_Indicator") != null) {
			presence.mobileIndicator = !"0".equals(account.getStoredValue("Account.Mobile_Indicator"));
			presence.away = "1".equals(account.getStoredValue("Account.Set_Away"));
			presence.awayMessage = account.getStoredValue("Account.Message");
		} else if (accountName != null && !accountName.equals(presenceAccount)) {
			presence.away = false;
			presence.awayMessage = null;
		}
		if (accountName != null)
			presenceAccount = accountName;
		return presence;
	}

	/** The server told its protocol version: a login held until it was known goes out now. */
	public void onProtocolVersion(int version) {
		TrillianAPI.GetInstance().GetNetworkCommunicator().resumePendingLogin();
	}

	/** The session is ready: the loading screen chooses its screen again; a new account's wizard moves on to it. */
	public void onSessionReady() {
		notifyReconnecting(false);
		InitialAppLoadingScreen.postUpdateUI();
		if (ActivityQueue.getInstance().getTopActivity() instanceof RegisterScreenWizardAccount)
			RegisterScreenWizardAccount.continueIfLoggedIn();
	}

	/**
	 * The server's PBKDF2 request waited for the password; now that it is known, it is answered. The
	 * session goes on: its polls, which the sign-in paused, run again.
	 */
	public void resumePbkdf2Request(String salt, int iterations, byte[] saltBytes) {
		TrillianAPI.GetInstance().GetNetworkCommunicator().refresh();
		TrillianAPI.GetInstance().GetNetworkCommunicator().processCryptoPbkdf2Request(salt, iterations, saltBytes);
	}

	/** The server's password request waited for the password; now it is answered, and the session's polls run again. */
	public void resumePasswordRequest() {
		TrillianAPI.GetInstance().GetNetworkCommunicator().refresh();
		TrillianAPI.GetInstance().GetNetworkCommunicator().processSessionPasswordRequest();
	}


	/** Signs in: name, password, token and its secret, invisible or not. */
	public void startLogin(final String name, final String password, final String token, final String tokenSecret,
			boolean invisible, boolean restoring, Class returnTo) {
		presence.invisible = invisible;
		// Off the UI thread: the login looks up the server (DNS) before it sends
		JobThreads.Run(new Runnable() {
			public void run() {
				TrillianAPI.GetInstance().AstraLogin(name, password, token, tokenSecret, null, null, getPresence(name));
			}
		});
	}

	public void startAccountLogin(String name, String password, String token, String tokenSecret, boolean invisible, boolean restoring, Class returnTo) {
		startLogin(name, password, token, tokenSecret, invisible, restoring, returnTo);
	}

	public void AstraLogin(String name, String password, boolean invisible, boolean restoring, Class returnTo) {
		startLogin(name, password, null, null, invisible, restoring, returnTo);
	}


	public void AstraLogOff() {
		logout();
	}

	public boolean isSessionActive() {
		return TrillianAPI.GetInstance().IsAstraLoggedIn() && TrillianAPI.GetInstance().IsSessionReady();
	}

	/** An upload's progress for message messageId of window windowId: its bubble shows it. */
	public void OnMessageSendingProgress(final int windowId, final int messageId, final long bytes, final long totalBytes) {
		ActivityQueue.getInstance().post(new Runnable() {
			public void run() {
				MessageWindows.MessageWindow w = MessageWindows.getInstance().findWindowById(windowId, 0);
				if (w != null && w.getMessageList() != null) {
					w.getMessageList().updateItemTimestamp(messageId, totalBytes, bytes);
				}
			}
		});
	}

	/** The device finished booting: the app's service comes up and the ongoing notification shows again. */
	public void onBootCompleted() {
		startAppService();
		TrillianNotificationManager.updateOngoingNotification();
	}

	/** A push woke the app (perhaps starting its process): the service comes up, so the wake-up that follows can poll. */
	public void onPushMessageReceived() {
		startAppService();
	}

	/**
	 * Starts TrillianForegroundService on every API level (ensureServiceStarted does it below 26 only, and from
	 * 33 on promoteToForeground only promotes a running instance); boot and a high-priority push allow the start.
	 */
	private void startAppService() {
		try {
			startService(new Intent(this, TrillianForegroundService.class));
		} catch (Throwable t) {
			ErrorLogger.log(t, new StringBuilder("::startAppService: exception: "), "Trillian/App");
		}
	}

	/**
	 * Suspends the server session instead of ending it, so the next start can take it up again.
	 * Like AstraLogoff, it sends the request at once and allows no retry.
	 */
	public void AstraSessionSuspendWait() {
		if (!TrillianAPI.GetInstance().IsAstraLoggedIn())
			return;
		TrillianAPI.GetInstance().GetNetworkCommunicator().setRetryAllowed(false);
		TrillianAPI.GetInstance().GetNetworkCommunicator().sendRequest("c=sessionSuspend", true, -1, 500);
	}

	/**
	 * The account that was signed in when the process was last terminated, or null. While no account is
	 * signed in yet, its last session is restored: its contacts and chats, and the session taken up again.
	 */
	public String RestoreAfterProcessBeenTerminated() {
		String account = GlobalPersistentStorage.getInstance().getString3(GlobalPersistentStorageOptions.GLOBAL_OPTION_LOGGED_IN_ACCOUNT);
		if (account == null || account.length() == 0)
			return null;
		if (TrillianAPI.GetInstance().GetAstraAccountName() == null && AstraAccountsStorage.getInstance().findAccount(account) != null)
			AstraAccountsStorage.getInstance().loadLastSessionInfo(account);
		return account;
	}

	/** The account whose session was last suspended (kept on the server), or null. */
	public String RestoreLastSuspendedSession() {
		String account = GlobalPersistentStorage.getInstance().getString3(GlobalPersistentStorageOptions.GLOBAL_OPTION_LAST_ACCOUNT_WITH_KEEPED_SESSION);
		return account == null || account.length() == 0 ? null : account;
	}
}
