/*
 * AppCompat activity that shows an expandable list found under android.R.id.list and passes
 * lifecycle, menu, key, result and permission events on to ActivityBaseStuff and ActivityQueue.
 * Dialogs come from factories that ActivityQueue holds per dialog id; each id built here is
 * recorded in dialogIds so the dialogs and their factories can be dropped when the activity
 * finishes. The paused flag, set in onPause and cleared in onResume, decides whether a dismissed
 * dialog is torn down at once.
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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.Vector;

public abstract class ExpandableListActivityBase extends androidx.appcompat.app.AppCompatActivity implements ActivityBaseStuff.DialogCallback {
    private boolean paused = false;

    /**
     * Ids of dialogs this activity has built; an id is added each time onCreateDialog succeeds for
     * it, so it can appear more than once.
     */
    private Vector dialogIds = new Vector(7);

    public void setExpandableListAdapter(ExpandableListAdapter adapter) {
        getExpandableListView().setAdapter(adapter);
    }

    @Override
    public void finish() {
        super.finish();
        LogFile.GetInstance().Write("ExpandableListActivityBase.finish() " + this);
        ActivityBaseStuff.setTransitionInProgress(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityBaseStuff.dispatchActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityBaseStuff.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        // Registers with ActivityQueue before ActivityBaseStuff's create step; onDestroy undoes
        // this registration.
        ActivityQueue.getInstance().addActivity(this);
        ActivityBaseStuff.handleActivityCreate(this);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final ActivityQueue.DismissListenerHolder dismissListenerHolder = new ActivityQueue.DismissListenerHolder();
        ActivityQueue.DialogFactory dialogFactory = ActivityQueue.getInstance().getDialogFactory(id);
        // With no factory for the id, an empty placeholder is returned and its removal posted, so
        // the activity does not keep it and the next showDialog for that id calls onCreateDialog
        // again.
        if (dialogFactory == null) {
            final Dialog createEmptyDialog = ActivityBaseStuff.createEmptyDialog(this);
            ActivityQueue.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        removeDialog(id);
                    } catch (Throwable e) {
                    }
                }
            });
            return createEmptyDialog;
        }
        // The factory may fill dismissListenerHolder while building the dialog; the holder is read
        // only at dismiss time, so a listener set later still runs.
        final Dialog createDialog = dialogFactory.createDialog(id, this, dismissListenerHolder);
        // Replaces any dismiss listener the factory put on the dialog itself, so the factory's own
        // listener must go through the holder.
        createDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogInterface.OnDismissListener onDismissListener = dismissListenerHolder.dismissListener;
                if (onDismissListener != null) {
                    try {
                        onDismissListener.onDismiss(dialog);
                    } catch (Throwable th) {
                    }
                }
                // Keep the dialog around when it was dismissed while the activity is only paused
                if (paused && !isFinishing()) {
                    return;
                }
                // Otherwise the dialog and its factory are both dropped, so the id must be
                // registered again before it can be shown anew.
                try {
                    removeDialog(id);
                } catch (Throwable th) {
                }
                try {
                    ActivityQueue.getInstance().removeDialogFactory(id);
                } catch (Throwable th) {
                }
            }
        });
        this.dialogIds.addElement(Integer.valueOf(id));
        // Posted rather than run now, so the flags are applied after the dialog has been handed
        // back to the framework.
        ActivityQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                ActivityBaseStuff.applyDialogWindowFlags(createDialog);
            }
        });
        return createDialog;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View view = super.onCreateView(parent, name, context, attrs);
        ActivityBaseStuff.applyViewLabel(parent, name);
        return view;
    }

    @Override
    public void onDestroy() {
        // Leaves ActivityQueue before the superclass tears down; the closing onDialogDismissed
        // call clears dialogs only when isFinishing is true, not for example on a
        // configuration-change destroy.
        ActivityQueue.getInstance().removeActivity(this);
        super.onDestroy();
        ActivityBaseStuff.onActivityDestroyed(this);
        onDialogDismissed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When ActivityBaseStuff consumes the key, the superclass never sees it.
        if (ActivityBaseStuff.onActivityKeyDown(this, keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is returned; ActivityBaseStuff's handling does not change it.
        boolean onOptionsItemSelected = super.onOptionsItemSelected(item);
        ActivityBaseStuff.onActivityMenuItemSelected(this, item);
        return onOptionsItemSelected;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
        ActivityBaseStuff.onActivityPause(this);
        ActivityQueue.getInstance().onActivityPause(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActionBarCompat();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared before each preparation so ActivityBaseStuff rebuilds the items without piling
        // up duplicates.
        menu.clear();
        boolean onPrepareOptionsMenu = super.onPrepareOptionsMenu(menu);
        ActivityBaseStuff.onActivityCreateOptionsMenu(this, menu);
        return onPrepareOptionsMenu;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityBaseStuff.dispatchPermissionResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
        ActivityBaseStuff.onActivityResume(this);
        ActivityQueue.getInstance().onActivityResume(this);
        ActivityBaseStuff.enforceAuthRequirements();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ActivityBaseStuff.onActivityWindowFocusChanged(this, hasFocus);
    }

    @Override
    public boolean onDialogKey(int id) {
        // True only for ids this activity has created a dialog for.
        return this.dialogIds.contains(Integer.valueOf(id));
    }

    public androidx.appcompat.app.ActionBar getActionBarCompat() {
        return getSupportActionBar();
    }

    @Override
    public final void onDialogDismissed() {
        // Does nothing unless the activity is finishing; each recorded id loses its dialog and its
        // factory, then the list is emptied.
        if (isFinishing()) {
            int size = this.dialogIds.size();
            for (int i = 0; i < size; i++) {
                int intValue = ((Integer) this.dialogIds.elementAt(i)).intValue();
                try {
                    removeDialog(intValue);
                } catch (Throwable th) {
                }
                ActivityQueue.getInstance().removeDialogFactory(intValue);
            }
            this.dialogIds.clear();
        }
    }

    public ExpandableListView getExpandableListView() {
        // setExpandableListAdapter needs a content view holding a view under android.R.id.list, or
        // this lookup returns null.
        return (ExpandableListView) findViewById(android.R.id.list);
    }
}
