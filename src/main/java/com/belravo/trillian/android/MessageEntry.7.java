package com.belravo.trillian.android;

import android.graphics.Color;
import android.graphics.RectF;

class MessageEntry extends MessageEntryAbstract
{
	private int type_;
	private MessageWindows.MessageWindow wnd_;
	
	private String senderName_;
	
	private boolean useBackgroundForMention_;
	public int GetMentionItemBackgroundColorForOthers(){
		// When mention highlighting is off, no background is drawn for mentions from others.
		if(!useBackgroundForMention_){
			return Color.TRANSPARENT;
		}
		
		if(ResourcesStuff.GetInstance().IsThemeBlack()){
			return 0xFF757575;
		}else{
			return 0xFF9E9E9E;
		}
	}
	
	private static int sizeSenderAvatarDefault_ = -1;
	public static int GetSharedDefaultSenderAvatarSize() {
		return sizeSenderAvatarDefault_;
	}
	public static void SetUpSharedDefaultSenderAvatarSize(FontPaint defaultFont){
		// -1 marks that no font was given and no size has been measured.
		if(defaultFont == null){
			sizeSenderAvatarDefault_ = -1;
		}else{
			MessageContainer m = new MessageContainer(false);
			// A one-line sample with tall and descending glyphs is measured, and the huge max
			// width keeps it from wrapping. With a content height of 40, offsets of 8 and 8 and a
			// padding of 0, the size is 56.
			m.InsertString("AgJI", defaultFont, 0, false);
			m.SetMaxLineWidth(1000000);
			int topDy = ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Top_Bubble_Dy);
			int bottomDy = ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.MessageWindowScreen_MessagesView_Bottom_Bubble_Dy);
			sizeSenderAvatarDefault_ = m.GetContentHeight() + topDy + bottomDy - LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING*2;
		}
	}
	
	private MessageEntry nextEntryInGroup_, prevEntryInGroup_, startBlock_;
	private int bWidthMaxInGroup_, bWidthOrig_, bHeightOrig_;	
	
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeLight);
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_BACK_TRILLIAN_BOT_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleTrillianBotBack_Color_ThemeLight);
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_RIGHT_BACK_URGENT_THEME_LIGHT = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightBubbleTrillianUrgentBack_Color_ThemeLight);
	
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_BACK_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleBack_Color_ThemeBlack);
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_BACK_TRILLIAN_BOT_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftBubbleTrillianBotBack_Color_ThemeBlack);
	@SuppressWarnings("deprecation")
	private static int BUBBLE_COLOR_LEFT_RIGHT_BACK_URGENT_THEME_DARK = TrillianApplication.GetTrillianAppInstance().getResources().getColor(R.color.MessageWindowScreen_MessagesView_Color_LeftRightBubbleTrillianUrgentBack_Color_ThemeBlack);
	
	
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_1_THEME_LIGHT = 0xFFE1EBF2;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_2_THEME_LIGHT = 0xFFE2F2E1;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_3_THEME_LIGHT = 0xFFF2F1E1;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_4_THEME_LIGHT = 0xFFE1F2F1;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_5_THEME_LIGHT = 0xFFF1E1F2;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_6_THEME_LIGHT = 0xFFEBF2E1;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_7_THEME_LIGHT = 0xFFF2E1E2;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_8_THEME_LIGHT = 0xFFE1E2F2;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_9_THEME_LIGHT = 0xFFF2E1EB;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_10_THEME_LIGHT = 0xFFF2E9E1;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_11_THEME_LIGHT = 0xFFE1F2E9;
	private static int BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_12_THEME_LIGHT = 0xFFE9E1F2;
	
	
	
	
	private FontPaint defaultFont_;
	public FontPaint GetTextFont() {
		return defaultFont_;
	}
	private FontPaint fontBigEmoji_;
	public FontPaint GetBigEmojiTextFont() {
		return fontBigEmoji_;
	}
	
	private MessageContainer messageContainer_;
	private int bubbleBackgroundColor_, bubbleUploadProgressBackgroundColor_;

	protected final void SetBubbleImage(){
		if(ResourcesStuff.GetInstance().IsThemeBlack()){
			if(GetHasUrgentFlag()){
				bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_RIGHT_BACK_URGENT_THEME_DARK;
				// For types 8 and 9 only the bubble is darkened; the progress colour keeps the
				// undarkened urgent colour.
				if(type_ == 8 || type_ == 9){
					int clr = bubbleBackgroundColor_;
					// darken: scale each channel by 127/255
					float scale = 0.49803922f, offset = 0.0f;
					bubbleBackgroundColor_ = Color.rgb(
							(int)((Color.red(clr) * scale / 255 + offset) * 255),
							(int)((Color.green(clr) * scale / 255 + offset) * 255),
							(int)((Color.blue(clr) * scale / 255 + offset) * 255)
						);
				}
			}else{
				if(type_ == 1 || type_ == 5 ||
						type_ == 3 || type_ == 7 || type_ == 9){
					bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = ResourcesStuff.GetInstance().GetThemeAccentColor();
				}else{
					if(type_ == 8){
						// The progress colour keeps the full accent colour; only the bubble colour
						// is scaled below.
						bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = ResourcesStuff.GetInstance().GetThemeAccentColor();
						int clr = bubbleBackgroundColor_;
						float scale = 0.49803922f, offset = 0.0f;
						bubbleBackgroundColor_ = Color.rgb(
								(int)((Color.red(clr) * scale / 255 + offset) * 255),
								(int)((Color.green(clr) * scale / 255 + offset) * 255),
								(int)((Color.blue(clr) * scale / 255 + offset) * 255)
							);
					}else{
						if(IsTrillianBotIncomingMessage()){
							bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_TRILLIAN_BOT_THEME_DARK;
						}else{
							if(type_ == 11){
								bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_THEME_DARK;
							}else{
								bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_THEME_DARK;
							}
						}
					}
				}
			}
		}else{
			if(GetHasUrgentFlag()){
				bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_RIGHT_BACK_URGENT_THEME_LIGHT;
				if(type_ == 8 || type_ == 9){
					int clr = bubbleBackgroundColor_;
					// lighten: blend each channel towards white
					float scale = 0.56078434f, offset = 0.43921566f;
					bubbleBackgroundColor_ = Color.rgb(
							(int)((Color.red(clr) * scale / 255 + offset) * 255),
							(int)((Color.green(clr) * scale / 255 + offset) * 255),
							(int)((Color.blue(clr) * scale / 255 + offset) * 255)
						);
				}
			}else{
				if(type_ == 1 || type_ == 5 ||
						type_ == 3 || type_ == 7 || type_ == 9){
					bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = ResourcesStuff.GetInstance().GetThemeAccentColor();
				}else{
					if(type_ == 8){
						bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = ResourcesStuff.GetInstance().GetThemeAccentColor();
						int clr = bubbleBackgroundColor_;
						float scale = 0.56078434f, offset = 0.43921566f;
						bubbleBackgroundColor_ = Color.rgb(
								(int)((Color.red(clr) * scale / 255 + offset) * 255),
								(int)((Color.green(clr) * scale / 255 + offset) * 255),
								(int)((Color.blue(clr) * scale / 255 + offset) * 255)
							);
					}else{
						if(IsTrillianBotIncomingMessage()){
							bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_TRILLIAN_BOT_THEME_LIGHT;
						}else{
							if(type_ == 11){
								bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT;
							}else{
								// Only the bubble colour is set here; the progress colour is
								// assigned once the group-chat lookup below has finished.
								bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT;
								if(type_ == 4 ||
									type_ == 6){
									
									// Any exception while looking up the member (for example a
									// missing contact or window) is swallowed, so the plain light
									// colour set just above remains.
									try{
										int memberIndex = 0;
										if(wnd_.GetRemoteContact().GetGroupChatMembersCount() > 0){
											memberIndex = wnd_.GetRemoteContact().GetGroupChatMembers().indexOf(senderName_);
										}else{
											memberIndex = wnd_.GetNicknameList().indexOf(wnd_.GetNickname(senderName_));
										}
										// indexOf gives -1 for a sender not in the list, and -1 %
										// 13 stays -1, so no branch matches and the bubble keeps
										// the plain light colour. Index 0 and every multiple of 13
										// also keep it. Index 14 wraps to 1 and reuses the first
										// group colour.
										memberIndex = memberIndex % 13;
										if(memberIndex == 1){
											bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_1_THEME_LIGHT;
										}else{
											if(memberIndex == 2){
												bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_2_THEME_LIGHT;
											}else{
												if(memberIndex == 3){
													bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_3_THEME_LIGHT;
												}else{
													if(memberIndex == 4){
														bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_4_THEME_LIGHT;
													}else{
														if(memberIndex == 5){
															bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_5_THEME_LIGHT;
														}else{
															if(memberIndex == 6){
																bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_6_THEME_LIGHT;
															}else{
																if(memberIndex == 7){
																	bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_7_THEME_LIGHT;
																}else{
																	if(memberIndex == 8){
																		bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_8_THEME_LIGHT;
																	}else{
																		if(memberIndex == 9){
																			bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_9_THEME_LIGHT;
																		}else{
																			if(memberIndex == 10){
																				bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_10_THEME_LIGHT;
																			}else{
																				if(memberIndex == 11){
																					bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_11_THEME_LIGHT;
																				}else{
																					if(memberIndex == 12){
																						bubbleBackgroundColor_ = BUBBLE_COLOR_LEFT_GROUP_CHAT_BACK_12_THEME_LIGHT;
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}catch(Throwable e){
									}
								}
								// The upload-progress colour is copied only after the per-member
								// colour is chosen, so both colours match in group chats.
								bubbleUploadProgressBackgroundColor_ = bubbleBackgroundColor_;
							}
						}
					}
				}
			}
		}
		// This must run after every branch above so the container's image elements use the colours
		// just chosen.
		messageContainer_.SetImageElementCustomBackgroundColor(bubbleBackgroundColor_);
		messageContainer_.SetImageElementCustomUploadProgressBackgroundColor(bubbleUploadProgressBackgroundColor_);
	}
	
	/**
	 * This is the base left-bubble colour for the current theme, whatever the entry's type or
	 * urgent flag.
	 */
	public int GetLeftBubbleBackgroundColor(){
		if(ResourcesStuff.GetInstance().IsThemeBlack()){
			return BUBBLE_COLOR_LEFT_BACK_THEME_DARK;
		}else{
			return BUBBLE_COLOR_LEFT_BACK_THEME_LIGHT;
		}
	}

	public int GetCurrentBubbleBackgroundColor(){
		return bubbleBackgroundColor_;
	}

	public MessageEntry GetStartBlockElement(){
		return startBlock_;
	}

	/**
	 * Only the start block restores its original size. The entry then becomes its own start block
	 * and is unlinked from its predecessor, whose next link is cleared.
	 */
	public void ResetPreviousJoin(){
		if(this == startBlock_){//reset block size only for first message
			bWidth_ = bWidthOrig_;
			bHeight_ = bHeightOrig_;
			// A keep-original-width entry adds 0, so it never sets the group's width.
			bWidthMaxInGroup_ = IsKeepOriginalWidthEntry() ? 0 : bWidth_;
		}
			
		startBlock_ = this;
		if(prevEntryInGroup_ != null){
			prevEntryInGroup_.nextEntryInGroup_ = null;
		}
		prevEntryInGroup_ = null;
		nextEntryInGroup_ = null;
	}
	
	/**
	 * Joining an entry to itself starts a new group of one at its original size. Otherwise next is
	 * linked after this, inherits this group's start block, and is placed below this entry. So
	 * entries must be joined in display order, with this already positioned.
	 */
	public void JoinMessage(MessageEntry next){
		
		if(this == next){
			bWidth_ = bWidthOrig_;
			bHeight_ = bHeightOrig_;
			prevEntryInGroup_ = null;
			nextEntryInGroup_ = null;
			bWidthMaxInGroup_ = IsKeepOriginalWidthEntry() ? 0 : bWidth_;
		}else{
		
			//chain entries:
			nextEntryInGroup_ = next;
			next.prevEntryInGroup_ = this;
			next.startBlock_ = startBlock_;
			
	        //calc y coord of next message:
			next.y_ = GetBottomLine() + next.dyOffsetWithPreviousEntry_;
	        
			//processing MaxWidth
			if(!next.IsKeepOriginalWidthEntry()){
				// Only the start block holds the group's widest bubble. Keep-original-width
				// entries never widen it.
				startBlock_.bWidthMaxInGroup_ = Math.max(startBlock_.bWidthMaxInGroup_, next.bWidth_);
			}
		}
	}
	
	/**
	 * Entries share a group exactly when they point to the same start block.
	 */
	public boolean IsInOneGroup(MessageEntry element){
		return startBlock_ == element.startBlock_;
	}

	public boolean IsLastElementInGroup(){
		return nextEntryInGroup_ == null;
	}
	
	public MessageEntry GetStartMessageOfThisGroup(){
		return startBlock_;
	}

	public MessageEntry GetNextMessageInThisGroup(){
		return nextEntryInGroup_;
	}
	
	private RectF previouslyUsed_bubbleRectWithoutArrow_;
	
	public RectF GetPreviouslyUsed_bubbleRectWithoutArrow(){
		// a measuring pass without a canvas refreshes the stored bubble rectangle
		Draw(null, false, false);
		return previouslyUsed_bubbleRectWithoutArrow_;
	}

	public static int LEFT_BUBBLE_IMAGE_INTERNAL_BOTTOM_PADDING = 0;

}
