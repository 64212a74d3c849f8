/*
 * Lets the user pick contacts and send them pending shared content: plain text, or a list of files
 * and links. Content comes either from the static setters setSharedItems and setSharedText, which
 * store it and open this screen, or from an ACTION_SEND or ACTION_SEND_MULTIPLE intent that
 * setupShareUi parses on each resume, copying each streamed file into the media cache first.
 * checkSharePermissions applies per-item transfer rules, both through matchesExternal and before
 * sending. The share menu item is enabled only while a contact is selected and runs
 * shareToSelected, which opens a message window for each contact, sends every item and then leaves
 * the screen or opens the chat.
 */
package com.belravo.trillian.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;


import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Registers as account, application, contact list and tree-view listener only between onResume and
 * onPause. Most callbacks are empty; the ones that act update the call bar, the reconnecting
 * banner, the search spinner, the menu, the list or the share UI.
 */
public class ShareWithScreen extends ListActivityBase implements AstraAccountsStorage.AccountListener, TrillianApplication.ApplicationListener, ContactListTreeView.ContactListTreeCallback, ContactList.ContactListListener {
	
	/**
	 * Pending share content is static so the setters can fill it before the activity exists; after
	 * either setter or the intent parsing, at most one of sharedText and shareItems is non-null.
	 */
	private static String sharedText;
	/**
	 * Matched to shareItems by index; entries may be missing or empty.
	 */
	private static Vector shareItems;
	private static Vector shareSubjects;
	/**
	 * Set only for ACTION_SEND or ACTION_SEND_MULTIPLE launches; file sends then carry the item as
	 * a Uri, and after sending the user goes back through the launcher screen.
	 */
	private boolean isSendIntent = false;
	
	/**
	 * Returns false if any shared item breaks a transfer rule for selectedContact, and when
	 * checkDeleteText is set also shows an error dialog whose action closes the screen; text-only
	 * shares (shareItems null) always pass. Items are checked in order and the first failure picks
	 * the message. Example: a non-image file to a contact whose transfers are disallowed gives
	 * fileTransferUpgradeRequired if the account has neither large-file nor bypass rights,
	 * otherwise fileTransferNotAllowed.
	 */
	private final boolean checkSharePermissions(ContactList.Contact selectedContact, boolean checkDeleteText)
	{
		// Check every shared item against the contact's file transfer rules
		if(shareItems != null)
		{
			int errorMessageResId = 0;
			int idx = 0;
			Enumeration enumeration = shareItems.elements();
			while(enumeration.hasMoreElements())
			{
				String itemurlstring = (String) enumeration.nextElement();
				// Images are tested against local storage rules, everything else against file
				// transfer rules, and the cache checks receive the file extension.
				boolean isImage = StringUtils.getMimeType(itemurlstring).startsWith("image");
				String itemname = StringUtils.getFileExtension(itemurlstring);
				// A subject counts only when present and non-empty; e.g. items [a.jpg, b.pdf] with
				// subjects [""] give null for both.
				String itemtext = (shareSubjects != null && idx < shareSubjects.size() && ((String) shareSubjects.elementAt(idx)).length() > 0) ? ((String) shareSubjects.elementAt(idx)) : null;
				// A subject beginning with http exempts its item from all three checks below; any
				// other subject is ignored.
				if(itemtext != null && !itemtext.startsWith("http"))
					itemtext = null;
				
				
				// Are we allowed to send files to the contact?
				if(!isImage && !MediaFileCache.getInstance().isFileTransferAllowed(selectedContact, itemname) && !AstraAccountsStorage.getInstance().getCurrentAccount().canTransferLargeFiles() && !AstraAccountsStorage.getInstance().getCurrentAccount().canBypassTransferLimits() && itemtext == null)
				{
					// Non-image, transfer disallowed, and the account has neither large-file nor
					// bypass rights, so the user is pointed to an upgrade.
					errorMessageResId = ResourceIds4.fileTransferUpgradeRequired;
					break;
				}
				else if(isImage && !MediaFileCache.getInstance().isLocalStorageAllowed(selectedContact, itemname) && itemtext == null)
				{
					errorMessageResId = ResourceIds4.fileTransferNotAllowed;
					break;
				}
				else if(!isImage && !MediaFileCache.getInstance().isFileTransferAllowed(selectedContact, itemname) && itemtext == null)
				{
					// The same refusal, reached only when the account has at least one of those
					// rights, so no upgrade is offered.
					errorMessageResId = ResourceIds4.fileTransferNotAllowed;
					break;
				}
				// Advances only past items that passed, so idx stays aligned with shareSubjects.
				idx++;
			}
			
			if(errorMessageResId != 0)
			{
				if(checkDeleteText)
				{
					ActivityQueue.showDialogWithAction(errorMessageResId, new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, null);
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reports whether a URI resolves inside this app's own data directory, so that callers do not
	 * copy such files. Null and content URIs count as outside. A URI with no path, or one whose
	 * canonical path cannot be resolved, counts as inside and is skipped.
	 */
	private final boolean isInAppDataDir(Uri uri)
	{
		if(uri == null || "content".equalsIgnoreCase(uri.getScheme()))
			return false;
		try
		{
			String path = uri.getPath();
			if(path == null)
				return true;
			// Canonical paths resolve .. segments and symbolic links before the comparison.
			String target = new java.io.File(path).getCanonicalPath();
			String dataDir = new java.io.File(getApplicationInfo().dataDir).getCanonicalPath();
			// The trailing separator stops a sibling such as /x/app2 from matching a data dir of
			// /x/app, while the directory itself still matches.
			return target.equals(dataDir) || target.startsWith(dataDir + java.io.File.separator);
		}
		catch(Throwable ee)
		{
			return true;
		}
	}
	
	/**
	 * Copies the content at url into the media cache and returns its cache URI, or null for an
	 * empty url or any failure while opening, reading or saving; the stream is closed on both
	 * paths.
	 */
	private final String readSharedFile(String url)
	{
		if(TextUtils.isEmpty(url))
			return null;
		
		BufferedInputStream bis = null;
		String cacheUri;
		try
		{
			// Normalize url to get extension
			String filename = "txt";
			// The extension stays txt when it cannot be derived from the url.
			try
			{
				filename = StringUtils.getFileExtension(url).toLowerCase();
			}
			catch(Throwable ee2) {}
			
			// Reads through a 102400-byte (100 KiB) buffer.
			bis = new BufferedInputStream(StringUtils.openInputStream(url), 102400);
			String savedfilename = MediaFileCache.getInstance().saveStream(bis, filename);
			cacheUri = MediaFileCache.getInstance().toCacheUri(savedfilename);
		}
		catch(Throwable ee)
		{
			try
			{
				if(bis != null)
					bis.close();
			}
			catch(Throwable ee2) {}
			
			return null;
		}
		
		try
		{
			bis.close();
		}
		catch(Throwable ee) {}
		
		return cacheUri;
	}
	
	/**
	 * Stores a file/link share and clears any pending text so that only one kind is pending;
	 * itemtexts pairs with itemurls by index.
	 */
	public static final void setSharedItems(Vector itemurls, Vector itemtexts)
	{
		shareItems = itemurls;
		shareSubjects = itemtexts;
		sharedText = null;
		
		ActivityQueue.showActivity(ShareWithScreen.class);
	}
	
	/**
	 * Stores a text share and clears any pending items and subjects before opening the screen.
	 */
	public static final void setSharedText(String text)
	{
		sharedText = text;
		shareItems = null;
		shareSubjects = null;
		
		ActivityQueue.showActivity(ShareWithScreen.class);
	}
	
	private ContactListTreeView contactList;
	private ProgressBar progressBar;
	private Toolbar toolbar;
	private View reconnectingView;
	private LaunchPadScreen.ActiveCallBar activeCallBar;
	
	/**
	 * A reused buffer that contactList.collectSelected fills with the selected contacts, read by
	 * both the menu and shareToSelected.
	 */
	Vector selectedContacts = new Vector();
	/**
	 * Menu item id of the share action, matched in onOptionsItemSelected.
	 */
	private static final int ACTION_SHARE = 1;
	
	/**
	 * Sends the pending content to each selected contact in selection order. Items beginning with
	 * http go out as message text; all others are sent as files, with their matching subject text
	 * and, for share intents, a Uri of the item. Any exception silently ends the whole operation.
	 */
	private final void shareToSelected()
	{
		try
		{
			contactList.collectSelected(selectedContacts);
			
			// Loop over recipients
			boolean foundone = false;
			Enumeration selectedEnum = selectedContacts.elements();
			MessageWindows.MessageWindow window = null;
			
			while(selectedEnum.hasMoreElements())
			{
				// Check for permissions
				ContactList.Contact selectedContact = (ContactList.Contact) selectedEnum.nextElement();
				// A failing contact stops the loop: earlier recipients have already been sent to,
				// later ones are not, and the dialog then closes the screen.
				if(!checkSharePermissions(selectedContact, true))
					return;
				
				final MessageWindows.MessageWindow contactWindow = MessageWindows.getInstance().getOrOpenWindow(selectedContact);
				if(shareItems != null)
				{
					for(int i = 0; i < shareItems.size(); i++)
					{
						String text = (shareSubjects != null && i < shareSubjects.size() && ((String) shareSubjects.elementAt(i)).length() > 0) ? ((String) shareSubjects.elementAt(i)) : null;
						
						foundone = true;
						if(((String) shareItems.elementAt(i)).startsWith("http"))
						{
							// Send as a message
							MessageWindowActivity.sendMessage(contactWindow, (String) shareItems.elementAt(i));
						}
						else
						{
							// Send as a file
							NewMessageBar.AddSendingOfFileElementRequest(null, contactWindow, null, (String) shareItems.elementAt(i), text, false, false, isSendIntent ? Uri.parse((String) shareItems.elementAt(i)) : null, false);
						}
					}
				}
				else if(sharedText != null)
				{
					foundone = true;
					 MessageWindowActivity.sendMessage(contactWindow, sharedText);
				}
				
				// With several recipients, each window's pending messages are flushed explicitly:
				// the request passes twice through the named job thread and then posts
				// SendPendingMessages to the activity queue.
				if(selectedContacts.size() > 1)
				{
					BackgroundExecutor.runOnJobThread("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
						
						@Override
						public void run() {
							BackgroundExecutor.runOnJobThread("JobThreads.ModalDialog_Stuff_Thread", new Runnable() {
								
								@Override
								public void run() {
									ActivityQueue.getInstance().post(new Runnable()
									{
										@Override
										public void run()
										{
											NewMessageBar.SendPendingMessages(0, contactWindow);
										}
									});
								}
							});
						}
					});
				}
				
				// Holds the last recipient's window; it is read below only when there is exactly
				// one recipient, so it is that contact's window.
				window = contactWindow;
			}
			
			// foundone is set only inside the loop, so window is non-null here; with no selected
			// contact or nothing to send, the screen stays open.
			if(foundone)
			{
				// If this came from a share intent, return to the app through
				// the initial loading screen
				if(isSendIntent)
				{
					// Returns through InitialAppLoadingScreen as a launcher intent; CLEAR_TOP
					// together with SINGLE_TOP reuses an existing instance instead of stacking a
					// new one.
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setClass(TrillianApplication.getInstance(), InitialAppLoadingScreen.class);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.addCategory("android.intent.category.MULTIWINDOW_LAUNCHER");
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					// Only a single recipient opens its message window
					if(selectedContacts.size() == 1)
						MessageWindowsActivity.putWindowId(intent, window.getWindowId());
					
					startActivity(intent);
					finish();
				}
				else
				{
					// Only a single recipient opens its message window
					if(selectedContacts.size() == 1)
						window.showAuthDialog();
					else
						finish();
				}
			}
		}
		catch(Throwable ee)
		{}
	}
	
	/**
	 * Contact-list callback that reports, without any dialog, whether contact c passes the share
	 * checks.
	 */
	@Override
	public boolean matchesExternal(ContactList.Contact c)
	{
		 return checkSharePermissions(c, false);
	}
	
	/**
	 * Shared by all instances. Each keystroke that starts or cancels a remote search increments
	 * it, so older delayed searches see a mismatch and do nothing.
	 */
	private static int searchGeneration;
	/**
	 * The query last accepted by UserSearchByQuery, compared with results in onGroupAdded.
	 */
	private String lastSearchQuery;
	/**
	 * Applies the change later through the activity queue, and ignores a missing spinner view or
	 * any error.
	 */
	private final void setProgressVisible(boolean visible)
	{
		ActivityQueue.getInstance().post(new Runnable() {
			public void run()
			{
				try
				{
					ProgressBar pi = (ProgressBar)findViewById(ResourceIds2.resId2131427746);
					if(pi != null)
					{
						pi.setVisibility(visible ? View.VISIBLE : View.GONE);
						pi.requestLayout();
					}
				}
				catch(Throwable ee) {}
			}
		});
	}
	
	/**
	 * Builds the search field and reads the launching intent once the account is logged in and the
	 * session is ready; before that it only shows the progress bar and hides the list, and
	 * onLoggedInAndReady calls it again. It is called from every onResume.
	 */
	private final void setupShareUi()
	{
		if(!TrillianAPI.GetInstance().IsAstraLoggedIn() || !TrillianAPI.GetInstance().IsSessionReady())
		{
			progressBar.setVisibility(View.VISIBLE);
			contactList.setVisibility(View.INVISIBLE);
			return;
		}
		progressBar.setVisibility(View.GONE);
		
		// Add search
		final SearchView searchv = new SearchView(this);
		searchv.setIconifiedByDefault(true);
		searchv.setIconified(true);
		searchv.setQueryHint(ThemeResources2.getInstance().getString2(ResourceIds4.searchContactsHint));
		searchv.setQuery("", true);
		searchv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchv.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
		try
		{
			EditText searchTextField = (EditText)searchv.findViewById(R.id.search_src_text);
			ColorTintUtils.setCursorColor(searchTextField, -1);
		}
		catch(Throwable ee) {}
		searchv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextChange(final String s)
			{
				try
				{
					// Empty query: incrementing the generation cancels any pending remote search,
					// the spinner is hidden and the local filter is reset.
					if(s == null || s.length() <= 0)
					{
						setProgressVisible(false);
						searchGeneration++;
						
						try
						{
							contactList.setFilter(null);
						}
						catch(Throwable ee) {};
						contactList.setFilter(s);
						return true;
					}
					
					// Still allowed?
					boolean canSearch = false;
					// Remote search needs the account setting trillian.contacts.search.impp equal
					// to "1" and server protocol version 6 or higher; otherwise only the local
					// filter runs.
					if(StringUtils.areEqual(TrillianAPI.GetInstance().GetCurrentAstraAccount().getSetting("trillian.contacts.search.impp"), "1") && TrillianAPI.GetInstance().GetServerProtocolVersion() >= 6)
						canSearch = true;
					else
						canSearch = false;
					
					// If allowed, only search after typing has paused
					if(canSearch)
					{
						// Queries of three or more characters schedule a search; shorter ones
						// cancel the pending one.
						if(s.length() >= 3)
						{
							setProgressVisible(true);
							
							// Debounce: typing abc and then abcd before the delay ends sets the
							// generation to n and then n+1, so the first runnable finds n+1 != n
							// and skips; only abcd is searched, 1000L after its keystroke.
							final int generation = ++searchGeneration;
							ActivityQueue.getInstance().postDelayed(1000L, new Runnable() {
								public void run()
								{
									if(generation == searchGeneration)
									{
										// If the search is not started the spinner is hidden at
										// once; otherwise the query is remembered so that
										// onGroupAdded can hide the spinner.
										if(TrillianAPI.GetInstance().UserSearchByQuery(s))
										{
											lastSearchQuery = s;
										}
										else
										{
											setProgressVisible(false);
										}
									}
								}
							});
						}
						else
						{
							setProgressVisible(false);
							searchGeneration++;
						}
					}
					
					// Filter the list
					try
					{
						// Local filtering runs for every non-empty query, whether or not a remote
						// search was scheduled.
						contactList.setFilter(null);
					}
					catch(Throwable ee) {};
					contactList.setFilter(s);
				}
				catch(Throwable ee) {}
				return true;
			}
			
			@Override
			public boolean onQueryTextSubmit(String s)
			{
				// Returning false leaves submit handling to SearchView.
				return false;
			}
		});
		
		searchv.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(searchv);
		

		// Expand the search field once it is attached
		searchv.post(new Runnable() {
			@Override
			public void run() {
				searchv.setIconifiedByDefault(false);
				searchv.setIconified(false);
			}
		});
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String action = intent.getAction();
		String type = intent.getType();
		
		// A send intent replaces any pending static content with its own.
		if(StringUtils.areEqual(Intent.ACTION_SEND, action))
		{
			shareItems = null;
			shareSubjects = null;
			sharedText = null;
			isSendIntent = true;
			// Text takes priority: a text/plain share that has EXTRA_TEXT is never treated as a
			// file.
			if(StringUtils.areEqual(type, "text/plain") && intent.getStringExtra(Intent.EXTRA_TEXT) != null)
			{
				// Text share
				try
				{
					String text = intent.getStringExtra(Intent.EXTRA_TEXT);
					if(text != null)
					{
						sharedText = text;
					}
				}
				catch(Throwable ee) {}
			}
			else if(bundle != null && bundle.containsKey(Intent.EXTRA_STREAM))
			{
				// Stream share. We only do a single one for this
				try
				{
					Uri fileUri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
					// Only content and file URIs outside the app's data directory are copied; a
					// failed copy leaves shareItems null.
					if((fileUri.toString().startsWith("content") || fileUri.toString().startsWith("file")) && !isInAppDataDir(fileUri))
					{
						String localFileName = readSharedFile(fileUri.toString());
						if(localFileName != null)
						{
							shareItems = new Vector(1);
							shareItems.add(localFileName);
						}
					}
				}
				catch(Throwable ee) {}
			}
		}
		else if(StringUtils.areEqual(Intent.ACTION_SEND_MULTIPLE, action))
		{
			shareItems = null;
			shareSubjects = null;
			sharedText = null;
			isSendIntent = true;
			// Multi-stream share
			if(bundle != null && bundle.containsKey(Intent.EXTRA_STREAM))
			{
				try
				{
					ArrayList uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					// Each URI is filtered as in the single case; shareItems collects only
					// successful copies and stays null if none succeed.
					int uriListCount = uriList.size();
					for(int i = 0; i < uriListCount; i++)
					{
						Uri fileUri = (Uri) uriList.get(i);
						if(!fileUri.toString().startsWith("content") && !fileUri.toString().startsWith("file"))
							continue;
						if(isInAppDataDir(fileUri))
							continue;
						String localFileName = readSharedFile(fileUri.toString());
						if(localFileName != null)
						{
							if(shareItems == null)
								shareItems = new Vector(1);
							shareItems.add(localFileName);
						}
					}
				}
				catch(Throwable ee) {}
			}
		}
		
		// nothing?
		if(sharedText == null && shareItems == null && shareSubjects == null)
		{
			// Nothing usable was shared, so the screen closes.
			finish();
			return;
		}
		
		// Runs the item checks once with a null contact; a failure shows the dialog whose action
		// closes the screen.
		checkSharePermissions(null, true);
		onContentReady();
	}
	
	private final void onContentReady()
	{
	}
	
	/**
	 * Binds the views and configures the contact list; the list model, listeners and share UI are
	 * attached later, in onResume.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
		setContentView(ResourceIds3.shareWithScreen);
		
		progressBar = (ProgressBar)findViewById(ResourceIds2.resId2131428125);
		toolbar = (Toolbar) findViewById(ResourceIds2.resId2131428252);
		reconnectingView = findViewById(ResourceIds2.resId2131427600);
		activeCallBar = (LaunchPadScreen.ActiveCallBar)findViewById(ResourceIds2.resId2131427343);
		activeCallBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show active call screen
				AVCallStuff.GetInstance().DisplayActiveCallScreen();
			}
		});
		
		// Contact list
		contactList = (ContactListTreeView) findViewById(android.R.id.list);
		contactList.setAccountKey("share with");
		contactList.setFlags(216);
		contactList.setFilter(null);
		contactList.expandAll();
		
		ActivityBaseStuff.setupToolbar(this);
		getActionBarCompat().setDisplayHomeAsUpEnabled(true);
		getActionBarCompat().setIcon(android.R.color.transparent);
		getActionBarCompat().setTitle(ResourceIds4.shareWithTitle);
    }
	
	/**
	 * Share runs shareToSelected; the home arrow closes the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch(itemId)
		{
			case ACTION_SHARE:
				shareToSelected();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Undoes everything onResume attaches, so no contact, account, application or tree callback
	 * reaches a paused screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		contactList.detachModel();
		contactList.setCallback(null);
		
		AstraAccountsStorage.getInstance().removeListener(this);
		TrillianApplication.getInstance().removeListener(this);
		ContactList.getInstance().removeListener(this);
	}
	
	/**
	 * Runs again after each selection change, because onSelectionChanged invalidates the menu, so
	 * the share item is enabled only while at least one contact is selected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// This must be dynamic so that we can grey out the share button if no
		// item is selected
		MenuItem menuItem = menu.add(0, ACTION_SHARE, 0, getResources().getText(ResourceIds4.shareAction));
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		contactList.collectSelected(selectedContacts);
		menuItem.setEnabled(!selectedContacts.isEmpty());
		
		return true;
	}
	
	/**
	 * Registers the listeners before setupShareUi, so a login that completes afterwards still
	 * reaches onLoggedInAndReady.
	 */
	@Override
    protected void onResume() {
		super.onResume();

		contactList.attachModel();
		contactList.setCallback(this);
		
		AstraAccountsStorage.getInstance().addListener(this);
		TrillianApplication.getInstance().addListener(this);
		ContactList.getInstance().addListener(this);
		
		// Reconnecting state
		reconnectingView.setVisibility(TrillianAPI.GetInstance().IsInReconnectingState() ? View.VISIBLE : View.GONE);
		
		// Active call bar
		AVCallStuff.GetInstance().SetUpTopActiveCallBarUI(activeCallBar);
		
		// setup out
		setupShareUi();
    }

	@Override
	public void onAvatarUpdated2(ContactList.Contact updatedcontact)
	{
		
	}

	@Override
	public void onCallStateChanged(final boolean isActive) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AVCallStuff.GetInstance().SetUpTopActiveCallBarUI(activeCallBar);
			}
		});
	}
	
	@Override
	public void onContactListChanged()
	{
	}

	@Override
	public void onContactAdded(ContactList.Contact contact)
	{
	}

	@Override
	public void onContactRemoved(ContactList.Contact contact)
	{
	}

	@Override
	public void onContactGroupChanged(ContactList.Contact contact)
	{
	}

	@Override
	public void onContactRenamed(ContactList.Contact contact)
	{
	}

	@Override
	public void onContactInfoChanged(ContactList.Contact contact)
	{
	}

	@Override
	public void onContactOnlineChanged(ContactList.Contact contact)
	{
	}

	@Override
	public void onContactIdleChanged(ContactList.Contact contact)
	{
	}

	@Override
	public void onContactPresenceChanged(ContactList.Contact contact)
	{
	}

	@Override
	public void onContactMuted(ContactList.Contact contact)
	{
	}

	@Override
	public void onContactAlertChanged(ContactList.Contact contact)
	{
	}

	@Override
	public void onContactAvatarUpdated(ContactList.Contact contact)
	{
	}

	@Override
	public void onContactBlocked(ContactList.Contact contact)
	{
	}

	@Override
	public void onBatchOperationsComplete()
	{
	}

	@Override
	public void onContactListLoaded()
	{
	}

	@Override
	public void onSelectionChanged(Vector changedContacts)
	{
		invalidateOptionsMenu();
	}

	@Override
	public void onContactListReset()
	{
	}

	@Override
	public void onContactFoundInSearch(ContactList.Contact contact)
	{
	}

	@Override
	public void onAccountAdded(AstraAccountsStorage.AstraAccount account)
	{
		
	}

	@Override
	public void onAccountUpdated(AstraAccountsStorage.AstraAccount account)
	{
	}

	@Override
	public void onAccountsCleared()
	{
	}

	@Override
	public void onSessionOptionsLoading(AstraAccountsStorage.AstraAccount currentAccount, String option, String value)
	{
	}

	@Override
	public void onSessionOptionsFinished(AstraAccountsStorage.AstraAccount currentAccount)
	{
	}

	/**
	 * Makes the list visible again, because setupShareUi hid it while waiting, and reruns
	 * setupShareUi through the activity queue.
	 */
	@Override
	public void onLoggedInAndReady(AstraAccountsStorage.AstraAccount currentAccount)
	{
		ActivityQueue.getInstance().post(new Runnable() {
			public void run()
			{
				contactList.setVisibility(View.VISIBLE);
				setupShareUi();
			}
		});
	}

	@Override
	public void onContactPending(ContactList.Contact contact)
	{
		
	}

	@Override
	public void onReconnectingChanged(final boolean value)
	{
		// Tell ui to update
		runOnUiThread(new Runnable() {
			public void run()
			{
				try
				{
					reconnectingView.setVisibility(value ? View.VISIBLE : View.GONE);
				}
				catch(Throwable ee) {}
			}
		});
	}

	@Override
	public void onDomainPolicySet(AstraAccountsStorage.AstraAccount account)
	{
		contactList.refreshList();
	}

	@Override
	public void onDismissed() {
		
	}

	@Override
	public void onContactMoved(ContactList.Contact contact, ContactList.Contact previousGroup, ContactList.Contact newGroup) {
		
	}

	@Override
	public void onConnectionStateChanged(boolean wasConnected, boolean isConnected) {
		
	}

	@Override
	public void onContactAliasChanged(ContactList.Contact contact, String oldValue, String newValue) {
		
	}

	@Override
	public void onContactAvatarChanged(ContactList.Contact contact) {
		
	}

	@Override
	public void onContactCreated(ContactList.Contact contact) {
		
	}

	@Override
	public void onContactNicknameChanged(ContactList.Contact contact) {
		
	}

	@Override
	public void onSyncFinished() {
		
	}

	/**
	 * lastSearchQuery is set only when a search was accepted, so results for other queries leave
	 * the spinner as it is.
	 */
	@Override
	public void onGroupAdded(String query, String value) {
		// Results for the pending search arrived
		if(StringUtils.matches(lastSearchQuery, query))
			setProgressVisible(false);
	}
}
