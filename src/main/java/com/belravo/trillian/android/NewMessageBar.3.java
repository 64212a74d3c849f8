package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import java.util.Vector;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener {

	/**
	 * Callbacks from the bar to its owner around sending and focus.
	 */
	public interface EventListener {
		void OnAudioVideoMessageBeforeSending(String fileName);

		boolean OnImageAdd();

		void OnMessageBeforeSending();

		void OnNewMessageEditOnFocusChange(boolean hasFocus);
	}

	/**
	 * Called when the activity is destroyed. Every step is guarded so one failure does not stop
	 * the rest of the teardown.
	 */
	public final void OnActivityOnDestroy(){
		try{orientationEventListener_.disable();}catch (Throwable f){}

		try{
			newAudioVideoMessageFrameHelperBar_.StopRecord(true);
		}catch (Throwable f){}

		try{
			newMessageBorderGroup_.setAlpha(1.0f);
		}catch (Throwable f){}

		try{
			recordAudioBar_.SetAnchorView(null);
		}catch (Throwable f){}

		mediaRecorderRecordingWorldReadableUriCurrentPending_=null;
		final String fileNameTmpCurrent=mediaRecorderRecordingFilaNameInCacheCurrentPending_;
		// The pending name is cleared before the delete is queued, so the file is removed at most
		// once through this path.
		if (fileNameTmpCurrent!=null){
			mediaRecorderRecordingFilaNameInCacheCurrentPending_=null;
			JobThreads.Run(new Runnable() {
				@Override
				public void run() {
					try{
						Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(fileNameTmpCurrent));
					}catch (Throwable f){}
				}
			});
		}

		if (mediaRecorderCurrent_!=null){
			JobThreads.Run(new Runnable() {
				@Override
				public void run() {
					// The name is copied before the fields are cleared so the file can still be
					// deleted after the recorder has been released on the UI thread.
					final String fileNameTmp=mediaRecorderRecordingFilaNameInCache_;
					mediaRecorderRecordingFilaNameInCache_=null;
					mediaRecorderRecordingWorldReadableUri_=null;

					// The recorder and camera are torn down on the UI thread, and the cached file
					// is removed on a job thread only after that.
					ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
						@Override
						public void run() {
							try{
								if (mediaRecorderCurrent_!=null)
									mediaRecorderCurrent_.stop();
							}catch(Throwable e) {}
							try{
								if (mediaRecorderCurrent_!=null)
									mediaRecorderCurrent_.release();
							}catch(Throwable e) {}
							try{
								if (mediaRecorderRecordingPfd_!=null)
									mediaRecorderRecordingPfd_.close();
							}catch(Throwable e) {}
							mediaRecorderRecordingPfd_=null;
							mediaRecorderCurrent_=null;
							try{
								if (mediaRecorderCameraCurrent_!=null)
									mediaRecorderCameraCurrent_.stopPreview();
							}catch(Throwable e) {}
							try{
								// The camera is locked back before release so the recorder no
								// longer holds it; stop, release and close each sit in their own
								// try so one failure does not skip the rest.
								if (mediaRecorderCameraCurrent_!=null)
									mediaRecorderCameraCurrent_.lock();
							}catch(Throwable e) {}
							try{
								if (mediaRecorderCameraCurrent_!=null)
									mediaRecorderCameraCurrent_.release();
							}catch(Throwable e) {}
							mediaRecorderCameraCurrent_=null;

							JobThreads.Run(new Runnable() {
								@Override
								public void run() {
									try{Utils.RemoveFile(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(fileNameTmp));}catch (Throwable f){}
								}
							});
						}
					});
				}
			});
		}
	}

	private ImageButton buttonPlus_,buttonUrgent_;
	private LinearLayout leftButtonsGroup_,topButtonsGroup_,newMessageBorderGroup_;
	private EditText newMessage_;
	private MentionsListAdapter mentionsListAdapter_;
	private boolean isLeftButtonsBarExpanded_=true;
	/**
	 * Holds the spring set in flight; it is null when no left bar animation is running.
	 */
	private Vector<SpringAnimation> currentAnimationsForLeftButtonsBar_=null;
	private boolean requestImmediateAnimationForUpcomingKeyboardUp_=false;
	private boolean isTopButtonsBarExpanded_=true;
	private ParcelFileDescriptor mediaRecorderRecordingPfd_;
	private MediaRecorder mediaRecorderCurrent_=null;
	private Camera mediaRecorderCameraCurrent_=null;
	private String mediaRecorderRecordingFilaNameInCache_;
	private String mediaRecorderRecordingWorldReadableUri_;
	private String mediaRecorderRecordingFilaNameInCacheCurrentPending_;
	private String mediaRecorderRecordingWorldReadableUriCurrentPending_;
	private BarContainer barContainer_;
	private OrientationEventListener orientationEventListener_=null;
	private boolean isSoftKeyboardShown_=false;

	private NewAudioVideoMessageFrameHelperBar newAudioVideoMessageFrameHelperBar_;
	private AudioRecordButtonsBarContainer recordAudioBar_;

	public final void UpdateKeyboardSendButtonAction(Activity activity){
		// With option 0 in portrait, the keyboard action is none; otherwise it is send. For
		// example, options 4 become 4 ^ 4 = 0, then 0 | 1 = 1.
		if (AstraAccountProfile.GetInstance().GetOptionInt("Account.KeyboardSendButton")==0 && Utils.IsPortraitMode(activity)){
			int currentImeOptions=newMessage_.getImeOptions();
			if ((currentImeOptions & EditorInfo.IME_ACTION_SEND)!=0)
				currentImeOptions=currentImeOptions ^ EditorInfo.IME_ACTION_SEND;
			newMessage_.setImeOptions(currentImeOptions|EditorInfo.IME_ACTION_NONE);
		}else{
			int currentImeOptions=newMessage_.getImeOptions();
			if ((currentImeOptions & EditorInfo.IME_ACTION_NONE)!=0)
				currentImeOptions=currentImeOptions ^ EditorInfo.IME_ACTION_NONE;
			newMessage_.setImeOptions(currentImeOptions|EditorInfo.IME_ACTION_SEND);
		}
		//restart input so the changed editor options take effect
		final InputMethodManager im = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Restarting only matters when the input method is currently attached to this edit.
		if (im.isActive(newMessage_)==true) {
			im.restartInput(newMessage_);
		}
	}

	private final void UpdateLeftButtonsBarExpandedState(){
		// Nothing is measured or animated while the bar or the plus button is not visible.
		if (getVisibility()!=View.VISIBLE)
			return;
		if (buttonPlus_.getVisibility()!=View.VISIBLE)
			return;
		// The bar collapses when there is text, the mentions list is shown, the top bar is
		// expanded, or the keyboard is up (or about to be) while the edit has focus.
		final boolean isLeftButtonsBarExpandedTmp = !(newMessage_.getText().length()>0 || mentionsListAdapter_.IsDisplayed() || isTopButtonsBarExpanded_ || (requestImmediateAnimationForUpcomingKeyboardUp_==true || (isSoftKeyboardShown_==true && newMessage_.isFocused()==true)));
		boolean somethingToDoAtMinimum=false;
		// Only checked while no animation is running. It flags children from index 3 onward whose
		// alpha disagrees with their target, so a refresh still happens even when the expanded
		// state has not changed.
		if (currentAnimationsForLeftButtonsBar_==null){
			for (int k=3; k<leftButtonsGroup_.getChildCount(); k++){
				View currentButton=leftButtonsGroup_.getChildAt(k);
				if ((currentButton.isSelected()==true && (currentButton.getAlpha()<0.5f && isTopButtonsBarExpanded_==false)) ||
						(currentButton.isSelected()==true && (currentButton.getAlpha()>0.5f && isTopButtonsBarExpanded_==true)) ||
						(currentButton.isSelected()==false && currentButton.getAlpha()>0.5f)
						)
						somethingToDoAtMinimum=true;
			}
		}
		if (isLeftButtonsBarExpanded_==isLeftButtonsBarExpandedTmp && somethingToDoAtMinimum==false)
			return;

		// Running springs are jumped to their end values before cancelling, so the new targets are
		// computed from settled positions rather than mid-flight ones.
		if (currentAnimationsForLeftButtonsBar_!=null){
			for (SpringAnimation springAnimation : currentAnimationsForLeftButtonsBar_){
				springAnimation.skipToEnd();
				springAnimation.cancel();
			}
			currentAnimationsForLeftButtonsBar_ = null;
		}
		isLeftButtonsBarExpanded_=isLeftButtonsBarExpandedTmp;


		// The step by which each shown selected button pushes the edit group right. For example,
		// width 48 plus a left margin of 8 gives 56.
		final int buttonPlusFullWidth = buttonPlus_.getWidth()+((LinearLayout.LayoutParams)buttonPlus_.getLayoutParams()).leftMargin;
		// Right edge of the last visible control; it starts at the plus button. For example, a
		// plus button at x 0 and width 48 gives 48; a visible child at left 96 and width 48 moves
		// it to 144.
		float lastSelectedComponentNullDefault=buttonPlus_.getX()+buttonPlus_.getWidth();
		if (isLeftButtonsBarExpanded_==true) {
			if (leftButtonsGroup_.getChildCount()>1){
				View lastSelectedComponent = null;
				Vector<SpringAnimation> currentAnimationsForLeftButtonsBarTmp = new Vector<SpringAnimation>();
				for (int i=1; i<leftButtonsGroup_.getChildCount(); i++) {
					View currentButton=leftButtonsGroup_.getChildAt(i);
					// Children 1 and 2 are always offered when expanded. Children from 3 onward
					// show only when selected and the top bar is collapsed; the others tuck behind
					// the plus button at alpha 0.
					if (i<3) {
						if (currentButton.getVisibility()==View.VISIBLE)
							lastSelectedComponentNullDefault=currentButton.getLeft()+currentButton.getWidth();
						SpringAnimation springAnimation=new SpringAnimation(currentButton, DynamicAnimation.TRANSLATION_X, 0);
						springAnimation.getSpring().setDampingRatio(0.75f);
						springAnimation.getSpring().setStiffness(850.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						springAnimation=new SpringAnimation(currentButton, DynamicAnimation.ALPHA, 1.0f);
						springAnimation.setMinValue(0.0f);
						springAnimation.setMaxValue(1.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						currentButton.setClickable(true);
						if (currentButton.getVisibility()==View.VISIBLE)
							lastSelectedComponent=currentButton;
					}else{
						// Children beyond index 2 use getLeft, so the target translation is
						// measured from the laid-out position.
						float newX=lastSelectedComponentNullDefault-currentButton.getLeft();
						float newAlpha=0.0f;
						if (currentButton.isSelected()==true && isTopButtonsBarExpanded_==false){
							newX=lastSelectedComponentNullDefault-currentButton.getLeft();
							currentButton.setClickable(true);
							newAlpha=1.0f;
						}else{
							newX=buttonPlus_.getX()-currentButton.getLeft();
							currentButton.setClickable(false);
						}
						if (currentButton.getVisibility()==View.VISIBLE && newAlpha>0.5f)
							lastSelectedComponentNullDefault+=buttonPlusFullWidth;
						SpringAnimation springAnimation=new SpringAnimation(currentButton, DynamicAnimation.TRANSLATION_X, newX);
						springAnimation.getSpring().setDampingRatio(0.75f);
						springAnimation.getSpring().setStiffness(850.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						springAnimation=new SpringAnimation(currentButton, DynamicAnimation.ALPHA, newAlpha);
						springAnimation.setMinValue(0.0f);
						springAnimation.setMaxValue(1.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						if (currentButton.getVisibility()==View.VISIBLE)
							lastSelectedComponent=currentButton;
					}
				}
				// The edit group is moved so it starts at the right edge of the last shown button.
				SpringAnimation springAnimation=new SpringAnimation(newMessageBorderGroup_, DynamicAnimation.TRANSLATION_X, (lastSelectedComponentNullDefault-leftButtonsGroup_.getWidth()));
				springAnimation.getSpring().setDampingRatio(0.75f);
				springAnimation.getSpring().setStiffness(850.0f);
				currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
				final int editStartWidth=newMessageBorderGroup_.getWidth();
				final float editStartTranslationX=newMessageBorderGroup_.getTranslationX();
				springAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)newMessageBorderGroup_.getLayoutParams();
						// Keeps the right edge of the edit group fixed while it slides: the width
						// shrinks by as much as the translation grows. For example, a start width
						// of 300 at translation 0 and a value of 50 gives a width of 250. Weight
						// is zeroed so the explicit width is used.
						layoutParams.width = (int)(editStartWidth+editStartTranslationX-value);
						layoutParams.weight= 0;
						newMessageBorderGroup_.requestLayout();
					}
				});
				springAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
					@Override
					public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)newMessageBorderGroup_.getLayoutParams();
						layoutParams.width = (int)(editStartWidth+editStartTranslationX-value);
						layoutParams.weight= 0;
						newMessageBorderGroup_.requestLayout();
						// Clearing this is what lets the next call run its alpha check again.
						currentAnimationsForLeftButtonsBar_ = null;
					}
				});
				// Nothing starts unless some child is visible, but the new expanded state has
				// already been stored.
				if (lastSelectedComponent!=null) {
					currentAnimationsForLeftButtonsBar_ = currentAnimationsForLeftButtonsBarTmp;
					for (SpringAnimation springAnimationTmp : currentAnimationsForLeftButtonsBar_)
						springAnimationTmp.start();
				}
			}
		}else{
			if (leftButtonsGroup_.getChildCount()>1) {
				View lastSelectedComponent = null;
				Vector<SpringAnimation> currentAnimationsForLeftButtonsBarTmp = new Vector<SpringAnimation>();
				for (int i=1; i<leftButtonsGroup_.getChildCount(); i++) {
					View currentButton=leftButtonsGroup_.getChildAt(i);
					if (i<3){
						float newX=buttonPlus_.getX()-currentButton.getX();
						float newAlpha=0.0f;
						SpringAnimation springAnimation=new SpringAnimation(currentButton, DynamicAnimation.TRANSLATION_X, newX);
						springAnimation.getSpring().setDampingRatio(0.75f);
						springAnimation.getSpring().setStiffness(850.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						springAnimation=new SpringAnimation(currentButton, DynamicAnimation.ALPHA,newAlpha);
						springAnimation.setMinValue(0.0f);
						springAnimation.setMaxValue(1.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						currentButton.setClickable(false);
						if (currentButton.getVisibility()==View.VISIBLE)
							lastSelectedComponent=currentButton;
					}else{
						float newX=lastSelectedComponentNullDefault-currentButton.getLeft();
						float newAlpha=0.0f;
						if (currentButton.isSelected()==true && isTopButtonsBarExpanded_==false){
							newX=lastSelectedComponentNullDefault-currentButton.getLeft();
							currentButton.setClickable(true);
							newAlpha=1.0f;
						}else{
							newX=buttonPlus_.getX()-currentButton.getLeft();
							currentButton.setClickable(false);
						}
						if (currentButton.getVisibility()==View.VISIBLE && newAlpha>0.5f)
							lastSelectedComponentNullDefault+=buttonPlusFullWidth;
						SpringAnimation springAnimation=new SpringAnimation(currentButton, DynamicAnimation.TRANSLATION_X, newX);
						springAnimation.getSpring().setDampingRatio(0.75f);
						springAnimation.getSpring().setStiffness(850.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						springAnimation=new SpringAnimation(currentButton, DynamicAnimation.ALPHA,newAlpha);
						springAnimation.setMinValue(0.0f);
						springAnimation.setMaxValue(1.0f);
						currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
						if (currentButton.getVisibility()==View.VISIBLE)
							lastSelectedComponent=currentButton;
					}
				}
				SpringAnimation springAnimation=new SpringAnimation(newMessageBorderGroup_, DynamicAnimation.TRANSLATION_X, lastSelectedComponentNullDefault-leftButtonsGroup_.getWidth());
				springAnimation.getSpring().setDampingRatio(0.75f);
				springAnimation.getSpring().setStiffness(850.0f);
				currentAnimationsForLeftButtonsBarTmp.add(springAnimation);
				final int editStartWidth=newMessageBorderGroup_.getWidth();
				final float editStartTranslationX=newMessageBorderGroup_.getTranslationX();
				springAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)newMessageBorderGroup_.getLayoutParams();
						layoutParams.width = (int)(editStartWidth+editStartTranslationX-value);
						layoutParams.weight= 0;
						newMessageBorderGroup_.requestLayout();
					}
				});
				springAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
					@Override
					public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)newMessageBorderGroup_.getLayoutParams();
						layoutParams.width = (int)(editStartWidth+editStartTranslationX-value);
						layoutParams.weight= 0;
						newMessageBorderGroup_.requestLayout();
						currentAnimationsForLeftButtonsBar_ = null;
					}
				});
				if (lastSelectedComponent!=null) {
					currentAnimationsForLeftButtonsBar_ = currentAnimationsForLeftButtonsBarTmp;
					for (SpringAnimation springAnimationTmp : currentAnimationsForLeftButtonsBar_)
						springAnimationTmp.start();
				}
			}
		}
	}

	/**
	 * Sets sizes directly: 0 hides the top buttons, WRAP_CONTENT shows them. Unlike the animated
	 * version it does not refresh the left bar.
	 */
	private final void SetTopButtonsBarExpandedNoAnimation(boolean isTopButtonsBarExpandedTmp){
		isTopButtonsBarExpanded_ = isTopButtonsBarExpandedTmp;
		for (int i=0; i<topButtonsGroup_.getChildCount(); i++) {
			View currentButton = topButtonsGroup_.getChildAt(i);
			LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)currentButton.getLayoutParams();
			if (isTopButtonsBarExpanded_==true){
				layoutParams.width=LinearLayout.LayoutParams.WRAP_CONTENT;
				layoutParams.height=LinearLayout.LayoutParams.WRAP_CONTENT;
			}else{
				layoutParams.width=0;
				layoutParams.height=0;
			}
		}
		topButtonsGroup_.requestLayout();
	}

	private final void SetTopButtonsBarExpanded(boolean isTopButtonsBarExpandedTmp){

		// Even when the state is unchanged, the left bar is refreshed because its own inputs may
		// have changed.
		if (isTopButtonsBarExpanded_==isTopButtonsBarExpandedTmp) {
			UpdateLeftButtonsBarExpandedState();
		}else{
			// Stored before the left bar update because that update reads this flag.
			isTopButtonsBarExpanded_ = isTopButtonsBarExpandedTmp;
			UpdateLeftButtonsBarExpandedState();

			View lastSelectedComponent = null;
			if (isTopButtonsBarExpanded_==true) {
				Vector<SpringAnimation> springAnimationsToRun = new Vector<SpringAnimation>();
				for (int i=0; i<topButtonsGroup_.getChildCount(); i++) {
					View currentButton=topButtonsGroup_.getChildAt(i);
					SpringAnimation springAnimation=new SpringAnimation(currentButton, DynamicAnimation.ALPHA, 1.0f);
					springAnimation.setMinValue(0.0f);
					springAnimation.setMaxValue(1.0f);
					springAnimationsToRun.add(springAnimation);
					if (currentButton.getVisibility()==View.VISIBLE)
						lastSelectedComponent = currentButton;
				}
				// TRANSLATION_Z of the urgent button only drives the size of the top buttons
				SpringAnimation springAnimation=new SpringAnimation(buttonUrgent_, DynamicAnimation.TRANSLATION_Z, buttonPlus_.getWidth());
				springAnimation.setStartValue(0);
				springAnimation.setMinValue(0);
				springAnimation.getSpring().setDampingRatio(0.75f);
				springAnimation.getSpring().setStiffness(850.0f);
				springAnimationsToRun.add(springAnimation);

				springAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
						for (int i=0; i<topButtonsGroup_.getChildCount(); i++) {
							View currentButton = topButtonsGroup_.getChildAt(i);
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)currentButton.getLayoutParams();
							layoutParams.width=(int)(value);
							layoutParams.height=(int)(value);
						}
						topButtonsGroup_.requestLayout();
					}
				});
				springAnimation.addEndListener(new DynamicAnimation.OnAnimationEndListener() {
					@Override
					public void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
						for (int i=0; i<topButtonsGroup_.getChildCount(); i++) {
							View currentButton = topButtonsGroup_.getChildAt(i);
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)currentButton.getLayoutParams();
							layoutParams.width=(int)(value);
							layoutParams.height=(int)(value);
						}
						topButtonsGroup_.requestLayout();
					}
				});

				// The plus button turns 45 degrees while the top bar is open and back to 0 when it
				// closes.
				springAnimation=new SpringAnimation(buttonPlus_, DynamicAnimation.ROTATION, 45);
				springAnimationsToRun.add(springAnimation);

				if (lastSelectedComponent!=null) {
					for (SpringAnimation springAnimationTmp : springAnimationsToRun)
						springAnimationTmp.start();
				}
			}else{
				Vector<SpringAnimation> springAnimationsToRun = new Vector<SpringAnimation>();
				for (int i = 0; i < topButtonsGroup_.getChildCount(); i++) {
					View currentButton=topButtonsGroup_.getChildAt(i);
					SpringAnimation springAnimation = new SpringAnimation(currentButton, DynamicAnimation.ALPHA, 0.0f);
					springAnimation.setMinValue(0.0f);
					springAnimation.setMaxValue(1.0f);
					springAnimationsToRun.add(springAnimation);
					if (currentButton.getVisibility()==View.VISIBLE)
						lastSelectedComponent = currentButton;
				}
				// There is no end listener on collapse, so the last update value sets the final
				// size.
				SpringAnimation springAnimation=new SpringAnimation(buttonUrgent_, DynamicAnimation.TRANSLATION_Z, 0);
				springAnimation.setStartValue(buttonPlus_.getWidth());
				springAnimation.setMinValue(0);
				springAnimation.getSpring().setDampingRatio(0.75f);
				springAnimation.getSpring().setStiffness(850.0f);
				springAnimationsToRun.add(springAnimation);

				springAnimation.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
					@Override
					public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
						for (int i = 0; i < topButtonsGroup_.getChildCount(); i++) {
							View currentButton=topButtonsGroup_.getChildAt(i);
							LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)currentButton.getLayoutParams();
							layoutParams.width=(int)(value);
							layoutParams.height=(int)(value);
						}
						topButtonsGroup_.requestLayout();
					}
				});
				springAnimation=new SpringAnimation(buttonPlus_, DynamicAnimation.ROTATION,0);
				springAnimationsToRun.add(springAnimation);

				if (lastSelectedComponent!=null) {
					for (SpringAnimation springAnimationTmp : springAnimationsToRun)
						springAnimationTmp.start();
				}

				// Collapsing the top bar also closes the mentions list and the bar container.
				if (mentionsListAdapter_.IsDisplayed()==true)
					mentionsListAdapter_.Hide();

				if (barContainer_.IsDisplayed(null)==true)
					HideBarContainer();
			}
		}

	}

	public final void UpdateDisabledStateFromMessageWindow(){
		UpdateButtonsStateDueToDomainPolicy();
	}

}
