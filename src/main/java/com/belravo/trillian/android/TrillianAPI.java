/*
 * Client side of the session server protocol, held in one shared instance that GetInstance
 * returns. Outgoing calls build "c=<command>&key=value" strings, url-encoding values and leaving
 * out null ones through param, and queue them on the single NetworkCommunicator. Answers come back
 * into onSessionEvents as indexed events (e0, e1, ...) whose parameters carry the same index
 * suffix; it dispatches each by name to the contact-list, window and membership handlers. Sign-in
 * state lives in loginRequested and isSessionReady_: AstraLogin clears them, session_ready sets
 * the ready flag and then asks for the membership. A password change keeps the new password in
 * lastMembershipPassword until its answer event arrives.
 */
package com.belravo.trillian.android;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The session server API: session state of the signed-in account, the requests every screen sends
 * ("c=<command>&<key>=<value>..." queued on the NetworkCommunicator, which adds xsession, xsequence and
 * the signature), the upload limits, and the events of the session itself as they come back.
 * Command names are the method names with a lower-case first letter; their answers come back as
 * events named area_action.
 */
public class TrillianAPI
{
	// Events of the session itself (protocol 12 and later sign in without a password in the login
	// request: the server asks for a PBKDF2 hash of it, for the password itself, or for a second factor)
	public static final String EVENT_SESSION_READY = "session_ready";
	/**
	 * Each of these values is compared with the decoded e<n> parameter in onSessionEvents, so
	 * changing one changes which branch handles that event.
	 */
	public static final String EVENT_SESSION_2FA_REQUEST = "session_2faRequest";
	public static final String EVENT_SESSION_CRYPTO_PBKDF2_REQUEST = "session_cryptoPbkdf2Request";
	public static final String EVENT_SESSION_PASSWORD_REQUEST = "session_passwordRequest";
	public static final String EVENT_SESSION_TRANSPORT_HOST = "session_transportHost";
	public static final String EVENT_SESSION_TOKEN = "session_tokenResponse";

	// Medium of the service's own network and the other networks an account can link
	public static final String ASTRA_MEDIUM = "ASTRA";
	/**
	 * Neither getter copies these arrays: GetSupportedMediums* hand out these very arrays, so a
	 * caller writing into one changes it for every later caller and for IsSupportedMedium.
	 */
	private static final String[] MEDIUMS_NO_ASTRA = { "AIM", "FACEBOOK", "GOOGLE", "ICQ", "JABBER", "XMPP", "YAHOO", "MSN", "SKYPE" };
	/**
	 * The same entries as MEDIUMS_NO_ASTRA with ASTRA_MEDIUM in front; IsSupportedMedium searches
	 * this list case-insensitively.
	 */
	private static final String[] MEDIUMS_WITH_ASTRA = { ASTRA_MEDIUM, "AIM", "FACEBOOK", "GOOGLE", "ICQ", "JABBER", "XMPP", "YAHOO", "MSN", "SKYPE" };
	/**
	 * The subset IsAddContactSupportedMedium accepts.
	 */
	private static final String[] ADD_CONTACT_MEDIUMS = { ASTRA_MEDIUM, "AIM", "GOOGLE", "ICQ", "JABBER", "XMPP", "YAHOO" };

	/**
	 * Created when the class loads; every caller of GetInstance shares it, along with its
	 * communicator and session flags.
	 */
	static TrillianAPI singelton_ = new TrillianAPI();

	/**
	 * volatile, so a write from the thread handling events is seen by screens reading it on other
	 * threads. It is set by session_ready and onSessionRestored and cleared by AstraLogin and
	 * onSessionEnded.
	 */
	public volatile boolean isSessionReady_ = false;

	/**
	 * Every request of this class is queued here, and every login-state query reads it.
	 */
	private final NetworkCommunicator networkCommunicator = new NetworkCommunicator();
	/**
	 * Created on first use by GetMediaServerDownloader.
	 */
	private MediaServerDownloader mediaServerDownloader;
	/**
	 * Set by MembershipPasswordUpdate before its request goes out and read when
	 * membership_passwordUpdateResponse arrives. Only the latest value is kept, so a second change
	 * sent before the first answer replaces it.
	 */
	private String lastMembershipPassword;
	/**
	 * True from AstraLogin until session_ready, CancelAstraLogin or onSessionEnded;
	 * IsSessionLoginRequestIsBeeingSendingNow reads it.
	 */
	private boolean loginRequested = false;

	public static TrillianAPI GetInstance()
	{
		return singelton_;
	}

	public NetworkCommunicator GetNetworkCommunicator()
	{
		return networkCommunicator;
	}

	/**
	 * Synchronized on the instance, so two threads asking at once share one downloader instead of
	 * each creating its own.
	 */
	public synchronized MediaServerDownloader GetMediaServerDownloader()
	{
		if (mediaServerDownloader == null)
			mediaServerDownloader = new MediaServerDownloader();
		return mediaServerDownloader;
	}

	// ------------------------------------------------------------------ signing in and out

	/** Starts signing in; the answer arrives as session_info (or session_error) and then session_ready. */
	public void AstraLogin(String username, String password, String token, String tokenSecret, String identitiesHash, String contactListHash, ConnectionState.PresenceState presence)
	{
		// These resets come before the login is queued, so IsSessionReady stays false until this
		// login's own session_ready arrives, even if an earlier session had set the flag.
		loginRequested = true;
		isSessionReady_ = false;
		networkCommunicator.clearSessionFailure();
		networkCommunicator.setRetryAllowed(false);
		// Screens that pass no presence sign in with the app's own (the one every reconnect sends)
		if (presence == null)
			presence = TrillianApplication.getInstance().getPresence(username);
		// Note that presence has already been filled in from the application when the caller
		// passed null.
		networkCommunicator.login(username, password, token, tokenSecret, false, identitiesHash, contactListHash, presence);
	}

	public void AstraLogoff()
	{
		// With no logged-in session nothing is sent; retries are left as they were.
		if (!IsAstraLoggedIn())
			return;
		networkCommunicator.setRetryAllowed(false);
		// Retries are switched off first, so the logout is not followed by a reconnect.
		networkCommunicator.sendRequest("c=sessionLogout", true, -1, 500);
	}

	public void CancelAstraLogin()
	{
		// Clearing the flag first makes IsSessionLoginRequestIsBeeingSendingNow false at once;
		// then the pending authentication requests are dropped and the connection is cancelled.
		loginRequested = false;
		networkCommunicator.clearPendingAuthRequests();
		networkCommunicator.cancelAndStopReconnecting();
	}

	public boolean IsAstraLoggedIn()
	{
		return networkCommunicator.isLoggedIn();
	}

	public boolean IsSessionReady()
	{
		// Both must hold: after the connection drops, the flag may still be true while this
		// already returns false.
		return isSessionReady_ && networkCommunicator.isLoggedIn();
	}

	public boolean IsInReconnectingState()
	{
		return networkCommunicator.isReconnecting();
	}

	public boolean IsSessionLoginRequestIsBeeingSendingNow()
	{
		// True only between AstraLogin and the end of the login: a login was asked for, the
		// session is not logged in yet, and a poll request is outstanding.
		return loginRequested && !networkCommunicator.isLoggedIn() && networkCommunicator.hasPollRequest();
	}

	public boolean IsSessionEndRequestSent()
	{
		return networkCommunicator.isSessionEndSent();
	}

	public NetworkCommunicator.ConnectionInfo GetSession2FARequest()
	{
		// Returns the ConnectionInfo that the session_2faRequest branch stores with setServerInfo:
		// its id, hint and text.
		return networkCommunicator.getServerInfo();
	}

	public void SendSession2faResponse(String code)
	{
		// Replies to a session request carry the second argument true, as do the other requests
		// here that hold a password; see also IdentityAccountUpdate.
		networkCommunicator.sendRequest("c=session2faResponse&code=" + StringUtils.urlEncode(code), true, -1, 500);
	}

	public void SendSessionPasswordResponse(String password)
	{
		networkCommunicator.sendRequest("c=sessionPasswordResponse&password=" + StringUtils.urlEncode(password), true, -1, 500);
	}

	public void SendCryptoPbkdf2Response(byte[] hash, int iterations, byte[] salt)
	{
		// Iterations go out as plain decimal. Salt and hash are base64 text, which can contain
		// '+', '/' and '=', so they are url-encoded as well.
		networkCommunicator.sendRequest("c=sessionCryptoPbkdf2Response&iterations=" + iterations
				+ "&salt=" + StringUtils.urlEncode(base64(salt))
				+ "&hash=" + StringUtils.urlEncode(base64(hash)), true, -1, 500);
	}

	public void SessionTokenRequest(String domain, String scope)
	{
		// A null domain or scope leaves that key out of the request.
		networkCommunicator.sendRequest("c=sessionTokenRequest" + param("domain", domain) + param("scope", scope), true);
	}

	/** Push token, expiry and away message of the session; -1 leaves the expiry as it is. */
	public void AstraSessionUpdate(int expireMinutes, String pushToken, String awayMessage)
	{
		// For example, (30, null, null) builds "c=sessionUpdate&expire=30". (-1, null, "away")
		// builds "c=sessionUpdate&awaymsg=" followed by the encoded text. A zero expiry is still
		// sent, because the test is >= 0.
		StringBuilder b = new StringBuilder("c=sessionUpdate");
		if (expireMinutes >= 0)
			b.append("&expire=").append(expireMinutes);
		if (pushToken != null)
			b.append("&ns=gcm&nsdata=").append(StringUtils.urlEncode(pushToken));
		// as the sign-in names it (awaymsg); "status" there is the invisible status
		b.append(param("awaymsg", awayMessage));
		networkCommunicator.sendRequest(b.toString(), false);
	}

	public void AstraSessionMobile(boolean on)
	{
		networkCommunicator.sendRequest("c=sessionUpdate&mobileindicator=" + (on ? "on" : "off"), false);
	}

	public void SetBatterySavingMode(boolean on)
	{
		networkCommunicator.setBatterySavingMode(on);
	}

	public void SetStatus(String status, String message, String expires)
	{
		// A null message is sent as an empty "message=" value, not left out; a null expires is
		// left out.
		networkCommunicator.sendRequest("c=statusSet&status=" + StringUtils.urlEncode(status) + "&message=" + StringUtils.urlEncode(message == null ? "" : message) + param("expires", expires), false);
	}

	/** Called with the events of every answer, in order, by the NetworkCommunicator. */
	void onSessionEvents(ConnectionState.ResponseCommands commands)
	{
		// One answer can hold several events. Event i is "e<i>", and each of its parameters uses
		// the same suffix, so for e3 the token is read from "token3".
		int count = commands.getCommandCount();
		for (int i = 0; i < count; i++)
		{
			String n = String.valueOf(i);
			String event = StringUtils.urlDecode(commands.getParam("e" + n));
			// A position with no event name is skipped, and the loop goes on with the next one.
			if (event == null)
				continue;
			if (event.equals(EVENT_SESSION_READY))
			{
				// The login is complete, so the queued authentication steps (password, hash, 2FA)
				// are dropped first.
				networkCommunicator.clearPendingAuthRequests();
				String token = StringUtils.urlDecode(commands.getParam("token" + n));
				// With no stored account the token is not kept. Unlike session_tokenResponse, it
				// is stored with expiry 0 and no domain or scope.
				if (token != null && GetCurrentAstraAccount() != null)
					networkCommunicator.updateToken(token, 0L, null, null);
				loginRequested = false;
				// Set before the callbacks below, so onSessionReady, the window reopening and the
				// login screen all see a ready session.
				isSessionReady_ = true;
				// The account signed in: the start screen and a restart after the process ended read it back
				GlobalPersistentStorage.getInstance().setString(GlobalPersistentStorageOptions.GLOBAL_OPTION_LOGGED_IN_ACCOUNT, GetAstraAccountName(), false);
				GlobalPersistentStorage.getInstance().setString(GlobalPersistentStorageOptions.GLOBAL_OPTION_PREVIOUSLY_LOGGED_IN_ACCOUNT, GetAstraAccountName(), false);
				TrillianApplication.getInstance().onSessionReady();
				// the chats kept from before this session (restored after the app was ended) open on it again
				MessageWindows.getInstance().reopenOnServer();
				AstraAccountsStorage.notifyLoggedInAndReady(GetCurrentAstraAccount());
				ShortLoginScreen.refreshLoginScreen();
				// The account as the server keeps it (devices, phone, names, birthday), before the user looks
				MembershipGet();
			}
			else if (event.equals(EVENT_SESSION_2FA_REQUEST))
			{
				// 0 stays the id when the parameter is missing or not a number; the parse failure
				// is swallowed so the prompt still shows.
				int id = 0;
				try
				{
					id = Integer.parseInt(commands.getParam("id" + n));
				}
				catch (Throwable t)
				{
				}
				// Stored for GetSession2FARequest, which the login screen reads when it refreshes.
				networkCommunicator.setServerInfo(new ConnectionState.ConnectionInfo(id,
						StringUtils.urlDecode(commands.getParam("hint" + n)), StringUtils.urlDecode(commands.getParam("text" + n))));
				ShortLoginScreen.refreshLoginScreen();
			}
			else if (event.equals(EVENT_SESSION_CRYPTO_PBKDF2_REQUEST))
			{
				String salt = StringUtils.urlDecode(commands.getParam("salt" + n));
				// Unlike the id and expiry branches, this parse has no catch, and Base64 decoding
				// throws on invalid text. Either failure leaves onSessionEvents, so the events
				// after this one in the same answer are not handled.
				int iterations = Integer.parseInt(commands.getParam("iterations" + n));
				// The salt is passed both as received text and as decoded bytes.
				networkCommunicator.processCryptoPbkdf2Request(salt, iterations, java.util.Base64.getDecoder().decode(salt));
				// Without the password yet, the login form asks for it
				ShortLoginScreen.refreshLoginScreen();
			}
			else if (event.equals(EVENT_SESSION_PASSWORD_REQUEST))
			{
				networkCommunicator.processSessionPasswordRequest();
				ShortLoginScreen.refreshLoginScreen();
			}
			else if (event.equals("rtc_signal"))
			{
				// A call's signal from the other user goes to the call engine (ring, accept, hang up, video mute).
				RtcLib.rtcSignalMessageReceive(StringUtils.urlDecode(commands.getParam("call" + n)), StringUtils.urlDecode(commands.getParam("type" + n)),
						StringUtils.urlDecode(commands.getParam("from" + n)), StringUtils.urlDecode(commands.getParam("to" + n)),
						StringUtils.urlDecode(commands.getParam("data" + n)), intParam(commands, "time" + n));
			}
			else if (event.equals(EVENT_SESSION_TRANSPORT_HOST))
			{
				networkCommunicator.setTransportHost(StringUtils.urlDecode(commands.getParam("url" + n)));
				ShortLoginScreen.refreshLoginScreen();
			}
			else if (event.equals(EVENT_SESSION_TOKEN))
			{
				long expiry = 0L;
				try
				{
					// Parsed raw without urlDecode; a missing or bad value leaves the expiry at 0.
					expiry = Long.parseLong(commands.getParam("expires" + n));
				}
				catch (Throwable t)
				{
				}
				networkCommunicator.updateToken(StringUtils.urlDecode(commands.getParam("token" + n)), expiry,
						StringUtils.urlDecode(commands.getParam("domain" + n)), StringUtils.urlDecode(commands.getParam("scope" + n)));
			}
			else if (event.startsWith("messagewindow_") || event.startsWith("message_"))
			{
				onWindowEvent(event, commands, n);
			}
			else if (event.equals("membership_info"))
			{
				// Takes the int index, not the suffix, because onMembership reads ahead through
				// the membership_device events that follow. Those events then match no branch in
				// this loop and are skipped.
				onMembership(commands, i);
			}
			else if (event.equals("membership_passwordUpdateResponse"))
			{
				// The profile's password change ends here (ConnectionState takes the new password for the
				// session): the account keeps it, the progress dialog goes and success is confirmed.
				boolean changed = "1".equals(commands.getParam("success" + n));
				if (changed && GetCurrentAstraAccount() != null)
					GetCurrentAstraAccount().setPassword(lastMembershipPassword);
				// Runs whether or not an account exists, so the waiting screen is always released
				// with the remembered password.
				TrillianScreen.finishPendingUpdate(lastMembershipPassword, !changed);
			}
			else if (event.equals("identity_add"))
			{
				// The user's identity, and the accounts (this one, other IM networks) linked to it
				if (ConnectionManager.getInstance().getIdentity(StringUtils.urlDecode(commands.getParam("name" + n))) == null)
					ConnectionManager.getInstance().addIdentity(StringUtils.urlDecode(commands.getParam("name" + n)),
							StringUtils.urlDecode(commands.getParam("displayname" + n)), null, null);
			}
			else if (event.equals("identity_update"))
			{
				// The identity's new display name (IdentityDisplaynameUpdate)
				ConnectionManager.getInstance().renameIdentity(StringUtils.urlDecode(commands.getParam("name" + n)),
						StringUtils.urlDecode(commands.getParam("displayname" + n)));
			}
			else if (event.equals("identity_accountAdd"))
			{
				ConnectionManager.getInstance().addIdentityAccount(StringUtils.urlDecode(commands.getParam("medium" + n)),
						StringUtils.urlDecode(commands.getParam("name" + n)), "", "1".equals(commands.getParam("enabled" + n)),
						StringUtils.urlDecode(commands.getParam("identity" + n)), true, false);
			}
			else if (event.equals("identity_accountRemove"))
			{
				ConnectionManager.getInstance().removeIdentityAccount(StringUtils.urlDecode(commands.getParam("medium" + n)),
						StringUtils.urlDecode(commands.getParam("name" + n)), StringUtils.urlDecode(commands.getParam("identity" + n)));
			}
			else if (event.equals("contactlist_authorizationRequest"))
			{
				// Someone asks to add us: it waits among the pending requests until answered (ContactlistAuthorize)
				String account = StringUtils.urlDecode(commands.getParam("account" + n));
				// When the account parameter is missing or empty, the medium stands in for it.
				// This branch comes before the "contactlist_" prefix test, so authorization
				// requests never reach onContactListEvent.
				MessageWindows.getInstance().onServerAddRequest(account != null && account.length() > 0 ? account : StringUtils.urlDecode(commands.getParam("medium" + n)),
						StringUtils.urlDecode(commands.getParam("name" + n)), intParam(commands, "window" + n));
			}
			else if (event.equals("session_settings") && GetCurrentAstraAccount() != null)
			{
				// the account's settings from the server, one "name value" a line
				GetCurrentAstraAccount().loadSettings(StringUtils.urlDecode(commands.getParam("settings" + n)), 0);
			}
			else if (event.equals("user_searchResult") && commands.getParam("phone" + n) != null)
			{
				// the answer to UserSearchByPhone: the asked numbers that are users', '&'-separated, to the invite screens
				String matches = StringUtils.urlDecode(commands.getParam("phone" + n));
				// All three screens get the same decoded string.
				InviteByPhoneListScreen.markMatches(matches);
				InviteContactByPhoneScreen.markMatches(matches);
				WizardInviteScreen.applyPhoneMatches(matches);
			}
			else if (event.equals("user_searchResult"))
			{
				ContactList.getInstance().handleUserSearchResponse(StringUtils.urlDecode(commands.getParam("query" + n)), StringUtils.urlDecode(commands.getParam("xml" + n)));
			}
			else if (event.startsWith("contactlist_") || event.equals("connection_add") || event.equals("avatar_data"))
			{
				onContactListEvent(event, commands, n);
			}
			else if (event.equals("session_status"))
			{
				// The account's own status as the server now has it (after SetStatus)
				ConnectionManager.getInstance().updateStatus(StringUtils.urlDecode(commands.getParam("status" + n)),
						StringUtils.urlDecode(commands.getParam("statusmsg" + n)), longParam(commands, "expires" + n));
			}
		}
	}

	/**
	 * The session's contact list: the account's own connection (connection_add), the full list between
	 * contactlist_begin and contactlist_end, then single adds, updates (status, status message, display
	 * name, avatar hash) and removals; avatar_data answers avatarGet.
	 */
	private void onContactListEvent(String event, ConnectionState.ResponseCommands commands, String n)
	{
		// Every common parameter is decoded up front, whatever the event. Events that do not carry
		// one simply pass along what a missing key gives.
		ContactList list = ContactList.getInstance();
		String medium = StringUtils.urlDecode(commands.getParam("medium" + n));
		String name = StringUtils.urlDecode(commands.getParam("name" + n));
		String status = StringUtils.urlDecode(commands.getParam("status" + n));
		String statusMessage = StringUtils.urlDecode(commands.getParam("statusmsg" + n));
		String displayName = StringUtils.urlDecode(commands.getParam("displayname" + n));
		String avatar = StringUtils.urlDecode(commands.getParam("avatar" + n));
		// New contacts are filed under a section named after the signed-in account.
		String section = GetAstraAccountName();
		if (event.equals("connection_add"))
		{
			// A missing or non-numeric id is passed as 0.
			ConnectionManager.getInstance().addConnection(medium, name, StringUtils.urlDecode(commands.getParam("identity" + n)), intParam(commands, "id" + n), status);
		}
		else if (event.equals("contactlist_begin"))
		{
			list.beginServerList();
		}
		else if (event.equals("contactlist_end"))
		{
			list.endServerList();
		}
		else if (event.equals("contactlist_add"))
		{
			// straight under the account's section: the contact tree shows a group's members only through the group's own row
			list.addContactEntry(medium, name, displayName, null, status, statusMessage, section, "", null, false, null, false, -1, 0);
			// The same update as contactlist_update follows the add, so the new entry gets its
			// status, status message and avatar hash at once.
			list.updateContacts(medium, name, null, displayName, null, null, null, null, true, null, status, statusMessage, avatar, null, null, -1, null, -1, false);
		}
		else if (event.equals("contactlist_update"))
		{
			list.updateContacts(medium, name, null, displayName, null, null, null, null, true, null, status, statusMessage, avatar, null, null, -1, null, -1, false);
		}
		else if (event.equals("contactlist_remove"))
		{
			list.addContact(medium, name, section, "", false, null, false);
		}
		else if (event.equals("contactlist_settings"))
		{
			// a contact's settings form (privacy), shown by the open privacy screen
			PrivacyScreen.setInterfaceXml(intParam(commands, "id" + n), StringUtils.urlDecode(commands.getParam("xml" + n)));
		}
		else if (event.equals("avatar_data"))
		{
			String data = StringUtils.urlDecode(commands.getParam("data" + n));
			// A missing data parameter clears the avatar (null bytes). Text that is not valid
			// base64 makes the decoder throw IllegalArgumentException.
			list.setAvatar(medium, name, data == null ? null : java.util.Base64.getDecoder().decode(data), StringUtils.urlDecode(commands.getParam("hash" + n)));
		}
	}

	/**
	 * The account's membership (the answer to membershipGet and to each membership update): address,
	 * phone, country, names, gender, birthday, paid status; the membership_device events after it
	 * list the devices signed in.
	 */
	private void onMembership(ConnectionState.ResponseCommands commands, int index)
	{
		AstraAccountsStorage.AstraAccount account = GetCurrentAstraAccount();
		// With no account, the membership and its device events are left unread.
		if (account == null)
			return;
		String n = String.valueOf(index);
		Vector<AstraAccountsStorage.AstraAccount.DeviceEntry> devices = new Vector<AstraAccountsStorage.AstraAccount.DeviceEntry>();
		// Reads forward from the next event and stops at the first one that is not
		// membership_device. For example, with e2 membership_info, e3 and e4 membership_device and
		// e5 message_receive, the devices come from 3 and 4.
		for (int j = index + 1; j < commands.getCommandCount(); j++)
		{
			String m = String.valueOf(j);
			if (!StringUtils.urlDecode(commands.getParam("e" + m)).equals("membership_device"))
				break;
			AstraAccountsStorage.AstraAccount.DeviceEntry d = new AstraAccountsStorage.AstraAccount.DeviceEntry();
			d.deviceName = StringUtils.urlDecode(commands.getParam("name" + m));
			d.platform = StringUtils.urlDecode(commands.getParam("platform" + m));
			d.description = StringUtils.urlDecode(commands.getParam("description" + m));
			d.ipAddress = StringUtils.urlDecode(commands.getParam("ip" + m));
			// A missing time becomes the current time, through longParam.
			d.loginTime = longParam(commands, "time" + m);
			devices.add(d);
		}
		AstraAccountsStorage.AstraAccount.AccountProfile profile = account.profile;
		profile.firstName = StringUtils.urlDecode(commands.getParam("first" + n));
		profile.middleName = StringUtils.urlDecode(commands.getParam("middle" + n));
		profile.lastName = StringUtils.urlDecode(commands.getParam("last" + n));
		profile.gender = StringUtils.urlDecode(commands.getParam("gender" + n));
		// A missing or non-numeric birth year, month or day becomes 0.
		profile.birthYear = intParam(commands, "year" + n);
		profile.birthMonth = intParam(commands, "month" + n);
		profile.birthDay = intParam(commands, "day" + n);
		// Pro status is changed only when the answer carries it; otherwise the stored value stays.
		if (commands.getParam("pro" + n) != null)
			account.setPro(intParam(commands, "pro" + n) != 0);
		// Expiry is checked for presence first, because longParam would turn a missing value into
		// the current time; here missing means 0. emaillocked and lifetime count as true when
		// non-zero.
		account.setMembership(StringUtils.urlDecode(commands.getParam("email" + n)), intParam(commands, "emaillocked" + n) != 0,
				StringUtils.urlDecode(commands.getParam("phone" + n)), StringUtils.urlDecode(commands.getParam("country" + n)),
				intParam(commands, "lifetime" + n) != 0, commands.getParam("expires" + n) == null ? 0L : longParam(commands, "expires" + n), devices);
		TrillianScreen.showMembership();
	}

	/** Chat events: windows the server opens and closes, messages, receipts of what we sent, typing. */
	private void onWindowEvent(String event, ConnectionState.ResponseCommands commands, String n)
	{
		MessageWindows windows = MessageWindows.getInstance();
		// Every window event reads its window id this way, so a missing id is 0.
		int windowId = intParam(commands, "window" + n);
		String name = StringUtils.urlDecode(commands.getParam("name" + n));
		if (event.equals("messagewindow_open"))
		{
			windows.onServerWindowOpen(windowId, StringUtils.urlDecode(commands.getParam("medium" + n)), name);
			// what the window takes: images (1), buzz (2), our sent messages confirmed to us (echo, 4)
			windows.onServerCapabilities(windowId, intParam(commands, "capabilities" + n));
		}
		else if (event.equals("messagewindow_close"))
		{
			windows.onServerWindowClose(windowId);
		}
		else if (event.equals("messagewindow_member"))
		{
			windows.onServerParticipant(windowId, name, StringUtils.urlDecode(commands.getParam("displayname" + n)),
					intParam(commands, "remove" + n) != 0, intParam(commands, "last" + n) != 0);
		}
		else if (event.equals("message_receive"))
		{
			// A message for a window that is not found is dropped, with no notification.
			MessageWindows.MessageWindow w = windows.findWindowById(windowId, 1);
			if (w == null)
				return;
			long time = longParam(commands, "time" + n);
			String text = StringUtils.urlDecode(commands.getParam("message" + n));
			// A missing message is stored as empty, not skipped.
			byte[] data = (text == null ? "" : text).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			// 2: a message from the contact of a window, 6: from a member of a group chat
			int type = w.contact != null && w.contact.isGroupChat() ? 6 : 2;
			// Queued and flushed at once, so the history holds the message before listeners are
			// told through onServerMessage.
			MessageWindowHistoryActivity.queueIncomingMessage(w, name, GetAstraAccountName(), data, time, 0L, type, time, 0, false);
			MessageWindowHistoryActivity.flushQueuedMessages(w);
			// Note the urgent flag here: it counts as set for any non-zero value.
			windows.onServerMessage(windowId, name, false, time, false, intParam(commands, "urgent" + n) != 0, false);
		}
		else if (event.equals("message_sent"))
		{
			MessageWindows.MessageWindow w = windows.findWindowById(windowId, 1);
			if (w != null)
				w.MarkMessageAsSent(intParam(commands, "id" + n));
		}
		else if (event.equals("message_typing"))
		{
			// Any non-zero typing value means the contact started typing; 0 or missing means
			// stopped.
			windows.onServerTyping(windowId, name, intParam(commands, "typing" + n) != 0);
		}
		else if (event.equals("message_buzz"))
		{
			// the other side buzzed us: the window's listeners alert (vibrate) unless it is on screen
			windows.onServerMessage(windowId, name, false, longParam(commands, "time" + n), true, false, false);
		}
		else if (event.equals("message_edit") || event.equals("message_attachmentAdd"))
		{
			// the other side edited, or put a reaction (type 1) on, the window's message of that timestamp
			MessageWindows.MessageWindow w = windows.findWindowById(windowId, 1);
			// The target is found by the "timestamp" parameter. A missing one becomes the current
			// time through longParam, which most likely matches no message, and the event is then
			// ignored.
			ChatMessageItem item = w == null ? null : w.getMessageList().findItemByTime(longParam(commands, "timestamp" + n));
			if (item != null && event.equals("message_edit"))
				w.getMessageList().applyMessageEdit(item, item.getText(), StringUtils.urlDecode(commands.getParam("message" + n)));
			else if (item != null)
				w.getMessageList().updateMessage(StringUtils.urlDecode(commands.getParam("value" + n)), intParam(commands, "type" + n),
						item.messageTime, longParam(commands, "time" + n), name, true);
		}
		else if (event.equals("message_set"))
		{
			// a page of the window's messages, the answer to messageGet: the history screens take it
			windows.onServerMessageSet(windowId, intParam(commands, "error" + n), intParam(commands, "status" + n),
					intParam(commands, "start" + n), intParam(commands, "end" + n), StringUtils.urlDecode(commands.getParam("data" + n)));
		}
	}

	/**
	 * Decodes, then parses. Any failure, a missing key included, gives 0. For example "12" gives
	 * 12 and "abc" gives 0.
	 */
	private static int intParam(ConnectionState.ResponseCommands commands, String key)
	{
		try
		{
			return Integer.parseInt(StringUtils.urlDecode(commands.getParam(key)));
		}
		catch (Throwable t)
		{
			return 0;
		}
	}

	/**
	 * Unlike intParam, the fallback is the current time in milliseconds, not 0. Callers that need
	 * 0 for a missing value check presence first, as onMembership does for expires.
	 */
	private static long longParam(ConnectionState.ResponseCommands commands, String key)
	{
		try
		{
			return Long.parseLong(StringUtils.urlDecode(commands.getParam(key)));
		}
		catch (Throwable t)
		{
			return System.currentTimeMillis();
		}
	}

	/** A saved session was taken up again without a new login. */
	public void onSessionRestored(boolean outOfDate)
	{
		// Marks the session ready without a session_ready event; loginRequested is left as it was.
		isSessionReady_ = true;
		ShortLoginScreen.refreshLoginScreen();
	}

	/** The session ended (sign-out, cancel or a session error). */
	void onSessionEnded()
	{
		// Both flags are cleared, so IsSessionReady and IsSessionLoginRequestIsBeeingSendingNow
		// turn false together.
		isSessionReady_ = false;
		loginRequested = false;
		// The home screen's "signing off" wait ends with the session
		ActivityNavigator.instance.dismissDialog(TrillianApplication.LOGOFF_DIALOG_ID);
	}

	public String CreateDataXML()
	{
		// The communicator's session data, which InitializeWithDataXML takes back.
		return networkCommunicator.getSessionData();
	}

	public boolean InitializeWithDataXML(String data, String identitiesHash, String contactListHash, Object pluginManager, boolean validateOnly)
	{
		// Uses the application's presence, not one chosen by the caller. With validateOnly, that
		// flag is passed through to the communicator.
		return networkCommunicator.initializeWithData(data, identitiesHash, contactListHash, TrillianApplication.getInstance().getPresence(), validateOnly);
	}

	// ------------------------------------------------------------------ account and server state

	public String GetAstraAccountName()
	{
		return networkCommunicator.getUsername();
	}

	public String GetAstraAccountPassword()
	{
		return networkCommunicator.getPassword();
	}

	public AstraAccountsStorage.AstraAccount GetCurrentAstraAccount()
	{
		return AstraAccountsStorage.getInstance().getCurrentAccount();
	}

	public String GetDomainOfAccount()
	{
		String domain = StringUtils.getDomainPart(GetAstraAccountName());
		// When the account name has no domain part, a fixed default domain is returned instead of
		// null.
		return domain == null ? "trillian.im" : domain;
	}

	public String GetUsernamePartWithoutDomainOfAccount()
	{
		String name = GetAstraAccountName();
		// A null name gives null; a name without '@' is returned whole. Otherwise only the text
		// before the first '@' is kept.
		if (name == null)
			return null;
		int at = name.indexOf('@');
		return at < 0 ? name : name.substring(0, at);
	}

	public int GetServerProtocolVersion()
	{
		return networkCommunicator.getProtocolVersion();
	}

	public String GetSessionInfoResponseVar(String name)
	{
		// The stored answer parameter is returned url-decoded.
		return StringUtils.urlDecode(networkCommunicator.getResponseParam(name));
	}

	public boolean IsProAstraAccount()
	{
		AstraAccountsStorage.AstraAccount account = GetCurrentAstraAccount();
		// False when no account is stored, as in the two checks below.
		return account != null && account.isPro();
	}

	/** Business accounts sign in on their own domain, found through DNS SRV. */
	public boolean IsBusinessAccount()
	{
		AstraAccountsStorage.AstraAccount account = GetCurrentAstraAccount();
		return account != null && account.isEmailAccount();
	}

	/** A business account whose server the business runs itself (its own session server host). */
	public boolean IsBusinessInHouseAccount()
	{
		AstraAccountsStorage.AstraAccount account = GetCurrentAstraAccount();
		// Needs both: an email-style account that also uses a direct server.
		return account != null && account.isEmailAccount() && account.usesDirectServer();
	}

	public Utils.DNSSRVRecord GetServerDNSSrvRecordResolvedUrl()
	{
		return networkCommunicator.getServer();
	}

	public Vector<Utils.DNSSRVRecord> GetMediaServerList()
	{
		return networkCommunicator.getMediaServers();
	}

	public boolean ContainsOctopusHeader(Vector headers)
	{
		// A null list, or null entries in it, never match. Each header's text is lower-cased, so
		// the match ignores case.
		if (headers == null)
			return false;
		for (Object h : headers)
			if (h != null && h.toString().toLowerCase().contains("octopus"))
				return true;
		return false;
	}

	public String GetLocalIpFromOctopusHeader()
	{
		return networkCommunicator.getIpAddress();
	}

	public long GetLastServerUTC()
	{
		return networkCommunicator.getServerTime();
	}

	public int GetNextInOrderXSequence()
	{
		return networkCommunicator.getNextSequence();
	}

	public String GetLastMembershipPasswordUpdatePasswordValue()
	{
		return lastMembershipPassword;
	}

	public String GetTenorAPIKey()
	{
		AstraAccountsStorage.AstraAccount account = GetCurrentAstraAccount();
		// Null when no account is stored, or when the server never sent the setting.
		return account == null ? null : account.getSetting("trillian.tenor.key");
	}

	public String[] GetSupportedMediumsWithAstra()
	{
		return MEDIUMS_WITH_ASTRA;
	}

	public String[] GetSupportedMediumsNoAstra()
	{
		return MEDIUMS_NO_ASTRA;
	}

	public boolean IsSupportedMedium(String medium)
	{
		// Case-insensitive; a null medium is never supported.
		return indexOf(MEDIUMS_WITH_ASTRA, medium) >= 0;
	}

	public boolean IsAddContactSupportedMedium(String medium)
	{
		return indexOf(ADD_CONTACT_MEDIUMS, medium) >= 0;
	}

	// ------------------------------------------------------------------ limits

	public long GetMaxFileSizeToUpload(Object contact)
	{
		AstraAccountsStorage.AstraAccount account = GetCurrentAstraAccount();
		// The account's server setting wins when present. Otherwise the limit is 100 * 1024 * 1024
		// = 104857600 bytes. The int setting is widened to long.
		if (account != null && account.hasSetting("trillian.file.maxsize"))
			return account.getIntSetting("trillian.file.maxsize");
		return 100L * 1024L * 1024L;
	}

	public int GetMaxFileThumbnailFileSizeToUpload()
	{
		// 64 * 1024 = 65536 bytes, a hard cap; the preferred size below is 16 * 1024 = 16384
		// bytes.
		return 64 * 1024;
	}

	public int GetPrefereableFileThumbnailFileSizeToUpload()
	{
		return 16 * 1024;
	}

	public int GetMaxFileThumbnailImageWidthHeight()
	{
		// Longest side in pixels for image thumbnails; video thumbnails use 240.
		return 320;
	}

	public int GetMaxFileThumbnailVideoWidthHeight()
	{
		return 240;
	}

	// ------------------------------------------------------------------ which requests are which

	public boolean IsMessageSendTypeRequest(String request)
	{
		// Each prefix ends in '&', so a command that only starts with the same letters, such as
		// "c=messageSendX", does not match.
		return request != null && (request.startsWith("c=messageSend&") || request.startsWith("c=messageEdit&")
				|| request.startsWith("c=messageAttachmentAdd&") || request.startsWith("c=messageAttachmentRemove&"));
	}

	public boolean IsMessageHistoryRequest(String request)
	{
		return request != null && (request.startsWith("c=messageGet&") || request.startsWith("c=messageGetByTimestamps&")
				|| request.startsWith("c=historyGet&"));
	}

	public boolean IsMessageHistoryRequestForWindowID(String request, int windowId)
	{
		// Appending '&' lets the last parameter match too. "c=messageGet&window=12" becomes
		// "...&window=12&", which contains "&window=12&", while window 1 does not match because
		// "&window=1&" is not in it.
		return IsMessageHistoryRequest(request) && (request + "&").contains("&window=" + windowId + "&");
	}

	// ------------------------------------------------------------------ messages and windows

	public void SendMessage(int windowId, int messageId, byte[] data, int length, int urgent)
	{
		// Only the first length bytes are decoded as UTF-8. The window id is passed as the third
		// argument, as CancelSendingMessage later passes it to cancelRequest.
		String text = new String(data, 0, length, java.nio.charset.StandardCharsets.UTF_8);
		networkCommunicator.sendRequest("c=messageSend&window=" + windowId + "&id=" + messageId
				+ "&message=" + StringUtils.urlEncode(text) + (urgent != 0 ? "&urgent=1" : ""), false, windowId);
	}

	/** Asks the server to open a window for a contact; it answers with the window's id (messagewindow_open). */
	public void MessageWindowOpen(String medium, String name)
	{
		networkCommunicator.sendRequest("c=messagewindowOpen&medium=" + StringUtils.urlEncode(medium) + param("name", name), false);
	}

	/** Tells the other side of a window that we started or stopped typing. */
	public void MessageTyping(int windowId, boolean on)
	{
		networkCommunicator.sendRequest("c=messageTyping&window=" + windowId + "&typing=" + (on ? 1 : 0), false, windowId);
	}

	public void SendBuzzMessage(Object chatId)
	{
		networkCommunicator.sendRequest("c=messageBuzz&window=" + chatId, false);
	}

	public void CancelSendingMessage(int windowId, int messageId)
	{
		// Delimiters on both sides keep id 1 from matching id 12. Appending '&' to the request in
		// accepts lets the final parameter match as well.
		final String id = "&id=" + messageId + "&";
		final String window = "&window=" + windowId + "&";
		networkCommunicator.cancelRequest(new ConnectionState.ResponseFilter()
		{
			@Override
			public boolean accepts(String request)
			{
				// A queued request is removed only when all three hold: it is a messageSend, for
				// this message id, in this window.
				return request.startsWith("c=messageSend&") && (request + "&").contains(id) && (request + "&").contains(window);
			}
		}, windowId);
	}

	public void MessageEdit(int windowId, long serverId, String text)
	{
		networkCommunicator.sendRequest("c=messageEdit&window=" + windowId + "&timestamp=" + serverId + "&message=" + StringUtils.urlEncode(text), false, windowId);
	}

	public void MessageAttachmentAdd(int windowId, int type, String value, long timestamp)
	{
		networkCommunicator.sendRequest("c=messageAttachmentAdd&window=" + windowId + "&type=" + type + "&value=" + StringUtils.urlEncode(value) + "&timestamp=" + timestamp, false, windowId);
	}

	public void MessageAttachmentRemove(int windowId, long timestamp, long attachmentTimestamp)
	{
		networkCommunicator.sendRequest("c=messageAttachmentRemove&window=" + windowId + "&timestamp=" + timestamp + "&attachment=" + attachmentTimestamp, false, windowId);
	}

	public void MessageGet(int windowId, int startCursor, int endCursor)
	{
		networkCommunicator.sendRequest("c=messageGet&window=" + windowId + "&start=" + startCursor + "&end=" + endCursor, false, windowId);
	}

	public void MessageGetByTimestamps(int windowId, long[] timestamps)
	{
		// The numbers are joined with "%2C", an encoded comma, because the list is not passed
		// through urlEncode. For example {5, 7} gives "&timestamps=5%2C7", and an empty array
		// gives "&timestamps=" with nothing after it.
		StringBuilder b = new StringBuilder("c=messageGetByTimestamps&window=").append(windowId).append("&timestamps=");
		for (int i = 0; i < timestamps.length; i++)
			b.append(i > 0 ? "%2C" : "").append(timestamps[i]);
		networkCommunicator.sendRequest(b.toString(), false, windowId);
	}

	public void HistoryGet(String medium, String name, int startCursor, int endCursor)
	{
		networkCommunicator.sendRequest("c=historyGet&medium=" + StringUtils.urlEncode(medium) + "&name=" + StringUtils.urlEncode(name) + "&start=" + startCursor + "&end=" + endCursor, false);
	}

	public void SendImageDirectViaOctopus(int windowId, int messageId, byte[] image, int urgent)
	{
		// The image is base64 and then url-encoded, as the password hash is.
		networkCommunicator.sendRequest("c=messageImageSend&window=" + windowId + "&id=" + messageId + (urgent != 0 ? "&urgent=1" : "")
				+ "&data=" + StringUtils.urlEncode(base64(image)), false, windowId);
	}

	/** The file goes to the media server (MediaServerDownloader's upload); its URL is then sent as the message. */
	public void SendMediaObjectViaOctopus(int windowId, int messageId, String name, String extension, String type, byte[] data, String path,
			byte[] thumbnail, int width, int height, int urgent, Object owner)
	{
		// Just hands off: the media server downloader does the upload and the sending, with owner
		// reduced to its text or null.
		GetMediaServerDownloader().Protocol12_UploadMediaFile(windowId, messageId, name, extension, type, data, path, thumbnail, width, height, urgent,
				owner == null ? null : owner.toString());
	}

	public void RtcSignalMessageSend(String callId, String account, String name, String type, String data, int flags)
	{
		// The call id is always written, even when empty; the other values are left out when null.
		// Flags go as a raw number.
		networkCommunicator.sendRequest("c=rtcSignalMessageSend&call=" + StringUtils.urlEncode(callId) + param("account", account) + param("name", name)
				+ param("type", type) + param("data", data) + "&flags=" + flags, false);
	}

	public void HttpResponse(String url, String file, String postData, int code, Hashtable headers, String body)
	{
		// Each header becomes "header<i>=" plus the encoded "key: value". The indexes follow the
		// Hashtable's iteration order, which is not defined.
		networkCommunicator.sendRequest("c=httpResponse" + param("url", url) + param("file", file) + param("postdata", postData)
				+ "&code=" + code + headerParams(headers) + param("body", body), false);
	}

	public void HttpError(String url, String file, String postData, int code, Hashtable headers, String body)
	{
		networkCommunicator.sendRequest("c=httpError" + param("url", url) + param("file", file) + param("postdata", postData)
				+ "&code=" + code + headerParams(headers) + param("body", body), false);
	}

	// ------------------------------------------------------------------ contacts, groups, users

	public void AddContact(String medium, String account, String name, String nickname, Object connectionId, String group, boolean groupChat)
	{
		// The connection id is sent as its text. groupchat=1 is added only for group chats, never
		// as 0.
		networkCommunicator.sendRequest("c=contactlistAdd&medium=" + StringUtils.urlEncode(medium) + param("account", account) + param("name", name)
				+ param("nickname", nickname) + param("connection", connectionId == null ? null : connectionId.toString()) + param("group", group)
				+ (groupChat ? "&groupchat=1" : ""), false);
	}

	public void ContactlistAuthorize(String account, String name, String answer)
	{
		networkCommunicator.sendRequest("c=contactlistAuthorize" + param("account", account) + param("name", name) + param("answer", answer), false);
	}

	public void ContactlistSettings(String account, String medium, String name)
	{
		networkCommunicator.sendRequest("c=contactlistSettings" + param("account", account) + param("medium", medium) + param("name", name), false);
	}

	public void GetRemoteAvatar(String account, String name, String handle, String hash)
	{
		networkCommunicator.sendRequest("c=avatarGet&account=" + StringUtils.urlEncode(account) + param("name", name) + param("handle", handle) + param("hash", hash), false);
	}

	public void UserInfoGet(String medium, String name)
	{
		networkCommunicator.sendRequest("c=userInfoGet&medium=" + StringUtils.urlEncode(medium) + param("name", name), false);
	}

	/** False when the search could not be sent (no session). */
	public boolean UserSearchByQuery(String query)
	{
		// Returns whether sendRequest gave back a non-null result; the answer arrives later as
		// user_searchResult.
		return networkCommunicator.sendRequest("c=userSearch&query=" + StringUtils.urlEncode(query), false) != null;
	}

	public void UserSearchByPhone(String phones)
	{
		networkCommunicator.sendRequest("c=userSearch&phone=" + StringUtils.urlEncode(phones), false);
	}

	public void GroupChatAdd(int windowId, String name)
	{
		networkCommunicator.sendRequest("c=groupchatAdd&window=" + windowId + param("name", name), false, windowId);
	}

	public void GroupChatLeave(String medium, String name, Object roomId)
	{
		networkCommunicator.sendRequest("c=groupchatLeave&medium=" + StringUtils.urlEncode(medium) + param("name", name)
				+ param("room", roomId == null ? null : roomId.toString()), false);
	}

	public void GroupChatKick(Object chatId, String name)
	{
		// The chat id is written as its text without encoding, as in the other group-chat commands
		// that take an Object.
		networkCommunicator.sendRequest("c=groupchatKick&window=" + chatId + param("name", name), false);
	}

	/** mode: bit 1 operator, bit 2 voice. */
	public void GroupChatSetMode(Object chatId, String name, int mode)
	{
		networkCommunicator.sendRequest("c=groupchatMode&window=" + chatId + param("name", name) + "&mode=" + mode, false);
	}

	public void GroupChatMembersAddRequest(Object chatId, Vector members)
	{
		StringBuilder b = new StringBuilder("c=groupchatMembersAdd&window=").append(chatId);
		for (int i = 0; i < members.size(); i++)
		{
			Object m = members.get(i);
			// Contacts contribute their name and anything else its String.valueOf, so a null
			// member is sent as "null". Members are numbered member0, member1 and so on.
			String name = m instanceof ContactList.Contact ? ((ContactList.Contact) m).getName() : String.valueOf(m);
			b.append("&member").append(i).append('=').append(StringUtils.urlEncode(name));
		}
		networkCommunicator.sendRequest(b.toString(), false);
	}

	public void PrivacyListAdd(String account, String list, String name)
	{
		networkCommunicator.sendRequest("c=privacyListAdd" + param("account", account) + param("list", list) + param("name", name), false);
	}

	public void PrivacyListRemove(String account, String list, String name)
	{
		networkCommunicator.sendRequest("c=privacyListRemove" + param("account", account) + param("list", list) + param("name", name), false);
	}

	// The account keeps what was set (as BillingFragment keeps cloudLogging): the settings show it when opened again
	public void PrivacyCloudLoggingSet(boolean on)
	{
		// The request is queued first, then the choice is stored on the current account without
		// waiting for an answer. There is no null check, so a current account must exist.
		networkCommunicator.sendRequest("c=privacyCloudLoggingSet&value=" + (on ? 1 : 0), false);
		GetCurrentAstraAccount().cloudLogging = on;
	}

	public void PrivacyReadReceiptsSet(boolean on)
	{
		networkCommunicator.sendRequest("c=privacyReadReceiptsSet&value=" + (on ? 1 : 0), false);
		GetCurrentAstraAccount().sendReadReceipts = on;
	}

	public void PrivacyAutoHistorySet(boolean on)
	{
		networkCommunicator.sendRequest("c=privacyAutoHistorySet&value=" + (on ? 1 : 0), false);
		GetCurrentAstraAccount().autoHistory = on;
	}

	public void InterfaceResult(Object interfaceId, String xml)
	{
		// The id is turned into text, then encoded; a null xml is left out.
		networkCommunicator.sendRequest("c=interfaceResult&id=" + StringUtils.urlEncode(String.valueOf(interfaceId)) + param("xml", xml), false);
	}

	// ------------------------------------------------------------------ identities (linked networks)

	public void IdentityUpdate(Object identityId, String displayName, byte[] avatar)
	{
		// The avatar parameter is added only when avatar bytes are given.
		networkCommunicator.sendRequest("c=identityUpdate&identity=" + identityId + param("displayname", displayName)
				+ (avatar == null ? "" : "&avatar=" + StringUtils.urlEncode(base64(avatar))), false);
	}

	public void IdentityDisplaynameUpdate(Object identityId, String displayName)
	{
		networkCommunicator.sendRequest("c=identityDisplaynameUpdate&identity=" + identityId + param("displayname", displayName), false);
	}

	public void IdentityAvatarUpdate(Object identityId, byte[] avatar)
	{
		// A null avatar is sent as the base64 of no bytes, an empty value, which is not the same
		// as leaving the key out.
		networkCommunicator.sendRequest("c=identityAvatarUpdate&identity=" + identityId
				+ "&avatar=" + StringUtils.urlEncode(base64(avatar == null ? new byte[0] : avatar)), false);
	}

	public void IdentityAvatarGet(String identity, String hash)
	{
		networkCommunicator.sendRequest("c=identityAvatarGet" + param("identity", identity) + param("hash", hash), false);
	}

	public void IdentityAccountConnect(Object identityId, String medium, String username, String password)
	{
		// Carries a password, so the second argument is true.
		networkCommunicator.sendRequest("c=identityAccountConnect&identity=" + identityId + param("medium", medium) + param("username", username)
				+ param("password", password), true);
	}

	public void IdentityAccountDisconnect(String medium, String username)
	{
		networkCommunicator.sendRequest("c=identityAccountDisconnect" + param("medium", medium) + param("username", username), false);
	}

	public void IdentityAccountRemove(Object identityId, String medium, String username)
	{
		networkCommunicator.sendRequest("c=identityAccountRemove&identity=" + identityId + param("medium", medium) + param("username", username), false);
	}

	public void IdentityAccountUpdate(Object identityId, String medium, String username, String password, String settings, boolean autoConnect)
	{
		// The second argument is true only when a password is sent; autoconnect is always written
		// as 1 or 0.
		networkCommunicator.sendRequest("c=identityAccountUpdate&identity=" + identityId + param("medium", medium) + param("username", username)
				+ param("password", password) + param("settings", settings) + "&autoconnect=" + (autoConnect ? 1 : 0), password != null);
	}

	public void IdentityAccountSettings(String medium, String username)
	{
		networkCommunicator.sendRequest("c=identityAccountSettings" + param("medium", medium) + param("username", username), false);
	}

	public void IdentityAccountPasswordRequest(String medium, String username)
	{
		networkCommunicator.sendRequest("c=identityAccountPasswordRequest" + param("medium", medium) + param("username", username), false);
	}

	// ------------------------------------------------------------------ membership (the account itself)

	public void MembershipGet()
	{
		// Answered by membership_info followed by membership_device events, which onMembership
		// reads.
		networkCommunicator.sendRequest("c=membershipGet", false);
	}

	public void MembershipPasswordUpdate(String newPassword)
	{
		// Stored before sending, so the answer handler always has the password, even if the answer
		// comes back fast.
		lastMembershipPassword = newPassword;
		networkCommunicator.sendRequest("c=membershipPasswordUpdate&password=" + StringUtils.urlEncode(newPassword), true);
	}

	public void MembershipNamesUpdate(String firstName, String middleName, String lastName)
	{
		networkCommunicator.sendRequest("c=membershipNamesUpdate" + param("first", firstName) + param("middle", middleName) + param("last", lastName), false);
	}

	public void MembershipGenderUpdate(String gender)
	{
		networkCommunicator.sendRequest("c=membershipGenderUpdate" + param("gender", gender), false);
	}

	public void MembershipDobUpdate(int year, int month, int day)
	{
		// Sent as raw numbers, with no range check.
		networkCommunicator.sendRequest("c=membershipDobUpdate&year=" + year + "&month=" + month + "&day=" + day, false);
	}

	public void MembershipCountryUpdate(String country)
	{
		networkCommunicator.sendRequest("c=membershipCountryUpdate" + param("country", country), false);
	}

	// ------------------------------------------------------------------ helpers

	private static String base64(byte[] data)
	{
		// Standard base64 with padding, so the output can contain '+', '/' and '='.
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	private static String param(String key, String value)
	{
		// Null leaves the key out; an empty string is still sent as "&key=". For example
		// param("name", "x") gives "&name=x".
		return value == null ? "" : "&" + key + "=" + StringUtils.urlEncode(value);
	}

	private static String headerParams(Hashtable headers)
	{
		if (headers == null)
			return "";
		StringBuilder b = new StringBuilder();
		int i = 0;
		for (Object k : headers.keySet())
		{
			// The counter moves only with each entry written, so the numbers run from header0 with
			// no gaps.
			b.append("&header").append(i).append('=').append(StringUtils.urlEncode(k + ": " + headers.get(k)));
			i++;
		}
		return b.toString();
	}

	private static int indexOf(String[] list, String s)
	{
		// A null string is never found. The comparison ignores case, so "yahoo" matches "YAHOO".
		if (s == null)
			return -1;
		for (int i = 0; i < list.length; i++)
			if (list[i].equalsIgnoreCase(s))
				return i;
		return -1;
	}
}
