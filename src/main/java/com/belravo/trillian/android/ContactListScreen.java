/*
 * Shows the contact list screen: a filterable contact tree, a sub bar with the user's avatar,
 * display name, status and a row of medium icons, and a reconnecting banner. While resumed, the
 * screen is registered as a listener on the connection manager, account profile, contact list and
 * application, and the callbacks post their UI updates with runOnUiThread. onPause removes those
 * listeners and detaches the tree model; onResume adds them back and refreshes the whole UI before
 * attaching the model again. The search bar is opened and closed by the search key, the menu or a
 * touch, and its text drives the tree filter on a job thread. The medium icon row rebuilds its
 * image children while it is measured, showing as many icons as fit plus a "+N" counter for the
 * rest.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ContactListScreen extends ExpandableListActivityBase
	implements ConnectionManager.ConnectionManagerListener, AstraAccountProfile.EventListener, ContactList.ContactListListener, TrillianApplication.EventListener
{
	/**
	 * Obtained once when the class loads and passed to ActivityQueue.ShowDialog, so the sign-off
	 * choice dialog has its own ID.
	 */
	private static final int DIALOG_SIGN_OFF_CHOICE_ID = ActivityQueue.BuildUniqueDialogID();

	/**
	 * Pixel size read in onCreate from resources; the same value is passed to every avatar lookup
	 * so the bitmap matches the sub bar avatar view.
	 */
	private int accountAvatarSize_;

	/**
	 * Counter text view whose height follows the first icon in the activity's medium icon row, so
	 * the "+N" badge lines up with the icons.
	 */
	public static class MediumCounter extends TextView
	{
		public MediumCounter(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public MediumCounter(Context context)
		{
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The cast requires this view's context to be the ContactListScreen itself.
			ContactListScreen activity = (ContactListScreen) getContext();

			// With at least one icon, the height is forced EXACTLY to the larger of that icon's
			// laid-out and measured height, because the icon may not be laid out yet on an early
			// pass. With no icons, the parent's height spec is used unchanged.
			super.onMeasure(
				widthMeasureSpec,
				activity.mediumIcons_.getChildCount() > 0 ?
					MeasureSpec.makeMeasureSpec(
						Math.max(
							activity.mediumIcons_.getChildAt(0).getHeight(),
							activity.mediumIcons_.getChildAt(0).getMeasuredHeight()
							),
						MeasureSpec.EXACTLY
						)
					:
					heightMeasureSpec
				);
		}
	}

	/**
	 * Row of medium icons in the sub bar that creates, reuses and removes its ImageView children
	 * inside onMeasure; its last child always stays at the end and is never reused as an icon.
	 */
	public static class MediumIconsSubBarView extends LinearLayout
	{
		public MediumIconsSubBarView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public MediumIconsSubBarView(Context context)
		{
			super(context);
		}

		@Override
		public int getBaseline()
		{
			// Reports its full height as the baseline, taking the larger of the laid-out and
			// measured height, so baseline alignment in the parent lines up the row's bottom edge.
			return Math.max(
				getHeight(),
				MeasureSpec.getSize(getMeasuredHeight())
				);
		}

		/**
		 * Called from listener callbacks that may arrive off the UI thread; it posts a
		 * requestLayout so the icon set is rebuilt by the next onMeasure.
		 */
		public final void UpdateData()
		{
			((Activity)getContext()).runOnUiThread(
				new Runnable()
				{
					public void run()
					{
						MediumIconsSubBarView.this.requestLayout();
					}
				}
				);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			ContactListScreen activity = (ContactListScreen) getContext();

			int offset = activity.getResources().getDimensionPixelOffset(R.dimen.ContactListScreen_SubBar_MediumIconLeftOffset);

			// Space left for icons is the given width minus the display name's measured width,
			// with a floor of room for two icons and their offsets. Example: iconSize 24 and
			// offset 4 give a floor of 56 pixels even when the name fills the line.
			int currentWidth = activity.displayNameView_.getMeasuredWidth();
			int width = MeasureSpec.getSize(widthMeasureSpec) - currentWidth;
			int iconSize = Images.GetHelperMediumIconSize("ASTRA");
			int lowerLimit = 2*iconSize + 2*offset;
			if (width < lowerLimit) width = lowerLimit;

			// Mediums are walked in the API's order, and only those with an iconholder status are
			// candidates, so the shown icons keep that order.
			String[] mediums = TrillianAPI.GetInstance().GetSupportedMediumsWithAstra();
			int mediumCount = mediums.length;

			int iconholderMediums = 0;

			int shown = 0;
			// Index after the last shown medium; starts past the first medium when none is shown
			int restMinStatus = 1;
		
			int totalIcons = ConnectionManager.getInstance().GetIconholderMediumCount();
			// Keeps the iconholder count for the "+N" counter after the loop.
			int totalIcons_before_loop = totalIcons;
			// Number of existing ImageViews that can be reused; the final child is left out of
			// this count and stays last.
			int childCount = getChildCount() - 1;
			// currentWidth is reused from here on as the running width of placed icons, each
			// costing offset plus iconSize.
			currentWidth = 0;

			for (int mediumIdx = 0; mediumIdx < mediumCount; mediumIdx++)
			{
				String status = ConnectionManager.getInstance().GetIconholderStatus(mediums[mediumIdx]);
				if (status == null) continue;

				// A medium that would overflow is skipped unless it is the only one still missing,
				// which is placed anyway so a lone "+1" never shows. Example: width 100, iconSize
				// 24, offset 4: three icons use 84. With 5 candidates, the 4th and 5th are skipped
				// and "+2" shows; with 4 candidates, the 4th is placed past the width.
				if (currentWidth + offset + iconSize > width && !(iconholderMediums == totalIcons - 1))
				{
					continue;
				}

				iconholderMediums++;
				restMinStatus = mediumIdx + 1;
				currentWidth = currentWidth + offset + iconSize;

				ImageView img;
				// Existing children are reused in order, at index iconholderMediums-1, which
				// matches the icon just counted; a new view is built only when they run out.
				if (childCount > 0)
				{
					--childCount;
					img = (ImageView) getChildAt(iconholderMediums - 1);
				}
				else
				{
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT
						);
					layoutParams.leftMargin = offset;

					img = new ImageView(getContext());
					img.setLayoutParams(layoutParams);

					// Inserted before the last child so that child stays at the end of the row.
					addView(img, getChildCount() - 1);
				}

				img.setImageResource(Images.GetHelperMediumIcon(mediums[mediumIdx]));
			}
	
			// Image children left over from an earlier, longer pass are removed one at a time at
			// the first unused index, and each removal shifts the next leftover into that index.
			// The last child is not counted and survives.
			int childrenToDelete = getChildCount() - 1;
			if (iconholderMediums < childrenToDelete)
			{
				for (int idx = iconholderMediums; idx < childrenToDelete; idx++) removeViewAt(iconholderMediums);
			}
	
			// When fewer icons fit than there are iconholder mediums, the counter shows the
			// difference over a blank medium icon background; otherwise it is hidden.
			if (iconholderMediums < totalIcons_before_loop)
			{
				activity.mediumIconCount_.setText("+" + String.valueOf(totalIcons_before_loop - iconholderMediums));
				
				Drawable drawable = ResourcesStuff.GetInstance().GetDrawable(Images.GetHelperMediumIcon(
					"blank"
					));
				activity.mediumIconCount_.setBackgroundDrawable(drawable);

				activity.mediumIconCount_.setVisibility(View.VISIBLE);
			}
			else
			{
				activity.mediumIconCount_.setVisibility(View.GONE);
			}

			// Measured last, after the children were changed, so the LinearLayout measures the
			// final icon set.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private ContactListTreeView contactListTree_;

	private EditText searchPatternBarEdit_;
	private ImageView avatarView_;
	private ImageView statusIconView_;
	private TextView statusMessageView_;
	private TextView displayNameView_;
	private MediumIconsSubBarView mediumIcons_;
	private TextView mediumIconCount_;
	private View reconnectingBar_; 
	/**
	 * Grey overlay over the tree; the code shows it exactly when it disables the tree.
	 */
	private View contactListDisableReplacer_;
	private View searchPatternBar_;
	private View subBarView_;
	private TextView emptyListMessageNoOnlineText_;
	private TextView emptyListMessageReasonText_;

	/**
	 * Last Account.ShowSubBar option value, kept so StopSearchingStuff can restore the sub bar; it
	 * stays null until InitializeUI or an option callback sets it.
	 */
	private String showSubBar_;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_list_screen);

		searchPatternBar_ = findViewById(R.id.ContactListScreen_SearchPatternBar);
		searchPatternBarEdit_ = (EditText) findViewById(R.id.ContactListScreen_SearchPatternBar_Edit);
		subBarView_ = findViewById(R.id.ContactListScreen_SubBar);
		displayNameView_ = (TextView) findViewById(R.id.ContactListScreen_SubBar_RightPartGroup_DisplayName);
		statusMessageView_ = (TextView) findViewById(R.id.ContactListScreen_SubBar_RightPartGroup_Status);
		avatarView_ = (ImageView) findViewById(R.id.ContactListScreen_SubBar_Avatar);
		statusIconView_ = (ImageView) findViewById(R.id.ContactListScreen_SubBar_StatusIcon);

		mediumIcons_ = (MediumIconsSubBarView) findViewById(R.id.ContactListScreen_SubBar_RightPartGroup_MediumIcons);
		mediumIconCount_ = (TextView) findViewById(R.id.ContactListScreen_SubBar_MediumIcons_MediumCount);

		reconnectingBar_ = findViewById(R.id.ContactListScreen_ReconnectingBar);
		contactListDisableReplacer_ = findViewById(R.id.ContactListScreen_ContactListTree_Grey_DisableReplacer);
		contactListTree_ = (ContactListTreeView) findViewById(android.R.id.list);

		// Clicking any contact closes search first; returning false leaves the click to the tree's
		// own handling.
		contactListTree_.setOnChildClickListener(
			new ExpandableNLevelRecyclerView.OnChildClickListener()
			{
				public boolean onChildClick(ExpandableNLevelRecyclerView parent, View v, int position, long id)
				{
					ContactListScreen.this.StopSearchingStuff();
					return false;
				}
			}
			);

		accountAvatarSize_ = getResources().getDimensionPixelSize(R.dimen.ContactListScreen_SubBar_Avatar_Size);

		// The tree shows this empty message view when it has no rows; its two text views are
		// filled by UpdateUIDataContactListTreeEmptyMessage.
		contactListTree_.setEmptyView(findViewById(R.id.ContactListScreen_ContactListTree_EmptyMessage));
		emptyListMessageNoOnlineText_ = (TextView)findViewById(R.id.ContactListScreen_ContactListTree_EmptyMessage_NoOnlineText);
		emptyListMessageReasonText_ = (TextView)findViewById(R.id.ContactListScreen_ContactListTree_EmptyMessage_ReasonText);

		searchPatternBarEdit_.addTextChangedListener(
			new TextWatcher()
			{
				public void onTextChanged(final CharSequence newText, int start, int before, int count)
				{
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				// Acts only while the search bar is visible. StartSearchingStuff's setText(null)
				// comes before the bar is shown, so it is ignored; StopSearchingStuff's comes
				// before the bar is hidden, so it resets the filter to an empty string.
				public void afterTextChanged(Editable s)
				{
					if (ContactListScreen.this.searchPatternBar_.getVisibility() == View.VISIBLE)
					{
						final String newText = s.toString ();

						// Empty text keeps the tree greyed and disabled; the first typed character
						// reveals and enables it.
						ContactListScreen.this.contactListDisableReplacer_.setVisibility(newText.length() > 0 ? View.GONE : View.VISIBLE);
						ContactListScreen.this.contactListTree_.setEnabled(newText.length() > 0);

						// Any pending refresh is cancelled before the new filter is applied on a
						// job thread, so filtering runs off the UI thread.
						ContactListScreen.this.contactListTree_.cancelRefresh();

						JobThreads.Run(
							new Runnable()
							{
								public void run()
								{
									ContactListScreen.this.contactListTree_.setFilter(newText);
								}
							}
							);
					}
				}
			}
			);

		// Tapping the sub bar opens the status screen, the same screen as the Set Status menu
		// item.
		subBarView_.setOnClickListener(
			new View.OnClickListener()
			{
				public void	onClick(View v)
				{
					ActivityQueue.ShowActivity(SetStatusActivity.class);
				}
			}
			);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Listeners are removed while paused, so callbacks reach only a resumed screen; onResume
		// adds them back.
		ConnectionManager.getInstance().removeListener(this);
		AstraAccountProfile.GetInstance().RemoveListener(this);
		ContactList.getInstance().removeListener(this);
		TrillianApplication.GetTrillianAppInstance().RemoveListener(this);

		contactListTree_.detachModel();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		ConnectionManager.getInstance().addListener(this);
		AstraAccountProfile.GetInstance().AddListener(this);
		ContactList.getInstance().addListener(this);
		TrillianApplication.GetTrillianAppInstance().AddListener(this);

		// Events missed while paused are made up for by refreshing the sub bar, the empty message,
		// the sub bar option and the reconnecting banner before the model is attached.
		InitializeUI();

		contactListTree_.attachModel();
	}

	private final void InitializeUI()
	{
		onSessionStatusUpdated();
		onIdentityUpdated(ConnectionManager.getInstance().getActiveIdentity(), true);
		UpdateUIDataContactListTreeEmptyMessage();
		OnOptionSetValue("Account.ShowSubBar", AstraAccountProfile.GetInstance().GetOption("Account.ShowSubBar"));
		reconnectingBar_.setVisibility(TrillianAPI.GetInstance().IsInReconnectingState() ? View.VISIBLE : View.GONE);
	}

	/**
	 * True while the search key is being held with repeats, so the release after a long press does
	 * not toggle search.
	 */
	private boolean searchKeyPressAfterLongClick_ = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;

		// Back closes an open search and is consumed; otherwise the key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (searchPatternBar_.getVisibility() == View.VISIBLE)
			{
				StopSearchingStuff();
				ret = true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			// The first press has a repeat count of 0, which clears the flag; each repeat sets it.
			searchKeyPressAfterLongClick_ = event.getRepeatCount() > 0;
		}

		if (!ret)
		{
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret = false;

		// A short search-key press toggles the search bar and is consumed; after a long press, the
		// release goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			if (!searchKeyPressAfterLongClick_)
			{
				if (searchPatternBar_.getVisibility() == View.VISIBLE)
				{
					StopSearchingStuff();
				}
				else
				{
					StartSearchingStuff();
				}

				ret = true;
			}
		}

		if (!ret)
		{
			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean ret = false;

		// Any touch that reaches the activity while the search text is empty calls
		// StopSearchingStuff and is consumed, whether or not the bar is showing.
		if (searchPatternBarEdit_.getText().length() <= 0)
		{
			StopSearchingStuff();
			ret = true;
		}

		if (!ret)
		{
			ret = super.onTouchEvent(event);
		}

		return ret;
	}

	public void OnScreenDim(boolean dim)
	{
	}

	/**
	 * Posted to the UI thread; any throwable from the visibility change is swallowed.
	 */
	public void OnReconnecting(final boolean reconnecting)
	{
		runOnUiThread(
			new Runnable()
			{
				public void run()
				{
					try
					{
						reconnectingBar_.setVisibility(reconnecting ? View.VISIBLE : View.GONE);
					}
					catch (Throwable excp)
					{
					}
				}
			}
			);
	}

	/**
	 * Of the contact callbacks, only reset, status, add, remove and load refresh the empty
	 * message, since these can change whether the tree has rows; the rest do nothing here.
	 */
	public void onContactListReset()
	{
		UpdateUIDataContactListTreeEmptyMessage();
	}

	public void onContactNicknameChanged(ContactList.Contact entry)
	{
	}

	public void onContactAvatarUpdated(ContactList.Contact entry)
	{
	}

	public void onAvatarUpdated2(ContactList.Contact entry)
	{
	}

	public void onStatusUpdated(ContactList.Contact entry)
	{
		UpdateUIDataContactListTreeEmptyMessage();
	}

	public void onStatusMessageUpdated(ContactList.Contact entry)
	{
	}

	public void onContactGroupChanged(ContactList.Contact group)
	{
	}

	public void onContactRenamed(ContactList.Contact entry)
	{
	}

	public void onContactAdded(ContactList.Contact entry)
	{
		UpdateUIDataContactListTreeEmptyMessage();
	}

	public void onContactRemoved(ContactList.Contact entry)
	{
		UpdateUIDataContactListTreeEmptyMessage();
	}

	public void onContactMoved(ContactList.Contact target, ContactList.Contact source, ContactList.Contact dest)
	{
	}

	public void onContactBlocked(ContactList.Contact entry)
	{
	}

	public void onContactIdleChanged(ContactList.Contact entry)
	{
	}

	public void onBatchOperationsComplete()
	{
	}

	public void onContactListLoaded()
	{
		UpdateUIDataContactListTreeEmptyMessage();
	}

	/**
	 * Identity and connection changes that alter which accounts exist or connect rebuild the
	 * medium icon row through UpdateData's requestLayout.
	 */
	public void onIdentitiesCleared()
	{
		mediumIcons_.UpdateData();
	}

	public void onIdentityAdded(ConnectionManager.Identity identity)
	{
	}

	public void onIdentityRemoved(ConnectionManager.Identity identity)
	{
	}
	
	/**
	 * Only a primary update changes the sub bar: it shows the current identity's avatar at
	 * accountAvatarSize_, or the blank avatar when there is none, and the current display name.
	 * The identity argument itself is not read.
	 */
	public void onIdentityUpdated(final ConnectionManager.Identity identity, final boolean isPrimary)
	{
		runOnUiThread(
			new Runnable()
			{
				public void run()
				{
					if (isPrimary)
					{
						Bitmap avatar = ConnectionManager.getInstance().getCurrentIdentityAvatar(accountAvatarSize_);

						if (avatar != null)
						{
							avatarView_.setImageBitmap(avatar);
						}
						else
						{
							avatarView_.setImageResource(
								Images.GetSubBarDefaultTrillianBlankAvatar()
								);
						}

						displayNameView_.setText(ConnectionManager.getInstance().getCurrentIdentityDisplayName());
					}
				}
			}
			);
	}

	public void onIdentityAccountAdded(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account)
	{
		mediumIcons_.UpdateData();
	}

	public void onIdentityAccountUpdated(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account)
	{
	}

	public void onIdentityAccountRemoved(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account)
	{
		mediumIcons_.UpdateData();
	}

	public void onSessionStatusUpdated()
	{
		runOnUiThread(
			new Runnable()
			{
				public void run()
				{
					int statusIcon = Images.GetAccountStatusIcon(ConnectionManager.getInstance().getStatus().getState());
					statusIconView_.setImageResource(statusIcon);
					// A negative icon value hides the status icon view.
					statusIconView_.setVisibility(statusIcon < 0 ? View.GONE : View.VISIBLE);

					String statusMsg = ConnectionManager.getInstance().getStatus().getStatusMessage();
					// A null or empty custom message falls back to the localized name of the
					// current state.
					if (statusMsg == null || statusMsg.length() <= 0)
					{
						statusMsg = ResourcesStuff.GetInstance().GetContactStatusLocalized(ConnectionManager.getInstance().getStatus().getState());
					}

					statusMessageView_.setText(statusMsg);

					// With no account avatar, the identity is refreshed so the blank avatar
					// is shown.
					if (ConnectionManager.getInstance().getCurrentIdentityAvatar(accountAvatarSize_) == null)
					{
						onIdentityUpdated(ConnectionManager.getInstance().getActiveIdentity(), true);
					}
				}
			}
			);
	}

	public void onConnectionAdded(ConnectionManager.Connection2 connection)
	{
		mediumIcons_.UpdateData();
		// Added and updated connections also refresh the empty message, whose text depends on the
		// connected account count.
		UpdateUIDataContactListTreeEmptyMessage();
	}

	public void onConnectionUpdated(ConnectionManager.Connection2 connection, boolean statusChangeOnly)
	{
		mediumIcons_.UpdateData();
		UpdateUIDataContactListTreeEmptyMessage();
	}

	public void onConnectionRemoved(ConnectionManager.Connection2 connection)
	{
		mediumIcons_.UpdateData();
	}

	public void onConnectionMapped(int oldID, int newID)
	{
	}

	public void OnOptionSetValue(String strName, String strValue)
	{
		// Any other option name is ignored. The sub bar shows only for "small" or "large",
		// compared ignoring case, and only while search is closed.
		if (strName.equals("Account.ShowSubBar"))
		{
			showSubBar_ = strValue;

			if (Utils.strEqualIgnoreCase(strValue, "small") ||
			    Utils.strEqualIgnoreCase(strValue, "large"))
			{
				subBarView_.setVisibility(searchPatternBar_.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
			}
			else
			{
				subBarView_.setVisibility(View.GONE);
			}
		}
	}

	public void OnFinishBatchOptionSetValue(boolean isOnAccountDataLoadingStage)
	{
		UpdateUIDataContactListTreeEmptyMessage();
	}

	private void UpdateUIDataContactListTreeEmptyMessage()
	{
		// Posted to the UI thread. The texts change only when the tree has no rows, but the
		// visibility of both texts is decided afterwards on every call.
		runOnUiThread(
			new Runnable()
			{
				public void run()
				{
					// Text is picked only when the tree shows no rows (no contacts and no chats
					// section). The three cases are no contacts at all, some accounts
					// offline, or a bare "no online contacts" with the reason cleared.
					if (contactListTree_.getAdapter() == null || contactListTree_.getAdapter().getItemCount() == 0)
					{
						if (ContactList.getInstance().isEmpty())
						{
							emptyListMessageNoOnlineText_.setText(
								ResourcesStuff.GetInstance().GetString(R.string.TEXT__ContactListScreen__Tree__no_contacts)
								);

							emptyListMessageReasonText_.setVisibility(View.VISIBLE);

							emptyListMessageReasonText_.setText(
								ResourcesStuff.GetInstance().GetString(R.string.TEXT__ContactListScreen__Tree__no_contacts__reason__add_contacts)
								);
						}
						else if (ConnectionManager.getInstance().getConnectedAccountCount() < ConnectionManager.getInstance().getTotalAccountCount())
						{
							emptyListMessageNoOnlineText_.setText(
								ResourcesStuff.GetInstance().GetString(R.string.TEXT__ContactListScreen__Tree__no_online_contacts)
								);

							emptyListMessageReasonText_.setVisibility(View.VISIBLE);

							emptyListMessageReasonText_.setText(
								ResourcesStuff.GetInstance().GetString(R.string.TEXT__ContactListScreen__Tree__no_contacts__reason__go_online)
								);
						}
						else if (emptyListMessageReasonText_.getText().length() > 0)
						{
							// Reached only while a reason text is still set, so the reason is
							// cleared once; later calls in the same state skip this branch.
							emptyListMessageNoOnlineText_.setText(
								ResourcesStuff.GetInstance().GetString(R.string.TEXT__ContactListScreen__Tree__no_online_contacts)
								);

							emptyListMessageReasonText_.setText(null);
							emptyListMessageReasonText_.setVisibility(View.GONE);
						}
					}

					// Both texts are shown only when logged in, with no session end requested and
					// search closed; this overrides any visibility set above.
					if (TrillianAPI.GetInstance().IsAstraLoggedIn() && !TrillianAPI.GetInstance().IsSessionEndRequestSent() &&
					    ContactListScreen.this.searchPatternBar_.getVisibility() != View.VISIBLE)
					{
						emptyListMessageNoOnlineText_.setVisibility(View.VISIBLE);
						emptyListMessageReasonText_.setVisibility(View.VISIBLE);
					}
					else
					{
						emptyListMessageNoOnlineText_.setVisibility(View.GONE);
						emptyListMessageReasonText_.setVisibility(View.GONE);
					}
				}
			}
			);
	}

	/**
	 * The text is cleared before the bar is shown, so the text watcher skips it; the tree stays
	 * greyed and disabled until something is typed, and the soft keyboard is forced open.
	 */
	private final void StartSearchingStuff()
	{
		searchPatternBarEdit_.setText(null);
		searchPatternBar_.setVisibility(View.VISIBLE);

		subBarView_.setVisibility(View.GONE);

		searchPatternBarEdit_.requestFocus();
		contactListDisableReplacer_.setVisibility(View.VISIBLE);
		contactListTree_.setEnabled(false);

		UpdateUIDataContactListTreeEmptyMessage();
		
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	private final void StopSearchingStuff()
	{
		// Clearing the text while the bar is still visible lets the watcher reset the tree filter
		// to an empty string before the bar is hidden; the overlay and enabled state the watcher
		// sets are then overridden below.
		searchPatternBarEdit_.setText(null);
		searchPatternBar_.setVisibility(View.GONE);

		// The sub bar comes back only when the option is "small" or "large", in any case.
		subBarView_.setVisibility(Utils.strEqualIgnoreCase(showSubBar_, "small") || Utils.strEqualIgnoreCase(showSubBar_, "large") ? View.VISIBLE : View.GONE);
		contactListDisableReplacer_.setVisibility(View.GONE);
		contactListTree_.setEnabled(true);

		UpdateUIDataContactListTreeEmptyMessage();

		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method manager is active.
		if (mgr.isActive()) mgr.hideSoftInputFromWindow(searchPatternBarEdit_.getWindowToken(), 0);
	}

	/**
	 * Menu IDs 0 to 3 are named here; the other items use the literal IDs 10002, 10003, 10005 and
	 * 100010, which onOptionsItemSelected matches directly.
	 */
	private final int MENU_SEARCH = 0;

	private final int MENU_ADD_CONTACT = 1;
	private final int MENU_OPEN_CHAT = 2;
	private final int MENU_UPGRADE_TO_PRO = 3;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Items are added only when logged in; the method returns true in both cases.
		if (TrillianAPI.GetInstance().IsAstraLoggedIn())
		{
			AstraAccountsStorage.AstraAccount currentAstraAccount = null;

			// The upgrade item appears only for an account that is not pro and whose stored entry
			// uses ads.
			if (!TrillianAPI.GetInstance().IsProAstraAccount())
			{
				String currentAstraAccountName = TrillianAPI.GetInstance().GetAstraAccountName();
				currentAstraAccount = AstraAccountsStorage.getInstance().findAccount(currentAstraAccountName);

				if (currentAstraAccount.GetUseAds())
				{
					menu.add(
							Menu.NONE,
							MENU_UPGRADE_TO_PRO,
							0,
							this.getResources().getText(R.string.TEXT__ContactListScreen__MENU__Upgrade_to_pro)
						    ).setIcon(R.drawable.ic_billing);
				}
			}

			menu.add(
					Menu.NONE,
					MENU_ADD_CONTACT,
					0,
					this.getResources().getText(R.string.TEXT__ContactListScreen__MENU__Add_new_contact)
				    ).setIcon(android.R.drawable.ic_menu_add);
									
			menu.add(
					Menu.NONE,
					10002,
					0,
					this.getResources().getText(R.string.TEXT__MENU__Show_connection_manager)
				    ).setIcon(R.drawable.ic_accounts);

			menu.add(
					Menu.NONE,
					MENU_SEARCH, 
					0, 
					this.getResources().getText(R.string.TEXT__ContactListScreen__MENU__Search)
				    ).setIcon(android.R.drawable.ic_menu_search);

			menu.add(
					Menu.NONE,
					10005,
					0,
					this.getResources().getText(R.string.TEXT__LoginScreen__MENU__ShowSettings)
				).setIcon(android.R.drawable.ic_menu_preferences);

			menu.add(
					Menu.NONE,
					10003, 
					0, 
					this.getResources().getText(R.string.TEXT__MENU__Set_Status)
				    ).setIcon(R.drawable.ic_status);

			menu.add(
					Menu.NONE,
					MENU_OPEN_CHAT, 
					0, 
					this.getResources().getText(R.string.TEXT__ContactListScreen__MENU__Message_Open)
				    );

			menu.add(
				Menu.NONE,
				100010,
				0,
				this.getResources().getText(R.string.TEXT__MENU__Logoff)
				);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;

		switch (item.getItemId())
		{
			// Log off shows a two-entry choice: index 0 signs off at once, and index 1 suspends
			// the session.
			case 100010:
			{
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, new String[] {
						ResourcesStuff.GetInstance().GetString(R.string.TEXT__Button__SignOff),
						ResourcesStuff.GetInstance().GetString(R.string.TEXT__Button__Suspend)
					}
				);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0)
						{
							TrillianApplication.GetTrillianAppInstance().AstraLogOff();
						}
						else if (which == 1)
						{
							// Suspend runs on a named job thread, off the UI thread:
							// SetFinishOnResume(true) is set first, then AstraSessionSuspendWait
							// runs, and then finish() is called with any throwable swallowed.
							JobThreads.Run(
								"JobThreads.ModalDialog_Stuff_Thread",
								new Runnable()
								{
									public void run()
									{
										InitialAppLoadingScreen.SetFinishOnResume(true);
										TrillianApplication.GetTrillianAppInstance().AstraSessionSuspendWait();

										try
										{
											ContactListScreen.this.finish();
										}
										catch (Throwable excp)
										{
										}
									}
								}
								);
						}
					}
				};
				
				// When ActivityQueue asks for DIALOG_SIGN_OFF_CHOICE_ID, the builder creates the
				// list dialog from the adapter and listener above.
				ActivityQueue.GetInstance().ShowDialog(
					DIALOG_SIGN_OFF_CHOICE_ID,
					new ActivityQueue.DialogBuilder()
					{
						public Dialog Create(int dialogId, Activity activity, ActivityQueue.ExtendedDialogBuilderData extendedDialogData)
						{
							Dialog dialog = CustomDialog.Create(
								activity,
								null,
								adapter,
								listener,
								null, 
								null,
								null,
								null,
								null,
								null
								);
							return dialog;
						}
					},
					null
					);
				break;
			}

			case MENU_SEARCH :
				StartSearchingStuff();
			break;

			case MENU_UPGRADE_TO_PRO:
				ActivityQueue.ShowActivity(BillingActivity.class);
				break;

			case MENU_ADD_CONTACT :
				// This case only calls AddContactScreen.setEditTarget with two nulls; nothing else
				// is done here.
				AddContactScreen.setEditTarget(null, null);
			break;

			case 10003 :
				ActivityQueue.ShowActivity(SetStatusActivity.class);
			break;

			case MENU_OPEN_CHAT :
				ActivityQueue.ShowActivity(AllContactsScreen.class);
			break;

			case 10005 :
				ActivityQueue.ShowActivity(GlobalPreferencesScreen.class);
			break;

			case 10002 :
				ActivityQueue.ShowActivity(AccountsActivity.class);
			break;

			// Unknown IDs go to the base class, and its result is returned.
			default:
				ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
}
