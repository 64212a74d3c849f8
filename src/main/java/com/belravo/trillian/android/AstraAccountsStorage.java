/*
 * Keeps the app's account list in memory, packs it with each account's saved session state into
 * one stored string, and rebuilds it on start. AstraAccountsStorage is a lazily created singleton
 * that owns the AstraAccount list and a static list of AccountListener objects, which the account
 * setters and loaders notify. Saves go through scheduleSave to saveAccounts, which writes every
 * active account field by field; loadAccounts reads the same layout back, gated by the stored
 * settings version. saveFullSession or savePartialSession first fills an account's
 * AccountSessionData from the live ContactList, ConnectionManager, MessageWindows and TrillianAPI
 * objects. After loadAccounts has run, loadLastSessionInfo hands that data back to them.
 */
package com.belravo.trillian.android;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import org.apache.http.util.ByteArrayBuffer;

// 
// Manages all Astra accounts.
// 

public class AstraAccountsStorage implements ConnectionManager.ConnectionManagerListener
{

	/**
	 * Events raised by the storage: onAccountAdded from addAccount and loadAccounts,
	 * onAccountUpdated from most AstraAccount setters, onAccountsCleared at the start of
	 * loadAccounts, onSessionOptionsLoading once per stored option followed by
	 * onSessionOptionsFinished in loadLastSessionInfo, onDomainPolicySet at the end of
	 * loadSettings, and onLoggedInAndReady only when notifyLoggedInAndReady is called.
	 */
	public static interface AccountListener 
	{
		void onAccountAdded(AstraAccount account);
		void onAccountUpdated(AstraAccount account);
		void onAccountsCleared();
		void onSessionOptionsLoading(AstraAccount account, String optionName, String optionValue);
		void onSessionOptionsFinished(AstraAccount account);
		void onLoggedInAndReady(AstraAccount account);
		void onDomainPolicySet(AstraAccount account);
	};
	
	/**
	 * One value of a server setting, in two forms; saveAccounts writes both and loadAccounts
	 * restores both, so the decoding in loadSettings is not repeated after a restart.
	 */
	public static class SettingEntry
	{
		/**
		 * The text exactly as it followed the setting name in the string passed to loadSettings,
		 * up to the newline.
		 */
		String rawValue;
		/**
		 * rawValue after StringUtils.decodeValue; for trillian.media.extension.allow it is also
		 * lower-cased. Every getter returns this form.
		 */
		String value;
	}
	
	/**
	 * Serialized session state for one account: the XML and checksum strings built by
	 * saveFullSession or savePartialSession, written by saveAccounts and handed back to the live
	 * objects by loadLastSessionInfo.
	 */
	public static class AccountSessionData
	{
		public String contactListXml;
		public String contactListData;
		public String contactListTeamApiXml;
		public String connectionManagerXml;
		public String connectionManagerData;
		public String messageWindowsXml;
		public String trillianApiXml;
		
		/**
		 * True only after saveFullSession; loadLastSessionInfo clears it whenever any part of the
		 * restored session fails, so a later save is stored as partial.
		 */
		private boolean fullSave = false;
		
		public final boolean isFullSave()
		{
			return fullSave;
		}
		
		/**
		 * Drops the full-session flag and the TrillianAPI XML, then asks the singleton to rebuild
		 * a partial session from live state and schedule a save. savePartialSession does nothing
		 * unless a user is logged in, so in that case only the two fields are cleared.
		 */
		public final void reset()
		{
			fullSave = false;
			trillianApiXml = null;
			// Save current session without data in TrillianAPI.
			AstraAccountsStorage.getInstance().savePartialSession();
		}
	}
	
	/**
	 * One account's identity, status flags, counters, contacts, settings from the server
	 * (parsedSettings), local options (storedSettings) and saved session. Most setters notify the
	 * storage listeners at once; persistence happens only when a save is scheduled.
	 */
	public static class AstraAccount
	{
		/**
		 * Filled by setTeamInfo and by loadAccounts. isManaged reads id and isAdmin reads role.
		 */
		public class TeamInfo
		{
			public String name;
			public String id;
			public String role;
		}
		
		/**
		 * Unread, mention and pending counts set together by setCounters and persisted as three
		 * ints by saveAccounts.
		 */
		public class Counters
		{
			int unread = 0;
			int mentions = 0;
			int pending = 0;
		}
		
		/**
		 * A contact remembered for the account, with its group, service, flag and timestamp, saved
		 * and restored in that field order.
		 */
		public static class ContactEntry 
		{
			String name;
			String group;
			String service;
			long timestamp;
			boolean flagged = false;
			
			/**
			 * Compares names only, so two entries with the same name and different groups or flags
			 * count as equal. addContact relies on this through Vector.indexOf to skip a duplicate
			 * name.
			 */
			@Override
			public boolean equals(Object aThat) 
			{
				ContactEntry that = (ContactEntry)aThat;
				return StringUtils.equalStrings(name, that.name);
			}
		}
		
		/**
		 * Key for findAccount. Ids restored by loadAccounts are lower-cased there; ids given to
		 * addAccount are kept as given.
		 */
		private String accountId;
		private String displayId;
		private boolean autoConnect = false;
		private String serverName;
		private String nickname;
		private String fullName;
		private byte[] avatar;
		private boolean connected;
		private boolean idle = false;
		private boolean hidden = false;
		private boolean muted = false;
		private boolean frozen = false;
		private String statusText;
		private boolean active; // Only active accounts are saved.
		private String statusMessage;
		private boolean pinned = false;
		/**
		 * Defaults to true; loadAccounts also leaves it true for data older than settings version
		 * 7.
		 */
		private boolean ready = true;
		private boolean autoReconnect = true;
		/**
		 * Stored and restored as a long; setTimestamp notifies listeners, and no other code shown
		 * here reads it.
		 */
		private long timestamp = 0;
		private boolean visible = false;
		private String location;
		private int priority = 0;
		private Counters counters = new Counters();
		private TeamInfo teamInfo = new TeamInfo();
		private boolean saveOutgoing = false;
		private boolean mobileIndicator = false;
		private int settingsMode = 0; // 0 = Default (decided by the account id), 1 = never direct server, 2 = always direct server
		
		/**
		 * ContactEntry objects in insertion order, with no two sharing a name when added through
		 * addContact; getContacts hands out this live Vector.
		 */
		private Vector contacts = new Vector();
		/**
		 * Local per-account options keyed exactly as given, not lower-cased. Values are strings
		 * that are never null, because putSetting turns null into "". They are written in sorted
		 * key order and restored on load.
		 */
		private Hashtable storedSettings = new Hashtable(20);
		/**
		 * Created with the account and reused: save*Session overwrite its fields and
		 * loadLastSessionInfo returns this same instance.
		 */
		private AccountSessionData sessionInfo = new AccountSessionData();
		
		// Values are a SettingEntry or a Vector of SettingEntry objects.
		// Keys are stored in lower case.
		private Hashtable parsedSettings = new Hashtable(20);

		/**
		 * Only builds the object. Adding it to the storage list, applying defaults and notifying
		 * listeners are left to addAccount or loadAccounts.
		 */
		AstraAccount(String anAccountId, String aDisplayId, String aServerName, byte[] aAvatar, boolean isConnected, boolean aEnabled, boolean aAutoConnect)
     	{
     		accountId = anAccountId;
     		displayId = aDisplayId;
     		serverName = aServerName;
     		avatar = aAvatar;
     		connected = isConnected;
     		active = aEnabled;
     		autoConnect = aAutoConnect;
     	}
		
		/**
		 * Lower-cases with Locale.US to match the keys stored by loadSettings, so
		 * "Trillian.History.Cloud" and "trillian.history.cloud" find the same entry.
		 */
		public final boolean hasSetting(String aName)
		{
			return parsedSettings.containsKey(aName.toLowerCase(Locale.US));
		}
		
		public final void removeSetting(String aName)
		{
			parsedSettings.remove(aName.toLowerCase(Locale.US));
		}
		
		/**
		 * Returns 0 both when the setting is absent and when it is not a number: getSetting
		 * returns null, parseInt throws, and the catch falls through. Use hasIntSetting to tell a
		 * stored 0 from a missing setting.
		 */
		public final int getIntSetting(String aName)
		{
			try {
				return Integer.parseInt(getSetting(aName));
			}
			catch (Throwable ex)
			{ }
			return 0;
		}
		
		/**
		 * Returns one value for a setting held once. A setting that arrived several times gives
		 * null here; getSettingValues or getSettingList returns all of its values.
		 */
		public final String getSetting(String aName)
		{
			Object val = parsedSettings.get(aName.toLowerCase(Locale.US));
			if (val == null)
				return null;
			// An exact class check, not instanceof; values are either a SettingEntry or a plain
			// Vector of them.
			if (val.getClass().equals(SettingEntry.class))
				return ((SettingEntry)val).value;
			// loadAccounts stores every setting as a Vector, even a single value, so a one-element
			// Vector must count as a single value. Otherwise settings would vanish after a
			// restart.
			if (val.getClass().equals(Vector.class) && ((Vector)val).size()==1)
				return ((SettingEntry)(((Vector)val).firstElement())).value;
			return null; // Multi value setting
		}
		
		/**
		 * True only when the setting exists and reads as aValue. For aValue 0 this includes a
		 * stored non-number, because getIntSetting maps it to 0.
		 */
		public final boolean hasIntSetting(String aName, int aValue)
		{
			return hasSetting(aName) && getIntSetting(aName)==aValue;
		}
		
		/**
		 * Case-insensitive match against any of the values. For "mp4" against values "JPG" and
		 * "MP4", the loop returns true at the second entry.
		 */
		public final boolean hasSettingValue(String aName, String aValue)
		{
			Vector settingsVector = getSettingValues(aName);
			if (settingsVector != null)
			{
				for (int i = 0; i < settingsVector.size(); ++i)
					if (StringUtils.equalStringsIgnoreCase(((SettingEntry)(settingsVector.elementAt(i))).value, aValue))
						return true;
			}
			// Repeats the single-value test; getSettingValues already covers that case, so this
			// only returns true in the same situations.
			if (getSetting(aName) != null && StringUtils.equalStringsIgnoreCase(getSetting(aName), aValue))
				return true;
			return false;
		}
		
		/**
		 * Null when absent. For a single SettingEntry it returns a new one-element Vector; for a
		 * multi-value setting it returns the stored Vector itself, so changes to the result change
		 * the account's settings.
		 */
		public final Vector getSettingValues(String aName)
		{
			Object val = parsedSettings.get(aName.toLowerCase(Locale.US));
			if (val == null)
				return null;
			if (val.getClass().equals(SettingEntry.class))
			{
				Vector result = new Vector(1);
				result.add((SettingEntry)val);
				return result;
			}
			if (val.getClass().equals(Vector.class))
				return (Vector)val;
			return null;
		}
		
		/** The values of a setting that lists several (e.g. network addresses), as text. */
		public final Vector<String> getSettingList(String aName)
		{
			// Null when the setting is absent; otherwise the decoded values, one per entry, in the
			// order they were parsed or restored.
			Vector values = getSettingValues(aName);
			if (values == null)
				return null;
			Vector<String> result = new Vector<String>(values.size());
			for (Object entry : values)
				result.add(((SettingEntry)entry).value);
			return result;
		}

		/**
		 * False after clearContacts, after loadSettings with empty input, and for a new account
		 * before any settings arrive.
		 */
		public final boolean hasSettings()
		{
			return !parsedSettings.isEmpty();
		}
		
		/**
		 * Replaces all server settings with those in pairs: one setting per line, a name, blanks,
		 * then a value running to the newline. A name repeated on several lines keeps every value.
		 * It then may force away and mobile-indicator options, requests a token update and raises
		 * onDomainPolicySet. aSettingsMode is stored first and chooses usesDirectServer's
		 * behaviour.
		 */
		public final void loadSettings(String pairs, int aSettingsMode)
		{
			settingsMode = aSettingsMode;
			
			// Old settings are dropped even when the new text is empty. That early return also
			// skips the status block, the token update and the onDomainPolicySet event.
			parsedSettings.clear();
			if (pairs==null || pairs.length()<=0)
				return; // Nothing to parse
			
			String name;
			int i = 0;
			int l = pairs.length();
			
			// Trace for "a 1\nb x\nb y": name "a" gets SettingEntry "1", then "b" gets "x", and
			// the second "b" turns its entry into a Vector of "x" and "y". The catch swallows any
			// failure in one pass and the loop continues from the current i.
			while (i<l)
			{
				try
				{
				// Name
				int j = i;
				// The name ends at the first whitespace, so a line without a value gives a name
				// with an empty value, and blank lines between entries are skipped by the blank
				// loops.
				while (j<l && !Character.isSpace(pairs.charAt(j)))
					j++;
				name = pairs.substring(i, j).toLowerCase(Locale.US);
				// Value
				i = j;
				while (i<l && Character.isSpace(pairs.charAt(i))) i++; // Blanks
				j = i;
				// The value keeps inner and trailing spaces up to the newline; "a b  c\n" yields
				// name "a" and raw value "b  c".
				while (j<l && pairs.charAt(j)!='\n')
					j++;
				String rawValue = pairs.substring(i, j);
				i = j;
				String value = StringUtils.decodeValue(rawValue);
				while (i<l && Character.isSpace(pairs.charAt(i))) i++; // Blanks
				// Allowed extensions are lower-cased at parse time, so hasSettingValue lookups on
				// this setting match regardless of the case the server used.
				if (StringUtils.equalStrings(name, "trillian.media.extension.allow"))
				{
					// Save as lower case so it is easier to match.
					value = value.toLowerCase(Locale.US);
				}
				
				// Add hashtable item
				SettingEntry entry = new SettingEntry();
				entry.rawValue = rawValue;
				entry.value = value;
				// The first value is stored bare and the second converts it into a Vector, keeping
				// both getSetting paths valid.
				Object val = parsedSettings.get(name);
				if (val != null)
				{
					if (val.getClass().equals(Vector.class))
						((Vector)val).add(entry);
					else
					{
						// Make a vector out of it.
						Vector newVector = new Vector();
						newVector.add((SettingEntry)val);
						newVector.add(entry);
						parsedSettings.put(name, newVector);
					}
				}
				else
					parsedSettings.put(name, entry); // First value
				}
				catch (Throwable ex)
				{ }
			}
			
			// The status flag is read from the account that getCurrentAccount returns. When it is
			// "0", Set_Away is forced to 1 and the away message to the default text in
			// MediaFileCache's account options. A session update is sent only if either value
			// changed.
			if (StringUtils.equalStrings("0", AstraAccountsStorage.getInstance().getCurrentAccount().getSetting("trillian.settings.status")))
			{
				boolean resend = false;

				////////////////// Away
				if (MediaFileCache.getInstance().getIntOption("Account.Set_Away") != 1)
				{
					MediaFileCache.getInstance().setAccountOption("Account.Set_Away", "1");
					resend = true;
				}
				if (!StringUtils.equalStringsIgnoreCase(ThemeResources2.getInstance().getString2(ResourceIds4.DEFAULT_AWAY_MESSAGE), (MediaFileCache.getInstance().getAccountOption("Account.Message"))))
				{
					MediaFileCache.getInstance().setAccountOption("Account.Message", ThemeResources2.getInstance().getString2(ResourceIds4.DEFAULT_AWAY_MESSAGE));
					resend = true;
				}
				if (resend)
					TrillianAPI.GetInstance().AstraSessionUpdate(-1, null, MediaFileCache.getInstance().getAccountOption("Account.Message"));
				/////////////////////////////////
				// "Mobile indicator"
				boolean resendMobile = false;
				// The mobile indicator is likewise forced on, and AstraSessionMobile is sent only
				// when the stored option was not already 1.
				if (MediaFileCache.getInstance().getIntOption("Account.Mobile_Indicator") != 1)
				{
					MediaFileCache.getInstance().setAccountOption("Account.Mobile_Indicator", "1");
					resendMobile = true;
				}
				// The value sent is re-read from the options after the change. If either resend
				// happened, MediaFileCache.onSignOff runs once after both checks.
				if (resendMobile)
					TrillianAPI.GetInstance().AstraSessionMobile(MediaFileCache.getInstance().getIntOption("Account.Mobile_Indicator") != 0);
				/////////////////////////////////
				
				if (resend || resendMobile)
					MediaFileCache.getInstance().onSignOff();
			}
			
			// Update turn server list whenever domain settings are loaded
			FadeAnimation.getInstance().requestTokenUpdate(false, null);
			
			// Raised after the settings are parsed and the status block has run, so listeners
			// already see the new policy.
			notifyDomainPolicySet(this);
		}
		
		public final String getAccountId()
		{
			return accountId;
		}		
		
		public final String getDisplayId()
		{
			return displayId;
		}
		
		public final boolean isConnected()
		{
			return connected;
		}
		
		public final String getServerName()
		{
			return serverName;
		}
		
		public final void setServerName(String aServerName)
		{
			serverName = aServerName;
			notifyAccountUpdated(this);
		}
		
		public final String getStatusMessage()
		{
			return statusMessage;
		}
		
		public final void setStatusMessage(String aMessage)
		{
			statusMessage = aMessage;
			notifyAccountUpdated(this);
		}
		
		public final boolean isAutoConnect()
		{
			return autoConnect;
		}
		
		public final void setAutoConnect(boolean aAutoConnect)
		{
			autoConnect = aAutoConnect;
			notifyAccountUpdated(this);
		}
		
		public final String getNickname()
		{
			return nickname; // May be null!
		}
		
		public final void setNicknameValue(String aNickname)
		{
			nickname = aNickname;
			notifyAccountUpdated(this);
		}
		
		public final String getFullName()
		{
			return fullName; // May be null!
		}
		
		public final void setFullNameValue(String aFullName)
		{
			fullName = aFullName;
			notifyAccountUpdated(this);
		}
		
		public final boolean isReady()
		{
			return ready; // Indicates that the account is "ready" to use.
		}
		
		public final void setReady(boolean isReady)
		{
			ready = isReady;
			notifyAccountUpdated(this);
		}
		
		public final boolean isHidden()
		{
			return hidden;
		}
		
		public final void setHidden(boolean isHidden)
		{
			hidden = isHidden;
			notifyAccountUpdated(this);
		}
		
		public final boolean isMuted()
		{
			return muted;
		}
		
		public final void setMuted(boolean isMuted)
		{
			muted = isMuted;
			notifyAccountUpdated(this);
		}
		
		public final boolean isFrozen()
		{
			return frozen;
		}
		
		public final void setFrozen(boolean isFrozen)
		{
			frozen = isFrozen;
			notifyAccountUpdated(this);
		}
		
		public final String getStatusText()
		{
			return statusText;
		}
		
		public final void setStatusText(String status)
		{
			statusText = status;
			notifyAccountUpdated(this);
		}
		
		public final void setAutoReconnectFlag(boolean aAutoReconnect)
		{
			autoReconnect = aAutoReconnect;
			notifyAccountUpdated(this);
		}
		
		public final boolean isAutoReconnect()
		{
			return autoReconnect;
		}
		
		public final void setVisible(boolean isVisible)
		{
			visible = isVisible;
			notifyAccountUpdated(this);
		}
		
		public final void setTimestamp(long aTimestamp)
		{
			timestamp = aTimestamp;
			notifyAccountUpdated(this);
		}
		
		public final long getTimestamp()
		{
			return timestamp;
		}
		
		public final void setPinned(boolean aPinned)
		{
			pinned = aPinned;
			notifyAccountUpdated(this);
		}
		
		public final boolean isPinned()
		{
			return pinned;
		}
		
		public final boolean isEmailAccount()
		{
			return accountId!=null && accountId.length()>0 && accountId.indexOf('@')>0 && !accountId.contains("@trillian.im");
		}
		
		/**
		 * Mode 2 always returns true and mode 1 always returns false. Mode 0 returns true only for
		 * an email-style id while TrillianAPI reports a resolved DNS SRV server URL.
		 */
		public final boolean usesDirectServer()
		{
			if (settingsMode == 2)
				return true;
			if (settingsMode == 1)
				return false;
			return isEmailAccount() && TrillianAPI.GetInstance().GetServerDNSSrvRecordResolvedUrl()!=null;
		}
		
		public final void setAvatar(byte[] aAvatar)
		{
			avatar = aAvatar;
			notifyAccountUpdated(this);
		}
		
		public final void setCounters(int aUnread, int aMentions, int aPending)
		{
			counters.unread = aUnread;
			counters.mentions = aMentions;
			counters.pending = aPending;
			notifyAccountUpdated(this);
		}
		
		public final void setDisplayId(String aDisplayId)
		{
			displayId = aDisplayId;
			notifyAccountUpdated(this);
		}
		
		public final void setLocation(String aLocation)
		{
			location = aLocation;
			notifyAccountUpdated(this);
		}
		
		public final void setPriority(int aPriority)
		{
			priority = aPriority;
			notifyAccountUpdated(this);
		}
		
		public final void setIdle(boolean isIdle)
		{
			idle = isIdle;
			notifyAccountUpdated(this);
		}
		
		//
		//
		//
		
		public void putSetting(String aKey, String aValue)
		{
			// Null becomes "", so getStoredValue returns null only for keys never stored, which
			// setDefaultIfAbsent relies on.
			if (aValue == null) aValue = "";
			storedSettings.put(aKey, aValue);
		}
		
		public String getStoredValue(String aKey)
		{
			return (String)storedSettings.get(aKey);
		}
		
		public Enumeration getStoredKeys()
		{
			return storedSettings.keys();
		}

		/**
		 * Clears both the contact list and the parsed server settings, so hasSettings turns false
		 * until loadSettings or a restore runs again.
		 */
		public void clearContacts()
		{
			contacts.removeAllElements();
			// Remove all settings also.
			parsedSettings.clear();
		}
		
		/**
		 * A contact whose name is already listed is ignored: the existing entry keeps its old
		 * group, service, flag and timestamp.
		 */
		public final void addContact(String aName, String aGroup, String aService, boolean aFlagged, long aTimestamp)
		{
			ContactEntry entry = new ContactEntry();
			entry.name = aName;
			entry.group = aGroup;
			entry.service = aService;
			entry.flagged = aFlagged;
			entry.timestamp = aTimestamp;
			// If was already there - no point to add again
			if (contacts.indexOf(entry) < 0)
			{
				contacts.add(entry);
			}
		}
		
		/**
		 * Removes only the first entry with that name; an unknown name leaves the list unchanged.
		 */
		public final void removeContact(String aName)
		{
			for (int i = 0; i < contacts.size(); ++i)
			{
				ContactEntry entry = (ContactEntry)contacts.elementAt(i);
				if (StringUtils.equalStrings(entry.name, aName))
				{
					contacts.remove(i);
					return;
				}
			}
		}
		
		/**
		 * The live Vector, shared with saveAccounts, which reads it when a scheduled save runs.
		 */
		public final Vector getContacts()
		{
			return contacts;
		}
		
		//
		public void saveSessionNow()
		{
			// isInlineStorage returns true, so this schedules the all-parts save through
			// scheduleSave.
			if (AstraAccountsStorage.isInlineStorage())
			{
				AstraAccountsStorage.getInstance().scheduleSave();
			}
			else
			{
				AstraAccountsStorage.getInstance().scheduleSaveDelayed(0);
			}
		}

		public final Counters getCounters()
		{
			return counters;
		}

		public final TeamInfo getTeamInfo()
		{
			return teamInfo;
		}
		
		public final void setTeamInfo(String aName, String aId, String aRole)
		{
			teamInfo.name = aName;
			teamInfo.id = aId;
			teamInfo.role = aRole;
			notifyAccountUpdated(this);
		}
		
		public final String getLocation()
		{
			return location;
		}
		
		public final int getPriority()
		{
			return priority;
		}
		
		public final boolean isIdle()
		{
			return idle;
		}

		public final boolean isSaveOutgoing()
		{
			return saveOutgoing;
		}
		
		/**
		 * Any nonzero value means true, so 2 and -1 both enable it.
		 */
		public final void setSaveOutgoing(int aSaveOutgoing)
		{
			saveOutgoing = aSaveOutgoing != 0;
			notifyAccountUpdated(this);
		}

		public final boolean isMobileIndicator()
		{
			return mobileIndicator;
		}
		
		public final void setMobileIndicator(int aIndicator)
		{
			mobileIndicator = aIndicator != 0;
			notifyAccountUpdated(this);
		}

		public final AccountSessionData getSessionInfo()
		{
			return sessionInfo;
		}

		// Membership as the session server reports it at sign-in (session_info pro0/ads0) and the
		// session token it hands out
		private boolean pro = false;
		private boolean adsEnabled = false;
		private String token;
		private String tokenSecret;

		public final boolean isPro()
		{
			return pro;
		}

		/**
		 * Unlike most setters, the membership flags and tokens below notify no listeners and are
		 * not written by saveAccounts.
		 */
		public final void setPro(boolean isPro)
		{
			pro = isPro;
		}

		public final boolean isAdsEnabled()
		{
			return adsEnabled;
		}

		public final void setAdsEnabled(boolean isEnabled)
		{
			adsEnabled = isEnabled;
		}

		public final void setToken(String aToken)
		{
			token = aToken;
		}

		public final void setTokenSecret(String aTokenSecret)
		{
			tokenSecret = aTokenSecret;
		}

		// Membership of the signed-in account, as the session server reports it (membership_info)

		public static class AccountProfile
		{
			public String firstName;
			public String middleName;
			public String lastName;
			public String gender;
			public int birthYear;
			public int birthMonth;
			public int birthDay;
		}

		/** A device signed in to the account. */
		public static class DeviceEntry
		{
			public String deviceName;
			public String platform;
			public String description;
			public String ipAddress;
			public long loginTime;
		}

		public String email;
		public boolean emailLocked;
		public String phoneNumber;
		public String country;
		public boolean isLifetime;
		public long expirationMillis;
		public final AccountProfile profile = new AccountProfile();
		public final Vector<DeviceEntry> devices = new Vector<DeviceEntry>();

		public final String getEmail()
		{
			return email;
		}

		/** The address is managed by the account's domain and cannot be changed here. */
		public final boolean isEmailLocked()
		{
			return emailLocked;
		}

		public final String getPhoneNumber()
		{
			return phoneNumber;
		}

		public final String getCountry()
		{
			return country;
		}

		public final boolean isLifetime()
		{
			return isLifetime;
		}

		/** When the paid membership ends (milliseconds), 0 when it never had one. */
		public final long getExpiry()
		{
			return expirationMillis;
		}

		/** Takes the membership the server reported; the listeners hear of the change. */
		public final void setMembership(String anEmail, boolean isEmailLocked, String aPhoneNumber, String aCountry, boolean lifetime, long expiry, Vector<DeviceEntry> deviceList)
		{
			email = anEmail;
			emailLocked = isEmailLocked;
			phoneNumber = aPhoneNumber;
			country = aCountry;
			isLifetime = lifetime;
			expirationMillis = expiry;
			// The Vector is emptied and refilled while holding its own lock, so code that also
			// locks devices sees either the old list or the new one. The devices are copied in as
			// references, and a null list leaves the Vector empty.
			synchronized (devices)
			{
				devices.removeAllElements();
				if (deviceList != null)
					devices.addAll(deviceList);
			}
			notifyAccountUpdated(this);
		}

		// Names other screens use for the members above

		public final String getName()
		{
			return getAccountId();
		}

		public final String GetName()
		{
			return getAccountId();
		}

		public final String getDisplayName()
		{
			return getDisplayId();
		}

		public final String GetDisplayName()
		{
			return getDisplayId();
		}

		/** The saved password (kept under the server name, as the sign-in screens store it). */
		public final void setPassword(String aPassword)
		{
			setServerName(aPassword);
		}

		public final String getSettingValue(String aName)
		{
			return getSetting(aName);
		}

		public final String getPropertyString(String aName)
		{
			return getSetting(aName);
		}

		public final String getOption(String aName)
		{
			return getSetting(aName);
		}

		public final boolean hasProperty(String aName)
		{
			return hasSetting(aName);
		}

		public final int getPropertyInt(String aName)
		{
			return getIntSetting(aName);
		}

		public final boolean isInSettingList(String aName, String aValue)
		{
			return hasSettingValue(aName, aValue);
		}

		public final Vector getSettings(String aName)
		{
			return getSettingValues(aName);
		}

		/** A server setting read as a flag; aDefault (0 or 1) when the server did not send it. */
		public final boolean getBooleanSetting(String aName, int aDefault)
		{
			// With setting "2" the result is true; with "0" or a non-number it is false; with no
			// setting and aDefault 1 it is true.
			return hasSetting(aName) ? getIntSetting(aName) != 0 : aDefault != 0;
		}

		public final String getStringSetting(String aKey)
		{
			return getStoredValue(aKey);
		}

		public final void setStringSetting(String aKey, String aValue)
		{
			putSetting(aKey, aValue);
		}

		public final void save()
		{
			AstraAccountsStorage.getInstance().save();
		}

		// Members the screens ask of the account

		/**
		 * The account's privacy choices on the server (history kept online, read receipts sent,
		 * history loaded automatically, history synced between devices). Each screen that changes
		 * one sends it to the server (TrillianAPI.Privacy*Set) and keeps the choice here.
		 */
		public boolean cloudLogging;
		public boolean sendReadReceipts;
		public boolean autoHistory;
		public boolean historySyncEnabled;
		/** Whether the account sends SMS and whether it finds contacts by phone number, as the server allows. */
		public boolean smsEnabled;
		public boolean phoneContactsEnabled;
		/** Sign in without showing online (the older login screens' choice). */
		private boolean signAsInvisible = false;

		public final boolean isActive()
		{
			return active;
		}

		/** An account of the service's own domain; business accounts sign in on their own domain. */
		public final boolean isAstraAccount()
		{
			return !isEmailAccount();
		}

		public final boolean isBusiness()
		{
			return isEmailAccount();
		}

		/** Pro is sold only for accounts of the service's own domain, so business accounts neither show Pro nor offer the upgrade. */
		public final boolean hidesProStatus()
		{
			return isEmailAccount();
		}

		public final boolean isProSectionHidden()
		{
			return hidesProStatus();
		}

		public final boolean isUpgradeAvailable()
		{
			return !hidesProStatus();
		}

		/** A domain policy item, as the server sent it in the session's settings. */
		public final String GetDomainPolicyItemString(String aName)
		{
			return getSetting(aName);
		}

		public final String GetPassword()
		{
			return getServerName();
		}

		public final byte[] GetAvatarData()
		{
			return avatar;
		}

		public final boolean GetUseAds()
		{
			return isAdsEnabled();
		}

		public final boolean GetSignAsInvisible()
		{
			return signAsInvisible;
		}

		public final void SetSignAsInvisible(boolean aSignAsInvisible)
		{
			signAsInvisible = aSignAsInvisible;
		}

		public final boolean isCloudLoggingEnabled()
		{
			return cloudLogging;
		}

		public final boolean isSendReadReceiptsEnabled()
		{
			return sendReadReceipts;
		}

		public final boolean isAutoHistoryEnabled()
		{
			return autoHistory;
		}

		public final boolean isHistorySyncEnabled()
		{
			return historySyncEnabled;
		}

		/** History is kept online when the account chose it and the domain policy does not forbid it. */
		public final boolean isHistoryEnabled()
		{
			return cloudLogging && isHistoryAvailable();
		}

		public final boolean isHistoryAvailable()
		{
			// False only when the setting exists and reads as 0. A missing setting keeps history
			// available, and a non-numeric value reads as 0 and hides it.
			return !hasIntSetting("trillian.history.cloud", 0);
		}

		public final boolean isSmsEnabled()
		{
			return smsEnabled;
		}

		/** The names of the profile, as the account changed them (sent with TrillianAPI.MembershipNamesUpdate). */
		public final void updateName(String aFirstName, String aMiddleName, String aLastName)
		{
			profile.firstName = aFirstName;
			profile.middleName = aMiddleName;
			profile.lastName = aLastName;
			notifyAccountUpdated(this);
		}

		/** Membership flag that exempts the account from its domain's media and urgent-message policy; nothing the session server sends sets it, so the policy applies. */
		public boolean membershipDqd;

		public final boolean GetMembershipDqdSet()
		{
			return membershipDqd;
		}

		/** The domain policy does not let the account set its phone number. */
		public final boolean isRestricted()
		{
			// True when trillian.settings.phone is present and reads as 0 (or is not a number);
			// absent means not restricted.
			return hasIntSetting("trillian.settings.phone", 0);
		}

		/** Business accounts name users and phone handles on their own domain. */
		public final boolean hasCustomDomain()
		{
			return isEmailAccount();
		}

		public final boolean hasDomainSuffix()
		{
			return isEmailAccount();
		}

		/** Contacts on the service's own domain can be found by phone number. */
		public final boolean isAstraAvailable()
		{
			return isAstraAccount();
		}

		/** The account belongs to a team, and is that team's admin. */
		public final boolean isManaged()
		{
			// Any non-null team id counts, even an empty string.
			return teamInfo.id != null;
		}

		public final boolean isAdmin()
		{
			// Called on the literal, so a null role gives false rather than an exception; "ADMIN"
			// matches too.
			return "admin".equalsIgnoreCase(teamInfo.role);
		}

		/** Large files are a Pro feature; accounts exempt from the media policy are not limited. */
		public final boolean canTransferLargeFiles()
		{
			return isPro();
		}

		public final boolean canBypassTransferLimits()
		{
			return GetMembershipDqdSet();
		}
	}

	/** Whether the session data is saved with the accounts (see isInlineStorage). */
	static public boolean isInitialized()
	{
		// Forwards to isInlineStorage, so it returns the same constant.
		return isInlineStorage();
	}

	public final void saveAll()
	{
		// -1 sets every bit of the mask, so all session parts are included. This runs the save on
		// the calling thread, not through the scheduler.
		saveAccounts(-1);
	}

	public final void saveAccount(int aWhatToSave)
	{
		saveAccounts(aWhatToSave);
	}

	/**
	 * Returns true. saveAccounts therefore appends each session XML to the main buffer after its
	 * length, and loadAccounts reads it from there.
	 */
	static public boolean isInlineStorage()
	{
		return true;
	}
	/**
	 * Generated once when the class loads, and shared by every save request passed to
	 * DelayedTaskScheduler.
	 */
	static private final int taskId = DelayedTaskScheduler.getInstance().generateId();
	
	public void scheduleSave()
	{
		// Queues saveAccounts with mask -1 rather than saving now; callers that hold sessionInfo
		// changes only need to have set the fields first.
		scheduleSaveDelayed(-1); // -1 saves all parts.
	}

	/**
	 * Despite its name, aDelay is forwarded to saveAccounts as the aWhatToSave bit mask. The
	 * scheduling arguments passed to scheduleTask are the fixed values 0, false, 300 and true.
	 */
	public void scheduleSaveDelayed(final int aDelay)
	{
		// Save asynchronously
		DelayedTaskScheduler.getInstance().scheduleTask(taskId, 0, false, new Runnable() {
			@Override
			public void run()
			{
				getInstance().saveAccounts(aDelay);
			}
		}, 300, true);
	}
	
	// Instance part    ==========================================================================
	
	private Vector accounts = new Vector(3); // Stores items of type AstraAccount
	/**
	 * Key under which GlobalPersistentStorage keeps the packed account string; loadAccounts reads
	 * the same key.
	 */
	private final String fileName = "AstraAccountsStorage.accounts.dat";
	
	// 1 - contactListXml, 2 - connectionManagerXml, 4 - messageWindowsXml, 8 - trillianApiXml, 16 - contactListTeamApiXml
	public synchronized void saveAccounts(int aWhatToSave) // Packs and saves account & session data
	{
		// Builds one string: the format char 5 and settings version 11, then each active account's
		// fields in the order loadAccounts expects. The single string is stored at the end. The
		// mask bits 1, 2, 4, 8 and 16 choose the session files written only when isInlineStorage()
		// is false; a mask of 5 would select contactListXml and messageWindowsXml.
		try {
			LogFile.GetInstance().Write("Start saving accounts data");

			StringBuilder dataBuffer = new StringBuilder();
			// These two chars must stay first: loadAccounts rejects data whose first char is not
			// 5. The second char gates optional fields, and 11 passes every version check there.
			dataBuffer.append((char)5); // Version
			dataBuffer.append((char)11); // ALWAYS write the last supported settings version
			int i = 0;
			int l = accounts.size();
			while (i<l)
			{
				final AstraAccount account = (AstraAccount)accounts.elementAt(i++);
				// Account settings
				if (account.active)
				{
					// Inactive accounts are skipped entirely, so they are lost after a restart.
					// Every write below must keep its order and kind (string, long string,
					// boolean, small int, int, long) in step with loadAccounts.
					StringUtils.writeString(dataBuffer, account.accountId);
					StringUtils.writeString(dataBuffer,account.displayId);
					StringUtils.writeString(dataBuffer,account.serverName);
					StringUtils.writeLongString(dataBuffer, account.nickname);
					StringUtils.writeLongString(dataBuffer,account.fullName);
					// Write avatar to a separate file (local file)
					if (account.avatar!=null && account.avatar.length>0)
					{
						// The image goes to avatar.png in the account's media directory. A failed
						// file write is ignored, and the name is still recorded, so a later load
						// finds no file and restores no avatar.
						String avatarFileName = MediaFileCache.getAccountDir(account.getAccountId()) + "avatar.png";
						try {
							StringUtils.writeFile(avatarFileName, account.avatar, false);
						}
						catch (Throwable ex)
						{}
						// 10 is the character count of "avatar.png"; a single 0 char is written
						// instead when there is no avatar.
						dataBuffer.append((char)10);
						dataBuffer.append("avatar.png"); // Always the same file name
					}
					else
						dataBuffer.append((char)0);
					StringUtils.writeBoolean(dataBuffer,account.connected);
					StringUtils.writeBoolean(dataBuffer,account.autoConnect);
					StringUtils.writeBoolean(dataBuffer, account.idle);
					StringUtils.writeBoolean(dataBuffer, account.hidden);
					StringUtils.writeBoolean(dataBuffer, account.muted);
					StringUtils.writeBoolean(dataBuffer, account.frozen);
					StringUtils.writeString(dataBuffer, account.statusText);
					StringUtils.writeBoolean(dataBuffer, account.visible);
					StringUtils.writeString(dataBuffer, account.statusMessage);
					StringUtils.writeSmallInt(dataBuffer, account.priority);
					StringUtils.writeString(dataBuffer, account.location);
					StringUtils.writeInt(dataBuffer, account.counters.unread);
					StringUtils.writeInt(dataBuffer, account.counters.mentions);
					StringUtils.writeInt(dataBuffer, account.counters.pending);
					StringUtils.writeString(dataBuffer, account.teamInfo.name);
					StringUtils.writeString(dataBuffer, account.teamInfo.id);
					StringUtils.writeString(dataBuffer, account.teamInfo.role);
					StringUtils.writeBoolean(dataBuffer, account.pinned);
					StringUtils.writeBoolean(dataBuffer, account.ready);
					StringUtils.writeBoolean(dataBuffer, account.autoReconnect);
					StringUtils.writeBoolean(dataBuffer, account.saveOutgoing);
					StringUtils.writeLong(dataBuffer, account.timestamp);
					StringUtils.writeBoolean(dataBuffer, account.mobileIndicator);
					// settingsMode is stored as a full int, which loadAccounts reads back only for
					// settings version 9 and later.
					StringUtils.writeInt(dataBuffer, account.settingsMode);
					// Contacts and stuff.
					StringUtils.writeInt(dataBuffer, account.contacts.size());
					// Five fields per contact, after the count: flag, name, group, service,
					// timestamp.
					for (int j = 0; j < account.contacts.size(); ++j)
					{
						AstraAccount.ContactEntry entry = (AstraAccount.ContactEntry)(account.contacts.elementAt(j));
						StringUtils.writeBoolean(dataBuffer, entry.flagged);
						StringUtils.writeString(dataBuffer, entry.name);
						StringUtils.writeString(dataBuffer, entry.group);
						StringUtils.writeString(dataBuffer, entry.service);
						StringUtils.writeLong(dataBuffer, entry.timestamp);
					}
					// Account settings
					StringUtils.writeInt(dataBuffer, account.parsedSettings.size());
					// Keys are written as stored, already lower-case. A setting held in either
					// shape is written as a value count followed by raw and decoded pairs, so
					// loadAccounts can read both shapes the same way.
					for (Object keyObject : account.parsedSettings.entrySet())
					{
						@SuppressWarnings("unchecked")
						Map.Entry<String, Object> entry = (Map.Entry<String,Object>)keyObject;
						StringUtils.writeString(dataBuffer, entry.getKey());
						if (entry.getValue() instanceof Vector<?>)
						{
							@SuppressWarnings({ "unchecked", "rawtypes" })
							Vector<SettingEntry> valuesVector = (Vector)entry.getValue();
							StringUtils.writeInt(dataBuffer, valuesVector.size());
							for (SettingEntry settingEntry : valuesVector)
							{
								StringUtils.writeString(dataBuffer, settingEntry.rawValue);
								StringUtils.writeString(dataBuffer, settingEntry.value);
							}
						}
						else
						{
							SettingEntry settingEntry = (SettingEntry)entry.getValue();
							// A bare SettingEntry is written as a one-value list, matching the
							// Vector layout.
							StringUtils.writeInt(dataBuffer, 1); // 1 value
							StringUtils.writeString(dataBuffer, settingEntry.rawValue);
							StringUtils.writeString(dataBuffer, settingEntry.value);
						}
					}
					
					{
						// Session data.
						StringUtils.writeBoolean(dataBuffer, account.sessionInfo.fullSave);
						// The length is 0 unless storage is inline; a 0 length also stands for a
						// null or empty string, which loadAccounts leaves null.
						int strLen = isInlineStorage() && account.sessionInfo.contactListXml!=null ? account.sessionInfo.contactListXml.length() : 0;
						StringUtils.writeInt(dataBuffer, strLen);
						if (!isInlineStorage())
						{
							if ((aWhatToSave & 1) != 0)
							{
								final String storageName = "GLOBAL_PERSISTENT_STORAGE_FILE_NAME__contactListXml.dat" + account.getAccountId();
								if (account.sessionInfo.contactListXml!=null && account.sessionInfo.contactListXml.length()>0)
									GlobalPersistentStorage.getInstance().writeStorage(new GlobalPersistentStorage.StorageCallback() {
										@Override
										public void onRead(byte[] aReadData, int aOffset, int aLen)
										{ }
	
										@Override
										public void onWrite(ByteArrayBuffer aWriteContainer)
										{
											byte[] bytes = StringUtils.getBytes(account.sessionInfo.contactListXml, "ISO-8859-1");
											aWriteContainer.append(bytes, 0, bytes.length);
										}
									}, storageName);
								else
								{
									try
									{
										StringUtils.deleteFile(storageName);
									}
									catch (Throwable ex)
									{}
								}
							}
						}
						else
						{
							// The XML text follows its int length directly, and loadAccounts cuts
							// it out with substring by that length.
							if (strLen > 0)
								dataBuffer.append(account.sessionInfo.contactListXml);
						}
						// The checksum strings use a small-int length written through a char cast,
						// while the XML strings use a full int.
						strLen = (account.sessionInfo.contactListData!=null) ? account.sessionInfo.contactListData.length() : 0;
						StringUtils.writeSmallInt(dataBuffer, (int)(char)strLen);
						if (account.sessionInfo.contactListData!=null && account.sessionInfo.contactListData.length()>0)
							dataBuffer.append(account.sessionInfo.contactListData);
						strLen = isInlineStorage() && account.sessionInfo.connectionManagerXml!=null ? account.sessionInfo.connectionManagerXml.length() : 0;
						StringUtils.writeInt(dataBuffer, strLen);
						if (!isInlineStorage())
						{
							if ((aWhatToSave & 2) != 0)
							{
								final String storageName = "GLOBAL_PERSISTENT_STORAGE_FILE_NAME__connectionManagerXml.dat" + account.getAccountId();
								if (account.sessionInfo.connectionManagerXml!=null && account.sessionInfo.connectionManagerXml.length()>0)
									GlobalPersistentStorage.getInstance().writeStorage(new GlobalPersistentStorage.StorageCallback() {
										@Override
										public void onRead(byte[] aReadData, int aOffset, int aLen)
										{ }
	
										@Override
										public void onWrite(ByteArrayBuffer aWriteContainer)
										{
											byte[] bytes = StringUtils.getBytes(account.sessionInfo.connectionManagerXml, "ISO-8859-1");
											aWriteContainer.append(bytes, 0, bytes.length);
										}
									}, storageName);
								else
								{
									try
									{
										StringUtils.deleteFile(storageName);
									}
									catch (Throwable ex)
									{}
								}
							}
						}
						else
						{
							if (strLen > 0)
								dataBuffer.append(account.sessionInfo.connectionManagerXml);
						}

						strLen = (account.sessionInfo.connectionManagerData!=null) ? account.sessionInfo.connectionManagerData.length() : 0;
						StringUtils.writeSmallInt(dataBuffer, (int)(char)strLen);
						if (account.sessionInfo.connectionManagerData!=null && account.sessionInfo.connectionManagerData.length()>0)
							dataBuffer.append(account.sessionInfo.connectionManagerData);
						strLen = isInlineStorage() && account.sessionInfo.messageWindowsXml!=null ? account.sessionInfo.messageWindowsXml.length() : 0;
						StringUtils.writeInt(dataBuffer, strLen);
						if (!isInlineStorage())
						{
							if ((aWhatToSave & 4) != 0)
							{
								final String storageName = "GLOBAL_PERSISTENT_STORAGE_FILE_NAME__messageWindowsXml.dat" + account.getAccountId();
								if (account.sessionInfo.messageWindowsXml!=null && account.sessionInfo.messageWindowsXml.length()>0)
									GlobalPersistentStorage.getInstance().writeStorage(new GlobalPersistentStorage.StorageCallback() {
										@Override
										public void onRead(byte[] aReadData, int aOffset, int aLen)
										{ }
	
										@Override
										public void onWrite(ByteArrayBuffer aWriteContainer)
										{
											byte[] bytes = StringUtils.getBytes(account.sessionInfo.messageWindowsXml, "ISO-8859-1");
											aWriteContainer.append(bytes, 0, bytes.length);
										}
									}, storageName);
								else
								{
									try
									{
										StringUtils.deleteFile(storageName);
									}
									catch (Throwable ex)
									{}
								}
							}
						}
						else
						{
							if (strLen > 0)
								dataBuffer.append(account.sessionInfo.messageWindowsXml);
						}
						strLen = isInlineStorage() && account.sessionInfo.trillianApiXml!=null ? account.sessionInfo.trillianApiXml.length() : 0;
						StringUtils.writeInt(dataBuffer, strLen);
						if (!isInlineStorage())
						{
							if ((aWhatToSave & 8) != 0)
							{
								final String storageName = "GLOBAL_PERSISTENT_STORAGE_FILE_NAME__trillianAPIXml.dat" + account.getAccountId();
								if (account.sessionInfo.trillianApiXml!=null && account.sessionInfo.trillianApiXml.length()>0)
									GlobalPersistentStorage.getInstance().writeStorage(new GlobalPersistentStorage.StorageCallback() {
										@Override
										public void onRead(byte[] aReadData, int aOffset, int aLen)
										{ }
	
										@Override
										public void onWrite(ByteArrayBuffer aWriteContainer)
										{
											byte[] bytes = StringUtils.getBytes(account.sessionInfo.trillianApiXml, "ISO-8859-1");
											aWriteContainer.append(bytes, 0, bytes.length);
										}
									}, storageName);
								else
								{
									try
									{
										StringUtils.deleteFile(storageName);
									}
									catch (Throwable ex)
									{}
								}
							}
						}
						else
						{
							if (strLen > 0)
								dataBuffer.append(account.sessionInfo.trillianApiXml);
						}
						strLen = isInlineStorage() && account.sessionInfo.contactListTeamApiXml!=null ? account.sessionInfo.contactListTeamApiXml.length() : 0;
						StringUtils.writeInt(dataBuffer, strLen);
						if (!isInlineStorage())
						{
							if ((aWhatToSave & 16) != 0) 
							{
								final String storageName = "GLOBAL_PERSISTENT_STORAGE_FILE_NAME__contactListTeamAPIXml.dat" + account.getAccountId();
								if (account.sessionInfo.contactListTeamApiXml!=null && account.sessionInfo.contactListTeamApiXml.length()>0)
									GlobalPersistentStorage.getInstance().writeStorage(new GlobalPersistentStorage.StorageCallback() {
										@Override
										public void onRead(byte[] aReadData, int aOffset, int aLen)
										{ }
	
										@Override
										public void onWrite(ByteArrayBuffer aWriteContainer)
										{
											byte[] bytes = StringUtils.getBytes(account.sessionInfo.contactListTeamApiXml, "ISO-8859-1");
											aWriteContainer.append(bytes, 0, bytes.length);
										}
									}, storageName);
								else
								{
									try
									{
										StringUtils.deleteFile(storageName);
									}
									catch (Throwable ex)
									{}
								}
							}
						}
						else
						{
							if (strLen > 0)
								dataBuffer.append(account.sessionInfo.contactListTeamApiXml);
						}
						
						// Store rare settings
						StringUtils.writeSmallInt(dataBuffer, (char)account.storedSettings.size());
						// Keys go in sorted order through a TreeSet, so the same options give the
						// same bytes on every save. The count written before them matches the
						// number of keys.
						for (String key : new TreeSet<String>(account.storedSettings.keySet()))
						{
							String val = (String)account.storedSettings.get(key);
							if (val==null)
								val = "";
							StringUtils.writeString(dataBuffer, key);
							StringUtils.writeString(dataBuffer, val);
						}
					}
				}
			}
			
			// Nothing is stored until the whole buffer is built, so an exception before this line
			// leaves the earlier stored string as it was.
			GlobalPersistentStorage.getInstance().setString(fileName, dataBuffer.toString(), false);
			LogFile.GetInstance().Write("Finish saving accounts data");
		} catch (Throwable ex) {
			// Any failure is only logged; callers of saveAccounts get no signal that the save did
			// not happen.
			LogFile.GetInstance().Write("AstraAccountsStorage.SaveAstraAccounts Exception: Can't save to file. What(): " + ex.toString());
		}
	}
	
	/**
	 * Returns null for a null or empty id. For an id already present it returns the existing
	 * account and ignores the other arguments. Otherwise it adds a new account, applies default
	 * options, notifies listeners and schedules a full save.
	 */
	public final AstraAccount addAccount(String anAccountId, String aDisplayId, String aServerName, byte[] avatarImage, boolean isConnected, boolean isEnabled, boolean aAutoConnect)
	{
		if (anAccountId==null || anAccountId.length()<=0)
			return null;
		AstraAccount account = findAccount(anAccountId);
		if (account==null)
		{
			account = new AstraAccount(anAccountId, aDisplayId, aServerName, avatarImage, isConnected, isEnabled, aAutoConnect);
			accounts.addElement(account);
			// Defaults are set before onAccountAdded fires, so listeners already see the default
			// options.
			setAccountDefaults(account);
			notifyAccountAdded(account);
			// It is always critical to save.
			if (isInlineStorage())
				getInstance().scheduleSave();
			else
				getInstance().scheduleSaveDelayed(-1);
		}
		return account;
	}
	
	/**
	 * Writes aValue only when the key was never stored; a stored "" counts as present and is kept.
	 */
	private void setDefaultIfAbsent(AstraAccount anAccount, String aKey, String aValue)
	{
		String current = anAccount.getStoredValue(aKey);
		if (current==null)
			anAccount.putSetting(aKey, aValue);
	}
	
	/**
	 * Only the Account.Message key (any case) is touched, and only when its text contains
	 * "%time%"; such a message is replaced by the default away message.
	 */
	private void applyDefaultMessage(AstraAccount anAccount, String aKey, String aValue)
	{
		if (StringUtils.equalStringsIgnoreCase(aKey, "Account.Message") && aValue!=null && aValue.indexOf("%time%")>=0)
		{
			anAccount.putSetting(aKey, ThemeResources2.getInstance().getString2(ResourceIds4.DEFAULT_AWAY_MESSAGE));
		}
	}

	/**
	 * Most keys are filled only when absent, keeping the user's choices. The four putSetting calls
	 * overwrite their values every time, including each run of loadLastSessionInfo.
	 */
	public void setAccountDefaults(AstraAccount aAccount)
	{
    	setDefaultIfAbsent(aAccount, "Account.Set_Away", "1");
    	setDefaultIfAbsent(aAccount, "Account.Message", ThemeResources2.getInstance().getString2(ResourceIds4.DEFAULT_AWAY_MESSAGE));
    	setDefaultIfAbsent(aAccount, "Account.Notifications_Ongoing", "0");
    	setDefaultIfAbsent(aAccount, "Account.Notifications_ShowMessagePreview", "1");
    	setDefaultIfAbsent(aAccount, "Account.Notifications_Sound", "1");
    	setDefaultIfAbsent(aAccount, "Account.Notifications_Sound_File", "");
    	setDefaultIfAbsent(aAccount, "Account.Notifications_Vibrate", "1");
    	setDefaultIfAbsent(aAccount, "Account.Notifications_LED", "Blue");
    	setDefaultIfAbsent(aAccount, "Account.ShowAvatar", "1");
    	setDefaultIfAbsent(aAccount, "Account.UseAddressBookAvatar", "1");
    	setDefaultIfAbsent(aAccount, "Account.SaveOutgoingImages", "0");
    	setDefaultIfAbsent(aAccount, "Account.AnimateImagesInChat", "1");
    	setDefaultIfAbsent(aAccount, "Account.Mobile_Indicator", "1");
    	setDefaultIfAbsent(aAccount, "Account.KeyboardSendButton", "0");
    	setDefaultIfAbsent(aAccount, "Account.ShowReadReceipts", "1");
    	// These four are reset on every call, so changes to them do not survive the next session
    	// load.
    	aAccount.putSetting("Account.AutoDownloadNewImagesSize", "5242880");
    	aAccount.putSetting("Account.AutoDownloadOldImagesSize", "5242880");
    	aAccount.putSetting("Account.ShowProgressForAutoDownloadedImagme", "0"); // By default don't show the progress for newly downloaded images.
    	aAccount.putSetting("Account.OPTION_AUTO_DOWNLOAD_OLD_IMAGE_CONDITION", "current_day:0");

    	setDefaultIfAbsent(aAccount, "Account.ContactListTree.ShowGroups", "service");
    	setDefaultIfAbsent(aAccount, "Account.ContactListTree.ShowOfflineContacts", "hide");
    	setDefaultIfAbsent(aAccount, "Account.ContactListTree.SortContacts", "name");
    	setDefaultIfAbsent(aAccount, "Account.WizardWasRun", "0");
    	setDefaultIfAbsent(aAccount, "Account.CallPermissionsDialogWasRun", "0");
    	setDefaultIfAbsent(aAccount, "Account.OPTION_CALL_SCREEN_SHOW_BOTTOM_BUTTONS_BAR_EXPANDED_ON_FIRST_RUN", "1");
    	setDefaultIfAbsent(aAccount, "Account.AskForPhoneWasRun", "0");
    	setDefaultIfAbsent(aAccount, "Account.PostNotificationPermissionsDialogWasRun", "0");
	}
	
	/**
	 * Null when no user is logged in, or when no stored account has the name TrillianAPI reports.
	 */
	public final AstraAccount getCurrentAccount()
	{
		if (!TrillianAPI.GetInstance().IsAstraLoggedIn())
			return null;
		return getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName());
	}
	
	public final AstraAccount getAccount(String anAccountId)
	{
		return findAccount(anAccountId);
	}

	public final void save()
	{
		scheduleSave();
	}

	/**
	 * Linear scan that returns the first account with an equal id, or null when none matches.
	 */
	public final AstraAccount findAccount(String anAccountId)
	{
		AstraAccount account;
		int i = 0;
		int l = accounts.size();
		while (i<l)
		{
			account = (AstraAccount)accounts.elementAt(i++);
			if (StringUtils.equalStrings(account.accountId, anAccountId))
				return account;
		}
		return null;
	}
	
	/**
	 * Static, so every storage instance and the static notify methods share one list.
	 */
	private static Vector listeners = new Vector(3); // Stores objects of type AccountListener
	
	/**
	 * The same listener object is never added twice, so it gets each event once.
	 */
	public void addListener(AccountListener aListener)
	{
		if (!listeners.contains(aListener))
			listeners.addElement(aListener);
	}
	
	public void removeListener(AccountListener aListener)
	{
		listeners.removeElement(aListener);
	}
	
	/**
	 * Each listener call has its own try, so a throwing listener is logged and the rest still
	 * receive the event. The size is read once before the loop, so a listener added during
	 * notification misses this event.
	 */
	public static void notifyAccountAdded(AstraAccount aAccount)
	{
		int i = 0;
		int l = listeners.size();
		AccountListener listener;
		while (i<l)
		{
			try {
				listener = (AccountListener)listeners.elementAt(i++);
				listener.onAccountAdded(aAccount);
			} catch (Throwable ex) {
				LogFile.GetInstance().Write("AstraAccountsStorage.OnAstraAccountAdd Exception: " + ex.toString());
			}
		}			
	}
	
	/**
	 * Same pattern as notifyAccountAdded; loadAccounts raises it before reading any data.
	 */
	public static void notifyAccountsCleared()
	{
		int i = 0;
		int l = listeners.size();
		AccountListener listener;
		while (i<l)
		{
			try {
				listener = (AccountListener)listeners.elementAt(i++);
				listener.onAccountsCleared();
			} catch (Throwable ex) {
				LogFile.GetInstance().Write("AstraAccountsStorage.OnAstraAccountClearAll Exception: " + ex.toString());
			}
		}			
	}
	
	public static void notifyLoggedInAndReady(AstraAccount aAcc)
	{
		int i = 0;
		int l = listeners.size();
		AccountListener listener;
		while (i<l)
		{
			try {
				listener = (AccountListener)listeners.elementAt(i++);
				listener.onLoggedInAndReady(aAcc);
			} catch (Throwable ex) {
				LogFile.GetInstance().Write("AstraAccountsStorage.OnAstraAccountLoggedInAndReady Exception: " + ex.toString());
			}
		}			
	}
	
	/**
	 * Raised by loadLastSessionInfo once for each stored option, after Account.Message defaults
	 * are applied.
	 */
	private static void notifySessionOptionsLoading(AstraAccount anAccount, String aName, String aValue)
	{
		int i = 0;
		int l = listeners.size();
		AccountListener listener;
		while (i<l)
		{
			try {
				listener = (AccountListener)listeners.elementAt(i++);
				listener.onSessionOptionsLoading(anAccount, aName, aValue);
			} catch (Throwable ex) {
				LogFile.GetInstance().Write("AstraAccountsStorage.OnAstraAccountSessionLoadingOptions Exception: " + ex.toString());
			}
		}			
	}
	
	public static void notifyAccountUpdated(AstraAccount anAccount)
	{
		int i = 0;
		int l = listeners.size();
		AccountListener listener;
		while (i<l)
		{
			try {
				listener = (AccountListener)listeners.elementAt(i++);
				listener.onAccountUpdated(anAccount);
			} catch (Throwable ex) {
				LogFile.GetInstance().Write("AstraAccountsStorage.OnAstraAccountUpdate Exception: " + ex.toString());
			}
		}			
	}
	
	private static void notifyDomainPolicySet(AstraAccount anAccount)
	{
		int i = 0;
		int l = listeners.size();
		AccountListener listener;
		while (i<l)
		{
			try {
				listener = (AccountListener)listeners.elementAt(i++);
				listener.onDomainPolicySet(anAccount);
			} catch (Throwable ex) {
				LogFile.GetInstance().Write("AstraAccountsStorage.OnDomainPolicySet Exception: " + ex.toString());
			}
		}			
	}
	
	private static void notifySessionOptionsFinished(AstraAccount anAccount)
	{
		int i = 0;
		int l = listeners.size();
		AccountListener listener;
		while (i<l)
		{
			try {
				listener = (AccountListener)listeners.elementAt(i++);
				listener.onSessionOptionsFinished(anAccount);
			} catch (Throwable ex) {
				LogFile.GetInstance().Write("AstraAccountsStorage.OnFinishAstraAccountSessionLoadingOptions Exception: " + ex.toString());
			}
		}			
	}
	
	@Override
	public void onConnectionAdded(ConnectionManager.Connection2 aConnection)
	{
	}
	
	@Override
	public void onIdentityAdded(ConnectionManager.Identity anIdentity)
	{
	}
	
	@Override
	public void onIdentitiesCleared()
	{
	}
	
	@Override
	public void onConnectionMapped(int oldConId, int newConId)
	{
	}
	
	@Override
	public void onConnectionUpdated(ConnectionManager.Connection2 aConnection, boolean statusChangeOnly)
	{
	}
	
	@Override
	public void onSessionStatusUpdated()
	{
	}
	
	/**
	 * Only when the identity is being selected and a user is logged in: the current account takes
	 * the identity's avatar and display name. The two setters notify listeners twice, and neither
	 * schedules a save.
	 */
	@Override
	public void onIdentityUpdated(ConnectionManager.Identity anIdentity, boolean aSelectTheAccount)
	{
		if (aSelectTheAccount && TrillianAPI.GetInstance().IsAstraLoggedIn())
		{
			AstraAccount selectedAcc = findAccount(TrillianAPI.GetInstance().GetAstraAccountName());
			if (selectedAcc!=null)
			{
				selectedAcc.setAvatar(ConnectionManager.getInstance().getCurrentIdentityAvatarBytes());
				selectedAcc.setDisplayId(anIdentity.getDisplayName());
			}
		}
	}
	
	@Override
	public void onIdentityAccountAdded(ConnectionManager.Identity anIdentity, ConnectionManager.IdentityAccount aDisplayFolder)
	{
	}
	
	@Override
	public void onIdentityAccountRemoved(ConnectionManager.Identity anIdentity, ConnectionManager.IdentityAccount aDisplayFolder)
	{
	}
	
	@Override
	public void onIdentityAccountUpdated(ConnectionManager.Identity anIdentity, ConnectionManager.IdentityAccount aDisplayFolder)
	{
	}
	
	@Override
	public void onIdentityRemoved(ConnectionManager.Identity aGroup)
	{
	}
	
	@Override
	public void onConnectionRemoved(ConnectionManager.Connection2 aConnection)
	{
	}
	
	public void onConnectionStatusChanged(ConnectionManager.Connection2 aConnection, boolean isConnected)
	{
	}
	
	public void onProgress(int aProgressCurrent, int aProgressTotal)
	{
	}
	
	public void onListSent()
	{
	}
	
	public void onListReceived()
	{
	}

	private static AstraAccountsStorage instance;
	
	/**
	 * Lazy creation; the first call also registers the new instance with ConnectionManager.
	 */
	public static AstraAccountsStorage getInstance()
	{
		if (instance==null)
			instance = new AstraAccountsStorage();
		return instance;
	}
	
	/**
	 * Registering here means identity updates reach onIdentityUpdated once the singleton exists.
	 */
	private AstraAccountsStorage()
	{
		// ConnectionManager Listener
		ConnectionManager.getInstance().addListener(this); // To update "currently selected"
	}
	
	/**
	 * Chooses a full save when the session is ready or the network communicator already has server
	 * info, and a partial save otherwise; both return at once when not logged in.
	 */
	public final synchronized void saveSession()
	{
		if (!TrillianAPI.GetInstance().IsAstraLoggedIn())
			return; // Not logged in
		if (TrillianAPI.GetInstance().IsSessionReady() || TrillianAPI.GetInstance().GetNetworkCommunicator().getServerInfo()!=null)
		{
			saveFullSession();
		}
		else
		{
			savePartialSession();
		}			
	}
	
	/**
	 * Snapshots every live part, including the TrillianAPI XML, into the current account's session
	 * data, then schedules the write.
	 */
	public final synchronized void saveFullSession()
	{
		if (!TrillianAPI.GetInstance().IsAstraLoggedIn())
			return; // Not logged in
		Log.d("55555777", "Start session fully saving:");
		LogFile.GetInstance().Write("Start session fully saving:");
		// The logged-in account must already be in the list; the result is used without a null
		// check.
		AstraAccount account = findAccount(TrillianAPI.GetInstance().GetAstraAccountName());
		AccountSessionData sessionInfo = account.sessionInfo;
		LogFile.GetInstance().Write("Before ContactList xml create");
		// Set before the XML is built, so a save scheduled by other code at this point already
		// counts as full.
		sessionInfo.fullSave = true;
		{
			ContactList.ContactListPayload payload = ContactList.getInstance().buildContactListXml(true);
			sessionInfo.contactListXml = payload.xml;
			sessionInfo.contactListData = payload.checksum;
			sessionInfo.contactListTeamApiXml = payload.compactData;
		}
		LogFile.GetInstance().Write("After ContactList xml create");
		{
			ConnectionManager.ConnectionManagerXml connManagerXml = ConnectionManager.getInstance().buildXml(false);
			sessionInfo.connectionManagerXml = connManagerXml.xml;
			sessionInfo.connectionManagerData = connManagerXml.checksum;
		}
		LogFile.GetInstance().Write("After ConnectionManager xml create");
		sessionInfo.messageWindowsXml = MessageWindows.getInstance().createDataXML(true);
		LogFile.GetInstance().Write("After MessageWindows xml create");

		// Only the full save stores this part; loadLastSessionInfo uses it to restore the network
		// session.
		sessionInfo.trillianApiXml = TrillianAPI.GetInstance().CreateDataXML();
		LogFile.GetInstance().Write("After TrillianAPI xml create");
		
		// The write happens later through the scheduler; saveAccounts then writes whatever
		// sessionInfo holds at that moment.
		scheduleSave();
		LogFile.GetInstance().Write("After AstraAccountsStorage.SaveAstraAccounts() ");
		
		Log.d("55555777", "Start session fully saving END");
	}
	
	/**
	 * Like saveFullSession but with the opposite flags to the contact list and connection manager
	 * builders and no TrillianAPI XML, so a restore from it cannot resume the network session.
	 */
	public final synchronized void savePartialSession()
	{
		if (!TrillianAPI.GetInstance().IsAstraLoggedIn())
			return; // Not logged in
		Log.d("55555777", "Start session partially saving:");
		LogFile.GetInstance().Write("Start session partially saving:");
		AstraAccount account = findAccount(TrillianAPI.GetInstance().GetAstraAccountName());
		AccountSessionData sessionInfo = account.sessionInfo;
		LogFile.GetInstance().Write("Before ContactList xml create");
		sessionInfo.fullSave = false;
		{
			ContactList.ContactListPayload payload = ContactList.getInstance().buildContactListXml(false);
			sessionInfo.contactListXml = payload.xml;
			sessionInfo.contactListData = payload.checksum;
			sessionInfo.contactListTeamApiXml = payload.compactData;
		}
		LogFile.GetInstance().Write("   After ContactList xml create");
		// buildXml takes true here and false in saveFullSession, while buildContactListXml takes
		// false here and true there.
		ConnectionManager.ConnectionManagerXml connManagerXml = ConnectionManager.getInstance().buildXml(true);
		sessionInfo.connectionManagerXml = connManagerXml.xml;
		sessionInfo.connectionManagerData = connManagerXml.checksum;
		LogFile.GetInstance().Write("After ConnectionManager xml create");
		sessionInfo.messageWindowsXml = MessageWindows.getInstance().createDataXML(false);
		sessionInfo.trillianApiXml = null; // Always null for partial
		
		scheduleSave();
		LogFile.GetInstance().Write("After AstraAccountsStorage.SaveAstraAccounts() ");
		Log.d("55555777", "Start session partially saving END");
	}
	
	/**
	 * Rebuilds the account list from the stored string. Each account's fields are read in the
	 * saveAccounts order, and fields newer than the stored settings version get their defaults.
	 * The session strings are attached to each account, and onAccountAdded is raised as each
	 * account is parsed.
	 */
	public synchronized void loadAccounts()
	{
		try {
			// The list is emptied and listeners told before reading, so a missing or unreadable
			// string leaves no accounts.
			accounts.removeAllElements();
			notifyAccountsCleared();
			
			String dataBufferPersistent = GlobalPersistentStorage.getInstance().getString3(fileName);
			if (dataBufferPersistent==null)
				return;
			
			// Read all accounts
			String name;
			
			// Read before the format check; an empty or one-char string throws here and ends in
			// the catch below, leaving the list empty.
			char version = dataBufferPersistent.charAt(1);
			int accountXmlLen;
			
			if (dataBufferPersistent.charAt(0)!=5)  // Save the version as the very first character, if version is not known don't even continue
				return;
			
			int[] iRef = new int[1]; // Just pass around the int[]
			iRef[0] = 2; // Skip the format version and the settings version

			int l = dataBufferPersistent.length();
			// One account per pass until the read position reaches the end of the string; the
			// readers advance iRef[0] past what they consume.
			while (iRef[0]<l)
			{
				String accountId = StringUtils.readString(dataBufferPersistent, iRef);
				String displayId = StringUtils.readString(dataBufferPersistent, iRef);
				String serverName = StringUtils.readString(dataBufferPersistent, iRef);
				// Version-gated reads: nickname from 10 (0xa), full name from 11 (0xb). Older data
				// lacks these fields, and reading them would shift every later field.
				String nickname = version>=0xa ? StringUtils.readLongString(dataBufferPersistent, iRef) : null;
				String fullName = version>=0xb ? StringUtils.readLongString(dataBufferPersistent, iRef) : null;
				// Lower-cased before it builds the avatar path and the account, so the media
				// directory and later lookups use the lower-case id.
				accountId = accountId.toLowerCase(Locale.ENGLISH);
				byte[] avatar = null;
				// Only a file name is stored. The image bytes are read from the account's media
				// directory, and a missing or unreadable file leaves the avatar null.
				String avatarFileNameSimple = StringUtils.readNullableString(dataBufferPersistent, iRef);
				if (avatarFileNameSimple!=null)
				{
					try {
						avatar = StringUtils.readFile(MediaFileCache.getAccountDir(accountId) + avatarFileNameSimple);
					}
					catch (Throwable ex)
					{}
				}
			 	
				boolean connected = StringUtils.readBoolean(dataBufferPersistent, iRef);
				boolean autoConnect = (version>=0x3) ? StringUtils.readBoolean(dataBufferPersistent, iRef) : false;
				
				boolean idle = false;
				boolean hidden = false;
				boolean muted = false;
				boolean frozen = false;
				// Each block below is read only when the stored settings version reaches its
				// number; otherwise the defaults just declared are kept.
				if (version >= 4)
				{
					idle = StringUtils.readBoolean(dataBufferPersistent, iRef);
					hidden = StringUtils.readBoolean(dataBufferPersistent, iRef);
					muted = StringUtils.readBoolean(dataBufferPersistent, iRef);
					frozen = StringUtils.readBoolean(dataBufferPersistent, iRef);
				}
				String statusText = null;
				boolean visible = false;
				if (version >= 5)
				{
					statusText = StringUtils.readNullableString(dataBufferPersistent, iRef);
					visible = StringUtils.readBoolean(dataBufferPersistent, iRef);
				}
				
				// For settings version 5 data this whole block is skipped: status message,
				// location and team info stay null, and priority and counters stay 0.
				String statusMessage = null;
				int priority = 0;
				String location = null;
				int counterUnread = 0;
				int counterMentions = 0;
				int counterPending = 0;
				String teamInfoName = null;
				String teamInfoId = null;
				String teamInfoRole = null;
				if (version >= 6)
				{
					statusMessage = StringUtils.readNullableString(dataBufferPersistent, iRef);
					priority = StringUtils.readSmallInt(dataBufferPersistent, iRef);
					location = StringUtils.readNullableString(dataBufferPersistent, iRef);
					counterUnread = StringUtils.readInt(dataBufferPersistent, iRef);
					counterMentions = StringUtils.readInt(dataBufferPersistent, iRef);
					counterPending = StringUtils.readInt(dataBufferPersistent, iRef);
					teamInfoName = StringUtils.readNullableString(dataBufferPersistent, iRef);
					teamInfoId = StringUtils.readNullableString(dataBufferPersistent, iRef);
					teamInfoRole = StringUtils.readNullableString(dataBufferPersistent, iRef);
				}
				
				boolean pinned = false;
				boolean ready = true;
				boolean autoReconnect = true;
				boolean saveOutgoing = false;
				long timestamp = 0;
				if (version >= 7)
				{
					pinned = StringUtils.readBoolean(dataBufferPersistent, iRef);
					ready = StringUtils.readBoolean(dataBufferPersistent, iRef);
					autoReconnect = StringUtils.readBoolean(dataBufferPersistent, iRef);
					saveOutgoing = StringUtils.readBoolean(dataBufferPersistent, iRef);
					timestamp = StringUtils.readLong(dataBufferPersistent, iRef);
				}
				
				boolean mobileIndicator = false;
				if (version >= 8)
				{
					mobileIndicator = StringUtils.readBoolean(dataBufferPersistent, iRef);
				}

				int serverMediaMode = 0;
				if (version >= 9)
				{
					serverMediaMode = StringUtils.readInt(dataBufferPersistent, iRef);
				}
				
				// Every restored account is active, because saveAccounts writes only active ones.
				final AstraAccount account = new AstraAccount(accountId, displayId, serverName, avatar, connected, true, autoConnect);
				accounts.addElement(account);
				account.serverName = serverName;
				account.nickname = nickname;
				account.fullName = fullName;
				account.idle = idle;
				account.pinned = pinned;
				account.ready = ready;
				account.autoReconnect = autoReconnect;
				account.saveOutgoing = saveOutgoing;
				account.timestamp = timestamp;
				account.hidden = hidden;
				account.muted = muted;
				account.frozen = frozen;
				account.statusText = statusText;
				account.visible = visible;
				account.statusMessage = statusMessage;
				account.priority = priority;
				account.location = location;
				account.counters.unread = counterUnread;
				account.counters.mentions = counterMentions;
				account.counters.pending = counterPending;
				account.teamInfo.name = teamInfoName;
				account.teamInfo.id = teamInfoId;
				account.teamInfo.role = teamInfoRole;
				account.mobileIndicator = mobileIndicator;
				account.settingsMode = serverMediaMode;
				
				// Contacts and server settings exist only from settings version 7; older data
				// restores an account with neither.
				if (version >= 7)
				{
					int contactsCount = StringUtils.readInt(dataBufferPersistent, iRef);
					for (int j = 0; j < contactsCount; ++j)
					{
						AstraAccount.ContactEntry contact = new AstraAccount.ContactEntry();
						contact.flagged = StringUtils.readBoolean(dataBufferPersistent, iRef);
						contact.name = StringUtils.readNullableString(dataBufferPersistent, iRef);
						contact.group = StringUtils.readNullableString(dataBufferPersistent, iRef);
						contact.service = StringUtils.readNullableString(dataBufferPersistent, iRef);
						contact.timestamp = StringUtils.readLong(dataBufferPersistent, iRef);
						account.contacts.add(contact);
					}
					
					int keysCount = StringUtils.readInt(dataBufferPersistent, iRef);
					for (int j = 0; j < keysCount; ++j)
					{
						// It is deserialized to the object!
						String key = StringUtils.readString(dataBufferPersistent, iRef);
						// Each key carries its own value count. saveAccounts writes 1 for a single
						// value, and that becomes a one-element Vector here.
						int valuesCount = StringUtils.readInt(dataBufferPersistent, iRef);
						Vector vector = new Vector(valuesCount);
						for (int v = 0; v < valuesCount; ++v)
						{
							SettingEntry entry = new SettingEntry();
							entry.rawValue = StringUtils.readString(dataBufferPersistent, iRef);
							entry.value = StringUtils.readString(dataBufferPersistent, iRef);
							vector.add(entry);
						}
						account.parsedSettings.put(key, vector); // Always add as a vector for simplicity...
					}
				}
					
				// Raised before the session strings and stored options are read, so listeners see
				// the account without them at this point.
				notifyAccountAdded(account);
				account.sessionInfo.fullSave = StringUtils.readBoolean(dataBufferPersistent, iRef);

				// With inline storage a positive length means the XML follows; its text is taken
				// by substring and the position moved past it.
				accountXmlLen = StringUtils.readInt(dataBufferPersistent, iRef);
				if (accountXmlLen > 0)
				{
					account.sessionInfo.contactListXml = dataBufferPersistent.substring(iRef[0], iRef[0] + accountXmlLen);
					iRef[0] += accountXmlLen;
				}
				else
				{
					if (!isInlineStorage())
					{
						// Use global storage.
						try {
							final String storageName = "GLOBAL_PERSISTENT_STORAGE_FILE_NAME__contactListXml.dat" + account.getAccountId();
							if (StringUtils.fileExists(storageName))
								GlobalPersistentStorage.getInstance().writeStorage(new GlobalPersistentStorage.StorageCallback() {
									@Override
									public void onRead(byte[] aReadData, int aOffset, int aLen)
									{
										if (aLen > 0)
										{
											try
											{
												account.sessionInfo.contactListXml = new String(aReadData, aOffset, aLen, "ISO-8859-1");
											}
											catch (Throwable ex)
											{ }
										}
									}
								
									@Override
									public void onWrite(ByteArrayBuffer aWriteContainer)
									{ }
								}, storageName);						
						}
						catch (Throwable ex)
						{ }
					}
				}
				
				// The checksum length is a small int, matching the char-cast write in
				// saveAccounts.
				accountXmlLen = StringUtils.readSmallInt(dataBufferPersistent, iRef);
				if (accountXmlLen > 0)
				{
					account.sessionInfo.contactListData = dataBufferPersistent.substring(iRef[0], iRef[0] + accountXmlLen);
					iRef[0] += accountXmlLen;
				}
				accountXmlLen = StringUtils.readInt(dataBufferPersistent, iRef);
				if (accountXmlLen > 0)
				{
					account.sessionInfo.connectionManagerXml = dataBufferPersistent.substring(iRef[0], iRef[0] + accountXmlLen);
					iRef[0] += accountXmlLen;
				}
				else
				{
					if (!isInlineStorage())
					{
						// Use global storage.
						try {
							final String storageName = "GLOBAL_PERSISTENT_STORAGE_FILE_NAME__connectionManagerXml.dat" + account.getAccountId();
							if (StringUtils.fileExists(storageName))
								GlobalPersistentStorage.getInstance().writeStorage(new GlobalPersistentStorage.StorageCallback() {
									@Override
									public void onRead(byte[] aReadData, int aOffset, int aLen)
									{
										if (aLen > 0)
										{
											try
											{
												account.sessionInfo.connectionManagerXml = new String(aReadData, aOffset, aLen, "ISO-8859-1");
											}
											catch (Throwable ex)
											{ }
										}
									}
								
									@Override
									public void onWrite(ByteArrayBuffer aWriteContainer)
									{ }
								}, storageName);						
						}
						catch (Throwable ex)
						{ }
					}
				}

				accountXmlLen = StringUtils.readSmallInt(dataBufferPersistent, iRef);
				if (accountXmlLen > 0)
				{
					account.sessionInfo.connectionManagerData = dataBufferPersistent.substring(iRef[0], iRef[0] + accountXmlLen);
					iRef[0] += accountXmlLen;
				}
				accountXmlLen = StringUtils.readInt(dataBufferPersistent, iRef);
				if (accountXmlLen > 0)
				{
					account.sessionInfo.messageWindowsXml = dataBufferPersistent.substring(iRef[0], iRef[0] + accountXmlLen);
					iRef[0] += accountXmlLen;
				}
				else
				{
					if (!isInlineStorage())
					{
						// Use global storage.
						try {
							final String storageName = "GLOBAL_PERSISTENT_STORAGE_FILE_NAME__messageWindowsXml.dat" + account.getAccountId();
							if (StringUtils.fileExists(storageName))
								GlobalPersistentStorage.getInstance().writeStorage(new GlobalPersistentStorage.StorageCallback() {
									@Override
									public void onRead(byte[] aReadData, int aOffset, int aLen)
									{
										if (aLen > 0)
										{
											try
											{
												account.sessionInfo.messageWindowsXml = new String(aReadData, aOffset, aLen, "ISO-8859-1");
											}
											catch (Throwable ex)
											{ }
										}
									}
								
									@Override
									public void onWrite(ByteArrayBuffer aWriteContainer)
									{ }
								}, storageName);
						}
						catch (Throwable ex)
						{ }
					}
				}

				accountXmlLen = StringUtils.readInt(dataBufferPersistent, iRef);
				if (accountXmlLen > 0)
				{
					account.sessionInfo.trillianApiXml = dataBufferPersistent.substring(iRef[0], iRef[0] + accountXmlLen);
					iRef[0] += accountXmlLen;
				}
				else
				{
					if (!isInlineStorage())
					{
						// Use global storage.
						try {
							final String storageName = "GLOBAL_PERSISTENT_STORAGE_FILE_NAME__trillianAPIXml.dat" + account.getAccountId();
							if (StringUtils.fileExists(storageName))
								GlobalPersistentStorage.getInstance().writeStorage(new GlobalPersistentStorage.StorageCallback() {
									@Override
									public void onRead(byte[] aReadData, int aOffset, int aLen)
									{
										if (aLen > 0)
										{
											try
											{
												account.sessionInfo.trillianApiXml = new String(aReadData, aOffset, aLen, "ISO-8859-1");
											}
											catch (Throwable ex)
											{ }
										}
									}
								
									@Override
									public void onWrite(ByteArrayBuffer aWriteContainer)
									{ }
								}, storageName);						
						}
						catch (Throwable ex)
						{ }
					}
				}
				
				// The team contact list part exists only from settings version 8; older data
				// leaves it null.
				if (version >= 8)
				{
					accountXmlLen = StringUtils.readInt(dataBufferPersistent, iRef);
					if (accountXmlLen > 0)
					{
						account.sessionInfo.contactListTeamApiXml = dataBufferPersistent.substring(iRef[0], iRef[0] + accountXmlLen);
						iRef[0] += accountXmlLen;
					}
					else
					{
						if (!isInlineStorage())
						{
							// Use global storage.
							try {
								final String storageName = "GLOBAL_PERSISTENT_STORAGE_FILE_NAME__contactListTeamAPIXml.dat" + account.getAccountId();
								if (StringUtils.fileExists(storageName))
									GlobalPersistentStorage.getInstance().writeStorage(new GlobalPersistentStorage.StorageCallback() {
										@Override
										public void onRead(byte[] aReadData, int aOffset, int aLen)
										{
											if (aLen > 0)
											{
												try
												{
													account.sessionInfo.contactListTeamApiXml = new String(aReadData, aOffset, aLen, "ISO-8859-1");
												}
												catch (Throwable ex)
												{ }
											}
										}
									
										@Override
										public void onWrite(ByteArrayBuffer aWriteContainer)
										{ }
									}, storageName);						
							}
							catch (Throwable ex)
							{ }
						}
					}
				}				
				// Restore these options
				int settingsCount = StringUtils.readSmallInt(dataBufferPersistent, iRef);
				// Options are restored through putSetting with their original keys. They come last
				// in each account, so the next account begins after them.
				for (int j = 0; j < settingsCount; ++j)
				{
					name = StringUtils.readString(dataBufferPersistent, iRef);
					String val = StringUtils.readString(dataBufferPersistent, iRef);
					account.putSetting(name, val);
				}
			}	
		} catch (Throwable ex) {
			// Accounts parsed before the failure stay in the list; the one being read when it
			// failed may be in the list partly filled.
			LogFile.GetInstance().Write("AstraAccountsStorage.LoadAstraAccounts Exception: Can't read from file. What(): " + ex.toString());
		}
	}

	/**
	 * Hands the saved session back to the live objects in a fixed order: stored options, contact
	 * lists, connection manager, a first TrillianAPI pass, message windows, then the final
	 * TrillianAPI pass. Any failed step demotes the session to partial, and a demoted session ends
	 * with reset(). anAccountId must name a loaded account.
	 */
	public final synchronized AccountSessionData loadLastSessionInfo(final String anAccountId)
	{
		Log.d("55555", "LoadLastSessionInfo Begin");
		AstraAccount account = findAccount(anAccountId);
		AccountSessionData sessionInfo = account.sessionInfo;
		// Any failure below sets it to 1, and a nonzero value makes the method finish with
		// sessionInfo.reset().
		int loadingState = 0; // Correct state by default.
		LogFile.GetInstance().Write("Start loading of account session data:");

		// Each stored option first gets the %time% message replacement, then is announced to
		// listeners with its possibly replaced value.
		Enumeration keys = account.storedSettings.keys();
		Object key;
		while (keys.hasMoreElements())
		{
			key = keys.nextElement();
			applyDefaultMessage(account, (String)key, (String)account.storedSettings.get((String)key));
			notifySessionOptionsLoading(account, (String)key, (String)account.storedSettings.get((String)key));
		}
		notifySessionOptionsFinished(account);

		{
			// If either contact list part fails to parse, both checksums are cleared and the full
			// session is dropped, because the network state no longer matches the contacts.
			boolean success0 = ContactList.getInstance().parseContactList(sessionInfo.contactListXml);
			boolean success1 = ContactList.getInstance().parseBinaryXml(sessionInfo.contactListTeamApiXml, true);
			LogFile.GetInstance().Write("Contact list data loaded.");
			if (!success0 || !success1)
			{
				loadingState = 1;
				sessionInfo.contactListData = null;
				sessionInfo.contactListTeamApiXml = null;
				// Clear the stored TrillianAPI session.
				sessionInfo.fullSave = false;
				sessionInfo.trillianApiXml = null;
			}
		}
		{
			ConnectionManager connManager = ConnectionManager.getInstance();
			// The last argument is true when there is no full TrillianAPI data to resume from.
			connManager.initializeWithXml(sessionInfo.connectionManagerXml, anAccountId, !sessionInfo.fullSave || sessionInfo.trillianApiXml==null || sessionInfo.trillianApiXml.length()<=0);
			LogFile.GetInstance().Write("Connection manager data loaded.");
		}
		Log.d("55555", "LoadLastSessionInfo.ConnectionManager Loaded");
		boolean ok = false;
		// The first pass passes true and runs before message windows load; its result is passed to
		// the message windows as ok.
		if (sessionInfo.fullSave)
		{
			// Initialize TrillianAPI if it was stored - before we load message windows
			ok = TrillianAPI.GetInstance().InitializeWithDataXML(sessionInfo.trillianApiXml, sessionInfo.connectionManagerData, sessionInfo.contactListData, null, true);
		}
		// Message windows
		ok = MessageWindows.getInstance().initializeWithData(sessionInfo.messageWindowsXml, ok);
		LogFile.GetInstance().Write("Message windows data loaded.");
		// ok now holds the message windows result. A failure drops the TrillianAPI data so the
		// final pass below does not run.
		if (!ok)
		{
			sessionInfo.fullSave = false; // Message windows failed - clear data stored by TrillianAPI
			sessionInfo.trillianApiXml = null;
			loadingState = 1;
		}
		Log.d("55555", "LoadLastSessionInfo.MessageWindows Loaded");

		// A partial save stores no TrillianAPI XML, so restoring one always reaches this branch
		// and ends with reset().
		if (sessionInfo.trillianApiXml==null || sessionInfo.trillianApiXml.length()<=0)
		{
			sessionInfo.fullSave = false;
			loadingState = 1;
		}
		
		// A recorded crash marker discards the full session; the marker is removed either way, so
		// only the next load after a crash is affected.
		boolean uncaughtExceptionDetected = false;
		try {
			SharedPreferences prefs = MediaFileCache.getInstance().getAccountPrefs();

			String uncaughtExceptionPref = prefs.getString("uncaughtException", null);
			if (uncaughtExceptionPref!=null)
			{
				uncaughtExceptionDetected = true;
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("uncaughtException");
			editor.commit();
		} catch (Throwable ex) {}
		if (uncaughtExceptionDetected)
		{
			// An uncaught exception was recorded - drop the full session
			sessionInfo.fullSave = false;
			loadingState = 1;
			sessionInfo.trillianApiXml = null;
		}

		// Now actually apply TrillianAPI updates:
		if (sessionInfo.fullSave)
		{
			// Second TrillianAPI pass with false. If it fails, the message windows, connection
			// manager, contact list and this account's contacts are cleared, so no half-restored
			// state remains.
			if (!TrillianAPI.GetInstance().InitializeWithDataXML(sessionInfo.trillianApiXml, sessionInfo.connectionManagerData, sessionInfo.contactListData, null, false))
			{
				// For some reason it failed - release the session to be safe
				sessionInfo.fullSave = false;
				
				// Clear message windows
				MessageWindows.getInstance().clearAllWindows(true);
				
				// Clear trillian contact list & connection manager as well.
				ConnectionManager.getInstance().clear();
				ContactList.getInstance().refreshAll();

				// Clear contact list in astra account
				account.clearContacts();
			}
			
			// Check time for doing potentially long and expensive background maintenence:
			// Start only if it has been at least two weeks
			try
			{
				// 14 days × 86,400,000 ms = 1,209,600,000 ms.
				final long kTwoWeeksMS = 1209600000L;
				String s = GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_LAST_MEDIA_CACHE_REMOVAL_OPTIMIZATION_TIMESTAMP");
				// If the timestamp key is absent or not a number, parseLong throws, the catch
				// swallows it, and the cleanup is skipped.
				long lastRemovalTimestamp = Long.parseLong(s);
				long timeNow = System.currentTimeMillis();
				if ((timeNow - lastRemovalTimestamp) >= kTwoWeeksMS)
				{
					MediaServerDownloader.RemoveSomeMediaObjectsOptimizationForOldestObjects();
					MediaFileCache.getInstance().pruneOldFiles();
					
					GlobalPersistentStorage.getInstance().setString("GLOBAL_OPTION_LAST_MEDIA_CACHE_REMOVAL_OPTIMIZATION_TIMESTAMP", String.valueOf(System.currentTimeMillis()), true);
				}
			}
			catch (Throwable ex)
			{
				
			}
			
			LogFile.GetInstance().Write("TrillianAPI network layer stack data loaded.");
		}
		else
		{
			try
			{
				// After a restore without a full session, the old media objects are removed only
				// when the clear-cache-on-sign-off option is "1".
				if (StringUtils.equalStrings(GlobalPersistentStorage.getInstance().getString3("GLOBAL_OPTION_CLEAR_IMAGE_CACHE_ON_SIGN_OFF"), "1"))
				{
					// Clear all files
					MediaServerDownloader.RemoveSomeMediaObjectsOptimizationForOldestObjects();
				}
			}
			catch (Throwable ex)
			{}
		}
		
		///
		setAccountDefaults(account);
		// Defaults are applied before the reset, so the partial session saved by reset includes
		// them.
		if (loadingState != 0)
			sessionInfo.reset(); // Full session reset - better to not have something saved than to save with errors

		LogFile.GetInstance().Write("End loading of account session data:");
		Log.d("55555", "LoadLastSessionInfo End");
		return sessionInfo;
	}
	

	// The account list by index, and removal by name (LoginScreen)
	public final int AstraAccountsCount()
	{
		// Counts every account in the list, active or not.
		return accounts.size();
	}

	public final AstraAccount GetAstraAccount(int anIndex)
	{
		// The index must be in 0..count-1; Vector.elementAt throws ArrayIndexOutOfBoundsException
		// otherwise.
		return (AstraAccount)accounts.elementAt(anIndex);
	}

	/**
	 * An unknown id does nothing. A removal schedules a save but raises no listener event.
	 */
	public final void RemoveAstraAccount(String anAccountId)
	{
		AstraAccount account = findAccount(anAccountId);
		if (account != null)
		{
			accounts.removeElement(account);
			scheduleSave();
		}
	}
}
