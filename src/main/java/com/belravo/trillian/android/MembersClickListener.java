package com.belravo.trillian.android;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.belravo.trillian.android.MessageWindows.MessageWindow;

public final class MembersClickListener implements Preference.OnPreferenceClickListener {

    public final Activity activity;

    public MembersClickListener(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Prefers the current chat session. Otherwise it finds or creates a window for the current
     * contact. If that throws, the session is null but the screen still opens. The statics must be
     * set before openGroupInfo.
     */
    @Override
    public boolean onPreferenceClick(Preference p) {
        MessageWindow chat = ContactUserInfoDetailsFragment.currentChat;
        if (chat != null) {
            GroupChatInfoFragment.session = chat;
            GroupChatInfoFragment.chat = chat.contact;
            GroupChatInfoFragment.openGroupInfo(activity);
            return true;
        }
        ContactList.Contact contact = ContactUserInfoDetailsFragment.currentContact;
        if (contact != null) {
            GroupChatInfoFragment.chat = contact;
            try {
                GroupChatInfoFragment.session = MessageWindows.getInstance()
                        .findWindow(contact);
                if (GroupChatInfoFragment.session == null) {
                    GroupChatInfoFragment.session = MessageWindows
                            .getInstance().createWindow(contact, true);
                }
            } catch (Throwable t) {
                GroupChatInfoFragment.session = null;
            }
            GroupChatInfoFragment.openGroupInfo(activity);
        }
        return true;
    }
}
