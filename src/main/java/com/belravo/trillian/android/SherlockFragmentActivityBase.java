/*
 * Base activity that passes its lifecycle, key, menu, result and view-inflation callbacks to the
 * shared ActivityBaseStuff hooks, and registers itself with the ActivityQueue singleton while it
 * is alive. onCreateDialog builds dialogs from builders that ActivityQueue holds per id. It
 * records each created id in createdDialogs_ so that a dismiss, or a destroy while finishing, can
 * remove the dialog and unregister it from the queue. The isPaused_ flag, set in onPause and
 * onResume, decides whether a dismissed dialog is torn down at once.
 */
package com.belravo.trillian.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Vector;

@SuppressLint("Registered")
public class SherlockFragmentActivityBase extends AppCompatActivity
	implements ActivityBaseStuff.AcitityExtension {
	private boolean hasWindowTitle_ = false;
	private boolean isPaused_ = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The pre-create hook runs before super.onCreate, and the activity joins the queue only
		// after super returns.
		ActivityBaseStuff.OnBeforeCreateActivitySuperCall(this);
			
		super.onCreate(savedInstanceState);
		
		ActivityQueue.GetInstance().AddActivity(this);
		
		ActivityBaseStuff.OnCreateActivity(this);
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    this.getActionBarCompat();
	}

	@Override
	public void onDestroy() {
		// The activity leaves the queue before the framework teardown, and dialog cleanup runs
		// last.
		ActivityQueue.GetInstance().RemoveActivity(this);
	
		super.onDestroy();
		
		ActivityBaseStuff.OnDestroyActivity(this);
		
		this.RemoveAllDialogs();
	}
	
	@Override
	public final void RemoveAllDialogs() {
		// When the activity is not finishing, the recorded ids are kept. Errors from removeDialog
		// are swallowed so that each id is still unregistered from the queue, and a duplicate id
		// is processed twice.
		if (this.isFinishing() == true) {
			int sz = this.createdDialogs_.size();
			
			for (int i = 0; i < sz; ++i) {
				final int dialogId = this.createdDialogs_.elementAt(i).intValue();
				
				try {
					this.removeDialog(dialogId);
				} catch (Throwable th) {
				}
				
				ActivityQueue.GetInstance().UnregisterManagedDialog(dialogId);
			}
			
			this.createdDialogs_.clear();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The dismiss listener in onCreateDialog reads this flag.
		this.isPaused_ = true;
		
		ActivityQueue.GetInstance().OnActivityPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.isPaused_ = false;
		
		ActivityBaseStuff.OnResumeActivity(this);
		
		ActivityQueue.GetInstance().OnActivityResume(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    ActivityBaseStuff.OnActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A hook that returns true consumes the key and skips the default handling.
		if (ActivityBaseStuff.OnKeyDownActivity(this, keyCode, event) == true) {
			return true;
		}
		
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// This flag is set after super.finish, so the next activity shown is treated as reached by
		// going back.
		ActivityBaseStuff.SetNextActivityBackwardNavigation(true);
	}
	
	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first so that it is rebuilt on every prepare instead of piling up
		// items.
		menu.clear();
		
		boolean res = super.onPrepareOptionsMenu(menu);
		
		ActivityBaseStuff.OnPrepareOptionsMenuActivity(this, menu);
		
		return res;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = super.onOptionsItemSelected(item);
		
		// The hook runs whatever super returned, and super's result is returned unchanged.
		ActivityBaseStuff.OnOptionsItemSelectedActivity(this, item);
		
		return res;
	}
	
	/**
	 * This is only the initial capacity of the Vector, which grows past seven entries.
	 */
	private static final int MAX_CREATED_DIALOGS_COUNT = 7;

	private Vector<Integer> createdDialogs_ = new Vector<Integer>(MAX_CREATED_DIALOGS_COUNT);

	@Override
	@SuppressLint("NewApi")
	protected Dialog onCreateDialog(final int id) {
		// The builder's Create call fills this in, and its onDismiss is chained ahead of the
		// teardown below.
		final ActivityQueue.ExtendedDialogBuilderData extendedDialogData = 
			new ActivityQueue.ExtendedDialogBuilderData();
		
		final ActivityQueue.DialogBuilder db = ActivityQueue.GetInstance().GetManagedDialogBuilder(id);
		
        Dialog d = null;
        
        if (db == null) {
            // No builder registered for this id: return a placeholder and drop it right away
            d = ActivityBaseStuff.CreateTmpDialog(this);
        	
        	ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
        		public void run() {
        			try {
        				SherlockFragmentActivityBase.this.removeDialog(id);
        			} catch (Throwable th) {
        			}
        		}
        	});
        } else {
        	d = db.Create(id, this, extendedDialogData);
	        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss (DialogInterface dialog) {
					// The listener supplied by the builder runs first, and its failures are
					// ignored so that teardown still happens.
					if (extendedDialogData.onDismiss != null) {
						try {
							extendedDialogData.onDismiss.onDismiss(dialog);
						} catch (Throwable th) {
						}
					}

					// A dismiss while paused and not finishing leaves the dialog, its registration
					// and its recorded id in place.
					if ((SherlockFragmentActivityBase.this.isPaused_ == false) ||
						(SherlockFragmentActivityBase.this.isFinishing() == true)) {
						try {
							SherlockFragmentActivityBase.this.removeDialog(id);
						} catch (Throwable th) {
						}
						
						try {
							ActivityQueue.GetInstance().UnregisterManagedDialog(id);
						} catch (Throwable th) {
						}
						
						// The loop repeats until no copy is left, so an id recorded twice, e.g. 5
						// and 5, is fully removed.
						while (SherlockFragmentActivityBase.this.createdDialogs_.removeElement(Integer.valueOf(id))) {
						}
					}
				}
			});
	        
	        // Added on every successful create and dropped on a resumed dismiss or in RemoveAllDialogs,
	        // so ids may repeat.
	        this.createdDialogs_.addElement(Integer.valueOf(id));
        }
        
        return d;
    }
	
	@Override
	@SuppressLint("NewApi")
    public View onCreateView(View parent, String name, android.content.Context context, 
    		android.util.AttributeSet attrs) {
		View res = null;
		
		// Below Honeycomb, super is not called and null is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			res = super.onCreateView(parent, name, context, attrs);
			
			ActivityBaseStuff.ExamineAndFixPossibleThemeIssues(parent, name);
		}
		
		return res;
	}
	
	public ActionBar getActionBarCompat() {
		return this.getSupportActionBar();
	}
	
	@Override
	public boolean GetAllowWindowTitle() {
		return this.hasWindowTitle_;
	}
	
	@Override
	public final void SetAllowWindowTitle(boolean hasWindowTitle) {
		this.hasWindowTitle_ = hasWindowTitle;
	}
	
    public boolean HasManagedDialog(int dialogID) {
    	return this.createdDialogs_.contains(dialogID);
    }
    
}
