/*
 * Extends the app-compat edit box so that an emptied field gets a placeholder character back with
 * the cursor after it, and so that backspace on empty content still reaches the registered key
 * listener. A text watcher puts the placeholder back on the UI thread whenever the content becomes
 * empty, and GetRealStringContent strips leading placeholders to recover the typed text. The
 * keyboard's input connection is wrapped so that one-character backward deletions become DEL key
 * events. DEL presses on an empty field go to the listener stored by setOnKeyListener and are then
 * consumed.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextKeybExt extends AppCompatEditText
{
	/**
	 * Placeholder code unit put into an emptied field; callers strip it through
	 * GetRealStringContent so it never counts as typed text.
	 */
	static public char ONE_UNPROCESSED_CHARACTER = 0x200b;

	/**
	 * Removes only leading placeholders: two placeholders then "hi" gives "hi", a string of only
	 * placeholders gives "", and null or "" comes back unchanged; placeholders after the first
	 * real character stay.
	 */
	static public String GetRealStringContent(String s)
	{
		if (s != null && s.length() > 0)
		{
			int i;
			// Empty loop body: i ends at the first non-placeholder index, or at s.length() when
			// every char is a placeholder.
			for (i = 0; i < s.length() && s.charAt(i) == ONE_UNPROCESSED_CHARACTER; i++) {}
			if (i == 0)
				return s;
			if (i >= s.length())
				return "";
			s = s.substring(i);
		}
		return s;
	}

	/**
	 * True when the field holds nothing, or nothing but placeholders.
	 */
	public boolean HasEmptyContent()
	{
		String realStringContent = GetRealStringContent(getText().toString());
		return (realStringContent == null || realStringContent.length() <= 0);
	}

	public EditTextKeybExt(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Init();
	}

	public EditTextKeybExt(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Init();
	}

	public EditTextKeybExt(Context context)
	{
		super(context);
		Init();
	}

	/**
	 * Called by every constructor, so each instance gets the watcher.
	 */
	private void Init()
	{
		// Keeping a placeholder character in the content, so the DEL key can still be handled when the text is empty.
		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(final Editable s)
			{
				// If the whole content is missing - adding a replacement character.
				if (s.length() <= 0)
				{
					// The append is deferred to a later UI-thread pass instead of editing the
					// Editable inside its own change callback; the append triggers this watcher
					// again, which then takes the next branch.
					ActivityQueue.GetInstance().PostToUIThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Appending the placeholder character and placing the cursor after it.
							s.append(ONE_UNPROCESSED_CHARACTER);
							// Position 1 is just behind the placeholder; any failure to set it is
							// ignored.
							try{Selection.setSelection(s, 1);}catch (Throwable e){}
						}
					});
				}
				else if (s.length() == 1 && s.charAt(0) == ONE_UNPROCESSED_CHARACTER)
				{
					ActivityQueue.GetInstance().PostToUIThread(new Runnable()
					{
						@Override
						public void run()
						{
							try{Selection.setSelection(s, 1);}catch (Throwable e){}
						}
					});
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
	}

	/**
	 * Caller's listener, kept here so InputConnectionExt can also call it for DEL on empty
	 * content.
	 */
	private OnKeyListener onKeyListener_;
	@Override
	public void setOnKeyListener(OnKeyListener l)
	{
		onKeyListener_ = l;
		// The platform gets a wrapper that forwards to the stored listener, returning false when
		// none is set or when it throws.
		super.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				try
				{
					if (onKeyListener_ != null)
						return onKeyListener_.onKey(v, keyCode, event);
				}
				catch (Throwable t) {}
				return false;
			}
		});
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
		// Every keyboard connection is wrapped, so soft-keyboard deletions pass through
		// InputConnectionExt.
		return new InputConnectionExt(super.onCreateInputConnection(outAttrs), true);
	}

	private class InputConnectionExt extends InputConnectionWrapper
	{
		public InputConnectionExt(InputConnection target, boolean mutable)
		{
			super(target, mutable);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event)
		{
			// Handle a backspace/delete press manually when the content is empty, passing it to the key listener.
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL && getText().length() <= 0)
			{
				try
				{
					if (onKeyListener_ != null)
						onKeyListener_.onKey(EditTextKeybExt.this, event.getKeyCode(), event);
				}
				catch (Throwable t) {}
				// Consumed even when no listener is set, so the DEL never reaches the empty field.
				return true;
			}

			return super.sendKeyEvent(event);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength)
		{
			// A one-char backward delete becomes a DEL down/up pair through sendKeyEvent, taking
			// the same path as a hardware backspace; the result is true only if both sends
			// succeed, and the up event is skipped when the down returns false.
			if (beforeLength == 1 && afterLength == 0)
				// Simulating pressing 'backspace'.
				return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
	}
}
