/*
 * Shows the user's accounts as rows under a single, always-expanded group in an expandable list,
 * and lets the user connect, disconnect, edit, remove or add accounts. AccountListAdapter rebuilds
 * its entries Vector from every ConnectionManager identity whenever an account or connection event
 * arrives. Those events reach this activity only between onResume and onPause, because that is
 * when it is registered as a ConnectionManager listener. Row taps, the context menu and the
 * options menu each open a confirmation dialog through DialogManager, or open AccountFragment. The
 * dialog's positive button then calls ConnectionManager or TrillianAPI.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import java.util.Vector;

/**
 * Only account and connection events trigger a refresh. The identity-level callbacks,
 * onConnectionMapped and onSessionStatusUpdated are left empty.
 */
public final class AccountsActivity extends ExpandableListActivityBase implements ConnectionManager.ConnectionManagerListener
{
    /**
     * Puts every entry in group 0 when there is at least one entry. The group's header view is
     * hidden and the group is re-expanded whenever it collapses, so the screen reads as a flat
     * list of accounts.
     */
    private final class AccountListAdapter extends BaseExpandableListAdapter
    {
        AccountListAdapter(Context context1)
        {
            context = context1;
            inflater = (LayoutInflater)context1.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Expands each group in order. Any failure is swallowed, and the loop stops at the first
         * group that throws.
         */
        public final void expandAllGroups()
        {
            int i = 0;
            try
            {
                for(; i < getGroupCount(); i++)
                    AccountsActivity.this.getExpandableListView().expandGroup(i);
            }
            catch(Throwable _ex) { }
        }

        /**
         * Asynchronous form of rebuildEntries, used by the listener callbacks, which may arrive
         * off the UI thread.
         */
        public final void refresh()
        {
            rebuildEntries(false);
        }

        /**
         * With flag true the rebuild runs on the calling thread, which onCreate uses so the list
         * is filled before the first layout. With flag false it is posted through runOnUiThread,
         * so entries is only cleared and refilled on the UI thread while the list reads it.
         */
        public final void rebuildEntries(boolean flag)
        {
            Runnable runnable = new Runnable() {

                @Override
                public final void run()
                {
                    try
                    {
                        // Forces onPrepareOptionsMenu to run again, so the Connect all and
                        // Disconnect all items follow the new connected counts.
                        AccountsActivity.this.invalidateOptionsMenu();
                        // The order of this medium array decides the order of network blocks in
                        // the list, through StringUtils.indexOf below.
                        String[] mediums = TrillianAPI.GetInstance().GetSupportedMediumsWithAstra();
                        // Clearing before the loop means any exception thrown mid-loop leaves a
                        // partial list rather than stale rows.
                        entries.clear();
                        int identityCount = ConnectionManager.getInstance().getIdentityCount();
                        for(int i = 0; i < identityCount; i++)
                        {
                            ConnectionManager.Identity identity = ConnectionManager.getInstance().getIdentityAt(i);
                            int accountCount = identity.getAccountCount();
                            for(int j = 0; j < accountCount; j++)
                            {
                                ConnectionManager.IdentityAccount identityaccount = identity.getAccount(j);
                                // An account is listed only when its network is a supported
                                // medium, it is not hidden, and MediaFileCache does not mark it as
                                // ignored.
                                if(TrillianAPI.GetInstance().IsSupportedMedium(identityaccount.getNetwork()) && !identityaccount.isHidden() && !MediaFileCache.getInstance().isIgnored(identityaccount))
                                {
                                    AccountEntry accountentry = new AccountEntry();
                                    accountentry.account = identityaccount;
                                    // Builds a display Contact for the row: the user id is passed
                                    // as both id and display name, the identity name and status
                                    // are included, and the localized network label goes in the
                                    // label slot.
                                    accountentry.contact = new ContactList.Contact(identityaccount.getNetwork(), accountentry.account.getUserId(), accountentry.account.getIdentityName(), accountentry.account.getUserId(), null, null, accountentry.account.getStatus(), ResourceProvider.getInstance().localizeNetworkLabel(accountentry.account.getNetwork()), "");
                                    // Keep entries ordered by the supported medium order, then by username.
                                    int size = entries.size();
                                    // Example: with mediums [A, B], entries [A:x, B:m, B:z] and a
                                    // new B:n, k=0 gives diff -1, so k becomes 1. At k=1 diff is
                                    // 0, so the scan skips B:m and stops at B:z because z sorts
                                    // after n. B:n is inserted at index 2.
                                    int k = 0;
                                    boolean inserted = false;
                                    while(k < size && !inserted)
                                    {
                                        int diff = StringUtils.indexOf(mediums, ((AccountEntry)entries.elementAt(k)).account.getNetwork()) - StringUtils.indexOf(mediums, identityaccount.getNetwork());
                                        // A negative diff means the existing entry's network comes
                                        // earlier in mediums, so the search moves past it. A
                                        // positive diff means this is the first entry of a later
                                        // network, and the new entry goes right before it.
                                        if(diff <= 0)
                                        {
                                            if(diff != 0)
                                            {
                                                k++;
                                                continue;
                                            }
                                            // Walks the run of entries with the same network and
                                            // inserts before the first one whose user id
                                            // compareStrings ranks after the new one. The run ends
                                            // where the network string differs.
                                            for(; k < size; k++)
                                            {
                                                AccountEntry other = (AccountEntry)entries.elementAt(k);
                                                if(!StringUtils.stringEquals(other.account.getNetwork(), identityaccount.getNetwork()))
                                                    break;
                                                if(StringUtils.compareStrings(other.account.getUserId(), identityaccount.getUserId()) > 0)
                                                {
                                                    entries.insertElementAt(accountentry, k);
                                                    inserted = true;
                                                    break;
                                                }
                                            }
                                            // Setting inserted already ends the outer while
                                            // through its condition. The k++ and continue only
                                            // lead back to that check.
                                            if(inserted)
                                            {
                                                k++;
                                                continue;
                                            }
                                            // No user id in the run ranked after the new one, so
                                            // the entry goes at the end of its network's run,
                                            // which may also be the end of the Vector.
                                            entries.insertElementAt(accountentry, k);
                                        } else
                                        {
                                            entries.insertElementAt(accountentry, k);
                                        }
                                        inserted = true;
                                        break;
                                    }
                                    // Reached when entries is empty, or when every existing
                                    // entry's network sorts before the new one.
                                    if(!inserted)
                                        entries.addElement(accountentry);
                                }
                            }
                        }
                    }
                    catch(Throwable _ex) { }
                    // Kept in its own try so the list is still notified after a failed or partial
                    // rebuild.
                    try
                    {
                        notifyDataSetChanged();
                    }
                    catch(Throwable _ex) { }
                }
            };
            if(flag)
            {
                runnable.run();
                return;
            }
            runOnUiThread(runnable);
        }

        /**
         * The group index is ignored because there is only one group, so the child index maps
         * straight into entries.
         */
        @Override
        public Object getChild(int i, int j)
        {
            return entries.elementAt(j);
        }

        @Override
        public View getChildView(int i, int j, boolean flag, View view, ViewGroup viewgroup)
        {
            try
            {
                ContactList.Contact contact = ((AccountEntry)getChild(i, j)).contact;
                // The 1152 argument is passed through to ContactListTreeHelper unchanged; its
                // meaning is defined there.
                return ContactListTreeHelper.bindContactRow(contact, null, contact.getStatus(), false, view, viewgroup, 1152, null);
            }
            catch(Throwable _ex)
            {
                // An empty placeholder view stops a binding failure from reaching the list.
                return new ImageView(AccountsActivity.this);
            }
        }

        @Override
        public int getChildrenCount(int i)
        {
            return entries.size();
        }

        /**
         * With no entries the list has no group at all, so nothing is drawn.
         */
        @Override
        public int getGroupCount()
        {
            if(entries.size() > 0)
                return 1;
            return 0;
        }

        @Override
        public View getGroupView(final int groupIndex, boolean flag, View view, ViewGroup viewgroup)
        {
            try
            {
                // A header view that is recycled is returned as it is. A new one is created hidden,
                // so the single group never shows a header row.
                if(view == null)
                {
                    view = new ImageView(AccountsActivity.this);
                    view.setVisibility(View.GONE);
                }
                // Expanding is posted rather than done inline, so the group is expanded outside
                // the list's own getView pass. Each bind of the header re-queues the expansion.
                listView.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        listView.expandGroup(groupIndex);
                    }
                });
                return view;
            }
            catch(Throwable _ex)
            {
                return new ImageView(AccountsActivity.this);
            }
        }

        /**
         * Re-expands at once, so the user cannot collapse the single group.
         */
        @Override
        public void onGroupCollapsed(int i)
        {
            listView.expandGroup(i);
        }

        /**
         * The child id is the entry's current position in entries, so it changes when a rebuild
         * inserts earlier rows.
         */
        @Override
        public long getChildId(int i, int j)
        {
            return j;
        }

        @Override
        public Object getGroup(int i)
        {
            return null;
        }

        @Override
        public long getGroupId(int i)
        {
            return i;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isChildSelectable(int i, int j)
        {
            return true;
        }

        /**
         * Holds AccountEntry objects in display order. It is replaced in place by rebuildEntries
         * and read by the getters above.
         */
        Vector entries = new Vector();
        Context context;
        LayoutInflater inflater;
    }

    /**
     * Pairs the account used for actions (connect, edit, remove) with the Contact built from it
     * for row binding.
     */
    private static final class AccountEntry
    {
        ConnectionManager.IdentityAccount account;
        ContactList.Contact contact;
    }

    /**
     * Asks for confirmation, then connects all accounts through ConnectionManager.connectAccounts.
     * This dialog opens from options item 10.
     */
    private void showResetDialog()
    {
        DialogManager.getInstance().requestDialog(RESET_DIALOG_ID, new DialogManager.DialogFactory() {

            @Override
            public Dialog createDialog(int i, Activity activity, DialogManager.DismissListenerHolder dialogcontext)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(ResourceProvider.getInstance().getString2(StringIds.connect_all_confirm)).setCancelable(true).setPositiveButton(activity.getResources().getText(StringIds.connect), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int j)
                    {
                        ConnectionManager.getInstance().connectAccounts();
                    }
                }).setNegativeButton(activity.getResources().getText(StringIds.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int j)
                    {
                        dialoginterface.cancel();
                    }
                });
                return builder.create();
            }
        }, null);
    }

    /**
     * Despite its name, this confirms disconnecting all accounts via
     * ConnectionManager.disconnectAccounts. It opens from options item 12.
     */
    private void showClearHistoryDialog()
    {
        DialogManager.getInstance().requestDialog(CLEAR_HISTORY_DIALOG_ID, new DialogManager.DialogFactory() {

            @Override
            public Dialog createDialog(int i, Activity activity, DialogManager.DismissListenerHolder dialogcontext)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(ResourceProvider.getInstance().getString2(StringIds.disconnect_all_confirm)).setCancelable(true).setPositiveButton(activity.getResources().getText(StringIds.disconnect), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int j)
                    {
                        ConnectionManager.getInstance().disconnectAccounts();
                    }
                }).setNegativeButton(activity.getResources().getText(StringIds.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int j)
                    {
                        dialoginterface.cancel();
                    }
                });
                return builder.create();
            }
        }, null);
    }

    /**
     * A null entry, such as a failed context-menu lookup, shows no dialog. The entry is captured
     * so the button removes exactly the account the user picked.
     */
    private void showRemoveAccountDialog(final AccountEntry entry)
    {
        if(entry == null)
            return;
        DialogManager.getInstance().requestDialog(REMOVE_ACCOUNT_DIALOG_ID, new DialogManager.DialogFactory() {

            @Override
            public Dialog createDialog(int i, Activity activity, DialogManager.DismissListenerHolder dialogcontext)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The USERNAME key is paired with the account's user id for substitution into the
                // localized confirmation text.
                builder.setMessage(ResourceProvider.getInstance().getFormattedString(StringIds.remove_account_confirm, new String[] {
                    "USERNAME", entry.account.getUserId()
                })).setCancelable(true).setPositiveButton(activity.getResources().getText(StringIds.remove), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int j)
                    {
                        // Removes the account by identity name, network and user id. The list is
                        // not rebuilt here, but later by onIdentityAccountRemoved if
                        // ConnectionManager reports the removal.
                        TrillianAPI.GetInstance().IdentityAccountRemove(entry.account.getIdentityName(), entry.account.getNetwork(), entry.account.getUserId());
                    }
                }).setNegativeButton(activity.getResources().getText(StringIds.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int j)
                    {
                        dialoginterface.cancel();
                    }
                });
                return builder.create();
            }
        }, null);
    }

    @Override
    public void onIdentityAdded(ConnectionManager.Identity identity)
    {
    }

    /**
     * Each account or connection change triggers a full rebuild of the list, not an update of a
     * single row.
     */
    @Override
    public void onConnectionUpdated(ConnectionManager.Connection2 connection2, boolean flag)
    {
        adapter.refresh();
    }

    @Override
    public void onConnectionMapped(int i, int j)
    {
    }

    @Override
    public void onIdentityRemoved(ConnectionManager.Identity identity)
    {
    }

    @Override
    public void onIdentityUpdated(ConnectionManager.Identity identity, boolean flag)
    {
    }

    @Override
    public void onIdentityAccountAdded(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount identityaccount)
    {
        adapter.refresh();
    }

    @Override
    public void onIdentitiesCleared()
    {
        adapter.refresh();
    }

    @Override
    public void onConnectionAdded(ConnectionManager.Connection2 connection2)
    {
        adapter.refresh();
    }

    @Override
    public void onIdentityAccountRemoved(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount identityaccount)
    {
        adapter.refresh();
    }

    /**
     * Handles the item ids added in onCreateContextMenu: 2 opens the remove dialog, and 3 opens
     * AccountFragment for editing. Any other id, or a failed lookup, falls through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        try
        {
            if(menuitem.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo)
            {
                ExpandableListView.ExpandableListContextMenuInfo expandablelistcontextmenuinfo = (ExpandableListView.ExpandableListContextMenuInfo)menuitem.getMenuInfo();
                AccountEntry accountentry = (AccountEntry)adapter.getChild(ExpandableListView.getPackedPositionGroup(expandablelistcontextmenuinfo.packedPosition), ExpandableListView.getPackedPositionChild(expandablelistcontextmenuinfo.packedPosition));
                int itemId = menuitem.getItemId();
                if(itemId == 2)
                {
                    showRemoveAccountDialog(accountentry);
                    return true;
                }
                if(itemId == 3)
                {
                    // Edit passes mode 1 with the chosen account. The add-account option passes
                    // mode 0 and no account.
                    AccountFragment.enqueue(this, 1, accountentry.account, null);
                    return true;
                }
            }
        }
        catch(Throwable _ex) { }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * listView must be assigned before the adapter is set, because getGroupView and
     * onGroupCollapsed call methods on it.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(LayoutIds.accounts);
        ActivityHelper.setup(this);
        getActionBarCompat().setIcon(android.R.color.transparent);
        getActionBarCompat().setTitle(StringIds.accounts_title);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        listView = getExpandableListView();
        setExpandableListAdapter(adapter = new AccountListAdapter(this));
        // The group indicator is removed because the single group can never be collapsed.
        listView.setGroupIndicator(null);
        listView.setDivider(null);
        // This registration is paired with unregisterForContextMenu in onDestroy.
        registerForContextMenu(listView);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView expandablelistview, View view, int i, int j, long l)
            {
                try
                {
                    // The account is captured as final so the dialog buttons act on the row that
                    // was tapped, even if entries is rebuilt while the dialog is open.
                    final ConnectionManager.IdentityAccount account = ((AccountEntry)adapter.getChild(i, j)).account;
                    // The dialog offered follows the account's state at tap time: connected
                    // accounts get a disconnect prompt, and all others get a connect prompt.
                    if(account.isConnected())
                    {
                        DialogManager.getInstance().requestDialog(DISCONNECT_DIALOG_ID, new DialogManager.DialogFactory() {

                            @Override
                            public Dialog createDialog(int k, Activity activity, DialogManager.DismissListenerHolder dialogcontext)
                            {
                                // Both connect and disconnect dialogs are non-cancelable, so only
                                // the two buttons close them.
                                AlertDialog.Builder builder = new AlertDialog.Builder(AccountsActivity.this);
                                builder.setMessage(ResourceProvider.getInstance().getFormattedString(StringIds.disconnect_account_confirm, new String[] {
                                    "USERNAME", account.getUserId()
                                })).setCancelable(false).setPositiveButton(AccountsActivity.this.getResources().getText(StringIds.disconnect), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialoginterface, int which)
                                    {
                                        // The user's choice is recorded on the account before the
                                        // disconnect call is made.
                                        account.setConnectedByUser(false);
                                        TrillianAPI.GetInstance().IdentityAccountDisconnect(account.getNetwork(), account.getUserId());
                                        // When the Astra account is not connected, the change is
                                        // stored locally through
                                        // ConnectionManager.updateIdentityAccount. Otherwise it is
                                        // sent through TrillianAPI.IdentityAccountUpdate. In both
                                        // cases connected is false.
                                        if(!AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).isConnected())
                                        {
                                            ConnectionManager.getInstance().updateIdentityAccount(account.getNetwork(), account.getUserId(), account.getResource(), false, account.getIdentityName(), account.isRememberPassword());
                                            return;
                                        }
                                        TrillianAPI.GetInstance().IdentityAccountUpdate(account.getIdentityName(), account.getNetwork(), account.getUserId(), null, null, false);
                                    }
                                }).setNegativeButton(AccountsActivity.this.getResources().getText(StringIds.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialoginterface, int which)
                                    {
                                        dialoginterface.cancel();
                                    }
                                });
                                return builder.create();
                            }
                        }, null);
                    } else
                    {
                        DialogManager.getInstance().requestDialog(CONNECT_DIALOG_ID, new DialogManager.DialogFactory() {

                            @Override
                            public Dialog createDialog(int k, Activity activity, DialogManager.DismissListenerHolder dialogcontext)
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AccountsActivity.this);
                                builder.setMessage(ResourceProvider.getInstance().getFormattedString(StringIds.connect_account_confirm, new String[] {
                                    "USERNAME", account.getUserId()
                                })).setCancelable(false).setPositiveButton(AccountsActivity.this.getResources().getText(StringIds.connect), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialoginterface, int which)
                                    {
                                        account.setConnectedByUser(true);
                                        // Connects with the stored password, then saves connected
                                        // as true through the same local-or-remote branch that the
                                        // disconnect path uses.
                                        TrillianAPI.GetInstance().IdentityAccountConnect(account.getIdentityName(), account.getNetwork(), account.getUserId(), account.getStoredPassword());
                                        if(!AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).isConnected())
                                        {
                                            ConnectionManager.getInstance().updateIdentityAccount(account.getNetwork(), account.getUserId(), account.getResource(), true, account.getIdentityName(), account.isRememberPassword());
                                            return;
                                        }
                                        TrillianAPI.GetInstance().IdentityAccountUpdate(account.getIdentityName(), account.getNetwork(), account.getUserId(), null, null, true);
                                    }
                                }).setNegativeButton(AccountsActivity.this.getResources().getText(StringIds.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialoginterface, int which)
                                    {
                                        dialoginterface.cancel();
                                    }
                                });
                                return builder.create();
                            }
                        }, null);
                    }
                }
                catch(Throwable _ex) { }
                // The click is always reported as handled, even when the lookup or dialog request
                // throws.
                return true;
            }
        });
        // Runs the first build synchronously on the UI thread, because the listener is not
        // registered until onResume.
        adapter.rebuildEntries(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo)
    {
        super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
        try
        {
            if(view == listView)
            {
                ExpandableListView.ExpandableListContextMenuInfo expandablelistcontextmenuinfo = (ExpandableListView.ExpandableListContextMenuInfo)contextmenuinfo;
                AccountEntry accountentry = (AccountEntry)adapter.getChild(ExpandableListView.getPackedPositionGroup(expandablelistcontextmenuinfo.packedPosition), ExpandableListView.getPackedPositionChild(expandablelistcontextmenuinfo.packedPosition));
                contextmenu.add(0, 3, 0, StringIds.edit_account);
                // Edit is offered for every account. Remove is added only when the network is not
                // ASTRA, compared case-insensitively. Item ids 3 and 2 must match
                // onContextItemSelected.
                if(!accountentry.account.getNetwork().equalsIgnoreCase("ASTRA"))
                    contextmenu.add(0, 2, 0, StringIds.remove_account);
            }
        }
        catch(Throwable _ex) { }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterForContextMenu(listView);
    }

    /**
     * Item ids match those added in onPrepareOptionsMenu: 5 adds an account, 10 connects all, 12
     * disconnects all, and home closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        int itemId = menuitem.getItemId();
        if(itemId != 5)
        {
            if(itemId != 10)
            {
                if(itemId != 12)
                {
                    if(itemId != android.R.id.home)
                        return super.onOptionsItemSelected(menuitem);
                    finish();
                    return true;
                }
                showClearHistoryDialog();
                return true;
            }
            showResetDialog();
            return true;
        }
        AccountFragment.enqueue(this, 0, null, null);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // After this call no refreshes arrive while the screen is in the background. onResume
        // re-registers the listener but does not rebuild the list.
        ConnectionManager.getInstance().removeListener(this);
    }

    /**
     * Items are added on each call, and rebuildEntries forces a call through
     * invalidateOptionsMenu. With 3 accounts and 1 connected, both Connect all and Disconnect all
     * appear. With 2 of 2 connected, only Disconnect all appears. With no accounts, neither
     * appears.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        if(AccountFragment.isAccountCreationAllowed())
            menu.add(0, 5, 0, getResources().getText(StringIds.add_account));
        int i = ConnectionManager.getInstance().getTotalAccountCount();
        int j = ConnectionManager.getInstance().getConnectedAccountCount();
        if(i > j)
            menu.add(0, 10, 0, getResources().getText(StringIds.connect_all));
        if(j > 0)
            menu.add(0, 12, 0, getResources().getText(StringIds.disconnect_all));
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registering here pairs with removeListener in onPause. expandAllGroups re-opens the
        // group after the activity returns.
        ConnectionManager.getInstance().addListener(this);
        adapter.expandAllGroups();
    }

    @Override
    public void onConnectionRemoved(ConnectionManager.Connection2 connection2)
    {
        adapter.refresh();
    }

    @Override
    public void onIdentityAccountUpdated(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount identityaccount)
    {
        adapter.refresh();
    }

    @Override
    public void onSessionStatusUpdated()
    {
    }

    /**
     * Request codes used to key each dialog request with DialogManager.
     */
    private static final int CLEAR_HISTORY_DIALOG_ID;
    private static final int CONNECT_DIALOG_ID;
    private static final int DISCONNECT_DIALOG_ID;
    private static final int REMOVE_ACCOUNT_DIALOG_ID;
    private static final int RESET_DIALOG_ID;
    AccountListAdapter adapter;
    ExpandableListView listView;

    /**
     * Each code is taken from DialogManager.nextRequestCode once, when the class loads.
     */
    static
    {
        DISCONNECT_DIALOG_ID = DialogManager.nextRequestCode();
        CONNECT_DIALOG_ID = DialogManager.nextRequestCode();
        CLEAR_HISTORY_DIALOG_ID = DialogManager.nextRequestCode();
        RESET_DIALOG_ID = DialogManager.nextRequestCode();
        REMOVE_ACCOUNT_DIALOG_ID = DialogManager.nextRequestCode();
    }
}
