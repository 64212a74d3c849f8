/*
 * Draws a translucent circle with up to four edge buttons and a center button around an anchor
 * view, and reports taps on them to a listener. SetAnchorView adds the view to the activity's
 * decor view. onLayout then centers the circle on the anchor and turns off each edge button whose
 * side would cross the parent's bounds. onTouchEvent sets the shared hovered flags and
 * invalidates, and onDraw reads those flags to give each drawable its pressed or default state.
 * Show and Hide switch visibility with animations, and a separate pair of hover animations runs
 * only when SetUseButtonsHoverAnimation(true) was called.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class RoundBarContainer extends View {
	
	/**
	 * Button indices passed to EventListener.OnButtonClick.
	 */
	public static final int BUTTON_TOP = 0;
	public static final int BUTTON_RIGHT = 1;
	public static final int BUTTON_BOTTOM = 2;
	public static final int BUTTON_LEFT = 3;
	public static final int BUTTON_CENTER = 4;
	
	/**
	 * Sizes are converted from dip to pixels once, at construction; BUTTON_CLICK_PADDING widens
	 * each touch square beyond the drawn icon, so at density 1 a 26px icon answers to a 40px
	 * square (13 + 7 on each side of its center).
	 */
	private int BUTTON_SIZE = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(26);
	private int BUTTON_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(8);
	private int BUTTON_CLICK_PADDING = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(7);
	/**
	 * ARGB colour; alpha 0x7F makes the default grey about half transparent.
	 */
	private int COLOR_BACKGROUND = 0x7FAAAAAA;
	
	/**
	 * The view the circle is centered on; its touches can be forwarded through
	 * DispatchOnTouchEventFromAnchorView.
	 */
	private View anchorView_;
	private int radius_;
	private Drawable buttonTopBmp_, buttonRightBmp_, buttonBottomBmp_, buttonLeftBmp_, buttonCenterBmp_;
	private Paint paint_;
	private EventListener eventListener_;
	/**
	 * Set after the first SetAnchorView that does not throw, so the view is added to the decor
	 * view at most once.
	 */
	private boolean attached_;
	/**
	 * Written only by onLayout with an anchor; until then edge buttons are neither drawn nor
	 * hit-tested.
	 */
	private boolean isTopButtonEnabled_;
	private boolean isRightButtonEnabled_;
	private boolean isBottomButtonEnabled_;
	private boolean isLeftButtonEnabled_;
	/**
	 * State sets given to Drawable.setState so a state-list drawable shows its pressed or normal
	 * look.
	 */
	private int[] statePressed_ = new int[] { android.R.attr.state_pressed };
	private int[] stateDefault_ = new int[] { };
	private boolean isTopButtonHovered_;
	private boolean isRightButtonHovered_;
	private boolean isBottomButtonHovered_;
	private boolean isLeftButtonHovered_;
	private boolean isCenterButtonHovered_;
	/**
	 * This pair records which hover animation was started last, so each starts once per transition
	 * instead of on every MOVE event; starting with "off" requested lets the first hover play the
	 * "on" animation.
	 */
	private boolean animButtonHoveredOnRequested_;
	private boolean animButtonHoveredOffRequested_;
	private boolean useButtonsHoverAnimation_;
	private Animation animShow_, animHide_, animButtonHoveredOn_, animButtonHoveredOff_, animHideAfterButtonHoveredOn_;
	/**
	 * True only while onLayout calls layout() on itself, which re-enters onLayout.
	 */
	private boolean isInLayoutCall_;
	
	public interface EventListener
	{
		/**
		 * OnButtonClick fires on ACTION_UP inside a button's hit area; OnOtherTouchEvent gets
		 * every event that did not produce a click.
		 */
		public void OnButtonClick(int buttonIndex);
		public void OnOtherTouchEvent(MotionEvent e);
	};

	public RoundBarContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		paint_ = new Paint(Utils.GetImageTransformBestPaint());
		
		attached_ = false;
		
		radius_ = 0;
		
		isTopButtonEnabled_ = false;
		isRightButtonEnabled_ = false;
		isBottomButtonEnabled_ = false;
		isLeftButtonEnabled_ = false;
		
		isTopButtonHovered_ = false;
		isRightButtonHovered_ = false;
		isBottomButtonHovered_ = false;
		isLeftButtonHovered_ = false;
		isCenterButtonHovered_ = false;
		
		animButtonHoveredOnRequested_ = false;
		animButtonHoveredOffRequested_ = true;
		useButtonsHoverAnimation_ = false;
		
		// Radius is 100dip, capped at 65% of the smaller display side; at density 3 that is 300px,
		// and on a 360px-wide display the cap 234 wins.
		radius_ = (int)ResourcesStuff.GetInstance().ConvertDipToPixel(100);
		radius_ = Math.min(radius_, (int)Math.min((float)Utils.GetDisplayWidth() * 0.65f, (float)Utils.GetDisplayHeight() * 0.65f));
		
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// Hidden until Show is called.
		setVisibility(View.GONE);
		
		
		animShow_ = AnimationUtils.loadAnimation(context, R.anim.round_bar_show);
		animHide_ = AnimationUtils.loadAnimation(context, R.anim.round_bar_hide);
		animHideAfterButtonHoveredOn_ = AnimationUtils.loadAnimation(context, R.anim.round_bar_hide_after_button_hovered_on);
		animButtonHoveredOn_ = AnimationUtils.loadAnimation(context, R.anim.round_bar_button_hovered_on);
		animButtonHoveredOff_ = AnimationUtils.loadAnimation(context, R.anim.round_bar_button_hovered_off);
	}
	
	public void SetAnchorView(View anchorView) {
		
		anchorView_ = anchorView;
		
		try {
			// If addView throws, attached_ stays false and the next call retries; a non-Activity
			// context still sets attached_, so no later attempt is made.
			if (!attached_ && anchorView_ != null) {
				if (anchorView_.getContext() instanceof Activity) {
					((ViewGroup)((Activity)anchorView_.getContext()).getWindow().getDecorView()).addView(this);
				}
				
				attached_ = true;
			}
		} catch (Throwable e) { }
	}
	
	public void SetEventListener(EventListener listener) {
		eventListener_ = listener;
	}
	
	/**
	 * No invalidate here: the new images appear at the next redraw.
	 */
	public void SetButtonImages(
			Drawable buttonTop, Drawable buttonRight, Drawable buttonBottom, Drawable buttonLeft, Drawable buttonCenter) {
		buttonTopBmp_ = buttonTop;
		buttonRightBmp_ = buttonRight;
		buttonBottomBmp_ = buttonBottom;
		buttonLeftBmp_ = buttonLeft;
		buttonCenterBmp_ = buttonCenter;
	}
	
	public void SetCenterButtonImage(Drawable buttonCenter) {
		buttonCenterBmp_ = buttonCenter;
		invalidate();
	}
	
	/**
	 * Only a visible view is invalidated; a hidden one picks up the colour when next drawn.
	 */
	public void SetBackgrounColor(int color) {
		COLOR_BACKGROUND = color;
		
		if (IsShown()) {
			invalidate();
		}
	}
	
	public void SetUseButtonsHoverAnimation(boolean use) {
		
		useButtonsHoverAnimation_ = use;
	}
	
	public void Show() {
		setVisibility(View.VISIBLE);
		
		// Reset so the first hover after showing plays the hover-on animation.
		animButtonHoveredOnRequested_ = false;
		animButtonHoveredOffRequested_ = true;
		
		startAnimation(animShow_);
	}
	
	public void Hide() {
		setVisibility(View.GONE);
		
		// A separate hide animation is used when the hover-on animation was the last one started.
		if (animButtonHoveredOnRequested_) {
			startAnimation(animHideAfterButtonHoveredOn_);
		} else {
			startAnimation(animHide_);
		}
	}
	
	public boolean IsShown() {
		return getVisibility() == View.VISIBLE;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		paint_.setAlpha(255);
		paint_.setColor(COLOR_BACKGROUND);
		paint_.setStyle(Paint.Style.FILL);
		// The circle is centered at (radius, radius), filling the 2r square set in onMeasure.
		canvas.drawCircle(radius_, radius_, radius_, paint_);
		paint_.setAlpha(255);
		
		// A side without its own drawable borrows the opposite side's, but only when that side is
		// disabled, so one image never appears twice; e.g. near the right edge, right is off and a
		// null left image falls back to the right one.
		if (isTopButtonEnabled_ && (
				buttonTopBmp_ != null || (buttonBottomBmp_ != null && !isBottomButtonEnabled_))) {
			Drawable bmp = buttonTopBmp_ != null ? buttonTopBmp_ : buttonBottomBmp_;
			bmp.setState(isTopButtonHovered_ ? statePressed_ : stateDefault_);
			int x = (getWidth() - BUTTON_SIZE) / 2;
			int y = BUTTON_PADDING;
			bmp.setBounds(x, y, x + BUTTON_SIZE, y + BUTTON_SIZE);
			bmp.draw(canvas);
		}
		if (isBottomButtonEnabled_ && (
				buttonBottomBmp_ != null || (buttonTopBmp_ != null && !isTopButtonEnabled_))) {
			Drawable bmp = buttonBottomBmp_ != null ? buttonBottomBmp_ : buttonTopBmp_;
			bmp.setState(isBottomButtonHovered_ ? statePressed_ : stateDefault_);
			int x = (getWidth() - BUTTON_SIZE) / 2;
			int y = getHeight() - BUTTON_PADDING - BUTTON_SIZE;
			bmp.setBounds(x, y, x + BUTTON_SIZE, y + BUTTON_SIZE);
			bmp.draw(canvas);
		}
		if (isLeftButtonEnabled_ && (
				buttonLeftBmp_ != null || (buttonRightBmp_ != null && !isRightButtonEnabled_))) {
			Drawable bmp = buttonLeftBmp_ != null ? buttonLeftBmp_ : buttonRightBmp_;
			bmp.setState(isLeftButtonHovered_ ? statePressed_ : stateDefault_);
			int x = BUTTON_PADDING;
			int y = (getHeight() - BUTTON_SIZE) / 2;
			bmp.setBounds(x, y, x + BUTTON_SIZE, y + BUTTON_SIZE);
			bmp.draw(canvas);
		}
		if (isRightButtonEnabled_ && (
				buttonRightBmp_ != null || (buttonLeftBmp_ != null && !isLeftButtonEnabled_))) {
			Drawable bmp = buttonRightBmp_ != null ? buttonRightBmp_ : buttonLeftBmp_;
			bmp.setState(isRightButtonHovered_ ? statePressed_ : stateDefault_);
			int x = getWidth() - BUTTON_PADDING - BUTTON_SIZE;
			int y = (getHeight() - BUTTON_SIZE) / 2;
			bmp.setBounds(x, y, x + BUTTON_SIZE, y + BUTTON_SIZE);
			bmp.draw(canvas);
		}
		
		// The center button has no enabled flag: it is drawn whenever an image is set.
		if (buttonCenterBmp_ != null) {
			Drawable bmp = buttonCenterBmp_;
			bmp.setState(isCenterButtonHovered_ ? statePressed_ : stateDefault_);
			int x = radius_ - BUTTON_SIZE / 2;
			int y = radius_ - BUTTON_SIZE / 2;
			bmp.setBounds(x, y, x + BUTTON_SIZE, y + BUTTON_SIZE);
			bmp.draw(canvas);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// super.onMeasure runs first, then its result is replaced by the fixed 2r square whatever
		// the specs ask.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);				
		setMeasuredDimension(radius_ * 2, radius_ * 2);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		try {
			
			if (isInLayoutCall_) {
				super.onLayout(changed, left, top, right, bottom);
				return;
			}
			
			if (anchorView_ != null) {
				
				// The anchor's center is taken in its parent's coordinates, then each ancestor's
				// left/top is added until this view's parent is reached; e.g. an anchor at left
				// 40, width 60, whose parent sits at left 100 in parentThis, gives x = 40 + 30 +
				// 100 = 170.
				int x = anchorView_.getLeft() + (anchorView_.getWidth() / 2);
				int y = anchorView_.getTop() + (anchorView_.getHeight() / 2);
				
				View parentThis = (View)getParent();
				
				for (View p = (View)anchorView_.getParent(); p != parentThis; ) {
					
					x += p.getLeft();
					y += p.getTop();
					
					p = (View)p.getParent();
					// The walk also stops at the top of the hierarchy if this view's parent is
					// never met.
					if (p == null) {
						break;
					}
				}
				
				super.onLayout(changed, x - radius_, y - radius_, x + radius_, y + radius_);
				
				// layout() calls back into onLayout(); the flag sends that nested call to the default handling
				isInLayoutCall_ = true;
				// layout() calls back into onLayout; the flag sends that nested call to the
				// default handling.
				layout(x - radius_, y - radius_, x + radius_, y + radius_);
				isInLayoutCall_ = false;
				
				// An edge is enabled only when the circle fits inside the parent on that side;
				// with radius 234 and y = 200 the top is disabled.
				isTopButtonEnabled_ = (y - radius_) >= 0;
				isLeftButtonEnabled_ = (x - radius_) >= 0;
				isRightButtonEnabled_ = (x + radius_) <= parentThis.getMeasuredWidth();
				isBottomButtonEnabled_ = (y + radius_) <= parentThis.getMeasuredHeight();
				
				return;
			}
		} catch (Throwable e) { }
		
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * Maps anchor-local touches into circle coordinates so the anchor's center lands on (radius,
	 * radius); with radius 234 and anchor width 60 the offset is 204, so x = 30 becomes 234.
	 * Returns false for any other anchor.
	 */
	public boolean DispatchOnTouchEventFromAnchorView(final View anchorView, MotionEvent event) {
		
		if (anchorView == null || anchorView != anchorView_) {
			return false;
		}
				
		final MotionEvent newEvent = MotionEvent.obtain(event);
		final int x = radius_ - anchorView_.getWidth() / 2;
		final int y = radius_ - anchorView_.getHeight() / 2;
		newEvent.offsetLocation(x, y);
		
		return onTouchEvent(newEvent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Each button is tested against a square of half-width BUTTON_SIZE/2 +
		// BUTTON_CLICK_PADDING around its drawn center, independently, so overlapping areas can
		// each report a click. DOWN or MOVE inside sets hovered and invalidates only on a change;
		// an event outside clears it.
		final int x = (int)event.getX();
		final int y = (int)event.getY();
		
		boolean eventHandled = false;
		
		// Top button
		if (isTopButtonEnabled_ && Math.abs(x - radius_) <=
				BUTTON_SIZE / 2 + BUTTON_CLICK_PADDING &&
				Math.abs((BUTTON_PADDING + BUTTON_SIZE / 2) - y) <=
				BUTTON_SIZE / 2 + BUTTON_CLICK_PADDING) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				eventHandled = true;
				try {
					if (eventListener_ != null) {
						eventListener_.OnButtonClick(BUTTON_TOP);
					}
				} catch (Throwable e) { }
			} else if (event.getAction() == MotionEvent.ACTION_MOVE ||
					   event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isTopButtonHovered_) {
					invalidate();
				}
				isTopButtonHovered_ = true;
			}
		} else {
			if (isTopButtonHovered_) {
				invalidate();
			}
			isTopButtonHovered_ = false;
		}
		
		// Bottom button
		if (isBottomButtonEnabled_ && Math.abs(x - radius_) <=
				BUTTON_SIZE / 2 + BUTTON_CLICK_PADDING &&
				Math.abs((radius_ * 2) - BUTTON_PADDING - (BUTTON_SIZE / 2) - y) <=
				(BUTTON_SIZE / 2) + BUTTON_CLICK_PADDING) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				eventHandled = true;
				try {
					if (eventListener_ != null) {
						eventListener_.OnButtonClick(BUTTON_BOTTOM);
					}
				} catch (Throwable e) { }
			} else if (event.getAction() == MotionEvent.ACTION_MOVE ||
					   event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isBottomButtonHovered_) {
					invalidate();
				}
				isBottomButtonHovered_ = true;
			}
		} else {
			if (isBottomButtonHovered_) {
				invalidate();
			}
			isBottomButtonHovered_ = false;
		}
		
		// Left button
		if (isLeftButtonEnabled_ && Math.abs((BUTTON_PADDING + BUTTON_SIZE / 2) - x) <=
				BUTTON_SIZE / 2 + BUTTON_CLICK_PADDING &&
				Math.abs(y - radius_) <=
				BUTTON_SIZE / 2 + BUTTON_CLICK_PADDING) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				eventHandled = true;
				try {
					if (eventListener_ != null) {
						eventListener_.OnButtonClick(BUTTON_LEFT);
					}
				} catch (Throwable e) { }
			} else if (event.getAction() == MotionEvent.ACTION_MOVE ||
					   event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isLeftButtonHovered_) {
					invalidate();
				}
				isLeftButtonHovered_ = true;
			}
		} else {
			if (isLeftButtonHovered_) {
				invalidate();
			}
			isLeftButtonHovered_ = false;
		}
		
		// Right button
		if (isRightButtonEnabled_ && Math.abs((radius_ * 2) - BUTTON_PADDING - (BUTTON_SIZE / 2) - x) <=
				(BUTTON_SIZE / 2) + BUTTON_CLICK_PADDING &&
				Math.abs(y - radius_) <=
				(BUTTON_SIZE / 2) + BUTTON_CLICK_PADDING) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				eventHandled = true;
				try {
					if (eventListener_ != null) {
						eventListener_.OnButtonClick(BUTTON_RIGHT);
					}
				} catch (Throwable e) { }
			} else if (event.getAction() == MotionEvent.ACTION_MOVE ||
					   event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isRightButtonHovered_) {
					invalidate();
				}
				isRightButtonHovered_ = true;
			}
		} else {
			if (isRightButtonHovered_) {
				invalidate();
			}
			isRightButtonHovered_ = false;
		}
		
		// Center button
		if (Math.abs(radius_ - x) <=
				BUTTON_SIZE / 2 + BUTTON_CLICK_PADDING &&
				Math.abs(y - radius_) <=
				BUTTON_SIZE / 2 + BUTTON_CLICK_PADDING) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				eventHandled = true;
				try {
					if (eventListener_ != null) {
						eventListener_.OnButtonClick(BUTTON_CENTER);
					}
				} catch (Throwable e) { }
			} else if (event.getAction() == MotionEvent.ACTION_MOVE ||
					   event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isCenterButtonHovered_) {
					invalidate();
				}
				isCenterButtonHovered_ = true;
			}
		} else {
			if (isCenterButtonHovered_) {
				invalidate();
			}
			isCenterButtonHovered_ = false;
		}
		
		// A release or cancel clears every hovered flag, so the next draw shows default states and
		// the hover animation below switches off.
		if (event.getAction() == MotionEvent.ACTION_UP ||
			event.getAction() == MotionEvent.ACTION_CANCEL) {
			isTopButtonHovered_ = false;
			isRightButtonHovered_ = false;
			isBottomButtonHovered_ = false;
			isLeftButtonHovered_ = false;
			isCenterButtonHovered_ = false;
		}
		
		// Only the four edge buttons drive the hover animation; fill-after keeps the hover-on end
		// state until hover-off starts.
		if (useButtonsHoverAnimation_ && getVisibility() != GONE) {
			if (isTopButtonHovered_ || isRightButtonHovered_ ||
				isBottomButtonHovered_ || isLeftButtonHovered_) {
				if (!animButtonHoveredOnRequested_ &&
					animButtonHoveredOffRequested_) {
					animButtonHoveredOnRequested_ = true;
					animButtonHoveredOffRequested_ = false;
					animButtonHoveredOn_.setFillAfter(true);
					startAnimation(animButtonHoveredOn_);
				}
			} else {
				if (!animButtonHoveredOffRequested_ &&
					animButtonHoveredOnRequested_) {
					animButtonHoveredOffRequested_ = true;
					animButtonHoveredOnRequested_ = false;
					startAnimation(animButtonHoveredOff_);
				}
			}
		}
		
		// Listener exceptions are swallowed; the method returns true, so this view consumes every
		// touch stream it receives.
		try {
			if (!eventHandled && eventListener_ != null) {
				eventListener_.OnOtherTouchEvent(event);
			}
		} catch (Throwable e) { }
		
		return true;
	}
}
