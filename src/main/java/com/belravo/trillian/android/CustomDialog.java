/*
 * Builds AlertDialog instances from inflated layouts: a single edit-box dialog, a multi-edit-box
 * dialog put together through EditBoxDialogBuilder, a dialog that wraps a view supplied by the
 * caller, and a list dialog. The static getters find edit boxes in a dialog by the layout ids
 * OneEditBoxDialog_Edit_Box and EditBoxDialog_EditBoxGroup, so they only work on dialogs built
 * here. With the builder, AddEditBox calls come before Create, and Create must run before the
 * first edit box gains focus, because the focus handler reads dialog_ to wire the buttons. Each
 * focus handler forces the soft keyboard once, using the view tag as a one-shot marker.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

public class CustomDialog
{
    /**
     * Callback for the builder dialog's buttons. Returning true lets the dialog hide the keyboard
     * and dismiss; returning false keeps it open, for example to reject input.
     */
    public interface OnButtonClickListener
    {
        boolean onClick(DialogInterface dialog);
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private CustomDialog()
    {
    }

    /**
     * Starts a multi-edit-box dialog; the caller then chains AddEditBox calls on the returned
     * builder and finishes with Create.
     */
    public static final EditBoxDialogBuilder CreateEditBoxDialog(Activity ctx, CharSequence title, CharSequence positiveButtonTitle, CharSequence negativeButtonTitle, OnButtonClickListener buttonPositiveListener, OnButtonClickListener buttonNegativeListener)
    {
        return new EditBoxDialogBuilder(ctx, title, positiveButtonTitle, negativeButtonTitle, buttonPositiveListener, buttonNegativeListener);
    }

    /**
     * Builds a one-edit-box dialog prefilled with text. The caller's listeners receive the
     * standard AlertDialog button callbacks, after which AlertDialog's default handling closes the
     * dialog. The entered value is read back with GetOneEditBoxText.
     */
    public static final Dialog CreateOneEditBoxDialog(final Activity ctx, CharSequence title, CharSequence text, CharSequence positiveButtonTitle, CharSequence negativeButtonTitle, final DialogInterface.OnClickListener buttonPositiveListener, final DialogInterface.OnClickListener buttonNegativeListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        LayoutInflater inflater = ctx.getLayoutInflater();
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.one_edit_box_dialog, null, false);

        final AppCompatEditText editBoxView = (AppCompatEditText)root.findViewById(R.id.OneEditBoxDialog_Edit_Box);

        editBoxView.setText(text);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            ThemeUI.ApplyTheme_EditText(editBoxView);
        }

        // A null title becomes a single space, so setTitle never gets null; the list form of
        // Create passes its title unchanged.
        builder.setView(root).setTitle(title != null ? title : " ").setCancelable(true);

        // Each button is added only when its title is non-null; a null title leaves that button
        // out of the dialog.
        if (positiveButtonTitle != null)
        {
            builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The keyboard is hidden before the caller's listener runs. With a null
                    // listener the click only closes the dialog through AlertDialog's default
                    // handling.
                    InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editBoxView.getWindowToken(), 0);

                    if (buttonPositiveListener != null)
                    {
                        buttonPositiveListener.onClick(dialog, which);
                    }
                }
            });
        }

        if (negativeButtonTitle != null)
        {
            builder.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Same keyboard handling as the positive button.
                    InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editBoxView.getWindowToken(), 0);

                    if (buttonNegativeListener != null)
                    {
                        buttonNegativeListener.onClick(dialog, which);
                    }
                }
            });
        }

        AlertDialog alertDialog = builder.create();

        // The keyboard request is posted so it runs after the focus change has finished. Because
        // the tag stays set afterwards, later focus changes do nothing.
        editBoxView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                editBoxView.post(new Runnable()
                {
                    public void run()
                    {
                        // without this, the soft keyboard might not popup
                        if (editBoxView.getTag() == null)
                        {
                            editBoxView.setTag(new Object());

                            InputMethodManager inputMgr = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // SHOW_FORCED keeps the keyboard up even though it was requested in
                            // code; performClick then makes the edit box react as if tapped.
                            inputMgr.showSoftInput(editBoxView, InputMethodManager.SHOW_FORCED);
                            editBoxView.performClick();
                        }
                    }
                });
            }
        });

        return alertDialog;
    }

    /**
     * Assembles a dialog with any number of edit boxes stacked in editBoxGroup_. Unlike
     * CreateOneEditBoxDialog, its buttons keep the dialog open until the OnButtonClickListener
     * returns true.
     */
    public static class EditBoxDialogBuilder
    {
        Context ctx_;
        AlertDialog.Builder builder_;
        /**
         * Set only by Create. The button wiring in AddEditBox reads it, so it must be non-null by
         * the time the first edit box gains focus.
         */
        AlertDialog dialog_;
        ViewGroup root_;
        /**
         * Receives every edit box from AddEditBox. Child index i is the i-th box added, which is
         * the index that GetEditBoxView and GetEditBoxText expect.
         */
        ViewGroup editBoxGroup_;
        OnButtonClickListener buttonPositiveListener_;
        OnButtonClickListener buttonNegativeListener_;

        public EditBoxDialogBuilder(Activity ctx, CharSequence title, CharSequence positiveButtonTitle, CharSequence negativeButtonTitle, OnButtonClickListener buttonPositiveListener, OnButtonClickListener buttonNegativeListener)
        {
            ctx_ = ctx;
            buttonPositiveListener_ = buttonPositiveListener;
            buttonNegativeListener_ = buttonNegativeListener;
            builder_ = new AlertDialog.Builder(ctx);

            LayoutInflater inflater = ctx.getLayoutInflater();
            root_ = (ViewGroup)inflater.inflate(R.layout.edit_box_dialog, null, false);
            editBoxGroup_ = (ViewGroup)root_.findViewById(R.id.EditBoxDialog_EditBoxGroup);

            builder_.setView(root_).setTitle(title != null ? title : " ").setCancelable(true);

            if (positiveButtonTitle != null)
            {
                // Buttons are created here with null listeners. The real click handlers are
                // installed on the Button views in AddEditBox, which replaces AlertDialog's
                // dismiss-on-click behavior.
                builder_.setPositiveButton(positiveButtonTitle, null);
            }

            if (negativeButtonTitle != null)
            {
                builder_.setNegativeButton(negativeButtonTitle, null);
            }
        }

        /**
         * Creates the dialog once all edit boxes have been added; the dialog is returned unshown.
         */
        public final Dialog Create()
        {
            dialog_ = builder_.create();

            // Clearing these flags lets the dialog window take focus and host the input method,
            // and ALWAYS_VISIBLE asks for the soft keyboard once the window is focused.
            dialog_.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog_.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            return dialog_;
        }

        /**
         * Appends one edit box with the given hint and text and returns this for chaining, for
         * example CreateEditBoxDialog(...).AddEditBox("Name", "").AddEditBox("Email",
         * "").Create().
         */
        public final EditBoxDialogBuilder AddEditBox(final String hint, String text)
        {
            final AppCompatEditText editBoxView = new AppCompatEditText(ctx_);

            LinearLayout.LayoutParams editBoxLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The top margin offsets each box from the element above it by the shared label
            // dimension.
            editBoxLayoutParams.topMargin = ResourcesStuff.GetInstance().GetDimensionPixelOffset(R.dimen.Global__EditBox_Label_Text_DY_Offset);
            editBoxView.setLayoutParams(editBoxLayoutParams);

            // Set a minimum width so the edit box gets a wide enough size.
            editBoxView.setMinWidth((int)ResourcesStuff.GetInstance().ConvertDipToPixel(700.0f));

            editBoxView.setHint(hint);

            editBoxView.setText(text);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                ThemeUI.ApplyTheme_EditText(editBoxView);
            }

            editBoxGroup_.addView(editBoxView);

            // Only the first box added (child count 1) gets the focus handler. The keyboard and
            // button wiring therefore happen once per dialog, when that box first gains focus.
            if (editBoxGroup_.getChildCount() == 1)
            {
                editBoxView.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        editBoxView.post(new Runnable()
                        {
                            public void run()
                            {
                                // without this, the soft keyboard might not popup
                                if (editBoxView.getTag() == null)
                                {
                                    editBoxView.setTag(new Object());

                                    InputMethodManager inputMgr = (InputMethodManager)ctx_.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMgr.showSoftInput(editBoxView, InputMethodManager.SHOW_FORCED);
                                    editBoxView.performClick();

                                    // The buttons are looked up here, after the dialog is shown,
                                    // because AlertDialog creates them only then. A button whose
                                    // title was null is absent and is skipped.
                                    final Button buttonPositive = dialog_.getButton(DialogInterface.BUTTON_POSITIVE);
                                    if (buttonPositive != null)
                                    {
                                        buttonPositive.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                // Any exception from the listener or from dismiss is
                                                // caught and logged, and the dialog then stays open.
                                                try
                                                {
                                                    // A null listener dismisses at once; otherwise the
                                                    // dialog closes only when the listener returns true.
                                                    if (buttonPositiveListener_ == null || buttonPositiveListener_.onClick(dialog_))
                                                    {
                                                        try
                                                        {
                                                            InputMethodManager imm = (InputMethodManager)ctx_.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            // Hides the keyboard through whichever box has
                                                            // focus. If no child is focused, getFocusedChild
                                                            // returns null, and the inner catch goes straight on
                                                            // to dismiss.
                                                            imm.hideSoftInputFromWindow(editBoxGroup_.getFocusedChild().getWindowToken(), 0);
                                                        }
                                                        catch (Throwable ee)
                                                        {
                                                        }
                                                        dialog_.dismiss();
                                                    }
                                                }
                                                catch (Throwable ee)
                                                {
                                                    Log.e("CustomDialog", "Positive button handler failed", ee);
                                                }
                                            }
                                        });
                                    }

                                    final Button buttonNegative = dialog_.getButton(DialogInterface.BUTTON_NEGATIVE);
                                    if (buttonNegative != null)
                                    {
                                        buttonNegative.setOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                try
                                                {
                                                    // Same rule as the positive button: dismiss on a
                                                    // null listener or a true result, and any exception
                                                    // leaves the dialog open.
                                                    if (buttonNegativeListener_ == null || buttonNegativeListener_.onClick(dialog_))
                                                    {
                                                        try
                                                        {
                                                            InputMethodManager imm = (InputMethodManager)ctx_.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                            imm.hideSoftInputFromWindow(editBoxGroup_.getFocusedChild().getWindowToken(), 0);
                                                        }
                                                        catch (Throwable ee)
                                                        {
                                                        }
                                                        dialog_.dismiss();
                                                    }
                                                }
                                                catch (Throwable ee)
                                                {
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                });
            }

            return this;
        }

        /**
         * Returns the edit box at the given add order, or null when the index is outside the
         * group's children.
         */
        public final EditText GetEditBoxView(int index)
        {
            if (editBoxGroup_ != null)
            {
                return (EditText)editBoxGroup_.getChildAt(index);
            }

            return null;
        }
    }

    /**
     * Two-button form of the next method; it passes null for the neutral title and listener, so
     * that button is left out.
     */
    public static final Dialog Create(Activity ctx, CharSequence title, View view, CharSequence buttonPositiveTitle, CharSequence buttonNegativeTitle, DialogInterface.OnClickListener buttonPositiveListener, DialogInterface.OnClickListener buttonNegativeListener)
    {
        return Create(ctx, title, view, buttonPositiveTitle, null, buttonNegativeTitle, buttonPositiveListener, null, buttonNegativeListener);
    }

    /**
     * Shows a view supplied by the caller inside the one-edit-box layout. The layout's edit box is
     * taken out and the view is put at the same child index, so the surrounding layout elements
     * keep their places. Listeners go straight to AlertDialog, so each button click closes the
     * dialog.
     */
    public static final Dialog Create(Activity ctx, CharSequence title, View view, CharSequence buttonPositiveTitle, CharSequence buttonNeutralTitle, CharSequence buttonNegativeTitle, DialogInterface.OnClickListener buttonPositiveListener, DialogInterface.OnClickListener buttonNeutralListener, DialogInterface.OnClickListener buttonNegativeListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        LayoutInflater inflater = ctx.getLayoutInflater();
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.one_edit_box_dialog, null, false);
        AppCompatEditText editBox = (AppCompatEditText)root.findViewById(R.id.OneEditBoxDialog_Edit_Box);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            ThemeUI.ApplyTheme_EditText(editBox);
        }

        // Example: if the edit box is the layout's second child, index is 1 and the caller's view
        // becomes child 1. After this swap, GetOneEditBoxText finds no edit box by id unless the
        // caller's view carries that id.
        int index = root.indexOfChild(editBox);

        root.removeViewAt(index);
        root.addView(view, index);

        builder.setView(root).setTitle(title != null ? title : " ").setCancelable(true);

        if (buttonPositiveTitle != null)
        {
            builder.setPositiveButton(buttonPositiveTitle, buttonPositiveListener);
        }

        if (buttonNeutralTitle != null)
        {
            builder.setNeutralButton(buttonNeutralTitle, buttonNeutralListener);
        }

        if (buttonNegativeTitle != null)
        {
            builder.setNegativeButton(buttonNegativeTitle, buttonNegativeListener);
        }

        return builder.create();
    }

    public static final Dialog Create(Activity ctx, CharSequence title, ListAdapter adapter, DialogInterface.OnClickListener onClickListener, CharSequence buttonPositiveTitle, CharSequence buttonNeutralTitle, CharSequence buttonNegativeTitle, DialogInterface.OnClickListener buttonPositiveListener, DialogInterface.OnClickListener buttonNeutralListener, DialogInterface.OnClickListener buttonNegativeListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        // Row clicks from the adapter go to onClickListener. The title is passed unchanged, so a
        // null title is allowed here.
        builder.setAdapter(adapter, onClickListener).setCancelable(true).setTitle(title);

        if (buttonPositiveTitle != null)
        {
            builder.setPositiveButton(buttonPositiveTitle, buttonPositiveListener);
        }

        if (buttonNeutralTitle != null)
        {
            builder.setNeutralButton(buttonNeutralTitle, buttonNeutralListener);
        }

        if (buttonNegativeTitle != null)
        {
            builder.setNegativeButton(buttonNegativeTitle, buttonNegativeListener);
        }

        return builder.create();
    }

    /**
     * Reads the single edit box of a dialog from CreateOneEditBoxDialog. It returns null when the
     * dialog has no EditText with that id, for example one built by the view form of Create.
     */
    public static final String GetOneEditBoxText(Dialog dialog)
    {
        View view = dialog.findViewById(R.id.OneEditBoxDialog_Edit_Box);

        if (view instanceof EditText)
        {
            return ((EditText)view).getText().toString();
        }

        return null;
    }

    /**
     * Looks in the multi-box group first. Without a group, index 0 falls back to the single edit
     * box and any other index gives null; for example, index 1 on a one-edit-box dialog returns
     * null.
     */
    public static final String GetEditBoxText(Dialog dialog, int index)
    {
        ViewGroup editBoxGroup = (ViewGroup)dialog.findViewById(R.id.EditBoxDialog_EditBoxGroup);

        if (editBoxGroup != null)
        {
            EditText editBox = (EditText)editBoxGroup.getChildAt(index);
            return editBox.getText().toString();
        }

        if (index == 0)
        {
            return GetOneEditBoxText(dialog);
        }

        return null;
    }

    /**
     * Same lookup order as GetEditBoxText, but returns the EditText itself instead of its text.
     */
    public static final EditText GetEditBoxView(Dialog dialog, int index)
    {
        ViewGroup editBoxGroup = (ViewGroup)dialog.findViewById(R.id.EditBoxDialog_EditBoxGroup);

        if (editBoxGroup != null)
        {
            EditText editBox = (EditText)editBoxGroup.getChildAt(index);
            return editBox;
        }

        if (index == 0)
        {
            View view = dialog.findViewById(R.id.OneEditBoxDialog_Edit_Box);

            if (view instanceof EditText)
            {
                return ((EditText)view);
            }
        }

        return null;
    }

    /**
     * Maps 1, 2 and 3 to the positive, neutral and negative buttons; any other value gives null.
     * The dialog must be the androidx AlertDialog that the methods here return, or the cast fails.
     */
    public static final Button GetButton(DialogInterface dialog, int whichButton)
    {
        if (whichButton == 1)
        {
            return ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        }
        else if (whichButton == 2)
        {
            return ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
        }
        else if (whichButton == 3)
        {
            return ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
        }
        else
        {
            return null;
        }
    }
}
