/*
 * Lists the contact entries that ContactsSync.linkUnmatchedContacts supplies so the user can tick
 * some and send them phone invitations. onCreate builds the items list in display-text order,
 * joins every normalized phone number into one '&'-separated string and passes it to
 * UserSearchByPhone. applyPhoneMatches later marks items whose numbers appear in the results,
 * moves them to the top and rebuilds the adapter. The send button tracks the checked count and
 * sends each checked contact's primary phone through PhoneInviteHelper, and pressing back with
 * rows checked asks before discarding them.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class WizardInviteScreen extends ListActivityBase
{
    private static final int dialogId = ActivityQueue.nextRequestCode();

    private LayoutInflater inflater;
    private Button sendButton;
    private Button accountsButton;

    /**
     * InviteItem objects; applyPhoneMatches replaces this list with a re-sorted copy.
     */
    private ArrayList items = new ArrayList();
    /**
     * Filled once in onCreate; each number is followed by '&', so the string ends with one.
     */
    private StringBuilder phoneNumbers = new StringBuilder();

    /**
     * selected means the phone search matched this contact, as set by applyPhoneMatches; it is
     * separate from the row's check state in the list.
     */
    private final class InviteItem
    {
        boolean selected = false;
        ContactsSync.ContactEntry entry;
    }

    // Selected items first, then by label.
    private final ArrayList sortInvitees(ArrayList items)
    {
        // Builds a new list by inserting each item through StringUtils.SortedList.insertSorted, so
        // the input is left unchanged and the caller must keep the result.
        ArrayList results = new ArrayList();
        for (Iterator iter = items.iterator() ; iter.hasNext() ; ) {
            InviteItem ii = (InviteItem)iter.next();
            StringUtils.SortedList.insertSorted(results, new Comparator() {
                public int compare(Object o1, Object o2) {
                    int r = compareItems((InviteItem)o1, (InviteItem)o2);
                    return r;
                }
                private int compareItems(InviteItem o1, InviteItem o2) {
                    if (o1.selected == true && o2.selected != true)
                        return -1;
                    if (o1.selected != true && o2.selected == true)
                        return 1;
                    return StringUtils.compareStrings(o1.entry.contact.getDisplayText(), o2.entry.contact.getDisplayText());
                }
                public boolean equals(Object o) {
                    return (o.equals(this));
                }
            }, ii);
        }
        return results;
    }


    private final void showContacts(ArrayList itemsArrayList)
    {
        // Each call creates a new adapter, which drops all checks; matched items are bound with
        // different flags and show the status icon.
        final ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_multiple_choice, itemsArrayList) {
            public View getView(int position, View view, ViewGroup parent) {
                InviteItem item = (InviteItem)getItem(position);
                ContactList.Contact c = item.entry.contact;
                view = ContactListTreeHelper.bindContactRow(c, null, c.getDisplayText(), false, view, parent, ((!item.selected) ? 16 : 0) | 4, null);
                ContactListTreeHelper.ContactRowHolder rh = ContactListTreeHelper.getRowHolder(view);
                rh.statusIcon.setVisibility(item.selected ? View.VISIBLE : View.GONE);
                // A non-clickable checkbox lets the row take the tap, so the ListView toggles the
                // check itself.
                rh.checkBox.setClickable(false);
        
                return view;
            }
        };

        // Choice mode and adapter are set on the UI thread whichever thread calls this.
        runOnUiThread(new Runnable() {
            public void run()
            {
                getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                getListView().setAdapter(adapter);
            }
        });
        getListView().setDivider(null);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds3.wizardInviteLayout);
        ActivityBaseStuff.setupToolbar(this);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setHomeAsUpIndicator(android.R.color.transparent);
        getActionBarCompat().setTitle(ResourceIds4.inviteTitle);

        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sendButton = (Button)findViewById(ResourceIds2.inviteSendButton);
        // Stays disabled until a row is checked.
        sendButton.setEnabled(false);
        accountsButton = (Button)findViewById(ResourceIds2.inviteAccountsButton);

        accountsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                ActivityQueue.showActivity(WizardAccountsActivity.class);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                // Check ids are used as positions, which ArrayAdapter's position-based ids allow.
                // An item that throws while its primary number is read or normalized is skipped
                // and the rest are still sent.
                long items[] = getListView().getCheckItemIds();
                Vector numbers = new Vector();

                if (items == null || items.length <= 0)
                    return;

                for (int i = 0 ; i < items.length ; i++) {
                    try {
                        InviteItem item = (InviteItem)getListView().getAdapter().getItem((int)items[i]);
                        String phone = PhoneInviteHelper.normalizePhone(null, null, item.entry.getPrimaryPhone().number);
                        numbers.add(new PhoneInviteHelper.PhoneContact(phone, item.entry.contact.getDisplayText()));
                    } catch (Throwable t) {
                    }
                }

                PhoneInviteHelper.sendInvite(numbers, new Runnable() { 
                        public void run() { ActivityQueue.postShowActivity(InitialAppLoadingScreen.class, true, null); } });
            }
        });

        // Item selection here is focus-based, not checking, so any selected row enables send
        // whatever the checked count.
        getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                int numSelected = StringUtils.countChecked((ListView)parent);
                sendButton.setEnabled(true);
                sendButton.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.inviteSendButtonLabel, new String[] { "num", String.valueOf(numSelected) }));
            }

            public void onNothingSelected(AdapterView parent) { sendButton.setEnabled(false); }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Send is enabled only above zero checked rows, and the count is substituted for
                // the "num" placeholder of the label.
                int numSelected = StringUtils.countChecked((ListView)parent);
                sendButton.setEnabled(numSelected > 0);
                sendButton.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.inviteSendButtonLabel, new String[] { "num", String.valueOf(numSelected) }));
            }
        });

        // Collect the normalized phone numbers of all contacts, joined by '&'.
        phoneNumbers.setLength(0);
        // Each entry also becomes an InviteItem inserted into items by display text. An exception
        // partway through an entry keeps what was already done for it, and the predicate returns
        // false for every entry.
        ContactsSync.linkUnmatchedContacts(new ContactsSync.ContactPredicate() {
            public final boolean matches(final ContactsSync.ContactEntry entry) {
                try {
                    InviteItem ii = new InviteItem();
                    ii.entry = entry;
                    StringUtils.SortedList.insertSorted(items, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                return compareItems((InviteItem)o1, (InviteItem)o2);
                            }
                            private int compareItems(InviteItem o1, InviteItem o2) {
                                return StringUtils.compareStrings(o1.entry.contact.getDisplayText(), o2.entry.contact.getDisplayText());
                            }
                            public boolean equals(Object o) {
                                return (o.equals(this));
                            }
                        }, ii);
                    Vector numbers = ii.entry.getPhoneNumbers();
                    for (int i = 0, n = numbers.size() ; i < n ; i ++) {
                        String number = PhoneInviteHelper.normalizePhone(null, null, ((ContactsSync.PhoneNumber)numbers.elementAt(i)).number);
                        if (number != null && number.length() > 0) {
                            phoneNumbers.append(number);
                            phoneNumbers.append("&");
                        }
                    }
                } catch (Throwable t) {
                }
                return false;
            }
        });

        // The alphabetical list shows before any search result arrives.
        showContacts(items);

        // The string is passed with its trailing '&'.
        TrillianAPI.GetInstance().UserSearchByPhone(phoneNumbers.toString());
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    // Marks the contacts whose numbers appear in the '&'-separated results
    // and re-sorts the list so that they come first.
    public static final void applyPhoneMatches(final String results)
    {
        // Runs later through ActivityQueue and acts only if this screen is the top activity then;
        // otherwise the results are dropped. Each result number is compared with every normalized
        // phone of every item, so the work grows as results times items times numbers. A null or
        // empty results string changes nothing.
        ActivityQueue.getInstance().post(new Runnable() {
        public void run() {
        try {
            if (!(ActivityQueue.getInstance().getTopActivity() instanceof WizardInviteScreen))
                return;
            final WizardInviteScreen screen = (WizardInviteScreen)ActivityQueue.getInstance().getTopActivity();

            if (results != null && results.length() > 0) {
                String [] numbers = results.split("&");
                for (int i = 0 ; i < numbers.length ; i++) {
                    for (int j = 0, n = screen.items.size() ; j < n ; j++) {
                        InviteItem ii = (InviteItem)screen.items.get(j);
                        Vector phoneNumbers = ii.entry.getPhoneNumbers();
                        for (int k = 0, c = phoneNumbers.size() ; k < c ; k++) {
                            String number = PhoneInviteHelper.normalizePhone(null, null, ((ContactsSync.PhoneNumber)phoneNumbers.elementAt(k)).number);
                            // The device number is normalized before comparing, the result number
                            // is used as given; a match on any of an item's numbers marks it.
                            if (StringUtils.isSameText(number, numbers[i])) {
                                ((InviteItem)screen.items.get(j)).selected = true;
                            }
                        }
                    }
                }
                // sortInvitees returns a new list, so it is stored back before being shown.
                screen.items = screen.sortInvitees(screen.items);
                screen.showContacts(screen.items);
                // The new adapter starts with no rows checked.
                screen.runOnUiThread(new Runnable() {
                    public void run() {
                        screen.sendButton.setEnabled(false);
                        screen.sendButton.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.inviteSendButtonLabel, new String[] { "num", "0" }));
                    }
                });
            }
        } catch (Throwable t) {
        }
        }});
    }


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with any checked rows is consumed and opens a discard dialog; with none checked the
		// default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK &&
		    StringUtils.countChecked(getListView()) > 0) {
			ActivityQueue.getInstance().requestDialog(
                dialogId, new ActivityQueue.DialogFactory() {
                    public Dialog createDialog(int id, Activity activity, ActivityQueue.DismissListenerHolder handler) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				        builder.setMessage(ThemeResources2.getInstance().getString2(ResourceIds4.inviteDiscardMessage)).setCancelable(false)
				            .setPositiveButton(activity.getResources().getText(ResourceIds4.inviteDiscardPositive),
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface d, int id) {
                                       try {
                                           // Discard finishes the screen; the negative button only
                                           // closes the dialog.
                                           finish();
                                       } catch (Throwable t) {
                                       }
                                   }
                               }
                            )
				            .setNegativeButton(activity.getResources().getText(ResourceIds4.inviteDiscardNegative),
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface d, int id) {
				                       d.cancel();
                                   }
                               }
                            );

                        AlertDialog dialog = builder.create();

                        return dialog;
                    }
                },
                null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}    	


	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

}
