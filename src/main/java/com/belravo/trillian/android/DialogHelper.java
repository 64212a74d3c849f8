/*
 * Static helpers over DialogUtils: a builder of dialogs with stacked input fields, a list dialog,
 * lookups of a dialog's fields and buttons, and theming. Field lookups go through the dialog's
 * input container, so they work only on dialogs whose layout has that container, and an index
 * picks a child of it counting from 0. Buttons are looked up on either the appcompat or the
 * platform AlertDialog.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

/** DialogUtils under the newest generation's names. */
public abstract class DialogHelper extends DialogUtils {

	/** Returning false keeps the dialog open after its button is pressed. */
	public interface DialogCallback extends Validator {
		boolean onConfirm(DialogInterface dialog);

		/**
		 * Validation just runs onConfirm, so one boolean both confirms the action and decides
		 * whether the dialog stays open.
		 */
		default boolean validate(DialogInterface dialog) {
			return onConfirm(dialog);
		}
	}

	/** A dialog of stacked input fields; build() creates it. */
	public static class DialogBuilder extends InputDialogBuilder {
		public DialogBuilder(Activity activity, CharSequence title, CharSequence positiveText, CharSequence negativeText, DialogCallback onPositive, DialogCallback onNegative) {
			super(activity, title, positiveText, negativeText, onPositive, onNegative);
		}

		public final EditText getFieldView(int index) {
			return getFieldAt(index);
		}

		/**
		 * build() returns whatever the inherited show() returns.
		 */
		public final Dialog build() {
			return show();
		}
	}

	public static DialogBuilder createDialog(Activity activity, CharSequence title, CharSequence positiveText, CharSequence negativeText, DialogCallback onPositive, DialogCallback onNegative) {
		return new DialogBuilder(activity, title, positiveText, negativeText, onPositive, onNegative);
	}

	public static Dialog createListDialog(Activity activity, CharSequence title, ListAdapter adapter, DialogInterface.OnClickListener onItemClick) {
		// The trailing nulls leave every further option of the full DialogUtils overload unset.
		return DialogUtils.createListDialog(activity, title, adapter, onItemClick, null, null, null, null, null, null);
	}

	public static String getFieldText(DialogInterface dialog, int index) {
		return getInputTextAt((Dialog) dialog, index);
	}

	public static EditText getField(DialogInterface dialog, int index) {
		// Index 0 is the first field; an index past the last child gives null, and a child that is
		// not an EditText fails the cast.
		return (EditText) ((android.view.ViewGroup) ((Dialog) dialog).findViewById(ResourceIds2.inputContainer)).getChildAt(index);
	}

	/** Button 0 is the positive one, 1 the negative one, 2 the neutral one. */
	public static Button getButton(DialogInterface dialog, int index) {
		// Any index other than 0 or 1 maps to the neutral button, so 2 and 5 both give
		// BUTTON_NEUTRAL.
		int which = index == 0 ? DialogInterface.BUTTON_POSITIVE : index == 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
		// The appcompat and platform AlertDialog are separate types, so each needs its own cast;
		// any other kind of Dialog fails the second cast.
		if (dialog instanceof androidx.appcompat.app.AlertDialog) {
			return ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
		}
		return ((android.app.AlertDialog) dialog).getButton(which);
	}

	/** Creates the dialog's views now and gives its buttons the theme's accent colour. */
	public static void styleDialog(Dialog dialog) {
		// create() builds the dialog's views first, so its buttons exist when the theme colours
		// are applied.
		dialog.create();
		ActivityBaseStuff.ApplyThemeToDialog(dialog);
	}

	public static void prepare(Dialog dialog) {
		styleDialog(dialog);
	}
}
