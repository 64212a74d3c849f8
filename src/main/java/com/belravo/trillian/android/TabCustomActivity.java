/*
 * Hosts a set of tabs in an activity. Each Tab pairs an optional header view in a TabsView strip
 * with a content view that is built on first use. Content is shown either by swapping the single
 * child of tabContentView_ or through a ViewPager whose adapter reads the same tab list. The
 * selection lives in tabsView_.currentTabIndex_, which the activity and the strip both read and
 * write. onCreate must run before AddTab, because it sets up inflater_ and the views from the
 * layout. Tab changes are reported to an optional TabListener, and measure passes recompute an ad
 * view's visibility from the measured heights.
 */
package com.belravo.trillian.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/*
Activity with implemented layout and methods for controlling tabs and their contents

To use it, developer has to:

1. Inherit from this class 
2. Call AddTab() 

It's better to use Tab object instead of tab indexes when it is possible
*/

public class TabCustomActivity extends ActivityBase  {

	/**
	 * One entry per added tab. It is an inner class so it can use the enclosing activity's
	 * inflater_, tabsView_ and showTabs_; header fields stay null when tabs were hidden at
	 * creation time.
	 */
	public class Tab {
		
		private View customTabViewContent_;
		private TabContentBuilder tabContentBuilder_;
		private TabContentBuilderDelayedCreation tabContentBuilderDelayedCreation_;
		private View tabContent_;
		private TextView textView_;
		private ImageView iconView_;
		private ViewGroup tabViewContainer_;
		private TabView tab_;
		
		/**
		 * The header is inflated with tabsView_ as the layout parent but not attached, and AddTab
		 * attaches it. If showTabs_ is false, tab_ and its child views stay null and the setters
		 * below do nothing.
		 */
		private Tab(TabContentBuilderDelayedCreation tabContentBuilderDelayedCreation) {
			if (showTabs_) {
				tab_ = (TabView) inflater_.inflate(R.layout.tab_activity_tab, tabsView_, false);
				iconView_ = (ImageView)tab_.findViewById(R.id.Tab_Activity_Tab_Icon);
				textView_ = (TextView)tab_.findViewById(R.id.Tab_Activity_Tab_Title);
				tabViewContainer_ = (ViewGroup)tab_.findViewById(R.id.Tab_Activity_Tab_Container);
			}
			
			tabContentBuilderDelayedCreation_ = tabContentBuilderDelayedCreation;
			if (tab_ != null) {
				// Must be set before the header is measured, because TabView.onMeasure reads
				// activity_.tabs_.
				tab_.activity_ = TabCustomActivity.this;
				// The header is not focusable by keypad but can take focus in touch mode, so a
				// touch focuses it and onFocusChangeListener_ then selects this tab.
				tab_.setFocusable(false);
				tab_.setFocusableInTouchMode(true);
				tab_.setClickable(true);
				tab_.setLongClickable(true);
				tab_.setOnFocusChangeListener(onFocusChangeListener_);
				// Setting afterClick_ tells the focus listener that, once it has selected the tab,
				// it should hand focus on to the content area.
				tab_.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (tabContentView_ != null)
							tabContentView_.requestFocus();
						if (tabContentViewPager_ != null)
							tabContentViewPager_.requestFocus();
						afterClick_ = true;
					}
				});
				tab_.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (tabContentView_ != null)
							tabContentView_.requestFocus();
						if (tabContentViewPager_ != null)
							tabContentViewPager_.requestFocus();
						afterClick_ = true;
						// Returning false lets normal touch handling go on, including taking focus
						// in touch mode and firing the click listener.
						return false;
					}
				});
			}
		}
		
		/**
		 * Built once through the builder and cached. The same View is used whether content is
		 * shown by tabContentView_ or by the pager.
		 */
		private View GetTabContentView() {
			if (tabContent_ == null)
				tabContent_ = GetTabContentBuilder().CreateTabContent();
			return tabContent_;
		}
		
		public final Tab SetTitle(CharSequence text) {
			if (textView_ != null)
				textView_.setText(text);
			return this;
		}
		
		public final Tab SetIcon(Drawable icon) {
			if (iconView_ != null)
				iconView_.setImageDrawable(icon);
			return this;
		}
		
		/**
		 * Replaces the header's inner content with the given layout and copies its declared height
		 * onto the header's layout params.
		 */
		public final Tab SetCustomTabViewContent(int id, boolean takeHeightFromLayoutParams) {
			
			if (tabViewContainer_ != null && tab_ != null) {
				tabViewContainer_.removeAllViews();
				customTabViewContent_ = (View)inflater_.inflate(id, tabViewContainer_, false);
				ViewGroup.LayoutParams lp = tab_.getLayoutParams();
				// Both views were inflated with a parent, so each carries layout params here.
				lp.height = customTabViewContent_.getLayoutParams().height;
				tab_.setLayoutParams(lp);
				tabViewContainer_.addView(customTabViewContent_);
			}
			return this;
		}

		public final Tab SetOnCreateContextMenuListener(View.OnCreateContextMenuListener l) {
			if (tab_ != null)
				tab_.setOnCreateContextMenuListener(l);
			return this;
		}

		public final View GetCustomTabViewContent() {
			return customTabViewContent_;
		}
		
		/**
		 * On first call, asks the delayed-creation object for the builder and caches it.
		 * IsTabContentBuilderObjectWasCreatedBefore reports whether that has happened yet.
		 */
		public final TabContentBuilder GetTabContentBuilder() {
			if (tabContentBuilder_ == null)
				tabContentBuilder_ = tabContentBuilderDelayedCreation_.GetTabContentBuilder();
			return tabContentBuilder_;
		}
		
		public final boolean IsTabContentBuilderObjectWasCreatedBefore() {
			return (tabContentBuilder_ != null);
		}
	}
	
	/**
	 * The first measure pass gives the measured heights that SetUpGoogleAdSenseVisibility reads.
	 * The second pass runs after the ad view's visibility may have changed.
	 */
	public static class TabContentViewGroup extends FrameLayout {

		public TabContentViewGroup(Context context, AttributeSet attrs) {
		    super(context, attrs);
		}

		public TabContentViewGroup(Context context) {
		    super(context);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			if (super.getContext() instanceof TabCustomActivity)
				((TabCustomActivity)super.getContext()).SetUpGoogleAdSenseVisibility();

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * Same measure, check visibility, measure-again sequence as TabContentViewGroup, applied to
	 * the root layout.
	 */
	public static class RootLayoutGroup extends LinearLayout {

		public RootLayoutGroup(Context context, AttributeSet attrs) {
		    super(context, attrs);
		}

		public RootLayoutGroup(Context context) {
		    super(context);
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			if (super.getContext() instanceof TabCustomActivity)
				((TabCustomActivity)super.getContext()).SetUpGoogleAdSenseVisibility();

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	
	public static class TabView extends RelativeLayout {
		
		TabCustomActivity activity_;
		
	    public TabView(Context context, AttributeSet attrs) {
		    super(context, attrs);
		}

		public TabView(Context context) {
		    super(context);
		}

		@Override
		protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
			
			// Focus arriving upward is passed to the selected tab's header instead of this one.
			// Any exception, such as a null child when nothing is selected, is swallowed.
			if (direction == FOCUS_UP && gainFocus) {
				try {						
					activity_.tabsView_.getChildAt(activity_.tabsView_.currentTabIndex_).requestFocus();
				} catch (Throwable t) {}
			} else {
				super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
			}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// With a single tab, the header width is capped at half the display. For example, a
			// 1080 px display gives at most 540 px; otherwise the parent's spec is used unchanged.
			super.onMeasure(activity_.tabs_.size() == 1 ? MeasureSpec.makeMeasureSpec(Utils.GetDisplayWidth() / 2, android.view.View.MeasureSpec.AT_MOST) : widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	public static class TabsView extends LinearLayout {
		
	    /**
	     * Shared selection state: -1 means no tab is selected, and otherwise it indexes both tabs_
	     * and this strip's children.
	     */
	    private int currentTabIndex_ = -1;
	    
	    public TabsView(Context context) throws InvocationTargetException, IllegalAccessException {
		    super(context);
		    Init();
		}

		public TabsView(Context context, AttributeSet attrs) throws InvocationTargetException, IllegalAccessException {
		    super(context, attrs);
		    Init();
		}
		
		private void Init() throws InvocationTargetException, IllegalAccessException {
		    	setFocusable(false);
		    	setFocusableInTouchMode(true);
		    	setClickable(true);
		    	setLongClickable(true);
		}
		
		@Override
		protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
			
			// Upward focus is redirected to the selected header, as in TabView, but here the base
			// handler still runs afterwards.
			if (direction == FOCUS_UP && gainFocus && getChildCount() > 0) {
				try {						
					getChildAt(currentTabIndex_).requestFocus();
				} catch (Throwable t) {}
			}
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		}
	}
	
	/**
	 * Adds a second step so that even the builder is created only when a tab's content is first
	 * needed.
	 */
	public static interface TabContentBuilderDelayedCreation {
		public TabContentBuilder GetTabContentBuilder();
	}
	
	public static interface TabContentBuilder {
		public View CreateTabContent();
	}
	
	/**
	 * index is the tab's position in the list. newTabsCount is the count that remains once the
	 * removal is done.
	 */
	public static interface TabListener {

		public void OnTabAdd(Tab t, int index);
		public void OnTabRemove(Tab t, int index, int newTabsCount);
		public void OnTabSelect(Tab t, int index, boolean selected);
	}
	
	private int customLayoutResourceID_ = -1;
	
	/**
	 * Bit flags for SetCurrentTab. If both are set, left-to-right wins because it is tested first.
	 */
	public static final int FLAG_USE_IN_LEFT_TO_RIGHT_ANIMATION = 0x001;
	public static final int FLAG_USE_IN_RIGHT_TO_LEFT_ANIMATION = 0x002;

	public static final int FLAG_DEFAULT = 0;

	private LayoutInflater inflater_;
	private Animation inLeftToRightAnim_;
	private Animation inRightToLeftAnim_;
	private TabListener listener_;
    /**
     * Order matches tabsView_'s children when headers are shown, so one index addresses both.
     */
    private Vector<Tab> tabs_ = new Vector<Tab>();
    
    private TabsView tabsView_;
    /**
     * Either content host may be null when the layout lacks its id, and every use checks for null.
     */
    private ViewGroup tabContentView_;
    private ViewPager tabContentViewPager_;
    private ViewGroup tabSharedContentView_;
    
    private boolean showTabs_ = true;
    
    public final void SetTabListener(TabCustomActivity.TabListener listener) {
	    	listener_ = listener;
	}
    
    /**
     * Clearing and then setting the selected state on the current header refreshes its appearance
     * after the visibility change. Errors when nothing is selected are ignored.
     */
    public final void SetTabsViewVisibility(int status) {

    		tabsView_.setVisibility(status);
    		try {
    			tabsView_.getChildAt(tabsView_.currentTabIndex_).setSelected(false);
		} catch (Throwable t) {
		}
		try {
			tabsView_.getChildAt(tabsView_.currentTabIndex_).setSelected(true);
		} catch (Throwable t) {
		}
    }
    
    /**
     * Appends at the end, attaches the header, and tells the pager and the listener. If asked and
     * nothing is selected yet, it selects index 0, so the first tab added this way becomes
     * current.
     */
    public final Tab AddTab(TabContentBuilderDelayedCreation tabContentBuilderDelayedCreation, boolean selectTabIfNoSelectedOneYet) {
    		Tab res = new Tab(tabContentBuilderDelayedCreation);
        if (res.tab_ != null)
        		tabsView_.addView(res.tab_);
        tabs_.addElement(res);
        
        try {
        		if (tabContentViewPager_ != null)
        			tabContentViewPager_.getAdapter().notifyDataSetChanged();
        } catch (Throwable t) {}
        
        OnTabAdd(res, tabs_.size() - 1);
        if (selectTabIfNoSelectedOneYet && tabsView_.currentTabIndex_ < 0) {

        		afterClick_ = true;
        		// Passing false forces the full update, even if the index were unchanged.
        		SetCurrentTab(0, false, FLAG_DEFAULT); 
        }
        
        return res;
    }
     
    public final int GetTabCount() {
	    	return tabs_.size();
    }
    
    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the list.
     */
    public final Tab GetTab(int index) {
        return tabs_.elementAt(index);
    }
	    
    public final int GetTabIndex(Tab tab) {
        return tabs_.indexOf(tab);
    }
	    
    /**
     * Out-of-range indexes are ignored. The listener is told before the tab leaves the list, and
     * its count is the size after removal.
     */
    public final void RemoveTab(int index) {
    	
    		if (index >= 0 && index < tabs_.size()) {
    			OnTabRemove(tabs_.elementAt(index), index, tabs_.size() - 1);
    			tabs_.removeElementAt(index);
    			if (index < tabsView_.getChildCount())
    				tabsView_.removeViewAt(index);
    			
    	        try {
    	        		if (tabContentViewPager_ != null)
    	        			tabContentViewPager_.getAdapter().notifyDataSetChanged();
    	        } catch (Throwable t) {}
    			
    			// A removal before the selected tab shifts the selection down by one. Removing the
    			// selected tab reselects the same index, clamped: with tabs 0..2 and 2 selected,
    			// removing 2 makes SetCurrentTab(2) clamp to 1.
    			if (tabsView_.currentTabIndex_ > index)
    				tabsView_.currentTabIndex_--;
    			else if (tabsView_.currentTabIndex_ == index)
    	    		SetCurrentTab(tabsView_.currentTabIndex_, false, FLAG_DEFAULT);
    		}
    }
    	    
    /**
     * The listener sees each tab with the count still remaining: three tabs report 2, 1, 0. The
     * selection resets to -1 without any OnTabSelect call.
     */
    public final void RemoveAllTabs() {
    	    	final int sz = tabs_.size();
		for (int i = 0; i < sz; i++)
			OnTabRemove(tabs_.elementAt(i), i, sz - i - 1);
		tabs_.clear();
        tabsView_.removeAllViews();
        if (tabContentView_ != null)
            tabContentView_.removeAllViews();
        tabsView_.currentTabIndex_ = -1;
        
        try {
        		if (tabContentViewPager_ != null)
        			tabContentViewPager_.getAdapter().notifyDataSetChanged();
        } catch (Throwable t) {}
    }

    /**
     * The public overloads skip the update when the clamped index is already current.
     */
    public final void SetCurrentTab(int index, int flags) {
	    	SetCurrentTab(index, true, flags);
	}
    
    public final void SetCurrentTab(int index) {
    	    SetCurrentTab(index, true, FLAG_DEFAULT);
    }
    
    private boolean afterClick_ = true;
    
    /**
     * Central selection routine. It clamps and stores the index, unselects the old header, updates
     * the content host or pager, notifies the listener, and then starts any requested animation.
     */
    private final void SetCurrentTab(int index, boolean updateOnlyIfIndexesAreDifferent, int flags) {

        if (tabs_.isEmpty()) {
            tabsView_.currentTabIndex_ = -1;
            if (tabContentView_ != null && tabContentView_.getChildCount() > 0)
                tabContentView_.removeAllViews();
        } else {
        	
        		final int prevTabIndex = tabsView_.currentTabIndex_;

            // Clamped into range: with 3 tabs, 7 becomes 2 and -1 becomes 0.
            tabsView_.currentTabIndex_ = Math.min(Math.max(index, 0), tabs_.size() - 1);
            
            // The clamped index is stored before this early return, so a repeated request still
            // leaves it in range.
            if (updateOnlyIfIndexesAreDifferent && prevTabIndex == tabsView_.currentTabIndex_)
	        	return;
            
            if (prevTabIndex >= 0 && prevTabIndex < tabsView_.getChildCount())
            	tabsView_.getChildAt(prevTabIndex).setSelected(false);
           
            if (prevTabIndex >= 0 && prevTabIndex < tabs_.size())
        	    OnTabSelect(tabs_.elementAt(prevTabIndex), prevTabIndex, false);
            
            if (tabsView_.currentTabIndex_ < tabsView_.getChildCount())
            	tabsView_.getChildAt(tabsView_.currentTabIndex_).setSelected(true);
           
            if (tabContentView_ != null) {
	            // Descendant focus is blocked while the content is swapped, so neither the old
	            // view nor the new one grabs focus mid-change. It is restored right after.
	            tabContentView_.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	            tabContentView_.removeAllViews();
	            tabContentView_.addView(GetTab(tabsView_.currentTabIndex_).GetTabContentView());
	            tabContentView_.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
            
            // This fires onPageSelected, which calls SetCurrentTab again. That call returns early
            // because the index already matches.
            if (tabContentViewPager_ != null)
            	tabContentViewPager_.setCurrentItem(tabsView_.currentTabIndex_);
 
            OnTabSelect(tabs_.elementAt(tabsView_.currentTabIndex_), tabsView_.currentTabIndex_, true);
            
            if ((flags & FLAG_USE_IN_LEFT_TO_RIGHT_ANIMATION) != 0)
            	GetTab(tabsView_.currentTabIndex_).GetTabContentView().startAnimation(inLeftToRightAnim_);
            else if ((flags & FLAG_USE_IN_RIGHT_TO_LEFT_ANIMATION) != 0)
            	GetTab(tabsView_.currentTabIndex_).GetTabContentView().startAnimation(inRightToLeftAnim_);

        }
    }
    
    /**
     * Selects the tab and, if it changed and a header exists, moves focus to that header. The
     * comparison uses the requested index, not the clamped one.
     */
    public void FocusCurrentTab(int index) {
    	
    		final int oldTab = tabsView_.currentTabIndex_;
    		SetCurrentTab(index, true, FLAG_DEFAULT);
    		if (oldTab != index && index < tabsView_.getChildCount())
			tabsView_.getChildAt(index).requestFocus();
    }
	   
    public final int GetCurrentTabIndex() {
        return tabsView_.currentTabIndex_;
    }

    /**
     * Throws when no tab is selected, since the index is then -1.
     */
    public final Tab GetCurrentTab() {
        return tabs_.elementAt(tabsView_.currentTabIndex_);
    }

    /**
     * Shows the ad view when the content height plus the shared content height is more than half
     * the display. For example, with a 1920 px display, 800 + 200 = 1000 > 960 makes it visible.
     * It relies on measured sizes, which is why the measure overrides call it.
     */
    public final void SetUpGoogleAdSenseVisibility() {
    	try {
    		View viewToTest;
    		if (tabContentView_ != null)
    			viewToTest = tabContentView_;
    		else
    			viewToTest = tabContentViewPager_;
    	
			if (viewToTest != null)
			{
				if (viewToTest.getMeasuredHeight() + (tabSharedContentView_ != null ? tabSharedContentView_.getMeasuredHeight() : 0) > Utils.GetDisplayHeight() / 2)
					ActivityBaseStuff.GoogleAdSenseViewSetVisible(this, true); 
				else
					ActivityBaseStuff.GoogleAdSenseViewSetVisible(this, false);
			}
    	} catch (Throwable t) {}
    }
	
    /**
     * Takes effect only if set before this class's onCreate runs, because that is where the layout
     * is inflated.
     */
    public final void SetLayoutCustomResourceID(int resID) {
    		customLayoutResourceID_ = resID;
    }
    
    /**
     * The Tab constructor reads the flag, so it decides headers only for tabs added afterwards.
     * The strip's visibility is changed on the UI thread.
     */
    public final void SetShowTabs(boolean showTabs) {
    		showTabs_ = showTabs;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
	    			tabsView_.setVisibility(showTabs_ ? View.VISIBLE : View.GONE);
			}
		});
    }
    
    /**
     * Requires a layout that contains the shared content id; otherwise tabSharedContentView_ is
     * null.
     */
    public final void SetSharedContent(View content) {
    		tabSharedContentView_.removeAllViews();
    		tabSharedContentView_.addView(content);
    }
    
    public final ViewGroup GetSharedContentRootView() {
    	return tabSharedContentView_;
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inLeftToRightAnim_ = AnimationUtils.makeInAnimation(this, true);
        inRightToLeftAnim_ = AnimationUtils.makeInAnimation(this, false);
        
        // Uses the custom layout if one was set, falling back to the default tab layout.
        setContentView(customLayoutResourceID_ != -1 ? customLayoutResourceID_ : R.layout.tab_activity);
        inflater_ = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tabsView_ = (TabsView)findViewById(R.id.Tab_Activity_Tabs);
        tabContentView_ = (ViewGroup)findViewById(R.id.Tab_Activity_TabContent);
        tabContentViewPager_ = (ViewPager)findViewById(R.id.Tab_Activity_TabContentViewPager);
        tabSharedContentView_ = (ViewGroup)findViewById(R.id.Tab_Activity_TabSharedContent);
        if (tabContentViewPager_ != null && 
        	Build.VERSION.SDK_INT >= 11)
			tabContentViewPager_.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        if (tabContentViewPager_ != null) {
        	if (tabContentViewPager_ instanceof CustomViewPager)
        		((CustomViewPager)tabContentViewPager_).setInterceptDisabled(true);
        	
        	// Pages are the tabs' content views, each tagged with its Tab. getItemPosition uses
        	// that tag to find a page's new index after adds and removals, and POSITION_NONE makes
        	// the pager drop pages whose tab is gone.
        	tabContentViewPager_.setAdapter(new PagerAdapter() {
				
				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					View v = GetTab(position).GetTabContentView();
					container.addView(v);
					v.setTag(GetTab(position));
					return v;
				}
				
				@Override
				public void destroyItem(ViewGroup container, int position,
						Object object) {
					container.removeView((View)object);
				}
				
				@Override
				public boolean isViewFromObject(View view, Object object) {
					// A page's key object is its view itself, as returned by instantiateItem.
					return view.equals(object);
				}
				
				@Override
				public int getCount() {
					return GetTabCount();
				}
				
				@Override
				public int getItemPosition(Object object) {
					View v = (View)object;
					final int sz = GetTabCount();
					int i = 0;
					for (; i < sz; i++)
						if (v.getTag().equals(GetTab(i)))
							return i;
					return POSITION_NONE;
				}
				
			});
        	
        	// Swiping to a page selects the matching tab, which keeps the header strip in step
        	// with the pager.
        	tabContentViewPager_.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					SetCurrentTab(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
        }
        
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Clearing all tabs here sends OnTabRemove to the listener for each remaining tab.
    	RemoveAllTabs();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
        // Pager measuring is turned off while paused and turned back on in onResume.
        if (tabContentViewPager_ instanceof CustomViewPager)
        	((CustomViewPager)tabContentViewPager_).setMeasureEnabled(false);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        if (tabContentViewPager_ instanceof CustomViewPager)
        	((CustomViewPager)tabContentViewPager_).setMeasureEnabled(true);
    }
	    
    /**
     * Each listener call is wrapped so that an exception from the listener cannot interrupt the
     * tab-state change in progress.
     */
    private void OnTabSelect(Tab tab, int index, boolean selected) {
    	
    		try {
        		if (listener_ != null)
        			listener_.OnTabSelect(tab, index, selected);
        	} catch (Throwable t) {}
    }
    
    private void OnTabRemove(Tab tab, int index, int newSize) {
    	
    		try {
        		if (listener_ != null)
        			listener_.OnTabRemove(tab, index, newSize);
        	} catch (Throwable t) {}
    }
    
    private void OnTabAdd(Tab tab, int index) {
    	
    		try {
        		if (listener_ != null)
        			listener_.OnTabAdd(tab, index);
        	} catch (Throwable t) {}
    }
    
	/**
	 * Finds the focused header by identity and selects its tab. If the focus followed a click or
	 * touch, or the initial selection (afterClick_), focus moves once to the content and the flag
	 * clears. Otherwise keypad movement across headers selects tabs while focus stays on the
	 * headers.
	 */
	private View.OnFocusChangeListener onFocusChangeListener_ = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
	        		final int count = tabsView_.getChildCount();
				for (int i = 0; i < count; i++)
					if (tabsView_.getChildAt(i) == v) {
						SetCurrentTab(i, true, FLAG_DEFAULT);

						if (afterClick_) {

							afterClick_ = false;
							
							if (tabContentView_ != null)
								tabContentView_.requestFocus();
							if (tabContentViewPager_ != null)
								tabContentViewPager_.requestFocus();
						}
						return;
					}
			}
		}
	};
}
