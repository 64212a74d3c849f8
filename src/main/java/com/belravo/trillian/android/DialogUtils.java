/*
 * Static helpers that build AppCompat AlertDialogs: one showing a caller's view inside the edit
 * text dialog layout, a list dialog, a one-field edit text dialog that hides the soft keyboard
 * before its button listeners run, and a multi-field input dialog through InputDialogBuilder whose
 * buttons close it only when an optional Validator allows. In all four, a button appears only when
 * its label is non-null. getInputTextAt and getInputText read entered text back from a built
 * dialog by view id.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.appcompat.widget.AppCompatEditText;

public abstract class DialogUtils {
	/**
	 * Wraps createFullViewDialog with no neutral button; the third label and its listener become
	 * the negative button.
	 */
	public static final Dialog createViewDialog(Activity activity, CharSequence charSequence, View view, CharSequence charSequence2, CharSequence charSequence3,
			DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {

		return createFullViewDialog(activity, charSequence, view, charSequence2, null, charSequence3, positiveClickListener, null, negativeClickListener);
	}
	
	public static final Dialog createFullViewDialog(Activity activity, CharSequence charSequence, View view, CharSequence charSequence2, CharSequence charSequence3, CharSequence charSequence4,
			DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener neutralClickListener, DialogInterface.OnClickListener negativeClickListener) {

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		
		ViewGroup rootView = (ViewGroup)activity.getLayoutInflater().inflate(ResourceIds3.dialogEditTextLayout, null, false);
		AppCompatEditText et = (AppCompatEditText)rootView.findViewById(ResourceIds2.dialogEditText);
		ColorTintUtils.applyEditTextTint(et);
		// the given view takes the place of the layout's edit text
		int indexOfFakeEditText = rootView.indexOfChild(et);
		rootView.removeViewAt(indexOfFakeEditText);
		// addView throws IllegalStateException if the view already has a parent, so the view
		// passed in must be detached.
		rootView.addView(view, indexOfFakeEditText);
		
		
		// A null title is replaced by a single space.
		builder.setView(rootView).setTitle(charSequence != null ? charSequence : " ").setCancelable(true);
		
		// A null listener still leaves AlertDialog's default dismiss on click.
		if (charSequence2 != null)
				builder.setPositiveButton(charSequence2, positiveClickListener);
		
		if (charSequence3 != null)
			builder.setNeutralButton(charSequence3, neutralClickListener);
		
		if (charSequence4 != null)
			builder.setNegativeButton(charSequence4, negativeClickListener);
		
		return builder.create();
	}

	
	/**
	 * Item clicks go to onListItemClickListener; unlike the other builders, a null title is passed
	 * through unchanged.
	 */
	public static final Dialog createListDialog(Activity activity, CharSequence charSequence, ListAdapter adapter, DialogInterface.OnClickListener onListItemClickListener, CharSequence charSequence2, CharSequence charSequence3, CharSequence charSequence4,
			DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener neutralClickListener, DialogInterface.OnClickListener negativeClickListener) {

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		builder.setAdapter(adapter, onListItemClickListener).setCancelable(true).setTitle(charSequence);
		
		if (charSequence2 != null)
			builder.setPositiveButton(charSequence2, positiveClickListener);
		
		if (charSequence3 != null)
			builder.setNeutralButton(charSequence3, neutralClickListener);
		
		if (charSequence4 != null)
			builder.setNegativeButton(charSequence4, negativeClickListener);
		
		return builder.create();
	}

	
	/**
	 * Returns the builder unbuilt; callers add fields with addField and then call show to get the
	 * Dialog.
	 */
	public static final InputDialogBuilder createInputDialog(Activity activity, CharSequence title, CharSequence positiveText, CharSequence negativeText, Validator positiveValidator, Validator negativeValidator) {
		InputDialogBuilder idu = new InputDialogBuilder(activity, title, positiveText, negativeText, positiveValidator, negativeValidator);
		return idu;
	}
	
	public static final Dialog createEditTextDialog(final Activity activity, CharSequence charSequence, CharSequence initialText, CharSequence charSequence2, CharSequence charSequence3,
			final DialogInterface.OnClickListener positiveClickListener, final DialogInterface.OnClickListener negativeClickListener) {

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
		// getInputText later finds this edit text by the same id.
		View rootView = activity.getLayoutInflater().inflate(ResourceIds3.dialogEditTextLayout, null, false);
		final AppCompatEditText editText = (AppCompatEditText) rootView.findViewById(ResourceIds2.dialogEditText);
		editText.setText(initialText);

		ColorTintUtils.applyEditTextTint(editText);
		
		builder.setView(rootView).setTitle(charSequence != null ? charSequence : " ").setCancelable(true);

		
		if (charSequence2 != null) {
			builder.setPositiveButton(charSequence2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					// The keyboard is hidden before the caller's listener runs, and that listener
					// may be null.
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					
					if (positiveClickListener != null)
						positiveClickListener.onClick(dialog, which);
				}
			});
		}
		
		if (charSequence3 != null) {		
			builder.setNegativeButton(charSequence3, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

					
					if (negativeClickListener != null)
						negativeClickListener.onClick(dialog, which);
				}
			});
		}
		androidx.appcompat.app.AlertDialog dialog = builder.create();
		
		// Fires on gaining and on losing focus; the work is posted so it runs after the focus
		// change has been handled.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {

				editText.post(
						new Runnable(){
							public void run(){
								// the tag marks that the keyboard was already shown once
								if (editText.getTag() == null) {
									editText.setTag(new Object());
									((InputMethodManager)activity.getSystemService(
										      Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_FORCED );
									editText.performClick();
								}
							}
						});
			}
		});
		
		return dialog;
	}
	
	/**
	 * For an input dialog the index selects a field in add order and must be within its child
	 * count; otherwise only index 0 is served, from the single edit text, and other indexes give
	 * null.
	 */
	public static final String getInputTextAt(Dialog dialog, int index) {
		ViewGroup parent = (ViewGroup)dialog.findViewById(ResourceIds2.inputContainer);
		if (parent != null) {
			EditText editText = (EditText)parent.getChildAt(index);
			return editText.getText().toString();
		}
		
		if (index == 0)
			return getInputText(dialog);
		
		return null;
	}
	
	/**
	 * Returns null when the dialog has no view with that id or the view is not an EditText.
	 */
	public static final String getInputText(Dialog dialog) {
		View editText = dialog.findViewById(ResourceIds2.dialogEditText);
		if (editText instanceof EditText)
			return ((EditText)editText).getText().toString();
		
		return null;
		
	}
	

	/**
	 * Returning false keeps the dialog open; each button of InputDialogBuilder consults its own
	 * validator.
	 */
	public static interface Validator {
		public boolean validate(DialogInterface dialog);
	}
	
	/**
	 * Builds a dialog with a column of edit texts. The AlertDialog builder is set up in the
	 * constructor, fields are appended by addField, and show creates the dialog; the button
	 * validation is wired only once the first field gets focus.
	 */
	public static class InputDialogBuilder {
		
		Context context;
		ViewGroup container;
		ViewGroup inputContainer;
		androidx.appcompat.app.AlertDialog.Builder builder;
		Validator positiveValidator;
		Validator negativeValidator;
		
		/**
		 * Null until show runs; the focus handler of the first field reads it to reach the
		 * buttons.
		 */
		androidx.appcompat.app.AlertDialog alertDialog;
		
		public InputDialogBuilder(final Activity activity, final CharSequence charSequence, CharSequence positiveText, CharSequence negativeText, final Validator positiveValidator, final Validator negativeValidator) {

			this.context = activity;
			this.positiveValidator = positiveValidator;
			this.negativeValidator = negativeValidator;
			
			builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
			
			final ViewGroup rootView = (ViewGroup)activity.getLayoutInflater().inflate(ResourceIds3.inputDialogLayout, null, false);
			container = (ViewGroup)rootView;
			inputContainer = (ViewGroup)container.findViewById(ResourceIds2.inputContainer);

			builder.setView(rootView).setTitle(charSequence != null ? charSequence : " ").setCancelable(true);
			
			// button listeners are set later so that a validator can keep the dialog open
			if (positiveText != null)
				builder.setPositiveButton(positiveText, null);
			
			if (negativeText != null)
				builder.setNegativeButton(negativeText, null);
			
		}
		
		/**
		 * Each field gets the dimension resource top margin, a minimum width of 700 dp in pixels,
		 * the hint and the initial text, and is appended below earlier fields; returns this for
		 * chaining.
		 */
		public final InputDialogBuilder addField(String hint, String selectText) {
			
			final AppCompatEditText edit = new AppCompatEditText(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			layoutParams.topMargin = ThemeResources2.getInstance().getDimensionPixelOffset2(DimenIds.inputFieldTopMargin);

			edit.setLayoutParams(layoutParams);
			edit.setMinWidth((int) ThemeResources2.getInstance().dpToPx(700));
			edit.setHint(hint);
			edit.setText(selectText);
			
			ColorTintUtils.applyEditTextTint(edit);
			
			inputContainer.addView(edit);
			
			// Only the first field added gets this listener. Until it gains focus, the buttons
			// keep AlertDialog's default handling, dismissing with no validator called.
			if (inputContainer.getChildCount() == 1) {
				edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {

						edit.post(
								new Runnable(){
									public void run(){
										if (edit.getTag() == null) {
											edit.setTag(new Object());
											((InputMethodManager)context.getSystemService(
												      Context.INPUT_METHOD_SERVICE)).showSoftInput(edit, InputMethodManager.SHOW_FORCED );
											edit.performClick();
											
											// getButton gives null for a button whose label was
											// null in the constructor, so that button is skipped.
											View button = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
											if (button != null) {
												button.setOnClickListener(new View.OnClickListener() {
													public void onClick(View view) {
														try {
															// A validator that throws is treated like one
															// returning false: the outer catch skips dismiss.
															if (positiveValidator == null || positiveValidator.validate(alertDialog)) {

																try {
																	InputMethodManager imm = (InputMethodManager)context.getSystemService(
																			Context.INPUT_METHOD_SERVICE);
																	// getFocusedChild is null when no field has focus;
																	// the inner catch absorbs that and dismiss still
																	// runs.
																	imm.hideSoftInputFromWindow(inputContainer.getFocusedChild().getWindowToken(), 0);

																} catch (Throwable t) { }

																alertDialog.dismiss();
															}
														} catch (Throwable t) { }
													}
												});
											}

											button = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
											if (button != null) {
												button.setOnClickListener(new View.OnClickListener() {
													public void onClick(View view) {
														try {
															if (negativeValidator == null || negativeValidator.validate(alertDialog)) {

																try {
																	InputMethodManager imm = (InputMethodManager)context.getSystemService(
																			Context.INPUT_METHOD_SERVICE);
																	imm.hideSoftInputFromWindow(inputContainer.getFocusedChild().getWindowToken(), 0);
																} catch (Throwable t) { }

																alertDialog.dismiss();
															}
														} catch (Throwable t) { }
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
		 * Creates the dialog without showing it; each call replaces alertDialog, and the caller
		 * must show the returned dialog.
		 */
		public final Dialog show() {
			alertDialog = builder.create();
			// Clearing these two flags lets the dialog window take focus and accept soft keyboard
			// input, and the input mode asks for the keyboard whenever the window gets focus.
			alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			return alertDialog;
		}
		
		/**
		 * Index counts fields in add order; null only when the layout lacks the input container.
		 */
		public final EditText getFieldAt(int index) {
			return inputContainer != null ? (EditText)inputContainer.getChildAt(index) : null;
		}
	}
}
