/*
 * Base activity that routes each lifecycle, menu, key and permission callback into shared
 * ActivityBaseStuff and ActivityQueue hooks. It also keeps its own record of managed dialogs.
 * Dialogs come from builders that ActivityQueue registers by id. Their ids are recorded in
 * createdDialogs_ and dropped again on dismiss, except when the dismiss happens while the activity
 * is paused and not finishing. On destroy, RemoveAllDialogs clears any ids that remain, but only
 * if the activity is finishing. On API 23+ the activity listens for picture-in-picture changes
 * between onResume and onPause.
 */
package com.belravo.trillian.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Vector;

//------------------------------
// Here we can have stuff that should run on every activity
//  example: dialogs tracking
//------------------------------


/**
 * ActivityBase includes own implementation of dialogs lifecycle and removes them when
 * the activity is finished.
 * Dialogs dismissed while the activity is paused are not removed on the dismiss action.
 */
public class ActivityBase extends AppCompatActivity implements ActivityBaseStuff.AcitityExtension, AVCallStuff.PictureInPictureListener
	{
	/**
	 * Set after super.onPause and cleared after super.onResume. The dismiss listener reads it to
	 * keep paused dialogs registered.
	 */
	private boolean isPaused_ = false;
	
	
	//dialog tracking
	private static final int MAX_CREATED_DIALOGS_COUNT = 7;
	/**
	 * Ids of dialogs built by onCreateDialog and not yet removed. The value 7 is only the initial
	 * capacity; the Vector grows past it.
	 */
	private Vector<Integer> createdDialogs_ = new Vector<Integer>(MAX_CREATED_DIALOGS_COUNT);




	@Override
	public Resources.Theme getTheme()
		{
		Resources.Theme theme = super.getTheme();
		// The current theme style is applied on every call with force set to true, so it overrides
		// attributes from the manifest theme.
		theme.applyStyle(ActivityBaseStuff.GetCurrentThemeResId(this), true);
		return theme;
		}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
		{
		super.onWindowFocusChanged(hasFocus);
		
		//update window lockscreen state
		ActivityBaseStuff.OnWindowFocusChanged(this, hasFocus);
		}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
		{
		LogFile.GetInstance().Write("ActivityBase.onCreate " + this);
		
		//update screen and support stay active flag in window parameters if needed
		ActivityBaseStuff.OnBeforeCreateActivitySuperCall(this);
		
        super.onCreate(savedInstanceState);

        // The activity is registered with ActivityQueue immediately after super.onCreate;
        // onDestroy unregisters it.
        ActivityQueue.GetInstance().AddActivity(this);
        
        //setup common views for all activities, status bar (typing notifications), lockscreen  
		ActivityBaseStuff.OnCreateActivity(this);
		}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
		{
		LogFile.GetInstance().Write("ActivityBase.onPostCreate " + this);
		super.onPostCreate(savedInstanceState);
		}
	
	@Override
	public void onDestroy()
		{
		LogFile.GetInstance().Write("ActivityBase.onDestroy " + this);
		
		ActivityQueue.GetInstance().RemoveActivity(this);

		super.onDestroy();
	
		//cleanup
		ActivityBaseStuff.OnDestroyActivity(this);
		
		// This runs after super.onDestroy and the shared cleanup. It does nothing unless
		// isFinishing() is true.
		RemoveAllDialogs();
		}
	
    @Override
    public final void RemoveAllDialogs()
    	{
    	////remove all created dialogs
    	//---------------------------------------------------
		if (!this.isFinishing())
			return; //OPTIMIZATION: do it only on finish
		// Each id is unregistered from ActivityQueue even when removeDialog throws, so builders
		// are not left behind. The list is then emptied.
		final int size = createdDialogs_.size();
		for (int i=0; i<size; ++i)
			{
			final int id = createdDialogs_.elementAt(i);
			try
				{
				removeDialog(id);
				}
			catch (Throwable t)
				{
				}
			ActivityQueue.GetInstance().UnregisterManagedDialog(id); //we should remove here too to avoid problems
			}
		createdDialogs_.clear();
    	}

    @Override
	protected void onPause()
		{
		LogFile.GetInstance().Write("ActivityBase.onPause " + this);
		
		super.onPause();
	
		isPaused_ = true;
		
		ActivityBaseStuff.OnPauseActivity(this);
	
		ActivityQueue.GetInstance().OnActivityPause(this); 
		
		// Mirrors the AddListener in onResume, so PiP notifications reach only resumed activities.
		if (Build.VERSION.SDK_INT >= 23)
			AVCallStuff.GetInstance().RemoveListener(this);
		}
	
	@Override
	protected void onResume()
		{
		LogFile.GetInstance().Write("ActivityBase.onResume " + this);
		
		super.onResume();
		
		isPaused_ = false;
		
		ActivityBaseStuff.OnResumeActivity(this);
		
		ActivityQueue.GetInstance().OnActivityResume(this);
		

		//check unlimited lockscreen policy
		ActivityBaseStuff.CheckPolicyLockscreen();
		
		
		//automatically subscribe to receive av notifications
		if (Build.VERSION.SDK_INT >= 23)
			{
			AVCallStuff.GetInstance().AddListener(this);	
			}

		final boolean isInitialAppLoadingScreen = this instanceof InitialAppLoadingScreen;
		}
	

	@Override
	public void onBackPressed()
		{
		//pass the back event 
		if (MessageWindowsActivity.GetCurrentMessageWindowActivity() != null)
			{
			// An open new-message bar in the current message window consumes Back first. In that
			// case the default handling is skipped.
			if (MessageWindowsActivity.GetCurrentMessageWindowActivity().GetNewMessageBar().onBackPressed())
				return;
			}
		super.onBackPressed();
		}
	
	  @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		super.onActivityResult(requestCode, resultCode, data);
		
		//process result
		ActivityBaseStuff.OnActivityResult(this, requestCode, resultCode, data);
		}

	
	  @Override
	  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		  super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		  ActivityBaseStuff.OnRequestPermissionsResult(this, requestCode, permissions, grantResults);
	  }

	  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		// The shared handler can consume the key; otherwise the default handling runs.
		if (ActivityBaseStuff.OnKeyDownActivity(this, keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
		}






	

	

	
	
	
	
	
	
	
	
	
	
	
	
	//animation
	//--------------------------
	@Override
	public void finish()
		{
		super.finish();
		
		
		// Marks the next activity transition as backward navigation after super.finish has run.
		ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
		}
		
	
	
	
	
	
	
	@Override
	protected void onTitleChanged(CharSequence title, int color)
		{
		super.onTitleChanged(title, color);
		}

	
	

	

	
	//options menu
	//-------------
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
    	{
    	// The menu is emptied before it is rebuilt, so items added by ActivityBaseStuff do not
    	// pile up across calls.
    	menu.clear(); //ensure that all previous content is dumped 
    	final boolean rc = super.onPrepareOptionsMenu(menu);
    	
    	ActivityBaseStuff.OnPrepareOptionsMenuActivity(this, menu);
    	
		return rc;
    	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    	{
    	// The return value is always super's result; the shared hook's outcome does not affect it.
    	final boolean rc = super.onOptionsItemSelected(item);
    	
    	ActivityBaseStuff.OnOptionsItemSelectedActivity(this, item);
    	
    	return rc;
    	}
      
 
    
    
    
    
    
    
    
    //dialogs
    //-----------
	@Override
	protected Dialog onCreateDialog(final int id)
		{
		// Builders may fill in extendedDialogBuilderData, for example with an onDismiss callback
		// that the listener below chains to.
		final ActivityQueue.ExtendedDialogBuilderData extendedDialogBuilderData = new ActivityQueue.ExtendedDialogBuilderData();
		
		//check if id from app
		final ActivityQueue.DialogBuilder builder = ActivityQueue.GetInstance().GetManagedDialogBuilder(id);
		// An id with no registered builder gets a placeholder dialog. removeDialog is posted to
		// the UI thread for it, and the id is never added to createdDialogs_.
		if (builder == null)
			{
			//unknown id: return a temporary dialog and remove it right away
			final Dialog dialog = ActivityBaseStuff.CreateTmpDialog(this);
			ActivityQueue.GetInstance().PostToUIThread
				(new Runnable()
					{
					@Override
					public void run()
						{
						try
							{
							removeDialog(id);
							}
						catch (Throwable e)
							{
							}
						}
					});
			return dialog;
			}

		
			
		//create
		final Dialog d = builder.Create(id, ActivityBase.this, extendedDialogBuilderData);
		d.setOnDismissListener
			(new DialogInterface.OnDismissListener()
		        {
		         @Override
				public void onDismiss(DialogInterface dialog)
		        	{
		        	//call extended handler if it does have one
		        	if (extendedDialogBuilderData.onDismiss != null)
		        		{
		        		try
		        			{
		        			extendedDialogBuilderData.onDismiss.onDismiss(dialog);
		        			}
		        		catch (Throwable t)
		        			{
		        			}
		        		}
		        	
		        	// The dialog's state is dropped only when the activity is active or finishing.
		        	// A dialog dismissed while paused keeps its id here and its builder
		        	// registration.
		        	if (!isPaused_ || ActivityBase.this.isFinishing())
		        		{
		        		try
		        			{
		        			removeDialog(id);
		        			}
		        		catch (Throwable e)
		        			{
		        			}
		        		createdDialogs_.removeElement(Integer.valueOf(id));
		        		//unregister the managed dialog
		        		try
		        			{
		        			ActivityQueue.GetInstance().UnregisterManagedDialog(id);
		        			}
		        		catch (Throwable e)
		        			{
		        			}
		        		}
		        	}
		        });
		// Every dialog built from a registered builder is recorded, so HasManagedDialog and
		// RemoveAllDialogs can find it.
		createdDialogs_.addElement(id);

		// Theming is posted to the UI thread so it runs after the dialog is returned and set up by
		// the framework.
		ActivityQueue.GetInstance().PostToUIThread
			(new Runnable()
				{
				@Override
				public void run()
					{
					ActivityBaseStuff.ApplyThemeToDialog(d);
					}
				});

		return d;
		}


	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
		{
		// On API 11+, super inflates the view and theme issues are then checked by parent and
		// name. Older releases return null, leaving view creation to the inflater.
		if (Build.VERSION.SDK_INT >= 11)
			{
			//call to original code
			View rc = super.onCreateView(parent, name, context, attrs);
			
			ActivityBaseStuff.ExamineAndFixPossibleThemeIssues(parent, name);
			
			return rc; 
			}
		else
			{
			return null;
			}
		}
	
	
	
	@Override
	public ActionBar getActionBarCompat()
		{
		return this.getSupportActionBar();
		}

	@Override
	public boolean HasManagedDialog(int id)
	{
	    // True only for ids recorded by onCreateDialog and not yet removed.
	    return createdDialogs_.contains(id);
	}
	
	

	@Override
	public void onPictureInPictureStateChanged(boolean isInPictureInPictureMode)
		{
		//do nothing
		}
	
	/**
	 * Reports the pause flag kept by onPause and onResume.
	 */
	public boolean isPaused()
		{
		return isPaused_;
		}
	}
