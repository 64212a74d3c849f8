/*
 * Lets showing the keyboard for one EditText be posted or delayed, making the
 * StringUtils.showKeyboard call only when run.
 */
package com.belravo.trillian.android;

import android.widget.EditText;

/**
 * Runnable that calls StringUtils.showKeyboard for this EditText.
 */
public final class ShowKeyboardRunnable implements Runnable {
    public final EditText editText;

    public ShowKeyboardRunnable(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void run() {
        StringUtils.showKeyboard(true, this.editText, false);
    }
}
