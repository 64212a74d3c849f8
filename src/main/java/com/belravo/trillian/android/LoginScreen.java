/*
 * Shows the stored accounts as a horizontal row of avatar tiles ending with a "new user" tile.
 * Taps, context menus and the options menu start sign-in, editing, removal or account creation
 * from that row. Tiles are built from AstraAccountsStorage and kept current through the
 * AccountListener callbacks, which this screen receives only between onResume and onPause. Each
 * callback does its view work inside runOnUiThread. Each tile's tag holds its AstraAccount, which
 * is how clicks, menus and updates find the account behind a view. On creation the screen also
 * sends stored crash reports and focuses the account of a restored session, if there is one.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnFocusChangeListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belravo.trillian.android.ActivityQueue.DialogBuilder;
import com.belravo.trillian.android.ActivityQueue.ExtendedDialogBuilderData;
import com.belravo.trillian.android.AstraAccountsStorage.AstraAccount;
import com.belravo.trillian.android.AstraAccountsStorage.AccountListener;

public class LoginScreen extends ActivityBase implements AccountListener
{
	/**
	 * Dialog ID for the remove-account confirmation. It is obtained once when the class loads,
	 * from ActivityQueue.BuildUniqueDialogID, and passed to ShowDialog in PerformRemoveUser.
	 */
	private final static int DIALOG_REMOVE_ID=ActivityQueue.BuildUniqueDialogID();
	
	/**
	 * Width and height given to Utils.CreateResizedBitmap in onAccountUpdated, so with 60 every
	 * account avatar is resized to 60 by 60.
	 */
	int avatarSize_=60;
	private LinearLayout accountsGroup_;
	private HorizontalScrollView accountsScroll_;
	private LayoutInflater inflater_;
	/**
	 * Placeholder account for the "new user" tile. It is never added to storage, and the code
	 * tells it apart from real accounts by reference comparison, so this one instance must last
	 * for the life of the screen.
	 */
	private AstraAccount newUserAccount_;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.login_screen);
        
        inflater_=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        accountsGroup_=(LinearLayout) findViewById(R.id.LoginScreen_AccountsList_Container);
        accountsScroll_=(HorizontalScrollView) findViewById(R.id.LoginScreen_AccountsList);
        
        ((TextView)findViewById(R.id.LoginScreen_Label_Version)).setText(ResourcesStuff.GetInstance().GetAppVersionLocalized()+" ");
        
        newUserAccount_=new AstraAccount(null,getResources().getString(R.string.TEXT__LoginScreen__AccountsField__New_User),null,null,false,false,false);
        
    	// Builds the first row: clearing leaves only the new-user tile, then each stored account
    	// is inserted before it, in storage order.
    	onAccountsCleared();
        int sz=AstraAccountsStorage.getInstance().AstraAccountsCount();
    	for(int i=0;i<sz;i++)
    		onAccountAdded(AstraAccountsStorage.getInstance().GetAstraAccount(i));
    	
        CrashReporter.getInstance().sendStoredReports(this);
    	
    	// A session restored after the process was killed takes precedence. The last suspended
    	// session is asked for only when that returns null, and whichever name comes back is
    	// focused in the row.
    	String lastAccount=TrillianApplication.GetTrillianAppInstance().RestoreAfterProcessBeenTerminated();
        if (lastAccount!=null)
        {
        	FocusAccount(lastAccount);
        }
        else
        {
        	lastAccount=TrillianApplication.GetTrillianAppInstance().RestoreLastSuspendedSession();
            if (lastAccount!=null)
            {
            	FocusAccount(lastAccount);
            }
        }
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
    	// Stops storage callbacks while paused; this pairs with addListener in onResume.
    	AstraAccountsStorage.getInstance().removeListener(this);
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Events missed while paused are made up for by rebuilding every tile on each resume.
    	// The focused account is remembered by name and focused again after the rebuild.
    	View focused=accountsGroup_.getFocusedChild();
    	String focusedName=(focused!=null)?((AstraAccount)focused.getTag()).GetName():null;
    	AstraAccountsStorage.getInstance().addListener(this);
    	InitializeUI();
    	FocusAccount(focusedName);
    }
    
    /**
     * Same rebuild as in onCreate. Because runOnUiThread runs its action at once when called on
     * the UI thread, the clear and every add finish in order before onResume's FocusAccount looks
     * for the tile.
     */
    private final void InitializeUI()
    {
    	onAccountsCleared();
        int sz=AstraAccountsStorage.getInstance().AstraAccountsCount();
    	for(int i=0;i<sz;i++)
    		onAccountAdded(AstraAccountsStorage.getInstance().GetAstraAccount(i));
    }

	
	/**
	 * Gives focus to the first tile whose account name equals name. A null name, or no matching
	 * tile, leaves focus unchanged.
	 */
	public final void FocusAccount(String name)
	{
		if (name==null) return;
		
		int sz=accountsGroup_.getChildCount();
		for(int i=0;i<sz;i++)
		{
			AstraAccount aa=(AstraAccount) accountsGroup_.getChildAt(i).getTag();
			if (name.equals(aa.GetName()))
			{
				accountsGroup_.getChildAt(i).requestFocus();
				break;
			}
		}
	}
	
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		RelativeLayout focusedAccount=(RelativeLayout) accountsGroup_.getFocusedChild();
		
		
		super.onPrepareOptionsMenu(menu);
		
        // Only two options items are added: adding an account, and the global preferences screen
        // under ID 10005, which onOptionsItemSelected matches.
        menu.add(0, MENU_CREATE_NEW_USER, 0, getResources().getText(R.string.TEXT__LoginScreen__MENU__Add_New_Account)).setIcon(android.R.drawable.ic_menu_add);

        menu.add(0, 10005, 10005, getResources().getText(R.string.TEXT__LoginScreen__MENU__ShowGlobalPreferencesScreen)).setIcon(android.R.drawable.ic_menu_preferences);

		return true;
	}

	/**
	 * These IDs are 0 to 3, since Menu.NONE is 0. MENU_CREATE_NEW_USER is used by the options
	 * menu; the other three label the tile context-menu items, which have their own click
	 * listeners.
	 */
	private final int MENU_LOGIN=Menu.NONE;
	private final int MENU_CREATE_NEW_USER=Menu.NONE+1;
	private final int MENU_EDIT_USER=Menu.NONE+2;
	private final int MENU_REMOVE_ACCOUNT=Menu.NONE+3;

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	    case MENU_LOGIN:
	    	// The login, edit and remove cases act on the account of the tile that currently has
	    	// focus.
	    	PerformLogin((AstraAccount)accountsGroup_.getFocusedChild().getTag());
	        return true;
	    case MENU_CREATE_NEW_USER:
	    	PerformNewUser();
	        return true;
	    case MENU_EDIT_USER:
	    	PerformEditUser((AstraAccount)accountsGroup_.getFocusedChild().getTag());
	        return true;
	    case MENU_REMOVE_ACCOUNT:
	       	PerformRemoveUser((AstraAccount)accountsGroup_.getFocusedChild().getTag());
	        return true;
        case 10005:
            ActivityQueue.ShowActivity(GlobalPreferencesScreen.class);
            return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Signs in with the name, password and invisible flag held in the account; the last two
	 * arguments are fixed at false and null.
	 */
	private void PerformLogin(AstraAccount aa)
	{
		TrillianApplication.GetTrillianAppInstance().AstraLogin(
				aa.GetName(),
				aa.GetPassword(),
				aa.GetSignAsInvisible(),
				false,
				null);
	}
	/**
	 * Asks for confirmation before deleting. The dialog is not cancelable, so the back key does
	 * not close it and only Delete or Cancel does. Delete removes the account from storage by
	 * name, then drops its tile at once through OnAstraAccountRemove.
	 */
	private void PerformRemoveUser(final AstraAccount aa)
	{
		ActivityQueue.GetInstance().ShowDialog(DIALOG_REMOVE_ID,new DialogBuilder(){
			public Dialog Create(int dialogID,Activity activity,ExtendedDialogBuilderData extendedDialogData)
			{
		 		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 		// The localized message has a "target" placeholder, which is filled with the
		 		// account name.
		 		builder.setMessage(
		 				ResourcesStuff.GetInstance().
		 					GetString(R.string.TEXT__LoginScreen__Dialog__Remove_Account,new String[]{"target",aa.GetName()}))
		 					.setCancelable(false)
		 				       .setPositiveButton(activity.getResources().getText(R.string.TEXT__Button__Delete), new DialogInterface.OnClickListener() {
		 				           public void onClick(DialogInterface dialog, int id) {
				 					   AstraAccountsStorage.getInstance().RemoveAstraAccount(aa.GetName());
				 					   OnAstraAccountRemove(aa);
		 				           }
		 				       })
		 				       .setNegativeButton(activity.getResources().getText(R.string.TEXT__Button__Cancel), new DialogInterface.OnClickListener() {
		 				           public void onClick(DialogInterface dialog, int id) {
		 				                dialog.cancel();
		 				           }
		 				       });
		 		AlertDialog alert = builder.create();
		   	    return alert;
		
			}},null
			);

	}
	
	private void PerformEditUser(AstraAccount aa)
	{
		EditUserScreen.Display(aa, false);
	}
	
	private void PerformNewUser()
	{
		ActivityQueue.ShowActivity(NewUserScreen.class);
	}
	
	/**
	 * Empties the row and re-adds the new-user tile, so the row still ends with that tile when
	 * storage holds no accounts.
	 */
	public void onAccountsCleared()
	{
		runOnUiThread(new Runnable(){
			public void run()
			{
				accountsGroup_.removeAllViews();
				onAccountAdded(newUserAccount_);
			}});
	}
	
	/**
	 * Inflates one tile and inserts it. It then wires the tile's avatar frame for focus, click and
	 * context menu, and fills in the tile's text and image through onAccountUpdated.
	 */
	public void onAccountAdded(final AstraAccount aa)
	{
		runOnUiThread(new Runnable(){
			public void run()
			{
				RelativeLayout account;
				account=(RelativeLayout) inflater_.inflate(R.layout.login_screen__account, accountsGroup_, false);
				// keep the "new user" entry last
				accountsGroup_.addView(account,Math.max(0, accountsGroup_.getChildCount()-1));
				// FocusAccount, the menus and findViewWithTag all use this tag to map a tile back
				// to its account.
				account.setTag(aa);
				account.findViewById(R.id.LoginScreen_AccountList_Account_AvatarFrame_white_frame).setOnFocusChangeListener(new TextViewFocusListener(account.findViewById(R.id.LoginScreen_AccountList_Account_DisplayName),account.findViewById(R.id.LoginScreen_AccountList_Account_Name)));
				ImageView avatarFrame=(ImageView)account.findViewById(R.id.LoginScreen_AccountList_Account_AvatarFrame_white_frame);
				// The frame carries the same tag so the context menu listener can read the account
				// from the view it is handed.
				avatarFrame.setTag(aa);
				avatarFrame.setOnClickListener(new OnClickListener()
				{
					public final void onClick(View v)
					{
	                    // Acts only when the frame already has focus. The tile is then taken from
	                    // the group's focused child, and the new-user placeholder opens
	                    // NewUserScreen instead of signing in.
	                    if (v.hasFocus())
	                    {	
							RelativeLayout account=(RelativeLayout)accountsGroup_.getFocusedChild();
							AstraAccount aa=(AstraAccount) account.getTag();
							if (aa!=newUserAccount_)
								PerformLogin(aa);
							else
								PerformNewUser();
						}
					}
				});
				
				avatarFrame.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){

					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenuInfo menuInfo)
					{
						  // Items are added only for real accounts, so long-pressing the new-user
						  // tile adds nothing. Each item runs its action directly and returns
						  // true, which marks the selection as handled.
						  try
						  {
							  AstraAccount aa=(AstraAccount) v.getTag();
							  
							  if (aa!=newUserAccount_)
							  {
								  menu.setHeaderTitle(aa.GetDisplayName());
								  menu.add(0, MENU_LOGIN, 0,R.string.TEXT__LoginScreen__MENU__Sign_In).setOnMenuItemClickListener(
										  new MenuItem.OnMenuItemClickListener(){
											@Override
											public boolean onMenuItemClick(MenuItem item) {
						    					PerformLogin(aa);
												return true;
											}});
								  menu.add(0, MENU_EDIT_USER, 0,R.string.TEXT__LoginScreen__MENU__Edit_Account).setOnMenuItemClickListener(
										  new MenuItem.OnMenuItemClickListener(){
											@Override
											public boolean onMenuItemClick(MenuItem item) {
						    					PerformEditUser(aa);
												return true;
											}});
								  menu.add(0, MENU_REMOVE_ACCOUNT, 0,R.string.TEXT__LoginScreen__MENU__Delete_Account).setOnMenuItemClickListener(
										  new MenuItem.OnMenuItemClickListener(){
											@Override
											public boolean onMenuItemClick(MenuItem item) {
						    					PerformRemoveUser(aa);
												return true;
											}});
							  }
						    	
						  } catch(Throwable e)
						  {
						  }
					}
					});

				// Left-aligns the row when it is at least as wide as the scroller, so it scrolls
				// from its start, and centers it otherwise. getWidth reports the last layout pass,
				// so this check does not yet count the tile just added.
				if (accountsGroup_.getWidth()>=accountsScroll_.getWidth())
					((FrameLayout.LayoutParams)accountsGroup_.getLayoutParams()).gravity=Gravity.LEFT|Gravity.CENTER_VERTICAL;
				else
					((FrameLayout.LayoutParams)accountsGroup_.getLayoutParams()).gravity=Gravity.CENTER;
				
				onAccountUpdated(aa);
			}});
	}
	
	public void onAccountUpdated(final AstraAccount aa)
	{
		runOnUiThread(new Runnable(){
			public void run()
			{
				RelativeLayout account;
				// The search checks a view before its children, so the tile is found ahead of its
				// avatar frame, which holds the same tag. An account with no tile gives null, and
				// the update is skipped.
				account=(RelativeLayout) accountsGroup_.findViewWithTag(aa);
				if (account!=null)
				{
					TextView displayName=(TextView) account.findViewById(R.id.LoginScreen_AccountList_Account_DisplayName);
			        displayName.setText(aa.GetDisplayName());
			        TextView name=(TextView) account.findViewById(R.id.LoginScreen_AccountList_Account_Name);
			        name.setText(aa.GetName());
			        // The placeholder gets a fixed blank avatar; real accounts get their avatar
			        // data resized to avatarSize_ by avatarSize_.
			        if (aa==newUserAccount_)
			        {
			    		ImageView avatar=(ImageView) account.findViewById(R.id.LoginScreen_AccountList_Account_AvatarFrame_avatar);
			    		avatar.setImageBitmap(ResourcesStuff.GetInstance().GetBitmap(R.drawable.blank_avatar_online_black));
			        }
			        else
			        {
			        	Bitmap avatarImage=Utils.CreateResizedBitmap(aa.GetAvatarData(), avatarSize_,avatarSize_);
				        ImageView avatar=(ImageView) account.findViewById(R.id.LoginScreen_AccountList_Account_AvatarFrame_avatar);
				        avatar.setImageBitmap(avatarImage);
			        }
				}
			}});
	}
	
	/**
	 * Removes the tile of the given account if it is still in the row; calling it for an account
	 * whose tile is gone does nothing.
	 */
	public void OnAstraAccountRemove(final AstraAccount aa)
	{
		runOnUiThread(new Runnable(){
			public void run()
			{
				RelativeLayout account;
				account=(RelativeLayout) accountsGroup_.findViewWithTag(aa);
				if (account!=null)
				{
					accountsGroup_.removeView(account);
				}
			}});		
	}
	
	/**
	 * Session option, ready and domain policy events are not used by this screen.
	 */
	public void onSessionOptionsLoading(AstraAccount aa, String optionName, String value) {}
	public void onSessionOptionsFinished(AstraAccount aa) {}
	public void onLoggedInAndReady(AstraAccount aa) {}
	public void onDomainPolicySet(AstraAccount aa) {}
	
	/**
	 * Shows a tile's display name and name only while its avatar frame has focus. It hides them
	 * with INVISIBLE, so they keep their space and the tile keeps its size.
	 */
	private class TextViewFocusListener implements OnFocusChangeListener
	{
		View displayNameView_;
		View nameView_;
		public TextViewFocusListener(View displayNameView,View nameView)
		{
			displayNameView_=displayNameView;
			nameView_=nameView;
		}
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (hasFocus)
			{
				displayNameView_.setVisibility(View.VISIBLE);
				nameView_.setVisibility(View.VISIBLE);
			}
			else
			{
				displayNameView_.setVisibility(View.INVISIBLE);
				nameView_.setVisibility(View.INVISIBLE);
			}
		}
	}
}
