package com.belravo.trillian.android;

import android.graphics.Bitmap;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

// Trillian contact list store.
// Keeps the contact tree, its lookup tables and its listeners in one place.
public class ContactList
{
	private static ThemeResources2.ThemeChangeListener accountSettings;
	
	private static final int defaultFlags = BackgroundExecutor.getDefaultFlags();
	/**
	 * Static fields initialise in textual order, so the constructor runs while contactHelper is
	 * still null and clientVersion is still 0; it must not rely on either.
	 */
	private static ContactList instance = new ContactList();
	private static BatchScheduler contactHelper = new BatchScheduler();
    public static int clientVersion = TaskQueue.getInstance().generateId();

	private Hashtable groupsByName;
	private Hashtable accountsByKey;
	private Hashtable contactsByEmail;
	private Hashtable accountTable;
    private Contact rootContact;
    private Contact rootContact2;
	private String groupSetName;
	private Vector searchResults;
	private Hashtable byGroupKey = new Hashtable();
	private Hashtable accountTables = new Hashtable();
	private Hashtable aliases = new Hashtable();
	private Hashtable altContactsByIdentity = new Hashtable();
	private Hashtable flagsById = new Hashtable();
	private Vector listeners = new Vector(3);
	private XmlParser contactListHelper = new XmlParser();
	private Vector changedContacts = new Vector(7);
	private boolean loaded = false;
	private boolean updating = false;
	private Vector searchContactCache = new Vector();
	private Hashtable contactAttributes = new Hashtable();
	
	public static interface ContactFilter
	{
		boolean matches(Contact contact);
	}
	
	public interface ContactIndexFilter
	{
		public boolean accept(Contact con, int nestLevel);
	}
	
	/**
	 * Holds every contact that shares one index key, since several contacts can share a name.
	 */
	public class ContactBucket
	{
		Vector contacts = new Vector(1);
	}
	
	/**
	 * One listener for every part of the app that follows the contact list. Each implementer
	 * overrides only the events it cares about; the rest do nothing.
	 */
	public interface ContactListListener
	{
		public default void onContactOnlineChanged(Contact c) {}
		public default void onContactListLoaded() {}
		public default void onContactAlertChanged(Contact c) {}
		public default void onContactPresenceChanged(Contact c) {}
		public default void onContactIdleChanged(Contact c) {}
		public default void onContactAvatarChanged(Contact c) {}
		public default void onConnectionStateChanged(boolean clearPrimary, boolean clearSecondary) {}
		public default void onContactInfoChanged(Contact c) {}
		public default void onContactMuted(Contact c) {}
		public default void onContactPending(Contact c) {}
		public default void onContactFoundInSearch(Contact c) {}
		public default void onGroupAdded(String p_queryId, String p_discoveredUserScreenname) {}
		public default void onGroupAdded() {}
		public default void onContactMoved(Contact c, Contact g1, Contact g2) {}
		public default void onContactListReset() {}
		public default void onContactAliasChanged(Contact c, String p_nick, String p_newAlias) {}
		public default void onContactBlocked(Contact c) {}
		public default void onContactGroupChanged(Contact c) {}
		public default void onContactRenamed(Contact c) {}
		public default void onContactNicknameChanged(Contact c) {}
		public default void onContactListChanged() {}
		public default void onContactAdded(Contact c) {}
		public default void onContactAddedAutomatically(Contact c) {}
		public default void onContactCreated(Contact c) {}
		public default void onContactAvatarUpdated(Contact c) {}
		public default void onContactRemoved(Contact c) {}
		public default void onAvatarUpdated2(Contact c) {}
		public default void onContactUpdated(Contact c) {}
		public default void onBatchOperationsComplete() {}
		public default void onDisableRemoveStuffUpdated(Contact c) {}
		public default void onNotification(String title, String text) {}
		public default void onServerGroupUpdated(Contact c) {}
		public default void onStatusMessageUpdated(Contact c) {}
		public default void onStatusUpdated(Contact c) {}
		// Events of the contact registries joined into this list (ConnectionStatusSource,
		// AvatarStore, ContactManager); each implementer overrides the ones it uses.
		public default void onContactChanged(Contact c) {}
		public default void onContactMetadataChanged(Contact c) {}
		public default void onContactDeleted(Contact c) {}
		public default void onContactOrderChanged(Contact c) {}
		public default void onContactSelected(Contact c) {}
		public default void onContactLoaded(Contact c) {}
		public default void onContactIdentityChanged(Contact c) {}
		public default void onContactDetailsChanged(Contact c) {}
		public default void onContactTypingChanged(Contact c) {}
		public default void onContactCapabilitiesChanged(Contact c) {}
		public default void onContactMoved(Contact c) {}
		public default void onContactAddedEvent(Contact c) {}
		public default void onContactDeletedEvent(Contact c) {}
		public default void onContactUnblocked(Contact c) {}
		public default void onUserSearchCompleted(String query, String result) {}
		public default void onAstraAccountFound(String key) {}
		public default void onChatRemoved(String chatId) {}
		public default void onConnected() {}
		public default void onConnecting() {}
		public default void onDisconnected() {}
		public default void onSessionStart() {}
		public default void onSessionEnd() {}
		public default void onRosterReady() {}
		public default void onSearchStart() {}
		public default void onSearchDone() {}
		public default void onGroupsChanged() {}
		public default void onAccountsChanged() {}
		public default void onAccountChanged() {}
		public default void onChatsChanged() {}
		public default void onSortOrderChanged() {}
		public default void onFilterChanged() {}
		public default void onDisplaySettingsChanged() {}
		public default void onSyncFinished() {}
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
	
	private ContactList()
	{
        // Lists are reset before the theme listener is registered, so a theme change never walks
        // half-built tables.
        clearContactList(true, true);
		// The listener is static and registered only once, even if another instance is ever built.
		if(accountSettings == null)
		{
			accountSettings = new ThemeResources2.ThemeChangeListener()
			{
				@Override
	    		public void onThemeChanged()
	    		{
	    			// On a theme change, drops cached and fallback avatars for every contact so
	    			// they are rebuilt with the new theme.
	    			ContactList.this.forEachContactAll(new ContactFilter(){
	    				@Override
	    				public boolean matches(Contact c)
	    				{
	    					if(c.avatarCache != null)
	    					{
	    						c.avatarCache.clearCache();
	    					}
	    					if(c.fallbackAvatar != null)
	    					{
	    						c.fallbackAvatar.clearCache();
	    					}
	    					// Matches nothing; the filter is used only for its side effect.
	    					return false;
	    				}
	    			});
	    		}
    		};
    		ThemeResources2.getInstance().addThemeListener(accountSettings);
		}
	}
	
	/**
	 * Returns the system group with this name under rootContact2, creating the root and the group
	 * on first use.
	 */
	private Contact findContact(String p_groupName)
	{
		// A null name maps to the "default" group.
		if(p_groupName == null)
    	{
    		p_groupName = "default";
    	}
    	if(rootContact2 == null)
    	{
	    	rootContact2 = new Contact();
    	}
    	// Reset on every call; each new group copies this priority.
    	rootContact2.priority = -100000;
    	Contact ret = null;
    	Contact tempContact;
    	Iterator it = rootContact2.children.iterator();
    	while(it.hasNext())
    	{
    		tempContact = (Contact)it.next();
    		// Only system entries match, so a contact with the same name is never returned as a
    		// group.
    		if(tempContact.isSystem() && StringUtils.isEqual(tempContact.getName(), p_groupName))
    		{
    			ret = tempContact;
    			break;
    		}
    	}
    	// Not found, so a new system group is created and linked both ways (parent and children)
    	// under rootContact2.
    	if(ret == null)
    	{
	    	ret = new Contact();
	    	ret.type = "s";
	    	ret.groupKey = "contacts";
	    	ret.label2 = "";
	    	ret.name = p_groupName;
	    	ret.subtitle = p_groupName;
	    	ret.service = p_groupName;
	    	ret.accountName = TrillianAPI.GetInstance().GetAstraAccountName();
	    	ret.priority = rootContact2.priority;
	    	ret.parent = rootContact2;
	    	rootContact2.children.add(ret);
    	}
    	return ret;
	}
	
	/**
	 * Each listener gets its own try so one failure does not stop the rest. n is read once; if the
	 * list shrinks mid-loop, elementAt throws and the outer catch ends the loop.
	 */
	private void notifyUserSearchResult(String p_queryId, String p_discoveredUserScreenname)
	{
		try
		{
			int n = listeners.size();
			for(int i = 0; i < n; ++i)
			{
				try
				{
					((ContactListListener)listeners.elementAt(i)).onGroupAdded(p_queryId, p_discoveredUserScreenname);
					((ContactListListener)listeners.elementAt(i)).onUserSearchCompleted(p_queryId, p_discoveredUserScreenname);
				}
				catch(Throwable t)
				{
					LogFile.GetInstance().Write("ContactList.OnUserSearchQueryResponse Exception: " + t.toString());
				}
			}
		}
		catch(Throwable t)
		{
			LogFile.GetInstance().Write("ContactList.OnUserSearchQueryResponse Exception: " + t.toString());
		}
	}
	
	private void notifyContactCreatedFromSearch(Contact c)
	{
		try
		{
			int n = listeners.size();
			for(int i = 0; i < n; ++i)
			{
				try
				{
					((ContactListListener)listeners.elementAt(i)).onContactFoundInSearch(c);
				}
				catch(Throwable t)
				{
					LogFile.GetInstance().Write("ContactList.OnUserSearchQueryResponseCreateContact Exception: " + t.toString());
				}
			}
		}
		catch(Throwable t)
		{
			LogFile.GetInstance().Write("ContactList.OnUserSearchQueryResponseCreateContact Exception: " + t.toString());
		}
	}
	
	/**
	 * False for null, empty, "offline", "orphaned", "auth" and "connecting"; any other string,
	 * including an unknown one, counts as online.
	 */
	static boolean isOnlineStatus(String p_statusString)
    {
			return p_statusString != null && p_statusString.length() > 0 && !StringUtils.isEqual("offline", p_statusString) &&
                !StringUtils.isEqual("orphaned", p_statusString) && !StringUtils.isEqual("auth", p_statusString) &&
                !StringUtils.isEqual("connecting", p_statusString);
    }
	
	/**
	 * Writes c and its subtree to two outputs: p_xml, a compact form where each string is preceded
	 * by its length as one char, and p_xml2, an XML form. The field order here is the format, and
	 * a reader must consume fields in the same order. Every length must fit in one char
	 * (0..65535).
	 */
	private final void appendContactXml(StringBuilder p_xml, StringBuilder p_xml2, Contact c, boolean p_attributes, int p_tabStops)
    {
		// Nesting depth, one char; children are written with p_tabStops + 1.
		p_xml.append((char)p_tabStops);
		// c.type must be non-null here and at the end of the method.
		p_xml.append((char)c.type.length());
		p_xml2.append('<');
		p_xml.append(c.type);
		p_xml2.append(c.type);
		
		// A system entry needs a non-null groupKey.
		if(c.isSystem())
		{
			p_xml.append((char)c.groupKey.length());
			p_xml2.append(" t=\"");
			p_xml.append(c.groupKey);
			StringUtils.appendEscaped(p_xml2, c.groupKey); 
			p_xml2.append("\" n=\"");
			StringUtils.appendEscaped(p_xml2, c.name);
			p_xml.append((char)c.statusCode);
			p_xml2.append("\" so=\"");
			p_xml2.append(c.statusCode);
			p_xml.append((char)(c.muted?1:0));
			p_xml2.append("\" e=\"");
			p_xml2.append(c.muted?"1":"0");
			// blocked goes only to p_xml; p_xml2 has no attribute for it.
			p_xml.append((char)(c.blocked?1:0));
			p_xml2.append('"');
			
			// A null string is written as length 0 with no text after it.
			p_xml.append(c.name != null ? (char)c.name.length() : (char)0);
			if(c.name != null)
			{
				p_xml.append(c.name);
			}
			p_xml.append(c.subtitle != null ? (char)c.subtitle.length() : (char)0);
			if(c.subtitle != null)
			{
				p_xml.append(c.subtitle);
			}
			p_xml.append(c.displayName != null ? (char)c.displayName.length() : (char)0);
			if(c.displayName != null)
			{
				p_xml.append(c.displayName);
			}
			p_xml.append(c.iconPath != null ? (char)c.iconPath.length() : (char)0);
			if(c.iconPath != null)
			{
				p_xml.append(c.iconPath);
			}
			p_xml.append(c.title != null ? (char)c.title.length() : (char)0);
			if(c.title != null)
			{
				p_xml.append(c.title);
			}
    		p_xml.append(c.secondaryName != null ? (char)c.secondaryName.length() : (char)0);
			if(c.secondaryName != null)
			{
				p_xml.append(c.secondaryName);
			}
			p_xml.append((char)(c.forceShow?1:0));
			p_xml.append(c.label2 != null ? (char)c.label2.length() : (char)0);
			if(c.label2 != null)
			{
				p_xml.append(c.label2);
			}
		}
		else if(!c.isContact() && !c.isMultiChat() && !c.isGroupChat())
		{
			// Entries that are neither system, contact, multi-chat nor group chat write fields
			// only if they are a group or team; otherwise only the type is written.
			if(c.isGroupOrTeam())
			{
				p_xml.append((char)(c.muted?1:0));
				p_xml2.append(" e=\"");
				p_xml2.append(c.muted?"1":"0");
				p_xml.append((char)(c.blocked?1:0));
				p_xml.append(c.serviceName != null ? (char)c.serviceName.length() : (char)0);
				if(c.serviceName != null)
				{
					// The n attribute is opened by closing the e value first; the closing quote
					// below ends whichever attribute was written last.
					p_xml2.append("\" n=\"");
					p_xml.append(c.serviceName);
					p_xml2.append(c.serviceName);
				}
				p_xml2.append('"');
				
				p_xml.append(c.name != null ? (char)c.name.length() : (char)0);
				if(c.name != null)
				{
				p_xml.append(c.name);
				}
				p_xml.append(c.subtitle != null ? (char)c.subtitle.length() : (char)0);
				if(c.subtitle != null)
				{
				p_xml.append(c.subtitle);
				}
				p_xml.append(c.displayName != null ? (char)c.displayName.length() : (char)0);
				if(c.displayName != null)
				{
				p_xml.append(c.displayName);
				}
				p_xml.append(c.iconPath != null ? (char)c.iconPath.length() : (char)0);
				if(c.iconPath != null)
				{
				p_xml.append(c.iconPath);
				}
				p_xml.append(c.title != null ? (char)c.title.length() : (char)0);
				if(c.title != null)
				{
				p_xml.append(c.title);
				}
	    		p_xml.append(c.secondaryName != null ? (char)c.secondaryName.length() : (char)0);
				if(c.secondaryName != null)
				{
					p_xml.append(c.secondaryName);
				}
				p_xml.append((char)(c.forceShow?1:0));
				p_xml.append(c.label2 != null ? (char)c.label2.length() : (char)0);
				if(c.label2 != null)
				{
					p_xml.append(c.label2);
				}
			}
		}
		else
		{
			// Contacts, multi-chats and group chats share this field block.
			p_xml.append(c.name != null ? (char)c.name.length() : (char)0);
			if(c.name != null)
			{
				p_xml.append(c.name);
			}
			p_xml.append(c.subtitle != null ? (char)c.subtitle.length() : (char)0);
			if(c.subtitle != null)
			{
				p_xml.append(c.subtitle);
			}
			p_xml.append(c.displayName != null ? (char)c.displayName.length() : (char)0);
			if(c.displayName != null)
			{
				p_xml.append(c.displayName);
			}
			p_xml.append(c.iconPath != null ? (char)c.iconPath.length() : (char)0);
			if(c.iconPath != null)
			{
				p_xml.append(c.iconPath);
			}
			p_xml.append(c.title != null ? (char)c.title.length() : (char)0);
			if(c.title != null)
			{
				p_xml.append(c.title);
			}
    		p_xml.append(c.secondaryName != null ? (char)c.secondaryName.length() : (char)0);
			if(c.secondaryName != null)
			{
				p_xml.append(c.secondaryName);
			}
			p_xml.append((char)(c.forceShow?1:0));
			p_xml.append(c.label2 != null ? (char)c.label2.length() : (char)0);
			if(c.label2 != null)
			{
				p_xml.append(c.label2);
			}
			p_xml.append(c.handle != null ? (char)c.handle.length() : (char)0);
			if(c.handle != null)
			{
				p_xml.append(c.handle);
			}
			
			// int stored as three chars
			final int flags = c.flags;
			// flags as three chars: bits 0-11, 12-23 and 24-31. For example, 0x12345678 gives
			// 0x678, 0x345 and 0x12.
			p_xml.append((char)(flags & 0xfff));
			p_xml.append((char)((flags & 0xfff000) >> 12));
			p_xml.append((char)((flags & 0xff000000) >> 24));
			p_xml.append((char)(c.flagged?1:0));
			p_xml.append((char)(c.expanded?1:0));
			
			// properties
			p_xml.append(c.properties != null ? (char)c.properties.size() : (char)0);
			if(c.properties != null)
			{
				for(Map.Entry entry : (Set<Map.Entry>)c.properties.entrySet())
				{
					p_xml.append((char)((String)entry.getKey()).length());
					p_xml.append((String)entry.getKey());
					p_xml.append((char)((String)entry.getValue()).length());
					p_xml.append((String)entry.getValue());
				}
			}
			
			if(c.isContact())
			{
				// Contacts and group chats need a non-null group.
				p_xml.append((char)c.group.length());
				p_xml2.append(" m=\"");
				p_xml.append(c.group);
				StringUtils.appendEscaped(p_xml2, c.group);
				p_xml2.append("\" r=\"");
				StringUtils.appendEscaped(p_xml2, c.name);
				p_xml.append(c.mutedUntil != null ? (char)c.mutedUntil.length() : (char)0);
				if(c.mutedUntil != null)
				{
					p_xml.append(c.mutedUntil);
					
					p_xml2.append("\" mu=\"");
					StringUtils.appendEscaped(p_xml2, c.mutedUntil);
				}
				p_xml2.append("\"");
				p_xml.append(c.avatarPath != null ? (char)c.avatarPath.length() : (char)0);
				if(c.avatarPath != null)
				{
					p_xml.append(c.avatarPath);
				}
				
				StringUtils.writeNullableString(p_xml, c.avatarKey);
				
				StringUtils.writeBoolean(p_xml, c.needsReload);
			}
			else if(c.isGroupChat())
			{
				p_xml.append((char)c.group.length());
				p_xml2.append(" m=\"");
				p_xml.append(c.group);
				StringUtils.appendEscaped(p_xml2, c.group);
				p_xml.append((char)(c.accountName != null ? c.accountName.length() : 0));
				if(c.accountName != null)
				{
					p_xml.append(c.accountName);
					p_xml2.append("\" a=\"");
					StringUtils.appendEscaped(p_xml2, c.accountName);
				}
				if(c.name != null)
				{
					p_xml2.append("\" n=\"");
					StringUtils.appendEscaped(p_xml2, c.name);
				}
				p_xml.append((char)(c.statusText != null ? c.statusText.length() : 0));
				if(c.statusText != null)
				{
					p_xml.append(c.statusText);
					p_xml2.append("\" p=\"");
					StringUtils.appendEscaped(p_xml2, c.statusText);
				}
				p_xml.append(c.lastSeen != null ? (char)c.lastSeen.length() : (char)0);
				if(c.lastSeen != null)
				{
					p_xml.append(c.lastSeen);
					p_xml2.append("\" nn=\"");
					StringUtils.appendEscaped(p_xml2, c.lastSeen);
				}
				p_xml.append((char)(c.hidden?1:0));
				p_xml2.append("\" aj=\"");
				StringUtils.appendEscaped(p_xml2, c.hidden?"1":"0");
				p_xml.append((char)(c.pending?1:0));
				p_xml2.append("\" pst=\"");
				StringUtils.appendEscaped(p_xml2, c.pending?"1":"0");
				p_xml.append((char)(c.locked?1:0));
				p_xml2.append("\" r=\"");
				StringUtils.appendEscaped(p_xml2, c.locked?"1":"0");
				p_xml.append(c.mutedUntil != null ? (char)c.mutedUntil.length() : (char)0);
				if(c.mutedUntil != null)
				{
					p_xml.append(c.mutedUntil);
					
					p_xml2.append("\" mu=\"");
					StringUtils.appendEscaped(p_xml2, c.mutedUntil);
				}
				p_xml.append(c.alias != null ? (char)c.alias.length() : (char)0);
				if(c.alias != null)
				{
					p_xml.append(c.alias);
				}
				// sortIndex uses the same three-char split as flags.
				p_xml.append((char)(c.sortIndex & 0xfff));
				p_xml.append((char)((c.sortIndex & 0xfff000) >> 12));
				p_xml.append((char)((c.sortIndex & 0xff000000) >> 24));
				
				// save Member Nicks
				final int count = c.memberNames != null ? c.memberNames.size() : 0;
				// The member count uses the same three-char split; each nick is then written with
				// its own one-char length.
				p_xml.append((char)(count & 0xfff));
				p_xml.append((char)((count & 0xfff000) >> 12));
				p_xml.append((char)((count & 0xff000000) >> 24));
				if(count > 0)
				{
					for(String nick : (Vector<String>)c.memberNames)
					{
						p_xml.append(nick != null ? (char)nick.length() : (char)0);
						if(nick != null)
						{
							p_xml.append(nick);
						}
					}
				}
				
				// Long attributesHash
				StringUtils.writeInt(p_xml, c.attributes != null ? c.attributes.size() : 0);
				if(c.attributes != null)
				{
					for(Map.Entry entry : (Set<Map.Entry>)c.attributes.entrySet())
					{
						StringUtils.writeString(p_xml, (String)entry.getKey());
						StringUtils.writeLong(p_xml, (Long)entry.getValue());
					}
				}
				
				// Integer extraAttributesHash
				StringUtils.writeInt(p_xml, c.extraAttributes != null ? c.extraAttributes.size() : 0);
				if(c.extraAttributes != null)
				{
					for(Map.Entry entry : (Set<Map.Entry>)c.extraAttributes.entrySet())
					{
						StringUtils.writeString(p_xml, (String)entry.getKey());
						StringUtils.writeInt(p_xml, (Integer)entry.getValue());
					}
				}
				
				p_xml2.append("\"");
			}
			else
			{
				p_xml.append((char)(c.blocked?1:0));
			}
			
			p_xml.append(c.serviceName != null ? (char)c.serviceName.length() : (char)0);
			if(c.serviceName != null)
			{
				p_xml2.append(" n=\"");
				p_xml.append(c.serviceName);
				p_xml2.append(c.serviceName);
				p_xml2.append("\"");
			}
			
			p_xml.append(c.label != null ? (char)c.label.length() : (char)0);
			if(c.label != null)
			{
				p_xml2.append(" f=\"");
				p_xml.append(c.label);
				p_xml2.append(c.label);
				p_xml2.append("\"");
			}
			
			p_xml.append(c.sessionName != null ? (char)c.sessionName.length() : (char)0);
			if(c.sessionName != null)
			{
				p_xml2.append(" fx=\"");
				p_xml.append(c.sessionName);
				p_xml2.append(c.sessionName);
				p_xml2.append("\"");
			}
			
			p_xml.append(c.aliasKey != null ? (char)c.aliasKey.length() : (char)0);
			if(c.aliasKey != null)
			{
				p_xml2.append(" fy=\"");
				p_xml.append(c.aliasKey);
				p_xml2.append(c.aliasKey);	
				p_xml2.append("\"");
			}
			
			// Status fields are written only when asked for.
			if(p_attributes)
			{
				p_xml.append(c.status != null ? (char)c.status.length() : (char)0);
				if(c.status != null)
				{
					p_xml.append(c.status);
				}
				p_xml.append(c.statusDetail != null ? (char)c.statusDetail.length() : (char)0);
				if(c.statusDetail != null)
				{
					p_xml.append(c.statusDetail);
				}
			}
			else
			{
				// Two zero lengths keep the layout the same when status is left out.
				p_xml.append((char)0);
				p_xml.append((char)0);
			}
		}
		
		p_xml2.append('>');
		
		if(c.type.equals("t"))
		{
			// A "t" entry must have a parent; its text is the parent's name.
			StringUtils.appendEscaped(p_xml2, c.parent.name);
		}
		else if(c.type.equals("v"))
		{
			p_xml2.append("2.0");
		}
		else if(c.isContact() || c.isGroupChat())
		{
			StringUtils.appendEscaped(p_xml2, c.subtitle);
		}
	
		// Children are written after the element's text and before its closing tag, so p_xml2
		// nests like the tree.
		final int cc = c.children.size();
		for(int i = 0; i < cc; ++i)
		{
			appendContactXml(p_xml, p_xml2, (Contact)c.children.elementAt(i), p_attributes, p_tabStops + 1);
		}
		p_xml2.append("</");
		p_xml2.append(c.type);
		p_xml2.append('>');
    }
	
	/**
	 * Reads a list of contacts. index is a one-element cursor advanced in place. p_version decides
	 * which optional fields are present. A count of 0 or less gives an empty vector.
	 */
	private static final Vector readContacts(String p_input, int[] index, int p_version)
    {
		Vector ret = new Vector();
		
		final int count = StringUtils.readInt(p_input, index);
		for(int i = 0; i < count; ++i)
		{
			String displayName = StringUtils.readNullableString(p_input, index);
			String service = StringUtils.readNullableString(p_input, index);
			String name = StringUtils.readNullableString(p_input, index);
			String accountName = StringUtils.readNullableString(p_input, index);
			String iconPath = StringUtils.readNullableString(p_input, index);
			
			// fields present only in newer formats
			String title = null;
			String secondaryName = null;
			// title and secondaryName exist from version 14, fallbackIcon and avatarColors from
			// 15, forceShow from 16. Older input leaves them null or false.
			if(p_version >= 14)
			{
				title = StringUtils.readNullableString(p_input, index);
				secondaryName = StringUtils.readNullableString(p_input, index);
			}
			
			String fallbackIcon = null;
			String avatarColors = null;
			if(p_version >= 15)
			{
				fallbackIcon = StringUtils.readNullableString(p_input, index);
				avatarColors = StringUtils.readNullableString(p_input, index);
			}
			
			boolean forceShow = false;
			if(p_version >= 16)
			{
				forceShow = StringUtils.readBoolean(p_input, index);
			}
			
			String subtitle = StringUtils.readNullableString(p_input, index);
			String lastSeen = StringUtils.readNullableString(p_input, index);
			String statusText = StringUtils.readNullableString(p_input, index);
			String groupKey = StringUtils.readNullableString(p_input, index);
			String serviceName = StringUtils.readNullableString(p_input, index);
			String handle = StringUtils.readNullableString(p_input, index);
			String statusDetail = StringUtils.readNullableString(p_input, index);
			String group = StringUtils.readNullableString(p_input, index);
			String alias = StringUtils.readNullableString(p_input, index);
			String type = StringUtils.readNullableString(p_input, index);
			String avatarPath = StringUtils.readNullableString(p_input, index);
			String avatarKey = StringUtils.readNullableString(p_input, index);
			boolean needsReload = StringUtils.readBoolean(p_input, index);
			String uuid = StringUtils.readNullableString(p_input, index);
			boolean isExpanded = StringUtils.readBoolean(p_input, index);
			
			// sort index
			int sortIndex = StringUtils.readInt(p_input, index);
			
			// The order of reads above must match the writer exactly; one field out of place
			// shifts every field after it.
			Contact p = new Contact(service, name, displayName, iconPath, title, secondaryName, group, subtitle);
			ret.add(p);

			p.setFallbackAvatar(fallbackIcon);
			p.setAvatarColors(avatarColors);
			p.accountName = accountName;
			
			p.lastSeen = lastSeen;
			p.statusText = statusText;
			
			p.groupKey = groupKey;
			p.serviceName = serviceName;
			p.handle = handle;
			
			p.statusDetail = statusDetail;
			
			p.alias = alias;
			
			p.type = type;
			p.avatarPath = avatarPath;
			p.avatarKey = avatarKey;
			p.needsReload = needsReload;
			
			p.mutedUntil = uuid;
			p.expanded = isExpanded;

			p.sortIndex = sortIndex;
			
			p.forceShow = forceShow;
			
			// properties
			int payloadCount = StringUtils.readInt(p_input, index);
			
			for(int j = 0; j < payloadCount; ++j)
			{
				// properties stays null when the count is 0; the table is created only on the
				// first entry.
				if(p.properties == null)
				{
					p.properties = new Hashtable();
				}
				
				String key = StringUtils.readString(p_input, index);
				String p_value = StringUtils.readString(p_input, index);
				p.properties.put(key, p_value);
			}
		}
		return ret;
    }
	
	/**
	 * The index is group (lower-cased) to name (lower-cased) to bucket. Only this exact object is
	 * removed, compared by identity, and emptied levels are dropped so no empty tables remain.
	 */
	private void removeContactFromIndex(Contact p_contact, Hashtable p_contactsByName, Hashtable p_aliases)
	{
		if(p_contact != null && p_contact.group != null && p_contact.name != null && (p_contact.isContact() || p_contact.isMultiChat() || p_contact.isGroupChat()))
		{
			// Locale.US keeps case mapping independent of the device locale, so keys match how
			// they were stored.
			Hashtable groupTable = (Hashtable)p_contactsByName.get(p_contact.group.toLowerCase(Locale.US));
			if(groupTable != null)
			{
				ContactBucket bucket = (ContactBucket)groupTable.get(p_contact.name.toLowerCase(Locale.US));
				if(bucket != null)
				{
					int tempCount = bucket.contacts.size();
					for(int i = 0; i < tempCount; ++i)
					{
						if(bucket.contacts.elementAt(i) == p_contact)
						{
							bucket.contacts.removeElementAt(i);
							
							// A multi-chat is also held in the alias index and must leave it too.
							if(p_contact.isMultiChat())
							{
								removeFromAliasIndex(p_contact, p_aliases);
							}
							break;
						}
					}
					if(bucket.contacts.size() <= 0)
					{
						groupTable.remove(p_contact.name.toLowerCase(Locale.US));
					}
				}
				// Checked even when no bucket was found, so an empty group table left behind is
				// still cleared.
				if(groupTable.isEmpty())
				{
					p_contactsByName.remove(p_contact.group.toLowerCase(Locale.US));
				}
			}
		}
	}
	
	/**
	 * null stays null; "default" becomes the localized default-group name; any other name is
	 * upper-cased using the device's default locale.
	 */
	private static String normalizeGroupName(String p_name)
	{
		if(p_name == null)
		{
			return null;
		}
		else if(StringUtils.isEqual(p_name, "default"))
		{
			return TrillianApplication.getInstance().getResources().getString(ResourceIds4.defaultGroupName);
		}
		else
		{
			return p_name.toUpperCase();
		}
	}
	
	/**
	 * p_indexed chooses the accountTables/altContactsByIdentity pair; otherwise the
	 * byGroupKey/aliases pair is used.
	 */
	private void removeContactFromIndexes(Contact p_contact, boolean p_indexed)
	{
		if(p_indexed)
		{
			removeContactFromIndex(p_contact, accountTables, altContactsByIdentity);
		}
		else
		{
			removeContactFromIndex(p_contact, byGroupKey, aliases);
		}
	}
	
	/**
	 * The index is service (lower-cased) to label2 (lower-cased). Contacts and group chats are
	 * never in it.
	 */
	private void removeFromAliasIndex(Contact p_contact, Hashtable p_aliases)
	{
		if(p_contact != null && p_contact.service != null && p_contact.label2 != null && !p_contact.isContact() && !p_contact.isGroupChat())
		{
			Hashtable serviceTable = (Hashtable)p_aliases.get(p_contact.service.toLowerCase(Locale.US));
			if(serviceTable != null)
			{
				Object o = serviceTable.get(p_contact.label2.toLowerCase(Locale.US));
				// An entry may be a bucket or a single object. A bucket loses only this contact;
				// any other entry is dropped whole.
				if(o != null && o instanceof ContactBucket)
				{
					ContactBucket b = (ContactBucket)o;
					b.contacts.removeElement(p_contact);
					if(b.contacts.isEmpty())
					{
						serviceTable.remove(p_contact.label2.toLowerCase(Locale.US));
					}
				}
				else
				{
					serviceTable.remove(p_contact.label2.toLowerCase(Locale.US));
				}
				// An empty service table is removed so lookups never find empty tables.
				if(serviceTable.isEmpty())
				{
					p_aliases.remove(p_contact.service.toLowerCase(Locale.US));
				}
			}
		}
	}
	
	private void notifyContactAdded(Contact p_contact)
	{
		try
		{
			int n = listeners.size();
			for(int i = 0; i < n; ++i)
			{
				try
				{
					((ContactListListener)listeners.elementAt(i)).onContactAdded(p_contact);
				}
				catch(Throwable t)
				{
					LogFile.GetInstance().Write("ContactList.OnContactListAdd Exception: " + t.toString());
				}
			}
		}
		catch(Throwable t)
		{
			LogFile.GetInstance().Write("ContactList.OnContactListAdd Exception: " + t.toString());
		}
	}
	
	private void removeFromAliasIndexes(Contact p_contact, boolean p_indexed)
	{
		if(p_indexed)
		{
			removeFromAliasIndex(p_contact, altContactsByIdentity);
		}
		else
		{
			removeFromAliasIndex(p_contact, aliases);
		}
	}
	
	private void notifyContactAvatarUpdated(Contact p_contact)
	{
		try
		{
			int n = listeners.size();
			for(int i = 0; i < n; ++i)
			{
				try
				{
					((ContactListListener)listeners.elementAt(i)).onContactAvatarUpdated(p_contact);
				}
				catch(Throwable t)
				{
					LogFile.GetInstance().Write("ContactList.OnContactListUpdateAvatar Exception: " + t.toString());
				}
			}
		}
		catch(Throwable t)
		{
			LogFile.GetInstance().Write("ContactList.OnContactListAvatarNeedToBeRequested Exception: " + t.toString());
		}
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
                // compared with child.accountName when fireEvent is set.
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
            this.releaseCounts(contact);
            this.removeFromAliasIndexes(contact, false);
            this.onContactRemoved(contact);
        } else {
            int count = contact.children.size();
            int i = 0;
            while (i < count) {
                Contact child = (Contact)contact.children.elementAt(i);
                if (StringUtils.safeEquals(child.group, serviceName) 
                        && StringUtils.safeEquals(child.name, accountName) && (!fireEvent || StringUtils.safeEquals(recId, child.accountName))) {
                    // Only the first child matching medium and name, plus instance id when
                    // fireEvent is set, is removed. The break below keeps the cached count from
                    // going stale after removeElementAt.
                    contact.children.removeElementAt(i);
                    this.releaseCounts(child);
                    this.removeContactFromIndexes(child, false);
                    this.onContactRemoved(child);
                    // Walk up and drop groups that became empty
                    while (contact != null && !contact.isMultiChat()) {
                        if (contact.type != null && contact.type.compareTo("g") == 0 && contact.mode <= 0 && contact.parent != null) {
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
        if (contact.isMultiChat()) {
            removed = true;
            this.removeContactFromIndexes(contact, false);
        }
        contact.setNameParts(displayName, null, null);
        if (contact.isGroupChat()) {
            boolean hasUnknownName = false;
            // A group chat is flagged when it shows a non-empty name that differs from its own
            // name.
            if (displayName != null && displayName.length() > 0 && !StringUtils.namesEqual(displayName, contact.name)) {
                hasUnknownName = true;
            }
            contact.setLocked(hasUnknownName);
        }
        if (contact.isGroupOrTeam() || removed) {
            String oldDisplayPath = contact.label2;
            // 58 is ':'. Searching from length - 2 skips the trailing colon. For "Friends:Work:"
            // the separator is found at 7, the prefix is "Friends:" and the new path is "Friends:"
            // + escaped name + ":". A top-level path such as "Work:" gives -1 and an empty prefix.
            int separatorPos = oldDisplayPath.lastIndexOf(58, oldDisplayPath.length() - 2);
            String prefix = oldDisplayPath.substring(0, separatorPos + 1);
            String newPath = prefix + StringUtils.escape(displayName) + ":";
            // The alias entry is removed while path still holds the old key, then re-added under
            // the new path.
            this.removeFromAliasIndexes(contact, false);
            contact.label2 = newPath;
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
            if (!child.isGroupOrTeam() && !child.isMultiChat()) {
                if (child.isContact() || child.isGroupChat()) {
                    // Plain contacts and group chats carry their parent's path. The parent has
                    // already been rewritten when this runs, so they pick up the new path.
                    // Children of any other type, such as "t" placeholders, are left alone.
                    child.label2 = child.parent.label2;
                }
            } else {
                this.removeFromAliasIndexes(child, false);
                // Descendant groups and metacontacts keep the part of their path after the renamed
                // prefix. With old "Friends:Work:" and new "Friends:Office:", "Friends:Work:Team:"
                // becomes "Friends:Office:Team:". Every such path is expected to start with
                // oldPrefix.
                child.label2 = newPrefix + child.label2.substring(oldPrefix.length(), child.label2.length());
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
        if (contact != null && (contact.isContact() || contact.isMultiChat() || contact.isGroupChat())) {
            Hashtable serviceIndex = (Hashtable)contactIndex.get(contact.group.toLowerCase(Locale.US));
            if (serviceIndex == null) {
                serviceIndex = new Hashtable();
                contactIndex.put(contact.group.toLowerCase(Locale.US), serviceIndex);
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
            Hashtable keyIndex = (Hashtable)lookupIndex.get(contact.service.toLowerCase(Locale.US));
            if (keyIndex == null) {
                keyIndex = new Hashtable();
                lookupIndex.put(contact.service.toLowerCase(Locale.US), keyIndex);
            }
            String pathKey = contact.label2;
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
        if (found == null && (contact.isGroupOrTeam() || contact.isSystem())) {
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

    public void notifyStatusMessageUpdated(Contact contact) {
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
                    && StringUtils.safeEquals(serviceName, ((Contact)children.elementAt(index)).getGroup())
                    && StringUtils.safeEquals(groupName, ((Contact)children.elementAt(index)).getService()) 
                    && (status == null || StringUtils.safeEquals(status, ((Contact)children.elementAt(index)).accountName))) {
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
        newContact.forceShow = true;
        newContact.priority = contact.priority;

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
            newContact.priority = newContact.parent.priority;
            // The new group is already the last child here, so this overwrites the line above with
            // parent.priority + 1. A parent with sortOrder 3 gives the group 4.
            newContact.priority = ((Contact)newContact.parent.children.lastElement()).priority + 1;
            newContact.subtitle = newContact.name;
            newContact.expandable = true;
            this.addGroupContact(newContact, false);
        } else if (serviceName.compareTo("SECTION") == 0) {
            newContact.viewMode = 4;
            newContact.pinned = true;
            newContact.expandable = true;
            newContact.service = accountName;
            newContact.subtitle = ContactList.normalizeGroupName(newContact.name);
            newContact.type = "s";
            newContact.groupKey = groupKey;
            contact.children.addElement(newContact);
            newContact.parent = contact;
            newContact.priority = newContact.parent.priority;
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
                newContact.subtitle = newContact.name;
                newContact.metaContactKey = StringUtils.escape(newContact.name) + ":";
                // Metacontacts go into the alias index here and into the contact index below,
                // under their name with an escaped, colon-terminated metaContactKey.
                this.addGroupContact(newContact, false);
            } else if (pagerVisible) {
                newContact.type = "gc";
                newContact.accountName = status;
                newContact.groupChat = true;
                contact.children.addElement(newContact);
                newContact.parent = contact;
                // A groupChatMode below zero keeps the default autoJoin; 0 turns it off and any
                // other value turns it on.
                newContact.expanded = groupChatMode < 0 ? newContact.expanded : groupChatMode != 0;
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
                        effectiveNick = existing.status;
                    }
                    if (StringUtils.isEmpty(effectiveSubId)) {
                        effectiveSubId = existing.statusDetail;
                    }
                    if (StringUtils.isEmpty(effectiveDisplayName)) {
                        effectiveDisplayName = existing.subtitle;
                    }
                    if (StringUtils.isEmpty(effectiveStatus)) {
                        effectiveStatus = existing.displayName;
                    }
                    if (StringUtils.isEmpty(effectiveStatusMessage)) {
                        effectiveStatusMessage = existing.iconPath;
                    }
                    if (StringUtils.isEmpty(effectiveUserId)) {
                        effectiveUserId = existing.handle;
                    }
                }
            }

            this.updateContact(newContact, effectiveDisplayName, effectiveStatus, effectiveStatusMessage, null, null, true,
                    effectiveNick, effectiveSubId, effectiveUserId, newContact.expanded, newContact.alias, newContact.sortIndex, false);

            // The first indexed entry for this service and account is handed to updateContacts
            // with its current state.
            ContactBucket remoteContacts = ContactList.getInstance().getContacts(serviceName, accountName);
            Contact remoteContact = remoteContacts != null && !remoteContacts.contacts.isEmpty() ?
                    (Contact)remoteContacts.contacts.firstElement() : null;

            if (remoteContact != null) {
                this.updateContacts(remoteContact.getGroup(), remoteContact.name, remoteContact.service, remoteContact.subtitle,
                        remoteContact.displayName, remoteContact.iconPath, remoteContact.title, remoteContact.secondaryName, remoteContact.forceShow,
                        remoteContact.handle, remoteContact.status, remoteContact.statusDetail, remoteContact.avatarKey, null,
                        remoteContact.accountName, remoteContact.expanded ? 1 : 0, remoteContact.alias, remoteContact.sortIndex, true);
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
                StringUtils.appendString(stringBuilder, str.service);
                StringUtils.appendString(stringBuilder, str.group);
                StringUtils.appendString(stringBuilder, str.name);
                StringUtils.appendString(stringBuilder, str.accountName);
                StringUtils.appendString(stringBuilder, str.subtitle);
                StringUtils.appendString(stringBuilder, str.displayName);
                StringUtils.appendString(stringBuilder, str.iconPath);
                StringUtils.appendString(stringBuilder, str.description);
                StringUtils.appendString(stringBuilder, str.avatarColors);
                StringUtils.appendBoolean(stringBuilder, str.forceShow);
                StringUtils.appendString(stringBuilder, str.label2);
                StringUtils.appendString(stringBuilder, str.lastSeen);
                StringUtils.appendString(stringBuilder, str.statusText);
                StringUtils.appendString(stringBuilder, str.groupKey);
                StringUtils.appendString(stringBuilder, str.serviceName);
                StringUtils.appendString(stringBuilder, str.handle);
                StringUtils.appendString(stringBuilder, str.statusDetail);
                StringUtils.appendString(stringBuilder, str.status);
                StringUtils.appendString(stringBuilder, str.alias);
                StringUtils.appendString(stringBuilder, str.type);
                StringUtils.appendString(stringBuilder, str.avatarPath);
                StringUtils.appendString(stringBuilder, str.avatarKey);
                StringUtils.appendBoolean(stringBuilder, str.needsReload);
                StringUtils.appendString(stringBuilder, str.mutedUntil);
                StringUtils.appendBoolean(stringBuilder, str.expanded);
                StringUtils.appendInt(stringBuilder, str.sortIndex);
                StringUtils.appendInt(stringBuilder, (str.properties != null ? str.properties.size() : 0));
                if (str.properties != null) {
                    Iterator entries = str.properties.entrySet().iterator();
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
		if (Contact.isGroupOrTeam()
		|| Contact.isMultiChat()
		|| Contact.isSystem()) {
			onlineCountDelta = 1;
			onlyOfflineCountDelta = (Contact.isAvailable()) ?1:0;
		} else {
			if (Contact.isContact()
			|| Contact.isGroupChat()) {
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
					this.notifyContactCountsUpdated(p);
				}

				if ((p.isMultiChat())) {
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
		if (Contact.isGroupOrTeam()
		|| Contact.isMultiChat()
		|| Contact.isSystem()) {
			onlineCountDelta = 1;
			onlyOfflineCountDelta = (Contact.isAvailable()) ?1:0;
		} else {
			if (Contact.isContact()
			|| Contact.isGroupChat()) {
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
					notifyContactCountsUpdated(p);
				if (p.isMultiChat()) {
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
						usern = contact.getService();

						// A null expandedContactId matches any user name, and a null contactID
						// matches any contact id.
						if ((StringUtils.isEqual(usern, expandedContactId) || expandedContactId == null)
								&& (contactID == null || StringUtils.isEqual(
										contact.getHandle(), contactID))) {
							// An entry inside a metacontact takes precedence
							if (contact.getParent() != null
									&& contact.getParent().isMultiChat()) {
								onlineContact = contact;
							}
							boolean isTrueContact = contact.isContact();
							if ((isTrueContact && contact.isAvailable())
									|| (!isTrueContact && contact.isAvailable())) {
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
	 * isGroupOrTeam() equals getPending is returned.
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
							if (contact2.isGroupOrTeam() == getPending)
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

	public Vector getSearchResults() {
		return searchResults;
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
				accountId = acct.getNetwork();
			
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
										buddy.service, 
										buddy.group, 
										buddy.name,
										0 );
							}
						}
					}
				}
			}
		}

	/**
	 * Returns whether the metacontact holds a contact entry whose account has a
	 * connection.
	 */
	public boolean hasConnectedSubContact(Contact contact) {
		if (contact != null && contact.isMultiChat()) {
			Vector children = contact.getChildren();
			int size = children.size();
			for (int i = 0; i < size; i++) {
				Contact child = (Contact) children.elementAt(i);
				// Only children that are contacts count, and only if their account has a live
				// connection.
				if (child.isContact() && ConnectionManager.getInstance().findConnection(child.getGroup(), child.getAccountName()) != null) {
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
			String accountId = acct.getNetwork();
			bucket = getInstance().getContacts( accountId, serviceName );
			if ( bucket != null ) {
				for ( int i = 0, s = bucket.contacts.size(); i < s; i++ ) { 
					Contact = (Contact)bucket.contacts.elementAt( i );
					setContactIdle(
							Contact.service, 
							Contact.group, 
							Contact.name,
							sn );
				}
			}
		}		
	}

	public final boolean containsContact(Contact Contact) {

		Contact contact2 = getInstance()
				.lookupContact(Contact.getService(), Contact.getGroup(),
						Contact.getName());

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
		refreshAll();
		clearContactList( false, true);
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
		final boolean[] online = new boolean[1];
		forEachContactAll(new ContactFilter() {
			@Override
			public boolean matches(Contact c) {
				if (c.isContact() && StringUtils.areEqualIgnoreCase(c.getName(), userId) && c.isAvailable())
					online[0] = true;
				return online[0];
			}
		});
		return online[0];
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

	public final boolean parseBinaryXml(String payload,boolean partial)
	{
		try {
			// A null or empty payload counts as success and leaves every list as it was.
			if ((payload == null) || (payload.length() <= 0))
			{
				return true;
			}
			int[] index = null;
			int length = 0;
			char expectedXmlVersion = 5;
			
			// The first char is a format marker and the second char is xmlVersion. Records start
			// at offset 2. A wrong marker returns false before any list is cleared.
			if (payload.charAt(0) != expectedXmlVersion)
			{
				return false;
			}
			
			// Lists are cleared before parsing. If an exception occurs later, the method returns
			// false with only the records read so far kept.
			clearContactList(!partial,partial);
			int startOffset = 2;
			char xmlVersion = payload.charAt(startOffset - 1);				
			int totalLength = payload.length();
			index = new int[1];
			index[0] = startOffset;

			if (!partial)
			{
				if (xmlVersion >= 12)
				{
					groupSetName = StringUtils.readNullableString(payload, index);	
					searchResults = readContacts(payload,index,xmlVersion);
					searchContactCache = readContacts(payload,index,xmlVersion);
					// Carry the reader's position back into startOffset before the inline parsing
					// continues.
					startOffset = index[0];
				}

				// read flags
				if (xmlVersion >= 13)
				{
					flagsById.clear();
					for (int i = 0, flag_count = StringUtils.readInt(payload, index); i < flag_count; i++)
					{
						String accountName = StringUtils.readString(payload, index);
						boolean hasUnread = StringUtils.readBoolean(payload, index);
						flagsById.put(accountName, hasUnread);
					}
					contactAttributes.clear();
					int groupSettings = StringUtils.readInt(payload,index);
					for (int i = 0;i < groupSettings;i++)
					{
						String key = StringUtils.readString(payload, index);
						Vector vector = new Vector();
						int gc = StringUtils.readInt(payload,index);
						for (int i2 = 0;i2 < gc;i2++)
						{
							String group = StringUtils.readString(payload, index);
							vector.add(group);								
						}
						contactAttributes.put(key,vector);
					}
					startOffset = index[0];
				}
			}
			changedContacts.removeAllElements();
			int existingContactCount = 1;
			if(partial)
			{
				// A partial load builds a separate tree under rootContact2, so rootContact is left
				// untouched.
				instance.rootContact2 = new Contact();
				instance.rootContact2.priority = -100000;		
				existingContactCount = -100000;
			}
			changedContacts.addElement(partial ? instance.rootContact2 : instance.rootContact);

			String service = null;
			while (startOffset < totalLength)
			{
				Contact c = new Contact();
				// In a full load, positions go 6, 11, 16, and so on. In a partial load, every
				// node, including the new root, gets -100000.
				existingContactCount += 5;
				c.priority = existingContactCount;
				if(partial) c.priority = -100000;
				// parent index
				char ch = payload.charAt(startOffset++);
				// The parent index is a nesting slot in changedContacts. Slot 0 is the root, and
				// slot ch + 1 gets this record below, so a record's parent must come earlier in
				// the payload than the record itself.
				c.parent = (Contact) changedContacts.elementAt(ch);
				// Each string field is a one-char length followed by that many chars. A length of
				// 0 leaves the field at its default.
				length = payload.charAt(startOffset++);
				c.type = payload.substring(startOffset, startOffset + length);
				startOffset += length;
				if (c.isSystem())
				{
					length = payload.charAt(startOffset++);
					c.groupKey = payload.substring(startOffset, startOffset + length);
					startOffset += length;
					char bitField = payload.charAt(startOffset++);
					c.statusCode = bitField;
					length = payload.charAt(startOffset++);
					c.muted = (length != 0);
					length = payload.charAt(startOffset++);
					c.blocked = (length != 0);
					// name
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.name = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// recipient
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.subtitle = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// Fields are gated by xmlVersion and must be read in exactly this order.
					// Skipping or reordering one shifts every later offset.
					if (xmlVersion >= 14)
					{
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.displayName = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.iconPath = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
					}
					if (xmlVersion >= 15)
					{
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.title = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.secondaryName = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
					}
					if (xmlVersion >= 16)
					{
						c.forceShow = (payload.charAt(startOffset++) != 0);
					}
					// icon path
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.label2 = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// service carries over to every following contact and group until the next
					// account record, so records must come after the account they belong to.
					service = c.name;
					c.service = service;
					instance.addGroupContact(c, partial);
				}
				else if ((c.isContact()) || (c.isMultiChat()) || (c.isGroupChat()))
				{
					c.service = service;						
					// name length
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.name = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// Contacts always get a non-null name and recipient, and an empty string
					// stands in for an absent value.
					c.name = (c.name != null ? c.name : "");
					// recipient length
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.subtitle = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// recipient 						
					c.subtitle = (c.subtitle != null ? c.subtitle : ""); 
					if (xmlVersion >= 14)
					{
						// recipient display 
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.displayName = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
													
						// recipient icon path 
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.iconPath = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
					}
					if (xmlVersion >= 15)
					{
						// recipient title
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.title = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}					
						// recipient secondary name
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.secondaryName = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}					
					}
					if (xmlVersion >= 16)
					{
						// is restricted address
						c.forceShow = (payload.charAt(startOffset++) != 0);
					}
					// icon path
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.label2 = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}					
					if (xmlVersion >= 4)
					{
						//internal name
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.handle = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}					
					}
					if (xmlVersion >= 2)
					{
						// 32-bit value packed into three chars (12 + 12 + 8 bits)
						int v1 = payload.charAt(startOffset++) & 0x00000FFF;
						int v2 = payload.charAt(startOffset++) & 0x00000FFF;
						v2 <<= 12;
						int v3 = payload.charAt(startOffset++) & 0x000000FF;
						v3 <<= 24;
						c.flags = v1 | v2 | v3;
					}
					else
					{
						c.flags = 0;
					}
					if (xmlVersion >= 3)
					{
						c.flagged = (payload.charAt(startOffset++) != 0);
					}
					else
					{
						c.flagged = false;
					}						
					if (xmlVersion >= 6)
					{
						c.expanded = (payload.charAt(startOffset++) != 0);
					}
					if (xmlVersion >= 10)
					{
						char propertyCount = payload.charAt(startOffset++);
						if (propertyCount > 0)
						{
							c.properties = new Hashtable();
						}
						for(int i = 0 ; i < propertyCount ; i++)
						{
							length = payload.charAt(startOffset++);
							String key = payload.substring(startOffset,startOffset + length);
							startOffset += length;
							length = payload.charAt(startOffset++);
							String value = payload.substring(startOffset,startOffset + length);
							startOffset += length;
							// This key is dropped. properties is still created whenever
							// propertyCount > 0, even if every entry is dropped.
							if(!key.equals("isFromUserSearchResponse"))
							{
								c.properties.put(key, value);
							}
						}
					}
					if (c.isContact())
					{
						length = payload.charAt(startOffset++);
						c.group = payload.substring(startOffset, startOffset + length);
						startOffset += length;
						if(xmlVersion >= 9)
						{
							length = payload.charAt(startOffset++);
							if (length > 0)
							{
								c.mutedUntil = payload.substring(startOffset, startOffset + length);
								startOffset += length;
							}							
						}
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.avatarPath = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
						if(xmlVersion >= 12)
						{
							// Hand off between the inline offset and BinaryXmlReader's index[0].
							// Both must be synced before and after the reader calls, or the next
							// field is read from the wrong place.
							index[0] = startOffset;
							c.avatarKey = StringUtils.readNullableString(payload, index);
							c.needsReload = StringUtils.readBoolean(payload, index);								
							startOffset = index[0];
						}
					}
					else if (c.isGroupChat())
					{
						length = payload.charAt(startOffset++);
						c.group = payload.substring(startOffset, startOffset + length);
						startOffset += length;
						// parent group
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.accountName = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}							
						// domain
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.statusText = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
						// contact backingDomain
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.lastSeen = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
						c.hidden = (payload.charAt(startOffset++) != 0);
						// appearOnBuddyList
						c.pending = (payload.charAt(startOffset++) != 0);
						if(xmlVersion >= 7)
						{
							c.locked = (payload.charAt(startOffset++) != 0);
							// contact team identifier
							length = payload.charAt(startOffset++);
							if (length > 0)
							{
								c.mutedUntil = payload.substring(startOffset, startOffset + length);
								startOffset += length;
							}								
						}
						// Before version 8, the payload has no avatar data for extended contacts,
						// so the stored avatar is restored instead.
						if (xmlVersion < 8)
						{
							c.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath(c));
						} 
						if (xmlVersion >= 10)
						{
							length = payload.charAt(startOffset++);
							if (length > 0)
							{
								c.alias = payload.substring(startOffset, startOffset + length);
								startOffset += length;
							}								
						}
						if(xmlVersion >= 11)
						{
							int v1 = payload.charAt(startOffset++) & 0x00000FFF;
							int v2 = payload.charAt(startOffset++) & 0x00000FFF;
							v2 <<= 12;
							int v3 = payload.charAt(startOffset++) & 0x000000FF;
							v3 <<= 24;
							c.sortIndex = v1 | v2 | v3;
						}
						if(xmlVersion >= 13)
						{
							// contact group ids
							int v1 = payload.charAt(startOffset++) & 0x00000FFF;
							int v2 = payload.charAt(startOffset++) & 0x00000FFF;
							v2 <<= 12;
							int v3 = payload.charAt(startOffset++) & 0x000000FF;
							v3 <<= 24;
							int size = v1 | v2 | v3;
							if(size > 0)
							{
								c.memberNames = new Vector();
								for(int i = 0 ; i < size ; i++)
								{
									// An entry with length 0 still counts toward size but adds no
									// group id.
									length = payload.charAt(startOffset++);
									if(length > 0)
									{
										String groupId = payload.substring(startOffset, startOffset + length);
										startOffset += length;							
										c.memberNames.add(groupId);
									}
								}																								
							}
						}
						if (xmlVersion >= 17)
						{
							index[0] = startOffset;
							int count = StringUtils.readInt(payload, index);
							if (count > 0)
							{
								c.attributes = c.attributes == null ? new Hashtable() : c.attributes;
								for (int i = 0;i < count;i++)
								{
									c.attributes.put(StringUtils.readString(payload,index), StringUtils.readLong(payload,index));
								}
							}
							count = StringUtils.readInt(payload, index);
							if (count > 0)
							{
								c.extraAttributes = c.extraAttributes == null ? new Hashtable() : c.extraAttributes;
								for (int i = 0;i < count;i++)
								{
									c.extraAttributes.put(StringUtils.readString(payload,index), StringUtils.readInt(payload,index));
								}
							}
							startOffset = index[0];
						}
					}
					else
					{
						c.group = "METACONTACT";
						c.blocked = (payload.charAt(startOffset++) != 0);
					}
					//host
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.serviceName = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					//root host
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.label = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// logon domain
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.sessionName = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					//fq host
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.aliasKey = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// default status is offline
					c.status = "offline";
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.status = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// public status message
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.statusDetail = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}							
					
					if (c.isContact())
					{
						// Contacts with an empty name are parsed, so the offset advances, but they
						// are not added to the list.
						if (c.name.length() > 0)
						{								
							c.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath(c));
							// Avatars are loaded eagerly only while fewer than 500 contacts are
							// held.
							if (getInstance().countContacts() < 500)
							{
								c.avatarCache.validateCache();
							}
							c.serverId = ContactStatus.getSmileyId(c.status, false);
							c.localId = ContactStatus.getMediumTypeId(c.group);
							instance.addContact(c, partial);
							instance.updateStatus(c, false);
						}
					}
					else if (c.isGroupChat())
					{
						c.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath(c));
						if (getInstance().countContacts() < 500)
						{
							c.avatarCache.validateCache();
						}
						c.serverId = ContactStatus.getSmileyId(c.status, true);
						c.localId = ContactStatus.getMediumTypeId(c.group);
						c.flagged = true;
						instance.addContact(c, partial);
						instance.updateStatus(c, false);
						instance.updateContact(c,c.subtitle,c.displayName,c.iconPath,c.title,c.secondaryName,c.forceShow,null,null,c.handle,c.expanded,c.alias,c.sortIndex,partial);
					}
					else
					{
						instance.addGroupContact(c, partial);
						c.serverId = ContactStatus.getSmileyId(c.status, false);
						instance.addContact(c, partial);
						instance.updateStatus(c, false);
					}						
				}
				else if (c.isGroupOrTeam())
				{
					c.muted = (payload.charAt(startOffset++) != 0);
					c.blocked = (payload.charAt(startOffset++) != 0);
					//host
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.serviceName = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// name
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.name = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// recipient
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.subtitle = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					if (xmlVersion >= 14)
					{
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.displayName = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.iconPath = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
					}
					if (xmlVersion >= 15)
					{
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.title = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.secondaryName = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
					}
					if (xmlVersion >= 16)
					{
						c.forceShow = (payload.charAt(startOffset++) != 0);
					}
					// icon path
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.label2 = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					c.group = "GROUP";
					c.service = service;
					instance.addGroupContact(c, partial);
				}
				c.parent.children.addElement(c);
				// Record this node as the latest at the next nesting level, so later records with
				// parent index ch + 1 attach to it.
				if (ch + 1 >= changedContacts.size())
				{
					changedContacts.addElement(c);
				}
				else
				{
					changedContacts.setElementAt(c, ch + 1);
				}
			}
		} catch (Throwable e) {
			LogFile.GetInstance().Write("ContactList.ParseBinaryXML isTeamAPIXML = " + partial + ": Exception: " + e.toString());
			changedContacts.removeAllElements();
			return false;
		}
		// Drop the nesting references on every exit so no parsed nodes stay reachable from here.
		changedContacts.removeAllElements();
		return true;
	}
	
	/**
	 * p_contacts maps to Hashtables of ContactBucket. The walk stops completely the first time
	 * matches returns true. Visiting order follows Hashtable enumeration and is unspecified.
	 */
	public void forEachContact(ContactFilter p_cf, Hashtable p_contacts)
	{
		Hashtable table;
		ContactBucket bkt;
		Enumeration buckets, tables = p_contacts.elements();
		while (tables.hasMoreElements())
		{
			table = (Hashtable)tables.nextElement();
			for (buckets = table.elements(); buckets.hasMoreElements();)
			{
				bkt = (ContactBucket) buckets.nextElement();
				for (int ci = 0, nc = bkt.contacts.size(); ci < nc; ci++)
					if (p_cf.matches((Contact) bkt.contacts.elementAt(ci)))
						return;
			}
		}
	}

	public void walkContacts(ContactIndexFilter p_cf)
	{
		this.walkTree(p_cf, this.rootContact, 0);
	}

	/**
	 * accept returning true prunes only that node's subtree, and siblings are still walked. Plain
	 * and extended contacts are never passed to accept. Metacontacts are passed, but their
	 * children are not visited.
	 */
	public void walkTree(ContactIndexFilter p_cf, Contact p_group, int p_depth)
	{
		if (p_group == null)
			return;
		int nc,ci;
		Contact con;
		boolean isAccount = p_group.isSystem();
		if (isAccount)
		{
			// Accounts are always reported at depth 0, whatever p_depth is.
			if(p_cf.accept(p_group, 0))
				return;
			// account children start again at nesting level 1
			nc = p_group.children.size();
			for (ci = 0; ci < nc; ci++)
				this.walkTree(p_cf, (Contact) p_group.children.elementAt(ci), 1);
		}
		else if((p_group.isGroupOrTeam()))
		{
			if(p_cf.accept(p_group, p_depth))
				return;
			nc = p_group.children.size();
			for (ci = 0; ci < nc; ci++)
			{
				con = ((Contact) p_group.children.elementAt(ci));
				this.walkTree(p_cf, con,p_depth + 1);
			}				
		}
		else if((p_group.isMultiChat()))
		{
			p_cf.accept(p_group, p_depth);
			return;
		}		
		else if(p_group.isContact() || p_group.isGroupChat()) return;
		else 
		{		
			// Nodes of any other kind, such as the root, are not reported, and their children go
			// one level deeper.
			nc = p_group.children.size();
			for (ci = 0; ci < nc; ci++)
				this.walkTree(p_cf, (Contact) p_group.children.elementAt(ci), p_depth + 1);
		}			
	}
   
   
   /**
    * Each path built here is a chain of escaped segments, each ending in ':'. For example, a
    * source path of "Work:" with a sub-group "Team" gives "Work:Team:". An empty path stays empty.
    */
   public void moveContact(String accountName, String sourceType, String sourceName, String sourceGroupType, String sourceGroupPath, String sourceGroupName, String targetGroupType, String targetGroupPath, String targetGroupName)
   {
      boolean hasSourceGroupType = (sourceGroupType != null) && (sourceGroupType.length() > 0);
      boolean hasTargetGroupType = (targetGroupType != null) && (targetGroupType.length() > 0);
      String sourcePath = "";
      if (sourceGroupPath != null)
         sourcePath = sourceGroupPath;
      if (hasSourceGroupType)
         sourcePath = sourcePath + Utils.escapeName(sourceGroupName) + ":";
      if ((sourceType != null) && (sourceType.equals("METACONTACT")))
         sourcePath = sourcePath + Utils.escapeName(sourceName) + ":";
      // Segment lookups expect a trailing ':', so the path gets one if its last segment lacks it.
      if ((sourcePath.length() > 0) && (!sourcePath.endsWith(":")))
         sourcePath = sourcePath + ":";
      String targetPath = "";
      if (targetGroupPath != null)
         targetPath = targetGroupPath;
      if ((targetPath.length() > 0) && (!targetPath.endsWith(":")))
         targetPath = targetPath + ":";
      Contact contact;
      // With a type, the source is found as a typed entry. Without one, it is found by path alone.
      if (sourceType != null)
         contact = findContactEntry(accountName, sourceType, sourceName, sourcePath);
      else
         contact = findContact(accountName, sourcePath, !hasSourceGroupType);
      Contact target;
      if (hasTargetGroupType)
         target = findContact(accountName, targetPath + Utils.escapeName(targetGroupName) + ":", !hasTargetGroupType);
      else {
         target = findContact(accountName, targetPath, !hasTargetGroupType);
      }
      // A missing target group is created, then looked up again, so the move can still go ahead.
      if (target == null)
      {
         String groupName;
         if (hasTargetGroupType)
            groupName = targetGroupName;
         else
         {
            // the target group's own name is the last segment of its path
            int i = targetPath.lastIndexOf(':', targetPath.length() - 2);
            if (i < 0)
               i = -1;
            groupName = targetPath.substring(i + 1, targetPath.length() - 1);
            groupName = Utils.unescapeName(groupName);
         }
         // The type becomes "GROUP" unless targetGroupType names a type.
         addContactEntry(hasTargetGroupType ? targetGroupType : "GROUP", groupName, groupName, null, null, null, accountName, targetPath, null, hasTargetGroupType, null, false, -1, -1);
         target = findContact(accountName, targetPath, (targetGroupType == null) || (targetGroupType.length() <= 0));
      }
      // If either end still cannot be resolved, nothing has been detached yet, so returning leaves
      // the tree as it was.
      if ((contact == null) || (target == null))
         return;
      // The old parent is kept for the move notification, because it is replaced below.
      Contact oldParent = contact.parent;
      contact.parent.children.removeElement(contact);
      releaseCounts(contact);
      // Plain contacts and group chats only take the target's path. A group moved below gets a new
      // path of its own, made from the target path plus its escaped name.
      if ((contact.isContact()) || (contact.isGroupChat()))
      {
         contact.label2 = target.label2;
      }
      else
      {
         // This runs while label2 still holds the old path. The group is then re-indexed under the
         // new path, and updateLabel gets both paths.
         removeFromAliasIndexes(contact, false);
         String oldPath = contact.label2;
         String newPath = target.label2 + Utils.escapeName(contact.name) + ":";
         contact.label2 = newPath;
         addGroupContact(contact, false);
         renameChildren(contact, oldPath, newPath);
      }
      // The child list and the parent link are both set, so the tree stays consistent in both
      // directions. After that, status and listeners are updated.
      target.children.addElement(contact);
      contact.parent = target;
      updateStatus(contact, true);
      notifyContactMoved(contact, oldParent, target);
   }

   /**
    * An empty type becomes "GROUP" and a null path becomes "". Insertion always starts from the
    * root contact.
    */
   public void addContact(String accountName1, String accountName2, String accountName3, String path, boolean isExtendedMeta, String groupName, boolean fireEvent)
   {
      if ((accountName1 == null) || (accountName1.length() <= 0))
         accountName1 = "GROUP";
      if (path == null)
         path = "";
      matchAndRemove(rootContact, accountName1, accountName2, accountName3, path, isExtendedMeta, groupName, fireEvent);
   }

   /**
    * Each listener call has its own catch, so one throwing listener is logged and the rest are
    * still notified. The size is read once, so listeners added during dispatch are not called this
    * round.
    */
   public void notifyBatchOperationsComplete()
   {
      try {
         int size = listeners.size();
         for (int i = 0; i < size; i++)
            try {
               ((ContactListListener) listeners.elementAt(i))
                     .onBatchOperationsComplete();
            } catch (Throwable throwable) {
               LogFile.GetInstance().Write(
                     "ContactList.OnContactListBatchOperationsComplete Exception: "
                           + throwable.toString());
            }
      } catch (Throwable throwable) {
         LogFile.GetInstance().Write(
               "ContactList.OnContactListBatchOperationsComplete Exception: "
                     + throwable.toString());
      }
   }

   public void removeListener(ContactListListener listener)
   {
      this.listeners.removeElement(listener);
   }

   public void notifyContactMoved(Contact contact, Contact oldParent, Contact newParent)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
               ((ContactListListener)this.listeners.elementAt(j)).onContactMoved(contact, oldParent, newParent);
            } catch (Throwable throwable) {
               LogFile.GetInstance().Write("ContactList.OnContactListMove Exception: " + throwable.toString());
            }
      }
      catch (Throwable throwable)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListMove Exception: " + throwable.toString());
      }
   }

   /**
    * With service set, the alias goes to every entry in that bucket whose id matches, except
    * group chats. Otherwise one contact is looked up by path.
    */
   public void setContactName(String accountName, String service, String screenName, String path, String displayName, boolean bool)
   {
      if (service != null)
      {
         ContactBucket bucket = getContacts(service, screenName);
         int size = bucket != null ? bucket.contacts.size() : 0;
         for (int i = 0; i < size; ++i)
         {
            Contact contact = (Contact)bucket.contacts.elementAt(i);
            if ((contact.isGroupChat()) || (!Utils.equalsSafe(contact
                        .getService(), accountName)))
                  continue;
            setDisplayName(contact, displayName);
         }
      }
      else {
         Contact contact = findContact(accountName, path, true);
         setDisplayName(contact, displayName);
      }
   }

   public void notifyContactMuted(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
              ((ContactListListener) listeners.elementAt(j)).onContactMuted(contact);
            } catch (Throwable throwable) {
               LogFile.GetInstance().Write("ContactList.OnContactListMute Exception: " + throwable.toString());
            }
      }
      catch (Throwable throwable)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListMute Exception: " + throwable.toString());
      }
   }

   /**
    * The avatar is stored first, so getAvatarPath below already returns the new key. The update
    * reaches both the current search results and the live contacts.
    */
   public void setAvatar(String group, String name, byte[] data, String avatarPath)
   {
      ContactAvatarStorage.getInstance().setAvatar(group, name, data, avatarPath);
      Vector searchResults = this.searchResults;
      if (searchResults != null)
      {
         for (Contact contact : (Vector<Contact>) searchResults)
         {
            if ((Utils.equalsSafe(group, contact.getGroup())) && (Utils.equalsSafe(name, contact.getName())))
            {
               contact.avatarPath = avatarPath;
               contact.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath(contact));
               notifyAvatarUpdated(contact);
            }
         }
      }

      ContactBucket bucket = getContacts(group, name);
      if (bucket != null)
      {
         int size = bucket.contacts.size();
         for (int i = 0; i < size; ++i)
         {
            Contact entry = (Contact)bucket.contacts.elementAt(i);
            // Only contacts and group chats carry avatars. Groups in the same bucket are skipped.
            if ((!entry.isContact()) && (!entry.isGroupChat()))
                  continue;
            entry.avatarPath = avatarPath;
            entry.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath(entry));
            notifyAvatarUpdated(entry);
         }
      }
   }

   public void notifyAvatarUpdated(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
               ((ContactListListener)this.listeners.elementAt(j)).onContactAvatarUpdated(contact);
            } catch (Throwable throwable) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateAvatar Exception: " + throwable.toString());
            }
      }
      catch (Throwable throwable)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateAvatar Exception: " + throwable.toString());
      }
   }

   /**
    * The result list is replaced before parsing. A response that fails to parse leaves it empty.
    * Parse errors are swallowed, and listeners still get the raw response.
    */
   public void handleUserSearchResponse(String query, String xml)
   {
      this.groupSetName = query;
      this.searchResults = new Vector();
      try {
         XmlParser parser = new XmlParser();

         class UserSearchHandler extends XmlParser.Handler2 {
            boolean changed = false;

            @Override
            public void onStartTag(String tag, Hashtable props) {
               if (tag.equalsIgnoreCase("u")) {
                  String userId = (String) props.get("u");
                  String displayName = (String) props.get("n");
                  String firstName = (String) props.get("f");
                  String lastName = (String) props.get("l");
                  String avatarHash = (String) props.get("a");
                  String phone = (String) props.get("p");
                  String title = (String) props.get("t");
                  String department = (String) props.get("d");
                  String email = (String) props.get("e");
                  int statusCode = 0;
                  try {
                     // A missing or non-numeric "s" leaves status code 0.
                     statusCode = Integer.parseInt((String) props.get("s"));
                  } catch (Throwable ignored) {
                  }
                  String status = ContactList.statusToString(statusCode);
                  String statusMessage = (String) props.get("sm");
                  // The display name is chosen in this order: first and last name, then first name
                  // alone, then last name alone, then "n", then the user id.
                  if ((!Utils.isNullOrEmpty(firstName)) && (!Utils.isNullOrEmpty(lastName)))
                     displayName = firstName + " " + lastName;
                  else if (!Utils.isNullOrEmpty(firstName))
                     displayName = firstName;
                  else if (!Utils.isNullOrEmpty(lastName))
                     displayName = lastName;
                  else if (Utils.isNullOrEmpty(displayName))
                     displayName = userId;
                  Contact contact = null;
                  // A contact from an earlier search with the same name is reused, so its avatar
                  // and properties carry over.
                  Iterator iterator = searchContactCache.iterator();
                  while (iterator.hasNext()) {
                     Contact cachedContact = (Contact) iterator.next();
                     if (Utils.equalsSafe(cachedContact.getName(), userId)) {
                        contact = cachedContact;
                        break;
                     }
                  }

                  if (contact == null) {
                     contact = new Contact("ASTRA", userId, "default", displayName, null, null, "online", "");
                     contact.setAccountName(TrillianAPI.GetInstance().GetAstraAccountName());
                     contact.setProperty("isFromUserSearchResponse", "");
                     // Contacts built from search results are capped. Adding the 15th drops the
                     // oldest, so at most 14 are kept.
                     searchContactCache.add(contact);
                     if (searchContactCache.size() >= 15)
                        searchContactCache.remove(0);
                  }
                  contact.setNameParts(displayName, null, null);
                  if (phone != null) contact.setProperty("phone", phone);
                  if (title != null) contact.setProperty("title", title);
                  if (department != null) contact.setProperty("department", department);
                  if (email != null) contact.setProperty("email", email);
                  // Without "s", the result is shown as online with no status message.
                  if (props.get("s") != null) {
                     contact.setProperty("hasStatusInfoFromUserSearch", "1");
                     contact.setStatus(status, statusMessage);
                  } else {
                     contact.setProperty("hasStatusInfoFromUserSearch", "0");
                     contact.setStatus("online", null);
                  }
                  searchResults.add(contact);
                  // An avatar is only fetched when the result has an "a" hash and the contact has
                  // no avatar path yet. An image that is not cached is marked for reload and
                  // checked against that hash.
                  if ((!Utils.isNullOrEmpty(avatarHash)) && (contact.avatarPath == null)) {
                     contact.setAvatarWithFlag(ContactAvatarStorage.getInstance().getAvatarPath(contact), false);
                     if (!(contact.avatarCache.hasLocalSource(true))) {
                        contact.needsReload = true;
                        contact.avatarKey = avatarHash;
                        ContactAvatarStorage.getInstance().checkAvatarHash(contact, avatarHash);
                     } else
                        contact.avatarPath = avatarHash;
                  }
                 
                  // Live contacts with the same service and name are merged with the search
                  // result.
                  ContactBucket bucket = ContactList.getInstance().getContacts(contact.getGroup(), contact.getName());
                  if (bucket != null)
                     for (int j = 0; j < bucket.contacts.size(); ++j)
                     {
                        Contact liveContact = (Contact)bucket.contacts.elementAt(j);
                        this.changed = liveContact.mergeAttributes(contact) ? true : this.changed;
                        
                        // The handle is only copied when the live handle is empty or equals its
                        // name.
                        if ((Utils.isNullOrEmpty(contact.getHandle())) || ((!Utils.isNullOrEmpty(liveContact.getHandle())) && (!Utils.sameText(liveContact.getHandle(), liveContact.getName()))))
                           continue;
                        this.changed = true;
                        liveContact.setNameParts(contact.getHandle(), null, null);
                     }
                  
                  ContactList.this.notifyContactCreatedFromSearch(contact);
               }
            }
         }
         UserSearchHandler handler = new UserSearchHandler();
         parser.parse(xml, handler);
         // The session is saved once after the whole response, and only if a live contact changed.
         if (handler.changed)
            AstraAccountsStorage.getInstance().saveSession() ;
      } catch (Throwable ignored) {
      }
      notifyUserSearchResult(query, xml);
   }

   public void notifyContactCountsUpdated(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
               ((ContactListListener)this.listeners.elementAt(j)).onContactGroupChanged(contact);
            } catch (Throwable throwable) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateContactCountsInGroup Exception: " + throwable.toString());
            }
      }
      catch (Throwable throwable)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateContactCountsInGroup Exception: " + throwable.toString());
      }
   }

   /**
    * Only entries in the bucket with this service get the idle time.
    */
   public void setContactIdle(String service, String group, String name, long timestamp)
   {
      ContactBucket bucket = ContactList.getInstance().getContacts(
            group, name);
      if (bucket != null)
      {
         for (int i = 0; i < bucket.contacts.size(); ++i)
         {
            if (!(Utils.equalsSafe(
                  ((Contact) bucket.contacts.elementAt(i)).getService(),
                  service)))
            {
               continue;
            }
            ((Contact) bucket.contacts.elementAt(i))
                  .setMutedUntil(timestamp);
            notifyContactMuted((Contact) bucket.contacts
                  .elementAt(i));
         }
      }
   }

   public void refreshContactDetails(Contact contact)
   {
      // The display state is copied from the stored entry with the same service, group and name.
      // If there is none, the passed contact keeps its own.
      Contact stored = instance.findContactIn(contact.service, contact.group, contact.name, null, instance.accountsByKey);
      if (stored != null)
      {
         contact.avatarPath = stored.avatarPath;
         contact.avatarKey = stored.avatarKey;
         contact.unreadCount =  stored.unreadCount;
         contact.visible = stored.visible;
         contact.expanded = stored.expanded;
      }      
      contact.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath(contact));
      // The avatar cache is only cleared while the list holds fewer than 500 contacts.
      if ((ContactList.getInstance().countContacts() < 500))
      {
         contact.avatarCache.clearCache();
      }
   }

   public void notifyDisplayNameUpdated(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
              ((ContactListListener) listeners.elementAt(j)).onContactNicknameChanged(contact);
            } catch (Throwable throwable) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateDisplayName Exception: " + throwable.toString());
            }
      }
      catch (Throwable throwable)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateDisplayName Exception: " + throwable.toString());
      }
   }
   

   /**
    * A contact is allowed only if its name is in the "allow" list. With no list, or a null
    * contact, the answer is false.
    */
   public boolean isAllowed(Contact contact)
   {
      if (contact == null)
         return false;
      Vector allowList = (Vector)this.contactAttributes.get("allow");
      if (allowList != null)
         return allowList.contains(contact.getName());
      return false;
   }

   void notifyFlagsUpdated(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
              ((ContactListListener) listeners.elementAt(j)).onContactAlertChanged(contact);
            } catch (Throwable throwable) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateFlags Exception: " + throwable.toString());
            }
      }
      catch (Throwable throwable)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateFlags Exception: " + throwable.toString());
      }
   }
   
   /**
    * This works like isAllowed, but uses the "block" list.
    */
   public boolean isBlocked(Contact contact)
   {
       if (contact == null) {
           return false;
       }
       Vector v = (Vector)this.contactAttributes.get("block");
       if (v != null) {
           return v.contains(contact.getName());
       }
       return false;
   }

   /**
    * Only contacts, multichats and group chats are updated. Anything else is ignored. Each changed
    * field fires its own notification, so several changed names fire several display-name events.
    */
   void updateContact(Contact contact, String subtitle, String displayName, String iconPath, String title, String secondaryName, boolean forceShow, String status, String statusMessage, String handle, boolean expanded, String alias, int sortIndex, boolean flag)
   {
      if ((contact != null) && ((contact.isContact()) || (contact.isMultiChat()) || (contact.isGroupChat())))
      {
         if (contact.isGroupChat())
         {
            // a group chat takes its status from the connection of its account
            statusMessage = null;
            ConnectionManager.Connection2 connection = null;
            if ((contact.accountName != null) && ((connection = ConnectionManager.getInstance().findConnection(contact.getGroup(), contact.accountName)) != null)) {
               status = connection.getStatus();
            }
            else {
               status = "offline";
            }
            if (!(Utils.sameText(alias, contact.alias)))
            {
               contact.alias = alias;
               notifyTopicUpdated(contact);
            }
            if (contact.sortIndex !=sortIndex)
            {
               contact.sortIndex = sortIndex;
               notifyFlagsUpdated(contact);
            }
         }
         // Unlike the fields below, the handle is compared even when null, so a null handle clears
         // the stored one.
         if (!(Utils.sameText(handle, contact.handle)))
         {
            contact.handle = handle;
            notifyRenamed(contact);
         }
         if ((subtitle != null) && (!(Utils.sameText(contact.subtitle, subtitle))))
         {
            contact.subtitle = subtitle;
            notifyDisplayNameUpdated(contact);
         }
         if ((displayName != null) && (!(Utils.sameText(contact.displayName, displayName))))
         {
            contact.displayName = displayName;
            notifyDisplayNameUpdated(contact);
         }
         if ((iconPath != null) && (!(Utils.sameText(contact.iconPath, iconPath))))
         {
            contact.iconPath = iconPath;
            notifyDisplayNameUpdated(contact);
         }
         if ((title != null) && (!(Utils.sameText(contact.title, title))))
         {
            contact.title = title;
            notifyDisplayNameUpdated(contact);
         }
         if ((secondaryName != null) && (!(Utils.sameText(contact.secondaryName, secondaryName))))
         {
            contact.secondaryName = secondaryName;
            notifyDisplayNameUpdated(contact);
         }
         contact.forceShow = forceShow;
         // localId is only set while it is not yet positive. After that it is kept.
         if (contact.localId <= 0) {
            contact.localId = ContactStatus.getMediumTypeId(contact.group);
         }
         if (contact.isExpanded() != expanded)
         {
            contact.expanded = expanded;
            notifyUserInfoUpdated(contact);
         }
         if (status != null)
         {
            // signedOff: the contact went offline, signedIn: it came back online
            String previousStatus = null;
            boolean signedOff = false;
            boolean signedIn = true;
            if (!isOnlineStatus(status))
            {
               signedIn = false;
               if ((contact.status != null) && (!(!isOnlineStatus(contact.status))))
               {
                  signedOff = true;
               }
            }
            else if ((contact.status != null) && (!isOnlineStatus(contact.status)))
            {
               previousStatus = contact.status;
            }
            else
            {
               signedIn = false;
            }
            if (!(Utils.equalsSafe(contact.status, status)))
            {
               contact.status = status;
               contact.serverId = ContactStatus.getSmileyId(contact.status, contact.isGroupChat());
               notifyStatusUpdated(contact);
            }
            // The status message is only applied together with a status. A message given without a
            // status is dropped.
            if (statusMessage != null)
            {
               String statusDetail = Utils.normalizeValue(Utils.trimValue(statusMessage));
               if (!(Utils.sameText(contact.statusDetail, statusDetail)))
               {
                  contact.statusDetail = statusDetail;
                  notifyStatusMessageUpdated(contact);
               }
            }
            // Going offline and coming online are mutually exclusive, so at most one of them is
            // reported.
            if (signedOff)
            {
               onContactSignedOff(contact);
               return;
            }
            if (signedIn)
               onContactSignedIn(contact);
         }
      }
   }

   public void addContactEntry(String type, String name, String label1, String title, String handle, String label2, String label3, String label4, String statusMessage, boolean isOnline, String details, boolean unknown, int temperature, int sortIndex)
   {
      String group = type;
      if ((group == null) || (group.length() <= 0)) {
         group = "GROUP";
      }
      // A path of just ":" means the root, the same as an empty or null path.
      if ((label4 != null) && (label4.equals(":"))) {
         label4 = "";
      }
      if (label4 == null) {
         label4 = "";
      }
      String terminatedLabel = label4;
      if ((terminatedLabel.length() > 0) && (!terminatedLabel.endsWith(":"))) {
         terminatedLabel = terminatedLabel + ":";
      }
      
      // The path is passed twice, once as given and once with a trailing ':'.
      Contact contact = findOrCreateContact( rootContact, group, name, label1, label3, label4, handle, label2, terminatedLabel, isOnline, title, details, unknown, temperature);
      contact.sortIndex = sortIndex;
      contact.forceShow = true;
      if (contact.isGroupChat())
      {
         boolean flag = true;
         if ((label1 == null) || (label1.length() <= 0) || (Utils.sameText(label1, name)))
         {
            flag = false;
         }
         ContactBucket bucket = ContactList.getInstance().getContacts(group, name);
         if (bucket != null)
         {
            for (Contact chat : (Vector<Contact>) bucket.contacts )
           {
              chat.setLocked(flag);
           }
         }
      }
      
      // Only contacts and group chats get an avatar key.
      if (contact.isContact() || contact.isGroupChat())
      {
         contact.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath(contact));
      } 
   }

   /**
    * A null path leaves the avatar alone. An empty path resets the avatar cache. A negative
    * expanded value keeps each contact's current expanded state.
    */
   public void updateContacts(String group, String name, String service, String subtitle, String displayName, String iconPath, String title, String secondaryName, boolean visible, String handle, String status, String statusMessage, String path, String fallbackAvatarUrl, String accountName, int expanded, String alias, int sortIndex, boolean flag)
   {
      String avatarKey = path;
      ContactBucket bucket = getContacts(group, name);
      if (bucket != null)
      {
         int i = bucket.contacts.size();
         if (i > 0)
         {
            for (int j = 0; j < i; ++j)
            {
               Contact contact = (Contact)bucket.contacts.elementAt(j);
               boolean entryExpanded = true;
               // Only contacts track avatars. A changed path marks the contact for reload under
               // the new key.
               boolean avatarChanged = ((path != null) && (!(Utils.equalsSafe(path, contact.getAvatarPath())))) && (contact.isContact());
               if ((contact.isContact()) && (path != null))
               {
                  contact.needsReload = avatarChanged ? true : contact.needsReload;
                  contact.avatarKey = avatarChanged ? avatarKey : contact.avatarKey;
                  if (Utils.nullIfEmpty(path) == null)
                  {
                     if (contact.avatarCache != null)
                     {
                        contact.avatarCache.setUrl(null, true, false);
                        notifyAvatarUpdated(contact);
                     }
                  }
                  contact.setFallbackAvatar(fallbackAvatarUrl);
               }
               if (expanded < 0)
                  entryExpanded = contact.expanded;
               else
                  entryExpanded = expanded != 0;
               int entrySortIndex = sortIndex < 0 ? contact.sortIndex : sortIndex;
               updateContact(contact, subtitle, displayName, iconPath, title, secondaryName, visible, status, statusMessage, handle, entryExpanded, alias, entrySortIndex, flag);
               // Listeners are told about an avatar change after updateContact, so they see the
               // updated fields.
               if ((avatarChanged) || (fallbackAvatarUrl != null))
                  notifyContactAvatarUpdated(contact);
            }
         }
      }
   }

   /**
    * The filter always returns false. It is used only to push the connection status into every
    * group chat.
    */
   public void updateSelfStatus( ConnectionManager.Connection2 connection)
   {
         final String status = connection.getStatus();
         ContactFilter filter = new ContactFilter(){
            @Override
            public boolean matches(Contact contact) {
               if (contact.isGroupChat() ) {
                  ContactList.this.updateContact(contact, null, null, null, null, null, contact.forceShow, status, null, null, contact.expanded, contact.alias, contact.sortIndex, contact.isTopLevel());
               }
               return false;
            }
        };
        forEachContactAll(filter);
   }

   void notifyTopicUpdated(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
              ((ContactListListener) listeners.elementAt(j)).onContactPresenceChanged(contact);
            } catch (Throwable throwable) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateTopic Exception: " + throwable.toString());
            }
      }
      catch (Throwable throwable)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateTopic Exception: " + throwable.toString());
      }
   }

   /**
    * Adding the same listener twice has no effect, so it is notified only once.
    */
   public void addListener(ContactListListener listener)
   {
      if (!(this.listeners.contains(listener)))
         this.listeners.addElement(listener);
   }

   void notifyUserInfoUpdated(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
              ((ContactListListener)listeners.elementAt(j)).onContactInfoChanged(contact);
            } catch (Throwable throwable) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateUserInfo Exception: " + throwable.toString());
            }
      }
      catch (Throwable throwable)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateUserInfo Exception: " + throwable.toString());
      }
   }

    public final boolean parseContactList(String contactXml)
    {
        boolean result = true;
        
        try
        {
            loaded = true;

            updating = TrillianAPI.GetInstance().IsAstraLoggedIn();

            rootContact = new Contact();

            UserSearchHandler handler = null;

            LogFile.GetInstance().Write("ContactList.ContactListInitialize: starting parser.parse()");

            if (contactXml != null)
            {
                // Binary contact lists start with 0x05, anything else is parsed as XML
                if (contactXml.charAt(0) == '\u0005')
                {
                    LogFile.GetInstance().Write("ContactList.ContactListInitialize: binary");

                	result = parseBinaryXml(contactXml, false);
                } 
                else
                {
                    LogFile.GetInstance().Write("ContactList.ContactListInitialize: xml");

                	clearContactList(true, false);

	                handler = new UserSearchHandler();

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
            ConnectionManager.Connection2 rec = cm.getConnection(flags);
            String group = rec.getNetwork();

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

                    fireContactUsernameChanged(c, name, strNewName);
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
                appendStrings(payload, searchResults);
                appendStrings(payload, searchContactCache);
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

        Contact session = findContact(group);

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

            c.expanded = true;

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
                    Contact oldRecord = instance.findByKey(c.getService(), c.getLabelText(), c.isGroupOrTeam(), instance.accountTable);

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

            MessageWindows.MessageWindow window = MessageWindows.getInstance().findOrRestoreWindow(c.getGroup(), c.getName(), 1);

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
                            if (bucketContact.isNotInOurList() == false)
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
                        updateContacts(oldContact.getGroup(), oldContact.name, oldContact.service, oldContact.subtitle, oldContact.displayName, oldContact.iconPath, oldContact.title, oldContact.secondaryName, oldContact.forceShow, oldContact.handle, oldContact.status, oldContact.statusDetail, oldContact.avatarKey, null, oldContact.accountName, oldContact.expanded?1:0, oldContact.alias, oldContact.sortIndex, true);
                    }

                    notifyContactAdded(subContact);
                }
                else if (entry.type == 2)
                {
                    subContact.type = "g";
                    subContact.label2 = subContact.name + ":";

                    subContact.expanded = true;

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
                        updateContacts(oldContact.getGroup(), oldContact.name, oldContact.service, oldContact.subtitle, oldContact.displayName, oldContact.iconPath, oldContact.title, oldContact.secondaryName, oldContact.forceShow, oldContact.handle, oldContact.status, oldContact.statusDetail, oldContact.avatarKey, null, oldContact.accountName, oldContact.expanded?1:0, oldContact.alias, oldContact.sortIndex, true);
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

                        setContactIdle(c.service, c.group, c.name, c.getTimestamp());
                    }
                }
            }
        }
    }

    public void resetContacts(int profileIndex)
    {
        clearContactList(false, true);

        rootContact2 = new Contact();
        rootContact2.priority = -100000;

        fireGroupCleared();
    }

    public void setStatusText(String name, String statusText)
    {
        Contact c = findContact(null, name, true);

        if (c != null)
        {
            c.setStatus(c.status, statusText);
            notifyDisplayNameUpdated(c);
        }

        ContactBucket bucket = getInstance().getContacts("ASTRA", name);

        if (bucket != null)
        {
            int numBucketContacts = bucket.contacts.size();

            for (int i = 0; i < numBucketContacts; i++)
            {
                Contact contact = (Contact) bucket.contacts.elementAt(i);

                contact.setStatus(contact.status, statusText);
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
                    updateContacts(oldContact.getGroup(), oldContact.name, oldContact.service, oldContact.subtitle, oldContact.displayName, oldContact.iconPath, oldContact.title, oldContact.secondaryName, oldContact.forceShow, oldContact.handle, oldContact.status, oldContact.statusDetail, oldContact.avatarKey, null, oldContact.accountName, oldContact.expanded?1:0, oldContact.alias, oldContact.sortIndex, true);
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
                            MessageWindows.MessageWindow window = MessageWindows.getInstance().findOrRestoreWindow(contact.getGroup(), contact.getName(), 1);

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

        if ((c == null) || !c.isAvailable())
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
                        MessageWindows.MessageWindow window = MessageWindows.getInstance().findOrRestoreWindow(contact.getGroup(), contact.getName(), 1);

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

                if (o.isSystem())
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
                    removeContactTree(c);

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

                        removeContactTree(c);

                        if (c.parent != null)
                        {
                            c.parent.children.remove(c);
                        }
                    }
                }
            }
        }
    }

	// collects the contacts matching a service and screen name from both indices.
	ContactBucket getContacts(String service, String screenName) {
		// There are two indices, keyed by account and by group. The same service and screen name
		// can appear in both, so both are checked.
		ContactBucket b1 = lookupContacts(service, screenName, accountTables);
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
			removeContactFromIndexes(c, true);
			removeFromAliasIndexes(c, true);
			releaseCounts(c);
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
		Contact c = findByKey(service, accountName, allowNull, aliases);
		// The aliases table is checked first, and altContactsByIdentity is consulted only when that finds
		// nothing.
		if (c != null) return c;
		c = findByKey(service, accountName, allowNull, altContactsByIdentity);
		if (c != null) return c;
		// then the contact list's own entries (by service and name)
		ContactBucket bucket = getContacts(service, accountName);
		return bucket == null || bucket.contacts.isEmpty() ? null : (Contact) bucket.contacts.firstElement();
	}

	//
	// Contact list specific methods
	//
	public void reset2() {
		clearContactList(true, true);
		rootContact2 = new Contact();
		// The new root gets a priority far below the default of 255.
		rootContact2.priority = -100000;
		if (contactsByEmail != null) {
			// These tables are cleared and then dropped to null, not left empty, so later code
			// finds null until they are rebuilt.
			contactsByEmail.clear();
			contactsByEmail = null;
		}
		if (accountTable != null) {
			accountTable.clear();
			accountTable = null;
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
		ConnectionManager.Connection2 con = ConnectionManager.getInstance().getConnectionAt(index);
		String key = null;
		if (con != null) {
			key = con.getIdentity();
		}
		// An index with no connection passes a null key to setAccountFilter.
		groupSetName = key;
	}

	public final Hashtable getIndexTable() { return flagsById; }

	// add a contact to ASTRA
	public void addAstraContact(String screenName, String iconPath, String yahoo10, String yahoo20, String yahoo30, String status, String statusText){
		ContactBucket bucket = getInstance().lookupContacts("ASTRA", screenName, accountTables);
		Contact astraContact = null;
		if( bucket != null && !bucket.contacts.isEmpty()){
			astraContact = (Contact) bucket.contacts.firstElement();
		}

		Contact original = getInstance().lookupContact(null, "ASTRA", screenName);

		Contact account = findContact(null);
		// The holding group is created once per account, on first use, and indexed right away.
		// Later calls find it through altContactsByIdentity.
		Contact group = findByKey(account.getService(), "$#$#_not_in_our_cl", true, altContactsByIdentity);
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
			addGroupContact(group, true);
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

			astraContact.setStatus(status, statusText);

			astraContact.parent = group;
			group.children.add(astraContact);

			// The new contact is indexed, registered and announced before updateContact fills in
			// the remaining fields below.
			addContact(astraContact, true);
			updateStatus(astraContact, true);
			notifyContactAdded(astraContact);
		}

		// When lookupContact already knows this screen name, that contact supplies the forceShow
		// value passed to updateContact.
		if (original != null) {
			astraContact = original;
		}

		updateContacts("ASTRA", screenName, null, null, null, iconPath, status, statusText, astraContact.forceShow, null, yahoo10, yahoo20, yahoo30, null, null, -1, null, -1, true);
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
	/**
	 * Tells every listener that the list as a whole changed; one failing listener does not stop
	 * the rest.
	 */
	void notifyContactsChanged()
	{
		try
		{
			int n = listeners.size();
			for(int i = 0; i < n; ++i)
			{
				try
				{
					((ContactListListener)listeners.elementAt(i)).onContactListChanged();
				}
				catch(Throwable t)
				{
					LogFile.GetInstance().Write("ContactList.OnContactListChanged Exception: " + t.toString());
				}
			}
		}
		catch(Throwable t)
		{
			LogFile.GetInstance().Write("ContactList.OnContactListChanged Exception: " + t.toString());
		}
	}

	/**
	 * The named privacy lists ("allow", "block"), each a Vector of user names.
	 */
	public Hashtable getPrivacyLists()
	{
		return contactAttributes;
	}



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
        class RoundAvatarRenderer implements AvatarImageHolder.ImageProcessor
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
        class SquareAvatarRenderer implements AvatarImageHolder.ImageProcessor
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

	class SortEntry {
		String name; // contact name
		String key; // sort key
		int score; // calc'd score (lower is better)
	}

	int statusCode;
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
	private String mutedUntil;
	private Object userData;
	private Vector memberNames; // lazy construction.
	private Hashtable attributes;
	private Hashtable extraAttributes;
	private String subtitle;
	private String aliasKey;
	AvatarImageHolder avatarCache;
	private AvatarImageHolder fallbackAvatar;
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
	Contact parent = null; // parent tree item
	private int priority = 255; // top level sort key
	private boolean hidden = false;
	private RoundAvatarRenderer roundRenderer = new RoundAvatarRenderer();
	private SquareAvatarRenderer squareRenderer = new SquareAvatarRenderer();
	String type; // type of contact - 'c' = contact, 'g' = group, 's' = system
	private String group;
	String name;
	String service;
	private String displayName;
	private String title;
	private String iconPath;
	String status;
	private String statusDetail;
	private boolean visible;
	private boolean pending;
        private String              serviceName;
        int                 flags;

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
				key = c.getDisplayText();
				if(!StringUtils.isEmpty(key) && !StringUtils.equalsIgnoreCase(key, c.getName())) {
					// Lower scores sort first. A contact loses one point for each of these: a
					// display name that differs from its name, any primary or secondary text, and
					// an avatar. For example, a contact with a custom display name, status text
					// and an avatar path scores -3, while an unknown member scores 0.
					score = -1;
				} else {
					score = 0;
				}
				if(!StringUtils.isBlank(c.getTitle()) || !StringUtils.isBlank(c.getSecondaryName())) {
					score--;
				}
				// A fallback avatar counts only when there is no avatar path or key and no reload
				// or fetch is pending.
				if(StringUtils.isEmpty(c.avatarPath) && StringUtils.isEmpty(c.avatarKey) && !c.needsReload && !c.refreshing) {
					AvatarImageHolder fallback = c.fallbackAvatar;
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
			StringUtils.insertSorted(cheapSort, sortOrder, e2);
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
					if(!c.isAvailable() && availableOnly) continue;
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
			if(mutedUntil != null) {
				return Long.parseLong(mutedUntil);
			}
		} catch(Throwable t) {
		}
		// Returns 0 when the mutedUntil is missing or not a number.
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
		// True only while the stored mutedUntil is still in the future.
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

	public Bitmap renderAvatar(int width, int height, boolean aspectRatio, boolean enforceSize, final AvatarImageHolder.ImageProcessor processor) {
		if(avatarCache == null) {
			avatarCache = new AvatarImageHolder();
		}
		// The renderer is picked from the height. The processor argument is used only for contacts
		// that are not multichats.
		final AvatarImageHolder.ImageProcessor p = height < 0 ? roundRenderer : squareRenderer;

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
						BackgroundExecutor.execute("default", new Runnable() {
							@Override
							public void run() {
								fallbackAvatar.getImage(w, w, h, aspect, enforceSize, new Runnable() {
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
											instance.notifyContactsChanged();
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
									instance.notifyContactsChanged();
								}
							}
						}, defaultFlags);
					}
				} else {
					Bitmap b = fallbackAvatar.getImage(width, width, height, aspectRatio, enforceSize, null, p);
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
					c2.avatarCache = new AvatarImageHolder();
				}
				c2.avatarCache.setCacheNamespace("___contact_avatars__");
				if(c2.isContact() && c2.avatarCache.hasSource()){
					return c2.getAvatar(width, height, aspectRatio, enforceSize);
				}
			}
		} else {

			return avatarCache.getImage(width, width, height, aspectRatio, enforceSize, null, processor);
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

	public AvatarImageHolder getAvatarCache() {
		if(avatarCache == null) {
			avatarCache = new AvatarImageHolder();
		}
		avatarCache.setCacheNamespace("___contact_avatars__");
		return avatarCache;
	}

	public void setAccountName(String a) {
		accountName = a;
	}

	public Bitmap loadAvatar(int width, int height, boolean aspectRatio, boolean enforceSize) {
		if (avatarCache == null) {
			avatarCache = new AvatarImageHolder();
		}
		final AvatarImageHolder.ImageProcessor p = height < 0 ? roundRenderer : squareRenderer;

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
					c2.avatarCache = new AvatarImageHolder();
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
								fallbackAvatar.getImage(w, w, h, aspect, forceReload, new Runnable() {
									@Override
									public void run() {
										instance.notifyAvatarUpdated(c);
										if (c.getParent() != null && c.getParent().isMultiChat()) {
											instance.notifyAvatarUpdated(c.getParent());
										}
										if (BackgroundExecutor.pendingCount("default", defaultFlags) <= 1)
										{
											instance.notifyContactsChanged();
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
									instance.notifyContactsChanged();
								}
							}
						};
						contactHelper.enqueue("default", r, defaultFlags, 1000L);
					}
				} else {
					Bitmap b = fallbackAvatar.getImage(width, width, height, aspectRatio, enforceSize, null, p);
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
							Bitmap maybe = avatarCache.getImage(w, w, h, aspect, forceReload, null, p);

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
								instance.notifyContactsChanged();
							}
						}
					};
					contactHelper.enqueue("default", r, defaultFlags, 1000L);
				}
				// The call returns right away with whatever is cached, which may be null, while
				// the queued task loads the full bitmap.
				return avatarCache.getCachedBitmap(width, width, height, aspectRatio, enforceSize, p);
			} else {
				return avatarCache.getImage(width, width, height, aspectRatio, enforceSize, null, p);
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
			avatarCache = new AvatarImageHolder();
			// The namespace is set only when the cache is created here. A cache given through
			// setAvatarCache gets its namespace there.
			avatarCache.setCacheNamespace("___contact_avatars__");
		}
		avatarCache.setUrl(k, true, forceRefresh);
	}

	public ContactBucket getContactList() {
		return ContactList.getInstance().getContacts(group, name);
	}

	public void setAvatarCache(AvatarImageHolder cache) { 
		avatarCache = cache;
		if(avatarCache != null) avatarCache.setCacheNamespace("___contact_avatars__");
	}

	public boolean isExpanded(){
		return expanded;
	}

	public void setFallbackAvatar(String url) {
		if (fallbackAvatar == null) {
			fallbackAvatar = new AvatarImageHolder();
			fallbackAvatar.setCacheNamespace("___contact_avatars__");
		}
		// A fallback URL always forces a refresh. setAvatarKey does the same through
		// setAvatarWithFlag.
		fallbackAvatar.setUrl(url, true, true);
	}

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
                    sources.avatarA = first != null ? first.getAvatarCache() : null;
                    sources.nameA = firstName;
                    if (first != null)
                    {
                        sources.firstNameA = first.getTitle();
                        sources.lastNameA = first.getSecondaryName();
                    }
                    sources.avatarB = second != null ? second.getAvatarCache() : null;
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
                        setProperty("lastDoubleAvatarUsername1", first.getName());
                        setProperty("lastDoubleAvatarFirstname1", first.getTitle());
                        setProperty("lastDoubleAvatarLastname1", first.getSecondaryName());
                    }
                    if (second != null)
                    {
                        setProperty("lastDoubleAvatarUsername2", second.getName());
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
            serverId = ContactStatus.getSmileyId(status, true);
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
            this.serverId = ContactStatus.getSmileyId(status, false);
            this.localId = ContactStatus.getMediumTypeId(group);
        }

        /**
         * A display copy of a contact: displayName is what the row shows, labelText its second
         * line.
         */
        public Contact(String group, String name, String service, String displayName, String status, String labelText, String iconPath)
        {
            this(group, name, service, displayName, displayName, iconPath, status, labelText);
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

        // Fields the cache formats and the server's list carry besides the ones above.
        String              statusText;
        private String              label;
        private boolean             flagged;
        private String              avatarColors;
        private boolean             expandable;
        private int                 viewMode;
        private boolean             pinned;
        private String              metaContactKey;
        private boolean             groupChat;

        public boolean isHidden()
        {
            return hidden;
        }

        public void setAvatarColors(String colors)
        {
            avatarColors = colors;
        }

        public void setExpanded(boolean expanded)
        {
            this.expanded = expanded;
        }

        /**
         * Contacts, group chats and metacontacts can be chatted with; groups and sections cannot.
         */
        public boolean supportsChatActions()
        {
            return isContact() || isGroupChat() || isMultiChat();
        }

        /**
         * The entry that stands for this one at the top of the list: its metacontact when it is
         * a member of one, otherwise itself.
         */
        public Contact getRootContact()
        {
            return parent != null && parent.isMultiChat() ? parent : this;
        }

        /**
         * Whether this entry, or one of its members for a metacontact, is on the given medium.
         */
        public boolean supportsService(String medium)
        {
            return findContactInGroup(medium) != null;
        }

        /**
         * A group chat is joined once it is no longer pending.
         */
        public boolean isJoined()
        {
            return !pending;
        }

        /**
         * Privacy lists (allow, block) are kept by the Astra server, so only Astra contacts have
         * them.
         */
        public boolean canSetPrivacy()
        {
            return isContact() && StringUtils.areEqualIgnoreCase(group, "ASTRA");
        }

        /** Reactions travel as message attachments on the Astra server: its contacts and chats take them. */
        public boolean supportsReactions()
        {
            return Utils.strEqualIgnoreCase("ASTRA", getGroup()) && supportsChatActions();
        }

        /** The Astra server keeps the history of its contacts and chats; other networks' only with cloud history. */
        public boolean hasServerHistory()
        {
            return Utils.strEqualIgnoreCase("ASTRA", getGroup());
        }

        public String getDisplayName(LoadFlag found)
        {
            return resolveDisplayName(found);
        }

        public String getServiceName()
        {
            return serviceName;
        }

        public String getMedium()
        {
            return group;
        }

        public String getLabel()
        {
            return getLabelText();
        }

        /** Names invited to this group chat that have not joined yet; null when there are none. */
        public Vector<String> pendingInvites;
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
                c.serverId = ContactStatus.getSmileyId(c.status, false);
                c.localId = ContactStatus.getMediumTypeId(c.group);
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

                c.serverId = ContactStatus.getSmileyId(c.status, true);
                c.localId = ContactStatus.getMediumTypeId(c.group);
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

	/** Invitations go out to phone numbers, so they are offered where phone registration is. */
	public boolean canInvite() {
		return TrillianApplication.getInstance().isPhoneRegistrationEnabled();
	}

	/** A rename made on this device: the contact shows displayName from now on (see setDisplayName). */
	public void renameContactLocally(Contact contact, String displayName) {
		setDisplayName(contact, displayName);
	}

	/** A full contact list from the server follows (contactlist_begin): the tree and both indexes start empty. */
	public void beginServerList() {
		clearContactList(true, true);
		rootContact = new Contact();
		loaded = true;
	}

	/** The server's full contact list has arrived (contactlist_end): listeners rebuild from it. */
	public void endServerList() {
		loaded = false;
		clearTemporaries();
		notifyContactsChanged();
	}
}
