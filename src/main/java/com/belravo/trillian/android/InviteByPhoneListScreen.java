/*
 * Lists device contacts, lets the user check several of them and sends them phone invites.
 * onCreate collects contact entries through ContactsSync.linkUnmatchedContacts into a name-sorted
 * list and builds an '&'-joined string of normalized numbers for a server search. The search
 * result arrives through the static markMatches, which flags contacts with a matching number,
 * re-sorts flagged ones to the top, rebinds the adapter and restores the user's checks. The Invite
 * menu item passes the checked rows to PhoneInviteHelper.sendInvite and finishes on success. Back
 * with rows checked asks for confirmation first.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Vector;

public class InviteByPhoneListScreen extends ListActivityBase {
    /**
     * Request code for the discard-selection dialog shown on Back, taken once per process from
     * ActivityQueue.
     */
    private static final int dialogId = ActivityQueue.nextRequestCode();
    /**
     * List item wrapper: selected marks a contact found by the phone search, which is separate
     * from the row's checkbox state held by the ListView.
     */
    private final class SelectableContact {
        boolean selected;

        ContactsSync.ContactEntry contactEntry;

        private SelectableContact() {
            selected = false;
        }
    }
    private final int mode = 0;
    /**
     * Row order in this list matters, because ArrayAdapter reports a row's position as its id, so
     * check ids are used directly as indices into it.
     */
    private ArrayList items = new ArrayList();
    /**
     * Built in onCreate as normalized numbers, each followed by '&', for example
     * "+15551234&+15559999&".
     */
    private StringBuilder phoneNumbers = new StringBuilder();
    /**
     * Builds a new list by inserting each item in order into an initially empty sorted list, so
     * the input list is left as it was. For example, [Bob (selected), Ann, Cat (selected)] becomes
     * [Bob, Cat, Ann].
     */
    private ArrayList sortItems(ArrayList items) {
        ArrayList out = new ArrayList();
        for (Object o : items) {
            SelectableContact item = (SelectableContact) o;
            // Selected contacts first, then by name
            StringUtils.SortedList.insert(out, new Comparator<SelectableContact>() {
                @Override
                public int compare(SelectableContact a, SelectableContact b) {
                    if (a.selected && !b.selected) {
                        return -1;
                    }
                    if (!a.selected && b.selected) {
                        return 1;
                    }
                    return StringUtils.compareNames(a.contactEntry.contact.getDisplayText(),
                            b.contactEntry.contact.getDisplayText());
                }

                @Override
                public boolean equals(Object o) {
                    return o.equals(this);
                }
            }, item);
        }
        return out;
    }

    /**
     * Checked ids are row positions, so each is looked up in the adapter to get its contact. The
     * primary phone is normalized and paired with the display name. With nothing checked, no
     * request is made.
     */
    private void inviteSelected() {
        long[] ids = getListView().getCheckItemIds();
        if (ids == null || ids.length <= 0) {
            return;
        }
        Vector phones = new Vector();
        for (int i = 0; i < ids.length; ++i) {
            try {
                SelectableContact selectableContact = (SelectableContact) getListView()
                        .getAdapter().getItem((int) ids[i]);
                String phoneNumber = PhoneInviteHelper.normalizePhone(
                        null,
                        null,
                        selectableContact.contactEntry.getPrimaryPhone().number);
                phones.add(new PhoneInviteHelper.PhoneContact(
                        phoneNumber,
                        selectableContact.contactEntry.contact.getDisplayText()));
            } catch (Throwable e) {
            }
        }
        // The callback runs only after a successful server response, and then closes this screen.
        PhoneInviteHelper.sendInvite(phones, new Runnable() {
            @Override
            public void run() {
                try {
                    finish();
                } catch (Throwable e) {
                }
            }
        });
    }

    /**
     * Creates an adapter whose rows are drawn by ContactListTreeHelper. Attaching it is posted to
     * the UI thread, so the method can be called from the ActivityQueue post in markMatches as
     * well as from onCreate.
     */
    private void showItems(final ArrayList items) {
        final android.widget.ArrayAdapter listItems = new android.widget.ArrayAdapter<SelectableContact>(this,
                android.R.layout.simple_list_item_multiple_choice, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SelectableContact selectableContact = getItem(position);
                ContactList.Contact contact = selectableContact.contactEntry.contact;

                // The flag argument is 20 (16 | 4) for contacts not matched by the search and 4
                // for matched ones.
                View row = ContactListTreeHelper.bindContactRow(
                        contact,
                        null,
                        contact.getDisplayText(),
                        false,
                        convertView,
                        parent,
                        (!selectableContact.selected ? 16 : 0) | 4,
                        null
                        );
                ContactListTreeHelper.ContactRowHolder holder = ContactListTreeHelper
                        .getRowHolder(row);
                // The status icon marks the contacts the search found.
                holder.statusIcon
                .setVisibility(selectableContact.selected ? View.VISIBLE : View.GONE);
                // The checkbox does not take clicks itself, so taps reach the ListView, whose
                // multiple-choice mode toggles the check.
                holder.checkBox.setClickable(false);
                return row;
            }
        };
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                getListView().setAdapter(listItems);
            }
        });
    }

    // matches is a '&'-separated list of phone numbers found by the search
    public static final void markMatches(final String matches) {
        // The work runs through ActivityQueue and only when this screen is the top activity. A
        // null or empty matches string leaves the list untouched.
        ActivityQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ActivityQueue.getInstance().getTopActivity() instanceof InviteByPhoneListScreen) {
                        InviteByPhoneListScreen self = (InviteByPhoneListScreen) ActivityQueue.getInstance().getTopActivity();
                        if (matches != null && matches.length() > 0) {
                            // Each match is compared against every normalized number of every
                            // contact. A contact with any number equal to any match is flagged.
                            // Flags are only ever set here, never cleared.
                            String[] matchesArray = matches.split("&");
                            for (int i = 0; i < matchesArray.length; ++i) {
                                int max = self.items.size();
                                for (int u = 0; u < max; ++u) {
                                    Vector phones = ((SelectableContact) self.items.get(u)).contactEntry.getPhoneNumbers();
                                    int max_ = phones.size();
                                    for (int t = 0; t < max_; ++t) {
                                        if (StringUtils.sameText(PhoneInviteHelper.normalizePhone(null, null, ((ContactsSync.PhoneNumber) phones.elementAt(t)).number),
                                                matchesArray[i])) {
                                            ((SelectableContact) self.items.get(u)).selected = true;
                                        }
                                    }
                                }
                            }
                            final InviteByPhoneListScreen screen = self;
                            final ArrayList checked = new ArrayList();
                            // Checks are recorded as objects while the ids are still positions in
                            // the old order, so they can be placed again after sorting moves the
                            // rows.
                            long[] checkedIds = self.getListView().getCheckItemIds();
                            for (int c = 0; c < checkedIds.length; ++c) {
                                checked.add(self.items.get((int) checkedIds[c]));
                            }
                            // Re-sorting puts flagged contacts first, and showItems attaches a new
                            // adapter for the new order.
                            final ArrayList sorted = self.sortItems(self.items);
                            self.items = sorted;
                            self.showItems(self.items);
                            // Checks made before the re-sort follow their contacts to the new rows.
                            self.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (Object o : checked) {
                                        // indexOf finds the same object in the sorted list,
                                        // because SelectableContact keeps Object's identity
                                        // equality.
                                        screen.getListView().setItemChecked(sorted.indexOf(o), true);
                                    }
                                    // The menu is rebuilt so the Invite count reflects the
                                    // restored checks.
                                    screen.invalidateOptionsMenu();
                                }
                            });
                        }
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds3.inviteByPhoneList);
        ActivityBaseStuff.setupToolbar(this);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setHomeAsUpIndicator(android.R.color.transparent);
        getActionBarCompat().setTitle(ResourceIds4.inviteByPhoneTitle);
        getListView().setDivider(null);
        // Both listeners only invalidate the menu, so the Invite item's enabled state and count
        // follow the current checks.
        getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {
                invalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView arg0) {
                invalidateOptionsMenu();
            }
        });
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                invalidateOptionsMenu();
            }
        });
        phoneNumbers.setLength(0);
        // The predicate is used for its side effects: for each entry it is called with, it adds an
        // item and records that entry's numbers. It returns false every time.
        ContactsSync.linkUnmatchedContacts(new ContactsSync.ContactPredicate() {
            @Override
            public boolean matches(final ContactsSync.ContactEntry contactEntry) {
                try {
                    SelectableContact c = new SelectableContact();
                    c.contactEntry = contactEntry;
                    // Items go in ordered by display name only; nobody is flagged as selected yet.
                    StringUtils.SortedList.insert(items, new Comparator<SelectableContact>() {
                        @Override
                        public int compare(SelectableContact a, SelectableContact b) {
                            return StringUtils.compareNames(a.contactEntry.contact.getDisplayText(),
                                    b.contactEntry.contact.getDisplayText());
                        }

                        @Override
                        public boolean equals(Object o) {
                            return o.equals(this);
                        }
                    }, c);
                    Vector phones = c.contactEntry.getPhoneNumbers();
                    int max = phones.size();
                    for (int q = 0; q < max; ++q) {
                        String phone = PhoneInviteHelper.normalizePhone(null, null,
                                ((ContactsSync.PhoneNumber) phones.elementAt(q)).number);
                        // Numbers that normalize to null or empty are left out of the search
                        // string.
                        if (phone != null && phone.length() > 0) {
                            phoneNumbers.append(phone);
                            phoneNumbers.append("&");
                        }
                    }
                } catch (Throwable e) {
                }
                return false;
            }
        });
        showItems(items);
        // The search runs on the numbers gathered above. markMatches expects its result in the
        // same '&'-separated form.
        TrillianAPI.GetInstance().UserSearchByPhone(phoneNumbers.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent msg) {
        if (aKeyCode == KeyEvent.KEYCODE_BACK) {
            // Back with at least one row checked opens a confirmation dialog and consumes the key:
            // Yes finishes the screen and No just closes the dialog. With no checks, Back behaves
            // as usual.
            if (StringUtils.countChecked(getListView()) > 0) {
                ActivityQueue.getInstance().requestDialog(dialogId,
                        new ActivityQueue.DialogFactory() {
                    @Override
                    public Dialog createDialog(int id, Activity activity,
                            ActivityQueue.DismissListenerHolder dismissListenerHolder) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(
                                ThemeResources2.getInstance().getString2(ResourceIds4.discardInviteSelectionQuestion));
                        AlertDialog alert = builder.setCancelable(false).
                                setPositiveButton(activity.getResources().getText(ResourceIds4.yes), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            finish();
                                        } catch (Throwable e) {
                                        }
                                    }
                                }).
                                setNegativeButton(activity.getResources().getText(ResourceIds4.no),
                                        new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }).create();
                        return alert;
                    }
                }, null);
            } else {
                return super.onKeyDown(aKeyCode, msg);
            }
            return true;
        }
        return super.onKeyDown(aKeyCode, msg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle item selection
        switch (item.getItemId()) {
        // Item id 0 is the Invite item that onPrepareOptionsMenu adds.
        case 0:
            inviteSelected();
            return true;
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Invite is enabled only while at least one row is checked. Its title fills the "num"
        // placeholder with the count, so three checked rows format inviteWithCount with num = "3".
        MenuItem item = menu.add(0, 0, 0, getResources().getText(ResourceIds4.invite));
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        int count = StringUtils.countChecked(getListView());
        item.setEnabled(count > 0);
        item.setTitle(ThemeResources2.getInstance().getFormattedString(ResourceIds4.inviteWithCount, new String[] {
                "num", String.valueOf(count)
        }));
        return true;
    }
}
