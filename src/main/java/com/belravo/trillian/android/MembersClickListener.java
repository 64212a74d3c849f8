/*
 * Opens the group chat info screen, passing a chat session and a fallback contact through
 * GroupChatInfoFragment's static fields, which are set before openGroupChatInfo is called.
 */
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

    @Override
    public boolean onPreferenceClick(Preference p) {
        // An open chat comes first: its window and its contact are passed on directly.
        MessageWindow chat = ContactUserInfoDetailsFragment.currentChat;
        if (chat != null) {
            GroupChatInfoFragment.chatSession = chat;
            GroupChatInfoFragment.fallbackContact = chat.contact;
            GroupChatInfoFragment.openGroupChatInfo(activity);
            return true;
        }
        // With neither a chat nor a contact, nothing opens but the click is still consumed.
        ContactList.Contact contact = ContactUserInfoDetailsFragment.currentContact;
        if (contact != null) {
            GroupChatInfoFragment.fallbackContact = contact;
            // An existing window is looked up and one is created if none exists. Any failure
            // leaves the session null while the fallback contact is still passed.
            try {
                GroupChatInfoFragment.chatSession = MessageWindows.getInstance()
                        .findWindow(contact);
                if (GroupChatInfoFragment.chatSession == null) {
                    GroupChatInfoFragment.chatSession = MessageWindows
                            .getInstance().createWindow(contact, true);
                }
            } catch (Throwable t) {
                GroupChatInfoFragment.chatSession = null;
            }
            GroupChatInfoFragment.openGroupChatInfo(activity);
        }
        return true;
    }
}
