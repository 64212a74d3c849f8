package com.belravo.trillian.android;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import java.util.Vector;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener
{
	public interface EventListener
	{
		public boolean					OnImageAdd();
		public void						OnNewMessageEditOnFocusChange(boolean bIsFocused);
		public void						OnMessageBeforeSending();
		public void						OnAudioVideoMessageBeforeSending(String sFileToSend);
	};


	/**
	 * This draws the audio-message bubble. While recording, it shows a live amplitude trail and
	 * the elapsed time. Otherwise, it shows the stored samples, coloured by playback progress when
	 * a player exists, and an optional cancel button.
	 */
	public static class NewAudioVideoMessageFrameHelperBar extends View
	{
		public static interface EventListener
		{
			public static final int					PA_EVENT_StartPlaying = 0;
			public static final int					PA_EVENT_StopPlaying = 1;
			public static final int					PA_EVENT_PausePlaying = 2;
			public static final int					PA_EVENT_ResumePlaying = 3;
			public static final int					PA_EVENT_Error = 4;
			
			public void		OnPlayActionEvent(int nnActionId);
			public void		OnButtonCancelRecordClick();
		};

		private FontPaint FONT_DURATION_TEXT;

		private static int BUBBLE_PADDING;
		private int BUBBLE_BACKGROUND;
		
		static
		{
			// This is computed once, when the class loads, so ResourcesStuff must already be
			// usable then.
			BUBBLE_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5.0f);
		}
		
		private int BUBBLE_TEXT_COLOR;
		private int BUBBLE_PLAY_PLAYED_COLOR;
		private int BUBBLE_PLAY_UNPLAYED_COLOR;
		
		private Paint paint_ = new Paint(Utils.GetImageTransformBestPaint());
		private long delay_ = 0;
		private int lastMicrophoneAmplitudeInPercents_ = 0;
		private Rect rectTmp_ = new Rect();
		
		private Vector<Integer> amplitudeVector_ = new Vector<Integer>();
		private long amplitudeVectorLastElementTimestamp_;
		
		//	EventListener interface
		private EventListener eventListener_;
		
		private boolean isInLayoutCall_ = false;
		
		//	Recording media recorder
		private MediaRecorder mediaRecorder_;
		private long recordStartTimestamp_;
		
		//	Playing media player
		private MediaPlayer sharedMediaPlayer_ = null;
		private int audioFilePlayingFillValue_ = 0;
		private int audioFilePlayingLastPositionHack_ = 0;
		private long audioFilePlayingLastPositionTimestampHack_ = 0;
		
		//	Cancel button
		private boolean showCancelRecordButton_ = false;
		private boolean isCancelButtonHovered_ = false;
		private Drawable cancelButtonBmp = new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_X);
		private int[]	statePressed_ = { android.R.attr.state_pressed };
		private int[]	stateDefault_ = { };
		
		//	Bubble drawing helpers
		Path bubblePath_ = new Path();
		Paint bubblePaint_ = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		RectF rectFTmp_ = new RectF();
		RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF();
		
		private AudioRecordButtonsBarContainer recordAudioBar_;
		
		private View barContainer_;
		private View viewToTakeWidth_;
		private View viewToTakeHeight_;
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);

			int dwLeftPadding = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(11.0f) + BUBBLE_PADDING;
			int contentWidth = getMeasuredWidth() - recordAudioBar_.getWidth() - dwLeftPadding*2 - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(4.0f);
			
			int contentHeight = getHeight();
			float radius = ResourcesStuff.GetInstance().ConvertDipToPixel(30.0f);
			MessageEntry.DrawRightBubble(canvas, BUBBLE_BACKGROUND, dwLeftPadding, 0, contentWidth, contentHeight, radius, false, this.bubblePath_, this.rectFTmp_, this.bubblePaint_, false, 0, previouslyUsed_bubbleRectWithoutArrow_);
			
			//	Draw cancel button sign if needed
			if (showCancelRecordButton_)
			{
				cancelButtonBmp.setBounds(dwLeftPadding+ BUBBLE_PADDING, BUBBLE_PADDING, dwLeftPadding+ BUBBLE_PADDING + contentHeight - 2 * BUBBLE_PADDING, contentHeight - BUBBLE_PADDING);
				cancelButtonBmp.setState(isCancelButtonHovered_ ? statePressed_ : stateDefault_);
				cancelButtonBmp.draw(canvas);
			}
			
			final int signalPercentsChange = 3;
			final int amplitudesMaxCacheSize = 200;
			final int delta = (int)ResourcesStuff.GetInstance().ConvertDipToPixel((float)signalPercentsChange);
			final int minAddCircleHeight = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f);	//	when less amplitude, circle is not drawn at all 
			
			int shift = 0;
			long now = 0;
			
			//	When recording audio, add a "wave progress" trail at the end
			if (mediaRecorder_ != null)
			{
				now = System.currentTimeMillis();
				if (amplitudeVectorLastElementTimestamp_ == 0)
				{
					amplitudeVectorLastElementTimestamp_ = now;
				}
					
				// amplitudesMaxCacheSize acts here as a sampling interval in milliseconds, not a
				// count. Roughly one sample is kept every 200 ms, and the empty vector is polled
				// on every frame.
				if (now - amplitudeVectorLastElementTimestamp_ >= amplitudesMaxCacheSize || amplitudeVector_.isEmpty())
				{
					int amplitude = mediaRecorder_.getMaxAmplitude();
					int lastAmplitudePercentsRecalculated = 0;
					{	//	Convert the peak amplitude to a 0..100 level
						// Peak amplitude to a 0..100 level: dB above a 30 dB floor, with 80 dB
						// spanning the full range. For example, 32767 gives about 90 - 30 = 60 dB,
						// so 60 * 100 / 80 = 75. An amplitude of 0 gives negative infinity, which
						// the max with 0.0 turns into 0.
						double sampleLevelDb = 20 * Math.log10(amplitude / 1.0361106f) - 30;
			        	lastAmplitudePercentsRecalculated = Math.min(100, Math.max(0, (int)(Math.max(0.0, sampleLevelDb) * 100 / 80)));
			        }
					
					// A zero level is stored only once the full interval has passed. While the
					// vector is empty, a nonzero level is stored at once.
					if (now - amplitudeVectorLastElementTimestamp_ >= amplitudesMaxCacheSize || lastAmplitudePercentsRecalculated > 0)
					{
						lastMicrophoneAmplitudeInPercents_ = lastAmplitudePercentsRecalculated;
				        amplitudeVectorLastElementTimestamp_ = now;
				        amplitudeVector_.add( (Integer)lastAmplitudePercentsRecalculated);
					}
				}
				
				if (now - amplitudeVectorLastElementTimestamp_ > 0 && amplitudeVector_.size() > 0)
				{
					// This scrolls the trail left smoothly between samples. For example, 100 ms
					// after the last sample with delta = 9 px, shift = 100 * 9 / 200 = 4 px.
					shift = (int)(Math.min(amplitudesMaxCacheSize, now - amplitudeVectorLastElementTimestamp_) * delta / amplitudesMaxCacheSize);
				}
			}

			int fileProgressStrokeWidth = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(3.0f);
			int fileProgressY = (contentHeight - fileProgressStrokeWidth) / 2 + 0 * BUBBLE_PADDING;
			
			int progressPercents = 0;
			
			//	Draw time 
			String textToDraw = "00:00";
			
			//	Text is 5 characters - "xx:yy"
			FONT_DURATION_TEXT.getTextBounds(textToDraw, 0, 5, rectTmp_);
			float textOffsetX = BUBBLE_PADDING;
			float textOffsetY = ResourcesStuff.GetInstance().ConvertDipToPixel(0.0f); 
			// The width is reserved from "00:00", so it does not change as the digits change.
			float textWidth = (rectTmp_.right - rectTmp_.left) + (textOffsetX*2);
			float textHeight = (rectTmp_.bottom - rectTmp_.top) + (textOffsetY*2);

			if (mediaRecorder_ != null)
			{
				this.delay_ = now - recordStartTimestamp_;
				textToDraw = DateFormat.format("mm:ss", this.delay_).toString();
			}
			else
			if (sharedMediaPlayer_ != null)
			{
				try
				{
					int curPosition = 0;
					if (this.sharedMediaPlayer_ != null)
					{
						curPosition = this.sharedMediaPlayer_.getCurrentPosition();
						
						long now_ = System.currentTimeMillis();
						if (audioFilePlayingLastPositionTimestampHack_ <= 0)
						{
							audioFilePlayingLastPositionTimestampHack_ = now_;
						}
							
						if (this.sharedMediaPlayer_.isPlaying())
						{
							// While playing, the reported position never moves backwards. If it
							// has not advanced, it is extrapolated by the wall-clock time since
							// the previous frame.
							if (curPosition <= audioFilePlayingLastPositionHack_)
							{
								curPosition = audioFilePlayingLastPositionHack_;
							}
							if (curPosition == audioFilePlayingLastPositionHack_)
							{
								curPosition = (int)(curPosition + (now_ - audioFilePlayingLastPositionTimestampHack_));
							}
							
							audioFilePlayingLastPositionTimestampHack_ = now_;
							audioFilePlayingLastPositionHack_ = curPosition;
						}
					
						// A duration of 0 throws ArithmeticException here, and the catch below
						// then shows "00:00".
						progressPercents = 100 * curPosition / this.sharedMediaPlayer_.getDuration();
						progressPercents = Math.min(100, Math.max(progressPercents , 0) );
						if (this.sharedMediaPlayer_.isPlaying())
						{
							// While playing, the filled percentage only grows. When paused, the
							// last filled value is kept.
							if (progressPercents < audioFilePlayingFillValue_)
							{
								progressPercents = audioFilePlayingFillValue_;
							}
							audioFilePlayingFillValue_ = progressPercents;
						}
						else
						{
							progressPercents = audioFilePlayingFillValue_;
						}
					}
					
					// The shown time is derived from delay_, the recorded length, rather than from
					// the player. For example, delay_ = 20000 ms at 50% gives 10000 ms, shown as
					// "00:10".
					textToDraw = DateFormat.format("mm:ss", this.delay_ * progressPercents / 100).toString();
				}
				catch (Throwable e)
				{
					textToDraw = "00:00";
				}
			}
			else
			{
				textToDraw = DateFormat.format("mm:ss", this.delay_).toString();
			}
			{
				//	Draw it
				canvas.drawText(textToDraw,
						contentWidth - BUBBLE_PADDING * 1 - textWidth + textOffsetX,
						(float)fileProgressY - (textHeight/2) + textOffsetY + FONT_DURATION_TEXT.getHeight() - FONT_DURATION_TEXT.descent(), 
						FONT_DURATION_TEXT);
			}			

			// rightSide leaves room for the time text.
			int rightSide = contentWidth - (BUBBLE_PADDING*2) - (int)textWidth; 
			int startX = rightSide - shift;
			int leftSide = dwLeftPadding + BUBBLE_PADDING*3;
			if (showCancelRecordButton_)
			{
				// The waves start after the cancel button so they do not cover it.
				leftSide += BUBBLE_PADDING * 0 + (cancelButtonBmp.getBounds().right - cancelButtonBmp.getBounds().left);
			}
		
			if (mediaRecorder_ != null)
			{
		        paint_.setStyle(Paint.Style.STROKE);
		        paint_.setColor(BUBBLE_TEXT_COLOR);
		        paint_.setStrokeWidth(minAddCircleHeight);

		        // Samples are drawn newest first, from startX leftwards, one column every delta
		        // px. The loop stops before crossing leftSide.
		        for (int i = amplitudeVector_.size()-1; i >= 0; --i)
		        {
		        	if (startX < leftSide)
		        	{
		        		startX = leftSide - delta;
		        		break;
		        	}
		        	
		        	int amplitudeVectorValue = (int)amplitudeVector_.elementAt(i);

		        	// Columns are a percentage of the height inside the padding. For example, 120
		        	// px at 50% gives 60 px.
		        	int addCircleHeight = (contentHeight - 2*BUBBLE_PADDING) * amplitudeVectorValue / 100;
					if (minAddCircleHeight < addCircleHeight)
					{
						int y2 = (contentHeight - addCircleHeight) / 2 + 0 * BUBBLE_PADDING;
						canvas.drawLine(startX, y2,
										startX, y2 + addCircleHeight,  
										paint_);
					}
					
					startX -= delta;
		        }

				// startX + delta is the leftmost column reached, or leftSide after a break. A
				// centre baseline runs from there to rightSide.
				if (startX + delta < rightSide)
				{
					startX += delta;
					paint_.setStrokeWidth((float)fileProgressStrokeWidth);
					canvas.drawLine( startX, 0 + fileProgressY + fileProgressStrokeWidth/2, 
									 rightSide, 0 + fileProgressY + fileProgressStrokeWidth/2, 
									 paint_);
				}

				// This keeps the trail and timer animating while recording.
				if (IsRecording())
				{
					this.invalidate();
				}
			}
			else
			{
		        paint_.setStyle(Paint.Style.STROKE);
		        paint_.setColor(BUBBLE_TEXT_COLOR);
		        paint_.setStrokeWidth((float)minAddCircleHeight);

		        int contentWidth_ 		= contentWidth - leftSide - (BUBBLE_PADDING*2) - (int)textWidth; 
				
				if (this.amplitudeVector_.size() > 0)
				{
					boolean hasSomeColoredWaves = false;
					for (; startX >= leftSide; startX -= delta)
		        	{
						//	Time (counted back from the end) that this wave column stands for
						long timeFromEnd = Math.max(Math.min(this.delay_, (rightSide - startX) * this.delay_ / contentWidth_), 1L);
			        	int position = this.amplitudeVector_.size() - (int)(timeFromEnd / amplitudesMaxCacheSize);
			        	position = Math.max(Math.min(this.amplitudeVector_.size()-1, position ), 0);
			        	int amplitudeVectorValue = (int)this.amplitudeVector_.elementAt(position);
			        		
			        	int addCircleHeight = (contentHeight - 2*BUBBLE_PADDING) * amplitudeVectorValue / 100;
						if (this.sharedMediaPlayer_ != null)
						{
							// A column counts as played once the playback point has reached the
							// time it stands for.
							if (this.delay_ - timeFromEnd <= progressPercents * this.delay_ / 100)
							{
								paint_.setColor(this.BUBBLE_PLAY_PLAYED_COLOR);
							}
							else
							{
								paint_.setColor(this.BUBBLE_PLAY_UNPLAYED_COLOR);
							}
							hasSomeColoredWaves = true;
						}
						else
						{
							paint_.setColor(BUBBLE_TEXT_COLOR);
						}
						int y2 = (contentHeight - addCircleHeight) / 2 + 0 * BUBBLE_PADDING;
						canvas.drawLine(startX, y2, 
										startX, y2 + addCircleHeight, 
										paint_);
		        	}

					int progressBarCurPosition = startX + delta;
					if (progressBarCurPosition < rightSide)
					{
						// At 0% or 100% the line keeps whatever colour the last wave column set.
						if (progressPercents <= 0 || progressPercents >= 100)
						{
							paint_.setStrokeWidth((float)fileProgressStrokeWidth);
							canvas.drawLine(progressBarCurPosition, 0 + fileProgressY + fileProgressStrokeWidth/2, 
											rightSide, 0 + fileProgressY + fileProgressStrokeWidth/2, 
											paint_);
						}
						else
						{
							paint_.setColor(this.BUBBLE_PLAY_PLAYED_COLOR);
							paint_.setStrokeWidth((float)fileProgressStrokeWidth);
							int progressLineXEnd = progressBarCurPosition + (rightSide - progressBarCurPosition) * progressPercents / 100;
							canvas.drawLine(progressBarCurPosition, 0 + fileProgressY + fileProgressStrokeWidth/2,
											progressLineXEnd, 0 + fileProgressY + fileProgressStrokeWidth/2, 
											paint_);
							paint_.setColor(this.BUBBLE_PLAY_UNPLAYED_COLOR);
							paint_.setStrokeWidth((float)fileProgressStrokeWidth);
							canvas.drawLine(progressLineXEnd, 0 + fileProgressY + fileProgressStrokeWidth/2,
											rightSide, 0 + fileProgressY + fileProgressStrokeWidth/2, 
											paint_);
						}
					}
					
					// The view redraws continuously only while a player exists, so the progress
					// keeps moving.
					if (hasSomeColoredWaves)
					{
						this.invalidate();
					}
				}
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			// The measure specs are ignored and the size is copied from the reference views, which
			// must be set before measuring.
			int width = this.viewToTakeWidth_.getMeasuredWidth() - (int)ResourcesStuff.GetInstance().ConvertDipToPixel(2.0f);
			int height = this.viewToTakeHeight_.getMeasuredHeight() + 0 * ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.Global__ButtonBottomBar_Button_Top_Offset);

			setMeasuredDimension(width, height);
		}
		
		@Override
		protected  void 	onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			//	layout() below calls onLayout() again; that nested call goes straight to super
			if (this.isInLayoutCall_)
			{
				super.onLayout(changed, left, top, right, bottom);
				return;
			}
			
			// This aligns the bar's bottom with the bottom of viewToTakeWidth_, lifted above
			// barContainer_ when it is visible. The ancestor offsets are added to convert to this
			// view's parent coordinates. The loop stops at null if this parent is not an ancestor.
			int actualTop1 = (int)this.viewToTakeWidth_.getY() + this.viewToTakeWidth_.getHeight() - getMeasuredHeight(); 
			if (this.barContainer_ != null && this.barContainer_.getVisibility() == View.VISIBLE)
			{
				actualTop1 -= this.barContainer_.getMeasuredHeight();
			}
			
			View topParent = (View)getParent();
			View parent_ = (View)this.viewToTakeWidth_.getParent();
			while (parent_ != topParent)
			{
				actualTop1 += (int)parent_.getY();
				parent_ = (View)parent_.getParent();
				if (parent_ == null)
				{
					break;
				}
			}
			
			actualTop1 = (int)(actualTop1 - ResourcesStuff.GetInstance().ConvertDipToPixel(8.0f));
			int actualBottom1 = actualTop1 + getMeasuredHeight();
			super.onLayout(changed, left, actualTop1, right, actualBottom1);
			
			// layout() moves this view to the computed top. The flag keeps the re-entrant onLayout
			// from recomputing it.
			this.isInLayoutCall_ = true;
			layout(left, actualTop1, right, actualBottom1);
			this.isInLayoutCall_ = false;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			int x = (int)event.getX();
			int y = (int)event.getY();
			// The hit area is the square from 0 to the view height on both axes.
			if (x >= 0 && y >= 0 && x <= this.getHeight() && y<= this.getHeight())
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					try
					{
						EventListener eventListener = eventListener_;
						if (eventListener != null)
						{
							// Exceptions from the listener are swallowed.
							eventListener.OnButtonCancelRecordClick();
						}
					}
					catch (Throwable ex)
					{
					}
				}
				else
				if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (!isCancelButtonHovered_)
					{	invalidate();
					}
					isCancelButtonHovered_ = true;
				}
			}
			else
			{
				if (isCancelButtonHovered_)
				{	invalidate();
				}
				
				isCancelButtonHovered_ = false;
			}
			
			// Hover is cleared at the end of every gesture, whether or not it ended inside.
			if(event.getAction() == MotionEvent.ACTION_UP ||
			   event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				isCancelButtonHovered_ = false;
			}
			
			// Always consuming keeps the rest of the gesture coming to this view.
			return true;
		}
	}


	private AudioRecordButtonsBarContainer recordAudioBar_;

   private EventListener eventListener_;
   private BarContainer barContainer_;
}
