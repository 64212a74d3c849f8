/*
 * Shows a rotating text banner that opens the billing screen when tapped, but only while
 * shouldShowAds allows it. Attaching to a window calls refreshAd, which either clears the banner
 * or inflates a fresh one with the next title and text pair, and detaching clears it. setAdVisible
 * lets callers hide or show the view but cannot show it while ads are disallowed. Each draw
 * rechecks the rule and, once ads are disallowed, posts a refresh that removes the banner; each
 * measure pins the banner height to 48 dp.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TrillianAdSense extends RelativeLayout {
	
	/**
	 * Parallel arrays indexed by rotationIndex, so both must keep the same length.
	 */
	private static int[] adImageIds = { ResourceIds4.adTitle1, ResourceIds4.adTitle2, ResourceIds4.adTitle3 };
	private static int[] adTextIds = { ResourceIds4.adText1, ResourceIds4.adText2, ResourceIds4.adText3 };
	/**
	 * Static, so the rotation continues across all instances and re-inflations.
	 */
	private static int rotationIndex = 0;
	
	private LinearLayout adContainer;
	/**
	 * Posted from onDraw; any error from refreshAd is swallowed.
	 */
	private Runnable refreshTask = new Runnable() {
		
		@Override
		public void run() {
			try{ refreshAd(); }catch(Throwable ee) {}
		}
	};
	
	public TrillianAdSense(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private final void inflateAdView(Context context)
	{
		// Clearing first keeps at most one banner container in this view.
		clearAdViews();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot false the parent only supplies layout params, and addView below
		// attaches the container.
		adContainer = (LinearLayout)inflater.inflate(ResourceIds3.trillianAdSense, TrillianAdSense.this, false);
				
		TextView adImageText = (TextView)adContainer.findViewById(ResourceIds2.resId2131427661);
		TextView adText = (TextView)adContainer.findViewById(ResourceIds2.resId2131427662);
		
		// Rotate ad text
		rotationIndex = (rotationIndex + 1) % adImageIds.length;
		
		// The index is advanced before use, so from 0 the first banner shows pair 1, then 2, then
		// 0, cycling through three.
		adImageText.setText(adImageIds[rotationIndex]);
		adText.setText(adTextIds[rotationIndex]);
		
		addView(adContainer);
		
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityQueue.showActivity(BillingActivity.class);
			}
		});
	}
	
	/**
	 * Ads show only when the user is logged in, more than a week has passed since the first
	 * recorded check, and the current account is non-null, not Pro and returns true from
	 * isHidden(); any exception means no ads.
	 */
	private final boolean shouldShowAds()
	{
		try
		{
			// This ad view is hidden when the layout flag is set
			if(TrillianApplication.getInstance().getResources().getBoolean(ResourceBools.limitAdViews))
			{
				// With limitAdViews set, the view that carries this particular id never shows ads.
				if(getId() == ResourceIds2.resId2131427358)
					return false;
			}
			
			// still allowed?
			if(!TrillianAPI.GetInstance().IsAstraLoggedIn())
			{
				return false;
			}
			else
			{
				SharedPreferences prefs = TrillianApplication.getInstance().getSharedPreferences("ads", Context.MODE_PRIVATE);
				
				// Get install/start date...
				long now = System.currentTimeMillis();
				// The first call finds no stored time, gets now as the default and stores it, so
				// the week counts from that first check, which itself shows no ads because diff is
				// 0.
				long appInstallTime = prefs.getLong("APP_INSTALL_TIME", now);
				
				// Not initialized, store current time
				if(appInstallTime == now)
				{
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putLong("APP_INSTALL_TIME", now);
					prefsEditor.commit();
				}
				
				long diff = (now - appInstallTime);
				
				// After one week, show ads...
				if(diff > (1000 * 60 * 60 * 24 * 7))
				{
					// 1000*60*60*24*7 = 604800000 ms, which fits in an int; diff must exceed it,
					// so exactly one week later still shows no ads.
					if(!TrillianAPI.GetInstance().IsProAstraAccount() && TrillianAPI.GetInstance().GetCurrentAstraAccount() != null && TrillianAPI.GetInstance().GetCurrentAstraAccount().isHidden())
						return true;
				}
			}
			
			// Ad will be hidden
			return false;
		}
		catch(Throwable ee) {}
		return false;
	}
	
	/**
	 * While ads are disallowed the view is forced to GONE, whatever visible says; otherwise the
	 * requested state is applied. Visibility is set only when it changes, and a relayout is then
	 * posted.
	 */
	public final void setAdVisible(boolean visible)
	{
		if(!shouldShowAds())
		{
			if(getVisibility() != View.GONE)
			{
				setVisibility(View.GONE);
				ActivityQueue.getInstance().post(new Runnable()
				{
					public void run()
					{
						try
						{
							requestLayout();
						}
						catch(Throwable ee) {}
					}
				});
			}
			return;
		}
		else if(visible && getVisibility() != View.VISIBLE)
		{
			setVisibility(View.VISIBLE);
			ActivityQueue.getInstance().post(new Runnable()
			{
				public void run()
				{
					try
					{
						requestLayout();
					}
					catch(Throwable ee) {}
				}
			});
		}
		else if(!visible && getVisibility() != View.GONE)
		{
			setVisibility(View.GONE);
			ActivityQueue.getInstance().post(new Runnable()
			{
				public void run()
				{
					try
					{
						requestLayout();
					}
					catch(Throwable ee) {}
				}
			});
		}
	}
	
	/**
	 * Clears the banner when ads are disallowed or the check throws; otherwise replaces it with a
	 * freshly inflated one.
	 */
	public final void refreshAd()
	{
		try
		{
			// Sync with time...
			if(!shouldShowAds())
			{
				clearAdViews();
				return;
			}
		}
		catch(Throwable ee)
		{
			return;
		}
		
		{
			Context context = getContext();
			inflateAdView(context);
		}
	}
	
	public final void clearAdViews()
	{
		removeAllViews();
		adContainer = null;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// fill inital layout
		refreshAd();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		clearAdViews();
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Refresh if needed
		try
		{
			// While ads are disallowed, each draw posts refreshTask, which clears any banner left
			// from before the rule changed.
			if(!shouldShowAds())
				ActivityQueue.getInstance().post(refreshTask);
		}
		catch(Throwable ee) {}
	}
	
	/**
	 * Pins the banner container to 48 dp before measuring, so super.onMeasure uses that height.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Catch errors in layout creation
		try
		{
			if(adContainer != null)
			{
				android.view.ViewGroup.LayoutParams layout = adContainer.getLayoutParams();
				layout.height = (int)ThemeResources2.getInstance().dpToPx(48.0F);
				adContainer.setLayoutParams(layout);
			}
		}
		catch(Throwable ee) {}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
