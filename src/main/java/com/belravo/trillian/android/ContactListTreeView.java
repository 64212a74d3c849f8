/*
 * Shows contacts and open chat windows as a multi-level expandable list in a recycler view, backed
 * by one ContactListModel per account key that is kept in a static table, so every view with the
 * same key shares it. The model listens to contact list, account option, address book, connection
 * and window events. It keeps a tree of SectionNode headers holding ContactNode rows for contacts
 * and GroupNode rows for chat windows, ordered by priority, name, status run or search score.
 * Edits happen on the calling or background thread, and only snapshot() copies the tree into
 * visibleSections, which is all the adapter reads through getNodeAt and countVisible. The view
 * turns taps, check boxes and long-press menus into window opens, selection changes and calls on
 * its ContactListTreeCallback, and refreshes only redraw while a view is attached to the model.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class ContactListTreeView extends ExpandableNLevelRecyclerView implements ExpandableNLevelRecyclerView.OnChildClickListener
{
	private static final int dialogRequestCode = ActivityQueue.nextRequestCode();
	private static final int menuRequestCode = ActivityQueue.nextRequestCode();
	protected static Vector sharedVector = new Vector<>(10);
	protected static Hashtable sharedTable = new Hashtable<>(3);
	/**
	 * One model per account key, shared by every view of this class in the process. getModel adds
	 * entries on first use and stores a null key under the empty string; clearAllModels empties
	 * the models' contents but leaves the entries in place.
	 */
	private static Hashtable models = new Hashtable<>(4);
	private ContactListAdapter adapter;
	/**
	 * Listener registered from outside through setOnChildClickListener. onChildClick calls it
	 * after its own handling, whatever that handling did, so a host can observe taps without
	 * replacing this view's behaviour.
	 */
	private ExpandableNLevelRecyclerView.OnChildClickListener externalChildClickListener;
	private String accountKey;
	private ContactListTreeCallback callback;
	/**
	 * Set when binding a row throws; both refresh paths reset it to false after taking a new
	 * snapshot.
	 */
	private boolean renderFailed = false;
	/**
	 * Single output vector reused for every onSelectionChanged call. collectSelected clears and
	 * refills it, so a callback that keeps the reference sees later selections replace its
	 * contents.
	 */
	Vector selectedContacts = new Vector<>();
	/**
	 * Guards the model's version counter between bumpVersion or setFilter and the background tasks
	 * that compare against it. The lock belongs to the view, so two views on one model do not
	 * share it.
	 */
	private Object lock = new Object();

	public ContactListTreeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	/**
	 * Installs the adapter, makes this view its own child-click handler, adds the long-press menu
	 * and queues a first refresh. The menu listener and the queued refresh read accountKey only
	 * when they run, so a key set right after construction still applies to them.
	 */
	private void initView(Context context)
	{
		setFocusable(false);
		setNodeAdapter(adapter = new ContactListAdapter(context));
		// Passing this view itself reaches the override's branch that registers with the
		// superclass; any other listener would only be stored for forwarding.
		setOnChildClickListener(this);
		setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
			{
				try
				{
					// The menu info is read as the framework's expandable-list info, and its
					// packed position is used as the flat row index that the model's getNodeAt
					// resolves against the snapshot. Any failure while building the menu is
					// swallowed, leaving whatever items were already added.
					int position = (int) ((ExpandableListView.ExpandableListContextMenuInfo) info).packedPosition;
					ExpandableNLevelRecyclerView.ExpandableNode node = getModel(accountKey).getNodeAt(position);
					// Section headers are neither kind of node, so they get no menu.
					if (node instanceof ContactListModel.ContactNode || node instanceof ContactListModel.GroupNode)
					{
						ContactList.Contact contact = ((ContactListModel.ListNode) node).contact;
						menu.setHeaderTitle(contact.getDisplayText());
						if (node instanceof ContactListModel.GroupNode)
						{
							ContactListModel.GroupNode groupNode = (ContactListModel.GroupNode) node;
							// Only rows that stand for a group or team offer the member dialog.
							if (contact.isGroupOrTeam())
							{
								menu.add(0, 0, 0, ResourceIds3.menuGroupContacts)
										.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
								{
									@Override
									public boolean onMenuItemClick(MenuItem item)
									{
										showGroupDialog(groupNode);
										return true;
									}
								});
							}
							// A row with one window gets the full per-window menu and stops here;
							// that menu adds its own add-to-contacts entry when it applies.
							if (groupNode.windows.size() == 1)
							{
								addMessageWindowMenu(menu, (MessageWindows.MessageWindow) groupNode.windows.firstElement(), null);
								return;
							}
							// Rows holding two or more windows get one pending toggle acting on
							// all of them, and no close or mute items.
							if (groupNode.windows.size() >= 2)
							{
								menu.add(0, 3, 0, groupNode.hasPending() ? ResourceIds3.menuRemovePending : ResourceIds3.menuMarkPending)
										.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
								{
									@Override
									public boolean onMenuItemClick(MenuItem item)
									{
										try
										{
											// The pending state is read again when the item is
											// clicked, so the action matches the state at that
											// moment, which may differ from the label shown.
											if (groupNode.hasPending())
											{
												groupNode.hideAndClose();
												MessageWindows.getInstance().refreshHistoryAsync();
											}
											else
											{
												groupNode.openWindow();
												MessageWindows.getInstance().refreshHistoryAsync();
											}
										}
										catch (Throwable t) {}
										return true;
									}
								});
								// offerAddToContacts is first called with true to decide whether
								// to show the entry, and called again with false when the item is
								// clicked.
								if (ContactListTreeHelper.offerAddToContacts((Activity) getContext(), contact, true))
								{
									menu.add(0, 4, 4, ResourceIds3.menuAddToContacts)
											.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
									{
										@Override
										public boolean onMenuItemClick(MenuItem item)
										{
											ContactListTreeHelper.offerAddToContacts((Activity) getContext(), contact, false);
											return true;
										}
									});
									return;
								}
							}
						}
						else
						{
							// Plain contact rows use the shared contact menu helper; from the list
							// no window and no dialog are passed.
							addContactMenu(menu, contact, null, null);
						}
					}
				}
				catch (Throwable t) {}
			}
		});
		scheduleRefresh();
	}

	/**
	 * Builds the long-press items for one chat window, used by the list (dialog null) and by the
	 * member dialog (dialog set). Pending windows of direct contacts get privacy; non-pending
	 * windows get close and, for contacts, privacy; contacts with chat actions get mute or unmute
	 * on protocol 3 and later, a pending toggle, and add-to-contacts when offered. Most actions
	 * dismiss the passed dialog after running, each inside its own catch, so a failed dismiss is
	 * ignored.
	 */
	private final void addMessageWindowMenu(ContextMenu menu, MessageWindows.MessageWindow mw, Dialog dialog)
	{
		ContactList.Contact contact = mw.getContact();
		if (mw.isPending() && contact.isContact())
		{
			menu.add(0, 0, 0, ResourceIds3.menuPrivacy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					PrivacyScreen.launch(contact);
					try
					{
						if (dialog != null)
						{
							dialog.dismiss();
						}
					}
					catch (Throwable t) {}
					return true;
				}
			});
		}
		if (!mw.isPending())
		{
			// The alternate close label is used for group chats and for accounts that are both
			// managed and admin; every other window gets the plain label.
			menu.add(0, 0, 0,
					!mw.getContact().isGroupChat() && (!TrillianAPI.GetInstance().GetCurrentAstraAccount().isManaged()
					|| !TrillianAPI.GetInstance().GetCurrentAstraAccount().isAdmin()) ? ResourceIds3.menuClose : ResourceIds3.menuCloseAlternate)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// The close itself runs on the background executor, so the dialog is dismissed
					// without waiting for it.
					BackgroundExecutor.execute(new Runnable()
					{
						@Override
						public void run()
						{
							MessageWindows.getInstance().closeWindow(mw);
						}
					});
					try
					{
						if (dialog != null)
						{
							dialog.dismiss();
						}
					}
					catch (Throwable t) {}
					return true;
				}
			});
			if (contact.isContact())
			{
				menu.add(0, 0, 0, ResourceIds3.menuPrivacy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						PrivacyScreen.launch(contact);
						try
						{
							if (dialog != null)
							{
								dialog.dismiss();
							}
						}
						catch (Throwable t) {}
						return true;
					}
				});
			}
		}
		// Mute items need chat-action support and a server protocol version of at least 3.
		if (contact.supportsChatActions() && TrillianAPI.GetInstance().GetServerProtocolVersion() >= 3)
		{
			// A timestamp that is set and not yet past shows the unmute label. Both labels call
			// muteContact with the same arguments.
			if (contact.getTimestamp() > 0L && contact.getTimestamp() >= System.currentTimeMillis())
			{
				menu.add(0, 1, 0, ResourceIds3.menuUnmute).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						try
						{
							ContactListTreeHelper.muteContact(ContactListTreeView.this.getContext(), contact);
						}
						catch (Throwable t) {}
						try
						{
							if (dialog != null)
							{
								dialog.dismiss();
							}
						}
						catch (Throwable t) {}
						return true;
					}
				});
			}
			else
			{
				// On the mute path the stored muted-until time, zero or already past, is reset to
				// 0 while the menu is built.
				contact.setMutedUntil(0L);
				menu.add(0, 1, 0, ResourceIds3.menuMute).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						try
						{
							ContactListTreeHelper.muteContact(ContactListTreeView.this.getContext(), contact);
						}
						catch (Throwable t) {}
						try
						{
							if (dialog != null)
							{
								dialog.dismiss();
							}
						}
						catch (Throwable t) {}
						return true;
					}
				});
			}
		}
		// The toggle removes the pending mark from a pending window, or shows a non-pending one,
		// and refreshes history in both cases; errors are ignored.
		if (contact.supportsChatActions())
		{
			menu.add(0, 3, 0, mw.isPending() ? ResourceIds3.menuRemovePending : ResourceIds3.menuMarkPending)
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					try
					{
						if (mw.isPending())
						{
							MessageWindows.getInstance().removeWindowPending(mw);
							MessageWindows.getInstance().refreshHistoryAsync();
						}
						else
						{
							MessageWindows.getInstance().showWindow(mw);
							MessageWindows.getInstance().refreshHistoryAsync();
						}
					}
					catch (Throwable t) {}
					try
					{
						if (dialog != null)
						{
							dialog.dismiss();
						}
					}
					catch (Throwable t) {}
					return true;
				}
			});
		}
		// Same probe-then-act use of offerAddToContacts as in the list menu; this item does not
		// dismiss the dialog.
		if (contact.supportsChatActions() && ContactListTreeHelper.offerAddToContacts((Activity) getContext(), contact, true))
		{
			menu.add(0, 4, 4, ResourceIds3.menuAddToContacts).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					ContactListTreeHelper.offerAddToContacts((Activity) ContactListTreeView.this.getContext(), contact, false);
					return true;
				}
			});
		}
	}

	/**
	 * Delegates to the helper, passing 1 or 0 for the model's avatar setting.
	 */
	private final void addContactMenu(ContextMenu menu, ContactList.Contact contact, MessageWindows.MessageWindow mw, Dialog dialog)
	{
		ContactListTreeHelper.buildContactMenu((Activity) getContext(), contact, mw, menu, dialog, getModel(accountKey).showAvatars ? 1 : 0);
	}

	/**
	 * For a group or team, returns the first direct child that is a contact and whose service
	 * string has a live connection; if none has one, falls back to the root contact. Other
	 * contacts come back unchanged. syncSelection uses the result's group string as the service
	 * filter.
	 */
	private ContactList.Contact resolveRepresentative(ContactList.Contact contact)
	{
		if (contact.isGroupOrTeam())
		{
			int count = contact.getChildren().size();
			for (int j = 0; j < count; j++)
			{
				ContactList.Contact child = (ContactList.Contact) contact.getChildren().elementAt(j);
				if (child.isContact() && ConnectionManager.getInstance().getFirstConnection(child.getGroup()) != null)
				{
					return child;
				}
			}
			contact = contact.getRootContact();
		}
		return contact;
	}

	/**
	 * Title for a window row. A non-group row holding exactly one window uses that window's naming
	 * rule; every other row uses its contact's display text. Example: a single window with
	 * subtitle "Design" for a direct contact yields "Design"; with an empty subtitle it yields the
	 * contact's display text.
	 */
	public static String groupDisplayName(ContactListModel.GroupNode g)
	{
		if (g == null)
		{
			return null;
		}
		if (!g.contact.isGroupOrTeam() && g.windows.size() < 2 && g.windows.size() > 0)
		{
			MessageWindows.MessageWindow mw = (MessageWindows.MessageWindow) g.windows.firstElement();
			if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 && mw.getContact().isGroupChat() || mw.getSubtitle() == null
					|| mw.getSubtitle().length() <= 0)
			{
				return mw.getContact().getDisplayText();
			}
			return mw.getSubtitle();
		}
		return g.contact.getDisplayText();
	}

	/**
	 * Window title: the contact's display text for group chats on server protocol 12 or later, and
	 * whenever the subtitle is null or empty; otherwise the subtitle. Null in gives null out.
	 */
	public static String windowDisplayName(MessageWindows.MessageWindow mw)
	{
		if (mw == null)
		{
			return null;
		}
		if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 && mw.getContact().isGroupChat() || mw.getSubtitle() == null
				|| mw.getSubtitle().length() <= 0)
		{
			return mw.getContact().getDisplayText();
		}
		return mw.getSubtitle();
	}

	/**
	 * Returns the model for a key, creating it on first use; nearly every method of the view
	 * reaches its model through here with its current accountKey.
	 */
	private ContactListModel getModel(String key)
	{
		if (key == null)
		{
			key = "";
		}
		ContactListModel model = (ContactListModel) models.get(key);
		if (model == null)
		{
			// A new model registers itself with five event sources in its constructor. It is
			// stored before bumpVersion runs, so bumpVersion's own getModel call finds it instead
			// of creating another, and bumpVersion then queues the first rebuild in the
			// background.
			model = new ContactListModel();
			models.put(key, model);
			bumpVersion();
		}
		return model;
	}

	/**
	 * Chooses whose avatar a row draws. A contact backed by an address book entry loads and uses
	 * its own avatar. With the Account.UseAddressBookAvatar option equal to "1", a matching
	 * address book entry's contact is used once its avatar cache is ready to draw. Otherwise a
	 * member of a group or team draws its parent's avatar. An exception returns whichever contact
	 * had been chosen up to that point; null gives null.
	 */
	public static ContactList.Contact resolveAvatarContact(ContactList.Contact contact)
	{
		if (contact == null)
		{
			return null;
		}
		try
		{
			if (contact.getUserData() instanceof ContactsSync.ContactEntry)
			{
				// address book entries carry their own avatar
				((ContactsSync.ContactEntry) contact.getUserData()).loadAvatar(TrillianApplication.getInstance(), true);
				return contact;
			}
			if (StringUtils.equalsValue(MediaFileCache.getInstance().getAccountOption("Account.UseAddressBookAvatar"), "1"))
			{
				ContactsSync.ContactEntry entry = ContactsSync.findContact(contact);
				if (entry != null)
				{
					entry.loadAvatar(TrillianApplication.getInstance(), true);
					if (entry.contact.getAvatarCache().isReadyToDraw())
					{
						return entry.contact;
					}
				}
			}
			if (contact.getParent() != null && contact.getParent().isGroupOrTeam())
			{
				contact = contact.getParent();
			}
		}
		catch (Throwable t) {}
		return contact;
	}

	/**
	 * Business mode needs both server protocol 12 or later and the API's business flag; on older
	 * protocols the flag is not consulted.
	 */
	public static boolean isBusinessAccount()
	{
		return TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12
				&& TrillianAPI.GetInstance().IsBusinessAccount();
	}

	/**
	 * Clears every model's tree, selection and search while keeping the models and their listener
	 * registrations; an exception stops the loop and leaves the remaining models untouched.
	 */
	public static final void clearAllModels()
	{
		try
		{
			Enumeration en = models.elements();
			while (en.hasMoreElements())
			{
				((ContactListModel) en.nextElement()).clearAll();
			}
		}
		catch (Throwable t) {}
	}

	/**
	 * Opens the member dialog for a group or team row; other rows do nothing. Dismissing the
	 * dialog notifies this view's callback. A long press on a member builds the per-window menu
	 * for the first window of this row whose contact is that member, and passes the dialog so the
	 * actions can close it.
	 */
	private final void showGroupDialog(ContactListModel.GroupNode groupNode)
	{
		try
		{
			if (groupNode.contact.isGroupOrTeam())
			{
				ContactListTreeHelper.showContactsDialogWithCallback((Activity) getContext(), groupNode.contact,
						getModel(accountKey).showAvatars ? 1 : 0, new ContactListTreeHelper.ContactMenuCallback()
				{
					@Override
					public void onDismissed()
					{
						try
						{
							if (ContactListTreeView.this.callback != null)
							{
								ContactListTreeView.this.callback.onDismissed();
							}
						}
						catch (Throwable t) {}
					}

					@Override
					public void onContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info, ContactList.Contact contact,
							Dialog dialog)
					{
						// Members with no window in this row get no items.
						for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) groupNode.windows)
						{
							if (mw.getContact() == contact)
							{
								ContactListTreeView.this.addMessageWindowMenu(menu, mw, dialog);
								break;
							}
						}
					}
				});
			}
		}
		catch (Throwable t) {}
	}

	// returns true when the enabled state of the node changed
	private boolean updateCheckedState(ContactListModel.ContactNode node)
	{
		// Only applies while view bit 0x100 is set; otherwise every row is enabled. A row is
		// disabled if it is an address book entry, a name starting with "+", a group chat, or a
		// contact without chat actions, or when the account's integer group chat setting read here
		// is non-zero. It is also disabled when a service filter is set and the contact lacks that
		// service, or when the filter is not the one special-cased service key, exactly one
		// contact is selected and it is a different contact. Example: after one pick under such a
		// filter, every other row greys out.
		if ((getModel(accountKey).viewFlags & 0x100) == 256 && (node.contact.getRootContact().getUserData() instanceof ContactsSync.ContactEntry
				|| node.contact.getName().startsWith("+") || node.contact.isGroupChat()
				|| !node.contact.supportsChatActions() || TrillianAPI.GetInstance().GetCurrentAstraAccount().getIntSetting("trillian.groupchat.create.impp") != 0
				|| getModel(accountKey).serviceFilter != null && !node.contact.supportsService(getModel(accountKey).serviceFilter)
				|| getModel(accountKey).serviceFilter != null && !StringUtils.safeEquals(getModel(accountKey).serviceFilter, "ASTRA")
				&& getModel(accountKey).selectedNodes.size() == 1 && getModel(accountKey).selectedNodes.keySet().iterator().next() != node.contact))
		{
			// Returns true only when this call turned the row from enabled to disabled; the branch
			// below mirrors it for the other direction.
			boolean wasEnabled = node.enabled;
			node.enabled = false;
			return wasEnabled;
		}
		boolean wasEnabled = node.enabled;
		node.enabled = true;
		return !wasEnabled;
	}

	/**
	 * Runs after each selection change: it updates the service filter, notifies the callback and
	 * decides whether rows need rebinding. It returns true when it scheduled a refresh, which lets
	 * deselectContact avoid a second one.
	 */
	protected final boolean syncSelection()
	{
		try
		{
			boolean selecting = (getModel(accountKey).viewFlags & 0x100) == 256;
			int count = getModel(accountKey).selectedNodes.size();
			boolean force;
			if (selecting)
			{
				// The filter is taken once, from whichever selected key the hashtable's iterator
				// returns first, and is kept until the selection empties.
				if (getModel(accountKey).serviceFilter == null && getModel(accountKey).selectedNodes.size() > 0)
				{
					String service = resolveRepresentative((ContactList.Contact) getModel(accountKey).selectedNodes.keySet().iterator().next()).getGroup();
					getModel(accountKey).serviceFilter = service;
				}
				// A refresh is forced only at one selected contact, where updateCheckedState's
				// single-selection rule applies, and at zero, where the filter is dropped. With
				// two or more selected, or with bit 0x100 clear, only the callback runs.
				if (count != 1)
				{
					if (count > 0)
					{
						force = false;
					}
					else
					{
						getModel(accountKey).serviceFilter = null;
						force = true;
					}
				}
				else
				{
					force = true;
				}
			}
			else
			{
				force = false;
			}
			// The callback receives the de-duplicated list in the reused selectedContacts vector.
			if (callback != null)
			{
				collectSelected(selectedContacts);
				callback.onSelectionChanged(selectedContacts);
			}
			if (force)
			{
				scheduleRefresh();
				return true;
			}
		}
		catch (Throwable t) {}
		return false;
	}

	/**
	 * Makes this view the model's render target, which also hooks the model's scroll listener onto
	 * it. It then takes a snapshot and rebinds at once, unless a rebuild is running. Pair with
	 * detachModel when the view goes away.
	 */
	public final void attachModel()
	{
		getModel(accountKey).attach(this);
		refreshIfNeeded();
		try
		{
			adapter.refresh();
		}
		catch (Throwable t) {}
	}

	/**
	 * Unhooks only if this view is the model's current target, so a view attached later stays
	 * attached.
	 */
	public final void detachModel()
	{
		getModel(accountKey).detachView(this);
	}

	/**
	 * Handles a tap on a contact or window row; rows without a ContactRowHolder tag skip straight
	 * to the forwarding. The external listener is always called afterwards, and the tap is always
	 * reported as consumed, even when handling threw and was logged.
	 */
	@Override
	public boolean onChildClick(ExpandableNLevelRecyclerView parent, View view, int position, long id)
	{
		try
		{
			LogFile.GetInstance().Write("ContactListTreeView.onChildClick start");
			if (view.getTag() instanceof ContactListTreeHelper.ContactRowHolder)
			{
				ContactListTreeHelper.ContactRowHolder tag = (ContactListTreeHelper.ContactRowHolder) view.getTag();
				// The position is resolved against the snapshot through the adapter, the same
				// index the row was bound with.
				ContactListModel.ListNode node = (ContactListModel.ListNode) adapter.getNode(position);
				// Address book rows hand their entry to the invite screen instead of opening a
				// chat.
				if (node.contact.getUserData() instanceof ContactsSync.ContactEntry)
				{
					InviteContactByPhoneScreen.setContact((ContactsSync.ContactEntry) node.contact.getUserData());
					try
					{
						if (callback != null)
						{
							callback.onDismissed();
						}
					}
					catch (Throwable t) {}
				}
				else if (node instanceof ContactListModel.GroupNode)
				{
					// With view bit 0x40 set and the box enabled, a tap only flips the check box;
					// its listener then updates the selection.
					if ((getModel(accountKey).viewFlags & 0x40) == 64 && tag.checkBox.isEnabled())
					{
						tag.checkBox.setChecked(!tag.checkBox.isChecked());
						tag.checkBox.invalidate();
					}
					else
					{
						ContactListModel.GroupNode groupNode = (ContactListModel.GroupNode) node;
						// Otherwise the row opens, in order of preference: a pinned window, the
						// only window, the first window with a pending count, or the member
						// dialog.
						if (groupNode.hasPinnedWindow())
						{
							try
							{
								MessageWindows.getInstance().openWindowInActivity((Activity) parent.getContext(), groupNode.getPinnedWindow());
							}
							catch (Throwable t) {}
						}
						else if (groupNode.windows.size() == 1)
						{
							((MessageWindows.MessageWindow) groupNode.windows.firstElement()).openWindowNow();
							try
							{
								if (callback != null)
								{
									callback.onDismissed();
								}
							}
							catch (Throwable t) {}
						}
						else if (groupNode.sumPending() > 0)
						{
							// Only the first window with a pending count is opened.
							for (int j = 0; j < groupNode.windows.size(); j++)
							{
								if (((MessageWindows.MessageWindow) groupNode.windows.elementAt(j)).getPendingAstraCount() > 0)
								{
									((MessageWindows.MessageWindow) groupNode.windows.elementAt(j)).openWindowNow();
									try
									{
										if (callback != null)
										{
											callback.onDismissed();
										}
									}
									catch (Throwable t) {}
									break;
								}
							}
						}
						else
						{
							showGroupDialog(groupNode);
						}
					}
				}
				else if ((getModel(accountKey).viewFlags & 0x40) == 64 && tag.checkBox.isEnabled())
				{
					tag.checkBox.setChecked(!tag.checkBox.isChecked());
					tag.checkBox.invalidate();
				}
				else if ((getModel(accountKey).viewFlags & 0x40) != 64 || getModel(accountKey).selectedNodes.isEmpty())
				{
					// Reached with bit 0x40 clear, or with it set and the box disabled; in the
					// latter case the contact opens only while nothing is selected. An existing
					// window is reused, or a new one is created for the contact.
					MessageWindows.MessageWindow mw = MessageWindows.getInstance().getOrOpenWindow(node.contact);
					// The callback is told only when the window actually opened.
					if (mw != null && mw.openWindowNow())
					{
						try
						{
							if (callback != null)
							{
								callback.onDismissed();
							}
						}
						catch (Throwable t) {}
						// With view bit 0x10 set, a successful open also finishes the hosting
						// activity.
						if ((getModel(accountKey).viewFlags & 0x10) == 16)
						{
							((Activity) getContext()).finish();
						}
					}
				}
			}
		}
		catch (Throwable t)
		{
			LogFile.GetInstance().Write("ContactListTreeView.onChildClick.Exception: " + t.toString());
		}
		// Read once into a local so that a change of the field during the call cannot swap the
		// listener halfway.
		ExpandableNLevelRecyclerView.OnChildClickListener listener = externalChildClickListener;
		if (listener != null)
		{
			try
			{
				listener.onChildClick(parent, view, position, id);
			}
			catch (Throwable t) {}
		}
		LogFile.GetInstance().Write("ContactListTreeView.onChildClick end");
		return true;
	}

	/**
	 * Clears the given vector and fills it with the selected contacts, skipping any whose name and
	 * service match an entry already added. Example: two selected nodes for contacts both named
	 * "ann" on the same service produce one entry.
	 */
	public final void collectSelected(Vector selected)
	{
		try
		{
			selected.clear();
			// With view bit 0x100 set, each selection is mapped to its member on the filtered
			// service through findContactInGroup, and nothing is added while no filter is set;
			// syncSelection sets the filter before it calls this.
			if ((getModel(accountKey).viewFlags & 0x100) == 256)
			{
				if (getModel(accountKey).serviceFilter != null)
				{
					nextContact:
					for (ContactList.Contact contact : (Set<ContactList.Contact>) getModel(accountKey).selectedNodes.keySet())
					{
						ContactList.Contact sub = contact.findContactInGroup(getModel(accountKey).serviceFilter);
						// make sure there are no duplicate entries
						for (ContactList.Contact existing : (Vector<ContactList.Contact>) selected)
						{
							if (StringUtils.safeEquals(existing.getName(), sub.getName()) && StringUtils.safeEquals(existing.getGroup(), sub.getGroup()))
							{
								continue nextContact;
							}
						}
						selected.add(sub);
					}
				}
			}
			else
			{
				// With bit 0x100 clear, the selected contacts are added as they are.
				nextContact:
				for (ContactList.Contact contact : (Set<ContactList.Contact>) getModel(accountKey).selectedNodes.keySet())
				{
					for (ContactList.Contact existing : (Vector<ContactList.Contact>) selected)
					{
						if (StringUtils.safeEquals(existing.getName(), contact.getName()) && StringUtils.safeEquals(existing.getGroup(), contact.getGroup()))
						{
							continue nextContact;
						}
					}
					selected.add(contact);
				}
			}
		}
		catch (Throwable t) {}
	}

	/**
	 * Rebinds every row from the existing snapshot without taking a new one, so model edits made
	 * since the last snapshot do not show.
	 */
	public void refreshList()
	{
		try
		{
			adapter.refreshAll();
		}
		catch (Throwable t) {}
	}

	/**
	 * Posts the snapshot-and-rebind step onto ActivityQueue, so the adapter's data and the rebind
	 * change together in one queued step. The step does nothing when no view is attached or a
	 * rebuild is running; a rebuild that completes without being cancelled schedules another one
	 * itself.
	 */
	public void scheduleRefresh()
	{
		ActivityQueue.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (getModel(accountKey).isAttached() && !getModel(accountKey).building)
				{
					getModel(accountKey).snapshot();
					renderFailed = false;
					try
					{
						adapter.refreshAll();
					}
					catch (Throwable t) {}
				}
			}
		});
	}

	/**
	 * Same guarded snapshot and rebind as scheduleRefresh, run directly on the calling thread.
	 */
	public void refreshIfNeeded()
	{
		if (getModel(accountKey).isAttached() && !getModel(accountKey).building)
		{
			getModel(accountKey).snapshot();
			renderFailed = false;
			try
			{
				adapter.refreshAll();
			}
			catch (Throwable t) {}
		}
	}

	public void onContactChanged(ContactList.Contact contact)
	{
		onContactUpdated(contact);
	}

	/**
	 * Requests a background rebuild that is skipped if a later bumpVersion or setFilter call has
	 * raised the same model's version before it runs, so a burst of requests collapses into the
	 * last one. Example: three quick calls raise the version to 5, 6 and 7; the tasks holding 5
	 * and 6 see 7 and return, and only the third rebuilds.
	 */
	public void bumpVersion()
	{
		int version;
		synchronized (lock)
		{
			version = ++getModel(accountKey).version;
		}
		BackgroundExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (lock)
				{
					// a newer request supersedes this one
					if (version != getModel(accountKey).version)
					{
						return;
					}
				}
				// The rebuild runs outside the lock; it synchronizes on the model itself.
				getModel(accountKey).rebuild();
			}
		});
	}

	/**
	 * Sets every contact row directly under a top-level section to enabled and unchecked. Because
	 * checked is false, it also empties the whole selection and the service filter; rows in nested
	 * sections are not visited.
	 */
	public void expandAll()
	{
		getModel(accountKey).setAllExpanded(true, false);
	}

	/**
	 * Unchecks the contact, its group or team parent and, for a group, its direct contact
	 * children, removing each of them from the selection table.
	 */
	public final void deselectContact(ContactList.Contact contact)
	{
		try
		{
			ContactListModel.ContactNode node = (ContactListModel.ContactNode) getModel(accountKey).selectedNodes.get(contact);
			boolean changed;
			if (node != null && node.checked)
			{
				node.checked = false;
				getModel(accountKey).selectedNodes.remove(contact);
				changed = true;
			}
			else
			{
				changed = false;
			}
			if (contact.getParent() != null && contact.getParent().isGroupOrTeam())
			{
				ContactListModel.ContactNode parentNode = (ContactListModel.ContactNode) getModel(accountKey).selectedNodes.get(contact.getParent());
				if (parentNode != null && parentNode.checked)
				{
					parentNode.checked = false;
					getModel(accountKey).selectedNodes.remove(contact.getParent());
					changed = true;
				}
			}
			if (contact.isGroupOrTeam())
			{
				for (ContactList.Contact child : (Vector<ContactList.Contact>) contact.getChildren())
				{
					if (child.isContact())
					{
						ContactListModel.ContactNode childNode = (ContactListModel.ContactNode) getModel(accountKey).selectedNodes.get(child);
						if (childNode != null && childNode.checked)
						{
							childNode.checked = false;
							getModel(accountKey).selectedNodes.remove(child);
							changed = true;
						}
					}
				}
			}
			// syncSelection may already schedule a refresh; a second one is queued here only when
			// something was unchecked and it did not, so the list redraws once.
			boolean rebuilt = syncSelection();
			if (changed && !rebuilt)
			{
				scheduleRefresh();
			}
		}
		catch (Throwable t) {}
	}

	/**
	 * Chooses which shared model later calls use. It neither detaches from the previous model nor
	 * attaches to the new one; attachModel and detachModel act on whichever key is set when they
	 * run.
	 */
	public final void setAccountKey(String accountKey)
	{
		this.accountKey = accountKey;
	}

	public void setCallback(ContactListTreeCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * A different flag set rebuilds the model immediately on the calling thread; an identical one
	 * does nothing.
	 */
	public void setFlags(int flags)
	{
		getModel(accountKey).setViewFlags(flags, false);
	}

	/**
	 * Overridden so that this view stays the superclass's only listener while others are
	 * forwarded.
	 */
	@Override
	public void setOnChildClickListener(ExpandableNLevelRecyclerView.OnChildClickListener listener)
	{
		// Only this view itself is registered with the superclass; any other listener, null
		// included, replaces the external one.
		if (listener == this)
		{
			super.setOnChildClickListener(listener);
			return;
		}
		externalChildClickListener = listener;
	}

	public final void onContactUpdated(ContactList.Contact contact)
	{
	}

	/**
	 * Applies search text on the background executor with the same version check as bumpVersion,
	 * so of several fast keystrokes only the last runs. setSearchText rebuilds even when the text
	 * did not change.
	 */
	public final void setFilter(String filter)
	{
		int version;
		synchronized (lock)
		{
			version = ++getModel(accountKey).version;
		}
		BackgroundExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (lock)
				{
					// a newer request supersedes this one
					if (version != getModel(accountKey).version)
					{
						return;
					}
				}
				getModel(accountKey).setSearchText(filter);
			}
		});
	}

	/**
	 * Raises the flag that rebuild polls between steps. rebuild resets it when it starts, so this
	 * only stops a build that is already in progress.
	 */
	public final void cancelRefresh()
	{
		getModel(accountKey).cancel();
	}

	/**
	 * Tree model for one account key. It listens to five event sources, keeps top-level sections
	 * in sections with contacts and window rows below them, and tracks selections, search text and
	 * display modes. rebuild, addWindow, removeWindow, onContactRemoved and onStatusUpdated hold
	 * the model's monitor while they edit; several other handlers call addContactToModel directly,
	 * and the rest schedule a refresh or set one of the needs flags for flushPending. The adapter
	 * reads only the visibleSections copy that snapshot() makes.
	 */
	private static final class ContactListModel implements ContactList.ContactListListener, MediaFileCache.MediaListener,
			ContactsSync.ContactListener, ConnectionManager.ConnectionManagerListener, MessageWindows.MessageWindowListener
	{
		/**
		 * Process-wide counter behind ListNode ids; a snapshot copy of a window row keeps the
		 * original's id.
		 */
		static long nodeCounter;
		/**
		 * Search text in force when the last snapshot was taken.
		 */
		private String appliedFilter;
		/**
		 * Section returned by the previous findOrCreateSection call, reused when the next contact
		 * lands in the same group; removeNode and clearNodes reset it.
		 */
		SectionNode currentSection;
		/**
		 * Service string that limits selection while view bit 0x100 is set; syncSelection sets it
		 * from the first selection and drops it when the selection empties.
		 */
		private String serviceFilter;
		/**
		 * View the model renders into, or null while detached; scheduled refreshes do nothing
		 * without it.
		 */
		private ContactListTreeView listView;
		/**
		 * Listener that attach installed on listView, kept so that detachView can remove it.
		 */
		private RecyclerView.OnScrollListener scrollListener;
		/**
		 * Contact with the earliest match position seen by matchesFilter, reported to the view
		 * after a search rebuild.
		 */
		private ContactList.Contact bestMatch;
		/**
		 * Current search, lower-cased; null means no search, because setSearchText maps empty text
		 * to null.
		 */
		private String searchText;
		/**
		 * Top-level sections in display order; nested sections live in their parents' children
		 * instead.
		 */
		Vector sections = new Vector<>(5);
		/**
		 * Copy of sections made by snapshot(); the adapter, getNodeAt and countVisible read only
		 * this.
		 */
		Vector visibleSections = new Vector<>(5);
		/**
		 * Maps each placed contact, and each section's group contact, to its node.
		 */
		Hashtable nodeByContact = new Hashtable<>();
		/**
		 * Selected contacts mapped to their nodes; clearNodes leaves it alone, so selections
		 * survive rebuilds.
		 */
		Hashtable selectedNodes = new Hashtable<>();
		private int bestScore = -1;
		private boolean cancelled = false;
		private boolean building = false;
		/**
		 * Raised by bumpVersion and setFilter; background tasks compare against it to drop
		 * superseded requests.
		 */
		private int version = 0;
		/**
		 * Whether rows draw avatars; set from the Account.ShowAvatar option.
		 */
		private boolean showAvatars = true;
		/**
		 * When true, rebuild also places contacts linked from the address book.
		 */
		private boolean includeAddressBook = false;
		/**
		 * Grouping from Account.ContactListTree.ShowGroups: 1 for none, 3 for service, 2 for any
		 * other value.
		 */
		private int groupMode = 2;
		/**
		 * Offline handling from Account.ContactListTree.ShowOfflineContacts: 1 for hide, 3 for
		 * show, 2 for any other value, which files offline contacts into the offline section.
		 */
		private int offlineMode = 2;
		/**
		 * Sort order from Account.ContactListTree.SortContacts: 2 for name, 4 for last_name, 3 for
		 * any other value; 1, priority order, until the option is seen.
		 */
		private int sortMode = 1;
		/**
		 * Bit set read throughout this file through the masks 1, 3, 8, 0x10, 0x20, 0x40, 0x80 and
		 * 0x100.
		 */
		private int viewFlags = 0;
		/**
		 * Lower-cased "group:name" keys of contacts already placed, used by isAlreadyIn to hide
		 * duplicates; filled only while view bit 0x80 is set or search text is present.
		 */
		private Hashtable seenKeys = new Hashtable<>();
		/**
		 * Deferred work, strongest first: needsFullRefresh asks for a rebuild, needsRebuild for a
		 * scheduled refresh, needsUpdate for a section-dirty refresh. flushPending runs only the
		 * strongest flag that is set and clears the weaker ones along with it.
		 */
		private boolean needsFullRefresh = false;
		private boolean needsRebuild = false;
		private boolean needsUpdate = false;
		/**
		 * Child counts of the top-level sections at the last snapshot.
		 */
		private int[] sectionSizes = new int[0];
		/**
		 * Synthetic group contacts for service, team and business sections, keyed by title, group
		 * string or team key; clearNodes keeps them, so a rebuild reuses the same contacts.
		 */
		private Hashtable serviceGroups = new Hashtable<>(10);
		/**
		 * Synthetic groups for system contacts in service mode, keyed by service plus label name;
		 * cleared with the tree.
		 */
		private Hashtable subGroups = new Hashtable<>(10);
		/**
		 * Last RecyclerView scroll state; 0 is idle, the only state in which flushPending runs the
		 * lighter deferred work.
		 */
		private int scrollState = 0;
		private long lastTime = 0L;
		private boolean isLocked = false;
		/**
		 * Synthetic group contacts made once in the constructor; their priorities place the
		 * pending, chats, default, address book and offline sections.
		 */
		ContactList.Contact defaultContact;
		ContactList.Contact offlineContact;
		ContactList.Contact searchContact;
		ContactList.Contact addressBookContact;
		ContactList.Contact topContact;
		ContactList.Contact bottomContact;

		/**
		 * Ranks a status for the status runs of SectionNode.addChild and for the offline test in
		 * updateContactNode: online 0, mobile 2, invisible 3, offline, orphaned and auth 5, and
		 * every other string 1. No status maps to 4, so that run stays empty.
		 */
		private static final int statusRank(String status)
		{
			if (StringUtils.safeEquals(status, "online"))
			{
				return 0;
			}
			if (StringUtils.safeEquals(status, "mobile"))
			{
				return 2;
			}
			if (StringUtils.safeEquals(status, "invisible"))
			{
				return 3;
			}
			if (!StringUtils.safeEquals(status, "offline") && !StringUtils.safeEquals(status, "orphaned") && !StringUtils.safeEquals(status, "auth"))
			{
				return 1;
			}
			return 5;
		}

		/**
		 * Re-sorts a window row by taking its windows out and adding them back through addWindow;
		 * a null row is ignored. With several windows a clone is iterated, because removeWindow
		 * edits the live vector. The first pending window is re-added first, so the recreated row
		 * starts in the pending section. The others then join it when findGroupFor finds the row
		 * for their shared group, or get rows of their own.
		 */
		private void refreshGroup(GroupNode groupNode)
		{
			if (groupNode != null)
			{
				if (groupNode.windows.size() == 1)
				{
					MessageWindows.MessageWindow mw = (MessageWindows.MessageWindow) groupNode.windows.firstElement();
					removeWindow(mw);
					addWindow(mw);
					return;
				}
				// re-add from a frozen copy, pending window first
				Vector windows = (Vector) groupNode.windows.clone();
				MessageWindows.MessageWindow pending = null;
				for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
				{
					removeWindow(mw);
					if (pending == null && mw.isPending())
					{
						pending = mw;
					}
				}
				if (pending != null)
				{
					addWindow(pending);
				}
				for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
				{
					if (mw != pending)
					{
						addWindow(mw);
					}
				}
			}
		}

		/**
		 * Re-sorts the row of every window whose contact has this name and service, walking the
		 * windows from last to first.
		 */
		private void refreshContactsFor(String service, String name)
		{
			for (int j = MessageWindows.getInstance().getWindowCount() - 1; j >= 0; j--)
			{
				MessageWindows.MessageWindow mw = MessageWindows.getInstance().getWindow(j);
				if (StringUtils.safeEquals(name, mw.getContact().getName()) && StringUtils.safeEquals(service, mw.getContact().getGroup()))
				{
					refreshGroup(groupFor(mw));
				}
			}
		}

		/**
		 * Finds the node at flat row itemIndex inside one section's visible subtree, where current
		 * is the section header's own row. Each nested section takes its header row plus its
		 * visible descendants and is searched recursively; the first non-section child starts a
		 * run of one-row children, so the answer is found by arithmetic. Example: a header at row
		 * 4 with children [sub-section with 2 visible rows, A, B] puts the sub-section at 5, A at
		 * 8 and B at 9.
		 */
		private ExpandableNLevelRecyclerView.ExpandableNode findNodeAt(SectionNode section, int current, int itemIndex)
		{
			if (current == itemIndex)
			{
				return section;
			}
			if (itemIndex < current)
			{
				return null;
			}
			if (!section.isExpanded())
			{
				return null;
			}
			// Rows past the section's last visible row are rejected before any children are
			// walked.
			if (itemIndex > ExpandableNLevelRecyclerView.countVisibleDescendants(section) + current)
			{
				return null;
			}
			int j = 0;
			int offset = 1;
			while (j < section.children.size())
			{
				ListNode child = (ListNode) section.children.elementAt(j);
				if (child instanceof SectionNode)
				{
					SectionNode childSection = (SectionNode) child;
					ExpandableNLevelRecyclerView.ExpandableNode found = findNodeAt(childSection, current + offset, itemIndex);
					if (found != null)
					{
						return found;
					}
					offset += ExpandableNLevelRecyclerView.countVisibleDescendants(childSection) + 1;
					j++;
					continue;
				}
				// Relies on sub-sections preceding all other children, an order that addChild and
				// findOrCreateSection maintain.
				int start = current + offset;
				if (itemIndex >= start && itemIndex <= section.children.size() + start - j - 1)
				{
					return (ExpandableNLevelRecyclerView.ExpandableNode) section.children.elementAt(itemIndex - start + j);
				}
				// After the first non-section child the rest are plain rows, so no further looping
				// is needed.
				break;
			}
			return null;
		}

		/**
		 * Scores a contact against the current search; higher scores are listed first. Status adds
		 * 40 for online, 30 away, 20 busy or do not disturb, 10 mobile; an open window adds 50,
		 * else 4 for a group or its best child and 3 for others; not being a group chat adds 40.
		 * The match adds 500 exact, 400 whole word, 300 at the start, 200 after a space, 100
		 * elsewhere, name before display text. Example: an online plain contact without a window
		 * named and shown as "ann lee", searched as "lee", gives 40+3+40+400 = 483.
		 */
		private final int scoreContact(ContactList.Contact contact)
		{
			String text = this.searchText;
			int score = 0;
			if (text == null)
			{
				return 0;
			}
			try
			{
				if (StringUtils.safeEquals(contact.getStatus(), "online"))
				{
					score = 40;
				}
				else if (StringUtils.safeEquals(contact.getStatus(), "away"))
				{
					score = 30;
				}
				else if (StringUtils.safeEquals(contact.getStatus(), "busy") || StringUtils.safeEquals(contact.getStatus(), "dnd")
						|| StringUtils.safeEquals(contact.getStatus(), "do not disturb"))
				{
					score = 20;
				}
				else if (StringUtils.safeEquals(contact.getStatus(), "mobile"))
				{
					score = 10;
				}
				if (MessageWindows.getInstance().hasOpenWindow(contact))
				{
					score += 50;
				}
				else if (!contact.isGroupOrTeam() && (contact.getParent() == null || !contact.getParent().isGroupOrTeam()
						|| contact != bestChild(contact.getParent())))
				{
					score += 3;
				}
				else
				{
					score += 4;
				}
				// tilt towards non-group chats
				if (!contact.isGroupChat())
				{
					score += 40;
				}
				if (!StringUtils.safeEquals(contact.getName(), this.searchText) && !StringUtils.safeEquals(contact.getDisplayText(), this.searchText))
				{
					int indexOf = contact.getName().toLowerCase(Locale.US).indexOf(this.searchText);
					if (indexOf >= 0)
					{
						// A hit is a whole word when it starts the name or follows a space, and
						// also ends the name or is followed by a space; this test is the negation,
						// so only partial-word hits take this branch.
						if (indexOf != 0 && !Character.isSpace(contact.getName().charAt(indexOf - 1)) || this.searchText.length() + indexOf
								!= contact.getName().length() && !Character.isSpace(contact.getName().charAt(this.searchText.length() + indexOf)))
						{
							if (indexOf == 0)
							{
								score += 300;
								return score;
							}
							// Here the hit follows a space but runs on into the rest of a word.
							if (Character.isSpace(contact.getName().charAt(indexOf - 1)))
							{
								score += 200;
								return score;
							}
							score += 100;
							return score;
						}
						// whole word match
						score += 400;
						return score;
					}
					// Display text is tried only when the name has no hit; it is lower-cased with
					// the default locale, while the name uses Locale.US.
					int displayIndex = contact.getDisplayText().toLowerCase().indexOf(this.searchText);
					if (displayIndex >= 0)
					{
						if (displayIndex != 0 && !Character.isSpace(contact.getDisplayText().charAt(displayIndex - 1)) || this.searchText.length()
								+ displayIndex != contact.getDisplayText().length()
								&& !Character.isSpace(contact.getDisplayText().charAt(this.searchText.length() + displayIndex)))
						{
							if (displayIndex == 0)
							{
								score += 300;
								return score;
							}
							if (Character.isSpace(contact.getDisplayText().charAt(displayIndex - 1)))
							{
								score += 200;
								return score;
							}
							score += 100;
							return score;
						}
						score += 400;
					}
					return score;
				}
				// exact match
				score += 500;
			}
			catch (Throwable t) {}
			return score;
		}

		/**
		 * Picks the direct contact child with the highest presenceRank and keeps the earliest one
		 * on ties. Any contact child beats the starting value of -1, so the first contact child is
		 * chosen even when it is offline; a group without contact children gives null.
		 */
		private static final ContactList.Contact bestChild(ContactList.Contact contact)
		{
			ContactList.Contact selected = null;
			try
			{
				Iterator i = contact.getChildren().iterator();
				int highest = -1;
				while (i.hasNext())
				{
					ContactList.Contact child = (ContactList.Contact) i.next();
					if (child.isContact())
					{
						int rank = presenceRank(child);
						if (rank > highest)
						{
							selected = child;
							highest = rank;
						}
					}
				}
			}
			catch (Throwable t) {}
			return selected;
		}

		/**
		 * Tells whether a contact should be skipped as a duplicate. Outside search (bit 0x80 clear
		 * and no search text), or when the seen-key lookup throws, control leaves the labelled
		 * block for the bucket check: true when another contact of the same duplicate bucket
		 * already has a node in this section. While searching it returns from inside the block
		 * using seenKeys: the contact's own key or, unless the contact is selected, a group whose
		 * best child was placed or a best child whose group was placed.
		 */
		private final boolean isAlreadyIn(ContactList.Contact contact, SectionNode section)
		{
			checkSeen:
			{
				try
				{
					if ((viewFlags & 0x80) != 128 && (this.searchText == null || this.searchText.length() < 0))
					{
						break checkSeen;
					}
					if (seenKeys.get((contact.getGroup() + ":" + contact.getName()).toLowerCase(Locale.US)) != null)
					{
						return true;
					}
				}
				catch (Throwable t)
				{
					break checkSeen;
				}
				try
				{
					if (contact.isGroupOrTeam())
					{
						ContactList.Contact best = bestChild(contact);
						if (best != null && !selectedNodes.containsKey(contact)
								&& seenKeys.get((best.getGroup() + ":" + best.getName()).toLowerCase(Locale.US)) != null)
						{
							return true;
						}
					}
					else if (contact.getParent() != null && contact.getParent().isGroupOrTeam() && bestChild(contact.getParent()) == contact
							&& !selectedNodes.containsKey(contact)
							&& seenKeys.get((contact.getParent().getGroup() + ":" + contact.getParent().getName()).toLowerCase(Locale.US)) != null)
					{
						return true;
					}
				}
				catch (Throwable t) {}
				return false;
			}
			// check if any of our duplicates are in this section
			ContactList.ContactBucket bucket = contact.getContactList();
			if (bucket == null)
			{
				return false;
			}
			// A bucket of one holds only this contact, so nothing can collide with it.
			int size = bucket.contacts.size();
			if (size <= 1)
			{
				return false;
			}
			for (int i = 0; i < size; i++)
			{
				ContactNode node = (ContactNode) nodeByContact.get(bucket.contacts.elementAt(i));
				if (node != null && node.section == section)
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Sort key for last-name order: the second space-separated word when there is one,
		 * otherwise the whole name, with the full names breaking ties. Example: "Ann Lee" against
		 * "Bob Adams" compares "Lee" with "Adams", so Bob sorts first; "Cher" is compared whole.
		 */
		private static final int compareNames(String lhs, String rhs)
		{
			// compare by the second word first, then by the whole name
			String[] left = lhs.split(" ");
			String l = left != null && left.length > 1 ? left[1] : lhs;
			String[] right = rhs.split(" ");
			int result = StringUtils.safeCompare(l, right != null && right.length > 1 ? right[1] : rhs);
			if (result == 0)
			{
				return StringUtils.safeCompare(lhs, rhs);
			}
			return result;
		}

		/**
		 * Tests whether the search text, which callers check is non-null, occurs in the
		 * lower-cased display text or name, and remembers the contact whose hit starts earliest;
		 * ties keep the first contact seen. Example: a hit at index 3 and then one at index 0 make
		 * the second contact bestMatch.
		 */
		private final boolean matchesFilter(ContactList.Contact contact)
		{
			int indexOf = contact.getDisplayText().toLowerCase().indexOf(searchText);
			if (indexOf < 0)
			{
				indexOf = contact.getName().toLowerCase(Locale.US).indexOf(searchText);
				if (indexOf < 0)
				{
					return false;
				}
			}
			int best = bestScore;
			if (best < 0 || best > indexOf)
			{
				bestScore = indexOf;
				bestMatch = contact;
			}
			return true;
		}

		/**
		 * Returns the section a contact belongs in, creating it and any parent sections on the
		 * way, or null when the contact is not listed. Search puts everything under the search
		 * results section, address book contacts get their own section, and offline contacts in
		 * offline mode 2 go to the offline section. Otherwise groupMode decides: one default
		 * section, service sections, or the contact's chain of group ancestors, to which business
		 * accounts and teams add synthetic sections. The result is cached in currentSection for
		 * the next call.
		 */
		private final SectionNode findOrCreateSection(ContactList.Contact contact, int status, int mode)
		{
			// Outside search, a member of a group or team is left out unless it is selected; its
			// group stands for it.
			if (contact.getParent() != null && contact.getParent().isGroupOrTeam() && this.searchText == null && !selectedNodes.containsKey(contact))
			{
				return null;
			}
			// Any non-null search text counts, since a string's length is never negative.
			boolean searching = (viewFlags & 0x80) == 128 || this.searchText != null && this.searchText.length() >= 0;
			ContactList.Contact group;
			if (searching)
			{
				group = searchContact;
			}
			else if (StringUtils.safeEquals("AB_CONTACT", contact.getGroup()))
			{
				group = addressBookContact;
			}
			else
			{
				int priority = 2;
				// Offline contacts, rank 5, share the offline section only in offline mode 2.
				if (mode == 2 && status == 5)
				{
					group = offlineContact;
				}
				else
				{
					// The service part of the label is the text before its first colon, sanitized;
					// a colon is appended first so that a label without one is taken whole.
					// Example: "Work:chat" gives "Work"; "Work" becomes "Work:" and also gives
					// "Work".
					String serviceName = contact.getLabelText();
					if (serviceName != null)
					{
						if (!serviceName.endsWith(":"))
						{
							serviceName = serviceName + ":";
						}
						serviceName = StringUtils.sanitizeString(serviceName.substring(0, serviceName.indexOf(':')));
					}
					// Service mode, not business, no label, and the contact belongs to the
					// special-cased network key: contacts split into group chats (priority 1),
					// phone numbers starting with "+" (3), ordinary contacts under the network's
					// own title (0) and domain contacts (2).
					if (!ContactListTreeView.isBusinessAccount() && groupMode == 3 && (contact.getLabelText() == null || contact.getLabelText().length() <= 0)
							&& StringUtils.safeEquals(contact.getGroup(), "ASTRA"))
					{
						String title = UiResources.getInstance().localizeNetworkName(contact.getGroup());
						String name = StringUtils.normalizeString(contact.getName());
						String accountName = StringUtils.normalizeString(TrillianAPI.GetInstance().GetAstraAccountName());
						if (name != null)
						{
							title = UiResources.getInstance().localizeNetworkName(contact.getGroup());
						}
						if (StringUtils.safeEquals(title, "TRILLIAN.IM"))
						{
							title = UiResources.getInstance().localizeNetworkName(contact.getGroup());
						}
						if (contact.isGroupChat())
						{
							title = UiResources.getInstance().getString2(ResourceIds3.groupChatsGroup);
							priority = 1;
						}
						else if (contact.getName().length() > 0 && contact.getName().charAt(0) == '+')
						{
							title = UiResources.getInstance().getString2(ResourceIds3.phoneNumbersGroup);
							priority = 3;
						}
						else if (StringUtils.safeEquals(name, accountName) && StringUtils.parseAddress(name) != null || StringUtils.parseAddress(name) == null
								|| !TrillianAPI.GetInstance().IsBusinessAccount())
						{
							// The network title stays unless the name parses as an address other
							// than the account's own and the API reports a business account.
							priority = 0;
						}
						else
						{
							title = UiResources.getInstance().getString2(ResourceIds3.domainContactsGroup);
						}
						// Sections are shared per title through serviceGroups, so every later
						// contact with the same title joins the same synthetic group.
						group = (ContactList.Contact) serviceGroups.get(title);
						if (group == null)
						{
							group = new ContactList.Contact(title, contact.getService(), null, true);
							group.setPriority(priority);
							group.setExpanded(true);
							serviceGroups.put(title, group);
						}
					}
					else if (!ContactListTreeView.isBusinessAccount() && groupMode == 3
							&& (contact.getLabelText() == null || contact.getLabelText().length() <= 0
							|| StringUtils.safeEquals(serviceName, UiResources.getInstance().localizeNetworkName("ASTRA"))))
					{
						// Other service-mode contacts without a label, or labelled with that
						// network's localized name, are grouped by their raw group string under
						// its localized name.
						group = (ContactList.Contact) serviceGroups.get(contact.getGroup());
						if (group == null)
						{
							group = new ContactList.Contact(UiResources.getInstance().localizeNetworkName(contact.getGroup()), contact.getService(), null, true);
							group.setPriority(0);
							// The two literal group keys get priority 0 and every other service
							// 10, so those two sort ahead.
							if (!StringUtils.safeEquals(contact.getGroup(), "ASTRA") && !StringUtils.safeEquals(contact.getGroup(), "METACONTACT"))
							{
								group.setPriority(10);
							}
							group.setExpanded(true);
							serviceGroups.put(contact.getGroup(), group);
						}
					}
					else
					{
						for (ContactList.Contact parent = contact.getParent(); parent != null && !parent.isTopLevel(); parent = parent.getParent())
						{
							parent.isGroupOrTeam();
						}
						// Group mode 1 puts every remaining contact into the default section.
						if (!ContactListTreeView.isBusinessAccount() && groupMode == 1)
						{
							group = defaultContact;
						}
						else if (!ContactListTreeView.isBusinessAccount() && contact.isSystem() && groupMode == 3)
						{
							// System contacts in service mode are grouped by service plus label
							// name and cached in subGroups.
							group = (ContactList.Contact) subGroups.get(contact.getService() + serviceName);
							if (group == null)
							{
								group = new ContactList.Contact(serviceName, contact.getService(), null, true);
								group.setPriority(0);
								group.setExpanded(true);
								subGroups.put(contact.getService() + serviceName, group);
							}
						}
						else
						{
							// collect the group chain of the contact
							Vector groups = new Vector<>();
							ContactList.Contact parent = contact.getParent();
							group = null;
							// Climbs from the parent to just below the top level, appending each
							// group-or-team ancestor once, innermost first. Example: a contact in
							// Friends inside Work gives [Friends, Work]; a non-group ancestor
							// between them adds nothing.
							while (parent != null && !parent.isTopLevel())
							{
								if (parent.isGroupOrTeam())
								{
									group = parent;
								}
								parent = parent.getParent();
								if (group != null && (groups.isEmpty() || groups.lastElement() != group))
								{
									groups.add(group);
								}
							}
							// On protocol 12 and later, a group chat that is neither a multi-chat
							// nor joined is not listed.
							if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 && contact.isGroupChat() && !contact.isMultiChat()
									&& !contact.isJoined())
							{
								return null;
							}
							// Outside business mode, a multi-chat that is not in our list is not
							// listed either.
							if (contact.isGroupChat() && !ContactListTreeView.isBusinessAccount() && contact.isMultiChat() && contact.isNotInOurList())
							{
								return null;
							}
							boolean business = ContactListTreeView.isBusinessAccount();
							int groupPriority = 10001;
							int specialPriority = 10000;
							String specialKey;
							String specialTitle;
							boolean special;
							// The contact keeps its ancestor chain unless the account is in
							// business mode and the chain is empty, or is one plain group, not a
							// team, whose display text is one of the two literal catch-all names.
							// That case takes the else branch, which drops the chain and files the
							// contact into a business-wide contacts or group chats section.
							if (!business || groups.size() > 0 && (groups.size() != 1 || !((ContactList.Contact) groups.elementAt(0)).isGroupOrTeam()
									|| ((ContactList.Contact) groups.elementAt(0)).isTeam() || !StringUtils.safeEquals("Trillian",
									((ContactList.Contact) groups.elementAt(0)).getDisplayText())
									&& !StringUtils.safeEquals("Group Chats", ((ContactList.Contact) groups.elementAt(0)).getDisplayText())))
							{
								// In business mode, a chain that is exactly one team may gain a
								// synthetic section inside the team.
								if (ContactListTreeView.isBusinessAccount() && groups.size() == 1
										&& ((ContactList.Contact) groups.elementAt(0)).isTeam())
								{
									ContactList.Contact team = (ContactList.Contact) groups.elementAt(0);
									boolean hasContact = false;
									boolean hasGroupChat = false;
									boolean hasGroup = false;
									// One pass over the team's direct children records whether it
									// holds contacts, group chats, and groups or teams.
									for (ContactList.Contact child : (Vector<ContactList.Contact>) team.getChildren())
									{
										hasContact = hasContact || child.isContact();
										hasGroupChat = hasGroupChat || child.isGroupChat();
										hasGroup = hasGroup || child.isGroupOrTeam();
									}
									// skip if a duplicate of this contact already sits in a group of this team
									ContactList.ContactBucket bucket = ContactList.getInstance().getContacts(contact.getGroup(), contact.getName());
									// A duplicate counts only if it is another visible contact
									// with both this team and a plain group among its ancestors.
									if (bucket != null)
									{
										for (int j = 0; j < bucket.contacts.size(); j++)
										{
											ContactList.Contact duplicate = (ContactList.Contact) bucket.contacts.elementAt(j);
											if (duplicate != contact && !duplicate.isHidden())
											{
												ContactList.Contact ancestor = duplicate.getParent();
												boolean inTeam = false;
												boolean inGroup = false;
												for (; ancestor != null && !ancestor.isTopLevel(); ancestor = ancestor.getParent())
												{
													inTeam = inTeam || ancestor == team;
													inGroup = inGroup || ancestor.isGroupOrTeam() && !ancestor.isTeam();
												}
												if (inTeam && inGroup)
												{
													return null;
												}
											}
										}
									}
									// Synthetic sections are added unless the team's children
									// include contacts but no group chats or groups, or group
									// chats but no contacts or groups; such single-kind teams list
									// their members directly. Group chats go to a group chats
									// section, other members to a groups section when the team has
									// groups, else to a contacts section.
									if ((!hasContact || hasGroupChat || hasGroup) && (hasContact || !hasGroupChat || hasGroup))
									{
										if (contact.isGroupChat())
										{
											specialTitle = UiResources.getInstance().getString2(ResourceIds3.teamGroupChatsGroup);
										}
										else
										{
											if (hasGroup)
											{
												specialTitle = UiResources.getInstance().getString2(ResourceIds3.teamGroupsGroup);
											}
											else
											{
												specialTitle = UiResources.getInstance().getString2(ResourceIds3.teamContactsGroup);
											}
											// Contacts and groups sections get 10000 against 10001
											// for group chats, so they sort first within the team.
											groupPriority = 10000;
										}
										// Prefixing the team name keeps each team's synthetic
										// sections separate in serviceGroups.
										specialKey = team.getName() + ":" + specialTitle;
										special = true;
										specialPriority = groupPriority;
									}
									else
									{
										special = false;
										specialKey = null;
										specialTitle = null;
									}
								}
								else
								{
									special = false;
									specialKey = null;
									specialTitle = null;
								}
							}
							else
							{
								// The business catch-all: the contact's own chain is dropped and
								// only the synthetic section remains.
								groups.removeAllElements();
								// skip if a duplicate of this contact already sits in a team or in another group
								ContactList.ContactBucket bucket = ContactList.getInstance().getContacts(contact.getGroup(), contact.getName());
								if (bucket != null)
								{
									for (int j = 0; j < bucket.contacts.size(); j++)
									{
										ContactList.Contact duplicate = (ContactList.Contact) bucket.contacts.elementAt(j);
										if (duplicate != contact && !duplicate.isHidden())
										{
											ContactList.Contact ancestor = duplicate.getParent();
											ContactList.Contact last = null;
											int groupCount = 0;
											boolean inTeam = false;
											for (; ancestor != null && !ancestor.isTopLevel(); ancestor = ancestor.getParent())
											{
												inTeam = inTeam || ancestor.isTeam();
												if (ancestor.isGroupOrTeam() && !ancestor.isTeam())
												{
													last = ancestor;
												}
												groupCount += ancestor.isGroupOrTeam() && !ancestor.isTeam() ? 1 : 0;
											}
											// A visible duplicate under any team wins, and this
											// copy is not listed.
											if (inTeam)
											{
												return null;
											}
											// The same happens when the duplicate sits under more
											// than one plain group, or under a single one whose
											// display text is not one of the two catch-all names.
											if (last != null && (groupCount > 1
													|| !StringUtils.safeEquals("Trillian", last.getDisplayText()) && !StringUtils.safeEquals("Group Chats", last.getDisplayText())))
											{
												return null;
											}
										}
									}
								}
								// Group chats go to the business group chats section at 10001,
								// everything else to the business contacts section at 10000.
								if (contact.isGroupChat())
								{
									specialKey = UiResources.getInstance().getString2(ResourceIds3.businessGroupChatsGroup);
								}
								else
								{
									specialKey = UiResources.getInstance().getString2(ResourceIds3.businessContactsGroup);
									groupPriority = 10000;
								}
								specialTitle = specialKey;
								special = true;
								specialPriority = groupPriority;
							}
							// Synthetic sections are created once, cached in serviceGroups and
							// inserted at the front of the chain, which makes them the innermost
							// level: directly under the team when there is one, otherwise alone at
							// the top level.
							if (special)
							{
								ContactList.Contact specialGroup = (ContactList.Contact) serviceGroups.get(specialKey);
								if (specialGroup == null)
								{
									specialGroup = new ContactList.Contact(specialTitle, contact.getService(), specialKey, true);
									specialGroup.setPriority(specialPriority);
									specialGroup.setExpanded(true);
									// restore the remembered expanded state
									Hashtable expanded = ContactList.getInstance().getIndexTable();
									if (expanded != null)
									{
										if (expanded.containsKey(specialKey))
										{
											specialGroup.setExpanded((Boolean) expanded.get(specialKey));
										}
										// The resulting state is written back, so a key seen for
										// the first time is recorded too.
										expanded.put(specialKey, specialGroup.isExpanded());
									}
									specialGroup.setProperty("SpecialGroupAtTheEnd", "");
									serviceGroups.put(specialKey, specialGroup);
								}
								groups.insertElementAt(specialGroup, 0);
							}
							// Shortcut for when the innermost section is the one the previous call
							// returned.
							if (groups.size() > 0)
							{
								ListNode current = currentSection;
								if (current != null && current.contact == groups.firstElement())
								{
									return currentSection;
								}
							}
							// Walks the chain from the outermost group inward, reusing a section
							// already known for that group or creating one among the previous
							// level's children, starting from the top-level sections, and sets
							// parent and depth as it goes. Example: [Friends, Work] gives Work at
							// depth 0 among the top-level sections and Friends at depth 1 inside
							// Work.
							Vector siblings = sections;
							int index = groups.size() - 1;
							int depth = 0;
							SectionNode parentSection = null;
							for (; index >= 0; index--)
							{
								ContactList.Contact groupContact = (ContactList.Contact) groups.elementAt(index);
								if ((currentSection = (SectionNode) findNode(groupContact)) == null)
								{
									SectionNode created = currentSection = new SectionNode(groupContact);
									nodeByContact.put(groupContact, created);
									int firstNonGroup;
									// New sections are inserted by priority and name among the
									// leading section children only, which keeps them above any
									// rows at that level.
									for (firstNonGroup = 0; firstNonGroup < siblings.size() && ((ListNode) siblings.elementAt(firstNonGroup)).isGroupNode(); firstNonGroup++) {}
									insertByPriorityAndName(siblings, currentSection, 0, firstNonGroup);
									if (parentSection != null)
									{
										// the status runs of the parent now start one row later
										for (int k = 0; k < parentSection.childIndexes.length; k++)
										{
											if (parentSection.childIndexes[k] >= 0)
											{
												parentSection.childIndexes[k]++;
											}
										}
									}
								}
								SectionNode section = currentSection;
								siblings = section.children;
								// Parent and depth are reset on every pass, so the outermost level
								// gets a null parent and depth 0.
								section.setParent(parentSection);
								parentSection = currentSection;
								parentSection.depth = depth;
								depth++;
							}
							if (currentSection != null && !groups.isEmpty())
							{
								return currentSection;
							}
							// With no group at all, the contact falls back to the default section.
							if (group == null)
							{
								group = defaultContact;
							}
						}
					}
				}
			}
			// Flat cases share one top-level section per group contact, taken from currentSection
			// or nodeByContact, or created and inserted by priority and name.
			if (group != null)
			{
				SectionNode current = currentSection;
				if (current != null && current.contact == group)
				{
					return current;
				}
				if ((currentSection = (SectionNode) findNode(group)) == null)
				{
					SectionNode created = currentSection = new SectionNode(group);
					nodeByContact.put(group, created);
					Vector siblings = sections;
					insertByPriorityAndName(siblings, currentSection, 0, siblings.size());
				}
				return currentSection;
			}
			return null;
		}

		/**
		 * Takes a contact node out of its section. force also forgets the contact's node, so the
		 * next update creates a fresh node instead of moving this one. removeParent deletes the
		 * section once it is empty and then every ancestor it leaves empty, clearing
		 * currentSection when it pointed at a deleted section; the loop stops at the first
		 * ancestor that still has children.
		 */
		private final void removeNode(SectionNode section, ContactNode node, boolean force, boolean removeParent)
		{
			if (force)
			{
				nodeByContact.remove(node.contact);
			}
			if (section != null)
			{
				section.removeChild(node);
			}
			if (removeParent && section != null && section.children.isEmpty())
			{
				sections.remove(section);
				nodeByContact.remove(section.contact);
				SectionNode current = currentSection;
				currentSection = current == section ? null : current;
				SectionNode parent = section.parent;
				// remove every parent section left empty
				while (true)
				{
					SectionNode child = section;
					section = parent;
					if (section == null)
					{
						return;
					}
					section.children.remove(child);
					if (!section.children.isEmpty())
					{
						break;
					}
					parent = section.parent;
					sections.remove(section);
					nodeByContact.remove(section.contact);
					SectionNode currentNode = currentSection;
					if (currentNode == section)
					{
						currentNode = null;
					}
					currentSection = currentNode;
				}
				return;
			}
		}

		/**
		 * Sets a new node's row contacts. Outside search (bit 0x80 clear and no search text) it
		 * returns at once, leaving source and displayContact null. Otherwise the contact's key
		 * enters seenKeys; with keepContact, which the constructor passes while anything is
		 * selected, the node shows its own contact. Without it a display copy is built: a group
		 * shows as its best child under the group's name, a best child under its parent's name, an
		 * address book entry with a phone label, and any other contact as itself.
		 */
		private final void initNode(ContactNode node, ContactList.Contact contact, boolean keepContact)
		{
			ContactList.Contact current = contact;
			if ((viewFlags & 0x80) != 128)
			{
				String text = this.searchText;
				if (text == null || text.length() < 0)
				{
					return;
				}
			}
			seenKeys.put((contact.getGroup() + ":" + contact.getName()).toLowerCase(Locale.US), contact);
			ContactList.Contact display;
			ContactList.Contact source;
			if (!keepContact)
			{
				// For a group, node.contact becomes the best child itself, whose key is added to
				// seenKeys below, while source keeps the group.
				if (contact.isGroupOrTeam() && bestChild(contact) != null)
				{
					ContactList.Contact best = bestChild(contact);
					display = new ContactList.Contact(best.getGroup(), best.getName(), best.getService(), contact.getDisplayText(), null, null,
							best.getStatus(), best.getName(), null);
					display.setUserData(contact.getUserData());
					source = current;
					current = best;
				}
				else if (contact.getParent() != null && contact.getParent().isGroupOrTeam())
				{
					if (bestChild(contact.getParent()) == contact)
					{
						display = new ContactList.Contact(contact.getGroup(), contact.getName(), contact.getService(),
								contact.getParent().getDisplayText(), null, null, contact.getStatus(), contact.getName(), null);
						source = contact.getParent();
						display.setUserData(contact.getUserData());
					}
					else
					{
						display = new ContactList.Contact(contact.getGroup(), contact.getName(), contact.getService(), contact.getDisplayText(),
								null, null, contact.getStatus(), contact.getName(), null);
						display.setUserData(contact.getUserData());
						source = current;
					}
				}
				else if (contact.getUserData() instanceof ContactsSync.ContactEntry)
				{
					// show as phone instead of an address book name
					display = new ContactList.Contact(contact.getGroup(), contact.getName(), contact.getService(), contact.getDisplayText(),
							null, null, contact.getStatus(), UiResources.getInstance().getString2(ResourceIds3.phoneLabel), null);
					display.setUserData(contact.getUserData());
					source = current;
				}
				else
				{
					display = new ContactList.Contact(contact.getGroup(), contact.getName(), contact.getService(), contact.getDisplayText(),
							null, null, contact.getStatus(), contact.getName(), null);
					display.setUserData(contact.getUserData());
					source = current;
				}
				// The final contact's key is recorded too, so isAlreadyIn also sees the best child
				// that stands in for a group.
				seenKeys.put((current.getGroup() + ":" + current.getName()).toLowerCase(Locale.US), current);
			}
			else
			{
				source = current;
				display = source;
			}
			node.contact = current;
			node.source = source;
			node.displayContact = display;
		}

		/**
		 * Creates and files a node unless the section is null or a duplicate already sits there.
		 * The node is registered under the contact passed in, even when initNode has switched
		 * node.contact to a best child.
		 */
		private final ContactNode addContactNode(SectionNode section, ContactList.Contact contact, int status, int mode)
		{
			if (section != null && !isAlreadyIn(contact, section))
			{
				ContactNode node = new ContactNode(contact, null);
				section.addChild(node, status, mode);
				nodeByContact.put(contact, node);
				return node;
			}
			return null;
		}

		/**
		 * Inserts node into children[start, end), assumed sorted, by compareNames with a binary
		 * search; an equal name goes in at the probed index. Example: "Ann Lee" into ["Bob Adams",
		 * "Cy Moss"] probes index 1, and since "Lee" < "Moss", end becomes 1; then index 0 is
		 * start and "Lee" > "Adams", so it goes in at 1.
		 */
		private static final void insertByName(Vector children, ListNode node, int start, int end)
		{
			if (start == end)
			{
				children.insertElementAt(node, start);
				return;
			}
			String displayName = node.contact.getDisplayText();
			while (start < end)
			{
				int mid = (start + end) / 2;
				int compare = compareNames(displayName, ((ListNode) children.elementAt(mid)).contact.getDisplayText());
				if (mid == start)
				{
					if (compare > 0)
					{
						children.insertElementAt(node, end);
						return;
					}
					children.insertElementAt(node, start);
					return;
				}
				if (compare > 0)
				{
					start = mid;
					continue;
				}
				if (compare >= 0)
				{
					children.insertElementAt(node, mid);
					break;
				}
				end = mid;
			}
		}

		/**
		 * Binary search over children[start, end) by scoreContact, measured from a reference row:
		 * the range's last row when left is true, else its first. insertByOrder calls it with left
		 * true to get the bounds it passes to the name insertion. Ranges of fewer than two rows
		 * return start.
		 */
		private int findInsertIndex(Vector children, int start, int end, boolean left)
		{
			if (start < end && start + 1 != end)
			{
				ListNode node = left ? (ListNode) children.elementAt(end - 1) : (ListNode) children.elementAt(start);
				children.size();
				int score = scoreContact(node.contact);
				int low = start;
				int high = end;
				while (low < high)
				{
					int mid = (low + high) / 2;
					int otherScore = scoreContact(((ListNode) children.elementAt(mid)).contact);
					int dir;
					if (score < otherScore)
					{
						dir = 1;
					}
					else if (score == otherScore)
					{
						dir = 0;
					}
					else
					{
						dir = -1;
					}
					if (mid == low)
					{
						if (left)
						{
							if (dir > 0)
							{
								int next = mid + 1;
								if (next < end)
								{
									return next;
								}
							}
						}
						else if (dir < 0)
						{
							int previous = mid - 1;
							if (previous >= start)
							{
								return previous;
							}
						}
						return mid;
					}
					if (left)
					{
						if (dir <= 0)
						{
							if (dir < 0)
							{
								return high - 1;
							}
							high = mid;
							continue;
						}
					}
					else
					{
						if (dir > 0)
						{
							return low;
						}
						if (dir < 0)
						{
							high = mid;
							continue;
						}
					}
					low = mid;
				}
			}
			return start;
		}

		/**
		 * Same binary insertion as insertByName, but comparing whole display texts with
		 * safeCompare; used for sort mode 2, for pending rows and inside status runs.
		 */
		private static final void insertByNameCompare(Vector children, ListNode node, int start, int end)
		{
			if (start == end)
			{
				children.insertElementAt(node, start);
				return;
			}
			String displayName = node.contact.getDisplayText();
			while (start < end)
			{
				int mid = (start + end) / 2;
				int compare = StringUtils.safeCompare(displayName, ((ListNode) children.elementAt(mid)).contact.getDisplayText());
				if (mid == start)
				{
					if (compare > 0)
					{
						children.insertElementAt(node, end);
						return;
					}
					children.insertElementAt(node, start);
					return;
				}
				if (compare > 0)
				{
					start = mid;
					continue;
				}
				if (compare >= 0)
				{
					children.insertElementAt(node, mid);
					break;
				}
				end = mid;
			}
		}

		/**
		 * Finds the window row for a contact, searching the pending section before the chats
		 * section. A row matches when it and the contact are both groups with the same name and
		 * service, or when it holds exactly one window whose contact has that name and service.
		 */
		private GroupNode findGroupFor(ContactList.Contact contact)
		{
			SectionNode section = getSection(false, true);
			if (section != null)
			{
				for (ListNode child : (Vector<ListNode>) section.children)
				{
					if (child instanceof GroupNode)
					{
						GroupNode groupNode = (GroupNode) child;
						if (groupNode.contact.isGroupOrTeam() && contact.isGroupOrTeam() && StringUtils.safeEquals(groupNode.contact.getName(), contact.getName())
								&& StringUtils.safeEquals(groupNode.contact.getGroup(), contact.getGroup()) || groupNode.windows.size() == 1
								&& StringUtils.safeEquals(((MessageWindows.MessageWindow) groupNode.windows.firstElement()).getContact().getName(), contact.getName())
								&& StringUtils.safeEquals(((MessageWindows.MessageWindow) groupNode.windows.firstElement()).getContact().getGroup(), contact.getGroup()))
						{
							return groupNode;
						}
					}
				}
			}
			SectionNode other = getSection(false, false);
			if (other != null)
			{
				for (ListNode child : (Vector<ListNode>) other.children)
				{
					if (child instanceof GroupNode)
					{
						GroupNode groupNode = (GroupNode) child;
						if (groupNode.contact.isGroupOrTeam() && contact.isGroupOrTeam() && StringUtils.safeEquals(groupNode.contact.getName(), contact.getName())
								&& StringUtils.safeEquals(groupNode.contact.getGroup(), contact.getGroup()) || groupNode.windows.size() == 1
								&& StringUtils.safeEquals(((MessageWindows.MessageWindow) groupNode.windows.firstElement()).getContact().getName(), contact.getName())
								&& StringUtils.safeEquals(((MessageWindows.MessageWindow) groupNode.windows.firstElement()).getContact().getGroup(), contact.getGroup()))
						{
							return groupNode;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Binary insertion by contact priority, lowest first, used for sort mode 1 and for the
		 * pending and chats sections.
		 */
		private static final void insertByPriority(Vector children, ListNode node, int start, int end)
		{
			if (start == end)
			{
				children.insertElementAt(node, start);
				return;
			}
			int targetPriority = node.contact.getPriority();
			while (start < end)
			{
				int mid = (start + end) / 2;
				int priority = ((ListNode) children.elementAt(mid)).contact.getPriority();
				if (mid == start)
				{
					if (targetPriority > priority)
					{
						children.insertElementAt(node, end);
						return;
					}
					children.insertElementAt(node, start);
					return;
				}
				if (targetPriority > priority)
				{
					start = mid;
					continue;
				}
				if (targetPriority >= priority)
				{
					children.insertElementAt(node, mid);
					break;
				}
				end = mid;
			}
		}

		/**
		 * Finds the row that holds exactly this window and nothing else, pending section first.
		 */
		private GroupNode soleGroupFor(MessageWindows.MessageWindow mw)
		{
			SectionNode section = getSection(false, true);
			if (section != null)
			{
				for (ListNode child : (Vector<ListNode>) section.children)
				{
					if (child instanceof GroupNode)
					{
						GroupNode groupNode = (GroupNode) child;
						if (groupNode.windows.size() == 1 && groupNode.windows.firstElement() == mw)
						{
							return groupNode;
						}
					}
				}
			}
			SectionNode other = getSection(false, false);
			if (other != null)
			{
				for (ListNode child : (Vector<ListNode>) other.children)
				{
					if (child instanceof GroupNode)
					{
						GroupNode groupNode = (GroupNode) child;
						if (groupNode.windows.size() == 1 && groupNode.windows.firstElement() == mw)
						{
							return groupNode;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Binary insertion by priority, lowest first, with display text breaking ties. Example:
		 * into [A with priority 0 named "Beta", B with priority 35000], a section of priority 0
		 * named "Alpha" first probes B and moves left, then compares with A at start and goes in
		 * at index 0.
		 */
		private static final void insertByPriorityAndName(Vector children, ListNode node, int start, int end)
		{
			if (start == end)
			{
				children.insertElementAt(node, start);
				return;
			}
			int targetPriority = node.contact.getPriority();
			while (start < end)
			{
				int mid = (start + end) / 2;
				ContactList.Contact other = ((ListNode) children.elementAt(mid)).contact;
				int priority = other.getPriority();
				boolean moveRight = targetPriority > priority
						|| targetPriority == priority && StringUtils.safeCompare(node.contact.getDisplayText(), other.getDisplayText()) > 0;
				boolean moveLeft = targetPriority < priority
						|| targetPriority == priority && StringUtils.safeCompare(node.contact.getDisplayText(), other.getDisplayText()) < 0;
				if (mid == start)
				{
					if (moveRight)
					{
						children.insertElementAt(node, end);
						return;
					}
					children.insertElementAt(node, start);
					return;
				}
				if (moveRight)
				{
					start = mid;
					continue;
				}
				if (!moveLeft)
				{
					children.insertElementAt(node, mid);
					break;
				}
				end = mid;
			}
		}

		/**
		 * Finds the row that contains the window, pending section first; null when no row does.
		 */
		private GroupNode groupFor(MessageWindows.MessageWindow mw)
		{
			SectionNode section = getSection(false, true);
			if (section != null)
			{
				for (ListNode child : (Vector<ListNode>) section.children)
				{
					if (child instanceof GroupNode)
					{
						GroupNode groupNode = (GroupNode) child;
						if (groupNode.windows.size() > 0 && groupNode.windows.contains(mw))
						{
							return groupNode;
						}
					}
				}
			}
			SectionNode other = getSection(false, false);
			if (other != null)
			{
				for (ListNode child : (Vector<ListNode>) other.children)
				{
					if (child instanceof GroupNode)
					{
						GroupNode groupNode = (GroupNode) child;
						if (groupNode.windows.size() > 0 && groupNode.windows.contains(mw))
						{
							return groupNode;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Binary insertion with an arbitrary comparator, following the same scheme as
		 * insertByName.
		 */
		private static final void insertSorted(Vector children, ListNode node, int start, int end, Comparator comparator)
		{
			if (start == end)
			{
				children.insertElementAt(node, start);
				return;
			}
			while (start < end)
			{
				int mid = (start + end) / 2;
				int compare = comparator.compare(node, (ListNode) children.elementAt(mid));
				if (mid == start)
				{
					if (compare > 0)
					{
						children.insertElementAt(node, end);
						return;
					}
					children.insertElementAt(node, start);
					return;
				}
				if (compare > 0)
				{
					start = mid;
					continue;
				}
				if (compare >= 0)
				{
					children.insertElementAt(node, mid);
					break;
				}
				end = mid;
			}
		}

		/**
		 * Returns the pending section when pending is true, else the chats section, creating it at
		 * top level by priority when create is set. Their priorities, -10000 and -7000, sort
		 * pending before chats and both before the default section at 0.
		 */
		private SectionNode getSection(boolean create, boolean pending)
		{
			if (pending)
			{
				SectionNode section = (SectionNode) findNode(topContact);
				if (section == null && create)
				{
					SectionNode created = new SectionNode(topContact);
					nodeByContact.put(topContact, created);
					Vector siblings = sections;
					insertByPriority(siblings, created, 0, siblings.size());
					return created;
				}
				return section;
			}
			SectionNode section = (SectionNode) findNode(bottomContact);
			if (section == null && create)
			{
				SectionNode created = new SectionNode(bottomContact);
				nodeByContact.put(bottomContact, created);
				Vector siblings = sections;
				insertByPriority(siblings, created, 0, siblings.size());
				return created;
			}
			return section;
		}

		/**
		 * Presence weight for bestChild: online 10, away 5, offline 0, any other status 2.
		 */
		private static final int presenceRank(ContactList.Contact contact)
		{
			if (StringUtils.safeEquals("online", contact.getStatus()))
			{
				return 10;
			}
			if (StringUtils.safeEquals("away", contact.getStatus()))
			{
				return 5;
			}
			if (!StringUtils.safeEquals("offline", contact.getStatus()))
			{
				return 2;
			}
			return 0;
		}

		// inserts by search relevance, ties are ordered by name
		private final void insertByOrder(Vector children, ListNode node, int start, int end)
		{
			if (start == end)
			{
				children.insertElementAt(node, start);
				return;
			}
			children.size();
			// The node's score is computed once; each probe scores the probed row again, since
			// scores are not stored.
			int score = scoreContact(node.contact);
			while (start < end)
			{
				int mid = (start + end) / 2;
				int otherScore = scoreContact(((ListNode) children.elementAt(mid)).contact);
				int dir;
				// dir 1 means the probed row scores higher and the node belongs after it, so
				// higher scores stay on top.
				if (score < otherScore)
				{
					dir = 1;
				}
				else if (score == otherScore)
				{
					dir = 0;
				}
				else
				{
					dir = -1;
				}
				if (mid == start)
				{
					if (dir > 0)
					{
						children.insertElementAt(node, end);
						return;
					}
					children.insertElementAt(node, start);
					return;
				}
				if (dir > 0)
				{
					start = mid;
					continue;
				}
				if (dir < 0)
				{
					end = mid;
					continue;
				}
				// On an equal score the name insertion runs inside bounds from findInsertIndex,
				// ordering by last name in sort mode 4 and by display text otherwise.
				int newStart = findInsertIndex(children, start, mid + 1, true);
				int newEnd = findInsertIndex(children, mid, end, true);
				if (sortMode == 4)
				{
					insertByName(children, node, newStart, newEnd + 1);
					return;
				}
				insertByNameCompare(children, node, newStart, newEnd + 1);
				break;
			}
		}

		/**
		 * Sets the render target and installs a scroll listener on it; passing null only clears
		 * the target. When scrolling stops, any deferred work is flushed on the background
		 * executor; when it starts, the soft keyboard is hidden.
		 */
		public final void attach(ContactListTreeView listView)
		{
			this.listView = listView;
			if (listView != null)
			{
				listView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener()
				{
					@Override
					public void onScrollStateChanged(RecyclerView view, int state)
					{
						ContactListModel.this.scrollState = state;
						// Idle with nothing pending does nothing.
						if (ContactListModel.this.scrollState == 0)
						{
							// apply the changes postponed while scrolling
							if (ContactListModel.this.needsUpdate || ContactListModel.this.needsFullRefresh
									|| ContactListModel.this.needsRebuild)
							{
								BackgroundExecutor.execute(new Runnable()
								{
									@Override
									public void run()
									{
										ContactListModel.this.flushPending();
									}
								});
								return;
							}
						}
						else
						{
							try
							{
								InputMethodManager inputManager = (InputMethodManager) TrillianApplication.getInstance()
										.getSystemService(Context.INPUT_METHOD_SERVICE);
								if (inputManager.isActive())
								{
									inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
								}
							}
							catch (Throwable t) {}
						}
					}
				});
			}
		}

		/**
		 * A finished, non-aborted batch flushes deferred work in the background; an aborted one
		 * leaves it for a later trigger.
		 */
		@Override
		public void onBatchFinished(boolean aborted)
		{
			if (aborted)
			{
				return;
			}
			BackgroundExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					ContactListModel.this.flushPending();
				}
			});
		}

		/**
		 * Files a chat window into the pending or chats section while holding the model's monitor.
		 * Nothing happens unless view bit 1 is set, the window is open and, during a search, its
		 * contact matches. Windows of a group or team, or of a group member, share the row
		 * findGroupFor finds for that group. New rows, and rows moving into the pending section,
		 * are inserted sorted: pending rows by display text, others by the comparator below.
		 */
		public synchronized void addWindow(MessageWindows.MessageWindow mw)
		{
			if (mw == null)
			{
				return;
			}
			if (mw.isClosed())
			{
				return;
			}
			if ((viewFlags & 1) != 1)
			{
				return;
			}
			if (mw.isClosed())
			{
				return;
			}
			if (this.searchText != null && !matchesFilter(mw.getContact()))
			{
				return;
			}
			GroupNode added = null;
			ContactList.Contact groupContact;
			// The row contact is the group itself, a member's parent group, or none for direct
			// chats, which then always get a new row.
			if (mw.getContact().isGroupOrTeam())
			{
				groupContact = mw.getContact();
			}
			else if (mw.getContact().getParent() != null && mw.getContact().getParent().isGroupOrTeam())
			{
				groupContact = mw.getContact().getParent();
			}
			else
			{
				groupContact = null;
			}
			GroupNode existing;
			if (groupContact != null)
			{
				existing = findGroupFor(groupContact);
			}
			else
			{
				existing = null;
			}
			if (existing != null)
			{
				// move the node to the pending section
				if (!existing.hasPending() && mw.isPending())
				{
					// hasPending is still false at this point, so this finds the chats section the
					// row is leaving.
					SectionNode section = getSection(false, existing.hasPending());
					if (section != null)
					{
						section.children.remove(existing);
					}
					added = existing;
				}
				// The window joins before re-insertion, so hasPending below already reflects it.
				existing.windows.add(mw);
			}
			else
			{
				// The target section is created first; it is looked up again below using the row's
				// own pending state.
				getSection(true, mw.isPending());
				added = new GroupNode(mw);
				if (groupContact != null)
				{
					added.contact = groupContact;
				}
			}
			if (added != null)
			{
				SectionNode section = getSection(true, added.hasPending());
				if (added.hasPending())
				{
					Vector children = section.children;
					insertByNameCompare(children, added, 0, children.size());
				}
				else
				{
					Vector children = section.children;
					// Order in the chats section: rows with a pending window, then system windows,
					// then rows with a pending count, then rows without an expiring contact, then
					// rows with unread messages, then the newest activity time, then the newest
					// current item, and finally display text.
					insertSorted(children, added, 0, children.size(), new Comparator()
					{
						public int compareNodes(ListNode left, ListNode right)
						{
							GroupNode first = (GroupNode) left;
							if (first.hasPending() && !((GroupNode) right).hasPending())
							{
								return -1;
							}
							GroupNode second = (GroupNode) right;
							if (second.hasPending() && !first.hasPending())
							{
								return 1;
							}
							if (first.primaryWindow().isSystemWindow() && !second.primaryWindow().isSystemWindow())
							{
								return -1;
							}
							if (second.primaryWindow().isSystemWindow() && !first.primaryWindow().isSystemWindow())
							{
								return 1;
							}
							if (first.sumPending() > 0 && second.sumPending() <= 0)
							{
								return -1;
							}
							if (second.sumPending() > 0 && first.sumPending() <= 0)
							{
								return 1;
							}
							if (!first.isExpiringAny() && second.isExpiringAny())
							{
								return -1;
							}
							if (!second.isExpiringAny() && first.isExpiringAny())
							{
								return 1;
							}
							if (first.sumUnread() > 0 && second.sumUnread() <= 0)
							{
								return -1;
							}
							if (second.sumUnread() > 0 && first.sumUnread() <= 0)
							{
								return 1;
							}
							// newest first
							long firstTime = first.latestTime();
							long secondTime = second.latestTime();
							// Activity times decide only when both rows have one; otherwise the
							// latest items decide, and a row with an item comes before one
							// without.
							if (firstTime > 0L && secondTime > 0L)
							{
								if (firstTime < secondTime)
								{
									return 1;
								}
								if (firstTime > secondTime)
								{
									return -1;
								}
								return 0;
							}
							ChatMessageItem firstItem = first.latestItem();
							ChatMessageItem secondItem = second.latestItem();
							if (firstItem == null && secondItem != null)
							{
								return 1;
							}
							if (firstItem != null && secondItem == null)
							{
								return -1;
							}
							if (firstItem != null && secondItem != null)
							{
								long firstStamp = firstItem.messageTime;
								long secondStamp = secondItem.messageTime;
								if (firstStamp < secondStamp)
								{
									return 1;
								}
								if (firstStamp > secondStamp)
								{
									return -1;
								}
							}
							return StringUtils.safeCompare(first.contact.getDisplayText(), second.contact.getDisplayText());
						}

						@Override
						public int compare(Object o1, Object o2)
						{
							return compareNodes((ListNode) o1, (ListNode) o2);
						}
					});
				}
			}
		}

		@Override
		public void onContactAdded(ContactList.Contact contact)
		{
			// Per-contact events are ignored while ContactList.isReady() is true; the same
			// guard recurs in the per-contact callbacks below.
			if (ContactList.getInstance().isReady())
			{
				return;
			}
			// Group and team contacts only mark needsUpdate; others are placed at once.
			queueContact(contact);
		}

		/**
		 * Rebuilds synchronously, then lets flushPending run any deferred work flagged since.
		 */
		@Override
		public void onContactListReset()
		{
			rebuild();
			flushPending();
		}

		@Override
		public void onIdentityAdded(ConnectionManager.Identity identity) {}

		/**
		 * Drops the contact's node and every section this leaves empty, then schedules a refresh.
		 */
		@Override
		public synchronized void onContactRemoved(ContactList.Contact contact)
		{
			if (ContactList.getInstance().isReady())
			{
				return;
			}
			ListNode node = findNode(contact);
			if (node instanceof ContactNode)
			{
				removeNode(((ContactNode) node).section, (ContactNode) node, true, true);
			}
			setSectionDirty(false);
		}

		/**
		 * Maps account options onto the modes; mode changes are deferred and only raise
		 * needsFullRefresh for the next flush. Groups: none is 1, service is 3, other values 2.
		 * Offline: hide is 1, show is 3, other values 2. Sort: name is 2, last_name is 4, other
		 * values 3. The avatar option redraws at once, and unknown option names are ignored.
		 */
		@Override
		public void onOptionSet(String option, String value)
		{
			if (option.equals("Account.ShowAvatar"))
			{
				setShowAvatars(value.equals("1"));
				return;
			}
			if (option.equals("Account.ContactListTree.ShowGroups"))
			{
				if (value.equals("none"))
				{
					setGroupMode(1, true);
					return;
				}
				if (value.equals("service"))
				{
					setGroupMode(3, true);
					return;
				}
				setGroupMode(2, true);
				return;
			}
			if (option.equals("Account.ContactListTree.ShowOfflineContacts"))
			{
				if (value.equals("hide"))
				{
					setOfflineMode(1, true);
					return;
				}
				if (value.equals("show"))
				{
					setOfflineMode(3, true);
					return;
				}
				setOfflineMode(2, true);
				return;
			}
			if (option.equals("Account.ContactListTree.SortContacts"))
			{
				if (value.equals("name"))
				{
					setSortMode(2, true);
					return;
				}
				if (value.equals("last_name"))
				{
					setSortMode(4, true);
					return;
				}
				setSortMode(3, true);
			}
		}

		@Override
		public void onWindowSetAddRequestState(MessageWindows.MessageWindow mw, boolean state) {}

		/**
		 * Takes a window out of its row while holding the model's monitor. A row left without
		 * windows is removed from both the pending and chats sections, and either section is
		 * dropped from the top level once it is empty.
		 */
		public synchronized void removeWindow(MessageWindows.MessageWindow mw)
		{
			if (mw == null)
			{
				return;
			}
			GroupNode node = groupFor(mw);
			if (node != null)
			{
				node.windows.remove(mw);
				if (node.windows.isEmpty())
				{
					SectionNode pending = getSection(false, true);
					if (pending != null)
					{
						pending.children.remove(node);
						if (pending.children.isEmpty())
						{
							sections.remove(pending);
							nodeByContact.remove(topContact);
						}
					}
					SectionNode other = getSection(false, false);
					if (other != null)
					{
						other.children.remove(node);
						if (other.children.isEmpty())
						{
							sections.remove(other);
							nodeByContact.remove(bottomContact);
						}
					}
				}
			}
		}

		/**
		 * Any connection change rebuilds synchronously, but only while logged in.
		 */
		@Override
		public void onConnectionUpdated(ConnectionManager.Connection2 connection, boolean statusChangeOnly)
		{
			if (!TrillianAPI.GetInstance().IsAstraLoggedIn())
			{
				return;
			}
			rebuild();
		}

		public void onProgress(int position, int maximum) {}

		/**
		 * Avatar and group changes only mark the section dirty for the next flush.
		 */
		@Override
		public void onContactAvatarChanged(ContactList.Contact contact)
		{
			if (ContactList.getInstance().isReady())
			{
				return;
			}
			setSectionDirty(true);
		}

		@Override
		public void onContactGroupChanged(ContactList.Contact contact)
		{
			if (ContactList.getInstance().isReady())
			{
				return;
			}
			setSectionDirty(true);
		}

		/**
		 * Unlike its neighbouring handlers, this one is not skipped while the contact list reports
		 * ready.
		 */
		@Override
		public void onContactOnlineChanged(ContactList.Contact contact)
		{
			setSectionDirty(true);
		}

		/**
		 * On login the tree is emptied and needsRebuild set; with a view attached, the scheduled
		 * refresh snapshots the emptied sections.
		 */
		@Override
		public void onConnectionStateChanged(boolean connected, boolean reconnecting)
		{
			if (TrillianAPI.GetInstance().IsAstraLoggedIn())
			{
				clearNodes();
				if (listView != null)
				{
					setSectionDirty(false);
				}
			}
		}

		/**
		 * Maps a flat row index of the snapshot to its node, or null past the end. Each visible
		 * section takes a header row plus its visible descendants. Example: sections with 3 and 2
		 * visible rows put the first header at 0, its rows at 1 to 3, and the second header at 4.
		 */
		public ExpandableNLevelRecyclerView.ExpandableNode getNodeAt(int itemIndex)
		{
			int sectionStart = 0;
			for (int i = 0; i < visibleSections.size(); i++)
			{
				SectionNode section = (SectionNode) visibleSections.elementAt(i);
				ExpandableNLevelRecyclerView.ExpandableNode found = findNodeAt(section, sectionStart, itemIndex);
				if (found != null)
				{
					return found;
				}
				sectionStart += ExpandableNLevelRecyclerView.countVisibleDescendants(section) + 1;
			}
			return null;
		}

		@Override
		public void onServiceListUpdated() {}

		@Override
		public void onWindowCreate(MessageWindows.MessageWindow mw)
		{
			addWindow(mw);
			setSectionDirty(false);
		}

		@Override
		public void onWindowSendProcessedByServer(MessageWindows.MessageWindow mw)
		{
			setSectionDirty(true);
		}

		@Override
		public void onContactInfoChanged(ContactList.Contact contact)
		{
			if (ContactList.getInstance().isReady())
			{
				return;
			}
			queueContact(contact);
		}

		/**
		 * Unread changes re-sort the window's row and defer the redraw.
		 */
		@Override
		public void onUnreadMessageChanged(int messageId, byte[] serverMd5, ChatMessageItem messageItem, MessageWindows.MessageWindow mw,
				String userDisplayName, boolean showMsgDialog, boolean removeUnreadOnLoad, boolean fireEventsOnly, boolean attemptResend,
				boolean isTyping)
		{
			refreshGroup(groupFor(mw));
			setSectionDirty(true);
		}

		/**
		 * Empties the tree but keeps selectedNodes, serviceGroups and the snapshot, so selections
		 * survive and the screen keeps the previous copy until the next snapshot.
		 */
		public void clearNodes()
		{
			sections.removeAllElements();
			nodeByContact.clear();
			seenKeys.clear();
			subGroups.clear();
			currentSection = null;
			needsRebuild = true;
		}

		/**
		 * Row count of the snapshot: one header per section plus its visible descendants; the
		 * adapter uses it as the item count.
		 */
		public int countVisible()
		{
			int count = 0;
			for (int i = 0; i < visibleSections.size(); i++)
			{
				SectionNode section = (SectionNode) visibleSections.elementAt(i);
				count++;
				count += ExpandableNLevelRecyclerView.countVisibleDescendants(section);
			}
			return count;
		}

		@Override
		public void onIdentityRemoved(ConnectionManager.Identity identity) {}

		@Override
		public void onIdentityAccountUpdated(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account) {}

		@Override
		public void onContactFoundInSearch(ContactList.Contact contact) {}

		public final boolean isAttached()
		{
			return listView != null;
		}

		@Override
		public void onWindowRemove(MessageWindows.MessageWindow mw)
		{
			removeWindow(mw);
			setSectionDirty(false);
		}

		/**
		 * With deferred set this only marks needsUpdate for a later flush; otherwise a refresh is
		 * scheduled on the attached view, if there is one.
		 */
		public final void setSectionDirty(boolean deferred)
		{
			if (deferred)
			{
				needsUpdate = true;
				return;
			}
			ContactListTreeView view = this.listView;
			if (view != null)
			{
				view.scheduleRefresh();
			}
		}

		@Override
		public void onIdentityUpdated(ConnectionManager.Identity identity, boolean isPrimary) {}

		/** A contact's status (a sign-in too), status message or name: its row is placed anew and shown at once. */
		@Override
		public synchronized void onStatusUpdated(ContactList.Contact contact)
		{
			if (ContactList.getInstance().isReady())
			{
				return;
			}
			queueContact(contact);
			setSectionDirty(false);
		}

		@Override
		public void onStatusMessageUpdated(ContactList.Contact contact)
		{
			onStatusUpdated(contact);
		}

		/**
		 * True for rows 1 through the number of visible rows under the first snapshot section,
		 * that is, the rows below the first header. Example: a first section with 4 visible rows
		 * makes rows 1 to 4 true and its header row 0 false.
		 */
		public boolean isSectionSelectable(int position)
		{
			if (position >= 0 && visibleSections.size() > 0)
			{
				int count = ExpandableNLevelRecyclerView.countVisibleDescendants((SectionNode) visibleSections.firstElement());
				if (position >= 1 && position <= count)
				{
					return true;
				}
			}
			return false;
		}

		@Override
		public void onContactIdleChanged(ContactList.Contact contact) {}

		// copies the model into the structures used for rendering
		public void snapshot()
		{
			// Holds the model's monitor, so the copy cannot interleave with rebuild or other edits
			// that hold it.
			synchronized (this)
			{
				try
				{
					int count = sections.size();
					sectionSizes = new int[count];
					appliedFilter = searchText;
					visibleSections = new Vector<>();
					for (int i = 0; i < count; i++)
					{
						SectionNode section = (SectionNode) sections.elementAt(i);
						// Sections and window rows are copied, but contact nodes are shared with
						// the live tree, so a node's checked and enabled flags read the same in
						// both.
						visibleSections.add(section.getSnapshot());
					}
					for (int i = 0; i < count; i++)
					{
						sectionSizes[i] = ((SectionNode) sections.elementAt(i)).children.size();
					}
				}
				catch (Throwable t)
				{
					sectionSizes = new int[0];
				}
				return;
			}
		}

		/**
		 * Runs deferred work when the list is idle, or at any time when a full refresh is pending.
		 * needsFullRefresh clears all flags and rebuilds; needsRebuild clears itself and
		 * needsUpdate and schedules a refresh; needsUpdate clears itself and schedules one.
		 * Without a view the flags are still cleared but nothing is scheduled.
		 */
		public void flushPending()
		{
			ContactListTreeView view = this.listView;
			if (scrollState == 0 || needsFullRefresh)
			{
				if (needsFullRefresh)
				{
					needsFullRefresh = false;
					needsRebuild = false;
					needsUpdate = false;
					rebuild();
					return;
				}
				if (needsRebuild)
				{
					needsRebuild = false;
					needsUpdate = false;
					if (view != null)
					{
						view.scheduleRefresh();
						return;
					}
				}
				else if (needsUpdate)
				{
					needsUpdate = false;
					if (view != null)
					{
						setSectionDirty(false);
					}
				}
			}
		}

		/**
		 * Recreates the whole tree while holding the model's monitor. It clears the nodes, then
		 * adds contacts from connected supported services and allowed groups, address book
		 * contacts when enabled, search results, selected contacts in search mode, and windows or
		 * window contacts, polling cancelled between steps. building stays true throughout, so
		 * updateContactNode creates nodes without lookup and scheduled refreshes wait; the finally
		 * block clears it on every exit.
		 */
		public final void rebuild()
		{
			synchronized (this)
			{
				try
				{
					building = true;
					// A cancel requested before this point is discarded.
					cancelled = false;
					needsFullRefresh = false;
					needsRebuild = false;
					needsUpdate = false;
					clearNodes();
					int flags = this.viewFlags;
					// Contacts are built unless mask 3 is fully set; with view bit 0x80 set they
					// also need search text.
					boolean buildContacts = (flags & 3) != 3 && ((flags & 0x80) != 128 || !StringUtils.isNullOrEmpty(this.searchText));
					// Bit 0x80 without search text lists the contacts of open windows instead.
					boolean windowContacts = (this.viewFlags & 0x80) == 128 && StringUtils.isNullOrEmpty(this.searchText);
					if (buildContacts)
					{
						if (cancelled)
						{
							return;
						}
						ContactList.getInstance().forEachContactAll(new ContactList.ContactFilter()
						{
							@Override
							public boolean matches(ContactList.Contact contact)
							{
								// A contact qualifies when its service is supported and connected,
								// or when it is a group or team the contact list allows.
								if (TrillianAPI.GetInstance().IsSupportedMedium(contact.getGroup())
										&& ConnectionManager.getInstance().getFirstConnection(contact.getGroup()) != null
										|| contact.isGroupOrTeam() && ContactList.getInstance().isAllowed(contact))
								{
									boolean selecting = (ContactListModel.this.viewFlags & 0x100) == 256;
									// Once something is selected under bit 0x100, group chats are
									// not added.
									if (contact.isGroupChat() && selecting && ContactListModel.this.selectedNodes.size() > 0)
									{
										return ContactListModel.this.cancelled;
									}
									ContactListModel.this.addContactToModel(contact);
								}
								return ContactListModel.this.cancelled;
							}
						});
						if (cancelled)
						{
							return;
						}
						// Address book contacts go through the same placement path as list
						// contacts.
						if (includeAddressBook)
						{
							ContactsSync.linkAllContacts(new ContactsSync.ContactPredicate()
							{
								@Override
								public boolean matches(ContactsSync.ContactEntry entry)
								{
									ContactListModel.this.addContactToModel(entry.contact);
									return ContactListModel.this.cancelled;
								}
							});
						}
						if (cancelled)
						{
							return;
						}
						String text = this.searchText;
						if (text != null && text.length() > 0)
						{
							Vector results = ContactList.getInstance().getSearchResults();
							if (results != null)
							{
								for (ContactList.Contact contact : (Vector<ContactList.Contact>) results)
								{
									if (cancelled)
									{
										return;
									}
									// Search results are placed even without a text match when the
									// search equals the local user id.
									updateContactNode(contact, StringUtils.equalsValue(this.searchText, ContactList.getInstance().getLocalUserId()));
								}
							}
						}
					}
					if (!cancelled)
					{
						// Selected contacts are placed again in search mode so they stay visible.
						// The table is cloned because a new ContactNode may store itself into
						// selectedNodes during the loop.
						if ((this.viewFlags & 0x80) == 128 && !selectedNodes.isEmpty())
						{
							for (ContactList.Contact contact : (Set<ContactList.Contact>) ((Hashtable) selectedNodes.clone()).keySet())
							{
								addContactToModel(contact);
							}
						}
						if (!cancelled)
						{
							// With bit 1 set each window becomes a row; otherwise, in the
							// window-contact mode, each window's contact, or its group for
							// members, is placed as a contact.
							if ((this.viewFlags & 1) == 1 || windowContacts)
							{
								int count = MessageWindows.getInstance().getWindowCount();
								for (int i = 0; i < count; i++)
								{
									MessageWindows.MessageWindow mw = MessageWindows.getInstance().getWindow(i);
									if ((this.viewFlags & 1) == 1)
									{
										addWindow(mw);
									}
									else
									{
										// group windows are shown through their parent
										ContactList.Contact contact = mw.getContact();
										if (contact.getParent() != null && contact.getParent().isGroupOrTeam())
										{
											contact = contact.getParent();
										}
										addContactToModel(contact);
									}
									if (cancelled)
									{
										return;
									}
								}
							}
							if (!cancelled)
							{
								// After a search the best match is reported to the view.
								if (this.searchText != null)
								{
									ContactList.Contact match = bestMatch;
									if (match != null)
									{
										ContactListTreeView view = this.listView;
										if (view != null)
										{
											view.onContactChanged(match);
										}
									}
								}
								// Cleared before scheduling, since the scheduled step does nothing
								// while building is true.
								building = false;
								ContactListTreeView view = this.listView;
								if (view != null)
								{
									view.scheduleRefresh();
								}
								return;
							}
						}
					}
				}
				finally
				{
					building = false;
				}
			}
		}

		public void onOptionsLoaded() {}

		/**
		 * Resets the model completely, selection and search included. Without a view the snapshot
		 * is cleared at once; with one, clearing and rebinding are posted together through
		 * ActivityQueue, so the rebind follows the cleared copy in the same step.
		 */
		public final void clearAll()
		{
			sections.clear();
			nodeByContact.clear();
			seenKeys.clear();
			subGroups.clear();
			selectedNodes.clear();
			serviceFilter = null;
			currentSection = null;
			bestScore = -1;
			bestMatch = null;
			cancelled = false;
			building = false;
			searchText = null;
			needsFullRefresh = false;
			needsRebuild = false;
			needsUpdate = false;
			if (listView == null)
			{
				visibleSections.clear();
				sectionSizes = new int[0];
				appliedFilter = null;
				return;
			}
			ActivityQueue.getInstance().post(new Runnable()
			{
				@Override
				public void run()
				{
					ContactListModel.this.visibleSections.clear();
					ContactListModel.this.sectionSizes = new int[0];
					ContactListModel.this.appliedFilter = null;
					if (ContactListModel.this.listView != null)
					{
						try
						{
							ContactListModel.this.listView.adapter.refreshAll();
						}
						catch (Throwable t) {}
					}
				}
			});
		}

		@Override
		public void onWindowSetContactTyping(MessageWindows.MessageWindow mw, boolean isTyping)
		{
			setSectionDirty(false);
		}

		/**
		 * Sets enabled and checked on every contact row directly under a top-level section and
		 * adds or removes each from the selection. When checked is false, the whole selection and
		 * the service filter are cleared afterwards, including rows the loop did not visit.
		 */
		public void setAllExpanded(boolean enabled, boolean checked)
		{
			try
			{
				for (int i = sections.size() - 1; i >= 0; i--)
				{
					if (sections.get(i) instanceof SectionNode)
					{
						SectionNode section = (SectionNode) sections.elementAt(i);
						for (int j = section.children.size() - 1; j >= 0; j--)
						{
							if (section.children.elementAt(j) instanceof ContactNode)
							{
								ContactNode node = (ContactNode) section.children.elementAt(j);
								node.enabled = enabled;
								node.checked = checked;
								if (checked)
								{
									selectedNodes.put(node.contact, node);
								}
								else
								{
									selectedNodes.remove(node.contact);
								}
							}
						}
					}
				}
			}
			catch (Throwable t) {}
			if (!checked)
			{
				selectedNodes.clear();
				serviceFilter = null;
			}
		}

		@Override
		public void onListRebuilt()
		{
			rebuild();
		}

		@Override
		public void onWindowSend(MessageWindows.MessageWindow mw) {}

		/**
		 * A changed sort mode rebuilds now, or, with deferred set, only raises needsFullRefresh;
		 * setViewFlags, setGroupMode and setOfflineMode follow the same pattern.
		 */
		public final void setSortMode(int sortMode, boolean deferred)
		{
			if (this.sortMode != sortMode)
			{
				this.sortMode = sortMode;
				if (!deferred)
				{
					rebuild();
					return;
				}
				needsFullRefresh = true;
			}
		}

		@Override
		public void onGroupAdded(String group, String name)
		{
			rebuild();
			flushPending();
		}

		@Override
		public void onWindowActivated(MessageWindows.MessageWindow mw) {}

		public final void setViewFlags(int viewFlags, boolean deferred)
		{
			if (this.viewFlags != viewFlags)
			{
				this.viewFlags = viewFlags;
				if (!deferred)
				{
					rebuild();
					return;
				}
				needsFullRefresh = true;
			}
		}

		/**
		 * Finds every window with this id and, on the background executor, re-sorts the rows of
		 * windows whose contact has the same name and service, then marks the section dirty.
		 */
		@Override
		public void onMessageSet(int windowId, int firstIndex, int highestIndex, int count, int encryption, String messageId)
		{
			for (int j = MessageWindows.getInstance().getWindowCount() - 1; j >= 0; j--)
			{
				MessageWindows.MessageWindow window = MessageWindows.getInstance().getWindow(j);
				if (windowId == window.getWindowId())
				{
					groupFor(window);
					BackgroundExecutor.execute(new Runnable()
					{
						@Override
						public void run()
						{
							ContactListModel.this.refreshContactsFor(window.getContact().getGroup(), window.getContact().getName());
							ContactListModel.this.setSectionDirty(true);
						}
					});
				}
			}
		}

		/**
		 * A moved contact triggers a full synchronous rebuild, after which the view is told about
		 * the contact.
		 */
		@Override
		public void onContactMoved(ContactList.Contact contact, ContactList.Contact from, ContactList.Contact to)
		{
			rebuild();
			ContactListTreeView view = this.listView;
			if (view != null)
			{
				view.onContactChanged(contact);
			}
		}

		/**
		 * Empty text becomes null. Changed text is stored lower-cased with the default locale and
		 * resets the best match; the rebuild runs even when nothing changed. Example: with "ann"
		 * stored, "Ann" differs from it and resets the best match, though it is stored as "ann"
		 * again.
		 */
		public final void setSearchText(String text)
		{
			if (text != null && text.length() <= 0)
			{
				text = null;
			}
			if (!StringUtils.safeEquals(searchText, text))
			{
				searchText = text != null ? text.toLowerCase() : null;
				bestScore = -1;
				bestMatch = null;
			}
			rebuild();
		}

		/**
		 * Same as onMessageSet, but matching windows by service and name directly.
		 */
		public void onContactHistoryChanged(String service, String name, int first, int last, String messageId)
		{
			for (int j = MessageWindows.getInstance().getWindowCount() - 1; j >= 0; j--)
			{
				MessageWindows.MessageWindow mw = MessageWindows.getInstance().getWindow(j);
				if (StringUtils.safeEquals(name, mw.getContact().getName()) && StringUtils.safeEquals(service, mw.getContact().getGroup()))
				{
					groupFor(mw);
					BackgroundExecutor.execute(new Runnable()
					{
						@Override
						public void run()
						{
							ContactListModel.this.refreshContactsFor(service, name);
							ContactListModel.this.setSectionDirty(true);
						}
					});
				}
			}
		}

		@Override
		public void onAckedTimestampUpdate(MessageWindows.MessageWindow mw)
		{
			refreshGroup(groupFor(mw));
			setSectionDirty(false);
		}

		/**
		 * Only a real change schedules a redraw.
		 */
		public final void setShowAvatars(boolean showAvatars)
		{
			if (this.showAvatars != showAvatars)
			{
				this.showAvatars = showAvatars;
				setSectionDirty(false);
			}
		}

		@Override
		public void onWindowUpdated(MessageWindows.MessageWindow mw)
		{
			setSectionDirty(false);
		}

		/**
		 * A row holding only this window switches to the window's new contact, unless the row
		 * stands for a group and the new contact is not one.
		 */
		@Override
		public void onWindowUpdateContact(MessageWindows.MessageWindow mw)
		{
			ListNode node = soleGroupFor(mw);
			if (node != null && (!node.contact.isGroupOrTeam() || node.contact.isGroupOrTeam() && mw.getContact().isGroupOrTeam()))
			{
				node.contact = mw.getContact();
			}
			setSectionDirty(true);
		}

		public final void setGroupMode(int groupMode, boolean deferred)
		{
			if (this.groupMode != groupMode)
			{
				this.groupMode = groupMode;
				if (!deferred)
				{
					rebuild();
					return;
				}
				needsFullRefresh = true;
			}
		}

		@Override
		public void onConnectionAdded(ConnectionManager.Connection2 connection) {}

		@Override
		public void onWindowRecieveBuzz(MessageWindows.MessageWindow mw, boolean buzz)
		{
			setSectionDirty(true);
		}

		public final void setOfflineMode(int offlineMode, boolean deferred)
		{
			if (this.offlineMode != offlineMode)
			{
				this.offlineMode = offlineMode;
				if (!deferred)
				{
					rebuild();
					return;
				}
				needsFullRefresh = true;
			}
		}

		@Override
		public void onAvatarUpdated(ContactList.Contact contact)
		{
			if (listView != null)
			{
				setSectionDirty(false);
			}
		}

		/**
		 * Contact list, metadata and order changes only request a full rebuild at the next flush.
		 */
		@Override
		public void onContactListChanged()
		{
			needsFullRefresh = true;
		}

		/**
		 * Removes the scroll listener and clears the target only when the given view is the
		 * current one. The scroll state is reset to idle either way, so the next flush is not held
		 * back.
		 */
		public final void detachView(ContactListTreeView view)
		{
			RecyclerView current = this.listView;
			if (current == view)
			{
				RecyclerView.OnScrollListener listener = scrollListener;
				if (listener != null)
				{
					current.removeOnScrollListener(listener);
					scrollListener = null;
				}
				this.listView = null;
			}
			scrollState = 0;
		}

		public final void cancel()
		{
			cancelled = true;
		}

		/**
		 * Alias changes are deferred: a full rebuild is requested and needsUpdate is set.
		 */
		@Override
		public void onContactAliasChanged(ContactList.Contact contact, String oldAlias, String newAlias)
		{
			if (ContactList.getInstance().isReady())
			{
				return;
			}
			needsFullRefresh = true;
			setSectionDirty(true);
		}

		/**
		 * Group or team updates only mark needsUpdate; any other contact is placed right away.
		 */
		public final void queueContact(ContactList.Contact contact)
		{
			if (contact.isGroupOrTeam())
			{
				needsUpdate = true;
				return;
			}
			addContactToModel(contact);
		}

		@Override
		public void onContactPresenceChanged(ContactList.Contact contact)
		{
			if (ContactList.getInstance().isReady())
			{
				return;
			}
			setSectionDirty(true);
		}

		public final void addContactToModel(ContactList.Contact contact)
		{
			updateContactNode(contact, false);
		}

		@Override
		public void onContactChanged(ContactList.Contact contact)
		{
			if (ContactList.getInstance().isReady())
			{
				return;
			}
			addContactToModel(contact);
		}

		/**
		 * Adds, moves or removes one contact's node to match its status and the current modes;
		 * hidden, unusable or ignored contacts are left alone. With mask 3 fully set only window
		 * rows exist, so a contact with a row just re-sorts it. Otherwise, while searching,
		 * contacts that do not match are skipped unless forced or selected, and mode 2 applies.
		 * The callback's matchesExternal can veto a contact, and each placement path ends with
		 * needsRebuild set so the next flush redraws.
		 */
		public final void updateContactNode(ContactList.Contact contact, boolean forceMatch)
		{
			if (!contact.isHidden() && contact.isUsable() && !MessageWindows.getInstance().isIgnored(contact.getName(), contact.getGroup()))
			{
				if ((viewFlags & 3) == 3)
				{
					if (findGroupFor(contact) != null)
					{
						needsRebuild = true;
						refreshGroup(findGroupFor(contact));
						return;
					}
				}
				else
				{
					int mode = this.offlineMode;
					if (this.searchText != null)
					{
						if (!matchesFilter(contact) && !forceMatch && !selectedNodes.containsKey(contact))
						{
							return;
						}
						mode = 2;
					}
					ContactNode node;
					// During a rebuild the tree was just cleared, so nodes are created fresh
					// without lookup.
					if (!building)
					{
						node = (ContactNode) findNode(contact);
					}
					else
					{
						node = null;
					}
					boolean searching = (viewFlags & 0x80) == 128 || this.searchText != null && this.searchText.length() >= 0;
					boolean windowsOnly = (viewFlags & 0x80) == 128 && StringUtils.isNullOrEmpty(this.searchText);
					// While searching, an existing node stays where it is; in the window-contact
					// mode only contacts with an open window are placed.
					if ((!searching || node == null) && (!windowsOnly || MessageWindows.getInstance().findWindowFor(contact) != null))
					{
						ContactListTreeView view = this.listView;
						if (view == null || view.callback == null || this.listView.callback.matchesExternal(contact))
						{
							int status = statusRank(contact.getStatus());
							// Mode 1: an offline node is removed for good; any other node is
							// moved, with emptied sections pruned only for system contacts. New
							// offline contacts are not added.
							if (mode == 1)
							{
								// offline contacts hidden
								if (node != null)
								{
									if (status == 5)
									{
										removeNode(node.section, node, true, true);
									}
									else if (contact.isSystem())
									{
										removeNode(node.section, node, false, true);
									}
									else
									{
										removeNode(node.section, node, false, false);
									}
									if (status != 5)
									{
										SectionNode section = findOrCreateSection(contact, status, mode);
										// A move into a section that already holds a duplicate
										// drops the node instead.
										if (section != null && !isAlreadyIn(node.contact, section))
										{
											section.addChild(node, status, sortMode);
										}
										else
										{
											removeNode(node.section, node, true, true);
										}
									}
								}
								else if (status != 5)
								{
									addContactNode(findOrCreateSection(contact, status, mode), contact, status, sortMode);
								}
							}
							else if (mode == 3)
							{
								if (node != null)
								{
									// Mode 3 moves an existing node only in status sort mode 3,
									// the only order in which its status changes its position.
									if (sortMode == 3)
									{
										if (contact.isSystem())
										{
											removeNode(node.section, node, false, true);
										}
										else
										{
											removeNode(node.section, node, false, false);
										}
										SectionNode section = findOrCreateSection(contact, status, mode);
										if (section != null && !isAlreadyIn(node.contact, section))
										{
											section.addChild(node, status, sortMode);
										}
										else
										{
											removeNode(node.section, node, true, true);
										}
									}
								}
								else
								{
									addContactNode(findOrCreateSection(contact, status, mode), contact, status, sortMode);
								}
							}
							else if (mode == 2)
							{
								if (node != null)
								{
									if (contact.isSystem())
									{
										removeNode(node.section, node, false, true);
									}
									else
									{
										// In mode 2 the old section is pruned when the node
										// crosses between offline and not offline, the cases in
										// which it changes sections.
										removeNode(node.section, node, false, status == 5 && node.sortIndex != 5 || status != 5 && node.sortIndex == 5);
									}
									SectionNode section = findOrCreateSection(contact, status, mode);
									if (status == 5 && isAlreadyIn(contact, section))
									{
										// a visible duplicate already exists
										removeNode(node.section, node, true, true);
									}
									else if (section != null && !isAlreadyIn(node.contact, section))
									{
										section.addChild(node, status, sortMode);
									}
									else
									{
										removeNode(node.section, node, true, true);
									}
								}
								else
								{
									addContactNode(findOrCreateSection(contact, status, mode), contact, status, sortMode);
								}
							}
							needsRebuild = true;
							return;
						}
					}
				}
			}
		}

		@Override
		public void onWindowMessagesChanged(MessageWindows.MessageWindow mw)
		{
			refreshGroup(groupFor(mw));
			setSectionDirty(false);
		}

		public final ListNode findNode(ContactList.Contact contact)
		{
			return (ListNode) nodeByContact.get(contact);
		}

		/**
		 * Avatar updates only invalidate the image views under the list, on ActivityQueue, without
		 * touching the tree.
		 */
		@Override
		public void onContactAvatarUpdated(ContactList.Contact contact)
		{
			if (ContactList.getInstance().isReady())
			{
				return;
			}
			ActivityQueue.getInstance().post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						StringUtils.forEachView(ContactListModel.this.listView, new StringUtils.ViewVisitor()
						{
							@Override
							public void visit(View view)
							{
								if (view instanceof ImageView)
								{
									view.invalidate();
								}
							}
						});
					}
					catch (Throwable t) {}
				}
			});
		}

		@Override
		public void onIdentityAccountAdded(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account) {}

		@Override
		public void onContactNicknameChanged(ContactList.Contact contact)
		{
			onStatusUpdated(contact);
		}

		@Override
		public void onWindowSetDisabledState(MessageWindows.MessageWindow mw, boolean disabled, String reason) {}

		@Override
		public void onWindowStateChanged(MessageWindows.MessageWindow mw)
		{
			setSectionDirty(true);
		}

		@Override
		public void onWindowSetCapabilities(MessageWindows.MessageWindow mw, int capabilities) {}

		@Override
		public void onContactListLoaded()
		{
			rebuild();
		}

		@Override
		public void onConnectionRemoved(ConnectionManager.Connection2 connection) {}

		@Override
		public void onWindowClosed(MessageWindows.MessageWindow mw) {}

		@Override
		public void onContactMetadataChanged(ContactList.Contact contact)
		{
			needsFullRefresh = true;
		}

		@Override
		public void onWindowUniformOpenedStateChanged(MessageWindows.MessageWindow mw, boolean opened)
		{
			setSectionDirty(false);
		}

		@Override
		public void onContactDeleted(ContactList.Contact contact) {}

		@Override
		public void onIdentityAccountRemoved(ConnectionManager.Identity identity, ConnectionManager.IdentityAccount account) {}

		@Override
		public void onIdentitiesCleared() {}

		@Override
		public void onConnectionMapped(int oldConId, int newConId) {}

		@Override
		public void onSessionStatusUpdated() {}

		@Override
		public void onWindowsInitialized() {}

		@Override
		public void onContactOrderChanged(ContactList.Contact contact)
		{
			needsFullRefresh = true;
		}

		@Override
		public void onContactUpdated(ContactList.Contact contact)
		{
			if (ContactList.getInstance().isReady())
			{
				return;
			}
			addContactToModel(contact);
		}

		@Override
		public void onWindowUnreadChanged(MessageWindows.MessageWindow mw, boolean unread)
		{
			refreshGroup(groupFor(mw));
			setSectionDirty(true);
		}

		@Override
		public void onContactSelected(ContactList.Contact contact) {}

		public void onAddressBookLoaded()
		{
			flushPending();
		}

		/**
		 * Creates the synthetic section contacts with priorities pending -10000, chats -7000,
		 * default 0, address book 35000 (collapsed) and offline 40000; no priority is set for
		 * search results. It registers with all five event sources and replays stored account
		 * options through onOptionSet. The replayed modes only raise needsFullRefresh; getModel's
		 * bumpVersion queues the first build.
		 */
		private ContactListModel()
		{
			defaultContact = new ContactList.Contact(UiResources.getInstance().getString2(ResourceIds3.defaultGroup), null, null, true);
			defaultContact.setExpanded(true);
			defaultContact.setPriority(0);
			offlineContact = new ContactList.Contact(UiResources.getInstance().getString2(ResourceIds3.offlineGroup), null, "Offline:", true);
			offlineContact.setPriority(40000);
			searchContact = new ContactList.Contact(UiResources.getInstance().getString2(ResourceIds3.searchResultsGroup), null, "SearchResults:", true);
			searchContact.setExpanded(true);
			addressBookContact = new ContactList.Contact(UiResources.getInstance().localizeNetworkName("AB_CONTACT"), null, null, true);
			addressBookContact.setPriority(35000);
			addressBookContact.setExpanded(false);
			topContact = new ContactList.Contact(UiResources.getInstance().getString2(ResourceIds3.pendingGroup), null, null, true);
			topContact.setPriority(-10000);
			topContact.setExpanded(true);
			bottomContact = new ContactList.Contact(UiResources.getInstance().getString2(ResourceIds3.chatsGroup), null, null, true);
			bottomContact.setPriority(-7000);
			bottomContact.setExpanded(true);
			ContactList.getInstance().addListener(this);
			MediaFileCache.getInstance().addListener(this);
			ContactsSync.addListener(this);
			ConnectionManager.getInstance().addListener(this);
			MessageWindows.getInstance().addListener(this);
			try
			{
				Enumeration en = MediaFileCache.getInstance().getOptionNames();
				while (en.hasMoreElements())
				{
					String key = (String) en.nextElement();
					onOptionSet(key, MediaFileCache.getInstance().getAccountOption(key));
				}
			}
			catch (Throwable t) {}
		}

		/**
		 * Row for one contact inside a section. sortIndex is the status run it was filed under, 5
		 * until addChild sets it; checked and enabled mirror the row's check box; section is the
		 * live section holding it, null once removed.
		 */
		private final class ContactNode extends ListNode
		{
			ContactList.Contact displayContact;
			ContactList.Contact source;
			protected int sortIndex = 5;
			boolean checked;
			boolean enabled;
			SectionNode section;

			/**
			 * A new node adopts checked and enabled from a selected node for the same contact, or
			 * for another contact with the same name and service, and takes over that selection
			 * entry under its own contact, so rebuilds keep ticked rows ticked. The keys are
			 * cloned because the loop writes into selectedNodes.
			 */
			ContactNode(ContactList.Contact contact, SectionNode section)
			{
				super(contact);
				checked = false;
				enabled = true;
				this.section = section;
				ContactNode existing = (ContactNode) ContactListModel.this.selectedNodes.get(this.contact);
				if (existing != null)
				{
					checked = existing.checked;
					enabled = existing.enabled;
					ContactListModel.this.selectedNodes.put(this.contact, this);
				}
				// take over the state of a selected duplicate
				for (ContactList.Contact other : (Set<ContactList.Contact>) ((Hashtable) ContactListModel.this.selectedNodes.clone()).keySet())
				{
					if (StringUtils.safeEquals(other.getName(), this.contact.getName()) && StringUtils.safeEquals(other.getGroup(), this.contact.getGroup()))
					{
						ContactNode otherNode = (ContactNode) ContactListModel.this.selectedNodes.get(other);
						checked = otherNode.checked;
						enabled = otherNode.enabled;
						ContactListModel.this.selectedNodes.put(this.contact, this);
					}
				}
				ContactListModel.this.initNode(this, this.contact, ContactListModel.this.selectedNodes.size() > 0);
			}

			public final void setSection(SectionNode section)
			{
				this.section = section;
			}
		}

		/**
		 * Base of every tree node: a leaf that is not a group node, reports itself collapsed and
		 * has no children; nodeId comes from the shared counter.
		 */
		private abstract class ListNode implements ExpandableNLevelRecyclerView.ExpandableNode
		{
			long nodeId = 0L;
			ContactList.Contact contact;

			ListNode(ContactList.Contact contact)
			{
				this.contact = contact;
				nodeId = ContactListModel.nodeCounter += 1L;
			}

			@Override
			public boolean isGroupNode()
			{
				return false;
			}

			@Override
			public int getChildCount()
			{
				return 0;
			}

			@Override
			public boolean isExpanded()
			{
				return false;
			}

			@Override
			public ExpandableNLevelRecyclerView.ExpandableNode getItem(int i)
			{
				return null;
			}
		}

		/**
		 * Row for one or more chat windows that share a contact or group. Once a row's last window
		 * goes, removeWindow takes the row out of its section. The summary methods below catch any
		 * error and return what they had so far.
		 */
		private final class GroupNode extends ListNode
		{
			Vector windows;

			GroupNode(MessageWindows.MessageWindow mw)
			{
				super(mw != null ? mw.getContact() : null);
				Vector list = windows = new Vector<>(1);
				if (mw != null)
				{
					list.add(mw);
				}
			}

			/**
			 * Copy for the snapshot that keeps contact and id but owns its window vector, so later
			 * edits to the live row do not reach the copy.
			 */
			GroupNode copy()
			{
				GroupNode copy = new GroupNode(null);
				copy.contact = contact;
				copy.nodeId = nodeId;
				copy.windows = (Vector) windows.clone();
				return copy;
			}

			public boolean hasPinnedWindow()
			{
				try
				{
					for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
					{
						if (mw.isPinned())
						{
							return true;
						}
					}
				}
				catch (Throwable t) {}
				return false;
			}

			public MessageWindows.MessageWindow getPinnedWindow()
			{
				try
				{
					for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
					{
						if (mw.isPinned())
						{
							return mw;
						}
					}
				}
				catch (Throwable t) {}
				return null;
			}

			public int sumUnread()
			{
				int unread = 0;
				try
				{
					for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
					{
						unread += mw.getDisplayUnread();
					}
				}
				catch (Throwable t) {}
				return unread;
			}

			public int sumPending()
			{
				int pending = 0;
				try
				{
					for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
					{
						pending += mw.getPendingAstraCount();
					}
				}
				catch (Throwable t) {}
				return pending;
			}

			/**
			 * Current item with the greatest messageTime among the windows; null when none has
			 * one.
			 */
			public ChatMessageItem latestItem()
			{
				ChatMessageItem latest = null;
				try
				{
					for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
					{
						ChatMessageItem candidate = mw.getCurrentItem();
						if (candidate != null && (latest == null || latest.messageTime < candidate.messageTime))
						{
							latest = candidate;
						}
					}
				}
				catch (Throwable t) {}
				return latest;
			}

			/**
			 * Largest getLastTime across the windows, 0 for an empty row. While the running value
			 * is not positive, each candidate replaces it.
			 */
			public long latestTime()
			{
				long latest = 0L;
				try
				{
					Iterator i = windows.iterator();
					latest = 0L;
					while (i.hasNext())
					{
						long candidate = ((MessageWindows.MessageWindow) i.next()).getLastTime();
						if (latest > 0L && latest >= candidate)
						{
							continue;
						}
						latest = candidate;
					}
					return latest;
				}
				catch (Throwable t)
				{
					return latest;
				}
			}

			/**
			 * Window that represents the row: the only one; otherwise a pinned one; otherwise the
			 * first with a pending count, replaced by a later one while the pick is a system
			 * window; then the same rule on unread counts; then the window with the newest current
			 * item; finally the first window. Errors give null, which bindChild checks for in its
			 * system-window test.
			 */
			public MessageWindows.MessageWindow primaryWindow()
			{
				try
				{
					if (windows.size() == 1)
					{
						return (MessageWindows.MessageWindow) windows.firstElement();
					}
					for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
					{
						if (mw.isPinned())
						{
							return mw;
						}
					}
					Iterator i = windows.iterator();
					MessageWindows.MessageWindow pending = null;
					while (i.hasNext())
					{
						MessageWindows.MessageWindow mw = (MessageWindows.MessageWindow) i.next();
						if (mw.getPendingAstraCount() > 0 && (pending == null || pending.isSystemWindow()))
						{
							pending = mw;
						}
					}
					if (pending == null)
					{
						for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
						{
							if (mw.getDisplayUnread() > 0 && (pending == null || pending.isSystemWindow()))
							{
								pending = mw;
							}
						}
					}
					if (pending != null)
					{
						return pending;
					}
					// otherwise the window with the newest item
					Iterator j = windows.iterator();
					MessageWindows.MessageWindow newest = null;
					ChatMessageItem newestItem = null;
					while (j.hasNext())
					{
						MessageWindows.MessageWindow mw = (MessageWindows.MessageWindow) j.next();
						ChatMessageItem candidate = mw.getCurrentItem();
						if (candidate != null && (newestItem == null || newestItem.messageTime < candidate.messageTime))
						{
							newest = mw;
							newestItem = candidate;
						}
					}
					if (newest != null)
					{
						return newest;
					}
					return (MessageWindows.MessageWindow) windows.firstElement();
				}
				catch (Throwable t)
				{
					return null;
				}
			}

			public boolean hasTyping()
			{
				try
				{
					for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
					{
						if (mw.hasTypingEntries())
						{
							return true;
						}
					}
				}
				catch (Throwable t) {}
				return false;
			}

			public boolean isExpiringAny()
			{
				try
				{
					for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
					{
						if (mw.getContact().isExpiring())
						{
							return true;
						}
					}
				}
				catch (Throwable t) {}
				return false;
			}

			public boolean hasPending()
			{
				try
				{
					for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
					{
						if (mw.isPending())
						{
							return true;
						}
					}
				}
				catch (Throwable t) {}
				return false;
			}

			public void openWindow()
			{
				try
				{
					MessageWindows.getInstance().openWindowIfExists(contact);
				}
				catch (Throwable t) {}
			}

			/**
			 * Hides the contact's windows and clears the pending mark of each of this row's
			 * windows; an error stops the loop silently.
			 */
			public void hideAndClose()
			{
				try
				{
					MessageWindows.getInstance().hideWindowsFor(contact);
					for (MessageWindows.MessageWindow mw : (Vector<MessageWindows.MessageWindow>) windows)
					{
						MessageWindows.getInstance().removeWindowPending(mw);
					}
				}
				catch (Throwable t) {}
			}
		}

		/**
		 * Header node whose children hold sub-sections first and then contact or window rows.
		 * depth counts the levels above it and drives the indent of the header and its rows;
		 * childIndexes is used only under status sort mode 3.
		 */
		private final class SectionNode extends ListNode
		{
			SectionNode parent;
			Vector children = new Vector<>();
			// start index of every sort index, -1 when empty
			protected int[] childIndexes;
			int depth;

			SectionNode(ContactList.Contact contact)
			{
				super(contact);
				int[] indexes = childIndexes = new int[6];
				depth = 0;
				Arrays.fill(indexes, -1);
			}

			@Override
			public boolean isGroupNode()
			{
				return true;
			}

			@Override
			public int getChildCount()
			{
				return children.size();
			}

			/**
			 * When mask 3 is fully set every section is shown open; otherwise the group contact's
			 * own expanded flag decides.
			 */
			@Override
			public boolean isExpanded()
			{
				if ((ContactListModel.this.viewFlags & 3) == 3)
				{
					return true;
				}
				return contact.isExpanded();
			}

			/**
			 * Inserts a contact node after any leading sub-sections. While searching it orders by
			 * search score; otherwise mode, the sort mode callers pass, selects display text (2),
			 * last name (4), priority (1) or status runs (3). In mode 3 the run for sortIndex
			 * stays contiguous and name-sorted. Example: childIndexes [0,-1,3,-1,-1,-1] and a
			 * rank-1 node: run 1 is empty and the next used run starts at 3, so the node goes to
			 * index 3, run 1 starts at 3 and run 2 moves to 4.
			 */
			public final void addChild(ContactNode node, int sortIndex, int mode)
			{
				int searchFlag = ContactListModel.this.viewFlags & 0x80;
				int i = 0;
				boolean searching = searchFlag == 128
						|| ContactListModel.this.searchText != null && ContactListModel.this.searchText.length() >= 0;
				node.sortIndex = sortIndex;
				int firstContact = 0;
				// Contacts go below the sub-section headers, which findNodeAt's row arithmetic
				// relies on.
				for (; i < children.size() && children.elementAt(i) instanceof SectionNode; i++)
				{
					firstContact++;
				}
				if (searching)
				{
					ContactListModel model = ContactListModel.this;
					Vector list = children;
					model.insertByOrder(list, node, firstContact, list.size());
				}
				else if (mode == 2)
				{
					Vector list = children;
					ContactListModel.insertByNameCompare(list, node, firstContact, list.size());
				}
				else if (mode == 4)
				{
					Vector list = children;
					ContactListModel.insertByName(list, node, firstContact, list.size());
				}
				else if (mode == 1)
				{
					Vector list = children;
					ContactListModel.insertByPriority(list, node, firstContact, list.size());
				}
				else if (mode == 3)
				{
					int[] indexes = childIndexes;
					int start = indexes[sortIndex];
					if (start < 0)
					{
						int length = indexes.length;
						int next;
						for (next = sortIndex + 1; next < length && childIndexes[next] < 0; next++) {}
						int insertAt;
						if (next < length)
						{
							insertAt = childIndexes[next];
						}
						else
						{
							insertAt = children.size();
						}
						children.insertElementAt(node, insertAt);
						childIndexes[sortIndex] = insertAt;
						// shift the following ranges
						for (; next < length; next++)
						{
							int[] current = childIndexes;
							int value = current[next];
							if (value >= 0)
							{
								value++;
								current[next] = value;
							}
						}
					}
					else
					{
						// An existing run is searched by name between its start and the next run's
						// start, and every later run shifts by one.
						int length = indexes.length;
						int next;
						for (next = sortIndex + 1; next < length && childIndexes[next] < 0; next++) {}
						int end = next < length ? childIndexes[next] : children.size();
						ContactListModel.insertByNameCompare(children, node, start, end);
						for (; next < length; next++)
						{
							int[] current = childIndexes;
							int value = current[next];
							if (value >= 0)
							{
								value++;
								current[next] = value;
							}
						}
					}
				}
				// The node records its section after insertion, so removeNode can find the section
				// later.
				node.setSection(this);
			}

			/**
			 * Copies the section for rendering: nested sections recursively and window rows
			 * through copy(), while contact nodes, childIndexes and the parent reference are
			 * shared with the live tree.
			 */
			public SectionNode getSnapshot()
			{
				SectionNode snapshot = new SectionNode(contact);
				snapshot.setParent(parent);
				snapshot.depth = depth;
				snapshot.childIndexes = childIndexes;
				for (ListNode child : (Vector<ListNode>) children)
				{
					if (child instanceof SectionNode)
					{
						snapshot.children.add(((SectionNode) child).getSnapshot());
						continue;
					}
					if (child instanceof GroupNode)
					{
						snapshot.children.add(((GroupNode) child).copy());
						continue;
					}
					snapshot.children.add(child);
				}
				return snapshot;
			}

			/**
			 * Removes a contact node. In status sort mode 3 the starts of later runs move down by
			 * one, and the node's run is marked empty when its start now equals the next run's
			 * start or the end of the list. Example: [0,3,4,-1,-1,-1] with 5 children, removing
			 * the only rank-1 node at index 3: run 2 becomes 3, which equals run 1's start, so run
			 * 1 becomes -1.
			 */
			public final void removeChild(ContactNode node)
			{
				children.removeElement(node);
				if (ContactListModel.this.sortMode == 3)
				{
					int length = childIndexes.length;
					int i = node.sortIndex + 1;
					int firstFollowing = -1;
					for (; i < length; i++)
					{
						int[] current = childIndexes;
						int value = current[i];
						if (value >= 0)
						{
							value--;
							current[i] = value;
							if (firstFollowing < 0)
							{
								firstFollowing = value;
							}
						}
					}
					int end = firstFollowing < 0 ? children.size() : firstFollowing;
					int[] current = childIndexes;
					int index = node.sortIndex;
					if (current[index] == end)
					{
						current[index] = -1;
					}
				}
				node.setSection(null);
			}

			public final void setParent(SectionNode parent)
			{
				this.parent = parent;
			}

			@Override
			public ExpandableNLevelRecyclerView.ExpandableNode getItem(int i)
			{
				if (i >= 0 && i < children.size())
				{
					return (ExpandableNLevelRecyclerView.ExpandableNode) children.elementAt(i);
				}
				return null;
			}
		}
	}

	/**
	 * Hooks for the host: onSelectionChanged receives the reused selection vector, onDismissed
	 * follows actions that open a window or end a dialog, and matchesExternal can veto contacts
	 * before they are placed.
	 */
	public interface ContactListTreeCallback
	{
		void onSelectionChanged(Vector selected);

		void onDismissed();

		boolean matchesExternal(ContactList.Contact contact);
	}

	/**
	 * Adapter over the model's snapshot: item count and positions come from countVisible and
	 * getNodeAt, section headers bind as groups, and contact or window rows as children. Bind
	 * errors are caught and only set renderFailed.
	 */
	private final class ContactListAdapter extends ExpandableNLevelRecyclerView.NodeAdapter
	{
		Context context;
		LayoutInflater inflater;
		int normalFlags;
		int boldFlags;
		int lightFlags;
		int semiBoldFlags;
		int primaryColor;
		int secondaryColor;

		/**
		 * Font style flags and text colours are read from resources once, when the adapter is
		 * made.
		 */
		ContactListAdapter(Context context)
		{
			super();
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Resources resources = TrillianApplication.getInstance().getResources();
			normalFlags = StyledTextPaint.parseBoldItalicFlags(resources.getString(ResourceIds3.fontStyleNormal));
			boldFlags = StyledTextPaint.parseBoldItalicFlags(resources.getString(ResourceIds3.fontStyleBold));
			lightFlags = StyledTextPaint.parseBoldItalicFlags(resources.getString(ResourceIds3.fontStyleLight));
			semiBoldFlags = StyledTextPaint.parseBoldItalicFlags(resources.getString(ResourceIds3.fontStyleSemiBold));
			primaryColor = resources.getColor(ColorIds.primaryText);
			secondaryColor = resources.getColor(ColorIds.secondaryText);
		}

		/**
		 * Positions resolve against the snapshot, not the live sections.
		 */
		@Override
		public ExpandableNLevelRecyclerView.ExpandableNode getNode(int position)
		{
			return getModel(accountKey).getNodeAt(position);
		}

		@Override
		public int getCount()
		{
			return getModel(accountKey).countVisible();
		}

		@Override
		public boolean isExpanded(ExpandableNLevelRecyclerView.ExpandableNode node)
		{
			return node.isExpanded();
		}

		/**
		 * Binds a contact or window row at a snapshot position. Contact rows get a check listener,
		 * reusing the one held by a recycled row and pointing it at this node, so the box acts on
		 * the node now shown; window rows pass none. Window rows then set up their session widgets
		 * and return, while contact rows clear any window bindings a recycled row carried.
		 */
		@Override
		public void bindChild(ExpandableNLevelRecyclerView.NodeViewHolder holder, int position)
		{
			try
			{
				View view = holder.itemView;
				ViewGroup parent = (ViewGroup) view.getParent();
				ContactListModel.ListNode node = (ContactListModel.ListNode) getNode(position);
				ContactList.Contact contact = node.contact;
				ContactCheckListener listener;
				if (node instanceof ContactListModel.ContactNode)
				{
					if (ContactListTreeHelper.getRowHolder(view) == null)
					{
						listener = new ContactCheckListener();
						listener.node = (ContactListModel.ContactNode) node;
					}
					else
					{
						listener = (ContactCheckListener) ContactListTreeHelper.getRowHolder(view).checkedListener;
						if (listener == null)
						{
							listener = new ContactCheckListener();
						}
						listener.node = (ContactListModel.ContactNode) node;
					}
				}
				else
				{
					listener = null;
				}
				ContactList.Contact avatarContact = ContactListTreeView.resolveAvatarContact(contact);
				String title = contact.getDisplayText();
				if (node instanceof ContactListModel.GroupNode)
				{
					title = ContactListTreeView.groupDisplayName((ContactListModel.GroupNode) node);
				}
				boolean systemGroup = node instanceof ContactListModel.GroupNode && ((ContactListModel.GroupNode) node).primaryWindow() != null
						&& ((ContactListModel.GroupNode) node).primaryWindow().isSystemWindow();
				ContactListModel model = getModel(accountKey);
				// Row flags for the helper: avatars give 1, view bit 8 gives 4 and view bit 0x20
				// gives 16. The call below adds 8 for a pending window row among the first
				// section's rows under view bit 1, 64 for a row with a pending count or a pinned
				// window, 128 and 256 for any window row, 512 for a system window, and 4096 for a
				// window row while getScrollY() is 0 or less.
				int flags = (model.showAvatars ? 1 : 0) | ((model.viewFlags & 8) == 8 ? 4 : 0) | ((model.viewFlags & 0x20) == 32 ? 16 : 0);
				int pinFlag;
				if ((model.viewFlags & 1) == 1 && model.isSectionSelectable(position)
						&& node instanceof ContactListModel.GroupNode && ((ContactListModel.GroupNode) node).hasPending())
				{
					pinFlag = 8;
				}
				else
				{
					pinFlag = 0;
				}
				View row = ContactListTreeHelper.bindContactRow(contact, avatarContact, title, false, view, parent,
						pinFlag | flags | (node instanceof ContactListModel.GroupNode
						&& (((ContactListModel.GroupNode) node).sumPending() > 0 || ((ContactListModel.GroupNode) node).hasPinnedWindow()) ? 64 : 0)
						| (node instanceof ContactListModel.GroupNode ? 128 : 0)
						| (node instanceof ContactListModel.GroupNode ? 256 : 0) | (systemGroup ? 512 : 0)
						| (node instanceof ContactListModel.GroupNode && ContactListTreeView.this.getScrollY() <= 0 ? 4096 : 0), listener);
				ContactListTreeHelper.ContactRowHolder rowHolder = ContactListTreeHelper.getRowHolder(row);
				// A positive itemSize sets a minimum height in dp; 0 leaves the row's own height.
				if (itemSize > 0) row.setMinimumHeight((int) UiResources.getInstance().dpToPx(itemSize));
				if (node instanceof ContactListModel.ContactNode)
				{
					ContactListModel.ContactNode contactNode = (ContactListModel.ContactNode) node;
					// Enabled is recomputed on every bind, so rows follow the latest selection and
					// filter.
					ContactListTreeView.this.updateCheckedState(contactNode);
					// node.checked already equals the value set here, so the listener returns
					// without touching the selection.
					rowHolder.checkBox.setChecked(contactNode.checked);
					rowHolder.checkBox.setEnabled(contactNode.enabled);
					int unit = (int) UiResources.getInstance().dpToPx(10.0F);
					// The indent is 10 dp plus 10 dp per section depth; a row in a depth-2 section
					// starts at 30 dp.
					row.setPadding(unit + (contactNode.section != null ? contactNode.section.depth : 0) * unit, row.getPaddingTop(),
							row.getPaddingRight(), row.getPaddingBottom());
				}
				if (node instanceof ContactListModel.GroupNode)
				{
					ContactListModel.GroupNode groupNode = (ContactListModel.GroupNode) node;
					rowHolder.unreadContainer.setVisibility(View.INVISIBLE);
					rowHolder.titleView.setVisibility(View.INVISIBLE);
					rowHolder.historySpinnerView.setWindow(groupNode.primaryWindow());
					rowHolder.unreadBubbleView.setSession(groupNode.primaryWindow());
					ContactListTreeHelper.UnreadBubble bubble = rowHolder.unreadBubbleView;
					bubble.setVisibility(bubble.hasMessages() ? View.VISIBLE : View.GONE);
					rowHolder.lastMessageTypeView.bindWindow(groupNode.primaryWindow());
					rowHolder.countTextView.setVisibility(View.GONE);
					rowHolder.sessionNameView.refresh(true);
					rowHolder.sessionNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiResources.getInstance().getDimensionPixelOffset2(DimenIds.sessionNameTextSize));
					rowHolder.detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiResources.getInstance().getDimensionPixelOffset2(DimenIds.sessionDetailTextSize));
					rowHolder.detailTextView.setVisibility(!rowHolder.unreadBubbleView.hasMessages() && !contact.isGroupChat() ? View.VISIBLE : View.GONE);
					ViewGroup.LayoutParams layoutParams = rowHolder.avatarContainer.getLayoutParams();
					layoutParams.width = layoutParams.height = UiResources.getInstance().getDimensionPixelOffset2(DimenIds.sessionAvatarSize);
					rowHolder.avatarContainer.setLayoutParams(layoutParams);
					long time;
					if (groupNode.latestItem() != null)
					{
						time = groupNode.latestItem().messageTime;
					}
					else
					{
						time = 0L;
					}
					// The time line shows only when a latest item with a positive time exists and
					// no contact of the row is expiring.
					if (time > 0L && !groupNode.isExpiringAny())
					{
						rowHolder.subtitleView.setVisibility(View.VISIBLE);
						long now = System.currentTimeMillis();
						Calendar last = Calendar.getInstance();
						last.setTimeInMillis(time);
						Calendar current = Calendar.getInstance();
						current.setTimeInMillis(now);
						String text;
						// today: time, this week: day name, this year: day and month, else full date
						if (current.get(Calendar.YEAR) == last.get(Calendar.YEAR) && current.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR))
						{
							text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Long.valueOf(time));
						}
						else if (current.get(Calendar.YEAR) == last.get(Calendar.YEAR) && current.get(Calendar.MONTH) == last.get(Calendar.MONTH)
								&& current.get(Calendar.WEEK_OF_MONTH) == last.get(Calendar.WEEK_OF_MONTH))
						{
							// Same year, month and week of month shows the weekday name.
							text = android.text.format.DateFormat.format("EEE", time).toString();
						}
						else if (current.get(Calendar.YEAR) == last.get(Calendar.YEAR))
						{
							// Day-first locales use the skeleton "d MMM", others "MMM d";
							// getBestDateTimePattern then adapts it to the default locale.
							char[] order = android.text.format.DateFormat.getDateFormatOrder(TrillianApplication.getInstance());
							String pattern = order != null && order.length > 0 && order[0] == 'd' ? "d MMM" : "MMM d";
							text = android.text.format.DateFormat.format(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
									pattern), time).toString();
						}
						else
						{
							text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Long.valueOf(time));
						}
						rowHolder.subtitleView.setText(text);
					}
					else
					{
						rowHolder.subtitleView.setVisibility(View.GONE);
					}
					// Name weight and badge: a pinned window shows bold, semi-bold in dark theme,
					// with a "+" badge; unread rows are bold, with the pending count as badge when
					// there is one; typing rows show "..." at normal weight; all others use normal
					// weight without a badge.
					if (groupNode.hasPinnedWindow())
					{
						if (UiResources.getInstance().isDarkTheme())
						{
							rowHolder.sessionNameView.setTypeface(Typeface.DEFAULT, semiBoldFlags);
						}
						else
						{
							rowHolder.sessionNameView.setTypeface(Typeface.DEFAULT, boldFlags);
						}
						rowHolder.countTextView.setVisibility(View.VISIBLE);
						rowHolder.countTextView.setText("+");
					}
					else if (groupNode.sumUnread() > 0)
					{
						if (UiResources.getInstance().isDarkTheme())
						{
							rowHolder.sessionNameView.setTypeface(Typeface.DEFAULT, semiBoldFlags);
						}
						else
						{
							rowHolder.sessionNameView.setTypeface(Typeface.DEFAULT, boldFlags);
						}
						if (groupNode.sumPending() > 0)
						{
							rowHolder.countTextView.setVisibility(View.VISIBLE);
							rowHolder.countTextView.setText(String.valueOf(groupNode.sumPending()));
						}
						else
						{
							rowHolder.countTextView.setVisibility(View.GONE);
						}
					}
					else if (groupNode.hasTyping())
					{
						if (UiResources.getInstance().isDarkTheme())
						{
							rowHolder.sessionNameView.setTypeface(Typeface.DEFAULT, lightFlags);
						}
						else
						{
							rowHolder.sessionNameView.setTypeface(Typeface.DEFAULT, normalFlags);
						}
						rowHolder.countTextView.setVisibility(View.VISIBLE);
						rowHolder.countTextView.setText("...");
					}
					else
					{
						if (UiResources.getInstance().isDarkTheme())
						{
							rowHolder.sessionNameView.setTypeface(Typeface.DEFAULT, lightFlags);
						}
						else
						{
							rowHolder.sessionNameView.setTypeface(Typeface.DEFAULT, normalFlags);
						}
						rowHolder.countTextView.setVisibility(View.GONE);
					}
					boolean hasPending = groupNode.sumPending() > 0;
					boolean expiring = groupNode.isExpiringAny();
					// System windows hide separator, message type and count, and tint the bottom
					// divider with a fixed colour.
					if (systemGroup)
					{
						rowHolder.separatorView.setVisibility(View.GONE);
						rowHolder.lastMessageTypeView.setVisibility(View.GONE);
						rowHolder.countTextView.setVisibility(View.GONE);
						((ContactListTreeHelper.CheckmarkDrawable) rowHolder.bottomDividerView.getBackground()).setTint(-65536);
						return;
					}
					// A visible count badge replaces the message type icon and shows a separator
					// in a fixed colour, unless the row is expiring and has no pending count.
					if (rowHolder.countTextView.getVisibility() == View.VISIBLE && (hasPending || !expiring))
					{
						rowHolder.lastMessageTypeView.setVisibility(View.GONE);
						rowHolder.separatorView.setVisibility(View.VISIBLE);
						((CardView) rowHolder.separatorView).setCardBackgroundColor(-65536);
						return;
					}
					// Otherwise a visible type icon gets a separator coloured for the theme.
					if (rowHolder.lastMessageTypeView.getVisibility() == View.VISIBLE)
					{
						rowHolder.countTextView.setVisibility(View.GONE);
						rowHolder.separatorView.setVisibility(View.VISIBLE);
						if (UiResources.getInstance().isDarkTheme())
						{
							((CardView) rowHolder.separatorView)
									.setCardBackgroundColor(TrillianApplication.getInstance().getResources().getColor(ColorIds.separatorDark));
							return;
						}
						((CardView) rowHolder.separatorView).setCardBackgroundColor(-1644826);
						return;
					}
					// With neither a badge nor an icon, the separator and count both stay hidden.
					rowHolder.separatorView.setVisibility(View.GONE);
					rowHolder.countTextView.setVisibility(View.GONE);
					return;
				}
				// Contact rows clear every window binding a recycled window row may have left,
				// then restore contact sizes and styling.
				rowHolder.historySpinnerView.setWindow(null);
				rowHolder.unreadBubbleView.setSession(null);
				rowHolder.unreadBubbleView.setVisibility(View.GONE);
				rowHolder.lastMessageTypeView.bindWindow(null);
				rowHolder.nameView.refresh(true);
				rowHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiResources.getInstance().getDimensionPixelOffset2(DimenIds.contactNameTextSize));
				rowHolder.detailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiResources.getInstance().getDimensionPixelOffset2(DimenIds.contactDetailTextSize));
				ViewGroup.LayoutParams layoutParams = rowHolder.avatarContainer.getLayoutParams();
				layoutParams.width = layoutParams.height = UiResources.getInstance().getDimensionPixelOffset2(DimenIds.contactAvatarSize);
				rowHolder.avatarContainer.setLayoutParams(layoutParams);
				rowHolder.subtitleView.setVisibility(View.GONE);
				rowHolder.unreadContainer.setVisibility(View.INVISIBLE);
				rowHolder.titleView.setVisibility(View.INVISIBLE);
				if (UiResources.getInstance().isDarkTheme())
				{
					rowHolder.nameView.setTypeface(Typeface.DEFAULT, lightFlags);
				}
				else
				{
					rowHolder.nameView.setTypeface(Typeface.DEFAULT, normalFlags);
				}
				// The check box was set from the node above, so a ticked row shows its name and
				// detail in the accent colour.
				CompoundButton checkBox = rowHolder.checkBox;
				if (checkBox != null && checkBox.isChecked())
				{
					rowHolder.nameView.setTextColor(UiResources.getInstance().getAccentColor());
					rowHolder.detailTextView.setTextColor(UiResources.getInstance().getAccentColor());
				}
				else
				{
					rowHolder.nameView.setTextColor(UiResources.getInstance().getColor2(UiResources.getInstance().isDarkTheme() ? ColorIds.nameDark : ColorIds.nameLight));
					rowHolder.detailTextView.setTextColor(UiResources.getInstance().getColor2(ColorIds.detailText));
				}
				rowHolder.subtitleView.setTextColor(primaryColor);
				return;
			}
			catch (Throwable t)
			{
				// An error marks the failure and leaves the row as far as it was bound.
				ContactListTreeView.this.renderFailed = true;
				return;
			}
		}

		/**
		 * Binds a section header: the indicator and toggle text follow the expanded state, the
		 * title is upper-cased, and padding indents 10 dp per depth, with 10 dp of top space when
		 * expanded. With mask 3 fully set the toggle is hidden and the header is not clickable.
		 */
		@Override
		public void bindGroup(ExpandableNLevelRecyclerView.NodeViewHolder holder, int position)
		{
			try
			{
				View view = holder.itemView;
				ExpandableNLevelRecyclerView.ExpandableNode node = getNode(position);
				hideCheck:
				{
					// a lone search results header is hidden
					if (getCount() == 1)
					{
						ContactList.Contact contact = ((ContactListModel.SectionNode) node).contact;
						if (contact == getModel(accountKey).searchContact)
						{
							if (view.getLayoutParams().height != 0)
							{
								view.getLayoutParams().height = 0;
								view.setLayoutParams(view.getLayoutParams());
							}
							break hideCheck;
						}
					}
					// Any other header gets wrap_content back, since a recycled header may still
					// carry the zero height.
					if (view.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT)
					{
						view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
						view.setLayoutParams(view.getLayoutParams());
					}
				}
				boolean expanded = isExpanded(node);
				ContactListHeaderHolder header = (ContactListHeaderHolder) view.getTag();
				header.indicatorView.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
				ContactList.Contact contact = ((ContactListModel.SectionNode) node).contact;
				header.titleView.setText(contact.getDisplayText().toUpperCase());
				if ((getModel(accountKey).viewFlags & 3) == 3)
				{
					header.toggleView.setVisibility(View.GONE);
				}
				else
				{
					header.toggleView.setText(expanded ? "-" : "+");
				}
				if (expanded)
				{
					view.setPadding((int) UiResources.getInstance().dpToPx(10.0F) * ((ContactListModel.SectionNode) node).depth,
							(int) UiResources.getInstance().dpToPx(10.0F), 0, 0);
				}
				else
				{
					view.setPadding((int) UiResources.getInstance().dpToPx(10.0F) * ((ContactListModel.SectionNode) node).depth, 0, 0, 0);
				}
				if ((getModel(accountKey).viewFlags & 3) == 3)
				{
					header.itemView.setClickable(false);
					header.itemView.setLongClickable(false);
					return;
				}
				header.itemView.setClickable(true);
				header.itemView.setLongClickable(true);
				return;
			}
			catch (Throwable t)
			{
				ContactListTreeView.this.renderFailed = true;
				return;
			}
		}

		/**
		 * Builds an empty contact row through the helper, passing 256 when view bit 1 is set, and
		 * returns the holder kept in the row's tag.
		 */
		@Override
		public ExpandableNLevelRecyclerView.NodeViewHolder createChildHolder(ViewGroup group)
		{
			return (ContactListTreeHelper.ContactRowHolder) ContactListTreeHelper.createContactRow(null, false, null, group,
					(getModel(accountKey).viewFlags & 1) == 1 ? 256 : 0).getTag();
		}

		/**
		 * Inflates the header layout and caches its views in the holder, which is also stored as
		 * the view's tag that bindGroup reads.
		 */
		@Override
		public ExpandableNLevelRecyclerView.NodeViewHolder createGroupHolder(ViewGroup group)
		{
			View view = (LinearLayout) inflater.inflate(LayoutIds.contactListHeader, group, false);
			ContactListHeaderHolder holder = new ContactListHeaderHolder(view);
			holder.headerContainer = (ViewGroup) view.findViewById(ViewIds.headerContainer);
			holder.titleView = (TextView) view.findViewById(ViewIds.headerTitle);
			holder.toggleView = (TextView) view.findViewById(ViewIds.headerToggle);
			holder.indicatorView = view.findViewById(ViewIds.headerIndicator);
			view.setTag(holder);
			return holder;
		}

		/**
		 * Collapsing is refused when mask 3 is fully set. Otherwise the group contact is marked
		 * collapsed and the contact list's index table is updated, but only for aliases the table
		 * already holds.
		 */
		@Override
		public boolean canCollapse(ExpandableNLevelRecyclerView.ExpandableNode node)
		{
			if ((getModel(accountKey).viewFlags & 3) == 3)
			{
				return false;
			}
			ContactListModel.ListNode section = (ContactListModel.SectionNode) node;
			if (section != null)
			{
				section.contact.setExpanded(false);
				// remember the expanded state
				Hashtable expanded = ContactList.getInstance().getIndexTable();
				if (expanded != null && section.contact.getAlias() != null && expanded.containsKey(section.contact.getAlias()))
				{
					expanded.put(section.contact.getAlias(), section.contact.isExpanded());
				}
			}
			return true;
		}

		/**
		 * Expanding is always allowed; the state is stored the same way as in canCollapse.
		 */
		@Override
		public boolean canExpand(ExpandableNLevelRecyclerView.ExpandableNode node)
		{
			ContactListModel.ListNode section = (ContactListModel.SectionNode) node;
			if (section != null)
			{
				section.contact.setExpanded(true);
				// remember the expanded state
				Hashtable expanded = ContactList.getInstance().getIndexTable();
				if (expanded != null && section.contact.getAlias() != null && expanded.containsKey(section.contact.getAlias()))
				{
					expanded.put(section.contact.getAlias(), section.contact.isExpanded());
				}
			}
			return true;
		}

		public final void refresh()
		{
		}

		/**
		 * Keeps a node's checked flag and the selection table in step with its box. Setting the
		 * value the node already has returns at once, which keeps rebinding silent. Unchecking
		 * also removes selected entries with the same name and service, the duplicates
		 * ContactNode's constructor adopts. syncSelection runs after each real change, and also
		 * when no node is set.
		 */
		public final class ContactCheckListener implements CompoundButton.OnCheckedChangeListener
		{
			ContactListModel.ContactNode node;

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked)
			{
				ContactListModel.ContactNode current = node;
				if (current != null)
				{
					if (current.checked == checked)
					{
						return;
					}
					current.checked = checked;
					if (checked)
					{
						Hashtable selected = getModel(accountKey).selectedNodes;
						ContactListModel.ListNode listNode = node;
						selected.put(listNode.contact, listNode);
					}
					else
					{
						// The keys are cloned because entries are removed while iterating.
						getModel(accountKey).selectedNodes.remove(node.contact);
						// also remove duplicates of the contact
						for (ContactList.Contact contact : (Set<ContactList.Contact>) ((Hashtable) getModel(accountKey).selectedNodes.clone()).keySet())
						{
							if (StringUtils.safeEquals(contact.getName(), node.contact.getName()) && StringUtils.safeEquals(contact.getGroup(), node.contact.getGroup()))
							{
								getModel(accountKey).selectedNodes.remove(contact);
							}
						}
					}
				}
				ContactListTreeView.this.syncSelection();
			}
		}
	}

	/**
	 * Cached views of a section header, filled in by createGroupHolder.
	 */
	private static final class ContactListHeaderHolder extends ExpandableNLevelRecyclerView.NodeViewHolder
	{
		ViewGroup headerContainer;
		TextView titleView;
		TextView toggleView;
		View indicatorView;

		public ContactListHeaderHolder(View view)
		{
			super(view);
		}
	}

	public final String getAccountKey()
	{
		return accountKey;
	}

	/** This view is the one its model currently renders into. */
	public final boolean isModelAttached()
	{
		return getModel(accountKey).listView == this;
	}

	/** Row height in dp for every row of this list (0: the rows' own height). */
	private int itemSize;

	/**
	 * Rebinds all rows, and only when the value actually changes.
	 */
	public final void setItemSize(int dp)
	{
		if (itemSize != dp)
		{
			itemSize = dp;
			refreshList();
		}
	}

	/** Set while the list's tab is hidden: layout waits until it is cleared and requestLayout runs again. */
	public boolean pendingLayout;

	/**
	 * Requests made while pendingLayout is set are dropped outright; child views' requests pass
	 * through here too, and nothing is queued for later.
	 */
	@Override
	public void requestLayout()
	{
		if (!pendingLayout)
		{
			super.requestLayout();
		}
	}

	/** Scrolls the list to the row of the contact, if it has a visible one. */
	public final void scrollToContact(ContactList.Contact contact)
	{
		// Linear scan of the snapshot rows, matching node.contact by identity; contacts inside
		// collapsed sections have no row and are not found.
		ContactListModel model = getModel(accountKey);
		for (int index = 0, count = model.countVisible(); index < count; index++)
		{
			ContactListModel.ListNode node = (ContactListModel.ListNode) model.getNodeAt(index);
			if (node != null && node.contact == contact)
			{
				scrollToPosition(index);
				return;
			}
		}
	}

	/** The tree skips hidden contacts and groups; it has no setting that shows them. */
	public static boolean showHiddenGroups()
	{
		return false;
	}

	/** Whether a group name is the catch-all "Others" group (as sent, or as shown). */
	public static boolean isOthersGroupName(String name)
	{
		// Compares case-insensitively with both the literal name and its localized string.
		return name != null && (name.equalsIgnoreCase("Others")
			|| name.equalsIgnoreCase(ThemeResources2.getInstance().getString2(R.string.TEXT__ContactListTree__Group_Others)));
	}

	/** Whether a contact sits in the "Others" group. */
	public static boolean isOthersContact(ContactList.Contact contact)
	{
		// Tests the contact's group string; a null contact gives false.
		return contact != null && isOthersGroupName(contact.getGroup());
	}
}
