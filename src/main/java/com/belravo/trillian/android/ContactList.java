package com.belravo.trillian.android;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ContactList
{
	private static ResourceCache.ThemeChangeListener accountSettings;
	
	private static final int defaultFlags = BackgroundExecutor.getDefaultFlags();
	/**
	 * Static fields initialise in textual order, so the constructor runs while contactHelper is
	 * still null and clientVersion is still 0; it must not rely on either.
	 */
	private static ContactList instance = new ContactList();
	private static BatchScheduler contactHelper = new BatchScheduler();
    public static int clientVersion = TaskQueue.getInstance().getClientVersion();

	private Hashtable groupsByName;
	private Hashtable accountsByKey;
	private Hashtable contactsByEmail;
	private Hashtable accountTable;
    private Contact rootContact;
    private Contact rootContact2;
	private String groupSetName;
	private Vector accountNames;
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
	private Vector removedContacts = new Vector();
	private Hashtable contactAttributes = new Hashtable();
	
	public static interface ContactFilter
	{
		boolean matches(Contact contact);
	}
	
	/**
	 * Holds every contact that shares one index key, since several contacts can share a name.
	 */
	public class ContactBucket
	{
		Vector contacts = new Vector(1);
	}
	
	public interface ContactListListener
	{
        public void onContactOnlineChanged(Contact c);
		public void onContactListLoaded();
		public void onContactAlertChanged(Contact c);
		public void onContactPresenceChanged(Contact c);
		public void onContactIdleChanged(Contact c);
		public void onContactAvatarChanged(Contact c);
        public void onConnectionStateChanged(boolean ib, boolean ready);
		public void onContactInfoChanged(Contact c);
		public void onContactMuted(Contact c);
		public void onContactPending(Contact c);
		public void onContactFoundInSearch(Contact c);
		public void onGroupAdded(String p_queryId, String p_discoveredUserScreenname);
		public void onContactMoved(Contact c, Contact g1, Contact g2);
        public void onContactListReset();
		public void onContactAliasChanged(Contact c, String p_nick, String p_newAlias);
		public void onContactBlocked(Contact c);
		public void onContactGroupChanged(Contact c);
		public void onContactRenamed(Contact c);
		public void onContactNicknameChanged(Contact c);
		public void onContactListChanged();
		public void onContactAdded(Contact c);
		public void onContactAvatarUpdated(Contact c);
		public void onContactRemoved(Contact c);
		public void onAvatarUpdated2(Contact c);
		public void onContactUpdated(Contact c);
		public void onBatchOperationsComplete();
	}
	
	private ContactList()
	{
        // Lists are reset before the theme listener is registered, so a theme change never walks
        // half-built tables.
        clearLists(true, true);
		// The listener is static and registered only once, even if another instance is ever built.
		if(accountSettings == null)
		{
			accountSettings = new ResourceCache.ThemeChangeListener()
			{
				@Override
	    		public void onThemeChanged()
	    		{
	    			// On a theme change, drops cached and fallback avatars for every contact so
	    			// they are rebuilt with the new theme.
	    			ContactList.this.forEachContact(new ContactFilter(){
	    				@Override
	    				public boolean matches(Contact c)
	    				{
	    					if(c.avatarCache != null)
	    					{
	    						c.avatarCache.reset();
	    					}
	    					if(c.fallbackAvatar != null)
	    					{
	    						c.fallbackAvatar.reset();
	    					}
	    					// Matches nothing; the filter is used only for its side effect.
	    					return false;
	    				}
	    			});
	    		}
    		};
    		ResourceCache.getInstance().addThemeListener(accountSettings);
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
				p_xml.append(c.uuid != null ? (char)c.uuid.length() : (char)0);
				if(c.uuid != null)
				{
					p_xml.append(c.uuid);
					
					p_xml2.append("\" mu=\"");
					StringUtils.appendEscaped(p_xml2, c.uuid);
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
				p_xml.append(c.uuid != null ? (char)c.uuid.length() : (char)0);
				if(c.uuid != null)
				{
					p_xml.append(c.uuid);
					
					p_xml2.append("\" mu=\"");
					StringUtils.appendEscaped(p_xml2, c.uuid);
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

			p.setFallbackIcon(fallbackIcon);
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
			
			p.uuid = uuid;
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
	
}
