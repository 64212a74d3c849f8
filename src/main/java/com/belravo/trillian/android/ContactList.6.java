package com.belravo.trillian.android;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ContactList
{
    public class ContactBucket
    {
        Vector contacts = new Vector(1);
    }

    public class ContactListPayload
    {
        String xml;
        String checksum;
        String compactData;
    }

    private static final class ContactListParser extends XmlParser.Handler2
    {
        public ContactListParser()
        {
        }

        @Override
        public void onStartTag(String name, Hashtable attrs)
        {
            if (Utils.isEqual(name, "m"))
            {
                ContactListParser.MemberEntry entry = new ContactListParser.MemberEntry();
                entry.name = Utils.unescape((String)attrs.get("n"));
                try { entry.flags = Integer.parseInt((String)attrs.get("f")); } catch (Throwable t) { }
                try { entry.type  = Integer.parseInt((String)attrs.get("t")); } catch (Throwable t) { }
                try { entry.lastSeen = Long.parseLong((String)attrs.get("at")); } catch (Throwable t) { }
                members.add(entry);
            }
        }

        public Vector members = new Vector();

        static class MemberEntry
        {
            String name;
            int flags;
            int type;
            long lastSeen;
        }
    }

    public interface ContactFilter
    {
        public boolean matches(Contact c);
    }

    public final boolean parseContactList(String contactXml)
    {
        boolean result = true;
        
        try
        {
            loaded = true;

            updating = TrillianAPI.GetInstance().IsAstraLoggedIn();

            rootContact = new Contact();

            RowLayoutImpl handler = null;

            LogFile.GetInstance().Write("ContactList.ContactListInitialize: starting parser.parse()");

            if (contactXml != null)
            {
                // Binary contact lists start with 0x05, anything else is parsed as XML
                if (contactXml.charAt(0) == '\u0005')
                {
                    LogFile.GetInstance().Write("ContactList.ContactListInitialize: binary");

                	result = isUserOnline(contactXml);
                } 
                else
                {
                    LogFile.GetInstance().Write("ContactList.ContactListInitialize: xml");

                	clearLists(true, false);

	                handler = new RowLayoutImpl();

                    contactListHelper.parse(contactXml, handler);
                }
            }

            LogFile.GetInstance().Write("ContactList.ContactListInitialize: completing parser.parse()");
        }
        catch (Throwable t)
        {
            result = false;

            LogFile.GetInstance().Write("ContactList.ContactListInitialize Exception: Error during parsing. What(): " + t.toString());
        }
    
        loaded = false;

        if (contactsByEmail != null)
        {
            contactsByEmail.clear();
            contactsByEmail = null;
        }

        if (groupsByName != null)
        {
            groupsByName.clear();
            groupsByName = null;
        }

        clearTemporaries();

        return result;
    }

    public void renameContact(int flags, String name, String strNewName)
    {
        if (Utils.isSame(name, strNewName) == false)
        {
            ConnectionManager cm = ConnectionManager.getInstance();
            AccountRecord rec = cm.getAccount(flags);
            String group = rec.getMedium();

            ContactBucket bucket = getContacts(group, name.toLowerCase(Locale.US));

            if (bucket != null)
            {
                ContactBucket newBucket = getContacts(group, strNewName.toLowerCase(Locale.US));

                if (newBucket != null)
                {
                    int numContacts = newBucket.contacts.size();

                    for (int i = 0; i < numContacts; i++)
                    {
                        bucket.contacts.add(newBucket.contacts.elementAt(i));
                    }
                }

                Hashtable ht = (Hashtable) byGroupKey.get(group.toLowerCase(Locale.US));

                if (ht != null)
                {
                    if (ht.containsKey(name.toLowerCase(Locale.US)))
                    {
                        ht.remove(name.toLowerCase(Locale.US));
                        ht.put(strNewName.toLowerCase(Locale.US), bucket);
                    }
                }

                ht = (Hashtable) accountTables.get(group.toLowerCase(Locale.US));

                if (ht != null)
                {
                    if (ht.containsKey(name.toLowerCase(Locale.US)))
                    {
                        ht.remove(name.toLowerCase(Locale.US));
                        ht.put(strNewName.toLowerCase(Locale.US), bucket);
                    }
                }

                int numContacts = bucket.contacts.size();

                for (int i = 0; i < numContacts; i++)
                {
                    Contact c = (Contact) bucket.contacts.elementAt(i);

                    c.name = strNewName;

                    onContactRenamed(c, name, strNewName);
                }
            }
        }
    }

    public final ContactListPayload buildContactListXml(boolean flags)
    {
        ContactListPayload result = new ContactListPayload();

        StringBuilder payload = new StringBuilder();
        StringBuilder checksumPayload = new StringBuilder();

        StringBuilder temporariesPayload = new StringBuilder();
        StringBuilder tempTemporaries = new StringBuilder();

        try
        {
            LogFile.GetInstance().Write("ContactList.CreateContactListXML start ");

            // Binary format header
            payload.append('\u0005');
            payload.append((char) 17);

            temporariesPayload.append('\u0005');
            temporariesPayload.append((char) 17);

            if (rootContact2 != null)
            {
                if ((rootContact2.children != null) && (rootContact2.children.size() > 0))
                {
                    Contact root = (Contact) rootContact2.children.elementAt(0);

                    appendContactXml(temporariesPayload, tempTemporaries, root, flags, 0);
                    
                    result.compactData = temporariesPayload.toString();
                }
            }

            if (flags)
            {
                Utils.writeOptionalString(payload, groupSetName);
                appendStrings(payload, accountNames);
                appendStrings(payload, temporaries);
            }
            else
            {
                Utils.writeOptionalString(payload, null);
                appendStrings(payload, null);
                appendStrings(payload, null);
            }

            int numFlags = flagsById.size();
            Utils.writeInt(payload, numFlags);

            for (Map.Entry entry : (Set<Map.Entry>) flagsById.entrySet())
            {
                String id = (String) entry.getKey();
                Boolean value = (Boolean) entry.getValue();

                Utils.writeString(payload, id);
                Utils.writeBoolean(payload, value);
            }

            Utils.writeInt(payload, contactAttributes.size());
            for (Map.Entry entry : (Set<Map.Entry>) contactAttributes.entrySet())
            {
                Utils.writeString(payload, (String) entry.getKey());
                Utils.writeInt(payload, ((Vector) entry.getValue()).size());
                for (String s : (Vector<String>) entry.getValue())
                {
                    Utils.writeString(payload, s);
                }
            }

            checksumPayload.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

            appendContactXml(payload, checksumPayload, (Contact) rootContact.children.elementAt(0), flags, 0);

            result.xml = payload.toString();
            result.checksum = Utils.encodeBytes(checksumPayload.toString().getBytes("UTF-8"));

            LogFile.GetInstance().Write("ContactList.CreateContactListXML successfully end ");
        }
        catch (Throwable t)
        {
            LogFile.GetInstance().Write("ContactList.CreateContactListXML Exception: Error during xml creation. What(): " + t.toString());
        }

        return result;
    }

    public void refreshAll()
    {
        refreshContacts(null);
    }

    public void refreshContacts(String group)
    {
        updateContactTable(group, accountTables, true);
        updateContactTable(group, byGroupKey,  false);
    }

    public void parseContactEntry(int i, ConnectionState.ResponseCommands cmds, Vector contactSessions)
    {
        String iStr = String.valueOf(i);
        contactSessions.add(Integer.valueOf(i));
        String group = Utils.unescape(cmds.getParam("identity" + iStr));
        String service = Utils.unescape(cmds.getParam("medium" + iStr));
        String accountName = Utils.unescape(cmds.getParam("account" + iStr));
        String name = Utils.unescape(cmds.getParam("name" + iStr));
        String parentName = Utils.unescape(cmds.getParam("parent" + iStr));
        String teamName = Utils.unescape(cmds.getParam("team" + iStr));
        String avatarKey = Utils.unescape(cmds.getParam("displayname" + iStr));
        String alias = Utils.unescape(cmds.getParam("topic" + iStr));

        int sortIndex;
        try { sortIndex = Integer.parseInt(cmds.getParam("flags" + iStr)); } catch (Throwable t) { sortIndex = 0; }

        int contactType;
        try { contactType = Integer.parseInt(cmds.getParam("type" + iStr)); } catch (Throwable t) { contactType = 0; }

        String namesStr = Utils.decodeXml(Utils.unescape(cmds.getParam("members" + iStr)));
        String label2 = Utils.unescape(cmds.getParam("group" + iStr));
        if (label2 == null) { label2 = ""; }

        Contact session = findIdentityContact(group);

        Contact c = null;
        Contact parentContact = null;
        ContactListParser parser = new ContactListParser();

        try
        {
            contactListHelper.parse(namesStr, parser);
        }
        catch (Throwable t)
        {
        }

        if (contactType == 4)
        {
            c = findContactIn(group, service, name, label2, accountTables);
        }
        else
        {
            c = findContact(null, name, true);
        }

        if (c == null)
        {
            c = new Contact();

            if (contactType == 1)
            {
                c.type = "team";
            }
            else if (contactType == 2)
            {
                c.type = "g";
            }
            else
            {
                c.type = "gc";
                c.group = service;
            }

            c.service = group;
            c.accountName = accountName;
            c.name = name;
            c.iconPath = avatarKey;
            c.sortIndex = sortIndex;
            c.alias = alias;

            if (contactType == 4)
            {
                c.label2 = label2;
            }
            else
            {
                c.label2 = name + ":";
            }

            c.parent = session;

            if (!Utils.isEmpty(parentName))
            {
                parentContact = findContact(null, parentName, true);

                c.parent = parentContact;
            }
            else if (!Utils.isEmpty(teamName))
            {
                parentContact = findContact(null, teamName, true);

                c.parent = parentContact;

                parentName = teamName;
            }
            else
            {
                parentName = null;
            }

            if (c.parent == null)
            {
                // The parent group may be added later in the same batch; process that entry first
                int count = cmds.getCommandCount();

                for (int j = 0; j < count; j++)
                {
                    String eCmd = cmds.getParam("e" + j);

                    if (eCmd.startsWith("group"))
                    {
                        eCmd = Utils.unescape(eCmd);
                        String eParam = Utils.unescape(cmds.getParam("name" + j));

                        if (Utils.isEqual(eCmd, "group_add"))
                        {
                            if (Utils.isEqual(eParam, parentName))
                            {
                                parseContactEntry(j, cmds, contactSessions);
                                break;
                            }
                        }
                    }
                }

                c.parent = findContact(null, parentName, true);
            }

            c.parent.children.add(c);

            c.priority = c.parent.priority;

            c.setExpanded(true);

            if (contactType == 4)
            {
                addContact(c, true);
                refreshContactDetails(c);
            }
            else
            {
                addGroupContact(c, true);
     
                if (instance.accountTable != null)
                {
                    Contact oldRecord = instance.findByKey(c.getService(), c.getNameKey(), c.isGroup(), instance.accountTable);

                    if (oldRecord != null)
                    {
                        c.blocked = oldRecord.blocked;
                    }
                }
            }
        }

        c.iconPath = avatarKey;
        c.sortIndex = sortIndex;
        c.alias = alias;

        if (contactType == 4)
        {
            c.status = "online";
           
            c.accountName = accountName;
            if (Utils.isEmpty(c.accountName))
            {
                if (Utils.isSame("ASTRA", c.group))
                {
                    c.accountName = TrillianAPI.GetInstance().GetAstraAccountName();
                }
            }

            updateContact(c, null, null, c.iconPath, null, null, c.forceShow, null, null, c.handle, c.expanded, c.alias, c.sortIndex, true);

            notifyContactAdded(c);

            MessageWindows.MessageWindow window = MessageWindows.getInstance().findOrRestoreWindow(c.getMedium(), c.getName(), 1);

            int nameCount = parser.members.size();

            c.memberNames = new Vector();
            c.attributes = new Hashtable();
            c.extraAttributes = new Hashtable();

            for (int k = 0; k < nameCount; k++)
            {
                ContactListParser.MemberEntry entry = (ContactListParser.MemberEntry) parser.members.elementAt(k);

                c.memberNames.add(entry.name);
                c.extraAttributes.put(entry.name, Integer.valueOf(entry.flags));
                c.attributes.put(entry.name, Long.valueOf(entry.lastSeen));

                if (entry.lastSeen > 0)
                {
                    if (window != null)
                    {
                        window.setLastActivity(entry.lastSeen);

                        TaskQueue.getInstance().enqueue(ContactList.clientVersion, () -> window.notifyLastActivity());
                    }
                }
            }

            ContactBucket bucket = getInstance().getContacts(service, c.name);

            if (bucket != null)
            {
                if (!bucket.contacts.isEmpty())
                {
                    int numBucketContacts = bucket.contacts.size();

                    for (int j = 0; j < numBucketContacts; j++)
                    {
                        Contact bucketContact = (Contact) bucket.contacts.elementAt(j);

                        bucketContact.memberNames = (Vector) c.memberNames.clone();
                        bucketContact.attributes = (Hashtable) c.attributes.clone();
                        bucketContact.extraAttributes = (Hashtable) c.extraAttributes.clone();

                        if (bucketContact != c)
                        {
                            if (bucketContact.isTemporary() == false)
                            {
                                c.locked = bucketContact.locked;
                                c.subtitle = bucketContact.subtitle;
                                c.displayName = bucketContact.displayName;
                            }
                        }
                    }
                }
            }
        }
        else
        {
            int nameCount = parser.members.size();

            for (int k = 0; k < nameCount; k++)
            {
                ContactListParser.MemberEntry entry = (ContactListParser.MemberEntry) parser.members.elementAt(k);

                Contact subContact = new Contact();

                subContact.name = entry.name;
                subContact.sortIndex = entry.flags;
                subContact.service = group;
                subContact.group = service;
                subContact.accountName = accountName;

                ContactBucket bucket = getInstance().getContacts(service, subContact.name);
                Contact oldContact = null;

                if (bucket != null)
                {
                    if (!bucket.contacts.isEmpty())
                    {
                        oldContact = (Contact) bucket.contacts.firstElement();
                    }
                }

                subContact.parent = c;

                c.children.add(subContact);

                if (entry.type == 1)
                {
                    subContact.type = "c";
                    subContact.label2 = label2;
                    subContact.group = "ASTRA";
                    subContact.status = "offline";

                    addContact(subContact, true);

                    refreshContactDetails(subContact);

                    if (oldContact != null)
                    {
                        updateContacts(oldContact.getMedium(), oldContact.name, oldContact.service, oldContact.subtitle, oldContact.displayName, oldContact.iconPath, oldContact.title, oldContact.secondaryName, oldContact.forceShow, oldContact.handle, oldContact.status, oldContact.statusDetail, oldContact.avatarKey, null, oldContact.accountName, oldContact.expanded?1:0, oldContact.alias, oldContact.sortIndex, true);
                    }

                    notifyContactAdded(subContact);
                }
                else if (entry.type == 2)
                {
                    subContact.type = "g";
                    subContact.label2 = subContact.name + ":";

                    subContact.setExpanded(true);

                    addGroupContact(subContact, true);
                }
                else if (entry.type == 3)
                {
                    subContact.type = "gc";
                    subContact.label2 = label2;
                    subContact.status = "online";
                    subContact.group = "ASTRA";
                    if (Utils.isEmpty(subContact.accountName))
                    {
                        if (Utils.isSame("ASTRA", subContact.group))
                        {
                            accountName = TrillianAPI.GetInstance().GetAstraAccountName();
                            subContact.accountName = accountName;
                        }
                    }

                    addContact(subContact, true);

                    refreshContactDetails(subContact);

                    if (oldContact != null)
                    {
                        updateContacts(oldContact.getMedium(), oldContact.name, oldContact.service, oldContact.subtitle, oldContact.displayName, oldContact.iconPath, oldContact.title, oldContact.secondaryName, oldContact.forceShow, oldContact.handle, oldContact.status, oldContact.statusDetail, oldContact.avatarKey, null, oldContact.accountName, oldContact.expanded?1:0, oldContact.alias, oldContact.sortIndex, true);
                    }

                    notifyContactAdded(subContact);
                }
            }
        }

        ContactBucket ubc = getInstance().getContacts(c.group, c.name);

        if (ubc != null)
        {
            if (c.memberNames != null)
            {
                for (int ck = 0; ck < ubc.contacts.size(); ck++)
                {
                    Contact tmp = (Contact) ubc.contacts.elementAt(ck);

                    if (tmp != c)
                    {
                        tmp.memberNames = (Vector) c.memberNames.clone();
                        tmp.attributes = (Hashtable) c.attributes.clone();
                        tmp.extraAttributes = (Hashtable) c.extraAttributes.clone();

                        tmp.iconPath = c.iconPath;
                        tmp.sortIndex = c.sortIndex;
                        tmp.alias = c.alias;
                    }
                }
            }
        }

        notifyContactsChanged();
    }

    public void updateContactTable(String group, Hashtable contactTable, boolean accountTabular)
    {
        for (Map.Entry entry : (Set<Map.Entry>) contactTable.entrySet())
        {
            String contactService = (String) entry.getKey();

            if ((group == null) || Utils.isSame(contactService, group))
            {
                Enumeration bucketEnum = ((Hashtable) entry.getValue()).elements();

                while (bucketEnum.hasMoreElements())
                {
                    ContactBucket bucket = (ContactBucket) bucketEnum.nextElement();

                    int numBucketContacts = bucket.contacts.size();

                    for (int j = 0; j < numBucketContacts; j++)
                    {
                        Contact c = (Contact) bucket.contacts.elementAt(j);

                        updateContact(c, null, null, null, null, null, c.forceShow, "offline", null, null, c.expanded, c.alias, c.sortIndex, accountTabular);

                        setContactIdle(c.service, c.group, c.name, c.getIdleTime());
                    }
                }
            }
        }
    }

    public void resetContacts(int profileIndex)
    {
        clearLists(false, true);

        rootContact2 = new Contact();
        rootContact2.priority = -100000;

        fireGroupCleared();
    }

    public void setStatusText(String name, String statusText)
    {
        Contact c = findContact(null, name, true);

        if (c != null)
        {
            c.setStatus(null, null, statusText);
            notifyDisplayNameUpdated(c);
        }

        ContactBucket bucket = getInstance().getContacts("ASTRA", name);

        if (bucket != null)
        {
            int numBucketContacts = bucket.contacts.size();

            for (int i = 0; i < numBucketContacts; i++)
            {
                Contact contact = (Contact) bucket.contacts.elementAt(i);

                contact.setStatus(null, null, statusText);
                notifyDisplayNameUpdated(contact);
            }
        }
    }

    public void addAstraContact(String parentName, String name, int access, int type, long timestamp)
    {   
        Contact c = findContact(null, parentName, true);
        Contact oldContact = null;

        if (c != null)
        {
            if (type == 1)
            {
                Contact contact = new Contact();

                contact.type   = "c";
                contact.name  = name;
                contact.sortIndex = access;
                contact.service = c.getService();
                contact.group = "ASTRA";
                contact.status = "offline";
                contact.accountName = TrillianAPI.GetInstance().GetAstraAccountName();

                contact.parent = c;
                contact.parent.children.add(contact);
                contact.priority = contact.parent.priority;
                contact.priority = ((Contact) contact.parent.children.lastElement()).priority + 1;

                ContactBucket bucket = getInstance().getContacts("ASTRA", contact.name);

                if (bucket != null)
                {
                    if (!bucket.contacts.isEmpty())
                    {
                        oldContact = (Contact) bucket.contacts.firstElement();
                    }
                }

                addContact(contact, true);
                refreshContactDetails(contact);

                if (oldContact != null)
                {
                    updateContacts(oldContact.getMedium(), oldContact.name, oldContact.service, oldContact.subtitle, oldContact.displayName, oldContact.iconPath, oldContact.title, oldContact.secondaryName, oldContact.forceShow, oldContact.handle, oldContact.status, oldContact.statusDetail, oldContact.avatarKey, null, oldContact.accountName, oldContact.expanded?1:0, oldContact.alias, oldContact.sortIndex, true);
                }

                notifyContactAdded(contact);
            }
        }

        ContactBucket bucket = getInstance().getContacts("ASTRA", parentName);

        if (bucket != null)
        {
            int numBucketContacts = bucket.contacts.size();

            for (int i = 0; i < numBucketContacts; i++)
            {
                Contact contact = (Contact) bucket.contacts.elementAt(i);

                if (contact.isGroupChat())
                {
                    if (type == 1)
                    {
                        if (contact.memberNames == null)
                        {
                            contact.memberNames = new Vector();
                        }

                        if (contact.attributes == null)
                        {
                            contact.attributes = new Hashtable();
                        }

                        if (contact.extraAttributes == null)
                        {
                            contact.extraAttributes = new Hashtable();
                        }

                        contact.extraAttributes.put(name, Integer.valueOf(access));
                        contact.attributes.put(name, Long.valueOf(timestamp));

                        if (timestamp > 0)
                        {
                            MessageWindows.MessageWindow window = MessageWindows.getInstance().findOrRestoreWindow(contact.getMedium(), contact.getName(), 1);

                            if (window != null)
                            {
                                window.setLastActivity(timestamp);

                                TaskQueue.getInstance().enqueue(ContactList.clientVersion, () -> window.notifyLastActivity());
                            }
                        }

                        int numNames = contact.getMemberNames().size();

                        contact.getMemberNames().add(name);

                        if (numNames < 5)
                        {
                            notifyDisplayNameUpdated(contact);
                        }
                    }
                }
            }
        }
    }

    public Contact lookupContact(String group, String ssi, String name)
    {
        return findContactEntry(group, ssi, name, null);
    }

    public void removeContact(String parentName, String contactName)
    {
        Contact parent = findContact(null, parentName, true);
        Contact child = null;

        if ((parent != null) && (parent.children != null))
        {
            Iterator iter = parent.children.iterator();

            while (iter.hasNext())
            {
                Contact candidate = (Contact) iter.next();

                if (Utils.isSame(contactName, candidate.getName()) == true)
                {
                    child = candidate;
                    parent.children.remove(child);
                    break;
                }
            }

            if (child != null)
            {
                removeContactFromIndexes(child, true);

                onContactRemoved(child);
            }
        }

        ContactBucket bucket = getInstance().getContacts("ASTRA", parentName);

        if (bucket != null)
        {
            int numBucketContacts = bucket.contacts.size();

            for (int i = 0; i < numBucketContacts; i++)
            {
                Contact contact = (Contact) bucket.contacts.elementAt(i);

                if (contact.isGroupChat())
                {
                    if (contact.memberNames != null)
                    {
                        int numNames = contact.getMemberNames().size();

                        contact.memberNames.remove(contactName);

                        if (numNames <= 5)
                        {
                            notifyDisplayNameUpdated(contact);
                        }
                    }
                }
            }
        }
    }

    public Contact findContactEntry(String group, String ssi, String name, String displayName)
    {
        Contact c = findContactIn(group, ssi, name, displayName, accountTables);

        if ((c == null) || c.isOffline())
        {
            Contact c2 = findContactIn(group, ssi, name, displayName, byGroupKey);

            if (c2 != null)
            {
                c = c2;
            }
        }

        return c;
    }

    public void updateAstraTimestamp(String accountName, String ssi, int type, long timestamp)
    {
        ContactBucket bucket = getInstance().getContacts("ASTRA", accountName);

        if (bucket != null)
        {
            int numBucketContacts = bucket.contacts.size();

            for (int i = 0; i < numBucketContacts; i++)
            {
                Contact contact = (Contact) bucket.contacts.elementAt(i);

                if (contact.isGroupChat())
                {
                    if (contact.attributes == null)
                    {
                        contact.attributes = new Hashtable();
                    }

                    if (contact.extraAttributes == null)
                    {
                        contact.extraAttributes = new Hashtable();
                    }

                    contact.extraAttributes.put(ssi, Integer.valueOf(type));
                    contact.attributes.put(ssi, Long.valueOf(timestamp));

                    if (timestamp > 0)
                    {
                        MessageWindows.MessageWindow window = MessageWindows.getInstance().findOrRestoreWindow(contact.getMedium(), contact.getName(), 1);

                        if (window != null)
                        {
                            window.setLastActivity(timestamp);

                            TaskQueue.getInstance().enqueue(ContactList.clientVersion, () -> window.notifyLastActivity());
                        }
                    }
                }
            }
        }
    }

    public void removeOfflineContact(String name, String account, String categoryId, String assignmentId)
    {
        if (rootContact2 != null)
        {
            Contact st = null;

            Iterator iter = rootContact2.children.iterator();

            while (iter.hasNext())
            {
                Contact o = (Contact) iter.next();

                if (o.isAccountNode())
                {
                    if (Utils.isSame(o.getName(), name))
                    {
                        st = o;
                        break;
                    }
                }
            }

            if (st != null)
            {
                Contact c = findByKey(null, assignmentId, true, altContactsByIdentity);

                if (c != null)
                {
                    deleteContact(c);

                    if (c.parent != null)
                    {
                        c.parent.children.remove(c);
                    }
                }

                ContactBucket bucket = getInstance().lookupContacts(account, assignmentId, accountTables);

                if (bucket != null)
                {
                    // Iterate over a copy, removal may modify the bucket
                    Vector vec = (Vector) bucket.contacts.clone();

                    int numContacts = vec.size();

                    for (int i = 0; i < numContacts; i++)
                    {
                        c = (Contact) vec.elementAt(i);

                        deleteContact(c);

                        if (c.parent != null)
                        {
                            c.parent.children.remove(c);
                        }
                    }
                }
            }
        }
    }

    private Hashtable byGroupKey = new Hashtable();
    private Hashtable accountTables = new Hashtable();
    private Hashtable aliases = new Hashtable();
    private Hashtable altContactsByIdentity = new Hashtable();
    private Hashtable flagsById = new Hashtable();

    private Contact rootContact;
    private Contact rootContact2;
    private String groupSetName;
    private Vector accountNames;
    private Vector temporaries = new Vector();
    private Vector listeners = new Vector(3);

    private XmlParser contactListHelper = new XmlParser();

    private Hashtable contactAttributes = new Hashtable();

    private Vector changedContacts = new Vector(7);

    private boolean loaded = false;
    private boolean updating = false;

    private Hashtable groupsByName;
    private Hashtable contactsByEmail;
    private Hashtable accountsByKey;
    private Hashtable accountTable;

    private static ThemeChangeListener accountSettings;

    private static final int defaultFlags = BackgroundExecutor.getDefaultFlags();

    private static ContactList instance = new ContactList();

    private static ContactHelper contactHelper = new ContactHelper();

    public static int clientVersion = TaskQueue.getInstance().generateId();
}
