/*
 * Lets the user pick contacts to add to a group chat and sends them in one add request.
 * startForGroupChat stores the target chat in a static field and launches the screen; onResume
 * subscribes to ContactList and rebuilds the list, and onPause unsubscribes. A rebuild collects
 * eligible contacts into a sorted vector of ContactSelection, carries over earlier check states,
 * and swaps the vector in on the UI thread together with a new adapter. Checkbox and row clicks
 * flip the selection flags, which enable the Add menu item and are read when it is chosen.
 */
package com.belravo.trillian.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class GroupChatAddPeopleScreen extends ListActivityBase implements ContactList.ContactListListener {

	/**
	 * Pairs a contact with its checked state; the same object is shared by the list row, its
	 * checkbox listener and addSelectedMembers.
	 */
	private class ContactSelection {
		ContactList.Contact contact;
		boolean selected;
		
		ContactSelection() {
			selected = false;
		}
	}

	/**
	 * Static so startForGroupChat can pass the chat to the instance that the launch creates later;
	 * while it is unset, populateContacts builds nothing.
	 */
	private static MessageWindows.MessageWindow groupChat;
	private TextView emptyView;
	private CharSequence emptyText;
	private final int selectionLimit = 0;
	private Vector contacts = new Vector();
	/**
	 * "group:name" keys of the listed contacts, used during a build to skip a contact seen twice.
	 */
	private HashSet addedKeys = new HashSet();
	private boolean destroyed = false;
	
	/**
	 * Gathers checked contacts in list order and sends a single request for the chat's window id;
	 * nothing is sent when none is checked, and any failure is swallowed.
	 */
	private final void addSelectedMembers() {
		try {
			Vector selectedContacts = new Vector();
			
			Iterator iter = contacts.iterator();
			while (iter.hasNext()) {
				ContactSelection selection = (ContactSelection)iter.next();
				if (selection.selected) {
					selectedContacts.add(selection.contact);
				}
			}
			if (selectedContacts.size() > 0) {
				TrillianAPI.GetInstance().GroupChatMembersAddRequest(groupChat.getWindowId(), selectedContacts);
			}
		} catch (Throwable throwable) {}
	}
	
	
	public static void startForGroupChat(MessageWindows.MessageWindow window) {
		groupChat = window;
		ActivityQueue.showActivity(GroupChatAddPeopleScreen.class);
	}

	private final void refreshContacts() {
		// Above 750 contacts the list is built on BackgroundExecutor after the loading text is
		// shown on the UI thread; smaller lists are built on the calling thread. Either way
		// populateContacts posts the adapter swap to the UI thread.
		if (ContactList.getInstance().countContacts() > 750) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					emptyView.setText(ResourceIds4.loadingContactsText);
				}});
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					populateContacts();
				}});
		} else {
			populateContacts();
		}
	}

	/**
	 * A contact is listed when its medium is supported, its group equals the chat contact's group,
	 * it is not a group chat, it is not already a participant and its key is new. For example, two
	 * entries with group "g" and name "n" share the key "g:n", so only the first is listed.
	 */
	private final void populateContacts() {
		final Vector oldContacts = contacts;
		final Vector newContacts = new Vector();
		final HashSet newKeys = new HashSet();
		// Checked after the old vector is captured, so an unset chat leaves the current list
		// untouched.
		if (groupChat == null) {
			return;
		}
		ContactList.getInstance().forEachContactAll(new ContactList.ContactFilter() {
			@Override
			public boolean matches(ContactList.Contact contact) {
				if (TrillianAPI.GetInstance().IsSupportedMedium(contact.getGroup()) && StringUtils.isSameValue(groupChat.getContact().getGroup(), contact.getGroup())
						&& !contact.isGroupChat()
						&& !groupChat.containsParticipant(contact.getName())
						&& !newKeys.contains((new StringBuilder()).append(contact.getGroup()).append(":").append(contact.getName()).toString())) {
					ContactSelection selection = new ContactSelection();
					selection.contact = contact;
					Iterator iterator = null;
					// Earlier state is matched by object identity, so a contact that is now a
					// different object starts unchecked.
					if (oldContacts != null) {
						iterator = oldContacts.iterator();
						do {
							if (!iterator.hasNext()) {
								break;
							}
							ContactSelection cs = (ContactSelection) iterator.next();

							if (cs.contact == selection.contact) {
								selection.selected = cs.selected;
								break;
							}
						} while (true);
					}
					newKeys.add((new StringBuilder()).append(contact.getGroup()).append(":").append(contact.getName()).toString());
					// Inserts so newContacts stays ordered by display text through
					// StringUtils.compareStrings.
					StringUtils.SortedList.insertSorted(newContacts, new Comparator() {
						public int compareSelections(ContactSelection sel1, ContactSelection sel2) {
							return StringUtils.compareStrings(sel1.contact.getDisplayText(), sel2.contact.getDisplayText());
						}
						@Override
						public int compare(Object obj1, Object obj2) {
							return compareSelections((ContactSelection) obj1, (ContactSelection) obj2);
						}
						@Override
						public boolean equals(Object obj) {
							return obj.equals(this);
						}
					}, selection);
				}
				return destroyed;
			}
		});
		// A destroy during the walk stops here, before any UI work is posted.
		if (destroyed) {
			return;
		}
		// Items and count come straight from newContacts, which this method does not change after
		// the walk.
		final ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, newContacts) {

			@Override
			public ContactSelection getItem(int position) {
				return (ContactSelection)newContacts.elementAt(position);
			}

			@Override
			public int getCount() {
				return newContacts.size();
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				try {
					ContactSelection cs = getItem(position);

					ContactCheckListener ccListener;
					// Recycled rows keep their check listener in the row holder; pointing it at
					// the current item makes a checkbox toggle update this row's selection rather
					// than the one the view showed before.
					if (ContactListTreeHelper.getRowHolder(convertView) == null) {
						ccListener = new ContactCheckListener();
						ccListener.item = cs;
					} else {
						ccListener = (ContactCheckListener) ContactListTreeHelper.getRowHolder(convertView).checkListener;
						ccListener.item = cs;
					}
					convertView = ContactListTreeHelper.bindContactRow(cs.contact, (ContactListTreeView.resolveAvatarContact(cs.contact)), cs.contact.getDisplayText(), false, convertView, parent, 5, ccListener);
					ContactListTreeHelper.getRowHolder(convertView).checkBox.setChecked(cs.selected);
					ContactListTreeHelper.getRowHolder(convertView).checkBox.invalidate();
					
					return convertView;
				} catch (Throwable throwable) {}
				// A row that fails to bind becomes an empty ImageView, so the list still gets a
				// view.
				return new ImageView(GroupChatAddPeopleScreen.this);
			}
			
		};
		// The swap runs on the UI thread after a second destroyed check, because a background
		// build can finish after the screen is gone.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView adapter_view, View row_view, int position, long id) {
						try {
							ContactSelection selection = (ContactSelection) adapter.getItem(position);
							// Flipping the flag and the checkbox together keeps them in step for
							// this row.
							selection.selected = !selection.selected;
							ContactListTreeHelper.getRowHolder(row_view).checkBox.setChecked(selection.selected);
							ContactListTreeHelper.getRowHolder(row_view).checkBox.invalidate();
						} catch (Throwable throwable) {}
					}
				});
				// contacts is replaced and the new adapter installed before the old vector is
				// cleared, so the list never shows an emptied vector.
				contacts = newContacts;
				addedKeys = newKeys;
				getListView().setAdapter(adapter);
				// Restores the empty-view text saved in onCreate, replacing the loading message.
				emptyView.setText(emptyText);
				if (oldContacts != null) {
					oldContacts.clear();
				}
			}});
	}

	@Override
	public void onContactAdded(ContactList.Contact contact) {
		refreshContacts();
	}

	@Override
	public void onContactCreated(ContactList.Contact contact) {
		
	}

	/**
	 * Redraws existing rows without rebuilding the list; a missing adapter or any failure is
	 * ignored. Called after batch contact operations.
	 */
	public void refreshAdapter()
	{
		// Refresh adapter on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (getListView().getAdapter() != null)
						((ArrayAdapter) getListView().getAdapter()).notifyDataSetChanged(); 	
				} catch (Throwable ex) { }
			};
		});
	}

	@Override
	public void onContactRemoved(ContactList.Contact contact) {
		
	}

	@Override
	public void onContactOnlineChanged(ContactList.Contact contact) {
		refreshContacts();
	}

	@Override
	public void onContactIdleChanged(ContactList.Contact contact) {
		
	}

	@Override
	public void onContactMuted(ContactList.Contact contact) {
		
	}

	@Override
	public void onContactAvatarChanged(ContactList.Contact contact) {
		
	}

	@Override
	public void onContactAlertChanged(ContactList.Contact contact) {
		
	}

	@Override
	public void onConnectionStateChanged(boolean isSuccessful, boolean isTermination) {
		refreshContacts();
	}

	@Override
	public void onContactListReset() {
		
	}

	@Override
	public void onContactGroupChanged(ContactList.Contact contact) {
	}

	@Override
	public void onContactPending(ContactList.Contact contact) {
	}

	@Override
	public void onContactBlocked(ContactList.Contact contact) {
	}

	@Override
	public void onContactNicknameChanged(ContactList.Contact contact) {
	}

	@Override
	public void onContactFoundInSearch(ContactList.Contact contact) {
	}

	@Override
	public void onGroupAdded(String service, String name) {
	}

	@Override
	public void onContactMoved(ContactList.Contact contact, ContactList.Contact contact2, ContactList.Contact contact3) {
	}

	@Override
	public void onContactListChanged() {
	}

	@Override
	public void onContactAliasChanged(ContactList.Contact contact, String newUID, String oldUID) {
		refreshContacts();
	}

	@Override
	public void onContactAvatarUpdated(ContactList.Contact contact) {
	}

	@Override
	public void onContactInfoChanged(ContactList.Contact contact) {
	}

	@Override
	public void onContactListLoaded() {
	}

	@Override
	public void onContactRenamed(ContactList.Contact contact) {
	}

	@Override
	public void onStatusUpdated(ContactList.Contact contact) {
	}

	@Override
	public void onContactUpdated(ContactList.Contact contact) {
	}

	@Override
	public void onBatchOperationsComplete() {
		refreshAdapter();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceIds3.groupChatAddPeopleLayout);

		// Setup toolbar
		ActivityBaseStuff.setupToolbar(this);
		getActionBarCompat().setDisplayHomeAsUpEnabled(true);
		getActionBarCompat().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));

		// Set title
		getActionBarCompat().setTitle(ResourceIds4.groupChatAddPeopleTitle);

		// Disable divider
		getListView().setDivider(null);

		emptyView = (TextView) findViewById(ResourceIds2.emptyText);
		// The layout's empty text is saved before refreshContacts can replace it with the loading
		// message, so populateContacts can put it back.
		emptyText = emptyView.getText();
		getListView().setEmptyView(emptyView);
	}
	
	@Override
	public void onDestroy() {
		// Set before super.onDestroy so a build still running in the background sees it and skips
		// the UI update.
		destroyed = true;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
			// 0 is the id given to the Add item in onPrepareOptionsMenu; the selected members are
			// sent, then the screen closes.
			case 0:
				try {
					addSelectedMembers();
				} catch (Throwable throwable) {}
				finish();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with addListener in onResume, so contact callbacks arrive only while the screen
		// is in the foreground.
		ContactList.getInstance().removeListener(this);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem addButton = menu.add(Menu.NONE, 0, 0, ThemeResources2.getInstance().getString2(ResourceIds4.groupChatAddButton));
		MenuItemCompat.setShowAsAction(addButton, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// The Add item starts disabled and is enabled once any selection is found; a failure while
		// scanning leaves it disabled.
		addButton.setEnabled(false);

		try {
			Iterator iter = contacts.iterator();
			do {
				if (!iter.hasNext())
					break;
	
				ContactSelection selection = (ContactSelection)iter.next();
				if (selection.selected) {
					addButton.setEnabled(true);
					break;
				}
			} while (true);
		} catch (Throwable throwable) {}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ContactList.getInstance().addListener(this);
		// Rebuilds on every resume so changes missed while paused are picked up, while keeping the
		// current checks.
		refreshContacts();
	}

	// ContactCheckListener - implements CompoundButton.OnCheckedChangeListener
	public class ContactCheckListener implements CompoundButton.OnCheckedChangeListener {
		ContactSelection item;

		/**
		 * invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the Add item's enabled
		 * state follows each toggle; with no bound item the toggle is ignored.
		 */
		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
			if (item != null) {
				item.selected = isChecked;
				GroupChatAddPeopleScreen.this.invalidateOptionsMenu();
			}
		}
	}
}
