package com.belravo.trillian.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.lang.ref.WeakReference;

public class NewMessageBar extends LinearLayout implements MessageWindows.EventListener {

    // ------------------------------------------------------------------------------------------
        
    public interface EventListener {
        void          OnMessageBeforeSending();
        void          OnAudioVideoMessageBeforeSending(String message);
        boolean       OnImageAdd();
        void          OnNewMessageEditOnFocusChange(boolean bWindowHasFocus);
    }
    
    // ------------------------------------------------------------------------------------------

    public static class NewMessageFrame extends RelativeLayout {
        public NewMessageFrame(Context context) {
            super(context);
        }
        public NewMessageFrame(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        public NewMessageFrame(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * The bar is held weakly, so the frame does not keep it alive. Once it is collected,
         * onMeasure takes the plain path.
         */
        public void Init(NewMessageBar newMessageBar) {
            newMessageBar_ = new WeakReference<NewMessageBar>(newMessageBar);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            NewMessageBar pnewMessageBar = newMessageBar_.get();
            if (pnewMessageBar != null) {
                ViewGroup pcontent = (ViewGroup)pnewMessageBar.activityContentView_;
                int maxContentHeight, maxMentionsListHeight, maxTrillianBotsList;
                
                maxContentHeight = pnewMessageBar.activityContentView_.getMeasuredHeight();
                maxMentionsListHeight = maxContentHeight + pnewMessageBar.mentionsList_.getMeasuredHeight();
                maxMentionsListHeight = maxMentionsListHeight + 0;
                                                                   
                maxTrillianBotsList =  maxContentHeight + pnewMessageBar.trillianBotServiceList_.getMeasuredHeight();
                maxTrillianBotsList = maxTrillianBotsList + 0;
                
                // The cap is the larger of content height plus each list's current height. For
                // example, content 800, mentions 200 and bots 300 give max(1000, 1100) = 1100. It
                // is set before super.onMeasure so the children are measured against the new cap.
                pnewMessageBar.mentionsList_.SetMaxHeightByValue(Math.max(maxMentionsListHeight, maxTrillianBotsList));
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // At most one keyboard transition is handled per measure pass. Each branch fires
                // only once the measured layout matches the keyboard state being waited for.
                if (pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardDownToShow_ && 
                    !Utils.IsVirtualKeyboardDisplayedInOnLayoutCall(pcontent))
                {
                    pnewMessageBar.barContainer_.OnSoftKeyboardShowChangedInternal(false);
                } else if (pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardUpToHide_ && 
                    Utils.IsVirtualKeyboardDisplayedInOnLayoutCall(pcontent)) 
                {
                    pnewMessageBar.barContainer_.OnSoftKeyboardShowChangedInternal(true);
                } else if ((pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ && Utils.IsVirtualKeyboardDisplayedInOnLayoutCall(pcontent))
                    ||     (pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_ && !Utils.IsVirtualKeyboardDisplayedInOnLayoutCall(pcontent)))
                {
                    // Finished waiting for a layout update here: cancel the requests.
                    // Then call an immediate ShowAnim() of the new message bar control, having the effect of expanding the gifs container bar.
                    pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardUpToExpandGifsBar_ =
                        pnewMessageBar.barContainer_.isWaitingForLayoutUpdateAfterKeyboardDownToExpandGifsBar_ = false;
                    pnewMessageBar.barContainer_.ResetWaitingForNextLayoutUpdateAfterKeyboardUpDown();
                    // ShowAnim is posted rather than called, so it runs after this measure pass
                    // finishes instead of re-entering layout from inside onMeasure.
                    post(new Runnable() {
                        @Override public void run() {
                            pnewMessageBar.barContainer_.ShowAnim(true, true/*bImmediate*/);
                        }
                    });
                }
                
                // Margins are recomputed only while neither the mentions list nor the bot list is
                // displayed and both measure zero height. Otherwise the cached margins below are
                // reused.
                if (!pnewMessageBar.mentionsListAdapter_.IsDisplayed()           && pnewMessageBar.mentionsList_.getMeasuredHeight()           <= 0 &&
                    !pnewMessageBar.trillianBotServiceListAdapter_.IsDisplayed() && pnewMessageBar.trillianBotServiceList_.getMeasuredHeight() <= 0)
                {
                    final float editFontSize = ResourcesStuff.GetInstance().GetDimension(R.dimen.MessageWindowScreen_NewMessage_Font_Size);
                    // Recomputation happens only while the edit box uses the standard font size,
                    // so the cache always describes that size.
                    if (pnewMessageBar.newMessage_.getTextSize() == editFontSize) {
                        if (pnewMessageBar.newMessage_.getText().length() <= 0 ||
                             editFontSize                 != bottomMargin_lastUsedEditFontSize_ ||
                             bottomMargin_lastUsedSendButtonHeight_ != pnewMessageBar.sendButton_.getMeasuredHeight())
                        {
                            // Reset the bottom margins and measure again before computing them.
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pnewMessageBar.sendButton_.getLayoutParams();
                            // Both margins are zeroed and the frame measured again, so the heights
                            // read below come from a pass without the previously applied margins.
                            lp.bottomMargin = 0;
                            lp = (LinearLayout.LayoutParams)pnewMessageBar.leftButtonsGroup_.getLayoutParams();
                            lp.bottomMargin = 0;

                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        }
                        
                        // && binds tighter than ||. The empty-text check gates only the two
                        // group-height comparisons; a font size or send button height change
                        // recomputes even with text present.
                        if (editFontSize != bottomMargin_lastUsedEditFontSize_ ||
                            bottomMargin_lastUsedSendButtonHeight_ != pnewMessageBar.sendButton_.getMeasuredHeight() ||
                            (bottomMargin_newMessageBorderGroup_ != pnewMessageBar.newMessageBorderGroup_.getMeasuredHeight() ||
                             bottomMargin_newMessageEditBoxGroup_ != pnewMessageBar.newMessageEditBoxGroup_.getMeasuredHeight()) &&
                             pnewMessageBar.newMessage_.getText().length() <= 0)
                        {
                            bottomMargin_lastUsedEditFontSize_             = editFontSize;                             // new edit font size
                            bottomMargin_lastUsedSendButtonHeight_ = pnewMessageBar.sendButton_.getMeasuredHeight(); // new send/mic/video button set
                            bottomMargin_newMessageBorderGroup_ = pnewMessageBar.newMessageBorderGroup_.getMeasuredHeight();

                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pnewMessageBar.sendButton_.getLayoutParams();
                            bottomMargin_newMessageEditBoxGroup_ = pnewMessageBar.newMessageEditBoxGroup_.getMeasuredHeight();
                            // Centers the send button against the edit box group. For example,
                            // group 56 and button 40 give (56-40)/2 = 8. A button taller than the
                            // group gives a negative margin.
                            lp.bottomMargin = (bottomMargin_newMessageEditBoxGroup_-pnewMessageBar.sendButton_.getMeasuredHeight())/2;
                            bottomMargin_sendButton_ = lp.bottomMargin;

                            // Center the left buttons vertically against the border group.
                            LinearLayout.LayoutParams lpbg = (LinearLayout.LayoutParams)pnewMessageBar.newMessageBorderGroup_.getLayoutParams();
                            LinearLayout.LayoutParams lpff = (LinearLayout.LayoutParams)pnewMessageBar.leftButtonsGroup_.getLayoutParams();
                            // Centers the left buttons against the border group, offset by that
                            // group's own bottom margin. For example, margin 4, border 48 and
                            // buttons 32 give 4 + (48-32)/2 = 12.
                            lpff.bottomMargin = lpbg.bottomMargin + (pnewMessageBar.newMessageBorderGroup_.getMeasuredHeight()-pnewMessageBar.leftButtonsGroup_.getMeasuredHeight())/2;
                            bottomMargin_leftButtons_ = lpff.bottomMargin;
                        }
                    }
                }
                
                // Set the bottom margins from the cached results.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pnewMessageBar.sendButton_.getLayoutParams();
                // Applied on every pass, whether or not the values were recomputed above. Because
                // the cache is static, all bars share the same margins.
                lp.bottomMargin = bottomMargin_sendButton_;
                lp = (LinearLayout.LayoutParams)pnewMessageBar.leftButtonsGroup_.getLayoutParams();
                lp.bottomMargin = bottomMargin_leftButtons_;
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        /**
         * This starts as an empty reference, so measuring before Init falls back to a plain
         * super.onMeasure.
         */
        WeakReference<NewMessageBar> newMessageBar_ = new WeakReference<NewMessageBar>(null);

    }
    
    public static class RoundButtonAudioBarDrawable extends ColorDrawable {
        public RoundButtonAudioBarDrawable(int button) {
            button_ = button;
        }

        @Override
        public void draw(Canvas canvas) {
            try {
                Rect rectBounds = getBounds();
                float fCenterX = rectBounds.left + (rectBounds.right -rectBounds.left)/2f;
                float fCenterY = rectBounds.top + (rectBounds.bottom-rectBounds.top )/2f;
                // The radius comes from the width only. Bounds taller than they are wide leave
                // space above and below the circle; bounds wider than they are tall are clipped.
                float radius = (rectBounds.right-rectBounds.left)/2f;
                float width  = (rectBounds.right-rectBounds.left);

                int clr = 0xFFFFFFFF;
                // Pressing lowers the fill alpha for every button except STOP, which shows its
                // press in the red square instead.
                if (ContainsState(android.R.attr.state_pressed) && (button_ != BUTTON_STOP))
                    clr = 0xa0FFFFFF;
                // This runs after the alpha change, so a pressed grey X ends up opaque light grey
                // rather than translucent white.
                if ((button_ == BUTTON_X_GREY) && ContainsState(android.R.attr.state_pressed))
                    clr = 0xFFCCCCCC;

                paint_.setColor(clr);
                paint_.setStyle(Paint.Style.FILL);

                canvas.drawCircle(fCenterX, fCenterY, radius, paint_);

                if (button_ == BUTTON_ARROW) {
                    paint_.setColor(0xFF767676);
                    paint_.setStyle(Paint.Style.STROKE);
                    paint_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3));
                    paint_.setStrokeCap(Paint.Cap.ROUND);
                    // With width 100, the shaft runs from top+25 to bottom-25. The arms start at
                    // left+34 and right-34 at top+48 and meet the shaft's top end, forming an
                    // upward arrow.
                    float fInnerPadding = 0.25f*width;
                    float fOuterPadding = 0.34f*width;
                    float fArrowExtent  = 0.48f*width;

                    canvas.drawLine(fCenterX                , rectBounds.top   + fInnerPadding, fCenterX, rectBounds.bottom - fInnerPadding, paint_);   // | 
                    canvas.drawLine(rectBounds.left  + fOuterPadding, rectBounds.top + fArrowExtent, fCenterX, rectBounds.top + fInnerPadding, paint_);   //  \;
                    canvas.drawLine(rectBounds.right - fOuterPadding, rectBounds.top + fArrowExtent, fCenterX, rectBounds.top + fInnerPadding, paint_);   //  /

                } else if ((button_ == BUTTON_X) || (button_ == BUTTON_X_GREY)) {
                    paint_.setColor(0xFF767676);
                    paint_.setStyle(Paint.Style.STROKE);
                    paint_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3));
                    paint_.setStrokeCap(Paint.Cap.ROUND);
                    // With width 100, the two strokes span x from 35 to 65 and y from top+30 to
                    // bottom-30.
                    float fInnerPadding = 0.30f*width;
                    float fOuterPadding = 0.35f*width;

                    canvas.drawLine(rectBounds.left  + fOuterPadding, rectBounds.top    + fInnerPadding, rectBounds.right - fOuterPadding, rectBounds.bottom - fInnerPadding, paint_);   //  \;
                    canvas.drawLine(rectBounds.right - fOuterPadding, rectBounds.top    + fInnerPadding, rectBounds.left  + fOuterPadding, rectBounds.bottom - fInnerPadding, paint_);   //  /

                } else if (button_ == BUTTON_PLAY) {
                    paint_.setColor(0xFF767676);
                    paint_.setStyle(Paint.Style.FILL);
                    paint_.setStrokeCap(Paint.Cap.SQUARE);
                    float fInnerPadding = 0.25f*width;
                    path_.reset();
                    // A right-pointing triangle, shifted right of center so it looks balanced. The
                    // last lineTo returns to the start point to close the outline.
                    path_.moveTo(fCenterX - 0.18f*width, fCenterY - fInnerPadding);
                    path_.lineTo(fCenterX + 0.27f*width, fCenterY                );
                    path_.lineTo(fCenterX - 0.18f*width, fCenterY + fInnerPadding);
                    path_.lineTo(fCenterX - 0.18f*width, fCenterY - fInnerPadding);

                    canvas.drawPath(path_, paint_);

                } else if (button_ == BUTTON_STOP) {

                    // Pressing halves the red's alpha instead of changing the circle.
                    if (ContainsState(android.R.attr.state_pressed))
                        paint_.setColor(0x7FFF0000);
                    else
                        paint_.setColor(0xFFFF0000);

                    paint_.setStyle(Paint.Style.FILL);
                    paint_.setStrokeCap(Paint.Cap.SQUARE);
                    // The square is inset 27% of the width on each side. Its corners use a fixed
                    // 2dp radius.
                    float fInnerPadding = 0.27f*width;
                    float radiusInner = ResourcesStuff.GetInstance().ConvertDipToPixel(2);

                    rect_.set(rectBounds.left+fInnerPadding, rectBounds.top +fInnerPadding,
                              rectBounds.right-fInnerPadding, rectBounds.bottom-fInnerPadding);
                    canvas.drawRoundRect(rect_, radiusInner, radiusInner, paint_);

                } else if (button_ == BUTTON_PAUSE) {
                    paint_.setColor(0xFF767676);
                    paint_.setStyle(Paint.Style.STROKE);
                    paint_.setStrokeWidth(ResourcesStuff.GetInstance().ConvertDipToPixel(3));
                    paint_.setStrokeCap(Paint.Cap.SQUARE);
                    float fInnerPadding = 0.30f*width;
                    float fOuterPadding = 0.37f*width;

                    // The two bars sit 37% of the width in from each side.
                    canvas.drawLine(rectBounds.left  + fOuterPadding, rectBounds.top    + fInnerPadding, rectBounds.left  + fOuterPadding, rectBounds.bottom - fInnerPadding, paint_);   // .||
                    canvas.drawLine(rectBounds.right - fOuterPadding, rectBounds.top    + fInnerPadding, rectBounds.right - fOuterPadding, rectBounds.bottom - fInnerPadding, paint_);   //   ||
                }

            } catch(Throwable t) {}
        }

        /**
         * A null or empty state array counts as not containing the state.
         */
        private boolean ContainsState(int t) {
            int[] states = getState();
            if ((states != null) && (states.length > 0))
                for (int i=0; i < states.length; ++i)
                    if (states[i] == t)
                        return true;

            return false;
        }

        /**
         * These values are passed to the constructor. Any other value draws only the circle.
         */
        public static int BUTTON_ARROW  = 0;
        public static int BUTTON_X      = 1;
        public static int BUTTON_PLAY   = 2;
        public static int BUTTON_STOP   = 3;
        public static int BUTTON_PAUSE  = 4;
        public static int BUTTON_X_GREY = 5;
        /**
         * Without a constructor argument changing it, the drawable draws an arrow.
         */
        private int button_ = BUTTON_ARROW; // what icon to draw.
        private Paint paint_ = new Paint(Utils.GetImageTransformBestPaint());
        private Path path_ = new Path();
        private RectF rect_ = new RectF();
    }
    
    // ------------------------------------------------------------------------------------------

    private static int bottomMargin_leftButtons_ = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(9),
                       bottomMargin_sendButton_  = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(2);
    // Cached bottom margin parameters.
    private static float  bottomMargin_lastUsedEditFontSize_       = -1;
    /**
     * These stay 0 until the first recomputation. A last used font size of -1 never equals a real
     * dimension, so the first qualifying pass always recomputes.
     */
    private static int    bottomMargin_newMessageEditBoxGroup_,
                          bottomMargin_newMessageBorderGroup_,
                          bottomMargin_lastUsedSendButtonHeight_;

    private View                          activityContentView_;
    private BarContainer                  barContainer_;
    private LinearLayout                  leftButtonsGroup_;
    private MentionsListAdapter           mentionsListAdapter_;
    private MentionsList                  mentionsList_;
    private LinearLayout                  newMessageBorderGroup_;
    private ViewGroup                     newMessageEditBoxGroup_;
    private EditText                      newMessage_;
    private ImageButton                   sendButton_;
    private TrillianBotServiceListAdapter trillianBotServiceListAdapter_;
    private MentionsList                  trillianBotServiceList_;

}
