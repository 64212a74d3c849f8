package com.belravo.trillian.android;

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

/**
 * A pill-shaped box with up and down arrows. It is added to the activity's decor view and placed
 * over an anchor view, and it forwards touches it does not handle.
 */
public class FloatingScrollButton extends View {

	// the companion view added next to this view
	private NewMessageBar.CompanionView companionView;
	
	// the margin to place the buttons from scrollable ends
	private int margin = (int)ThemeResources2.getInstance().dpToPx(8.0F);
	// extra area around the buttons that still counts as a touch on them
	private int touchSlop = (int)ThemeResources2.getInstance().dpToPx(7.0F);
	// size of the button box
	private int buttonSize = (int)ThemeResources2.getInstance().dpToPx(32.0F);
	// color of the buton box
	private int color = 0xdfaaaaaa;

	// if this view is attached to the anchor-view
	private boolean attached = false;
	// the anchor-view for this view
	private View anchorView;
	// the total width of the scroll button area
	private int buttonWidth = 0; 
	// the total height of the scroll button area
	private int buttonHeight = 0; 
	// reusable paint to draw arrows
	private Paint paint = new Paint(StringUtils.defaultPaintFlags());
	// if an up or down arrow is needed to be shown
	private boolean upVisible = false;
	private boolean downVisible = false;
	// visual up/down press feedback (not actual)
	private boolean upPressed = false;
	private boolean downPressed = false;
	// if the view is hidden while a button is pressed
	private boolean hidden = false;
	// if the view may be hidden again on the next press
	private boolean canShow = true;	
	
	// if the view hides when pressed and shows when released
	private boolean autoHide = false;
	
	// the drawables for up/down - arrow drawable resources
	private Drawable upDrawable; 
	private Drawable downDrawable;
	
	// callbacks when interaction to buttons occur & unhandled touches occur
	private ScrollButtonListener touchListener;
	
	// set while this view lays itself out, so the nested call passes straight through
	private boolean layingOut = false;
	
	private Animation showAnimation;
	private Animation hideAnimation;	
	private Animation pressInAnimation;
	private Animation pressOutAnimation;
	// the hide animation used while the view is hidden by a press
	private Animation slideOutAnimation; 
	
	// the state of the scroll button box when drawn
	private int[] pressedState = new int[]{ android.R.attr.state_pressed };
	/**
	 * An empty state set draws the drawable in its normal state.
	 */
	private int[] normalState = new int[]{ };
	
	// cached bounds for drawing the box
	private RectF bounds = new RectF();

	/*
	 * Callbacks for button clicks (0 = up, 2 = down) and for touches not handled by the buttons.
	 */
	public static interface ScrollButtonListener{
		
		public void onUnhandledTouch(MotionEvent event);
		public void onButtonClick(int buttonId);

	}
	
	public FloatingScrollButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		// handle init
		init(context);
	}
	
	private void init(Context context) {

		companionView = new NewMessageBar.CompanionView(context);
		companionView.setVisibility(GONE);
		
		// contact list scroll
		buttonWidth = (int)ThemeResources2.getInstance().dpToPx(50.0F);
		buttonHeight = (int)ThemeResources2.getInstance().dpToPx(140.0F);
		
		// clickable and focusable, hidden at first
		this.setClickable(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.setVisibility(View.GONE);
		
		// animations
		showAnimation = AnimationUtils.loadAnimation(context, AnimationResIds.showAnimRes);
		hideAnimation = AnimationUtils.loadAnimation(context, AnimationResIds.hideAnimRes);
		slideOutAnimation = AnimationUtils.loadAnimation(context, AnimationResIds.slideOutAnimRes);						
		pressInAnimation = AnimationUtils.loadAnimation(context, AnimationResIds.pressInAnimRes);				
		pressOutAnimation = AnimationUtils.loadAnimation(context, AnimationResIds.pressOutAnimRes);				
	}
	
	/*
	 * Dispatch a touch event to a scroll view anchored to this view.
	 */
	public boolean dispatchTouchToAnchor(View parent, MotionEvent event){
		// only touches coming from the anchor
		if( (parent!=null) && (parent==anchorView) ){
			// The event is copied so the caller's event keeps its location. The offset maps the
			// anchor's bottom-right corner onto this view's bottom-right corner; with an anchor
			// 300 wide and a box 50 wide, x 300 becomes 50.
			MotionEvent E2 = MotionEvent.obtain(event);
			// get the offset difference from the current view
			E2.offsetLocation(buttonWidth-anchorView.getWidth(), buttonHeight-anchorView.getHeight());
			return onTouchEvent(E2);
		}		
		return false;
	}

	/*
	 * Get the companion view that is added next to this view.
	 */
	public NewMessageBar.CompanionView getCompanionView() {
		return companionView;
	}

	/*
	 * Hide the bar with an animation.
	 */
	public void hide(){
		// Visibility is set before the animation. The slide-out animation is used only when the
		// box was hidden by a press.
		this.setVisibility(GONE);
		// hidden by a press
		if (hidden) {			
			// play the slide animation
			startAnimation(slideOutAnimation);
		}
		else{
			startAnimation(hideAnimation);
		}
	}
	
	/*
	 * Check for visibility.
	 */
	public boolean isBarVisible(){
		return getVisibility()==VISIBLE;
	}
	
	/*
	 * Attach this view to the window of the given anchor, or detach it when the anchor is null.
	 */
	public void attach(View v){
		try{
			// Attaching happens only once. The companion view is added before this view, so this
			// view draws above it.
			if( (!attached) && (v!=null) ){
				anchorView = v;
				if(StringUtils.findActivity(anchorView.getContext())!=null){
					((ViewGroup)StringUtils.findActivity(anchorView.getContext()).getWindow().getDecorView()).addView(companionView);
					((ViewGroup)StringUtils.findActivity(anchorView.getContext()).getWindow().getDecorView()).addView(this);
					attached = true;
				}
			}
			else if( attached && (v == null) ){
				// Detaching removes every FloatingScrollButton and CompanionView in the decor
				// view, not only this one. The loop walks backwards so removals do not shift
				// indices still to be visited.
				ViewGroup parent = (ViewGroup)StringUtils.findActivity(getContext()).getWindow().getDecorView();
				for(int i = parent.getChildCount()-1; i>=0; i--){
					if((parent.getChildAt(i)) instanceof FloatingScrollButton){
						parent.removeViewAt(i);
					}
					if((parent.getChildAt(i)) instanceof NewMessageBar.CompanionView){
						parent.removeViewAt(i);
					}
				}
				anchorView = null;
				attached = false;
			}
		}
		catch(Throwable t){}
	}

	/*
	 * Changes the color of the button box.
	 */
	public void setColor(int color){
		this.color = color;
		if(isBarVisible()){
			invalidate();
		}
	}
	
	/*
	 * Capture the drawables. Set to null for no
	 * drawable.
	 */
	public void setDrawables(Drawable upArrow, Drawable downArrow){
		upDrawable = upArrow;
		downDrawable = downArrow;
		invalidate();
	}

	/*
	 * Let a listener know of button clicks and unhandled touches.
	 */
	public void setTouchListener(ScrollButtonListener listener){
		touchListener = listener;
	}
	
	/*
	 * The view will hide when pressed, and show when released
	 */
	public void setAutoHide(boolean onoff){
		autoHide = onoff;
	}
	
	/*
	 * Show the view now, in an animated initial sequence
	 */
	public void show(){
		this.setVisibility(View.VISIBLE);
		hidden = false;
		canShow = true;
		startAnimation(showAnimation);
	}
	
	/*
	 * Draw the rounded box with the arrows over it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setAlpha(255);
		// draw the rounded box
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		
		bounds.set(0, 0, getWidth(), getHeight());
		// A corner radius of half the width gives fully rounded ends; a box 50dp wide gets a 25dp
		// radius.
		canvas.drawRoundRect(bounds, getWidth()/2, getWidth()/2, paint);
		
		// remove alpha 
		paint.setAlpha(255);
		
		// if we have drawables
		if(upVisible&&( (upDrawable!=null) || ((downDrawable!=null) && (!downVisible)) )){
			// copy the images
			Drawable d = ((upDrawable!=null)?upDrawable:downDrawable);
			// set the press state
			d.setState(upPressed?pressedState:normalState);
			// set the boundaries
			int left = (getWidth()-buttonSize)/2;
			int top = margin;
			d.setBounds(left, top, left+buttonSize, top+buttonSize);
			d.draw(canvas);
		}
		
		// if we have drawables
		if(downVisible&&( (downDrawable!=null) || ((upDrawable!=null) && (!upVisible)) )){
			// copy the images
			Drawable d = ((downDrawable!=null)?downDrawable:upDrawable);
			// set the press state
			d.setState(downPressed?pressedState:normalState);
			// set the boundaries
			int left = (getWidth()-buttonSize)/2;
			// Mirrors the up arrow; with a 140dp box, an 8dp margin and a 32dp button, the top is
			// at 100dp.
			int top = getHeight()-margin-buttonSize;
			d.setBounds(left, top, left+buttonSize, top+buttonSize);
			d.draw(canvas);
		}
	}
	
	/*
	 * Lays the view out centered over the anchor view.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		try{
			// nested call from layout() below
			if(layingOut){
				super.onLayout(changed, left, top, right, bottom);
				return;
			}
			// center horizontal, top of anchor ... top of layout area
			if(anchorView!=null){
				// get the center of the anchor
				int x = (int)anchorView.getX() + anchorView.getWidth()/2;
				int y = (int)anchorView.getY() + anchorView.getHeight()/2;
				// walk up the tree marking x and y for each parent from anchor to 
				// the parent view tree
				View top_parent = (View)getParent();
				View look_for_parent = (View)anchorView.getParent();
				while(look_for_parent!=top_parent){
					x += (int)look_for_parent.getX();
					y += (int)look_for_parent.getY();
					look_for_parent = (View)look_for_parent.getParent();
					if(look_for_parent==null){
						break;
					}
				}
								
				// small offset added below the anchor
				int bottom_fudge = (int)ThemeResources2.getInstance().dpToPx(5.0F);
				
				// center in the anchored view
				int newLeft = x - (buttonWidth)/2;
				// The box's bottom sits 5dp below the anchor's bottom, and its top is buttonHeight
				// above that.
				int newTop = (y + bottom_fudge) - buttonHeight + anchorView.getHeight()/2;
				int newRight = x + (buttonWidth)/2;
				int newBottom = y + bottom_fudge + anchorView.getHeight()/2;				

				super.onLayout(changed, newLeft, newTop, newRight, newBottom);
				
				// nullify layout changes for this view
				layingOut = true;
				// super.onLayout does not move the view; layout() applies the computed bounds.
				layout(newLeft, newTop, newRight, newBottom);
				layingOut = false;
				
				// reset view flags
				upVisible = true;
				downVisible = true;
				return;
			}
		}
		catch(Throwable t){
		}
		super.onLayout(changed, left ,top, right, bottom);			
	}
	
	/*
	 * Let us know how big the view wants to be
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measure specs are ignored; the box is always buttonWidth by buttonHeight.
		setMeasuredDimension(buttonWidth, buttonHeight);
	}
	
	/*
	 * Handle the up/down user controls.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// up pressed	
		int x = (int)event.getX();
		int y = (int)event.getY();
		// default event consumed
		boolean consumed = false;
		// touches outside of the button release its pressed state
		if( (Math.abs(x - buttonWidth/2) <= buttonSize/2 + touchSlop) && (Math.abs((margin+buttonSize/2) - y) <= buttonSize/2 + touchSlop) ){
			// if a normal click has occured
			if(event.getAction()==MotionEvent.ACTION_UP){
				try{
					if(touchListener!=null){
						// Button id 0 is up and 2 is down.
						touchListener.onButtonClick(0);
					}
				}
				catch(Throwable t){}
				// consume the event
				consumed = true;
			}
			else if( (event.getAction()==MotionEvent.ACTION_MOVE) || (event.getAction()==MotionEvent.ACTION_DOWN)) {
				// draw pressed button
				if(!upPressed){
					invalidate();
				}
				// set the new state
				upPressed = true;
			}
		}
		else{
			// draw unpressed button
			if(upPressed){
				invalidate();
			}
			upPressed = false;
		}

		// down pressed
		if( (Math.abs(x - buttonWidth/2) <= buttonSize/2 + touchSlop) && (Math.abs((buttonHeight-margin-buttonSize/2) - y) <= buttonSize/2 + touchSlop) ){
			// if a normal click has occured
			if(event.getAction()==MotionEvent.ACTION_UP){
				try{
					if(touchListener!=null){
						touchListener.onButtonClick(2);
					}
				}
				catch(Throwable t){}
				// consume the event
				consumed = true;				
			}
			else if( (event.getAction()==MotionEvent.ACTION_MOVE) || (event.getAction()==MotionEvent.ACTION_DOWN)) {
				if(!downPressed){
					// draw pressed button
					invalidate();
				}
				// set pressed state
				downPressed = true;
			}
		}
		else{
			// redraw button
			if(downPressed){
				invalidate();				
			}
			downPressed = false;
		}

		// clear in both situations
		if( (event.getAction()==MotionEvent.ACTION_UP) || (event.getAction()==MotionEvent.ACTION_CANCEL)){
			upPressed = false;
			downPressed = false;
		}
		
		// see if our button handling code should hide/show the view
		if(autoHide&&(getVisibility()!=GONE)){
			if(upPressed||downPressed){
				// see if we need to hide us
				if(!hidden&&canShow){
					// set the hide flag
					hidden = true;
					canShow = false;
					// hide the entire top button box
					pressInAnimation.setFillAfter(true);
					startAnimation(pressInAnimation);
				}
			}
			else if(!canShow&&hidden){
				// set the show flag
				canShow = true;
				hidden = false;
				startAnimation(pressOutAnimation);
			}
		}		
		
		if(consumed){
			return true;
		}
		else{
			// fire an unhandled touch to let our parent scroller know what happened underneath
			try{
				if(touchListener!=null){
					touchListener.onUnhandledTouch(event);
				}
			}
			catch(Throwable t){}
			// Returns true even for unhandled touches, so the whole gesture stays with this view
			// and is passed on to the listener.
			return true;
		}
	}
	
}
