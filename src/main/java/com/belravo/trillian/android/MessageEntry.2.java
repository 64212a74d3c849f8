package com.belravo.trillian.android;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;
import java.util.Vector;

class MessageEntry extends MessageEntryAbstract
{
	/**
	 * Shared by every entry; each fill sets its color right before drawing, so no color carries
	 * over between entries.
	 */
	private static Paint bubblePaint_ = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG );

	private MessageWindows.MessageWindow wnd_;

	private FontPaint fontReactionCount_;

	private int maxLineWidth_;

	/**
	 * Scratch bounds for the reaction count text; only valid right after the getTextBounds call
	 * that filled it.
	 */
	private Rect rectTmp1;

	private Reactions reactions_;

	/**
	 * Alpha values must be 0..255, since ColorUtils.setAlphaComponent rejects anything else; each
	 * is read only while its apply flag is set.
	 */
	int drawingMode_ApplyAlphaToReactions__alpha_;
	boolean drawingMode_ApplyAlphaToReactions__apply_;
	/**
	 * When both apply flags are set, this mode wins over the reactions-only one.
	 */
	int drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_;
	boolean drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_;

	private static boolean IsCustomReactionType( String emojiStr )
	{
		return Utils.GetStringIndex( MessageWindowActivity.ReactionsGroup.PredefinedEmojiTopBarStrArr, emojiStr, -1 ) < 0;
	}

	/**
	 * Returns the pixel height the reactions take, truncated to int. A null canvas only measures,
	 * and it returns 0 when wnd_ or fontReactionCount_ is missing.
	 */
	private int DrawReactions( Canvas cv, float xButtonLeft, float yButtonTop, float w, float h )
	{
		if( wnd_ == null || fontReactionCount_ == null )
		{
			return 0;
		}

		int defaultReactionColor = ResourcesStuff.GetInstance().GetThemeAccentColor();

		int ourBubbleBackgroundColor = wnd_.GetMessagesViewStuff().GetBubbleOutgoingTextFont().getColor();
		int ourBubbleNormalColor;
		if ( IsOutgoingMessage() )
		{
			ourBubbleNormalColor = GetLeftBubbleBackgroundColor();
		}
		else
		{
			ourBubbleNormalColor = GetCurrentBubbleBackgroundColor();
		}
		int contactBubbleBackgroundColor = wnd_.GetMessagesViewStuff().GetBubbleIncomingTextFont().getColor();

		// Stays 0 (fully transparent) when there is no foreground activity or windowBackground
		// resolves to something other than a color.
		int circleBackgroundColor = 0;
		{
			if ( ActivityQueue.GetInstance().GetForegroundActivity() != null )
			{
				TypedValue tv = new TypedValue();
				ActivityQueue.GetInstance().GetForegroundActivity().getTheme().resolveAttribute( android.R.attr.windowBackground, tv, true );
				if ( (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (tv.type <= TypedValue.TYPE_LAST_COLOR_INT) )
				{
					circleBackgroundColor = tv.data;
				}
			}
		}

		if ( drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ )
		{
			ourBubbleNormalColor = ColorUtils.setAlphaComponent( ourBubbleNormalColor, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );
			ourBubbleBackgroundColor = ColorUtils.setAlphaComponent( ourBubbleBackgroundColor, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );

			contactBubbleBackgroundColor = ColorUtils.setAlphaComponent( contactBubbleBackgroundColor, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );

			defaultReactionColor = ColorUtils.setAlphaComponent( defaultReactionColor, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );

			circleBackgroundColor = ColorUtils.setAlphaComponent( circleBackgroundColor, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );
		}
		else if( drawingMode_ApplyAlphaToReactions__apply_ )
		{
			ourBubbleNormalColor = ColorUtils.setAlphaComponent( ourBubbleNormalColor, drawingMode_ApplyAlphaToReactions__alpha_ );
			ourBubbleBackgroundColor = ColorUtils.setAlphaComponent( ourBubbleBackgroundColor, drawingMode_ApplyAlphaToReactions__alpha_ );

			contactBubbleBackgroundColor = ColorUtils.setAlphaComponent(contactBubbleBackgroundColor, drawingMode_ApplyAlphaToReactions__alpha_ );

			defaultReactionColor = ColorUtils.setAlphaComponent( defaultReactionColor, drawingMode_ApplyAlphaToReactions__alpha_ );

			circleBackgroundColor = ColorUtils.setAlphaComponent( circleBackgroundColor, drawingMode_ApplyAlphaToReactions__alpha_ );
		}

		float reactionHeight = 0;
		float reactionWidth;

		if( IsMultipleReactionsMode() )
		{
			float cxLine = 0;
			float cxTmpText = 0, cyTmpText = 0;
			float reactionCountIntervalFromEmoji;
			float reactionHeightTmp;
			float xReactionLeft, yReactionTop;
			// first pass: measure the widest line and the total height
			for ( Vector<ReactionInfo> groupedReactions : reactions_.allList )
			{
				String strCount = String.valueOf( groupedReactions.size() );
				fontReactionCount_.getTextBounds( strCount, 0, strCount.length(), rectTmp1 );

				reactionHeightTmp = groupedReactions.firstElement().GetHeight();

				reactionCountIntervalFromEmoji = groupedReactions.firstElement().GetWidth();
				// The pill is the emoji slot, the count text and three paddings. With a 20 slot, 8
				// of text and paddings 4, 6 and 2, it is 40 wide.
				reactionWidth = reactionCountIntervalFromEmoji + rectTmp1.width() + Reactions.DP_MultipleReactions_BetweenCountAndEmoji + Reactions.DP_MultipleReactions_BetweenCountAndBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal;
				if ( cxLine == 0 )
				{
					cyTmpText = reactionHeightTmp;
				}

				// The cxLine != 0 test keeps the first item of a line even if it alone is wider
				// than maxLineWidth_.
				if( cxLine != 0 && !( cxLine + Reactions.DP_MultipleReactions_BetweenItems + reactionWidth <= maxLineWidth_ ) )
				{
					cxTmpText = Math.max( cxTmpText, cxLine );

					// A wrapped line adds the height of the item that wrapped, not the tallest
					// item on the line.
					cyTmpText += reactionHeightTmp + Reactions.DP_MultipleReactions_BetweenItems;

					cxLine = reactionWidth;
				}
				else
				{
					cxLine = cxLine + Reactions.DP_MultipleReactions_BetweenItems * ( cxLine == 0 ? 0 : 1 ) + reactionWidth;

					cxTmpText = Math.max( cxTmpText, cxLine );
				}
			}

			final float cyVerticalSpace = Reactions.DP_MultipleReactions_BetweenItems;

			// Group-chat reactions sit one gap below the message area, while the two-circle mode
			// sits above it.
			yButtonTop += h + cyVerticalSpace;

			if( IsOutgoingMessage() )
			{
				// Outgoing messages right-align the block by its widest line. Lines inside the
				// block still start at its left edge.
				xButtonLeft = ( xButtonLeft + w - cxTmpText );
			}

			int bubbleBackgroundColor;
			int reactionForegroundColor;

			float xButtonLeftTmp = xButtonLeft;
			float cxLine_Tmp = 0;
			yReactionTop = yButtonTop;
			for ( Vector<ReactionInfo> groupedReactions : reactions_.allList )
			{
				{
					boolean isOurReaction = false;
					for ( ReactionInfo reactionInfo : groupedReactions )
					{
						// the group counts as ours once any of its reactions is ours.
						if ( isOurReaction == false && reactionInfo.isOurReaction == false )
						{
							continue;
						}
						isOurReaction = true;
					}

					if( isOurReaction )
					{
						bubbleBackgroundColor = defaultReactionColor;
						reactionForegroundColor = ourBubbleBackgroundColor;
					}
					else
					{
						bubbleBackgroundColor = ourBubbleNormalColor;
						reactionForegroundColor = contactBubbleBackgroundColor;
					}
				}

				String strCount = String.valueOf(groupedReactions.size());
				fontReactionCount_.getTextBounds( strCount, 0, strCount.length(), rectTmp1 );

				reactionHeightTmp = groupedReactions.firstElement().GetHeight();

				reactionCountIntervalFromEmoji = groupedReactions.firstElement().GetWidth();
				reactionWidth = reactionCountIntervalFromEmoji + rectTmp1.width() + Reactions.DP_MultipleReactions_BetweenCountAndEmoji + Reactions.DP_MultipleReactions_BetweenCountAndBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal;

				if( cxLine_Tmp != 0 && !( cxLine_Tmp + Reactions.DP_MultipleReactions_BetweenItems + reactionWidth <= maxLineWidth_ ) )
				{
					// A wrapped item starts the new line at the block's left edge, and the next
					// item goes one gap after it.
					yReactionTop += Reactions.DP_MultipleReactions_BetweenItems + reactionHeightTmp;

					cxLine_Tmp = reactionWidth;

					xButtonLeftTmp = xButtonLeft + reactionWidth + Reactions.DP_MultipleReactions_BetweenItems;

					xReactionLeft = xButtonLeft;
				}
				else
				{
					cxLine_Tmp = cxLine_Tmp + Reactions.DP_MultipleReactions_BetweenItems * ( cxLine_Tmp == 0 ? 0 : 1 ) + reactionWidth;

					xReactionLeft = xButtonLeftTmp;

					xButtonLeftTmp = reactionWidth + xReactionLeft + Reactions.DP_MultipleReactions_BetweenItems;
				}

				if ( cv != null && fontReactionCount_ != null )
				{
					bubblePaint_.setColor( bubbleBackgroundColor );
					// Half the height as radius gives fully rounded pill ends.
					float roundCornerRadius = reactionHeightTmp / 2;
					cv.drawRoundRect( xReactionLeft, yReactionTop, xReactionLeft + reactionWidth, yReactionTop + reactionHeightTmp,  roundCornerRadius, roundCornerRadius, bubblePaint_);

					// Centers the emoji within its slot, minus the internal padding on both sides.
					float xText_Emoji = xReactionLeft + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionCountIntervalFromEmoji - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - groupedReactions.firstElement().emojiMessageContainer.GetContentWidth() ) / 2;
					float yText_Emoji = yReactionTop + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionHeightTmp - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - groupedReactions.firstElement().emojiMessageContainer.GetContentHeight() ) / 2;

					cv.translate(xText_Emoji, yText_Emoji );

					// The emoji alpha is set on every draw, including the reset to opaque, so only
					// the mode in effect now decides it.
					if ( drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ )
					{
						groupedReactions.firstElement().emojiMessageContainer.ApplyAlphaToText( true, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );
					}
					else if ( drawingMode_ApplyAlphaToReactions__apply_ )
					{
						groupedReactions.firstElement().emojiMessageContainer.ApplyAlphaToText( true, drawingMode_ApplyAlphaToReactions__alpha_ );
					}
					else
					{
						groupedReactions.firstElement().emojiMessageContainer.ApplyAlphaToText( false, 255 );
					}
					groupedReactions.firstElement().emojiMessageContainer.Draw( cv );

					// Must undo the translate above, because later drawing on this canvas uses
					// untranslated coordinates.
					cv.translate(-xText_Emoji, -yText_Emoji );

					fontReactionCount_.setColor( reactionForegroundColor );

					cv.drawText( strCount, xReactionLeft + reactionCountIntervalFromEmoji + Reactions.DP_MultipleReactions_BetweenCountAndEmoji, yReactionTop + ( reactionHeightTmp - rectTmp1.height() ) / 2 + fontReactionCount_.getHeight() - fontReactionCount_.descent(), fontReactionCount_ );

				}
			}

			// The two extra gaps cover the space above and below the block. With no reaction
			// groups the height stays 0.
			reactionHeight = cyTmpText;
			if ( reactionHeight > 0 )
			{
				reactionHeight += Reactions.DP_MultipleReactions_BetweenItems * 2;
			}
		}
		else
		{
			// Outside group chats at most two reactions show. For outgoing messages the remote one
			// comes first, for incoming ones ours comes first. Only the first entry of each list
			// is used.
			ReactionInfo reactionInfo1 = null;
			ReactionInfo reactionInfo2 = null;
			boolean isIncoming = IsOutgoingMessage() == false;
			if ( isIncoming == false )
			{
				if ( reactions_.remoteList.isEmpty() == false )
				{
					reactionInfo1 = reactions_.remoteList.firstElement().firstElement();
				}

				if ( reactions_.ourList.isEmpty() == false )
				{
					if ( reactionInfo1 == null )
					{
						reactionInfo1 = reactions_.ourList.firstElement();
					}
					else
					{
						reactionInfo2 = reactions_.ourList.firstElement();
					}
				}
			}
			else
			{
				if ( reactions_.ourList.isEmpty() == false )
				{
					reactionInfo1 = reactions_.ourList.firstElement();
				}

				if ( reactions_.remoteList.isEmpty() == false )
				{
					if ( reactionInfo1 == null )
					{
						reactionInfo1 = reactions_.remoteList.firstElement().firstElement();
					}
					else
					{
						reactionInfo2 = reactions_.remoteList.firstElement().firstElement();
					}
				}
			}

			if ( reactions_.allList.isEmpty() == false )
			{
				// The circles overlap the message bubble by DY_OverlapBubble, so that part is not
				// counted in the height. The 2dp ring on each side is added below.
				reactionHeight += reactions_.allList.firstElement().firstElement().GetHeight() - Reactions.DY_OverlapBubble;

				float reactionLineBorder = ResourcesStuff.GetInstance().ConvertDipToPixel( 2.0F );

				reactionHeight += reactionLineBorder*2;

				if( cv != null )
				{
					float xReaction1;
					float yReaction1;

					{
						float reactionWidth1 = reactionInfo1.GetWidth();
						float reactionHeight1 = reactionInfo1.GetHeight();

						float wBorder1 = reactionWidth1 + reactionLineBorder * 2;
						float radius1 = wBorder1 / 2;
						xReaction1 = xButtonLeft;
						// The circles are drawn above yButtonTop, inside the height returned here.
						yReaction1 = yButtonTop - reactionHeight;
						// both circles share the vertical center of the first one
						float cy1 = yReaction1 + ( reactionLineBorder * 2 + reactionHeight1 ) / 2;
						if ( isIncoming )
						{
							// The first circle is centered on the right edge for incoming messages
							// and on the left edge for outgoing ones.
							xReaction1 += w - radius1;
							// just move little bit if it overlaps slightly.
							if ( reactionInfo2 != null && ( xReaction1 - Reactions.DP_MultipleReactions_BetweenItems + wBorder1 < xButtonLeft - radius1 ) )
							{
								xReaction1 += xButtonLeft - radius1 - ( xReaction1 - Reactions.DP_MultipleReactions_BetweenItems + wBorder1 );
							}
						}
						else
						{
							xReaction1 -= radius1;
							// just move little bit if it overlaps slightly.
							if ( reactionInfo2 != null && ( xReaction1 + Reactions.DP_MultipleReactions_BetweenItems + wBorder1 > xButtonLeft + w - radius1 ) )
							{
								xReaction1 -= xReaction1 + Reactions.DP_MultipleReactions_BetweenItems + wBorder1 - ( xButtonLeft + w - radius1 );
							}
						}

						if ( reactionInfo1 != null )
						{
							bubblePaint_.setColor( circleBackgroundColor );
							// The window-colored circle under the smaller reaction circle leaves a
							// reactionLineBorder ring that separates it from the bubble.
							cv.drawCircle( xReaction1 + radius1, cy1, radius1, bubblePaint_ );

							if ( reactionInfo1.isOurReaction )
							{
								bubblePaint_.setColor( defaultReactionColor );
							}
							else
							{
								bubblePaint_.setColor( ourBubbleNormalColor );
							}
							cv.drawCircle( xReaction1 + radius1, cy1, reactionWidth1 / 2, bubblePaint_ );

							float xButtonNameTab = xReaction1;
							float yButtonNameTab = yReaction1;

							float emojiWidth = reactionInfo1.emojiMessageContainer.GetContentWidth();
							float emojiHeight = reactionInfo1.emojiMessageContainer.GetContentHeight();

							float xText_Emoji = xButtonNameTab + reactionLineBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionWidth1 - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - emojiWidth ) / 2;
							float yText_Emoji = yButtonNameTab + reactionLineBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionHeight1 - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - emojiHeight ) / 2;

							cv.translate( xText_Emoji, yText_Emoji );

							if ( drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ )
							{
								reactionInfo1.emojiMessageContainer.ApplyAlphaToText( true, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );
							}
							else if ( drawingMode_ApplyAlphaToReactions__apply_ )
							{
								reactionInfo1.emojiMessageContainer.ApplyAlphaToText( true, drawingMode_ApplyAlphaToReactions__alpha_ );
							}
							else
							{
								reactionInfo1.emojiMessageContainer.ApplyAlphaToText( false, 255 );
							}
							reactionInfo1.emojiMessageContainer.Draw( cv );

							cv.translate(-xText_Emoji, -yText_Emoji );

							if ( isIncoming )
							{
								// Steps one circle diameter plus a gap toward the message's inner
								// side, where the second reaction goes.
								xReaction1 -= radius1 * 2 + Reactions.DP_MultipleReactions_BetweenItems;
							}
							else
							{
								xReaction1 += radius1 * 2 + Reactions.DP_MultipleReactions_BetweenItems;
							}

						}

						if ( reactionInfo2 != null )
						{
							float reactionWidth2 = reactionInfo2.GetWidth();
							float reactionHeight2 = reactionInfo2.GetHeight();

							bubblePaint_.setColor( circleBackgroundColor );
							cv.drawCircle( xReaction1 + radius1, cy1, radius1, bubblePaint_ );

							if ( reactionInfo2.isOurReaction )
							{
								bubblePaint_.setColor( defaultReactionColor );
							}
							else
							{
								bubblePaint_.setColor( ourBubbleNormalColor );
							}
							cv.drawCircle( xReaction1 + radius1, cy1, reactionWidth2 / 2, bubblePaint_ );

							float xButtonNameTab = xReaction1;
							float yButtonNameTab = yReaction1;

							float emojiWidth = reactionInfo2.emojiMessageContainer.GetContentWidth();
							float emojiHeight = reactionInfo2.emojiMessageContainer.GetContentHeight();

							float xText_Emoji = xButtonNameTab + reactionLineBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionWidth2 - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - emojiWidth ) / 2;
							float yText_Emoji = yButtonNameTab + reactionLineBorder + MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal + ( reactionHeight2 - MessageWindowActivity.ReactionsGroup.DP_Emoji_Internal * 2 - emojiHeight ) / 2;

							cv.translate(xText_Emoji, yText_Emoji );

							if ( drawingMode_NoBubbleAndApplyAlphaToTheRest__apply_ )
							{
								reactionInfo2.emojiMessageContainer.ApplyAlphaToText( true, drawingMode_NoBubbleAndApplyAlphaToTheRest__alpha_ );
							}
							else if ( drawingMode_ApplyAlphaToReactions__apply_ )
							{
								reactionInfo2.emojiMessageContainer.ApplyAlphaToText( true, drawingMode_ApplyAlphaToReactions__alpha_ );
							}
							else
							{
								reactionInfo2.emojiMessageContainer.ApplyAlphaToText( false, 255 );
							}
							reactionInfo2.emojiMessageContainer.Draw( cv );

							cv.translate(-xText_Emoji, -yText_Emoji );
						}

					}
				}
			}
		}

		return (int)reactionHeight;
	}

	/**
	 * Returns the first of our reactions with this emoji, or null.
	 */
	public ReactionInfo HasOurReaction( String emojiStr )
	{
		for ( ReactionInfo reactionInfo : reactions_.ourList )
		{
			if ( Utils.strEqual( reactionInfo.emoji, emojiStr ) )
			{
				return reactionInfo;
			}
		}
		return null;
	}
	/**
	 * Returns the first of our reactions that is not one of the predefined top-bar emojis, or
	 * null.
	 */
	public ReactionInfo HasAnyOurCustomReaction()
	{
		for ( ReactionInfo reactionInfo : reactions_.ourList )
		{
			if ( IsCustomReactionType( reactionInfo.emoji ) )
			{
				return reactionInfo;
			}
		}

		return null;
	}


	/**
	 * Pills with counts are used only in group chats; other chats use the one- or two-circle
	 * layout.
	 */
	private boolean IsMultipleReactionsMode()
	{
		if ( wnd_.GetRemoteContact().IsGroupChat() == false )
		{
			return false;
		}

		return true;
	}

	/**
	 * Tapping an emoji we already used removes it. Each change updates the local list first, then
	 * the server.
	 */
	public void ToogleOurReaction( String emojiStr )
	{
		if ( wnd_.GetRemoteContact().IsGroupChat() )
		{
			ReactionInfo reactionInfo = HasOurReaction( emojiStr );
			if ( reactionInfo != null )
			{
				RemoveReaction( reactionInfo.attachmenttimestamp );
				TrillianAPI.GetInstance().MessageAttachmentRemove( wnd_.GetWindowID(), timestamp, reactionInfo.attachmenttimestamp );
			}
			else
			{
				// In group chats predefined emojis can pile up, but a new custom one first
				// replaces any custom one of ours.
				if (IsCustomReactionType(emojiStr ) )
				{
					// Iterates a clone so the loop is not disturbed if RemoveReaction changes
					// ourList.
					Vector<ReactionInfo> vec = (Vector<ReactionInfo>)reactions_.ourList.clone();
					for ( ReactionInfo oldReactionInfo : vec )
					{
						if ( IsCustomReactionType( oldReactionInfo.emoji ) )
						{
							RemoveReaction( oldReactionInfo.attachmenttimestamp );
							TrillianAPI.GetInstance().MessageAttachmentRemove( wnd_.GetWindowID(), timestamp, oldReactionInfo.attachmenttimestamp );
						}
					}
				}

				AddReaction( emojiStr, TrillianAPI.GetInstance().GetAstraAccountName(), System.currentTimeMillis() );
				TrillianAPI.GetInstance().MessageAttachmentAdd( wnd_.GetWindowID(), 1, emojiStr, timestamp );
			}
		}
		else
		{
			ReactionInfo reactionInfo = HasOurReaction( emojiStr );
			if ( reactionInfo != null )
			{
				RemoveReaction( reactionInfo.attachmenttimestamp );
				TrillianAPI.GetInstance().MessageAttachmentRemove( wnd_.GetWindowID(), timestamp, reactionInfo.attachmenttimestamp );
			}
			else
			{
				// Outside group chats we keep one reaction only, so all of ours are removed before
				// adding the new one.
				Vector<ReactionInfo> vec = (Vector<ReactionInfo>)reactions_.ourList.clone();
				for ( ReactionInfo oldReactionInfo : vec )
				{
					RemoveReaction( oldReactionInfo.attachmenttimestamp );
					TrillianAPI.GetInstance().MessageAttachmentRemove( wnd_.GetWindowID(), timestamp, oldReactionInfo.attachmenttimestamp );
				}

				AddReaction( emojiStr, TrillianAPI.GetInstance().GetAstraAccountName(), System.currentTimeMillis() );
				TrillianAPI.GetInstance().MessageAttachmentAdd( wnd_.GetWindowID(), 1, emojiStr, timestamp );
			}
		}
	}

};
