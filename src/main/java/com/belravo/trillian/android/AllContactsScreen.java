/*
 * Shows the contact tree so the user can pick one or more contacts, then write in a message bar
 * that opens a one-to-one chat or starts a group chat. Selection changes from the tree reach
 * onSelectionChanged, which shows the matching bars, passes the selection to the search bar and
 * sets up the message bar through updateMessageBar. Send, image-add and audio/video events from
 * the message bar all go through sendOrOpen. That method reads the selection, clears the search,
 * then opens a window, requests a group window or queues the send. Search queries filter the tree
 * locally and can also start a delayed server user search. The listeners and the tree model are
 * attached in onResume and removed in onPause.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Vector;

public final class AllContactsScreen extends BaseActivity implements ConnectionManager.ConnectionManagerListener, MediaFileCache.MediaListener, ContactList.ContactListListener, TrillianApplication.ApplicationListener, ContactListTreeView.ContactListTreeCallback, NewMessageBar.EventListener  {
    private RootGroup rootGroup;
    private ContactListTreeView contactTree;
    private ViewGroup listContainer;
    private TextView headerTitle;
    private TextView headerSubtitle;
    private ViewGroup searchContainer;
    private GroupChatSearchBar searchBar;
    private ViewGroup multiSelectBar;
    private ViewGroup bottomPanel;
    private Button confirmButton;
    private Button cancelButton;
    private NewMessageBar messageBar;
    private ViewGroup headerPanel;

    private LaunchPadScreen.ActiveCallBar activeCallBar;
    private View reconnectingView;
    private View dimOverlay;
    /**
     * Set only when UserSearchByQuery reports the request as sent; onUserSearchCompleted compares
     * each response's query with it so that only the answer to the latest sent search hides the
     * spinner.
     */
    private String pendingSearchQuery;
    private View footerPanel;
    /**
     * Reusable buffer that contactTree.collectSelected fills before each read in onCreate,
     * updateMessageBar and sendOrOpen; the code reads the current selection from here rather than
     * keeping its own copy.
     */
    Vector selectedContacts = new Vector();
    private View secondaryActions;

    /**
     * Called when an activity launched exits
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult().
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Message bar might need to know about this
        try {
            // Any Throwable from the bar is swallowed, so a failure here cannot interrupt the
            // activity after super has already handled the result.
            messageBar.OnActivityOnActivityResult(requestCode, resultCode, data);
        }
        catch (Throwable ex) {

        }
    }

    /**
     * When the bar reports that it consumed the press, the activity's default back handling
     * (finishing the screen) is skipped.
     */
    @Override
    public void onBackPressed() {
        // Let the message bar consume the back press first
        if (messageBar.onBackPressed()) {
            return;
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

// Initialize the contents of this layout from the XML
        setContentView(ResourceIds3.allContactsLayout);

        ActivityBaseStuff.setupToolbar(this);


        reconnectingView = findViewById(ResourceIds2.resId2131427600);

        activeCallBar = (LaunchPadScreen.ActiveCallBar) findViewById(ResourceIds2.resId2131427343);
        activeCallBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
// Show the UI
                AVCallStuff.GetInstance().DisplayActiveCallScreen();
            }
        });



        dimOverlay = findViewById(ResourceIds2.resId2131427456);
        // Starts hidden; OnNewMessageEditOnFocusChange shows it while the edit box has focus and
        // dims the tree to alpha 0.2 at the same time.
        dimOverlay.setVisibility(View.GONE);

        contactTree = (ContactListTreeView) findViewById(android.R.id.list);
        contactTree.setAccountKey("all contacts");


        contactTree.setFlags(344);
        // The tree starts unfiltered; the search listener below later sets the filter from the
        // typed query.
        contactTree.setFilter(null);

        rootGroup = (RootGroup) findViewById(ResourceIds2.resId2131427421);
        // RootGroup.onMeasure reads searchContainer and listContainer through this reference, so
        // owner and those two fields must be set before the first layout pass, which runs after
        // onCreate returns.
        rootGroup.owner = this;

        listContainer = (ViewGroup) findViewById(ResourceIds2.resId2131427422);
        headerTitle = (TextView) findViewById(ResourceIds2.resId2131427443);
        headerSubtitle = (TextView) findViewById(ResourceIds2.resId2131427444);
        searchContainer = (ViewGroup) findViewById(ResourceIds2.resId2131427452);
        searchBar = (GroupChatSearchBar) findViewById(ResourceIds2.resId2131427451);
        multiSelectBar = (ViewGroup) findViewById(ResourceIds2.resId2131427450);
        confirmButton = (Button) findViewById(ResourceIds2.resId2131427454);
        cancelButton = (Button) findViewById(ResourceIds2.resId2131427453);

        // The bar takes the theme accent color, and both buttons get white text so they stay
        // readable on it.
        multiSelectBar.setBackgroundColor(ThemeResources2.getInstance().getAccentColor());

        cancelButton.setTextColor(Color.WHITE);
        confirmButton.setTextColor(Color.WHITE);

        // Both buttons use the same background drawable, picked by whether the theme is dark.
        cancelButton.setBackgroundResource(ThemeResources2.getInstance().isDarkTheme() ? ResourceIds.resourceIdLowerX2 : ResourceIds.resourceIdLowerY2);
        confirmButton.setBackgroundResource(ThemeResources2.getInstance().isDarkTheme() ? ResourceIds.resourceIdLowerX2 : ResourceIds.resourceIdLowerY2);

        //this adds a prefix check and an x
        confirmButton.setText("\u2713  " + confirmButton.getText());
        cancelButton.setText("\u2715  " + cancelButton.getText());

        messageBar = (NewMessageBar) findViewById(ResourceIds2.resId2131426526);

        secondaryActions = findViewById(ResourceIds2.resId2131427488);

        headerPanel = (ViewGroup) findViewById(ResourceIds2.resId2131427522);
        footerPanel = findViewById(ResourceIds2.resId2131427516);
        bottomPanel = (ViewGroup) findViewById(ResourceIds2.resId2131427517);

        // The listener is set before updateMessageBar so the bar starts from the empty selection,
        // which gives InitializeForFutureUsageFor(this, null, false).
        messageBar.SetEventListener(this);
        updateMessageBar();

        searchBar.setSearchListener(new
            GroupChatSearchBar.SearchListener() {
// Called when a contact from search bar is selected
                    @Override
                    public void onContactSelected(ContactList.Contact contact) {
                        contactTree.scrollToContact(contact);
                    }

                    // Called when the query changes

                    @Override
                    public void onQueryChanged(String query) {
                        // The filter is cleared and then set to the new query; a null query leaves
                        // the tree unfiltered.
                        contactTree.setFilter(null);
                        contactTree.setFilter(query);

                        // A server search happens only when the account option is true by
                        // StringUtils.isTrue with "1" and the server protocol version is 6 or
                        // higher; otherwise typing only filters the tree locally.
                        String searchImpp = TrillianAPI.GetInstance().GetCurrentAstraAccount().getOption(
                                "trillian.contacts.search.impp");
                        if (StringUtils.isTrue(searchImpp, "1") && TrillianAPI.GetInstance().GetServerProtocolVersion() >= 6) {
                            // Require 3 character minimum
                            if (query == null || query.length() < 3) {
                                // Bumping the sequence cancels any delayed search still waiting,
                                // so deleting back to "ab" after typing "abc" drops the "abc"
                                // request and hides the spinner.
                                ++searchSequence;
                                setLoading(false);
                                return;
                            }

                            setLoading(true);

                            // Delay a little before we ask for a match
                            final String finalQuery = query;
                            // Worked case: typing "abc" takes sequence 5 and schedules a run in
                            // 1000 ms; typing "abcd" within that second takes 6, so the first run
                            // sees 5 != 6 and does nothing, and only "abcd" is sent.
                            final int sequence = ++searchSequence;
                            ActivityQueue.getInstance().postDelayed(1000L, new Runnable() {
                                @Override
                                public void run() {
                                    if (sequence == searchSequence) {
                                        // A true result leaves the spinner on until
                                        // onUserSearchCompleted receives the same query; false
                                        // means no request went out, so the spinner is hidden at
                                        // once.
                                        if (TrillianAPI.GetInstance().UserSearchByQuery(finalQuery)) {
                                            // Request sent, now waiting for response
                                            pendingSearchQuery = finalQuery;
                                        } else {
                                            setLoading(false);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }

        );


// Cancel out of multi-selection group chat
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancelling hides the multi-select bar and clears the search query, the search
                // contacts, the tree filter and the bar's draft history and pending images; the
                // tree's selection is not touched here.
                multiSelectBar.setVisibility(View.GONE);
                searchBar.setQuery(null);
                searchBar.setContacts(null);
                contactTree.setFilter(null);
                messageBar.ResetDefaultEditBoxHistory();
                messageBar.ResetDefaultPendingImages();

            }
        });


// Start the group chat
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null means sendOrOpen takes its attachment or plain-text branch, never its URL
                // branch.
                sendOrOpen(null);
            }
        });

// Update the selection list
        contactTree.collectSelected(selectedContacts);
        onSelectionChanged(selectedContacts);

// Prevent interaction with the list while it is dimmed
        dimOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Touches are consumed only while the tree is dimmed (alpha 0.2 is below 0.9). A
                // finger lift then moves focus to the search bar; at full alpha the method returns
                // false and touches pass through to the list.
                if (contactTree.getAlpha() < 0.9f) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        searchBar.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

// turn on back arrow in title bar
        getToolbarHelper().

                setHomeEnabled(true);

        getToolbarHelper().

                setBackgroundResource(android.R.color.transparent);

        getToolbarHelper().

                setTitleResource(ResourceIds4.allContactsTitle);
    }


    /**
     * The final call you receive before your activity is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Failures from the bar are swallowed so that the search reset below still runs.
            messageBar.OnActivityOnDestroy();
        } catch (Throwable ex) {

        }

// Search completely exits if finishing
        try {
            // The search, filter and bar drafts are cleared only when the activity is really
            // finishing, not when it is destroyed and recreated.
            if (isFinishing()) {
                searchBar.setQuery(null);
                searchBar.setContacts(null);
                contactTree.setFilter(null);
                messageBar.ResetDefaultEditBoxHistory();
                messageBar.ResetDefaultPendingImages();
            }
        } catch (Throwable ex) {

        }
    }


    /**
     * Back arrow
     *
     * @param item
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home simply finishes this screen; any other item goes to the base class.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when exiting the screen
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Matches the four addListener calls in onResume, so these callbacks arrive only between
        // onResume and onPause.
        ConnectionManager.getInstance().removeListener(this);
        MediaFileCache.getInstance().removeListener(this);
        ContactList.getInstance().removeListener(this);
        TrillianApplication.getInstance().removeListener(this);

        // Stop the child contact list view
        contactTree.detachModel();
        // Undoes attachModel and setCallback from onResume, so selection callbacks stop reaching
        // this activity while it is paused.
        contactTree.setCallback(null);

        try {
            messageBar.OnActivityOnPause();
        } catch (Throwable ex) {

        }

        try {
            // Kept in its own try so that a failure in OnActivityOnPause cannot skip saving the
            // draft; RestoreEditBoxLastState(false) in onResume reads it back.
            messageBar.SaveEditBoxLastState();
        } catch (Throwable ex) {

        }

    }

    /**
     * Called when resuming the screen
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the selection so the bar is set up for the current contacts before its resume
        // handling and restored draft are applied.
        updateMessageBar();

// Attach the message input bar to its containers
        messageBar.InitializeAudioRecordControls(
                headerPanel,
                footerPanel,
                bottomPanel,
                (ViewGroup) findViewById(ResourceIds2.resId2131428137),
                rootGroup
        );

        try {
            // Each resume registers the bar's listeners (onPause undoes it) and restores its saved
            // draft. A failure in either call is swallowed so the listeners below are still registered.
            messageBar.OnActivityOnResume(false);
        } catch (Throwable ex) {

        }

        try {
            messageBar.RestoreEditBoxLastState(false);
        } catch (Throwable ex) {

        }

        // Registered after the bar's resume handling so that a swallowed failure above still
        // leaves the screen receiving connection, media, contact-list and application events.
        ConnectionManager.getInstance().addListener(this);
        MediaFileCache.getInstance().addListener(this);
        ContactList.getInstance().addListener(this);
        TrillianApplication.getInstance().addListener(this);

        // Runs after the listeners are registered and shows the current reconnecting and
        // active-call state, since changes made while paused were not delivered.
        refreshState();

        // Restart the child contact list
        contactTree.attachModel();
        // The model is attached before the callback is set, in the reverse order of onPause.
        contactTree.setCallback(this);

        // Refresh the selected list
        searchBar.refresh();

    }

    private void updateMessageBar() {

        // Picks the bar's target from the selection: one contact gives its medium and its own
        // isGroupChat flag. Two or more give the first contact's medium with group set to true,
        // for example three contacts are treated as a group on the first one's medium. None gives
        // a null medium and false.
        contactTree.collectSelected(selectedContacts);

// With more than one contact selected, the bar is set up for a group
        if (selectedContacts != null && selectedContacts.size() > 0) {
            if (selectedContacts.size() == 1) {
                messageBar.InitializeForFutureUsageFor(this, ((ContactList.Contact)selectedContacts.firstElement()).getMedium(), ((ContactList.Contact)selectedContacts.firstElement()).isGroupChat());
            } else {
                messageBar.InitializeForFutureUsageFor(this, ((ContactList.Contact)selectedContacts.firstElement()).getMedium(), true);
            }
        }
        else {
            messageBar.InitializeForFutureUsageFor(this, null, false);
        }

    }

    private final void refreshState() {
        // Calls the same handlers the listeners would, so the screen matches the current login,
        // identity and connection state without waiting for an event.
        onLoginFinished();
        onIdentityUpdated(
                ConnectionManager.getInstance().getActiveIdentity(), true);
        refreshDisplay();
        // The banner follows IsInReconnectingState at this moment; onReconnectingChanged keeps it
        // up to date after that.
        reconnectingView.setVisibility(TrillianAPI.GetInstance().IsInReconnectingState() ? View.VISIBLE : View.GONE);
        AVCallStuff.GetInstance().SetUpTopActiveCallBarUI(activeCallBar);
    }

    // Open a chat with the selected contact(s) or hand the input over to a new group chat
    private void sendOrOpen(String unknownUrl) {

        // Reads the tree's selection again. With nothing selected, only the search is reset,
        // nothing is opened and the screen stays open.
        contactTree.collectSelected(selectedContacts);

// Reset the search
        searchBar.setQuery(null);
        searchBar.setContacts(null);
        contactTree.setFilter(null);

        if (selectedContacts.size() > 0) {

            if (selectedContacts.size() == 1) {
                // With a single contact, its existing chat window is reused or a new one is
                // opened; the bar is pointed at it only when a window comes back.
                MessageWindows.MessageWindow window =
                        MessageWindows.getInstance().getOrOpenWindow((ContactList.Contact)selectedContacts.firstElement());

                if (window != null) {
                    messageBar.Initialize(this, window);
                }

// Get the attached media
                Vector attachments = messageBar.GetDefaultPendingImages();

                // A non-null unknownUrl clears pending images, history and text. Attachments clear
                // the images and text, hide the keyboard and set the bar to position 0. Otherwise
                // images and history are cleared.
                if (unknownUrl != null) {
                    messageBar.ResetDefaultPendingImages();
                    messageBar.ResetDefaultEditBoxHistory();
                    messageBar.SetNewMessageEditViewCurrentText("", -1, -1, false);
                } else if (attachments != null && attachments.size() > 0) {
                    messageBar.ResetDefaultPendingImages();
                    messageBar.SetNewMessageEditViewCurrentText("", -1, -1, false);
                    Utils.ShowHideVirtualKeyboardForUiThread(false, messageBar);
                    messageBar.setPosition(0);
                } else {
                    messageBar.ResetDefaultPendingImages();
                    messageBar.ResetDefaultEditBoxHistory();
                }

                // After whichever branch ran, the bar is left with no pending images and no
                // edit-box history.
                messageBar.ResetDefaultPendingImages();
                messageBar.ResetDefaultEditBoxHistory();

// Close this screen once the window is shown
                if (window != null) {
                    // The screen finishes only when showAuthDialog returns true; if it returns
                    // false, or no window was obtained, the user stays on this screen.
                    if (window.showAuthDialog()) {
                        finish();
                    }
                }

            } else {
                // The bar text is read before any reset below. It is used only as the message
                // queued for the new group chat when no window can be obtained.
                String groupName = messageBar.GetNewMessageEditViewCurrentText();
                // Each of the three group branches first requests a group window with false, then
                // retries with true, and queues the send only if both return null. Unlike the
                // single-contact path, the group path always finishes the screen afterwards.
                Vector attachments = messageBar.GetDefaultPendingImages();

                if (unknownUrl != null) {
                    messageBar.ResetDefaultPendingImages();
                    messageBar.ResetDefaultEditBoxHistory();
                    messageBar.SetNewMessageEditViewCurrentText("", -1, -1, false);
                    MessageWindows.MessageWindow
                        window = MessageWindows.getInstance().requestGroupWindow(selectedContacts, false, null, null, null, null, null);
                    if (window != null) {
                        messageBar.Initialize(this, window);
                        window.showAuthDialog();
                    } else {
                        if ((window = MessageWindows.getInstance().requestGroupWindow(selectedContacts, true, null, null, null, null, null)) != null) {
                            messageBar.Initialize(this, window);
                            window.showAuthDialog();
                        } else {
                            // Only the URL is queued; the bar text was cleared just above. The
                            // urgent flag is sent as 1 or 0 from HasUrgentToogleOn.
                            MessageWindows.getInstance().queueSend(selectedContacts, null, null, unknownUrl, (messageBar.HasUrgentToogleOn() ? 1 : 0));
                        }
                    }
                } else if (attachments != null && attachments.size() > 0) {
                    messageBar.ResetDefaultPendingImages();
                    // The text is cleared before the window request, so only the attachments are
                    // carried into the new chat or the queued send.
                    messageBar.SetNewMessageEditViewCurrentText("", -1, -1, false);

                    MessageWindows.MessageWindow
                        window = MessageWindows.getInstance().requestGroupWindow(selectedContacts, false, null, null, null, null, null);
                    if (window != null) {
                        messageBar.Initialize(this, window);

                        Utils.ShowHideVirtualKeyboardForUiThread(false, messageBar);
                        messageBar.setPosition(0);

                        messageBar.ResetDefaultEditBoxHistory();

                        window.showAuthDialog();
                    } else {
                        if ((window = MessageWindows.getInstance().requestGroupWindow(selectedContacts, true, null, null, null, null, null)) != null) {
                            messageBar.Initialize(this, window);

                            Utils.ShowHideVirtualKeyboardForUiThread(false, messageBar);
                            messageBar.setPosition(0);

                            messageBar.ResetDefaultEditBoxHistory();

                            window.showAuthDialog();
                        } else {
                            // Queues the attachments read before the reset, with no text and no
                            // URL.
                            MessageWindows.getInstance().queueSend(selectedContacts, null, attachments, null, (messageBar.HasUrgentToogleOn() ? 1 : 0));
                        }
                    }
                } else {
                    messageBar.ResetDefaultPendingImages();
                    messageBar.ResetDefaultEditBoxHistory();

                    MessageWindows.MessageWindow
                        window = MessageWindows.getInstance().requestGroupWindow(selectedContacts, false, null, null, null, null, null);
                    if (window != null) {
                        messageBar.Initialize(this, window);
                        window.showAuthDialog();
                    } else {
                        if ((window = MessageWindows.getInstance().requestGroupWindow(selectedContacts, true, null, null, null, null, null)) != null) {
                            messageBar.Initialize(this, window);
                            window.showAuthDialog();
                        } else {
                            // groupName is the bar text read before the resets, so typed text
                            // still reaches the queued group send even though the bar was cleared.
                            MessageWindows.getInstance().queueSend(selectedContacts, groupName, null, null, (messageBar.HasUrgentToogleOn() ? 1 : 0));
                        }
                    }
                }

// Exit this
                finish();
            }
        }
    }

    @Override
    public void onContactListChanged() {
        refreshDisplay();
    }

    @Override
    public void OnMessageBeforeSending() {
        // A send from the bar is routed to a chat for the current selection before anything else
        // happens.
        sendOrOpen(null);
    }

    @Override
    public void OnNewMessageEditOnFocusChange(boolean shown) {
        // Dimming the tree to 0.2 and showing the overlay go together; the overlay's touch
        // listener tests the same alpha against 0.9.
        contactTree.setAlpha(shown ? 0.2F : 1.0F);
        dimOverlay.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCallStateChanged(final boolean show) {
        // The call bar is a view, so the update is posted to the UI thread instead of running on
        // the thread that delivered the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AVCallStuff.GetInstance().SetUpTopActiveCallBarUI(activeCallBar);
            }
        });
    }

    @Override
    public void onConnectionStateChanged(boolean connected, boolean reconnecting) {
        refreshDisplay();
    }

    @Override
    public void onReconnectingChanged(final boolean reconnecting) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Errors are swallowed so that a view problem in the posted update cannot
                    // throw on the UI thread.
                    reconnectingView.setVisibility(reconnecting ? View.VISIBLE : View.GONE);
                } catch (Throwable ex) {

                }
            }
        });
    }

    @Override
    public void onIdentityUpdated(ConnectionManager.Identity identity, boolean active) {
    }

    @Override
    public void onIdentityAdded(ConnectionManager.Identity identity) {
    }

    @Override
    public void onIdentityRemoved(ConnectionManager.Identity identity) {
    }

    @Override
    public void onConnectionAdded(ConnectionManager.Connection2 session) {
    }

    @Override
    public void onConnectionUpdated(ConnectionManager.Connection2 session, boolean statusChangeOnly) {
        refreshDisplay();
    }

    @Override
    public void onSessionStatusUpdated() {
        refreshDisplay();
    }

    @Override
    public boolean OnImageAdd() {
        // Adding an image goes through the same routing as a send, with no URL; the method then
        // returns false to the bar.
        sendOrOpen(null);
        return false;
    }

    @Override
    public void OnAudioVideoMessageBeforeSending(String searchText) {
        // The string from the bar becomes sendOrOpen's unknownUrl, so any non-null value takes the
        // URL branch for both single and group selections.
        sendOrOpen(searchText);
    }

    // Hides the loading indicator once the pending user search is answered
    @Override
    public void onUserSearchCompleted(String query, String result) {
        // The spinner is hidden only when the response's query equals the last sent query; a late
        // answer to an older query leaves it on.
        if (StringUtils.areEqual(pendingSearchQuery, query)) {
            setLoading(false);
        }
    }

    public void onLoginFinished() {
    }

    public void onSignedOut() {
    }

    @Override
    public void onIdentitiesCleared() {
    }

    @Override
    public void onConnectionMapped(int oldConId, int newConId) {
    }

    @Override
    public void onConnectionRemoved(ConnectionManager.Connection2 con) {
    }

    public void onSyncStateChanged(boolean syncing) {
    }

    @Override
    public void onIdentityAccountAdded(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account) {
    }

    @Override
    public void onIdentityAccountRemoved(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account) {
    }

    @Override
    public void onIdentityAccountUpdated(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account) {

    }

    @Override
    public void onOptionSet(String optionName, String optionValue) {
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onSelectionChanged(Vector contacts) {

// Nothing selected, hide the selection bars
        if (contacts.size() <= 0) {
            multiSelectBar.setVisibility(View.GONE);
            messageBar.setVisibility(View.GONE);
            secondaryActions.setVisibility(View.GONE);

        }
        else {
            // On servers below protocol 4, selecting two or more contacts shows the multi-select
            // bar instead of the message bar, and a single contact shows the message bar. From
            // protocol 4 on, the message bar is shown for any non-empty selection; for example,
            // three contacts on protocol 3 show the multi-select bar.
            if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 4) {
// Older servers need the multi-selection bar for groups
                if (contacts.size() > 1) {
                    multiSelectBar.setVisibility(View.VISIBLE);
                    messageBar.setVisibility(View.GONE);
                    secondaryActions.setVisibility(View.GONE);
                }
                else {
                    multiSelectBar.setVisibility(View.GONE);
                    messageBar.setVisibility(View.VISIBLE);
                }
            }
            else {
                multiSelectBar.setVisibility(View.GONE);
                messageBar.setVisibility(View.VISIBLE);
            }
        }

        // The search bar receives the new selection and its query is reset to empty; then
        // updateMessageBar sets the bar up for the new selection.
        searchBar.setContacts(contacts);
        searchBar.setQuery("");

        updateMessageBar();
    }

    @Override
    public void onContactCreated(ContactList.Contact contact) {
    }
    @Override
    public void onContactRemoved(ContactList.Contact contact) {
        refreshDisplay();
    }
    @Override
    public void onContactAdded(ContactList.Contact contact) {
        refreshDisplay();
    }
    @Override
    public void onContactOnlineChanged(ContactList.Contact contact) {
        refreshDisplay();
    }
    @Override
    public void onContactIdleChanged(ContactList.Contact contact) {
    }
    @Override
    public void onContactBlocked(ContactList.Contact contact) {
    }
    @Override
    public void onContactUnblocked(ContactList.Contact contact) {
    }
    @Override
    public void onContactPending(ContactList.Contact contact) {
    }
    @Override
    public void onContactAvatarUpdated(ContactList.Contact contact) {
    }
    @Override
    public void onContactInfoChanged(ContactList.Contact contact) {
    }
    public void onCountChanged(int alertCount, int unreadCount) {
    }
    @Override
    public void onContactAvatarChanged(ContactList.Contact contact) {
    }
    @Override
    public void onContactRenamed(ContactList.Contact contact) {
    }
    @Override
    public void onContactAliasChanged(ContactList.Contact contact, String oldAlias, String newAlias) {
    }
    @Override
    public void onContactNicknameChanged(ContactList.Contact contact) {
    }
    @Override
    public void onContactListReset() {
        refreshDisplay();
    }

    @Override
    public void onContactGroupChanged(ContactList.Contact contact) {
    }
    @Override
    public void onContactMoved(ContactList.Contact contact, ContactList.Contact from, ContactList.Contact to) {
    }
    @Override
    public void onContactFoundInSearch(ContactList.Contact contact) {
    }
    @Override
    public void onContactMuted(ContactList.Contact contact) {
    }
    @Override
    public void onContactTypingChanged(ContactList.Contact contact) {
    }
    @Override
    public void onStatusMessageUpdated(ContactList.Contact contact) {
    }
    @Override
    public void onBatchFinished(boolean wasConnectionBatch) {
        refreshDisplay();
    }
    @Override
    public void onBatchOperationsComplete() {
    }

    private void refreshDisplay() {
    }

    @Override
    public boolean matchesExternal(ContactList.Contact contact) {
        // The tree's external match accepts every contact, so no extra filtering is applied here.
        return true;
    }

    /**
     * LinearLayout that lets the search container wrap its content,
     * and gives it the remaining weight only when it grows taller
     * than the list container.
     */
    public static final class RootGroup extends LinearLayout {
        /**
         * Set by AllContactsScreen.onCreate; onMeasure dereferences it, so a RootGroup measured
         * without an owner throws.
         */
        AllContactsScreen owner;

        public RootGroup(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

// Unset the weight so that the height is measured
// purely as a wrap_content
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)owner.searchContainer.getLayoutParams();
            // Each pass starts from weight 0 and WRAP_CONTENT, so a weight set by an earlier
            // measure never carries over. The first measure therefore gives the container's
            // natural height.
            params.weight = 0f;
            params.height = LayoutParams.WRAP_CONTENT;
            owner.searchContainer.setLayoutParams(params);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int pickerHeight = owner.searchContainer.getMeasuredHeight();
            int contactHeight = owner.listContainer.getMeasuredHeight();

// Is the search container too big?
            if (pickerHeight > contactHeight) {
                params.weight = 1f;
                params.height = 0;
                owner.searchContainer.setLayoutParams(params);

// Remeasure with the weighted search container
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }


    private void setLoading(final boolean yes) {

        // Posted through ActivityQueue so it can be called from the delayed search runnable and
        // from listener callbacks alike. The spinner is looked up on each run; a missing view is
        // ignored and errors are swallowed.
        ActivityQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {

                try {
                    View loadingIcon =
                            (ProgressBar) AllContactsScreen.this.findViewById(ResourceIds2.resId2131427746);
                    if (loadingIcon != null) {
                        loadingIcon.setVisibility(yes ? View.VISIBLE : View.GONE);
                        loadingIcon.requestLayout();
                    }
                } catch (Throwable e) {

                }
            }
        });

    }

    /**
     * Static, so one counter is shared by every instance of this screen; a new query in any
     * instance also cancels a delayed search scheduled by another.
     */
    private static int searchSequence;


}
