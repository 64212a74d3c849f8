/*
 * Hosts the main three-page screen. A pager shows favorites, contacts and a menu list. A toolbar
 * header shows the user's own avatar and status and opens a presence popup, and a floating action
 * menu is filled from the options-menu items. A search mode swaps the header for a SearchView,
 * narrows the contacts page with a local filter and, when the account allows it, sends delayed
 * server searches whose spinner is cleared by onUserSearchCompleted. onViewCreated wires the views
 * and enters main content; onResume registers the fragment with four singletons, attaches both
 * tree views and queues one-time prompts, and onPause undoes the registration and attachment,
 * while searchActive and savedTabPosition carry state between showSearchMode and showMainContent.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Vector;

public final class LaunchPadScreen extends Fragment implements ConnectionManager.ConnectionManagerListener, MediaFileCache.MediaListener,
		ContactList.ContactListListener, TrillianApplication.ApplicationListener, ContactListTreeView.ContactListTreeCallback
{
	private Toolbar toolbar;
	private CustomViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Request codes for dialogs queued through ActivityQueue.requestDialog: contactsFlagA for the
	 * add chooser and contactsFlagB for the phone-number prompt. Each is drawn once from the
	 * queue's code sequence when the class loads.
	 */
	private static final int contactsFlagA = ActivityQueue.nextRequestCode();
	private static final int contactsFlagB = ActivityQueue.nextRequestCode();
	/**
	 * rateUsDialogId and facebookLoginDialogId identify the rating list and the re-login dialog
	 * that onResume queues.
	 */
	private static final int rateUsDialogId = ActivityQueue.nextRequestCode();
	private static final int facebookLoginDialogId = ActivityQueue.nextRequestCode();
	private static final int reservedDialogId = ActivityQueue.nextRequestCode();
	/**
	 * Request code passed with the POST_NOTIFICATIONS permission request made from onResume.
	 */
	private static final int postNotificationRequestCode = ActivityBaseStuff.nextPermissionRequestCode();

	private View reconnectingView;
	private ActiveCallBar activeCallBar;
	private View astraHeaderView;

	/**
	 * Cache of LoadingItem rows for the menu page. buildMenuList clears and refills it only when
	 * the list is empty or the computed entry count differs from menuEntryCount, so repeated
	 * resumes keep the existing adapter.
	 */
	Vector menuEntries = new Vector();
	int menuEntryCount = 0;
	
	private FabMenu fabMenu;
	private View astraHeaderTitle;

	private ViewGroup favoritesContainer;
	private ViewGroup contactsContainer;
	private ViewGroup recentsContainer;

	private ContactListTreeView favoritesList;
	private ContactListTreeView contactsList;
	private RecyclerView recentsList;

	private View favoritesEmptyView;
	private View contactsEmptyView;
	
	/**
	 * Pseudo-contact for the signed-in account. It is created on the first header update and then
	 * refreshed in place with the current avatar holder, status and display name.
	 */
	private ContactList.Contact astraAccountEntry;
	private final int shortAnimTime = TrillianApplication.getInstance().getResources().getInteger( android.R.integer.config_shortAnimTime );
	/**
	 * Static counter shared by every delayed search runnable. Each new long-enough query, short
	 * query or cleared box bumps it, so a delayed send runs only if nothing changed during its
	 * wait.
	 */
	private static int searchSequence = 0;
	/**
	 * Last query actually sent to the server; onUserSearchCompleted compares incoming results
	 * against it.
	 */
	private String lastSearchQuery;
	
	/**
	 * Menu item ids shared by the options menu, the FAB menu and handleMenuAction. The menu page
	 * also uses the literal ids 10005, 10010, 10014, 10015 and 100020.
	 */
	private final int menuIdSearch = 8;
	private final int menuIdNewSms = 9;
	private final int menuIdAddMenu = 10;
	private final int menuIdAddContact = 11;
	private final int menuIdAllContacts = 12;
	private final int menuIdInviteByPhone = 13;
	private final int menuIdBilling = 15;
	private final int menuIdFavorites = 16;

	/**
	 * True between showSearchMode and showMainContent. While it is true, addOptionsMenuItems adds
	 * nothing, and back or home returns to main content.
	 */
	private boolean searchActive = false;
	/**
	 * Tab index saved on entering search. showMainContent restores it and then resets it to -1,
	 * which means there is nothing to restore.
	 */
	private int savedTabPosition = -1;

	/**
	 * Set by onSearchOpenRequested and consumed at the end of onResume, so a request made while
	 * the fragment is not resumed opens search once the views are ready.
	 */
	private boolean pendingSearchOpen = false;

	
	/**
	 * Runs on resume and whenever the pager adds or removes a page. It rebuilds the options menu,
	 * and with it the FAB's visibility, and refreshes the header, whose title follows the current
	 * page.
	 */
	public void onActivityPlaceholder( )
	{
		getMainActivity( ).invalidateOptionsMenu( );
		
		ActivityBaseStuff.setAdSenseActive( getActivity(), true );
				
		// Refresh Astra Header
		refreshAstraHeader();
	}
	
	/**
	 *    <p>Refreshes data in all contact lists</p>
	 */
	public final void refreshContactLists()
	{
		// Each list is refreshed in its own try block, so a failure in the favorites list still
		// lets the contacts list refresh.
		try {
			favoritesList.refreshList();
		} catch (Throwable tr) { }
		
		try {
			contactsList.refreshList();
		} catch (Throwable tr) { }
	}
	
	
	/**
	 * Brings the header, reconnecting bar and active-call bar up to date from the singletons'
	 * current state. onResume calls it after its listeners are registered, so later changes arrive
	 * through the callbacks.
	 */
	private void refreshState( )
	{
		onSessionStatusUpdated( );
		
		onIdentityUpdated( ConnectionManager.getInstance( ).getActiveIdentity( ), true );
		
		onContentChanged( );
		
		reconnectingView.setVisibility( TrillianAPI.GetInstance( ).IsInReconnectingState( ) ? View.VISIBLE : View.GONE );
		
		AVCallStuff.GetInstance( ).SetUpTopActiveCallBarUI( activeCallBar );
	}
	
	/**
	 * Process-wide flag that makes the FACEBOOK account scan in onResume run once.
	 * resetFacebookCheck clears it so the next resume scans again.
	 */
	private static boolean facebookAccountsChecked = false;
	public static void resetFacebookCheck()
	{
		facebookAccountsChecked = false;
	}
	
	
	/**
	 * One row of the presence popup. setDirectly rows set the status on click, and the other rows
	 * open PresenceStatusScreen. delta and expiryTime default to -1, which the click handler
	 * treats as unset.
	 */
	private class ListItem
	{
		String status;
		String title;
		String subtitle;
		String message;
		boolean checked;
		boolean setDirectly;
		long delta = -1l;
		long expiryTime = -1l;
		boolean separatorVisible = false;
	}
	
	
	/**
	 * Builds a popup anchored under the header that lists status choices. The row whose status and
	 * message match the current ones shows a check mark.
	 */
	public void buildPresenceMenu( )
	{
		ListPopupWindow popup = new ListPopupWindow( getContext() );
		ArrayList items = new ArrayList();

		String status = ConnectionManager.getInstance( ).getStatus( ).getState( );
		String statusMessage = ConnectionManager.getInstance( ).getStatus( ).getStatusMessage( );
		// An empty message is turned into null, so the comparisons below see null both for a
		// missing message and for an empty one.
		if( statusMessage == null || statusMessage.length( ) <= 0 )
			statusMessage = null;

		// With a message set, Online is offered both without and with it, and Away and Do Not
		// Disturb keep the message and apply on click. Without a message, Away and Do Not Disturb
		// end in an ellipsis and open the status screen instead.
		boolean carryStatusMessageOver = statusMessage != null && statusMessage.length( ) > 0;

		ListItem s = new ListItem();
		s.setDirectly = true;
		s.status = "online";
		s.message = null;
		s.subtitle = null;
		s.checked = StringUtils.isEqual( s.status, status ) && StringUtils.isEquivalent( s.message, statusMessage );
		s.title = ThemeResources2.getInstance( ).getString2( ResourceIds4.statusOnline );
		// delta 0 makes the click handler send a timestamp of 0 for this row.
		s.delta = 0L;
		items.add( s );

		if( carryStatusMessageOver )
		{
			s = new ListItem();
			s.setDirectly = true;
			s.status = "online";
			s.message = statusMessage;
			s.subtitle = statusMessage;
			s.checked = StringUtils.isEqual( s.status, status ) && StringUtils.isEquivalent( s.message, statusMessage );
			s.title = ThemeResources2.getInstance( ).getString2( ResourceIds4.statusOnline );
			s.delta = 0L;
			items.add( s );
		}

		if( carryStatusMessageOver )
		{
			s = new ListItem();
			s.setDirectly = true;
			s.status = "away";
			s.message = statusMessage;
			s.subtitle = statusMessage;
			s.checked = StringUtils.isEqual( s.status, status ) && StringUtils.isEquivalent( s.message, statusMessage );
			s.title = ThemeResources2.getInstance( ).getString2( ResourceIds4.statusAway );
			items.add( s );
		}
		else
		{
			s = new ListItem();
			s.setDirectly = false;
			s.status = "away";
			s.message = null;
			s.subtitle = null;
			s.checked = StringUtils.isEqual( s.status, status ) && StringUtils.isEquivalent( s.message, statusMessage );
			s.title = ThemeResources2.getInstance( ).getString2( ResourceIds4.statusAway ) + "...";
			items.add( s );

		}

		if( carryStatusMessageOver )
		{
			s = new ListItem();
			s.setDirectly = true;
			s.status = "do not disturb";
			s.message = statusMessage;
			s.subtitle = statusMessage;
			s.checked = StringUtils.isEqual( s.status, status ) && StringUtils.isEquivalent( s.message, statusMessage );
			s.title = ThemeResources2.getInstance( ).getString2( ResourceIds4.statusDoNotDisturb );
			items.add( s );
		}
		else
		{
			s = new ListItem();
			s.setDirectly = false;
			s.status = "do not disturb";
			s.message = null;
			s.subtitle = null;
			s.checked = StringUtils.isEqual( s.status, status ) && StringUtils.isEquivalent( s.message, statusMessage );
			s.title = ThemeResources2.getInstance( ).getString2( ResourceIds4.statusDoNotDisturb ) + "...";
			items.add( s );
		}

		s = new ListItem();
		s.setDirectly = true;
		s.status = "invisible";
		s.message = null;
		s.subtitle = null;
		s.checked = StringUtils.isEqual( s.status, status ) && StringUtils.isEquivalent( s.message, statusMessage );
		s.title = ThemeResources2.getInstance( ).getString2( ResourceIds4.statusInvisible );
		items.add( s );

		// At most five saved business messages are listed, each as a direct Away status.
		// startMillis goes into delta and endMillis into expiryTime, and only the first row shows
		// a separator above it.
		ArrayList businessMessages = PresenceStatusScreen.loadBusinessMessages( );
		if( businessMessages != null && businessMessages.size() > 0 )
		{
			for( int i = 0; i < businessMessages.size() && i < 5; i++ )
			{
				PresenceStatusScreen.BusinessMessage m = (PresenceStatusScreen.BusinessMessage) businessMessages.get( i );

				s = new ListItem();
				s.setDirectly = true;
				s.status = "away";
				String v = "";
				if( m.emoji != null && m.emoji.length( ) > 0 )
					v = m.emoji + " " + m.text;
				else
					v = m.text;

				s.title = v;
				s.message = v;
				s.subtitle = null;
				s.checked = false;
				s.delta = m.startMillis;
				s.expiryTime = m.endMillis;
				if( i == 0 )
					s.separatorVisible = true;
				else
					s.separatorVisible = false;

				items.add( s );
			}
		}

		// The last row has no status, so its icon is hidden. It opens the status screen with the
		// status, message and times all unset.
		s = new ListItem();
		s.setDirectly = false;
		s.status = null;
		s.message = null;
		s.subtitle = null;
		s.checked = false;
		s.title = ThemeResources2.getInstance( ).getString2( ResourceIds4.moreStatuses ) + "...";
		s.separatorVisible = true;
		items.add( s );

		// Popup width is the widest title, measured at the status text size, plus 100dp, capped at
		// the toolbar width. Example: a 180px title on a 3x screen adds 300px for 480px, or less
		// if the toolbar is narrower.
		int maxTextWidth = 0;
		int addPadding = (int)ThemeResources2.getInstance( ).dpToPx( 100.0f );
		Paint paint = new Paint( StringUtils.getDefaultPaint( ) );
		final Rect textBounds = new Rect( );
		paint.setTextSize( ThemeResources2.getInstance( ).getDimension2( DimenIds.statusTextSize ) );
		for( final Object item : items )
		{
			final String text = ( (ListItem)item ).title;
			paint.getTextBounds( text, 0, text.length( ), textBounds );
			maxTextWidth = Math.max( maxTextWidth, textBounds.right - textBounds.left + addPadding );
		}

		maxTextWidth = Math.min( maxTextWidth, toolbar.getWidth() );

		final ArrayAdapter adapter = new ArrayAdapter( getContext( ), android.R.layout.simple_list_item_1, items ) {

			@Override
			public View getView( int position, View convertView, ViewGroup parent )
			{
				final ListItem li = (ListItem)getItem( position );

				// Recycled rows are reused; every field is set again below, so nothing from an
				// earlier row survives.
				if( convertView == null )
				{
					convertView = getLayoutInflater().inflate( ResourceIds3.statusListItem, parent, false );
				}

				int size = ThemeResources2.getInstance( ).getDimensionPixelOffset2( DimenIds.statusIconSize );

				final TextView t1 = (TextView)convertView.findViewById( ResourceIds2.statusItemTitle );
				final TextView t2 = (TextView)convertView.findViewById( ResourceIds2.statusItemSubtitle );
				final ImageView checked = (ImageView)convertView.findViewById( ResourceIds2.statusItemCheck );
				final ContactListTreeHelper.StatusIcon si = (ContactListTreeHelper.StatusIcon)convertView.findViewById( ResourceIds2.statusItemIcon );

				convertView.findViewById( ResourceIds2.statusItemDivider ).setVisibility( li.separatorVisible ? View.VISIBLE : View.GONE);

				t1.setText( li.title );
				t2.setText( li.subtitle );
				checked.setVisibility( li.checked ? View.VISIBLE : View.INVISIBLE );
				// The subtitle line collapses when the subtitle is null or empty.
				t2.setVisibility( li.subtitle != null && li.subtitle.length() > 0 ? View.VISIBLE : View.GONE );
				si.setStatus( false, size, li.status, false, false );
				si.setVisibility( li.status == null ? View.GONE : View.VISIBLE );

				return convertView;
			}

		};

		popup.setAnchorView( astraHeaderView );

		popup.setAdapter( adapter );

		popup.setContentWidth( maxTextWidth );

		popup.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick( AdapterView parent, View view, int position, long id )
					{

						final LaunchPadScreen.ListItem item = (LaunchPadScreen.ListItem)adapter.getItem( position );

						if( item.setDirectly )
						{
							final String status = item.status;
							final String message = item.message == null ? "" : item.message;
							// Timestamp choice: delta above 0 gives now plus delta; otherwise a
							// positive expiryTime is used as is; otherwise a zero in either field
							// gives 0; with both at -1 the current status timestamp is kept.
							// Example: a business message with startMillis 3600000 clicked at time
							// T sends T + 3600000.
							long date = ConnectionManager.getInstance( ).getStatus( ).getTimestamp( );
							if( item.delta > 0 )
								date = System.currentTimeMillis( ) + item.delta;
							else if( item.expiryTime > 0 )
								date = item.expiryTime;
							else if( item.delta == 0 || item.expiryTime == 0 )
								date = 0;

							// The chosen timestamp is sent as a decimal string, and a null message
							// as an empty string.
							TrillianAPI.GetInstance( ).SetStatus( status, message, String.valueOf( date ) );
						}
						else
						{
							// Rows that don't apply directly hand their fields to
							// PresenceStatusScreen, which receives -1 for unset times.
							PresenceStatusScreen.launch( item.status, item.message, item.delta, item.expiryTime );
						}

						popup.dismiss( );

					}

				} );

		popup.show( );
	}

	private void restoreTabs( )
	{
	}

	private void showSearchHeader( )
	{
	}


	/**
	 * Enters search mode. A repeat call while already searching skips showSearchHeader and only
	 * makes the toolbar visible again, but it still builds a new SearchView and resets the filter.
	 */
	void showSearchMode( )
	{
		
		boolean initial = false;
		
		if( searchActive == false )
		{
			initial = true;
		}
		
		searchActive = true;
		
		// Home-as-up gives the toolbar an up arrow, whose click reaches handleMenuAction as
		// android.R.id.home.
		getActionBarCompat( ).setDisplayShowHomeEnabled( true );
		getActionBarCompat( ).setDisplayHomeAsUpEnabled( true );
		getActionBarCompat( ).setDisplayShowTitleEnabled( false );
		
		if( initial )
		{
			showSearchHeader( );
		}
		else if( toolbar.getVisibility() != View.VISIBLE )
		{
			toolbar.setVisibility( View.VISIBLE );
		}
		
		// Hide FAB
		fabMenu.hide( false );
		
		// Save state
		savedTabPosition = tabLayout.getSelectedTabPosition();
		
		// Select the contacts page
		try
		{
			// Search mode shows page 1, the contacts list, and false skips the scroll animation.
			viewPager.setCurrentItem( 1, false );
		} catch (Throwable tr) { }

		try
		{
			// The tab indicator is put back on the saved tab instead of following the pager to
			// page 1, just before the strip is hidden.
			tabLayout.setScrollPosition( savedTabPosition, 0, false );
		} catch (Throwable tr) { }
		
		// Hide the tab strip
		tabLayout.setVisibility( View.GONE );

		viewPager.setInterceptDisabled( false );
		
		// The list name is changed only between detachModel and attachModel. showMainContent
		// switches back to "lp cl" in the same order.
		contactsList.detachModel( );
		contactsList.setAccountKey( "lp cl search" );
		contactsList.attachModel( );

		// cancelRefresh always precedes setFilter in this class. The string set here is the same one
		// set when the query is emptied, so a fresh search mode and an empty search box show the
		// same list.
		contactsList.cancelRefresh( );
		try
		{
			contactsList.setFilter( "___aa_-vsd@#$%^...fgf" );
		} catch (Throwable tr) { }
		
		// A new SearchView is made on each entry. It starts iconified and is expanded in the
		// runnable posted below, after it becomes the action bar's custom view.
		SearchView csv = new SearchView( getActivity() );
		csv.setIconifiedByDefault( true );
		csv.setIconified( true );
		csv.setQueryHint( ThemeResources2.getInstance( ).getString2( ResourceIds4.searchHint ) );
		csv.setQuery( "", true );
		// The no-suggestions flag stops keyboard completions, and IME_FLAG_NO_EXTRACT_UI stops the
		// full-screen landscape editor from covering the list.
		csv.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
		csv.setImeOptions( EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE );
		
		csv.setOnQueryTextListener( new SearchView.OnQueryTextListener( )
				{
	
					@Override
					public boolean onQueryTextChange( final String query )
					{
						try
						{
							// For a non-empty query the local filter is applied every time. A
							// server search is scheduled only when the account's contacts.search
							// property is "1" and the server protocol version is at least 6.
							if( query != null && query.length( ) > 0 )
							{
								if( StringUtils.isEqual( TrillianAPI.GetInstance( ).GetCurrentAstraAccount( ).getPropertyString( "trillian.contacts.search.impp" ), "1" )
										&& TrillianAPI.GetInstance( ).GetServerProtocolVersion( ) >= 6 )
								{
									// Server searches wait for three characters and a one-second
									// pause. Example: typing "abc" then "abcd" quickly sets the
									// counter to n and then n+1; the first runnable sees n+1 and
									// does nothing, and the second sends "abcd".
									if( query.length( ) >= 3 )
									{
										setProgressVisible( true );
										final int sequence = ++LaunchPadScreen.searchSequence;
										ActivityQueue.getInstance( ).postDelayed( 1000L, new Runnable( )
										{
													
													@Override
													public void run( )
													{
														// Only the latest query is sent
														if( sequence == searchSequence )
														{
															if( TrillianAPI.GetInstance( ).UserSearchByQuery( query ) )
															{
																// lastSearchQuery is set only after a send succeeds.
																// onUserSearchCompleted hides the progress bar only
																// for that query, so results for an older query
																// leave it showing.
																lastSearchQuery = query;
																return;
															}
															else
																setProgressVisible( false );
														}
													}
												} );
									}
									else
									{
										// A query shortened below three characters cancels any
										// pending send by bumping the counter, and it hides the
										// spinner.
										++searchSequence;
										setProgressVisible( false );
									}
								}
	
								try
								{
									contactsList.cancelRefresh( );
								} catch( Throwable tr )
								{
								}
								contactsList.setFilter( query );
							}
							else
							{
								
								// Clearing the box cancels pending server sends in the same way
								// before the list goes back to the search-mode default.
								++searchSequence;
								setProgressVisible( false );
	
								try
								{
									contactsList.cancelRefresh( );
								} catch( Throwable tr )
								{
								}
								contactsList.setFilter( "___aa_-vsd@#$%^...fgf" );
							}
						}
						catch( Throwable tr )
						{
							
						}
						// Text changes are reported as handled. Submit returns false, so the
						// SearchView keeps its default submit behaviour.
						return true;
					}
	
					@Override
					public boolean onQueryTextSubmit( String query )
					{
						return false;
					}
			
		} );

		final SearchView searchView = csv;
		
		// Set the layout params for the action bar
		ActionBar.LayoutParams params = 
				new ActionBar.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		
		csv.setLayoutParams( params );
		
		// Set the SearchView as the custom view and give it focus
		getActionBarCompat( ).setDisplayShowCustomEnabled( true );
		getActionBarCompat( ).setCustomView( csv );

		// Expanding is posted so it runs after the current pass, once the SearchView is installed
		// as the action bar's custom view.
		csv.post( new Runnable() {
            @Override
            public void run() {
            	searchView.setIconifiedByDefault( false );
            	searchView.setIconified( false );
            }
        });
		
		try
		{
			// The empty view is detached and hidden during search; showMainContent hides it again
			// and reattaches it.
			contactsList.setEmptyView( null );
		} catch (Throwable tr) { }

		try
		{
			contactsEmptyView.setVisibility( View.GONE );
		} catch (Throwable tr) { }
		
		// The list is hidden now and shown again 10ms later from the activity queue, after the key
		// switch and the filter have been applied.
		contactsList.setVisibility( View.INVISIBLE );
		ActivityQueue.getInstance().postDelayed( 10, new Runnable() {
            @Override
            public void run() {
            	
            	try {
            	contactsList.setVisibility( View.VISIBLE );
                
            	} catch (Throwable tr) { }
            }
        });

		// Rebuilding the menu while searchActive is true gives an empty menu, so
		// onPrepareOptionsMenu hides the FAB.
		getMainActivity( ).invalidateOptionsMenu( );
	}
	
	/**
	 * Shows or hides the search spinner that lives in the activity layout. The change is posted to
	 * ActivityQueue, so delayed runnables and callbacks can call it; a missing bar or activity is
	 * ignored.
	 */
	private void setProgressVisible( final boolean show )
	{
		
		final Runnable r = new Runnable() {
            @Override
            public void run() {
            	
            	try {
            		ProgressBar pb = (ProgressBar)( getMainActivity().findViewById( ResourceIds2.searchProgress ) );
					if( pb != null )
					{
						pb.setVisibility( show ? View.VISIBLE : View.GONE );
						pb.requestLayout( );
					}
            	} catch (Throwable tr) { }
            	
            }
        };
        
        ActivityQueue.getInstance().post( r ); 
		
	}
	
	/**
	 * Leaves search mode, and onViewCreated also uses it to set up the starting state. It puts the
	 * header back as the custom view, shows the tab strip, returns to any saved tab, clears the
	 * contacts filter and switches the list back to its normal key.
	 */
	private void showMainContent()
	{
		boolean initial = false;
		if( searchActive == true )
		{
			initial = true;
		}
		
		searchActive = false;
		
		setProgressVisible( false );
		
		getActionBarCompat( ).setDisplayShowHomeEnabled( false );
		getActionBarCompat( ).setDisplayHomeAsUpEnabled( false );
		getActionBarCompat( ).setDisplayShowTitleEnabled( false );
		getActionBarCompat( ).setDisplayShowCustomEnabled( true );
		
		// Set the layout params for the action bar
		ActionBar.LayoutParams params = 
				new ActionBar.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		
		astraHeaderView.setLayoutParams( params );
				
		// updateAstraHeader re-installs the header only when it is already the custom view, so it
		// has to run after setCustomView.
		getActionBarCompat( ).setCustomView( astraHeaderView );
		updateAstraHeader();
		
		if( initial )
		{
			restoreTabs( );
		}
		else
		{
			toolbar.getVisibility( );
		}
				
		tabLayout.setVisibility( View.VISIBLE );
		// After a search the pager goes from page 1 back to the tab saved in showSearchMode. On
		// first setup savedTabPosition is -1 and the pager stays where it is.
		if( savedTabPosition >= 0 )
		{
			try
			{
				tabLayout.setScrollPosition( savedTabPosition, 0, false );
			} catch (Throwable tr) { }
			try
			{
				viewPager.setCurrentItem( savedTabPosition, false );
			} catch (Throwable tr) { }
			
		}
		
		savedTabPosition = -1;

		viewPager.setInterceptDisabled( false );
		
		// Rebuilding the menu now that searchActive is false brings the items back, and with them
		// the FAB.
		getMainActivity( ).invalidateOptionsMenu( );
		
		try
		{
			contactsEmptyView.setVisibility( View.GONE );
		} catch (Throwable tr) { }
		
		try
		{
			contactsList.setEmptyView( contactsEmptyView );
		} catch (Throwable tr) { }

		contactsList.cancelRefresh( );

		try
		{
			contactsList.setFilter(null);
		} catch (Throwable tr) { }

		try
		{
			contactsList.setVisibility( View.VISIBLE );
		} catch (Throwable tr) { }

		contactsList.detachModel( );
		contactsList.setAccountKey( "lp cl" );
		contactsList.attachModel( );
	}
	
	/**
	 * Performs the action for a menu id coming from the toolbar, the FAB menu or the menu page. It
	 * returns true when it handles the id and false for any other id.
	 */
	public boolean handleMenuAction( int id )
	{
		switch( id )
		{
		// Home, the up arrow shown during search, leaves search mode. It is reported as handled
		// even when no search is active.
		case android.R.id.home:
			try
			{
				// Show main content
				if( searchActive )
					showMainContent( );
			} catch( Throwable tr )
			{
			}

			return true;

		case menuIdSearch:
			showSearchMode( );
			return true;

		case menuIdNewSms:
			ActivityQueue.showActivity( NewSmsChatScreen.class );
			return true;

		case menuIdAddMenu:
		{
			// When invites are allowed, a three-entry chooser opens; otherwise the add button goes
			// straight to the all-contacts screen.
			if( ContactList.getInstance( ).canInvite( ) )
			{
				Vector entries = new Vector( 5 );
				entries.add( ThemeResources2.getInstance( ).getString2( ResourceIds4.addInviteFriend ) );
				entries.add( ThemeResources2.getInstance( ).getString2( ResourceIds4.addManageAccounts ) );
				entries.add( ThemeResources2.getInstance( ).getString2( ResourceIds4.addExistingContact ) );
				final ArrayAdapter ad = new ArrayAdapter( getActivity(), android.R.layout.select_dialog_item, entries.toArray( ) );

				final DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener( )
				{

					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						// Positions follow the order of the entries: 0 invites by phone, 1 manages
						// accounts, and any other position adds an existing contact.
						if( which == 0 )
						{
							ActivityQueue.showActivity( InviteByPhoneListScreen.class );
							return;
						}
						if( which == 1 )
						{
							ActivityQueue.showActivity( WizardAccountsActivity.class );
							return;
						}
						AddContactScreen.setEditTarget( null, null );
					}

				};

				ActivityQueue.getInstance( ).requestDialog( contactsFlagA, new ActivityQueue.DialogFactory( )
				{

					@Override
					public Dialog createDialog( int dialogId, Activity activity,
							ActivityQueue.DismissListenerHolder d )
					{
						return DialogUtils.createListDialog( activity, ThemeResources2.getInstance( ).getString2( ResourceIds4.addDialogTitle ), ad,
								dialogClick, null, null, null, null, null, null );
					}

				}, null );
			}
			else
			{
				ActivityQueue.showActivity( AllContactsScreen.class );
			}
			return true;
		}

		case menuIdAddContact:
		{
			AddContactScreen.setEditTarget( null, null );
			return true;
		}

		case menuIdFavorites:
		{
			// Favorites Wizard
			WizardFavoritesListScreen.setScreenMode( 0 );
			WizardFavoritesListScreen.setStartAppOnFinish( false );
			ActivityQueue.showActivity( WizardFavoritesListScreen.class );
			return true;
		}

		case menuIdAllContacts:
			ActivityQueue.showActivity( AllContactsScreen.class );
			return true;

		case menuIdInviteByPhone:
			ActivityQueue.showActivity( InviteByPhoneListScreen.class );
			return true;

		case menuIdBilling:
			ActivityQueue.showActivity( BillingActivity.class );
			return true;

		// The literal ids below match the LoadingItem rows that buildMenuList creates for the menu
		// page.
		case 10015:
			ActivityQueue.showActivity( GlobalPreferencesScreen.class );
			return true;

		case 10010:
			// Opens the status screen with no preset status or message and both times unset.
			PresenceStatusScreen.launch( null, null, -1l, -1l );
			return true;

		case 10005:
			ActivityQueue.showActivity( AccountsActivity.class );
			return true;
			
		case 100020:
			TrillianApplication.getInstance( ).logout( );
			return true;

		case 10014:
			ActivityQueue.showActivity( TrillianScreen.class );
			return true;

		case 10000:
			ActivityQueue.showActivity(AllContactsScreen.class);
			return true;
		}

		return false;
	}

	/**
	 * Fills a menu with the items for the current state. onPrepareOptionsMenu uses it to decide
	 * the FAB's visibility, and the FAB menu uses it to fill itself. Nothing is added before the
	 * Astra login or while searching.
	 */
	public void addOptionsMenuItems( Menu menu )
	{
		if( TrillianAPI.GetInstance( ).IsAstraLoggedIn( ) == false )
			return;
		
		if( !searchActive )
		{
			Resources r = TrillianApplication.getInstance( ).getResources( );
			
			//
			// Search
			//
			MenuItem mi = menu.add( 0, menuIdSearch, 0, r.getText( ResourceIds4.actionSearch ) );
			mi.setIcon( ResourceIds.icSearch );
			// 2 is the platform's always-show-as-action flag.
			MenuItemCompat.setShowAsAction( mi, 2 );
			
			//
			// Add Contact
			//
			boolean contactsCanBeAdded = true;
			
			// Adding contacts is allowed unless the account has the add property set to 0; an
			// account without the property allows it.
			if( TrillianAPI.GetInstance( ).GetCurrentAstraAccount( ).hasProperty( "trillian.contacts.add.impp" ) )
			{
				if( TrillianAPI.GetInstance( ).GetCurrentAstraAccount( ).getPropertyInt( "trillian.contacts.add.impp" ) == 0 )
				{
					contactsCanBeAdded = false;
				}
			} 
			
			// Add Contact appears only on the contacts tab. It is still added, but hidden, when
			// fillMediumLists finds no accounts at all.
			if( tabLayout.getSelectedTabPosition() == 1 && contactsCanBeAdded )
			{
				Vector nonImAccounts = new Vector();
				Vector imAccounts = new Vector();
				Vector allAccounts = new Vector();
		
				AddContactScreen.fillMediumLists( allAccounts, nonImAccounts, imAccounts );
				
				mi = menu.add( 0, menuIdAddContact, 0, r.getText( ResourceIds4.actionAddContact ) );
				if( allAccounts.isEmpty() )
				{
					mi.setVisible( false );
				}
				mi.setIcon( ResourceIds.icAddContact );
				MenuItemCompat.setShowAsAction( mi, 2 );
		
			}
	
			if( TrillianAPI.GetInstance( ).GetCurrentAstraAccount( ) != null && TrillianAPI.GetInstance( ).GetCurrentAstraAccount( ).isSmsEnabled( ) )
			{
				mi = menu.add( 0, menuIdNewSms, 0, r.getText( ResourceIds4.actionNewSms ) );
				mi.setIcon( ResourceIds.icNewSms );
				MenuItemCompat.setShowAsAction( mi, 2 );
			}
			
			// The generic add entry is added whenever the user is logged in and not searching.
			mi = menu.add( 0, menuIdAddMenu, 0, r.getText( ResourceIds4.actionAdd ) );
			mi.setIcon( ResourceIds.icAdd );
			MenuItemCompat.setShowAsAction( mi, 2 );
		}
		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	/**
	 * Returns null when the fragment has no activity.
	 */
	public ActionBar getActionBarCompat()
	{
		if (getMainActivity() != null)
		{
			return getMainActivity().getSupportActionBar();
		}

		return null;
	}
	
	public AppCompatActivity getMainActivity()
	{
        return (AppCompatActivity) getActivity();
    }
	
	@Override
	public void onBatchFinished( boolean enabled )
	{
		onContentChanged( );
	}

	@Override
	public void onContactUpdated( ContactList.Contact contact )
	{
	}

	@Override
	public void onIdentitiesCleared( )
	{
	}

	@Override
    public void onIdentityRemoved( ConnectionManager.Identity identity )
	{
    }

	@Override
	public void onContactRenamed( ContactList.Contact contact )
	{
	}

	@Override
	public void onOptionSet( String oldName, String newName )
	{
	}

	@Override
	public void onConnectionUpdated( ConnectionManager.Connection2 group, boolean expanded )
	{
		onContentChanged( );
	}

	@Override
	public void onConnectionMapped( int onlineCount, int offlineCount )
	{
	}

	@Override
	public void onContactAvatarChanged( ContactList.Contact contact )
	{
	}

	@Override
	public void onContactBlocked( ContactList.Contact contact )
	{
	}

	@Override
	public void onContactMuted( ContactList.Contact contact )
	{
	}

	@Override
    public void onConnectionStateChanged( boolean connected, boolean permanent )
	{
		onContentChanged( );
    }

	@Override
	public void onSelectionChanged( Vector response )
	{
	}

	@Override
	public void onContactIdleChanged( ContactList.Contact contact )
	{
	}

	@Override
    public void onIdentityAdded( ConnectionManager.Identity identity )
	{
    }

	/**
	 * Only an identity update flagged as changed refreshes the header; refreshState forces one by
	 * passing true.
	 */
	@Override
    public void onIdentityUpdated( ConnectionManager.Identity identity, boolean changed )
	{
		if( changed )
		{
			refreshAstraHeader( );
		}
    }

	@Override
	public void onContactCreated( ContactList.Contact contact )
	{
	}

	@Override
	public void onIdentityAccountUpdated( ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account )
	{
	}

	@Override
	public void onContactAvatarUpdated( ContactList.Contact contact )
	{
	}

	@Override
	public void onContactInfoChanged( ContactList.Contact contact )
	{
	}

	public void onVideoStateChanged( boolean hasVideo )
	{
	}

	@Override
	public void onBatchOperationsComplete( )
	{
	}

	/**
	 * Only records the request; onResume opens search mode at its end.
	 */
	public void onSearchOpenRequested( )
	{
		pendingSearchOpen = true;
	}

	/**
	 * The result text is not used here. The call only clears the spinner when the query matches
	 * lastSearchQuery.
	 */
	@Override
	public void onUserSearchCompleted( String query, String result )
	{
		if( StringUtils.isEquivalent( lastSearchQuery, query ) )
			setProgressVisible( false );
	}

	@Override
	public void onContactMoved( ContactList.Contact contact, ContactList.Contact oldParent, ContactList.Contact newParent )
	{
	}

	@Override
	public void onConnectionRemoved( ConnectionManager.Connection2 group )
	{
	}

	@Override
	public void onDismissed( )
	{
	}

	@Override
	public void onReconnectingChanged( final boolean reconnecting )
	{
		// The visibility change is posted to the activity queue, and a view that is not set yet is
		// caught and ignored.
		ActivityQueue.getInstance( ).post( new Runnable( )
		{
			@Override
			public void run( )
			{
				try
				{
					reconnectingView.setVisibility( reconnecting ? View.VISIBLE : View.GONE );
				} catch( Throwable tr ) { }
			}
		} );
	}

	@Override
	public void onContactAliasChanged( ContactList.Contact contact, String previous, String value )
	{
	}

	@Override
	public void onContactFoundInSearch( ContactList.Contact contact )
	{
	}

	@Override
    public void onContactAdded( ContactList.Contact contact )
	{
        onContentChanged( );
    }

	@Override
	public void onContactNicknameChanged( ContactList.Contact contact )
	{
	}

	@Override
	public void onIdentityAccountAdded( ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account )
	{
	}

	@Override
	public void onContactPending( ContactList.Contact contact )
	{
	}

	@Override
    public void onContactListLoaded( )
	{
        onContentChanged( );
    }

	@Override
	public void onConnectionAdded( ConnectionManager.Connection2 group )
	{
		onContentChanged( );
	}

	@Override
	public void onCallStateChanged( final boolean callInProgress )
	{
		getMainActivity( ).runOnUiThread( new Runnable( ) {
			@Override
			public void run()
			{
				AVCallStuff.GetInstance( ).SetUpTopActiveCallBarUI( activeCallBar );
			}
		});
	}

	@Override
    public void onContactRemoved( ContactList.Contact contact )
	{
        onContentChanged( );
    }

	@Override
	public boolean matchesExternal( ContactList.Contact contact )
	{
		return true;
	}

	@Override
	public void onStatusMessageUpdated( ContactList.Contact contact )
	{
	}

	@Override
	public void onIdentityAccountRemoved( ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account )
	{
	}

	@Override
	public void onSessionStatusUpdated( )
	{
		refreshAstraHeader( );
	}

	@Override
	public void onContactPresenceChanged( ContactList.Contact contact )
	{
		onContentChanged( );
	}

	@Override
	public void onContactAlertChanged( ContactList.Contact contact )
	{
	}

	@Override
	public void onContactGroupChanged( ContactList.Contact contact )
	{
	}

	@Override
	public void onContactListReset( )
	{
	}

	private void onContentChanged( )
	{
	}

	/**
	 * The id is acted on first, and the platform default then runs whether or not it was handled.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		handleMenuAction( item.getItemId() );
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState )
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Lifecycle steps are written to LogFile along with the fragment's identity.
		LogFile.GetInstance().Write( "Fragment.onCreate " + this );
		
		super.onCreate(savedInstanceState);

		// Makes the fragment receive onPrepareOptionsMenu and onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		LogFile.GetInstance().Write( "Fragment.onCreateView " + this );
		
		// Only the fragment's own layout is inflated here. The toolbar, pager, tabs, FAB and bars
		// are looked up on the activity in onViewCreated.
		return inflater.inflate( ResourceIds3.launchPadFragment, container, false );
	}

	@Override
	public void onDestroy()
	{
		LogFile.GetInstance().Write( "Fragment.onDestroy " + this );
		
		super.onDestroy();
	}

	@Override
	public void onPause( )
	{
		LogFile.GetInstance().Write( "Fragment.onPause " + this );
		
		super.onPause();
		
		// The FAB menu is closed without animation half a second after the pause; failures are
		// ignored.
		ActivityQueue.getInstance( ).postDelayed( 500, new Runnable( )
		{

			@Override
			public void run( )
			{
				try
				{
					fabMenu.close( false );
				} catch( Throwable tr )
				{
				}
			}

		} );
		
		// Removes the four listeners added in onResume and detaches both tree views, matching the
		// attachModel calls there.
		ConnectionManager.getInstance().removeListener( this );
        MediaFileCache.getInstance().removeListener( this );
        ContactList.getInstance().removeListener( this );
        TrillianApplication.getInstance( ).removeListener( this );
        
        favoritesList.detachModel( );
        contactsList.detachModel( );

        viewPager.setMeasureEnabled( false );
	}

	/**
	 * The options menu is built only to decide the FAB's visibility: with no items the FAB hides,
	 * otherwise it shows.
	 */
	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{
		super.onPrepareOptionsMenu(menu);
		
		addOptionsMenuItems( menu );
		
		if( menu.size( ) <= 0 )
		{
			fabMenu.hide( true );
		}
		else
		{
			fabMenu.show( true );
		}
		
		// Items are shown by the FAB menu, not the action bar
		menu.clear();
	}

	@Override
	public void onResume( )
	{
		LogFile.GetInstance().Write( "Fragment.onResume " + this );
		
		super.onResume( );
		
		// The FAB is animated 250ms later, while its menu is closed at once without animation.
		ActivityQueue.getInstance( ).postDelayed( 250, new Runnable( )
		{

			@Override
			public void run( )
			{
				try
				{
					StringUtils.animateFab( fabMenu );
				} catch( Throwable tr )
				{
				}
			}

		} );
		fabMenu.close( false );

		// The four listeners are registered before refreshState reads the current state; onPause
		// removes them.
		ConnectionManager.getInstance().addListener( this );
		MediaFileCache.getInstance().addListener( this );
		ContactList.getInstance().addListener( this );
		TrillianApplication.getInstance().addListener( this );
		
		boolean isAppStart = false;

		// The install-time key drives the rating prompt. It is set on first run and reset to now
		// whenever the stored app version differs, so each update restarts the one-week wait; the
		// value "0" stops further prompts.
		String appInstalledTime = GlobalPersistentStorage.getInstance().get( "GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME" );
		if( appInstalledTime == null )
		{
			GlobalPersistentStorage.getInstance().put( "GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME", String.valueOf( System.currentTimeMillis() ), true );
			GlobalPersistentStorage.getInstance().put( "GLOBAL_OPTION_RATE_US_APP_VERSION", ThemeResources2.getInstance().getAppVersion(), true );
			isAppStart = true;
		}
		if( !StringUtils.isEqual( GlobalPersistentStorage.getInstance().get( "GLOBAL_OPTION_RATE_US_APP_VERSION" ), ThemeResources2.getInstance().getAppVersion( ) ) )
		{
			GlobalPersistentStorage.getInstance().put( "GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME", String.valueOf( System.currentTimeMillis() ), true );
			GlobalPersistentStorage.getInstance().put( "GLOBAL_OPTION_RATE_US_APP_VERSION", ThemeResources2.getInstance().getAppVersion(), true );
			isAppStart = true;
		}
		
		// After a first run or a version change, AstraAccountsStorage is saved off the UI thread.
		if( isAppStart )
		{
			BackgroundExecutor.execute( new Runnable( )
			{

				@Override
				public void run( )
				{
					AstraAccountsStorage.getInstance().save( );
				}

			} );
		}
		
		refreshState( );
		
		favoritesList.attachModel( );
		contactsList.attachModel( );
		
		favoritesList.bumpVersion( );
		contactsList.bumpVersion( );

		onActivityPlaceholder();
		buildMenuList( );

		// One-time prompts run 200ms after resume. The notification permission request is
		// independent of the rest; after it, the phone-number prompt comes first, and the rating
		// prompt is considered only when the phone prompt is not shown.
		ActivityQueue.getInstance( ).postDelayed( 200, new Runnable( ) {

			@Override
			public void run( )
			{
				try {
					
					// Android 13 (API 33) added the runtime notification permission. The account
					// option is set before asking, so each account is asked at most once whatever
					// the answer.
					if( Build.VERSION.SDK_INT >= 33
							&& !StringUtils.isEqual( MediaFileCache.getInstance().getAccountOption( "Account.PostNotificationPermissionsDialogWasRun" ), "1" ) )
					{
						MediaFileCache.getInstance().setAccountOption( "Account.PostNotificationPermissionsDialogWasRun", "1" );

						ActivityBaseStuff.checkOrRequestPermissions( getMainActivity( ), new String[] { "android.permission.POST_NOTIFICATIONS" },
								postNotificationRequestCode, TrillianNotificationManager::updateOngoingNotification, null );
					}

					// The phone prompt needs an unrestricted account, phone registration turned
					// on, no phone number on the account and no earlier prompt. The flag is set
					// and saved before the dialog, so it shows only once.
					if( !AstraAccountsStorage.getInstance().getCurrentAccount( ).isRestricted( ) && TrillianApplication.getInstance().isPhoneRegistrationEnabled()
							&& StringUtils.isEmpty( AstraAccountsStorage.getInstance().getAccount( TrillianAPI.GetInstance().GetAstraAccountName( ) ).getPhoneNumber() )
							&& !StringUtils.isEqual( MediaFileCache.getInstance().getAccountOption( "Account.AskForPhoneWasRun" ), "1" ) )
					{
						MediaFileCache.getInstance().setAccountOption( "Account.AskForPhoneWasRun", "1" );

						BackgroundExecutor.execute( new Runnable( )
						{

							@Override
							public void run( )
							{
								AstraAccountsStorage.getInstance().save( );
							}

						} );

						ActivityQueue.getInstance().requestDialog( contactsFlagB, new ActivityQueue.DialogFactory( )
						{

							@Override
							public Dialog createDialog( int dialogId, Activity activity,
									ActivityQueue.DismissListenerHolder d )
							{
								AlertDialog.Builder adb = new AlertDialog.Builder( LaunchPadScreen.this.getActivity( ) );
								adb.setMessage( ThemeResources2.getInstance( ).getString2( ResourceIds4.askPhoneMessage ) ).setCancelable( true )
										.setPositiveButton( activity.getResources().getText( ResourceIds4.askPhoneAdd ), new DialogInterface.OnClickListener( )
										{
											@Override
											public void onClick( DialogInterface dialog, int which )
											{
												// The current Astra account name and password are
												// handed to the registration wizard before the phone
												// step opens.
												RegisterScreenWizardAccount.setAccountName( TrillianAPI.GetInstance().GetAstraAccountName() );
												RegisterScreenWizardAccount.setPassword( TrillianAPI.GetInstance().GetAstraAccountPassword() );
												RegisterScreenWizardAccount.setLaunchHome( false );
												RegisterScreenWizardPhone.setLaunchMode( 0 );
												ActivityQueue.showActivity( RegisterScreenWizardPhone.class );
											}
										} ).setNegativeButton( activity.getResources().getText( ResourceIds4.cancel ), null );
								return adb.create( );
							}
							
						}, null );
					}
					else if( !TrillianAPI.GetInstance().GetCurrentAstraAccount().isBusiness( )
							&& !StringUtils.isEqual( GlobalPersistentStorage.getInstance().get( "GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME" ), "0" ) )
					{
						// The stored value is a millisecond timestamp written earlier in onResume,
						// and a value that fails to parse throws into the outer catch, so no
						// prompt is shown. The week is 1000*60*60*24*7 = 604800000 ms, which still
						// fits in an int.
						long temp = Long.parseLong( GlobalPersistentStorage.getInstance().get( "GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME" ) );

						// Ask for a rating a week after install or update
						if( (System.currentTimeMillis() - temp) > (1000 * 60 * 60 * 24 * 7) )
						{
							Vector entries = new Vector( 3 );
							entries.add( ThemeResources2.getInstance( ).getString2( ResourceIds4.rateNow ) );
							entries.add( ThemeResources2.getInstance( ).getString2( ResourceIds4.rateLater ) );
							entries.add( ThemeResources2.getInstance( ).getString2( ResourceIds4.rateNever ) );
							final ArrayAdapter ad = new ArrayAdapter( LaunchPadScreen.this.getActivity(), android.R.layout.select_dialog_item, entries.toArray( ) );

							final DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener( )
							{

								@Override
								public void onClick( DialogInterface dialog, int which )
								{
									try
									{
										// Rate now and never both store "0" to stop future
										// prompts, and later stores the current time to restart
										// the week. Rate now opens the store page only if some
										// activity can handle the market link.
										if( which == 0 )
										{
											GlobalPersistentStorage.getInstance().put( "GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME", "0", true );

											// Launch Google Play
											Uri uri = Uri.parse( "market://details?id=" + getMainActivity( ).getApplicationContext( ).getPackageName( ) );
											Intent i = new Intent( Intent.ACTION_VIEW, uri );

											if( getMainActivity( ).getPackageManager( ).queryIntentActivities( i, 0 ).size( ) > 0 )
											{
												startActivity( i );
											}
										}
										else if( which == 1 )
										{
											// Reset time
											GlobalPersistentStorage.getInstance().put( "GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME", String.valueOf( System.currentTimeMillis( ) ), true );
										}
										else if( which == 2 )
										{
											GlobalPersistentStorage.getInstance().put( "GLOBAL_OPTION_RATE_US_APP_INSTALLED_TIME", "0", true );
										}

										// Whatever the choice, GlobalPersistentStorage is saved
										// off the UI thread.
										BackgroundExecutor.execute( new Runnable( )
										{

											@Override
											public void run( )
											{
												GlobalPersistentStorage.getInstance().save( );
											}

										} );
									} catch( Throwable tr )
									{
									}
								}

							};

							ActivityQueue.getInstance( ).requestDialog( rateUsDialogId, new ActivityQueue.DialogFactory( )
							{

								@Override
								public Dialog createDialog( int dialogId, Activity activity,
										ActivityQueue.DismissListenerHolder d )
								{
									Dialog adb = DialogUtils.createListDialog( activity,
											ThemeResources2.getInstance( ).getString2( ResourceIds4.rateTitle ), ad,
											dialogClick, null, null, null, null, null, null );
									// The dialog can't be cancelled, so the user has to pick one
									// of the three entries.
									adb.setCancelable( false );
									return adb;
								}

							}, null );
						}
					}

				} catch (Throwable tr) { }
			}});

		try {
			
			// Make facebook accounts reauthenticate, if the account needs it
			if( !facebookAccountsChecked )
			{
				facebookAccountsChecked = true;
				
				// Collects supported FACEBOOK accounts whose user id has no '@' after its first
				// character and that are not yet on the ignore list. Example: "a@b" has '@' at
				// index 1 and is skipped; "@x" (index 0) and "12345" (index -1) are collected.
				Vector facebookAccounts = new Vector();
				
				int identityCount = ConnectionManager.getInstance().getIdentityCount( );
				for( int i = 0; i < identityCount; i++ )
				{
					ConnectionManager.Identity a = ConnectionManager.getInstance().getIdentityAt( i );
					int accountCount = a.getAccountCount( );
					for( int j = 0; j < accountCount; j++ )
					{
						ConnectionManager.IdentityAccount acc = a.getAccount( j );
						
						if( TrillianAPI.GetInstance().IsSupportedMedium( acc.getNetwork( ) ) )
						{
							if( StringUtils.isEqual( acc.getNetwork( ), "FACEBOOK" ) )
							{
								boolean validAccount = acc.getUserId().indexOf( '@' ) > 0;
								
								if( !validAccount )
								{
									if( !MediaFileCache.getInstance().isIgnored( acc ) )
									{
										facebookAccounts.add( acc );
									}
								}
							}
						}
					}
				}
				
				for( ConnectionManager.IdentityAccount acc : (Vector<ConnectionManager.IdentityAccount>)facebookAccounts )
				{
					// Each collected account goes on the ignore list, so later scans skip it. A
					// re-login dialog is queued only when the protocol version is 5 or later and
					// the account needs reauthentication.
					MediaFileCache.getInstance().addToIgnoreList( acc );

					if( TrillianAPI.GetInstance( ).GetServerProtocolVersion( ) >= 5 && acc.needsReauthentication() )
					{
						ActivityQueue.getInstance( ).requestDialog( facebookLoginDialogId, new ActivityQueue.DialogFactory( )
						{
	
							@Override
							public Dialog createDialog( int dialogId, Activity activity,
									ActivityQueue.DismissListenerHolder d )
							{
								AlertDialog.Builder adb = new AlertDialog.Builder( activity );
								adb.setMessage( ThemeResources2.getInstance( ).getString2( ResourceIds4.facebookReloginMessage ) ).setCancelable( false )
										.setPositiveButton( activity.getResources().getText( ResourceIds4.login ), new DialogInterface.OnClickListener( )
										{
											@Override
											public void onClick( DialogInterface dialog, int which )
											{
												// Launch login screen
												AccountFragment.enqueue( activity, 0, null, null );
											}
										} ).setNegativeButton( activity.getResources().getText( ResourceIds4.cancel ), new DialogInterface.OnClickListener( )
										{
											@Override
											public void onClick( DialogInterface dialog, int which )
											{
											}
										} );
	
								return adb.create( );
							}
	
						}, null );
					}
				}
				
				// If any account was collected, AstraAccountsStorage is saved off the UI thread.
				if( facebookAccounts.size() > 0 )
				{
					BackgroundExecutor.execute( new Runnable( ) {

						@Override
						public void run( )
						{
							AstraAccountsStorage.getInstance().save( );
						}

					} );
				}
			}
			
		}
		catch (Throwable tr)
		{
		}

		// Counterpart of setMeasureEnabled(false) in onPause.
		this.viewPager.setMeasureEnabled( true );
		
		// A pending search request is handled last, after listeners, models and pager measuring
		// are back in place.
		if( pendingSearchOpen )
		{
			pendingSearchOpen = false;
			showSearchMode( );
		}
	}

	/**
	 * The {@link ActiveCallBar} displays information about the user's active call.
	 */
	public static class ActiveCallBar extends RelativeLayout implements TrillianApplication.ApplicationListener, AVCallStuff.CallInfo.CallInfoListener, AVCallStuff.CallBar
	{
		
		/**
		 * The call this bar listens to. bindActiveCall replaces it, and onDetachedFromWindow
		 * clears it.
		 */
		private AVCallStuff.CallInfo activeCall;
		private String callTitle;

		public ActiveCallBar( Context context, AttributeSet attrs )
		{
			super( context, attrs );
		}

		/**
		 * Moves the listener from the previously bound call to the current active call, so only
		 * one call's changes reach the bar. A null active call leaves the bar unbound.
		 */
		private void bindActiveCall()
		{
			AVCallStuff.CallInfo call = this.activeCall;
			if (call != null)
			{
				call.removeListener(this);
			}

			call = AVCallStuff.GetInstance().GetActiveCall();
			this.activeCall = call;
			if (call != null)
			{
				call.addListener(this);
			}
		}

		public String getCallTitle()
		{
			return this.callTitle;
		}

		@Override
		public void onCallStateChanged(final boolean callInProgress)
		{
			// Rebinding and the UI setup are posted to this view, so they run on the UI thread
			// whichever thread reports the change.
			this.post(new Runnable( )
			{

				@Override
		        public void run()
		        {
	                try
	                {
	                	bindActiveCall();
		                AVCallStuff.GetInstance().SetUpTopActiveCallBarUI(ActiveCallBar.this);
	                } catch (Throwable tr) { }
		        }
			});
		}

		@Override
		public void onCallInfoChanged( AVCallStuff.CallInfo call, String callTitle )
		{
			// Updates from any call other than the bound one are ignored. The title is stored
			// before the post, so getCallTitle returns it while the UI is being set up.
			if( call == this.activeCall )
			{
				this.callTitle = callTitle;
				// Post to the gui thread.
				this.post( new Runnable( ) {
                    @Override
                    public void run( )
                    {
                        try
                        {
        					AVCallStuff.GetInstance().SetUpTopActiveCallBarUI(ActiveCallBar.this);
        				} catch (Throwable tr) { }
                    }
                });
			}
		}

		public void onVideoStateChanged( boolean hasVideo )
		{
		}

		@Override
		protected void onAttachedToWindow()
		{
			super.onAttachedToWindow();
			// Binding and listener registration here pair with the removals in
			// onDetachedFromWindow.
			bindActiveCall();
            TrillianApplication.getInstance().addListener( this );
		}

		@Override
		protected void onDetachedFromWindow()
		{
			super.onDetachedFromWindow();
			if (this.activeCall != null)
			{
				this.activeCall.removeListener(this);
			}
			
			this.activeCall = null;
			
            TrillianApplication.getInstance( ).removeListener( this );
		}

		@Override
		public void onReconnectingChanged(boolean reconnecting) {
			
		}

	}
	

	public static class RootCoordinatorLayout extends CoordinatorLayout
	{
		
		public RootCoordinatorLayout(Context context, AttributeSet attrs)
		{
			super( context, attrs);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			
			// The first pass measures the children, so the tab strip and bottom bar heights are
			// known; the second pass measures again with the FAB's new bottom margin. Example: a
			// 144px strip and a 168px bar give a 312px margin.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			// Keep the FAB above the tab strip and the bottom bar
			View fab = ((Activity)getContext()).findViewById(ResourceIds2.fabMenu);
			View tabs = ((Activity)getContext()).findViewById(ResourceIds2.tabLayout);
			View bottomBar = ((Activity)getContext()).findViewById(ResourceIds2.bottomBar);
			
			CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)fab.getLayoutParams();
			
			lp.bottomMargin = tabs.getMeasuredHeight() + bottomBar.getMeasuredHeight();
			
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
		}
		
	} 
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		LogFile.GetInstance().Write( "Fragment.onViewCreated " + this );
		
		super.onViewCreated(view, savedInstanceState);

		ActivityBaseStuff.setupToolbar(getMainActivity());
		ColorTintUtils.updateStatusBarColor(getMainActivity());
		
		getActionBarCompat( ).setDisplayShowHomeEnabled(false);
		
		toolbar = (Toolbar) getActivity().findViewById(ResourceIds2.toolbar);
		
		// Release the default ActionBar background and elevation.
		toolbar.setBackground(null);
		toolbar.setForeground(null);
		getActionBarCompat().setBackgroundDrawable( null );
		getActionBarCompat().setStackedBackgroundDrawable(null);
		getActionBarCompat().setSplitBackgroundDrawable(null);
		getActionBarCompat().setElevation(0f);
		toolbar.setElevation(0f);
		getMainActivity().findViewById(ResourceIds2.appBarContainer)
				.setForeground(null);
		getMainActivity().findViewById(ResourceIds2.toolbarContainer)
				.setForeground(null);
		getMainActivity().findViewById(ResourceIds2.toolbarContainer)
				.setElevation(0f);
		
		// Makes sure the action bar is showing; any failure here is ignored.
		try
		{
			if( !getActionBarCompat( ).isShowing( ) )
			{
				getActionBarCompat( ).show( );
			}
		}
		catch( Throwable tr )
		{
			// Swallow
		}
		
		fabMenu = (FabMenu)getMainActivity( ).findViewById( ResourceIds2.fabMenu );
		// The FAB menu fills itself from addOptionsMenuItems each time it opens and sends clicks
		// through handleMenuAction. The search item gets a different close mode from all other
		// items.
		fabMenu.setMenuListener( new FabMenu.MenuListener( )
		{
			
			@Override
			public void onMenuDismissed( )
			{
			}
			
			@Override
			public boolean onItemClick( MenuItem mi, FabMenu.ItemClickResult result )
			{
				if( mi.getItemId( ) == menuIdSearch )
					result.closeMode = 1;
				else
					result.closeMode = 2;
				
				return handleMenuAction( mi.getItemId( ) );
			}
			
			@Override
			public boolean onPrepareMenu( Menu a )
			{
				addOptionsMenuItems( a );
				
				// The menu opens only when at least one item was added.
				return a.size( ) > 0;
			}
			
		} );
		
		// Each page is inflated once and kept in a field; the pager adapter adds and removes these
		// same views instead of making new ones.
		favoritesContainer = (ViewGroup)getMainActivity( ).getLayoutInflater( ).inflate( ResourceIds3.favoritesPage, viewPager, false );
		favoritesList = (ContactListTreeView)favoritesContainer.findViewById( android.R.id.list );
		// Account keys name the lists for the tree views; contactsList switches to "lp cl search"
		// while searching.
		favoritesList.setAccountKey( "lp fav" );
		favoritesList.setCallback( this );
		
		contactsContainer = (ViewGroup)getMainActivity( ).getLayoutInflater( ).inflate( ResourceIds3.contactsPage, viewPager, false );
		contactsList = (ContactListTreeView)contactsContainer.findViewById( android.R.id.list );
		contactsList.setAccountKey( "lp cl" );
		contactsList.setCallback( this );
		
		recentsContainer = (ViewGroup)getMainActivity( ).getLayoutInflater( ).inflate( ResourceIds3.menuPage, viewPager, false );
		recentsList = (RecyclerView)recentsContainer.findViewById( android.R.id.list );
	    recentsList.setLayoutManager( new LinearLayoutManager(getContext( ) ) );
	    final DividerDecoration stickyHeaderDecor = new DividerDecoration(getContext( ), null, true );
	    stickyHeaderDecor.setPaddingStart( (int)ThemeResources2.getInstance().dpToPx( 70.0f ) );
	    recentsList.addItemDecoration( stickyHeaderDecor );

    	favoritesList.setItemSize( 35 );
    	
    	favoritesEmptyView = favoritesContainer.findViewById( ResourceIds2.emptyView );
    	favoritesList.setEmptyView( favoritesEmptyView );
    	
    	contactsEmptyView = contactsContainer.findViewById( ResourceIds2.emptyView );
    	contactsList.setEmptyView( contactsEmptyView );

		favoritesList.cancelRefresh( );
		contactsList.cancelRefresh( );
		
		favoritesList.setFilter( null );
		contactsList.setFilter( null );

        boolean tabsOnTop = getResources().getBoolean(BoolRes.tabsOnTop);
        if (tabsOnTop)
        {
        	View tabBar = getActivity().findViewById(ResourceIds2.topTabBar);
        	if( tabBar != null )
        		tabBar.setVisibility(View.VISIBLE);
        }

		viewPager = (CustomViewPager)(getMainActivity( ).findViewById( ResourceIds2.viewPager ));
		
		viewPager.setInterceptDisabled( false );
		
		// Fixed three-page adapter: 0 is favorites, 1 is contacts and 2 is the menu.
		// instantiateItem and destroyItem call onActivityPlaceholder, so the menu and header
		// follow page changes.
		viewPager.setAdapter(new PagerAdapter() {

			@Override
			public void destroyItem(ViewGroup group, int i, Object o) {
				group.removeView((View) o);
				try
				{
					onActivityPlaceholder( );
				} catch (Throwable tr) { }
			}

			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public int getItemPosition(Object object) {
				
				View v = (View)object;
				if( v == favoritesContainer )
					return 0;
				if( v == contactsContainer )
					return 1;
				if( v == recentsContainer )
					return 2;
				
				// -2 is PagerAdapter.POSITION_NONE, returned for any view that is not one of the
				// three pages.
				return -2;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {

				ViewGroup a = null;
                switch (position) {
                    case 0:
                        a = favoritesContainer;
                        break;

                    case 1:
                        a = contactsContainer;
                        break;

                    case 2:
                        a = recentsContainer;
                        break;
                }

                if (a != null) {
                    container.addView(a);
                }
                
                try
                {
    				onActivityPlaceholder( );
                } catch (Throwable tr) { }
                
                return a;
			}

			@Override
			public boolean isViewFromObject(View view, Object o) {
				// Each page object is the page view itself, so matching the object to the view is
				// enough.
				return view.equals(o);
			}

			@Override
			public void setPrimaryItem( ViewGroup group
					,int position, Object object ) {
				super.setPrimaryItem(
						group,
						position, object);
			}

		});
		
		// Title bar
		astraHeaderView = LayoutInflater.from( getContext( ) ).inflate( ResourceIds3.astraHeader, toolbar, false );
		astraHeaderTitle = astraHeaderView.findViewById( ResourceIds2.headerTitle );

		// Tapping the header opens the presence popup anchored to it.
		astraHeaderView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buildPresenceMenu( );
			}
			
		} );
		
		tabLayout = (TabLayout)(getMainActivity( ).findViewById( ResourceIds2.tabLayout ));
		
		// setupWithViewPager creates one tab per adapter page, which styleTabs relies on when it
		// reads tabs 0 to 2.
		tabLayout.setupWithViewPager( viewPager );
		
        styleTabs();
        
		reconnectingView = getMainActivity().findViewById( ResourceIds2.reconnectingBar );
		
		activeCallBar = (ActiveCallBar)getMainActivity().findViewById( ResourceIds2.activeCallBar );
		activeCallBar.setOnClickListener( new View.OnClickListener( )
			{
				@Override
				public void onClick( View v )
				{
					AVCallStuff.GetInstance( ).DisplayActiveCallScreen( );
				}
			} );
		
		getMainActivity( ).invalidateOptionsMenu( );
		
		// The starting state is main content, with searchActive false and no saved tab.
		showMainContent( );
		
		ActivityBaseStuff.stopAdSenseViews( getMainActivity() );

		FcmStuff.install( getActivity( ) );
	}
	
	/**
	 *    <p>Style TabLayout with icons and titles</p>
	 */	
	private void styleTabs()
	{
		tabLayout.setSelectedTabIndicatorColor(ThemeResources2.getInstance().getAccentColor());
		
		tabLayout.setTabTextColors( ColorTintUtils.createSelectedTintList() );
		
		tabLayout.setTabRippleColor( ColorTintUtils.createPressedTintList( ThemeResources2.getInstance().getAccentColor() ) );
		
		tabLayout.setTabIconTint( ColorTintUtils.createSelectedTintList() );
		
		// Each icon is tinted with the selected-state list, so it changes with tab selection just
		// like the text.
		tabLayout.getTabAt(0).setIcon(
				ColorTintUtils.tintDrawable(ThemeResources2.getInstance().getDrawable2(ResourceIds.icTabFavorites),
						ColorTintUtils.createSelectedTintList()))
		.setText(ResourceIds4.tabFavorites);
		
		tabLayout.getTabAt(1).setIcon(
				ColorTintUtils.tintDrawable(ThemeResources2.getInstance().getDrawable2(ResourceIds.icTabContacts),
						ColorTintUtils.createSelectedTintList()))
		.setText(ResourceIds4.tabContacts);
		
		tabLayout.getTabAt(2).setIcon(
				ColorTintUtils.tintDrawable(ThemeResources2.getInstance().getDrawable2(ResourceIds.icTabMenu),
						ColorTintUtils.createSelectedTintList()))
		.setText(ResourceIds4.tabMenu);
		
		// Remove the gap between tab icon and title
        for (int i = 0; i < 3; ++i) {
            // Within each tab view, icon children lose their bottom margin and text children lose
            // their top margin. Children without LinearLayout params are left as they are.
            ViewGroup v = tabLayout.getTabAt(i).view;
            if (v != null) {
                for (int j = 0; j < v.getChildCount(); ++j)
                {
                	View cv = v.getChildAt(j);
                	if( cv instanceof ImageView )
                	{
                		if( cv.getLayoutParams( ) instanceof LinearLayout.LayoutParams )
                			((LinearLayout.LayoutParams)cv.getLayoutParams( )).bottomMargin = 0; 
                	}
                	if( cv instanceof TextView )
                	{
                		if( cv.getLayoutParams( ) instanceof LinearLayout.LayoutParams )
                			((LinearLayout.LayoutParams)cv.getLayoutParams( )).topMargin = 0;
                	}
                }
            }
        }
	}

	/**
	 * Returns true when back was used to leave search mode, and false otherwise so the caller can
	 * handle it.
	 */
	public boolean handleBackPress() {
		try
		{
			// Show main content
			if( searchActive ) {
				showMainContent();
				return true;
			}
		} catch (Throwable tr) { }

		return false;
	}

	/**
	 * Runs the header update directly on the UI thread and posts it to the activity queue from any
	 * other thread.
	 */
	private void refreshAstraHeader() {

		if (StringUtils.isUiThread()) {
			updateAstraHeader();
			return;
		}
		ActivityQueue.getInstance().post( new Runnable( ) {
			
            @Override
    		public void run() {
        		updateAstraHeader();
            }
		});
	}
	
	/**
	 * <p>Refresh Astra Header</p>
	 */
	private void updateAstraHeader() {
		
		TextView nameView = (TextView)(astraHeaderView.findViewById(ResourceIds2.headerName));
		ContactListTreeHelper.StatusIcon statusView = (ContactListTreeHelper.StatusIcon)astraHeaderView.findViewById(ResourceIds2.headerStatusIcon);
		ContactListTreeHelper.AvatarImageView avatarView = (ContactListTreeHelper.AvatarImageView)astraHeaderView.findViewById(ResourceIds2.headerAvatar);
		
		// The header title follows the current page; the account itself appears through the avatar
		// and status icon.
		if( viewPager.getCurrentItem() == 0 )
		{
			nameView.setText( ResourceIds4.tabFavorites );
		} else if( viewPager.getCurrentItem() == 1 )
		{
			nameView.setText( ResourceIds4.tabContacts );
		} else if( viewPager.getCurrentItem() == 2 )
		{
			nameView.setText( ResourceIds4.tabMenu );
		}
		
		nameView.requestLayout( );
		
		try {
			
			// The avatar and status icon size comes from the width in the layout params of the
			// avatar's parent.
			int size = ((ViewGroup)( avatarView.getParent( ) )).getLayoutParams( ).width;
			
			// The pseudo-contact is built once, and later calls only update its avatar holder,
			// status and display name. Any failure, such as no active identity, skips the avatar
			// and status refresh.
			if( astraAccountEntry == null )
			{
				astraAccountEntry = new ContactList.Contact( "ASTRA",
						TrillianAPI.GetInstance().GetAstraAccountName(),
						ConnectionManager.getInstance( ).getActiveIdentity( ).name,
						ConnectionManager.getInstance( ).getActiveIdentity( ).avatarHash,
						null,
						null,
						ConnectionManager.getInstance( ).getStatus( ).getState( ),
						ConnectionManager.getInstance( ).getStatus( ).getStatusMessage( ),
						null );
			}
			
			astraAccountEntry.setAvatarCache( ConnectionManager.getInstance( ).getActiveIdentity( ).getAvatarHolder( ) );
			
			astraAccountEntry.setStatus( ConnectionManager.getInstance( ).getStatus( ).getState( ), ConnectionManager.getInstance( ).getStatus( ).getStatusMessage( ) );
			
			astraAccountEntry.setNameParts( null, ConnectionManager.getInstance( ).getActiveIdentity( ).getDisplayName( ), null );
			
			ContactListTreeHelper.loadAvatar( avatarView, true, astraAccountEntry, astraAccountEntry, astraAccountEntry.getAvatarPath(), size, true, false );
			statusView.setStatus( true, size, astraAccountEntry.getStatus( ), false, false );
					
		} catch (Throwable tr )
		{
			
		}
	
		if( nameView instanceof ContactListTreeHelper.TextViewName )
		{
			((ContactListTreeHelper.TextViewName)nameView).setHeaderStyle( true );
			nameView.requestLayout( );
		}
		
		// The header is re-installed and laid out again only while it is the custom view, so
		// during search the SearchView stays in place.
		if( getActionBarCompat() != null && getActionBarCompat().getCustomView() == astraHeaderView )
		{
			getActionBarCompat().setCustomView(astraHeaderView);
			astraHeaderView.setLayoutParams( astraHeaderView.getLayoutParams( ) );
			astraHeaderView.requestLayout( );
			toolbar.requestLayout( );
		}
		
	}
	
	/**
	 * Row of the menu page. The resource-id constructor builds a tinted icon from that resource;
	 * the Drawable constructor uses the icon as given and sets iconResId to -1.
	 */
	private class LoadingItem {
		public LoadingItem(int id, String title, int resIdS, boolean b) {
			this.id = id;
			this.title = title;
			this.iconResId = resIdS;
			this.enabled = b;
			this.icon = new ColorTintUtils.TintedNinePatchDrawable(this.iconResId, ThemeResources2.getInstance().getColor2( ColorIds.menuIconTint ), true);
		}
		
		public LoadingItem(int id, String title, Drawable icon2, boolean b) {
			this.id = id;
			this.title = title;
			this.iconResId = -1;
			this.enabled = b;
			this.icon = icon2;
		}
		
		int id;
		String title;
		int iconResId;
		boolean enabled;
		Drawable icon;
	}
	
	/**
	 * Build menu list
	 */
	private void buildMenuList() {
		
		try
		{
			final Vector entries = menuEntries;
			
			// Number of entries the menu should have; rebuild when it changes.
			final int entryCount = 
							8 - 
							(ContactsSync.isEnabled() && !TrillianAPI.GetInstance().IsBusinessAccount() ? 0 : 1)
								- (TrillianAPI.GetInstance().IsProAstraAccount() || !AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).isUpgradeAvailable() ? 1 : 0);
			
			// entryCount only detects changes: 8, minus 1 unless contact sync is on for a
			// non-business account, minus 1 if the account is pro or has no upgrade. Example: sync
			// on and non-pro with an upgrade gives 8; going pro gives 7, which rebuilds the list
			// without billing.
			if (menuEntries.isEmpty() || entryCount != menuEntryCount)
			{

				menuEntryCount = entryCount;
				
				entries.clear();
				
				// Favorites
				entries.add( new LoadingItem(menuIdFavorites, getResources().getText( ResourceIds4.menuFavorites ).toString(), ResourceIds.icFavorites, true) );
				
				// Billing
				if( !TrillianAPI.GetInstance().IsProAstraAccount()
						&& AstraAccountsStorage.getInstance().getAccount(TrillianAPI.GetInstance().GetAstraAccountName()).isUpgradeAvailable( ) )
				{
					// The billing row takes a Drawable picked for the dark or light theme instead
					// of a resource id.
					entries.add( new LoadingItem(menuIdBilling, getResources().getText( ResourceIds4.menuUpgrade ).toString(), ThemeResources2.getInstance().getDrawable2( ThemeResources2.getInstance().isDarkTheme( ) ? ResourceIds.icBillingDark : ResourceIds.icBilling ), true) );
				}

				entries.add( new LoadingItem( 10014 , getResources().getText( ResourceIds4.menuTrillian ).toString(), ResourceIds.icTrillian, true) );
				
				// Status
				entries.add( new LoadingItem( 10010 , getResources().getText( ResourceIds4.menuStatus ).toString(), ResourceIds.icStatus, true) );
				
				// Manage accounts
				entries.add( new LoadingItem( 10005 , getResources().getText( ResourceIds4.menuAccounts ).toString(), ResourceIds.icAccounts, true) );
				
				// Settings
				entries.add( new LoadingItem( 10015 , getResources().getText( ResourceIds4.menuSettings ).toString(), ResourceIds.icSettings, true) );

				// Logout
				entries.add( new LoadingItem( 100020 , getResources().getText( ResourceIds4.menuLogout ).toString(), ResourceIds.icLogout, true) );

				// The adapter reads the menuEntries vector directly; that vector is refilled only
				// in this branch, just before a new adapter is set.
				RecyclerView.Adapter a = new RecyclerView.Adapter() {
					@Override
					public int getItemCount() {
						return entries.size();
					}
	
					@Override
					public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
						final LoadingItem entry = (LoadingItem) entries.elementAt(position);
			        	MenuListViewHolder holder = (MenuListViewHolder) vh;
			 
			            holder.title.setText(entry.title);
			            
			            // Rows built from a Drawable have iconResId -1 and also pass this check.
			            if (entry.iconResId != 0) {
			            	holder.icon.setImageDrawable( entry.icon );
			            }
			
			            holder.itemView.setOnClickListener( new View.OnClickListener() {
	
							@Override
							public void onClick(View view) {
								try {
									// Row clicks go through the same handler as the toolbar and
									// the FAB menu, and any failure is swallowed.
									handleMenuAction( entry.id );
								} catch (Throwable tr) {
									// swallow.
								}
							}
	                    });
					}
	
					@Override
					public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		                final View root = LayoutInflater.from(viewGroup.getContext( ) ).inflate( ResourceIds3.menuListItem, viewGroup, false );
		                final MenuListViewHolder viewHolder = new MenuListViewHolder(root);

		                viewHolder.title = (TextView)root.findViewById( ResourceIds2.menuItemTitle );
		                viewHolder.icon = (ImageView)root.findViewById( ResourceIds2.menuItemIcon );
		                return viewHolder;
					}

		    		class MenuListViewHolder extends RecyclerView.ViewHolder {
		    			TextView title;
						ImageView icon;

		    			public MenuListViewHolder(View itemView) {
		    				super(itemView);
		    			}
		    		}
				};
				
				recentsList.setHasFixedSize( true );
				recentsList.setAdapter(a);
				recentsList.getAdapter().notifyDataSetChanged();
			}
			
		} catch (Throwable tr) { 
			//swallow.
		}
		
	}

}
