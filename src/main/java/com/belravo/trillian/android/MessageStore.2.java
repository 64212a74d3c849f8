package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ArrayAdapter;

import java.text.DateFormat;
import java.util.Vector;

abstract class MessageStore implements View.OnCreateContextMenuListener
{
	private final static int CHAT_HEIGHT_TYPE = ActivityQueue.getNextRequestCode();
	
	private static int defaultPadding = 10;
	private static int defaultSpacing = 20;
	private static int baseMargin = 0;
	private static int smallSpacing = 5;
	private static int sidePadding = 15;	
	
	private static RotationAnimation rotationAnim = new RotationAnimation();
	
	private static int[] bubbleColors = {
		-6971728,
		-6901605,
		-5591147,
		-6968657,
		-5270102,
		-6377323,
		-5203050,
		-6580560,
		-5204578,
		-5199723,
		-6967128,
		-5728848
	};
	
	public final static boolean FEATURE_ENABLED;
		
	private int layoutTop;
	private int cachedOffsetA;
	private int scrollOffset;
	private int bottomLimit;
	private int anchorOffset = 0;
	private boolean autoScroll = true;
	private DateFormat timeFormat;
	private int viewWidth;
	private int avatarSize2;	
	private StyledTextPaint defaultIcon;
	private StyledTextPaint fallbackIcon;
	private StyledTextPaint fallbackAltIcon;
	private Vector leftIcons;
	private Vector animatingItems;
	private boolean batchMode;
	
	private MessagesView messagesView;
	
	ArgRunnable scrollRunnable = new ArgRunnable(-1)
	{		
		@Override
		public void run()
		{	
			MessageStore.this.scrollBy(intValue, false);			
		}
	};
	
	private int pendingIndex = -1;
	
	boolean destroyed = false;
	
	private Vector itemList;
	
	private MessageWindows.MessageWindow chatManager;
	
	private int firstIndex;
	private int bottomVisibleIndex = -1;
	private int firstVisibleIndex = -1;
	private ChatMessageItem firstItem;
	private boolean isLocked;
	
	private boolean hasDrag;
	
	private int hoverIndex = -1;
	private int selectedIndex = -1;
	private int anchorPosition = 0;
	private float fontScale = 0.0f;
	
	private long flingStart = 0;
	private String lastQuery = null;	
	
	private int activeIndex = -1;
	private ChatMessageItem activeItem;
	
	private Vector imageItems;
	
	private final int errorType;
	private final int footerType;	
	private final int footerHeight;	
	private final int avatarType;
	private final int avatarWidth;
	private final int cornerRadius;	
		
	private MenuRequestListener listener = new MenuRequestListener();
	
	private ChatMessageItem anchorBubble;
	private int anchorIndex = -1;		
	
	private BubbleRenderer bubbleRenderer;
	private final int innerPadding;
	private final int bubbleMargin;
	
	private StyledTextPaint incomingBackground;
	private StyledTextPaint deliveredBackground;
	private StyledTextPaint groupBackground;
	private StyledTextPaint alertIcon;
	
	private StyledTextPaint mSubjectPaint;
	private StyledTextPaint mWarningPaint;
		
	private SlideAnimation slideAnimation;
	
	private boolean autoScroll2 = true;	
	
	private Bitmap arrowUpBitmap = ((BitmapDrawable) TrillianApplication.getAppContext().getResources().getDrawable(android.R.drawable.arrow_up_float)).getBitmap();
	private Bitmap arrowDownBitmap = ((BitmapDrawable) TrillianApplication.getAppContext().getResources().getDrawable(android.R.drawable.arrow_down_float)).getBitmap();
	
	private void layoutItems(Vector list)
	{
		if(list == null)
			return;
		
		synchronized(list)
		{
			int size = list.size();
		
			ChatMessageItem prev = null;
		
			for(int i = 0; i < size; i++)
			{
				ChatMessageItem item = (ChatMessageItem) list.elementAt(i);
		
				item.setRetry(false);
	
				item.setLineCount(viewWidth - baseMargin * 2);
					
				if(item.getItemType() != 100 && item.getItemType() != 150)
				{
					item.setAvailableWidth(avatarSize2);					
				}
				else
				{
					item.setAvailableWidth(bottomLimit);					
				}					
				
				item.setRetry(true);
				
				if(prev != null)
				{
					item.offsetY = prev.getOffsetY() + item.gap;
					
					if(prev.isSameGroup(item))
					{
						prev.linkAfter(item);
					}
				}
				else
				{
					int margin = item.getItemType() != 100 &&
							item.getItemType() != 150 ? baseMargin : smallSpacing;
						
					item.offsetY = margin + item.gap;
				}
				
				prev = item;								
			}
		}
	}
	
	private StyledTextPaint getLeftIcon(String id, int type)
	{		
		StyledTextPaint result = null;
		
		if(type == 4 || type == 6)
		{
			try
			{
				// participants cycle through the icon list; every 13th one uses the fallback
				int index = (chatManager.getContact().getParticipantCount() > 0 ?
						chatManager.getContact().getParticipantList().indexOf(id) :
							chatManager.getParticipants().indexOf(chatManager.getParticipant(id))) % 13;
				
				if(index == 0 || index >= leftIcons.size())
					return fallbackIcon;

				result = (StyledTextPaint) leftIcons.elementAt(index - 1);
			}
			catch(Throwable t)
			{
				result = fallbackIcon;
			}			
		}
		else
		{
			result = fallbackIcon;
		}
		
		return result;
	}
	
	private StyledTextPaint getLeftIconFor(String id, ChatMessageItem item)
	{
		StyledTextPaint result = null;
		
		if(item.isPrivateChat())
			result = defaultIcon;
		else if(item.isFailed())
			result = mSubjectPaint;
		else
			result = getLeftIcon(id, item.getItemType());	
					
		return result;
	}
	
	private String formatHeader(ChatMessageItem item)
	{
		String name = null;
		
		int type = item.getItemType();
		
		if(type == 0 ||
				type == 2)
		{
			name = chatManager.getContact().getDisplayName();
		}
		else if(type == 1 ||
				type == 3 ||
				type == 8 ||
				type == 9 ||
				type == 5 ||
				type == 7)
		{
			name = ConnectionManager.getInstance().getAccountName();
		}
		else
		{
			return null;
		}
		
		return "[" + timeFormat.format(item.timestamp) + "] " + name + ": ";
	}
	
	private StyledTextPaint getRightIcon(String id, int type)
	{
		StyledTextPaint result = null;
		
		if(type == 4 || type == 6)
		{
			try
			{
				int index = (chatManager.getContact().getParticipantCount() > 0 ?
						chatManager.getContact().getParticipantList().indexOf(id) :
							chatManager.getParticipants().indexOf(chatManager.getParticipant(id))) % 13;
					
				if(index == 0 || index >= animatingItems.size())
					return fallbackAltIcon;
				
				result = (StyledTextPaint) animatingItems.elementAt(index - 1);
			}
			catch(Throwable t)
			{
				result = fallbackAltIcon;
			}
		}
		else
		{
			result = fallbackAltIcon;
		}
		
		return result;
	}
		
	private StyledTextPaint getRightIconFor(String id, ChatMessageItem item)
	{
		StyledTextPaint result = null;
		
		if(item.isPrivateChat())
			result = defaultIcon;
		else if(item.isFailed())
			result = this.alertIcon;
		else
			result = getRightIcon(id, item.getItemType());
		
		return result;
	}	
	
	private boolean handleClick()
	{
		try
		{
			synchronized(this)
			{
				Vector localCopy = getMessageList();
								
				if(selectedIndex >= 0 && selectedIndex < localCopy.size())
				{
					ContactBase entry = (ContactBase) localCopy.elementAt(selectedIndex);
					
					if(entry instanceof ChatMessageItem)
					{
						final ChatMessageItem item = (ChatMessageItem) localCopy.elementAt(selectedIndex);
	
						if(!item.isReceiptSent() && !item.isLocked() || chatManager.isDetached())
						{
							ItemListLayout.Item media = item.getMediaItem();
								
							if(media == null)
							{
								if(item.hasSingleAttachment())
								{
									media = item.getAttachmentItem();
								}
								else if(item.hasAttachment())
								{
									media = item.getLinkItem();
								}
							}
																					
							if(media instanceof ChatBubbleView.ImageItem)
							{
								if(((ChatBubbleView.ImageItem) media).isPlaceholder())
								{
									((ChatBubbleView.ImageItem) media).refresh();
								}
								else
								{
									Vector images = new Vector();							
									
									ImageRenderingScreen.showImages(images, collectImageUrls(images, item));
								}
								
								return true;
							}
							
							if(media instanceof ChatBubbleView.LinkItem)					
							{
								String url = ((ChatBubbleView.LinkItem) media).getLinkUrl();
									
								// the command follows the 32-character "trillian://slashcommand?command=" prefix
								if(url != null && url.startsWith("trillian://slashcommand?command=") && url.length() > 32)
								{							
									String command = StringUtils.decodeUrlPart(url.substring(32));
									
									if(MessageWindowsActivity.getInstance() != null &&
											MessageWindowsActivity.getInstance().currentWindow == chatManager)
									{									
										NewMessageBar.sendCommand(command, chatManager, 0);
									}
								}
								else
								{
									StringUtils.openLink(url);
								}

								return true;
							}
							
							if(media instanceof ChatBubbleView.MediaItem || item.hasAttachment())
							{													
								boolean isBusy = false;
								
								final ChatBubbleView.MediaItem fileItem = item.getLinkItem();
								
								try
								{
									if(TrillianAPI.GetInstance().GetMediaServerDownloader().canDownload(item) &&
											!item.isRetryMarked() &&
											fileItem.state2 == 7 &&
											fileItem.getMediaType() == 0)
									{
										try
										{
											item.setDownloadRequested(true);
										}
										catch(Throwable t)
										{
											
										}
									
										isBusy = true;
									}
								}
								catch(Throwable t)
								{
									
								}
							
								if(!isBusy)
								{
									if(TrillianAPI.GetInstance().GetServerProtocolVersion() < 12)
									{
										Activity activity = ActivityQueue.getInstance().getTopActivity();														
										
										if(TrillianAPI.GetInstance().GetMediaServerDownloader().canCancel(item))
										{																						
											final ArrayAdapter adapter =
												new ArrayAdapter<String>(activity,
											            android.R.layout.select_dialog_item,
											            new String[]{ThemeResources2.getInstance().getString2(ResourceIds4.CANCEL_DOWNLOAD)});
											
											final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
											{
												
												@Override
												public void onClick(DialogInterface dialog, final int which)
												{
													BackgroundExecutor.post("JobThreads.ModalDialog_Stuff_Thread", new Runnable()
													{
														@Override
														public void run()
														{
															try
															{
																if(adapter != null &&
																		which == 0)
																{
																	TrillianAPI.GetInstance().GetMediaServerDownloader().cancelDownload(item);
																}
															}
															catch(Throwable t)
															{
																
															}															
														}
													});
													
													dialog.dismiss();
												}
											};
											
											ActivityQueue.DialogFactory factory = new ActivityQueue.DialogFactory()
											{
												@Override
												public Dialog createDialog(int requestCode, Activity hostActivity, ActivityQueue.DismissListenerHolder listenerHolder)
												{											
													return DialogUtils.createListDialog(hostActivity, null, adapter, listener, null, null, null, null, null, null);
												}
											};
	
											ActivityQueue.getInstance().requestDialog(CHAT_HEIGHT_TYPE, factory, null);														
											
											isBusy = true;
										}
										else if(TrillianAPI.GetInstance().GetMediaServerDownloader().canDownload(item))
										{
											final ArrayAdapter adapter =
												new ArrayAdapter<String>(activity,
											            android.R.layout.select_dialog_item,
											            new String[]{ThemeResources2.getInstance().getString2(ResourceIds4.DOWNLOAD)});
											
											final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, final int which)
												{									
													BackgroundExecutor.post("JobThreads.ModalDialog_Stuff_Thread", new Runnable()
													{													
														@Override
														public void run()
														{	
															try
															{
																if(adapter != null &&
																		which == 0)
																{																									
																	TrillianAPI.GetInstance().GetMediaServerDownloader().startDownload(item);
																}
															}
															catch(Throwable t)
															{
																
															}
														}
													});
													
													dialog.dismiss();
												}
											};
											
											ActivityQueue.DialogFactory factory = new ActivityQueue.DialogFactory()
											{
												@Override
												public Dialog createDialog(int requestCode, Activity hostActivity, ActivityQueue.DismissListenerHolder listenerHolder)
												{											
													return DialogUtils.createListDialog(hostActivity, null, adapter, listener, null, null, null, null, null, null);
												}
											};
														
											ActivityQueue.getInstance().requestDialog(CHAT_HEIGHT_TYPE, factory, null);																				
											
											isBusy = true;
										}
									}
									else
									{																			
										if(TrillianAPI.GetInstance().GetMediaServerDownloader().startDownload(item) ||
												TrillianAPI.GetInstance().GetMediaServerDownloader().cancelDownload(item))
										{
											isBusy = true;
										}
									}
								}
								
								int mediaType = fileItem.getMediaType();
																														
								if(!isBusy)
								{										
									if(mediaType == 6 || mediaType == 4 || mediaType == 5)
									{	
										StringUtils.openLink(fileItem.getUrl());
										
										return true;
									}
									
									if(fileItem.requestDownload(true))							
									{
										fileItem.advance(true);							
										fileItem.resetView();
								
										if(!fileItem.hasError() &&
												!fileItem.isCancelled())
										{
											if(fileItem.getMediaType() == 1)
											{
												String path = fileItem.getSourcePath();
														
												StringUtils.openMedia((Activity) messagesView.getContext(), path);															
											}
											else if(fileItem.getMediaType() == 2)
											{																								
												fileItem.togglePlayback();
												
												if(item.getItemType() == 4 ||
														item.getItemType() == 0)
												{
													setBatchMode(true);										
												}
											}
											else
											{
												String path = fileItem.getSourcePath();
												
												if(fileItem.getMediaType() != 0 &&
														fileItem.getMediaType() != 7)
												{
													StringUtils.openMedia((Activity) messagesView.getContext(), path);
												}
												else if(fileItem.isBuffered())
												{
													StringUtils.openMedia((Activity) messagesView.getContext(), path);
												}
												else
												{
													Vector images = new Vector();
													
													ImageRenderingScreen.showImages(images, collectImageUrls(images, item));
												}
											}
										}
									}
									else if(fileItem.requestDownload(false))
									{
										fileItem.advance(true);
										fileItem.resetView();
									}
									else
									{
										anchorBubble = item;
										
										fileItem.advance(true);
									}
								}
								
								return true;
							}
						}											
						else
						{
							Activity activity = ActivityQueue.getInstance().getTopActivity();
							
							Runnable runnable = new Runnable()
							{
								@Override
								public void run()
								{
									item.setRead(false);
									item.setSending(false);
									
									setMessageStatus(item.messageId, 8);
									
									if(item.hasSingleAttachment())
									{
										String text = item.getAttachmentItem().getSourceText();
										
										NewMessageBar.resendText(text, chatManager, item.messageId, true, item.isFailed() ? 1 : 0);
										
										return;
									}
									
									if(item.hasAttachment())
									{
										String text = item.getLinkItem().getFileName();									
																						
										if(item.getLinkItem().getMediaType() == 0)
										{
											NewMessageBar.resendText(text, chatManager, item.messageId, true, item.isFailed() ? 1 : 0);
											
											return;
										}
										
										String content = item.getLinkItem().getSourceUrl();
										String mimeType = item.getLinkItem().getMimeType();

										NewMessageBar.resendFile(text, content, mimeType, chatManager, item.messageId, true, item.isFailed() ? 1 : 0);

										return;
									}
																			
									ChatBubbleView.HeadLayout h = item.getHeadLayout(true);
																			
									TrillianAPI.GetInstance().SendMessage(
											chatManager.getWindowId(),
											item.messageId,
											h.data,
											h.length,
											item.isFailed() ? 1 : 0);
								}
							};			
							
							if(item.isReceiptSent())
							{
								final ArrayAdapter adapter =
										new ArrayAdapter<String>(activity,
									            android.R.layout.select_dialog_item,
									            new String[]{ThemeResources2.getInstance().getString2(ResourceIds4.RESEND)});
								
								final DialogInterface.OnClickListener listener = new ModalClickListener(this, activity, runnable);

								ActivityQueue.getInstance().requestDialog(CHAT_HEIGHT_TYPE, new ActivityQueue.DialogFactory()
								{
													
									@Override
									public Dialog createDialog(int requestCode, Activity hostActivity, ActivityQueue.DismissListenerHolder listenerHolder)
									{			
										return DialogUtils.createListDialog(hostActivity, null, adapter, listener, null, null, null, null, null, null);
									}
								}, null);																											
							}
							else
							{
								item.setSending(false);									
								
								runnable.run();
							}															
						}													
					}
				}
			}
		}
		catch(Exception e)
		{
			LogFile.GetInstance().Write("MessagesViewStuff.ClickAction Exception: " + e.toString());			
		}		
		
		return false;
	}
	
	private boolean handleDoubleClick()
	{
		try
		{
			synchronized(this)
			{
				Vector localCopy = getMessageList();
				
				if(selectedIndex >= 0 && selectedIndex < localCopy.size())
				{
					ContactBase entry = (ContactBase) localCopy.elementAt(selectedIndex);
					
					if(entry instanceof ChatMessageItem)
					{
						final ChatMessageItem item = (ChatMessageItem) localCopy.elementAt(selectedIndex);

						ItemListLayout.Item media = item.getMediaItem();
							
						if(media == null)
						{
							if(item.hasSingleAttachment())
							{
								media = item.getAttachmentItem();
							}
							else if(item.hasAttachment())
							{
								media = item.getLinkItem();
							}
						}
													
						if(media instanceof ChatBubbleView.ImageItem)
						{
							if(((ChatBubbleView.ImageItem) media).isPlaceholder())
							{
								((ChatBubbleView.ImageItem) media).refresh();
							}
							else
							{
								String path = ((ChatBubbleView.ImageItem) media).resolveFileUri();

								StringUtils.openMedia((Activity) messagesView.getContext(), path);
								
								ImageRenderingScreen.onImageOpened(path);
							}
							
							return true;
						}
						
						if(media instanceof ChatBubbleView.LinkItem)					
						{							
							StringUtils.openLink(((ChatBubbleView.LinkItem) media).getLinkUrl());
							
							return true;
						}
						
						if(media instanceof ChatBubbleView.MediaItem || item.hasAttachment())
						{
							final ChatBubbleView.MediaItem fileItem = item.getLinkItem();
							
							final int mediaType = fileItem.getMediaType();
							
							if(!TrillianAPI.GetInstance().GetMediaServerDownloader().startDownload(item) &&
									!TrillianAPI.GetInstance().GetMediaServerDownloader().cancelDownload(item))
							{	
								if(mediaType == 6 || mediaType == 4 || mediaType == 5)
								{									
									StringUtils.openLink(fileItem.getUrl());
									
									return true;
								}
								
								if(fileItem.requestDownload(true))							
								{
									fileItem.advance(true);							
									fileItem.resetView();
									
									if(fileItem.getMediaType() == 1)
									{
										String path = fileItem.getSourcePath();
													
										StringUtils.openMedia((Activity) messagesView.getContext(), path);																														
									}
									else if(fileItem.getMediaType() == 2)
									{
										String path = fileItem.getSourcePath();
										
										StringUtils.openMedia((Activity) messagesView.getContext(), path);																	
									}
									else
									{
										String path = fileItem.getSourcePath();
										
										StringUtils.openMedia((Activity) messagesView.getContext(), path);																		
									}																			
								}
								else if(fileItem.requestDownload(false))
								{
									fileItem.advance(true);
									fileItem.resetView();
								}
								else
								{
									anchorBubble = item;
									
									fileItem.advance(true);
								}
							}
							
							return true;
						}							
					}
				}
			}
		}
		catch(Exception e)
		{
			LogFile.GetInstance().Write("MessagesViewStuff.DoubleClickAction Exception: " + e.toString());			
		}
		
		return false;
	}
			
}
