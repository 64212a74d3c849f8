/*
 * Builds a checkable list of contacts grouped under headers, lets the user tick favorites, and
 * hands the ticked contacts to MessageWindows when the commit menu item is chosen. loadContacts
 * fills the groups vector through addContactEntry, first with the contacts of pinned message
 * windows and then with every contact that passes its filter. The adapter flattens that vector
 * into header rows, each followed by its children. Pinned contacts go under a header whose
 * priority sorts it first, which lets loadContacts pre-check rows 1 through checkedCount. Loading
 * may run on a background thread and returns early at its checkpoints once onDestroy has set
 * destroyed; the static screenMode and startAppOnFinish, set through their static setters, decide
 * whether commit asks first and where the screen goes afterwards.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class WizardFavoritesListScreen extends ListActivityBase
{
    /**
     * Binary insertion into list between min and max (max exclusive), keeping entries in the order
     * StringUtils.compareStrings gives their display texts; that range must already be sorted.
     * When the range narrows to one slot (idx equals min) the item goes before or after that
     * entry, and an equal name is inserted at the match, ahead of it. Example with A, C, E and
     * item D: idx 1 (D after C) sets min to 1, idx 2 (D before E) sets max to 2, then idx 1 equals
     * min and D follows C, landing at index 2.
     */
    private static final void insertSortedByName(Vector list, ListEntry item, int min, int max)
    {
        int idx;

        // An empty range, as for an empty list with 0 and 0, inserts directly at min.
        if (min == max) {
            list.insertElementAt(item, min);
            return;
        }

        String value = item.contact.getDisplayText();

        while (min < max) {
            idx = (max + min) / 2;

            int r = StringUtils.compareStrings(value, ((ListEntry)list.elementAt(idx)).contact.getDisplayText());

            if (idx == min) {
                if (r > 0)
                    list.insertElementAt(item, max);
                else
                    list.insertElementAt(item, min);
                return;
            }

            if (r > 0) {
                min = idx;
            } else if (r < 0) {
                max = idx;
            } else {
                list.insertElementAt(item, idx);
                return;
            }
        }
    }    

    /**
     * Same binary insertion as insertSortedByName, but ordered by ascending getPriority, so lower
     * numbers come first; group headers are placed with it.
     */
    private static final void insertSortedByOrder(Vector list, ListEntry item, int min, int max)
    {
        int idx;

        if (min == max) {
            list.insertElementAt(item, min);
            return;
        }

        int value = item.contact.getPriority();
        int r;

        while (min < max) {
            idx = (max + min) / 2;

            r = ((ListEntry)list.elementAt(idx)).contact.getPriority();

            if (idx == min) {
                if (value > r)
                    list.insertElementAt(item, max);
                else
                    list.insertElementAt(item, min);
                return;
            }

            if (value > r) {
                min = idx;
            } else if (value < r) {
                max = idx;
            } else {
                list.insertElementAt(item, idx);
                return;
            }
        }
    }


    // Group and service headers, each holding its contact entries, plus
    // lookup tables for the headers and for the contacts already added.
    private Vector/*<GroupEntry>*/ groups = new Vector/*<GroupEntry>*/();
    /**
     * Keyed by "FAVORITES", by a service name, or by a group's service joined with its name,
     * depending on which header addContactEntry picked.
     */
    private Hashtable/*<String, GroupEntry>*/ groupsByKey = new Hashtable/*<String, GroupEntry>*/(10);
    /**
     * Holds the lowercased "service:name" key of every contact passed to addContactEntry;
     * containsItem reads it only in GROUPING_ALL mode.
     */
    private Hashtable/*<String, ContactList.Contact>*/ itemsByKey = new Hashtable/*<String, ContactList.Contact>*/();

    /**
     * Number of pinned contacts added; once the adapter is set, rows 1 through this count are
     * checked, being the children of the favorites header at row 0.
     */
    private int checkedCount = 0;
    /**
     * Read from the account option in loadContacts; decides whether grouped contacts sit under
     * their contact-list group or under a per-service header.
     */
    private int contactListMode = GROUPING_ALL;


    /**
     * One list row: a contact and whether it is a header. For a header the contact is either a
     * real contact-list group or a synthetic contact made in addContactEntry.
     */
    private class ListEntry
    {
        ContactList.Contact contact;
        boolean isHeader = false;
    };


    /**
     * Header row that owns its child rows; the adapter walks groups and their children to map flat
     * list positions.
     */
    private final class GroupEntry extends ListEntry
    {
        Vector/*<ListEntry>*/ children = new Vector/*<ListEntry>*/();
        Hashtable/*<String, ListEntry>*/ childrenByKey = new Hashtable/*<String, ListEntry>*/();

        GroupEntry(ContactList.Contact c)
        {
            contact = c;
            isHeader = true;
        }

        /**
         * Skips a child whose lowercased service:name key is already under this header, which is
         * the only duplicate guard when containsItem is not checking. The key is recorded first;
         * ORDER_NAME then sorts by display text and ORDER_PRIORITY by priority.
         */
        public final void addChild(ListEntry item, int order)
        {
            if (childrenByKey.get((item.contact.getService() + ":" + item.contact.getName()).toLowerCase(Locale.US)) != null)
                return;
            childrenByKey.put((item.contact.getService() + ":" + item.contact.getName()).toLowerCase(Locale.US), item.contact);
            if (order == ORDER_NAME)
                insertSortedByName(children, item, 0, children.size());
            else if (order == ORDER_PRIORITY)
                insertSortedByOrder(children, item, 0, children.size());
        }
    };


    private final int baseCount = 0;
    private final static int ORDER_NAME     = 2;
    private final static int ORDER_PRIORITY = 1;
    private final static int GROUPING_GROUP = 2;
    private final static int GROUPING_ALL   = 3;
    private final static int ID_COMMIT      = 0;
    private static final int dialogId = ActivityQueue.nextRequestCode();
    private static final int confirmDialogId = ActivityQueue.nextRequestCode();

    /**
     * Static, so it persists across instances; value 2 makes commit ask for confirmation when a
     * contact is checked.
     */
    private static int screenMode = 0;
    /**
     * Static; when true, commit posts InitialAppLoadingScreen instead of finishing this screen.
     */
    private static boolean startAppOnFinish = false;

    /**
     * Counts checked rows that are contacts, not headers. Check ids are used as positions, which
     * matches ArrayAdapter reporting each item's position as its id; a row that cannot be resolved
     * is skipped by the empty catch.
     */
    private int countCheckedContacts()
    {
        long items[] = getListView().getCheckItemIds();
        int count = 0;
        if (items == null)
            return 0;
        for (int i = 0 ; i < items.length ; i++) {
            try {
                ListEntry item = (ListEntry)getListView().getAdapter().getItem((int)items[i]);
                if (item.isHeader)
                    continue;
                count ++;
            } catch (Throwable t) {
            }
        }
        return count;
    }

    /**
     * Cross-header duplicate check, active only in GROUPING_ALL; in group mode it returns false,
     * so a pinned contact can also be listed under its group's header.
     */
    private final boolean containsItem(ContactList.Contact contact)
    {
        if (contactListMode != GROUPING_ALL)
            return false;
        if (itemsByKey.get((contact.getService() + ":" + contact.getName()).toLowerCase(Locale.US)) != null)
            return true;
        return false;
    }

    /**
     * Gathers the contacts of checked non-header rows, using ids as positions as
     * countCheckedContacts does, has MessageWindows update its windows from them and starts an
     * async history refresh. Whether or not anything was checked, it then posts
     * InitialAppLoadingScreen when startAppOnFinish is set, or finishes this screen.
     */
    private void commitSelection()
    {
        long items[] = getListView().getCheckItemIds();
        Vector results = new Vector();

        if (items == null)
            items = new long[0];

        for (int i = 0 ; i < items.length ; i++) {
            try {
                ListEntry item = (ListEntry)getListView().getAdapter().getItem((int)items[i]);
                if (item.isHeader)
                    continue;
                results.add(item.contact);
            } catch (Throwable t) {
            }
        }

        MessageWindows.getInstance().updateWindowsFromContacts(results);
        MessageWindows.getInstance().refreshHistoryAsync();

        if (results.isEmpty()) {
            if (startAppOnFinish == true) {
                ActivityQueue.postShowActivity(InitialAppLoadingScreen.class, true, null);
            } else {
                finish();
            }
        } else {
            if (startAppOnFinish == true) {
                ActivityQueue.postShowActivity(InitialAppLoadingScreen.class, true, null);
            } else {
                finish();
            }
        }
    }    

    public static void setStartAppOnFinish(boolean startAppOnFinish) {
        WizardFavoritesListScreen.startAppOnFinish = startAppOnFinish;
    }

    /**
     * Places one contact under a header, creating and inserting the header on first use. Pinned
     * contacts always go under the favorites header. In GROUPING_GROUP a contact with an enclosing
     * group goes under that group's header; otherwise it goes under a synthetic header per
     * service, labeled with the localized medium name. Children inside a header are ordered by
     * display text.
     */
    private void addContactEntry(ContactList.Contact contact, boolean pinned)
    {
        // Prevent double entries.
        if (containsItem(contact))
            return;

        // Counted here so loadContacts can pre-check the favorites rows after the adapter is set.
        if (pinned)
            checkedCount ++;

        // Recorded in every mode, though only GROUPING_ALL reads it back.
        itemsByKey.put((contact.getService() + ":" + contact.getName()).toLowerCase(Locale.US), contact);
        String key = pinned ? "FAVORITES" : contact.getService();

        // Outermost group or team above the contact, below the system node.
        ContactList.Contact group = null;
        ContactList.Contact n = contact.getParent();
        while (n != null && !n.isSystem()) {
            if (n.isGroupOrTeam())
                group = n;
            n = n.getParent();
        }

        ListEntry gi;

        if (contactListMode != GROUPING_ALL && !pinned && group != null) {
            if (contactListMode == GROUPING_GROUP) {
                // Real groups are keyed by service plus name with no separator and use the group
                // contact itself as header, so its own priority places it among the headers.
                key = group.getService() + group.getName();
                gi = (ListEntry)groupsByKey.get(key);
                if (gi == null) {
                    gi = new GroupEntry(group);
                    group.setExpanded(true);
                    groupsByKey.put(key, gi);
                    insertSortedByOrder(groups, gi, 0, groups.size());
                }
            } else
                gi = null;
        } else {
            // Key is "FAVORITES" for pinned contacts, otherwise the service, so all ungrouped
            // contacts of one service share a header.
            gi = (ListEntry)groupsByKey.get(key);
            if (gi == null) {
                ThemeResources2 r = ThemeResources2.getInstance();
                String label = pinned ? r.getString2(ResourceIds4.favoritesHeaderLabel) : r.localizeNetworkName(contact.getMedium());
                group = new ContactList.Contact(label, contact.getService(), null, true);
                gi = new GroupEntry(group);
                // Lower priority sorts earlier in groups: favorites at -2000 come first, then
                // multi-chat headers at -1000, then others by their medium's index in
                // GetSupportedMediumsWithAstra. The header's priority comes from the first contact
                // that creates it.
                if (pinned)
                    group.setPriority(-2000);
                else if (contact.isMultiChat())
                    group.setPriority(-1000);
                else
                    group.setPriority(StringUtils.indexOf(TrillianAPI.GetInstance().GetSupportedMediumsWithAstra(), contact.getMedium()));
                group.setExpanded(true);
                groupsByKey.put(key, gi);
                insertSortedByOrder(groups, gi, 0, groups.size());
            }
        }

        ListEntry item = new ListEntry();
        item.contact = contact;

        ((GroupEntry)gi).addChild(item, ORDER_NAME);
    }


    /**
     * Clears all state first, so it can be run again; it may run on the background executor from
     * onCreate, which is why the adapter is installed through runOnUiThread.
     */
    private final void loadContacts()
    {
        checkedCount = 0;
        groupsByKey.clear();
        groups.clear();
        itemsByKey.clear();

        // Only the text "group", as isSameText compares it, selects group mode; any other value
        // falls back to GROUPING_ALL.
        if (StringUtils.isSameText(MediaFileCache.getInstance().getAccountOption("Account.ContactListTree.ShowGroups"), "group"))
            contactListMode = GROUPING_GROUP;
        else
            contactListMode = GROUPING_ALL;

        // Pinned contacts are shown in all grouping modes.
        MessageWindows w = MessageWindows.getInstance();
        // Pinned windows go in before the contact list so that, in GROUPING_ALL, containsItem then
        // keeps those contacts out of their service headers.
        for (int i = 0, n = w.getWindowCount() ; i < n ; i++) {
            MessageWindows.MessageWindow mw = w.getWindow(i);
            if (mw.isPinned())
                addContactEntry(mw.getContact(), true);
            if (destroyed)
                return;
        }

        ContactList.getInstance().forEachContactAll(new ContactList.ContactFilter() {
            // Every path returns the current destroyed flag; a contact reaches addContactEntry
            // only if its medium is supported or it is a multi-chat, it has a parent that is not a
            // multi-chat, it is available, and it is not a business contact.
            public boolean matches(ContactList.Contact c)
            {
                if (!TrillianAPI.GetInstance().IsSupportedMedium(c.getMedium()) && !c.isMultiChat())
                    return destroyed;
                // skip orphaned contacts and members of multi-chats
                if (c.getParent() == null || c.getParent().isMultiChat())
                    return destroyed;
                if (!c.isAvailable())
                    return destroyed;
                if (MessageWindows.getInstance().isBusinessContact(c.getName(), c.getService()))
                    return destroyed;

                addContactEntry(c, false);

                return destroyed;
            }
        });

        if (destroyed)
            return;

        // Backed by groups, but getItem and getCount are overridden so positions run across
        // headers and their children; both walk groups linearly on each call.
        final ArrayAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_multiple_choice, groups) {

            // Each group header is followed by its children.
            public ListEntry getItem(int position)
            {
                // xp holds the position of the current header. With groups of 2 and 1 children the
                // rows are 0 header, 1 and 2 children, 3 header, 4 child; for position 4 the first
                // group fails 2+0>=4, xp becomes 3, then 1+3>=4 picks child 4-3-1=0. Positions
                // past the end give null.
                int size = groups.size();
                int xp = 0;
                for (int xg = 0 ; xg < size ; xg++) {
                    GroupEntry ge = (GroupEntry)groups.elementAt(xg);
                    if (xp == position)
                        return ge;
                    if (ge.children.size() + xp >= position)
                        return (ListEntry)ge.children.elementAt(position - xp - 1);
                    xp += ge.children.size() + 1;
                }
                return null;
            }

            public int getCount()
            {
                int count = 0, xg;
                for (xg = 0 ; xg < groups.size(); xg++) {
                    // One row per header plus one per child; a header with no children still takes
                    // a row.
                    count += ((GroupEntry)groups.elementAt(xg)).children.size() + 1;
                }
                return count;
            }

            public View getView(int position, View view, ViewGroup parent)
            {
                ListEntry entry = (ListEntry)getItem(position);
                if (entry.isHeader) {
                    // A recycled view is reused only if it was built as a header (tagged with a
                    // RowHolder); otherwise the header layout is inflated, status and separator
                    // hidden and 10dp of top padding added once.
                    if (view == null || !(view.getTag() instanceof RowHolder)) {
                        view = (LinearLayout)inflater.inflate(ResourceIds3.favoritesHeaderLayout, parent, false);
                        RowHolder rh = new RowHolder();
                        rh.container = (ViewGroup)view.findViewById(ResourceIds2.headerContainer);
                        rh.nameView = (TextView)view.findViewById(ResourceIds2.headerName);
                        rh.statusView = (TextView)view.findViewById(ResourceIds2.headerStatus);
                        rh.separator = view.findViewById(ResourceIds2.headerSeparator);
                        rh.statusView.setVisibility(View.GONE);
                        rh.separator.setVisibility(View.INVISIBLE);
                        view.setTag(rh);
                        ((View)view).setPadding(0, (int)ThemeResources2.getInstance().dpToPx(10f), 0, 0);
                    }
                    RowHolder rh = (RowHolder)view.getTag();
                    ContactList.Contact c = entry.contact;
                    rh.nameView.setText(c.getDisplayText());
                } else {
                    ContactList.Contact parentContact = entry.contact.getParent();
                    ContactList.Contact c = entry.contact;
                    // The list's current check state for this position is passed in so a rebound
                    // row shows the right tick.
                    view = ContactListTreeHelper.bindContactRow(c, parentContact, c.getDisplayText(), getListView().isItemChecked(position), view, parent, 5 | 256, null);
                    ContactListTreeHelper.ContactRowHolder holder = ContactListTreeHelper.getRowHolder(view);
                    // The checkbox is made non-clickable so taps reach the row, letting the
                    // ListView toggle the check and onListItemClick mirror it.
                    holder.checkBox.setClickable(false);
                }
        
                return view;
            }
        };

        runOnUiThread(new Runnable() {
            public void run()
            {
                // runOnUiThread runs this at once when loadContacts is already on the UI thread,
                // and posts it otherwise.
                getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                setListAdapter(adapter);
                // Rows 1 to checkedCount are the favorites header's children, since that header's
                // priority puts it at row 0.
                for (int i = 0 ; i < checkedCount ; i++) {
                    getListView().setItemChecked(i + 1, true);
                }
                // Clears the loading text, so the empty view shows nothing if no rows were added.
                emptyView.setText(null);
            }
        });
    }    


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The touched row's tick follows the check the list has just toggled.
        ContactListTreeHelper.ContactRowHolder holder = ContactListTreeHelper.getRowHolder(v);
        if (holder != null)
            holder.checkBox.setChecked(l.isItemChecked(position));
    }

    private LayoutInflater inflater;
    /**
     * Volatile because onDestroy writes it on the UI thread while loadContacts may read it on the
     * background executor.
     */
    private volatile boolean destroyed = false;

    private TextView emptyView;

    /**
     * Cached views of a header row, kept as the view's tag; its presence marks a view as reusable
     * for headers.
     */
    private static final class RowHolder
    {
        ViewGroup container;
        TextView nameView;
        TextView statusView;
        View separator;
    };    

    public static void setScreenMode(int value) {
        screenMode = value;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds3.wizardFavoritesLayout);
        ActivityBaseStuff.setupToolbar(this);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setHomeAsUpIndicator(android.R.color.transparent);
        getActionBarCompat().setTitle(ResourceIds4.favoritesTitle);

        inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        emptyView = (TextView)findViewById(ResourceIds2.favoritesEmptyText);
        getListView().setEmptyView(emptyView);
        getListView().setDivider(null);

        // Large contact lists are loaded in the background.
        if (ContactList.getInstance().countContacts() > 750) {
            // The loading text fills the empty view until loadContacts clears it.
            emptyView.setText(ResourceIds4.loadingContactsText);
            BackgroundExecutor.execute(new Runnable() {
                public void run() {
                    loadContacts();
                }
            });
        } else
            loadContacts();
    }    


    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy so a background loadContacts sees it at its next check.
        destroyed = true;
        super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case ID_COMMIT:
            try {
                // In screen mode 2 with at least one checked contact, a confirmation dialog runs
                // the commit from its positive button. Otherwise the commit runs at once.
                // Exceptions are swallowed and the item still counts as handled.
                if (screenMode == 2 && countCheckedContacts() > 0) {
                    ActivityQueue.getInstance().requestDialog(confirmDialogId,
                        new ActivityQueue.DialogFactory() {
                            public Dialog createDialog(int id, Activity activity, ActivityQueue.DismissListenerHolder handler) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(ThemeResources2.getInstance().getString2(ResourceIds4.commitConfirmMessage)).setCancelable(false)
                                    .setPositiveButton(activity.getResources().getText(ResourceIds4.commitConfirmPositive),
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface d, int id) {
                                               // Only the positive button commits; the negative
                                               // button cancels the dialog and leaves the checks as
                                               // they are.
                                               commitSelection();
                                           }
                                       }
                                    )
                                    .setNegativeButton(activity.getResources().getText(ResourceIds4.commitConfirmNegative),
                                       new DialogInterface.OnClickListener() {
                                           public void onClick(DialogInterface d, int id) {
                                               d.cancel();
                                           }
                                       }
                                    );
                                
                                AlertDialog dialog = builder.create();

                                return dialog;
                            }
                    }, null);
                    return true;
                }

                commitSelection();
            } catch (Throwable t) {
            }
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
        // The commit item is added whenever the menu is prepared, and ID_COMMIT routes its
        // selection to onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, ID_COMMIT, 0, getResources().getText(ResourceIds4.commitButtonLabel)), 2);
        return true;
    }
}
