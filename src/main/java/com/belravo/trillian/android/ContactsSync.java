/*
 * Mirrors the Android address book into static lookup tables and links chat contacts to
 * address-book people by writing IM data rows. refreshContacts is throttled and needs both
 * contacts permissions; it clears and refills contactList, contactsById, contactsByAddress and
 * contactsByService on a background thread under the class lock, then notifies ContactListener
 * objects. findContact, needsLink and the link scans read those tables. startContactPicker lets
 * the user pick a person, and addContactLinks with insertImData then write IM rows and register
 * them in the tables without a refresh. ContactEntry holds one person's priority-ordered phone
 * numbers, IM entries and a photo key that loadAvatar turns into avatar data.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

abstract public class ContactsSync
{
  /**
   * One address-book person as built by refreshContacts. It holds the synthetic contact that
   * carries it as user data, its IM entries, its phone numbers in priority order, and the photo
   * row key that loadAvatar uses.
   */
  public static class ContactEntry
  {
    // Lower value sorts first; mobile numbers (type 2) are preferred.
    private int priorityOf(PhoneNumber phoneNumber) {
      if (phoneNumber.type == 2) {
        return 0;
      }
      if (phoneNumber.type == 1) {
        return 1;
      }
      if (phoneNumber.type == 3) {
        return 2;
      }
      if (phoneNumber.type == 4) {
        return 3;
      }
      if (phoneNumber.type == 5) {
        return 4;
      }
      if (phoneNumber.type == 6) {
        return 5;
      }
      // Any type outside 1 to 6 ranks last, so such numbers end up after all others.
      return 6;
    }

    /**
     * Keeps phoneNumbers sorted by priorityOf. The new number goes before the first stored number
     * with a strictly higher value, so numbers of equal priority stay in the order they were
     * added. Example: with [type 2, type 1] stored, adding another type 2 (priority 0) inserts it
     * at index 1, while adding a type 3 (priority 2) appends it.
     */
    public final void addPhoneNumber(String number, int type)
    {
      PhoneNumber p = new PhoneNumber(number, type);
      int p_priority = priorityOf(p);

      int numberCount = phoneNumbers.size();
      for (int i = 0; i < numberCount; ++i)
      {
        PhoneNumber pi = (PhoneNumber) phoneNumbers.elementAt(i);
        int pi_priority = priorityOf(pi);

        if (pi_priority > p_priority)
        {
          phoneNumbers.add(i, p);
          return;
        }
      }

      // Reached when no stored number ranks lower in preference, which includes an empty list.
      phoneNumbers.add(p);
    }

    /**
     * Scans every number and keeps the first one with the smallest priority value. The null check
     * makes the first number the initial pick, since -1 is below every priority. Returns null when
     * there are no numbers. With the order addPhoneNumber keeps, the result is the first element.
     */
    public final PhoneNumber getPrimaryPhone()
    {
      int primaryPhoneIndex = -1;
      PhoneNumber returnValue = null;
      int count = phoneNumbers.size();
      for (int i = 0; i < count; ++i)
      {
        if (priorityOf((PhoneNumber)phoneNumbers.elementAt(i)) < primaryPhoneIndex ||
          returnValue == null)
        {
          primaryPhoneIndex = priorityOf((PhoneNumber)phoneNumbers.elementAt(i));
          returnValue = (PhoneNumber)phoneNumbers.elementAt(i);
        }
      }
      return returnValue;
    }

    public long getId()
    {
      return this.id;
    }

    /**
     * Returns the stored vector itself, so changes made by the caller change this entry.
     */
    public final Vector getPhoneNumbers()
    {
      return this.phoneNumbers;
    }

    /**
     * Loads the photo only when a photo key is set and the account option
     * Account.UseAddressBookAvatar is "1". With doItNow the work runs on the calling thread;
     * otherwise it goes to the background thread. Every failure is swallowed.
     */
    public void loadAvatar(final Context ctx, boolean doItNow)
    {
      try
      {
        if (this.avatarKey != null && this.avatarKey.length() > 0)
        {
          String s = MediaFileCache.getInstance().getAccountOption("Account.UseAddressBookAvatar");
          if (StringUtils.isSameString(s, "1"))
          {
            Runnable r = new Runnable() {
              @Override
              public void run() {
                // An avatar already in memory skips the query. Otherwise the blob is read from the
                // data15 column of the data row whose _id is the photo key.
                if (ContactEntry.this.avatar == null)
                {
                  Cursor cursor = null;
                  try
                  {
                    cursor = TrillianApplication.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "data15" }, "_id=?", new String[] { ContactEntry.this.avatarKey }, null);
                    if (cursor.moveToFirst()) {
                      try
                      {
                        ContactEntry.this.avatar = cursor.getBlob(cursor.getColumnIndex("data15"));
                      }
                      catch (Exception ex)
                      {
                      }
                    }
                  }
                  catch (Throwable ignore)
                  {
                  }
                  finally {
                    if (cursor != null) {
                      try { cursor.close(); } catch (Throwable ignore) {
                      }
                    }
                  }
                  if (ContactEntry.this.avatar == null) {
                    ContactEntry.this.avatarKey = null;
                    ContactEntry.this.avatar = null;
                  }
                }
                // Hands the bytes, or null when none were read, to the contact's avatar cache. It
                // then drops both bytes and key, so later calls on this entry do nothing, and
                // tells the listeners.
                ContactEntry.this.contact.getAvatarCache().setImageData(ContactEntry.this.avatar);
                ContactEntry.this.avatar = null;
                ContactEntry.this.avatarKey = null;
                ContactsSync.notifyAvatarUpdated(ContactEntry.this.contact);
              }
            };
            if (doItNow == true) {
              r.run();
            }
            else
              BackgroundExecutor.runOnThread("BackgroundNotImportantThread", r);
          }
        }
      }
      catch (Throwable ignore)
      {
      }
    }

    /**
     * IM entries, as ContactList.Contact objects whose group is a service name, read from the
     * address book or added by insertImData. The link scans treat an entry as linked when
     * ContactList lists it.
     */
    private Vector entries = new Vector(8);
    /**
     * The contacts provider _id, which is the key in contactsById.
     */
    private long id;
    /**
     * The person's photo_id, used as the _id of the data row that holds the photo. It is null once
     * loadAvatar has run.
     */
    private String avatarKey;
    private byte[] avatar;
    private Vector phoneNumbers = new Vector(4);
    /**
     * The synthetic AB_CONTACT contact made by refreshContacts, whose user data points back to
     * this entry.
     */
    public ContactList.Contact contact;
  }

  /**
   * A phone number as read from the provider, with its numeric type. toString yields just the
   * number.
   */
  public static class PhoneNumber
  {
    public PhoneNumber(String _number, int _type)
    {
      number = _number;
      type = _type;
    }
    @Override
    public String toString() {
      return this.number;
    }

    String number;
    int type;
  }

  /**
   * Called once per candidate by linkUnmatchedContacts and linkAllContacts; returning true stops
   * the scan.
   */
  public static abstract interface ContactPredicate
  {
    public abstract boolean matches(ContactsSync.ContactEntry paramContactEntry);
  }

  /**
   * notifyListRebuilt calls this after each completed refresh, and notifyAvatarUpdated calls it
   * after loadAvatar sets a contact's image.
   */
  public static abstract interface ContactListener
  {
    public abstract void onListRebuilt();

    public abstract void onAvatarUpdated(ContactList.Contact paramContact);
  }

  /**
   * Registered ContactListener objects; addListener skips one that is already present.
   */
  private static Vector listeners = new Vector(3);
  /**
   * Maps a service name to a table of address to entry. refreshContacts and insertImData store
   * addresses lowercased.
   */
  private static Hashtable<String, Hashtable> contactsByService = new Hashtable(10);
  /**
   * Maps a normalized phone number to its entry. findContact and needsLink look up "+" names here
   * unchanged, so they find an entry only when the name equals the normalized key exactly. A
   * number shared by two people maps to the one read last.
   */
  private static Hashtable<String, ContactEntry> contactsByAddress = new Hashtable();
  /**
   * Maps a contacts provider _id to its entry. refreshContacts fills it first so that phone and IM
   * rows can be attached to their person.
   */
  private static Hashtable<Long, ContactEntry> contactsById = new Hashtable(100);
  /**
   * Every entry, in the order the contacts query returned them; the link scans walk it.
   */
  private static Vector contactList = new Vector(100);
  /**
   * Ties the picker launch in startContactPicker to its result in onActivityResult.
   */
  private static final int contactPickRequestCode = ActivityBaseStuff.nextRequestCode();
  /**
   * Time of the last accepted refresh, in milliseconds. refreshContacts skips calls made within 10
   * minutes of it.
   */
  private static long lastRebuildTime;
  /**
   * The services isKnownService accepts, compared ignoring case.
   */
  private static String[] knownServices = { "ASTRA", "JABBER", "OLARK" };

  /**
   * Request code used when refreshContacts asks for both contacts permissions.
   */
  public static final int permissionRequestCode = ActivityBaseStuff.nextPermissionRequestCode();

  public static void addListener(ContactListener listener) {
    if (listeners.contains(listener) == true) {
      return;
    }
    listeners.addElement(listener);
  }

  /**
   * Maps a service name, ignoring case, to the key used in contactsByService. "Trillian" and the
   * schema URL both become ASTRA; unknown names come back unchanged.
   */
  public static String normalizeService(String service)
  {
    if (StringUtils.isSameText("JABBER", service)) {
      return "JABBER";
    }
    if (StringUtils.isSameText("OLARK", service)) {
      return "OLARK";
    }
    if ((StringUtils.isSameText("ASTRA", service)) || 
      (StringUtils.isSameText("Trillian", service)) || 
      (StringUtils.isSameText("http://schemas.google.com/g/2005#trillian", service))) {
      return "ASTRA";
    }
    return service;
  }
  /**
   * A multichat returns the entry of its first child that is a contact and matches. A "+" name is
   * looked up only by phone number, never in the service tables. Other names are looked up
   * lowercased, as refreshContacts keys them.
   */
  public static synchronized ContactEntry findContact(ContactList.Contact contact) {
    if (contact == null) {
      return null;
    }
    if (contact.isMultiChat() == true) {
      int count = contact.getChildren().size();
      for (int i = 0; i < count; ++i) {
        ContactList.Contact c = (ContactList.Contact)contact.getChildren().elementAt(i);
        if (c.isContact() == false) {
          continue;
        }
        ContactsSync.ContactEntry entry;
        if (c.getName().startsWith("+")) {
          entry = (ContactsSync.ContactEntry)contactsByAddress.get(c.getName());
          if (entry != null) {
            return entry;
          }
        }
        else
        {
          // The group is used as an exact Hashtable key, so a child whose group differs in case
          // from the stored service name is not found.
          Hashtable t = (Hashtable)contactsByService.get(c.getGroup());
          if (t == null) {
            continue;
          }
          entry = (ContactsSync.ContactEntry)t.get(c.getName().toLowerCase(Locale.US));
          if (entry != null) {
            return entry;
          }
        }
      }
    }
    else {
      ContactsSync.ContactEntry entry;
      if (contact.getName().startsWith("+")) {
        entry = (ContactsSync.ContactEntry)contactsByAddress.get(contact.getName());
        if (entry != null) {
          return entry;
        }
      }
      else
      {
        Hashtable t = (Hashtable)contactsByService.get(contact.getGroup());
        if (t != null) {
          entry = (ContactsSync.ContactEntry)t.get(contact.getName().toLowerCase(Locale.US));
          if (entry != null) {
            return entry;
          }
        }
      }
    }

    return null;
  }

  /**
   * True once a refresh has stored at least one person.
   */
  public static synchronized boolean hasContacts()
  {
    return !contactList.isEmpty();
  }

  // True when some address book contact has no ASTRA entry present in the contact list.
  public static boolean hasUnlinkedContact()
  {
    // Locks the class object, the same monitor the synchronized static methods use.
    synchronized (ContactsSync.class) {
      int c = contactList.size();
      for (int i = 0; i < c; ++i) {
        ContactsSync.ContactEntry contact = (ContactsSync.ContactEntry)contactList.elementAt(i);
        int cc = contact.entries.size();
        int j = 0;
        while (j < cc)
        {
          if ((StringUtils.isSameText("ASTRA", ((ContactList.Contact)contact.entries.elementAt(j)).getGroup()) == true) && 
            (ContactList.getInstance().getContacts(((ContactList.Contact)contact.entries.elementAt(j)).getGroup(), ((ContactList.Contact)contact.entries.elementAt(j)).getName()) != null))
            break;
          ++j;
        }
        // j reaches cc only when no entry qualified, which includes a person with no IM entries at
        // all.
        if (j == cc)
          return true;
      }
      return false;
    }
  }

  /**
   * True when the contact, or any contact child of a multichat, belongs to a known service yet has
   * no entry. That covers a "+" name missing from contactsByAddress, a name missing from its
   * service table, and a service with no table. Unknown services never need a link.
   * startContactPicker uses this to decide whether to open the picker.
   */
  public static synchronized boolean needsLink(ContactList.Contact contact) {
    if (contact.isMultiChat() == true) {
      int count = contact.getChildren().size();
      for (int i = 0; i < count; ++i) {
        ContactList.Contact c = (ContactList.Contact)contact.getChildren().elementAt(i);
        if ((c.isContact() == true) && (isKnownService(c.getGroup()) == true)) {
          ContactsSync.ContactEntry entry;
          if (c.getName().startsWith("+")) {
            entry = (ContactsSync.ContactEntry)contactsByAddress.get(c.getName());
            if (entry == null) {
              return true;
            }
          }
          else
          {
            Hashtable t = (Hashtable)contactsByService.get(c.getGroup());
            if (t == null) {
              return true;
            }
            entry = (ContactsSync.ContactEntry)t.get(c.getName().toLowerCase(Locale.US));
            if (entry == null) {
              return true;
            }
          }
        }
      }
    }
    else
    {
      ContactsSync.ContactEntry entry;
      if (isKnownService(contact.getGroup()) == true) {
        if (contact.getName().startsWith("+")) {
          entry = (ContactsSync.ContactEntry)contactsByAddress.get(contact.getName());

          if (entry == null) {
            return true;
          }
        }
        else {
          Hashtable t = (Hashtable)contactsByService.get(contact.getGroup());
          if (t != null) {
            entry = (ContactsSync.ContactEntry)t.get(contact.getName().toLowerCase(Locale.US));
            if (entry == null)
              return true;
          }
          else
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Null gives false. The comparison ignores case, so "astra" or "Jabber" count.
   */
  public static boolean isKnownService(String service)
  {
    if (service == null) {
      return false;
    }
    if (StringUtils.isSameText(service, "ASTRA")) {
      return true;
    }
    for (int i = 0; i < knownServices.length; ++i) {
      if (StringUtils.isSameText(service, knownServices[i]) == false) {
        continue;
      }
      return true;
    }
    return false;
  }

  // Passes each contact without a listed ASTRA entry to the callback; stops once it returns true.
  public static synchronized void linkUnmatchedContacts(ContactPredicate callback)
  {
    // The callback runs while the class lock is held. A person with no IM entries is passed too.
    int c = contactList.size();
    for (int i = 0; i < c; ++i) {
      ContactsSync.ContactEntry contact = (ContactsSync.ContactEntry)contactList.elementAt(i);
      int cc = contact.entries.size();
      int j = 0;
      while (j < cc)
      {
        if ((StringUtils.isSameText("ASTRA", ((ContactList.Contact)contact.entries.elementAt(j)).getGroup()) == true) && 
          (ContactList.getInstance().getContacts(((ContactList.Contact)contact.entries.elementAt(j)).getGroup(), ((ContactList.Contact)contact.entries.elementAt(j)).getName()) != null)) {
          break;
        }
        ++j;
      }
      if (j == cc)
      {
        if (callback.matches(contact) == true)
          return;
      }
    }
  }

  // Passes each contact without any listed entry to the callback; stops once it returns true.
  public static synchronized void linkAllContacts(ContactPredicate callback)
  {
    // Unlike linkUnmatchedContacts, an entry of any service that ContactList lists counts as
    // linked. The callback runs under the class lock.
    int c = contactList.size();
    for (int i = 0; i < c; ++i) {
      ContactsSync.ContactEntry contact = (ContactsSync.ContactEntry)contactList.elementAt(i);
      int cc = contact.entries.size();
      int j = 0;
      while (j < cc)
      {
        if (ContactList.getInstance().getContacts(((ContactList.Contact)contact.entries.elementAt(j)).getGroup(), ((ContactList.Contact)contact.entries.elementAt(j)).getName()) != null) {
          break;
        }
        ++j;
      }
      if (j == cc)
      {
        if (callback.matches(contact) == true)
          return;
      }
    }
  }

  /**
   * Links chat contacts to the address-book person with provider id contactId. The raw contact id
   * comes from RawContacts, then is replaced by the raw_contact_id of the person's first phone row
   * when one exists; with neither, nothing is written. The cached entry is found by id, or by
   * display name ignoring case when contactId is not a number. It may stay null, and then IM rows
   * are still written but the tables are not updated.
   */
  public static synchronized void addContactLinks(Context ctx, String contactId, String name, ContactList.Contact contact)
  {
    Cursor cursor = null;
    String rawContactId;
    try
    {
      cursor = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, "contact_id=?", new String[] { contactId }, null);

      rawContactId = null;
      if (cursor.moveToFirst()) {
        rawContactId = cursor.getString(cursor.getColumnIndex("_id"));
      }
    }
    finally {
      if (cursor != null) {
        try { cursor.close(); } catch (Throwable ignore) {
        }
      }
    }
    ContactsSync.ContactEntry entry;
    cursor = null;
    try
    {
      cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { "contact_id", "raw_contact_id" }, "contact_id=?", new String[] { contactId }, null);

      if (cursor.moveToFirst()) {
        rawContactId = cursor.getString(cursor.getColumnIndex("raw_contact_id"));
      }
    }
    finally
    {
      if (cursor != null) {
        try {
          cursor.close();
        } catch (Throwable ignore) {
        }
      }
    }
    if (rawContactId == null) {
      return;
    }
    try {
      entry = (ContactsSync.ContactEntry)contactsById.get(Long.valueOf(contactId));
    } catch (NumberFormatException ignore) {
      entry = null;
    }
    if (entry == null) {
      int count = contactList.size();
      for (int i = 0; i < count; ++i) {
        if (StringUtils.isSameText(((ContactsSync.ContactEntry)contactList.elementAt(i)).contact.getName(), name) == false) {
          continue;
        }
        entry = (ContactsSync.ContactEntry)contactList.elementAt(i);
        break;
      }
    }

    // For a multichat, only contact children with no existing entry get a row; a single contact
    // gets one even if it is already linked.
    if (contact.isMultiChat() == true) {
      Vector children = contact.getChildren();
      int count = children.size();
      for (int i = 0; i < count; ++i) {
        ContactList.Contact c = (ContactList.Contact)children.elementAt(i);
        if (c.isContact() == false) {
          continue;
        }
        ContactsSync.ContactEntry tmp = findContact(c);
        if (tmp != null) {
          continue;
        }
        insertImData(ctx, rawContactId, entry, c);
      }
    }
    else
    {
      insertImData(ctx, rawContactId, entry, contact);
    }
  }

  /**
   * Opens the system contact picker for a contact that needsLink reports as unlinked. Nothing
   * happens without a contact, before any refresh has filled contactList, or when no link is
   * needed. The launch is posted through ActivityQueue and happens only if the top activity
   * implements DialogCallback.
   */
  public static synchronized void startContactPicker(final ContactList.Contact contact)
  {
    if (contact == null) {
      return;
    }
    if (contactList.isEmpty() == true) {
      return;
    }
    if (needsLink(contact) == false)
      return;
    ActivityQueue.getInstance().post(new Runnable() {
      @Override
      public void run() {
        try {
          Activity activity = ActivityQueue.getInstance().getTopActivity();
          if (!(activity instanceof ActivityBaseStuff.DialogCallback))
            return;
          Intent intent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
          intent.setType("vnd.android.cursor.dir/contact");
          // The listener is registered before the launch. It removes itself only when the result
          // with contactPickRequestCode arrives, so results for other requests pass through it.
          ActivityBaseStuff.addActivityListener(new ActivityBaseStuff.ActivityCallbackListener() {
            @Override
            public void onRequestPermissionsResult(ActivityBaseStuff.ActivityCallbackListener listener, Activity currentActivity, int requestCode, String[] permissions, int[] grantResults) {
            }

            @Override
            public void onActivityResult(ActivityBaseStuff.ActivityCallbackListener listener, Activity currentActivity, int requestCode, int resultCode, Intent data) {
              if (requestCode != ContactsSync.contactPickRequestCode) {
                return;
              }
              ActivityBaseStuff.removeActivityListener(listener);
              // A cancelled pick writes nothing.
              if (resultCode == Activity.RESULT_OK) {
                Cursor cursor = null;
                try {
                  Uri uri = data.getData();
                  cursor = currentActivity.getContentResolver().query(uri, null, null, null, null);

                  // The picked row's _id and display_name go to addContactLinks, which takes the
                  // class lock.
                  if (cursor.moveToFirst()) {
                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    String name = cursor.getString(cursor.getColumnIndex("display_name"));

                    ContactsSync.addContactLinks(currentActivity, id, name, contact);
                  }
                }
                finally {
                  if (cursor != null) {
                    try { cursor.close(); } catch (Throwable ignore) {
                    }
                  }
                }
                return;
              }
            }
          });
          // The passcode timeout is reset and the app is prepared before the picker starts. Any
          // exception in this runnable is swallowed, so a failed launch shows nothing.
          PasscodeScreen.resetTimeout();
          TrillianApplication.getInstance().prepareForExternalActivity();
          activity.startActivityForResult(intent, ContactsSync.contactPickRequestCode);
          ActivityBaseStuff.setTransitionInProgress(true);
        }
        catch (Throwable e) {
        }
      }
    });
  }

  /**
   * Writes one IM data row for c under rawContactId. JABBER uses protocol value 7 in data5 with no
   * label. OLARK and ASTRA use -1 with the label OLARK or Trillian in data6. data1 holds c's name,
   * and other groups write nothing. refreshContacts reads these values back to the same services,
   * so a written row survives the next rebuild.
   */
  private static void insertImData(Context ctx, String rawContactId, ContactsSync.ContactEntry entry, ContactList.Contact c)
  {
    boolean isGtalk = false;
    boolean isOlark = false;
    boolean isAstra = false;
    int type = -1;
    String typeDesc = null;
    if (StringUtils.isSameText("JABBER", c.getGroup()) == true) {
      isGtalk = true;
      type = 7;
    }
    else if (StringUtils.isSameText("OLARK", c.getGroup()) == true) {
      isOlark = true;
      typeDesc = "OLARK";
    }
    else if (StringUtils.isSameText("ASTRA", c.getGroup()) == true) {
      isAstra = true;
      typeDesc = "Trillian";
    }
    if (isGtalk || isOlark || isAstra) {
      ContentValues cv = new ContentValues();
      cv.put("raw_contact_id", rawContactId);
      cv.put("mimetype", "vnd.android.cursor.item/im");
      cv.put("data5", Integer.valueOf(type));
      if (typeDesc != null) {
        cv.put("data6", typeDesc);
      }
      cv.put("data1", c.getName());
      Uri u = ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, cv);
      // The tables are updated only after a successful insert with a known entry. The lowercased
      // name is registered under c's group and c is added to the entry, so findContact finds it
      // before the next refresh.
      if (u != null)
      {
        if (entry != null) {
          Hashtable contactList = (Hashtable)contactsByService.get(c.getGroup());
          if (contactList == null) {
            contactList = new Hashtable(50);
            contactsByService.put(c.getGroup(), contactList);
          }
          contactList.put(c.getName().toLowerCase(Locale.US), entry);
          entry.entries.add(c);
        }
      }
    }
  }

  private static void notifyAvatarUpdated(ContactList.Contact contact)
  {
    // Each listener is called in turn; one that throws is logged and the rest still run.
    int count = listeners.size();
    for (int i = 0; i < count; ++i)
      try {
        ((ContactListener)listeners.elementAt(i)).onAvatarUpdated(contact);
      }
      catch (Throwable ex)
      {
        LogFile.GetInstance().Write("PhoneAddressBookStuff.OnAvatarUpdated Exception: " + ex.toString());
      }
  }

  private static void notifyListRebuilt()
  {
    // Runs after a rebuild, with the same per-listener error handling as notifyAvatarUpdated.
    int count = listeners.size();
    for (int i = 0; i < count; ++i)
      try {
        ((ContactListener)listeners.elementAt(i)).onListRebuilt();
      }
      catch (Throwable ex)
      {
        LogFile.GetInstance().Write("PhoneAddressBookStuff.OnRebuildList Exception: " + ex.toString());
      }
  }

  /**
   * The address book is synced only while both contacts permissions are granted (refreshContacts
   * asks for them otherwise).
   */
  public static boolean isEnabled()
  {
    Context ctx = TrillianApplication.getInstance();
    // 0 is PackageManager.PERMISSION_GRANTED.
    return ContextCompat.checkSelfPermission(ctx, "android.permission.READ_CONTACTS") == 0
        && ContextCompat.checkSelfPermission(ctx, "android.permission.WRITE_CONTACTS") == 0;
  }

  /**
   * Rebuilds all tables from the contacts provider on a background thread. Calls within 600000 ms
   * (10 minutes) of the last accepted one are ignored unless bypassRebuildTimer is set.
   */
  public static synchronized void refreshContacts(final Activity activity, boolean bypassRebuildTimer)
  {
    final long now = System.currentTimeMillis();
    if ((now - lastRebuildTime < 600000L) && (!bypassRebuildTimer))
    {
      return;
    }

    // The time is stamped before the permission check, so a call that only requests permissions
    // also starts the 10-minute window.
    lastRebuildTime = now;

    int checkResult = ContextCompat.checkSelfPermission(activity, "android.permission.READ_CONTACTS");
    if (checkResult == 0)
    {
      checkResult = ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_CONTACTS");
    }

    // Both permissions are requested together whenever either one is missing. The answer arrives
    // with permissionRequestCode, and this call builds nothing.
    if (checkResult != 0)
    {
      ActivityCompat.requestPermissions(activity, new String[] { "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS" }, permissionRequestCode);
      return;
    }

    BackgroundExecutor.runOnThread("BackgroundNotImportantThread", new Runnable()
    {
      @Override
      @SuppressWarnings("unchecked")
      public void run() {
        Context ctx = TrillianApplication.getInstance();
        Cursor cursor = null;
        Cursor cursor2 = null;
        Cursor cursor3 = null;

        final String CONTACT_PROJECTION_FIELDS[] = { "_id", "display_name", "photo_id" };

        final String ADDRESS_PROJECTION_FIELDS[] = { "contact_id", "data1", "data2" };

        final String IM_PROJECTION_FIELDS[] = { "contact_id", "data5", "data6", "data1" };

        long lastRebuildTimeBeforeFix = now;

        // Relabel custom IM entries stored with the schema URL as "Trillian".
        ContentValues cv = new ContentValues();
        cv.put("data6", "Trillian");
        String selection = "lower(data6) = 'http://schemas.google.com/g/2005#trillian' AND mimetype = 'vnd.android.cursor.item/im' AND data5 = -1";
        ctx.getContentResolver().update(ContactsContract.Data.CONTENT_URI, cv, selection, null);

        lastRebuildTime = lastRebuildTimeBeforeFix;
        // contactsByAddress is cleared too. Its keys are refilled from the numbers read again
        // below.
        synchronized (ContactsSync.class) {
        // The clearing and all three queries run under the class lock, so readers never see
        // half-built tables.
        contactsByAddress.clear();
        contactsByService.clear();
        contactList.clear();
        contactsById.clear();

        try
        {
          // Only people with a phone number become entries. Later phone and IM rows of other
          // people find no entry in contactsById and are dropped.
          cursor = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION_FIELDS, "has_phone_number == 1", null, null);

          if (cursor.moveToFirst() == true) {
            while (cursor.isAfterLast() == false) {
              long id = cursor.getLong(cursor.getColumnIndex("_id"));
              String cID = cursor.getString(cursor.getColumnIndex("display_name"));
              String photoId = cursor.getString(cursor.getColumnIndex("photo_id"));
              // Each person gets a synthetic contact in group AB_CONTACT named by display name,
              // with the entry attached as user data.
              ContactList.Contact contact = new ContactList.Contact("AB_CONTACT", cID, "default", cID, null, null, "mobile", null);

              ContactsSync.ContactEntry newEntry = new ContactsSync.ContactEntry();
              newEntry.contact = contact;
              newEntry.avatarKey = photoId;
              newEntry.id = id;

              contact.setUserData(newEntry);

              contactList.add(newEntry);
              contactsById.put(Long.valueOf(id), newEntry);
              cursor.moveToNext();
            }
          }
        } finally {
          if (cursor != null)
            try { cursor.close(); } catch (Throwable ignore) {
            }
        }
        try {
          cursor2 = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ADDRESS_PROJECTION_FIELDS, null, null, null);

          if (cursor2.moveToFirst() == true) {
            while (cursor2.isAfterLast() == false) {
              // Each row is tried on its own, so a bad row is skipped. If normalizing fails, the
              // number stays on the entry but cannot be found by address.
              try {
                long id = cursor2.getLong(cursor2.getColumnIndex("contact_id"));
                String address = cursor2.getString(cursor2.getColumnIndex("data1"));
                int type = cursor2.getInt(cursor2.getColumnIndex("data2"));

                ContactsSync.ContactEntry newEntry = (ContactsSync.ContactEntry)ContactsSync.contactsById.get(Long.valueOf(id));
                if (newEntry != null) {
                  newEntry.addPhoneNumber(address, type);
                  try {
                    String normalized = PhoneInviteHelper.normalizePhone(null, null, address);
                    ContactsSync.contactsByAddress.put(normalized, newEntry);
                  }
                  catch (Throwable ignore) {
                  }
                }
              }
              catch (Throwable ignore) {
              }
              cursor2.moveToNext();
            }
          }
        } catch (Throwable ignore) {
        } finally {
          if (cursor2 != null)
            try { cursor2.close(); } catch (Throwable ignore) {
            }
        }
        try {
          cursor3 = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, IM_PROJECTION_FIELDS, "mimetype='vnd.android.cursor.item/im'", null, null);

          if (cursor3.moveToFirst() == true) {
            while (cursor3.isAfterLast() == false) {
              long id = cursor3.getLong(cursor3.getColumnIndex("contact_id"));
              int type = cursor3.getInt(cursor3.getColumnIndex("data5"));
              String serviceName = cursor3.getString(cursor3.getColumnIndex("data6"));
              String address = cursor3.getString(cursor3.getColumnIndex("data1"));
              String service = null;
              // data5 holds the IM protocol and data6 its custom label. 7 maps to JABBER, and -1
              // maps by label to ASTRA or OLARK. Anything else leaves service null and the row is
              // ignored.
              if (type == 7) {
                service = "JABBER";
              }
              else if (type == -1) {
                if ((StringUtils.isSameText(serviceName, "ASTRA") == true) || (StringUtils.isSameText(serviceName, "Trillian") == true) || (StringUtils.isSameText(serviceName, "http://schemas.google.com/g/2005#trillian") == true))
                {
                  service = "ASTRA";
                }
                else if (StringUtils.isSameText(serviceName, "OLARK") == true)
                  service = "OLARK";
              }
              ContactsSync.ContactEntry newEntry = (ContactsSync.ContactEntry)ContactsSync.contactsById.get(Long.valueOf(id));
              if ((newEntry != null) && (service != null) && (address != null)) {
                // Addresses are stored lowercased, which is why findContact and needsLink
                // lowercase names before lookup. An address listed under two people maps to the
                // one read last, though both entries get the contact.
                address = address.toLowerCase(Locale.US);
                Hashtable contactList = (Hashtable)ContactsSync.contactsByService.get(service);
                if (contactList == null) {
                  contactList = new Hashtable(50);
                  ContactsSync.contactsByService.put(service, contactList);
                }

                contactList.put(address, newEntry);
                ContactList.Contact contact = new ContactList.Contact(service, address, "default", address, null, null, "mobile", null);

                newEntry.entries.add(contact);
              }
              cursor3.moveToNext();
            }
          }
        } catch (Throwable ignore) {
        } finally {
          try {
            if (cursor3 != null)
              cursor3.close(); 
          }
          catch (Throwable ignore) {
          }
        }
        }
        // Listeners are told through BackgroundExecutor.post once the lock has been released.
        BackgroundExecutor.post(new Runnable()
        {
          @Override
          public void run() {
            ContactsSync.notifyListRebuilt();
          }
        });
      }
    });
  }

  /** The entry of the address-book contact with this contacts-provider _id, or null. */
  public static synchronized ContactEntry findContactById(long id) {
    return contactsById.get(Long.valueOf(id));
  }
}
