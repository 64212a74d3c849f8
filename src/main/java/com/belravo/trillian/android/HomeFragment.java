/*
 * Hosts the home screen: a three-page pager (favorites tree, contacts tree, settings list)
 * switched by a bottom navigation bar, a toolbar whose custom view shows the user's avatar,
 * presence and a reconnect spinner, and a floating menu that carries the screen's actions.
 * onViewCreated builds every view once and keeps it in fields. onResume registers the fragment
 * with ConnectionManager, MediaFileCache, ContactList, the application and MessageWindows; onPause
 * removes those registrations and saves each tree's scroll position for the next onResume. Action
 * ids from populateMenu, the settings rows and the floating menu all end up in handleMenuItem.
 * Search mode swaps the toolbar's custom view for a SearchView and moves the contacts tree onto
 * its own key, and toggleSearchBarOff undoes both and returns to the tab chosen before.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Vector;

import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import drawables.ThemedDrawable;
import uitasks.CallBarRefreshRunnable;
import viewtasks.CallTextRunnable;

public final class HomeFragment extends Fragment
    implements ConnectionManager.ConnectionManagerListener,
               MediaFileCache.MediaListener,
               ContactList.ContactListListener,
               TrillianApplication.AppCallback,
               ContactListTreeView.ContactListTreeCallback
{

    /**
     * Set elsewhere to ask the next onResume to select the Chats tab. onResume clears it after
     * use, and only once bottomNav exists.
     */
    public static boolean pendingChatsTab;
    /**
     * Dialog ids are taken from ActivityNavigator once, when the class loads, and passed back to
     * showDialog and dismissDialog so each dialog is tracked under a fixed id.
     */
    public static final int emptyListDialogId = ActivityNavigator.newId();
    public static final int rateUsDialogId = ActivityNavigator.newId();
    public static int launchState;

    static {
        BuildFlags.init();
        launchState = 0;
    }

    // ===== State =====
    public View chatsTabView;
    /**
     * badgeBaseSize is the badge height and minimum width (20 dp in pixels, set in onViewCreated).
     * badgeSize is the current width, which updateChatsTabBadge widens to fit the count.
     */
    public int badgeBaseSize;
    public int badgeSize;
    /**
     * Created once in onResume and kept, so onPause removes from MessageWindows the same instance
     * that onResume added.
     */
    public ChatsBadgeListener presenceListener;

    public ViewGroup favoritesTabGroup;
    public ContactListTreeView favoritesTree;
    public View favoritesEmptyView;

    public ViewGroup contactsTabGroup;
    public ContactListTreeView contactsTree;
    public View contactsEmptyView;

    public ViewGroup settingsTabGroup;
    public RecyclerView settingsList;

    public View statusTitleView;
    public View avatarHolderView;

    /**
     * Contact object for the signed-in user. It is built lazily in updateActionBarView, refreshed
     * from the current account on each call, and feeds the toolbar avatar and status icon.
     */
    public ContactList.Contact astraContact;

    public String lastQuery;

    public View reconnectingBar;
    public ActiveCallBar activeCallBar;
    public View rootView;
    /**
     * Guards onViewCreated. onCreateView returns the same rootView when the view is created again,
     * so the views are built only once per fragment instance. onResume reinstalls the toolbar only
     * when this flag is set.
     */
    public boolean viewCreated;
    public CustomViewPager tabPager;
    public BottomNavigationView bottomNav;
    public Toolbar toolbar;
    public FabMenu fabMenu;
    public SearchView searchView;
    public BadgeDrawable chatsBadge;

    /**
     * Saved scroll state for each tree. A position of -1 (RecyclerView.NO_POSITION) means there is
     * nothing to restore. The offset is the first visible row's top minus the list's top padding,
     * in pixels. onPause writes these values and onResume reads them.
     */
    public int favoritesScrollPos = -1;
    public int favoritesScrollOffset = 0;
    public int contactsScrollPos = -1;
    public int contactsScrollOffset = 0;

    /**
     * Rows of the settings tab, cleared and rebuilt in SetUpSettingsTab on every onResume.
     */
    public final Vector<MenuItemData> settingsItems = new Vector<>();

    /**
     * searchMode is true between handleMenuItem id 8 and toggleSearchBarOff. savedTabBeforeSearch
     * holds the tab index (0 to 2) to return to, or -1 when there is none. pendingRefresh is set
     * by onSuspend and makes onResume leave search mode once more at its end.
     */
    public boolean searchMode;
    public int savedTabBeforeSearch;
    public boolean pendingRefresh;

    public HomeFragment() {
        TrillianApplication.instance.getResources().getInteger(android.R.integer.config_shortAnimTime);
        searchMode = false;
        savedTabBeforeSearch = -1;
        pendingRefresh = false;
    }

    /**
     * Depth-first, parent before children. Returns the view itself when it is an ImageView,
     * otherwise the first ImageView among its descendants in child order, or null.
     * updateBadgeBounds uses it to find the Chats tab icon.
     */
    public static View findFirstImageView(View v) {
        if (v instanceof ImageView) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int n = g.getChildCount();
            for (int i = 0; i < n; i++) {
                View out = findFirstImageView(g.getChildAt(i));
                if (out != null) return out;
            }
        }
        return null;
    }

    /**
     * Always goes through a post, even on the main thread, so the progress bar change runs after
     * the current UI work. true shows the bar and false hides it.
     */
    public void scheduleRefresh(final boolean isEmpty) {
        ActivityNavigator.instance.post(new ScheduleRefreshRunnable(this, isEmpty));
    }

    /**
     * Callable from any thread. On the main thread the toolbar is updated at once; otherwise the
     * update is queued through ActivityNavigator.
     */
    public void refreshActionBar() {
        if (StringUtils.isMainThread()) {
            updateActionBarView();
            return;
        }
        ActivityNavigator.instance.post(new Runnable() {
            @Override public void run() { updateActionBarView(); }
        });
    }

    /**
     * Syncs the toolbar's custom view with the selected pager page and the signed-in user. Page 0
     * shows the logo, and pages 1 and 2 show a title, with the reconnect spinner's margins shifted
     * by 1 dp to match. The avatar and status icon are then drawn from astraContact, and the view
     * is set on the action bar again if it already is the custom view. Needs statusTitleView and
     * tabPager from onViewCreated.
     */
    public void updateActionBarView() {
        final TextView name = (TextView) statusTitleView.findViewById(R.id.Contact_Name);
        final ImageView logo = (ImageView) statusTitleView.findViewById(R.id.Contact_Logo);
        final ContactListTreeHelper.StatusIcon status = (ContactListTreeHelper.StatusIcon) statusTitleView.findViewById(R.id.Contact_StatusIcon);
        final ContactListTreeHelper.AvatarImageView avatar = (ContactListTreeHelper.AvatarImageView) statusTitleView.findViewById(R.id.Contact_Avatar);

        final View reconnectSpinner = statusTitleView.findViewById(R.id.ReconnectSpinner);

        // The pager's current item, not bottomNav, decides the header. Any page index other than 0
        // to 2 leaves the name and logo as they were.
        if (tabPager.getCurrentItem() == 0) {
            name.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);

            // Logo is accent-tinted in light mode
            if (DisplayUtils.getInstance().isDark()) {
                logo.setColorFilter(null);
            } else {
                logo.setColorFilter(DisplayUtils.getInstance().getAccentColor(), PorterDuff.Mode.SRC_IN);
            }

            if (reconnectSpinner != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) reconnectSpinner.getLayoutParams();
                lp.topMargin = 0;
                lp.bottomMargin = (int) DimenUtils.dp(1.0F);
                reconnectSpinner.setLayoutParams(lp);
            }

        } else if (tabPager.getCurrentItem() == 1) {
            name.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
            name.setText(R.string.TEXT__LaunchpadScreen__ActionBar__Contacts_Title);

            if (reconnectSpinner != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) reconnectSpinner.getLayoutParams();
                lp.topMargin = (int) DimenUtils.dp(1.0F);
                lp.bottomMargin = 0;
                reconnectSpinner.setLayoutParams(lp);
            }

        } else if (tabPager.getCurrentItem() == 2) {
            name.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
            name.setText(R.string.TEXT__LaunchpadScreen__ActionBar__Settings_Title);

            if (reconnectSpinner != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) reconnectSpinner.getLayoutParams();
                lp.topMargin = (int) DimenUtils.dp(1.0F);
                lp.bottomMargin = 0;
                reconnectSpinner.setLayoutParams(lp);
            }
        }

        name.requestLayout();

        // set up our avatar using the multi avatar mode
        try {
            // The avatar size in pixels is the parent's layout width, so the parent needs a fixed
            // width in the layout; MATCH_PARENT and WRAP_CONTENT would read as -1 and -2 here.
            int size = ((ViewGroup) avatar.getParent()).getLayoutParams().width;
            // Built once from the connection status and the active identity. Later calls reuse it
            // and only refresh its fields below. Any exception in this block is logged, and the
            // name and logo changes made above stay in place.
            if (astraContact == null) {
                ConnectionManager accountManager = ConnectionManager.getInstance();
                ConnectionManager.ConnectionStatus profile = accountManager.getStatus();
                astraContact = new ContactList.Contact(
                        "ASTRA",
                        TrillianAPI.GetInstance().GetAstraAccountName(),
                        accountManager.getActiveIdentity().name,
                        profile.getState(),
                        null,
                        profile.getState(),
                        profile.getStatusMessage(),
                        null
                );
            }

            // check the sync engine for an updated copy
            AstraAccountsStorage.AstraAccount acc = AstraAccountsStorage.getInstance().getCurrentAccount();
            // Without a current account, the avatar and status icon keep whatever they showed
            // before.
            if (acc != null) {
                ConnectionManager accountManager = ConnectionManager.getInstance();
                astraContact.setStatus(accountManager.getStatus().getState(), astraContact.getStatusDetail());
                astraContact.setNameParts(null, acc.getFullName(), null);

                ContactList.Contact contact = astraContact;
                String newStatusText = acc.getStatusText();
                String oldStatusText = contact.statusText;
                contact.statusText = newStatusText;
                // ContactList hears of a status message change only when the normalized old and
                // new texts differ, so repeated refreshes with the same text send no notification.
                if (!StringUtils.sameStringOrNull(StringUtils.normalize(oldStatusText), StringUtils.normalize(newStatusText))) {
                    ContactList.getInstance().notifyStatusMessageUpdated(contact);
                }

                ConnectionManager.ConnectionStatus profile = accountManager.getStatus();
                astraContact.setStatus(profile.getState(), profile.getStatusMessage());
                AvatarImageHolder avatarCache = accountManager.getActiveIdentity().avatarHolder;
                astraContact.setAvatarCache(avatarCache);
                ContactListTreeHelper.loadAvatar(avatar, true, astraContact, astraContact, astraContact.getAvatarPath(), size, true, false);
                status.setStatus(true, size, astraContact.status, false);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::SetUpActionBarCustomViewHelper: exception: "), "Trillian/UI");
        }

        if (name instanceof ContactListTreeHelper.TextViewName) {
            ((ContactListTreeHelper.TextViewName) name).refreshText();
            name.requestLayout();
        }

        // Re-apply the custom view when it is already the toolbar's custom view
        if (getActionBarHelper() != null
                && getActionBarHelper().getCustomView() == statusTitleView) {
            // A view can have only one parent, so it is detached before setCustomView adds it
            // again. Setting the same layout params again then requests a fresh layout with them.
            if (statusTitleView.getParent() != null) {
                ((ViewGroup) statusTitleView.getParent()).removeView(statusTitleView);
            }
            getActionBarHelper().setCustomView(statusTitleView);
            statusTitleView.setLayoutParams(statusTitleView.getLayoutParams());
            statusTitleView.requestLayout();
            toolbar.requestLayout();
        }
    }

    /**
     * Leaves search mode and restores the normal toolbar. It hides the search progress bar,
     * replaces the SearchView with statusTitleView, shows the bottom navigation, returns to the
     * tab saved on entry, and points contactsTree back at "lp cl" with no filter. It also runs
     * when search was never on, from onViewCreated and onResume; then savedTabBeforeSearch is -1
     * and the tab is left alone.
     */
    public void toggleSearchBarOff() {
        boolean oldSearchMode = searchMode;
        searchMode = false;

        scheduleRefresh(false);

        getActionBarHelper().setDisplayHomeAsUpEnabled(false);
        getActionBarHelper().setDisplayShowCustomEnabled(false);
        // Clearing the custom view and turning DISPLAY_SHOW_CUSTOM off and on again drops the
        // SearchView before statusTitleView goes in. The new MATCH_PARENT by WRAP_CONTENT
        // ActionBar.LayoutParams replace whatever params the view had.
        getActionBarHelper().setCustomView((View) null);
        getActionBarHelper().setDisplayShowCustomEnabled(true);
        if (statusTitleView != null) {
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            statusTitleView.setLayoutParams(lp);
            if (statusTitleView.getParent() != null) {
                ((ViewGroup) statusTitleView.getParent()).removeView(statusTitleView);
            }
            getActionBarHelper().setCustomView(statusTitleView);
            updateActionBarView();
        }

        if (!oldSearchMode) {
            toolbar.getVisibility();
        }

        // Reveal bottom navigation when exiting search
        bottomNav.setVisibility(View.VISIBLE);

        // Restore previously selected tab if we came from search
        if (savedTabBeforeSearch >= 0) {
            // Tab index to nav id: 0 Chats, 1 Contacts, 2 Settings, with Chats as the fallback.
            // The pager is also set directly, without animation. Each step has its own catch, so a
            // failure in one does not skip the other.
            try {
                int targetId = R.id.nav_chats;
                if (savedTabBeforeSearch == 0) targetId = R.id.nav_chats;
                else if (savedTabBeforeSearch == 1) targetId = R.id.nav_contacts;
                else if (savedTabBeforeSearch == 2) targetId = R.id.nav_settings;
                bottomNav.setSelectedItemId(targetId);
            } catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ToggleSearchBarOff: exception: "), "Trillian/UI"); }
            try { tabPager.setCurrentItem(savedTabBeforeSearch, false); }
            catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ToggleSearchBarOff: exception: "), "Trillian/UI"); }
        }
        savedTabBeforeSearch = -1;
        // Measuring is switched back on because onPause turns it off with
        // setMeasureEnabled(false).
        tabPager.setMeasureEnabled(true);

        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();

        // Search mode set the tree's empty view to null, so here the message view is hidden and
        // handed back to the tree.
        try { contactsEmptyView.setVisibility(View.GONE); }
        catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ToggleSearchBarOff: exception: "), "Trillian/UI"); }
        try { contactsTree.setEmptyView(contactsEmptyView); }
        catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ToggleSearchBarOff: exception: "), "Trillian/UI"); }

        contactsTree.cancelRefresh();
        try { contactsTree.setFilter(null); }
        catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ToggleSearchBarOff: exception: "), "Trillian/UI"); }

        try { contactsTree.setVisibility(View.VISIBLE); }
        catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ToggleSearchBarOff: exception: "), "Trillian/UI"); }
        // The model is detached and reattached only when the key actually differs, so leaving a
        // mode that was never entered keeps the current binding.
        if (!"lp cl".equals(contactsTree.getAccountKey())) {
            contactsTree.detachModel();
            contactsTree.setAccountKey("lp cl");
            contactsTree.attachModel();
        }
    }

    /**
     * Sums unread counts over every non-archived message window and notes whether any has a
     * mention. The badge redraws only when the count or the highlight changes, and its bounds are
     * recomputed only when the wanted width changes. Example at density 2: base 40 px, padding 12
     * px, text width 30 px gives 12*2+30 = 54 px, wider than 40, so badgeSize becomes 54; with a
     * mention the width stays 40. Errors are logged and not rethrown.
     */
    public void updateChatsTabBadge() {
        if (chatsBadge == null) return;
        try {
            int n = MessageWindows.getInstance().windows.size();
            int count = 0;
            int total = 0;
            boolean anyMention = false;
            for (int i = 0; i < n; i++) {
                MessageWindows.MessageWindow s = MessageWindows.getInstance().getSession(i);
                // Null sessions and archived sessions add nothing to the total and cannot set the
                // mention flag.
                if (s != null && !s.archived) {
                    total += s.unreadCount();
                    if (s.hasMentions()) anyMention = true;
                }
            }
            BadgeDrawable badge = chatsBadge;
            // A negative total leaves the count at 0.
            if (total >= 0) {
                count = total;
            }
            if (badge.count != count) {
                badge.count = count;
                badge.invalidateSelf();
            }

            // highlight when mention present
            if (chatsBadge.highlighted != anyMention) {
                chatsBadge.highlighted = anyMention;
                chatsBadge.invalidateSelf();
            }

            View host = chatsTabView;
            float dp = (host != null ? host.getResources().getDisplayMetrics().density
                    : getResources().getDisplayMetrics().density);
            int pad = (int) (dp * 6.0F);
            int target;
            if (anyMention) {
                target = badgeBaseSize;
            } else {
                target = Math.max(badgeBaseSize, pad * 2 + chatsBadge.measureWidth());
            }
            if (target != badgeSize) {
                badgeSize = target;
                updateBadgeBounds();
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::UpdateChatsTabBadge: "), "Trillian/UI");
        }
    }

    /**
     * Maps the bottom navigation's selection to the pager index used throughout: Chats 0, Contacts
     * 1, Settings 2. It answers 0 before onViewCreated sets bottomNav, and for any other id.
     */
    public int getSelectedTabIndex() {
        BottomNavigationView nav = this.bottomNav;
        if (nav == null) return 0;
        int id = nav.getSelectedItemId();
        if (id == R.id.nav_chats) return 0;
        if (id == R.id.nav_contacts) return 1;
        if (id == R.id.nav_settings) return 2;
        return 0;
    }

    /**
     * Null when the fragment has no activity; otherwise the activity's support action bar, which
     * onViewCreated and onResume point at the toolbar.
     */
    public ActionBar getActionBarHelper() {
        return ((AppCompatActivity) getActivity()) != null ?
                ((AppCompatActivity) getActivity()).getSupportActionBar() :
                null;
    }

    /**
     * Single dispatcher for this screen's action ids. These include menu items from populateMenu
     * (8 to 11), settings rows from SetUpSettingsTab (16, 10005, 10010, 10014, 10015, 100020) and
     * the Up button. It returns true for every id it knows, even when the navigation inside failed
     * and was only logged. Unknown ids return false.
     */
    public boolean handleMenuItem(int itemId) {
        switch (itemId) {
        case 8: {
            // Enters search. It remembers the current tab, hides the bottom navigation, jumps to
            // the contacts page, moves contactsTree to the "lp cl search" key with a fixed
            // starting filter, then puts a new SearchView in the toolbar. The tree stays invisible
            // until DelayedTabRunnable shows it 10 ms later.
            boolean enteringSearch = !searchMode;
            searchMode = true;
            getActionBarHelper().setDisplayHomeAsUpEnabled(true);
            getActionBarHelper().setDisplayShowCustomEnabled(true);
            getActionBarHelper().setCustomView((View) null);
            // When search was already on, the toolbar is made visible again if something hid it.
            if (!enteringSearch && toolbar.getVisibility() != View.VISIBLE) {
                toolbar.setVisibility(View.VISIBLE);
            }
            fabMenu.setHidden(false);

            // Saved before the pager moves to page 1, so toggleSearchBarOff returns to the tab the
            // user was on.
            savedTabBeforeSearch = getSelectedTabIndex();
            bottomNav.setVisibility(View.GONE);
            try { tabPager.setCurrentItem(1, false); }
            catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ToggleSearchBarOn: exception: "), "Trillian/UI"); }

            tabPager.setMeasureEnabled(true);
            ContactListTreeView tree = contactsTree;
            // onPause sets pendingLayout on trees that are not the current page. The contacts tree
            // is now the current page, so the flag is cleared and a layout is requested.
            tree.pendingLayout = false;
            tree.requestLayout();

            // Detach, change the key, attach: the tree is rebound under the search key.
            // toggleSearchBarOff does the reverse to get back to "lp cl".
            contactsTree.detachModel();
            contactsTree.setAccountKey("lp cl search");
            contactsTree.attachModel();
            contactsTree.cancelRefresh();
            try { contactsTree.setFilter("___aa_-vsd@#$%^...fgf"); }
            catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ToggleSearchBarOn: exception: "), "Trillian/UI"); }

            // Inflate the search bar proper
            SearchView view = new SearchView(getActivity(), (AttributeSet) null);
            searchView = view;
            view.setIconifiedByDefault(true);
            view.setIconified(true);
            view.setQueryHint(DisplayUtils.getInstance().getString(R.string.TEXT__LaunchpadScreen__SearchBar__Hint));
            view.setQuery("", true);
            view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            view.setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            view.setOnQueryTextListener(new SearchQueryListener(this));
            view.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            getActionBarHelper().setDisplayShowCustomEnabled(true);
            getActionBarHelper().setCustomView(view);

            // FocusSearchRunnable is posted to the view's own queue, so it runs after
            // setCustomView has attached the view to the toolbar.
            view.post(new FocusSearchRunnable(view));

            // The empty-list message is detached from the tree and hidden for the length of
            // search. toggleSearchBarOff reattaches it.
            try { contactsTree.setEmptyView(null); }
            catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ToggleSearchBarOn: exception: "), "Trillian/UI"); }
            try { contactsEmptyView.setVisibility(View.GONE); }
            catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::ToggleSearchBarOn: exception: "), "Trillian/UI"); }

            contactsTree.setVisibility(View.INVISIBLE);

            ActivityNavigator.instance.postDelayed(new DelayedTabRunnable(this, 1), 10L);

            ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
            return true;
        }
        // Opens the new SMS chat destination in the nav graph. It uses the shared-axis slide
        // animations when AnimationFlags.enabled, and -1 for all four when not. Cases 16, 10005
        // and 10014 repeat this pattern for their own destinations.
        case 9: {
            FragmentActivity activity = getActivity();
            try {
                NavController navigator = Navigation.findNavController(activity, R.id.nav_host_fragment);
                int popExit;
                int popEnter;
                int exit;
                int enter;
                if (AnimationFlags.enabled) {
                    popExit = R.anim.m3_shared_axis_x_pop_exit;
                    popEnter = R.anim.m3_shared_axis_x_pop_enter;
                    exit = R.anim.m3_shared_axis_x_exit;
                    enter = R.anim.m3_shared_axis_x_enter;
                } else {
                    enter = -1;
                    exit = -1;
                    popEnter = -1;
                    popExit = -1;
                }
                navigator.navigate(R.id.newSmsChatFragment, null,
                        new NavOptions(false, false, -1, false, false, enter, exit, popEnter, popExit));
                return true;
            } catch (Throwable e) {
                ErrorLogger.log(e, new StringBuilder("::Display: nav exception: "), "Trillian/UI");
                return true;
            }
        }
        case 10: {
            // A failure in isEmpty is swallowed and counts as an empty list, so the helper dialog
            // is offered instead of the full contact screen.
            ContactList source = ContactList.getInstance();
            boolean hasEntries = false;
            try {
                hasEntries = !source.isEmpty();
            } catch (Throwable ignored) { }
            if (hasEntries) {
                ActivityQueue.showActivity(AllContactsScreen.class);
                return true;
            }
            // Nothing to manage yet: offer to add accounts or a contact
            String[] items = {
                    StringResourceHelper.get(R.string.TEXT__ContactListScreen__LaunchPad__Dialog_EmptyCL_Helper__Button__AddAccounts),
                    StringResourceHelper.get(R.string.TEXT__ContactListScreen__LaunchPad__Dialog_EmptyCL_Helper__Button__AddContact)
            };
            // The order of items matters: EmptyListClickListener treats index 0 as Add Accounts
            // and any other index as Add Contact.
            EmptyListClickListener listener = new EmptyListClickListener(this);
            ActivityNavigator navigator = ActivityNavigator.instance;
            EmptyListDialogFactory factory = new EmptyListDialogFactory(items, listener);
            navigator.showDialog(emptyListDialogId, factory, null);
            return true;
        }
        case 11:
            AddContactFragment.showAsSheet(getActivity());
            return true;
        case 12:
            ActivityQueue.showActivity(AllContactsScreen.class);
            return true;
        case 15:
            BillingFragment.navigateToBilling(getActivity());
            return true;
        case 16: {
            FragmentActivity activity = getActivity();
            try {
                NavController navigator = Navigation.findNavController(activity, R.id.nav_host_fragment);
                int popExit;
                int popEnter;
                int exit;
                int enter;
                if (AnimationFlags.enabled) {
                    popExit = R.anim.m3_shared_axis_x_pop_exit;
                    popEnter = R.anim.m3_shared_axis_x_pop_enter;
                    exit = R.anim.m3_shared_axis_x_exit;
                    enter = R.anim.m3_shared_axis_x_enter;
                } else {
                    enter = -1;
                    exit = -1;
                    popEnter = -1;
                    popExit = -1;
                }
                navigator.navigate(R.id.settingsFavoritesFragment, null,
                        new NavOptions(false, false, -1, false, false, enter, exit, popEnter, popExit));
                return true;
            } catch (Throwable e) {
                ErrorLogger.log(e, new StringBuilder("::Display: nav exception: "), "Trillian/UI");
                return true;
            }
        }
        case 10000:
            ActivityQueue.showActivity(AllContactsScreen.class);
            return true;
        case 10005: {
            FragmentActivity activity = getActivity();
            try {
                NavController navigator = Navigation.findNavController(activity, R.id.nav_host_fragment);
                int popExit;
                int popEnter;
                int exit;
                int enter;
                if (AnimationFlags.enabled) {
                    popExit = R.anim.m3_shared_axis_x_pop_exit;
                    popEnter = R.anim.m3_shared_axis_x_pop_enter;
                    exit = R.anim.m3_shared_axis_x_exit;
                    enter = R.anim.m3_shared_axis_x_enter;
                } else {
                    enter = -1;
                    exit = -1;
                    popEnter = -1;
                    popExit = -1;
                }
                navigator.navigate(R.id.settingsAccountsFragment, null,
                        new NavOptions(false, false, -1, false, false, enter, exit, popEnter, popExit));
                return true;
            } catch (Throwable e) {
                ErrorLogger.log(e, new StringBuilder("::Display: nav exception: "), "Trillian/UI");
                return true;
            }
        }
        case 10010:
            SettingsStatusFragment.openStatusScreen(this, null, null, -1L, -1L);
            return true;
        case 10014: {
            FragmentActivity activity = getActivity();
            try {
                NavController navigator = Navigation.findNavController(activity, R.id.nav_host_fragment);
                int popExit;
                int popEnter;
                int exit;
                int enter;
                if (AnimationFlags.enabled) {
                    popExit = R.anim.m3_shared_axis_x_pop_exit;
                    popEnter = R.anim.m3_shared_axis_x_pop_enter;
                    exit = R.anim.m3_shared_axis_x_exit;
                    enter = R.anim.m3_shared_axis_x_enter;
                } else {
                    enter = -1;
                    exit = -1;
                    popEnter = -1;
                    popExit = -1;
                }
                navigator.navigate(R.id.settingsTrillianFragment, null,
                        new NavOptions(false, false, -1, false, false, enter, exit, popEnter, popExit));
                return true;
            } catch (Throwable e) {
                ErrorLogger.log(e, new StringBuilder("::Display: nav exception: "), "Trillian/UI");
                return true;
            }
        }
        case 10015:
            SettingsSettingsFragment.openSettings(getActivity());
            return true;
        // Sign-off. The application's stopping and plannedStop flags are set before the logoff
        // dialog is shown and before LogoffRunnable is started on BackgroundExecutor.
        case 100020: {
            TrillianApplication application = TrillianApplication.instance;
            application.stopping = true;
            application.plannedStop = true;
            ActivityNavigator.instance.showDialog(TrillianApplication.LOGOFF_DIALOG_ID,
                    new LogoffDialogFactory(), null);
            BackgroundExecutor.execute(new LogoffRunnable());
            return true;
        }
        // The Up arrow is enabled only on entering search (case 8), so here it leaves search.
        // Outside search the press is consumed and does nothing.
        case android.R.id.home:
            try {
                if (searchMode) {
                    toggleSearchBarOff();
                    return true;
                }
                return true;
            } catch (Throwable e) {
                ErrorLogger.log(e, new StringBuilder("::onOptionsItemSelectedHandler: exception: "), "Trillian/UI");
                return true;
            }
        default:
            return false;
        }
    }

    /**
     * Adds the screen's actions to a menu, but only when IsAstraLoggedIn is true, outside search,
     * and not on the settings tab. Search (8) is always added. Add contact (11) is added on the
     * contacts tab unless the account setting trillian.contacts.add.impp exists and equals 0. SMS
     * chat (9) is added when the account has SMS enabled, and manage contacts (10) is always
     * added. onPrepareOptionsMenu and the floating menu both call it.
     */
    public void populateMenu(Menu menu) {
        if (TrillianAPI.GetInstance().IsAstraLoggedIn() && !searchMode && getSelectedTabIndex() != 2) {
            Resources res = TrillianApplication.instance.getResources();

            MenuItem searchItem = menu.add(0, 8, 0, res.getText(R.string.TEXT__LaunchpadScreen__MENU__SearchBar));
            searchItem.setIcon(R.drawable.ic_menu_search);
            searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            boolean add_new_session_enabled = !(TrillianAPI.GetInstance().GetCurrentAstraAccount().hasSetting("trillian.contacts.add.impp")
                    && TrillianAPI.GetInstance().GetCurrentAstraAccount().getIntSetting("trillian.contacts.add.impp") == 0);

            // Hide Add Contact option if no IMPP accounts
            if (getSelectedTabIndex() == 1 && add_new_session_enabled) {
                Vector<ConnectionManager.Connection2> accounts = new Vector<ConnectionManager.Connection2>();
                Vector<String> serviceNames = new Vector<String>();
                Vector<String> serviceIDs = new Vector<String>();
                AddContactFragment.fillServiceLists(accounts, serviceNames, serviceIDs);
                MenuItem addContactMenuItem = menu.add(0, 11, 0, res.getText(R.string.TEXT__ContactListScreen__MENU__Add_new_contact));
                // With no service ids from fillServiceLists, the item is still added but left
                // invisible.
                if (serviceIDs.isEmpty())
                    addContactMenuItem.setVisible(false);
                addContactMenuItem.setIcon(R.drawable.ic_menu_contact_add);
                addContactMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (TrillianAPI.GetInstance().GetCurrentAstraAccount() != null && TrillianAPI.GetInstance().GetCurrentAstraAccount().isSmsEnabled()) {
                MenuItem smsItem = menu.add(0, 9, 0, res.getText(R.string.TEXT__LaunchpadScreen__MENU__OpenSmsChat));
                smsItem.setIcon(R.drawable.ic_sms_message_white_24dp);
                smsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            MenuItem manageItem = menu.add(0, 10, 0, res.getText(R.string.TEXT__LaunchpadScreen__MENU__ManageContacts));
            manageItem.setIcon(R.drawable.ic_message_white_24dp);
            manageItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override public void onSessionStatusUpdated() { refreshActionBar(); }
    @Override public void onContactAdded(ContactList.Contact contact) { }
    @Override public void onContactRemoved(ContactList.Contact contact) { }
    @Override public void onContactRenamed(ContactList.Contact contact) { }
    @Override public void onContactMoved(ContactList.Contact contact) { }
    @Override public void onContactAvatarChanged(ContactList.Contact contact) { }
    @Override public void onAccountsChanged() { }
    @Override public void onSelectionChanged(Vector contacts) { }
    @Override public void onIdentityUpdated(ConnectionManager.Identity event, boolean isAstraLogon) { if (isAstraLogon) refreshActionBar(); }
    @Override public void onIdentityAdded(ConnectionManager.Identity identity) { }
    @Override public void onIdentitiesCleared() { }
    @Override public void onIdentityRemoved(ConnectionManager.Identity identity) { }

    /**
     * On suspend, the contacts tree is recycled if search is on, and pendingRefresh makes the next
     * onResume leave search mode.
     */
    public void onSuspend() {
        if (searchMode) {
            try { StringUtils.recycle(contactsTree); } catch (Throwable ignored) { }
        }
        pendingRefresh = true;
    }

    @Override public void onConnectionUpdated(ConnectionManager.Connection2 con, boolean statusChangeOnly) { }
    @Override public void onConnectionAdded(ConnectionManager.Connection2 con) { }

    /**
     * Always posted through ActivityNavigator. The separate reconnecting bar is kept hidden, and
     * only the small spinner in the toolbar shows the reconnect state. If hiding the bar throws,
     * the spinner is left unchanged.
     */
    @Override public void onReconnecting(final boolean reconnect) {
        ActivityNavigator.instance.post(new Runnable() {
            @Override public void run() {
                try {
                    reconnectingBar.setVisibility(View.GONE);
                } catch (Throwable e) {
                    ErrorLogger.log(e, new StringBuilder("::OnReconnecting: exception: "), "Trillian/UI");
                    return;
                }
                try {
                    if (statusTitleView != null) {
                        View spinner = statusTitleView.findViewById(R.id.ReconnectSpinner);
                        if (spinner != null)
                            spinner.setVisibility(reconnect ? View.VISIBLE : View.GONE);
                    }
                } catch (Throwable ignored) { }
            }
        });
    }

    /**
     * Hands the refresh to the activity's UI thread through UiRefreshRunnable.
     */
    @Override public void onUiRefresh() {
        ((AppCompatActivity) getActivity()).runOnUiThread(new UiRefreshRunnable(this));
    }

    @Override public void onConnectionRemoved(ConnectionManager.Connection2 con) { }
    @Override public void onBatchFinished(boolean cached) { }
    @Override public void onIdentityAccountAdded(ConnectionManager.Identity id, ConnectionManager.IdentityAccount ia) { }
    @Override public void onIdentityAccountRemoved(ConnectionManager.Identity id, ConnectionManager.IdentityAccount ia) { }
    @Override public void onOptionSet(String name, String previousName) { }
    @Override public void onDisconnected() { }
    @Override public void onConnectionMapped(int oldConId, int newConId) { }

    /**
     * Accepts every contact; this screen adds no condition of its own.
     */
    @Override
    public boolean matchesExternal(ContactList.Contact item) {
        return true;
    }

    public void onContactClicked(ContactList.Contact contact) { }
    public void onContactFocused(ContactList.Contact contact) { }
            @Override public void onDismissed() { }
    public void onIdle() { }
    public void onReady() { }

    // ================= Lifecycle =================

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // fragment contributes menu items
    }

    /**
     * Returns the same view each time the view is created. The old view is detached from its
     * previous container first, because a view may have only one parent. onViewCreated then
     * returns early, so every field keeps pointing at these views.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        rootView = inflater.inflate(R.layout.home_screen, container, false);
        return rootView;
    }

    /**
     * handleMenuItem's answer is not used; the base class decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        handleMenuItem(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes onResume. The floating menu is collapsed 500 ms later, every listener added in
     * onResume is removed, off-screen trees get pendingLayout, scroll positions are saved, and the
     * pager stops measuring. Each scroll read has its own catch and falls back to -1 or 0.
     */
    @Override public void onPause() {
        super.onPause();

        ActivityNavigator.instance.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    FabMenu fab = fabMenu;
                    View toggle = fab.toggleButton;
                    if (toggle != null) {
                        toggle.setSelected(false);
                        fab.setMenuExpanded(false);
                    }
                } catch (Throwable ignored) { }
            }
        }, 500L);

        ConnectionManager.getInstance().removeListener(this);
        MediaFileCache.getInstance().removeListener(this);
        ContactList.getInstance().removeListener(this);
        TrillianApplication.instance.removeCallback(this);
        if (presenceListener != null) {
            MessageWindows.getInstance().listeners.removeElement(presenceListener);
        }

        // Only the current page's tree is left without pendingLayout. onResume clears the flag
        // again for whichever page is current then.
        int tab = tabPager.getCurrentItem();
        if (tab != 0) {
            favoritesTree.pendingLayout = true;
        }
        if (tab != 1) {
            contactsTree.pendingLayout = true;
        }
        try {
            RecyclerView fav = favoritesTree;
            if (fav != null) {
                RecyclerView.LayoutManager lm = fav.getLayoutManager();
                favoritesScrollPos = (lm instanceof LinearLayoutManager)
                        ? ((LinearLayoutManager) lm).findFirstVisibleItemPosition()
                        : RecyclerView.NO_POSITION;
            } else {
                favoritesScrollPos = RecyclerView.NO_POSITION;
            }
        } catch (Throwable t) {
            favoritesScrollPos = RecyclerView.NO_POSITION;
        }
        try {
            ContactListTreeView fav = favoritesTree;
            // Offset example: a first child at top 40 px in a list with 16 px top padding saves
            // 24.
            if (fav != null && fav.getChildCount() > 0) {
                View top = fav.getChildAt(0);
                favoritesScrollOffset = (top != null)
                        ? (top.getTop() - fav.getPaddingTop())
                        : 0;
            } else {
                favoritesScrollOffset = 0;
            }
        } catch (Throwable t) {
            favoritesScrollOffset = 0;
        }
        try {
            RecyclerView con = contactsTree;
            if (con != null) {
                RecyclerView.LayoutManager lm = con.getLayoutManager();
                contactsScrollPos = (lm instanceof LinearLayoutManager)
                        ? ((LinearLayoutManager) lm).findFirstVisibleItemPosition()
                        : RecyclerView.NO_POSITION;
            } else {
                contactsScrollPos = RecyclerView.NO_POSITION;
            }
        } catch (Throwable t) {
            contactsScrollPos = RecyclerView.NO_POSITION;
        }
        try {
            ContactListTreeView con = contactsTree;
            if (con != null && con.getChildCount() > 0) {
                View top = con.getChildAt(0);
                contactsScrollOffset = (top != null)
                        ? (top.getTop() - con.getPaddingTop())
                        : 0;
            } else {
                contactsScrollOffset = 0;
            }
        } catch (Throwable t) {
            contactsScrollOffset = 0;
        }

        // Switched back on by onResume, toggleSearchBarOff and search entry.
        tabPager.setMeasureEnabled(false);
    }

    /**
     * The options menu is filled only to learn whether the screen has any actions. With none, the
     * floating menu is hidden; otherwise it fades in over the short animation time if it was not
     * already visible. The menu is then cleared, so the toolbar itself shows no items. Nothing
     * happens until onViewCreated has set bottomNav and fabMenu.
     */
    @Override public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (bottomNav == null || fabMenu == null) return;

        populateMenu(menu);

        if (menu.size() <= 0) {
            fabMenu.setHidden(true);
        } else {
            View fab = fabMenu;
            if (fab.getVisibility() != View.VISIBLE) {
                // Alpha is set to 0 before the view becomes VISIBLE, so the fade starts from fully
                // transparent.
                fab.setAlpha(0.0F);
                fab.setVisibility(View.VISIBLE);
                ViewPropertyAnimatorCompat a = ViewCompat.animate(fab);
                a.setDuration(fab.getResources().getInteger(android.R.integer.config_shortAnimTime));
                a.alpha(1.0F);
                a.setInterpolator(new DecelerateInterpolator());
                a.setListener(new FadeListener());
                a.start();
            }
        }

        menu.clear();
    }

    /**
     * Rebuilds the screen's live state in this order: passcode check, toolbar back in normal mode,
     * scroll restore, floating menu closed, listeners registered, rate-us bookkeeping, toolbar
     * refresh, tree models attached, settings rows, and a delayed rate-us check. It relies on
     * onViewCreated having set fabMenu, reconnectingBar, both trees and tabPager.
     */
    @Override public void onResume() {
        super.onResume();

        ActivityNavigator nav = ActivityNavigator.instance;
        nav.post(new PasscodeCheckRunnable());

        // Ensure action bar + tabs restore (and clear Search custom view if inflated)
        if (viewCreated && toolbar != null) {
            // Both toolbar views are detached before setSupportActionBar, so toggleSearchBarOff
            // below can add statusTitleView back as the custom view. searchView is dropped because
            // search ends here.
            if (statusTitleView != null && statusTitleView.getParent() != null) {
                ((ViewGroup) statusTitleView.getParent()).removeView(statusTitleView);
            }
            if (searchView != null && searchView.getParent() instanceof ViewGroup) {
                ((ViewGroup) searchView.getParent()).removeView(searchView);
            }
            searchView = null;

            toolbar.setVisibility(View.VISIBLE);
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setBackground(null);
            toolbar.setElevation(0.0F);
            // DISPLAY_SHOW_CUSTOM is turned on only if it was off, before toggleSearchBarOff
            // resets the custom view.
            if ((getActionBarHelper().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == 0)
                getActionBarHelper().setDisplayShowCustomEnabled(true);
            toggleSearchBarOff();
        }

        if (pendingChatsTab && bottomNav != null) {
            pendingChatsTab = false;
            bottomNav.setSelectedItemId(R.id.nav_chats);
        }

        // ===== RESTORE SCROLL: FAVORITES (one-shot) =====
        {
            final ContactListTreeView tree = favoritesTree;
            final int pos = favoritesScrollPos;
            final int off = favoritesScrollOffset;

            // The restore runs only for a saved position of 0 or more and a live observer. The
            // listener acts before the tree's next draw.
            if (tree != null && pos >= 0) {
                final ViewTreeObserver vto = tree.getViewTreeObserver();
                if (vto != null && vto.isAlive()) {
                    vto.addOnPreDrawListener(new PreDrawListener(tree, pos, off));
                }
            }
        }

        // ===== RESTORE SCROLL: CONTACTS (one-shot) =====
        {
            final ContactListTreeView tree = contactsTree;
            final int pos = contactsScrollPos;
            final int off = contactsScrollOffset;

            if (tree != null && pos >= 0) {
                final ViewTreeObserver vto = tree.getViewTreeObserver();
                if (vto != null && vto.isAlive()) {
                    vto.addOnPreDrawListener(new PreDrawListener(tree, pos, off));
                }
            }
        }

        nav.postDelayed(new Runnable() {
            @Override public void run() {
                try { StringUtils.recycle(fabMenu); }
                catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::onResume: exception: "), "Trillian/UI"); }
            }
        }, 250L);

        // The menu is also closed straight away, in case onPause's 500 ms delayed close has not
        // run yet.
        FabMenu fab = fabMenu;
        View toggle = fab.toggleButton;
        if (toggle != null) {
            toggle.setSelected(false);
            fab.setMenuExpanded(false);
        }

        ConnectionManager accountManager = ConnectionManager.getInstance();
        accountManager.addListener(this);
        MediaFileCache.getInstance().addListener(this);
        ContactList.getInstance().addListener(this);
        TrillianApplication.instance.addCallback(this);

        // Chats tab badge listener
        if (presenceListener == null) {
            presenceListener = new ChatsBadgeListener(this);
        }
        MessageWindows.getInstance().addListener(presenceListener);
        // Counted once now, because the listener was removed while the fragment was paused.
        updateChatsTabBadge();

        // Reset the rate-us prompt timer on first run and after a version change
        boolean changed;
        // Two stored strings drive the rate-us prompt: an install time in milliseconds and the
        // version name. On first run, or when the stored version differs from the running one, the
        // time is reset to now and the version is saved. changed then schedules
        // RefreshContactsRunnable on BackgroundExecutor. For example, after an update the week
        // count starts again from this resume.
        if (GlobalPersistentStorage.getInstance().get("GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME") == null) {
            GlobalPersistentStorage.getInstance().put("GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME", String.valueOf(System.currentTimeMillis()), true);
            GlobalPersistentStorage.getInstance().put("GLOBAL_OPTION_RATE_US_APP_VERSION", DisplayUtils.getInstance().getVersionName(), true);
            changed = true;
        } else {
            changed = false;
        }
        String prev = GlobalPersistentStorage.getInstance().get("GLOBAL_OPTION_RATE_US_APP_VERSION");
        if (!StringUtils.sameStringOrNull(prev, DisplayUtils.getInstance().getVersionName())) {
            GlobalPersistentStorage.getInstance().put("GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME", String.valueOf(System.currentTimeMillis()), true);
            GlobalPersistentStorage.getInstance().put("GLOBAL_OPTION_RATE_US_APP_VERSION", DisplayUtils.getInstance().getVersionName(), true);
            changed = true;
        }
        if (changed) {
            BackgroundExecutor.execute(new RefreshContactsRunnable());
        }

        refreshActionBar();
        accountManager.getActiveIdentity();
        refreshActionBar();

        // reconnecting spinner
        reconnectingBar.setVisibility(View.GONE);
        boolean isReconnecting = TrillianAPI.GetInstance().IsInReconnectingState();
        try {
            if (statusTitleView != null) {
                View spinner = statusTitleView.findViewById(R.id.ReconnectSpinner);
                if (spinner != null)
                    spinner.setVisibility(isReconnecting ? View.VISIBLE : View.GONE);
            }
        } catch (Throwable ignored) { }

        // active call bar
        AVCallStuff.GetInstance().SetUpTopActiveCallBarUI(activeCallBar);

        // attach trees
        boolean attached;

        // A model is attached only if it is not attached already, and bumpVersion follows each
        // fresh attach.
        attached = favoritesTree.isModelAttached();
        if (!attached) {
            favoritesTree.attachModel();
            favoritesTree.bumpVersion();
        }

        attached = contactsTree.isModelAttached();
        if (!attached) {
            contactsTree.attachModel();
            contactsTree.bumpVersion();
        }

        // Reset pending layout for the selected tree
        int idx = tabPager.getCurrentItem();
        // The current page's tree loses the pendingLayout flag and is laid out now. The other tree
        // keeps whatever flag onPause left on it.
        if (idx == 0) {
            favoritesTree.pendingLayout = false;
            favoritesTree.requestLayout();
        }
        if (idx == 1) {
            contactsTree.pendingLayout = false;
            contactsTree.requestLayout();
        }

        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
        refreshActionBar();

        SetUpSettingsTab();

        // Checked 200 ms after resume. When the stored time is not "0" and more than 604,800,000
        // ms (7 x 86,400,000) have passed since it, the rate-us dialog is shown. If parseLong
        // throws, that is only logged.
        ActivityNavigator.instance.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    if (!StringUtils.sameStringOrNull(
                            GlobalPersistentStorage.getInstance().get("GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME"), "0")) {
                        long last = Long.parseLong(GlobalPersistentStorage.getInstance().get("GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME"));
                        // prompt again once a week has passed
                        if (System.currentTimeMillis() - last > 604_800_000L) {
                            ActivityNavigator.instance.showDialog(
                                HomeFragment.rateUsDialogId,
                                new ActivityNavigator.DialogFactory() {
                                    @Override
                                    public AlertDialog createDialog(HostActivityBase bridge, ActivityNavigator.DialogHost host) {
                                        final String[] items = new String[]{
                                            bridge.getString(R.string.TEXT__LaunchpadScreen__RateUsDialog__BUTTON__Rate_Now),
                                            bridge.getString(R.string.TEXT__LaunchpadScreen__RateUsDialog__BUTTON__Ask_Me_Later),
                                            bridge.getString(R.string.TEXT__LaunchpadScreen__RateUsDialog__BUTTON__No_Thanks)
                                        };
                                        final int accent = DisplayUtils.getInstance().getAccentColor();
                                        Drawable logo = bridge.getDrawable(R.drawable.ic_rate_us);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(bridge, 0);
                                        builder.setTitle(R.string.TEXT__LaunchpadScreen__RateUsDialog__Title);
                                        builder.setIcon(logo);
                                        builder.setCancelable(false);
                                        // RateUsClickListener gets this factory and the host
                                        // activity. The dialog is not cancelable, so it closes
                                        // only through a row.
                                        RateUsClickListener listener = new RateUsClickListener(this, bridge);
                                        builder.setItems(items, listener);
                                        AlertDialog dlg = builder.create();

                                        dlg.setOnShowListener(new RateUsShowListener(dlg, accent));
                                        return dlg;
                                    }
                                },
                                null
                            );
                        }
                    }
                } catch (Throwable e2) {
                    try {
                        ErrorLogger.log("Trillian/UI", "::onResume: exception: " + e2.toString());
                    } catch (Throwable e3) {
                        ErrorLogger.log(e3, new StringBuilder("::onResume: exception: "), "Trillian/UI");
                    }
                }
            }
        }, 200L);

        tabPager.setMeasureEnabled(true);

        if (pendingRefresh) toggleSearchBarOff();
    }

    // ===== Settings tab =====
    public void SetUpSettingsTab() {
        try {
            final Vector<MenuItemData> a = this.settingsItems;
            if (FeatureFlags.businessFeaturesEnabled()) {
                TrillianAPI.GetInstance().IsBusinessAccount();
            }

            // Replaces the settings rows with six fixed entries (favorites, app preferences,
            // status, IM accounts, settings, sign off) and installs a new MenuItemAdapter on each
            // call. Each row's id matches a handleMenuItem case (16, 10014, 10010, 10005, 10015,
            // 100020). Sign off has no subtitle.
            a.clear();
            a.add(new MenuItemData(getResources().getText(R.string.TEXT__ContactListScreen__MENU__Favorites).toString(), getResources().getText(R.string.TEXT__ContactListScreen__MENU__Favorites__Subtitle).toString(), 16, R.drawable.ic_launchpad_settings_favorites_light));
            a.add(new MenuItemData(getResources().getText(R.string.TEXT__MENU__Show_trillian_prefs).toString(), getResources().getText(R.string.TEXT__ContactListScreen__Settings__Trillian__Subtitle).toString(), 10014, R.drawable.ic_launchpad_settings_trillian_light));
            a.add(new MenuItemData(getResources().getText(R.string.TEXT__MENU__Set_Status).toString(), getResources().getText(R.string.TEXT__ContactListScreen__Settings__Status__Subtitle).toString(), 10010, R.drawable.ic_launchpad_settings_status_light));
            a.add(new MenuItemData(getResources().getText(R.string.TEXT__MENU__Show_connection_manager).toString(), getResources().getText(R.string.TEXT__ContactListScreen__Settings__IMAccounts__Subtitle).toString(), 10005, R.drawable.ic_launchpad_settings_accounts_light));
            a.add(new MenuItemData(getResources().getText(R.string.TEXT__LoginScreen__MENU__ShowSettings).toString(), getResources().getText(R.string.TEXT__ContactListScreen__Settings__Settings__Subtitle).toString(), 10015, R.drawable.ic_launchpad_settings_preferences_light));
            a.add(new MenuItemData(getResources().getText(R.string.TEXT__MENU__Logoff).toString(), (String) null, 100020, R.drawable.ic_launchpad_settings_sign_off_light));

            MenuItemAdapter adapter = new MenuItemAdapter(this, a);
            settingsList.setHasFixedSize(true);
            settingsList.setAdapter(adapter);
            try { settingsList.getAdapter().notifyDataSetChanged(); }
            catch (Throwable e) { ErrorLogger.log("Trillian/UI", "::SetUpSettingsTab: exception: " + e.toString()); }
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::SetUpSettingsTab: exception: "), "Trillian/UI");
        }
    }

    public void onClear() { }
    public void onSync() { }
    @Override public void onContactGroupChanged(ContactList.Contact contact) { }
    public void onListChanged() { }
    public void onListSynced() { }
    @Override public void onIdentityAccountUpdated(ConnectionManager.Identity id, ConnectionManager.IdentityAccount account) { }

    /**
     * Builds the whole screen once per fragment instance (see viewCreated). In order: the toolbar
     * as support action bar with its theme decorations removed, the floating menu, the three tab
     * pages, the pager, the status title and its presence popup, the bottom navigation colors and
     * badge, and the reconnect and call bars. It then leaves search mode and calls
     * NotificationPrompt.check.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        if (viewCreated) return;
        viewCreated = true;

        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        getActionBarHelper().setDisplayHomeAsUpEnabled(false);

        // Reset everything the theme re-applied
        toolbar.setBackground(null);
        toolbar.setForeground(null);

        getActionBarHelper().setDisplayShowTitleEnabled(false);
        getActionBarHelper().invalidateOptionsMenu();

        getActionBarHelper().setElevation(0.0F);

        toolbar.setElevation(0.0F);

        View v = view.findViewById(R.id.HomeFragment);
        v.setForeground(null);
        v = view.findViewById(R.id.toolbar_group);
        v.setForeground(null);
        v.setElevation(0.0F);

        try {
            if ((getActionBarHelper().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) == 0) {
                getActionBarHelper().setDisplayShowCustomEnabled(true);
            }
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::onViewCreated: exception: "), "Trillian/UI");
        }

        fabMenu = (FabMenu) view.findViewById(R.id.fabMenu);
        fabMenu.setMenuListener(new FabMenu.MenuListener() {
            // the items the action bar's menu is cleared of (onPrepareOptionsMenu) are this button's
            @Override
            public boolean onPrepareMenu(Menu menu) {
                populateMenu(menu);
                return menu.size() > 0;
            }

            @Override
            public boolean onMenuItemSelected(MenuItem item, FabMenu.MenuItemResult result) {
                // Search (id 8) sets closeBehavior 1 and every other item sets 2. Both then go
                // through handleMenuItem.
                if (item.getItemId() == 8) {
                    result.closeBehavior = 1;
                } else {
                    result.closeBehavior = 2;
                }
                return handleMenuItem(item.getItemId());
            }
        });

        int rsrc = R.layout.home_tab_favorites;
        favoritesTabGroup = (ViewGroup) ((AppCompatActivity) getActivity()).getLayoutInflater().inflate(rsrc, tabPager, false);
        favoritesTree = (ContactListTreeView) favoritesTabGroup.findViewById(android.R.id.list);
        // Account keys choose the list each tree shows: "lp fav" for favorites and "lp cl" for
        // contacts. Search swaps the contacts key while it is on.
        favoritesTree.setAccountKey("lp fav");
        favoritesTree.setCallback(HomeFragment.this);

        rsrc = R.layout.home_tab_contacts;
        contactsTabGroup = (ViewGroup) ((AppCompatActivity) getActivity()).getLayoutInflater().inflate(rsrc, tabPager, false);
        contactsTree = (ContactListTreeView) contactsTabGroup.findViewById(android.R.id.list);
        contactsTree.setAccountKey("lp cl");
        contactsTree.setCallback(HomeFragment.this);

        rsrc = R.layout.home_tab_settings;
        settingsTabGroup = (ViewGroup) ((AppCompatActivity) getActivity()).getLayoutInflater().inflate(rsrc, tabPager, false);
        settingsList = (RecyclerView) settingsTabGroup.findViewById(android.R.id.list);
        settingsList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The spacing is at least 1 px. 2 dp is 4 px at density 2, but below density 0.5 it would
        // round down to 0.
        int px = Math.max(1, (int) DisplayUtils.getInstance().dpToPx(2.0F));
        settingsList.addItemDecoration(new SpacingItemDecoration(px));

        // favorites rows use a fixed height of 35
        favoritesTree.setItemSize(35);

        // Both tabs use the same id for their empty message, so each one is looked up inside its
        // own tab group.
        favoritesEmptyView = favoritesTabGroup.findViewById(R.id.ContactListScreen_ContactListTree_EmptyMessage);
        favoritesTree.setEmptyView(favoritesEmptyView);
        contactsEmptyView = contactsTabGroup.findViewById(R.id.ContactListScreen_ContactListTree_EmptyMessage);
        contactsTree.setEmptyView(contactsEmptyView);
        favoritesTree.cancelRefresh();
        contactsTree.cancelRefresh();
        favoritesTree.setFilter(null);
        contactsTree.setFilter(null);

        ContactList.getInstance().refreshAll();

        // list divider on dual-pane
        if (getResources().getBoolean(R.bool.dual_pane)) {
            final View tmp = getView().findViewById(R.id.ListRightBorderDivider);
            if (tmp != null) tmp.setVisibility(View.VISIBLE);
        }

        // The pager is looked up after the pages are inflated. The adapter serves those three
        // prebuilt groups rather than inflating a page each time.
        tabPager = (CustomViewPager) getView().findViewById(R.id.TabContentViewPager);
        tabPager.setMeasureEnabled(true);
        tabPager.setAdapter(new PagerAdapter() {
            @Override
            public void destroyItem(ViewGroup cont, int pos, Object content) {
                cont.removeView((View) content);
                try {
                    ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
                    refreshActionBar();
                } catch (Throwable e) {
                    ErrorLogger.log(e, new StringBuilder("::destroyItem: exception: "), "Trillian/UI");
                }
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public int getItemPosition(Object object) {
                View v = (View) object;
                if (v == HomeFragment.this.favoritesTabGroup) {
                    return 0;
                } else if (v == HomeFragment.this.contactsTabGroup) {
                    return 1;
                } else if (v == HomeFragment.this.settingsTabGroup) {
                    return 2;
                }
                return -2;
            }

            @Override
            public Object instantiateItem(ViewGroup cont, int pos) {
                ViewGroup content = null;
                if (pos == 0) {
                    content = HomeFragment.this.favoritesTabGroup;
                } else if (pos == 1) {
                    content = HomeFragment.this.contactsTabGroup;
                } else if (pos == 2) {
                    content = HomeFragment.this.settingsTabGroup;
                }
                if (content != null)
                    cont.addView(content);
                try {
                    ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
                    refreshActionBar();
                } catch (Throwable e) {
                    ErrorLogger.log(e, new StringBuilder("::instantiateItem: exception: "), "Trillian/UI");
                }
                return content;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view.equals(object);
            }
        });

        LayoutInflater oiflater = LayoutInflater.from(getContext());
        statusTitleView = oiflater.inflate(R.layout.home_status_title, toolbar, false);
        avatarHolderView = statusTitleView.findViewById(R.id.Contact_AvatarHolder);

        // Tapping the status title opens the presence popup. Group 1 holds the presence choices,
        // group 2 up to five saved presets, and group 3 the edit row. Rows with enabled false open
        // the status screen instead of applying the status at once.
        statusTitleView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Presence popup anchored to the status title
                boolean dark = ThemeResources2.getInstance().isDarkTheme();
                HomeFragment fragment = HomeFragment.this;
                ContextThemeWrapper themed = new ContextThemeWrapper(fragment.getContext(),
                        dark ? R.style.RoundedPopupOverlay_Dark
                             : R.style.RoundedPopupOverlay_Light);

                PopupMenu popup = new PopupMenu(themed, fragment.statusTitleView, 0);
                popup.setForceShowIcon(true);

                Menu menu1 = popup.getMenu();

                ConnectionManager.ConnectionStatus prof = ConnectionManager.getInstance().getStatus();
                String currentStatus = prof.getState();
                String statusMessage = prof.getStatusMessage();
                // An empty status message counts as none, so isCurrentCustomStatus is true only
                // for a non-empty message.
                String currentStatusText = statusMessage == null || statusMessage.length() <= 0 ? null : statusMessage;
                boolean isCurrentCustomStatus = currentStatusText != null && currentStatusText.length() > 0;

                // The first Online row passes position 0 and the other rows pass -1. With no
                // duration that becomes sortKey 0, so StatusMenuCallback sends an expiry of "0"
                // for this row and null for the -1 rows.
                ArrayList entries = new ArrayList<>();
                // Build dynamic menu
                fragment.addStatusMenuItem(menu1, entries, 1,
                    StringResourceHelper.get(R.string.TEXT__Status__Online), "online",
                    null,
                    true, 0L, -1L, -1L,
                    "online".equalsIgnoreCase(currentStatus) && currentStatusText == null);
                // With a current custom message, an extra Online row keeps that message, and Away
                // and Do Not Disturb apply at once with it. Without one, those two rows end in
                // "..." and open the status screen.
                if (isCurrentCustomStatus) {
                    String fs = DisplayUtils.getInstance().getString(R.string.TEXT__Status__Online);
                    fs += " \u2014 " + currentStatusText;
                    fragment.addStatusMenuItem(menu1, entries, 1,
                        fs,
                        "online",
                        currentStatusText,
                        true, 0L, -1L, -1L,
                        "online".equalsIgnoreCase(currentStatus)
                                && StringUtils.sameString(currentStatusText, currentStatusText));
                }
                if (isCurrentCustomStatus) {
                    fragment.addStatusMenuItem(menu1, entries, 1,
                        StringResourceHelper.get(R.string.TEXT__Status__Away),
                        "away",
                        currentStatusText,
                        true, -1L, -1L, -1L,
                        "away".equalsIgnoreCase(currentStatus));
                } else {
                    String s = DisplayUtils.getInstance().getString(R.string.TEXT__Status__Away);
                    s += "...";
                    fragment.addStatusMenuItem(menu1, entries, 1,
                        s,
                        "away",
                        null,
                        false, -1L, -1L, -1L,
                        "away".equalsIgnoreCase(currentStatus));
                }
                if (isCurrentCustomStatus) {
                    fragment.addStatusMenuItem(menu1, entries, 1,
                        StringResourceHelper.get(R.string.TEXT__Status__Do_Not_Disturb),
                        "do not disturb",
                        currentStatusText,
                        true, -1L, -1L, -1L,
                        "do not disturb".equalsIgnoreCase(currentStatus));
                } else {
                    String s = DisplayUtils.getInstance().getString(R.string.TEXT__Status__Do_Not_Disturb);
                    s += "...";
                    fragment.addStatusMenuItem(menu1, entries, 1,
                        s,
                        "do not disturb",
                        null,
                        false, -1L, -1L, -1L,
                        "do not disturb".equalsIgnoreCase(currentStatus));
                }
                fragment.addStatusMenuItem(menu1, entries, 1,
                        StringResourceHelper.get(R.string.TEXT__Status__Invisible),
                        "invisible", null,
                        true, -1L, -1L, -1L,
                        "invisible".equalsIgnoreCase(currentStatus));

                // Up to five saved status presets
                ArrayList<SettingsStatusFragment.StatusPreset> presets = SettingsStatusFragment.loadStatusPresets();
                if (presets != null && presets.size() > 0) {
                    // At most five presets are shown. A preset without a type is titled by its
                    // message alone and applied as away.
                    for (int i = 0; i < presets.size() && i < 5; i++) {
                        SettingsStatusFragment.StatusPreset preset = presets.get(i);
                        String title = preset.statusType != null && preset.statusType.length() > 0 ?
                                preset.statusType + " " + preset.message :
                                preset.message;
                        fragment.addStatusMenuItem(menu1, entries, 2, title,
                                preset.statusType != null && preset.statusType.length() > 0 ? preset.statusType : "away",
                                preset.message,
                                true, -1L, preset.durationMillis, preset.timeMillis,
                                false);
                    }
                }

                // The edit row has no presence, so it gets no icon. Being disabled, it opens the
                // status screen with null presence and message.
                String s = DisplayUtils.getInstance().getString(R.string.TEXT__LaunchpadScreen__ActionBar__PresenceStatusPopUp__EditStatus_Item);
                s += "...";
                fragment.addStatusMenuItem(menu1, entries, 3, s, null,
                        null, false,
                        -1L, -1L, -1L,
                        false);

                popup.setOnMenuItemClickListener(new StatusMenuCallback(fragment, entries));
                popup.show();
            }
        });

        bottomNav = (BottomNavigationView) getView().findViewById(R.id.bottom_nav);
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav, new DimenUtils());

        bottomNav.setPadding(
                bottomNav.getPaddingLeft(),
                bottomNav.getPaddingTop(),
                bottomNav.getPaddingRight(),
                0
        );

        int accent = DisplayUtils.getInstance().getAccentColor();

        // Active indicator: 20% accent blended into the theme background
        int indicator = ColorUtils.blendARGB(
                ThemeResources2.getInstance().isDarkTheme() ? 0xFF2A2A2A : 0xFFFFFFFF, accent, 0.2F);
        // Example: on a light theme with accent 0xFF0000FF, the indicator is 80% white plus 20%
        // blue, giving 0xFFCCCCFF.
        bottomNav.setItemActiveIndicatorColor(ColorStateList.valueOf(indicator));

        // ColorStateList takes the first matching entry, and the empty state set matches
        // everything, so the checked state must come first. Checked items use the accent and the
        // rest use gray 0xFF969696.
        int[][] states = new int[][]{
                new int[]{ android.R.attr.state_checked },
                new int[0]
        };

        int[] colors = new int[]{
                accent,
                0xFF969696
        };

        bottomNav.setItemIconTintList(new ColorStateList(states, colors));
        bottomNav.setItemTextColor(new ColorStateList(states, colors));

        fabMenu.post(new FabLayoutRunnable(this, accent, 0));

        bottomNav.setOnItemSelectedListener(new BottomNavSelectionListener(this));

        // ------------ chats unread badge on the nav ------------
        try {
            // Badge sizes in pixels at density 2: the base is 40 px and the corner radius 26 px.
            // The badge is drawn in the Chats tab's overlay and repositioned after every layout of
            // that tab. Without a Chats view, no badge is placed.
            float density = bottomNav.getResources().getDisplayMetrics().density;
            badgeSize = badgeBaseSize = (int) (20.0F * density); // ~20dp
            chatsBadge = new BadgeDrawable();
            chatsBadge.cornerRadius = density * 13.0F;
            View nacc = bottomNav.findViewById(R.id.nav_chats);
            this.chatsTabView = nacc;
            if (nacc != null) {
                nacc.getOverlay().add(chatsBadge);
                chatsTabView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                        updateBadgeBounds();
                    }
                });
                updateBadgeBounds();
            }
            updateChatsTabBadge();
        } catch (Throwable e) {
            ErrorLogger.log(e, new StringBuilder("::chatsTabBadge install: "), "Trillian/UI");
        }
        // -------------------------------------------------------------

        reconnectingBar = getView().findViewById(R.id.ReconnectingBar);

        activeCallBar = (ActiveCallBar) getView().findViewById(R.id.ActiveCallBar);
        activeCallBar.setOnClickListener(new ActiveCallClickListener());

        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();

        // Leaving search here installs statusTitleView as the toolbar's custom view for the first
        // time and fills it through updateActionBarView.
        toggleSearchBarOff();

        NotificationPrompt.check(getActivity());
    }

    @Override public void onContactListReset() { }

    /**
     * Adds one popup row and its StatusEntry together. The item id and order are entries.size()
     * before the add, so item id n always refers to entries.get(n). A non-null presence gets a
     * drawn 24 dp icon, and a selected row gets an accent check mark after three tabs.
     */
    public void addStatusMenuItem(
            Menu menu,
            ArrayList entries,
            int group,
            String title,
            String presence,
            String message,
            boolean enabled,
            long position,
            long durationMilliseconds,
            long finishTimeMilliseconds,
            boolean selected
    ) {
        int count = entries.size();
        MenuItem menuItem = menu.add(group, count, count, title);

        if (presence != null) {
            // Icon geometry at density 2: dim 48 px, center 24, radius 10.56. Online and invisible
            // are filled circles; away is a filled triangle with a 5.76 px round stroke; do not
            // disturb (or dnd) is a rounded square inset 9.6 px with 7.2 px corners. Any other
            // presence name leaves the bitmap blank.
            int dim = (int) DimenUtils.dp(24.0F);
            Bitmap bitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);

            float size = dim;
            float center = size / 2.0F;
            float radius = 0.22F * size;

            if (presence.equalsIgnoreCase("online")) {
                paint.setColor(0xFF00C080);
                canvas.drawCircle(center, center, radius, paint);
            } else if (presence.equalsIgnoreCase("away")) {
                paint.setColor(0xFFE06000);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(size * 0.12F);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);

                Path p = new Path();
                p.moveTo(center, center - radius);
                p.lineTo(center + radius, radius * 0.8F + center);
                p.lineTo(center - radius, radius * 0.8F + center);
                p.close();
                canvas.drawPath(p, paint);
            } else if (presence.equalsIgnoreCase("do not disturb")
                    || presence.equalsIgnoreCase("dnd")) {
                paint.setColor(0xFFFF0000);
                float inset = 0.2F * size;
                RectF r = new RectF(inset, inset, size - inset, size - inset);
                canvas.drawRoundRect(r, size * 0.15F, size * 0.15F, paint);
            } else if (presence.equalsIgnoreCase("invisible")) {
                paint.setColor(0xFFA3E6CD);
                canvas.drawCircle(center, center, radius, paint);
            }

            menuItem.setIcon(new BitmapDrawable(getResources(), bitmap));
        }

        if (selected) {
            // Three tabs and the check mark make four characters, so the span from title.length()
            // to title.length()+4 colors exactly the appended suffix.
            SpannableString ss = new SpannableString(title + "\t\t\t\u2714");
            ss.setSpan(new ForegroundColorSpan(DisplayUtils.getInstance().getAccentColor()),
                    title.length(), title.length() + 4,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuItem.setTitle(ss);
        }

        StatusEntry entry = new StatusEntry();
        entry.sortKey = -1L;
        entry.timestamp = -1L;
        entry.presence = presence;
        entry.message = message;
        entry.enabled = enabled;
        // sortKey is the duration when it is 0 or more, otherwise the position. timestamp is the
        // finish time when it is 0 or more, otherwise -1. Example: a preset with duration
        // 3,600,000 gives sortKey 3,600,000, which StatusMenuCallback turns into now plus one
        // hour.
        entry.sortKey = durationMilliseconds >= 0L ? durationMilliseconds : position;
        entry.timestamp = finishTimeMilliseconds >= 0L ? finishTimeMilliseconds : -1L;
        entries.add(entry);
    }

    public void onQueryChanged(String query) {
        if (StringUtils.sameString(lastQuery, query)) scheduleRefresh(false);
    }

    /**
     * Centers the badge on the Chats icon's top-right corner, in the tab view's coordinates; the
     * width is badgeSize and the height badgeBaseSize. Example with a 40 x 40 px badge and an icon
     * spanning x 30 to 78, y 10 to 58: left is 78-20 = 58 and top is 10-20 = -10. When the icon
     * has no size yet, it falls back to half the tab width plus 8 dp, and 4 dp from the top. It
     * does nothing while the tab has no width.
     */
    public void updateBadgeBounds() {
        if (chatsBadge == null) return;
        View host = chatsTabView;
        if (host == null) return;

        int width = badgeSize;
        int height = badgeBaseSize;
        int left;
        int top;

        // Prefer the icon inside the Chats item
        View icon = findFirstImageView(host);
        if (icon != null && icon.getWidth() > 0 && icon.getHeight() > 0) {
            // offsetDescendantRectToMyCoords turns the icon's own rectangle into chatsTabView
            // coordinates, which is where the overlay draws.
            Rect r = new Rect(0, 0, icon.getWidth(), icon.getHeight());
            ((ViewGroup) chatsTabView).offsetDescendantRectToMyCoords(icon, r);

            // centred on the icon's top-right corner
            left = r.right - width / 2;
            top = r.top - height / 2;
        } else {
            // Fallback: place the badge relative to the item itself
            int w = chatsTabView.getWidth();
            if (w <= 0) return;

            float dp = chatsTabView.getResources().getDisplayMetrics().density;
            left = w / 2 + (int) (8.0F * dp);
            top = (int) (dp * 4.0F);
        }

        chatsBadge.setBounds(left, top, width + left, height + top);
    }

    /**
     * Asks both trees for a layout. Each call has its own catch, so a failure on favorites still
     * lets contacts be laid out.
     */
    public void requestTreeLayout() {
        try { favoritesTree.requestLayout(); }
        catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::RequestLayout: exception: "), "Trillian/UI"); }
        try { contactsTree.requestLayout(); }
        catch (Throwable e) { ErrorLogger.log(e, new StringBuilder("::RequestLayout: exception: "), "Trillian/UI"); }
    }

    /**
     * Call bar inside the home layout. While attached to a window, it listens to the current
     * active call and to app UI refreshes, and it drops both on detach. View work is posted to its
     * own message queue.
     */
    public static class ActiveCallBar extends RelativeLayout
            implements TrillianApplication.AppCallback, AVCallStuff.CallInfo.CallInfoListener, AVCallStuff.CallBar {

        public static final int DEFAULT_STATE;

        public AVCallStuff.CallInfo activeCall;
        public String callStatusText;

        static {
            DEFAULT_STATE = 0;
        }

        public ActiveCallBar(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override public void onReconnecting(boolean reconnecting) { }

        @Override public void onUiRefresh() {
            post(new CallBarRefreshRunnable(this, 2));
        }

        @Override
        public void onCallInfoChanged(AVCallStuff.CallInfo call, String message) {
            // Messages from any call object other than the tracked one are ignored.
            if (activeCall == call) {
                this.callStatusText = message;
                post(new CallTextRunnable(this, 3));
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Any previously tracked call is released first, so reattaching leaves the bar
            // registered on one call at most.
            if (activeCall != null) activeCall.removeListener(this);
            AVCallStuff.CallInfo call = AVCallStuff.GetInstance().GetActiveCall();
            activeCall = call;
            if (call != null) call.addListener(this);
            TrillianApplication.instance.addCallback(this);
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (activeCall != null) activeCall.removeListener(this);
            activeCall = null;
            TrillianApplication.instance.removeCallback(this);
        }

        @Override
        public String getCallTitle() { return callStatusText; }
    }

    /** The build's feature switches, set once when the home screen's class is loaded. */
    static final class BuildFlags {
        static boolean businessFeatures;

        static void init() {
            // This build serves business accounts as well; IsBusinessAccount decides per account.
            businessFeatures = true;
        }
    }

    /**
     * Read access to BuildFlags.businessFeatures, which HomeFragment's static block sets to true
     * when HomeFragment loads.
     */
    static final class FeatureFlags {
        static boolean businessFeaturesEnabled() {
            return BuildFlags.businessFeatures;
        }
    }

    /**
     * Shows or hides the search progress bar. It is looked up in the activity each time and
     * skipped when the layout has none.
     */
    static final class ScheduleRefreshRunnable implements Runnable {
        final HomeFragment fragment;
        final boolean show;

        ScheduleRefreshRunnable(HomeFragment fragment, boolean show) {
            this.fragment = fragment;
            this.show = show;
        }

        @Override public void run() {
            try {
                // Any failure, including a fragment with no activity, is swallowed, and the bar
                // keeps its state.
                View pb = fragment.getActivity().findViewById(R.id.search_progress);
                if (pb != null) {
                    pb.setVisibility(show ? View.VISIBLE : View.GONE);
                    pb.requestLayout();
                }
            } catch (Throwable ignored) { }
        }
    }

    /** Shows a tab's list again after search mode hid it while switching (tab 0 favorites, 1 contacts). */
    static final class DelayedTabRunnable implements Runnable {
        final HomeFragment fragment;
        final int tab;

        DelayedTabRunnable(HomeFragment fragment, int tab) {
            this.fragment = fragment;
            this.tab = tab;
        }

        @Override public void run() {
            try {
                (tab == 0 ? fragment.favoritesTree : fragment.contactsTree).setVisibility(View.VISIBLE);
            } catch (Throwable ignored) { }
        }
    }

    /**
     * A row of the presence popup: rows that apply directly send the status (a positive duration
     * counts from now, a positive end time is used as is, a zero in either clears the expiry,
     * otherwise the current expiry is kept); the others open the status screen with the row's values.
     */
    static final class StatusMenuCallback implements PopupMenu.OnMenuItemClickListener {
        final HomeFragment fragment;
        final ArrayList entries;

        StatusMenuCallback(HomeFragment fragment, ArrayList entries) {
            this.fragment = fragment;
            this.entries = entries;
        }

        @Override public boolean onMenuItemClick(MenuItem item) {
            int index = item.getItemId();
            // Item ids are indexes into entries (see addStatusMenuItem). An id outside the list
            // returns false, leaving the click unconsumed.
            if (index < 0 || index >= entries.size()) return false;
            StatusEntry entry = (StatusEntry) entries.get(index);
            try {
                if (entry.enabled) {
                    String expires = null;
                    // Examples: the first Online row (sortKey 0, timestamp -1) sends "0", while
                    // Away with every value -1 sends null.
                    if (entry.sortKey > 0L)
                        expires = String.valueOf(System.currentTimeMillis() + entry.sortKey);
                    else if (entry.timestamp > 0L)
                        expires = String.valueOf(entry.timestamp);
                    else if (entry.sortKey == 0L || entry.timestamp == 0L)
                        expires = "0";
                    // A null message is sent as an empty string.
                    TrillianAPI.GetInstance().SetStatus(entry.presence, entry.message == null ? "" : entry.message, expires);
                } else {
                    SettingsStatusFragment.openStatusScreen(fragment, entry.presence, entry.message, entry.sortKey, entry.timestamp);
                }
            } catch (Throwable e) {
                ErrorLogger.log(e, new StringBuilder("::StatusMenu: exception: "), "Trillian/UI");
            }
            return true;
        }
    }

    /** A tap on the active call bar brings up the call screen. */
    static final class ActiveCallClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            AVCallStuff.GetInstance().DisplayActiveCallScreen();
        }
    }

    // ===== Settings tab adapter data =====
    public final class MenuItemData {
        public final int itemId;
        public final String title;
        public final String subtitle; // nullable
        public final ThemedDrawable icon;

        public MenuItemData(String title, String subtitle, int itemId, int iconResId) {
            this.itemId = itemId;
            this.title = title;
            this.subtitle = subtitle;

            // Row data for the settings tab, where itemId is the handleMenuItem case to run. The
            // icon is a ThemedDrawable tinted with the theme's main blue. If setting the resource
            // fails, the error is logged and the drawable is kept as it is.
            int tint = ResourceColors.get(R.color.Global__HoloThemeMainBlueColor_ThemeLight);
            ThemedDrawable drawable = new ThemedDrawable();
            drawable.tintColor = tint;
            drawable.tinted = true;
            try {
                drawable.setResourceId(iconResId);
            } catch (Throwable e) {
                ErrorLogger.log(e, new StringBuilder("::BitmapDrawableThemed: exception: "), "Trillian/UI");
            }
            this.icon = drawable;
        }
    }

    /**
     * One presence popup row, stored at the index equal to its menu item id. sortKey holds a
     * duration or position, and timestamp a finish time or -1, as set in addStatusMenuItem.
     */
    public final class StatusEntry {
        public String presence;
        public String message;
        public boolean enabled;
        public long sortKey;
        public long timestamp;
    }

    /**
     * Draws a 270-degree arc that turns with the clock and requests another frame after every
     * draw, so it keeps moving while drawn. The stroke is 2 dp, and the oval is inset by half the
     * stroke so the line is not clipped at the edges.
     */
    public static class ReconnectSpinnerView extends View {
        public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final RectF oval;

        public ReconnectSpinnerView(Context c, AttributeSet attrs) {
            super(c, attrs);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            oval = new RectF();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            final float w = getWidth();
            final float h = getHeight();
            final float stroke = DimenUtils.dp(2.0F);

            p.setStrokeWidth(stroke);

            final boolean dark = DisplayUtils.getInstance().isDark();
            final int color = dark ? 0xAABBBBBB : 0xAA888888;
            p.setColor(color);

            oval.set(stroke / 2f, stroke / 2f, w - stroke / 2f, h - stroke / 2f);

            // one full turn every 1.2 seconds
            final float start = System.currentTimeMillis() % 1200L * 360.0F / 1200.0F;
            final float sweep = 270f;

            // Example: 300 ms into a cycle, the arc starts at 300*360/1200 = 90 degrees and sweeps
            // 270 degrees from there.
            canvas.drawArc(oval, start, sweep, false, p);
            postInvalidateOnAnimation();
        }
    }

    public static class RootCoordinatorLayout extends CoordinatorLayout {
        public RootCoordinatorLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measured twice. The first pass gives the bottom navigation its height, which then
            // becomes the floating menu's bottom margin, and the second pass measures with that
            // margin.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // Keep the FAB menu above the bottom navigation
            Activity activity = (Activity) getContext();
            View fab = activity.findViewById(R.id.fabMenu);
            View nav = activity.findViewById(R.id.bottom_nav);
            ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).bottomMargin = nav.getMeasuredHeight();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
