/*
 * Edit text that keeps a zero width space in its text and routes backspace through key events. A
 * text watcher puts the character back whenever the text becomes empty and moves the cursor after
 * it; the input connection wrapper turns one-character deletions from the keyboard into DEL key
 * events and, on a field that is truly empty, passes DEL to the stored key listener and consumes
 * it. stripPrefix and hasNoUserText read the text without leading zero width spaces.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class ZeroWidthEditText extends AppCompatEditText {
	public static char ZERO_WIDTH_SPACE = '\u200B';
	
	private class BackspaceInputConnection extends InputConnectionWrapper {
		public BackspaceInputConnection(InputConnection target, boolean mutable) {
			super(target, mutable);
		}
		
		/**
		 * Both events go through this wrapper's sendKeyEvent, so the empty-field check applies;
		 * the up event is sent only if the down event returned true.
		 */
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			if (beforeLength == 1 && afterLength == 0) {
				// like a backspace
				return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));

			} else {
			   return super.deleteSurroundingText(beforeLength, afterLength);
			}
		}

		public boolean sendKeyEvent(KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN &&
					event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
				
				// When the field holds just the zero width space the length is 1, so DEL passes on
				// and deletes it, and the text watcher adds it back.
				if ( getText().length() <= 0) {
					// backspace on an empty field goes to the key listener and is consumed
					try {
						if (keyListener != null)
							keyListener.onKey(ZeroWidthEditText.this, event.getKeyCode(), event);
					} catch (Throwable t) { 
					}
					
					return true;
				}
				
			}
			return super.sendKeyEvent(event);
		}
	}
	
	private OnKeyListener keyListener;
	public ZeroWidthEditText(final Context context) {
		super(context);
		
		installTextWatcher();
	}
	
	/**
	 * For example two zero width spaces then "ab" give "ab", only zero width spaces give "", and
	 * null or "" come back unchanged.
	 */
	public static String stripPrefix(String str) {
	
		if (str != null && str.length() > 0) {
			int i = 0;
			while (i < str.length() && str.charAt(i) == ZERO_WIDTH_SPACE) {
				i++;
			}
			
			if (i == 0) {
				return str;
			}
			
			if (i >= str.length())
				return "";
			
			return str.substring(i);
		}
		
		return str;
	}
	
	// keeps a zero width space in the field and the cursor after it
	private void installTextWatcher() {
		addTextChangedListener(
				new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					
					@Override
					public void afterTextChanged(final Editable s) {
						if (s.length() <= 0) {
							ActivityQueue.getInstance().post(new Runnable() {
								public void run() {
									// Rechecked because the text can change between the post and
									// the run; appending calls afterTextChanged again, taking the
									// one-character branch.
									if (s.length() > 0)
										return;
									s.append(ZERO_WIDTH_SPACE);
									try {
										Selection.setSelection(s, 1);
									} catch (Throwable t) { 
									}
								}
							});
						} else if (s.length() == 1 && s.charAt(0) == ZERO_WIDTH_SPACE) {
							ActivityQueue.getInstance().post(new Runnable() {
								public void run() {
									try {
										Selection.setSelection(s, 1);
									} catch (Throwable t) { 
									}
								}
							});
						}
						
						
					}
				}
		);
		
	}
	
	public boolean hasNoUserText() {
		String t = stripPrefix(getText().toString());
		
		return t == null || t.length() <= 0;
	}
	
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	   return new BackspaceInputConnection(super.onCreateInputConnection(outAttrs), true);
	}

	/**
	 * The wrapper returns false when no listener is set or it throws, leaving the key to default
	 * handling; the input connection calls the stored listener directly.
	 */
	public void setOnKeyListener(OnKeyListener listener) {
		this.keyListener = listener;
		super.setOnKeyListener(
				new OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {

						try {
							if (keyListener != null)
								return keyListener.onKey(v, keyCode, event);
						} catch (Throwable t) { 
						}
						
						return false;
					}
				}
		);
	}

}
