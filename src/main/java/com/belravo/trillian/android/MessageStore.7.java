package com.belravo.trillian.android;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import java.util.Vector;

abstract class MessageStore implements View.OnCreateContextMenuListener
{	
	private static final int CHAT_HEIGHT_TYPE = ActivityQueue.nextRequestCode();
	
	private static int s_leftPadding = 10;
	private static int defaultSpacing = 20;
	private static int s_baseMargin = 0;
	private static int s_avatarRightMargin = 5;
	private static int s_avatarWidth = 15;
	private static int s_avatarHeight = 15;
	/**
	 * Loaded once at class load. The drawable must be a BitmapDrawable, or this cast fails during
	 * class initialization.
	 */
	private static Bitmap s_defaultAvatarBitmap = ((BitmapDrawable)TrillianApplication.getInstance().getResources().getDrawable(ResourceIds.resourceIdLowerZ2)).getBitmap();
	private static SpinAnimation s_spinAnimation = new SpinAnimation();
	
	private static int[] darkPalette = new int[] { -14406835, -14398159, -12628700, -14401715, -11721665, -13939420, -11718364, -13556659, -11721685, -11712988, -14398138, -12180403 };
	private static int[] bubblePalette = new int[] { -6971728, -6901605, -5591147, -6968657, -5270102, -6377323, -5203050, -6580560, -5204578, -5199723, -6967128, -5728848 };

	public static final boolean DEBUG_LAYOUT;
	private static final int DEFAULT_STYLE;

	private StyledTextPaint defaultIcon;
	private MessagesView messagesView;
	private StyledTextPaint bubbleBackground;
	private int bubbleWidth;
	private Object backingList;
	private ChatMessageItem activeItem;
	private int layoutOffset;
	private int layoutTop;
	private StyledTextPaint bubbleBackground2;
	private StyledTextPaint incomingPaint;
	private StyledTextPaint headerBackground;
	boolean destroyed = false;
	private ConversationListener listener = new ConversationListener();
	/**
	 * Most methods lock this vector while walking it.
	 */
	private Vector items = new Vector<>();
	protected int dualSelectIndex = -1;
	protected long createdTime = System.currentTimeMillis();
	protected long lastUpdateTime = System.currentTimeMillis();
	protected long flingStart = 0L;
	protected float fontScale = 0.0F;
	protected int anchorOffset = 0;
	protected boolean autoScroll = true;
	protected int firstIndex = -1;
	protected int bottomVisibleIndex = -1;
	protected int hoverIndex = -1;
	protected boolean autoScroll2 = true;
	protected int activeIndex = -1;
	
	private final int bubbleMargin;
	private final int avatarWidth;
	private final int errorType;
	private final int editedType;
	private final int innerPadding;
	private final int headerType;
	private final int footerType;
	private final int headerHeight;
	private final int footerHeight;
	private final int groupType;
	private final int avatarType;
	private final int cornerRadius;

	private boolean hasPendingSkin;
	private boolean hasDrag;
	private Vector itemList;
	private boolean clickPending;
	private int firstVisibleIndex;
	private boolean mLongPressed;
	private boolean batchMode;
	private Vector visibleItems;
	private Vector leftIcons;
	private Vector imageItems;
	private Vector pendingItems;
	private boolean attached;
	private Vector changedItems;
	private MessageWindows.MessageWindow chatManager;
	private boolean isTablet;
	private int viewWidth;
	private ChatMessageItem firstItem;
	private ChatMessageItem ignoredMessage;

	/**
	 * The text and time saved here are what retry and cancel restore.
	 */
	private class PendingEdit
	{
		ChatMessageItem message;
		String text;
		long time;
	}

	/**
	 * Reads one serialized block that starts at pos. It replaces all items and returns the
	 * position just past what it read. A '\0' at pos marks an empty block, which leaves the store
	 * empty and consumes one char. Otherwise it reads two longs, a count, and that many records,
	 * each tagged 't' or 'm'. Any other tag consumes only the tag char. Any throwable is logged
	 * and rethrown.
	 */
	public int parseMessages(String messages, int pos, int limit, boolean duplexMessages)
	{
		try
		{
			items.removeAllElements();
			
			int[] posPointer = new int[] { pos + 1 };
			if (messages.charAt(pos) == '\0')
				return posPointer[0];
			
			// Two thirds of the shorter screen side. For a 1080x1920 screen this is 720.
			int contentHeight = (int)(Math.min(StringUtils.getScreenWidth(), StringUtils.getScreenHeight()) * 2.0 / 3.0);
			
			createdTime = StringUtils.readLong(messages, posPointer);
			lastUpdateTime = StringUtils.readLong(messages, posPointer);
			int count = StringUtils.readInt( messages, posPointer);
			synchronized (items)
			{
				for (int i = 0; i < count; i++)
				{
					char type = messages.charAt(posPointer[0]++);
					if (type == 't')
					{
						long timestamp = StringUtils.readLong(messages, posPointer);
						
						LoadingItem item = new LoadingItem(s_baseMargin, timestamp);
						items.addElement(item);
						item.serverId = timestamp;
						item.clearLayouts();
						posPointer[0] = item.parseFrom(messages, posPointer[0], limit, duplexMessages);
						item.setLineCount(viewWidth - s_baseMargin * 2);
						item.refreshLayout();
						item.setAlignmentFlags(true);
					}
					else if (type == 'm')
					{
						ChatMessageItem item = new ChatMessageItem(listener, null, 0, 0, 0, bubbleBackground2, incomingPaint, 0, bubbleWidth, defaultIcon, true, this.chatManager, null, 0L);
					
						item.clearLayouts();
						posPointer[0] = item.parseFrom(messages, posPointer[0], limit, duplexMessages);
						item.setDirtyFlag(contentHeight);					
						
						int itemType = item.getItemType();
						// Types 0, 2, 4 and 6 get mode 1; every other type gets mode 2.
						boolean shouldAlignRight = (itemType == 0 || itemType == 2 || itemType == 4 || itemType == 6);
						item.setMode(shouldAlignRight ? 1 : 2);
						
						boolean showItem = true;
						// Type 8 items are shown only when their attachment is ready. Without a
						// link attachment, they show when there is no single attachment or it is
						// ready. In duplex mode no 'm' record is added at all; it is parsed only
						// to advance the position.
						if (item.getItemType() == 8)
						{
							showItem = false;
						}
						if (!showItem && !duplexMessages)
						{
							if (item.hasAttachment())
							{
								showItem = item.getLinkItem().isReady(true);
							}
							else
							{
								showItem = !item.hasSingleAttachment() || item.getAttachmentItem().isReady(true);
							}
						}
						
						if (!duplexMessages && showItem)
						{
							items.addElement(item);
							item.setAlignmentFlags(true);
							removeTrailingItem();
						}
					}
				}
			}
			LogFile.GetInstance().Write("MessagesViewStuff.InitializeWithData.UpdateForCurrentTheme and the rest Start");
			refreshTheme();			
			updateStatusItems();
			updateGroupedBubbles();
			// This is the last index, or -1 when nothing was added.
			dualSelectIndex = items.size() - 1;

			if (!items.isEmpty())
			{
				if (items.lastElement() instanceof ChatMessageItem)
				{
					((ChatMessageItem)items.lastElement()).setUnreadFlag(!autoScroll2);
					((ChatMessageItem)items.lastElement()).scrollBy(-1, 0);
				}
				// This keeps idCounter at least 5 past the last item's id and never below 1. For
				// example, a counter of 3 with last id 10 becomes 15. Every item must be a
				// ContactBase for this cast.
				ContactBase.idCounter = Math.max(ContactBase.idCounter, ((ContactBase)items.lastElement()).id);
				ContactBase.idCounter += 5;
				ContactBase.idCounter = Math.max(ContactBase.idCounter, 1);
			}

			if (isTablet)
			{
				autoScroll = true;
				hasDrag = false;
			}
			else
			{
				// A very large delta scrolls to the bottom on phones.
				scrollBy(10000000, false);
			}
			onItemsChanged();
			refreshViewAsync();
			int result = posPointer[0];
			LogFile.GetInstance().Write("MessagesViewStuff.InitializeWithData.UpdateForCurrentTheme and the rest End");
			return result;
		}
		catch (Throwable ex)
		{
			LogFile.GetInstance().Write("MessagesField.InitializeWithData Exception: during parsing. What(): " + ex.toString());
			throw ex;
		}
	}

	/**
	 * Restores the text and time saved by an edit, then drops the record. The toast is posted
	 * about one second later. Without a record nothing happens.
	 */
	public void retryMessage(long id)
	{
		ChatMessageItem item = findItemById(id);
		if (item != null)
		{
			PendingEdit pendingEdit = findPendingEntry(item);
			if (pendingEdit != null)
			{
				item.setTimestamp(pendingEdit.time);
				item.setText2(pendingEdit.text);
				relayoutItem(item);
				requestLayoutSafely();
				removePendingEntry(item);
				ActivityQueue.getInstance().postDelayed(1000L, new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(TrillianApplication.getInstance(), ResourceIds4.retryMessageToast, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	public final void refreshViewAsync()
	{
		if (messagesView != null)
		{
			ActivityQueue.getInstance().post(new Runnable()
			{
				@Override
				public void run()
				{
					// Each step has its own catch, so a failure in one does not skip the next.
					try
					{
						messagesView.invalidate();
					}
					catch (Throwable ex)
					{
					}
					try
					{
						MessageStore.this.getViewCallback();
					}
					catch (Throwable ex2)
					{
					}
				}
			});
		}
	}

	public void cancelMessage(long id)
	{
		ChatMessageItem item = findItemById(id);
		if (item != null)
		{
			PendingEdit pendingEdit = findPendingEntry(item);
			if (pendingEdit != null)
			{
				item.setTimestamp(pendingEdit.time);
				item.setText2(pendingEdit.text);
				relayoutItem(item);
				requestLayoutSafely();
				removePendingEntry(item);
				ActivityQueue.getInstance().postDelayed(1000L, new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(TrillianApplication.getInstance(), ResourceIds4.cancelMessageToast, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	public final void invalidateView()
	{
		if (messagesView != null)
		{
			try
			{
				messagesView.invalidate();
			}
			catch (Throwable ex)
			{
			}
		}
	}

	/**
	 * A differing value drops any pending edit record. After that, retry or cancel on this item
	 * does nothing.
	 */
	public void updateMessageText(ChatMessageItem item, String value)
	{
		if (!StringUtils.equalsIgnoreNull(item.getDisplayedText(), value))
		{
			removePendingEntry(item);
			item.setText2(value);
			relayoutItem(item);
			requestLayoutSafely();
		}
	}

	/**
	 * The old text and the item's previous timestamp are kept before the timestamp is replaced.
	 * This lets retry or cancel restore both. The server is told of the edit even when the text is
	 * unchanged.
	 */
	public void editMessage(ChatMessageItem item, String oldText, String newText)
	{
		if (!StringUtils.equalsIgnoreNull(item.getDisplayedText(), newText))
		{
			item.setText2(newText);
		}
		
		if (!StringUtils.equalsIgnoreNull(newText, oldText))
		{
			PendingEdit edit = addPendingEntry(item, oldText);
			edit.time = item.timestamp;
			item.setTimestamp(System.currentTimeMillis());
		}
		
		relayoutItem(item);
		requestLayoutSafely();
		TrillianAPI.GetInstance().MessageEdit(this.chatManager.getWindowId(), item.serverId, newText);
	}

	public void applyMessageEdit(ChatMessageItem item, String oldText, String newText)
	{
		if (!StringUtils.equalsIgnoreNull(item.getDisplayedText(), newText))
		{
			addPendingEntry(item, oldText);
			item.setText2(newText);
			relayoutItem(item);
			requestLayoutSafely();
		}
	}

	/**
	 * Tablets post a layout and redraw to the queue, or only set mLongPressed while no view is
	 * attached. Phones only redraw.
	 */
	public void refreshLayout()
	{
		if (isTablet)
		{
			if (messagesView != null)
			{
				ActivityQueue.getInstance().post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							messagesView.requestLayout();
						}
						catch (Throwable ex)
						{
						}
						try
						{
							messagesView.invalidate();
						}
						catch (Throwable ex2)
						{
						}
						try
						{
							MessageStore.this.getViewCallback();
						}
						catch (Throwable ex3)
						{
						}
						
						try
						{
							MessageStore.this.getViewCallback();
						}
						catch (Throwable ex4)
						{
						}
					}
				});
			}
			else
			{
				mLongPressed = true;
			}
		}
		else
		{
			refreshViewAsync();
		}
	}

	/**
	 * This is the synchronous form of refreshLayout.
	 */
	public void requestLayoutSafely()
	{
		if (isTablet)
		{
			if (messagesView != null)
			{
				try
				{
					messagesView.requestLayout();
				}
				catch (Throwable ex)
				{
				}
				try
				{
					messagesView.invalidate();
				}
				catch (Throwable ex2)
				{
				}
			}
			else
			{
				mLongPressed = true;
			}
		}
		else
		{
			invalidateView();
		}
	}

	/**
	 * The item is laid out again in both the stored list and the current data source, with each
	 * list locked on its own.
	 */
	public void relayoutItem(ChatMessageItem item)
	{
		synchronized (items)
		{
			int index = items.lastIndexOf(item);
			relayoutFrom(index, items);
		}
		Vector visibleData = (Vector)getDataSource();
		if (visibleData != null)
		{
			synchronized (visibleData)
			{
				int index = visibleData.lastIndexOf(item);
				relayoutFrom(index, visibleData);
			}
		}
	}

	/**
	 * Walks back from the newest item and stops at the first unselected one. Only the trailing run
	 * of selected items is cleared.
	 */
	public final void deselectAll()
	{
		synchronized (items)
		{
			for (int i = items.size() - 1; i >= 0; i--)
			{
				if (!((ChatMessageItem)items.elementAt(i)).isSelected())
				{
					break;
				}
				((ChatMessageItem)items.elementAt(i)).setSelected(false);
			}
		}
	}

	/**
	 * Queues only type 8 items, holding the items lock throughout. A throwable on one item skips
	 * just that item. The method returns true if any plain-text or single-attachment item was
	 * attempted; link attachments do not set the flag.
	 */
	public final boolean sendPendingImages()
	{
		boolean hasItem = false;
		synchronized (items)
		{
			this.chatManager.prepareQueue();
			int count = items.size();
			for (int i = 0; i < count; i++)
			{
				ChatMessageItem item = (ChatMessageItem)items.elementAt(i);
				try
				{
					if (item.getItemType() != 8)
					{
						continue;
					}
					if (!item.hasSingleAttachment())
					{
						if (!item.hasAttachment())
						{
							try
							{
								MessageEncoder.EncodedText encoded = item.getEncodedText(true);
								this.chatManager.queueTextMessage(item.localId, encoded.text, encoded.formatting, item.isSendFlagSet() ? 1 : 0);
							}
							catch (Throwable ex)
							{
							}
							hasItem = true;
							continue;
						}
						// A link attachment that is not ready yet is skipped and left for a later
						// call.
						if (!item.getLinkItem().isReady(true))
						{
							continue;
						}
						String path = item.getLinkItem().getPath();
						item.getLinkItem().getMimeType();
						Rect bounds = new Rect();
						byte[] data = null;
						byte[] thumbnail = null;
						// Only kind 0 links load bytes, bounds and a thumbnail. Other kinds are
						// queued with null data and zero size.
						if (item.getLinkItem().getKind() == 0)
						{
							data = StringUtils.loadFileBytes(path);
							StringUtils.decodeBounds(data, bounds);
							try
							{
								thumbnail = StringUtils.scaleImage(data, TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(), TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(), true, TrillianAPI.GetInstance().GetPrefereableFileThumbnailFileSizeToUpload(), TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload(), StringUtils.DEFAULT_THUMBNAIL_FORMAT);
							}
							catch (Throwable ex)
							{
							}
							try
							{
								// A thumbnail over the upload limit is dropped, and the media is
								// sent without one.
								if (thumbnail != null)
								{
									if (thumbnail.length > (int)TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload())
										thumbnail = null;
								}
							}
							catch (Throwable ex4)
							{
								continue;
							}
						}
						try
						{
							this.chatManager.queueMediaMessage(item.localId, item.getLinkItem().getName(), StringUtils.getFileExtension(item.getLinkItem().getPath()), item.getLinkItem().getMimeType(), data, path, thumbnail, bounds.right, bounds.bottom, item.isSendFlagSet() ? 1 : 0, this.chatManager.getAstraDisplayAddress());
						}
						catch (Throwable ex4)
						{
							continue;
						}
					}
					else
					{
						try
						{
							byte[] attachmentData = item.getAttachmentBytes();
							if (attachmentData != null)
							{
								// Servers below protocol 4 get only the raw image, with no size or
								// thumbnail.
								if (TrillianAPI.GetInstance().GetServerProtocolVersion() < 4)
								{
									this.chatManager.queueImageMessage(item.localId, attachmentData, item.isSendFlagSet() ? 1 : 0);
								}
								else
								{
									Rect bounds = new Rect();
									StringUtils.decodeBounds(attachmentData, bounds);
									byte[] thumbnail2 = null;
									try
									{
										thumbnail2 = StringUtils.scaleImage(attachmentData, TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(), TrillianAPI.GetInstance().GetMaxFileThumbnailImageWidthHeight(), true, TrillianAPI.GetInstance().GetPrefereableFileThumbnailFileSizeToUpload(), TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload(), StringUtils.DEFAULT_THUMBNAIL_FORMAT);
									}
									catch (Throwable ex5)
									{
									}
									
									if (thumbnail2 != null)
									{
										if (thumbnail2.length > (int)TrillianAPI.GetInstance().GetMaxFileThumbnailFileSizeToUpload())
											thumbnail2 = null;
									}

									String ext = StringUtils.detectImageFormat(attachmentData);
									// If the format cannot be detected, the image is sent as jpg.
									if (TextUtils.isEmpty(ext))
										ext = "jpg";
									this.chatManager.queueMediaMessage(item.localId, null, ext, "image/" + ext, attachmentData, null, thumbnail2, bounds.right, bounds.bottom, item.isSendFlagSet() ? 1 : 0, this.chatManager.getAstraDisplayAddress());
								}
							}
						}
						catch (Throwable ex6)
						{
						}
						hasItem = true;
					}
				}
				catch (Throwable ex6)
				{
					continue;
				}
			}
		}
		return hasItem;
	}

	public int getVisibleCount()
	{
		return getScrollCorrection(items);
	}

	public final void resetItemLayouts()
	{
		synchronized (items)
		{
			int count = items.size();
			for (int i = 0; i < count; i++)
			{
				((ChatMessageItem)items.elementAt(i)).resetLayout();
			}
		}
	}

	public final void clearItems()
	{
		items.removeAllElements();
	}

	/**
	 * Collects only local image paths, skipping http and https ones. Link items count only for
	 * kinds 0 and 7. Returns the index of parentItem in imageUrls, or 0 when it is not found. The
	 * list is cleared first.
	 */
	public final int collectImageUrls(Vector imageUrls, ChatMessageItem parentItem)
	{
		synchronized(this)
		{
			Vector copy = getMessageList();
			imageUrls.clear();
	
			int offset = 0;
			int count = copy.size();
	
			for (int i = 0; i < count; i++)
			{
				ChatMessageItem item = (ChatMessageItem)copy.elementAt(i);
				if (item.hasSingleAttachment())
				{
					String assetPath = item.getAttachmentItem().getPath();
					if (assetPath != null && !assetPath.startsWith("http://") && !assetPath.startsWith("https://"))
					{
						ImageRenderingScreen.ImageItem imageItem = new ImageRenderingScreen.ImageItem();
						imageItem.path = assetPath;
						imageItem.title = item.getAttachmentItem().getTitle();
						imageUrls.add(imageItem);
						if (item == parentItem)
						{
							offset = imageUrls.size() - 1;
						}
					}
				}
				else if (item.hasAttachment())
				{
					int imageType = item.getLinkItem().getKind();
					if (imageType == 0 || imageType == 7)
					{
						String path = item.getLinkItem().getPath();
						if (path != null && !path.startsWith("http://") && !path.startsWith("https://"))
						{
							ImageRenderingScreen.ImageItem imageItem = new ImageRenderingScreen.ImageItem();
							imageItem.path = path;
							imageItem.title = item.getLinkItem().getTitle();
							imageUrls.add(imageItem);
							if (item == parentItem)
							{
								offset = imageUrls.size() - 1;
							}
						}
					}
				}
			}
			return offset;
		}
	}

	public final MessagesView getMessagesView()
	{
		return messagesView;
	}

	public StyledTextPaint getFirstField()
	{
		return bubbleBackground2;
	}

	/**
	 * Every item except ignoredMessage gets the next in-order sequence minus one.
	 */
	public final void assignSequenceIds()
	{
		synchronized (items)
		{
			int maxSequence = TrillianAPI.GetInstance().GetNextInOrderXSequence() - 1;
			int count = items.size();
			for (int i = 0; i < count; i++)
			{
				if (items.elementAt(i) != ignoredMessage)
				{
					((ContactBase)items.elementAt(i)).sequence = maxSequence;
				}
			}
		}
	}

	public StyledTextPaint getLastField()
	{
		return headerBackground;
	}

	public void clearPendingData()
	{
		backingList = null;
	}

	/**
	 * A null bundle leaves the fields unchanged. Missing keys fall back to -1, 0 and 0, the same
	 * values saved when no anchor is kept.
	 */
	public final void restoreScrollState(Bundle savedState)
	{
		if (savedState == null)
			return;
		firstIndex = savedState.getInt("com.belravo.trillian.android.MessagesViewStuff.scrollBottomToIndexOnLayout_", -1);
		hoverIndex = savedState.getInt("com.belravo.trillian.android.MessagesViewStuff.scrollBottomToIndexDYOffsetOnLayout_", 0);
		bottomVisibleIndex = savedState.getInt("com.belravo.trillian.android.MessagesViewStuff.scrollBottomToIndexMessageCountOnLayout_", 0);
	}
	
	public Object getDataSource()
	{
		return backingList;
	}

	/**
	 * Saves a scroll anchor: an index, an offset within that item, and the item count.
	 * Auto-scroll, an empty list or any throwable saves -1, 0, 0 instead. State is written once
	 * before the view check, so something is saved even with no view.
	 */
	public final void saveScrollState(Bundle state)
	{
		try
		{
			saveScrollState2(state);
			if (messagesView == null)
				return;

			if (autoScroll)
			{
				firstIndex = -1;
				hoverIndex = 0;
				bottomVisibleIndex = 0;
				saveScrollState2(state);
				return;
			}

			// On phones baseOffset stays 0. On tablets it is the parent's scroll position plus
			// layoutTop.
			Vector items = getMessageList();
			int baseOffset = 0;
			if (isTablet)
			{
				ViewGroup parent = (ViewGroup)messagesView.getParent();
				int scrollY = parent.getScrollY();
				baseOffset = scrollY + layoutTop;
			}
			getBaseOffset(items);
			int count = items.size();
			// A start index outside the list falls back to 0. An empty list skips the scan and
			// saves the reset values below.
			int index = firstVisibleIndex;
			if (index < 0 || index >= count)
			{
				index = 0;
			}
			if (index >= 0 && index < count)
			{
				// remember the last item starting above the visible offset
				int anchorIndex = index;
				for (int j = index; j < count; j++)
				{
					if (((ContactBase)items.elementAt(j)).top >= baseOffset)
					{
						firstIndex = anchorIndex;
						hoverIndex = baseOffset - ((ContactBase)items.elementAt(anchorIndex)).getOffset();
						bottomVisibleIndex = count;
						saveScrollState2(state);
						return;
					}
					anchorIndex = j;
				}
				// No item reached baseOffset, so the last item is kept with offset 0.
				firstIndex = anchorIndex;
				hoverIndex = 0;
				bottomVisibleIndex = count;
				saveScrollState2(state);
				return;
			}
		}
		catch (Throwable ex)
		{
		}
		firstIndex = -1;
		hoverIndex = 0;
		bottomVisibleIndex = 0;
		saveScrollState2(state);
	}

	/**
	 * With an active window, the item menu helper handles the menu, and it is emptied both before
	 * and after. Without one, a pending skin leaves the menu untouched.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		destroyed = false;
		MessageWindowActivity activity = MessageWindowsActivity.getActiveWindow();
		if (activity != null)
		{
			menu.clear();
			buildContextMenu(menu);
			startImageDownload();
			activity.getItemMenuHelper().buildMenu(true, activity, activeItem, null, 0.0f, menu);
			menu.clear();
		}
		else
		{
			if (hasPendingSkin)
				return;
			menu.setHeaderTitle(ResourceIds4.messageContextMenuTitle);
			buildContextMenu(menu);
			startImageDownload();
		}
	}


	public int addMessage(byte[] messageData, int offset, int length, String title, String title2, String title3, long date, long date2, long sequence, long time, int maxTotal, boolean maxTotalReached)
	{
		return appendMessage(messageData, offset, length, false, title, title2, title3, date, date2, sequence, time, maxTotal, maxTotalReached);
	}

	public int addMessageWithFlags(byte[] messageData, int offset, int length, boolean flag, int flags, String title, String title2, String title3, long date, long date2, long sequence, long time, int maxTotal, boolean maxTotalReached, boolean flag2, boolean flag3)
	{
		return appendMessageWithFlags(messageData, offset, length, flag, flags, title, title2, title3, date, date2, sequence, time, maxTotal, maxTotalReached, flag2, flag3, 0);
	}

}
