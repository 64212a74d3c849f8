package com.belravo.trillian.android;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class ContactList {
    private static final int defaultFlags = JobScheduler.getDefaultFlags();
    private static ContactHelper contactHelper = new ContactHelper();
    public static int clientVersion = ProtocolSettings.getInstance().generateId();

    private Contact rootContact;
    private Contact rootContact2;
    private Hashtable groupsByName;
    private String groupSetName;

    private Hashtable aliases = new Hashtable();
    private Hashtable altContactsByIdentity = new Hashtable();
    private Hashtable byGroupKey = new Hashtable();
    private Hashtable entryLookup = new Hashtable();
    private Vector listeners = new Vector(3);
    private XmlParser contactListHelper = new XmlParser();
    private Hashtable contactsByEmail;
    private Vector changedContacts = new Vector(7);
    private boolean loaded = false;
    private boolean updating = false;
    private Vector removedContacts = new Vector();
    private Hashtable contactAttributes = new Hashtable();
    private Hashtable accountsByKey;
    private Hashtable accountTable;
    private Hashtable accountTables = new Hashtable();
    private Vector accountNames;

    /**
     * Holds all entries sharing one index key, sized for a single entry.
     */
    public class ContactBucket {
        Vector contacts;

        ContactBucket() {
            this.contacts = new Vector(1);
        }
    }

    public static interface ContactListListener {
        public void onContactRenamed(Contact contact);

        public void onBatchOperationsComplete();

        public void onContactInfoChanged(Contact contact);

        public void onContactAvatarChanged(Contact contact);

        public void onDisableRemoveStuffUpdated(Contact contact);

        public void onContactAlertChanged(Contact contact);

        public void onConnectionStateChanged(boolean clearPrimary, boolean clearSecondary);

        public void onContactIdleChanged(Contact contact);

        public void onContactOnlineChanged(Contact contact);

        public void onContactAvatarUpdated(Contact contact);

        public void onContactMuted(Contact contact);

        public void onNotification(String title, String text);

        public void onContactMoved(Contact contact, Contact previous, Contact next);

        public void onGroupAdded();

        public void onContactAliasChanged(Contact contact, String oldValue, String newValue);

        public void onStatusMessageUpdated(Contact contact);

        public void onStatusUpdated(Contact contact);

        public void onContactBlocked(Contact contact);

        public void onContactGroupChanged(Contact contact);

        public void onContactListLoaded();

        public void onContactPresenceChanged(Contact contact);

        public void onContactNicknameChanged(Contact contact);

        public void onContactRemoved(Contact contact);

        public void onServerGroupUpdated(Contact contact);

        public void onContactPending(Contact contact);

        public void onContactListReset();
    }

    /**
     * Walks path segments down from contact to remove one entry and returns true once something
     * was removed.
     */
    private boolean matchAndRemove(Contact contact, String serviceName, String accountName, String recId, String remainingPath,
            boolean isExtendedMeta, String groupName, boolean fireEvent) {
        String effectivePath = remainingPath;
        // A section matches its name against recId without consuming any path. An empty path at
        // the section means the entry sits directly in it.
        if (contact.type != null && contact.type.compareTo("s") == 0) {
            if (!StringUtils.safeEquals(contact.name, recId)) {
                return false;
            }

            if (remainingPath.length() == 0) {
                // The group name argument lands in removeMatching's recId parameter, which is
                // compared with child.instanceId when fireEvent is set.
                this.removeMatching(contact, serviceName, accountName, groupName, fireEvent);
                return true;
            }
        } else if (contact.type != null && (contact.type.compareTo("g") == 0 || contact.type.compareTo("mc") == 0 && isExtendedMeta)) {
            // Groups, and metacontacts when isExtendedMeta is set, consume one colon-separated,
            // escaped segment. At a group named "Friends", the path "Friends:Work:" leaves "Work:"
            // for its children. Every other type, including metacontacts without the flag, passes
            // the path on unchanged.
            String remainder = "";
            int colonIndex = remainingPath.indexOf(':');
            if (colonIndex < 0) {
                colonIndex = remainingPath.length();
            }

            String segment = StringUtils.unescape(remainingPath.substring(0, colonIndex));
            if (colonIndex < remainingPath.length()) {
                remainder = remainingPath.substring(colonIndex + 1, remainingPath.length());
            }
            effectivePath = remainder;

            if (!StringUtils.safeEquals(segment, contact.name)) {
                return false;
            }

            if (remainder.length() == 0) {
                this.removeMatching(contact, serviceName, accountName, groupName, fireEvent);
                return true;
            }
        }

        boolean removed = false;
        int childCount = contact.children.size();
        int index = 0;
        // Children are tried in order, and the search stops at the first subtree that removed
        // something. At most one entry is removed per call.
        while (index < childCount && !removed) {
            removed = this.matchAndRemove((Contact) contact.children.elementAt(index), serviceName, accountName, recId, effectivePath, isExtendedMeta, groupName, fireEvent);
            ++index;
        }
        return removed;
    }
    
    private void clearContactList(boolean clearPrimary, boolean clearSecondary) {
        if (clearSecondary) {
            // A non-empty table is kept as a snapshot before being replaced; an empty one leaves
            // the previous snapshot in place.
            if (this.altContactsByIdentity.size() > 0) {
                this.accountTable = (Hashtable)this.altContactsByIdentity.clone();
            }
            this.altContactsByIdentity = new Hashtable();
            if (this.accountTables.size() > 0) {
                this.accountsByKey = (Hashtable)this.accountTables.clone();
            }
            this.accountTables = new Hashtable();
        }
        if (clearPrimary) {
            if (this.aliases.size() > 0) {
                this.contactsByEmail = (Hashtable)this.aliases.clone();
            }
            this.aliases = new Hashtable();
            if (this.byGroupKey.size() > 0) {
                this.groupsByName = (Hashtable)this.byGroupKey.clone();
            }
            this.byGroupKey = new Hashtable();
        }
        // Listeners are told even when both flags are false. Each call has its own catch, so a
        // failing listener is logged and the rest still run; the outer catch covers access to the
        // list.
        try {
            int n = this.listeners.size();
            for (int i = 0; i < n; ++i) {
                try {
                    ((ContactListListener)this.listeners.elementAt(i)).onConnectionStateChanged(clearPrimary, clearSecondary);
                    continue;
                }
                catch (Throwable throwable) {
                    LogFile.GetInstance().Write("ContactList.OnContactListClear(" + clearPrimary + ", " + clearSecondary + ") Exception: " + throwable.toString());
                    continue;
                }
            }
        }
        catch (Throwable throwable) {
            LogFile.GetInstance().Write("ContactList.OnContactListClear Exception: " + throwable.toString());
        }
    }

    private void removeMatching(Contact contact, String serviceName, String accountName, String recId, boolean fireEvent) {
        if (serviceName.compareTo("GROUP") == 0) {
            // For "GROUP" the matched node itself, with everything below it, is detached from its
            // parent.
            contact.parent.children.removeElement(contact);
            this.unregisterContact(contact);
            this.removeFromAliasIndexes(contact, false);
            this.onContactRemoved(contact);
        } else {
            int count = contact.children.size();
            int i = 0;
            while (i < count) {
                Contact child = (Contact)contact.children.elementAt(i);
                if (StringUtils.safeEquals(child.medium, serviceName) 
                        && StringUtils.safeEquals(child.name, accountName) && (!fireEvent || StringUtils.safeEquals(recId, child.instanceId))) {
                    // Only the first child matching medium and name, plus instance id when
                    // fireEvent is set, is removed. The break below keeps the cached count from
                    // going stale after removeElementAt.
                    contact.children.removeElementAt(i);
                    this.unregisterContact(child);
                    this.removeContactFromIndexes(child, false);
                    this.onContactRemoved(child);
                    // Walk up and drop groups that became empty
                    while (contact != null && !contact.isMetaContact()) {
                        if (contact.type != null && contact.type.compareTo("g") == 0 && contact.memberCount <= 0 && contact.parent != null) {
                            contact.parent.children.removeElement(contact);
                            this.removeFromAliasIndexes(contact, false);
                            this.onContactRemoved(contact);
                        }
                        contact = contact.parent;
                    }
                    break;
                }
                ++i;
            }
        }
    }

    private void notifyRenamed(Contact contact) {
        try {
            int n = this.listeners.size();
            for (int i = 0; i < n; ++i) {
                try {
                    ((ContactListListener)this.listeners.elementAt(i)).onContactRenamed(contact);
                    continue;
                }
                catch (Throwable throwable) {
                    LogFile.GetInstance().Write("ContactList.OnContactListEntryRename Exception: " + throwable.toString());
                    continue;
                }
            }
        }
        catch (Throwable throwable) {
            LogFile.GetInstance().Write("ContactList.OnContactListEntryRename Exception: " + throwable.toString());
        }
    }

    /**
     * Sends onContactListLoaded to every listener; an exception from one is logged and does not
     * stop the others.
     */
    private final void clearTemporaries() {
        try {
            int n = this.listeners.size();
            int i = 0;
            while (i < n) {
                try {
                    ((ContactListListener)this.listeners.elementAt(i)).onContactListLoaded();
                }
                catch (Throwable throwable) {
                    LogFile.GetInstance().Write("ContactList.OnContactListFinishXMLLoading Exception: " + throwable.toString());
                }
                ++i;
            }
        }
        catch (Throwable throwable) {
            LogFile.GetInstance().Write("ContactList.OnContactListFinishXMLLoading Exception: " + throwable.toString());
        }
    }

    /**
     * A null contact is ignored. Groups and metacontacts also get a new path, and their
     * descendants follow.
     */
    private void setDisplayName(Contact contact, String displayName) {
        boolean removed = false;
        if (contact == null) {
            return;
        }
        // A metacontact leaves the contact index before its path changes and is added back under
        // the new path below.
        if (contact.isMetaContact()) {
            removed = true;
            this.removeContactFromIndexes(contact, false);
        }
        contact.setDisplayNameParts(displayName, null, null);
        if (contact.isGroupChat()) {
            boolean hasUnknownName = false;
            // A group chat is flagged when it shows a non-empty name that differs from its own
            // name.
            if (displayName != null && displayName.length() > 0 && !StringUtils.namesEqual(displayName, contact.name)) {
                hasUnknownName = true;
            }
            contact.setUnknownFlag(hasUnknownName);
        }
        if (contact.isGroup() || removed) {
            String oldDisplayPath = contact.path;
            // 58 is ':'. Searching from length - 2 skips the trailing colon. For "Friends:Work:"
            // the separator is found at 7, the prefix is "Friends:" and the new path is "Friends:"
            // + escaped name + ":". A top-level path such as "Work:" gives -1 and an empty prefix.
            int separatorPos = oldDisplayPath.lastIndexOf(58, oldDisplayPath.length() - 2);
            String prefix = oldDisplayPath.substring(0, separatorPos + 1);
            String newPath = prefix + StringUtils.escape(displayName) + ":";
            // The alias entry is removed while path still holds the old key, then re-added under
            // the new path.
            this.removeFromAliasIndexes(contact, false);
            contact.path = newPath;
            this.addGroupContact(contact, false);
            if (removed) {
                this.addContact(contact, false);
            }
            this.renameChildren(contact, oldDisplayPath, newPath);
        }
        this.notifyRenamed(contact);
    }

    private void renameChildren(Contact contact, String oldPrefix, String newPrefix) {
        int n = contact.children.size();
        int i = 0;
        while (i < n) {
            Contact child = (Contact)contact.children.elementAt(i);
            if (!child.isGroup() && !child.isMetaContact()) {
                if (child.isContact() || child.isGroupChat()) {
                    // Plain contacts and group chats carry their parent's path. The parent has
                    // already been rewritten when this runs, so they pick up the new path.
                    // Children of any other type, such as "t" placeholders, are left alone.
                    child.path = child.parent.path;
                }
            } else {
                this.removeFromAliasIndexes(child, false);
                // Descendant groups and metacontacts keep the part of their path after the renamed
                // prefix. With old "Friends:Work:" and new "Friends:Office:", "Friends:Work:Team:"
                // becomes "Friends:Office:Team:". Every such path is expected to start with
                // oldPrefix.
                child.path = newPrefix + child.path.substring(oldPrefix.length(), child.path.length());
                this.addGroupContact(child, false);
                this.renameChildren(child, oldPrefix, newPrefix);
            }
            ++i;
        }
    }

    private void onContactRemoved(Contact contact) {
        try {
            int n = this.listeners.size();
            for (int i = 0; i < n; ++i) {
                try {
                    ((ContactListListener)this.listeners.elementAt(i)).onContactRemoved(contact);
                    continue;
                }
                catch (Throwable throwable) {
                    LogFile.GetInstance().Write("ContactList.OnContactListRemove Exception: " + throwable.toString());
                    continue;
                }
            }
        }
        catch (Throwable throwable) {
            LogFile.GetInstance().Write("ContactList.OnContactListRemove Exception: " + throwable.toString());
        }
    }

    /**
     * This is a two-level index: lowercased medium, then lowercased name, leading to a
     * ContactBucket. Only contacts, metacontacts and group chats are indexed, and medium and name
     * must be non-null. Adding the same entry twice stores it twice.
     */
    private void indexContact(Contact contact, Hashtable contactIndex) {
        if (contact != null && (contact.isContact() || contact.isMetaContact() || contact.isGroupChat())) {
            Hashtable serviceIndex = (Hashtable)contactIndex.get(contact.medium.toLowerCase(Locale.US));
            if (serviceIndex == null) {
                serviceIndex = new Hashtable();
                contactIndex.put(contact.medium.toLowerCase(Locale.US), serviceIndex);
            }
            ContactBucket bucket = (ContactBucket)serviceIndex.get(contact.name.toLowerCase(Locale.US));
            if (bucket == null) {
                bucket = new ContactBucket();
                serviceIndex.put(contact.name.toLowerCase(Locale.US), bucket);
            }
            bucket.contacts.addElement(contact);
        }
    }

    private void notifyContactDisabled(Contact contact) {
        try {
            int n = this.listeners.size();
            for (int i = 0; i < n; ++i) {
                try {
                    ((ContactListListener)this.listeners.elementAt(i)).onDisableRemoveStuffUpdated(contact);
                    continue;
                }
                catch (Throwable throwable) {
                    LogFile.GetInstance().Write("ContactList.OnContactListUpdateDisableRemoveStuff Exception: " + throwable.toString());
                    continue;
                }
            }
        }
        catch (Throwable throwable) {
            LogFile.GetInstance().Write("ContactList.OnContactListUpdateDisableRemoveStuff Exception: " + throwable.toString());
        }
    }

    /**
     * altIndex selects the secondary tables, which clearContactList resets when clearSecondary is
     * set; otherwise the primary ones are used.
     */
    private void addContact(Contact contact, boolean altIndex) {
        if (altIndex) {
            this.indexContact(contact, this.accountTables);
        } else {
            this.indexContact(contact, this.byGroupKey);
        }
    }

    /**
     * This adds the entry to lookupIndex. Groups, sections and metacontacts go into a two-level
     * table keyed by lowercased section, then by lowercased path with a trailing colon ensured.
     * Plain contacts and group chats are skipped. Section and path must be non-null.
     */
    private void removeFromIndex(Contact contact, Hashtable lookupIndex) {
        if (contact != null && !contact.isContact() && !contact.isGroupChat()) {
            Hashtable keyIndex = (Hashtable)lookupIndex.get(contact.section.toLowerCase(Locale.US));
            if (keyIndex == null) {
                keyIndex = new Hashtable();
                lookupIndex.put(contact.section.toLowerCase(Locale.US), keyIndex);
            }
            String pathKey = contact.path;
            if (pathKey != null && !pathKey.endsWith(":")) {
                pathKey = pathKey + ":";
            }
            // Hashtable.put returns the previous value. A second entry under the same section and
            // path turns the slot into a ContactBucket holding both, and later entries are
            // appended to it. Readers of this table must accept either a Contact or a
            // ContactBucket as the value.
            Object existing = keyIndex.put(pathKey.toLowerCase(Locale.US), contact);
            if (existing != null) {
                if (existing instanceof Contact) {
                    ContactBucket bucket = new ContactBucket();
                    bucket.contacts.addElement((Contact)existing);
                    bucket.contacts.addElement(contact);
                    keyIndex.put(pathKey.toLowerCase(Locale.US), bucket);
                } else if (existing instanceof ContactBucket) {
                    ContactBucket bucket = (ContactBucket)existing;
                    bucket.contacts.addElement(contact);
                    keyIndex.put(pathKey.toLowerCase(Locale.US), bucket);
                }
            }
        }
    }

    /**
     * Same table choice as addContact, for the alias index.
     */
    private void addGroupContact(Contact contact, boolean altIndex) {
        if (altIndex) {
            this.removeFromIndex(contact, this.altContactsByIdentity);
        } else {
            this.removeFromIndex(contact, this.aliases);
        }
    }

    private void notifyServerGroupUpdated(Contact contact) {
        try {
            int n = this.listeners.size();
            for (int i = 0; i < n; ++i) {
                try {
                    ((ContactListListener)this.listeners.elementAt(i)).onServerGroupUpdated(contact);
                    continue;
                }
                catch (Throwable throwable) {
                    LogFile.GetInstance().Write("ContactList.OnContactListUpdateServerGroup Exception: " + throwable.toString());
                    continue;
                }
            }
        }
        catch (Throwable throwable) {
            LogFile.GetInstance().Write("ContactList.OnContactListUpdateServerGroup Exception: " + throwable.toString());
        }
    }

    private void notifyStatusUpdated(Contact contact) {
        try {
            int n = this.listeners.size();
            for (int i = 0; i < n; ++i) {
                try {
                    ((ContactListListener)this.listeners.elementAt(i)).onStatusUpdated(contact);
                    continue;
                }
                catch (Throwable throwable) {
                    LogFile.GetInstance().Write("ContactList.OnContactListUpdateStatus Exception: " + throwable.toString());
                    continue;
                }
            }
        }
        catch (Throwable throwable) {
            LogFile.GetInstance().Write("ContactList.OnContactListUpdateStatus Exception: " + throwable.toString());
        }
    }

    /**
     * Walks like matchAndRemove to the group named by groupPath under section groupName. It
     * returns the existing or newly created entry there, creating the section and any missing
     * groups on the way.
     */
    private Contact findOrCreateContact(Contact contact, String serviceName, String accountName, String displayName, String groupName,
            String groupPath, String nick, String subId, String groupKey, boolean isExtendedMeta, String userId, String status,
            boolean pagerVisible, int groupChatMode) {
        String path = groupPath;
        Contact found = null;
        if (contact.type != null && contact.type.compareTo("s") == 0) {
            if (!StringUtils.safeEquals(contact.name, groupName)) {
                return null;
            }

            if (groupPath.length() == 0) {
                return this.createContact(contact, serviceName, accountName, displayName, groupName, nick, subId, groupKey, userId, status, pagerVisible, groupChatMode);
            }
        } else if (contact.type != null && (contact.type.compareTo("g") == 0 || contact.type.compareTo("mc") == 0 && isExtendedMeta)) {
            String remainder = "";
            int colonIndex = groupPath.indexOf(':');
            if (colonIndex < 0) {
                colonIndex = groupPath.length();
            }

            String segment = StringUtils.unescape(groupPath.substring(0, colonIndex));
            if (colonIndex < groupPath.length()) {
                remainder = groupPath.substring(colonIndex + 1, groupPath.length());
            }
            path = remainder;

            if (!StringUtils.safeEquals(segment, contact.name)) {
                return null;
            }

            if (remainder.length() == 0) {
                return this.createContact(contact, serviceName, accountName, displayName, groupName, nick, subId, groupKey, userId, status, pagerVisible, groupChatMode);
            }
        }

        int childCount = contact.children.size();
        int index = 0;
        while (index < childCount && found == null) {
            found = this.findOrCreateContact((Contact)contact.children.elementAt(index), serviceName, accountName, displayName, groupName, path, nick, subId, groupKey, isExtendedMeta, userId, status, pagerVisible, groupChatMode);
            ++index;
        }

        // Nothing matched anywhere under the root, so the section named groupName is created and
        // the walk is retried from it. A missing section therefore exists before any of its groups
        // are created.
        if (found == null && contact == this.rootContact) {
            Contact sectionContact = this.createContact(this.rootContact, "SECTION", groupName, null, groupName, null, null, "", null, null, false, -1);
            found = this.findOrCreateContact(sectionContact, serviceName, accountName, displayName, groupName, path, nick, subId, groupKey, isExtendedMeta, userId, status, pagerVisible, groupChatMode);
        }

        // Create the missing groups of the remaining path, then the entry itself
        if (found == null && (contact.isGroup() || contact.isSection())) {
            // Each pass unescapes one segment and creates a group under the previous one.
            // createContact hands back an existing child with the same name, medium and section,
            // so groups that already exist are reused.
            String workingPath = path;
            Contact groupRoot = contact;
            while (workingPath.length() > 0) {
                String nextSegment = "";
                int nextDelimiter = workingPath.indexOf(':');
                if (nextDelimiter < 0) {
                    nextDelimiter = workingPath.length();
                }

                String parsedName = StringUtils.unescape(workingPath.substring(0, nextDelimiter));
                if (nextDelimiter < workingPath.length()) {
                    nextSegment = workingPath.substring(nextDelimiter + 1, workingPath.length());
                }
                workingPath = nextSegment;

                // Each created group gets the group key up to where the still-unparsed path
                // begins. With groupKey "Friends:Work:" and path "Friends:Work:", the first pass
                // creates "Friends" with key "Friends:" (indexOf of "Work:" is 8). The second pass
                // has nothing left to parse, so it creates "Work" with the full key.
                String nextGroupKey = nextSegment.length() > 0 ? groupKey.substring(0, groupKey.indexOf(nextSegment)) : groupKey;
                groupRoot = this.createContact(groupRoot, "GROUP", parsedName, parsedName, groupName, nick, subId, nextGroupKey, null, null, false, -1);
            }

            Contact createdContact = this.createContact(groupRoot, serviceName, accountName, displayName, groupName, nick, subId, groupKey, userId, status, pagerVisible, groupChatMode);
            // createContact returns null only for a null accountName; in that case the deepest
            // group is returned instead.
            if (createdContact != null) {
                found = createdContact;
            } else {
                found = groupRoot;
            }
        }

        return found;
    }

    private void notifyStatusMessageUpdated(Contact contact) {
        try {
            int n = this.listeners.size();
            for (int i = 0; i < n; ++i) {
                try {
                    ((ContactListListener)this.listeners.elementAt(i)).onStatusMessageUpdated(contact);
                    continue;
                }
                catch (Throwable throwable) {
                    LogFile.GetInstance().Write("ContactList.OnContactListUpdateStatusMessage Exception: " + throwable.toString());
                    continue;
                }
            }
        }
        catch (Throwable throwable) {
            LogFile.GetInstance().Write("ContactList.OnContactListUpdateStatusMessage Exception: " + throwable.toString());
        }
    }

    /**
     * Returns the matching child of contact or appends a new one whose type follows serviceName
     * and pagerVisible, registers it in the indexes and notifies listeners.
     */
    private Contact createContact(Contact contact, String serviceName, String accountName, String displayName, String groupName,
            String nick, String subId, String groupKey, String userId, String status, boolean pagerVisible, int groupChatMode) {
        // A null account name creates nothing, and callers get null.
        if (accountName == null) {
            return null;
        }
        Vector children = contact.children;
        int childCount = children.size();
        int index = 0;
        Contact match = null;
        boolean exists = false;
        // An existing child with the same name, medium and section is returned rather than
        // duplicated. When status is given it must also equal the child's instanceId, which is
        // where status is stored for group chats.
        while (index < childCount) {
            if (StringUtils.safeEquals(accountName, ((Contact)children.elementAt(index)).getName()) 
                    && StringUtils.safeEquals(serviceName, ((Contact)children.elementAt(index)).getMedium())
                    && StringUtils.safeEquals(groupName, ((Contact)children.elementAt(index)).getSection()) 
                    && (status == null || StringUtils.safeEquals(status, ((Contact)children.elementAt(index)).instanceId))) {
                match = (Contact)children.elementAt(index);
                exists = true;
                break;
            }
            ++index;
        }
        if (exists) {
            return match;
        }

        Contact newContact = new Contact(serviceName, accountName, groupName, displayName, null, null, "offline", groupKey);
        newContact.autoCreated = true;
        newContact.sortOrder = contact.sortOrder;

        // Groups and sections get no status, no contact-index entry and no detail fill below.
        // Groups and metacontacts get a "t" placeholder child.
        if (serviceName.compareTo("GROUP") == 0) {
            Contact placeholder = new Contact();
            placeholder.type = "t";
            newContact.children.addElement(placeholder);
            placeholder.parent = newContact;
            newContact.type = "g";
            contact.children.addElement(newContact);
            newContact.parent = contact;
            newContact.sortOrder = newContact.parent.sortOrder;
            // The new group is already the last child here, so this overwrites the line above with
            // parent.sortOrder + 1. A parent with sortOrder 3 gives the group 4.
            newContact.sortOrder = ((Contact)newContact.parent.children.lastElement()).sortOrder + 1;
            newContact.displayName = newContact.name;
            newContact.expandable = true;
            this.addGroupContact(newContact, false);
        } else if (serviceName.compareTo("SECTION") == 0) {
            newContact.viewMode = 4;
            newContact.pinned = true;
            newContact.expandable = true;
            newContact.section = accountName;
            newContact.displayName = ContactList.normalizeGroupName(newContact.name);
            newContact.type = "s";
            contact.children.addElement(newContact);
            newContact.parent = contact;
            newContact.sortOrder = newContact.parent.sortOrder;
            this.addGroupContact(newContact, false);
        } else {
            if (serviceName.compareTo("METACONTACT") == 0) {
                Contact placeholder = new Contact();
                placeholder.type = "t";
                newContact.children.addElement(placeholder);
                placeholder.parent = newContact;
                newContact.type = "mc";
                contact.children.addElement(newContact);
                newContact.parent = contact;
                newContact.displayName = newContact.name;
                newContact.metaContactKey = StringUtils.escape(newContact.name) + ":";
                // Metacontacts go into the alias index here and into the contact index below,
                // under their name with an escaped, colon-terminated metaContactKey.
                this.addGroupContact(newContact, false);
            } else if (pagerVisible) {
                newContact.type = "gc";
                newContact.instanceId = status;
                newContact.groupChat = true;
                contact.children.addElement(newContact);
                newContact.parent = contact;
                // A groupChatMode below zero keeps the default autoJoin; 0 turns it off and any
                // other value turns it on.
                newContact.autoJoin = groupChatMode < 0 ? newContact.autoJoin : groupChatMode != 0;
            } else {
                newContact.type = "c";
                contact.children.addElement(newContact);
                newContact.parent = contact;
            }
            this.updateStatus(newContact, true);
            this.addContact(newContact, false);

            String effectiveDisplayName = displayName;
            String effectiveNick = nick;
            String effectiveSubId = subId;
            String effectiveUserId = userId;
            String effectiveStatus = null;
            String effectiveStatusMessage = null;

            // Fill missing details from entries of the same contact elsewhere in the list
            ContactBucket existingContacts;
            // This runs only when no nick was given. For each field, the first non-empty value
            // among indexed entries of the same service and name wins, and values passed in are
            // never overwritten.
            if (StringUtils.isEmpty(nick) && (existingContacts = ContactList.getInstance().getContacts(serviceName, newContact.name)) != null
                    && !existingContacts.contacts.isEmpty()) {
                Iterator iterator = existingContacts.contacts.iterator();
                while (iterator.hasNext()) {
                    Contact existing = (Contact)iterator.next();
                    if (StringUtils.isEmpty(effectiveNick)) {
                        effectiveNick = existing.nick;
                    }
                    if (StringUtils.isEmpty(effectiveSubId)) {
                        effectiveSubId = existing.subId;
                    }
                    if (StringUtils.isEmpty(effectiveDisplayName)) {
                        effectiveDisplayName = existing.displayName;
                    }
                    if (StringUtils.isEmpty(effectiveStatus)) {
                        effectiveStatus = existing.status;
                    }
                    if (StringUtils.isEmpty(effectiveStatusMessage)) {
                        effectiveStatusMessage = existing.statusMessage;
                    }
                    if (StringUtils.isEmpty(effectiveUserId)) {
                        effectiveUserId = existing.userId;
                    }
                }
            }

            this.updateContact(newContact, effectiveDisplayName, effectiveStatus, effectiveStatusMessage, null, null, true,
                    effectiveNick, effectiveSubId, effectiveUserId, newContact.autoJoin, newContact.avatar, newContact.priority, false);

            // The first indexed entry for this service and account is handed to updateContacts
            // with its current state.
            ContactBucket remoteContacts = ContactList.getInstance().getContacts(serviceName, accountName);
            Contact remoteContact = remoteContacts != null && !remoteContacts.contacts.isEmpty() ?
                    (Contact)remoteContacts.contacts.firstElement() : null;

            if (remoteContact != null) {
                this.updateContacts(remoteContact.getMedium(), remoteContact.name, remoteContact.section, remoteContact.displayName,
                        remoteContact.status, remoteContact.statusMessage, remoteContact.description, remoteContact.location, remoteContact.autoCreated,
                        remoteContact.userId, remoteContact.nick, remoteContact.subId, remoteContact.clientName, null,
                        remoteContact.instanceId, remoteContact.autoJoin ? 1 : 0, remoteContact.avatar, remoteContact.priority, true);
            }
        }

        // Listeners hear about every new entry, including groups and sections.
        this.notifyContactAdded(newContact);
        return newContact;

    }

    /**
     * Writes a count, then each contact's fields in a fixed order, then its attribute count and
     * key/value pairs. A reader must consume fields in exactly this order. A null vector writes
     * only the count 0, the same as an empty one.
     */
    private static final void appendStrings(StringBuilder stringBuilder, Vector strings) {
        if (strings != null) {
            StringUtils.appendInt(stringBuilder, strings.size());
            Enumeration e = strings.elements();
            while (e.hasMoreElements()) {
                Contact str = (Contact)e.nextElement();
                StringUtils.appendString(stringBuilder, str.section);
                StringUtils.appendString(stringBuilder, str.medium);
                StringUtils.appendString(stringBuilder, str.name);
                StringUtils.appendString(stringBuilder, str.instanceId);
                StringUtils.appendString(stringBuilder, str.displayName);
                StringUtils.appendString(stringBuilder, str.status);
                StringUtils.appendString(stringBuilder, str.statusMessage);
                StringUtils.appendString(stringBuilder, str.description);
                StringUtils.appendString(stringBuilder, str.location);
                StringUtils.appendBoolean(stringBuilder, str.autoCreated);
                StringUtils.appendString(stringBuilder, str.path);
                StringUtils.appendString(stringBuilder, str.serverGroup);
                StringUtils.appendString(stringBuilder, str.serverName);
                StringUtils.appendString(stringBuilder, str.originalName);
                StringUtils.appendString(stringBuilder, str.originalGroup);
                StringUtils.appendString(stringBuilder, str.userId);
                StringUtils.appendString(stringBuilder, str.subId);
                StringUtils.appendString(stringBuilder, str.nick);
                StringUtils.appendString(stringBuilder, str.avatar);
                StringUtils.appendString(stringBuilder, str.type);
                StringUtils.appendString(stringBuilder, str.resource);
                StringUtils.appendString(stringBuilder, str.clientName);
                StringUtils.appendBoolean(stringBuilder, str.hidden);
                StringUtils.appendString(stringBuilder, str.remark);
                StringUtils.appendBoolean(stringBuilder, str.autoJoin);
                StringUtils.appendInt(stringBuilder, str.priority);
                StringUtils.appendInt(stringBuilder, (str.attributes != null ? str.attributes.size() : 0));
                if (str.attributes != null) {
                    Iterator entries = str.attributes.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry entry = (Map.Entry)entries.next();
                        StringUtils.appendString(stringBuilder, (String)entry.getKey());
                        StringUtils.appendString(stringBuilder, (String)entry.getValue());
                    }
                }
            }
            return;
        }
        StringUtils.appendInt(stringBuilder, 0);
    }

    private void notifyGroupListChanged() {
        try {
            int n = this.listeners.size();
            for (int i = 0; i < n; ++i) {
                try {
                    ((ContactListListener)this.listeners.elementAt(i)).onGroupAdded();
                    continue;
                }
                catch (Throwable throwable) {
                    LogFile.GetInstance().Write("ContactList.OnContactList_group_add Exception: " + throwable.toString());
                    continue;
                }
            }
        }
        catch (Throwable throwable) {
            LogFile.GetInstance().Write("ContactList.OnContactList_group_add Exception: " + throwable.toString());
        }
    }

}
