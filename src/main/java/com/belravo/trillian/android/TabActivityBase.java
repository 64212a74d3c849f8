/*
 * Extends the platform tab activity with the app's shared lifecycle hooks. Each lifecycle, key and
 * menu callback forwards to the ActivityQueue singleton and the ActivityBaseStuff helpers, so
 * tabbed screens behave like the app's other activities. Dialogs requested by id are built through
 * builders registered in ActivityQueue. The id of each builder-made dialog stays in
 * createdDialogs_ until the dialog is dismissed or the activity finishes; it is then removed from
 * the activity and unregistered from the queue. isPaused_ tracks the pause state, so a dismiss
 * that happens while paused keeps the dialog registered.
 */
package com.belravo.trillian.android;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Vector;

//-------------------------------------------------
public class TabActivityBase extends TabActivity
	implements										ActivityBaseStuff.AcitityExtension
{
	/**
	 * This is only the initial capacity; the vector grows past seven ids if needed.
	 */
	private static final int						MAX_CREATED_DIALOGS_COUNT = 7;
	private boolean									hasWindowTitle_ = false;
	private boolean									isPaused_ = false;
	/**
	 * Holds the ids of dialogs built from a registered builder that are not yet released;
	 * HasManagedDialog reads it.
	 */
	private Vector<Integer>							createdDialogs_ = new Vector<Integer>(MAX_CREATED_DIALOGS_COUNT);

	//---------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityQueue.GetInstance().AddActivity(this);
		ActivityBaseStuff.OnCreateActivity(this);
	}

	//---------------------------------------------
	@Override
	public void onDestroy()
	{
		ActivityQueue.GetInstance().RemoveActivity(this);
		super.onDestroy();
		ActivityBaseStuff.OnDestroyActivity(this);
		RemoveAllDialogs();
	}

	//-----------------------------
	public final void RemoveAllDialogs()
	{
		// When onDestroy runs without the activity finishing, the recorded ids are kept and
		// nothing is unregistered.
		if (isFinishing() == true)
		{
			int sz = createdDialogs_.size();
			for (int i=0;i<sz;i++)
			{
				int dialogId = createdDialogs_.elementAt(i).intValue();
				try
				{
					// Failures from removeDialog are swallowed so that every recorded id is still
					// unregistered from the queue.
					removeDialog(dialogId);
				}
				catch (Throwable ex)
				{
					//----------
				}
				ActivityQueue.GetInstance().UnregisterManagedDialog(dialogId);
			}
			createdDialogs_.clear();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The dismiss listeners built in onCreateDialog read this flag.
		isPaused_ = true;
		ActivityQueue.GetInstance().OnActivityPause(this);
	}

	//-----------------------------
	@Override
	protected void onResume()
	{
		super.onResume();
		isPaused_ = false;
		ActivityQueue.GetInstance().OnActivityResume(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// ActivityBaseStuff gets the key first; if it reports the key handled, the default
		// handling is skipped.
		return (ActivityBaseStuff.OnKeyDownActivity(this, keyCode, event) == true)
				? true
				: super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Clearing first rebuilds the menu from scratch on each preparation, so items added by
		// ActivityBaseStuff do not pile up.
		menu.clear();
		boolean res = super.onPrepareOptionsMenu(menu);
		ActivityBaseStuff.OnPrepareOptionsMenuActivity(this, menu);
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = super.onOptionsItemSelected(item);
		ActivityBaseStuff.OnOptionsItemSelectedActivity(this, item);
		return res;
	}

	//---------------------------------------------
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		final ActivityQueue.ExtendedDialogBuilderData extendedDialogData = new ActivityQueue.ExtendedDialogBuilderData();
		ActivityQueue.DialogBuilder dialogBuilder = ActivityQueue.GetInstance().GetManagedDialogBuilder(id);
		Dialog created;
		if (dialogBuilder == null)
		{
			// When no builder exists for the id, a placeholder dialog is returned, and a task
			// posted to the UI thread removes it again after this call returns.
			created = ActivityBaseStuff.CreateTmpDialog(this);

			ActivityQueue.GetInstance().PostToUIThread(new Runnable()
			{
				public void run()
				{
					try
					{
						removeDialog(id);
					}
					catch (Throwable ex)
					{
						//----------
					}
				}
			});
		}
		else
		{
			// The builder fills extendedDialogData, and the listener below calls its onDismiss
			// first. Any dismiss listener the builder set on the dialog is replaced here.
			created = dialogBuilder.Create(id, this, extendedDialogData);
			created.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					if (extendedDialogData.onDismiss != null)
					{
						try
						{
							extendedDialogData.onDismiss.onDismiss(dialog);
						}
						catch (Throwable ex)
						{
							//--------------------
						}
					}

					// Cleanup runs only while the activity is active or finishing. A dismiss while
					// paused and not finishing leaves the dialog cached and its id recorded.
					if (isPaused_ == false || isFinishing() != false)
					{
						try
						{
							removeDialog(id);
						}
						catch (Throwable ex)
						{
						}
						try
						{
							ActivityQueue.GetInstance().UnregisterManagedDialog(id);
						}
						catch (Throwable ex)
						{
						}
						createdDialogs_.removeElement(new Integer(id));
					}
				}
			});
			// Only builder-made dialogs are recorded; placeholders never enter the list.
			createdDialogs_.addElement(new Integer(id));
		}
		return created;
	}

	//--------------------------------------------------------------------------
	public boolean GetAllowWindowTitle()
	{
		return hasWindowTitle_;
	}

	//--------------------------------------------------------------------------
	public final void SetAllowWindowTitle(boolean hasWindowTitle)
	{
		hasWindowTitle_ = hasWindowTitle;
	}

	//--------------------------------------------------------------------------
	public boolean HasManagedDialog(int dialogID)
	{
		// Integer equality compares values, so any boxed id with the same number matches.
		return createdDialogs_.contains(new Integer(dialogID));
	}
}
//-------------------------------------------------
