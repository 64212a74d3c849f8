package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import pl.droidsonroids.gif.GifDrawable;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener
{
    private ViewGroup activityRootGroup_;
    private BarBlackOverlay barBlackOverlay_;
    private ImageButton barContainerHeaderCloseButton_;
    private View barContainerPadding_;
    private BarContainer barContainer_;
    private ImageButton buttonPlus_;
    private EditText newMessage_;
    private boolean isSoftKeyboardShown_ = false;

    public static interface EventListener
    {
        /**
         * An image is about to be added to the message
         */
        boolean OnImageAdd();

        /**
         * Typed message is about to be sent
         */
        void OnMessageBeforeSending();

        /**
         * Attached audio or video message is about to be sent
         */
        void OnAudioVideoMessageBeforeSending(String mediaServerFileNameToSend);

        /**
         * New Message EditText has got focus or lost it
         */
        void OnNewMessageEditOnFocusChange(boolean newMessageHasFocus);
    }

    /** Defines the main bar's container */
    public static class BarContainer extends FrameLayout
    {
        public BarContainer(Context context)
        {
            super(context);
        }

        public BarContainer(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public BarContainer(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        WeakReference<NewMessageBar> newMessageBar_ = new WeakReference<NewMessageBar>(null);

        public void Init(NewMessageBar newMessageBar)
        {
            newMessageBar_ = new WeakReference<NewMessageBar>(newMessageBar);
        }

        /**
         * Does not use the parameter: whenever any bar content is displayed, a focused message
         * edit loses focus, whether the keyboard is going up or down.
         */
        private void OnSoftKeyboardShowChanged(boolean showhow)
        {
            NewMessageBar newMessageBar = newMessageBar_.get();
            if (newMessageBar == null)
                return;

            if (IsDisplayed(activeBarContent_) &&
                newMessageBar.newMessage_.isFocused() )
            {
                // While the bar content is displayed the message edit should not keep the focus.
                newMessageBar.newMessage_.clearFocus();
            }
        }

        /**
         * Completes a transition left pending by Show or Hide once the layout reflects the new
         * keyboard state. showhow false means the keyboard went down, true means it came up. A
         * call matching neither pending flag does nothing.
         */
        private void OnSoftKeyboardShowChangedInternal(boolean showhow)
        {
            NewMessageBar newMessageBar = newMessageBar_.get();
            if (newMessageBar == null)
                return;

            // Keyboard is down after Show: the space it freed now goes to the bar at its default
            // height. Expanded state is not restored here.
            if (isWaitingForLayoutUpdateAfterKeyboardDownToShow_ &&
                !showhow )
            {
                isWaitingForLayoutUpdateAfterKeyboardDownToShow_ = false;
                ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown();

                // Show set the container height to 0; the content becomes visible only now so it
                // never draws in a zero-height container.
                newMessageBar.barContainer_.setAlpha(1);

                newMessageBar.barContainer_.getLayoutParams().height = newMessageBar.GetBarContainerDefaultHeight();
                newMessageBar.barContainer_.requestLayout();
                newMessageBar.barContainerPadding_.getLayoutParams().height = newMessageBar.GetBarContainerDefaultHeight();
                newMessageBar.barContainerPadding_.requestLayout();

                if (activeBarContent_ != null)
                    activeBarContent_.setVisibility(View.VISIBLE);
            }
            else
            if (isWaitingForLayoutUpdateAfterKeyboardUpToHide_ &&
                showhow )
            {
                isWaitingForLayoutUpdateAfterKeyboardUpToHide_ = false;
                ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown();

                newMessageBar.barBlackOverlay_.setAlpha(0);

                newMessageBar.barContainerHeaderCloseButton_.getLayoutParams().width = 0;
                newMessageBar.barContainerHeaderCloseButton_.getLayoutParams().height = 0;
                newMessageBar.barContainerHeaderCloseButton_.requestLayout();

                newMessageBar.barContainer_.getLayoutParams().height = 0;
                newMessageBar.barContainer_.requestLayout();
                newMessageBar.barContainer_.setAlpha(0);
                newMessageBar.barContainerPadding_.getLayoutParams().height = 0;
                newMessageBar.barContainerPadding_.requestLayout();

                if (activeBarContent_ != null)
                {
                    activeBarContent_.setVisibility(View.GONE);
                    activeBarContent_ = null;
                }

                // The hide callback runs once and is then dropped, so a later fallback or layout
                // pass cannot run it again.
                if (runOnHide_ != null)
                {
                    runOnHide_.run();
                    runOnHide_ = null;
                }
            }
        }

        private boolean isWaitingForLayoutUpdateAfterKeyboardDownToShow_ = false;
        private boolean isWaitingForLayoutUpdateAfterKeyboardUpToHide_ = false;
        private boolean isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ = false;
        private boolean isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_ = false;

        /**
         * Passing null asks whether any content is displayed; passing a view asks whether that
         * exact view is the active content.
         */
        private boolean IsDisplayed(View anybarContent)
        {
            return isDisplayed_ &&
                   (   (activeBarContent_ == anybarContent)
                    || (anybarContent == null));
        }

        private boolean IsDisplayedInExpandedState(View anybarContent)
        {
            return
                IsDisplayed(anybarContent) &&
                isDisplayedExpanded_;
        }

        private View GetActiveBarContent()
        {
            return activeBarContent_;
        }

        private View activeBarContent_ = null;

        private boolean isDisplayed_ = false;
        private boolean isDisplayedExpanded_ = false;

        private Vector<SpringAnimation> currentAnimations_ = new Vector<SpringAnimation>();

        private boolean wasKeyboardPreviouslyUp_ = false;

        /**
         * Repeating Show with the content already displayed does nothing. Switching from one
         * content to another hides the previous view without animating it out. When the keyboard
         * is up, the bar first collapses to zero height and waits for the keyboard to go down.
         * Otherwise it animates in at default height.
         */
        private void Show(View barContent)
        {
            NewMessageBar newMessageBar = newMessageBar_.get();
            if (newMessageBar == null)
                return;

            if (isDisplayed_ &&
                activeBarContent_ == barContent)
                return;

            isDisplayed_ = true;

            if ((activeBarContent_ != null) &&
                (barContent != null))
                activeBarContent_.setVisibility(View.GONE);

            activeBarContent_ = barContent;

            if (newMessageBar.isSoftKeyboardShown_)
            {
                // Remembered so Hide can bring the keyboard back when the bar closes.
                wasKeyboardPreviouslyUp_ = true;
                isWaitingForLayoutUpdateAfterKeyboardDownToShow_ = true;

                RegisterWaitingForNextLayoutUpdateAfterKeyboardUpDown();

                if (newMessageBar.newMessage_.isFocused())
                    newMessageBar.newMessage_.clearFocus();

                Utils.HideVirtualKeyboard(newMessageBar.newMessage_);

                newMessageBar.barContainer_.getLayoutParams().height = 0;
                newMessageBar.barContainer_.requestLayout();

                newMessageBar.barContainerPadding_.getLayoutParams().height = 0;
                newMessageBar.barContainerPadding_.requestLayout();
            }
            else
            {
                wasKeyboardPreviouslyUp_ = false;

                ShowAnim(false);
            }
        }

        private long isWaitingForLayoutUpdateAfterKeyboardUpTimestamp_ = 0;

        /**
         * A non-zero timestamp marks a pending wait; Reset sets it to 0. If the layout update
         * arrives within 250 ms, the posted runnable finds 0 and does nothing. Otherwise it
         * completes the pending hide, show or expand itself, checked in that order.
         */
        private void RegisterWaitingForNextLayoutUpdateAfterKeyboardUpDown()
        {
            isWaitingForLayoutUpdateAfterKeyboardUpTimestamp_ = System.currentTimeMillis();
            // Fallback in case the expected layout update after the keyboard change never arrives
            ActivityQueue.GetInstance().PostToUIThread(250, new Runnable()
            {
                @Override
                public void run()
                {
                    if (isWaitingForLayoutUpdateAfterKeyboardUpTimestamp_ <= 0)
                        return;

                    ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown();

                    if (isWaitingForLayoutUpdateAfterKeyboardUpToHide_)
                    {
                        isWaitingForLayoutUpdateAfterKeyboardUpToHide_ = false;

                        // Unlike the layout path, the fallback runs the hide callback before the
                        // hide animation starts, not after an instant collapse.
                        if (runOnHide_ != null)
                        {
                            runOnHide_.run();
                            runOnHide_ = null;
                        }

                        HideAnim();
                    }
                    else
                    if (isWaitingForLayoutUpdateAfterKeyboardDownToShow_)
                    {
                        isWaitingForLayoutUpdateAfterKeyboardDownToShow_ = false;

                        ShowAnim();
                    }
                    else
                    if (isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ ||
                        isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_)
                    {
                        isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ = false;
                        isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_ = false;

                        // Expansion always animates here.
                        ShowAnim(true, true);
                    }
                }
            });
        }

        private void ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown()
        {
            isWaitingForLayoutUpdateAfterKeyboardUpTimestamp_ = 0;
        }

        private Runnable runOnHide_ = null;
        /**
         * Hiding an already hidden bar is ignored, and its callback is not stored or run. The
         * callback runs once: either right away before HideAnim, or when the keyboard-up layout
         * update or the 250 ms fallback arrives.
         */
        private void Hide(Runnable runOnHide)
        {
            NewMessageBar newMessageBar = newMessageBar_.get();
            if (newMessageBar == null)
                return;

            if (!isDisplayed_)
                return;

            isDisplayed_ = false;
            isDisplayedExpanded_ = false;

            // Any expand that is still waiting on the keyboard is dropped so it cannot reopen the
            // bar after this hide.
            newMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ = false;
            newMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_ = false;
            newMessageBar.barContainer_.ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown();

            runOnHide_ = runOnHide;

            // Read before the branch below; the branch depends on whether the keyboard is already
            // visible.
            boolean keyboardIsDisplayed = Utils.IsVirtualKeyboardDisplayedInOnLayoutCall(newMessageBar.activityRootGroup_);

            if (wasKeyboardPreviouslyUp_ &&
                !keyboardIsDisplayed )
            {
                // The keyboard was up before the bar was shown: bring it back
                // and finish hiding after the next layout update.
                wasKeyboardPreviouslyUp_ = false;

                Utils.ShowHideVirtualKeyboardForUiThread(true, newMessageBar.newMessage_);

                isWaitingForLayoutUpdateAfterKeyboardUpToHide_ = true;
                RegisterWaitingForNextLayoutUpdateAfterKeyboardUpDown();
            }
            else
            if (newMessageBar.newMessage_.isFocused() &&
                !keyboardIsDisplayed )
            {
                // The focused message edit may bring the keyboard up; finish hiding after the next layout update.
                isWaitingForLayoutUpdateAfterKeyboardUpToHide_ = true;
                RegisterWaitingForNextLayoutUpdateAfterKeyboardUpDown();
            }
            else
            {
                if (runOnHide_ != null)
                {
                    runOnHide_.run();
                    runOnHide_ = null;
                }

                HideAnim();
            }
        }

        private void ShowAnim()
        {
            ShowAnim(isDisplayedExpanded_);
        }

        private void ShowAnim(boolean displayInFullHeight)
        {
            ShowAnim(displayInFullHeight, true);
        }

        /**
         * Returns without effect unless content is active and the bar is marked displayed. Heights
         * start from the current size, so a spring that replaces a running one continues from
         * where the bar is. Expanded: container goes to the expanded height, the overlay fades in,
         * and the close button grows to the plus button's size. Default: container goes to the
         * default height, the overlay fades out, and the close button shrinks to 0.
         */
        private void ShowAnim(final boolean isDisplayedExpanded_param, boolean isAnimated)
        {
            final NewMessageBar _this = newMessageBar_.get();
            if (_this == null)
                return;

            final View barContent = activeBarContent_;
            if (barContent == null)
                return;

            if (!isDisplayed_)
                return;

            // Stored before animating so a later ShowAnim() without arguments keeps the same
            // expanded state.
            this.isDisplayedExpanded_ = isDisplayedExpanded_param;

            barContent.setVisibility(View.VISIBLE);

            Vector<SpringAnimation> currentAnimations = new Vector<SpringAnimation>();

            float barContainerHeightStart = _this.barContainer_.getHeight();
            final float barContainerPaddingHeightFinal = _this.GetBarContainerDefaultHeight();

            float barContainerHeaderCloseButtonHeightStart = _this.barContainerHeaderCloseButton_.getMeasuredHeight();
            float barContainerHeaderCloseButtonHeightFinal;

            float barContainerHeightFinal;
            if (isDisplayedExpanded_param)
            {
                barContainerHeightFinal = _this.GetBarContainerExpandedHeight();
                barContainerHeaderCloseButtonHeightFinal = _this.buttonPlus_.getMeasuredHeight();
            }
            else
            {
                barContainerHeightFinal = _this.GetBarContainerDefaultHeight();
                barContainerHeaderCloseButtonHeightFinal = 0;
            }

            // Without animation, every final value is written directly and layout is requested
            // once.
            if (isAnimated == false)
            {
                _this.barContainer_.setAlpha(1);
                _this.barBlackOverlay_.setAlpha(isDisplayedExpanded_param ? 1 : 0);

                _this.barContainer_.getLayoutParams().height = (int)barContainerHeightFinal;
                _this.barContainer_.requestLayout();
                _this.barContainerPadding_.getLayoutParams().height = (int)barContainerPaddingHeightFinal;
                _this.barContainerPadding_.requestLayout();

                ViewGroup.LayoutParams lp = _this.barContainerHeaderCloseButton_.getLayoutParams();
                lp.height = (int)barContainerHeaderCloseButtonHeightFinal;
                lp.width = lp.height;
                _this.barContainerHeaderCloseButton_.requestLayout();

                return;
            }

            {
                SpringAnimation anim = new SpringAnimation(_this.barContainer_, DynamicAnimation.ALPHA, 1);
                anim.setMinValue(0);
                anim.setMaxValue(1);
                currentAnimations.add(anim);
            }

            if (isDisplayedExpanded_param)
            {
                SpringAnimation anim = new SpringAnimation(_this.barBlackOverlay_, DynamicAnimation.ALPHA, 1);
                anim.setMinValue(0);
                anim.setMaxValue(1);
                currentAnimations.add(anim);
            }
            else
            {
                SpringAnimation anim = new SpringAnimation(_this.barBlackOverlay_, DynamicAnimation.ALPHA, 0);
                anim.setMinValue(0);
                anim.setMaxValue(1);
                currentAnimations.add(anim);
            }

            {
                // TRANSLATION_Z only drives the spring; the value is applied as height in the listener
                SpringAnimation anim = new SpringAnimation(_this.barContainer_, DynamicAnimation.TRANSLATION_Z, barContainerHeightFinal);
                anim.setStartValue(barContainerHeightStart);
                anim.setMinValue(0);
                anim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                currentAnimations.add(anim);
                anim.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
                    {
                        _this.barContainer_.getLayoutParams().height = (int)value;
                        _this.barContainer_.requestLayout();
                        // Padding never grows past the default height. Example: default 300,
                        // expanded 800, value 500 gives padding 300 and container 500.
                        _this.barContainerPadding_.getLayoutParams().height = (int)Math.min(value, barContainerPaddingHeightFinal);
                        _this.barContainerPadding_.requestLayout();
                    }
                });
            }

            {
                // Close button height animates from 0 and its width is set to the same value, so
                // it stays square.
                SpringAnimation anim = new SpringAnimation(_this.barContainerHeaderCloseButton_, DynamicAnimation.TRANSLATION_Z, barContainerHeaderCloseButtonHeightFinal);
                anim.setStartValue(barContainerHeaderCloseButtonHeightStart);
                anim.setMinValue(0);
                currentAnimations.add(anim);
                anim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                anim.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
                    {
                        ViewGroup.LayoutParams lp = _this.barContainerHeaderCloseButton_.getLayoutParams();
                        lp.height = (int)value;
                        lp.width = lp.height;
                        _this.barContainerHeaderCloseButton_.requestLayout();
                    }
                });
            }

            for (SpringAnimation anim : currentAnimations)
            {
                anim.start();
            }
        }

        /**
         * Animates the bar out regardless of isDisplayed_. Container and padding shrink together
         * to 0 with a slight bounce, which setMinValue(0) keeps from going negative.
         */
        private void HideAnim()
        {
            final NewMessageBar _this = newMessageBar_.get();
            if (_this == null)
                return;

            Vector<SpringAnimation> currentAnimations = new Vector<SpringAnimation>();

            {
                SpringAnimation anim = new SpringAnimation(_this.barContainer_, DynamicAnimation.ALPHA, 0);
                anim.setMinValue(0);
                anim.setMaxValue(1);
                currentAnimations.add(anim);
            }

            {
                SpringAnimation anim = new SpringAnimation(_this.barBlackOverlay_, DynamicAnimation.ALPHA, 0);
                anim.setMinValue(0);
                anim.setMaxValue(1);
                currentAnimations.add(anim);
            }

            {
                float barContainerHeightStart = _this.barContainer_.getHeight();
                // As in ShowAnim, the TRANSLATION_Z spring only carries the value; the listener
                // applies it as a height. The library also writes the value to the view's
                // translationZ.
                SpringAnimation anim = new SpringAnimation(_this.barContainer_, DynamicAnimation.TRANSLATION_Z, 0);
                anim.setStartValue(barContainerHeightStart);
                anim.setMinValue(0);
                anim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);
                currentAnimations.add(anim);

                anim.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
                    {
                        int barContainerHeight = (int)value;

                        _this.barContainer_.getLayoutParams().height = barContainerHeight;
                        _this.barContainer_.requestLayout();
                        _this.barContainerPadding_.getLayoutParams().height = barContainerHeight;
                        _this.barContainerPadding_.requestLayout();
                    }
                });

                // The active content is released only when the height spring ends. The canceled
                // flag is ignored, so a cancelled hide also clears it.
                anim.addEndListener(new DynamicAnimation.OnAnimationEndListener()
                {
                    @Override
                    public void onAnimationEnd(
                        DynamicAnimation animation,
                        boolean canceled,
                        float value,
                        float velocity)
                    {
                        if (activeBarContent_ != null)
                            activeBarContent_.setVisibility(View.GONE);
                        activeBarContent_ = null;
                    }
                });
            }

            {
                float barContainerHeaderCloseButtonHeightStart = _this.barContainerHeaderCloseButton_.getMeasuredHeight();

                SpringAnimation anim = new SpringAnimation(_this.barContainerHeaderCloseButton_,
                    DynamicAnimation.TRANSLATION_Z, 0);
                anim.setStartValue(barContainerHeaderCloseButtonHeightStart);
                anim.setMinValue(0);
                anim.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
                currentAnimations.add(anim);
                anim.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener()
                {
                    @Override
                    public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity)
                    {
                        ViewGroup.LayoutParams lp = _this.barContainerHeaderCloseButton_.getLayoutParams();
                        lp.height = (int)value;
                        lp.width = lp.height;
                        _this.barContainerHeaderCloseButton_.requestLayout();
                    }
                });
            }

            for (SpringAnimation anim : currentAnimations)
            {
                anim.start();
            }
        }

        /**
         * y is a pixel delta added to the current container height. The result is clamped to the
         * default height from below and to the expanded height from above; if expanded is smaller,
         * expanded wins. Overlay alpha follows the position between the two heights. Example:
         * default 200, expanded 600, height 400 gives alpha 0.5.
         */
        private void OnDragging(int y)
        {
            NewMessageBar _this = newMessageBar_.get();
            if (_this == null)
                return;

            ViewGroup.LayoutParams lp = _this.barContainer_.getLayoutParams();

            {
                lp.height += y;
                lp.height = Math.max(lp.height, _this.GetBarContainerDefaultHeight());
                lp.height = Math.min(lp.height, _this.GetBarContainerExpandedHeight());

                if (_this.GetBarContainerExpandedHeight() > 0)
                {
                    float alpha = Math.max(0,
                        Math.min(1, ((float)lp.height - (float)_this.GetBarContainerDefaultHeight()) / ((float)_this.GetBarContainerExpandedHeight() - (float)_this.GetBarContainerDefaultHeight()))
                    );

                    _this.barBlackOverlay_.setAlpha(alpha);
                }
            }

            _this.barContainer_.requestLayout();
        }
    }

    /**
     * Holds the RecyclerView only weakly, and only while attached, so the adapter keeps no
     * detached view alive.
     */
    private class GifsBarListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private WeakReference<RecyclerView> recyclerViewWR_;

        GifsBarListAdapter()
        {
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView)
        {
            super.onAttachedToRecyclerView(recyclerView);
            recyclerViewWR_ = new WeakReference<RecyclerView>(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView)
        {
            super.onDetachedFromRecyclerView(recyclerView);
            if (recyclerViewWR_ != null)
            {
                recyclerViewWR_.clear();
                recyclerViewWR_ = null;
            }
        }

        private class Item
        {
            /**
             * Ids are always positive. The counter starts at 1 and is incremented before use, so
             * the first id is 2. If it overflows to a negative value it restarts at 1, and it
             * never yields 0 or the -1 used by ViewHolderExt.
             */
            public Item()
            {
                super();

                itemIdGen_ ++;
                itemIdGen_ = itemIdGen_ > 0 ? itemIdGen_ : 1;
                itemId = itemIdGen_;
            }

            int itemId;

            String urlToShow;
            String urlToSend;

            GifDrawable gifDrawable;

            MediaServerDownloader.MediaObjectInfo mediaObjectInfo;
            boolean selected;

            int positionInAdapter;
            boolean prepareStarted = false;
        }
        private String cacheName_ = "___default__";
        private Vector<Item> items_ = new Vector<Item>();

        private int finalImageWidth_ = 0;

        private StateListDrawable drawableButtonAdd_;

        MediaServerDownloader mediaServerDownloader_ =
            TrillianAPI.GetInstance().GetMediaServerDownloader();

        /**
         * Binds the item's GIF to the holder. If the GIF is not decoded yet but a local cache file
         * is known, the file is read and decoded on the executor. A null or unreadable file leaves
         * gifDrawable null, so the next bind tries again.
         */
        private void InitializeWithItem(ViewHolderExt holder, Item item)
        {
            if (holder == null ||
                item == null)
                return;

            // Setting a null drawable also clears a previous image from a recycled holder until
            // the decode finishes.
            holder.image.setImageDrawable(item.gifDrawable);

            if (item.gifDrawable == null &&
                item.mediaObjectInfo != null &&
                item.mediaObjectInfo.urlObjectLocal_ != null)
            {
                // Decode the cached GIF off the UI thread
                mExecutor_.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Checked again on the worker because an earlier queued task may
                            // already have decoded this item.
                            if (item.gifDrawable == null &&
                                item.mediaObjectInfo != null &&
                                item.mediaObjectInfo.urlObjectLocal_ != null)
                            {
                                String imagePath = AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName(item.mediaObjectInfo.urlObjectLocal_);

                                String cacheFileName = imagePath;
                                byte[] data = Utils.FileContentRead(cacheFileName);

                                final GifDrawable gifDrawable = new GifDrawable(data);
                                item.gifDrawable = gifDrawable;

                                // The view is updated only on the UI thread through post.
                                holder.image.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The holder may have been recycled for another item meanwhile
                                        if (holder.position == item.positionInAdapter)
                                            holder.image.setImageDrawable(gifDrawable);
                                    }
                                });
                            }
                        }
                        catch (Throwable t)
                        {

                        }
                    }
                });
            }
        }

        int itemIdGen_ = 1;
        private class ViewHolderExt extends RecyclerView.ViewHolder
        {
            ImageView image;
            View imageOverlay;

            ImageButton buttonAdd;
            int position;

            float defScaleX = 1.0f;
            float defScaleY = 1.0f;

            /**
             * -1 never equals an item id, so a new holder counts as not initialized for any item.
             */
            int fullyInitializedWithItemId = -1;

            public ViewHolderExt(View itemView)
            {
                super(itemView);
            }
        }
        /**
         * One worker thread, so GIF decodes run one at a time in the order they were submitted.
         */
        ScheduledThreadPoolExecutor mExecutor_ = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.CallerRunsPolicy());

        private ViewHolderExt lastSelectedItemViewHolder_;
        private int lastSelectedItemPosition_ = -1;
    }
}
