/*
 * Lists the contacts that can be invited into the group chat held in sGroupChat, lets the user
 * check them, and sends the checked ones in one GroupChatMembersAddRequest from the options menu.
 * onResume registers the fragment as a contact-list listener and calls reloadContacts, as do later
 * add, remove, change and load events. Large lists are built by loadContacts on a background
 * executor after the loading text is shown; smaller ones are built on the calling thread.
 * loadContacts fills a new sorted vector, carries over check marks, and swaps the vector and a
 * fresh adapter in on the UI thread. Checkbox toggles write into the row's entry and invalidate
 * the menu, whose item shows the checked count.
 */
package com.belravo.trillian.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import java.util.HashSet;
import java.util.Vector;

public class GroupChatAddPeopleFragment extends BaseFragment implements ContactList.ContactListListener
{
	/**
	 * Each row view keeps one listener, reused along with convertView; its item is repointed on
	 * every bind, so a toggle updates the entry currently shown in that row.
	 */
	public final class ContactCheckListener implements CompoundButton.OnCheckedChangeListener
	{
		public SelectableContact item;

		@Override
        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
		{
			// Events that arrive while no entry is bound are ignored.
			if( item == null )
				return;

			item.checked = isChecked;

			// This makes onPrepareOptionsMenu recount the checked entries and update the menu
			// item.
			requireActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Pairs a contact with its check mark; on a rebuild the mark is carried over by matching the
	 * same contact object.
	 */
	public final class SelectableContact
	{
		public boolean checked;
		public ContactList.Contact contact;
	}

	/**
	 * The group chat the list is built for. While it is null, loadContacts installs nothing and
	 * the current list stays as it is.
	 */
	public static MessageWindows.MessageWindow sGroupChat = null;
	/**
	 * Replaced as a whole on the UI thread, never edited in place, so readers see either the old
	 * list or the new one.
	 */
	public Vector<SelectableContact> selectableContacts = new Vector<>();
	
	// Fast lookup for dedup during loadContacts(): "Medium:ScreenName" key
	public final HashSet<String> addedKeys = new HashSet<>();

	public ListView listView = null;
	public TextView emptyView = null;

	/**
	 * Set in onDestroyView and cleared in onViewCreated; a load running in the background reads it
	 * to stop early and to skip installing its result.
	 */
	public boolean destroyed = false;

	@Override
    public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu( true );
	}

	/**
	 * Rebuilds the list from the contact source. The list and its adapter are handed over through
	 * runOnUiThread, so this can also run off the UI thread.
	 */
	public void loadContacts(  )
	{
		// Keep the check state of contacts that were already listed
        Vector<SelectableContact> oldContacts = selectableContacts;

		// The new list is built privately, so the adapter and the menu keep reading the old list
		// until the swap.
		final Vector<SelectableContact> newContacts = new Vector<>();
		// Keys join the group and the name, so group "X" and name "bob" give "X:bob"; a contact
		// seen twice under the same key is listed once.
		addedKeys.clear();

		if (sGroupChat != null) {

			// Lower-cased names that are not offered
			final HashSet<String> suppressedLower = new HashSet<>();
			// Names in pendingInvites are stored lower-cased, so a pending "Bob" also hides "bob".
			final Vector<String> suppressedList = sGroupChat.contact.pendingInvites;
			if (suppressedList != null) {
				for (String n : suppressedList)
					if (n != null)
						suppressedLower.add(n.toLowerCase());
			}

			ContactList.getInstance().forEachContactAll(
					new ContactList.ContactFilter() {
						@Override
						public boolean matches( ContactList.Contact contact )
						{
							// Only contacts the group chat's medium can deliver to, which aren't in the chat yet
							if( TrillianAPI.GetInstance().IsSupportedMedium( contact.getGroup() )
									&& StringUtils.stringsEqual( sGroupChat.contact.getGroup(), contact.getGroup() )
									&& ! contact.isHidden()
									&& sGroupChat.findParticipant( contact.getName() ) == null )
							{
								String screenName = contact.getName();
								// A contact with a null screen name passes this check.
								if( screenName == null || ! suppressedLower.contains( screenName.toLowerCase() ) )
								{
									if( ! MessageWindows.getInstance().isOwnAccount( contact.getName(), contact.getGroup() )
											&& ! addedKeys.contains( contact.getGroup() + ":" + contact.getName() ) )
									{
										SelectableContact entry = new SelectableContact();
										entry.checked = false;
										entry.contact = contact;

										// Each new entry scans the old list by reference, so this
										// step costs time proportional to the old size for every
										// entry added.
										if( oldContacts != null )
										{
											for( SelectableContact old : oldContacts )
											{
												if( old.contact == entry.contact )
												{
													entry.checked = old.checked;
													break;
												}
											}
										}

										addedKeys.add( contact.getGroup() + ":" + contact.getName() );
										// Inserting through ContactOrder keeps newContacts sorted
										// by display text as it grows.
										StringUtils.SortedList.insertSorted( newContacts, new ContactOrder(), entry );
									}
								}
							}

							// stop enumerating once the view is destroyed
							return destroyed;
						}
					}
			 );
		
			// If the view was destroyed during enumeration, no adapter is built and the old list
			// stays in place.
			if( ! destroyed )
			{
				ArrayAdapter<SelectableContact> contactsViewAdapter = new ArrayAdapter<SelectableContact>(requireContext(), android.R.layout.simple_list_item_1, newContacts)
				{
						@Override
						public int getCount() 
						{
							// Reads the field, which a later rebuild replaces only on the UI
							// thread, as it installs its own adapter.
							return selectableContacts.size();
						}

						@Override
						public SelectableContact getItem( int position ) 
						{
							return selectableContacts.elementAt( position );
						}

						@Override
						public View getView(int position, View convertView, ViewGroup parent) 
						{
							// A row holder on convertView means the row is being reused, so its
							// listener is repointed rather than replaced.
							View view = null;
							
							try
							{
								SelectableContact showMe = selectableContacts.elementAt( position );
								
								ContactCheckListener l = null;
								if( ContactListTreeHelper.getRowHolder( convertView ) == null )
								{
									l = new ContactCheckListener();
									l.item = showMe;
								}
								else
								{
									l = (ContactCheckListener)ContactListTreeHelper.getRowHolder( convertView ).checkListener;
									l.item = showMe;
								}
								
								ContactList.Contact item = ContactListTreeView.resolveAvatarContact( showMe.contact );
								view = ContactListTreeHelper.bindContactRow( showMe.contact, item, showMe.contact.resolveDisplayName(null), false, convertView, parent, (StringUtils.stringsEqual(showMe.contact.getGroup(), "ASTRA"))?21:5, l );
			
								// Because l.item already points at showMe, any check-change
								// callback this fires writes showMe's own value back.
								ContactListTreeHelper.getRowHolder( view ).checkBox.setChecked( showMe.checked );
								ContactListTreeHelper.getRowHolder( view ).checkBox.invalidate();
							}
							catch( Throwable t )
							{
								// Any failure while binding yields an empty ImageView, so one bad
								// row does not break the list.
								view = new ImageView(requireContext());
							}
			
							return view;
						}
				};
				
				// Fragment: use requireActivity() to post UI updates
				requireActivity().runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							// The field is swapped before the adapter is installed, so the
							// adapter's getCount and getItem read the new list.
							selectableContacts = newContacts;
							contactsViewAdapter.notifyDataSetInvalidated();
							listView.setAdapter(contactsViewAdapter);
						}
					}
				);
			}
		}
	}

	public void reloadContacts()
	{
		// Example: with 800 contacts the list is built in the background; with 750 or fewer it is
		// built on the calling thread.
		if( ContactList.getInstance().countContacts() > 750 ) // large contact lists are loaded in the background
		{
            // The loading text is posted to the UI thread before the background build starts.
            requireActivity().runOnUiThread( new ShowProgressTask( this ) );
            BackgroundExecutor.execute(new LoadContactsTask(this));
		}
		else
			loadContacts();
	}

	/**
	 * Collects the checked contacts in list order and sends them in one request for the chat's
	 * windowId. Nothing is sent when none are checked, and errors are logged instead of thrown.
	 */
	public void addSelectedPeople()
	{
		try
		{
			Vector<ContactList.Contact> newContacts = new Vector<>();

			for( SelectableContact sc : selectableContacts )
			{
				if( sc.checked )
					newContacts.add( sc.contact );
			}

			if( newContacts.size() > 0 )
				TrillianAPI.GetInstance().GroupChatMembersAddRequest( sGroupChat.windowId, newContacts );
		}
		catch( Throwable t )
		{
			ErrorLogger.log( t, new StringBuilder( "::AddPeopleAction: exception: " ), "Trillian/UI" );
		}
	}

	// ContactSelectionListener ...
	@Override
    public void onContactMoved( ContactList.Contact c ) {}
	@Override
    public void onContactListChanged() { reloadContacts(); }
	@Override
    public void onContactInfoChanged( ContactList.Contact c ) {}
	@Override
    public void onContactAdded( ContactList.Contact c ){ reloadContacts(); }
	@Override
	public void onContactAvatarChanged( ContactList.Contact c ) {}

	@Override
	public void onContactNicknameChanged( ContactList.Contact c ) {}
	@Override
	public void onContactTypingChanged( ContactList.Contact c ) {}
	@Override
	public void onContactIdleChanged( ContactList.Contact c ) {}
	@Override
	public void onSortOrderChanged() {}
	@Override
	public void onConnected() {}
	@Override
	public void onStatusMessageUpdated( ContactList.Contact c ) {}
	@Override
	public void onFilterChanged() {}
	@Override
	public void onContactListLoaded() {reloadContacts();}

	@Override
	public void onStatusUpdated( ContactList.Contact c ) {}
	@Override
	public void onContactGroupChanged(  ContactList.Contact c ) {}
	@Override
	public void onChatRemoved( String chatId ) {}

	@Override
	public void onContactRemoved( ContactList.Contact c ) {reloadContacts(); }
	@Override
	public void onContactBlocked( ContactList.Contact c ) {}

	@Override
    public void onConnecting() {}
	@Override
    public void onDisconnected() {}
	@Override
    public void onGroupsChanged() {}
	@Override
    public void onContactCapabilitiesChanged( ContactList.Contact c ) {}
	@Override
    public void onAccountsChanged() {}
	@Override
    public void onDisplaySettingsChanged()
    {
        requireActivity().runOnUiThread( new RefreshRowsTask( this ) );
    }
	@Override
    public void onSyncFinished() {}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate( R.layout.group_chat_add_people, container, false);
	}

	@Override
    public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated( view, savedInstanceState );
		// Clearing the flag when the view is recreated lets loads install their adapter again.
		destroyed = false;
		
		setUpView();

        // Set title in the activity's action bar
        androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.contacts_group_chat_add_people_title);
        }

		// no divider lines
		listView = view.findViewById(android.R.id.list);
		listView.setDivider(null);

		emptyView = (TextView) view.findViewById(R.id.group_chat_add_people_empty);
		// The empty view shows while the list has no rows, and ShowProgressTask writes the loading
		// text into it.
		listView.setEmptyView( emptyView );
	}

	@Override
	public void onDestroyView( )
	{
		destroyed = true;
		
		super.onDestroyView();
	}

	@Override
    public void onResume()
	{
		super.onResume();

		// The listener is kept only while the fragment is resumed; reloading on each resume picks
		// up changes missed while paused.
		ContactList.getInstance().addListener( this );
		reloadContacts();
	}

	@Override
    public void onPause()
	{
		super.onPause( );

		ContactList.getInstance().removeListener( this );
	}

	@Override
    public void onPrepareOptionsMenu( Menu menu )
	{
		super.onPrepareOptionsMenu( menu );

		// The menu is cleared and rebuilt on every call, so it always holds a single item with id
		// 0.
		menu.clear();
		
		String titleAddPeople = DisplayUtils.getInstance().getString(R.string.contacts_group_chat_add_button);
		MenuItem item = menu.add(0, 0, 0, titleAddPeople);

		item.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM );

		/*
		 * Disabled while nobody is selected; the title shows the number of
		 * people selected.
		 */
		item.setEnabled( false );

		// Example: with 3 checked entries the item is enabled and titled with " (3)" after the
		// add-button text.
		int contactsSelected = 0;
		try
		{
			for( SelectableContact sc : selectableContacts )
			{
				if( sc.checked )
					++contactsSelected;
			}
		}
		catch( Throwable t )
		{
			ErrorLogger.log( t, new StringBuilder( "::onPrepareOptionsMenu: exception: " ), "Trillian/UI" );
		}

		item.setEnabled( contactsSelected > 0 );

		item.setTitle( contactsSelected > 0 ? titleAddPeople + " (" + contactsSelected + ")" : titleAddPeople );
	}

	@Override
    public boolean onOptionsItemSelected( MenuItem item )
	{
        // Id 0 is the item added in onPrepareOptionsMenu.
        if( item.getItemId( ) == 0 )
		{
			try
			{
				addSelectedPeople();
			}
			catch( Throwable t )
			{
				ErrorLogger.log( t, new StringBuilder( "::onOptionsItemSelected: exception: " ), "Trillian/UI" );
			}

			try
			{
				// If there is nothing to navigate up to, the activity is finished; failures here
				// are swallowed.
				if( ! Navigation.findNavController( requireView( ) ).navigateUp( ) )
					requireActivity().finish();
			}
			catch( Throwable t2 )
			{}

			return( true );
		}

		return( super.onOptionsItemSelected( item ) );
	}

	/** Rows in the order of their contacts' display text. */
	public static final class ContactOrder implements java.util.Comparator
	{
		/**
		 * Uses a raw Comparator and casts both arguments, so it accepts only SelectableContact.
		 */
		@Override
		public int compare( Object a, Object b )
		{
			return StringUtils.compareStrings( ((SelectableContact)a).contact.getDisplayText(), ((SelectableContact)b).contact.getDisplayText() );
		}
	}

	/** Shows the loading text in the empty view while a large list is built in the background. */
	public static final class ShowProgressTask implements Runnable
	{
		private final GroupChatAddPeopleFragment fragment;
		public ShowProgressTask( GroupChatAddPeopleFragment fragment ) { this.fragment = fragment; }
		@Override
		public void run()
		{
			if( fragment.emptyView != null )
				fragment.emptyView.setText( R.string.favorites_loading_contacts );
		}
	}

	/**
	 * Runs loadContacts on the background executor; the finished list returns to the UI thread
	 * through runOnUiThread in loadContacts.
	 */
	public static final class LoadContactsTask implements Runnable
	{
		private final GroupChatAddPeopleFragment fragment;
		public LoadContactsTask( GroupChatAddPeopleFragment fragment ) { this.fragment = fragment; }
		@Override
		public void run() { fragment.loadContacts(); }
	}

	/** Redraws the rows in the new display settings. */
	public static final class RefreshRowsTask implements Runnable
	{
		private final GroupChatAddPeopleFragment fragment;
		public RefreshRowsTask( GroupChatAddPeopleFragment fragment ) { this.fragment = fragment; }
		@Override
		public void run()
		{
			// listView is null until onViewCreated has run, so the refresh is skipped before that.
			if( fragment.listView != null )
				fragment.listView.invalidateViews();
		}
	}
}
