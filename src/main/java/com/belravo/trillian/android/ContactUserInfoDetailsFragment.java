/*
 * Shows a contact's or group chat's details as a preference list: a header row with avatar and
 * status, then categories of info rows and action rows. Callers set the static fields through
 * showContactInfo and then navigateToInfo. onCreate copies those statics into instance fields, and
 * onViewCreated copies them back, installs an empty screen and calls rebuildPreferences. While the
 * fragment is resumed it listens to ContactList. Callbacks that match the shown contact post
 * runnables that do one of three things: rebuild the whole list, append missing detail rows, or
 * rebind only the header. A signature string of the shown fields lets rebuildPreferences skip
 * rebuilds when nothing visible has changed.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.belravo.trillian.android.MessageWindows.MessageWindow;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Hashtable;


public class ContactUserInfoDetailsFragment extends PreferenceFragmentCompatThemed
        implements ContactList.ContactListListener {
    /**
     * Set in onViewCreated to whether a message window already exists for a non-group contact
     * outside send-message mode. When true, rebuildPreferences shows Add, Remove and Block instead
     * of the privacy and chat actions.
     */
    public boolean isInContactList;
    /**
     * Last buildInfoSignature value a full build was made from. It is reset to null when the list
     * is cleared, so the next build always runs.
     */
    public String lastHeaderSignature;
    /**
     * Category that holds the detail rows. It stays null until the first rebuild, and while it is
     * null refreshDetails falls back to a full rebuild.
     */
    public PreferenceCategoryThemed detailsCategory;
    public ActionPreference nameItem;
    public ActionPreference serverNameItem;

    public HeaderPreference headerPref;
    /**
     * Set by onCreate so that onViewCreated writes the snapshot back into the statics. A recreated
     * view then shows the state captured at creation even if the statics have changed since.
     */
    public boolean shouldRestoreState = false;
    /**
     * Static hand-off from showContactInfo. Every instance reads these same fields, including the
     * listener classes in other files.
     */
    public static ContactList.Contact currentContact;
    public static MessageWindow currentChat;
    /**
     * When non-null, this supplies the name, title, department, phone and email rows and the
     * matching signature parts in place of currentContact. onContactUpdated sets it.
     */
    public static ContactList.Contact previewContact;
    public static boolean sendMessageMode;

    public ProgressBar progressSpinner;
    /**
     * Set to the contact name when a user search is started. The spinner stays visible until
     * onAstraAccountFound reports this same key.
     */
    public String searchQuery;

    /**
     * Snapshot of the four statics taken in onCreate and written back in onViewCreated.
     * onContactUpdated also updates the preview copy so a later restore keeps it.
     */
    public ContactList.Contact savedContact;
    public MessageWindow savedChat;
    public ContactList.Contact savedPreviewContact;
    public boolean savedSendMessageMode;

    /**
     * Clears preview and send-message mode so state from an earlier caller does not carry over. A
     * null chat gives a null contact, and onViewCreated then leaves the screen straight away.
     */
    public static void showContactInfo(Activity activity, MessageWindow chat) {
        currentChat = chat;
        currentContact = chat != null ? chat.contact : null;
        previewContact = null;
        sendMessageMode = false;
        navigateToInfo(activity);
    }

    /**
     * Any failure while navigating is logged and not thrown back to the caller.
     */
    public static void navigateToInfo(final Activity activity) {
        try {
            // A screen without the navigation host (the chat screen) opens the host on the details.
            if (activity.findViewById(R.id.nav_host_fragment) == null) {
                activity.startActivity(new android.content.Intent(activity, TrillianActivity.class)
                        .putExtra(TrillianActivity.EXTRA_DESTINATION, R.id.contactUserInfoDetailsFragment));
                return;
            }
            NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment);
            // -1 means no transition animation
            int enterAnim = -1, exitAnim = -1, popEnterAnim = -1, popExitAnim = -1;
            // Transition animations are used only when AnimationFlags.enabled is set; otherwise
            // all four stay -1.
            if (com.belravo.trillian.android.AnimationFlags.enabled) {
                enterAnim = com.belravo.trillian.android.R.anim.m3_shared_axis_x_enter;
                exitAnim = com.belravo.trillian.android.R.anim.m3_shared_axis_x_exit;
                popEnterAnim = com.belravo.trillian.android.R.anim.m3_shared_axis_x_pop_enter;
                popExitAnim = com.belravo.trillian.android.R.anim.m3_shared_axis_x_pop_exit;
            }
            // Positional NavOptions: no single-top, no state restore, no pop-up destination (-1),
            // not inclusive, no state saving, then the four animation ids.
            nav.navigate(com.belravo.trillian.android.R.id.contactUserInfoDetailsFragment, null,
                    new NavOptions(false, false, -1, false,
                            false, enterAnim, exitAnim, popEnterAnim, popExitAnim));
        } catch (Throwable t) {
            com.belravo.trillian.android.ErrorLogger.log(t,
                    new StringBuilder("::Display: nav exception: "), "Trillian/UI");
        }
    }

    /**
     * Reacts only when the saved contact is a group chat and the loaded item has the same name,
     * and only if hasValidContact confirms the group is known. The refresh is posted to the root
     * view so it runs on the UI thread. With no view it runs inline, but refreshDetails then
     * returns at once because getView is null.
     */
    @Override
    public void onContactLoaded(ContactList.Contact item) {
        if (savedContact != null && item != null && savedContact.isGroupChat()
                && com.belravo.trillian.android.StringUtils.stringEquals(item.getName(),
                        savedContact.getName())) {
            if ((hasValidContact())) {
                View root = getView();
                Runnable refreshTask = new RefreshDetailsRunnable(this);

                if (root != null)
                    root.post(refreshTask);
                else
                    refreshTask.run();
            }
        }
    }

    @Override
    public void onStatusUpdated(ContactList.Contact item) {
        refreshHeaderIfChanged(item);
    }

    /**
     * Matches by group and name rather than by reference. The item becomes the preview in both the
     * static and the saved copy, and an UpdateRunnable is posted to refresh the rows.
     */
    @Override
    public void onContactUpdated(ContactList.Contact item) {
        if ((currentContact != null)
                && com.belravo.trillian.android.StringUtils.stringEquals(currentContact.getGroup(),
                        item.getGroup())
                && com.belravo.trillian.android.StringUtils.equalsNullable(currentContact.getName(),
                        item.getName())) {
            previewContact = item;
            savedPreviewContact = item;
            com.belravo.trillian.android.ActivityNavigator.ActivityTracker
                    .post(new com.belravo.trillian.android.ContactUserInfoDetailsFragment.UpdateRunnable(this));
        }
    }

    /**
     * The screen is built in onViewCreated, once the contact to show is known.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    /**
     * Shows the progress spinner while the contact's details load.
     */
    public final void setLoading(boolean loading) {
        if (progressSpinner != null) {
            progressSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Takes the snapshot before any view exists, so the static values present at creation are the
     * ones this instance shows.
     */
    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        savedContact = currentContact;
        savedPreviewContact = previewContact;
        savedChat = currentChat;
        savedSendMessageMode = sendMessageMode;
        shouldRestoreState = true;
    }

    /**
     * Wraps the preference list in settings_screen, which supplies the toolbar and spinner looked
     * up in onViewCreated. The superclass builds the list against content_frame, and the result is
     * then added to content_frame explicitly.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_screen, container, false);

        // Let the preference fragment build its list inside content_frame
        View splitLayout = super.onCreateView(inflater, rootView.findViewById(R.id.content_frame), savedInstanceState);

        ViewGroup contentFrame = rootView.findViewById(R.id.content_frame);
        contentFrame.addView(splitLayout);

        return rootView;
    }

    @Override
    public void onDisconnected() {
    }

    /**
     * Joins every field the list shows with '|', so a change to any of them changes the string.
     * The group flag, address and display name always come from currentContact. The names, title,
     * department, phone and email come from the preview when it is set. The pin state goes last.
     * Example: contact "bob" shown as "Bob" with only phone 555 and not pinned gives
     * "false|bob|Bob|||||555||false". With no contact it returns "". If isPinned throws, the pin
     * part is left off.
     */
    public static String buildInfoSignature() {
        if (currentContact == null)
            return "";
        ContactList.Contact item = (previewContact != null) ? previewContact
                : currentContact;
        StringBuilder sb = new StringBuilder();
        sb.append(currentContact.isGroupChat()).append('|');
        String address = currentContact.getName();
        sb.append(address != null ? address : "").append('|');
        String displayName = currentContact.resolveDisplayName(null);
        sb.append(displayName != null ? displayName : "").append('|');
        String firstName = item.getTitle();
        sb.append(firstName != null ? firstName : "").append('|');
        String lastName = item.getSecondaryName();
        sb.append(lastName != null ? lastName : "").append('|');
        String title = item.getProperty("title");
        sb.append(title != null ? title : "").append('|');
        String dept = item.getProperty("department");
        sb.append(dept != null ? dept : "").append('|');
        String phone = item.getProperty("phone");
        sb.append(phone != null ? phone : "").append('|');
        String email = item.getProperty("email");
        sb.append(email != null ? email : "").append('|');
        try {
            sb.append(com.belravo.trillian.android.MessageWindows.getInstance().isPinned(currentContact));
        } catch (Throwable ignored) {
        }
        return sb.toString();
    }

    /**
     * Registers the listener here, paired with removeListener in onPause. A valid group gets a
     * posted details refresh; otherwise the soft keyboard is set to stay hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        ContactList.getInstance().addListener(this);
        if ((hasValidContact())) {
            View root2 = getView();
            Runnable refreshTask2 = new RefreshDetailsRunnable(this);
            if (root2 != null)
                root2.post(refreshTask2);
            else
                refreshTask2.run();
        } else {
            requireActivity().getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    // True when the saved group chat is known to the connection source.
    public final boolean hasValidContact() {
        // Any exception from the lookup is swallowed and reported as false.
        try {
            if ((savedContact != null) && savedContact.isGroupChat()) {
                return ContactList.getInstance()
                        .getContacts(savedContact.getGroup(), savedContact.getName()) != null;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Groups, changed details, and the case where no details category exists yet, go through a
     * full rebuild. Otherwise it only appends detail rows whose keys are missing; rows already present
     * keep their text. The signature is then updated, so the next rebuildPreferences with
     * unchanged data is skipped.
     */
    public final void refreshDetails() {
        if ((getView() == null))
            return;
        if ((currentContact == null))
            return;
        if ((detailsCategory == null) || currentContact.isGroupChat()
                || !buildInfoSignature().equals(lastHeaderSignature)) {
            rebuildPreferences();
            return;
        }
        addContactDetails(detailsCategory);
        lastHeaderSignature = buildInfoSignature();
    }

    /**
     * Tries navigateUp on the view's controller first. If there is no view or nothing to pop, it
     * falls back to the activity's back handling. Exceptions are logged.
     */
    public final void popBackToChats() {
        try {
            View view = getView();
            if ((view == null || !Navigation.findNavController(view).navigateUp()) && getActivity() != null) {
                getActivity().onBackPressed();
            }
        } catch (Throwable t) {
            ErrorLogger.error("::PopBackToChats: ", "Trillian/UI", t);
        }
    }

    /**
     * Holds the fragment and swallows every exception, so a failed refresh never reaches the
     * looper that runs it.
     */
    private static final class RefreshDetailsRunnable implements Runnable {
        private final com.belravo.trillian.android.ContactUserInfoDetailsFragment frag;

        RefreshDetailsRunnable(com.belravo.trillian.android.ContactUserInfoDetailsFragment f) {
            frag = f;
        }

        @Override
        public void run() {
            try {
                frag.refreshDetails();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * After this point no listener callbacks arrive, but runnables posted earlier can still run;
     * they check getView before touching the list.
     */
    @Override
    public void onPause() {
        super.onPause();
        ContactList.getInstance().removeListener(this);
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Posted by onContactUpdated. It refreshes only while the fragment still has a view and an
     * activity.
     */
    private static final class UpdateRunnable implements Runnable {
        private final com.belravo.trillian.android.ContactUserInfoDetailsFragment frag;

        UpdateRunnable(com.belravo.trillian.android.ContactUserInfoDetailsFragment f) {
            frag = f;
        }

        @Override
        public void run() {
            try {
                if ((frag.getView() == null) || (frag.getActivity() == null))
                    return;
                frag.refreshDetails();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns true when the status is empty, or when after trimming it equals one of the presence
     * keys or that key's localized name, ignoring case. The header hides the status line in that
     * case. Example: "  Away " trims to "Away", which matches "away", so true; "At the gym"
     * returns false and is shown.
     */
    public static boolean isPresenceStatusText(String text) {
        if (com.belravo.trillian.android.StringUtils.isEmpty(text))
            return true;
        String s = text.trim();
        final String[] PRESENCE_KEYS = { "online", "offline", "mobile", "away", "idle", "invisible", "busy", "dnd",
                "do not disturb", "available", "free for chat", "out to lunch", "auth", "connecting", "email" };
        for (String key : PRESENCE_KEYS) {
            if (s.equalsIgnoreCase(key)) {
                return true;
            }
            String localized = com.belravo.trillian.android.DisplayUtils.getInstance().getLocalizedName(key);
            if (localized != null && s.equalsIgnoreCase(localized)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the statics first so that everything below, and every later callback, sees the
        // contact this instance was created for.
        if (shouldRestoreState) {
            currentContact = savedContact;
            previewContact = savedPreviewContact;
            currentChat = savedChat;
            sendMessageMode = savedSendMessageMode;
        }

        // The background comes from a theme attribute: the resource if the attribute resolves to
        // one, otherwise its raw value as a colour.
        TypedValue tv = new TypedValue();
        requireActivity().getTheme().resolveAttribute(com.belravo.trillian.android.R.attr.GroupedSettings_backgroundColor, tv, true);
        if (tv.resourceId != 0) {
            view.setBackgroundResource(tv.resourceId);
        } else {
            view.setBackgroundColor(tv.data);
        }

        // Below API 30, insets are applied through LegacyWindowInsets and a follow-up ViewRunnable
        // is posted on the view.
        if (Build.VERSION.SDK_INT < 30) {
            LegacyWindowInsets.apply(view);
            view.post(new ViewRunnable(view, 3));
        }
        // Makes the toolbar the action bar with an up arrow and an empty title, and clears the
        // toolbar and app bar backgrounds and the app bar elevation.
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
            ActionBar sab = ((AppCompatActivity) requireActivity()).getSupportActionBar();
            if (sab != null) {
                sab.setDisplayHomeAsUpEnabled(true);
                sab.show();
                sab.setTitle("");
            }
            toolbar.setBackground(null);
            AppBarLayout appBar = view.findViewById(R.id.toolbar_group);
            if (appBar != null) {
                appBar.setBackground(null);
                appBar.setTargetElevation(0f);
            }
            // The up arrow goes through popBackToChats, which falls back to the activity's back
            // handling.
            toolbar.setNavigationOnClickListener(v -> popBackToChats());
        }

        // Tied to the view lifecycle, so the callback is removed when the view is destroyed. On
        // the first back press it disables itself and dispatches back again, so that press goes on
        // to the next handler in the dispatcher.
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        setEnabled(false);
                        requireActivity().getOnBackPressedDispatcher().onBackPressed();
                    }
                });

        // With no contact to show, it navigates up, or finishes the activity when there is nothing
        // to pop, and builds nothing.
        if (currentContact == null) {
            if (!Navigation.findNavController(view).navigateUp())
                requireActivity().finish();

            return;
        }

        progressSpinner = view.findViewById(R.id.content_progress_spinner);

        // Only a non-group contact outside send-message mode is checked for an existing message
        // window.
        boolean exists = false;
        if (!sendMessageMode && currentContact != null && !currentContact.isGroupChat()) {

            exists = MessageWindows.getInstance().getWindow(currentContact) != null;
        }
        isInContactList = exists;

        // For a business account whose own account name matches this contact (trimmed, ignoring
        // case), a user search by name starts when the contact has no properties yet. For example,
        // account "Ann" viewing contact " ann " with no properties sets searchQuery to " ann ".
        if (TrillianAPI.GetInstance().IsBusinessAccount() && (!currentContact.isGroupChat())) {
            String accountName = StringUtils.trimToNull(TrillianAPI.GetInstance().GetAstraAccountName());
            String buddyName = StringUtils.trimToNull(currentContact.getName());

            if ((accountName != null && buddyName != null)) {
                if (accountName.equalsIgnoreCase(buddyName)) {
                    if (!currentContact.hasProperties()) {
                        searchQuery = currentContact.getName();
                        TrillianAPI.GetInstance().UserSearchByQuery(searchQuery);
                    }
                }
            }
        }

        // The spinner shows only if the search above was started.
        setLoading(searchQuery != null);
        // An empty screen must be installed first, because rebuildPreferences reads it back
        // through getPreferenceScreen.
        PreferenceManager pm = getPreferenceManager();
        Context context = pm.getContext();
        PreferenceScreen root = pm.createPreferenceScreen(context);
        setPreferenceScreen(root);
        rebuildPreferences();
    }

    /**
     * Rebuilds the list from scratch in a fixed order: header, common category, the members
     * category for groups, detail rows, then either the contact actions or the privacy, send, pin,
     * link and buzz actions. When the screen is non-empty and the signature is unchanged it
     * returns without touching the list.
     */
    public final void rebuildPreferences() {
        PreferenceManager pm = getPreferenceManager();
        Context context = pm.getContext();
        PreferenceScreen screen = pm.getPreferenceScreen();

        // With no contact the screen is emptied and the signature cleared, so the next build is
        // not skipped.
        if (currentContact == null) {
            screen.removeAll();
            lastHeaderSignature = null;
            return;
        }

        String signature = buildInfoSignature();
        if (screen.getPreferenceCount() > 0 && signature.equals(lastHeaderSignature)) {
            return;
        }
        lastHeaderSignature = signature;

        screen.removeAll();
        final FragmentActivity activity = getActivity();
        final boolean isGroup = currentContact.isGroupChat();

        // Always the first preference on the screen; HeaderRunnable relies on this when it rebinds
        // by position.
        headerPref = new HeaderPreference(context, this);
        headerPref.setLayoutResource(R.layout.pref_contact_info_header);
        headerPref.setIconSpaceReserved(false);
        headerPref.getExtras().putBoolean("no_card", true);
        screen.addPreference(headerPref);

        PreferenceCategoryThemed commonCat = new PreferenceCategoryThemed(context, null);
        screen.addPreference(commonCat);

        if (!com.belravo.trillian.android.StringUtils.isEmpty(currentContact.getName())) {
            // Long-press copies the address, since the single-line summary may be truncated
            addActionItem(commonCat, R.drawable.ic_info_at,
                    getString(R.string.TEXT__ContactUserInfoDetailsScreen__Item__IMAddress__Title),
                    currentContact.getName(), null).copyOnLongClick = true;
        }

        if (!com.belravo.trillian.android.StringUtils
                .isEmpty(currentContact.resolveDisplayName(null))) {
            nameItem = addActionItem(commonCat,
                    R.drawable.ic_info_edit,
                    getString(R.string.TEXT__ContactUserInfoDetailsScreen__Item__Name__Title),
                    currentContact.resolveDisplayName(null), new EditNameClickListener(activity));
            nameItem.setWidgetLayoutResource(R.layout.pref_info_chevron);
        }

        // Reset on every build so the field never points at a row that was removed.
        serverNameItem = null;
        if (isGroup) {
            boolean canEditServerName = false;
            if (currentContact != null && currentContact.isGroupChat()) {
                // Editable when flag 0x100 is clear, or when bit 1 of our own member flags in the group is
                // set. Otherwise the row appears only if the server name is non-empty and differs
                // from the display name, and then without a listener or chevron.
                int flags = currentContact.getFlags();
                canEditServerName = ((flags & 0x100) == 0)
                        || ((currentContact.getIntAttribute(TrillianAPI.GetInstance().GetAstraAccountName())
                                & 1) != 0);
            }
            // The summary is passed as null when the alias is empty, so addActionItem leaves the
            // summary unset.
            String serverName = currentContact.getAlias();
            boolean serverNameDifferent = !com.belravo.trillian.android.StringUtils.isEmpty(serverName)
                    && !com.belravo.trillian.android.StringUtils.equalsNullable(serverName,
                            currentContact.resolveDisplayName(null));
            // Example: flags 0x100 with our member bit clear, alias "Team A" and display name
            // "Project" gives a read-only row showing "Team A". With alias "Project" the row is
            // omitted.
            if (canEditServerName || serverNameDifferent) {
                ActionPreference serverPref = addActionItem(commonCat, R.drawable.ic_info_edit,
                        getString(R.string.TEXT__ContactUserInfoDetailsScreen__Item__ServerName__Title),
                        com.belravo.trillian.android.StringUtils.isEmpty(serverName) ? null : serverName,
                        canEditServerName ? new ServerNameClickListener(activity) : null);
                serverNameItem = serverPref;
                if (canEditServerName) {
                    serverPref.setWidgetLayoutResource(R.layout.pref_info_chevron);
                }
            }
        }

        // Groups get a members row that opens the group chat info screen.
        if (isGroup) {
            PreferenceCategoryThemed groupCat = new PreferenceCategoryThemed(context, null);
            screen.addPreference(groupCat);

            ActionPreference membersPref = addActionItem(groupCat, R.drawable.ic_info_people,
                    getString(R.string.TEXT__ContactUserInfoDetailsScreen__Item__Members__Title), null, new MembersClickListener(activity));
            membersPref.setWidgetLayoutResource(
                    R.layout.pref_info_chevron);

        }

        // Later refreshDetails calls append missing detail rows to this same category. For groups
        // it is set too, but refreshDetails always does a full rebuild for them.
        detailsCategory = commonCat;

            if (!isGroup) {
                addContactDetails(commonCat);
            }

        if (isInContactList) {
            PreferenceCategoryThemed contactActions = new PreferenceCategoryThemed(context, null);
            screen.addPreference(contactActions);

            ActionPreference addPref = addActionItem(contactActions, 0, this.getString(R.string.TEXT__Button__Add),
                    null, new AddContactClickListener(this));
            // setActionStyle turns these rows into label-only buttons; only Block passes true,
            // which gives it the destructive title colour.
            addPref.setActionStyle(false);

            ActionPreference removePref = addActionItem(contactActions, 0, this.getString(R.string.TEXT__Button__Remove),
                    null, new RemoveContactClickListener(this));
            removePref.setActionStyle(false);

            ActionPreference blockPref = addActionItem(contactActions, 0, this.getString(R.string.TEXT__Button__Block),
                    null, new BlockContactClickListener(this));
            blockPref.setActionStyle(true);
        } else {
            // The privacy row appears only for non-group contacts that canSetPrivacy allows.
            if ((!isGroup) && currentContact.canSetPrivacy()) {
                PreferenceCategoryThemed secCat = new PreferenceCategoryThemed(context, null);
                screen.addPreference(secCat);
                addActionItem(secCat, com.belravo.trillian.android.R.drawable.ic_info_lock,
                        this.getString(com.belravo.trillian.android.R.string.TEXT__ContactListScreen__MENU__Privacy),
                        null, new PrivacyClickListener(activity))
                        .setWidgetLayoutResource(R.layout.pref_info_chevron);
            }

            // Send-message mode replaces all chat actions with a single send row.
            if (sendMessageMode) {
                PreferenceCategoryThemed sendCat = new PreferenceCategoryThemed(context, null);
                screen.addPreference(sendCat);
                addActionItem(sendCat, 0,
                        getString(R.string.TEXT__ContactUserInfoDetailsScreen__Action__SendMessage),
                        null, new SendMessageClickListener())
                        .setActionStyle(false);
            } else {

                PreferenceCategoryThemed actionsCat = new PreferenceCategoryThemed(context, null);
                screen.addPreference(actionsCat);

                // The pin state is read once for the initial title; if the lookup throws, the row
                // starts as "Pin".
                boolean pinned = false;
                try {
                    pinned = com.belravo.trillian.android.MessageWindows.getInstance().isPinned(currentContact);
                } catch (Throwable ignored) {
                }
                // A one-element array lets the click lambda reach its own row, which exists only
                // after addActionItem returns.
                final ActionPreference[] pinItemHolder = new ActionPreference[1];
                pinItemHolder[0] = addActionItem(actionsCat, R.drawable.ic_menu_favorite,
                        this.getString(pinned ? R.string.TEXT__ContactListScreen__MENU__Unpin_Chat : R.string.TEXT__ContactListScreen__MENU__Pin_Chat),
                        null, (p) -> {
                            try {
                                // When already pinned it unpins. Otherwise it creates and shows a
                                // window for the contact. The title is then read back from
                                // isPinned rather than flipped, so it shows whatever state those
                                // calls left. Because the signature includes the pin state, the
                                // next rebuildPreferences call sees a change and rebuilds.
                                if (MessageWindows.getInstance().isPinned(currentContact))
                                    MessageWindows.getInstance().unpin(currentContact);
                                else {
                                    MessageWindows cm = MessageWindows.getInstance();
                                    MessageWindow session = cm.createWindow(currentContact, false);
                                    if (session != null)
                                        cm.showWindow(session);
                                }
                                boolean nowPinned = MessageWindows.getInstance().isPinned(currentContact);
                                pinItemHolder[0].setTitle(getString(nowPinned ?
                                    R.string.TEXT__ContactListScreen__MENU__Unpin_Chat : R.string.TEXT__ContactListScreen__MENU__Pin_Chat));
                            } catch (Throwable ignored) {
                            }
                            return true;
                        });
                pinItemHolder[0].setActionStyle(false);

                // Link to address book
                if (!isGroup && com.belravo.trillian.android.ContactListTreeHelper.linkAddressBook(activity, currentContact, true)) {
                    addActionItem(actionsCat, R.drawable.ic_info_link,
                            this.getString(R.string.TEXT__ContactUserInfoDetailsScreen__Action__LinkAddressBook),
                            null, new LinkAddressBookClickListener(activity))
                            .setActionStyle(false);
                }

                // Buzz is offered only for a non-group contact whose current chat has the
                // capability bit with value 2 set.
                if (!isGroup && currentChat != null && (currentChat.capabilities & 2) != 0) {
                    addActionItem(actionsCat, R.drawable.ic_info_buzz,
                            this.getString(R.string.TEXT__ContactUserInfoDetailsScreen__Action__SendBuzz), null,
                            p -> {
                                // The chat is read from currentChat when the row is tapped, not
                                // when it was built. The window is activated, then the buzz is
                                // sent by its windowId; failures are logged.
                                try {
                                    MessageWindow chat = currentChat;
                                    if (chat != null) {
                                        chat.activate();
                                        com.belravo.trillian.android.TrillianAPI.GetInstance()
                                                .SendBuzzMessage(currentChat.windowId);
                                    }
                                } catch (Throwable e2) {
                                    com.belravo.trillian.android.ErrorLogger.log(e2,
                                            new StringBuilder("::SendBuzz: exception: "), "Trillian/UI");
                                }
                                return true;
                            })
                            .setActionStyle(false);
                }
            }
        }
    }

    /**
     * Uses the preview contact when one is set. Each row gets a key, and findPreference on that
     * key keeps repeated calls from adding duplicates. Rows that already exist keep their old
     * text.
     */
    public final void addContactDetails(PreferenceCategoryThemed category) {
        if (category == null)
            return;
        ContactList.Contact item = (previewContact != null) ? previewContact
                : currentContact;

        // Example: title "Ann" with an empty secondary name gives "Ann " and trims to "Ann". When
        // both are empty the result is " ", which trims to "" and the row is skipped.
        String name = ((StringUtils.nullIfEmpty(item.getTitle()) == null) ? ""
                : item.getTitle()) + " " + ((StringUtils.nullIfEmpty(item.getSecondaryName()) == null) ? ""
                        : item.getSecondaryName());
        name = name.trim();
        if (!com.belravo.trillian.android.StringUtils.isEmpty(name)
                && category.findPreference("info_fullname") == null) {
            addActionItem(category, R.drawable.ic_info_person,
                    getString(R.string.TEXT__ContactUserInfoDetailsScreen__Item__FullName__Title), name, null)
                    .setKey("info_fullname");
        }

        if (!com.belravo.trillian.android.StringUtils.isEmpty(item.getProperty("title"))
                && category.findPreference("info_title") == null) {
            addActionItem(category, R.drawable.ic_info_work,
                    getString(R.string.TEXT__ContactUserInfoDetailsScreen__Item__Title__Title),
                    item.getProperty("title"), null).setKey("info_title");
        }

        if (!com.belravo.trillian.android.StringUtils.isEmpty(item.getProperty("department"))
                && category.findPreference("info_department") == null) {
            addActionItem(category, R.drawable.ic_info_business,
                    getString(R.string.TEXT__ContactUserInfoDetailsScreen__Item__Department__Title),
                    item.getProperty("department"), null).setKey("info_department");
        }

        // The phone and email listeners receive the value captured at build time.
        String phone = item.getProperty("phone");
        if (!com.belravo.trillian.android.StringUtils.isEmpty(phone)
                && category.findPreference("info_phone") == null) {
            addActionItem(category, R.drawable.ic_info_phone,
                    getString(R.string.TEXT__ContactUserInfoDetailsScreen__Item__Phone__Title), phone,
                    new PhoneClickListener(this, phone)).setKey("info_phone");
        }

        String email = item.getProperty("email");
        if (!com.belravo.trillian.android.StringUtils.isEmpty(email)
                && category.findPreference("info_email") == null) {
            addActionItem(category, R.drawable.ic_info_email,
                    getString(R.string.TEXT__ContactUserInfoDetailsScreen__Item__Email__Title), email,
                    new EmailClickListener(this, email)).setKey("info_email");
        }

    }

    @Override
    public void onContactListChanged() {
    }

    @Override
    public void onContactSelected(ContactList.Contact item) {
    }

    /**
     * Nickname, avatar, group, removal and general changes all go through refreshIfCurrent, which
     * compares by reference and does a full rebuild.
     */
    @Override
    public void onContactNicknameChanged(ContactList.Contact item) {
        refreshIfCurrent(item);
    }

    @Override
    public void onContactAvatarChanged(ContactList.Contact item) {
        refreshIfCurrent(item);
    }

    @Override
    public void onContactGroupChanged(ContactList.Contact item) {
        refreshIfCurrent(item);
    }

    /**
     * Identity changes, like status updates, only rebind the header.
     */
    @Override
    public void onContactIdentityChanged(ContactList.Contact item) {
        refreshHeaderIfChanged(item);
    }

    @Override
    public void onContactAdded(ContactList.Contact item) {
    }

    @Override
    public void onContactBlocked(ContactList.Contact item) {
    }

    @Override
    public void onContactRemoved(ContactList.Contact item) {
        refreshIfCurrent(item);
    }

    @Override
    public void onContactChanged(ContactList.Contact item) {
        refreshIfCurrent(item);
    }

    /**
     * Matches by group and name and posts a full rebuild. The rebuild itself is skipped if the
     * signature has not changed.
     */
    @Override
    public void onContactDetailsChanged(ContactList.Contact item) {
        if (currentContact != null && com.belravo.trillian.android.StringUtils.stringEquals(item.getGroup(), currentContact.getGroup())
                && com.belravo.trillian.android.StringUtils.equalsNullable(item.getName(), currentContact.getName())) {
            com.belravo.trillian.android.ActivityNavigator.ActivityTracker.post(new DetailsRunnable(this));
        }
    }

    /**
     * Does nothing if the view, the activity or the static contact is gone by the time it runs.
     */
    private static final class DetailsRunnable implements Runnable {
        private final com.belravo.trillian.android.ContactUserInfoDetailsFragment frag;

        DetailsRunnable(com.belravo.trillian.android.ContactUserInfoDetailsFragment f) {
            frag = f;
        }

        @Override
        public void run() {
            try {
                if (frag.getView() == null || frag.getActivity() == null || currentContact == null)
                    return;
                frag.rebuildPreferences();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Compares by reference, so a different Contact object describing the same person does not
     * trigger a refresh.
     */
    public final void refreshIfCurrent(ContactList.Contact item) {
        if (currentContact != null && item == currentContact) {
            com.belravo.trillian.android.ActivityNavigator.ActivityTracker
                    .post(new RefreshRunnable(this));
        }
    }

    private static final class RefreshRunnable implements Runnable {
        private final com.belravo.trillian.android.ContactUserInfoDetailsFragment frag;

        RefreshRunnable(com.belravo.trillian.android.ContactUserInfoDetailsFragment f) {
            frag = f;
        }

        @Override
        public void run() {
            try {
                if (frag.getView() == null || frag.getActivity() == null
                        || currentContact == null)
                    return;
                frag.rebuildPreferences();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Ignores null items and items whose group or name differ; a match leads only to a header
     * rebind, not a list rebuild.
     */
    public final void refreshHeaderIfChanged(ContactList.Contact item) {
        if (currentContact == null || item == null)
            return;
        if (!com.belravo.trillian.android.StringUtils.stringEquals(item.getGroup(),
                currentContact.getGroup()))
            return;
        if (!com.belravo.trillian.android.StringUtils.equalsNullable(item.getName(),
                currentContact.getName()))
            return;
        com.belravo.trillian.android.ActivityNavigator.ActivityTracker
                .post(new HeaderRunnable(this));
    }

    /**
     * Looks only among the top-level preferences for the HeaderPreference. Because
     * rebuildPreferences adds it first, its index there, 0, is also its adapter position, and
     * notifyItemChanged(i) rebinds just that row.
     */
    private static final class HeaderRunnable implements Runnable {
        private final com.belravo.trillian.android.ContactUserInfoDetailsFragment frag;

        HeaderRunnable(com.belravo.trillian.android.ContactUserInfoDetailsFragment f) {
            frag = f;
        }

        @Override
        public void run() {
            try {
                if (frag.getView() == null || currentContact == null)
                    return;
                PreferenceScreen screen = frag.getPreferenceManager().getPreferenceScreen();
                if (screen == null || screen.getPreferenceCount() == 0)
                    return;
                for (int i = 0; i < screen.getPreferenceCount(); i++) {
                    Preference pref = screen.getPreference(i);
                    if (pref instanceof HeaderPreference) {
                        // Rebind the header row
                        RecyclerView list = frag.getListView();
                        if (list != null && list.getAdapter() != null) {
                            list.getAdapter().notifyItemChanged(i);
                        }
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Only a result for the pending searchQuery hides the spinner.
     */
    @Override
    public void onAstraAccountFound(String key) {
        if (com.belravo.trillian.android.StringUtils.equalsNullable(searchQuery, key)) {
            com.belravo.trillian.android.ActivityNavigator.ActivityTracker
                    .post(new AstraRunnable(this));
        }
    }

    private static final class AstraRunnable implements Runnable {
        private final com.belravo.trillian.android.ContactUserInfoDetailsFragment frag;

        AstraRunnable(com.belravo.trillian.android.ContactUserInfoDetailsFragment f) {
            frag = f;
        }

        @Override
        public void run() {
            if ((frag.getView() == null))
                return;
            frag.setLoading(false);
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onSessionStart() {
    }

    @Override
    public void onRosterReady() {
    }

    @Override
    public void onSearchStart() {
    }

    @Override
    public void onSearchDone() {
    }

    @Override
    public void onSessionEnd() {
    }

    @Override
    public void onGroupsChanged() {
    }

    @Override
    public void onAccountsChanged() {
    }

    @Override
    public void onAccountChanged() {
    }

    @Override
    public void onChatsChanged() {
    }

    // Header row: avatar, status badge, name and status text.
    public static final class HeaderPreference extends Preference {
        /**
         * The fragment is used here only to reach its resources.
         */
        public final ContactUserInfoDetailsFragment fragment;

        public HeaderPreference(Context context, ContactUserInfoDetailsFragment f) {
            super(context, null);
            fragment = f;
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            View itemView = holder.itemView;
            ContactUserInfoDetailsFragment frag = fragment;
            try {
                if (currentContact == null || itemView == null) {
                    return;
                }

                ImageView avatarView = itemView.findViewById(R.id.info_avatar);
                ContactListTreeHelper.StatusIcon statusIcon = itemView.findViewById(R.id.info_status_icon);
                TextView nameView = itemView.findViewById(R.id.info_name);
                TextView statusView = itemView.findViewById(R.id.info_status);

                // The avatar is 120 dp in pixels; at density 2.0 that is 240.
                float density = frag.getResources().getDisplayMetrics().density;
                int sizePx = (int) (120 * density);

                if (avatarView != null) {
                    Bitmap avatar = currentContact.getAvatar(sizePx, -1, true, false);
                    // When there is no avatar bitmap, an initials image is drawn. The key is the
                    // display name, or "#" for a group without one. The background is one of two
                    // greys (chosen by theme) for an offline individual, and the accent colour
                    // otherwise.
                    if (avatar == null) {
                        String avatarKey = currentContact.resolveDisplayName(null);
                        if (currentContact.isGroupChat()) {
                            if (StringUtils
                                    .nullIfEmpty(currentContact.resolveDisplayName(null)) == null) {
                                avatarKey = "#";
                            }
                        }

                        int cbg;
                        if (!currentContact.isGroupChat() && !ContactList.isOnlineStatus(currentContact.getStatus())) {
                            cbg = com.belravo.trillian.android.DisplayUtils.getInstance().isDarkTheme() ? 0xFF4C4C4C
                                    : 0xFFB2B2B2;
                        } else {
                            cbg = com.belravo.trillian.android.DisplayUtils.getInstance().getAccentColor();
                        }
                        avatar = ContactListTreeHelper.renderInitialsAvatar(avatarKey, currentContact.getTitle(),
                                currentContact.getSecondaryName(), cbg,
                                -1,
                                sizePx, true, currentContact.isGroupChat(), true);
                    }
                    if (avatar != null)
                        avatarView.setImageBitmap(avatar);

                    // Offline individuals get a desaturated avatar. The filter is cleared in every
                    // other case because the same view can be rebound for a contact that is
                    // online.
                    boolean offline = !currentContact.isGroupChat() && !ContactList
                            .isOnlineStatus(currentContact.getStatus());
                    if (offline) {
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0f);
                        avatarView.setColorFilter(new ColorMatrixColorFilter(matrix));
                    } else {
                        avatarView.setColorFilter(null);
                    }
                }

                if (statusIcon != null) {
                    // Example: sizePx 240 gives badgePx round(105.6) = 106, then inset round(31.8)
                    // = 32, so both margins become -32.
                    int badgePx = Math.round(sizePx * 0.44f);
                    statusIcon.setStatus(false, sizePx, currentContact.getStatus(), currentContact.isGroupChat());
                    statusIcon.setScale(sizePx, 0.44f);

                    // Negative margins shift the badge past the avatar's bottom-end corner
                    // by 30% of the badge size.
                    int inset = Math.round(badgePx * 0.30f);
                    int offset = -inset;

                    // The margins are applied only when the badge's parent uses FrameLayout
                    // parameters.
                    if (statusIcon.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) statusIcon
                                .getLayoutParams();
                        lp.gravity = android.view.Gravity.BOTTOM | android.view.Gravity.END;
                        lp.setMarginEnd(offset);
                        lp.bottomMargin = offset;
                        statusIcon.setLayoutParams(lp);
                    }
                }

                if (nameView != null) {
                    nameView.setText(currentContact.resolveDisplayName(null));
                }

                // The status line is hidden for groups and for bare presence words, and shows any
                // other text.
                if (statusView != null) {
                    if (currentContact.isGroupChat()) {
                        statusView.setVisibility(View.GONE);
                    } else {
                        String statusText = currentContact.getStatus();
                        if (isPresenceStatusText(statusText)) {
                            statusView.setVisibility(View.GONE);
                        } else {
                            statusView.setVisibility(View.VISIBLE);
                            statusView.setText(statusText);
                        }
                    }
                }
            } catch (Throwable t) {
                ErrorLogger.log(t, new StringBuilder("::BindHeader: exception: "), "Trillian/UI");
            }
        }
    }

    /**
     * Builds one row and adds it to the given category, then returns it so callers can set a key,
     * style or widget. The icon is mutated before tinting with the accent colour so the tint stays
     * on this copy of the drawable. The summary is set only when non-empty. Rows without a
     * listener reserve no icon space.
     */
    public final ActionPreference addActionItem(PreferenceCategory cat, int iconRes, String title, String summary,
            Preference.OnPreferenceClickListener listener) {
        ActionPreference pref = new ActionPreference(getPreferenceManager().getContext(), this);
        pref.setTitle(title);
        pref.setSelectable(true);
        pref.setEnabled(true);
        if (iconRes != 0) {
            try {
                Drawable d = androidx.appcompat.content.res.AppCompatResources.getDrawable(pref.getContext(),
                        iconRes);
                if (d != null) {
                    d = d.mutate();
                    d.setTint(com.belravo.trillian.android.DisplayUtils.getInstance().getAccentColor());
                    pref.setIcon(d);
                }
            } catch (Throwable ignored) {
            }
        }
        if (!com.belravo.trillian.android.StringUtils.isEmpty(summary)) {
            pref.setSummary(summary);
        }
        if (listener != null) {
            pref.setOnPreferenceClickListener(listener);
        } else {
            // Non-interactive row (e.g. copy-only attributes) should not reserve icon
            // space.
            pref.setIconSpaceReserved(false);
        }

        cat.addPreference(pref);
        return pref;
    }

    // Clickable row with an icon, or a label-only action button after setActionStyle().
    public final class ActionPreference extends Preference {
        /**
         * Set only by setActionStyle; it switches binding to the button branch.
         */
        public boolean actionStyle;
        /**
         * Picks the fixed destructive title colour instead of the primary text colour.
         */
        public boolean destructive;
        /**
         * When set, a long press copies the summary; only the address row enables it.
         */
        public boolean copyOnLongClick;

        public final ContactUserInfoDetailsFragment fragment;

        public ActionPreference(Context context, ContactUserInfoDetailsFragment f) {
            super(context, null);
            fragment = f;
        }

        /**
         * Switches to the button layout and drops the icon; nothing switches a row back.
         */
        public void setActionStyle(boolean danger) {
            this.actionStyle = true;
            this.destructive = danger;
            setLayoutResource(R.layout.pref_action_button);
            setIcon((Drawable) null);
        }

        @Override
        public void onBindViewHolder(PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            if (actionStyle) {
                View title = holder.findViewById(android.R.id.title);
                if (title instanceof TextView) {
                    TextView tv = (TextView) title;
                    tv.setTextColor(
                            destructive ? 0xFFFF3B30 : ThemeResources2.getInstance().getColor2(R.color.contacts_primary_text));
                }
            } else {
                // For ordinary rows the icon frame loses its minimum width and gets a 16 dp end
                // padding.
                View icon = holder.findViewById(android.R.id.icon);
                if (icon != null && icon.getParent() instanceof View) {
                    View container = (View) icon.getParent();
                    // Reset min width and tighten the end padding of the icon frame
                    container.setMinimumWidth(0);
                    int endPadding = (int) com.belravo.trillian.android.DisplayUtils.getInstance().dpToPx(16f);
                    container.setPaddingRelative(
                            container.getPaddingStart(),
                            container.getPaddingTop(),
                            endPadding,
                            container.getPaddingBottom());
                }

                View summary = holder.findViewById(android.R.id.summary);
                if (summary instanceof TextView) {
                    TextView tv = (TextView) summary;
                    // Summaries stay on one line and are cut with an ellipsis, in one of two greys
                    // chosen by theme.
                    tv.setSingleLine(true);
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setTextColor(
                            com.belravo.trillian.android.DisplayUtils.getInstance().isDarkTheme() ? 0xFF9E9E9E : 0xFF757575);
                }

                if (copyOnLongClick) {
                    // The text is the summary as it stands at bind time.
                    final CharSequence textToCopy = getSummary();
                    holder.itemView.setOnLongClickListener(new CopyLongClickListener(this, textToCopy));
                }
            }
        }
    }
}
