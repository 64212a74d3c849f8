package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.Vector;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener
{
    public static class MentionsList extends RecyclerView
    {
        public MentionsList(Context context) {
            super(context);
        }

        public MentionsList(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MentionsList(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }
        
        /**
         * Weak references keep the list from holding the edit box and its group alive.
         */
        public final void Init(EditText editBox, ViewGroup editBoxGroup) {
            newMessageEdit_= new WeakReference<EditText>(editBox);
            newMessageEditBoxGroup_= new WeakReference<ViewGroup>(editBoxGroup);
        }
        
        private WeakReference<EditText> newMessageEdit_;
        private WeakReference<ViewGroup> newMessageEditBoxGroup_;

        @Override
        protected void onMeasure(int widthSpec, int heightSpec)
        {
        	try {
        		isInOnMeasure_= true;
	    		final int startHeight= getMeasuredHeight();

	    		// Height changes of the list are animated:
				//  0 - if we're in middle of animation ==> the animation drives the measured height
	        	//	1 - if the change of size is very small and doesn't stand too much at the eyes ==> we can just update the layout immediately
	        	//	2 - if the change of layout is bigger and visible and we can create animation ==> we're animating and will be called internally from animation change loop
				if (animationsLayout_ == null)
				{
					super.onMeasure(widthSpec, heightSpec);
					// maxHeight_ of 0 or less means no cap.
					if ( (maxHeight_> 0) && (getMeasuredHeight()> maxHeight_) )
						setMeasuredDimension(getMeasuredWidth(), maxHeight_);
				}
				else
					setMeasuredDimension(getMeasuredWidth(), (int)animationLayoutValue_);

				final int endHeight= getMeasuredHeight();

				if ( (isRequestedShowAnim_ == true) && (getMeasuredHeight()> 0) )
				{
					isRequestedShowAnim_= false;
					ShowAnim();

					// Skip the layout-change animation in the same pass that starts the show
					// animation.
					return;
				}

				if (USE_ANIMATION_FOR_LAYOUT_CHANGE == false)
					return;

				final int heightDiff= Math.abs(startHeight- endHeight);
				// MIN_DP_OFFSET_FOR_ANIMATION is in pixels. For example at density 2.0 it is 40
				// px, so a change from 300 to 330 px is applied at once.
				if (heightDiff<= MIN_DP_OFFSET_FOR_ANIMATION)
					return;

				if ( (animationsLayout_ != null) || (isInShowHideAnim_ == true) )
					return; // We will not allow doing a second animation over currently running one

				// The scroll bar would jump around as the height changes every frame, so it stays
				// off until the end listener turns it back on.
				setVerticalScrollBarEnabled(false);

				animationsLayout_= new Vector<SpringAnimation>();

				// Create animation and proxy values
				{
					SpringAnimation storage= new SpringAnimation(this, DynamicAnimation.TRANSLATION_Z, endHeight);
					storage.setStartValue(startHeight);
					storage.setMinValue(0f);
					storage.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
					animationsLayout_.add(storage);

					storage.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
					{
						@Override
						public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
						{
							animationLayoutValue_= value;

							LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
							params.height= (int)value;
							params.weight= 0.f;
							requestLayout();
						}
					});
					storage.addEndListener(new DynamicAnimation.OnAnimationEndListener()
					{
						@Override
						public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
						{
							animationLayoutValue_= value;

							setVerticalScrollBarEnabled(true);

							LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
							// animationsLayout_ goes back to null here, which is what lets
							// onMeasure measure normally and start a later animation.
							params.height= 0; // Return to weighted layout mode
							params.weight= 1.f;
							animationsLayout_= null;
							requestLayout();
						}
					});
				}

				// Freeze the list at its old height for this pass; the spring then moves it toward
				// endHeight frame by frame.
				animationLayoutValue_= startHeight;
				LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
				params.height= (int)startHeight;
				params.weight= 0.f;

				setMeasuredDimension(getMeasuredWidth(), (int)startHeight);

				for (DynamicAnimation aniamtionEntry: animationsLayout_)
					aniamtionEntry.start();
            }
            finally {
        	    isInOnMeasure_= false;
            }
        }
        
        private Vector<SpringAnimation> animationsLayout_= null;
        private float animationLayoutValue_= -1.f;

        private int MIN_DP_OFFSET_FOR_ANIMATION= (int)ResourcesStuff.GetInstance().ConvertDipToPixel(20);

        private boolean isInOnMeasure_= false;
        private boolean USE_ANIMATION_FOR_LAYOUT_CHANGE= true;

        private void ShowAnim()
        {
            if (getVisibility() != View.VISIBLE)
            {
    			setVisibility(View.VISIBLE);

    			// Restore the first item when the list reappears, before it is measured for the
    			// slide-up.
    			getLayoutManager().scrollToPosition(0);

    			isInShowHideAnim_ = true;
    			// With the list just made visible its height is often still 0, so the return below
    			// fires. This flag makes the next onMeasure with a positive height call ShowAnim
    			// again.
    			isRequestedShowAnim_= true;
            }

			// Inside onMeasure the new size is only in getMeasuredHeight(); getHeight() still
			// holds the size from the previous layout pass.
			final int endHeight= isInOnMeasure_ ? getMeasuredHeight() : getHeight();

			if (endHeight<= 0) // If size is 0, we can't animate our height. So we return until next layout.
				return;

    		setVerticalScrollBarEnabled(false);

			Vector<SpringAnimation> stackAnimations= new Vector<SpringAnimation>();

			// We need to show panel animation
			{
				// Start fully transparent so the panel does not flash at full opacity before the
				// fade-in spring runs.
				setAlpha(0.f);

				// Fade panel in
				{
					SpringAnimation storage= new SpringAnimation(this, DynamicAnimation.ALPHA, 1);
					storage.setMinValue(0.f);
					storage.setMaxValue(1.f);
					stackAnimations.add(storage);
				}

				// Slide up panel
				final SpringAnimation storage= new SpringAnimation(this, DynamicAnimation.TRANSLATION_Z, endHeight);
				storage.setStartValue(0.f);
				storage.setMinValue(0f);
				storage.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
				stackAnimations.add(storage);

				storage.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
				{
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
					{
						LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
						params.height= (int)value;
						params.weight= 0.f;
						requestLayout();
					}
				});
				storage.addEndListener(new DynamicAnimation.OnAnimationEndListener()
				{
					@Override
					public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
					{
	            		setVerticalScrollBarEnabled(true);

						LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
						params.height= 0; // Return to weighted layout mode
						params.weight= 1.f;
						requestLayout();

						isInShowHideAnim_= false; // Fully completed animation
					}
				});
			}

			// Collapse to zero height with no weight before starting, so the first frame grows
			// from 0 instead of showing the full list.
			LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
			params.height= 0;
			params.weight= 0.f;

	        // setMeasuredDimension is only allowed while inside onMeasure; elsewhere requestLayout
	        // below picks up the zero height.
	        if (isInOnMeasure_)
				setMeasuredDimension(getMeasuredWidth(), 0);
	        
			requestLayout();

			// Start all
			for (DynamicAnimation aniamtionEntry: stackAnimations)
				aniamtionEntry.start();
        }
        
        private void HideAnim()
        {
        	// Blocks layout-change animations in onMeasure until the hide finishes.
        	isInShowHideAnim_= true;

    		setVerticalScrollBarEnabled(false);
    		
    		Vector<SpringAnimation> stackAnimations= new Vector<SpringAnimation>();

			// Fade panel out
			{
				SpringAnimation storage= new SpringAnimation(this, DynamicAnimation.ALPHA, 0);
				storage.setMinValue(0.f);
				storage.setMaxValue(1.f);
				stackAnimations.add(storage);
			}

			// Slide down panel
			{
				// The slide-down starts from the current laid-out height and springs to 0.
				final float startHeight= getHeight();

				final SpringAnimation storage= new SpringAnimation(this, DynamicAnimation.TRANSLATION_Z, 0);
				storage.setStartValue(startHeight);
				storage.setMinValue(0f);
				storage.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
				stackAnimations.add(storage);

				storage.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
				{
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
					{
						LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
						params.height= (int)value;
						params.weight= 0.f;
						requestLayout();
					}
				});
				storage.addEndListener(new DynamicAnimation.OnAnimationEndListener()
				{
					@Override
					public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity)
					{
						setVerticalScrollBarEnabled(true);

						LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)getLayoutParams();
						params.height= 0;
						params.weight= 1.f;
						requestLayout();

						// Only becomes GONE after the slide-down, so the collapse stays visible
						// while it runs.
						setVisibility(View.GONE);

						isInShowHideAnim_= false;
					}
				});
			}

			// Start all
			for (DynamicAnimation aniamtionEntry: stackAnimations)
				aniamtionEntry.start();
        }

        private boolean isRequestedShowAnim_= false;
        private boolean isInShowHideAnim_= false;

        private int maxHeight_= 0;
        
        /**
         * A value of 0 or less removes the cap. A layout is only requested when the value actually
         * changes.
         */
        public void SetMaxHeightByValue(int maxH) {
        	boolean toRequestLayout= false;
        	
        	if (maxHeight_!= maxH)
        		toRequestLayout= true;
        	
        	maxHeight_= maxH;
        	
        	if (toRequestLayout == true)
        		requestLayout();
        }
    }	

    public interface EventListener
    {
    	void OnMessageBeforeSending();
    	void OnAudioVideoMessageBeforeSending(String messageFullFilePath);
    	void OnNewMessageEditOnFocusChange(boolean isFocusing);
    	boolean OnImageAdd();
    }

    private ViewGroup newMessageEditBoxGroup_;

    private BarContainer barContainer_;
    
    private AudioRecordButtonsBarContainer recordAudioBar_;
    
    private EventListener eventListener_;

    private static class FilePreviewThumbnailInfo
    {
    	Bitmap bmp;
    	boolean isVideoThumbnailSetToRealVideoFrame= false;
    }

    private static final class SendingFileInfo
    {
        int id;
        String mimeType;

        String fileDisplayName;

        Bitmap bmp;
    	ExoPlayer video_exoPlayer;
        boolean isVideoThumbnailSetToRealVideoFrame= false;

        boolean shouldSendHttpLinkIfHave= false;

        String httpLink;
        String path;

        Uri uriToDeleteOnCancel;

        /**
         * stop and release are in separate try blocks so a failing stop still lets release run.
         * Nulling the player makes a second call do nothing.
         */
        void Release()
        {
            try {
                if (video_exoPlayer!= null)
                	video_exoPlayer.stop();
            } catch (Throwable ignored) {}
            try {
                if (video_exoPlayer!= null)
      	            video_exoPlayer.release();
            } catch (Throwable ignored) {}

			video_exoPlayer= null;
        }
    }


    
    public class TextureViewExt extends TextureView implements TextureView.SurfaceTextureListener
    {
		public TextureViewExt(Context context)
		{
			super(context);
			setSurfaceTextureListener(this);
		}

		/**
		 * Only one callback is pending at a time, and a later call replaces an earlier one. Null
		 * clears it. The callback runs at most once, and anything it throws is swallowed.
		 */
		public final void RunOnSurfaceCreation(Runnable runnable)
		{
			if (runnable == null)
			{
				runOnSurfaceCreated_ = null;
				return;
			}
			if (isAvailable() == true)
			{
				try { runnable.run();	}
				catch (final Throwable ignored) {}
            }
            else
                runOnSurfaceCreated_ = runnable;
        }

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
		{
			try {
				if (runOnSurfaceCreated_ != null)
					runOnSurfaceCreated_.run();
            }
            catch (final Throwable ignored) {}

			runOnSurfaceCreated_= null;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
		{
		
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
		{
			// Returning false means the SurfaceTexture is not released by the view when it is
			// destroyed.
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface)
		{
		
		}

		private Runnable runOnSurfaceCreated_= null;
	}


    public class SurfaceViewExt extends SurfaceView implements SurfaceHolder.Callback
    {
	    public SurfaceViewExt(Context context)
	    {
	        super(context);
	        getHolder().addCallback(this);
	        // This type only matters on old platform versions; newer ones set it automatically.
	        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

	    private boolean isSurfaceCreated_= false; // Tracks if there is surface created

	    public final boolean IsSurfaceCreated()
	    {
	    	return isSurfaceCreated_;
        }

	    /**
	     * Same one-shot rule as in TextureViewExt: null clears it, a later call replaces an
	     * earlier one, and exceptions are swallowed.
	     */
	    public final void RunOnSurfaceCreation(Runnable runnable)
	    {
	    	if (runnable == null)
	    	{
	    		runOnSurfaceCreated_= null;
	    		return;
            }
	    	if (IsSurfaceCreated() == true)
	    	{
	    		try { runnable.run(); }
	    		catch (final Throwable ignored) {}
            }
	    	else
                runOnSurfaceCreated_= runnable;
        }

	    @Override
	    public void surfaceCreated(SurfaceHolder holder)
	    {
	    	// The created flag is set from surfaceChanged()
        }
	    @Override
	    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	    {
	    	// Runs the pending callback once the surface has a size, not when it is first created.
	    	isSurfaceCreated_= true;
	    	try {
	    		  if (runOnSurfaceCreated_ !=null)
	    			 runOnSurfaceCreated_.run();
		    } catch (final Throwable ignored) {}

		    runOnSurfaceCreated_= null;
        }

	    @Override
	    public void surfaceDestroyed(SurfaceHolder holder)
	    {
	      // Later RunOnSurfaceCreation calls wait for the next surfaceChanged again.
	      isSurfaceCreated_= false;
        }

	    private Runnable runOnSurfaceCreated_= null;
    }

    public static class NewAudioVideoMessageFrameHelperBar extends View
    {
    	public interface EventListener
    	{
        	final static int PA_EVENT_StartPlaying= 0;
        	final static int PA_EVENT_StopPlaying= 1;
        	final static int PA_EVENT_PausePlaying= 2;
        	final static int PA_EVENT_ResumePlaying= 3;
        	final static int PA_EVENT_Error= 4;
    	
        	void OnPlayActionEvent(int eventCode);
        	
        	void OnButtonCancelRecordClick();
        }
    	
        private final static int TYPE_NOT_RECORDING_STATE= 0;
        private final static int TYPE_RECORDING_STATE= 1;
    	
        private EventListener eventListener_;
    	
    	public void SetEventListener(EventListener eventListener) {
    		eventListener_= eventListener;
    	}

        private AlphaAnimation animHide_;
        private AlphaAnimation animShow_;
    	
        private MediaRecorder mediaRecorder_;
        private AudioRecordButtonsBarContainer recordAudioBar_;
        private View viewToTakeWidth_;
        private View viewToTakeHeight_;
        private View barContainer_;
        
        private String fileFullPathWorldReadableForPlaying_;
    	
        private boolean isInLayoutCall_= false; 
        
        private Paint paint_= new Paint(Utils.GetImageTransformBestPaint());
        
        private static int BUBBLE_PADDING= (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5);
        private int BUBBLE_BACKGROUND;
        private int BUBBLE_TEXT_COLOR;
        private int BUBBLE_PLAY_PLAYED_COLOR;
        private int BUBBLE_PLAY_UNPLAYED_COLOR;
        
        /**
         * -1 is neither state, so IsRecording() is false until StartRecord runs.
         */
        private int type_= -1;
        private long delay_= 0;

        private long recordStartTimestamp_;

        private int lastMicrophoneAmplitudeInPercents_= 0;
        private Rect rectTmp_= new Rect();
        private Vector<Integer> amplitudeVector_= new Vector<Integer>();
        private long amplitudeVectorLastElementTimestamp_;
        
        private MediaPlayer sharedMediaPlayer_= null;
        private TimerTask timerTask_;
        private int audioFilePlayingFillValue_= 0;
        private int audioFilePlayingLastPositionHack_= 0;
        private long audioFilePlayingLastPositionTimestampHack_= 0;

        private FontPaint FONT_DURATION_TEXT;
        
        private boolean showCancelRecordButton_= false;
        private boolean isCancelButtonHovered_= false;

        private Drawable cancelButtonBmp= new RoundButtonAudioBarDrawable(RoundButtonAudioBarDrawable.BUTTON_X);

    	private int[] statePressed_= new int[] {android.R.attr.state_pressed};
    	private int[] stateDefault_= new int[] {};

        Path bubblePath_= new Path();
        Paint bubblePaint_= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        RectF rectFTmp_ = new RectF();
        RectF previouslyUsed_bubbleRectWithoutArrow_ = new RectF();

		public NewAudioVideoMessageFrameHelperBar(Context context) {
			super(context);
			_init(context);
		}

		public NewAudioVideoMessageFrameHelperBar(Context context, AttributeSet attrs) {
			super(context, attrs);
			_init(context);
		}

		public NewAudioVideoMessageFrameHelperBar(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			_init(context);
        }
    	
        private void _init(Context context)
        {
        	final int currentapiVersion = Build.VERSION.SDK_INT;

        	setClickable(true);
        	setFocusable(true);
        	setFocusableInTouchMode(true);

    		BUBBLE_BACKGROUND= ResourcesStuff.GetInstance().GetColor(ResourcesStuff.GetInstance().IsThemeBlack() ? R.color.MessageWindowScreen_AudioRecordBar_Background_Solid_Color_ThemeBlack : R.color.MessageWindowScreen_AudioRecordBar_Background_Solid_Color_ThemeLight);
    		BUBBLE_TEXT_COLOR= Color.WHITE;
    		BUBBLE_PLAY_PLAYED_COLOR= Color.WHITE;
    		// White with alpha 0x8F out of 0xFF, about 56% opaque, so the unplayed part looks
    		// dimmer than the played part.
    		BUBBLE_PLAY_UNPLAYED_COLOR= 0x8fffffff;
    		
    		FONT_DURATION_TEXT= new FontPaint(TrillianApplication.GetTrillianAppInstance().getResources().getDimension( R.dimen.MessageWindowScreen_MessagesView_Font_AudioBubbleDurationText_Size_ThemeLight), BUBBLE_TEXT_COLOR, TrillianApplication.GetTrillianAppInstance().getResources().getString(R.string.MessageWindowScreen_MessagesView_Font_BubbleTextOutgoing_Style_ThemeLight) );

    		animShow_= new AlphaAnimation(0.0f, 1.0f);
    		animHide_= new AlphaAnimation(1.0f, 0.0f);
    		
    		animShow_.setDuration(200);
    		animHide_.setDuration(200);
        }
        
        public void BindToHelperUI(AudioRecordButtonsBarContainer recordAudioBar, View viewToTakeWidth, View viewToTakeHeight, View barContainer)
        {
        	recordAudioBar_= recordAudioBar;
        	viewToTakeWidth_= viewToTakeWidth;
        	viewToTakeHeight_= viewToTakeHeight;
        	barContainer_= barContainer;
        }

        
        public void ShowCancelRecordButton(boolean visible)
        {
        	showCancelRecordButton_= visible;
        	
			invalidate();
        }
        
        /**
         * The start timestamp is only set when going from no recorder to a recorder. Re-attaching
         * does not restart the elapsed time, and attaching null just detaches.
         */
        public void AttachMediaRecorder(MediaRecorder recorder)
        {
        	// StartRecord, StopRecord and AttachMediaRecorder lock the same monitor, so the
        	// recorder, state and timestamps change together.
        	synchronized (this)
			{
        		if ( (mediaRecorder_ == null) && (recorder != null) )
        			recordStartTimestamp_= System.currentTimeMillis();
        		mediaRecorder_= recorder;
        		if (IsRecording())
        			invalidate();
            }
        }
        
        public void StartRecord(MediaRecorder recorder)
        {
        	synchronized (this)
        	{
            	// Ignores a second start so the running recording keeps its start time and
            	// amplitude history.
            	if (IsRecording())
            		return;
                mediaRecorder_= recorder;

            	delay_= 0;
	            recordStartTimestamp_ = System.currentTimeMillis();

            	lastMicrophoneAmplitudeInPercents_= 0;
            	amplitudeVector_.clear();
                amplitudeVectorLastElementTimestamp_= 0;
            	type_= TYPE_RECORDING_STATE;

            	setVisibility(View.VISIBLE);
            	startAnimation(animShow_);

            	if (IsRecording())
            		invalidate();
            }
        }
        
        public void StopRecord(boolean reset)
        {
        	synchronized (this)
        	{
            	try {
            		// timerTask_ may be null here; the try covers that case.
            		timerTask_.cancel();
	            } catch (final Throwable ignored) {}
            	timerTask_= null;

            	mediaRecorder_= null;

            	lastMicrophoneAmplitudeInPercents_= 0;
                amplitudeVectorLastElementTimestamp_= 0;
            	type_= TYPE_NOT_RECORDING_STATE;
            	
                // With reset false, the start time, delay and amplitudes stay and the bar stays
                // visible, so the finished recording can still be shown. With reset true,
                // everything is cleared and the bar is hidden.
                if (reset == true)
                {
                    recordStartTimestamp_= 0;
                	delay_= 0;
                	amplitudeVector_.clear();
                	
                	setVisibility(View.GONE);
                	startAnimation(animHide_);
                }
            }
        }
        
        
        public final boolean IsRecording() {
        	return type_ == TYPE_RECORDING_STATE;
        }    	
    }

}
