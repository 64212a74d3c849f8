package com.belravo.trillian.android;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class ContactList {
	public class ContactBucket {
		Vector contacts;
		ContactBucket() {
			contacts = new Vector(1);
		}
	}
	private static final int defaultFlags = JobScheduler.nextId();
	private static ContactList instance = new ContactList();
	private static ContactHelper contactHelper = new ContactHelper();
	private Hashtable contactsByEmail;
	private Hashtable accountTable;
	private Hashtable groupsByName;
	private Contact rootContact2;
	private String groupSetName;
	private Vector accountNames;
	private Hashtable byGroupKey = new Hashtable();
	private Hashtable accountTables = new Hashtable();
	private Hashtable flagsById = new Hashtable();
	private Vector listeners = new Vector(3);
	private XmlParser contactListHelper = new XmlParser();
	private boolean loaded = false;
	private boolean updating = false;
	private Vector removedContacts = new Vector();
	private Hashtable contactAttributes = new Hashtable();

	private void onContactSignedIn(Contact contact) {
		try {
			int size = listeners.size();
			// The size is read once, so a listener added during dispatch is not called in this
			// round.
			for (int j = 0; j < size; j++) {
				// Each listener call has its own try block, so one failing listener does not stop
				// the rest from being called.
				try {
					((ContactListListener) listeners
							.elementAt(j)).onContactBlocked(contact);
				} catch (Throwable e) {
					LogFile.GetInstance().Write("ContactList.OnContactSignIn Exception: " + e.toString());
				}
			}
		} catch (Throwable et) {
			LogFile.GetInstance().Write("ContactList.OnContactSignIn Exception: " + et.toString());
		}
	}
	private void onContactSignedOff(Contact contact) {
		try {
			int size = listeners.size();
			for (int j = 0; j < size; j++) {
				try {
					((ContactListListener) listeners
							.elementAt(j)).onContactIdleChanged(contact);
				} catch (Throwable e) {
					LogFile.GetInstance().Write("ContactList.OnContactSignOff Exception: " + e.toString());
				}
			}
		} catch (Throwable et) {
			LogFile.GetInstance().Write("ContactList.ContactListEntry Exception: " + et.toString());
		}
	}
	
	private void fireGroupCleared() {
		try {
			int size = listeners.size();
			for (int j = 0; j < size; j++) {
				try {
					((ContactListListener) listeners
							.elementAt(j)).onContactListReset();
				} catch (Throwable e) {
					LogFile.GetInstance().Write("ContactList.OnContactList_group_clear Exception: " + e.toString());
				}
			}
		} catch (Throwable et) {
			LogFile.GetInstance().Write("ContactList.OnContactList_group_clear Exception: " + et.toString());
		}
	}
	
	public static String statusToString(int i) {
		if (i == 0)
			return "offline";
		if (i == 1)
			return "online";
		if (i == 2)
			return "away";
		if (i == 3)
			return "dnd";
		if (i == 4)
			return "invisible";
		if (i == 5)
			return "mobile";

		// Any value outside 0 to 5 maps to "offline".
		return "offline";
	}
	private final void fireContactUsernameChanged(Contact Contact, String nick,	String userName) {
		try {
			int size = listeners.size();
			for (int j = 0; j < size; j++) {
				try {
					((ContactListListener) listeners
							.elementAt(j)).onContactAliasChanged(Contact, nick, userName);
				} catch (Throwable e) {
					LogFile.GetInstance().Write("ContactList.OnContactUsernameChanged Exception: " + e.toString());
				}
			}
		} catch (Throwable et) {
			LogFile.GetInstance().Write("ContactList.OnContactUsernameChanged Exception: " + et.toString());
		}
	}
	private void updateStatus(Contact Contact, boolean notify) {
		int onlineCountDelta = 0;
		int onlyOfflineCountDelta = 0;
		
		// A group, metacontact or server adds 1 to its parents' mode, and adds 1 to their state
		// only while it is online. A contact or metacontact child passes on its own mode and
		// state.
		if (Contact.isGroup()
		|| Contact.isMetaContact()
		|| Contact.isServer()) {
			onlineCountDelta = 1;
			onlyOfflineCountDelta = (Contact.isOnline()) ?1:0;
		} else {
			if (Contact.isContact()
			|| Contact.isMetaContactChild()) {
				onlineCountDelta = Contact.mode;
				onlyOfflineCountDelta = Contact.state;
			}
		}
		// Propagate the counts up the parent chain, stopping after a metacontact
		if (onlineCountDelta > 0 || onlyOfflineCountDelta > 0) {
			// Walks up the parent chain adding this entry's share, and stops after the first
			// metacontact ancestor, so nothing above a metacontact is counted. For example, a
			// contact with mode 1 and state 0 under a group under the root adds 1 to the mode of
			// both the group and the root.
			for (Contact p = Contact.parent;p != null; p = p.parent) {
				p.mode += onlineCountDelta;				
				p.state += onlyOfflineCountDelta;
				if(notify){
					this.notifyGroupCountsUpdated(p);
				}

				if ((p.isMetaContact())) {
					return;
				}
			}
		}
	}
	
	/**
	 * Subtracts the entry's counts from its parents.
	 */
	private void releaseCounts(Contact Contact) {
		int onlineCountDelta = 0;
		int onlyOfflineCountDelta = 0;
		if (Contact.isGroup()
		|| Contact.isMetaContact()
		|| Contact.isServer()) {
			onlineCountDelta = 1;
			onlyOfflineCountDelta = (Contact.isOnline()) ?1:0;
		} else {
			if (Contact.isContact()
			|| Contact.isMetaContactChild()) {
				onlineCountDelta = Contact.mode;
				onlyOfflineCountDelta = Contact.state;
			}
		}
		if (onlineCountDelta > 0 || onlyOfflineCountDelta > 0) {
			// Must compute the same deltas as updateStatus, or the parent counts drift. Unlike
			// updateStatus, this always notifies.
			for (Contact p = Contact.parent;p != null; p = p.parent) {
				p.mode -= onlineCountDelta;
					p.state -= onlyOfflineCountDelta;	
					notifyGroupCountsUpdated(p);
				if (p.isMetaContact()) {
					return;
				}
			}
		}
	}
	
	
	/**
	 * Get a contact by username and serviceName.
	 */
	private Contact findContactIn(String expandedContactId, String localUserID,
			String serviceName, String contactID, Hashtable lookupTable) {
		Contact onlineContact = null;
		if (lookupTable != null) {
			// Returns null before the lowercasing below, which would otherwise throw on a null id.
			if (localUserID == null || serviceName == null) {
				return null;
			}

			// Locale.US keeps the lowercased keys the same whatever the device locale is. Under a
			// Turkish locale, for example, "I" would not lowercase to "i".
			Locale locale = Locale.US;
			Hashtable serviceTables = (Hashtable) lookupTable.get(localUserID
					.toLowerCase(locale));

			if (serviceTables != null) {
				ContactBucket bucket = (ContactBucket) serviceTables.get(serviceName
						.toLowerCase(locale));
				String usern = null;

				if (bucket != null) {
					int count = bucket.contacts.size();
					Contact backup_contact = null;
					Contact lastMatch = null;

					for (int i = 0; i < count; i++) {
						Contact contact = (Contact) bucket.contacts.elementAt(i);
						usern = contact.getUserName();

						// A null expandedContactId matches any user name, and a null contactID
						// matches any contact id.
						if ((StringUtils.isEqual(usern, expandedContactId) || expandedContactId == null)
								&& (contactID == null || StringUtils.isEqual(
										contact.getContactId(), contactID))) {
							// An entry inside a metacontact takes precedence
							if (contact.getParent() != null
									&& contact.getParent().isMetaContact()) {
								onlineContact = contact;
							}
							boolean isTrueContact = contact.isRealContact();
							if ((isTrueContact && !contact.isAvailable())
									|| (!isTrueContact && contact.isOffline())) {
								backup_contact = contact;
							}
							lastMatch = contact;
						}
					}

					if (onlineContact != null) {
						return onlineContact;
					} else if (backup_contact != null) {
						return backup_contact;
					}

					return lastMatch;
				}
			}
		}

		return null;
	}
	/**
	 * Finds an entry by key in the given tables. A ':' is appended to a
	 * non-empty key that lacks one; in a bucket the first entry whose
	 * isContact() equals getPending is returned.
	 */
	private Contact findByKey(String serviceName,
			String sourceContactId, boolean getPending, Hashtable keyTables) {
		if (sourceContactId == null) {
			sourceContactId = "";
		}
		// For example, "alice" becomes "alice:". An empty or null key stays empty.
		if (sourceContactId.length() > 0 && !sourceContactId.endsWith(":")) { //$NON-NLS-1$
			sourceContactId = sourceContactId + ":"; //$NON-NLS-1$
		}

		Iterator itr = keyTables.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			// A null serviceName searches every service table and returns the first hit. Hashtable
			// iteration order is unspecified, so that hit is not predictable.
			if ((serviceName == null)
					|| (StringUtils.isEqual((String) entry.getKey(),
							serviceName.toLowerCase(Locale.US)))) {

				Hashtable keyTable = (Hashtable) entry.getValue();

				if (keyTable != null) {
					Object bucket = keyTable.get(sourceContactId.toLowerCase(Locale.US));

					// A table value is either a single Contact or a ContactBucket of several.
					if (bucket instanceof Contact) {
						return (Contact) bucket;
					} else if (bucket != null) {
						ContactBucket contacts = (ContactBucket) bucket;

						int count = contacts.contacts.size();
						for (int i = 0; i < count; i++) {
							Contact contact2 = (Contact) contacts.contacts
									.elementAt(i);
							// Returns null when no entry in the bucket matches getPending.
							if (contact2.isContact() == getPending)
								return contact2;
						}
					}
				}
			}
		}
		return null;
	}
	public static final ContactList getInstance() {
		return instance;
	}
	
	/**
	 * Returns the local user id.
	 * 
	 * @return groupSetName as a String
	 */
	public String getLocalUserId() {
		return groupSetName;
	}

	/**
	 * Clears the pending list of the given service.
	 */
	public void clearPending(int contactList, String serviceName) {
		Vector pendings = (Vector) contactAttributes.get(serviceName);
		// Does nothing when the service has no pending list.
		if (pendings != null) {
			pendings.clear();
		}
	}

	public Vector getAccountNames() {
		return accountNames;
	}

	/**
	 * Removes one entry from the pending list of the given service.
	 */
	public void removePending(int contactList, String serviceName,
			String sourceContactId) {
		Vector pendings = (Vector) contactAttributes.get(serviceName);
		if (pendings != null) {
			pendings.remove(sourceContactId);
		}
	}

	/**
	 * Resets the contacts of the given account in both tables.
	 */
	public void clearAccountContacts( int contactList ) {
		resetContacts( contactList, accountTables );
		resetContacts( contactList, byGroupKey );
	}
	
	public int countContacts() {
		int count = 0;		
		Enumeration e = accountTables.elements();

		while (e.hasMoreElements()) {
			// This adds up the number of keys in each table, not the number of contacts held in
			// the buckets.
			count = count + ((Hashtable) e.nextElement()).size();
		}
		e = byGroupKey.elements();
		while (e.hasMoreElements()) {
			count = count + ((Hashtable) e.nextElement()).size();
		}
		return count;
	}
	public void resetContacts( int contactList, Hashtable contactTable ) {
	
			ConnectionManager.Connection2 acct;
			String accountId = null;
			
			acct = ConnectionManager.getInstance().getConnection( contactList );
			
			if ( acct != null ) {
				accountId = acct.getAccountId();
			
				Iterator itr = contactTable.entrySet().iterator();
					
				while ( itr.hasNext() ) {
					Map.Entry entry = (Map.Entry)itr.next();

					// A null account id resets the contacts of every account in the table.
					if ( accountId == null || StringUtils.isEqual( (String)entry.getKey(), accountId ) ) {
						Hashtable keyTable = (Hashtable)entry.getValue();
						Enumeration enu = keyTable.elements();
						ContactBucket Contact;
						Contact buddy;
						while ( enu.hasMoreElements() ) {
							Contact = (ContactBucket)enu.nextElement();
							for (int i = 0, s = Contact.contacts.size(); i < s; ++i) {
								buddy = (Contact)Contact.contacts.elementAt(i);
								// An idle time of 0 is applied to each contact in each bucket.
								setContactIdle(
										buddy.remoteUserId, 
										buddy.service, 
										buddy.localUserId,
										0 );
							}
						}
					}
				}
			}
		}

	/**
	 * Returns whether the metacontact holds a group entry whose account has a
	 * connection.
	 */
	public boolean hasConnectedSubContact(Contact contact) {
		if (contact != null && contact.isMetaContact()) {
			Vector children = contact.getChildren();
			int size = children.size();
			for (int i = 0; i < size; i++) {
				Contact child = (Contact) children.elementAt(i);
				// Only children that are groups count, and only if their account has a live
				// connection.
				if (child.isGroup() && ConnectionManager.getInstance().findConnection(child.getAccountId()) != null) {
					return true;
				}
			}
		}
		return false;
	}
		
	
	public void updateContactTimes( int contactList, String serviceName, long sn ) {
		ConnectionManager.Connection2 acct = ConnectionManager.getInstance().getConnection( contactList );

		if ( acct != null ) {
			ContactBucket bucket;
			Contact Contact;
			String accountId = acct.getAccountId();
			bucket = getInstance().getContacts( accountId, serviceName );
			if ( bucket != null ) {
				for ( int i = 0, s = bucket.contacts.size(); i < s; i++ ) { 
					Contact = (Contact)bucket.contacts.elementAt( i );
					setContactIdle(
							Contact.remoteUserId, 
							Contact.service, 
							Contact.localUserId,
							sn );
				}
			}
		}		
	}

	public final boolean containsContact(Contact Contact) {

		Contact contact2 = getInstance()
				.lookupContact(Contact.getUserName(), Contact.getAccountId(),
						Contact.getServiceName());

		if (contact2 != null)
			return true;

		return false;
	}

	/**
	 * Resets the contact list.
	 */
	public void reset() {
		// The reload and the list clearing run before the new root exists. The root's priority of
		// -100000 is presumably meant to sort it below ordinary entries.
		reloadContacts();
		clearLists( false, true);
		this.rootContact2 = new Contact();
		this.rootContact2.priority = -100000;
		contactAttributes.clear();
	}

	/**
	 * Check if the ContactList is empty.
	 * 
	 * @return <code>true</code> if both contact tables are empty or the check
	 *         fails; <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		try {
			// Any failure while checking is reported as empty.
			return byGroupKey.isEmpty() && accountTables.isEmpty();
		} catch (Throwable t) {
			return true;
		}
	}
	
	public final boolean isReady() {
		return this.loaded;
	}

	public final boolean isUserOnline(String userId) {
		return checkUserOnline(userId, false);
	}

	/**
	 * Applies the filter to the contacts of both tables.
	 * 
	 * @param filter
	 */
	
	public void forEachContactAll( ContactFilter filter ) {
		forEachContact( filter, accountTables );
		forEachContact( filter, byGroupKey );
		
	}
	
	public interface ContactFilter {
		public abstract boolean matches(Contact t);
	}
	
	public interface ContactListListener {
		void onAvatarUpdated2(Contact Contact);
		void onBatchOperationsComplete();
		void onGroupAdded(String groupName, String parentName);
		void onContactAddedAutomatically(Contact Contact);
		void onContactAdded(Contact Contact);
		void onContactAliasChanged(Contact Contact, String servicename,
				String name);
		void onContactAlertChanged(Contact Contact);
		void onContactAvatarChanged(Contact Contact);

		void onContactAvatarUpdated(Contact Contact);

		void onContactBlocked(Contact Contact);
		void onContactListReset();
		void onContactFoundInSearch(Contact Contact);
		void onContactIdleChanged(Contact Contact);

		void onContactInfoChanged(Contact Contact);
		void onContactListChanged();
		void onContactListLoaded();

		void onContactMoved(Contact Contact, Contact from, Contact to);
		void onConnectionStateChanged(boolean current, boolean expected);
		
		void onContactMuted(Contact Contact);
		void onContactNicknameChanged(Contact Contact);
		void onContactOnlineChanged(Contact Contact);
		void onContactPending(Contact Contact);
		void onContactPresenceChanged(Contact Contact);
		void onContactGroupChanged(Contact Contact);
		void onContactRemoved(Contact Contact);
		void onContactRenamed(Contact Contact);	
	}
}
