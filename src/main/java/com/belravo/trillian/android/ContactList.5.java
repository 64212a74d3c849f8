package com.belravo.trillian.android;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ContactList {

   private static ThemeResources.ThemeChangeListener accountSettings;
   private static final int defaultFlags = BackgroundExecutor.getDefaultFlags();
   private static ContactList instance = new ContactList();
   private static BatchScheduler contactHelper = new BatchScheduler();
   public static int clientVersion = TaskQueue.getInstance().generateId();
   private Hashtable accountTable;
   private Hashtable accountsByKey;
   private Hashtable contactsByEmail;
   private Hashtable groupsByName;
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

   public interface ContactFilter
   {
      public boolean matches( Contact contact );
   }

   public class ContactBucket
   {
      Vector contacts = new Vector(1);
   }

   public interface ContactListListener
   {
      public void onContactCreated( Contact contact );
      public void onContactListReset();
      public void onContactListUpdateContactCountsInGroup( Contact contact );
      public void onContactListUpdateUserInfo( Contact contact );
      public void onContactListAdd( Contact contact );
      public void onContactListMute( Contact contact );
      public void onContactListStateChanged( boolean flag, boolean flag2 );
      public void onContactListUpdateDisplayName( Contact contact );
      public void onContactListUpdateAccount( Contact contact );
      public void onContactListUpdateTopic( Contact contact );
      public void onContactListRemove( Contact contact );
      public void onContactListUserSearchResult( String groupName, String response );
      public void onContactListMove( Contact contact, Contact oldParent, Contact newParent );
      public void onContactListLoaded();
      public void onContactListRename( Contact contact, String oldName, String newName );
      public void onContactListMessage( Contact contact );
      public void onContactListUpdateIcon( Contact contact );
      public void onContactListUpdateAvatar( Contact contact );
      public void onContactListUpdateFlags( Contact contact );
      public void onContactListChanged();
      public void onContactListUpdateIconScript( Contact contact );
      public void onContactListUpdateEmail( Contact contact );
      public void onContactListUpdateAvailability( Contact contact );
      public void onContactListUpdateCapabilities( Contact contact );
      public void onContactRemoved( Contact contact );
      public void onContactListBatchOperationsComplete();
   }
   
   
   /**
    * Each path built here is a chain of escaped segments, each ending in ':'. For example, a
    * source path of "Work:" with a sub-group "Team" gives "Work:Team:". An empty path stays empty.
    */
   public void moveContact(String accountName1, String accountName2, String accountName3, String accountName4, String accountName5, String accountName6, String accountName7, String accountName8, String accountName9)
   {
      boolean bool = (accountName4 != null) && (accountName4.length() > 0);
      boolean bool2 = (accountName7 != null) && (accountName7.length() > 0);
      String str1 = "";
      if (accountName5 != null)
         str1 = accountName5;
      if (bool)
         str1 = str1 + Utils.escapeName(accountName6) + ":";
      if ((accountName2 != null) && (accountName2.equals("METACONTACT")))
         str1 = str1 + Utils.escapeName(accountName3) + ":";
      // Segment lookups expect a trailing ':', so the path gets one if its last segment lacks it.
      if ((str1.length() > 0) && (!str1.endsWith(":")))
         str1 = str1 + ":";
      String str2 = "";
      if (accountName8 != null)
         str2 = accountName8;
      if ((str2.length() > 0) && (!str2.endsWith(":")))
         str2 = str2 + ":";
      Contact localContact1;
      // With a type, the source is found as a typed entry. Without one, it is found by path alone.
      if (accountName2 != null)
         localContact1 = findContactEntry(accountName1, accountName2, accountName3, str1);
      else
         localContact1 = findContact(accountName1, str1, !bool);
      Contact localContact2;
      if (bool2)
         localContact2 = findContact(accountName1, str2 + Utils.escapeName(accountName9) + ":", !bool2);
      else {
         localContact2 = findContact(accountName1, str2, !bool2);
      }
      // A missing target group is created, then looked up again, so the move can still go ahead.
      if (localContact2 == null)
      {
         String str3;
         if (bool2)
            str3 = accountName9;
         else
         {
            // the target group's own name is the last segment of its path
            int i = str2.lastIndexOf(':', str2.length() - 2);
            if (i < 0)
               i = -1;
            str3 = str2.substring(i + 1, str2.length() - 1);
            str3 = Utils.unescapeName(str3);
         }
         // The type becomes "GROUP" unless accountName7 names a type.
         addContactEntry(bool2 ? accountName7 : "GROUP", str3, str3, null, null, null, accountName1, str2, null, bool2, null, false, -1, -1);
         localContact2 = findContact(accountName1, str2, (accountName7 == null) || (accountName7.length() <= 0));
      }
      // If either end still cannot be resolved, nothing has been detached yet, so returning leaves
      // the tree as it was.
      if ((localContact1 == null) || (localContact2 == null))
         return;
      // The old parent is kept for the move notification, because it is replaced below.
      Contact localContact3 = localContact1.parent;
      localContact1.parent.children.removeElement(localContact1);
      notifyContactDetached(localContact1);
      // Plain contacts and group chats only take the target's path. A group moved below gets a new
      // path of its own, made from the target path plus its escaped name.
      if ((localContact1.isContact()) || (localContact1.isGroupChat()))
      {
         localContact1.label2 = localContact2.label2;
      }
      else
      {
         // This runs while label2 still holds the old path. The group is then re-indexed under the
         // new path, and updateLabel gets both paths.
         removeFromAliasIndexes(localContact1, false);
         String str4 = localContact1.label2;
         String str5 = localContact2.label2 + Utils.escapeName(localContact1.name) + ":";
         localContact1.label2 = str5;
         addGroupContact(localContact1, false);
         updateLabel(localContact1, str4, str5);
      }
      // The child list and the parent link are both set, so the tree stays consistent in both
      // directions. After that, status and listeners are updated.
      localContact2.children.addElement(localContact1);
      localContact1.parent = localContact2;
      updateStatus(localContact1, true);
      notifyContactMoved(localContact1, localContact3, localContact2);
   }

   /**
    * An empty type becomes "GROUP" and a null path becomes "". Insertion always starts from the
    * root contact.
    */
   public void addContact(String accountName1, String accountName2, String accountName3, String accountName4, boolean bool, String accountName5, boolean bool2)
   {
      if ((accountName1 == null) || (accountName1.length() <= 0))
         accountName1 = "GROUP";
      if (accountName4 == null)
         accountName4 = "";
      insertContact(rootContact, accountName1, accountName2, accountName3, accountName4, bool, accountName5, bool2);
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
                     .onContactListBatchOperationsComplete();
            } catch (Throwable localThrowable1) {
               LogFile.GetInstance().Write(
                     "ContactList.OnContactListBatchOperationsComplete Exception: "
                           + localThrowable1.toString());
            }
      } catch (Throwable localThrowable2) {
         LogFile.GetInstance().Write(
               "ContactList.OnContactListBatchOperationsComplete Exception: "
                     + localThrowable2.toString());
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
               ((ContactListListener)this.listeners.elementAt(j)).onContactListMove(contact, oldParent, newParent);
            } catch (Throwable localThrowable1) {
               LogFile.GetInstance().Write("ContactList.OnContactListMove Exception: " + localThrowable1.toString());
            }
      }
      catch (Throwable localThrowable2)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListMove Exception: " + localThrowable2.toString());
      }
   }

   /**
    * With accountName2 set, the alias goes to every entry in that bucket whose id matches, except
    * group chats. Otherwise one contact is looked up by path.
    */
   public void setContactName(String accountName, String accountName2, String accountName3, String accountName4, String accountName5, boolean bool)
   {
      if (accountName2 != null)
      {
         ContactBucket localContactBucket = getContacts(accountName2, accountName3);
         int size = localContactBucket.contacts.size();
         for (int i = 0; i < size; ++i)
         {
            Contact localContact2 = (Contact)localContactBucket.contacts.elementAt(i);
            if ((localContact2.isGroupChat()) || (!Utils.equalsSafe(localContact2
                        .getId(), accountName)))
                  continue;
            setAlias(localContact2, accountName5);
         }
      }
      else {
         Contact localContact1 = findContact(accountName, accountName4, true);
         setAlias(localContact1, accountName5);
      }
   }

   public void notifyContactMuted(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
              ((ContactListListener) listeners.elementAt(j)).onContactListMute(contact);
            } catch (Throwable localThrowable1) {
               LogFile.GetInstance().Write("ContactList.OnContactListMute Exception: " + localThrowable1.toString());
            }
      }
      catch (Throwable localThrowable2)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListMute Exception: " + localThrowable2.toString());
      }
   }

   /**
    * The avatar is stored first, so getAvatarPath below already returns the new key. The update
    * reaches both the current search results and the live contacts.
    */
   public void setAvatar(String accountName, String accountName2, byte[] arrayOfByte, String avatarPath)
   {
      ContactAvatarStorage.getInstance().setAvatar(accountName, accountName2, arrayOfByte, avatarPath);
      Vector searchResults = this.accountNames;
      if (searchResults != null)
      {
         for (Contact contact : (Vector<Contact>) searchResults)
         {
            if ((Utils.equalsSafe(accountName, contact.getServiceName())) && (Utils.equalsSafe(accountName2, contact.getName())))
            {
               contact.avatarPath = avatarPath;
               contact.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath(contact));
               notifyAvatarUpdated(contact);
            }
         }
      }

      ContactBucket localContactBucket = getContacts(accountName, accountName2);
      if (localContactBucket != null)
      {
         int size = localContactBucket.contacts.size();
         for (int i = 0; i < size; ++i)
         {
            Contact localContact1 = (Contact)localContactBucket.contacts.elementAt(i);
            // Only contacts and group chats carry avatars. Groups in the same bucket are skipped.
            if ((!localContact1.isContact()) && (!localContact1.isGroupChat()))
                  continue;
            localContact1.avatarPath = avatarPath;
            localContact1.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath(localContact1));
            notifyAvatarUpdated(localContact1);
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
               ((ContactListListener)this.listeners.elementAt(j)).onContactListUpdateAvatar(contact);
            } catch (Throwable localThrowable1) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateAvatar Exception: " + localThrowable1.toString());
            }
      }
      catch (Throwable localThrowable2)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateAvatar Exception: " + localThrowable2.toString());
      }
   }

   /**
    * The result list is replaced before parsing. A response that fails to parse leaves it empty.
    * Parse errors are swallowed, and listeners still get the raw response.
    */
   public void handleUserSearchResponse(String groupName, String accountName)
   {
      this.groupSetName = groupName;
      this.accountNames = new Vector();
      try {
         XmlParser localXmlParser = new XmlParser();

         class UserSearchHandler extends XmlParser.Handler2 {
            boolean changed = false;

            @Override
            public void onStartTag(String tag, Hashtable props) {
               if (tag.equalsIgnoreCase("u")) {
                  String str1 = (String) props.get("u");
                  String str2 = (String) props.get("n");
                  String str4 = (String) props.get("f");
                  String str5 = (String) props.get("l");
                  String str6 = (String) props.get("a");
                  String str7 = (String) props.get("p");
                  String str8 = (String) props.get("t");
                  String str9 = (String) props.get("d");
                  String str10 = (String) props.get("e");
                  int i = 0;
                  try {
                     // A missing or non-numeric "s" leaves status code 0.
                     i = Integer.parseInt((String) props.get("s"));
                  } catch (Throwable localThrowable1) {
                  }
                  String str3 = ContactList.statusToString(i);
                  String str11 = (String) props.get("sm");
                  // The display name is chosen in this order: first and last name, then first name
                  // alone, then last name alone, then "n", then the user id.
                  if ((!Utils.isNullOrEmpty(str4)) && (!Utils.isNullOrEmpty(str5)))
                     str2 = str4 + " " + str5;
                  else if (!Utils.isNullOrEmpty(str4))
                     str2 = str4;
                  else if (!Utils.isNullOrEmpty(str5))
                     str2 = str5;
                  else if (Utils.isNullOrEmpty(str2))
                     str2 = str1;
                  Contact localContact = null;
                  // A contact from an earlier search with the same name is reused, so its avatar
                  // and properties carry over.
                  Iterator localIterator = removedContacts.iterator();
                  while (localIterator.hasNext()) {
                     Contact localContact2 = (Contact) localIterator.next();
                     if (Utils.equalsSafe(((Contact) localContact2).getName(), str1)) {
                        localContact = localContact2;
                        break;
                     }
                  }

                  if (localContact == null) {
                     localContact = new Contact("ASTRA", str1, "default", str2, null, null, "online", "");
                     ((Contact) localContact).setAccountName(TrillianAPI.GetInstance().GetAstraAccountName());
                     ((Contact) localContact).setProperty("isFromUserSearchResponse", "");
                     // Contacts built from search results are capped. Adding the 15th drops the
                     // oldest, so at most 14 are kept.
                     removedContacts.add(localContact);
                     if (removedContacts.size() >= 15)
                        removedContacts.remove(0);
                  }
                  ((Contact) localContact).setHandle(str2, null, null);
                  ((Contact) localContact).setProperty("phone", str7);
                  ((Contact) localContact).setProperty("title", str8);
                  ((Contact) localContact).setProperty("department", str9);
                  ((Contact) localContact).setProperty("email", str10);
                  // Without "s", the result is shown as online with no status message.
                  if (props.get("s") != null) {
                     ((Contact) localContact).setProperty("hasStatusInfoFromUserSearch", "1");
                     ((Contact) localContact).setStatus(str3, str11);
                  } else {
                     ((Contact) localContact).setProperty("hasStatusInfoFromUserSearch", "0");
                     ((Contact) localContact).setStatus("online", null);
                  }
                  accountNames.add(localContact);
                  // An avatar is only fetched when the result has an "a" hash and the contact has
                  // no avatar path yet. An image that is not cached is marked for reload and
                  // checked against that hash.
                  if ((!Utils.isNullOrEmpty(str6)) && (((Contact) localContact).avatarPath == null)) {
                     ((Contact) localContact).setAvatarWithFlag(ContactAvatarStorage.getInstance().getAvatarPath((Contact)localContact), false);
                     if (!(((Contact) localContact).avatarCache.isLoaded(true))) {
                        ((Contact) localContact).needsReload = true;
                        ((Contact) localContact).avatarKey = str6;
                        ContactAvatarStorage.getInstance().checkAvatarHash((Contact)localContact, str6);
                     } else
                        ((Contact) localContact).avatarPath = str6;
                  }
                 
                  // Live contacts with the same service and name are merged with the search
                  // result.
                  ContactBucket localContactBucket = ContactList.getInstance().getContacts(((Contact) localContact).getServiceName(), ((Contact) localContact).getName());
                  if (localContactBucket != null)
                     for (int j = 0; j < localContactBucket.contacts.size(); ++j)
                     {
                        Contact localContact3 = (Contact)localContactBucket.contacts.elementAt(j);
                        this.changed = localContact3.mergeInto((Contact)localContact) ? true : this.changed;
                        
                        // The handle is only copied when the live handle is empty or equals its
                        // name.
                        if ((Utils.isNullOrEmpty(((Contact) localContact).getHandle())) || ((!Utils.isNullOrEmpty(localContact3.getHandle())) && (!Utils.sameText(localContact3.getHandle(), localContact3.getName()))))
                           continue;
                        this.changed = true;
                        localContact3.setHandle(((Contact) localContact).getHandle(), null, null);
                     }
                  
                  ContactList.this.notifyContactCreatedFromSearch( (Contact)localContact);
               }
            }
         }
         UserSearchHandler localObject = new UserSearchHandler();
         localXmlParser.parse(accountName, (XmlParser.Handler2) localObject);
         // The session is saved once after the whole response, and only if a live contact changed.
         if (((UserSearchHandler) localObject).changed)
            AstraAccountsStorage.getInstance().saveSession() ;
      } catch (Throwable localThrowable2) {
      }
      notifyUserSearchResult(groupName, accountName);
   }

   public void notifyContactCountsUpdated(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
               ((ContactListListener)this.listeners.elementAt(j)).onContactListUpdateContactCountsInGroup(contact);
            } catch (Throwable localThrowable1) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateContactCountsInGroup Exception: " + localThrowable1.toString());
            }
      }
      catch (Throwable localThrowable2)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateContactCountsInGroup Exception: " + localThrowable2.toString());
      }
   }

   /**
    * Only entries in the bucket whose id equals accountName get the idle time.
    */
   public void setContactIdle(String accountName, String accountName2, String accountName3, long l)
   {
      ContactBucket localContactBucket = ContactList.getInstance().getContacts(
            accountName2, accountName3);
      if (localContactBucket != null)
      {
         for (int i = 0; i < localContactBucket.contacts.size(); ++i)
         {
            if (!(Utils.equalsSafe(
                  ((Contact) localContactBucket.contacts.elementAt(i)).getId(),
                  accountName)))
            {
               continue;
            }
            ((Contact) localContactBucket.contacts.elementAt(i))
                  .setIdleSince(l);
            notifyContactMuted((Contact) localContactBucket.contacts
                  .elementAt(i));
         }
      }
   }

   public void refreshContactDetails(Contact contact)
   {
      // The display state is copied from the stored entry with the same service, group and name.
      // If there is none, the passed contact keeps its own.
      Contact localContact = instance.findContactIn(contact.service, contact.group, contact.name, null, instance.accountsByKey);
      if (localContact != null)
      {
         contact.avatarPath = localContact.avatarPath;
         contact.avatarKey = localContact.avatarKey;
         contact.unreadCount =  localContact.unreadCount;
         contact.visible = localContact.visible;
         contact.expanded = localContact.expanded;
      }      
      contact.setAvatarKey(ContactAvatarStorage.getInstance().getAvatarPath((Contact)contact));
      // The avatar cache is only cleared while the list holds fewer than 500 contacts.
      if ((ContactList.getInstance().countContacts() < 500))
      {
         contact.avatarCache.clear();
      }
   }

   public void notifyDisplayNameUpdated(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
              ((ContactListListener) listeners.elementAt(j)).onContactListUpdateDisplayName(contact);
            } catch (Throwable localThrowable1) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateDisplayName Exception: " + localThrowable1.toString());
            }
      }
      catch (Throwable localThrowable2)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateDisplayName Exception: " + localThrowable2.toString());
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
      Vector localVector = (Vector)this.contactAttributes.get("allow");
      if (localVector != null)
         return localVector.contains(contact.getName());
      return false;
   }

   void notifyFlagsUpdated(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
              ((ContactListListener) listeners.elementAt(j)).onContactListUpdateFlags(contact);
            } catch (Throwable localThrowable1) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateFlags Exception: " + localThrowable1.toString());
            }
      }
      catch (Throwable localThrowable2)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateFlags Exception: " + localThrowable2.toString());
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
            ConnectionManager.Connection2 localConnection = null;
            if ((contact.accountName != null) && ((localConnection = ConnectionManager.getInstance().getConnection(contact.getServiceName(), contact.accountName)) != null)) {
               status = localConnection.getStatus();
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
            notifyHandleChanged(contact);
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
            contact.localId = Emoticons.getMediumTypeId(contact.group);
         }
         if (contact.isExpanded() != expanded)
         {
            contact.expanded = expanded;
            notifyAvailabilityUpdated(contact);
         }
         if (status != null)
         {
            // bool1: the contact went offline, bool2: it came back online
            String str1 = null;
            boolean bool1 = false;
            boolean bool2 = true;
            if (isOfflineStatus(status))
            {
               bool2 = false;
               if ((contact.status != null) && (!(isOfflineStatus(contact.status))))
               {
                  bool1 = true;
               }
            }
            else if ((contact.status != null) && (isOfflineStatus(contact.status)))
            {
               str1 = contact.status;
            }
            else
            {
               bool2 = false;
            }
            if (!(Utils.equalsSafe(contact.status, status)))
            {
               contact.status = status;
               contact.statusIcon = Emoticons.getStatusIcon(contact.status, contact.isGroupChat());
               notifyStatusUpdated(contact);
            }
            // The status message is only applied together with a status. A message given without a
            // status is dropped.
            if (statusMessage != null)
            {
               String str3 = Utils.normalizeValue(Utils.trimValue(statusMessage));
               if (!(Utils.sameText(contact.statusDetail, str3)))
               {
                  contact.statusDetail = str3;
                  notifyStatusDetailUpdated(contact);
               }
            }
            // Going offline and coming online are mutually exclusive, so at most one of them is
            // reported.
            if (bool1)
            {
               notifyWentOffline(contact);
               return;
            }
            if (bool2)
               notifyWentOnline(contact);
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
      Contact contact = buildContact( rootContact, group, name, label1, label3, label4, handle, label2, terminatedLabel, isOnline, title, details, unknown, temperature);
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
              contact.setRenamed(flag);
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
   public void updateContacts(String accountName1, String accountName2, String accountName3, String subtitle, String accountName4, String accountName5, String accountName6, String accountName7, boolean visible, String handle, String accountName8, String accountName9, String path, String accountName10, String accountName11, int expanded, String alias, int sortIndex, boolean flag)
   {
      String avatarKey = path;
      ContactBucket localContactBucket = getContacts(accountName1, accountName2);
      if (localContactBucket != null)
      {
         int i = localContactBucket.contacts.size();
         if (i > 0)
         {
            for (int j = 0; j < i; ++j)
            {
               Contact localContact = (Contact)localContactBucket.contacts.elementAt(j);
               boolean flag2 = true;
               // Only contacts track avatars. A changed path marks the contact for reload under
               // the new key.
               boolean avatarChanged = ((path != null) && (!(Utils.equalsSafe(path, localContact.getAvatarPath())))) && (localContact.isContact());
               if ((localContact.isContact()) && (path != null))
               {
                  localContact.needsReload = avatarChanged ? true : localContact.needsReload;
                  localContact.avatarKey = avatarChanged ? avatarKey : localContact.avatarKey;
                  if (Utils.nullIfEmpty(path) == null)
                  {
                     if (localContact.avatarCache != null)
                     {
                        localContact.avatarCache.reset(null, true, false);
                        notifyAvatarUpdated(localContact);
                     }
                  }
                  localContact.setFallbackAvatar(accountName10);
               }
               if (expanded < 0)
                  flag2 = localContact.expanded;
               else
                  flag2 = expanded != 0;
               if (sortIndex < 0)
                  sortIndex = localContact.sortIndex;
               updateContact(localContact, subtitle, accountName4, accountName5, accountName6, accountName7, visible, accountName8, accountName9, handle, flag2, alias, sortIndex, flag);
               // Listeners are told about an avatar change after updateContact, so they see the
               // updated fields.
               if ((avatarChanged) || (accountName10 != null))
                  notifyContactAvatarUpdated(localContact);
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
        forEachAllContacts(filter);
   }

   void notifyTopicUpdated(Contact contact)
   {
      try
      {
         int i = this.listeners.size();
         for (int j = 0; j < i; ++j)
            try {
              ((ContactListListener) listeners.elementAt(j)).onContactListUpdateTopic(contact);
            } catch (Throwable localThrowable1) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateTopic Exception: " + localThrowable1.toString());
            }
      }
      catch (Throwable localThrowable2)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateTopic Exception: " + localThrowable2.toString());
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
              ((ContactListListener)listeners.elementAt(j)).onContactListUpdateUserInfo(contact);
            } catch (Throwable localThrowable1) {
               LogFile.GetInstance().Write("ContactList.OnContactListUpdateUserInfo Exception: " + localThrowable1.toString());
            }
      }
      catch (Throwable localThrowable2)
      {
         LogFile.GetInstance().Write("ContactList.OnContactListUpdateUserInfo Exception: " + localThrowable2.toString());
      }
   }
}
