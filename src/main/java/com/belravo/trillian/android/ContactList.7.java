package com.belravo.trillian.android;

import android.graphics.Bitmap;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class ContactList {
	public interface ContactFilter {
		public boolean matches(Contact c);
	}

	public interface ContactIndexFilter {
		public boolean matches(Contact c, int index);
	}

	public class ContactBucket {
		Vector contacts = new Vector(1);
	}

	private static ThemeResources2.ThemeInfo themeInfo;
	static private final int defaultFlags = BackgroundExecutor.getDefaultFlags();
	private static ContactList instance = new ContactList();

	private static BatchScheduler contactHelper = new BatchScheduler();

	public static int clientVersion = TaskQueue.getInstance().getClientVersion();

	private Hashtable groupsByName;
	private Hashtable accountsByKey;
	private Hashtable contactsByEmail;
	private Hashtable accountTable1;
	private Contact rootContact;
	private Contact rootContact2;
	private String selectedAccountKey;
	private Vector savedContacts;

	private Hashtable byGroupKey = new Hashtable();
	private Hashtable accountKey = new Hashtable();
	private Hashtable aliases = new Hashtable();
	private Hashtable aliasReverse = new Hashtable();
	private Hashtable flagsById = new Hashtable();

	private Vector listeners = new Vector(3);

	private XmlParser contactListHelper = new XmlParser();

	private Vector changedContacts = new Vector(7);

	private boolean locked = false;
	private boolean loading = false;

	private Vector queuedContacts = new Vector();
	private Hashtable contactAttributes = new Hashtable();

	//
	// Helper types
	private static final class ContactListParser extends XmlParser.Handler2 {
		public Vector entries = new Vector();

		public ContactListParser() {
		}

		@Override
		public void onStartTag(String tagName, Hashtable attrs) {
			// Only "m" elements, matched without regard to case, become entries. All other tags
			// are ignored.
			if(StringUtils.equalsIgnoreCase(tagName, "m")) {
				MemberEntry e = new MemberEntry();

				e.name = StringUtils.decodeAttribute((String)(attrs.get("n")));
				// A missing or non-numeric attribute makes the parse throw. The throw is
				// swallowed, so the field keeps its default of 0.
				try { e.flags = Integer.parseInt((String)(attrs.get("f"))); } catch(Throwable t) { }
				try { e.type = Integer.parseInt((String)(attrs.get("t"))); } catch(Throwable t) { }
				try { e.lastSeen = Long.parseLong((String)(attrs.get("at"))); } catch(Throwable t) { }

				entries.add(e);
			}
		}

		static class MemberEntry {
			String name;
			int flags;
			int type;
			long lastSeen;
		}
	}

	// collects the contacts matching a service and screen name from both indices.
	ContactBucket getContacts(String service, String screenName) {
		// There are two indices, keyed by account and by group. The same service and screen name
		// can appear in both, so both are checked.
		ContactBucket b1 = lookupContacts(service, screenName, accountKey);
		ContactBucket b2 = lookupContacts(service, screenName, byGroupKey);

		ContactBucket out = null;
		// When only one index matches, that index's own bucket is returned, so changes to it show
		// up in the index. A new merged bucket is built only when both match. The result is null
		// when neither matches.
		if (b1 != null || b2 != null) {
			if (b1 != null && b2 == null)
				return b1;
			else if (b2 != null && b1 == null)
				return b2;
			else {
				// both are valid.  combine 'em.
				out = new ContactBucket();
				out.contacts.addAll(b1.contacts);
				out.contacts.addAll(b2.contacts);
			}
		}
		return out;
	}

	// method to remove a contact from all indices.
	public void removeContactTree(Contact c) {
		// The contact is taken out of every index before its children, then the walk recurses
		// depth-first through the whole subtree.
		if (c != null) {
			removeFromIndex(c, true);
			removeFromAliases(c, true);
			removeFromIdTable(c);
			Enumeration e = c.children.elements();
			while (e.hasMoreElements()) {
				Contact child = (Contact)e.nextElement();
				removeContactTree(child);
			}
		}
	}

	ContactBucket lookupContacts(String service, String screenName, Hashtable index) {
		// A null service or screen name never matches anything.
		if (service != null && screenName != null) {
			Locale l  = Locale.US;
			// Both keys are lowercased with Locale.US, so lookups ignore case and the device
			// locale cannot change the key. The index maps service to a table, and that table maps
			// screen name to a bucket.
			Hashtable h1 = (Hashtable)index.get(service.toLowerCase(l));
			if (h1 != null)
				return (ContactBucket)h1.get(screenName.toLowerCase(l));
		}
		return null;
	}

	public void setAstraStatus(String name, String status){
		ContactBucket bucket = getInstance().getContacts("ASTRA", name);

		if (bucket != null){
			int count = bucket.contacts.size();
			for (int i = 0; i < count; i++){
				Contact c = (Contact) bucket.contacts.elementAt(i);
				c.alias = status;
				notifyTopicUpdated(c);
			}
		}
	}

	public Contact findContact(String accountName, String service, boolean allowNull) {
		Contact c = findContactIn(accountName, service, allowNull, aliases);
		// The aliases table is checked first, and aliasReverse is consulted only when that finds
		// nothing.
		if (c != null) return c;
		return findContactIn(accountName, service, allowNull, aliasReverse);
	}

	//
	// Contact list specific methods
	//
	public void reset2() {
		clearContacts(true, true);
		rootContact2 = new Contact();
		// The new root gets a priority far below the default of 255.
		rootContact2.priority = -100000;
		if (contactsByEmail != null) {
			// These tables are cleared and then dropped to null, not left empty, so later code
			// finds null until they are rebuilt.
			contactsByEmail.clear();
			contactsByEmail = null;
		}
		if (accountTable1 != null) {
			accountTable1.clear();
			accountTable1 = null;
		}
		if (groupsByName != null) {
			groupsByName.clear();
			groupsByName = null;
		}
		if (accountsByKey != null) {
			accountsByKey.clear();
			accountsByKey = null;
		}
	}

	public void selectContact(int index){
		ConnectionManager.Connection2 con = ConnectionManager.getInstance().getAccount(index);
		String key = null;
		if (con != null) {
			key = con.getKey();
		}
		// An index with no connection passes a null key to setAccountFilter.
		setAccountFilter(key);
	}

	public final Hashtable getIndexTable() { return flagsById; }

	// add a contact to ASTRA
	public void addAstraContact(String screenName, String iconPath, String yahoo10, String yahoo20, String yahoo30, String status, String statusText){
		ContactBucket bucket = getInstance().lookupContacts("ASTRA", screenName, accountKey);
		Contact astraContact = null;
		if( bucket != null && !bucket.contacts.isEmpty()){
			astraContact = (Contact) bucket.contacts.firstElement();
		}

		Contact original = getInstance().lookupContact(null, "ASTRA", screenName);

		Contact account = getAccountContact(null);
		// The holding group is created once per account, on first use, and indexed right away.
		// Later calls find it through aliasReverse.
		Contact group = findContactIn(account.getService(), "$#$#_not_in_our_cl", true, aliasReverse);
		if(group == null) {
			group = new Contact();
			group.name = "$#$#_not_in_our_cl";
			group.service = account.getService();
			group.group = "ASTRA";
			group.accountName = account.getAccountName();
			group.parent = account;
			account.children.add(group);
			group.type = "g";
			// The group's label is its name followed by a colon. A new contact's label starts
			// empty.
			group.label2 = group.name + ":";
			addGroupToIndex(group, true);
		}

		if(astraContact == null) {
			// never added.  create a new Contact now.
			astraContact = new Contact();

			astraContact.type = "c";
			astraContact.name = screenName;
			if (iconPath != null) astraContact.iconPath = iconPath;
			astraContact.service = account.service;
			astraContact.group = "ASTRA";
			astraContact.accountName = TrillianAPI.GetInstance().GetAstraAccountName();
			astraContact.label2 = "";

			astraContact.setStatus(status);
			astraContact.setStatusText(statusText);

			astraContact.parent = group;
			group.children.add(astraContact);

			// The new contact is indexed, registered and announced before updateContact fills in
			// the remaining fields below.
			addToIndex(astraContact, true);
			registerContact(astraContact);
			notifyContactAdded(astraContact);
		}

		// When lookupContact already knows this screen name, that contact supplies the forceShow
		// value passed to updateContact.
		if (original != null) {
			astraContact = original;
		}

		updateContact("ASTRA", screenName, null, null, null, iconPath, status, statusText, astraContact.forceShow, null, yahoo10, yahoo20, yahoo30, null, null, -1, null, -1, true);
	}

	public void addGroupMember(int client_version, String groupName, String name){
		Vector memberList = (Vector) contactAttributes.get(groupName);
		// Each group gets its member list on its first member. Adding a name that is already
		// present does nothing.
		if (memberList == null){
			memberList = new Vector();
			contactAttributes.put(groupName, memberList);
		}

		if (!memberList.contains(name)) 
			memberList.add(name);
	}

public static final class Contact {

	class RoundAvatarRenderer implements ImageCache.ImageProcessor {
		@Override
		public Bitmap process(Bitmap bitmap, Bitmap bitmap2, boolean isPreviewOrPlaceholder) {
			// Crops to a circle outlined in the theme's accent color.
			int color = ThemeResources2.getInstance().getAccentColor();
			return ContactListTreeHelper.cropToCircle(bitmap, color, true);
		}
		@Override
		public void release() {}
		@Override
		public String getKey() {
			// This key names this processor, and it differs from the square renderer's key.
			return "ContactListTreeHelper.GetRoundAvatar";
		}
		@Override
		public void flush() {}
	}
	
	class SquareAvatarRenderer implements ImageCache.ImageProcessor {
		@Override
		public Bitmap process(Bitmap bitmap, Bitmap bitmap2, boolean isPreviewOrPlaceholder) {
			// The square renderer passes the bitmap through unchanged.
			return bitmap;
		}
		@Override
		public void release() {}
		@Override
		public String getKey() {
			return "ContactListTreeHelper.GetSquareAvatar";
		}
		@Override
		public void flush() {}
	}

	public class LoadFlag { boolean value = false; }

	class SortEntry {
		String name; // contact name
		String key; // sort key
		int score; // calc'd score (lower is better)
	}

	private int statusCode;
	private String sessionName;
	private String lastSeen;
	private String secondaryName;
	private String groupKey;
	private String nickname;
	private String accountName; // parent account
	private String note;
	private String description;
	private boolean muted;
	private boolean blocked;
	private boolean locked;
	private String timestamp;
	private Object userData;
	private Vector memberNames; // lazy construction.
	private Hashtable attributes;
	private Hashtable extraAttributes;
	private String subtitle;
	private String aliasKey;
	private ImageCache avatarCache;
	private ImageCache fallbackAvatar;
	private String avatarPath;
	private String avatarKey;
	private int unreadCount;
	private Hashtable properties;
	private String alias;
	private int sortIndex;
	private String label2 = ""; // subtitle string.
	private String handle = null;
	private boolean expanded = false; // if this item is a group, are the children shown?
	private int serverId = -1;
	private int localId = -1;
	private boolean refreshing = false; // flag indicating if there is an outstanding fetch for the fallback image
	private boolean needsReload = false;
	private boolean avatarRefreshing = false;
	private boolean forceShow = false;
	private int mode = 0;
	private int state = 0;
	private Vector children = new Vector(); // child tree items
	private Contact parent = null; // parent tree item
	private int priority = 255; // top level sort key
	private boolean hidden = false;
	private RoundAvatarRenderer roundRenderer = new RoundAvatarRenderer();
	private SquareAvatarRenderer squareRenderer = new SquareAvatarRenderer();
	private String type; // type of contact - 'c' = contact, 'g' = group, 's' = system
	private String group;
	private String name;
	private String service;
	private String displayName;
	private String title;
	private String iconPath;
	private String status;
	private String statusDetail;
	private boolean visible;
	private boolean pending;

	// picks up to five member names, best scored first, from the first 100 members.
	private Vector getSortedNames() {
		if(memberNames == null) {
			// Returns null, not an empty vector, when no member names have been set.
			return null;
		}
		Vector sorted = new Vector();

		Vector cheapSort = new Vector();
		Comparator sortOrder = new Comparator() {
			public int compareEntries(SortEntry s1, SortEntry s2) {
				if(s1.score < s2.score) return -1; else if(s1.score > s2.score) return 1;
				return s1.key.compareTo(s2.key);
			}
			@Override
			public int compare(Object o1, Object o2) {
				return compareEntries((SortEntry)(o1), (SortEntry)(o2));
			}
		};
		int count = 0;
		for(String s : (Vector<String>) memberNames) {
			// Business contacts and the Astra account are never offered as names.
			if (MessageWindows.getInstance().isBusinessContact(s, getGroup()) || StringUtils.areEqual(s, TrillianAPI.GetInstance().GetAstraAccountName())) continue;
			int score;
			String key;
			Contact c = ContactList.getInstance().lookupContact(service, group, s);
			if(c != null) {
				key = c.getDisplayName();
				if(!StringUtils.isEmpty(key) && !StringUtils.equalsIgnoreCase(key, c.getName())) {
					// Lower scores sort first. A contact loses one point for each of these: a
					// display name that differs from its name, any primary or secondary text, and
					// an avatar. For example, a contact with a custom display name, status text
					// and an avatar path scores -3, while an unknown member scores 0.
					score = -1;
				} else {
					score = 0;
				}
				if(!StringUtils.isBlank(c.getPrimaryText()) || !StringUtils.isBlank(c.getSecondaryText())) {
					score--;
				}
				// A fallback avatar counts only when there is no avatar path or key and no reload
				// or fetch is pending.
				if(StringUtils.isEmpty(c.avatarPath) && StringUtils.isEmpty(c.avatarKey) && !c.needsReload && !c.refreshing) {
					ImageCache fallback = c.fallbackAvatar;
					if(fallback != null && fallback.hasSource()) {
						score--;
					}
				} else {
					score--;
				}
			} else {
				score = 0;
				key = s;
			}
			SortEntry e2 = new SortEntry();
			e2.name = s;
			e2.key = key.toLowerCase();
			e2.score = score;

			// Entries are kept sorted by score and then by the lowercased key. Dropping the last
			// entry keeps only the best five.
			StringUtils.SortedList.insertSorted(cheapSort, sortOrder, e2);
			if(cheapSort.size() > 5) {
				cheapSort.remove(cheapSort.size() - 1);
			}

			// Skipped names do not count, so up to 100 scored members are examined.
			if(++count >= 100) break;
		}

		for(SortEntry ee : (Vector<SortEntry>) cheapSort) {
			sorted.addElement(ee.name);
		}
		return sorted;
	}

	public int getLocalId() {
		return localId;
	}

	public void collectIds(Vector collection, Hashtable seen, boolean availableOnly) {
		// Both outputs are cleared first, so anything the caller passes in is discarded.
		collection.removeAllElements();
		seen.clear();
		
		if(isMultiChat()) {
			final int count = children.size();
			for(int ii = 0; ii < count; ++ii) {
				Contact c = (Contact)(children.elementAt(ii));
				if(c.isContact()) {
					if(!c.isAvailable() && !availableOnly) continue;
					if(c.getLocalId() <= 0) continue;
					// Only one id is collected per group value, and ids of zero or below are
					// skipped.
					if(seen.get(c.getGroup()) != null) continue;
					collection.addElement(c.getLocalId());
					seen.put(c.getGroup(), "");
				}
			}
		} else if(localId > 0) {
			collection.addElement(localId);
		}
	}

	public long getTimestamp() {
		try {
			if(timestamp != null) {
				return Long.parseLong(timestamp);
			}
		} catch(Throwable t) {
		}
		// Returns 0 when the timestamp is missing or not a number.
		return 0;
	}

	public String getName() {
		return name;
	}

	public int getPriority() { return priority; }

	public Contact getParent() { return parent; }

	public String getHandle() { 
		return handle; 
	}

	public String getStatus() {
		return status;
	}

	public int getServerId() {
		return serverId;
	}

	public String getStatusDetail() {
		return statusDetail;
	}

	public String getAlias() {
		return alias;
	}

	public String getProperty(String key) {
		return (properties == null ? null : ((String)(properties.get(key))));
	}

	public Object getUserData() { return userData; }

	public boolean hasOfflineChild() {
		// The lookup uses this contact's group and name as the service and screen name.
		ContactBucket bucket = instance.getContacts(group, name);
		if(bucket != null) {
			for(int ii = 0; ii < bucket.contacts.size(); ++ii) {
				Contact c = (Contact)(bucket.contacts.elementAt(ii));
				if(!c.isTopLevel() && !c.isHidden()) return true;
			}
		}
		return false;
	}

	public boolean hasOnlineChild() {
		ContactBucket bucket = instance.getContacts(group, name);
		if(bucket != null) {
			for(int ii = 0; ii < bucket.contacts.size(); ++ii) {
				Contact c = (Contact)(bucket.contacts.elementAt(ii));
				if(c.isTopLevel() && !c.isHidden()) return true;
			}
		}
		return false;
	}

	public boolean hasHandle() {
		// A handle of ":" by itself counts as no handle.
		return handle != null && handle.length() > 0 && !handle.equals(":");
	}

	public boolean hasProperties() {
		return properties != null && properties.size() > 0;
	}

	public boolean isUsable() {
		// Below server protocol 12, every contact is usable.
		if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 12){
			return true;
		}

		return (forceShow || (isTopLevel() && !isHidden()));
	}

	public boolean isContact() {
		return StringUtils.areEqual("c", type);
	}

	public boolean hasEquivalentChild(Contact contact) {
		if(isMultiChat() && contact != null) {
			final int count = children.size();
			for(int ii = 0; ii < count; ++ii) {
				Contact c = (Contact)(children.elementAt(ii));
				// Two children are equivalent when their name, group and service all match.
				if(c.isContact()
						&& StringUtils.areEqual(contact.getName(), c.getName())
						&& StringUtils.areEqual(contact.getGroup(), c.getGroup())
						&& StringUtils.areEqual(contact.getService(), c.getService())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasParent() {
		return (parent != null && !isHidden());
	}

	// true when no ancestor is a contact list ("cl") item.
	public boolean isTopLevel() {
		Contact p = parent; 
		while(p != null && !StringUtils.areEqual("cl", p.type)) p = p.parent;
		return p == null || !StringUtils.areEqual("cl", p.type);
	}

	public boolean isGroupOrTeam(){ 
		return (StringUtils.areEqual("g", type) || isTeam()); 
	}

	public boolean isGroupChat(){ return (StringUtils.areEqual("gc", type)); }

	public boolean isExpiring() {
		long ts = getTimestamp();
		// True only while the stored timestamp is still in the future.
		return ts > 0 && System.currentTimeMillis() < ts;
	}

	public boolean isMultiChat() { 
		return (StringUtils.areEqual("mc", type)); 
	}

	public String getAccountName() {
		return accountName;
	}

	public boolean isAvailable() { return ContactList.isOnlineStatus(status); }

	public Bitmap getAvatar(int width, int height, boolean aspectRatio, boolean enforceSize) {
		// A negative height selects the round renderer.
		return renderAvatar(width, height, aspectRatio, enforceSize, height < 0 ? roundRenderer : squareRenderer);
	}
	
	public boolean isSystem() {
		return StringUtils.areEqual("s", type);
	}

	public Bitmap renderAvatar(int width, int height, boolean aspectRatio, boolean enforceSize, final ImageCache.ImageProcessor processor) {
		if(avatarCache == null) {
			avatarCache = new ImageCache();
		}
		// The renderer is picked from the height. The processor argument is used only for contacts
		// that are not multichats.
		final ImageCache.ImageProcessor p = height < 0 ? roundRenderer : squareRenderer;

		avatarCache.setCacheNamespace("___contact_avatars__");
		ContactAvatarStorage.getInstance().onContactAdded(this);
		if(needsReload) {
			// The flag is cleared before the task is scheduled, so repeated calls queue only one
			// hash check. The task also clears the flag on every copy of this contact.
			needsReload = false;
			final Contact c = this;
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					ContactBucket list = ContactList.getInstance().getContacts(c.getGroup(), c.getName());
					if(list == null) return; // the contact is gone...
					for(int ii = 0; ii < list.contacts.size(); ++ii) {
						Contact c2 = (Contact)(list.contacts.elementAt(ii));
						c2.needsReload = false;
					}

					ContactAvatarStorage.getInstance().checkAvatarHash(c, c.avatarKey);
				}
			});
		}

		// pull the avatar url for the group of buddies if this is a multichat.
		if (isMultiChat()) {
			final Contact c = this;
			final int count = children.size();

			if (fallbackAvatar != null && fallbackAvatar.hasSource() && !fallbackAvatar.isLoading()) {
				if (!fallbackAvatar.hasCachedFrame(width, width, height, aspectRatio, enforceSize, p)) {
					// The refreshing flag lets only one fallback load be in flight at a time.
					if (!refreshing) {
						refreshing = true;
						final int w = width, h = height;
						final boolean aspect = aspectRatio;
						BackgroundExecutor.executeKeyed("default", new Runnable() {
							@Override
							public void run() {
								fallbackAvatar.getBitmap(w, w, h, aspect, enforceSize, new Runnable() {
									@Override
									public void run() {
										instance.notifyAvatarUpdated(c);
										if (c.getParent() != null && c.getParent().isMultiChat()) {
											instance.notifyAvatarUpdated(c.getParent());
										}
										// The view is refreshed only when at most one task is
										// pending in the "default" queue. A burst of loads then
										// causes one refresh near the end, not one per load.
										if (BackgroundExecutor.pendingCount("default", defaultFlags) <= 1)
										{
											instance.refreshView();
										}
									}
								}, p);

								refreshing = false;
								instance.notifyAvatarUpdated(c);
								if (c.getParent() != null && c.getParent().isMultiChat()) {
									instance.notifyAvatarUpdated(c.getParent());
								}
								if (BackgroundExecutor.pendingCount("default", defaultFlags) <= 1)
								{
									instance.refreshView();
								}
							}
						}, defaultFlags);
					}
				} else {
					Bitmap b = fallbackAvatar.getBitmap(width, width, height, aspectRatio, enforceSize, null, p);
					if (b != null) {
						return b;
					}
				}
			}

			// When no fallback bitmap is ready, the avatar of the first child contact that has a
			// source is used.
			for(int ii = 0; ii < count; ++ii) {
				Contact c2 = (Contact)(children.elementAt(ii));
				if(c2.avatarCache == null) {
					c2.avatarCache = new ImageCache();
				}
				c2.avatarCache.setCacheNamespace("___contact_avatars__");
				if(c2.isContact() && c2.avatarCache.hasSource()){
					return c2.getAvatar(width, height, aspectRatio, enforceSize);
				}
			}
		} else {

			return avatarCache.getBitmap(width, width, height, aspectRatio, enforceSize, null, processor);
		}
		return null;
	}
	
	public boolean isTeam(){ return (StringUtils.areEqual("team", type)); }

	public String getAvatarPath() {
		return avatarPath;
	}

	public boolean hasMember(String screenName) {
		if(isMultiChat()) {
			final int count = children.size();
			for(int ii = 0; ii < count; ++ii) {
				Contact c = (Contact)(children.elementAt(ii));
				// For a multichat, a member matches a child contact's group value, and otherwise
				// the multichat's own group value.
				if(c.isContact() && StringUtils.areEqual(screenName, c.getGroup())) return true;
			}
			return StringUtils.areEqual(screenName, getGroup());
		} else {
			return StringUtils.areEqual(screenName, getGroup());
		}
	}

	public ImageCache getAvatarCache() {
		if(avatarCache == null) {
			avatarCache = new ImageCache();
		}
		avatarCache.setCacheNamespace("___contact_avatars__");
		return avatarCache;
	}

	public void setAccountName(String a) {
		accountName = a;
	}

	public Bitmap loadAvatar(int width, int height, boolean aspectRatio, boolean enforceSize) {
		if (avatarCache == null) {
			avatarCache = new ImageCache();
		}
		final ImageCache.ImageProcessor p = height < 0 ? roundRenderer : squareRenderer;

		avatarCache.setCacheNamespace("___contact_avatars__");
		ContactAvatarStorage.getInstance().onContactAdded(this);
		if (needsReload) {
			needsReload = false;
			final Contact c = this;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					ContactBucket list = ContactList.getInstance().getContacts(c.getGroup(), c
							.getName());
					if (list == null)
						return; // the contact is gone...
					for (int ii = 0; ii < list.contacts.size(); ++ii) {
						Contact c2 = (Contact) (list.contacts.elementAt(ii));
						c2.needsReload = false;
					}

					ContactAvatarStorage.getInstance().checkAvatarHash(c,
							c.avatarKey);
				}
			};
			// The reload check is queued with a 1000 ms delay instead of running at once.
			contactHelper.enqueue("default", r, 0, 1000L);
		}

		// pull the avatar url for the group of buddies if this is a multichat.
		if (isMultiChat()) {
			final int count = children.size();
			for (int ii = 0; ii < count; ++ii) {
				Contact c2 = (Contact) (children.elementAt(ii));
				if (c2.avatarCache == null) {
					c2.avatarCache = new ImageCache();
				}
				c2.avatarCache.setCacheNamespace("___contact_avatars__");
				// A child with a pending reload is chosen as well, so its reload gets triggered
				// through the recursive call.
				if (c2.isContact() &&
						(c2.avatarCache.hasSource() || c2.needsReload)) {
					return c2.loadAvatar(width, height, aspectRatio,
							enforceSize);
				}
			}
		} else {
			if (fallbackAvatar != null && fallbackAvatar.hasSource() && (!fallbackAvatar.isLoading())) {
				if (!fallbackAvatar.hasCachedFrame(width, width, height, aspectRatio, enforceSize, p)) {
					if (!refreshing) {
						refreshing = true;
						final int w = width, h = height;
						final boolean aspect = aspectRatio, forceReload = enforceSize;
						final Contact c = this;
						Runnable r = new Runnable() {
							@Override
							public void run() {
								fallbackAvatar.getBitmap(w, w, h, aspect, forceReload, new Runnable() {
									@Override
									public void run() {
										instance.notifyAvatarUpdated(c);
										if (c.getParent() != null && c.getParent().isMultiChat()) {
											instance.notifyAvatarUpdated(c.getParent());
										}
										if (BackgroundExecutor.pendingCount("default", defaultFlags) <= 1)
										{
											instance.refreshView();
										}
									}
								}, p);

								refreshing = false;
								instance.notifyAvatarUpdated(c);
								if (c.getParent() != null && c.getParent().isMultiChat()) {
									instance.notifyAvatarUpdated(c.getParent());
								}
								if (BackgroundExecutor.pendingCount("default", defaultFlags) <= 1)
								{
									instance.refreshView();
								}
							}
						};
						contactHelper.enqueue("default", r, defaultFlags, 1000L);
					}
				} else {
					Bitmap b = fallbackAvatar.getBitmap(width, width, height, aspectRatio, enforceSize, null, p);
					if (b != null) {
						return b;
					}
				}
			}

			if (!avatarCache.hasCachedFrame(width, width, height, aspectRatio, enforceSize, p)) {
				// avatarRefreshing lets only one load be queued for this contact's own avatar at a
				// time.
				if (!avatarRefreshing) {
					avatarRefreshing = true;
					final Contact c = this;
					final int w = width, h = height;
					final boolean aspect = aspectRatio, forceReload = enforceSize;
					Runnable r = new Runnable() {
						@Override
						public void run() {
							Bitmap maybe = avatarCache.getBitmap(w, w, h, aspect, forceReload, null, p);

							avatarRefreshing = false;
							// Listeners are told only when a bitmap was produced, but the refresh
							// check runs either way.
							if (maybe != null) {
								instance.notifyAvatarUpdated(c);
								if (c.getParent() != null && c.getParent().isMultiChat()) {
									instance.notifyAvatarUpdated(c.getParent());
								}
							}
							if (BackgroundExecutor.pendingCount("default", defaultFlags) <= 1)
							{
								instance.refreshView();
							}
						}
					};
					contactHelper.enqueue("default", r, defaultFlags, 1000L);
				}
				// The call returns right away with whatever is cached, which may be null, while
				// the queued task loads the full bitmap.
				return avatarCache.getCachedBitmap(width, width, height, aspectRatio, enforceSize, p);
			} else {
				return avatarCache.getBitmap(width, width, height, aspectRatio, enforceSize, null, p);
			}
		}

		return null;
	}

	public void setAvatarKey(String k) {
		setAvatarWithFlag(k, true);
	}

	public Vector getChildren() {
		return children;
	}

	public void setAvatarWithFlag(String k, boolean forceRefresh) {
		if(avatarCache == null) {
			avatarCache = new ImageCache();
			// The namespace is set only when the cache is created here. A cache given through
			// setAvatarCache gets its namespace there.
			avatarCache.setCacheNamespace("___contact_avatars__");
		}
		avatarCache.setUrl(k, true, forceRefresh);
	}

	public ContactBucket getContactList() {
		return ContactList.getInstance().getContacts(group, name);
	}

	public void setAvatarCache(ImageCache cache) { 
		avatarCache = cache;
		if(avatarCache != null) avatarCache.setCacheNamespace("___contact_avatars__");
	}

	public boolean isExpanded(){
		return expanded;
	}

	public void setFallbackAvatar(String url) {
		if (fallbackAvatar == null) {
			fallbackAvatar = new ImageCache();
			fallbackAvatar.setCacheNamespace("___contact_avatars__");
		}
		// A fallback URL always forces a refresh. setAvatarKey does the same through
		// setAvatarWithFlag.
		fallbackAvatar.setUrl(url, true, true);
	}

}

}
