/*
 * A list view that shows contacts matching a typed search pattern, ranked by how well each one
 * matches. A single static ContactListData listens to contact-list and account-option events and
 * builds a working list, elements_, by inserting each matching contact at its ranked position.
 * Events only set delayed flags, which CompleteDelayedUpdate later turns into a rebuild, a layout
 * update or an invalidate. The attached view then copies the working data into snapshot fields on
 * the UI thread, and the adapter reads only those snapshots. Because of this, a rebuild running
 * elsewhere does not change what the list is currently drawing.
 */
package com.belravo.trillian.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.belravo.trillian.android.ContactList.Contact;
import com.belravo.trillian.android.ContactListTreeHelper.ContactRowHolder;
import com.belravo.trillian.android.MessageWindows.MessageWindow;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class SearchContactListView extends ListView
	implements OnItemClickListener
	{
	
	/**
	 * Adapter over the snapshot fields of contactListData_. It also provides the letter sections
	 * used by fast scrolling.
	 */
	class MyIndexerAdapter extends BaseAdapter
		implements SectionIndexer
		{
		
		public MyIndexerAdapter(Context ctx)
			{
			}
		
		public boolean areAllItemsEnabled()
		{
			return true;
		}
		
		@Override
		public int getCount()
			{
			// Reads the snapshot, which MakeCountsSnapshot replaces on the UI thread, so the count
			// and getItem stay consistent between notifications.
			return contactListData_.elementsSnapshot_.size();
			}

		@Override
		public Object getItem(int position)
			{
			return contactListData_.elementsSnapshot_.elementAt(position);
			}

		@Override
		public long getItemId(int position)
			{
			return position;
			}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
			{
			try
				{
				// The row uses the display clone for its text and ceDisplayAvatar for its picture.
				// The avatar flag passes as 1 or 0.
				Item item = (Item) getItem(position);
				View retVal = ContactListTreeHelper.bindContactRow(item.ceDisplay, item.ceDisplayAvatar, null, false, convertView, parent, contactListData_.showAvatar_ ? 1 : 0, null);
				return retVal;
				}
			catch (Throwable e)
				{
				// Any failure while binding gives an empty ImageView instead of a crash, so a
				// broken row shows blank.
				convertView = new ImageView(getContext());
				}
			return convertView;
			}

		@Override
		public boolean hasStableIds()
			{
			return true;
			}

		@Override
		public int getPositionForSection(int sectionIndex)
			{
			try
				{
				// An index past the end makes get throw. That exception is swallowed and falls
				// through to the current selection.
				if (contactListData_.elementBlocksSortedSnapshot_.get(sectionIndex) != null)
					{
					return contactListData_.elementBlocksSortedSnapshot_.get(sectionIndex).pos;
					}
				}
			catch (Throwable e)
				{
				}
			// Fallback used when the section has no block or the lookup failed.
			return getSelectedItemPosition();
			}

		@Override
		public int getSectionForPosition(int position)
			{
			// Returns 0 for every position, so each row reports the first section.
			return 0;
			}

		@Override
		public Object[] getSections()
			{
			// May be null when no snapshot array has been taken yet.
			return contactListData_.elementBlocksSortedArraySnapshot_;
			}
		}
	
	/**
	 * One list row. ce is the contact used for ranking and for click and menu actions. ceDisplay
	 * supplies the row text, and ceDisplayAvatar supplies the picture.
	 */
	private static class Item
		{
		public Item(Contact entry, Contact entryDisplay, Contact entryDisplayAvatar)
			{
			ce = entry;
			ceDisplay = entryDisplay;
			ceDisplayAvatar = entryDisplayAvatar;
			}

		Contact ceDisplay;
		Contact ceDisplayAvatar;
		Contact ce;
		}

	/**
	 * Process-wide data shared by every SearchContactListView through the static contactListData_.
	 * Only one view is attached at a time and receives update requests.
	 */
	static final class ContactListData
		implements ContactList.ContactListListener, AstraAccountProfile.EventListener
		{
		private ContactListData()
			{
			// Registration happens once, when the static instance is created, and is never undone
			// in this class.
			ContactList.getInstance().addListener(this);
			AstraAccountProfile.GetInstance().AddListener(this);
			}

		public final void AttachView(SearchContactListView view)
			{
			// Replaces any previously attached view.
			attachedView_ = view;
			}

		public final void DettachView(SearchContactListView view)
			{
			// Clears only when the same view detaches, so an older view going away does not detach
			// its replacement.
			if (attachedView_ == view)
				{
				attachedView_ = null;
				}
			}

		public final boolean HasAttachedView()
			{
			return attachedView_ != null;
			}

		/**
		 * Start position of the rows for one letter. toString gives the letter, which the
		 * fast-scroll overlay shows as the section label.
		 */
		class ElementBlock
			{
			public ElementBlock(char blockLetter, int blockPos)
				{
				letter = blockLetter;
				pos = blockPos;
				letterStr = String.valueOf(letter);
				}

			@Override
			public String toString()
				{
				return letterStr;
				}

			int pos;
			char letter;
			private String letterStr;
			}

		
		/**
		 * Pending-work flags set by events. CompleteDelayedUpdate handles them in priority order:
		 * rebuild first, then layout, then invalidate.
		 */
		private boolean delayedRebuild_ = false;
		private boolean delayedUpdateLayout_ = false;
		private boolean delayedInvalidate_ = false;
		/**
		 * Set by StopCurrentRebuildOperation and returned from the iteration callbacks, so that
		 * setting it stops both iterations early.
		 */
		boolean cancelledRebuildOfTree_ = false;
		/**
		 * While true, a posted full update skips taking a snapshot, so a half-built list is never
		 * shown.
		 */
		private boolean isInRebuildOfTree_ = false;
		
		private String searchPattern_;
		String searchPatternSnapshot_;
		SearchContactListView attachedView_;
		private boolean showAvatar_ = true;
		
		/**
		 * Keys are "group:name" lower-cased with Locale.US. They record every contact already
		 * listed so the same contact is not added twice.
		 */
		private Hashtable<String, Contact> addedContacts_ = new Hashtable<>();
		
		private Vector<Item> elements_ = new Vector<Item>();
		Vector<Item> elementsSnapshot_ = new Vector<Item>();

		private Hashtable<Character, ElementBlock> elementBlocks_ = new Hashtable<Character, ElementBlock>(50);
		Hashtable<Character, ElementBlock> elementBlocksSnapshot_ = new Hashtable<Character, ElementBlock>(50);

		private ArrayList<ElementBlock> elementBlocksSorted_ = new ArrayList<ElementBlock>();
		ArrayList<ElementBlock> elementBlocksSortedSnapshot_ = new ArrayList<ElementBlock>();

		private Object[] elementBlocksSortedArray_;
		Object[] elementBlocksSortedArraySnapshot_;
		
		@SuppressLint("DefaultLocale")
		public final void SetSearchPattern(String searchPattern)
			{
			// An empty pattern is treated like null, which means no search. Rebuilding with null
			// leaves the list empty.
			if (searchPattern != null && searchPattern.length() <= 0) searchPattern = null;
			
			// The comparison ignores case, so changing "Bob" to "bob" does not trigger a rebuild.
			// The stored pattern is lower-cased for substring matching.
			if (!Utils.strEqualIgnoreCase(searchPattern_, searchPattern))
				{
				searchPattern_ = searchPattern != null ? searchPattern.toLowerCase() : null;
				RebuildTree();
				}
			}
		
		@SuppressLint("DefaultLocale")
		private final boolean IsMatchWithSearchPattern(Contact ce)
			{
			// A substring match on either the display text or the name. searchPattern_ must be
			// non-null here, and RebuildTree only calls ProcessContact when it is.
			return ce.getDisplayText().toLowerCase().indexOf(searchPattern_) >= 0 || ce.getName().toLowerCase(Locale.US).indexOf(searchPattern_) >= 0;
			}
			
		public final void SetShowAvatar(boolean showAvatar)
			{
			 if (showAvatar_ != showAvatar)
				 {
				 showAvatar_ = showAvatar;
				 
				 // Avatar visibility changes every row, so a full update is pushed at once rather
				 // than delayed.
				 Invalidate(false);
				 }
			}
		
		@Override
		public void onContactListReset()
			{
			// Ignored unless logged in. Otherwise the working data is cleared and the attached
			// view is refreshed at once.
			if (TrillianAPI.GetInstance().IsAstraLoggedIn() == false) return ;

			ClearCLPart();

			if (attachedView_ == null) return ;
			Invalidate(false);
			}

		@Override
		public void onContactNicknameChanged(Contact ce)
			{
			if (!ContactList.getInstance().isReady())
				{
				delayedRebuild_ = true;
				}
			}

		@Override
		public void onContactAvatarUpdated(Contact ce)
			{
			if (!ContactList.getInstance().isReady())
				{
				// Only marks a pending invalidate. It takes effect at the next
				// CompleteDelayedUpdate.
				Invalidate(true);
				}
			}

		@Override
		public void onAvatarUpdated2(Contact ce)
			{
			}

		@Override
		public void onStatusUpdated(Contact ce)
			{
			if (!ContactList.getInstance().isReady())
				{
				Invalidate(true);
				}
			}

		@Override
		public void onStatusMessageUpdated(Contact ce)
			{
			if (!ContactList.getInstance().isReady())
				{
				Invalidate(true);
				}
			}

		@Override
		public void onServerGroupUpdated(Contact ce)
			{
			// Structural changes only mark a rebuild. The rebuild runs when the batch completes,
			// so a burst of events causes one rebuild.
			delayedRebuild_ = true;
			}

		@Override
		public void onContactGroupChanged(Contact group)
			{
			}

		@Override
		public void onDisableRemoveStuffUpdated(Contact ce)
			{
			}

		@Override
		public void onContactRenamed(Contact ce)
			{
			}

		@Override
		public void onContactAliasChanged(Contact c, String oldUsername, String newUsername)
			{
			delayedRebuild_ = true;
			}

		@Override
		public void onContactAdded(Contact ce)
			{
			delayedRebuild_ = true;
			}

		@Override
		public void onContactRemoved(Contact ce)
			{
			delayedRebuild_ = true;
			}

		@Override
		public void onContactMoved(Contact ce, Contact oldParent, Contact newParent)
			{
			}

		@Override
		public void onContactBlocked(Contact ce)
			{
			}

		@Override
		public void onContactIdleChanged(Contact ce)
			{
			}

		@Override
		public void onContactMuted(Contact ce)
			{
			}

		@Override
		public void onBatchOperationsComplete()
			{
			// Point at which the delayed flags set by the events above are acted on.
			CompleteDelayedUpdate();
			}

		@Override
		public void onContactListLoaded()
			{
			RebuildTree();
			}

		@Override
		public void OnOptionSetValue(String option, String value)
			{
			if (option.equals("Account.ShowAvatar"))
				{
				// A value of "1" shows avatars. Any other value hides them.
				SetShowAvatar(value.equals("1"));
				}
			}

		@Override
		public void OnFinishBatchOptionSetValue(boolean isOnAccountDataLoadingStage)
			{
			// Skipped while account data is still loading. Otherwise the pending work runs on a
			// job thread, not on the caller's thread.
			if (!isOnAccountDataLoadingStage)
				{
				JobThreads.Run(new Runnable()
					{
					@Override
					public void run()
						{
						CompleteDelayedUpdate();
						}
					});
				}
			}			
		
		public void CompleteDelayedUpdate()
			{
			// A rebuild ends in a full update, so it also clears the two lower-priority flags.
			if (delayedRebuild_)
				{
				delayedRebuild_ = false;
				delayedUpdateLayout_ = false;
				delayedInvalidate_ = false;
				RebuildTree();
				}
			else if (delayedUpdateLayout_)
				{
				delayedUpdateLayout_ = false;
				delayedInvalidate_ = false;
				if (attachedView_ != null) attachedView_.OnDataFullUpdate();
				}
			else if (delayedInvalidate_)
				{
				delayedInvalidate_ = false;
				if (attachedView_ != null) Invalidate(false);
				}
			}
		
		public final void StopCurrentRebuildOperation()
			{
			cancelledRebuildOfTree_ = true;
			}
			
			/**
			 * Rebuilds elements_ from scratch for the current pattern and then asks the attached
			 * view to show it.
			 */
			public final void RebuildTree()
				{
				try
					{
					isInRebuildOfTree_ = true;
					
					cancelledRebuildOfTree_ = false;
					
					delayedRebuild_ = false;
					delayedUpdateLayout_ = false;
					delayedInvalidate_ = false;
					
					// Clears the working list and duplicate keys. Snapshots are untouched, so the
					// screen keeps its old rows until the next snapshot.
					ClearCLPart();
					
					if (searchPattern_ != null)
						{	
						// add non-trillian contacts from address book
						PhoneAddressBookStuff.IterateNonTrillianContacts(new PhoneAddressBookStuff.Iterator()
						{
						@Override
						public boolean OnEntry(final PhoneAddressBookStuff.Contact contact)
							{
							// Address-book entries are processed first. Duplicate detection keeps
							// the first contact added under a key, so an address-book entry wins
							// over a later contact with the same group and name.
							ProcessContact(contact.ce);
							return cancelledRebuildOfTree_;
							}
						});
						
						// add contacts
						ContactList.getInstance().forEachContactAll(new ContactList.ContactFilter()
						{
						@Override
						public boolean matches(Contact contact)
							{
							// A contact qualifies if its medium is supported and has an online
							// connection, or if it is a meta contact with a connected sub-contact.
							if (
								   (TrillianAPI.GetInstance().IsSupportedMedium(contact.getGroup()) && ConnectionManager.getInstance().getOnlineConnectionFor(contact.getGroup()) != null) 
								|| (contact.isMultiChat() && ContactList.getInstance().hasConnectedSubContact(contact))
								)
								ProcessContact(contact);
							return cancelledRebuildOfTree_;
							}
						});
						}
		
					// A cancelled rebuild returns without notifying the view. The finally block
					// still clears the in-rebuild flag.
					if (cancelledRebuildOfTree_) return ;
					
					isInRebuildOfTree_ = false;

					if (attachedView_ != null) attachedView_.OnDataFullUpdate();
					}
				finally
					{
					isInRebuildOfTree_ = false;
					}
				}
			
				/**
				 * Adds one contact as a row if it matches and has not been listed yet. It builds a
				 * display clone that keeps the contact's user data.
				 */
				final void ProcessContact(Contact ce)
					{
					if (HasAddedClones(ce, elements_)) return ;
					
					if (!IsMatchWithSearchPattern(ce))
						{
						return ;
						}
					
					// Records the original contact's key before choosing the row contact, so the
					// original is treated as listed too.
					addedContacts_.put((ce.getGroup() + ":" + ce.getName()).toLowerCase(Locale.US), ce);
					
					Contact ceRes = ce;
					Contact ceDisplay = null;
					Contact ceDisplayAvatar = ce;
					
					if (ce.isMultiChat())
						{
						// For a meta contact, the row represents its top child, shown with the
						// meta contact's display text.
						Contact ceTop = ceRes = GetTopContactInMeta(ce);
						
						ceDisplay = new Contact(ceTop.getGroup(), ceTop.getName(), ceTop.getService(), ce.getDisplayText(), null, null, ceTop.getStatus(), ceTop.getName(), null);
						ceDisplay.setUserData(ce.getUserData());
						
						}
					else if (ce.getParent() != null && ce.getParent().isMultiChat())
						{
						// The top child of a meta contact takes its parent's display text and
						// avatar, so it looks like the meta row. Other children keep their own
						// text.
						if (GetTopContactInMeta(ce.getParent()) == ce)
							{
							ceDisplay = new Contact(ce.getGroup(), ce.getName(), ce.getService(), ce.getParent().getDisplayText(), null, null, ce.getStatus(), ce.getName(), null);
							ceDisplay.setUserData(ce.getUserData());
							ceDisplayAvatar = ce.getParent();
							}
						else
							{
							ceDisplay = new Contact(ce.getGroup(), ce.getName(), ce.getService(), ce.getDisplayText(), null, null, ce.getStatus(), ce.getName(), null);
							ceDisplay.setUserData(ce.getUserData());
							}
						}
					else if (ce.getUserData() instanceof PhoneAddressBookStuff.Contact)
						{
						// Address-book entries show the localized address-book medium name where
						// other rows show the contact name.
						ceDisplay = new Contact(ce.getGroup(), ce.getName(), ce.getService(), ce.getDisplayText(), null, null, ce.getStatus(), ResourcesStuff.GetInstance().GetString(R.string.TEXT__MEDIUM_NAME__AddressBook), null);
						ceDisplay.setUserData(ce.getUserData());
						}
					else
						{
						ceDisplay = new Contact(ce.getGroup(), ce.getName(), ce.getService(), ce.getDisplayText(), null, null, ce.getStatus(), ce.getName(), null);
						ceDisplay.setUserData(ce.getUserData());
						}
					
					// Also records the key of the row contact. For a meta contact this is the top
					// child, so that child is later detected as a duplicate.
					addedContacts_.put((ceRes.getGroup() + ":" + ceRes.getName()).toLowerCase(Locale.US), ceRes);
					
					AddEntrySortBySearchPattern(elements_, ceRes, ceDisplay, ceDisplayAvatar, 0, elements_.size());
					}
			
				/**
				 * Relevance score used to rank rows. Tiers are 100 apart and status plus kind adds
				 * at most 45, so the match tier always decides first, then status (steps of 10),
				 * then kind (3 to 5). For example, an online, unpinned, non-meta contact "Ann Lee"
				 * with pattern "lee" matches as a whole word at index 4, giving 400 + 40 + 3 =
				 * 443.
				 */
				@SuppressLint("DefaultLocale")
				private final static int GetSortValueBySearchPattern(Contact ceElm)
					{
					int res = 0;
					
					if (contactListData_.searchPattern_ == null)
						{
						// With no pattern every contact scores 0.
						return res;
						}
					
					try
						{
						if (Utils.strEqualIgnoreCase(ceElm.getStatus(), "online"))
							{
							res += 40;
							}
						else if (Utils.strEqualIgnoreCase(ceElm.getStatus(), "away"))
							{
							res += 30;
							}
						else if (Utils.strEqualIgnoreCase(ceElm.getStatus(), "busy"))
							{
							res += 20;
							}
						else if (Utils.strEqualIgnoreCase(ceElm.getStatus(), "dnd") || Utils.strEqualIgnoreCase(ceElm.getStatus(), "do not disturb"))
							{
							res += 20;
							}
						else if (Utils.strEqualIgnoreCase(ceElm.getStatus(), "mobile"))
							{
							res += 10;
							}
						
						if (MessageWindows.GetInstance().IsContactPinned(ceElm))
							{
							res += 5;
							}
						else if (ceElm.isMultiChat() || (ceElm.getParent() != null && ceElm.getParent().isMultiChat() && ceElm == GetTopContactInMeta(ceElm.getParent())))
							{
							res += 4;
							}
						else
							{
							res += 3;
							}
						
						// An exact name or display-text match, ignoring case, scores 500 and skips
						// the substring tiers.
						if (Utils.strEqualIgnoreCase(ceElm.getName(), contactListData_.searchPattern_) || Utils.strEqualIgnoreCase(ceElm.getDisplayText(), contactListData_.searchPattern_))
							{
							res += 500;
							}
						else
							{
							int p = ceElm.getName().toLowerCase(Locale.US).indexOf(contactListData_.searchPattern_);
							if (p >= 0)
								{
								// A whole word (bounded by the string edges or spaces) scores 400,
								// a prefix 300, a word start 200, and anything else 100.
								if ( (p == 0 || Character.isSpace(ceElm.getName().charAt(p - 1))) && ((contactListData_.searchPattern_.length() + p) == ceElm.getName().length() || Character.isSpace(ceElm.getName().charAt(p + contactListData_.searchPattern_.length())) ) )
									res += 400;
								else if (p == 0)
									res += 300;
								else if (Character.isSpace(ceElm.getName().charAt(p - 1)))
									res += 200;
								else
									res += 100;
								}
							else
								{
								// The display text is tried only when the name does not contain
								// the pattern, and it uses the same tiers.
								p = ceElm.getDisplayText().toLowerCase().indexOf(contactListData_.searchPattern_);
								if (p >= 0)
									{
									if ( (p == 0 || Character.isSpace(ceElm.getDisplayText().charAt(p - 1))) && ((contactListData_.searchPattern_.length() + p) == ceElm.getDisplayText().length() || Character.isSpace(ceElm.getDisplayText().charAt(p + contactListData_.searchPattern_.length())) ) )
										res += 400;
									else if (p == 0)
										res += 300;
									else if (Character.isSpace(ceElm.getDisplayText().charAt(p - 1)))
										res += 200;
									else
										res += 100;
									}
								}
							}
						}
					catch (Throwable e)
						{
						}
					
					return res;
					}
			
				// binary insertion: higher sort values first, equal values ordered by display name
				private final static void AddEntrySortBySearchPattern(Vector<Item> containerInParent, Contact ceElm, Contact ceElmDisplay, Contact ceElmDisplayAvatar, int startInd, int endInd)
					{
					// Keeps the container in descending score order over the half-open range from
					// startInd to endInd. Scores are recomputed on each comparison, so they
					// reflect the contact's state at the time of insertion.
					if (startInd != endInd)
						{
						int sz = containerInParent.size();
										
						int vCe = GetSortValueBySearchPattern(ceElm);
										
						int res;
						int p;
						while (startInd < endInd)
							{
							// res is 1 when the new entry scores lower than the middle row and so
							// belongs after it.
							p = (startInd + endInd) / 2;
							Item ceMid = containerInParent.elementAt(p);
							int valCeMid = GetSortValueBySearchPattern(ceMid.ce);
											
							if (vCe < valCeMid)
								res = 1;
							else if (vCe == valCeMid)
								res = 0; 	// will resolve by name
							else
								res = -1;
							
							// Once the range has shrunk so that the midpoint is the start, the
							// entry goes either at the end of the range or at its start.
							if (p == startInd)
								{
								if (res > 0)
									containerInParent.insertElementAt(new Item(ceElm, ceElmDisplay, ceElmDisplayAvatar), endInd);
								else
									containerInParent.insertElementAt(new Item(ceElm, ceElmDisplay, ceElmDisplayAvatar), startInd);
								return ;
								}

							if (res > 0)
								{
								startInd = p;
								}
							else if (res < 0)
								{
								endInd = p;
								}
							else // if (res == 0)
								{
								// go back to the first item with the same value
								p--;
								// Equal scores form a run. The entry is placed inside it in
								// ascending display-text order, ignoring case.
								while (p >= 0 && GetSortValueBySearchPattern(containerInParent.elementAt(p).ce) == vCe)
									{
									p--;
									}
								p++;
								
								// among the items with the same value, skip those with lesser names
								String ceName = ceElm.getDisplayText();
								// sz is the size before insertion. The scan stops at the first row
								// with a different score or a name that is not less than the new
								// one.
								while (p < sz && GetSortValueBySearchPattern(containerInParent.elementAt(p).ce) == vCe && Utils.compareToIgnoreCase(ceName, containerInParent.elementAt(p).ceDisplay.getDisplayText()) > 0)
									{
									p++;
									}
											
								containerInParent.insertElementAt(new Item(ceElm, ceElmDisplay, ceElmDisplayAvatar), p);
								return ;
								}
							}
						}
					else
						{
						// With an empty range, such as the first row added, the entry goes at
						// startInd directly.
						containerInParent.insertElementAt(new Item(ceElm, ceElmDisplay, ceElmDisplayAvatar), startInd);
						}
					}
			
				/**
				 * Binary insertion by display text, ascending and ignoring case. It returns the
				 * index where the entry was placed, or -1 if the loop ends without inserting.
				 */
				private final static int AddEntrySortByName(Vector<Item> container, Contact ce, Contact ceDisplay, Contact ceDisplayAvatar, int startInd, int endInd)
					{
					if (startInd == endInd)
						{
						container.insertElementAt(new Item(ce, ceDisplay, ceDisplayAvatar), startInd);
						return startInd;
						}
					
					int res;
					int p;
					String ceName = ce.getDisplayText();
					while (startInd < endInd)
						{
						p = (startInd + endInd) / 2;
						Item ceMid = container.elementAt(p);
						res = Utils.compareToIgnoreCase(ceName, ceMid.ceDisplay.getDisplayText());
						
						if (p == startInd)
							{
							if (res > 0)
								{
								container.insertElementAt(new Item(ce, ceDisplay, ceDisplayAvatar), endInd);
								return endInd;
								}
							else
								{
								container.insertElementAt(new Item(ce, ceDisplay, ceDisplayAvatar), startInd);
								return startInd;
								}
							}

						if (res > 0)
							{
							startInd = p;
							}
						else if (res < 0)
							{
							endInd = p;
							}
						else // if (res == 0)
							{
							container.insertElementAt(new Item(ce, ceDisplay, ceDisplayAvatar), p);
							return p;
							}
						}
					
					return -1;
					}
			
			
			/**
			 * Status weight used to pick a meta contact's representative: online 10, away 5, other
			 * 2, offline 0.
			 */
			private final static int GetContactInMetaWeight(Contact ce)
				{
				if (Utils.strEqualIgnoreCase("online", ce.getStatus())) return 10;
				else if (Utils.strEqualIgnoreCase("away", ce.getStatus())) return 5;
				else if (Utils.strEqualIgnoreCase("offline", ce.getStatus())) return 0;
				else return 2;
				}

			/**
			 * Returns the child with the highest weight, skipping non-contact children. On a tie
			 * the first such child is kept. It returns null when no child qualifies or on any
			 * exception. For example, with children away, online and online, the first online
			 * child is returned.
			 */
			private final static Contact GetTopContactInMeta(Contact meta)
				{
				Contact res = null;
				try
					{
					Vector<Contact> v = meta.getChildren();
					int w;
					int wCurMax = -1;
					for (Contact child : v)
						{
						if (!child.isContact()) continue ;
						
						w = GetContactInMetaWeight(child);
						if (w > wCurMax)
							{
							res = child;
							wCurMax = w;
							}
						}
					}
				catch (Throwable e)
					{
					}
				return res;
				}
			
			/**
			 * True when this contact, or its meta-contact counterpart, was already recorded in
			 * addedContacts_. For a meta contact it checks the top child's key, and for a top
			 * child it checks the parent's key.
			 */
			private boolean HasAddedClones(Contact ce, Vector<Item> container)
				{
				Contact ceClone = addedContacts_.get((ce.getGroup() + ":" + ce.getName()).toLowerCase(Locale.US));
				if (ceClone == null)
					{
					try
						{
						if (ce.isMultiChat())
							{
							Contact ceTopContact = GetTopContactInMeta(ce);
							if (ceTopContact == null) return false;
							
							ceClone = addedContacts_.get((ceTopContact.getGroup() + ":" + ceTopContact.getName()).toLowerCase(Locale.US));
							if (ceClone != null) return true;
							}
						else
							if (ce.getParent() != null && ce.getParent().isMultiChat())
								{
								if (GetTopContactInMeta(ce.getParent()) == ce)
									{
									ceClone = addedContacts_.get((ce.getParent().getGroup() + ":" + ce.getParent().getName()).toLowerCase(Locale.US));
									if (ceClone != null) return true;
									}
								}
						}
					catch (Throwable e)
						{
						}
					return false;
					}
				return true;
				}
			
			/**
			 * When true, only a pending invalidate is marked. When false, a full update is posted
			 * now to the attached view.
			 */
			public final void Invalidate(boolean onlyVisibleItemsProc)
				{
				if (onlyVisibleItemsProc)
					{
					delayedInvalidate_ = true;
					}
				else
					{
					if (attachedView_ != null) attachedView_.OnDataFullUpdate();
					}
				}
			
			/**
			 * Clears all working state and the search pattern, for example on log-off.
			 */
			public final void Reset()
				{
				elementBlocksSortedArray_ = null;
				elementBlocksSorted_.clear();
				elements_.removeAllElements();
				elementBlocks_.clear();
				
				addedContacts_.clear();
				
				cancelledRebuildOfTree_ = false;
				isInRebuildOfTree_ = false;
				
				searchPattern_ = null;
				
				delayedRebuild_ = false;
				delayedUpdateLayout_ = false;
				delayedInvalidate_ = false;
				
				// With no view attached the snapshots are cleared at once. Otherwise the view is
				// detached and the snapshots cleared on the UI thread, where the adapter reads
				// them.
				if (attachedView_ == null)
					{
					elementBlocksSortedArraySnapshot_ = null;
					elementBlocksSortedSnapshot_.clear();
					elementsSnapshot_.clear();
					elementBlocksSnapshot_.clear();
					searchPatternSnapshot_ = null;
					}
				else
					{
					ActivityQueue.GetInstance().PostToUIThread(new Runnable()
					{
					@Override
					public void run()
						{
						attachedView_ = null;
						
						elementBlocksSortedArraySnapshot_ = null;
						elementBlocksSortedSnapshot_.clear();
						elementsSnapshot_.clear();
						elementBlocksSnapshot_.clear();
						searchPatternSnapshot_ = null;
						}
					});
					}
				}
			
			public void ClearCLPart()
				{
				elementBlocksSortedArray_ = null;
				elementBlocksSorted_.clear();
				elements_.removeAllElements();
				elementBlocks_.clear();
				
				addedContacts_.clear();
				
				// Marks a layout update so that CompleteDelayedUpdate pushes the emptied list to
				// the view.
				delayedUpdateLayout_ = true;
				}
			
			/**
			 * Copies the working data into the snapshot fields that the adapter reads. elements_
			 * is copied as a Vector clone, so later insertions do not reach the snapshot.
			 */
			public void MakeCountsSnapshot(boolean forceFull)
				{
				try
					{
					searchPatternSnapshot_ = searchPattern_;
					
					elementsSnapshot_ = (Vector<Item>)elements_.clone();
					
					// A full copy replaces all block structures. A partial copy keeps the
					// snapshot's block array and only updates its positions.
					if (forceFull)
						{
						elementBlocksSnapshot_ = (Hashtable<Character, ElementBlock>)elementBlocks_.clone();
						elementBlocksSortedSnapshot_ = (ArrayList<ElementBlock>)elementBlocksSorted_.clone();
						elementBlocksSortedArraySnapshot_ = elementBlocksSortedArray_;
						}
					else
						{
						if (elementBlocksSortedArraySnapshot_ == null || elementBlocksSortedArray_ == null)
							return ;
						
						int index1 = 0, index2 = 0;
						int sz1 = elementBlocksSortedArraySnapshot_.length, sz2 = elementBlocksSortedArray_.length;
						int lastPos = 0;
						ElementBlock e1, e2;
						
						// Walks both letter-sorted arrays together. A shared letter takes the new
						// position. A letter found only in the snapshot gets the position of the
						// last shared letter.
						while (index1 < sz1 && index2 < sz2)
							{
							e1 = (SearchContactListView.ContactListData.ElementBlock) elementBlocksSortedArraySnapshot_[index1];
							e2 = (SearchContactListView.ContactListData.ElementBlock) elementBlocksSortedArray_[index2];
	
							if (e1.letter == e2.letter)
								{
								lastPos = e1.pos = e2.pos;
								
								index1++;
								index2++;
								}
							else if (e1.letter < e2.letter)
								{
								e1.pos = lastPos;
								
								index1++;
								}
							else if (e1.letter > e2.letter)
								{
								e1.pos = lastPos;
	
								index2++;
								}
							}
						}
					}
				catch (Throwable e)
					{
					}
				}
		}
	
	/**
	 * Attaches this view as the data's target and schedules a snapshot and redraw.
	 */
	public final void AttachViewToData()
	{
		contactListData_.AttachView(this);
		OnDataFullUpdate();
	}
	
	public final void DettachViewFromData()
	{
		contactListData_.DettachView(this);
	}
	
	/**
	 * Static because the data outlives any single view.
	 */
	public final static void OnLoggedOff()
		{
		contactListData_.Reset();
		}
		
	public void OnDataFullUpdate()
	{
		// All snapshot work runs on the UI thread, so the adapter never sees the snapshot fields
		// change in the middle of a layout pass.
		ActivityQueue.GetInstance().PostToUIThread(new Runnable()
		{
		@Override
		public void run()
			{
				// Dropped if no view is attached or a rebuild is in progress. The rebuild itself
				// requests a new update when it finishes.
				if (!contactListData_.HasAttachedView()) return ;
				if (contactListData_.isInRebuildOfTree_) return ;
				contactListData_.MakeCountsSnapshot(false);
				
				wasUICollision_ = false;
				
				adapter_.notifyDataSetChanged();
			}
		});
	}
	
	public final void StopCurrentRebuildOperation()
		{
		contactListData_.StopCurrentRebuildOperation();
		}

	public final void SetSearchPattern(String pattern)
		{
		contactListData_.SetSearchPattern(pattern);
		}
	
	 protected void onDraw(Canvas canvas)
		{
		// When the flag is set, a fresh full update is requested before drawing.
		if (wasUICollision_)
			{
			OnDataFullUpdate();
			}
		
		super.onDraw(canvas);
		}
		
	private MyIndexerAdapter adapter_;
	
	private OnItemClickListener customOnItemClickListener_;
	
	private boolean wasUICollision_ = false;
	
	/**
	 * Shared by every instance, so all search views show the same results.
	 */
	private static ContactListData contactListData_ = new ContactListData();
	
	
	public SearchContactListView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		
		// A full snapshot first gives the adapter data and section arrays before any view is
		// attached.
		contactListData_.MakeCountsSnapshot(true);
		
		adapter_ = new MyIndexerAdapter(context);
		
		setAdapter(adapter_);
		setFastScrollEnabled(true);
		
		// Uses super so this view stays the ListView's click listener. The override below stores
		// outside listeners separately.
		super.setOnItemClickListener(this);
		
		setOnCreateContextMenuListener(
			new OnCreateContextMenuListener()
			{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo)
				{
				try
					{
					AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
					// A negative position means the press was not on a row, so no menu is built.
					if (info.position >= 0)
						{
						Item item = (Item) adapter_.getItem(info.position);
						
						menu.setHeaderTitle(item.ce.getDisplayText());
						
						ContactListTreeHelper.buildContactMenu((Activity) getContext(), item.ce, null, menu, null, contactListData_.showAvatar_ ? 1 : 0);
						}
					}
				catch (Throwable e)
					{
					}
				}
			}
		);
		}
	
	@Override
	public void setOnItemClickListener(OnItemClickListener listener)
		{
		// Only this view itself is passed to ListView. Any other listener is kept and called after
		// the built-in handling.
		if (listener == this)
			super.setOnItemClickListener(listener);
		else
			customOnItemClickListener_ = listener;
		}

	@Override
	public void onItemClick(AdapterView<?> parent, View item, int position, long id)
		{
		try
			{
			Object tag = item.getTag();
			// Only rows inflated with a ContactRowHolder tag respond to a click. The hosting Activity
			// is finished once the invite screen or the message window has been shown.
			if (tag instanceof ContactRowHolder)
				{
				Item it = (Item) adapter_.getItem(position);
				if (it.ce.getUserData() instanceof PhoneAddressBookStuff.Contact)
					{
					InviteContactByPhoneScreen.setContact(ContactsSync.findContactById(((PhoneAddressBookStuff.Contact) it.ce.getUserData()).GetDBContactID()));
	
					((Activity) getContext()).finish();
					}
				else
					{
					MessageWindow wnd = MessageWindows.GetInstance().RequestForWindow(it.ce);
					if (wnd.show()) ((Activity) getContext()).finish();
					}
				}
			}
		catch (Throwable e)
			{
			}
		
		// The outside listener runs after the built-in handling, even if that handling threw. Its
		// own exceptions are swallowed.
		if (customOnItemClickListener_ != null)
			{
			try
				{
				customOnItemClickListener_.onItemClick(parent, item, position, id);
				}
			catch (Throwable e)
				{
				}
			}
		}
	}
