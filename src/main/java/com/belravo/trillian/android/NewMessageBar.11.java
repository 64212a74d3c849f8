package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Locale;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener
{
	Activity activity_;
	MessageWindows.MessageWindow wnd_;
	int newMessageDefaultInputType_;
	private static Hashtable<String, HistoryEditBoxInfo> historyEditBoxInfoContactToList_ = new Hashtable<String, HistoryEditBoxInfo>();
	private BarContainer barContainer_;
	private View barContainerHeader_;
	private ImageButton barContainerHeaderCloseButton_;

	private ImageButton buttonGifs_;
	private ImageButton buttonLeftPictures_;
	private ImageButton buttonMention_;
	private ImageButton buttonPictures_;
	private ImageButton buttonTrillianBotServiceList_;
	private MentionsListAdapter mentionsListAdapter_;
	private TrillianBotServiceListAdapter trillianBotServiceListAdapter_;

	private ViewGroup picturesBar_;
	private ViewGroup gifsBar_;
	private ViewGroup activityRootGroup_;

    private class HistoryEditBoxInfo
	{
		private CharSequence previousActiveNewMessageEditTextToRestore_;
		private int previousActiveNewMessageEditTextSelectionStartToRestore_;
		private int previousActiveNewMessageEditTextSelectionEndToRestore_;
	}

    public interface EventListener
	{
        boolean OnImageAdd();

        void OnAudioVideoMessageBeforeSending(String absolutePath);

        void OnMessageBeforeSending();

        void OnNewMessageEditOnFocusChange(boolean hasFocus);
    }

    /**
     * Saves the current text and selection into the static table shared by all bars, so a draft
     * survives this view being recreated. The table itself is the lock for both save and restore.
     */
    public final void SaveEditBoxLastState()
	{
		synchronized(historyEditBoxInfoContactToList_)
		{
			HistoryEditBoxInfo f = null;
			try
			{
				// Edit box state is kept per contact (medium + name)
				String username = "___default___";
				if (wnd_!=null)
					username = (wnd_.GetRemoteContact().GetMedium()+wnd_.GetRemoteContact().GetName()).toLowerCase(Locale.US);
				f = historyEditBoxInfoContactToList_.get(username);
				if (f==null)
				{
					f = new HistoryEditBoxInfo();
					historyEditBoxInfoContactToList_.put(username, f);
				}
				f.previousActiveNewMessageEditTextToRestore_ = GetNewMessageEditViewCurrentText();
				f.previousActiveNewMessageEditTextSelectionStartToRestore_ = GetNewMessageEditViewCurrentTextSelectionStart();
				f.previousActiveNewMessageEditTextSelectionEndToRestore_ = GetNewMessageEditViewCurrentTextSelectionEnd();
				return;
			}
			catch(Throwable ex) { }
			// Reached only when something above threw. An entry that was already created is reset
			// (null text, -1 selections), so the next restore clears the box instead of applying a
			// partial state.
			if (f!=null)
			{
				f.previousActiveNewMessageEditTextToRestore_ = null;
				f.previousActiveNewMessageEditTextSelectionStartToRestore_ = -1;
				f.previousActiveNewMessageEditTextSelectionEndToRestore_ = -1;
			}
		}
	}

    /**
     * Restores the draft saved for the current contact. An entry is created if none exists, so a
     * contact with no saved draft gets an empty box.
     */
    public final void RestoreEditBoxLastState(boolean setFocus)
	{
		synchronized(historyEditBoxInfoContactToList_)
		{
			HistoryEditBoxInfo f = null;
			try
			{
				String username = "___default___";
				if (wnd_!=null)
					username = (wnd_.GetRemoteContact().GetMedium()+wnd_.GetRemoteContact().GetName()).toLowerCase(Locale.US);
				f = historyEditBoxInfoContactToList_.get(username);
				if (f==null)
				{
					f = new HistoryEditBoxInfo();
					historyEditBoxInfoContactToList_.put(username, f);
				}

				// A hidden bar must not take focus, whatever the caller asked for.
				if (getVisibility() != VISIBLE)
					setFocus = false;

				SetNewMessageEditViewCurrentText(f.previousActiveNewMessageEditTextToRestore_, f.previousActiveNewMessageEditTextSelectionStartToRestore_, f.previousActiveNewMessageEditTextSelectionEndToRestore_, setFocus);
			}
			catch(Throwable ex) { }
			// The saved text is restored only once. It is nulled even after a successful restore,
			// so a second restore without a save in between clears the box. The selection values
			// are kept.
			if (f!=null)
				f.previousActiveNewMessageEditTextToRestore_ = null;
		}

		// Runs outside the lock.
		UpdateButtonsStateDueToDomainPolicy();
	}

    private EditText newMessage_;

    public final String GetNewMessageEditViewCurrentText() { return newMessage_.getText().toString(); }

    public final int GetNewMessageEditViewCurrentTextSelectionStart() { return newMessage_.getSelectionStart(); }

    public final int GetNewMessageEditViewCurrentTextSelectionEnd() { return newMessage_.getSelectionEnd(); }

    public final void SetNewMessageEditViewCurrentText(CharSequence text, int selectionStart, int selectionEnd, boolean focus)
	{
		if (focus)
			newMessage_.requestFocus();

		// Null and empty text both end up as setText(null).
		if ((text!=null) && (text.length() > 0))
		{
			newMessage_.setText(text);
		}
		else
		{
			newMessage_.setText(null);
		}

		// Reapplied after every setText so the box always returns to its default input type.
		newMessage_.setInputType(newMessageDefaultInputType_);

		// Only selectionStart is applied, as a cursor position. A negative value leaves the cursor
		// where setText placed it.
		if (selectionStart >= 0)
			newMessage_.setSelection(selectionStart);
	}

	private SearchView gifsBarSearchEdit_;
	private PicturesBarListAdapter picturesBarListAdapter_;
	private GifsBarListAdapter gifsBarListAdapter_;

	private void ShowPicturesBar()
	{
		// The permission check comes first, so nothing is rebuilt or shown without media access.
		if (!CheckMediaPermissions()) {
			return;
		}

		// Neither media bar opens while the mention list or the bot service list is selected.
		if (buttonMention_.isSelected() || buttonTrillianBotServiceList_.isSelected())
			return;

		// The image width is the bar's default height.
		picturesBarListAdapter_.SetFinalImageWidth(GetBarContainerDefaultHeight());
		picturesBarListAdapter_.RebuildList();
		picturesBarListAdapter_.notifyDataSetChanged();

		barContainer_.Show(picturesBar_);

		buttonLeftPictures_.setSelected(true);
		buttonPictures_.setSelected(true);
		buttonGifs_.setSelected(false);
	}

	private void ShowGifsBar()
	{
		if (buttonMention_.isSelected() || buttonTrillianBotServiceList_.isSelected())
			return;

		gifsBarSearchEdit_.setQuery("", true);
		gifsBarListAdapter_.RebuildList(null);
		gifsBarListAdapter_.notifyDataSetChanged();

		barContainer_.Show(gifsBar_);

		buttonLeftPictures_.setSelected(false);
		buttonPictures_.setSelected(false);
		buttonGifs_.setSelected(true);
	}

	private void HideBarContainer()
	{
		barContainer_.Hide(new Runnable() {
			public void run() {
				buttonLeftPictures_.setSelected(false);
				buttonPictures_.setSelected(false);
				buttonGifs_.setSelected(false);
				gifsBarListAdapter_.ClearList();
			}});
	}

	private int GetBarContainerDefaultHeight() {
		// In landscape the bar takes a third of the root view height, for example 0.33 * 1080 =
		// 356 px. In portrait, or without an activity, it matches the virtual keyboard height.
		if (activity_!=null)
			if (!Utils.IsPortraitMode(activity_))
				return (int) (0.33 * (double) activityRootGroup_.getRootView().getHeight());
		return Utils.GetVirtualKeyboardHeight();
	}

	private int GetBarContainerExpandedHeight() {
		// Container height minus half the toolbar, for example 1800 - 112/2 = 1744 px.
		return activityRootGroup_.getHeight() - activityRootGroup_.getRootView().findViewById(R.id.toolbar_group).getHeight()/2;
	}

	/**
	 * The adapter updates on the calling background thread. The view state changes are posted to
	 * the UI thread.
	 */
	public void OnNicklistBatchOperationsCompleted(MessageWindows.MessageWindow wnd) {
		mentionsListAdapter_.UpdateNicknamesFromBackgroundThread();
		ActivityQueue.GetInstance().PostToUIThread(new Runnable() { public void run() { UpdateDisabledStateFromMessageWindow(); } });
	}

	public void OnTrillianBotServiceListUpdated() {
		trillianBotServiceListAdapter_.UpdateTrillianBotServiceListFromBackgroundThread();
		ActivityQueue.GetInstance().PostToUIThread(new Runnable() { public void run() { UpdateButtonsStateDueToDomainPolicy(); } });
	}

	private final void SendEmoticon() {}

	public void OnHistorySet(String s, String s1, int i, int i1, String s2) {}

	public void OnLastActivity(MessageWindows.MessageWindow wnd) {}

	public void OnMessageSet(int i, int i1, int i2, int i3, int i4, String s) {}

	public void OnPeerAckedTimestampUpdate(MessageWindows.MessageWindow wnd) {}

	public void OnUnreadMessage(int i, byte[] bs, MessageEntry entry, MessageWindows.MessageWindow wnd, String s, boolean z, boolean z1, boolean z2, boolean z3, boolean z4) {}

	public void OnWindowCreate(MessageWindows.MessageWindow wnd) {}

	public void OnWindowIsPinnedStateChange(MessageWindows.MessageWindow wnd) {}

	public void OnWindowOpenedOnServerStatusChanged(MessageWindows.MessageWindow wnd) {}

	public void OnWindowRecieveBuzz(MessageWindows.MessageWindow wnd, boolean z) {}

	public void OnWindowSendProcessedByServer(MessageWindows.MessageWindow wnd) {}

	public void OnWindowSetCapabilities(MessageWindows.MessageWindow wnd, int capabilities) {}

	public void OnWindowUniformOpenedStateChanged(MessageWindows.MessageWindow wnd, boolean z) {}

	public void OnWindowUpdateContact(MessageWindows.MessageWindow wnd) {}

	public static class BarGroup extends FrameLayout {

		/**
		 * Held weakly so this group never keeps the bar alive.
		 */
		WeakReference<NewMessageBar> newMessageBar_ = new WeakReference<NewMessageBar>(null);

		public BarGroup(Context context)
		{
			super(context);
		}

		public BarGroup(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public BarGroup(Context context, AttributeSet attrs, int defStyleAttr)
		{
			super(context, attrs, defStyleAttr);
		}

		/**
		 * Must run before the first touch event, because gestureDetector_ is created only here.
		 * Later calls rebind the bar but keep the existing detector.
		 */
		public void Init(NewMessageBar f) {
			newMessageBar_ = new WeakReference<NewMessageBar>(f);
			if (gestureDetector_ == null)
				gestureDetector_ = new GestureSwypeListener();
		}

		// Drags the bar container by its header to expand or collapse it
		public class GestureSwypeListener {
			float xDown_ = 0f, yDown_ = 0f, yPrev_ = 0f, yBarContainerTop_ = 0f;
			int headerHeight_ = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(30);
			boolean cancelled_ = false, isInGesture_ = false;

			/**
			 * Reports true while a drag is running. It also reports true when the finger went down
			 * in the header strip, left of the close button. In the expanded state any point above
			 * the header's bottom counts.
			 */
			public boolean isInGesture() {
				NewMessageBar b = newMessageBar_.get();
				int headerHeight = headerHeight_;
				return
				(isInGesture_) ||
				(b.barContainer_.IsDisplayedInExpandedState(b.barContainer_.activeBarContent_) && (yDown_ <= b.barContainer_.getTop() + headerHeight && xDown_ < b.barContainerHeaderCloseButton_.getLeft())) ||
				(b.barContainer_.IsDisplayed(b.barContainer_.activeBarContent_) && (yDown_ >= b.barContainer_.getTop() && yDown_ <= b.barContainer_.getTop()+headerHeight && xDown_ < b.barContainerHeaderCloseButton_.getLeft()));
			}

			public boolean onTouchEvent(MotionEvent event) {
				if (event == null) return false;

				NewMessageBar b = newMessageBar_.get();
				if ((b==null) || (b.barContainer_.activeBarContent_ == null)) return false;

				int action = event.getActionMasked();
				float x = event.getX(), y = event.getY();
				int headerHeight = headerHeight_;

				switch(action) {
					case MotionEvent.ACTION_DOWN: {
							xDown_ = x;
							yDown_ = yPrev_ = y;
							yBarContainerTop_ = b.barContainer_.getTop();
							// Replaces the 30dp default with the measured header height. This
							// event still uses the earlier value, captured above.
							headerHeight_ = b.barContainerHeader_.getMeasuredHeight();
							cancelled_ = false;
							isInGesture_ = false;
						} break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
							cancelled_ = false;
							isInGesture_ = false;
							// A tap in the header at or right of the close button's left edge
							// closes the bar. Either the down point or the up point can count.
							if (action == MotionEvent.ACTION_UP &&
								 ((b.barContainer_.IsDisplayed(b.barContainer_.activeBarContent_) && (yDown_ >= b.barContainer_.getTop() && yDown_ <= b.barContainer_.getTop()+headerHeight && xDown_ >= b.barContainerHeaderCloseButton_.getLeft())) ||
								 (b.barContainer_.IsDisplayed(b.barContainer_.activeBarContent_) && (y >= b.barContainer_.getTop() && y <= b.barContainer_.getTop()+headerHeight && x >= b.barContainerHeaderCloseButton_.getLeft()))
								))
								b.OnClickBarContainerHeaderCloseButton();
							else
								if (!cancelled_)
									b.barContainer_.ShowAnim();
						} break;
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_MOVE: {
							if (!cancelled_) {
								if (b.barContainer_.IsDisplayedInExpandedState(b.barContainer_.activeBarContent_)) {
									// Expanded: a drag that starts on the header resizes the bar
									// by the movement since the last event. A move upward (smaller
									// y) grows it.
									if ((yDown_ <= yBarContainerTop_ + headerHeight) && (y > 0)) {
										isInGesture_ = true;
										b.barContainer_.OnDragging((int)(yPrev_ - y));
										// Once the height strays 50dp from the expanded height,
										// dragging stops until the next down event, and the bar
										// animates to its collapsed state.
										if (Math.abs(b.barContainer_.getMeasuredHeight() - b.GetBarContainerExpandedHeight()) >= OFFSET_AFTER_EXPAND_COLLAPSE) {
											cancelled_ = true;
											b.barContainer_.ShowAnim(false);
										}
									}
								} else
									if ((yDown_ >= yBarContainerTop_) && (y < b.barContainer_.getTop())) {
										isInGesture_ = true;
										b.barContainer_.OnDragging(b.barContainer_.getTop() - (int) y);
										if (Math.abs(b.barContainer_.getMeasuredHeight() - b.GetBarContainerDefaultHeight()) >= OFFSET_AFTER_EXPAND_COLLAPSE) {
											cancelled_ = true;
											b.barContainer_.ShowAnim(true);
										}
									}
								yPrev_ = y;
							}
						} break;
				}
				// Every event that reaches the listener is reported as handled.
				return true;
			}
		}

		private GestureSwypeListener gestureDetector_;
		/**
		 * Converted from dp, so the snap threshold is the same physical distance on any screen
		 * density.
		 */
		private final int OFFSET_AFTER_EXPAND_COLLAPSE = (int) ResourcesStuff.GetInstance().ConvertDipToPixel(50);

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			gestureDetector_.onTouchEvent(event);
			return gestureDetector_.isInGesture();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			gestureDetector_.onTouchEvent(event);
			return gestureDetector_.isInGesture();
		}

	}

	public static class BarBlackOverlay extends View {

		public BarBlackOverlay(Context context) {
			super(context);
		}

		public BarBlackOverlay(Context context, AttributeSet attrs) {
			super(context, attrs);
			Init();
		}

		public BarBlackOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			Init();
		}

		private final void Init() {
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// While visible and not fully transparent, the overlay swallows touches so that views
			// beneath it get none.
			if ((getVisibility() == VISIBLE) && (getAlpha() > 0))
				return true;
			return super.onTouchEvent(event);
		}
	}

	public void OnWindowSetDisabledState(MessageWindows.MessageWindow wnd, boolean disabled, String reason) { }

	public void OnWindowMessageSent(MessageWindows.MessageWindow wnd) {}

	public void OnWindowRemove(MessageWindows.MessageWindow wnd) {}

	public void OnWindowSend(MessageWindows.MessageWindow wnd) {}

	public void OnWindowSetContactTyping(MessageWindows.MessageWindow wnd, boolean typingState) {}

	public void OnWindowRecieve(MessageWindows.MessageWindow wnd, boolean historyFlag) {}

	public void OnWindowSetAddRequestState(MessageWindows.MessageWindow wnd, boolean authorizationState) {}
}
