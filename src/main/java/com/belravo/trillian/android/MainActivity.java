/*
 * Hosts three tabs, Contacts, Chats and Accounts, each backed by its own activity started through
 * an Intent. The tabs are built in onCreate and rebuilt on every onResume, keeping whichever tab
 * was selected. Between onResume and onPause the activity is registered with MessageWindows as an
 * event listener, though every callback here is empty.
 */
package com.belravo.trillian.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;

import com.belravo.trillian.android.MessageWindows.MessageWindow;

public final class MainActivity extends TabActivityBase implements TabContentFactory,MessageWindows.EventListener
{
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		FillWithTabs();
	}
	
	@Override
	public void onDestroy(){
	    super.onDestroy();
	}
	
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Pairs with AddListener in onResume, so events are delivered only while the activity is
    	// in the foreground.
    	MessageWindows.GetInstance().RemoveListener(this);
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	MessageWindows.GetInstance().AddListener(this);
    	InitializeUI();
    }
    
    private final void InitializeUI()
    {
    	FillWithTabs();
    }
    
    public static final void Display()
    {
    	ActivityQueue.ShowActivity(MainActivity.class,true,null);
    }

	/**
	 * All MessageWindows callbacks below are no-ops, so registering changes nothing that this
	 * screen shows.
	 */
	public void OnUnreadMessage(int unreadMessageCount,byte[] newMsgData, MessageWindows.MessageWindow wnd,boolean isSessionReady, boolean noalert)	{}
    public void OnWindowCreate(MessageWindow wnd) {}
    public void OnWindowRemove(MessageWindow wnd) {}
    public void OnLastActivity(MessageWindow wnd) {}
	public void OnWindowSetAddRequestState(MessageWindow wnd, boolean state) {}
	public void OnWindowSetCapabilities(MessageWindow wnd,int caps) {}
	
	public void OnWindowRecieveBuzz(MessageWindow wnd,boolean noalert)
	{
		
	}

	public void OnWindowRecieve(MessageWindow wnd,boolean noalert)
	{
		
		
	}
	public void OnWindowSend(MessageWindow wnd)	{}

	public void OnWindowSetContactTyping(MessageWindow wnd, boolean on)	{}
	public void OnWindowUpdateContact(MessageWindow wnd) {}

	public void OnHistorySet(String medium, String name, int previousyear, int previousweek, String history){}
	
	/**
	 * Rebuilds all tabs on the UI thread and restores the previous selection. For example, with
	 * Chats (index 1) open, 1 is saved and the tabs are cleared and re-added. Since 1 is below the
	 * new count of 3, Chats is selected again.
	 */
	public final void FillWithTabs()
	{
		runOnUiThread(new Runnable(){
			public void run(){
				TabHost tabHost=(TabHost) getTabHost();
				int lastOpenedTabIndex=0;
				if (tabHost.getChildCount()>0)
				{
					lastOpenedTabIndex=tabHost.getCurrentTab();
					tabHost.setCurrentTab(0);
				}
				tabHost.setCurrentTab(0);
				tabHost.clearAllTabs();
		        
				Intent contactListIntent = new Intent(MainActivity.this, ContactListScreen.class);
				tabHost.addTab(tabHost.newTabSpec("Contacts")
						.setIndicator(getResources().getString(R.string.TEXT__MAIN_ACTIVITY__TAB__Contacts),getResources().getDrawable(R.drawable.tab_contacts_black))
						.setContent(contactListIntent));
				
				Intent chatsIntent = new Intent(MainActivity.this, ChatsActivity.class);
				tabHost.addTab(tabHost.newTabSpec("Chats")
						.setIndicator(getResources().getString(R.string.TEXT__MAIN_ACTIVITY__TAB__Chats),getResources().getDrawable(R.drawable.tab_chats_black))
						.setContent(chatsIntent));

				Intent accountsIntent = new Intent(MainActivity.this, AccountsActivity.class);
				tabHost.addTab(tabHost.newTabSpec("Accounts")
						.setIndicator(getResources().getString(R.string.TEXT__MAIN_ACTIVITY__TAB__Accounts),getResources().getDrawable(R.drawable.tab_trillian_black))
						.setContent(accountsIntent));
				
				
				
				// An index at or past the tab count falls back to tab 0.
				if (lastOpenedTabIndex>=tabHost.getTabWidget().getTabCount())
					lastOpenedTabIndex=0;
				// Math.max clamps a negative saved index to 0.
				tabHost.setCurrentTab(Math.max(0,lastOpenedTabIndex));
			}});
	}
	
	
	/**
	 * TabContentFactory method that returns a new empty TextView for any tag; the tabs added in
	 * FillWithTabs use Intents as their content.
	 */
	public View createTabContent(String tag)
	{
        return new TextView(this);
	}
	
	
}
