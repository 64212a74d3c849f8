package com.belravo.trillian.android;

import android.graphics.Bitmap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

// Trillian contact list store.
// Keeps the contact tree, its lookup tables and its listeners in one place.
public class ContactList {

    public static interface ContactFilter
    {
        boolean matches(Contact c);
    }

    public static interface ContactIndexFilter
    {
        boolean matchesAt(Contact c, int idx);
    }

    public static interface ContactListListener
    {
        void onContactCreated(Contact c);
        void onGroupAdded(String name, String group);
        void onContactRemoved(Contact c);
        void onContactRenamed(Contact c);
        void onContactBlocked(Contact c);
        void onContactPending(Contact c);
        void onContactIdleChanged(Contact c);
        void onContactOnlineChanged(Contact c);
        void onContactPresenceChanged(Contact c);
        void onContactInfoChanged(Contact c);
        void onContactMoved(Contact c, Contact g1, Contact g2);
        void onContactMuted(Contact c);
        void onContactAlertChanged(Contact c);
        void onContactAdded(Contact c);
        void onContactGroupChanged(Contact c);
        void onContactAliasChanged(Contact c, String alias, String service);
        void onContactAvatarChanged(Contact c);
        void onConnectionStateChanged(boolean inProgress, boolean successful);
        void onContactListChanged();
        void onBatchOperationsComplete();
        void onContactNicknameChanged(Contact c);
        void onContactAvatarUpdated(Contact c);
        void onContactListReset();
        void onContactListLoaded();
        void onContactFoundInSearch(Contact c);
        void onAvatarUpdated2(Contact c);
    }

    public class ContactListPayload
    {
        String  xml;
        String  compactData;
        String  checksum;
    }

    public class ContactBucket
    {
        Vector  contacts = new Vector<>(1);
    }

    private static ThemeResources2.ThemeChangeListener themeListener;
    private static final int            backgroundKey = BackgroundExecutor.nextId();
    private static ContactList instance = new ContactList();
    private static BatchScheduler contactHelper = new BatchScheduler();
    public static int clientVersion = TaskQueue.getInstance().generateId();

    private Hashtable groupsByName;
    private Hashtable groupTables;
    private Hashtable contactsByEmail;
    private Hashtable accountsByKey;
    private Contact rootContact;
    private Contact rootContact2;
    private String groupSetName;
    private Vector pendingBatchOps;
    private Hashtable byGroupKey = new Hashtable<>();
    private Hashtable accountTables = new Hashtable<>();
    private Hashtable aliases = new Hashtable<>();
    private Hashtable altContactsByIdentity = new Hashtable<>();
    private Hashtable flagsById = new Hashtable<>();
    private Vector listeners = new Vector<>(3);
    private XmlParser contactListHelper = new XmlParser();
    private Vector changedContacts = new Vector<>(7);
    private boolean loaded = false;
    private boolean updating = false;
    private Vector removedContacts = new Vector<>();
    private Hashtable contactAttributes = new Hashtable<>();

    /**
     * One node type for every tree entry; the type string tells them apart: "c" contact, "mc"
     * metacontact, "g" group, "gc" group chat, and parser tag names such as "s" and "t".
     */
    public final static class Contact 
    {
        public class LoadFlag
        {
            boolean found = false;
        }

        /**
         * Crops the avatar to a circle edged in the theme accent colour; its key string differs
         * from the square renderer's.
         */
        class RoundAvatarRenderer implements AvatarImageHolder.AvatarImageRenderer
        {
            @Override
            public String getKey()
            {
                return "ContactListTreeHelper.GetRoundAvatar";
            }

            @Override
            public Bitmap process(Bitmap bmp, Bitmap original, boolean cached)
            {
                return ContactListTreeHelper.cropToCircle(bmp, ThemeResources2.getInstance().getAccentColor(), true);
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void release()
            {
            }
        }

        /**
         * Returns the bitmap unchanged; only the key tells its output apart from the round one.
         */
        class SquareAvatarRenderer implements AvatarImageHolder.AvatarImageRenderer
        {
            @Override
            public String getKey()
            {
                return "ContactListTreeHelper.GetSquareAvatar";
            }

            @Override
            public Bitmap process(Bitmap bmp, Bitmap original, boolean cached)
            {
                return bmp;
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void release()
            {
            }
        }

        class SortEntry
        {
            String  name;
            String  label;
            int     rank;
        }

        private int                 sortIndex;
        private String              serviceName;
        private boolean             locked;
        private String              mutedUntil;
        private Object              userData;
        private Vector              memberNames;
        private Hashtable           attributes;
        private Hashtable           extraAttributes;
        private String              title;
        private String              secondaryName;
        private AvatarImageHolder   avatarCache;
        private AvatarImageHolder   fallbackAvatar;
        private String              avatarPath;
        private String              avatarKey;
        private int                 unreadCount;
        private Hashtable           properties;
        private String              alias;
        private int                 flags;
        private String              label2 = "";
        private String              handle = null;
        private boolean             expanded = false;
        private int                 serverId = -1;
        private int                 localId = -1;
        private boolean             refreshing = false;
        private boolean             needsReload = false;
        private boolean             avatarRefreshing = false;
        private Vector              children = new Vector<>();
        private Contact             parent = null;
        private int                 priority = 255;
        private boolean             visible = false;
        private String              type;
        private String              group;
        private String              name;
        private String              service;
        private String              subtitle;
        private String              displayName;
        private String              iconPath;
        private String              status;
        private String              statusDetail;
        private boolean             muted;
        private boolean             blocked;

        public String getDisplayText()
        {
            return resolveDisplayName(null);
        }

        /**
         * Contacts and group chats fall back to name for any null part. Other nodes use only the
         * first argument, which also replaces name; the other two are ignored.
         */
        public void setNameParts(String name, String disambiguationName, String fullNameDisambig)
        {
            if (this.isContact() || this.isGroupChat())
            {
                this.subtitle = name != null ? name : this.name;
                this.displayName = disambiguationName != null ? disambiguationName : this.name;
                this.iconPath = fullNameDisambig != null ? fullNameDisambig : this.name;
            }
            else
            {
                this.subtitle = name;
                this.name = name;
            }
        }

        /**
         * Precedence: the parent metacontact's text, then subtitle (group chats only when locked),
         * iconPath, then displayName. Each is taken only if non-empty and not equal to name
         * ignoring case. Next comes "title secondaryName" for non-group-chats, then an Astra
         * member list, else name. found is reset on entry and set only when a member list is
         * returned.
         */
        public String resolveDisplayName(final LoadFlag found)
        {
            if (found != null)
                found.found = false;

            // Members of a metacontact all show the metacontact's text, so they read as one entry.
            if (getParent() != null && getParent().isMultiChat())
                return getParent().getDisplayText();

            if ((isGroupChat() ? isLocked() : true) && !StringUtils.isEmpty(subtitle) && !StringUtils.areEqualIgnoreCase(subtitle, name))
                return subtitle;
            if (!StringUtils.isEmpty(iconPath) && !StringUtils.areEqualIgnoreCase(iconPath, name))
                return iconPath;
            if (!StringUtils.isEmpty(displayName) && !StringUtils.areEqualIgnoreCase(displayName, name))
                return displayName;
            // title "Ann" with secondaryName "Lee" gives "Ann Lee"; title alone gives "Ann " with
            // a trailing space; secondaryName alone gives "Lee".
            if (!isGroupChat() && (!StringUtils.isEmpty(title) || !StringUtils.isEmpty(secondaryName)))
                return (!StringUtils.isEmpty(title) ? title + " " : "") + (!StringUtils.isEmpty(secondaryName) ? secondaryName : "");

            // Astra group chats are labelled with the names of their other members
            if (isGroupChat() && StringUtils.areEqualIgnoreCase(group, "ASTRA"))
            {
                if (memberNames != null && memberNames.size() > 0)
                {
                    String memberList = "";

                    for (String memberName : (Vector<String>) getSortedNames())
                    {
                        // Skip business contacts and our own account
                        if (MessageWindows.getInstance().isBusinessContact(memberName, getGroup()) ||
                            StringUtils.areEqualIgnoreCase(memberName, TrillianAPI.GetInstance().GetAstraAccountName()))
                            continue;

                        Contact contact = ContactList.getInstance().lookupContact(service, group, memberName);
                        String contactLabel;

                        // Members not found in the list are shown by their formatted user name.
                        if (contact == null)
                        {
                            contactLabel = StringUtils.formatUserName(memberName.trim());
                            memberList += (memberList.length() > 0 ? ", " : "") + contactLabel;
                            continue;
                        }
                        contactLabel = contact.getDisplayText();

                        // Known members show title, else secondaryName, else the first word of
                        // their display text: "Ann Lee" gives "Ann". A one-word display text
                        // leaves that member out.
                        if (!StringUtils.isBlank(contact.getTitle()))
                            contactLabel = contact.getTitle().trim();
                        else if (!StringUtils.isBlank(contact.getSecondaryName()))
                            contactLabel = contact.getSecondaryName().trim();
                        else
                        {
                            int j = contactLabel.trim().indexOf(' ');

                            if (j <= 0)
                                continue;
                            contactLabel = contactLabel.substring(0, j);
                        }

                        memberList += (memberList.length() > 0 ? ", " : "") + contactLabel;
                    }

                    // If every member was skipped, name is returned and found stays false.
                    if (memberList.length() > 0)
                    {
                        if (null != found)
                            found.found = true;
                        return memberList;
                    }
                }
                return name;
            }
            return name;
        }

        public void setBlocked(boolean blocked) {
            this.blocked = blocked;
        }

        /**
         * Only group chats with flag bit 0x400 set, whose label came from the member list, get two
         * avatars. Any exception yields null.
         */
        public ContactListTreeHelper.AvatarSources getDoubleAvatarSources()
        {
            if (isGroupChat() && (getFlags() & 0x400) == 1024)
            {
                LoadFlag flag = new LoadFlag();
                resolveDisplayName(flag);
                if (!flag.found)
                    return null;

                try
                {
                    Iterator iterator = getSortedNames().iterator();
                    int count = 0;
                    Contact first = null;
                    Contact second = null;
                    String firstName = null;
                    String secondName = null;

                    // Pick the first two members other than business contacts and our own account
                    while (iterator.hasNext())
                    {
                        String memberName = (String)iterator.next();
                        if (MessageWindows.getInstance().isBusinessContact(memberName, getGroup()) ||
                            StringUtils.areEqualIgnoreCase(memberName, TrillianAPI.GetInstance().GetAstraAccountName()))
                            continue;

                        // count covers only members that passed the filter. Missing contacts keep
                        // their raw member name with a null Contact.
                        count++;
                        Contact contact = ContactList.getInstance().lookupContact(getService(), getGroup(), memberName);
                        if (count == 1)
                        {
                            if (contact != null)
                                memberName = contact.getDisplayText();
                            firstName = memberName;
                            first = contact;
                        }
                        else
                        {
                            if (contact != null)
                                memberName = contact.getDisplayText();
                            secondName = memberName;
                            second = contact;
                        }
                        if (count >= 2)
                            break;
                    }

                    // Fewer than two eligible members means no double avatar.
                    if (first == null && firstName == null || second == null && secondName == null)
                        return null;

                    ContactListTreeHelper.AvatarSources sources = new ContactListTreeHelper.AvatarSources();
                    sources.avatarA = ContactListTreeView.getAvatarImage(first);
                    sources.nameA = firstName;
                    if (first != null)
                    {
                        sources.firstNameA = first.getTitle();
                        sources.lastNameA = first.getSecondaryName();
                    }
                    sources.avatarB = ContactListTreeView.getAvatarImage(second);
                    sources.nameB = secondName;
                    if (second != null)
                    {
                        sources.firstNameB = second.getTitle();
                        sources.lastNameB = second.getSecondaryName();
                    }

                    // Each side is recorded only when it resolved, so values from an earlier call
                    // stay for a side that did not. setProperty notifies listeners whenever a
                    // value changes.
                    if (first != null)
                    {
                        setProperty("lastDoubleAvatarUsername1", first.getUserName());
                        setProperty("lastDoubleAvatarFirstname1", first.getTitle());
                        setProperty("lastDoubleAvatarLastname1", first.getSecondaryName());
                    }
                    if (second != null)
                    {
                        setProperty("lastDoubleAvatarUsername2", second.getUserName());
                        setProperty("lastDoubleAvatarFirstname2", second.getTitle());
                        setProperty("lastDoubleAvatarLastname2", second.getSecondaryName());
                    }
                    if (firstName != null)
                        setProperty("lastDoubleAvatarDisplayname1", firstName);
                    if (secondName != null)
                        setProperty("lastDoubleAvatarDisplayname2", secondName);

                    return sources;
                }
                catch (Throwable e)
                {
                }
            }
            return null;
        }

        public void setTitle(String title)
        {
            this.title = title;
        }

        public boolean isBlocked()
        {
            return this.blocked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        /**
         * For a metacontact, returns the first child of type contact. Otherwise, or when there is
         * none, returns this node.
         */
        public Contact getContactOrSelf()
        {
            if (isMultiChat())
            {
                int size = children.size();
                for (int i = 0; i < size; i++)
                {
                    Contact c = (Contact)children.elementAt(i);
                    if (c.isContact()) return c;
                }
            }
            return this;
        }

        public void setSecondaryName(String secondaryName)
        {
            this.secondaryName = secondaryName;
        }

        /**
         * @param a_contact - the medium to look for
         * @return - the member contact on that medium, this contact if it matches itself, or null
         */
        public Contact findContactInGroup(final String a_contact)
        {
            // Matches on the medium, getGroup(), ignoring case. A metacontact checks its children
            // first and then itself.
            if (this.isMultiChat())
            {
                final int size = children.size();

                for (int j = 0; j < size; j++)
                {
                    Contact child = (Contact)children.elementAt(j);
                    if (child.isContact() && StringUtils.areEqualIgnoreCase(child.getGroup(), a_contact))
                        return child;
                }

                if (!StringUtils.areEqualIgnoreCase(getGroup(), a_contact))
                {
                    return null;
                }
            }
            else if (!StringUtils.areEqualIgnoreCase(getGroup(), a_contact))
            {
                return null;
            }

            return this;
        }

        /**
         * Zero or negative clears the mute; otherwise stores the milliseconds as a decimal string.
         */
        public void setMutedUntil(long timeMillis)
        {
            if (timeMillis <= 0)
            {
                mutedUntil = null;
                return;
            }

            try
            {
                mutedUntil = String.valueOf(timeMillis);
            }
            catch (Throwable e)
            {
            }
        }

        public String getTitle()
        {
            return title;
        }

        public void setPriority(int priority)
        {
            this.priority = priority;
        }

        public int getFlags()
        {
            return flags;
        }

        public void setStatus(String status, String statusDetail)
        {
            this.status = status;
            this.statusDetail = statusDetail;
        }

        public String getLabelText()
        {
            return this.label2;
        }

        /**
         * serverId is recomputed in group-chat mode from the current status, so set the status
         * first.
         */
        public void markAsGroupChat()
        {
            this.type = "gc";
            serverId = Emoticons.getSmileyId(status, true);
        }

        public Vector getMemberNames()
        {
            return memberNames;
        }

        /**
         * Creates the table on first use. Listeners are notified only when the stored value
         * changes. Hashtable rejects null keys and values with NullPointerException.
         */
        public void setProperty(String key, String value) {
            if (properties == null)
            {
                properties = new Hashtable<>();
            }

            String oldValue = (String)properties.get(key);
            properties.put(key, value);
            if (!StringUtils.areEqual(oldValue, value))
            {
                ContactList.getInstance().notifyUserInfoUpdated(this);
            }
        }

        public int getMemberCount()
        {
            return memberNames == null ? 0 : memberNames.size();
        }

        /**
         * Returns true and notifies listeners when properties were copied or merged. Remote
         * entries overwrite local ones with the same key, and local-only keys remain. It returns
         * true whenever the two tables differ, even if the local table already held every remote
         * entry.
         */
        public boolean mergeAttributes(Contact remote)
        {
            if (this == remote) return false;

            if (properties == null && remote.properties != null)
            {
                properties = (Hashtable)remote.properties.clone();
                // A node that sits in the tree does not keep the search-response marker.
                if (this.parent != null)
                {
                    properties.remove("isFromUserSearchResponse");
                }
                ContactList.getInstance().notifyUserInfoUpdated(this);
                return true;
            }

            if (properties == null || remote.properties == null) return false;
            if (properties.equals(remote.properties)) return false;

            for (Map.Entry kv : (Set<Map.Entry>)remote.properties.entrySet())
            {
                properties.put((String)kv.getKey(), (String)kv.getValue());
            }

            if (this.parent != null)
            {
                properties.remove("isFromUserSearchResponse");
            }

            ContactList.getInstance().notifyUserInfoUpdated(this);
            return true;
        }

        /**
         * Returns 0 when the name or value is missing, so a stored 0 cannot be told from absence.
         */
        public int getIntAttribute(String name)
        {
            int result = 0;

            if (name != null && extraAttributes != null)
            {
                Integer v = (Integer)extraAttributes.get(name);
                if (v != null)
                {
                    result = v;
                }
            }
            return result;
        }

        public void setUserData(Object obj)
        {
            userData = obj;
        }

        public boolean isLocked()
        {
            return this.locked;
        }

        public boolean isNotInOurList()
        {
            // Contacts outside our own list are placed under this placeholder parent
            return parent != null && StringUtils.areEqual(parent.name, "$#$#_not_in_our_cl");
        }

        /**
         * label2 is the path of escaped ancestor names, each ending in ":". For a metacontact its
         * own trailing segment is cut off: name "Bob", label2 "Friends:Bob:" gives "Friends:". The
         * result is null when label2 holds only that segment.
         */
        public String getBaseName()
        {
            if (this.label2 != null && this.name != null) {
                if (isMultiChat()) {
                    final String multiChatLabel = StringUtils.escape(name) + ":";

                    if (label2.length() == multiChatLabel.length())
                        return null;
                    else if (label2.endsWith(multiChatLabel))
                        return label2.substring(0, label2.length() - multiChatLabel.length());
                }
            }
            return label2;
        }

        public String getService()
        {
            return this.service;
        }

        public String getSecondaryName()
        {
            return secondaryName;
        }

        public String getGroup()
        {
            return this.group;
        }

        public Contact(String group, String name, String service, String subtitle, String displayName, String iconPath, String status, String labelText) {
            this(group, name, service, subtitle, displayName, iconPath, status, null, labelText);
        }

        /**
         * Icon ids are derived here from status and medium; the parser recomputes them after
         * changing those fields.
         */
        public Contact(String group, String name, String service, String subtitle, String displayName, String iconPath, String status, String statusDetail, String labelText)
        {
            type = "c";
            this.group = group;
            this.name = name;
            this.service = service;
            this.label2 = labelText;
            this.subtitle = subtitle;
            this.displayName = displayName;
            this.iconPath = iconPath;
            this.status = status;
            this.statusDetail = statusDetail;
            this.serverId = Emoticons.getSmileyId(status, false);
            this.localId = Emoticons.getMediumTypeId(group);
        }

        /**
         * Group or metacontact node; every name field starts as n2, and the medium is a fixed
         * marker.
         */
        public Contact(String n2, String s2, String st, boolean isGroupOrTeam)
        {
            this.type = isGroupOrTeam ? "g" : "mc";
            this.group = isGroupOrTeam ? "GROUP" : "METACONTACT";
            this.name = n2;
            this.subtitle = n2;
            this.displayName = n2;
            this.iconPath = n2;
            this.label2 = st;
            this.service = s2;
            this.muted = false;
            this.blocked = false;
        }

        private Contact()
        {
        }
    }

    /**
     * Builds the tree from contact-list XML. contactStack[depth] is the innermost open element,
     * and index 0 is the root seeded in onStartDocument.
     */
    private final static class UserSearchHandler extends XmlParser.Handler2 {
        private String changed;
        private String blockedFlag;
        private String currentService;
        private Vector contactStack;
        private int depth;
        private int priorityCounter;

        public UserSearchHandler()
        {
            this.contactStack = new Vector<>(5);
            this.depth = 0;
            this.priorityCounter = 1;
        }

        /**
         * "e" sets muted and "el" sets blocked; a non-numeric value throws NumberFormatException.
         * Without "el" during an update, blocked is copied from the existing node in
         * contactsByEmail. If that node is missing, blocked follows muted.
         */
        private final void applyFlags(Contact s)
        {
            if (changed != null) s.muted = (Integer.parseInt(changed) != 0);
            if (blockedFlag != null)
                s.blocked = Integer.parseInt(blockedFlag) != 0;
            else if (instance.updating)
            {
                if (instance.contactsByEmail != null)
                {
                    Contact c = instance.findByKey(s.getService(), s.getLabelText(), s.isGroupOrTeam(), instance.contactsByEmail);
                    if (c != null)
                    {
                        s.blocked = c.blocked;
                        return;
                    }
                }
                s.blocked = s.muted;
            }
        }

        @Override
        public void onText(String s, int start, int end)
        {
            // Text belongs to the innermost open element.
            Contact c = (Contact)contactStack.elementAt(depth);

            // A "t" element names its parent and rebuilds the parent's label path from the
            // grandparent's. It must therefore sit at least two levels below the root.
            if (c.type.equals("t") && c.parent != null)
            {
                c.parent.name = StringUtils.normalize(StringUtils.decodeEntities(s.substring(start, end)));
                c.parent.subtitle = c.parent.name;
                c.parent.label2 = ((c.parent.parent.label2 != null) ? c.parent.parent.label2 : "") + StringUtils.escape(c.parent.name) + ":";
                applyFlags(c.parent);
                instance.addGroupContact(c.parent, false);

                if (c.parent.isMultiChat())
                {
                    instance.addContact(c.parent, false);
                    instance.updateStatus(c.parent, false);

                    Contact src = c.parent;
                    // During an update, an existing metacontact keeps its expanded/visible state.
                    Contact dest = instance.updating && instance.groupsByName != null ? instance.findContactIn(src.service, src.group, src.name, null, instance.groupsByName) : null;
                    if (dest != null)
                    {
                        src.visible = dest.visible;
                    }
                }
            }
            else if (c.type.equals("c"))
            {
                c.subtitle = StringUtils.normalize(StringUtils.decodeEntities(s.substring(start, end)));
                instance.addContact(c, false);
                instance.updateStatus(c, false);
                c.serverId = Emoticons.getSmileyId(c.status, false);
                c.localId = Emoticons.getMediumTypeId(c.group);
            }
            else if (c.type.equals("gc"))
            {
                c.subtitle = StringUtils.normalize(StringUtils.decodeEntities(s.substring(start, end)));
                instance.addContact(c, false);
                instance.updateStatus(c, false);
                instance.updateContact(c, c.subtitle, null, null, null, null, c.forceShow, null, null, c.handle, c.expanded, null, 0, false);

                ContactBucket cachedTree = ContactList.getInstance().lookupContacts(c.group, c.name, instance.accountTables);

                // Cached copies of the same group chat pick up the new lock state and names.
                if (cachedTree != null && !cachedTree.contacts.isEmpty())
                {
                    for (Contact cc : (Vector<Contact>)cachedTree.contacts)
                    {
                        cc.locked = c.locked;
                        cc.subtitle = c.subtitle;
                        cc.displayName = c.displayName;
                    }
                }

                c.serverId = Emoticons.getSmileyId(c.status, true);
                c.localId = Emoticons.getMediumTypeId(c.group);
            }
        }

        @Override
        public void onEndTag(String tag)
        {
            // Only the depth moves back; the stack slot is overwritten by the next sibling.
            depth--;
        }

        @Override
        public void onEndDocument()
        {
            contactStack.removeAllElements();
            currentService = null;
        }

        @Override
        public void onStartTag(String tag, Hashtable attrs)
        {
            Contact cc2 = null;
            Contact c = new Contact();
            // Priorities follow document order in steps of 5: 6, 11, 16, ...
            c.priority = priorityCounter += 5;
            c.type = tag;
            // Read before depth is raised, so this is the enclosing element.
            c.parent = (Contact)contactStack.elementAt(depth);

            if (tag.equals("s"))
            {
                // Every element below this "s" takes this service until the next "s" tag.
                currentService = c.name = StringUtils.normalize((String)attrs.get("n"));
                c.groupKey = (String)attrs.get("t");
                c.service = currentService;
                c.label2 = "";
                c.subtitle = normalizeGroupName(c.name);
                String sortOrder = (String)attrs.get("so");
                if (sortOrder != null)
                    c.sortIndex = Integer.parseInt(sortOrder);
                changed = (String)attrs.get("e");
                blockedFlag = (String)attrs.get("el");
                applyFlags(c);
                instance.addGroupContact(c, false);
            }
            else if (tag.equals("c") || tag.equals("mc"))
            {
                c.group = StringUtils.normalize((String)attrs.get("m"));
                c.label2 = c.getParent().label2;
                c.status = null;
                c.serviceName = (String)attrs.get("n");
                c.label = (String)attrs.get("f");
                c.sessionName = (String)attrs.get("fx");
                c.aliasKey = (String)attrs.get("fy");

                if (tag.equals("mc"))
                    c.group = "METACONTACT";

                c.name = StringUtils.normalize((String)attrs.get("r"));
                c.service = currentService;
                c.status = (String)attrs.get("s");
                c.status = c.status != null ? c.status : "offline";
                c.statusDetail = StringUtils.normalize((String)attrs.get("sm"));
                c.mutedUntil = StringUtils.normalize((String)attrs.get("mu"));
                // Existing contact being replaced during an update
                if (instance.updating && instance.groupsByName != null)
                    cc2 = instance.findContactIn(c.service, c.group, c.name, null, instance.groupsByName);

                if (tag.equals("c"))
                {
                    c.avatarPath = (String)attrs.get("a");

                    // Cached avatar data from the earlier node wins over the "a" attribute.
                    if (cc2 != null)
                    {
                        c.avatarPath = cc2.avatarPath;
                        c.avatarKey = cc2.avatarKey;
                        c.unreadCount = cc2.unreadCount;
                        c.visible = cc2.visible;
                        c.expanded = cc2.expanded;
                    }

                    c.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath(c));

                    // Avatar caches are checked only while the list holds fewer than 500 contacts.
                    // The count grows during parsing, so later entries may skip the check.
                    if (ContactList.getInstance().countContacts() < 500) c.avatarCache.validateCache();
                }
                else
                {
                    if (cc2 != null)
                    {
                        c.visible = cc2.visible;
                        c.expanded = cc2.expanded;
                    }

                    // These flags stay set for the metacontact's "t" child, which applies them in
                    // onText.
                    changed = (String)attrs.get("e");
                    blockedFlag = (String)attrs.get("el");
                }
            }
            else if (tag.equals("gc"))
            {
                c.group = StringUtils.normalize((String)attrs.get("m"));
                c.label2 = c.getParent().label2;
                c.status = null;
                c.accountName = StringUtils.normalize((String)attrs.get("a"));
                c.statusText = StringUtils.normalize((String)attrs.get("p"));
                c.lastSeen = StringUtils.normalize((String)attrs.get("nn"));
                c.hidden = StringUtils.areEqualIgnoreCase((String)attrs.get("aj"), "1");
                c.pending = StringUtils.areEqualIgnoreCase((String)attrs.get("pst"), "1");
                c.locked = StringUtils.areEqualIgnoreCase((String)attrs.get("r"), "1");
                c.mutedUntil = StringUtils.normalize((String)attrs.get("mu"));
                c.name = StringUtils.normalize((String)attrs.get("n"));
                c.service = currentService;
                c.visible = true;

                c.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath(c));

                if (ContactList.getInstance().countContacts() < 500) c.avatarCache.validateCache();
            }
            else if (tag.equals("g"))
            {
                c.group = "GROUP";
                c.service = currentService;
                c.serviceName = (String)attrs.get("n");
                changed = (String)attrs.get("e");
                blockedFlag = (String)attrs.get("el");
            }

            // Every element, whatever its tag, is attached to its parent.
            c.parent.children.addElement(c);
            depth++;
            // The stack only grows when the tree is deeper than any branch seen so far.
            if (depth >= contactStack.size())
                contactStack.addElement(c);
            else
                contactStack.setElementAt(c, depth);
        }

        @Override
        public void onStartDocument()
        {
            contactStack.removeAllElements();
            contactStack.addElement(instance.rootContact);
        }
    }

    /**
     * Collects the "m" member entries of a group chat.
     */
    private final static class ContactListParser extends XmlParser.Handler2 {

        static class MemberEntry
        {
            String  name;
            int     flags;
            int     type;
            long    lastSeen;
        }

        public Vector entries;

        public ContactListParser()
        {
            this.entries = new Vector<>();
        }

        @Override
        public void onStartTag(String tag, Hashtable attrs)
        {
            if (StringUtils.areEqual(tag, "m"))
            {
                MemberEntry me = new MemberEntry();
                me.name = StringUtils.normalize((String)attrs.get("n"));
                // A missing or non-numeric value leaves the field at 0.
                try { me.flags = Integer.parseInt((String)attrs.get("f")); } catch (Throwable e) {}
                try { me.type = Integer.parseInt((String)attrs.get("t")); } catch (Throwable e) {}
                try { me.lastSeen = Long.parseLong((String)attrs.get("at")); } catch (Throwable e) {}
                entries.add(me);
            }
        }
    }
}
