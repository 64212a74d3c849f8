/*
 * Base activity for list screens that passes lifecycle, menu, key, permission and result callbacks
 * to the shared ActivityBaseStuff helpers and registers with ActivityQueue. Dialogs are built from
 * ActivityQueue factories keyed by dialog id. Ids created here are recorded in managedDialogIds,
 * so onDialogKey can claim them and onDialogDismissed can remove them and their factories once the
 * activity is finishing. The paused flag, set in onPause and cleared in onResume, decides whether
 * a dismissed dialog is torn down at once. Layouts must hold a ListView with id android.R.id.list.
 */
package com.belravo.trillian.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Vector;

//==========================================
public abstract class ListActivityBase
	extends AppCompatActivity
	implements ActivityBaseStuff.DialogCallback
//==========================================
{
	/**
	 * True between onPause and onResume; read by the dialog dismiss listener.
	 */
	private boolean paused = false;
	/**
	 * Boxed Integer ids of dialogs created here; an id is added again each time its dialog is
	 * recreated.
	 */
	private Vector managedDialogIds = new Vector(7);
	private boolean hasWindowTitle_ = false;


	//----------------------------------------------------------------------------------------------------
	public void setListAdapter(ListAdapter lisAdapter)
	//----------------------------------------------------------------------------------------------------
	{
		// getListView returns null when the content view lacks android.R.id.list, so the layout
		// must be set before this call.
		this.getListView().setAdapter(lisAdapter);
		// As in ListActivity: a click on a row is handed to onListItemClick.
		this.getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent, View v, int position, long id) {
				onListItemClick((ListView) parent, v, position, id);
			}
		});
	}

	//----------------------------------------------------------------------------------------------------
	protected void onListItemClick(ListView l, View v, int position, long id)
	//----------------------------------------------------------------------------------------------------
	{
	}

	//----------------------------------------------------------------------------------------------------
	public final void SetAllowWindowTitle(boolean hasWindowTitle)
	//----------------------------------------------------------------------------------------------------
	{
		hasWindowTitle_ = hasWindowTitle;
	}


	@Override
	//----------------------------------------------------------------------------------------------------
	public void finish()
	//----------------------------------------------------------------------------------------------------
	{
		super.finish();

		LogFile.GetInstance().Write("ListActivityBase.finish() " + this);
		// The transition flag is raised only after super.finish() has returned.
		ActivityBaseStuff.setTransitionInProgress(true);
	}


	@Override
	//----------------------------------------------------------------------------------------------------
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	//----------------------------------------------------------------------------------------------------
	{
		super.onActivityResult(requestCode, resultCode, data);
		ActivityBaseStuff.dispatchActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	public void onCreate(Bundle icicle)
	//----------------------------------------------------------------------------------------------------
	{
		// The theme is applied before super.onCreate so it is in place when the window and views
		// are created.
		ActivityBaseStuff.applyActivityTheme(this);
		super.onCreate(icicle);
		ActivityQueue.getInstance().addActivity(this);

		ActivityBaseStuff.handleActivityCreate(this);
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	protected Dialog onCreateDialog(final int dialogId)
	//----------------------------------------------------------------------------------------------------
	{
		final ActivityQueue.DismissListenerHolder holder = new ActivityQueue.DismissListenerHolder();

		ActivityQueue.DialogFactory dialogFactory = ActivityQueue.getInstance().getDialogFactory(dialogId);
		if(dialogFactory == null)
		{
			// We were asked to create dialog that doesn't have a factory anymore.  Return a placeholder
			// and schedule removeDialog() later to prevent this dialog from showing up on next resume.
			final Dialog dialog = ActivityBaseStuff.createEmptyDialog(this);
			// removeDialog runs later from the queue, after the placeholder has been returned to
			// the framework; errors there are ignored.
			ActivityQueue.getInstance().post(new Runnable()
				{
					public void run()
					{
						try { removeDialog(dialogId); }
						catch(Throwable e) {}
					}
				});
			return dialog;
		}

		final Dialog dialog = dialogFactory.createDialog(dialogId, this, holder);
		// The listener first chains to the factory's optional dismiss listener, swallowing its
		// errors so the cleanup below still runs.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialogInterface)
			{
				if(holder.dismissListener != null)
				{
					try { holder.dismissListener.onDismiss(dialogInterface); }
					catch(Throwable e) {} // We can't let this propagate through
				}
				// While paused and not finishing, a dismiss leaves the dialog and its factory
				// registered; otherwise both are removed so the id cannot be shown again.
				if(!paused || isFinishing())
				{
					try { removeDialog(dialogId); }
					catch(Throwable e) {}

					try { ActivityQueue.getInstance().removeDialogFactory(dialogId); }
					catch(Throwable e) {}
				}
			}
		});

		// Recording the id lets onDialogKey and onDialogDismissed find this dialog.
		managedDialogIds.addElement(dialogId);

		// Window flags are applied from a posted Runnable, after the dialog has been created.
		ActivityQueue.getInstance().post(new Runnable() {
			public void run()
			{
				ActivityBaseStuff.applyDialogWindowFlags(dialog);
			}
		});

		return dialog;
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
	//----------------------------------------------------------------------------------------------------
	{
		View view = super.onCreateView(parent, name, context, attrs);
		// The helper receives the parent and tag name; the view from super is returned unchanged.
		ActivityBaseStuff.applyViewLabel(parent, name);
		return view;
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	public void onDestroy()
	//----------------------------------------------------------------------------------------------------
	{
		// Unregisters from ActivityQueue before super.onDestroy; onDialogDismissed runs last and
		// does nothing unless isFinishing() is true.
		ActivityQueue.getInstance().removeActivity(this);
		super.onDestroy();

		ActivityBaseStuff.onActivityDestroyed(this);
		onDialogDismissed();
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event)
	//----------------------------------------------------------------------------------------------------
	{
		// The helper gets the key first; when it returns true the event is consumed and the
		// framework default is skipped.
		if(ActivityBaseStuff.onActivityKeyDown(this, keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	public boolean onOptionsItemSelected(MenuItem menuItem)
	//----------------------------------------------------------------------------------------------------
	{
		// The framework result is returned whatever the helper does with the item.
		boolean v = super.onOptionsItemSelected(menuItem);
		ActivityBaseStuff.onActivityMenuItemSelected(this, menuItem);
		return v;
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	protected void onPause()
	//----------------------------------------------------------------------------------------------------
	{
		super.onPause();
		paused = true;

		ActivityBaseStuff.onActivityPause(this);
		ActivityQueue.getInstance().onActivityPause(this);
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	protected void onPostCreate(Bundle icicle)
	//----------------------------------------------------------------------------------------------------
	{
		super.onPostCreate(icicle);
		getActionBarCompat();
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	public boolean onPrepareOptionsMenu(Menu menu)
	//----------------------------------------------------------------------------------------------------
	{
		// The menu is cleared and rebuilt by the helper on every prepare, so items from an earlier
		// call do not accumulate.
		menu.clear();
		boolean v = super.onPrepareOptionsMenu(menu);
		ActivityBaseStuff.onActivityCreateOptionsMenu(this, menu);
		return v;
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	//----------------------------------------------------------------------------------------------------
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ActivityBaseStuff.dispatchPermissionResult(this, requestCode, permissions, grantResults);
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	protected void onResume()
	//----------------------------------------------------------------------------------------------------
	{
		super.onResume();
		paused = false;

		ActivityBaseStuff.onActivityResume(this);
		ActivityQueue.getInstance().onActivityResume(this);

		// Auth requirements are checked on every resume, after ActivityQueue has been told the
		// activity is active.
		ActivityBaseStuff.enforceAuthRequirements();
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	protected void onTitleChanged(CharSequence title, int color)
	//----------------------------------------------------------------------------------------------------
	{
		super.onTitleChanged(title, color);
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	public void onWindowFocusChanged(boolean hasFocus)
	//----------------------------------------------------------------------------------------------------
	{
		super.onWindowFocusChanged(hasFocus);
		ActivityBaseStuff.onActivityWindowFocusChanged(this, hasFocus);
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	public boolean onDialogKey(int dialogId)
	//----------------------------------------------------------------------------------------------------
	{
		// If this is in the list of dialogs registered for this Activity,
		// it is a dialog we manage.
		return managedDialogIds.contains(dialogId);
	}

	//----------------------------------------------------------------------------------------------------
	public ActionBar getActionBarCompat()
	//----------------------------------------------------------------------------------------------------
	{
		return getSupportActionBar();
	}

	@Override
	//----------------------------------------------------------------------------------------------------
	public final void onDialogDismissed()
	//----------------------------------------------------------------------------------------------------
	{
		// Does nothing unless the activity is finishing; then each recorded dialog is removed
		// (errors ignored), its factory dropped, and the list emptied.
		if(!isFinishing())
		{
			return;
		}

		// Tell activity queue to remove all dialogs and their ActivityQueue.DialogFactory's , then clear the Vector.
		int numDialogs = managedDialogIds.size();
		for(int i = 0; i < numDialogs; ++i)
		{
			// Elements were boxed by addElement(dialogId) in onCreateDialog.
			int dialogId = ((Integer)managedDialogIds.elementAt(i)).intValue();
			try { removeDialog(dialogId); }
			catch(Throwable e) {}
			ActivityQueue.getInstance().removeDialogFactory(dialogId);
		}
		managedDialogIds.clear();
	}

    //----------------------------------------------------------------------------------------------------
	public ListView getListView()
	//----------------------------------------------------------------------------------------------------
	{
		return(ListView)findViewById(android.R.id.list);
	}
}
