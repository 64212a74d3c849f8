/*
 * Shows the members of the current group chat in a RecyclerView, grouped into operator, voiced and
 * regular sections, followed by a card with add-people and leave buttons. The chat is read from
 * the static chatSession, or from fallbackContact when no session is set. Callbacks from
 * MessageWindows and ContactList call reloadContacts. It builds a sorted contact Vector, inline or
 * on BackgroundExecutor for large lists, serializes it, and posts ApplyRowsTask, which rebuilds
 * rows on the UI thread only when the serialized text changed. SwipeActionHelper shows op/voice
 * actions on the left and kick on the right of a member row; a tap on an action sends a mode, kick
 * or leave request. Listeners are registered in onResume and removed in onPause.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Vector;

import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

public class GroupChatInfoFragment extends BaseFragment
        implements MessageWindows.MessageWindowListener, ContactList.ContactListListener {

    /**
     * Static, so the static helpers and tasks read it directly without a fragment reference;
     * currentContact falls back to fallbackContact while it is null.
     */
    public static MessageWindows.MessageWindow chatSession;
    /**
     * Read only while chatSession is null. In that case loadContactRows can list members only from
     * this contact's member names, because the participant path needs a session.
     */
    public static ContactList.Contact fallbackContact;

    public RecyclerView recyclerView;
    public ContactListAdapter adapter;
    public SwipeActionHelper swipeHelper;
    public TextView emptyMessageView;
    public String title = null;
    public boolean pending = false;
    /**
     * Set in onDestroyView and cleared by each reloadContacts. loadContactRows checks it between
     * contacts to abandon a load, and the posted tasks skip their work while it is set.
     */
    public boolean destroyed = false;
    /**
     * The adapter's data, rebuilt on the UI thread by ApplyRowsTask: optional heading rows, one
     * row per member, then one trailing no-argument ListItem that renders as the button card.
     */
    public final Vector<ListItem> rows = new Vector<>();
    /**
     * Serialized form of the list last applied to rows; ApplyRowsTask compares a new load against
     * it and skips unchanged results.
     */
    public String shownRowsText = null;

    /**
     * Reads the static once into a local, so the null check and the field access use the same
     * session even if chatSession changes on another thread.
     */
    public static ContactList.Contact currentContact() {
        MessageWindows.MessageWindow s = chatSession;
        return s != null ? s.contact : fallbackContact;
    }
    /**
     * The session counts as ready if MessageWindows still holds it or if the contact is still found
     * in AvatarStore. Any exception counts as not ready.
     */
    public static boolean isSessionReady() {
        try {
            if (chatSession != null && MessageWindows.getInstance().hasSession(chatSession)) return true;
            ContactList.Contact c = currentContact();
            return c != null && ContactList.getInstance().getContacts(c.getGroup(), c.getName()) != null;
        } catch (Throwable t) { return false; }
    }

    /**
     * Navigates the activity's nav host to this screen. When AnimationFlags.enabled is set it uses
     * the shared-axis X enter, exit and pop animations; otherwise every animation argument is -1,
     * so no animation runs. Any exception, such as a missing nav host, is logged and the current
     * screen stays.
     */
    public static void openGroupChatInfo(Activity activity) {
        try {
            NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
            NavOptions navOptions = AnimationFlags.enabled ? new NavOptions(false, false, -1, false, false,
                    R.anim.m3_shared_axis_x_enter,
                    R.anim.m3_shared_axis_x_exit,
                    R.anim.m3_shared_axis_x_pop_enter,
                    R.anim.m3_shared_axis_x_pop_exit) : new NavOptions(false, false, -1, false, false, -1, -1, -1, -1);
            nav.navigate(R.id.groupChatInfoFragment, null, navOptions);
        } catch (Throwable t) { ErrorLogger.log(t, new StringBuilder("::Display: nav exception: "), "Trillian/UI"); }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.group_chat_info_screen, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            TypedValue tv = new TypedValue();
            // resolveAttribute with resolveRefs true follows references. A non-zero resourceId is
            // used as a background resource, otherwise data holds a plain color value. Any failure
            // leaves the layout's own background.
            requireActivity().getTheme().resolveAttribute(R.attr.GroupedSettings_backgroundColor, tv, true);
            if (tv.resourceId != 0) view.setBackgroundResource(tv.resourceId);
            else view.setBackgroundColor(tv.data);
        } catch (Throwable ignored) {}

        setUpView();

        // The host must be an AppCompatActivity or the cast throws; a host without a support
        // action bar simply gets no title.
        androidx.appcompat.app.AppCompatActivity host = (androidx.appcompat.app.AppCompatActivity) requireActivity();
        androidx.appcompat.app.ActionBar actionBar = host.getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.TEXT__MessageWindowScreen__MENU__GroupChatInfoScreen);

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // With no item animator, the full notifyDataSetChanged reloads redraw rows at once instead
        // of running change animations.
        recyclerView.setItemAnimator(null);
        adapter = new ContactListAdapter();
        recyclerView.setAdapter(adapter);

        // Swipe actions: op/voice toggles on one side, kick on the other
        swipeHelper = new SwipeActionHelper(recyclerView, new SwipeActionHelper.ActionSource() {
            // The ActionSource is asked at open time for every row, so permissions reflect the
            // session state at the moment of the swipe or long press. Returning null leaves that
            // side empty.
            @Override
            public final ArrayList primaryActions(View item) {
                ContactList.Contact contact = contactAt(item);
                if (contact == null || chatSession == null) return null;
                // The op/voice side needs a member contact, a live session, a server protocol
                // version of at least 14 and the user being an operator; any failing check hides
                // it.
                if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 14) return null;
                if (!isSelfOperator()) return null;

                // The chat contact's integer attribute keyed by the member name is a bit mask: bit
                // 1 is op, bit 2 is voice, the same bits SetModeTask sends. For example, m = 3
                // yields the labels Deop and Unvoice.
                int m = chatSession.contact.getIntAttribute(contact.getName());
                boolean isOp = (m & 1) != 0;
                boolean isVoice = (m & 2) != 0;

                ArrayList actions = new ArrayList();
                // Both current flags go into each toggle, so flipping one mode resends the other
                // unchanged.
                actions.add(SwipeActionHelper.SwipeAction.create(-16745729, R.drawable.emo_star_32dp,
                        isOp ? "Deop" : "Op",
                        new ToggleOperatorAction(GroupChatInfoFragment.this, contact, isOp, isVoice)));
                actions.add(SwipeActionHelper.SwipeAction.create(-13318311,
                        isVoice ? R.drawable.ic_call_microphone_slash : R.drawable.ic_call_microphone,
                        isVoice ? "Unvoice" : "Voice",
                        new ToggleVoiceAction(GroupChatInfoFragment.this, contact, isOp, isVoice)));
                return actions;
            }

            @Override
            public final ArrayList secondaryActions(View item) {
                ContactList.Contact contact = contactAt(item);
                if (contact == null) return null;
                boolean allowed;
                try {
                    // The kick side needs protocol version 9 or higher, a lower threshold than the
                    // op/voice side, plus operator status. Any exception while checking counts as
                    // not allowed.
                    allowed = chatSession != null
                            && TrillianAPI.GetInstance().GetServerProtocolVersion() >= 9
                            && isSelfOperator();
                } catch (Throwable ignored) { allowed = false; }
                if (!allowed) return null;

                ArrayList actions = new ArrayList();
                // KickMemberAction goes through leaveOrKick, so a row whose name matches the own
                // account name leaves the channel instead of kicking.
                KickMemberAction kickAction = new KickMemberAction(0, GroupChatInfoFragment.this, contact);
                // Built with the full constructor so it is marked destructive; the op/voice
                // actions use create, which passes false.
                actions.add(new SwipeActionHelper.SwipeAction(-50384, R.drawable.ic_swipe_delete, "Kick", true, kickAction));
                return actions;
            }
        });
        // The helper works in three roles: as an item decoration it paints the action areas, as a
        // touch listener it drives swipes, and the attach listener resets recycled rows. All three
        // must be registered for swipes to work.
        recyclerView.addItemDecoration(swipeHelper);
        recyclerView.addOnItemTouchListener(swipeHelper.touchListener);
        recyclerView.addOnChildAttachStateChangeListener(new SwipeAttachStateListener(swipeHelper));
        // While a row is open, the list asks its parents not to intercept touches, so a horizontal
        // drag is not taken by an enclosing scroll container.
        swipeHelper.stateListener = new SwipeStateHandler(this, 3);
        // 60 dp per action button; at density 2.0 each action is 120 px wide. The helper's
        // constructor already computes the same value.
        swipeHelper.actionWidth = 60.0F * swipeHelper.recyclerView.getResources().getDisplayMetrics().density;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(RecyclerView v, int scrollState) {
                // Any scroll that starts closes the open row with animation, so its actions are
                // not left drawn beside a row that moved.
                if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    SwipeActionHelper helper = swipeHelper;
                    if (helper != null) helper.closeActions(true);
                }
            }
        });
        emptyMessageView = (TextView) view.findViewById(R.id.ContactListScreen_ContactListTree_EmptyMessage);
        // Without a session the empty view is left as inflated; onResume then schedules a refresh
        // that updates it.
        if (chatSession != null) refreshEmptyView();
    }

    @Override
    public final void onDestroyView() {
        // Set before super, so background loads and posted tasks already in flight stop touching
        // the rows and views being torn down.
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Both listeners are removed here and re-added in onResume, so callbacks reach this
        // fragment only while it is resumed.
        MessageWindows.getInstance().listeners.removeElement(this);
        ContactList.getInstance().removeListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        MessageWindows.getInstance().addListener(this);
        ContactList.getInstance().addListener(this);
        // When neither the session nor the contact is available, a refresh is posted instead. It
        // reloads if the session is ready by then, or otherwise only updates the empty view.
        if (!isSessionReady()) {
            scheduleRefresh();
            return;
        }
        reloadContacts();
    }

    // --- Data refresh ---
    public final void scheduleRefresh() {
        // Posting to the view runs the task later on the UI thread. Without a view, before
        // onViewCreated or after the view is gone, it runs at once, and the task returns early if
        // the fragment is destroyed or not added.
        View host = getView();
        ScheduledRefreshTask runnable = new ScheduledRefreshTask(this, 0);
        if (host != null) {
            host.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Nothing happens without a chat contact. It clears destroyed, so a reload after the view was
     * recreated is not dropped by the checks in loadContactRows and the tasks.
     */
    public final void reloadContacts() {
        ContactList.Contact contact = currentContact();
        if (contact == null) return;
        destroyed = false;
        MessageWindows.MessageWindow session = chatSession;
        int participantCount = session != null ? session.participants.size() : 0;
        // More than 750 session participants, or more than 750 members on the contact, counts as
        // heavy. Example: 800 participants and 10 members shows the empty view and loads on
        // BackgroundExecutor; smaller lists load on the calling thread.
        boolean heavy = participantCount > 750 || contact.getMemberCount() > 750;
        if (heavy) {
            // requireActivity throws if the fragment is no longer attached.
            requireActivity().runOnUiThread(new ShowProgressTask(this, 2));
            BackgroundExecutor.execute(new LoadRowsTask(this, 3));
        } else {
            loadContactRows();
        }
    }

    // --- Refresh callbacks ---
    @Override public final void onContactRemoved(ContactList.Contact contact) {
        // When the removed contact has this chat's name and the session is no longer ready, the
        // reload is deferred through scheduleRefresh; any other removal reloads at once, since the
        // removed contact may be a shown member.
        ContactList.Contact expected = currentContact();
        if (expected != null && contact != null
                && StringUtils.sameName(contact.name, expected.name) && !isSessionReady()) {
            scheduleRefresh();
        } else {
            reloadContacts();
        }
    }

    /**
     * For a small list, reloadContacts has already queued ApplyRowsTask, and ScreenUpdateTask then
     * notifies the adapter and updates the empty view once more.
     */
    @Override public final void onContactListReset() { reloadContacts(); requireActivity().runOnUiThread(new ScreenUpdateTask(this, 2)); }
    /**
     * Only the removal of this chat's own window, or of a window whose contact has the same name
     * as the chat contact, triggers a refresh; other windows are ignored.
     */
    @Override public final void onWindowRemove(MessageWindows.MessageWindow window) {
        if (window == null) return;
        ContactList.Contact contact = currentContact();
        if (window != chatSession) {
            if (contact == null) return;
            ContactList.Contact participant = window.contact;
            if (participant == null || !StringUtils.sameName(participant.name, contact.getName())) return;
        }
        scheduleRefresh();
    }

    /**
     * Group, nicklist, member and list-loaded events all trigger a full reload, which
     * ApplyRowsTask skips when the serialized result is unchanged.
     */
    @Override public final void onGroupsChanged() { reloadContacts(); }
    @Override public final void onNicklistBatchCompleted(MessageWindows.MessageWindow window) { reloadContacts(); }
    public final void onContactMembersChanged(ContactList.Contact contact) { reloadContacts(); }
    @Override public final void onContactSelected(ContactList.Contact contact) { refreshEmptyView(); }
    /**
     * runOnUiThread runs the updater at once on the UI thread and posts it from other threads;
     * requireActivity throws when detached.
     */
    public final void refreshEmptyView() {
        requireActivity().runOnUiThread(new EmptyViewUpdater(this));
    }
    @Override public final void onContactListLoaded() { reloadContacts(); }

    // unused callbacks
    public final void onLoginStarted() {}
    public final void onLogout() {}
    public final void onSessionVisibilityChanged(MessageWindows.MessageWindow session, boolean visible) {}
    public final void onReconnecting() {}
    public final void onSessionMessagesCleared(MessageWindows.MessageWindow session) {}
    @Override public final void onConnected() {}
    public final void onMessageQueueEmpty() {}
    @Override public final void onContactBlocked(ContactList.Contact contact) {}
    @Override public final void onContactMoved(ContactList.Contact contact) {}
    @Override public final void onContactRenamed(ContactList.Contact contact) {}
    @Override public final void onSyncFinished() {}
    public final void onSessionDeactivated(MessageWindows.MessageWindow session) {}
    public final void onSessionTyping(MessageWindows.MessageWindow session) {}
    @Override public final void onUnreadMessageChanged(int count, byte[] sender, ChatMessageItem item, MessageWindows.MessageWindow window, String text, boolean sessionReady, boolean muted, boolean failed, boolean edited, boolean history) {}
    public final void onIdle() {}
    public final void onSessionOpened(MessageWindows.MessageWindow session) {}
    public final void onContactStatusChanged(ContactList.Contact contact) {}
    public final void onSessionUpdated(MessageWindows.MessageWindow session) {}
    @Override public final void onContactAvatarChanged(ContactList.Contact contact) {}
    @Override public final void onDisconnected() {}
    public final void onNotice(String arg1) {}
    public final void onSessionUnreadChanged(MessageWindows.MessageWindow session, boolean unread) {}
    public final void onTransferProgress(int arg1, int arg2, int arg3, int arg4, int arg5, String arg6) {}
    public final void onSessionFocused(MessageWindows.MessageWindow session) {}
    public final void onServerEvent(int arg1, int arg2, String arg3, String arg4, String arg5) {}

    @Override public final void onContactAdded(ContactList.Contact contact) {}
    @Override public final void onAccountsChanged() {}
    @Override public final void onContactUnblocked(ContactList.Contact contact) {}
    public final void onSettingsChanged() {}
    public final void onSessionsCleared() {}
    public final void onContactTyping(ContactList.Contact contact) {}
    public final void onSyncStarted() {}
    public final void onSessionTitleChanged(MessageWindows.MessageWindow session) {}
    public final void onSessionActivated(MessageWindows.MessageWindow session) {}
    public final void onAwayChanged(boolean hidden) {}
    /**
     * When a shown row's contact has the updated name, compared ignoring case, the adapter is
     * notified once on the UI thread, even if several rows match. Any exception, including
     * requireActivity failing when detached, is ignored.
     */
    @Override public final void onContactUpdated(ContactList.Contact contact) {
        try {
            if (adapter == null || contact == null || contact.getName() == null) return;
            for (ListItem item : rows) {
                if (item.contact != null && contact.getName().equalsIgnoreCase(item.contact.getName())) {
                    requireActivity().runOnUiThread(new RowsChangedTask(this, 0));
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }
    public final void onContactAuthorized(ContactList.Contact contact) {}
    public final void onStatusChanged() {}
    public final void onAvatarsChanged() {}
    public final void onSessionMuted(MessageWindows.MessageWindow session, boolean muted) {}

    // --- Swipe action helpers ---
    public final ContactList.Contact contactAt(View item) {
        // Maps a row view back to its contact through the adapter position. Views no longer bound
        // yield NO_POSITION and return null, as do heading and card rows, whose contact is null.
        if (recyclerView == null) return null;
        int pos = recyclerView.getChildAdapterPosition(item);
        if (pos != RecyclerView.NO_POSITION && pos >= 0 && pos < rows.size()) {
            return rows.get(pos).contact;
        }
        return null;
    }

    /**
     * Either source is enough: the op bit in the chat contact's mask keyed by the own account
     * name, or the session participant for that account marked as operator. Any exception counts
     * as not an operator.
     */
    public static boolean isSelfOperator() {
        try {
            if (chatSession == null) return false;
            ContactList.Contact self = chatSession.contact;
            if ((self.getIntAttribute(self.getAccountName()) & 1) != 0) return true;
            MessageWindows.MessageWindow.Participant me = chatSession.findParticipant(chatSession.contact.getAccountName());
            return me != null && me.isOperator;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The name is compared with the account name ignoring case. A match leaves the channel; any
     * other name is kicked from a background task.
     */
    public final void leaveOrKick(ContactList.Contact contact) {
        if (contact == null || chatSession == null) return;
        String contactName = contact.getName();
        if (contactName != null && contactName.equalsIgnoreCase(chatSession.contact.getAccountName())) {
            leaveChannel();
        } else {
            BackgroundExecutor.execute(new KickMemberTask(contact, 0));
        }
    }

    /**
     * The leave request and the navigation are wrapped separately, so a failed request still
     * navigates away. It pops back to the launch pad if that is on the back stack, else navigates
     * up, and finishes the activity if neither succeeds.
     */
    public final void leaveChannel() {
        try {
            TrillianAPI.GetInstance().GroupChatLeave(chatSession.contact.getGroup(), chatSession.contact.getName(), chatSession.getWindowId());
        } catch (Throwable t) {
            ErrorLogger.log(t, new StringBuilder("::leaveChannel: exception: "), "Trillian/UI");
        }
        try {
            View view = requireView();
            if (!Navigation.findNavController(view).popBackStack(R.id.launchPadFragment, false) && !Navigation.findNavController(view).navigateUp())
                requireActivity().finish();
        } catch (Throwable t) {
            ErrorLogger.log(t, new StringBuilder("::leaveChannel: exception: "), "Trillian/UI");
        }
    }

    // --- Row model ---
    public static final class ListItem {
        /**
         * Each constructor fills one shape: a title makes a section heading (view type 1), a
         * contact makes a member row (type 0), and the no-argument form sets header, which the
         * adapter renders as the button card (type 2).
         */
        public final String title;
        public final ContactList.Contact contact;
        public final boolean header;
        public ListItem(String title) { this.title = title; this.contact = null; this.header = false; }
        public ListItem(ContactList.Contact contact) { this.title = null; this.contact = contact; this.header = false; }
        public ListItem() { this.title = null; this.contact = null; this.header = true; }
    }

    public static final class ActionItem {
        public final String title;
        public final int iconRes;
        public final boolean destructive;
        public final Runnable action;
        public ActionItem(String title, int iconRes, boolean destructive, Runnable action) {
            this.title = title; this.iconRes = iconRes; this.destructive = destructive; this.action = action;
        }
    }

    // --- ViewHolders ---
    public static final class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public HeaderViewHolder(TextView tv) { super(tv); titleView = tv; }
    }

    /**
     * container is the fixed item view that carries the click listeners; contentView caches the
     * row view from bindContactRow so it can be passed back for reuse on the next bind.
     */
    public static final class ContactViewHolder extends RecyclerView.ViewHolder {
        public final FrameLayout container;
        public View contentView;
        public ContactViewHolder(FrameLayout container) { super(container); this.container = container; }
    }

    /**
     * Holds the three children of the button card so binding can toggle their visibility without
     * looking them up.
     */
    public static final class ButtonViewHolder extends RecyclerView.ViewHolder {
        public final TextView addButton;
        public final View divider;
        public final TextView leaveButton;
        public ButtonViewHolder(LinearLayout card, TextView addButton, View divider, TextView leaveButton) {
            super(card); this.addButton = addButton; this.divider = divider; this.leaveButton = leaveButton;
        }
    }

    // --- Adapter ---
    public final class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Gives the static listener classes access to the outer fragment through the adapter they
         * hold.
         */
        final GroupChatInfoFragment fragment() { return GroupChatInfoFragment.this; }

        @Override
        public final int getItemCount() {
            return rows.size();
        }

        /**
         * Maps rows to view types: the card item (header true) is 2, a titled heading is 1, and a
         * member row is 0.
         */
        @Override
        public final int getItemViewType(int position) {
            ListItem item = rows.get(position);
            if (item.header) return 2;
            return item.title != null ? 1 : 0;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem item = rows.get(position);
            // The card's add button shows when canEditMembers allows it, and the leave button
            // shows only while the chat contact is joined. Listeners are set again on each bind.
            if (holder instanceof ButtonViewHolder) {
                ButtonViewHolder buttons = (ButtonViewHolder) holder;
                TextView addButton = buttons.addButton;
                TextView leaveButton = buttons.leaveButton;
                View divider = buttons.divider;
                boolean chatIsOpened = false;
                try {
                    MessageWindows.MessageWindow session = chatSession;
                    // Any exception while reading the joined state counts as not joined, which
                    // hides the leave button.
                    chatIsOpened = session != null && session.contact != null && session.contact.isJoined();
                } catch (Throwable t) {}
                int visibility = canEditMembers() ? View.VISIBLE : View.GONE;
                addButton.setVisibility(visibility);
                leaveButton.setVisibility(chatIsOpened ? View.VISIBLE : View.GONE);
                // Divider only when both buttons visible
                boolean showDivider = visibility == View.VISIBLE && chatIsOpened;
                divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
                addButton.setOnClickListener(new AddPeopleClickListener(this));
                leaveButton.setOnClickListener(new ActionClickListener(this, 1));
                return;
            }
            if (holder instanceof HeaderViewHolder) {
                ((HeaderViewHolder) holder).titleView.setText(item.title);
                return;
            }

            ContactViewHolder vh = (ContactViewHolder) holder;
            ContactList.Contact contact = item.contact;
            ContactList.Contact displayContact = null;
            MessageWindows.MessageWindow session = chatSession;
            // The session participant's contact supplies the avatar when there is one; otherwise
            // ContactListTreeView.resolveAvatarContact picks it. Member rows must have a non-null
            // contact, since getName is called on it.
            MessageWindows.MessageWindow.Participant p = session != null ? session.findParticipant(contact.getName()) : null;
            if (p == null || p.getContact() == null) {
                displayContact = ContactListTreeView.resolveAvatarContact(contact);
            } else {
                displayContact = p.contact;
            }
            // Contacts in the group named ASTRA are passed indent 17, all others indent 1.
            boolean isAstra = StringUtils.sameName(contact.getGroup(), "ASTRA");
            int indent = isAstra ? 17 : 1;
            String displayName = contact.resolveDisplayName(null);
            View cachedView = vh.contentView;
            ViewGroup clipLayout = vh.container;
            // bindContactRow may reuse the cached view or return a different one. A new view
            // replaces the container's content and becomes the cache.
            View result = ContactListTreeHelper.bindContactRow(contact, displayContact, displayName, false, cachedView, clipLayout, indent, null);
            if (result != vh.contentView) {
                clipLayout.removeAllViews();
                // addView throws for a view that still has a parent, so a returned view attached
                // elsewhere is detached first.
                if (result.getParent() instanceof ViewGroup) {
                    ((ViewGroup) result.getParent()).removeView(result);
                }
                clipLayout.addView(result);
                vh.contentView = result;
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Section heading built in code: 16 dp padding on three sides and 6 dp at the bottom;
            // at density 3.0 that is 48 px and 18 px.
            if (viewType == 1) {
                float dp = parent.getResources().getDisplayMetrics().density;
                TextView header = new TextView(parent.getContext());
                header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int px = (int)(16 * dp);
                int bot = (int)(6 * dp);
                header.setPadding(px, px, px, bot);
                header.setTextSize(13);
                header.setAllCaps(true);
                header.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
                header.setTextColor(0xFF969696);
                return new HeaderViewHolder(header);
            }
            // The button card takes its background and divider colors from the dark or light
            // variants, depending on DisplayUtils.isDark.
            if (viewType == 2) {
                android.content.Context ctx = parent.getContext();
                float dp = parent.getResources().getDisplayMetrics().density;
                boolean isDark = DisplayUtils.getInstance().isDark();
                int bgRes = isDark ? R.color.launchpad_settings_card_bg_dark : R.color.launchpad_settings_card_bg_light;
                int cardBg = DisplayUtils.getInstance().getColor(bgRes);
                int dividerRes = isDark ? R.color.launchpad_settings_divider_dark : R.color.launchpad_settings_divider_light;
                int dividerColor = DisplayUtils.getInstance().getColor(dividerRes);

                LinearLayout card = new LinearLayout(ctx);
                card.setOrientation(LinearLayout.VERTICAL);
                RecyclerView.LayoutParams cardLp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cardLp.leftMargin = cardLp.rightMargin = (int)(16 * dp);
                cardLp.topMargin = (int)(20 * dp);
                cardLp.bottomMargin = (int)(24 * dp);
                card.setLayoutParams(cardLp);
                android.graphics.drawable.GradientDrawable cardBgDrawable = new android.graphics.drawable.GradientDrawable();
                cardBgDrawable.setColor(cardBg);
                cardBgDrawable.setCornerRadius(12.0f * dp);
                card.setBackground(cardBgDrawable);
                // Clipping to the 12 dp rounded outline keeps the buttons' pressed backgrounds
                // inside the card's corners.
                card.setClipToOutline(true);

                int accentColor = DisplayUtils.getInstance().accentColor();
                TextView addBtn = createRowText(ctx, dp, getString(R.string.TEXT__GroupChatInfoScreen__BUTTON_AddMorePeople), accentColor);
                // Divider view
                View divider = new View(ctx);
                // Half a dp tall but at least one pixel; at density 1.5, 0.75 truncates to 0 and
                // Math.max raises it to 1.
                LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, (int)(0.5f * dp)));
                divider.setLayoutParams(divLp);
                divider.setBackgroundColor(dividerColor);
                TextView leaveBtn = createRowText(ctx, dp, getString(R.string.TEXT__GroupChatInfoScreen__BUTTON_LeaveChat), 0xFFFF3B30);
                card.addView(addBtn);
                card.addView(divider);
                card.addView(leaveBtn);
                return new ButtonViewHolder(card, addBtn, divider, leaveBtn);
            }

            // Any other view type is a member row: an empty FrameLayout whose content is added at
            // bind time.
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ContactViewHolder vh = new ContactViewHolder(container);
            // A long press opens the row's swipe actions, and a plain tap closes any open row.
            container.setOnLongClickListener(new ContactLongClickListener(this, vh));
            container.setOnClickListener(new ContactClickListener(this, vh));
            return vh;
        }
    }

    // --- UI helpers ---
    public static boolean canEditMembers() {
        // Editing is allowed when the chat contact lacks flag bit 0x800, when the own op bit is
        // set in its mask, or when the own participant is an operator. For example, flags
        // containing 0x800 with no operator status give false. Exceptions also give false.
        try {
            MessageWindows.MessageWindow session = chatSession;
            if (session == null) return false;
            ContactList.Contact self = session.contact;
            if (self == null) return false;
            boolean allowRegular = (self.flags & 0x800) != 0x800;
            if ((self.getIntAttribute(self.getAccountName()) & 1) != 0) allowRegular = true;
            MessageWindows.MessageWindow.Participant selfParticipant = session.findParticipant(session.contact.getAccountName());
            boolean isOp = selfParticipant != null && selfParticipant.isOperator;
            return isOp || allowRegular;
        } catch (Throwable t) { return false; }
    }

    /**
     * A full-width centered button row at least 48 dp tall, with 16 dp side and 13 dp vertical
     * padding. The theme's selectableItemBackground is applied when it resolves to a resource;
     * otherwise the row has no background.
     */
    public static TextView createRowText(android.content.Context ctx, float dp, String label, int color) {
        TextView tv = new TextView(ctx);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setMinHeight((int)(48 * dp));
        tv.setGravity(Gravity.CENTER);
        int px = (int)(16 * dp);
        int py = (int)(13 * dp);
        tv.setPadding(px, py, px, py);
        tv.setText(label);
        tv.setTextColor(color);
        tv.setTextSize(16);
        try {
            TypedValue selectableBackground = new TypedValue();
            ctx.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableBackground, true);
            if (selectableBackground.resourceId != 0) tv.setBackgroundResource(selectableBackground.resourceId);
        } catch (Throwable ignored) {}
        return tv;
    }

    // --- Helpers ---
    // 0 = operator, 1 = voiced, 2 = regular member
    public static int roleOf(ContactList.Contact contact) {
        // Combines the op/voice bits from the chat contact's mask with the session participant's
        // flags, and operator wins over voice. Example: mask 2 with a participant marked operator
        // gives 0. A missing chat contact, a null contact or any exception gives 2.
        try {
            ContactList.Contact self = currentContact();
            if (self == null || contact == null) return 2;
            int flags = self.getIntAttribute(contact.getName());
            boolean cmod = (flags & 1) != 0;
            boolean voice = (flags & 2) != 0;
            MessageWindows.MessageWindow session = chatSession;
            MessageWindows.MessageWindow.Participant participant = session != null ? session.findParticipant(contact.getName()) : null;
            if (participant != null) {
                cmod = cmod || participant.isOperator;
                voice = voice || participant.hasVoice;
            }
            if (cmod) return 0;
            if (voice) return 1;
        } catch (Throwable ignored) {}
        return 2;
    }

    /**
     * Synchronized on the fragment, so an inline load and a background load never build their
     * lists at the same time. Each call fills its own local Vector and hands it to the UI thread.
     */
    public final synchronized void loadContactRows() {
        Vector rows = new Vector();
        ContactList.Contact self = currentContact();
        if (self == null) return;
        try {
            if (self.getMemberCount() > 0) {
                // Member names are the source when the chat contact reports members; session
                // participants are used only when the member count is zero or less.
                for (String name : (java.util.Vector<String>) self.getMemberNames()) {
                    if (destroyed) return;
                    // The user's own name in this group is left out of the member-name path.
                    if (MessageWindows.getInstance().isOwnName(name, self.getGroup())) continue;
                    ContactList.Contact contact = ContactList.getInstance().lookupContact(self.getService(), self.getGroup(), name);
                    // A name with no known contact gets a placeholder contact in the chat's group
                    // and service, with status offline, so every member still shows.
                    if (contact == null)
                        contact = new ContactList.Contact(self.getGroup(), name, self.getService(), name, null, null, "offline", null);
                    StringUtils.SortedList.insert(rows, new MemberOrder(), contact);
                }
            } else {
                MessageWindows.MessageWindow session = chatSession;
                if (session != null) {
                    for (MessageWindows.MessageWindow.Participant p : session.participants) {
                        if (destroyed) return;
                        // Hidden participants are left out; a participant without a contact gets a
                        // placeholder built from its name, display name, status and extra.
                        if (p.hidden) continue;
                        ContactList.Contact contact = p.getContact();
                        if (contact == null)
                            contact = new ContactList.Contact(chatSession.contact.getGroup(), p.name, chatSession.contact.getService(), p.displayName, null, null, p.status, p.extra);
                        StringUtils.SortedList.insert(rows, new ParticipantOrder(), contact);
                    }
                }
            }
        } catch (Throwable t) {
            ErrorLogger.error("Trillian/UI", "::SetListHelper: exception: " + t.toString());
        }
        // An exception is logged and the contacts gathered so far are still applied; only a
        // destroyed fragment discards the load.
        if (destroyed) return;
        // The text is built on the loading thread, so ApplyRowsTask can compare it without
        // touching the contacts again.
        String countText = serializeContacts(rows);
        requireActivity().runOnUiThread(new ApplyRowsTask(0, rows, this, countText));
    }

    public static String serializeContacts(Vector contacts) {
        // One line per contact in the form name|display name|status|role, for example
        // bob|Bob|offline|2. A change in any of these fields changes the text and forces a
        // rebuild. The capacity of 28 characters per contact is only an initial size.
        StringBuilder sb = new StringBuilder(contacts.size() * 28);
        for (Object arg : contacts) {
            ContactList.Contact contact = (ContactList.Contact) arg;
            sb.append(contact.getName()).append('|')
              .append(contact.resolveDisplayName(null)).append('|')
              .append(contact.status).append('|')
              .append(roleOf(contact)).append('\n');
        }
        return sb.toString();
    }

    public final void addSection(boolean showHeader, int role, ArrayList contacts) {
        // An empty section adds nothing, not even its heading.
        if (contacts.isEmpty()) return;
        if (showHeader) {
            String title;
            // Role 0 gets the Operators heading and role 1 the Voice heading; any other value
            // falls back to Members.
            switch (role) {
                case 0: title = getString(R.string.TEXT__GroupChatInfoScreen__Section__Operators); break;
                case 1: title = getString(R.string.TEXT__GroupChatInfoScreen__Section__Voice); break;
                default: title = getString(R.string.TEXT__GroupChatInfoScreen__Section__Members); break;
            }
            rows.add(new ListItem(title));
        }
        int i = 0;
        int count = contacts.size();
        while (i < count) {
            ContactList.Contact contact = (ContactList.Contact) contacts.get(i++);
            rows.add(new ListItem(contact));
        }
    }

    // --- Posted tasks and listeners ---
    /** Reloads once the session is ready again; until then only the empty view is refreshed. */
    public static final class ScheduledRefreshTask implements Runnable {
        private final GroupChatInfoFragment fragment;
        public ScheduledRefreshTask(GroupChatInfoFragment fragment, int kind) { this.fragment = fragment; }
        @Override public void run() {
            // Returns without work if the view was destroyed or the fragment was removed before
            // the posted task ran.
            if (fragment.destroyed || !fragment.isAdded()) return;
            if (isSessionReady()) fragment.reloadContacts();
            else fragment.refreshEmptyView();
        }
    }

    /** Shows the empty-message view while a long member list loads in the background. */
    public static final class ShowProgressTask implements Runnable {
        private final GroupChatInfoFragment fragment;
        public ShowProgressTask(GroupChatInfoFragment fragment, int kind) { this.fragment = fragment; }
        /**
         * Only shows the view; it is hidden again by EmptyViewUpdater after ApplyRowsTask fills
         * the rows.
         */
        @Override public void run() {
            if (fragment.emptyMessageView != null) fragment.emptyMessageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the member load on a background thread; the result still reaches the UI through
     * ApplyRowsTask.
     */
    public static final class LoadRowsTask implements Runnable {
        private final GroupChatInfoFragment fragment;
        public LoadRowsTask(GroupChatInfoFragment fragment, int kind) { this.fragment = fragment; }
        @Override public void run() { fragment.loadContactRows(); }
    }

    /**
     * Redraws the current rows and updates the empty view, both on the UI thread.
     */
    public static final class ScreenUpdateTask implements Runnable {
        private final GroupChatInfoFragment fragment;
        public ScreenUpdateTask(GroupChatInfoFragment fragment, int kind) { this.fragment = fragment; }
        @Override public void run() {
            if (fragment.adapter != null) fragment.adapter.notifyDataSetChanged();
            fragment.refreshEmptyView();
        }
    }

    /**
     * Rebinds all rows so an updated contact's name, status or avatar shows.
     */
    public static final class RowsChangedTask implements Runnable {
        private final GroupChatInfoFragment fragment;
        public RowsChangedTask(GroupChatInfoFragment fragment, int kind) { this.fragment = fragment; }
        @Override public void run() {
            if (fragment.adapter != null) fragment.adapter.notifyDataSetChanged();
        }
    }

    /** The empty message is shown only while there are no member rows; the button card alone counts as none. */
    public static final class EmptyViewUpdater implements Runnable {
        private final GroupChatInfoFragment fragment;
        public EmptyViewUpdater(GroupChatInfoFragment fragment) { this.fragment = fragment; }
        @Override public void run() {
            TextView empty = fragment.emptyMessageView;
            if (empty == null) return;
            // One row or none means no members: rows holding only the card has size 1 and shows
            // the message, and an empty list before the first load shows it too.
            empty.setVisibility(fragment.rows.size() <= 1 ? View.VISIBLE : View.GONE);
        }
    }

    /** Puts the loaded contacts into rows: one section per role, then the add/leave card. */
    public static final class ApplyRowsTask implements Runnable {
        private final Vector loaded;
        private final GroupChatInfoFragment fragment;
        private final String rowsText;
        public ApplyRowsTask(int kind, Vector loaded, GroupChatInfoFragment fragment, String rowsText) {
            this.loaded = loaded; this.fragment = fragment; this.rowsText = rowsText;
        }
        @Override public void run() {
            // Loads that finish after onDestroyView are dropped.
            if (fragment.destroyed) return;
            // The same serialized list as last time means nothing changed on screen.
            if (rowsText.equals(fragment.shownRowsText) && !fragment.rows.isEmpty()) return;
            // The skip applies only when rows is not empty, so the first apply after rows were
            // cleared always builds.
            fragment.shownRowsText = rowsText;
            ArrayList operators = new ArrayList();
            ArrayList voiced = new ArrayList();
            ArrayList members = new ArrayList();
            for (Object o : loaded) {
                ContactList.Contact contact = (ContactList.Contact) o;
                // Roles are evaluated again here on the UI thread, so grouping reflects the flags
                // at apply time.
                switch (roleOf(contact)) {
                    case 0: operators.add(contact); break;
                    case 1: voiced.add(contact); break;
                    default: members.add(contact); break;
                }
            }
            // Headings are shown only when the list has more than one role.
            boolean showHeaders = members.size() != loaded.size();
            // Example: 3 operators and 5 regular members give 8 loaded and 5 members, so headings
            // are shown. When everyone is regular, or nothing loaded, the counts match and no
            // headings are added.
            fragment.rows.clear();
            fragment.addSection(showHeaders, 0, operators);
            fragment.addSection(showHeaders, 1, voiced);
            fragment.addSection(showHeaders, 2, members);
            // The card item is added last on every apply, even when no member rows were added.
            fragment.rows.add(new ListItem());
            if (fragment.adapter != null) fragment.adapter.notifyDataSetChanged();
            // Called directly because this task already runs on the UI thread.
            new EmptyViewUpdater(fragment).run();
        }
    }

    /** Members sort by role, then by display name ignoring case. */
    public static final class MemberOrder implements java.util.Comparator {
        @Override public int compare(Object a, Object b) {
            ContactList.Contact x = (ContactList.Contact) a, y = (ContactList.Contact) b;
            // Role difference orders operators (0) before voiced (1) before regular (2); for
            // example, roleOf 0 minus roleOf 2 is -2.
            int r = roleOf(x) - roleOf(y);
            if (r != 0) return r;
            // String.valueOf turns a null display name into the text null, so the comparison never
            // dereferences null.
            return String.valueOf(x.resolveDisplayName(null)).compareToIgnoreCase(String.valueOf(y.resolveDisplayName(null)));
        }
    }

    /**
     * Delegates to MemberOrder, so participant lists sort the same way as member-name lists.
     */
    public static final class ParticipantOrder implements java.util.Comparator {
        @Override public int compare(Object a, Object b) { return new MemberOrder().compare(a, b); }
    }

    public static final class KickMemberTask implements Runnable {
        private final ContactList.Contact contact;
        public KickMemberTask(ContactList.Contact contact, int kind) { this.contact = contact; }
        @Override public void run() {
            // The session is read when the task runs, not when it was created; no session means no
            // request.
            MessageWindows.MessageWindow session = chatSession;
            if (session == null) return;
            try {
                TrillianAPI.GetInstance().GroupChatKick(session.getWindowId(), contact.getName());
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("::kick: exception: "), "Trillian/UI");
            }
        }
    }

    public static final class KickMemberAction implements Runnable {
        private final GroupChatInfoFragment fragment;
        private final ContactList.Contact contact;
        public KickMemberAction(int kind, GroupChatInfoFragment fragment, ContactList.Contact contact) {
            this.fragment = fragment; this.contact = contact;
        }
        /**
         * Runs from tapAction on the UI thread; the kick itself is sent from a background task.
         */
        @Override public void run() { fragment.leaveOrKick(contact); }
    }

    /** Gives or takes the operator mode, keeping voice as it is. */
    public static final class ToggleOperatorAction implements Runnable {
        private final ContactList.Contact contact;
        private final boolean isOp, isVoice;
        public ToggleOperatorAction(GroupChatInfoFragment fragment, ContactList.Contact contact, boolean isOp, boolean isVoice) {
            this.contact = contact; this.isOp = isOp; this.isVoice = isVoice;
        }
        /**
         * Reads chatSession when the action runs; without a session nothing is sent. The request
         * goes to BackgroundExecutor, off the UI thread.
         */
        @Override public void run() {
            MessageWindows.MessageWindow session = chatSession;
            if (session == null) return;
            BackgroundExecutor.execute(new SetModeTask(session, contact, !isOp, isVoice));
        }
    }

    /** Gives or takes voice, keeping the operator mode as it is. */
    public static final class ToggleVoiceAction implements Runnable {
        private final ContactList.Contact contact;
        private final boolean isOp, isVoice;
        public ToggleVoiceAction(GroupChatInfoFragment fragment, ContactList.Contact contact, boolean isOp, boolean isVoice) {
            this.contact = contact; this.isOp = isOp; this.isVoice = isVoice;
        }
        @Override public void run() {
            MessageWindows.MessageWindow session = chatSession;
            if (session == null) return;
            BackgroundExecutor.execute(new SetModeTask(session, contact, isOp, !isVoice));
        }
    }

    static final class SetModeTask implements Runnable {
        private final MessageWindows.MessageWindow session;
        private final ContactList.Contact contact;
        private final boolean op, voice;
        SetModeTask(MessageWindows.MessageWindow session, ContactList.Contact contact, boolean op, boolean voice) {
            this.session = session; this.contact = contact; this.op = op; this.voice = voice;
        }
        @Override public void run() {
            try {
                // Sends the complete mode mask, op as bit 1 and voice as bit 2. Examples: op on
                // and voice off sends 1; deop for a voiced member sends 2; both on sends 3.
                TrillianAPI.GetInstance().GroupChatSetMode(session.getWindowId(), contact.getName(), (op ? 1 : 0) | (voice ? 2 : 0));
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("::setMode: exception: "), "Trillian/UI");
            }
        }
    }

    /** Opens the add-people screen for this chat. */
    public static final class AddPeopleClickListener implements View.OnClickListener {
        public AddPeopleClickListener(ContactListAdapter adapter) {}
        @Override public void onClick(View v) {
            try {
                // The chat is handed to the next screen through its static field before
                // navigating; errors are logged and the screen stays.
                GroupChatAddPeopleFragment.sGroupChat = chatSession;
                Navigation.findNavController(v).navigate(R.id.groupChatAddPeopleFragment);
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("::Display: nav exception: "), "Trillian/UI");
            }
        }
    }

    /** Action 1 leaves the chat. */
    public static final class ActionClickListener implements View.OnClickListener {
        private final ContactListAdapter adapter;
        private final int action;
        public ActionClickListener(ContactListAdapter adapter, int action) { this.adapter = adapter; this.action = action; }
        @Override public void onClick(View v) {
            if (action == 1) adapter.fragment().leaveChannel();
        }
    }

    /** A tap on a member row closes open swipe actions. */
    public static final class ContactClickListener implements View.OnClickListener {
        private final ContactListAdapter adapter;
        private final ContactViewHolder holder;
        public ContactClickListener(ContactListAdapter adapter, ContactViewHolder holder) { this.adapter = adapter; this.holder = holder; }
        @Override public void onClick(View v) {
            GroupChatInfoFragment f = adapter.fragment();
            if (f.swipeHelper != null && f.swipeHelper.openView != null) f.swipeHelper.closeActions(true);
        }
    }

    /** A long press on a member row opens its swipe actions. */
    public static final class ContactLongClickListener implements View.OnLongClickListener {
        private final ContactListAdapter adapter;
        private final ContactViewHolder holder;
        public ContactLongClickListener(ContactListAdapter adapter, ContactViewHolder holder) { this.adapter = adapter; this.holder = holder; }
        @Override public boolean onLongClick(View v) {
            GroupChatInfoFragment f = adapter.fragment();
            if (f.swipeHelper == null) return false;
            // openActions does nothing when the row has no actions on either side, yet the long
            // press is still consumed.
            f.swipeHelper.openActions(holder.itemView);
            return true;
        }
    }

    /** Closes open swipe actions when their row is detached, so a recycled view is not shown shifted. */
    public static final class SwipeAttachStateListener implements RecyclerView.OnChildAttachStateChangeListener {
        private final SwipeActionHelper helper;
        public SwipeAttachStateListener(SwipeActionHelper helper) { this.helper = helper; }
        @Override public void onChildViewAttachedToWindow(View view) {}
        @Override public void onChildViewDetachedFromWindow(View view) {
            // Closes without animation, since the view is leaving the screen, then clears its
            // offset so a reused view starts in place.
            if (view == helper.openView) helper.closeActions(false);
            view.setTranslationX(0);
        }
    }

    /** While a row's actions are open, the list's parent may not take the touch stream. */
    public static final class SwipeStateHandler implements SwipeActionHelper.StateListener {
        private final GroupChatInfoFragment fragment;
        public SwipeStateHandler(GroupChatInfoFragment fragment, int kind) { this.fragment = fragment; }
        @Override public void onSwipeStateChanged(boolean open) {
            // Passes the open state straight through: true while actions show, false once closed.
            if (fragment.recyclerView != null) fragment.recyclerView.requestDisallowInterceptTouchEvent(open);
        }
    }

    /**
     * Horizontal swipe on a row shows the ActionSource's actions: the primary ones on the left
     * (row swiped right), the secondary ones on the right (row swiped left). A tap on an action runs it.
     */
    public static final class SwipeActionHelper extends RecyclerView.ItemDecoration {
        /**
         * Either method may return null or an empty list to leave that side without actions.
         */
        public interface ActionSource {
            ArrayList primaryActions(View item);
            ArrayList secondaryActions(View item);
        }
        public interface StateListener {
            void onSwipeStateChanged(boolean open);
        }
        /**
         * color fills the action's area behind the row; label is drawn below the icon.
         */
        public static final class SwipeAction {
            public final int color;
            public final int iconRes;
            public final String label;
            public final boolean destructive;
            public final Runnable action;
            public SwipeAction(int color, int iconRes, String label, boolean destructive, Runnable action) {
                this.color = color; this.iconRes = iconRes; this.label = label; this.destructive = destructive; this.action = action;
            }
            /**
             * Shorthand for a non-destructive action.
             */
            public static SwipeAction create(int color, int iconRes, String label, Runnable action) {
                return new SwipeAction(color, iconRes, label, false, action);
            }
        }

        public final RecyclerView recyclerView;
        public final ActionSource source;
        public StateListener stateListener;
        public float actionWidth;
        /**
         * The row that is currently translated open. It is null when no row is open, and drawing
         * and hit tests use it.
         */
        public View openView;
        /**
         * The action lists captured when the row opened; drawing, clamping and tap hits all index
         * into them, so they must match what was drawn.
         */
        public ArrayList openPrimary;
        public ArrayList openSecondary;
        private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        private final int touchSlop;
        /**
         * downX is reset when a swipe starts, and startTranslation holds the row's offset at that
         * moment, so dragging continues from the current position.
         */
        private float downX, downY, startTranslation;
        private boolean swiping;
        /**
         * The row under the finger at ACTION_DOWN; it is set to null when that row has no actions,
         * so later moves are ignored.
         */
        private View touchedView;

        public SwipeActionHelper(RecyclerView recyclerView, ActionSource source) {
            this.recyclerView = recyclerView;
            this.source = source;
            // The platform's minimum movement before a gesture counts as a drag.
            this.touchSlop = android.view.ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            this.actionWidth = 60.0F * recyclerView.getResources().getDisplayMetrics().density;
        }

        private int count(ArrayList actions) { return actions == null ? 0 : actions.size(); }

        /**
         * State is cleared before the view is animated back, so hit tests and drawing stop at
         * once. The state listener is told only when a row was actually open, and the invalidate
         * removes the drawn actions.
         */
        public void closeActions(boolean animate) {
            View v = openView;
            openView = null;
            openPrimary = openSecondary = null;
            if (v != null) {
                if (animate) v.animate().translationX(0).setDuration(150).start();
                else v.setTranslationX(0);
                if (stateListener != null) stateListener.onSwipeStateChanged(false);
            }
            recyclerView.invalidate();
        }

        /** Opens the side with actions, the secondary side first. */
        public void openActions(View item) {
            // Only one row is open at a time; a different open row closes first.
            if (openView != null && openView != item) closeActions(true);
            ArrayList primary = source.primaryActions(item);
            ArrayList secondary = source.secondaryActions(item);
            float target;
            // Secondary actions open to the left by translating negatively. Example: one kick
            // action at 120 px gives -120. With no actions on either side, the method returns with
            // nothing opened.
            if (count(secondary) > 0) target = -count(secondary) * actionWidth;
            else if (count(primary) > 0) target = count(primary) * actionWidth;
            else return;
            openView = item;
            openPrimary = primary;
            openSecondary = secondary;
            item.animate().translationX(target).setDuration(150).start();
            if (stateListener != null) stateListener.onSwipeStateChanged(true);
            recyclerView.invalidate();
        }

        /** Runs the action under x on the open row, if any; true when the tap was on an action. */
        private boolean tapAction(float x) {
            // The open row's translation tells which side is exposed: positive shows primary
            // actions left of the row's content, negative shows secondary actions right of it.
            View v = openView;
            if (v == null) return false;
            float t = v.getTranslationX();
            SwipeAction hit = null;
            if (t > 0 && x < v.getLeft() + t) {
                // Indexes count outward from the exposed edge. Example: left 0, translation 240
                // and width 120 with x = 150 gives index 1, the second primary action.
                int i = (int) ((x - v.getLeft()) / actionWidth);
                if (i >= 0 && i < count(openPrimary)) hit = (SwipeAction) openPrimary.get(i);
            } else if (t < 0 && x > v.getRight() + t) {
                // Secondary actions count from the right edge: right 1080 with x = 1000 gives
                // index 0.
                int i = (int) ((v.getRight() - x) / actionWidth);
                if (i >= 0 && i < count(openSecondary)) hit = (SwipeAction) openSecondary.get(i);
            }
            if (hit == null) return false;
            // The row closes before the action runs.
            closeActions(true);
            if (hit.action != null) hit.action.run();
            return true;
        }

        /**
         * Intercepts only what the helper must handle: taps outside or on an open row's actions,
         * and horizontal drags. Everything else passes on to the rows and the list.
         */
        public final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(RecyclerView rv, android.view.MotionEvent e) {
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        downX = e.getX(); downY = e.getY();
                        swiping = false;
                        touchedView = rv.findChildViewUnder(e.getX(), e.getY());
                        // A tap outside the open row, or on one of its actions, is taken here.
                        if (openView != null && touchedView != openView) { closeActions(true); return true; }
                        // A tap on the exposed action area is intercepted so its ACTION_UP reaches
                        // onTouchEvent and tapAction; a tap on the open row's content passes to
                        // the row.
                        if (openView != null && touchedView == openView) {
                            float t = openView.getTranslationX();
                            boolean onActions = (t > 0 && e.getX() < openView.getLeft() + t) || (t < 0 && e.getX() > openView.getRight() + t);
                            if (onActions) return true;
                        }
                        return false;
                    case android.view.MotionEvent.ACTION_MOVE:
                        // After a down on empty space, or on a row without actions, moves are
                        // ignored.
                        if (touchedView == null) return false;
                        float dx = e.getX() - downX, dy = e.getY() - downY;
                        // A drag counts as a swipe only when its horizontal distance exceeds the
                        // touch slop and the vertical distance, so vertical scrolling stays with
                        // the list.
                        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                            if (openView != touchedView) {
                                if (openView != null) closeActions(true);
                                openPrimary = source.primaryActions(touchedView);
                                openSecondary = source.secondaryActions(touchedView);
                                // A row with no actions on either side gives up the gesture and is
                                // forgotten for its remaining moves.
                                if (count(openPrimary) == 0 && count(openSecondary) == 0) { touchedView = null; return false; }
                                openView = touchedView;
                                if (stateListener != null) stateListener.onSwipeStateChanged(true);
                            }
                            swiping = true;
                            // Resetting downX avoids jumping by the slop distance when the row
                            // starts following the finger.
                            downX = e.getX();
                            startTranslation = touchedView.getTranslationX();
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            }

            @Override public void onTouchEvent(RecyclerView rv, android.view.MotionEvent e) {
                View v = openView;
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_MOVE:
                        if (!swiping || v == null) return;
                        // The offset is clamped to the action widths on each side. Example: 2
                        // primary and 1 secondary action at 120 px limit it to between -120 and
                        // 240.
                        float t = startTranslation + e.getX() - downX;
                        t = Math.max(-count(openSecondary) * actionWidth, Math.min(count(openPrimary) * actionWidth, t));
                        v.setTranslationX(t);
                        rv.invalidate();
                        return;
                    case android.view.MotionEvent.ACTION_UP:
                        // An ACTION_UP without a swipe is a tap; it reaches here only when
                        // interception took the gesture at ACTION_DOWN.
                        if (!swiping) { tapAction(e.getX()); return; }
                        swiping = false;
                        if (v == null) return;
                        // Example with 120 px actions: releasing at 70 snaps the primary side
                        // fully open, while releasing at 40 closes the row and clears openView.
                        float tr = v.getTranslationX();
                        // Past half an action width the side stays open; otherwise it closes.
                        if (tr > actionWidth / 2) v.animate().translationX(count(openPrimary) * actionWidth).setDuration(150).start();
                        else if (tr < -actionWidth / 2) v.animate().translationX(-count(openSecondary) * actionWidth).setDuration(150).start();
                        else closeActions(true);
                        return;
                    // A cancelled gesture closes any open row with animation.
                    case android.view.MotionEvent.ACTION_CANCEL:
                        swiping = false;
                        if (v != null) closeActions(true);
                        return;
                    default:
                }
            }

            @Override public void onRequestDisallowInterceptTouchEvent(boolean disallow) {}
        };

        /**
         * Item decorations draw before the rows, so the action areas show in the gap the
         * translated row uncovers.
         */
        @Override
        public void onDraw(android.graphics.Canvas c, RecyclerView parent, RecyclerView.State state) {
            View v = openView;
            // Nothing is drawn once the open view is no longer a child of this list.
            if (v == null || v.getParent() != parent) return;
            float t = v.getTranslationX();
            if (t > 0) drawActions(c, v, openPrimary, v.getLeft(), 1);
            else if (t < 0) drawActions(c, v, openSecondary, v.getRight(), -1);
        }

        /**
         * dir 1 lays actions rightward from the row's left edge and dir -1 leftward from its right
         * edge, so index 0 is always nearest the edge, matching tapAction.
         */
        private void drawActions(android.graphics.Canvas c, View v, ArrayList actions, float edge, int dir) {
            if (actions == null) return;
            float density = recyclerView.getResources().getDisplayMetrics().density;
            for (int i = 0; i < actions.size(); i++) {
                SwipeAction a = (SwipeAction) actions.get(i);
                // Example: right edge 1080, width 120 and i = 1 give x0 = 960 and x1 = 840, so the
                // rectangle spans 840 to 960.
                float x0 = edge + dir * i * actionWidth, x1 = x0 + dir * actionWidth;
                float l = Math.min(x0, x1), r = Math.max(x0, x1);
                paint.setColor(a.color);
                c.drawRect(l, v.getTop(), r, v.getBottom(), paint);
                float cx = (l + r) / 2, cy = (v.getTop() + v.getBottom()) / 2f;
                android.graphics.drawable.Drawable icon = null;
                try { icon = androidx.core.content.ContextCompat.getDrawable(recyclerView.getContext(), a.iconRes); } catch (Throwable ignored) {}
                int size = (int) (24 * density);
                if (icon != null) {
                    // The 24 dp icon is centered horizontally and ends at the vertical center; the
                    // label's baseline is 16 dp below the center. The drawable is looked up again
                    // on every draw.
                    icon.setBounds((int) (cx - size / 2), (int) (cy - size), (int) (cx + size / 2), (int) cy);
                    icon.draw(c);
                }
                paint.setColor(0xFFFFFFFF);
                paint.setTextSize(12 * density);
                paint.setTextAlign(android.graphics.Paint.Align.CENTER);
                c.drawText(a.label, cx, cy + 16 * density, paint);
            }
        }
    }
}
