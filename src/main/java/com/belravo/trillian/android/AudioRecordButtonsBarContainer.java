/*
 * Draws a rounded vertical bar with up to two image buttons, floats it over an activity's window
 * next to an anchor view, and turns touches into button clicks. SetAnchorView adds the bar and a
 * helper bar to the activity's decor view, or removes them when given null. onLayout then places
 * the bar around the anchor's center on each layout pass. Touches that start on the anchor go
 * through DispatchOnTouchEventFromAnchorView, which shifts them into the bar's coordinates and
 * passes them to onTouchEvent. onTouchEvent hit-tests both button areas, tracks hover for drawing,
 * runs the hover animations and reports to the EventListener.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AudioRecordButtonsBarContainer extends View
{
    public interface EventListener
    {
        /**
         * Receives 0 for the top button or 2 for the bottom one, matching BUTTON_TOP and
         * BUTTON_BOTTOM, and only on ACTION_UP inside that button's hit area.
         */
        void OnButtonClick(int buttonId);
        /**
         * Receives every event not consumed as a click, including down and move events over a
         * button.
         */
        void OnOtherTouchEvent(MotionEvent ev);
    }

    private EventListener eventListener_ = null;
    /**
     * These dip sizes are converted to pixels once, when the view is constructed.
     */
    private int BUTTON_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(8);
    private int BUTTON_CLICK_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(7);
    private int BUTTON_SIZE = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(32);
    /**
     * ARGB color whose high byte is the alpha; SetBackgrounColor replaces it.
     */
    private int COLOR_BACKGROUND = 0xDFAAAAAA;
    /**
     * Guards SetAnchorView so the views are added to the decor view at most once until a detach
     * with null.
     */
    private boolean attached_ = false;
    /**
     * Set in init to 50 by 140 dip; used for measuring, layout and touch hit-testing instead of
     * the actual view size.
     */
    private int prefferedWidth = 0;
    private int prefferedHeight = 0;
    /**
     * Copies the shared paint, so changing color and alpha here leaves the original unchanged.
     */
    private Paint paint_ = new Paint(Utils.GetImageTransformBestPaint());
    private Drawable buttonTopBmp_ = null;
    private Drawable buttonBottomBmp_ = null;
    /**
     * Stays false until onLayout positions the bar around an anchor; until then onDraw draws only
     * the background.
     */
    private boolean isTopButtonEnabled_ = false;
    private boolean isBottomButtonEnabled_ = false;
    private View anchorView_ = null;
    /**
     * Created in init and added to the decor view together with this bar; it starts GONE.
     */
    private NewMessageBar.NewAudioVideoMessageFrameHelperBar newAudioVideoMessageFrameHelperBar_ = null;
    public static final int BUTTON_TOP = 0;
    public static final int BUTTON_BOTTOM = 2;
    private Animation animShow_ = null;
    private Animation animHide_ = null;
    private Animation animHideAfterButtonHoveredOn_ = null;
    private Animation animButtonHoveredOn_ = null;
    private Animation animButtonHoveredOff_ = null;
    private boolean isTopButtonHovered_ = false;
    private boolean isBottomButtonHovered_ = false;
    /**
     * With the next flag, exactly one of the two is true after Show, so each hover animation
     * starts once per hover change instead of on every move event.
     */
    private boolean animButtonHoveredOnRequested_ = false;
    private boolean animButtonHoveredOffRequested_ = true;
    private boolean useButtonsHoverAnimation_ = false;
    /**
     * An empty state set selects the drawable's default appearance; the pressed set is used while
     * a button is hovered.
     */
    private int[] statePressed_ = new int[]{android.R.attr.state_pressed};
    private int[] stateDefault_ = new int[]{};
    
    public void SetEventListener(EventListener eventListener)
    {
        eventListener_ = eventListener;
    }

    public void SetButtonImages(Drawable buttonTopBmp, Drawable buttonBottomBmp)
    {
        buttonTopBmp_ = buttonTopBmp;
        buttonBottomBmp_ = buttonBottomBmp;
        invalidate();
    }
    
    /**
     * The new color is stored even when hidden and takes effect at the next draw.
     */
    public void SetBackgrounColor(int color)
    {
        COLOR_BACKGROUND = color;
        if (IsShown())
            invalidate();
    }
    
    /**
     * Read on each touch event, so a change applies from the next event.
     */
    public void SetUseButtonsHoverAnimation(boolean use)
    {
        useButtonsHoverAnimation_ = use;
    }
    
    public AudioRecordButtonsBarContainer(Context context)
    {
        super(context);
        init(context);
    }

    public AudioRecordButtonsBarContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init (context);
    }
    
    public AudioRecordButtonsBarContainer(Context context, AttributeSet attrs, int defStyle)
    {
        super (context, attrs, defStyle);
        
        init (context);
    }

    public NewMessageBar.NewAudioVideoMessageFrameHelperBar GetNewAudioVideoMessageFrameHelperBar()
    {
        return newAudioVideoMessageFrameHelperBar_;
    }

    /**
     * Both the bar and the helper bar start GONE, so Show must be called before the bar appears.
     */
    private void init(Context context)
    {
        newAudioVideoMessageFrameHelperBar_ = new NewMessageBar.NewAudioVideoMessageFrameHelperBar(context);
        newAudioVideoMessageFrameHelperBar_.setVisibility(GONE);
        
        prefferedWidth = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(50.0f);
        prefferedHeight = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(140.0f);
        
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setVisibility(GONE);
                
        animShow_ = AnimationUtils.loadAnimation(context, R.anim.round_bar_show);
        animHide_ = AnimationUtils.loadAnimation(context, R.anim.round_bar_hide);
        animHideAfterButtonHoveredOn_ = AnimationUtils.loadAnimation(context, R.anim.round_bar_hide_after_button_hovered_on);
        animButtonHoveredOn_ = AnimationUtils.loadAnimation(context, R.anim.round_bar_button_hovered_on);
        animButtonHoveredOff_ = AnimationUtils.loadAnimation(context, R.anim.round_bar_button_hovered_off);
    }

    /**
     * A non-null anchor attaches only when not already attached, so a second anchor is ignored
     * until a null call detaches. Any throwable is swallowed.
     */
    public void SetAnchorView(View anchorView)
    {
        try
        {
            if (!attached_ && anchorView != null)
            {
                // Assigned before the activity check, so onLayout can use the anchor even when the
                // views are never added.
                anchorView_ = anchorView;            
                // The instanceof test also rejects a null result.
                if (Utils.GetActivityFromContext(anchorView.getContext()) instanceof Activity)
                {
                    ((ViewGroup)Utils.GetActivityFromContext(anchorView_.getContext()).getWindow().getDecorView()).addView(newAudioVideoMessageFrameHelperBar_);
                    ((ViewGroup)Utils.GetActivityFromContext(anchorView_.getContext()).getWindow().getDecorView()).addView(this);
                    attached_ = true;
                }
            }
            else if (attached_ && anchorView == null)
            {
                // Uses this view's own context, since the anchor may no longer be stored.
                ViewGroup decorView = (ViewGroup)Utils.GetActivityFromContext(getContext()).getWindow().getDecorView();
                // Walks backward so a removal does not shift children not yet visited. Only this
                // instance's bar and helper bar are removed.
                for (int i = decorView.getChildCount() - 1; i >= 0; --i)
                {
                    if (decorView.getChildAt(i) == this)
                        decorView.removeViewAt(i);
                    if (decorView.getChildAt(i) == newAudioVideoMessageFrameHelperBar_)
                        decorView.removeViewAt(i);
                }
                anchorView_ = null;
                attached_ = false;
            }
        }
        catch (Throwable thr)
        {
        }
    }
    
    /**
     * Resets the hover request pair to the off state, so Hide uses the plain hide animation unless
     * a hover-on animation started since.
     */
    public void Show()
    {
        setVisibility(VISIBLE);
        animButtonHoveredOnRequested_ = false;
        animButtonHoveredOffRequested_ = true;
        startAnimation(animShow_);
    }
    
    /**
     * Picks the hide animation that continues from the hovered look if the hover-on animation is
     * still the last one requested.
     */
    public void Hide()
    {
        setVisibility(GONE);
        if (animButtonHoveredOnRequested_)
            startAnimation(animHideAfterButtonHoveredOn_);
        else
            startAnimation(animHide_);
    }
    
    /**
     * Checks only this view's own visibility, not its ancestors', unlike View.isShown.
     */
    public boolean IsShown()
    {
        return getVisibility() == VISIBLE;
    }
    
    /**
     * Reused by every onDraw so that drawing allocates no new rectangle.
     */
    private RectF rectFTmp_ = new RectF();
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        paint_.setAlpha(255);
        paint_.setColor(COLOR_BACKGROUND);
        paint_.setStyle(Paint.Style.FILL);
        rectFTmp_.set(0, 0, getWidth(), getHeight());
        // A corner radius of half the width rounds both ends into semicircles when the bar is
        // taller than it is wide, as with 50 by 140 dip.
        canvas.drawRoundRect(rectFTmp_, getWidth()/2, getWidth()/2, paint_);
        
        paint_.setAlpha(255);

        // When only the top slot is enabled and it has no image, the bottom image is drawn there
        // instead. The fallback applies only while the bottom slot is disabled, so one image never
        // appears twice.
        if (isTopButtonEnabled_ && (buttonTopBmp_ != null || (buttonBottomBmp_ != null && !isBottomButtonEnabled_)))
        {
            Drawable buttonTopBmp = null;
            if (buttonTopBmp_ != null)
                buttonTopBmp = buttonTopBmp_;
            else
                buttonTopBmp = buttonBottomBmp_;
            
            buttonTopBmp.setState(isTopButtonHovered_ ? statePressed_ : stateDefault_);
            // Centered horizontally: with a width of 50 dip and a button of 32 dip, left is 9 dip.
            int left = (getWidth() - BUTTON_SIZE) / 2;
            int top = BUTTON_PADDING;
            buttonTopBmp.setBounds(left, top, left + BUTTON_SIZE, top + BUTTON_SIZE);
            buttonTopBmp.draw(canvas);
        }

        if (isBottomButtonEnabled_ && (buttonBottomBmp_ != null || (buttonTopBmp_ != null && !isTopButtonEnabled_)))
        {
            Drawable buttonBottomBmp = null;
            if (buttonBottomBmp_ != null)
                buttonBottomBmp = buttonBottomBmp_;
            else
                buttonBottomBmp = buttonTopBmp_;
            
            buttonBottomBmp.setState(isBottomButtonHovered_ ? statePressed_ : stateDefault_);
            int left = (getWidth() - BUTTON_SIZE) / 2;
            // Mirrors the top button: 8 dip padding plus the 32 dip button, measured up from the
            // bottom edge.
            int top = getHeight() - BUTTON_PADDING - BUTTON_SIZE;
            buttonBottomBmp.setBounds(left, top, left + BUTTON_SIZE, top + BUTTON_SIZE);
            buttonBottomBmp.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's measure specs are ignored; the bar always asks for its preferred size.
        setMeasuredDimension(prefferedWidth, prefferedHeight);
    }
    
    /**
     * Set around the nested layout() call, which calls onLayout again; without it the anchored
     * placement would recurse.
     */
    private boolean isInLayoutCall_ = false;
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        try
        {
            if (isInLayoutCall_)
            {           
                super.onLayout(changed, left, top, right, bottom);
                return;
            }
            
            if (anchorView_ != null)
            {           
                // Center of the anchor view in the coordinates of this view's parent
                int centerX = (int)anchorView_.getX() + anchorView_.getWidth() / 2;
                int centerY = (int)anchorView_.getY() + anchorView_.getHeight() / 2;
                View parent = (View)getParent();
                View currentParent = (View)anchorView_.getParent();
                // Adds up the offsets of the anchor's ancestors until reaching this view's parent,
                // or stops at the top of the hierarchy, so the center is in the parent's
                // coordinates.
                while (currentParent != parent)
                {
                    centerX += (int)currentParent.getX();
                    centerY += (int)currentParent.getY();
                    currentParent = (View)currentParent.getParent();
                    if (currentParent == null)
                        break;
                }

                int offsetY = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(5);
                
                // The bar is centered horizontally on the anchor. Its bottom edge sits 5 dip below
                // the anchor's bottom, and its top is one preferred height above that.
                int newLeft = centerX + 0 - prefferedWidth / 2;
                int newTop = centerY + offsetY - prefferedHeight + anchorView_.getHeight() / 2;
                int newRight = centerX + 0 + prefferedWidth / 2;
                int newBottom = centerY + offsetY + anchorView_.getHeight() / 2;

                super.onLayout(changed, newLeft, newTop, newRight, newBottom);
                isInLayoutCall_ = true;
                // Moves this view to the computed bounds; the nested onLayout takes the early
                // return because of the guard flag.
                layout(newLeft, newTop, newRight, newBottom);
                isInLayoutCall_ = false;
                // Both buttons become drawable only after a successful anchored layout.
                isTopButtonEnabled_ = true;
                isBottomButtonEnabled_ = true;
                
                return;
            }
        }
        catch (Throwable thr)
        {
        }

        // Used when there is no anchor or the anchored layout threw.
        super.onLayout(changed, left, top, right, bottom);
    }

    public boolean DispatchOnTouchEventFromAnchorView(View v, MotionEvent ev)
    {
        if (v != null && v == anchorView_)
        {
            MotionEvent newMotionEvent = MotionEvent.obtain(ev);
            // Shifts anchor-local coordinates so that the anchor's bottom-right corner lands on
            // the bottom-right corner of the bar's preferred area.
            newMotionEvent.offsetLocation(prefferedWidth - anchorView_.getWidth(), prefferedHeight - anchorView_.getHeight());
            return onTouchEvent(newMotionEvent);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean handled = false;

        int x = (int)ev.getX();
        int y = (int)ev.getY();
        
        // Hit-tests a square around the top button's center using the preferred width, not the
        // enabled flags. With 32 dip buttons and 7 dip click padding, the zone reaches 23 dip each
        // way from the point (25, 24) dip.
        if (Math.abs(x - prefferedWidth / 2) <= BUTTON_SIZE / 2 + BUTTON_CLICK_PADDING && Math.abs(BUTTON_PADDING + BUTTON_SIZE / 2 - y) <= BUTTON_SIZE / 2 + BUTTON_CLICK_PADDING)
        {
            // A click fires only when the finger lifts inside the zone; down and move only set
            // hover.
            if (ev.getAction() == MotionEvent.ACTION_UP)
            {
                try
                {
                    if (eventListener_ != null)
                        eventListener_.OnButtonClick(0);
                }
                catch (Throwable thr)
                {                    
                }
                
                handled = true;
            }
            else if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Redraws only when the hover state changes, so repeated move events do not
                // invalidate.
                if (!isTopButtonHovered_)
                    invalidate();
                isTopButtonHovered_ = true;
            }
        }
        else
        {
            if (isTopButtonHovered_)
                invalidate();
            isTopButtonHovered_ = false;
        }
        
        // The bottom button's center is 140 - 8 - 16 = 116 dip from the top at the preferred size.
        if (Math.abs(x - prefferedWidth / 2) <= BUTTON_SIZE / 2 + BUTTON_CLICK_PADDING && Math.abs(prefferedHeight - BUTTON_PADDING - BUTTON_SIZE / 2 - y) <= BUTTON_SIZE / 2 + BUTTON_CLICK_PADDING)
        {
            if (ev.getAction() == MotionEvent.ACTION_UP)
            {
                try
                {
                    if (eventListener_ != null)
                        eventListener_.OnButtonClick(2);
                }
                catch (Throwable thr)
                {
                }
                handled = true;
            }
            else if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (!isBottomButtonHovered_)
                    invalidate();
                isBottomButtonHovered_ = true;
            }
        }
        else
        {
            if (isBottomButtonHovered_)
                invalidate();
            isBottomButtonHovered_ = false;
        }
        
        // Clearing hover here makes the animation block below request the hover-off animation
        // after a lift or cancel.
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
        {
            isTopButtonHovered_ = false;
            isBottomButtonHovered_ = false;
        }
        
        // Hover animations run only when enabled and while the bar is not GONE.
        if (useButtonsHoverAnimation_ && getVisibility() != View.GONE)
        {
            if (isTopButtonHovered_ || isBottomButtonHovered_)
            {
                if (!animButtonHoveredOnRequested_ && animButtonHoveredOffRequested_)
                {
                    animButtonHoveredOffRequested_ = false;
                    animButtonHoveredOnRequested_ = true;
                    // Fill-after keeps the hovered look until the hover-off animation replaces it.
                    animButtonHoveredOn_.setFillAfter(true);
                    startAnimation(animButtonHoveredOn_);
                }
            }
            else
            {
                if (!animButtonHoveredOffRequested_ && animButtonHoveredOnRequested_)
                {
                    animButtonHoveredOnRequested_ = false;
                    animButtonHoveredOffRequested_ = true;
                    startAnimation(animButtonHoveredOff_);
                }
            }
        }
        
        // Only a click on a button counts as handled; every other event goes to OnOtherTouchEvent.
        if (handled)
            return true;

        try
        {
            if (eventListener_ != null)
                eventListener_.OnOtherTouchEvent(ev);
        }
        catch (Throwable thr)
        {
        }

        // Returns true even for unhandled events, so the bar keeps receiving the rest of the
        // gesture.
        return true;
    }
}
