/*
 * Keeps the client's in-memory model of the user's identities, the accounts under each identity,
 * the live network connections and the session status, and tells registered listeners about every
 * change. A single instance is filled either by server events calling addIdentity,
 * addIdentityAccount, addConnection and setConnectionStatus, or by replaying saved XML through
 * initializeWithXml, whose handler rebuilds identities and falls back to the previous set for
 * missing avatar, password and enabled data. Connections are indexed twice, by numeric id and by
 * network then lower-cased display name, and each add, remap and remove updates both indexes.
 * buildXml writes the state back out with a checksum over its identity part.
 */
package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public final class ConnectionManager
{
	/**
	 * Callbacks fired by the notify methods; each call is wrapped in its own try, so a listener
	 * that throws is logged and the remaining listeners are still called.
	 */
	public interface ConnectionManagerListener
	{
		void onIdentityAdded(ConnectionManager.Identity identity);
		/**
		 * isPrimary is true when the identity is the manager's current identity at the moment of
		 * the call.
		 */
		void onIdentityUpdated(ConnectionManager.Identity identity, boolean isPrimary);
		void onIdentityAccountAdded(ConnectionManager.Identity id, ConnectionManager.IdentityAccount ia);
		void onIdentityAccountRemoved(ConnectionManager.Identity id, ConnectionManager.IdentityAccount ia);
		void onIdentityAccountUpdated(ConnectionManager.Identity id, ConnectionManager.IdentityAccount ia);
		void onIdentityRemoved(ConnectionManager.Identity id);
		void onIdentitiesCleared();
		/**
		 * Sent when addConnection finds an existing connection with the same network and display
		 * name and moves it to a new numeric id.
		 */
		void onConnectionMapped(int oldConId, int newConId);
		void onConnectionAdded(ConnectionManager.Connection2 con);
		/**
		 * From addConnection statusChangeOnly is always true; from setConnectionStatus it is true
		 * when the previous status was not online.
		 */
		void onConnectionUpdated(ConnectionManager.Connection2 deviceStore, boolean statusChangeOnly);
		void onConnectionRemoved(ConnectionManager.Connection2 deviceStore);
		void onSessionStatusUpdated();
	}

	/**
	 * Session-wide presence: a state string, an optional message and a timestamp; a new instance
	 * starts as "offline" with no message and timestamp 0.
	 */
	public static class ConnectionStatus
	{
		private String state;
		private String statusMessage;
		private long timestamp = 0;

		ConnectionStatus()
		{
			update("offline", null, 0);
		}

		/**
		 * A null message keeps the previous text, while state and timestamp are always
		 * overwritten. Example: update("away", "lunch", 5) followed by update("online", null, 6)
		 * leaves state "online", message "lunch", timestamp 6.
		 */
		void update(String status, String message, long date)
		{
			if (message != null)
				this.statusMessage = message;
			this.state = status;
			this.timestamp = date;
		}
		
		public long getTimestamp()
		{
			return this.timestamp;
		}
		
		public String getState()
		{
			return this.state;
		}
		
		public String getStatusMessage()
		{
			return this.statusMessage;
		}
	}

	/**
	 * One network account under an identity. Two accounts are equal when network and userId match
	 * ignoring case, which is what Identity.putAccount's indexOf and the Vector removals rely on.
	 */
	public static class IdentityAccount
	{		
		String network;
		String userId;
		String resource;
		String identityName;
		boolean enabled;
		boolean rememberPassword;
		boolean hidden;
		boolean passwordSaved;
		String storedPassword;
		boolean connectedByUser;
		/**
		 * Set by setAccountPassword and requestPasswords, read by connectEligibleAccounts, and
		 * saved to XML as p8_password_requested.
		 */
		boolean passwordRequested = false;
		/**
		 * Marks a password request already sent to the server, so a later requestPasswords call
		 * does not send it again.
		 */
		boolean passwordRequestPending = false;
		
		IdentityAccount(String network, String userId, String resource, String identityName, boolean enabled, boolean rememberPassword, boolean hidden)
		{
			this.network = network;
			this.userId = userId;
			this.resource = resource;
			this.identityName = identityName;
			this.enabled = enabled;
			this.rememberPassword = rememberPassword;
			this.hidden = hidden;
		}
		
		public final String getNetwork()
		{
			return this.network;
		}
		
		public final String getUserId()
		{
			return this.userId;
		}
		
		public final String getResource()
		{
			return this.resource;
		}
		
		/**
		 * Reads the live connection found by network and userId; with no such connection the
		 * account reports "offline".
		 */
		public final String getStatus()
		{
			Connection2 con = getConnection();
			if (con != null)
				return con.getStatus();
			else 
				return "offline";
		}
		
		/**
		 * Any status other than "offline" counts as connected here, "connecting" included, whereas
		 * Connection2.isOnline also excludes "connecting".
		 */
		public final boolean isConnected()
		{
			Connection2 con = getConnection();
			if (con != null)
				return !StringUtils.safeEquals("offline", con.getStatus());
			return false;		
		}
		
		public final boolean isEnabled()
		{
			return this.enabled;
		}
		
		public final boolean isRememberPassword()
		{
			return this.rememberPassword;
		}
		
		public final boolean isHidden()
		{
			return this.hidden;
		}
		
		/**
		 * Goes through the singleton's network-then-name index, so the lookup succeeds only when
		 * userId equals a connection's display name ignoring case.
		 */
		public final Connection2 getConnection()
		{
			return instance.findConnection(this.network, this.userId);
		}

		public final void setEnabled(boolean enabled)
		{
			this.enabled = enabled;
		}
		
		public void setConnectedByUser(boolean isConnectedByUser) {
			this.connectedByUser = isConnectedByUser;
		}
		
		/**
		 * Re-runs setStoredPassword with the current value so the stored password is kept or
		 * dropped according to the new flag.
		 */
		public final void setRememberPassword(boolean rememberPassword)
		{
			this.rememberPassword = rememberPassword;
			setStoredPassword(this.storedPassword);
		}
		
		public final void setStoredPassword(String password)
		{
			if (!rememberPassword) {
				this.storedPassword = password;
			} else {
				this.storedPassword = null;
			}
		}
		
		public final void setResource(String resource)
		{
			this.resource = resource;
		}
		
		@Override public boolean equals(Object o)
		{
			if (o instanceof IdentityAccount)
			{
				IdentityAccount otherIa = (IdentityAccount) o;
				return otherIa.network.compareToIgnoreCase(this.network) == 0
					&& otherIa.userId.compareToIgnoreCase(this.userId) == 0;
			}
			return false;
		}

		public final String getStoredPassword()
		{
			return storedPassword;
		}

		public String getIdentityName()
		{
			return identityName;
		}

		/** The server asked for this account's password again (its login has to be renewed). */
		public final boolean needsReauthentication()
		{
			return passwordRequested;
		}
	}
	
	/**
	 * A named identity with display name, avatar hash and accounts. Both image holders receive the
	 * same bytes; one serves square avatars and the other round thumbnails, because this object is
	 * passed as the ImageProcessor that crops thumbnails to a circle.
	 */
	public static class Identity implements AvatarImageHolder.ImageProcessor
	{
		Identity(String name, String displayName, byte[] avatar, String avatar_hash)
		{
			this.update(name, displayName, avatar, avatar_hash);
		}

		/**
		 * Unlike update, a null avatar is passed on to both holders rather than ignored.
		 */
		void setAvatar(String avatar_hash, byte[] avatar)
		{
			this.avatarHash = avatar_hash;
			this.avatarHolder.setImageData(avatar);
			this.thumbnailHolder.setImageData(avatar);
		}

		/**
		 * A null display name falls back to the identity's name.
		 */
		void setDisplayName(String displayName) {
			this.displayName = displayName;
			if (displayName == null)
				this.displayName = name;
			else
				this.displayName = displayName;
		}

		/**
		 * A null display name or null avatar leaves the current value, but the hash is always
		 * replaced, even by null, as updateIdentity does.
		 */
		void update(String name, String displayName, byte[] avatar, String avatar_hash)
		{
			this.name = name;
			if (displayName != null)
				this.displayName = displayName;
			if (avatar != null)
			{
				this.avatarHolder.setImageData(avatar);
				this.thumbnailHolder.setImageData(avatar);
			}			
			this.avatarHash = avatar_hash;
		}
		public final String getName()
		{
			return this.name;
		}
		public final String getDisplayName()
		{
			return this.displayName;
		}
		public final Bitmap getAvatarBitmap(int size)
		{
			return this.avatarHolder.getImage(size, size, Color.TRANSPARENT, true);
		}
		public final Bitmap getThumbnail(int size)
		{
			// Passing this as the processor makes the holder call process(), which crops to a
			// circle bordered in the theme's accent color.
			return this.thumbnailHolder.getImage(size, size, -1, true, true, null, this);
		}
		/**
		 * An account equal by network and userId, ignoring case, is replaced at its existing
		 * position; otherwise the account is appended.
		 */
		void putAccount(IdentityAccount identityAccount)
		{
			int index = this.accounts.indexOf(identityAccount);
			if (index >= 0)
				this.accounts.setElementAt(identityAccount, index);
			else
				this.accounts.addElement(identityAccount);
		}
		/**
		 * findAccount matches the user id case-sensitively; removeElement then drops the first
		 * element equal to the found account.
		 */
		void removeAccount(String network, String userid)
		{
			IdentityAccount ia = this.findAccount(network, userid);
			if (ia != null)
				this.accounts.removeElement(ia);
		}
		public final IdentityAccount getAccount(int index)
		{
			return (IdentityAccount)this.accounts.elementAt(index);
		}
		public final int getAccountCount()
		{
			return this.accounts.size();
		}
		
		/**
		 * Counts accounts whose connection status is anything other than "offline".
		 */
		public final int getConnectedAccountCount()
		{
			int result = 0;
			int count = this.accounts.size();
			for(int index = 0; index < count; ++index)
			{
				if(this.getAccount(index).isConnected())
					result++;
			}
			
			return result;
		}
		
		/**
		 * Network is matched ignoring case and user id exactly; the first match in account order
		 * wins, and null means none.
		 */
		public final IdentityAccount findAccount(String network, String userid)
		{
			int count = accounts.size();
			for (int i = 0; i < count; ++i)
			{
				IdentityAccount ia = (IdentityAccount)this.accounts.elementAt(i);
				if (ia.network.compareToIgnoreCase(network) == 0 && StringUtils.safeEquals(ia.userId, userid))
					return ia;
			}
			return null;
		}
		String name;
		String displayName;
		String avatarHash;
		AvatarImageHolder avatarHolder = new AvatarImageHolder();
		AvatarImageHolder thumbnailHolder = new AvatarImageHolder();
		/**
		 * Raw Vector of IdentityAccount; each entry is also listed in the manager's flat
		 * identityAccounts list.
		 */
		Vector accounts = new Vector();
		
		/**
		 * Fixed key naming the round-avatar processing that process() performs.
		 */
		@Override
		public String getKey() {
			return "ContactListTreeHelper.GetRoundAvatar";
		}

		@Override
		public Bitmap process(Bitmap image, Bitmap icon, boolean scaling) {
			return ContactListTreeHelper.cropToCircle(image, ThemeResources2.getInstance().getAccentColor(), true);
		}

		@Override
		public void release() {
		}

		@Override
		public void flush() {
		}

		byte[] getAvatarBytes() {
			return this.avatarHolder.getImageBytes();
		}

		AvatarImageHolder getAvatarHolder() {
			return this.avatarHolder;
		}

	}
	
	/**
	 * A live connection to one network, identified by a numeric id that addConnection can change.
	 * The identity field holds the deviceId constructor argument.
	 */
	public static class Connection2
	{
		Connection2(String network, String displayName, String deviceId, int id, String status)
		{
			this.network = network;
			this.displayName = displayName;
			this.id = id;
			this.status = status;
			this.identity = deviceId;
		}

		public int getId()
		{
			return id;
		}
		/**
		 * Online means any non-null status other than "offline" or "connecting", ignoring case.
		 * Example: "Connecting" gives false, "away" gives true; isOnline applies the same rule to
		 * this connection's status.
		 */
		public static boolean isOnlineStatus(String status)
		{
			return status != null 
				&& !status.equalsIgnoreCase("offline") 
				&& !status.equalsIgnoreCase("connecting");
		}
		public String getIdentity()
		{
			return this.identity;
		}
		public String getNetwork()
		{
			return network;
		}
		public String getDisplayName()
		{
			return displayName;
		}
		public String getStatus()
		{
			return status;
		}
		public boolean isOnline()
		{
			return status != null 
				&& !status.equalsIgnoreCase("offline") 
				&& !status.equalsIgnoreCase("connecting");
		}
		String network;
		String displayName;
		int id;
		String status;
		String identity;
	}
	
	/**
	 * Created eagerly; IdentityAccount.getConnection reaches the connection index through this
	 * field.
	 */
	private static ConnectionManager instance = new ConnectionManager();
	
	/**
	 * identitiesByName and identityList hold the same Identity objects: the map serves lookup by
	 * name, the vector keeps insertion order for index access, the active-identity fallback and
	 * XML output.
	 */
	private Hashtable identitiesByName = new Hashtable(7);
	private Vector identityList = new Vector(7);
	/**
	 * Flat list of accounts across all identities, walked by the bulk connect, disconnect and
	 * password methods.
	 */
	private Vector identityAccounts = new Vector(7);
	/**
	 * Numeric connection id to Connection2; index-based access iterates in ascending id order.
	 */
	private SparseArray connectionsById = new SparseArray();
	/**
	 * Network to a Hashtable of lower-cased display name to Connection2.
	 */
	private Hashtable connectionsByIdentity = new Hashtable(12);
	private ConnectionStatus status = new ConnectionStatus();
	private Vector listeners = new Vector(3);
	/**
	 * Becomes set when an "ASTRA" account matching the current account name is added, or when an
	 * identity named primaryName is added.
	 */
	private Identity currentIdentity;
	/**
	 * Name of the primary identity, read from the conm tag's pi attribute or set by
	 * addIdentityAccount, and written back by buildXml.
	 */
	private String primaryName;
	private XmlHandler xmlHandler = new XmlHandler();
	private XmlParser xmlParser = new XmlParser();
	/**
	 * Non-null only during initializeWithXml; it overrides the account name in addIdentityAccount
	 * and picks the avatar directory the XML handler reads from.
	 */
	private String localAstraName;
	
	private ConnectionManager()
	{
	}
	public static final ConnectionManager getInstance()
	{
		return instance;
	}
	
	/**
	 * ContactList refreshes the self status first, with any failure ignored, then every listener
	 * is called in order.
	 */
	void notifyConnectionRemoved(Connection2 con)
	{
		try
		{
			ContactList.getInstance().updateSelfStatus(con);
		} catch (Throwable thr)
		{
			
		}
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onConnectionRemoved(con);
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnConnectionRemove Exception: " + thr.toString());
			}
		}
	}
	
	void notifySessionStatusUpdated()
	{
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onSessionStatusUpdated();
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnSessionStatusUpdate Exception: " + thr.toString());
			}
		}
	}
	
	void notifyConnectionMapped(int oldConId, int newConId)
	{
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onConnectionMapped(oldConId, newConId);
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnConnectionMap Exception: " + thr.toString());
			}
		}
	}
	
	void notifyConnectionAdded(Connection2 con)
	{
		try
		{
			ContactList.getInstance().updateSelfStatus(con);
		} catch (Throwable thr)
		{
			
		}
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onConnectionAdded(con);
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnConnectionAdd Exception: " + thr.toString());
			}
		}
	}
	
	void notifyConnectionUpdated(Connection2 store, boolean statusChangeOnly)
	{
		try
		{
			ContactList.getInstance().updateSelfStatus(store);
		} catch (Throwable thr)
		{
			
		}
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onConnectionUpdated(store, statusChangeOnly);
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnConnectionUpdate Exception: " + thr.toString());
			}
		}
	}
	
	void notifyIdentitiesCleared()
	{
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onIdentitiesCleared();
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnIdentitiesClear Exception: " + thr.toString());
			}
		}
	}
	
	void notifyIdentityAdded(Identity id)
	{
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onIdentityAdded(id);
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnIdentityAdd Exception: " + thr.toString());
			}
		}
	}
	
	/**
	 * The isPrimary flag is an identity comparison against currentIdentity, evaluated per listener
	 * call.
	 */
	void notifyIdentityUpdated(Identity id)
	{
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onIdentityUpdated(id, this.currentIdentity == id);
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnIdentityUpdate Exception: " + thr.toString());
			}
		}
	}
	
	void notifyIdentityAccountAdded(Identity id, IdentityAccount ia)
	{
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onIdentityAccountAdded(id, ia);
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnIdentityAccountAdd Exception: " + thr.toString());
			}
		}
	}
	
	void notifyIdentityAccountRemoved(Identity id, IdentityAccount ia)
	{
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onIdentityAccountRemoved(id, ia);
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnIdentityAccountRemove Exception: " + thr.toString());
			}
		}
	}
	
	void notifyIdentityAccountUpdated(Identity id, IdentityAccount ia)
	{
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onIdentityAccountUpdated(id, ia);
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnIdentityAccountUpdate Exception: " + thr.toString());
			}
		}
	}
	
	void notifyIdentityRemoved(Identity id)
	{
		for (int i = 0, count = this.listeners.size(); i < count; ++i)
		{
			try
			{
				((ConnectionManagerListener)this.listeners.elementAt(i)).onIdentityRemoved(id);
			} catch (Throwable thr)
			{
				LogFile.GetInstance().Write("ConnectionManager.OnIdentityRemove Exception: " + thr.toString());
			}
		}
	}
	
	/**
	 * Keyed by network and display name. An unknown pair creates a connection in both indexes and
	 * fires onConnectionAdded; a known pair keeps the same object, moves it to the new id, updates
	 * status and identity, and fires onConnectionMapped then onConnectionUpdated. Example: ("ICQ",
	 * "Bob") stored under id 3 and re-added with id 7 removes entry 3, adds 7, and listeners
	 * receive (3, 7).
	 */
	public void addConnection(String net, String displayName, String identity, int id, String status)
	{
		Connection2 store = this.findConnection(net, displayName);
		if (store == null)
		{
			store = new Connection2(net, displayName, identity, id, status);
			Hashtable key2con = (Hashtable)this.connectionsByIdentity.get(net);
			if (key2con == null)
			{
				key2con = new Hashtable(2);
				this.connectionsByIdentity.put(net, key2con);
			}
			// Lower-cased with Locale.US so lookups ignore case independently of the device
			// locale; findConnection and removeConnection apply the same rule.
			key2con.put(displayName.toLowerCase(Locale.US), store);
			this.connectionsById.put(id, store);
			this.notifyConnectionAdded(store);
		} else
		{
			// The old id is removed before store.id is overwritten, otherwise the SparseArray
			// would keep a stale entry under the old id.
			this.connectionsById.remove(store.id);
			this.connectionsById.put(id, store);
			int oldId = store.id;
			store.id = id;
			store.status = status;
			store.identity = identity;
			this.notifyConnectionMapped(oldId, id);
			this.notifyConnectionUpdated(store, true);
		}
	}
	
	/**
	 * Null for a null name or an unknown network; the name match ignores case.
	 */
	public Connection2 findConnection(String net, String displayName)
	{
		if (displayName == null)
			return null;
		Hashtable key2con = (Hashtable)this.connectionsByIdentity.get(net);
		if (key2con != null)
		{
			return (Connection2)key2con.get(displayName.toLowerCase(Locale.US));
		} else
		{
			return null;
		}
	}
	
	/**
	 * Returns an online connection registered under the given network key, or null if there is none.
	 */
	public Connection2 getOnlineConnectionFor(String userDisplayName)
	{
		Hashtable key2con = (Hashtable)this.connectionsByIdentity.get(userDisplayName);
		if (key2con == null || key2con.isEmpty())
		{
			return null;
		}
		// Hashtable enumeration order is unspecified, so with several online connections any one
		// of them may come back.
		Enumeration foundOnlineStores = key2con.elements();
		while (foundOnlineStores.hasMoreElements())
		{
			Connection2 onlineConnection = (Connection2)foundOnlineStores.nextElement();
			if (onlineConnection.isOnline())
			{
				return onlineConnection;
			}
		}
		return null;
	}
	
	/**
	 * "First" is whatever the Hashtable enumerates first, not the earliest connection added.
	 */
	public Connection2 getFirstConnection(String net)
	{
		Hashtable key2store = (Hashtable)this.connectionsByIdentity.get(net);
		if (key2store == null || key2store.isEmpty())
		{
			return null;
		}
		Enumeration elements = key2store.elements();
		return (Connection2)elements.nextElement();
	}
	/**
	 * SparseArray positions run in ascending key order, so the online connection with the lowest
	 * id is returned.
	 */
	public Connection2 getOnlineConnection()
	{
		for (int index = 0, count = this.connectionsById.size(); index < count; ++index)
		{
			Connection2 con = (Connection2)this.connectionsById.valueAt(index);
			if (con.isOnline())
				return con;
		}
		return null;
	}
	public Connection2 getConnection(int id)
	{
		return (Connection2)this.connectionsById.get(id);
	}
	/**
	 * index is a position from 0 to getConnectionCount() - 1 in ascending id order, not a
	 * connection id.
	 */
	public Connection2 getConnectionAt(int index)
	{
		return (Connection2)this.connectionsById.valueAt(index);
	}
	public int countConnections(String network)
	{
		Hashtable key2con = (Hashtable)this.connectionsByIdentity.get(network);
		if (key2con != null)
			return key2con.size();
		else
			return 0;
	}
	
	public int getConnectionCount()
	{
		return this.connectionsById.size();
	}
	/**
	 * The message is normalized, then encoded, before being stored; listeners are told after the
	 * change.
	 */
	public void updateStatus(String status, String statusMessage, long timestamp)
	{
		statusMessage = StringUtils.encodeStatus(StringUtils.normalizeStatus(statusMessage));
		this.status.update(status, statusMessage, timestamp);
		this.notifySessionStatusUpdated();
	}
	
	/**
	 * Registers and announces the identity; when its name equals primaryName it also becomes
	 * current and a second event reports it as primary. This is how identities parsed after the
	 * conm tag pick up the primary name from pi.
	 */
	public void addIdentity(String name, String displayName, byte[] avatar, String avatar_hash)
	{
		Identity id = new Identity(name, displayName, avatar, avatar_hash);
		this.identitiesByName.put(name, id);
		this.identityList.addElement(id);
		this.notifyIdentityAdded(id);
		if (this.primaryName != null && StringUtils.safeEquals(id.name, this.primaryName))
		{
			this.currentIdentity = id;
			this.notifyIdentityUpdated(id);
		}
	}
	
	/**
	 * Expects the identity to exist; a null new name falls back to the identity's own name.
	 */
	public void renameIdentity(String identityName, String newDisplayName)
	{
		Identity id = (Identity)this.identitiesByName.get(identityName);
		id.setDisplayName(newDisplayName);
		this.notifyIdentityUpdated(id);
	}
	
	/**
	 * Nothing happens when the hash already matches. If getAvatarFile yields null for the hash,
	 * the avatar is cleared locally without a listener event; otherwise the bytes are requested
	 * from the server.
	 */
	public void requestAvatar(String identityName, String avatarHash)
	{
		Identity id = (Identity)this.identitiesByName.get(identityName);
		if(!StringUtils.safeEquals(id.avatarHash, avatarHash)) {
			if(StringUtils.getAvatarFile(avatarHash) == null) {
				id.setAvatar(avatarHash, null);
			} else
				TrillianAPI.GetInstance().IdentityAvatarGet(identityName, avatarHash);
		}
	}
	
	public void updateAvatar(String identityName, String avatarHash, byte[] avatar)
	{
		Identity id = (Identity)this.identitiesByName.get(identityName);
		id.setAvatar(avatarHash, avatar);
		this.notifyIdentityUpdated(id);
	}
	
	/**
	 * The hash argument is null, so this clears the identity's avatarHash.
	 */
	public void updateIdentity(String name, String displayName, byte[] avatar)
	{
		Identity id = (Identity)this.identitiesByName.get(name);
		id.update(name, displayName, avatar, null);
		this.notifyIdentityUpdated(id);
	}
	
	public void removeIdentity(String name)
	{
		Identity id = (Identity)this.identitiesByName.get(name);
		this.identitiesByName.remove(name);
		this.identityList.removeElement(id);
		this.notifyIdentityRemoved(id);
	}
	
	public final IdentityAccount findIdentityAccount(String network, String userDisplayName, String identityName)
	{
		Identity id = (Identity)this.identitiesByName.get(identityName);
		if (id != null)
		{
			return id.findAccount(network, userDisplayName);
		} else
		{
			return null;
		}
	}
	
	/**
	 * Does nothing when the identity or account is unknown. rememberPassword is assigned directly,
	 * so unlike setRememberPassword the stored password is not re-evaluated.
	 */
	public void updateIdentityAccount(String net, String myDisplayName, String resource, boolean enabled, String identityName, boolean rememberPassword)
	{
		Identity id = (Identity)this.identitiesByName.get(identityName);
		if (id != null)
		{
			IdentityAccount ia = id.findAccount(net, myDisplayName);
			if (ia != null)
			{
				ia.setEnabled(enabled);
				ia.rememberPassword = rememberPassword;
				ia.setResource(resource);
				this.notifyIdentityAccountUpdated(id, ia);
			}
		}
	}
	
	/**
	 * Order of steps: the account leaves its identity and the flat list, its connection is dropped
	 * with onConnectionRemoved, and finally onIdentityAccountRemoved fires.
	 */
	public void removeIdentityAccount(String net, String myDisplayName, String identityName)
	{
		Identity id = (Identity)this.identitiesByName.get(identityName);
		if (id != null)
		{
			IdentityAccount ia = id.findAccount(net, myDisplayName);
			id.removeAccount(net, myDisplayName);
			this.identityAccounts.removeElement(ia);
			this.removeConnection(net, myDisplayName);
			this.notifyIdentityAccountRemoved(id, ia);
		}
	}
	
	/**
	 * Removes the entry from both indexes; the per-network table stays in place even when emptied,
	 * so countConnections then reports 0 and getFirstConnection null.
	 */
	private void removeConnection(String net, String myDisplayName)
	{
		Connection2 con = this.findConnection(net, myDisplayName);
		if(con != null) {
			Hashtable key2con = (Hashtable)this.connectionsByIdentity.get(net);
			key2con.remove(myDisplayName.toLowerCase(Locale.US));
			this.connectionsById.remove(con.id);
			notifyConnectionRemoved(con);
		}
	}
	
	/**
	 * statusChangeOnly is computed from the old status before it is overwritten. Example:
	 * "connecting" to "online" gives true, "online" to "away" gives false. Unknown ids are
	 * ignored.
	 */
	public void setConnectionStatus(int id, String status)
	{
		Connection2 con = (Connection2)this.connectionsById.get(id);		
		if (con != null)
		{
			boolean statusChangeOnly = !Connection2.isOnlineStatus(con.status);
			con.status = status;
			this.notifyConnectionUpdated(con, statusChangeOnly);
		}
	}
	
	/**
	 * Listeners are notified before anything is dropped, so they can still read the old state
	 * during the callback; the listener list itself is kept.
	 */
	public void clear()
	{
		this.notifyIdentitiesCleared();
		this.identitiesByName.clear();
		this.identityList.removeAllElements();
		this.currentIdentity = null;
		this.connectionsById.clear();
		this.identityAccounts.removeAllElements();
		this.primaryName = null;
		this.connectionsByIdentity.clear();
		this.status = new ConnectionStatus();
	}
	
	/**
	 * Only enabled, disconnected accounts on supported networks are considered. Below server
	 * protocol 8 every such account connects; from 8 on only those with passwordRequested set or a
	 * stored password, so accounts still lacking a password are skipped.
	 */
	public final void connectEligibleAccounts()
	{
		for (int index = 0, count = this.identityAccounts.size(); index < count; ++index)
		{
			IdentityAccount ia = (IdentityAccount)this.identityAccounts.elementAt(index);
			if (!ia.isConnected() && ia.isEnabled())
			{
				if(!TrillianAPI.GetInstance().IsSupportedMedium(ia.getNetwork()))
					continue;
				if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 8
					|| ia.passwordRequested || ia.getStoredPassword() != null)
				{
					ia.connectedByUser = true;
					TrillianAPI.GetInstance().IdentityAccountConnect(ia.getIdentityName(), ia.getNetwork(), ia.getUserId(), ia.getStoredPassword());
				}
			}
		}
	}
	
	/**
	 * Connects every disconnected account on a supported network, enabled or not, then records it
	 * as enabled: locally through updateIdentityAccount when the current account does not
	 * auto-connect, otherwise through a server update with enabled true.
	 */
	public final void connectAccounts()
	{
		for (int index = 0, count = this.identityAccounts.size(); index < count; ++index)
		{
			IdentityAccount ia = (IdentityAccount)this.identityAccounts.elementAt(index);
			if (!ia.isConnected())
			{
				if(!TrillianAPI.GetInstance().IsSupportedMedium(ia.getNetwork()))
					continue;
				ia.connectedByUser = true;
				TrillianAPI.GetInstance().IdentityAccountConnect(ia.getIdentityName(), ia.getNetwork(), ia.getUserId(), ia.getStoredPassword());
				if(!AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).isAutoConnect())
					getInstance().updateIdentityAccount(ia.getNetwork(), ia.getUserId(), ia.getResource(), true, ia.getIdentityName(), ia.isRememberPassword());
				else
					TrillianAPI.GetInstance().IdentityAccountUpdate(ia.getIdentityName(), ia.getNetwork(), ia.getUserId(), null, null, true);
			}
		}
	}
	
	/**
	 * Mirror of connectAccounts: disconnects each connected account, clears connectedByUser and
	 * records it as disabled in the same two ways.
	 */
	public final void disconnectAccounts()
	{
		for (int index = 0, count = this.identityAccounts.size(); index < count; ++index)
		{
			IdentityAccount ia = (IdentityAccount)this.identityAccounts.elementAt(index);
			if (ia.isConnected())
			{
				ia.connectedByUser = false;
				TrillianAPI.GetInstance().IdentityAccountDisconnect(ia.getNetwork(), ia.getUserId());
				if(!AstraAccountsStorage.getInstance().findAccount(TrillianAPI.GetInstance().GetAstraAccountName()).isAutoConnect())
					getInstance().updateIdentityAccount(ia.getNetwork(), ia.getUserId(), ia.getResource(), false, ia.getIdentityName(), ia.isRememberPassword());
				else
					TrillianAPI.GetInstance().IdentityAccountUpdate(ia.getIdentityName(), ia.getNetwork(), ia.getUserId(), null, null, false);
			}
		}
	}
	
	public void setAllRememberPassword(boolean rememberPassword)
	{
		for (int index = 0, count = this.identityAccounts.size(); index < count; ++index)
		{
			IdentityAccount ia = (IdentityAccount)this.identityAccounts.elementAt(index);
			ia.setRememberPassword(rememberPassword);
		}
	}
	
	/**
	 * The session goes offline first, then each connection; setConnectionStatus never removes
	 * entries, so the positions stay valid while the loop runs.
	 */
	public void setOffline()
	{
		updateStatus("offline", null, 0);
		for(int i=0; i < this.getConnectionCount(); i++)
			setConnectionStatus(this.getConnectionAt(i).getId(), "offline");
	}
	
	/**
	 * Only for protocol 8 and above. Auto-connect and remember-password are turned off first.
	 * Non-"ASTRA" accounts without a stored password get one server request each, guarded by the
	 * pending flag; all others are just flagged passwordRequested. The session is saved only when
	 * some account changed.
	 */
	public void requestPasswords()
	{
		if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 8)
		{
			AstraAccountsStorage.AstraAccount account = TrillianAPI.GetInstance().GetCurrentAstraAccount();
			account.setAutoConnect(false);
			setAllRememberPassword(false);
			boolean needsSave = false;
			for (int index = 0, count = this.identityAccounts.size(); index < count; ++index)
			{
				IdentityAccount ia = (IdentityAccount)this.identityAccounts.elementAt(index);
				// The network is compared to "ASTRA" case-sensitively here, unlike
				// addIdentityAccount, which ignores case.
				if (ia.getStoredPassword() == null && !StringUtils.safeEquals(ia.getNetwork(), "ASTRA"))
				{
					if (ia.passwordRequested || ia.passwordRequestPending)
						continue;
					ia.passwordRequestPending = true;
					TrillianAPI.GetInstance().IdentityAccountPasswordRequest(ia.getNetwork(), ia.getUserId());
				} else
				{
					if (ia.passwordRequested)
						continue;
					ia.passwordRequested = true;
				}
				needsSave = true;
			}
			if (needsSave)
				AstraAccountsStorage.getInstance().saveSession();
		}
	}
	
	/**
	 * An empty password is treated as null, and a null medium or screen name ends the call. Every
	 * account whose user id and network match exactly is flagged passwordRequested and handed the
	 * password through setStoredPassword.
	 */
	public void setAccountPassword(String mediumId, String screenName, String password)
	{
		if (password != null && password.length() <= 0)
		{
			password = null;
		}
		if (mediumId == null || screenName == null)
		{
			return;
		}
		for (int index = 0, count = this.identityAccounts.size(); index < count; ++index)
		{
			if (
				StringUtils.safeEquals(
					((IdentityAccount)this.identityAccounts.elementAt(index)).getUserId(),
					screenName)) {
				if(StringUtils.safeEquals(
					((IdentityAccount)this.identityAccounts.elementAt(index)).getNetwork(),
					mediumId)) {
						((IdentityAccount)this.identityAccounts.elementAt(index)).passwordRequested = true;
						((IdentityAccount)this.identityAccounts.elementAt(index)).setStoredPassword(password);
				}
			}
		}
	}
	
	/**
	 * Counts connections of the network that are online, meaning neither "offline" nor
	 * "connecting".
	 */
	public int countOnlineConnections(String net)
	{
		int result = 0;
		Hashtable key2con = (Hashtable)this.connectionsByIdentity.get(net);
		if (key2con == null || key2con.isEmpty())
		{
			return 0;
		}
		Enumeration foundOnlineStores = key2con.elements();
		while (foundOnlineStores.hasMoreElements())
		{
			Connection2 onlineConnection = (Connection2)foundOnlineStores.nextElement();
			if (onlineConnection.isOnline())
			{
				result++;
			}
		}
		return result;
	}
	
	/**
	 * The account name comes from localAstraName during an XML load, else from the API, with ""
	 * standing in for null. An unknown identity returns null and changes nothing. An existing
	 * account is updated in place, a new one is added to the identity and the flat list, and
	 * onIdentityAccountAdded fires in both cases.
	 */
	public IdentityAccount addIdentityAccount(String network, String userId, String resource, boolean enabled, String identityName, boolean rememberPassword, boolean hidden)
	{
		String currentAccountName = TrillianAPI.GetInstance().GetAstraAccountName();
		if(currentAccountName == null)
			currentAccountName = "";
		if(localAstraName != null)
			currentAccountName = localAstraName;
		Identity id = (Identity)this.identitiesByName.get(identityName);
		if (id != null)
		{
			IdentityAccount ia = id.findAccount(network, userId);
			if (ia == null)
			{
				ia = new IdentityAccount(network, userId, resource, identityName, enabled, rememberPassword, hidden);
				id.putAccount(ia);
				this.identityAccounts.addElement(ia);
			} else
			{
				ia.hidden = hidden;
				ia.setRememberPassword(rememberPassword);
				ia.setEnabled(enabled);
			}
			// An "ASTRA" account, ignoring case, whose user id equals the account name makes its
			// identity current and primary.
			if(network.compareToIgnoreCase("ASTRA") == 0 && StringUtils.safeEquals(userId, currentAccountName))
			{
				this.currentIdentity = id;
				this.primaryName = id.name;
				this.notifyIdentityUpdated(id);
			}
			this.notifyIdentityAccountAdded(id, ia);
			return ia;
		}
		return null;
	}
	
	/**
	 * Reads the current identity; any exception is swallowed and yields null, as in the other
	 * current-identity getters below.
	 */
	public String getCurrentIdentityDisplayName()
	{
		try
		{
			Identity id = this.currentIdentity;
			if (id != null)
				return id.displayName;
		} catch (Throwable thr)
		{
		}
		return null;
	}
	
	public Bitmap getCurrentIdentityAvatar(int size)
	{
		try
		{
			Identity id = this.currentIdentity;
			if (id != null)
				return id.getAvatarBitmap(size);
		} catch (Throwable thr)
		{
		}
		return null;
	}
	
	public byte[] getCurrentIdentityAvatarBytes()
	{
		try
		{
			Identity id = this.currentIdentity;
			if (id != null)
				return id.getAvatarBytes();
		} catch (Throwable thr)
		{
		}
		return null;
	}
	
	public Bitmap getCurrentIdentityThumbnail(int size)
	{
		try
		{
			Identity id = this.currentIdentity;
			if (id != null)
				return id.getThumbnail(size);
		} catch (Throwable thr)
		{
		}
		return null;
	}
	
	public ConnectionStatus getStatus()
	{
		return this.status;
	}
	
	/**
	 * Falls back to the first identity added when none is current, and to null when there are
	 * none.
	 */
	public Identity getActiveIdentity()
	{
		try
		{
			if (this.currentIdentity != null)
				return this.currentIdentity;
			if (this.identityList.isEmpty())
				return null;
			return (Identity)identityList.firstElement();
		} catch (Throwable thr)
		{
		}
		return null;
	}
	
	public Identity getIdentity(String key)
	{
		return (Identity)this.identitiesByName.get(key);
	}
	
	public Identity getIdentityAt(int index)
	{
		return (Identity)this.identityList.elementAt(index);
	}
	public int getIdentityCount()
	{
		return this.identityList.size();
	}
	
	/**
	 * Sums per identity; an identity whose count throws is skipped.
	 */
	public int getTotalAccountCount()
	{
		int result = 0;
		for (int index = 0, count = this.identityList.size(); index < count; ++index)
		{
			try
			{
				result += ((Identity)this.identityList.elementAt(index)).getAccountCount();
			} catch (Throwable thr)
			{
			}
		}
		return result;
	}
	
	/**
	 * Sums, over all identities, the accounts whose connection status is not "offline".
	 */
	public int getConnectedAccountCount()
	{
		int result = 0;
		for (int index = 0, count = this.identityList.size(); index < count; ++index)
		{
			try
			{
				result += ((Identity)this.identityList.elementAt(index)).getConnectedAccountCount();
			} catch (Throwable thr)
			{
			}
		}
		return result;
	}
	
	/**
	 * buildXml's result: the full XML text and a checksum of the identity-only document. UTF-8 is
	 * a required charset, so the checksum's catch is not reached in practice.
	 */
	public class ConnectionManagerXml
	{
		String xml;
		String checksum;
	}
	
	/**
	 * Builds two documents in one pass. The full conm document holds pi, the identities and their
	 * accounts and, unless slim, the connections and session status. The identity document omits
	 * stored passwords, enabled flags and request state, so changing only those leaves the
	 * checksum unchanged. Hidden accounts appear in neither document.
	 */
	public ConnectionManagerXml buildXml(boolean slim)
	{
		ConnectionManagerXml result = new ConnectionManagerXml();
		// conm holds the full state; id holds only the identity part that the checksum is computed from
		StringBuilder conm = new StringBuilder();
		StringBuilder id = new StringBuilder();
		conm.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		id.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		conm.append("<conm pi=\"");
		StringUtils.appendEscaped(conm, this.primaryName);
		conm.append("\">");
		conm.append("<id>");
		id.append("<id>");
		conm.append("<v>1.0</v>");
		id.append("<v>1.0</v>");
		for (int i = 0, count = this.identityList.size(); i < count; ++i)
		{
			Identity cid = (Identity)this.identityList.elementAt(i);
			conm.append("<i n=\"");
			StringUtils.appendEscaped(conm, cid.name);
			conm.append("\" d=\"");
			StringUtils.appendEscaped(conm, cid.displayName);
			// Avatar bytes go to a file named after the identity's list position, so the third
			// identity writes "2.png" into the account directory; only the file name goes into
			// afn. A write failure is ignored, so afn can name a file that was not written.
			if (cid.avatarHolder.getImageBytes() != null && cid.avatarHolder.getImageBytes().length > 0)
			{
				conm.append("\" afn=\"");
				String avatarFileName = MediaFileCache.getAccountDir(TrillianAPI.GetInstance().GetAstraAccountName()) + Integer.toString(i) + ".png";

				conm.append(Integer.toString(i) + ".png");
				try {
					StringUtils.writeFile(avatarFileName, cid.avatarHolder.getImageBytes(), false);
				} catch (Throwable e) {
					
				}
			}
			conm.append("\" avatar_hash=\"");
			StringUtils.appendEscaped(conm, cid.avatarHash);
			conm.append("\">");
			// From protocol 9 the identity document carries only the name; older versions add the
			// display name and a base64 avatar in a, which the handler reads back below protocol 8
			// when afn is absent.
			if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 9)
			{
				id.append("<i n=\"");
				StringUtils.appendEscaped(id, cid.name);
				id.append("\">");
			} else
			{
				id.append("<i n=\"");
				StringUtils.appendEscaped(id, cid.name);
				id.append("\" d=\"");
				StringUtils.appendEscaped(id, cid.displayName);
				id.append("\" a=\"");
				if (cid.avatarHolder.getImageBytes() != null && cid.avatarHolder.getImageBytes().length > 0)
					StringUtils.appendEscaped(id, StringUtils.toBase64(cid.avatarHolder.getImageBytes()));
				id.append("\">");
			}
			for (int j = 0, aCount = cid.accounts.size(); j < aCount; ++j)
			{
				IdentityAccount ia = (IdentityAccount)cid.accounts.elementAt(j);
				if (!ia.hidden)
				{
					conm.append("<a m=\"");
					id.append("<a m=\"");
					StringUtils.appendEscapedToBoth(conm, id, ia.network);
					conm.append("\" u=\"");
					id.append("\" u=\"");
					StringUtils.appendEscapedToBoth(conm, id, ia.userId);
					conm.append("\" p=\"");
					id.append("\" p=\"");
					// p is "1" only when both rememberPassword and passwordSaved are set.
					conm.append((ia.rememberPassword && ia.passwordSaved) ? '1' : '0');
					id.append((ia.rememberPassword && ia.passwordSaved) ? '1' : '0');
					// The stored password goes only into the full document, never into the
					// checksummed one.
					if (ia.storedPassword != null)
					{
						conm.append("\" ps=\"");						
						StringUtils.appendEscaped(conm, ia.storedPassword);
					}
					
					conm.append("\" ac=\"");
					conm.append(ia.isEnabled() ? "1" : "0");
					conm.append("\" r=\"");
					id.append("\" r=\"");
					if (ia.resource != null)
					{
						StringUtils.appendEscapedToBoth(conm, id, ia.resource);
					}
					conm.append("\" p8_password_requested=\"");					
					conm.append(ia.passwordRequested ? "1" : "0");
					conm.append("\" isConnectedByUser=\"");
					conm.append(ia.connectedByUser ? "1" : "0");
					conm.append("\"/>");
					id.append("\"/>");
				}
			}
			conm.append("</i>");
			id.append("</i>");
		}
		conm.append("</id>");
		id.append("</id>");

		// The slim form keeps only pi and the identities.
		if (!slim)
		{
			conm.append("<co>");
			for (int i = 0, count = this.connectionsById.size(); i < count; ++i)
			{
				Connection2 con = (Connection2)this.connectionsById.valueAt(i);
				conm.append("<c i=\"");
				conm.append(con.id);
				conm.append("\" m=\"");
				StringUtils.appendEscaped(conm, con.network);
				conm.append("\" n=\"");
				StringUtils.appendEscaped(conm, con.displayName);
				conm.append("\" iden=\"");
				StringUtils.appendEscaped(conm, con.identity);
				conm.append("\" s=\"");
				conm.append(con.status);
				conm.append("\"/>");
			}
			conm.append("</co>");
			conm.append("<s s=\"");
			conm.append(this.status.state);
			conm.append("\" sm=\"");
			StringUtils.appendEscaped(conm, this.status.statusMessage);
			conm.append("\" ea=\"");
			StringUtils.appendEscaped(conm, String.valueOf(this.status.timestamp));
			conm.append("\"/>");
		}
		conm.append("</conm>");
		
		result.xml = conm.toString();
		try
		{
			// The checksum covers the UTF-8 bytes of the identity document alone.
			result.checksum = StringUtils.computeChecksum(id.toString().getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
		}
		
		return result;
	}
	
	/**
	 * Parser callback in which only start tags act, relying on tag order: conm resets connections
	 * and reads pi, id moves the identities aside into oldIdentities, each i adds an identity and
	 * sets currentName, the a tags that follow attach accounts to it, and c and s restore
	 * connections and status. skipUpdates keeps the current connections and status.
	 */
	private final class XmlHandler extends XmlParser.Handler2
	{
		// identities from before the "id" tag, used to fill in attributes missing from the new XML
		private Hashtable oldIdentities;
		/**
		 * Name of the last i tag; later a tags attach their accounts to this identity.
		 */
		private String currentName;
		/**
		 * Set for each parse by initializeWithXml.
		 */
		boolean skipUpdates = false;
		
		@Override
		public void onStartTag(String name, Hashtable atts)
		{
			if (name.compareTo("i") == 0)
			{
				currentName = StringUtils.unescapeXml((String)atts.get("n"));
				Identity oldIdentity = null;
				if (this.oldIdentities != null)
				{
					oldIdentity = (Identity)this.oldIdentities.get(currentName);
				}
				byte[] avatar = null;
				// Avatar source order: the afn file in localAstraName's directory; otherwise the
				// inline base64 a attribute below protocol 8; otherwise the bytes of the
				// same-named old identity. A read failure leaves the avatar null.
				if(atts.get("afn") != null) {
					try {
						avatar = StringUtils.readFileBytes(MediaFileCache.getAccountDir(localAstraName) +(String)atts.get("afn"));
					} catch (Throwable thr) {
						
					}
				} else {
					if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 8)
					{
						avatar = StringUtils.decodeBase64(StringUtils.unescapeXml((String)atts.get("a")));
					} else if (oldIdentity != null)
					{
						avatar = oldIdentity.avatarHolder.getImageBytes();
					}
				}
				String avatarHash = null;
				if (atts.get("avatar_hash") != null)
				{
					avatarHash = (String)atts.get("avatar_hash");
				} else 
				{
					if (oldIdentity != null)
					{
						avatarHash = oldIdentity.avatarHash;						
					}
				}
				// From protocol 8 a non-empty d wins, then the old identity's display name, then
				// the name itself. Below 8 d is used as given, so a missing d yields null.
				String displayName = currentName;
				if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 8)
				{
					if (atts.get("d") != null && ((String)atts.get("d")).length() > 0)
					{
						displayName = StringUtils.unescapeXml((String)atts.get("d"));
					} else if (oldIdentity != null) {
						displayName = oldIdentity.displayName;
					}
				} else {
					displayName = StringUtils.unescapeXml((String)atts.get("d"));
				}
				// addIdentity may make this identity current when its name equals the primary name
				// read from conm.
				addIdentity(currentName, displayName, avatar, avatarHash);
			} else if (name.compareTo("a") == 0)
			{
				// Created disabled and not hidden; enabled is then taken from ac or the old
				// account. The result is null when currentName names no identity, for example an a
				// tag before any i tag.
				IdentityAccount ia = addIdentityAccount(StringUtils.unescapeXml((String)atts.get("m")), StringUtils.unescapeXml((String)atts.get("u")), StringUtils.unescapeXml((String)atts.get("r")), false, currentName, StringUtils.safeEquals((String)atts.get("p"), "1"), false);
				if (ia != null)
				{
					IdentityAccount oldIA = null;
					if (oldIdentities != null)
					{
						Identity oldId = (Identity)this.oldIdentities.get(currentName);
						if (oldId != null)
						{
							oldIA = oldId.findAccount(ia.network, ia.userId);
						}
					}
					// Each optional attribute falls back to the old account with the same network
					// and user: ps, ac and p8_password_requested do; isConnectedByUser has no
					// fallback.
					ia.passwordSaved = StringUtils.safeEquals((String)atts.get("p"), "1");
					if (atts.get("ps") != null)
					{
						ia.setStoredPassword(StringUtils.unescapeXml((String)atts.get("ps")));
					} else if (oldIA != null)
					{
						ia.setStoredPassword(oldIA.storedPassword);
					}
					if (atts.get("ac") != null)
					{
						ia.setEnabled(((String)atts.get("ac")).equals("1"));
					} else if (oldIA != null)
					{
						ia.setEnabled(oldIA.enabled);
					}
					if (atts.get("p8_password_requested") != null) {
						ia.passwordRequested = ((String)atts.get("p8_password_requested")).equals("1");
					} else if(oldIA != null) {
						ia.passwordRequested = oldIA.passwordRequested;
					}
					if(atts.get("isConnectedByUser") != null)
						ia.connectedByUser = ((String)atts.get("isConnectedByUser")).equals("1");
				}
			} else if (name.compareTo("c") == 0)
			{
				if(skipUpdates)
					return;
				// A missing or non-numeric i attribute throws NumberFormatException out of the
				// handler.
				addConnection(StringUtils.unescapeXml((String)atts.get("m")), StringUtils.unescapeXml((String)atts.get("n")), 
					StringUtils.unescapeXml((String)atts.get("iden")),
					Integer.parseInt((String)atts.get("i")), (String)atts.get("s"));
			} else if (name.compareTo("s") == 0)
			{
				if(skipUpdates)
					return;
				long timestamp = 0;
				try
				{
					// A missing or malformed ea leaves the timestamp at 0.
					timestamp = Long.parseLong((String)atts.get("ea"));
				} catch (Throwable thr)
				{
				}
				updateStatus((String)atts.get("s"), StringUtils.unescapeXml((String)atts.get("sm")), timestamp);
			} else if (name.compareTo("conm") == 0)
			{
				// Connections and status are reset directly, without listener events; primaryName
				// is read even when skipUpdates is set.
				if (!skipUpdates) {
					connectionsById.clear();
					connectionsByIdentity.clear();
					status.state = "Offline";
					status.statusMessage = null;
					status.timestamp = 0;
				}
				primaryName = StringUtils.unescapeXml((String)atts.get("pi"));
			} else if (name.compareTo("id") == 0)
			{
				// Listeners hear of the clear first. The old map itself is kept for the fallbacks
				// above, and a new map replaces it.
				notifyIdentitiesCleared();
				this.oldIdentities = identitiesByName;
				identitiesByName = new Hashtable(3);
				identityList.removeAllElements();
				identityAccounts.removeAllElements();
				currentIdentity = null;
			}
		}
		
		@Override
		public void onEndTag(String name)
		{
		}
		
		@Override
		public void onText(String text, int startOffset, int length)
		{
		}
		
		@Override
		public void onEndDocument()
		{
			// Drops the old identities and current name once the document ends, so the next parse
			// starts clean.
			oldIdentities = null;
			currentName = null;
		}
	}
	
	/**
	 * localAstraName is set for the parse only and cleared in finally, failure included.
	 * Exceptions are logged, not rethrown, so whatever was loaded before the failure remains in
	 * place.
	 */
	public void initializeWithXml(String xml, String localAstraName, boolean skipUpdates)
	{
		try{
			this.localAstraName = localAstraName;
			this.xmlHandler.skipUpdates = skipUpdates;
			this.xmlParser.parse(xml, this.xmlHandler);		
		}catch (Throwable thr) {
			LogFile.GetInstance().Write(
				"ConnectionManager.InitializeWithConnectionManagerXML Exception: Error during parsing. What(): "
					+ thr.toString());
		} finally {
			this.localAstraName = null;
		}
	}
	
	/**
	 * Adding a listener that is already registered has no effect.
	 */
	public void addListener(ConnectionManagerListener listenerToAdd)
	{
		if (!this.listeners.contains(listenerToAdd))
			this.listeners.addElement(listenerToAdd);
	}
	
	public void removeListener(ConnectionManagerListener listenerToRemove)
	{
		this.listeners.removeElement(listenerToRemove);
	}
	

	/**
	 * The connection a server request names by its account (a connection's display name, as
	 * AddContact sends it), or by its medium when the server gave no account; null if none.
	 */
	public Connection2 findConnectionById(String account)
	{
		// Matches a connection's display name ignoring case or its network exactly, checked in
		// ascending id order; a null account gives null.
		for (int index = 0, count = this.connectionsById.size(); index < count; ++index)
		{
			Connection2 con = (Connection2)this.connectionsById.valueAt(index);
			if (account != null && (account.equalsIgnoreCase(con.getDisplayName()) || account.equals(con.getNetwork())))
				return con;
		}
		return null;
	}

	/**
	 * The status a network's icon stands for in the sub bar: an online connection's status, else
	 * any connection's of that network; null when the network has none.
	 */
	public String GetIconholderStatus(String net)
	{
		// Among online connections, the choice follows Hashtable enumeration order.
		Connection2 con = getOnlineConnectionFor(net);
		if (con == null)
			con = getFirstConnection(net);
		return con != null ? con.getStatus() : null;
	}

	/**
	 * How many supported networks (Astra included) have an icon, i.e. at least one connection.
	 */
	public int GetIconholderMediumCount()
	{
		int result = 0;
		// Counts networks whose chosen connection has a non-null status; a connection with a null
		// status does not count.
		String[] mediums = TrillianAPI.GetInstance().GetSupportedMediumsWithAstra();
		for (int index = 0; index < mediums.length; ++index)
		{
			if (GetIconholderStatus(mediums[index]) != null)
				result++;
		}
		return result;
	}
}
