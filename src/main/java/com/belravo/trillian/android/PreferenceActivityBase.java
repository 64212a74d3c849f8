/*
 * Routes the content views, menu inflater, title, configuration and lifecycle events of a
 * framework preference activity through one AppCompatDelegate. The delegate builds the window and
 * the support action bar. Resume and pause also report the activity to ActivityBaseStuff and
 * ActivityQueue.
 */
package com.belravo.trillian.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * The activity base of the preference screens: a framework PreferenceActivity that gets the app's
 * AppCompat action bar through an AppCompatDelegate, and tells the activity queue when it is in
 * front, as ListActivityBase does.
 */
public abstract class PreferenceActivityBase
	extends PreferenceActivity
{
	private AppCompatDelegate delegate;
	private boolean hasWindowTitle_ = false;

	private AppCompatDelegate getDelegate()
	{
		// Whichever override runs first creates the delegate, and every later call shares it.
		if (delegate == null)
		{
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	public final void SetAllowWindowTitle(boolean hasWindowTitle)
	{
		hasWindowTitle_ = hasWindowTitle;
	}

	public ActionBar getActionBarCompat()
	{
		return getDelegate().getSupportActionBar();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The view factory must be installed and the delegate created before super.onCreate, which
		// can inflate views and set up the window.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		// The delegate's post-create step follows the framework's, the same order used for
		// onPostResume, onStop, onDestroy and configuration changes.
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		return getDelegate().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// Content goes into the delegate's layout below the support action bar, not straight into
		// the framework window.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view)
	{
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().addContentView(view, params);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		// Mirrors each title change onto the support action bar.
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ActivityBaseStuff.onActivityResume(this);
		ActivityQueue.getInstance().onActivityResume(this);
		// Runs only after both helpers have registered this activity as resumed.
		ActivityBaseStuff.enforceAuthRequirements();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		ActivityBaseStuff.onActivityPause(this);
		ActivityQueue.getInstance().onActivityPause(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public void invalidateOptionsMenu()
	{
		getDelegate().invalidateOptionsMenu();
	}
}
