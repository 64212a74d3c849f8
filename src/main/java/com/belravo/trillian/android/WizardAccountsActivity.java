/*
 * Lists the user's accounts from every identity and lets the user connect, disconnect, edit,
 * remove or add accounts during setup. The list is rebuilt on the UI thread from
 * ConnectionManager's identities whenever a connection or account callback arrives. Those
 * callbacks come in only between onResume and onPause, and onResume also reloads to catch changes
 * made while paused. Each action runs through a dialog requested via ActivityQueue, and the finish
 * button leads either to a favourites prompt or to the loading screen.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.Vector;

public final class WizardAccountsActivity extends ListActivityBase implements ConnectionManager.ConnectionManagerListener
{
    /**
     * Dialog ids are taken once, when the class is loaded, from ActivityQueue's request-code
     * counter, and identify the dialogs passed to requestDialog.
     */
    private static final int disconnectDialogId = ActivityQueue.nextRequestCode();
    private static final int connectDialogId = ActivityQueue.nextRequestCode();
    private static final int removeDialogId = ActivityQueue.nextRequestCode();
    private static final int favoritesDialogId = ActivityQueue.nextRequestCode();

    /**
     * Adapter over a sorted Vector of AccountItem. Rows are drawn with the shared contact-row
     * binder.
     */
    private final class AccountListAdapter extends BaseAdapter
    {
        Vector items = new Vector();
        Context context;
        LayoutInflater inflater;

        AccountListAdapter(Context context)
        {
            this.context = context;
            inflater =
                    (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rebuilds the list from scratch. It can be called from any thread because the work is
         * posted to the UI thread.
         */
        public final void reloadItems()
        {
            WizardAccountsActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    try
                    {
                        // Refreshes the options menu alongside the list.
                        invalidateOptionsMenu();

                        // The order of this array sets the rank of each medium when sorting.
                        final String[] supportedMediums =
                                TrillianAPI.GetInstance().GetSupportedMediumsWithAstra();
                        
                        // Cleared before rebuilding, so repeated reloads never leave duplicates.
                        items.clear();
                        
                        final int numIdentities =
                                ConnectionManager.getInstance().getIdentityCount();
                        for (int j = 0; j < numIdentities; ++j)
                        {
                            ConnectionManager.Identity identity =
                                    ConnectionManager.getInstance().getIdentityAt(j);
                            final int numAccounts = identity.getAccountCount();
                            for (int i = 0; i < numAccounts; ++i)
                            {
                                final ConnectionManager.IdentityAccount account =
                                        identity.getAccount(i);
                                // Only accounts on a supported medium that are not hidden are
                                // listed.
                                if (TrillianAPI.GetInstance().IsSupportedMedium(account.getNetwork()))
                                {
                                    if (!account.isHidden())
                                    {
                                        boolean wasin = false;
                                        AccountItem item = new AccountItem();
                                        item.account = account;
                                        // Wraps the account as a Contact so the common contact-row
                                        // binder can draw it, with the localized network name as
                                        // its label.
                                        item.listItem =
                                                new ContactList.Contact(account.getNetwork(),
                                                        item.account.getUserId(),
                                                        item.account.getIdentityName(),
                                                        item.account.getUserId(),
                                                        null,
                                                        null,
                                                        item.account.getStatus(),
                                                        ThemeResources2.getInstance().localizeNetworkLabel(item.account.getNetwork()),
                                                        "");

                                        // Keep the list ordered by medium, then by handle.
                                        int len = items.size();
                                        // Insertion sort by medium rank, then user id. For
                                        // example, with ranks AIM 0 and XMPP 2 and a list [AIM:a,
                                        // AIM:c, XMPP:b], a new AIM:b goes to index 1 and a new
                                        // rank-1 medium goes to index 2.
                                        for (int idx = 0; idx < len; idx++)
                                        {
                                            AccountItem curr_item =
                                                    (AccountItem) items.elementAt(idx);
                                            int existingMediumRank =
                                                    StringUtils.indexOfName(supportedMediums,
                                                            curr_item.account.getNetwork());
                                            int newMediumRank =
                                                    StringUtils.indexOfName(supportedMediums,
                                                            account.getNetwork());
                                            // The existing item ranks later, so the new one goes
                                            // in front of it.
                                            if (existingMediumRank - newMediumRank > 0)
                                            {
                                                wasin = true;
                                                items.insertElementAt(item, idx);
                                                break;
                                            }
                                            // Same rank: the code walks the run of the same
                                            // service to find the user-id position. This branch
                                            // always places the item and ends the outer loop.
                                            if (existingMediumRank - newMediumRank == 0)
                                            {
                                                while (idx < len) {
                                                    curr_item =
                                                            (AccountItem) items.elementAt(idx);
    
                                                    if (!StringUtils.isSameService(curr_item.account.getNetwork(), account.getNetwork()))
                                                        break;
                                                    
                                                    // Check to see if we should insert the account before the current index or not.
                                                    if (StringUtils.compareNames(curr_item.account.getUserId(), account.getUserId()) > 0)
                                                    {
                                                        wasin = true;
                                                        items.insertElementAt(item, idx);
                                                        break;
                                                    }
                                                    ++idx;
                                                }
                                                // No later user id was found in the run, so the item
                                                // goes at the index where the walk stopped, which is
                                                // the end of the run or of the list.
                                                if (!wasin)
                                                    items.insertElementAt(item, idx);
                                                wasin = true;
                                                break;
                                            }
                                        }
                                        // No later-ranked item exists, so the item is appended.
                                        if (!wasin)
                                        {
                                            items.addElement(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                    }
                    
                    // Runs even after an exception, so the list shows whatever was built before
                    // the failure.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.elementAt(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are just positions, since the list is rebuilt on every reload. hasStableIds
            // therefore returns false.
            return position;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            try
            {
                ConnectionManager.IdentityAccount acc =
                        ((AccountItem) getItem(pos)).account;
                ContactList.Contact listItem = ((AccountItem) getItem(pos)).listItem;
                // Passes convertView through so the binder can reuse recycled rows.
                return ContactListTreeHelper.bindContactRow(listItem, null, listItem.getStatus(),
                        false, convertView, parent, 0, null);
            }
            catch (Throwable t)
            {
            }
            
            // On any binding error it returns an empty ImageView, so the list still gets a view
            // for that row.
            return new ImageView(WizardAccountsActivity.this);
        }
    }

    /**
     * Pairs an account with the Contact built from it for display.
     */
    private static final class AccountItem
    {
        ConnectionManager.IdentityAccount account;
        ContactList.Contact listItem;
    }

    AccountListAdapter accountAdapter;
    ListView accountList;

    private final void reloadAccounts()
    {
        accountAdapter.reloadItems();
    }

    /**
     * Asks to confirm removal of the account. A null item does nothing.
     */
    private final void showRemoveAccountDialog(final AccountItem item)
    {
        if (item == null)
            return;

        // The factory builds the dialog on whatever activity ActivityQueue supplies, and the item
        // is captured for the button handlers.
        ActivityQueue.getInstance().requestDialog(removeDialogId, new ActivityQueue.DialogFactory()
        {
            @Override
            public Dialog createDialog(int dialogId, final Activity activity, ActivityQueue.DismissListenerHolder dismissHolder)
            {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity);
                // The removeAccountQuestion string is formatted with the pair "USERNAME" and the
                // account's user id. The dialog can't be cancelled, so only its two buttons close
                // it.
                builder
                        .setMessage(
                            ThemeResources2.getInstance()
                                .getFormattedString(ResourceIds4.removeAccountQuestion,
                                    new String[] { "USERNAME", item.account.getUserId() }))
                        .setCancelable(false)
                        .setNegativeButton(activity.getResources().getText(ResourceIds4.removeLabel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        // The negative button is the destructive one here. It
                                        // removes the account by identity name, network and user
                                        // id.
                                        TrillianAPI
                                                .GetInstance()
                                                .IdentityAccountRemove(
                                                        item.account.getIdentityName(),
                                                        item.account
                                                                .getNetwork(),
                                                        item.account.getUserId());
                                    }
                                })
                        .setPositiveButton(activity.getResources().getText(ResourceIds4.cancelLabel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                // The positive button is labelled cancel and only
                                                // closes the dialog.
                                                dialog.cancel();
                                            }
                                        });
                final Dialog dialog = builder.create();

                return dialog;
            }
        }, null);
    }

    /**
     * Added identities trigger no reload. Only the account and connection callbacks below rebuild
     * the list.
     */
    @Override
    public void onIdentityAdded(ConnectionManager.Identity identity)
    {
    }

    @Override
    public void onConnectionUpdated(ConnectionManager.Connection2 connection, boolean allconnected)
    {
        // The reload is posted to the UI thread, so this callback is safe to receive on any
        // thread.
        accountAdapter.reloadItems();
    }

    @Override
    public void onConnectionMapped(int handled, int total)
    {
    }

    @Override
    public void onIdentityRemoved(ConnectionManager.Identity identity)
    {
    }

    @Override
    public void onIdentityUpdated(ConnectionManager.Identity identity, boolean displayNameUpdated)
    {
    }

    @Override
    public void onIdentityAccountAdded(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account)
    {
        accountAdapter.reloadItems();
    }

    @Override
    public void onSessionStatusUpdated()
    {
        accountAdapter.reloadItems();
    }

    @Override
    public void onConnectionAdded(ConnectionManager.Connection2 connection)
    {
        accountAdapter.reloadItems();
    }

    @Override
    public void onIdentityAccountRemoved(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account)
    {
        accountAdapter.reloadItems();
    }

    /**
     * Handles the ids added in onCreateContextMenu: 2 removes and 3 edits. Any error, or any other
     * id, goes on to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        try
        {
            if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
            {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    
                AccountItem listItem = (AccountItem) accountAdapter.getItem(info.position);
                
                switch (item.getItemId())
                {
                    case 2:
                        showRemoveAccountDialog(listItem);
                        return true;
                    case 3:
                        // Mode 1 with the chosen account opens the account editor. The add button
                        // uses mode 0 with a null account.
                        AccountFragment.enqueue(this, 1, listItem.account, null);
                        return true;
                }
            }
        }
        catch (Throwable e)
        {
        }
        
        return super.onContextItemSelected(item);
    }

    @Override
    public void onConnectionRemoved(ConnectionManager.Connection2 connection)
    {
        accountAdapter.reloadItems();
    }

    @Override
    public void onIdentityAccountUpdated(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account)
    {
        accountAdapter.reloadItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Loads the layout first, because the buttons and list below are looked up from it.
        setContentView(ResourceIds3.wizardAccountsScreen);
        
        ActivityBaseStuff.setupToolbar(this);

        // Shows the up arrow with a transparent icon. onOptionsItemSelected treats home as finish.
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setIcon(android.R.color.transparent);
        getActionBarCompat().setTitle(ResourceIds4.wizardAccountsTitle);

        final Button createAccountButton = (Button) this.findViewById(ResourceIds2.addAccountButton);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AccountFragment.enqueue(WizardAccountsActivity.this, 0, null, null);
            }
        });
        // When account creation isn't allowed the button is removed from the layout, not just
        // disabled.
        if (!AccountFragment.isAccountCreationAllowed()) {
            createAccountButton.setVisibility(View.GONE);
        }

        final Button finished = (Button) this.findViewById(ResourceIds2.finishButton);
        finished.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // With more than 3 contacts the user is offered favourites selection first: 4
                // contacts show the prompt, while 3 go straight to the loading screen.
                if (ContactList.getInstance().countContacts() > 3) {
                    ActivityQueue.getInstance().requestDialog(favoritesDialogId, new ActivityQueue.DialogFactory()
                    {
                        @Override
                        public Dialog createDialog(int dialogId, final Activity activity, ActivityQueue.DismissListenerHolder dismissHolder)
                        {
                            final AlertDialog.Builder builder =
                                    new AlertDialog.Builder(activity);

                            builder
                                    .setMessage(
                                        ResourceIds4.favoritesPrompt)
                                    .setCancelable(false)
                                    .setNegativeButton(activity.getResources().getText(ResourceIds4.continueLabel),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                // The dialog's only button opens the favourites
                                                // screen in mode 1 and tells it to start the app
                                                // when done.
                                                WizardFavoritesListScreen.setScreenMode(1);
                                                WizardFavoritesListScreen.setStartAppOnFinish(true);
                                                ActivityQueue.showActivity(WizardFavoritesListScreen.class);
                                            }
                                        }
                                    );
                            return builder.create();
                        }
                    }, null);
                } else {
                    // With few contacts the favourites step is skipped and the app goes straight
                    // to the loading screen.
                    ActivityQueue
                            .postShowActivity(
                                    InitialAppLoadingScreen.class, true, null);
                }
            }
        });

        accountList = getListView();
        // The adapter is stored before onResume, whose reloadAccounts depends on it.
        setListAdapter(accountAdapter = new AccountListAdapter(this));

        accountList.setDivider(null);

        // Registers the list for long-press menus. onDestroy unregisters it.
        registerForContextMenu(accountList);

        accountList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parent, View convertView, int position, long id) {
                        try
                        {
                            final ConnectionManager.IdentityAccount account = ((AccountItem) accountAdapter.getItem(position)).account;
                            
                            // Tapping a connected account offers to disconnect it. Otherwise it
                            // offers to connect using the stored password.
                            if (account.isConnected())
                            {
                                ActivityQueue.getInstance().requestDialog(disconnectDialogId, new ActivityQueue.DialogFactory()
                                {
                                    @Override
                                    public Dialog createDialog(int dialogId, final Activity activity, ActivityQueue.DismissListenerHolder dismissHolder)
                                    {
                                        AlertDialog.Builder builder =
                                                new AlertDialog.Builder(
                                                        WizardAccountsActivity.this);
                                        builder
                                                .setMessage(
                                                    ThemeResources2.getInstance()
                                                        .getFormattedString(ResourceIds4.disconnectAccountQuestion,
                                                            new String[] { "USERNAME", account.getUserId() }))
                                                .setCancelable(false)
                                                .setNegativeButton(WizardAccountsActivity.this.getResources().getText(ResourceIds4.disconnectLabel),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                                // Disconnect is keyed by network and user id only,
                                                                // while connect below also passes the identity name
                                                                // and stored password.
                                                                TrillianAPI
                                                                        .GetInstance()
                                                                        .IdentityAccountDisconnect(
                                                                                account
                                                                                        .getNetwork(),
                                                                                account
                                                                                        .getUserId());
                                                            }
                                                        })
                                                .setPositiveButton(WizardAccountsActivity.this.getResources().getText(ResourceIds4.cancelLabel),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int id) {
                                                                dialog.cancel();
                                                            }
                                                        });
                                        final Dialog dialog = builder.create();
                                        
                                        return dialog;
                                    }
                                }, null);
                            } else {
                                ActivityQueue.getInstance().requestDialog(connectDialogId, new ActivityQueue.DialogFactory()
                                {
                                    @Override
                                    public Dialog createDialog(int dialogId, final Activity activity, ActivityQueue.DismissListenerHolder dismissHolder)
                                    {
                                        AlertDialog.Builder builder =
                                                new AlertDialog.Builder(
                                                        WizardAccountsActivity.this);
                                        builder
                                                .setMessage(
                                                    ThemeResources2.getInstance()
                                                        .getFormattedString(ResourceIds4.connectAccountQuestion,
                                                            new String[] { "USERNAME", account.getUserId() }))
                                                .setCancelable(false)
                                                .setNegativeButton(WizardAccountsActivity.this.getResources().getText(ResourceIds4.connectLabel),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog,
                                                                    int id) {
                                                                TrillianAPI
                                                                        .GetInstance()
                                                                        .IdentityAccountConnect(
                                                                                account
                                                                                        .getIdentityName(),
                                                                                account
                                                                                        .getNetwork(),
                                                                                account
                                                                                        .getUserId(),
                                                                                account
                                                                                        .getStoredPassword());
                                                            }
                                                        })
                                                .setPositiveButton(WizardAccountsActivity.this.getResources().getText(ResourceIds4.cancelLabel),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int id) {
                                                                dialog.cancel();
                                                            }
                                                        });
                                        final Dialog dialog = builder.create();

                                        return dialog;
                                    }
                                }, null);
                            }
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        try
        {
        
            // Edit (id 3) is always offered. Remove (id 2) is left out for ASTRA accounts, matched
            // without regard to case.
            if (v == accountList) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

                AccountItem accountItem =
                        (AccountItem) accountAdapter.getItem(info.position);

                menu.add(Menu.NONE, 3, 0, ResourceIds4.editAccountLabel);
                if (!accountItem.account.getNetwork().equalsIgnoreCase(
                        "ASTRA")) {
                    menu.add(Menu.NONE, 2, 0, ResourceIds4.removeAccountLabel);
                }
            }
            
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Balances registerForContextMenu in onCreate.
        unregisterForContextMenu(accountList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
        // The home arrow enabled in onCreate closes this screen.
        case android.R.id.home:
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Listener callbacks stop while the screen is paused, so no reloads happen in the
        // background.
        ConnectionManager.getInstance().removeListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ConnectionManager.getInstance().addListener(this);
        
        // Rebuilds right away, covering account changes made while no listener was registered.
        reloadAccounts();
    }

    /**
     * Clearing identities triggers no reload here.
     */
    @Override
    public void onIdentitiesCleared()
    {
    }
}
