/*
 * Settings screen that lists the user's accounts and lets each one be connected, disconnected,
 * edited or removed. RefreshAccountsRunnable rebuilds the rows from ConnectionManager's
 * identities, wrapping each account as a ContactList.Contact. AccountListAdapter shows those rows
 * as children of a single group with an invisible header, and the list keeps that group expanded.
 * A tap opens a connect or disconnect dialog, and a long-press opens a bottom sheet with edit and
 * remove actions. onViewCreated creates the adapter before onResume uses it, and ConnectionManager
 * events arrive between onResume and onPause, each one queuing a refresh on the UI thread.
 */
package com.belravo.trillian.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

/**
 * Settings list of accounts. All accounts are children of one group whose header is never drawn.
 * It receives ConnectionManager events only between onResume and onPause.
 */
public class SettingsAccountsFragment extends BaseFragment implements ConnectionManager.ConnectionManagerListener {

	/**
	 * Set in onViewCreated; the adapter and the runnables use it to expand the single group.
	 */
	public ExpandableListView listView;
	public AccountListAdapter adapter;

	/**
	 * Dialog ids passed to ActivityNavigator.showDialog when a row is tapped; generateId gives
	 * each field its own value at class load.
	 */
	public static final int connectActionId = ActivityNavigator.generateId();
	public static final int disconnectActionId = ActivityNavigator.generateId();
	public static final int spareActionIdP = ActivityNavigator.generateId();
	public static final int spareActionIdQ = ActivityNavigator.generateId();
	public static final int spareActionIdR = ActivityNavigator.generateId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onPrepareOptionsMenu would not be called and the overflow button would
		// never appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_accounts_screen, container, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with addListener in onResume, so events stop reaching the adapter while the
		// screen is not in front.
		ConnectionManager.getInstance().removeListener(this);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Show the overflow button when mediums are supported or the account counts allow it
		int interfaceRid = AccountFragment.interfaceRequestId;
		boolean hasServices;
		String[] mediumsNoAstra = TrillianAPI.GetInstance().GetSupportedMediumsNoAstra();
		// hasServices is true when at least one medium other than ASTRA is supported.
		if (mediumsNoAstra == null || mediumsNoAstra.length < 1) {
			hasServices = false;
		} else {
			hasServices = true;
		}
		int curCount = ConnectionManager.getInstance().getTotalAccountCount();
		int maxCount = ConnectionManager.getInstance().getConnectedAccountCount();

		// The button shows if any non-ASTRA medium exists, any account is connected, or the total
		// exceeds the connected count. Example: no mediums, 3 accounts, 0 connected gives 3 > 0,
		// so it shows. It is hidden only when the connected count is 0 or less and the total does
		// not exceed it.
		if (hasServices || curCount > maxCount || maxCount > 0) {
			// Item id 20 carries a custom action view, so taps reach the ImageView's
			// MenuButtonClickListener rather than the menu item.
			MenuItem moreBtn = menu.add(0, 20, 0, "");
			moreBtn.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			android.widget.ImageView iconView = new android.widget.ImageView(requireContext());
			iconView.setImageResource(R.drawable.ic_more_vert);
			iconView.setColorFilter(DisplayUtils.getInstance().isDark() ? 0xFFAAAAAA : 0xFF888888, android.graphics.PorterDuff.Mode.SRC_IN);
			int padding = (int) DimenUtils.dp(12);
			iconView.setPadding(padding, padding, padding, padding);
			iconView.setOnClickListener(new MenuButtonClickListener(this, 0));
			moreBtn.setActionView(iconView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Register for account events, refresh the list and keep all groups expanded
		ConnectionManager.getInstance().addListener(this);
		// The list is refreshed synchronously first so getGroupCount is current; with no accounts
		// it returns 0 and nothing is expanded.
		adapter.refresh(true);
		try {
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				listView.expandGroup(i);
			}
		} catch (Throwable th) {
			ErrorLogger.log(th, new StringBuilder("::ExpandAllGroups: exception: "), "Trillian/UI");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setUpView();
		androidx.appcompat.app.ActionBar ab = ((androidx.appcompat.app.AppCompatActivity) requireActivity()).getSupportActionBar();
		if (ab != null) ab.setTitle(R.string.TEXT__SettingsAccounts__ActionBar__Label);
		
		listView = view.findViewById(android.R.id.list);
		// A new adapter is made for every new view, so rows from an older view are not reused.
		adapter = new AccountListAdapter();
		listView.setAdapter(adapter);
		
		// Make list transparent, no dividers
		listView.setGroupIndicator(null);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setChildDivider(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
		listView.setSelector(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		int sideSpacing = (int) DimenUtils.dp(16);
		// Side padding with clipToPadding off insets the cards by 16dp while rows still scroll
		// through the padded area.
		listView.setPadding(sideSpacing, listView.getPaddingTop(), sideSpacing, listView.getPaddingBottom());
		listView.setClipToPadding(false);

		// Long-click for edit/remove context menu
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The listener gets a flat position that counts the group header row, so it is
					// turned into a packed position. Header rows return false, leaving the event
					// unhandled.
					long packedPos = listView.getExpandableListPosition(position);
					int type = ExpandableListView.getPackedPositionType(packedPos);
					if (type != ExpandableListView.PACKED_POSITION_TYPE_CHILD) return false;
					@SuppressWarnings("unused")
					int groupPos = ExpandableListView.getPackedPositionGroup(packedPos);
					// With a single group, the child index is also the index into
					// adapter.accounts.
					int childPos = ExpandableListView.getPackedPositionChild(packedPos);
					AccountMenuTarget target = adapter.accounts.elementAt(childPos);
					showContextDialog(SettingsAccountsFragment.this, target);
					return true;
				} catch (Throwable th) {
					ErrorLogger.log(th, new StringBuilder("::onItemLongClick: exception: "), "Trillian/UI");
				}
				return false;
			}
		});
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition,
					long id) {
				try {
					// A connected account opens the disconnect dialog and any other opens the
					// connect dialog. The method returns true even after an exception, so the tap
					// is always consumed.
					AccountMenuTarget target = adapter.accounts.elementAt(childPosition);
					ConnectionManager.IdentityAccount account = target.account;
					if (account.isConnected()) {
						ActivityNavigator.instance.showDialog(disconnectActionId, new DisconnectAccountAction(account), null);
					} else {
						ActivityNavigator.instance.showDialog(connectActionId, new ConnectAccountAction(account), null);
					}
				} catch (Throwable th) {
					ErrorLogger.log(th, new StringBuilder("::onChildClick: exception: "), "Trillian/UI");
				}
				return true;
			}
		});
		
		adapter.refresh(true);
	}

	/**
	 * Shows a bottom sheet with the edit and remove actions for an account.
	 */
	public static void showContextDialog(final SettingsAccountsFragment self, final AccountMenuTarget target) {
		try {
			com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet =
				new com.google.android.material.bottomsheet.BottomSheetDialog(self.requireContext(),
					R.style.App_BottomSheetDialog);

			// Inflate our custom bottom sheet layout
			View sheetView = LayoutInflater.from(self.requireContext())
				.inflate(R.layout.bottom_sheet_context_menu, null);

			// Resolve themed colors
			boolean isDark = DisplayUtils.getInstance().isDark();
			int sheetBg = self.requireContext().getResources().getColor(
				isDark ? R.color.launchpad_settings_card_bg_dark : R.color.launchpad_settings_card_bg_light);
			int textColor = DisplayUtils.getInstance().getTextColor();
			int itemTextColor = isDark ? 0xFFE0E0E0 : 0xFF212121;

			// Rounded drag handle
			View dragHandle = sheetView.findViewById(R.id.bottom_sheet_drag_handle);
			android.graphics.drawable.GradientDrawable handleShape = new android.graphics.drawable.GradientDrawable();
			handleShape.setColor(isDark ? 0xFF555555 : 0xFFCCCCCC);
			// The 2dp corner radius is converted to pixels using the fragment's display metrics.
			handleShape.setCornerRadius(android.util.TypedValue.applyDimension(
				android.util.TypedValue.COMPLEX_UNIT_DIP, 2, self.getResources().getDisplayMetrics()));
			dragHandle.setBackground(handleShape);

			// Header with display name and protocol icon
			TextView header = (TextView) sheetView.findViewById(R.id.bottom_sheet_header);
			header.setText(target.account.userId);
			header.setTextColor(textColor);
			int iconRes = Images.GetHelperMediumIcon(target.account.network);
			// An icon id of 0 or less means no icon for this network, and the header shows only
			// the user id.
			if (iconRes > 0) {
				int iconSize = (int) android.util.TypedValue.applyDimension(
					android.util.TypedValue.COMPLEX_UNIT_DIP, 16, self.getResources().getDisplayMetrics());
				// mutate keeps the color filter from tinting other users of the same drawable
				// resource.
				android.graphics.drawable.Drawable icon = self.getResources().getDrawable(iconRes).mutate();
				icon.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
				// setCompoundDrawablesRelative draws with the bounds already set on the drawable,
				// so they must be set here to get the 16dp size.
				icon.setBounds(0, 0, iconSize, iconSize);
				header.setCompoundDrawablesRelative(icon, null, null, null);
				header.setCompoundDrawablePadding((int) android.util.TypedValue.applyDimension(
					android.util.TypedValue.COMPLEX_UNIT_DIP, 8, self.getResources().getDisplayMetrics()));
			}

			// Items container
			ViewGroup itemsContainer = (LinearLayout) sheetView.findViewById(R.id.bottom_sheet_items_container);

			TextView editItem = (TextView) LayoutInflater.from(self.requireContext())
				.inflate(R.layout.bottom_sheet_menu_item, itemsContainer, false);
			editItem.setText(R.string.TEXT__ConnectionManagerScreen__MENU__Edit_account);
			editItem.setTextColor(itemTextColor);
			editItem.setOnClickListener(new EditAccountClickListener(self, bottomSheet, target));
			itemsContainer.addView(editItem);

			// Edit is always offered, but remove only for accounts whose network is not ASTRA
			// (case-insensitive).
			if (!target.account.network.equalsIgnoreCase("ASTRA")) {
				TextView removeItem = (TextView) LayoutInflater.from(self.requireContext())
					.inflate(R.layout.bottom_sheet_menu_item, itemsContainer, false);
				removeItem.setText(R.string.TEXT__ConnectionManagerScreen__MENU__Remove_account);
				removeItem.setTextColor(itemTextColor);
				removeItem.setOnClickListener(new RemoveAccountClickListener(self, bottomSheet, target));
				itemsContainer.addView(removeItem);
			}

			bottomSheet.setContentView(sheetView);
			bottomSheet.show();

			// Style the BottomSheet background to match app theme
			View bottomSheetView = bottomSheet.findViewById(R.id.design_bottom_sheet);
			if (bottomSheetView != null) {
				bottomSheetView.setBackgroundTintList(android.content.res.ColorStateList.valueOf(sheetBg));
			}

		} catch (Throwable th) {
			ErrorLogger.log(th, new StringBuilder("::showContextDialog: exception: "), "Trillian/UI");
		}
	}

	/**
	 * One list row: the account that clicks act on, plus a Contact built from it so the shared
	 * contact-row code can draw it.
	 */
	public static final class AccountMenuTarget {
		public ContactList.Contact contact;
		public ConnectionManager.IdentityAccount account;
	}

	// --- Adapter showing all accounts as children of a single hidden group ---
	public final class AccountListAdapter extends BaseExpandableListAdapter {

		/**
		 * Child positions index this vector directly; RefreshAccountsRunnable replaces its whole
		 * contents on each refresh.
		 */
		public final Vector<AccountMenuTarget> accounts = new Vector<SettingsAccountsFragment.AccountMenuTarget>();

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return accounts.elementAt(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Builds the row with ContactListTreeHelper and restyles it as a grouped card.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
			Vector<AccountMenuTarget> accounts = this.accounts;
			try {
				AccountMenuTarget target = accounts.elementAt(childPosition);
				ContactList.Contact contact = target.contact;
				
				// The contact-row binder builds or recycles the base row, and the rest of this
				// method restyles it as a settings card.
				View tileView = ContactListTreeHelper.bindContactRow(contact, null, contact.getDisplayName(null), true, view, parent, 1152, null);
				
				// 1. KILL THE DIVIDER INSIDE THE CARD
				View nativeDivider = tileView.findViewById(R.id.contact_row_bottom_divider);
				if (nativeDivider != null) {
					nativeDivider.setVisibility(View.GONE);
					nativeDivider.getLayoutParams().height = 0;
				}

				// 2. Grouped card corners: 12dp at the outer edges of the group, 4dp between items
				boolean isFirst = (childPosition == 0);
				
				// Outer corner
				float topPx = DimenUtils.dp(12);
				// Inner corner
				float bottomPx = DimenUtils.dp(4);

				// Corners per position: a single account gets 12dp on all corners; the first of
				// three gets 12dp on top and 4dp at the bottom; the middle gets 4dp all round; the
				// last gets 4dp on top and 12dp at the bottom.
				float tl = (isFirst && isLastChild) ? topPx : (isFirst ? topPx : (isLastChild ? bottomPx : bottomPx));
				float tr = tl;
				float bl = (isFirst && isLastChild) ? topPx : (isFirst ? bottomPx : (isLastChild ? topPx : bottomPx));
				float br = bl;

				int gapPx = (int) DimenUtils.dp(2);
				int bgColor = requireContext().getColor(DisplayUtils.getInstance().isDark() ? R.color.launchpad_settings_card_bg_dark : R.color.launchpad_settings_card_bg_light);
				
				float[] baseRadii = {tl, tl, tr, tr, br, br, bl, bl};
				android.graphics.drawable.GradientDrawable baseShape = new android.graphics.drawable.GradientDrawable();
				baseShape.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
				baseShape.setCornerRadii(baseRadii);
				baseShape.setColor(bgColor);
				
				android.graphics.drawable.GradientDrawable rippleMask = new android.graphics.drawable.GradientDrawable();
				rippleMask.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
				rippleMask.setCornerRadii(baseRadii);
				rippleMask.setColor(0xFFFFFFFF); // Mask needs opacity
				
				int rippleColor = DisplayUtils.getInstance().isDark() ? 0x33FFFFFF : 0x1F000000; // Darker ripple on light mode
				android.graphics.drawable.RippleDrawable ripple = new android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(rippleColor), baseShape, rippleMask);
				
				if (isFirst) {
					tileView.setBackground(ripple);
				} else {
					// Rows after the first get a 2dp transparent inset at the top, giving the gap
					// between cards; the ripple sits inside the inset, so the gap never
					// highlights.
					tileView.setBackground(new android.graphics.drawable.InsetDrawable(ripple, 0, gapPx, 0, 0));
				}

				// Apply 16dp HORIZONTAL padding inside the card so text starts 16dp from the left edge
				int sideSpacing = (int) DimenUtils.dp(16);
				tileView.setPadding(sideSpacing, tileView.getPaddingTop(), sideSpacing, tileView.getPaddingBottom());
				
				// 3. Zero out any nested offset
				View offset = tileView.findViewById(R.id.ContactListScreen_Offset);
				if (offset != null) {
					// The offset view must have MarginLayoutParams, or the cast throws and the
					// catch below returns a blank view.
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) offset.getLayoutParams();
					params.leftMargin = 0;
					offset.setLayoutParams(params);
				}

				// 4. Show the account's medium icon in the avatar slot
				ConnectionManager.IdentityAccount acc = accounts.elementAt(childPosition).account;
				int mediumRes = Images.GetHelperMediumIcon(acc.network);
				
				View avatarHolder = tileView.findViewById(R.id.contact_row_avatar_container);
				ImageView avatarImg = tileView.findViewById(R.id.contact_row_avatar);
				
				if (mediumRes > 0 && avatarImg != null && avatarHolder != null) {
					avatarHolder.setVisibility(View.VISIBLE);
					int avatarSizePx = (int) DimenUtils.dp(40);
					android.view.ViewGroup.LayoutParams holderParams = avatarHolder.getLayoutParams();
					holderParams.height = avatarSizePx;
					holderParams.width = avatarSizePx;
					avatarHolder.setLayoutParams(holderParams);
					
					int textColor = DisplayUtils.getInstance().getTextColor();
					android.graphics.drawable.GradientDrawable circle = new android.graphics.drawable.GradientDrawable();
					circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
					// Alpha 51 of 255 gives a circle of the text color at about 20 percent
					// opacity.
					circle.setColor(android.graphics.Color.argb(51, android.graphics.Color.red(textColor), android.graphics.Color.green(textColor), android.graphics.Color.blue(textColor)));
					avatarHolder.setBackground(circle);
					
					avatarImg.setImageResource(mediumRes);
					avatarImg.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
					
					avatarImg.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
					avatarImg.setPadding(0, 0, 0, 0);
				}

				// Hide the medium icons and shrink the status message
				View mediumIconContainer = tileView.findViewById(R.id.ContactListScreen_ContactListTree_Contact_MediumIcons);
				if (mediumIconContainer != null) mediumIconContainer.setVisibility(View.GONE);
				
				TextView statusMsgLine = tileView.findViewById(R.id.contact_row_detail);
				if (statusMsgLine != null) statusMsgLine.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f);
				
				return tileView;
			} catch (Throwable th) {
				// On any failure the list still gets a view, an empty ImageView, instead of
				// crashing.
				return new ImageView(requireContext());
			}
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return accounts.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			// One group when there is at least one account and none otherwise, so an empty account
			// list draws nothing.
			if (accounts.size() > 0) {
				return 1;
			}
			return 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/** Do not render headers */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
			try {
				// The header is a GONE ImageView; a recycled view passed in is returned as it is.
				if (view == null) {
					view = new ImageView(requireContext());
					view.setVisibility(View.GONE);
				}
				// Each header bind posts an expand for its group, so the group opens again after
				// the list lays it out.
				listView.post(new ExpandGroupRunnable(this, groupPosition));
			} catch (Throwable th) {
				view = new ImageView(requireContext());
			}
			return view;
		}

		/** Refreshes the account list, either immediately or on the UI thread */
		public void refresh(boolean immediate) {
			RefreshAccountsRunnable refreshAccountsRunnable = new RefreshAccountsRunnable(this, 0);
			if (immediate) {
				refreshAccountsRunnable.run();
				return;
			} else {
				try {
					requireActivity().runOnUiThread(refreshAccountsRunnable);
				} catch (Throwable e) {
					// ignore
				}
			}
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/** When a group is collapsed, immediately expand it again */
		@Override
		public void onGroupCollapsed(int groupPosition) {
			// Re-expanding on collapse keeps the hidden group's children on screen at all times.
			listView.expandGroup(groupPosition);
		}
	}

	@Override
	public void onIdentityAdded(ConnectionManager.Identity identity) {
		// Each ConnectionManager callback below calls refresh(false), so the rebuild runs on the
		// UI thread rather than in the caller.
		adapter.refresh(false);
	}

	@Override
	public void onIdentityUpdated(ConnectionManager.Identity identity, boolean isPrimary) {
		adapter.refresh(false);
	}

	@Override
	public void onIdentityAccountAdded(ConnectionManager.Identity id, ConnectionManager.IdentityAccount ia) {
		adapter.refresh(false);
	}

	@Override
	public void onIdentityAccountRemoved(ConnectionManager.Identity id, ConnectionManager.IdentityAccount ia) {
		adapter.refresh(false);
	}

	@Override
	public void onIdentityAccountUpdated(ConnectionManager.Identity id, ConnectionManager.IdentityAccount ia) {
		adapter.refresh(false);
	}

	@Override
	public void onIdentityRemoved(ConnectionManager.Identity id) {
		adapter.refresh(false);
	}

	@Override
	public void onIdentitiesCleared() {
		adapter.refresh(false);
	}

	@Override
	public void onConnectionMapped(int oldConId, int newConId) {
		adapter.refresh(false);
	}

	@Override
	public void onConnectionAdded(ConnectionManager.Connection2 con) {
		adapter.refresh(false);
	}

	@Override
	public void onConnectionUpdated(ConnectionManager.Connection2 con, boolean statusChangeOnly) {
		adapter.refresh(false);
	}

	@Override
	public void onConnectionRemoved(ConnectionManager.Connection2 con) {
		adapter.refresh(false);
	}

	@Override
	public void onSessionStatusUpdated() {
		// Not needed
	}

	/** Expands the list's group again once the header bind is done. */
	final class ExpandGroupRunnable implements Runnable {
		private final int groupPosition;

		ExpandGroupRunnable(AccountListAdapter adapter, int groupPosition) {
			this.groupPosition = groupPosition;
		}

		@Override
		public void run() {
			// Uses the fragment's listView; the adapter passed to the constructor is not kept.
			listView.expandGroup(groupPosition);
		}
	}

	/**
	 * Rebuilds the rows from ConnectionManager: every visible account of a supported medium of
	 * every identity, each wrapped as a Contact so ContactListTreeHelper draws it like a contact
	 * row (as AccountsActivity does).
	 */
	final class RefreshAccountsRunnable implements Runnable {
		private final AccountListAdapter adapter;

		RefreshAccountsRunnable(AccountListAdapter adapter, int mode) {
			this.adapter = adapter;
		}

		@Override
		public void run() {
			// Rows are collected into a fresh vector first, then swapped into the adapter in one
			// step just before notifyDataSetChanged.
			Vector<AccountMenuTarget> rows = new Vector<AccountMenuTarget>();
			ConnectionManager manager = ConnectionManager.getInstance();
			for (int i = 0; i < manager.getIdentityCount(); i++) {
				ConnectionManager.Identity identity = manager.getIdentityAt(i);
				for (int j = 0; j < identity.getAccountCount(); j++) {
					ConnectionManager.IdentityAccount account = identity.getAccount(j);
					// Accounts on media that TrillianAPI does not support, and accounts marked
					// hidden, are left out.
					if (!TrillianAPI.GetInstance().IsSupportedMedium(account.getNetwork()) || account.isHidden())
						continue;
					AccountMenuTarget target = new AccountMenuTarget();
					target.account = account;
					// The Contact carries the network, user id, identity name and status, with the
					// localized network label as its group, so the row draws the way a contact row
					// does.
					target.contact = new ContactList.Contact(account.getNetwork(), account.getUserId(), account.getIdentityName(), account.getUserId(), null, null, account.getStatus(), GroupNameResolver.getInstance().localizeNetworkLabel(account.getNetwork()), "");
					rows.add(target);
				}
			}
			adapter.accounts.clear();
			adapter.accounts.addAll(rows);
			adapter.notifyDataSetChanged();
		}
	}
}
