/*
 * Loads the device address book into in-memory lookup tables so chat contacts can be matched to,
 * iterated with and linked to address-book entries. SetUpPhoneAddressBook checks the contacts
 * permissions, then a background job rebuilds contacts_ from three content-provider queries
 * (contacts with phone numbers, phone rows and IM rows). That job fills idToABContact_,
 * normalizedPhoneToContact_ and mediumToNameToContact_, and then notifies listeners through
 * OnRebuildList. The lookup and iteration methods lock on the class, which is the same lock the
 * rebuild holds for its whole load, so they wait until the tables are complete. Linking starts
 * with LinkIMContactToABContact(ce), which opens the system contact picker; its result leads to
 * the four-argument overload, which writes an IM data row and updates the tables. Photos are read
 * lazily, one contact at a time, by Contact.PrepareAvatar.
 */
package com.belravo.trillian.android;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class PhoneAddressBookStuff
{
	/**
	 * One address-book entry: a ContactList.Contact under the AB_CONTACT medium, the IM handles
	 * found for it, and its phones kept in type-weight order.
	 */
	public static class Contact
	{
	    /**
	     * Filled from the Contacts _ID column during a rebuild, and used as the key of
	     * idToABContact_.
	     */
	    private long           adbContactID;		//System address book identifier
		/**
		 * Contact-list entry created for this address-book row; its user data points back to this
		 * object, so either side can reach the other.
		 */
		public ContactList.Contact ce;
		/**
		 * IM handles read from the address book or added by linking; the Iterate and Has filters
		 * test these against the live contact list.
		 */
		private Vector<ContactList.Contact> imContacts_ = new Vector<ContactList.Contact>(8);
		/**
		 * Ordered by GetPhoneTypeSortWeight as long as entries are added only through AddPhone.
		 */
		private Vector<PhoneEntry> phones_ = new Vector<PhoneEntry>(4);
	    
	    /**
	     * PHOTO_ID column value, used as the Data row _id of the photo; PrepareAvatar clears it
	     * after its job runs.
	     */
	    private String dbPhotoID;
	    /**
	     * Photo blob, held only between the query in PrepareAvatar and its hand-off to the avatar
	     * cache.
	     */
	    private byte[] dbPhotoData;
	    
	    /**
	     * True while a photo row id is still pending, a blob is loaded, or the avatar cache
	     * already has a source. After PrepareAvatar has run, only the cache decides the result.
	     */
	    public boolean HasAvatar()
	    {
	    	if( ( dbPhotoID != null && dbPhotoID.length() > 0 ) || dbPhotoData != null || ce.getAvatarCache().hasSource() == true )
	    	{
	    		return true;
	    	}
	    	return false;
	    }
	    
	    public long GetDBContactID()
	    {
	    	return adbContactID;
	    }

	    /**
	     * Does nothing unless a photo id is present and the account option
	     * "Account.UseAddressBookAvatar" is exactly "1". With forceBlocking the work runs on the
	     * caller's thread; otherwise it is queued on a background job.
	     */
	    public void PrepareAvatar(final Context ctx, boolean forceBlocking)
	    {
	    	try
	    	{
	    		if( dbPhotoID != null && dbPhotoID.length() > 0 )
	    		{
	    			if( Utils.strEqual( AstraAccountProfile.GetInstance().GetOption( "Account.UseAddressBookAvatar" ), "1" ) == true )
	    			{
				    	Runnable r = new Runnable()
						{
				    		public void run()
				    		{
				    			// The query runs only when no blob is loaded yet. It selects the
				    			// single Data row whose _id equals the stored photo id and reads
				    			// its PHOTO column.
				    			if( dbPhotoData == null )
				    			{
				    				Cursor cur = null;
				    				try
				    				{
				    			        cur = TrillianApplication.GetTrillianAppInstance().getContentResolver().query( ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, "_id=?", new String[] { dbPhotoID }, null );
				    				    if( cur.moveToFirst() )
				    				    {
				    				    	try
				    				    	{
				    				    		dbPhotoData = cur.getBlob( cur.getColumnIndex( ContactsContract.CommonDataKinds.Photo.PHOTO ) );
				    				    	}
				    				    	catch( Exception ex )
				    				    	{
				    				    	}
				    				    }
				    				}
				    				catch( Throwable ex )
				    				{
				    				}
				    				finally
				    				{
				    					if( cur != null )
				    					{
				    						try
				    						{
				    							cur.close();		
				    						}
				    						catch( Throwable ex2 )
				    						{
				    						}
				    					}
				    				}
				    				// When the query fails or finds nothing, the id is dropped
				    				// too, so the row is not queried again.
				    				if( dbPhotoData == null )
				    				{
				    					dbPhotoID = null;
				    					dbPhotoData = null;
				    				}
				    			}
				    			// The blob, which may be null, goes to the avatar cache, and both
				    			// fields are then cleared. Later calls return early at the id
				    			// check until a rebuild creates a fresh Contact.
				    			ce.getAvatarCache().setImageData( dbPhotoData );
				    			dbPhotoData = null;
				    			dbPhotoID = null;
				    			// Listeners are told even when no photo data was found.
				    			OnAvatarUpdated( ce );
				    		}
						};
						if( forceBlocking == true )
						{
							r.run();
						}
						else
						{
							JobThreads.Run( "BackgroundNotImportantThread", r );
						}
	    			}
	    		}
	    	}
	    	catch( Throwable t )
	    	{}
	    }
	    
	    /**
	     * Inserts the phone before the first entry with a larger weight, so entries of equal
	     * weight keep their insertion order. For example, with [mobile(0), work(2)], adding
	     * home(1) stops at index 1 (2 > 1) and gives [mobile, home, work]. Adding a second mobile
	     * also lands at index 1, after the first mobile.
	     */
	    public final void AddPhone( String phone, int type )
	    {
	    	PhoneEntry p = new PhoneEntry( phone, type );
	    	//Insert entry to apropriate place
	    	int pos = GetPhoneTypeSortWeight( p );
	    	int size = phones_.size();
	    	for( int i = 0; i < size; i++ )
	    	{
	    		if( GetPhoneTypeSortWeight( phones_.elementAt( i ) ) > pos )
	    		{
	    			phones_.add( i, p );
	    			return;
	    		}
	    	}
	    	phones_.add( p );
	    }
	    
	    /**
	     * Returns the entry with the lowest weight; the strict < keeps the first one on ties. The
	     * first iteration is taken through the bestType == null test. Returns null for an empty
	     * list.
	     */
	    public final PhoneEntry GetBestMobilePhone()
	    {
	    	int size = phones_.size();
	    	int bestTypeWeight = -1;
	    	PhoneEntry bestType = null;
	    	for( int i = 0; i < size; i++ )
	    	{
	    		if( GetPhoneTypeSortWeight( phones_.elementAt( i ) ) < bestTypeWeight || bestType == null )
	    		{
	    			bestTypeWeight = GetPhoneTypeSortWeight( phones_.elementAt( i ) );
	    			bestType = phones_.elementAt( i );
	    		}
	    	}
	    	return bestType;
	    }
	    
	    /**
	     * Returns the internal vector itself, so changes made by a caller change this contact's
	     * ordering and what GetBestMobilePhone sees.
	     */
	    public final Vector<PhoneEntry> GetPhoneList()
	    {
	    	return phones_;
	    }
	    
	    /**
	     * Weights: mobile 0, home 1, work 2, work fax 3, home fax 4, pager 5, and 6 for every
	     * other Phone.TYPE value.
	     */
	    private int GetPhoneTypeSortWeight( PhoneEntry pp )
	    {
	    	if( pp.type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE )
	    	{
	    		return 0;
	    	}
	    	if( pp.type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME )
	    	{
	    		return 1;
	    	}
	    	if( pp.type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK )
	    	{
	    		return 2;
	    	}
	    	if( pp.type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK )
	    	{
	    		return 3;
	    	}
	    	if( pp.type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME )
	    	{
	    		return 4;
	    	}
	    	if( pp.type == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER )
	    	{
	    		return 5;
	    	}
	    	return 6;
	    }
	}
	
	/**
	 * Phone number exactly as read from the address book, together with its Phone.TYPE code;
	 * toString yields the raw number.
	 */
	public static class PhoneEntry
	{
		String phone;
		int type;
		
		public PhoneEntry( String phone, int type )
		{
			this.phone = phone;
			this.type = type;
		}
		
    	@Override
    	public String toString()
    	{
    		return phone;
    	}
	}
	
    /**
     * Medium assigned to every ContactList.Contact built for an address-book row during a rebuild.
     */
    public static final String ADDRESS_BOOK_CONTACT_MEDIUM = "AB_CONTACT";
    /**
     * Custom-protocol label that both reading paths map to ASTRA; the rebuild also rewrites rows
     * carrying it to the short custom label.
     */
    private static final String ADDRESS_BOOK_SCHEMAS_TRILLIAN_CUSTOM_PROTOCOL = "http://schemas.google.com/g/2005#trillian";
    
    /**
     * Ignores a listener that is already registered, so each listener gets each event once.
     */
    public static void AddListener( EventListener toAdd )
    {
    	if( listeners_.contains( toAdd ) == false )
    	{
    		listeners_.addElement( toAdd );
    	}
    }

    public static void RemoveListener( EventListener toRemove )
    {
    	listeners_.removeElement( toRemove );
    }
    
    /**
     * OnRebuildList is sent from a job after each completed reload. OnAvatarUpdated is sent by
     * PrepareAvatar with the contact-list entry whose avatar was set.
     */
    public static interface EventListener
    {
    	public void OnRebuildList();
    	public void OnAvatarUpdated( ContactList.Contact ce );
    }
    
    public static interface Iterator
    {
    	//return value if it is true than iteration will stop
    	public boolean OnEntry( Contact c );
    }
    
    /**
     * Visits contacts in the order of the contacts query. Callbacks run while the class lock is
     * held, so they must not wait on another thread that needs this lock.
     */
    public static synchronized void IterateContacts( Iterator i )
    {
    	int size = contacts_.size();
    	for( int j = 0; j < size; j++ )
    	{
    		if( i.OnEntry( contacts_.elementAt( j ) ) == true )
    		{
    			return;
    		}
    	}
    }
    
    /**
     * Same as IterateContacts, but skips contacts for which HasAvatar is false.
     */
    public static synchronized void IterateContactsWithAvatars(Iterator i)
    {
    	int size = contacts_.size();
    	for(int j = 0; j < size; j++)
    	{
    		Contact curContact = contacts_.elementAt(j);
    		if(curContact.HasAvatar() == true)
    		{
    			if(i.OnEntry(curContact) == true)
    			{
    				return;
    			}
    		}
    	}
    }
    
    /**
     * Visits contacts for which none of the IM handles, of any medium, is found in the contact
     * list. A contact with no IM handles always qualifies, because k stays 0, which equals the
     * size.
     */
    public static synchronized void IterateNonTrillianContacts( Iterator i )
    {
    	int size = contacts_.size();
    	for( int j = 0; j < size; j++ )
    	{
    		Contact c = contacts_.elementAt( j );
    		
    		int contactsSize = c.imContacts_.size();
    		int k = 0;
    		for( ; k < contactsSize; k++ )
    		{
    			if( ContactList.getInstance().getContacts( c.imContacts_.elementAt( k ).getGroup(), c.imContacts_.elementAt( k ).getName() ) != null )
    			{
    				break;
    			}
    		}
    		// k reaches contactsSize only when the inner loop finished without a break, that is,
    		// when no handle was found.
    		if( k == contactsSize )
    		{
    			if( i.OnEntry( c ) == true )
    			{
    				return;
    			}
    		}
    	}
    }
    
    public static synchronized boolean HasAddressBookContacts()
    {
    	return contacts_.isEmpty() == false;
    }
 
    /**
     * Uses the same test as IterateNonAstraContacts but stops at the first match. Only ASTRA
     * handles that are already in the contact list exclude a contact, so one with only JABBER
     * handles counts.
     */
    public static boolean HasNonAstraContacts()
    {
    	synchronized( PhoneAddressBookStuff.class )
    	{
	    	int size = contacts_.size();
	    	for( int j = 0; j < size; j++ )
	    	{
	    		Contact c = contacts_.elementAt( j );
	    		
	    		int contactsSize = c.imContacts_.size();
	    		int k = 0;
	    		for( ; k < contactsSize; k++ )
	    		{
	    			if( Utils.strEqualIgnoreCase( "ASTRA", c.imContacts_.elementAt( k ).getGroup() ) == true )
	    			{
	    				if( ContactList.getInstance().getContacts( c.imContacts_.elementAt( k ).getGroup(), c.imContacts_.elementAt( k ).getName() ) != null )
	    				{
	    					break;		//Already in contact list
	    				}
	    			}
	    		}
	    		if( k == contactsSize )
	    		{
	    			return true;
	    		}
	    	}
	    	return false;
    	}
    }    
    
    /**
     * Visits contacts that have no ASTRA handle already present in the contact list; handles on
     * other media are looked at but never excluded.
     */
    public static synchronized void IterateNonAstraContacts( Iterator i )
    {
    	int size = contacts_.size();
    	for( int j = 0; j < size; j++ )
    	{
    		Contact c = contacts_.elementAt( j );
    		
    		int contactsSize = c.imContacts_.size();
    		int k = 0;
    		for( ; k < contactsSize; k++ )
    		{
    			if( Utils.strEqualIgnoreCase( "ASTRA", c.imContacts_.elementAt( k ).getGroup() ) == true )
    			{
    				if( ContactList.getInstance().getContacts( c.imContacts_.elementAt( k ).getGroup(), c.imContacts_.elementAt( k ).getName() ) != null )
    				{
    					break;		//Already in contact list
    				}
    			}
    		}
    		if( k == contactsSize )
    		{
    			if( i.OnEntry( c ) == true )
    			{
    				return;
    			}
    		}
    	}
    }
    
    /**
     * Case-insensitive check against ASTRA, JABBER and OLARK; null is never supported.
     */
    public static boolean IsSupportedMedium( String medium )
    {
    	if( medium == null )
    	{
    		return false;
    	}
    	if( Utils.strEqualIgnoreCase( medium, "ASTRA" ) == true )
    	{
    		return true;
    	}
    	int size = supportedMediumsWithAstra_.length;
    	for( int i = 0; i < size; i++ )
    	{
    		if( Utils.strEqualIgnoreCase( medium, supportedMediumsWithAstra_[ i ] ) == true )
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Returns true when the contact, or, for a multi-chat, any child that is a contact, is on a
     * supported medium and has no address-book match. Names starting with "+" are looked up as
     * normalized phone keys exactly as given. Other names are looked up in the table for their
     * medium, lower-cased with Locale.US. Unsupported media never make this true.
     */
    public static synchronized boolean IsContentHasNotAssociatedContact( ContactList.Contact ce )
    {
    	if( ce.isMultiChat() == true )
    	{
    		int size = ce.getChildren().size();
    		for( int i = 0; i < size; i++ )
    		{
    			ContactList.Contact c = (ContactList.Contact) ce.getChildren().elementAt( i );
    			if( c.isContact() == true )
    			{
    				if( IsSupportedMedium( c.getGroup() ) == true )
    				{
		    	    	if( c.getName().startsWith( "+" ) == true )
		    	    	{
		    	    		// The name must already be in the form produced by
		    	    		// PhoneInviteStuff.NormalizePhoneNumber, because the keys were stored
		    	    		// that way during the rebuild.
		    	    		Contact foundContact = normalizedPhoneToContact_.get( c.getName() );
		    	    		if( foundContact == null )
		    	    		{
		    	    			return true;
		    	    		}
		    	    	}
		    	    	else
		    	    	{
		    	    		// The outer key must equal the group string exactly; the rebuild
		    	    		// stores the upper-case medium names ASTRA, JABBER and OLARK.
		    	    		Hashtable<String, Contact> contacts = mediumToNameToContact_.get( c.getGroup() );
		    	    		if( contacts == null )
		    	    		{
		    	    			return true;
		    	    		}
		    	    		Contact foundContact = contacts.get( c.getName().toLowerCase(Locale.US) );
		    	    		if( foundContact == null )
		    	    		{
		    	    			return true;
		    	    		}
		    	    	}
    				}
    			}
    		}
    	}
    	else
    	{
    		if( IsSupportedMedium( ce.getGroup() ) == true )
    		{
		    	if( ce.getName().startsWith( "+" ) == true )
		    	{
		    		Contact foundContact = normalizedPhoneToContact_.get( ce.getName() );
		    		if( foundContact == null )
		    		{
		    			return true;
		    		}
		    	}
		    	else
		    	{
		    		Hashtable<String, Contact> contacts = mediumToNameToContact_.get( ce.getGroup() );
		    		if( contacts == null )
		    		{
		    			return true;
		    		}
		    		Contact foundContact = contacts.get( ce.getName().toLowerCase(Locale.US) );
		    		if( foundContact == null )
		    		{
		    			return true;
		    		}
		    	}
    		}
    	}
    	return false;
    }
    
    /**
     * Uses the same lookups as IsContentHasNotAssociatedContact but does not check
     * IsSupportedMedium. For a multi-chat it returns the match of the first child that has one.
     */
    public static synchronized Contact GetAssociatedContact( ContactList.Contact ce )
    {
    	if( ce == null )
    	{
    		return null;
    	}
    	if( ce.isMultiChat() == true )
    	{
    		int size = ce.getChildren().size();
    		for( int i = 0; i < size; i++ )
    		{
    			ContactList.Contact c = (ContactList.Contact) ce.getChildren().elementAt( i );
    			if( c.isContact() == true )
    			{
			    	if( c.getName().startsWith( "+" ) == true )
			    	{
			    		Contact foundContact = normalizedPhoneToContact_.get( c.getName() );
			    		if( foundContact != null )
			    		{
			    			return foundContact;
			    		}
			    	}
			    	else
			    	{
			    		Hashtable<String, Contact> contacts = mediumToNameToContact_.get( c.getGroup() );
			    		if( contacts != null )
			    		{
			    			Contact foundContact = contacts.get( c.getName().toLowerCase(Locale.US) );
			    			if( foundContact != null )
			    			{
			    				return foundContact;
			    			}
			    		}
			    	}
    			}
			}
    	}
    	else
    	{
	    	if( ce.getName().startsWith( "+" ) == true )
	    	{
	    		// Returns null when the number was not seen in the last rebuild.
	    		return normalizedPhoneToContact_.get( ce.getName() );
	    	}
	    	else
	    	{
	    		Hashtable<String, Contact> contacts = mediumToNameToContact_.get( ce.getGroup() );
	    		if( contacts != null )
	    		{
	    			return contacts.get( ce.getName().toLowerCase(Locale.US) );
	    		}
	    	}
    	}
    	return null;
    }
    
    /**
     * Request code used only by the picker result listener below to recognise its own result.
     */
    private static final int ACTIVITY_REQUEST_LINK_IM_TO_AB = ActivityBaseStuff.GenerateActivityIntentRequestCode();
    
    /**
     * Returns quietly when ce is null, no address book is loaded, or ce already has an
     * association. Otherwise it posts a UI-thread task that opens the system contact picker.
     */
    public static synchronized void LinkIMContactToABContact( final ContactList.Contact ce )
    {
    	if( ce == null )
    	{
    		return;
    	}
    	if( contacts_.isEmpty() == true )
    	{
    		return;
    	}
    	if( IsContentHasNotAssociatedContact( ce ) == false )
    	{
    		return;
    	}
    	ActivityQueue.GetInstance().PostToUIThread( //Pick the contact from the foreground activity on the UI thread
    			new Runnable() 
    			{
    				public void run()
    				{
    					try
    					{
	    			    	Activity CurrentActivity = ActivityQueue.GetInstance().GetForegroundActivity();
	    			    	// Nothing happens unless the foreground activity is an
	    			    	// ActivityBaseStuff.AcitityExtension.
	    			    	if( CurrentActivity instanceof ActivityBaseStuff.AcitityExtension  )
	    			    	{
	    			    		Intent intent = new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI );
	    			    		intent.setType( ContactsContract.Contacts.CONTENT_TYPE );
	    			
	    			    		// The listener is registered before startActivityForResult so that
	    			    		// the result is caught. It removes itself on the matching request
	    			    		// code whether the pick succeeded or was cancelled.
	    			    		ActivityBaseStuff.AddOnActivityResultListener( new ActivityBaseStuff.OnActivityResultListener()
	    			    				{
	    			    			        public void onActivityResult( ActivityBaseStuff.OnActivityResultListener listener, Activity act, int requestCode, int resultCode, Intent data )
	    			    			        {
	    			    			            if( requestCode == ACTIVITY_REQUEST_LINK_IM_TO_AB )
	    			    			            {
	    			    			            	ActivityBaseStuff.RemoveOnActivityResultListener( listener );
	    			    			    			if( resultCode == Activity.RESULT_OK )
	    			    			    			{
	    			    			    				Cursor cursor = null;
	    			    			    				try
	    			    			    				{
	    			    			    					// The picked contact's _ID and DISPLAY_NAME go to
	    			    			    					// the overload's contactName and imContactName
	    			    			    					// parameters, in that order.
	    			    			    					Uri result = data.getData();
	    			    			
	    			    			    					cursor = act.getContentResolver().query( result, null, null, null, null );
	    			    			    					if( cursor.moveToFirst() == true )
	    			    			    					{
	    			    			    						String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID) );
	    			    			    						String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME) );
	    			    			    						LinkIMContactToABContact( act, id, name, ce );
	    			    			    					}
	    			    			    				}
	    			    			    				finally
	    			    			    				{
	    			    			    					if( cursor != null )
	    			    			    					{
	    			    			    						try
	    			    			    						{
	    			    			    							cursor.close();
	    			        			    			    	}
	    			        			    			    	catch( Throwable t )
	    			        			    			    	{
	    			        			    			    	}
	    			    			    					}
	    			    			    				}
	    			    			    			}
	    			    			            }
	    			    			        }
	    			    			        
	    			    			        public void onRequestPermissionsResult( ActivityBaseStuff.OnActivityResultListener listener, Activity act, int requestCode, String[] permissions, int[] grantResults )
	    			    			        {
	    			    			        	/* we dont use this */
	    			    			        }
	    			    				} );
	    			    				// Both calls run just before control passes to the picker
	    			    				// activity.
	    			    				PasscodeScreen.SetLongTimeoutForPinRequest();
	    			    	    		TrillianApplication.GetTrillianAppInstance().SetPolicyLocalHistoryPermissionClearTimoutToLongVersion();		    							    				
	    			    			    CurrentActivity.startActivityForResult( intent, ACTIVITY_REQUEST_LINK_IM_TO_AB );
	    			    			    ActivityBaseStuff.SetNextActivityBackwardNavigation( true );
	    			    	    	}
    					}
    					catch( Throwable t )
    					{}
		                   	}
    			}
    	);
    }
    
    //Link Instant message "medium, name" to contact from Address book
    public static synchronized void LinkIMContactToABContact( Context ctx, String contactName, String imContactName, ContactList.Contact ce )
    {
        // One cursor variable serves both queries. It is reset to null after each close so the
        // outer finally never closes it twice.
        Cursor dbCur = null;
        try
        {
        	String rawContactName = null;
            //Find out Raw Contact name
        	try
        	{
	        	// Takes the _id of the first raw contact that belongs to the picked contact.
	        	dbCur = ctx.getContentResolver().query( ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{ contactName }, null );
	        	if( dbCur.moveToFirst() == true )
	        	{
	        		rawContactName = dbCur.getString( dbCur.getColumnIndex( "_id" ) );
	        	}
        	}
        	finally
        	{
            	if( dbCur != null )
            	{
            		try
            		{
            			dbCur.close();
	    	    	}
	    	    	catch( Throwable t )
	    	    	{
	    	    	}
            	}
                dbCur = null;
        	}
        	try
        	{
	        	// If the contact has a phone row, the raw contact id of its first phone row
	        	// replaces the one found above.
	        	dbCur = ctx.getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{ contactName }, null );
	        	if( dbCur.moveToFirst() == true )
	        	{
	        		rawContactName = dbCur.getString( dbCur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID ) );
	        	}
            }
        	finally
        	{
            	if( dbCur != null )
            	{
            		try
            		{
            			dbCur.close();
	    	    	}
	    	    	catch( Throwable t )
	    	    	{
	    	    	}
            	}
                dbCur = null;
            }
        	// With no raw contact found, nothing is written.
        	if( rawContactName != null )
        	{
        		Contact contactFound = null;
        		try
        		{
        			//Contacts are keyed by numeric address book id
        			contactFound = idToABContact_.get( Long.valueOf( contactName ) );
        		}
        		catch( NumberFormatException ex )
        		{
        		}
        		// Falls back to a case-insensitive match of the picker display name against ce
        		// names, which the rebuild set to each contact's display name.
        		if( contactFound == null )
        		{
        			int size = contacts_.size();
        			for( int i = 0; i < size; i++ )
        			{
        				if( Utils.strEqualIgnoreCase( contacts_.elementAt( i ).ce.getName(), imContactName ) == true )
        				{
        					contactFound = contacts_.elementAt( i );
        					break;
        				}
        			}
        		}
        		// Each contact child of a multi-chat that has no association yet gets its own IM
        		// row, all written to the same raw contact.
        		if( ce.isMultiChat() == true )
        		{
        			Vector<ContactList.Contact> children = ce.getChildren();
        			int size = children.size();
        			for( int i = 0; i < size; i++ )
        			{
        				ContactList.Contact ceChild = children.elementAt( i );
        				if( ceChild.isContact() == true )
        				{
        					if( GetAssociatedContact( ceChild ) == null )
        					{
        						LinkIMContactToABContactHelper( ctx, rawContactName, contactFound, ceChild );   
        					}
        				}
        			}
        		}
        		else
        		{
					LinkIMContactToABContactHelper( ctx, rawContactName, contactFound, ce );   
        		}
        	}
        }
    	finally
    	{
        	if( dbCur != null )
        	{
        		try
        		{
        			dbCur.close();
    	    	}
    	    	catch( Throwable t )
    	    	{
    	    	}
        	}
            dbCur = null;
    	}
    }
    /**
     * Writes one IM data row to the raw contact. JABBER uses PROTOCOL_JABBER with no custom label;
     * OLARK and ASTRA use PROTOCOL_CUSTOM with their labels. Any other medium is skipped and
     * nothing is written.
     */
    private static void LinkIMContactToABContactHelper( Context ctx, String rawContactName, Contact contactFound, ContactList.Contact ce )
    {
        // Creates a new row for Account ceMedium and username
		int mediumId = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
		String mediumName = null;
		boolean processMedium = true;
		if( Utils.strEqualIgnoreCase( "JABBER", ce.getGroup() ) == true )
		{
			mediumId = ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER;
			mediumName = null;
		}
		else if( Utils.strEqualIgnoreCase( "OLARK", ce.getGroup() ) == true )
		{
			mediumId = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
			mediumName = "OLARK";
		}
		else if( Utils.strEqualIgnoreCase( "ASTRA", ce.getGroup() ) == true )
		{
			mediumId = ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM;
			// This label is one the rebuild maps back to ASTRA, so the row is found again on the
			// next load.
			mediumName = "Trillian";
		}
		else
		{
			processMedium = false;
		}
		if( processMedium == true )
		{
			ContentValues values = new ContentValues();
		    values.put( ContactsContract.Data.RAW_CONTACT_ID, rawContactName );
		    values.put( ContactsContract.CommonDataKinds.Im.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE );
		    values.put( ContactsContract.CommonDataKinds.Im.PROTOCOL, mediumId );
		    if( mediumName != null )
		    {
		    	values.put( ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, mediumName );
		    }
		    values.put( ContactsContract.CommonDataKinds.Im.DATA, ce.getName() );
			// A null Uri means no row was inserted, and the in-memory tables are left as they
			// were.
			Uri rowUri = ctx.getContentResolver().insert( ContactsContract.Data.CONTENT_URI, values );
			if( rowUri != null )
			{
				// When no address-book contact was resolved, the row is still written, but the
				// tables pick it up only at the next rebuild.
				if( contactFound != null )
				{
    				Hashtable<String, Contact> contacts = mediumToNameToContact_.get( ce.getGroup() );
    				if( contacts == null )
    				{
    					contacts = new Hashtable<String, Contact>(50);
    					mediumToNameToContact_.put( ce.getGroup(), contacts );
    				}
    				// The key is lower-cased with Locale.US, as in the rebuild; the outer key is
    				// ce.getGroup() exactly as given.
    				contacts.put( ce.getName().toLowerCase(Locale.US), contactFound );
    				contactFound.imContacts_.add( ce );			//It will be not replaced, because this is case when IM contact doesn't have associated contact before
				}
			}
		}
    }
    
    /**
     * Maps address-book protocol labels to contact-list medium names; any unmatched value is
     * returned unchanged.
     */
    public static String ConvertABMediumStringToTrillianMedium( String medium )
    {
    	if( Utils.strEqualIgnoreCase( "JABBER", medium ) == true )
    	{
    		return "JABBER";
    	}
    	else if( Utils.strEqualIgnoreCase( "OLARK", medium ) == true )
    	{
    		return "OLARK";
    	}
    	else if( Utils.strEqualIgnoreCase( "ASTRA", medium ) == true || Utils.strEqualIgnoreCase( "Trillian", medium ) == true || Utils.strEqualIgnoreCase( ADDRESS_BOOK_SCHEMAS_TRILLIAN_CUSTOM_PROTOCOL, medium ) == true )
    	{
    		return "ASTRA";
    	}
    	return medium;
    }
    
    //Implementation part
    private static Vector<EventListener> listeners_ = new Vector<EventListener>(3);
    /**
     * Medium name, then lower-cased IM handle, to address-book Contact. A handle listed under two
     * contacts keeps the one read last.
     */
    private static Hashtable<String, Hashtable<String, Contact>> mediumToNameToContact_ = new Hashtable<String, Hashtable<String, Contact>>(10);
    /**
     * Normalized phone number to Contact; when two phone rows normalize to the same number, the
     * one read last wins.
     */
    private static Hashtable<String, Contact> normalizedPhoneToContact_ = new Hashtable<String, Contact>();
    /**
     * Contacts _ID to Contact; used to attach phone and IM rows to their owner during the rebuild.
     */
    private static Hashtable<Long, Contact> idToABContact_ = new Hashtable<Long, Contact>(100);
    private static Vector<Contact> contacts_ = new Vector<Contact>(100);
    /**
     * Time in ms of the last setup attempt; used to limit reloads.
     */
    private static long lastADBSetUpTimestamp = 0;
    private static String supportedMediumsWithAstra_[] = { "ASTRA", "JABBER", "OLARK" };
    
    /**
     * Each listener call is isolated, so an exception in one is logged and the remaining listeners
     * still run.
     */
    private static void OnRebuildList()
    {
    	int size = listeners_.size();
    	for( int i = 0; i < size; i++ )
    	{
    		try
    		{
    			listeners_.elementAt( i ).OnRebuildList();
    		}
    		catch( Throwable t )
    		{
    			LogFile.GetInstance().Write( "PhoneAddressBookStuff.OnRebuildList Exception: " + t.toString() );
    		}
    	}
    }
    
    private static void OnAvatarUpdated( ContactList.Contact ce )
    {
    	int size = listeners_.size();
    	for( int i = 0; i < size; i++ )
    	{
    		try
    		{
    			listeners_.elementAt( i ).OnAvatarUpdated( ce );
    		}
    		catch( Throwable t )
    		{
    			LogFile.GetInstance().Write( "PhoneAddressBookStuff.OnAvatarUpdated Exception: " + t.toString() );
    		}
    	}
    }

    public static final int PERMISSIONS_REQUEST_CONTACTS = ActivityBaseStuff.GenerateNextRequestPermissionCodeID();
    
    /**
     * Unless forced, returns when the last attempt was under 600000 ms ago. For example, a last
     * attempt at 1,000,000 and a call at 1,500,000 give 500,000 < 600,000, so it returns.
     */
    public static synchronized void SetUpPhoneAddressBook( final Activity act, final boolean forced )
    {
    	final long now = System.currentTimeMillis();
    	if( now - lastADBSetUpTimestamp < 600000L && forced == false )
    	{
    		return;
    	}
    	
        //Android >= 6
        //Runtime
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
        	// The stamp is set before the permission check, so a refused request is not asked
        	// again within ten minutes unless forced.
        	lastADBSetUpTimestamp = now;
            if( ContextCompat.checkSelfPermission( act, Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission( act, Manifest.permission.WRITE_CONTACTS ) != PackageManager.PERMISSION_GRANTED )
            {
            	// Returns after asking; this method does not resume by itself, so another call is
            	// needed once permission is granted.
            	ActivityCompat.requestPermissions( act, new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS }, PERMISSIONS_REQUEST_CONTACTS );
            	return;
            }
        }                 	
    	
    	// The job holds the class lock for the whole reload, so lookups and iterations on other
    	// threads wait rather than see half-filled tables.
    	JobThreads.Run( "BackgroundNotImportantThread", 
        		new Runnable()
        		{
        			public void run()
        			{
				    	Cursor dbCur = null;
				    	Context ctx = TrillianApplication.GetTrillianAppInstance(); 
				    	synchronized( PhoneAddressBookStuff.class )
				    	{
				    	try
				    	{
				    		//Convert struff happens
				    		ContentValues contentUpdateValues = new ContentValues();
			    			// Rewrites IM rows with PROTOCOL_CUSTOM whose label, lower-cased,
			    			// equals the schema constant, so they carry the short custom label.
			    			contentUpdateValues.put( ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, "Trillian" );
			    			ctx.getContentResolver().update( ContactsContract.Data.CONTENT_URI, contentUpdateValues, "lower(" + ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + ") = '" + PhoneAddressBookStuff.ADDRESS_BOOK_SCHEMAS_TRILLIAN_CUSTOM_PROTOCOL + "' AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.CommonDataKinds.Im.PROTOCOL + " = " + ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM, null );
			    			lastADBSetUpTimestamp = now;
				    		
				        	// All lookup maps are rebuilt from scratch on each reload.
				        	normalizedPhoneToContact_.clear();
				        	mediumToNameToContact_.clear();
				        	contacts_.clear();
				        	idToABContact_.clear();
				    		String proj1[] = new String[] {
				    				ContactsContract.Contacts._ID, 
				    				ContactsContract.Contacts.DISPLAY_NAME,
				    				ContactsContract.Contacts.PHOTO_ID
				    		};
				    		String proj2[] = new String[] {
				    				ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 
				    				ContactsContract.CommonDataKinds.Phone.NUMBER, 
				    				ContactsContract.CommonDataKinds.Phone.TYPE
				    		};
				    		String proj3[] = new String[] {
				    				ContactsContract.CommonDataKinds.Im.CONTACT_ID, 
				    				ContactsContract.CommonDataKinds.Im.PROTOCOL,
				    				ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
				    				ContactsContract.CommonDataKinds.Im.DATA
				    		};
				    	   	//Get MainContact1s
			            	dbCur = ctx.getContentResolver().query( ContactsContract.Contacts.CONTENT_URI, proj1, ContactsContract.Contacts.HAS_PHONE_NUMBER + " == 1", null, null );
			            	// Only contacts with HAS_PHONE_NUMBER 1 are loaded, so an entry with
			            	// IM handles but no phone never appears in these tables.
			            	if( dbCur.moveToFirst() == true )
			            	{
			            		while( dbCur.isAfterLast() == false )
			            		{
			            			Long id = dbCur.getLong( dbCur.getColumnIndex( ContactsContract.Contacts._ID ) );
			            			String name = dbCur.getString( dbCur.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
			            			String photoID = dbCur.getString( dbCur.getColumnIndex( ContactsContract.Contacts.PHOTO_ID ) );
			        				// The display name is used as both the name and the display
			        				// name of the entry, which the picker fallback in
			        				// LinkIMContactToABContact relies on.
			        				ContactList.Contact ce = new ContactList.Contact( ADDRESS_BOOK_CONTACT_MEDIUM, name, "default", name, null, null, "mobile", null );
			        				
			            			Contact c = new Contact();
			        				c.ce = ce;
			        				c.dbPhotoID = photoID;
			        				c.adbContactID = id;
			        				ce.setUserData( c );
				        			contacts_.add( c );
				        			idToABContact_.put( id, c );
			            			dbCur.moveToNext();
			            		}
			            	}
					    	// This cursor has no finally of its own; if reading it throws, the
					    	// outer finally closes it.
					    	if( dbCur != null )
				    		{
					    		try
					    		{
					    			dbCur.close();
						    	}
						    	catch( Throwable t )
						    	{
						    	}
				    		}
				            dbCur = null;
			            	//Get Phones
			            	try
			            	{
				            	// Reads every phone row; rows whose contact was not loaded miss in
				            	// idToABContact_ and are skipped.
				            	dbCur = ctx.getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI, proj2, null, null, null );
				            	if( dbCur.moveToFirst() == true )
				            	{
				            		while( dbCur.isAfterLast() == false )
				            		{
				            			try
				            			{
					            			Long id = dbCur.getLong( dbCur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.CONTACT_ID ) );
					            			String number = dbCur.getString( dbCur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.NUMBER ) );
					            			int type = dbCur.getInt( dbCur.getColumnIndex( ContactsContract.CommonDataKinds.Phone.TYPE ) );
					            			Contact c = idToABContact_.get( id );
					            			if( c != null )
					            			{
					            				c.AddPhone( number, type );
					            				try
					            				{
					            					// A normalization failure drops only the lookup key;
					            					// the phone stays in the contact's list.
					            					String normalizedPhone = PhoneInviteStuff.NormalizePhoneNumber( null, null, number );
					            					normalizedPhoneToContact_.put( normalizedPhone, c );
					            				}
					            				catch( Throwable t )
					            				{
					            				}
					            			}
				            			}
				            			catch( Throwable t )
				            			{
				            			}
				            			dbCur.moveToNext();
				            		}
				            	}
			            	}
			            	catch( Throwable t )
			            	{
			            	}
			            	finally
			            	{
					            if( dbCur != null )
					            {
					            	try
					            	{
					            		dbCur.close();
					            	}
					            	catch( Throwable t2 )
					            	{
					            	}
				            	}
					            dbCur = null;
			            	}
			            	//Get other IM
		            		try
		            		{
			            		// Reads every IM data row. Only JABBER rows, and custom rows
			            		// labelled ASTRA, OLARK or either variant of the custom label,
			            		// produce a medium; all other rows are ignored.
			            		dbCur = ctx.getContentResolver().query( ContactsContract.Data.CONTENT_URI, proj3, ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE + "'", null, null );
			            		if( dbCur.moveToFirst() == true )
			            		{
			            			while( dbCur.isAfterLast() == false )
			            			{
			            				Long id = dbCur.getLong( dbCur.getColumnIndex( ContactsContract.CommonDataKinds.Im.CONTACT_ID ) );
			            				int protocol = dbCur.getInt( dbCur.getColumnIndex( ContactsContract.CommonDataKinds.Im.PROTOCOL ) );
			            				String customProtocol = dbCur.getString( dbCur.getColumnIndex( ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL ) );
			            				String data = dbCur.getString( dbCur.getColumnIndex( ContactsContract.CommonDataKinds.Im.DATA ) );
		        						String medium = null;
			            				if( protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER )
			            				{
			        						medium = "JABBER";	
			            				}
			            				else if( protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM )
			            				{
			            					if( Utils.strEqualIgnoreCase( customProtocol, "ASTRA" ) == true || Utils.strEqualIgnoreCase( customProtocol, "Trillian" ) == true || Utils.strEqualIgnoreCase( customProtocol, ADDRESS_BOOK_SCHEMAS_TRILLIAN_CUSTOM_PROTOCOL ) == true )
				    				{
				    					medium = "ASTRA";
				    				}
				    				else if( Utils.strEqualIgnoreCase( customProtocol, "OLARK" ) == true )
				    				{
				    					medium = "OLARK";
				    				}
			            				}
    									if( medium != null )
    									{
		        							Contact c = idToABContact_.get( id );
		    								if( c != null && data != null )
				            				{
				            					// IM handles are stored lower-cased with Locale.US,
				            					// so the map key does not depend on the device
				            					// locale. Lookups lower-case the name the same way.
				            					String possibleContactName = data.toLowerCase(Locale.US);
				            					Hashtable<String, Contact> contacts = mediumToNameToContact_.get( medium );
				            					if( contacts == null )
				            					{
				            						contacts = new Hashtable<String, Contact>(50);
		            								mediumToNameToContact_.put( medium, contacts );
				            					}
				            					contacts.put( possibleContactName, c );
				            					// Each handle becomes its own contact-list entry
				            					// under the medium, with the lower-cased handle as
				            					// both name and display name.
				            					ContactList.Contact ce = new ContactList.Contact( medium, possibleContactName, "default", possibleContactName, null, null, "mobile", null );
				            					c.imContacts_.add( ce );
				            				}
    									}
			            				dbCur.moveToNext();
			            			}
			            		}
		            		}
		            		catch( Throwable t )
		            		{
		            		}
		            		finally
		            		{
		            			if( dbCur != null )
				            	{
				            		try
				            		{
				            			dbCur.close();
				            		}
				            		catch( Throwable t2 )
				            		{
				            		}
			            		}
				            	dbCur = null;
		            		}
			    		}
			    		finally
			    		{
			            	// Closes the first cursor when an exception escapes before its own
			            	// close. Exceptions from the update or the first query are not caught
			            	// here and end the job.
			            	if( dbCur != null )
			            	{
			            		try
			            		{
			            			dbCur.close();
				    	    	}
				    	    	catch( Throwable t2 )
				    	    	{
				    	    	}
			            	}
			            	dbCur = null;
			            }
				    	}
		        		// Listeners are notified from a separate job after the lock is released,
		        		// so they can call the synchronized methods. This point is reached only
		        		// when the update and the first query did not throw.
		        		JobThreads.Run( new Runnable() 
	        				{ 
        						public void run() 
        						{ 
        							OnRebuildList(); 
        						} 
	        				} );
        			}
        		}
    	);
    }
}
