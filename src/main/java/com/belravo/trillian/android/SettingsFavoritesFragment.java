/*
 * Lets the user choose which contacts have an open chat session, shown as checked rows in a
 * grouped, multiple-choice list. rebuildList fills the shared groups, groupsByKey and
 * contactsByKey tables through addContact. It adds the contacts of active chat windows first, as
 * favorites, and then eligible contacts from the whole contact list. It runs on the UI thread, or
 * on BackgroundExecutor for lists over 750 contacts, and posts a ContactAdapter to the UI thread
 * through UiUpdateRunnable. Going back runs performDoneAction, which compares the checked rows
 * with the open windows, closes and opens sessions to match, and leaves the screen.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class SettingsFavoritesFragment extends BaseFragment {

    static {
        // Runs once when the class is first loaded, before any instance exists.
        ActivityNavigator.initialize();
    }

    /**
     * One row of the list: a contact, or a group header when isGroup is set; favorite marks a row
     * that starts out checked because the contact had an active chat window.
     */
    public class ListEntry {
        public ContactList.Contact item;
        public boolean isGroup = false;
        public boolean favorite = false;
    }

    /**
     * A group header that owns its rows. children stays sorted by display text as addContact
     * inserts into it; childKeys holds the lower-cased "service:name" keys already in children, so
     * a contact is not added twice to one group.
     */
    public final class GroupEntry extends ListEntry {
        public final Vector<ListEntry> children = new Vector<ListEntry>();
        public final Hashtable<String, ContactList.Contact> childKeys = new Hashtable<String, ContactList.Contact>();

        public GroupEntry(ContactList.Contact contactItem) {
            item = contactItem;
            isGroup = true;
        }
    }

    /**
     * View holder stored as the tag of header rows, so a recycled header view can be reused.
     */
    public static final class RowViewHolder {
        public TextView title;
        public TextView subtitle;
        public View root;
    }

    public LayoutInflater layoutInflater;
    public TextView emptyView;

    /**
     * Group headers in display order, kept sorted by their item's priority through insertSorted;
     * the adapter shows each header followed by its children.
     */
    public final Vector<ListEntry> groups = new Vector<ListEntry>();
    /**
     * Group lookup by key: "FAVORITES", "CHANNELS", a service string, or a server group's service
     * and name joined with no separator.
     */
    public final Hashtable<String, ListEntry> groupsByKey = new Hashtable<String, ListEntry>(10);
    /**
     * Every contact already placed in the list, keyed by lower-cased "service:name". The first
     * addContact call for a key wins, so contacts added as favorites are not listed again under
     * their normal group.
     */
    public final Hashtable<String, ContactList.Contact> contactsByKey = new Hashtable<String, ContactList.Contact>();
    /**
     * 2 when the account option asks for groups, otherwise 3; each rebuildList sets it again.
     */
    public int groupMode = 3;
    /**
     * Set once a contact is placed under a server group; rebuildList then keeps the "Other
     * Channels" and others labels instead of the plain names.
     */
    public boolean usingServerGroups;
    /**
     * Read by the build loop, the contact visitor and UiUpdateRunnable, so that work started
     * before the view went away stops without touching it.
     */
    public boolean destroyed = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_favorites_screen, container, false);
    }

    @Override
    public final void onDestroyView() {
        // Set before the view is torn down, so a background rebuildList sees it at its next check.
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpView();

        androidx.appcompat.app.AppCompatActivity actionBarHost = (androidx.appcompat.app.AppCompatActivity) requireActivity();
        androidx.appcompat.app.ActionBar actionBar = actionBarHost.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.TEXT__SettingsFavorites__ActionBar__Label);
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new ToolbarNavigationListener(this));
        }

        layoutInflater = LayoutInflater.from(requireContext());
        emptyView = view.findViewById(R.id.ContactListScreen_ContactListTree_EmptyMessage);
        // While a large list is built, the empty view shows the loading text; UiUpdateRunnable
        // clears it later.
        getListView().setEmptyView(emptyView);
        getListView().setDivider(null);

        // The back key (and the toolbar's up button, which goes back as it does) saves the choice.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressed();
            }
        });

        // Large contact lists are built off the UI thread
        if (ContactList.getInstance().countContacts() > 750) {
            emptyView.setText(R.string.TEXT__SettingsFavorites__Label__Loading);
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    rebuildList();
                }
            });
        } else {
            // Here rebuildList runs on the UI thread, so its runOnUiThread call installs the
            // adapter before onViewCreated returns.
            rebuildList();
        }
    }

    /**
     * Always reports the back press as handled; performDoneAction leaves the screen itself, in
     * place of the default back handling.
     */
    public final boolean onBackPressed() {
        performDoneAction();
        return true;
    }

    public final ListView getListView() {
        // Looked up on each call. requireView throws IllegalStateException once the fragment has
        // no view, so callers must run while the view exists.
        return requireView().findViewById(android.R.id.list);
    }

    /**
     * Inserts entry among the first count elements of vector in ascending priority, using a binary
     * search whose window [low, high) shrinks until one slot is left. An entry of equal priority
     * goes at the first equal element the search hits. For example, with priorities -2000, 5, 9000
     * and a new 7: mid 1 (5) moves low to 1, mid 2 (9000) moves high to 2, then mid equals low and
     * 7 > 5 places it at index 2.
     */
    public static final void insertSorted(Vector vector, GroupEntry entry, int count) {
        if (count == 0) {
            // An empty vector needs no search.
            vector.insertElementAt(entry, 0);
        } else {
            int sortKey = entry.item.getPriority();
            int low = 0;
            int high = count;

            // Binary search for the insert position by sort key
            while (low < high) {
                int mid = (low + high) / 2;
                int itemSortKey = ((ListEntry) vector.elementAt(mid)).item.getPriority();
                // low is kept at mid rather than mid + 1, so the loop ends here once the window is
                // one or two slots wide. The entry then goes after the element at low if it is
                // larger, otherwise before it.
                if (mid == low) {
                    if (sortKey > itemSortKey) {
                        vector.insertElementAt(entry, high);
                        return;
                    }

                    vector.insertElementAt(entry, low);
                    return;
                }

                if (sortKey > itemSortKey) {
                    low = mid;
                } else if (sortKey >= itemSortKey) {
                    vector.insertElementAt(entry, mid);
                    return;
                }
                else {
                    high = mid;
                }
            }
        }

    }

    public final void performDoneAction() {
        // The adapter is null until UiUpdateRunnable has run, for example when back is pressed
        // while a large list is still loading. In that case no row is read and no session is
        // closed or opened.
        int count = getListView().getAdapter() == null ? 0 : getListView().getAdapter().getCount();
        Hashtable<String, ContactList.Contact> targetChatSessions = new Hashtable<String, ContactList.Contact>();
        Hashtable<String, Boolean> displayedChatSessions = new Hashtable<String, Boolean>();
        // Collects, by lower-cased "service:name", every contact row shown (displayed) and those
        // still checked (targets). Header rows are skipped, so toggling a header has no effect.
        for(int i = 0; i < count; i++)
        {
            try
            {
                ListEntry listEntry = (ListEntry)getListView().getAdapter().getItem(i);
                if(listEntry != null && !listEntry.isGroup)
                {
                    String s = (listEntry.item.getService() + ":" + listEntry.item.getName()).toLowerCase(Locale.US);
                    displayedChatSessions.put(s, Boolean.TRUE);
                    if(getListView().isItemChecked(i))
                        targetChatSessions.put(s, listEntry.item);
                }
            }
            catch(Throwable throwable)
            {
                // A failing row is logged and skipped; the other rows are still read.
                ErrorLogger.log(throwable, new StringBuilder("::PerformDoneAction: exception: "), "Trillian/UI");
            }
        }

        // Close sessions that were shown in the list but are no longer checked
        for(int i = MessageWindows.getInstance().windows.size() - 1; i >= 0; i--)
            try
            {
                // Windows are visited from the last index down, so if closing a window removes it
                // from windows, the indices not yet visited stay valid. A failure on one window is
                // ignored. Only active windows whose contact appeared as a row can be closed;
                // sessions of contacts that were not listed are kept.
                MessageWindows.MessageWindow chatSession = MessageWindows.getInstance().getChatSession(i);
                if(chatSession.active)
                {
                    String s1 = (chatSession.contact.getService() + ":" + chatSession.contact.getName()).toLowerCase(Locale.US);
                    if(displayedChatSessions.containsKey(s1) && !targetChatSessions.containsKey(s1))
                        MessageWindows.getInstance().closeChatSession(chatSession);
                }
            }
            catch(Throwable t)
            {}

        // Each checked contact's session is found or created and then opened; a null result skips
        // that contact.
        for(ContactList.Contact contactItem : targetChatSessions.values())
        {
            MessageWindows chatSessionManager = MessageWindows.getInstance();
            MessageWindows.MessageWindow findOrCreateSession = chatSessionManager.findOrCreateSession(contactItem, false);
            if(findOrCreateSession != null)
                chatSessionManager.openChatSession(findOrCreateSession);
        }

        // Goes back to the previous screen; with nothing to pop back to, the activity itself is
        // closed.
        if(!Navigation.findNavController(requireView()).popBackStack())
            requireActivity().finish();
    }

    /**
     * Places a contact once, under a group chosen as follows. Favorites go to FAVORITES, and a
     * group chat that is not a favorite goes to CHANNELS. Otherwise the contact goes to its
     * topmost server group when server groups apply, or else to a synthetic group per service,
     * named Others or after the medium. A missing group is created and inserted by priority, and
     * the contact is inserted among that group's children by display text.
     */
    public final void addContact(ContactList.Contact contactItem, boolean favorite) {
        // Lower-cased with Locale.US, so the key does not depend on the device locale and matches
        // the keys built in performDoneAction.
        String key = (contactItem.getService() + ":" + contactItem.getName()).toLowerCase(Locale.US);

        if (contactsByKey.get(key) == null) {
            contactsByKey.put((contactItem.getService() + ":" + contactItem.getName()).toLowerCase(Locale.US), contactItem);
            ListEntry groupEntry;
            if (!contactItem.isGroupChat() || favorite) {
                // Keyed by service, so contacts of one service share a group; the first contact to
                // create it fixes the group's label and priority.
                String groupKey = contactItem.service;
                if(favorite)
                {
                    groupKey = "FAVORITES";
                }

                // Topmost group node between the contact and the root
                ContactList.Contact serverGroup = null;
                for(ContactList.Contact node = contactItem.parent; node != null && !node.isSystem(); node = node.parent) {
                    if(node.isGroupOrTeam())
                        serverGroup = node;
                }

                // A hidden server group is dropped unless hidden groups are shown, so its contacts
                // fall back to the per-service group.
                if(!ContactListTreeView.showHiddenGroups() && serverGroup != null && serverGroup.isHidden())
                    serverGroup = null;

                // With protocol version 12 or later, a server group with an others-group label
                // counts as others. With no server group, a service whose raw or resolved name is
                // an others name counts. In every other case ContactListTreeView.isOthersContact
                // decides.
                boolean othersGroup;
                if(serverGroup != null && TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12
                        && ContactListTreeView.isOthersGroupName(serverGroup.getLabel()))
                    othersGroup = true;
                else
                if(serverGroup == null && (ContactListTreeView.isOthersGroupName(contactItem.service)
                        || ContactListTreeView.isOthersGroupName(GroupNameResolver.getInstance().resolve(contactItem.service))))
                    othersGroup = true;
                else
                    othersGroup = ContactListTreeView.isOthersContact(contactItem);

                // Server groups are used only for non-favorites that have a server group outside
                // Others, and only with protocol version 12 or later or with groupMode 2.
                if(!favorite && serverGroup != null && !othersGroup
                        && (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 || groupMode != 3))
                {
                    if(TrillianAPI.GetInstance().GetServerProtocolVersion() < 12 && groupMode != 2)
                    {
                        groupEntry = null;
                    } else
                    {
                        usingServerGroups = true;
                        // The server group's own contact becomes the header and is marked
                        // expanded; its priority decides where the header is sorted.
                        String serverGroupKey = serverGroup.getService() + serverGroup.getName();
                        groupEntry = groupsByKey.get(serverGroupKey);
                        if(groupEntry == null)
                        {
                            groupEntry = new GroupEntry(serverGroup);
                            serverGroup.setExpanded(true);
                            groupsByKey.put(serverGroupKey, groupEntry);
                            insertSorted(groups, (GroupEntry)groupEntry, groups.size());
                        }
                    }
                } else
                {
                    groupEntry = groupsByKey.get(groupKey);
                    if(groupEntry == null)
                    {
                        String groupName = null;
                        if(favorite)
                            groupName = StringResourceHelper.get(R.string.TEXT__SettingsFavorites__List__FavouritesGroup);
                        else
                        if(othersGroup)
                            groupName = StringResourceHelper.get(R.string.TEXT__ContactListTree__Group_Others);
                        else
                            groupName = GroupNameResolver.getInstance().resolve(contactItem.getMedium());
                        ContactList.Contact groupItem = new ContactList.Contact(groupName, contactItem.getService(), null, true);
                        groupEntry = new GroupEntry(groupItem);
                        // Priorities order the headers through insertSorted, lowest first.
                        // Favorites get -2000 and multi-chats -1000. Medium groups take the value
                        // StringUtils.getSortOrder gives for the medium in the supported list,
                        // others get 9000, and channels get 10000, last.
                        if(favorite)
                            groupItem.setPriority(-2000);
                        else
                        if(contactItem.isMultiChat())
                            groupItem.setPriority(-1000);
                        else
                        if(othersGroup)
                            groupItem.setPriority(9000);
                        else
                            groupItem.setPriority(StringUtils.getSortOrder(TrillianAPI.GetInstance().GetSupportedMediumsWithAstra(), contactItem.getMedium(), 0));
                        groupItem.setExpanded(true);
                        groupsByKey.put(groupKey, groupEntry);
                        insertSorted(groups, (GroupEntry)groupEntry, groups.size());
                    }
                }
            } else  {
                // A group chat that is not a favorite always goes under the shared CHANNELS
                // header, whatever its service.
                groupEntry = groupsByKey.get("CHANNELS");
                if (groupEntry == null) {
                    String channelsName = StringResourceHelper.get(R.string.TEXT__ContactListTree__Group_Other_Channels);
                    ContactList.Contact channelsItem = new ContactList.Contact(channelsName, contactItem.getService(), null, true);
                    groupEntry = new GroupEntry(channelsItem);
                    channelsItem.setPriority(10000);
                    channelsItem.setExpanded(true);
                    groupsByKey.put("CHANNELS", groupEntry);
                    insertSorted(groups, (GroupEntry)groupEntry, groups.size());
                }
            }
            int low = 0;
            ListEntry listEntry = new ListEntry();
            listEntry.item = contactItem;
            listEntry.favorite = favorite;
            // Repeats the contactsByKey guard for this group. A new child is inserted with the
            // same binary search as insertSorted, comparing display text with StringUtils.compare
            // and using size as the upper bound.
            if (((GroupEntry) groupEntry).childKeys.get((listEntry.item.getService() + ":" + listEntry.item.getName()).toLowerCase(Locale.US)) == null) {
                ((GroupEntry) groupEntry).childKeys.put((listEntry.item.getService() + ":" + listEntry.item.getName()).toLowerCase(Locale.US), listEntry.item);
                Vector<ListEntry> children = ((GroupEntry) groupEntry).children;
                int size = children.size();
                if (size == 0) {
                    children.insertElementAt(listEntry, 0);
                    return;
                }

                String sortName = listEntry.item.getDisplayText();

                // Binary search for the insert position by sort name
                int mid;
                // Trace with children "Ann", "Bob", "Eve" and a new "Carl", with comparisons
                // falling as in alphabetical order. mid 1 (Bob) is smaller, so low becomes 1; mid
                // 2 (Eve) is larger, so size becomes 2; then mid 1 equals low and Carl follows
                // Bob, so Carl goes in at index 2.
                while(low < size) {
                    mid = (low + size) / 2;
                    int comparison = StringUtils.compare(sortName, children.elementAt(mid).item.getDisplayText());
                    if (mid == low) {
                        if (comparison > 0) {
                            children.insertElementAt(listEntry, size);
                            return;
                        }
                        children.insertElementAt(listEntry, low);
                        return;
                    }
                    if (comparison > 0) {
                        low = mid;
                    } else if (comparison >= 0) {
                        children.insertElementAt(listEntry, mid);
                        return;
                    } else {
                        size = mid;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds all list state from scratch and hands a new adapter to the UI thread. It may run on
     * a background thread, so it checks destroyed between steps and installs nothing once the view
     * has gone.
     */
    public final void rebuildList() {
        groupsByKey.clear();
        groups.clear();
        contactsByKey.clear();
        usingServerGroups = false;
        // The account option "group" selects mode 2, which lets server groups be used with older
        // protocols; any other value selects 3.
        if(StringUtils.equalsIgnoreCase(MediaFileCache.getInstance().getAccountOption("Account.ContactListTree.ShowGroups"), "group"))
            groupMode = 2;
        else
            groupMode = 3;
        int itemCount = MessageWindows.getInstance().windows.size();
        int i = 0;
        while (i < itemCount) {
            MessageWindows.MessageWindow chatSession = MessageWindows.getInstance().getChatSession(i);
            // Each active chat window's contact is added first, as a favorite, so it is listed and
            // checked under FAVORITES rather than under its normal group.
            if (chatSession.active) {
                addContact(chatSession.contact, true);
            }
            if (destroyed) {
                return;
            }
            i++;
        }

        // Every other contact is visited, before the destroyed check; the visitor stops once the
        // view is gone.
        ContactList.getInstance().forEachContactAll(new ContactListListener(this));

        if (!destroyed) {
            // Without server groups, channels and others get the plain group names
            if (!usingServerGroups) {
                // The priority is copied so the header keeps its sorted place; only the label
                // changes, to the plain channels name.
                ListEntry channelsEntry = groupsByKey.get("CHANNELS");
                if (channelsEntry != null) {
                    String channelsName = StringResourceHelper.get(R.string.TEXT__ContactListTree__Group_Channels);
                    ContactList.Contact channelsItem = new ContactList.Contact(channelsName, channelsEntry.item.getService(), null, true);
                    channelsItem.setPriority(channelsEntry.item.getPriority());
                    channelsItem.setExpanded(true);
                    channelsEntry.item = channelsItem;
                }

                for (String key : groupsByKey.keySet()) {
                    if (key.equals("FAVORITES") || key.equals("CHANNELS")) {
                        continue;
                    }
                    ListEntry groupEntry = groupsByKey.get(key);
                    // Priority 9000 marks the per-service others groups that addContact builds;
                    // they are relabeled as the people group.
                    if (groupEntry != null && groupEntry.isGroup && groupEntry.item.getPriority() == 9000) {
                        String peopleName = StringResourceHelper.get(R.string.TEXT__ContactListTree__Group_People);
                        ContactList.Contact peopleItem = new ContactList.Contact(peopleName, groupEntry.item.getService(), null, true);
                        peopleItem.setPriority(groupEntry.item.getPriority());
                        peopleItem.setExpanded(true);
                        groupEntry.item = peopleItem;
                    }
                }
            }
            // getActivity can be null once the fragment is detached; the adapter is then dropped.
            android.app.Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            ContactAdapter contactAdapter = new ContactAdapter(this, activity, groups);
            // runOnUiThread runs the update at once when already on the UI thread, and posts it
            // otherwise.
            activity.runOnUiThread(new UiUpdateRunnable(this, contactAdapter));
        }
    }

    /**
     * Visits every contact of the list and adds the ones a favorite can be made of (as the
     * favorites wizard picks them): a supported medium or a multi-chat, a parent that is no
     * multi-chat, online, and no business contact. Returning true stops the walk once the view is
     * gone.
     */
    static final class ContactListListener implements ContactList.ContactFilter {
        private final SettingsFavoritesFragment fragment;

        ContactListListener(SettingsFavoritesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean matches(ContactList.Contact c) {
            // Each rejected contact still returns the destroyed flag, so the walk can stop.
            if (!TrillianAPI.GetInstance().IsSupportedMedium(c.getMedium()) && !c.isMultiChat())
                return fragment.destroyed;
            if (c.getParent() == null || c.getParent().isMultiChat())
                return fragment.destroyed;
            if (!c.isAvailable())
                return fragment.destroyed;
            if (MessageWindows.getInstance().isBusinessContact(c.getName(), c.getService()))
                return fragment.destroyed;
            // addContact skips contacts already listed, such as those added earlier as favorites.
            fragment.addContact(c, false);
            return fragment.destroyed;
        }
    }

    /**
     * The rows: each group header followed by its children. Headers are plain titles; contacts are
     * contact rows with a check box that shows the list's checked state.
     */
    static final class ContactAdapter extends BaseAdapter {
        private final SettingsFavoritesFragment fragment;
        private final Context context;
        /**
         * The fragment's own groups vector, not a copy, so a later rebuildList that clears it
         * changes what this adapter reads until a new adapter replaces it.
         */
        private final Vector<ListEntry> groups;

        ContactAdapter(SettingsFavoritesFragment fragment, Context context, Vector<ListEntry> groups) {
            this.fragment = fragment;
            this.context = context;
            this.groups = groups;
        }

        @Override
        public int getCount() {
            // One row per header plus one per child; for example, groups with 2 and 1 children
            // give 5 rows.
            int count = 0;
            for (int xg = 0; xg < groups.size(); xg++) {
                count += ((GroupEntry) groups.elementAt(xg)).children.size() + 1;
            }
            return count;
        }

        @Override
        public ListEntry getItem(int position) {
            // xp is the position of the current group's header. With groups A (2 children) and B
            // (1 child), position 2 passes 2 + 0 >= 2 and returns A's child 1. Position 3 fails
            // that test, moves xp to 3 and returns B's header. A position past the end returns
            // null.
            int xp = 0;
            for (int xg = 0; xg < groups.size(); xg++) {
                GroupEntry ge = (GroupEntry) groups.elementAt(xg);
                if (xp == position)
                    return ge;
                if (ge.children.size() + xp >= position)
                    return ge.children.elementAt(position - xp - 1);
                xp += ge.children.size() + 1;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two types, so a recycled view is only handed back for the same kind of row: 0 for
            // headers, 1 for contacts.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).isGroup ? 0 : 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ListEntry entry = getItem(position);
            if (entry.isGroup) {
                // A recycled view without a RowViewHolder tag is not a header view, so a fresh one
                // is inflated.
                if (view == null || !(view.getTag() instanceof RowViewHolder)) {
                    LayoutInflater inflater = fragment.layoutInflater != null ? fragment.layoutInflater : LayoutInflater.from(context);
                    view = inflater.inflate(R.layout.settings_favorites_header, parent, false);
                    RowViewHolder holder = new RowViewHolder();
                    holder.root = view;
                    holder.title = view.findViewById(R.id.settings_favorites_header_title);
                    holder.subtitle = view.findViewById(R.id.settings_favorites_header_subtitle);
                    view.setTag(holder);
                }
                RowViewHolder holder = (RowViewHolder) view.getTag();
                holder.title.setText(entry.item.getDisplayText());
            } else {
                ContactList.Contact c = entry.item;
                // ContactListTreeHelper binds the contact row and is passed the recycled view,
                // which it may reuse.
                view = ContactListTreeHelper.bindContactRow(c, c.getParent(), c.getDisplayText(), false, view, parent, 257, null);
                ContactListTreeHelper.ContactRowHolder holder = ContactListTreeHelper.getRowHolder(view);
                // The row takes the touch, so CHOICE_MODE_MULTIPLE toggles the check.
                holder.checkBox.setClickable(false);
                holder.checkBox.setChecked(((ListView) parent).isItemChecked(position));
            }
            return view;
        }
    }

    /** Installs the built adapter on the UI thread and checks the rows of the favorites. */
    static final class UiUpdateRunnable implements Runnable {
        private final SettingsFavoritesFragment fragment;
        private final ContactAdapter adapter;

        UiUpdateRunnable(SettingsFavoritesFragment fragment, ContactAdapter adapter) {
            this.fragment = fragment;
            this.adapter = adapter;
        }

        @Override
        public void run() {
            // A background build can post here after the view is gone; nothing is touched then.
            if (fragment.destroyed || fragment.getView() == null) {
                return;
            }
            ListView listView = fragment.getListView();
            // Multiple choice is set before any row is checked, so setItemChecked keeps each
            // favorite's state.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            listView.setAdapter(adapter);
            // Rows whose entry came from an active chat window start checked.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItem(i).favorite)
                    listView.setItemChecked(i, true);
            }
            // Redraws the check boxes after a row was toggled.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    adapter.notifyDataSetChanged();
                }
            });
            // Clears the loading text, so an empty list shows an empty message area with no text.
            fragment.emptyView.setText(null);
        }
    }
}
