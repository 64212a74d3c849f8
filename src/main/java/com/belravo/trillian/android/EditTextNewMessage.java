/*
 * Lets soft keyboards commit images or files into the message field, and runs the message bar's
 * mention and bot-list checks whenever the caret or selection moves. The owning NewMessageBar must
 * be attached through SetNewMessageBar before the keyboard opens an input connection; without it
 * no content MIME types are offered and the field acts as a plain edit text. Content the keyboard
 * commits goes through the wrapped connection's listener, which turns the content URI into a
 * file-sending request on the bar.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.os.BuildCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public class EditTextNewMessage extends AppCompatEditText {

    public EditTextNewMessage(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    private NewMessageBar messageBar;

    public void SetNewMessageBar(NewMessageBar value) {
        messageBar = value;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        if (messageBar != null) {
            // Clearing this flag lets the keyboard offer the editor's action on its enter key
            // instead of only inserting a newline.
            if ((editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }

            // Any throwable from the permission checks or the wrapping falls through to returning
            // the plain connection, so typing keeps working.
            try {
                // With file transfer allowed, images and any other type are accepted; with only
                // local storage allowed, just images; with neither, the unwrapped connection is
                // returned, so the keyboard sees no content MIME types.
                if (MediaFileCache.getInstance().isFileTransferAllowed(messageBar.wnd_.getContact(), null)) {
                    EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/*", "*/*"});
                } else if (MediaFileCache.getInstance().isLocalStorageAllowed(messageBar.wnd_.getContact(), null)) {
                    EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/*"});
                } else {
                    return ic;
                }
                final InputConnection ric = InputConnectionCompat.createWrapper(ic, editorInfo,
                        new EzInputIIM_IContentInfoCompatListener());
                return ric;
            } catch (Throwable ignore) {
            }
        }

        return ic;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // Each check has its own try, so a failure in the mention check does not skip the bot-list
        // check, and neither failure escapes this framework callback.
        try {
            if (messageBar != null) messageBar.CheckForMentionsInput();
        } catch (Throwable ex) {
        }

        try {
            if (messageBar != null) messageBar.CheckForTrillianBotServiceListInput();
        } catch (Throwable ex) {
        }
    }

    /**
     * Reads the outer messageBar at commit time rather than capturing it, so it uses whichever bar
     * is attached then.
     */
    private class EzInputIIM_IContentInfoCompatListener implements InputConnectionCompat.OnCommitContentListener {

        @Override
        public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
            // flag 1: the keyboard granted read permission on the content URI
            if (BuildCompat.isAtLeastNMR1()
                    && (flags & 1) != 0) {
                // If the grant cannot be taken, returning false reports the content as not
                // accepted.
                try {
                    inputContentInfo.requestPermission();
                } catch (Exception e) {
                    return false; // return false if failed
                }
            }

            NewMessageBar.AddSendingOfFileElementRequest(messageBar, messageBar.wnd_, inputContentInfo.getContentUri(), null, null, true, false, null, false);

            // The read grant is dropped as soon as the send request call returns.
            inputContentInfo.releasePermission();
            return true; // return true if succeeded
        }
    }
}
