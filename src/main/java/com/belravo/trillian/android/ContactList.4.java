package com.belravo.trillian.android;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ContactList
{
	private static ThemeResources2.ServiceBinder accountSettings;
	private static final int defaultFlags = JobScheduler.getDefaultFlags();
	private static ContactList instance = new ContactList();
	private static ContactHelper contactHelper = new ContactHelper();
	public static int clientVersion = TaskQueue.getInstance().getVersion();
	private Hashtable contactsByEmail;
	private Hashtable accountsByKey;
	private Hashtable groupsByName;
	private Hashtable contactsById;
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
	private XMLParser contactListHelper = new XMLParser();
	private Vector changedContacts = new Vector(7); // last node seen at each nesting level while parsing
	private boolean loaded = false;
	private boolean updating = false;
	private Vector removedContacts = new Vector();
	private Hashtable contactAttributes = new Hashtable();

	public interface ContactFilter
	{
		public boolean matches(Contact contact);
	}

	public interface ContactIndexFilter
	{
		public boolean accept(Contact con, int nestLevel);
	}

	/**
	 * Holds the contacts stored under one key. forEachContact expects these as the values of the
	 * inner Hashtables.
	 */
	public class ContactBucket
	{
		Vector contacts = new Vector(1);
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
			clearLists(!partial,partial);
			int startOffset = 2;
			char xmlVersion = payload.charAt(startOffset - 1);				
			int totalLength = payload.length();
			index = new int[1];
			index[0] = startOffset;

			if (!partial)
			{
				if (xmlVersion >= 12)
				{
					groupSetName = BinaryXmlReader.readText(payload, index);	
					accountNames = readContacts(payload,index,xmlVersion);
					removedContacts = readContacts(payload,index,xmlVersion);
					// Carry the reader's position back into startOffset before the inline parsing
					// continues.
					startOffset = index[0];
				}

				// read flags
				if (xmlVersion >= 13)
				{
					flagsById.clear();
					for (int i = 0, flag_count = BinaryXmlReader.readInt(payload, index); i < flag_count; i++)
					{
						String accountName = BinaryXmlReader.readString(payload, index);
						boolean hasUnread = BinaryXmlReader.readBoolean(payload, index);
						flagsById.put(accountName, hasUnread);
					}
					contactAttributes.clear();
					int groupSettings = BinaryXmlReader.readInt(payload,index);
					for (int i = 0;i < groupSettings;i++)
					{
						String key = BinaryXmlReader.readString(payload, index);
						Vector vector = new Vector();
						int gc = BinaryXmlReader.readInt(payload,index);
						for (int i2 = 0;i2 < gc;i2++)
						{
							String group = BinaryXmlReader.readString(payload, index);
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
				instance.rootContact2.position = -100000;		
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
				c.position = existingContactCount;
				if(partial) c.position = -100000;
				// parent index
				char ch = payload.charAt(startOffset++);
				// The parent index is a nesting slot in changedContacts. Slot 0 is the root, and
				// slot ch + 1 gets this record below, so a record's parent must come earlier in
				// the payload than the record itself.
				c.parent = (Contact) changedContacts.elementAt(ch);
				// Each string field is a one-char length followed by that many chars. A length of
				// 0 leaves the field at its default.
				length = payload.charAt(startOffset++);
				c.uid = payload.substring(startOffset, startOffset + length);
				startOffset += length;
				if (c.isAccount())
				{
					length = payload.charAt(startOffset++);
					c.accountId = payload.substring(startOffset, startOffset + length);
					startOffset += length;
					char bitField = payload.charAt(startOffset++);
					c.accountFlags = bitField;
					length = payload.charAt(startOffset++);
					c.expanded = (length != 0);
					length = payload.charAt(startOffset++);
					c.showMembers = (length != 0);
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
						c.recipient = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// Fields are gated by xmlVersion and must be read in exactly this order.
					// Skipping or reordering one shifts every later offset.
					if (xmlVersion >= 14)
					{
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.recipientDisplay = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.recipientIcon = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
					}
					if (xmlVersion >= 15)
					{
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.recipientTitle = payload.substring(startOffset, startOffset + length);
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
						c.restricted = (payload.charAt(startOffset++) != 0);
					}
					// icon path
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.iconPath = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// service carries over to every following contact and group until the next
					// account record, so records must come after the account they belong to.
					service = c.name;
					c.service = service;
					instance.addGroupContact(c, partial);
				}
				else if ((c.isContact()) || (c.isMetaContact()) || (c.isExtendedContact()))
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
						c.recipient = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// recipient 						
					c.recipient = (c.recipient != null ? c.recipient : ""); 
					if (xmlVersion >= 14)
					{
						// recipient display 
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.recipientDisplay = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
													
						// recipient icon path 
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.recipientIcon = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
					}
					if (xmlVersion >= 15)
					{
						// recipient title
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.recipientTitle = payload.substring(startOffset, startOffset + length);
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
						c.restricted = (payload.charAt(startOffset++) != 0);
					}
					// icon path
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.iconPath = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}					
					if (xmlVersion >= 4)
					{
						//internal name
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.internalName = payload.substring(startOffset, startOffset + length);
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
						c.capabilities = v1 | v2 | v3;
					}
					else
					{
						c.capabilities = 0;
					}
					if (xmlVersion >= 3)
					{
						c.extended = (payload.charAt(startOffset++) != 0);
					}
					else
					{
						c.extended = false;
					}						
					if (xmlVersion >= 6)
					{
						c.favorite = (payload.charAt(startOffset++) != 0);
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
						c.type = payload.substring(startOffset, startOffset + length);
						startOffset += length;
						if(xmlVersion >= 9)
						{
							length = payload.charAt(startOffset++);
							if (length > 0)
							{
								c.teamId = payload.substring(startOffset, startOffset + length);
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
							c.teamMembers = BinaryXmlReader.readText(payload, index);
							c.teamEnabled = BinaryXmlReader.readBoolean(payload, index);								
							startOffset = index[0];
						}
					}
					else if (c.isExtendedContact())
					{
						length = payload.charAt(startOffset++);
						c.type = payload.substring(startOffset, startOffset + length);
						startOffset += length;
						// parent group
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.parentGroup = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}							
						// domain
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.domain = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
						// contact backingDomain
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.backingDomain = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
						c.hasEmail = (payload.charAt(startOffset++) != 0);
						// appearOnBuddyList
						c.appearOnBuddyList = (payload.charAt(startOffset++) != 0);
						if(xmlVersion >= 7)
						{
							c.linked = (payload.charAt(startOffset++) != 0);
							// contact team identifier
							length = payload.charAt(startOffset++);
							if (length > 0)
							{
								c.teamId = payload.substring(startOffset, startOffset + length);
								startOffset += length;
							}								
						}
						// Before version 8, the payload has no avatar data for extended contacts,
						// so the stored avatar is restored instead.
						if (xmlVersion < 8)
						{
							ContactAvatarStorage.getInstance().restoreAvatar(c);
						} 
						if (xmlVersion >= 10)
						{
							length = payload.charAt(startOffset++);
							if (length > 0)
							{
								c.avatarSource = payload.substring(startOffset, startOffset + length);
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
							c.avatarServiceId = v1 | v2 | v3;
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
								c.groupIds = new Vector();
								for(int i = 0 ; i < size ; i++)
								{
									// An entry with length 0 still counts toward size but adds no
									// group id.
									length = payload.charAt(startOffset++);
									if(length > 0)
									{
										String groupId = payload.substring(startOffset, startOffset + length);
										startOffset += length;							
										c.groupIds.add(groupId);
									}
								}																								
							}
						}
						if (xmlVersion >= 17)
						{
							index[0] = startOffset;
							int count = BinaryXmlReader.readInt(payload, index);
							if (count > 0)
							{
								c.longProperties = c.longProperties == null ? new Hashtable() : c.longProperties;
								for (int i = 0;i < count;i++)
								{
									c.longProperties.put(BinaryXmlReader.readString(payload,index), BinaryXmlReader.readLong(payload,index));
								}
							}
							count = BinaryXmlReader.readInt(payload, index);
							if (count > 0)
							{
								c.intProperties = c.intProperties == null ? new Hashtable() : c.intProperties;
								for (int i = 0;i < count;i++)
								{
									c.intProperties.put(BinaryXmlReader.readString(payload,index), BinaryXmlReader.readInt(payload,index));
								}
							}
							startOffset = index[0];
						}
					}
					else
					{
						c.type = "METACONTACT";
						c.showMembers = (payload.charAt(startOffset++) != 0);
					}
					//host
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.host = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					//root host
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.rootHost = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					// logon domain
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.logonDomain = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					//fq host
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.fqHost = payload.substring(startOffset, startOffset + length);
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
						c.statusMessage = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}							
					
					if (c.isContact())
					{
						// Contacts with an empty name are parsed, so the offset advances, but they
						// are not added to the list.
						if (c.name.length() > 0)
						{								
							c.setAvatar(ContactAvatarStorage.getInstance().getAvatar(c));
							// Avatars are loaded eagerly only while fewer than 500 contacts are
							// held.
							if (getInstance().countContacts() < 500)
							{
								c.avatar.load();
							}
							c.statusValue = ContactStatus.fromName(c.status, false);
							c.typeValue = ContactStatus.fromType(c.type);
							instance.addContact(c, partial);
							instance.updateStatus(c, false);
						}
					}
					else if (c.isExtendedContact())
					{
						c.setAvatar(ContactAvatarStorage.getInstance().getAvatar(c));
						if (getInstance().countContacts() < 500)
						{
							c.avatar.load();
						}
						c.statusValue = ContactStatus.fromName(c.status, true);
						c.typeValue = ContactStatus.fromType(c.type);
						c.extended = true;
						instance.addContact(c, partial);
						instance.updateStatus(c, false);
						instance.updateContact(c,c.recipient,c.recipientDisplay,c.recipientIcon,c.recipientTitle,c.secondaryName,c.restricted,null,null,c.internalName,c.favorite,c.avatarSource,c.avatarServiceId,partial);
					}
					else
					{
						instance.addGroupContact(c, partial);
						c.statusValue = ContactStatus.fromName(c.status, false);
						instance.addContact(c, partial);
						instance.updateStatus(c, false);
					}						
				}
				else if (c.isGroup())
				{
					c.expanded = (payload.charAt(startOffset++) != 0);
					c.showMembers = (payload.charAt(startOffset++) != 0);
					//host
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.host = payload.substring(startOffset, startOffset + length);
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
						c.recipient = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					if (xmlVersion >= 14)
					{
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.recipientDisplay = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.recipientIcon = payload.substring(startOffset, startOffset + length);
							startOffset += length;
						}
					}
					if (xmlVersion >= 15)
					{
						length = payload.charAt(startOffset++);
						if (length > 0)
						{
							c.recipientTitle = payload.substring(startOffset, startOffset + length);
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
						c.restricted = (payload.charAt(startOffset++) != 0);
					}
					// icon path
					length = payload.charAt(startOffset++);
					if (length > 0)
					{
						c.iconPath = payload.substring(startOffset, startOffset + length);
						startOffset += length;
					}
					c.type = "GROUP";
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
		Hashtable tmp2;
		ContactBucket bkt;
		Enumeration tmp3, tmp1 = p_contacts.elements();
		while (tmp1.hasMoreElements())
		{
			tmp2 = (Hashtable)tmp1.nextElement();
			for (tmp3 = tmp2.elements(); tmp3.hasMoreElements();)
			{
				bkt = (ContactBucket) tmp3.nextElement();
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
		boolean isAccount = p_group.isAccount();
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
		else if((p_group.isGroup()))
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
		else if((p_group.isMetaContact()))
		{
			p_cf.accept(p_group, p_depth);
			return;
		}		
		else if(p_group.isContact() || p_group.isExtendedContact()) return;
		else 
		{		
			// Nodes of any other kind, such as the root, are not reported, and their children go
			// one level deeper.
			nc = p_group.children.size();
			for (ci = 0; ci < nc; ci++)
				this.walkTree(p_cf, (Contact) p_group.children.elementAt(ci), p_depth + 1);
		}			
	}
}
