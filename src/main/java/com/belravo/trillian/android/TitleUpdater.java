/*
 * Fills the message window's toolbar with the chat partner's name, status icon, status line and
 * avatar, and is posted as a Runnable. In single-pane layouts the title becomes the action bar's
 * custom view and a NavIconRunnable is posted to badge the back icon; in dual-pane layouts the
 * title layout is added to the toolbar itself. The layout is inflated only when the toolbar holds
 * no Contact_Name view, and a TitleClickListener on it opens contact details. Any exception ends
 * the update silently.
 */
package com.belravo.trillian.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Hashtable;

import com.belravo.trillian.android.MessageWindows.MessageWindow;


public final class TitleUpdater implements Runnable {
    public final MessageWindowActivity fragment;

    public TitleUpdater(MessageWindowActivity messageWindow) {
        this.fragment = messageWindow;
    }

    private void updateTitle() {
        MessageWindowActivity messageWindow = this.fragment;
        try {
            if (messageWindow.activity == null) {
                return;
            }
            // Resource flag choosing the action-bar title (false) or the in-toolbar title (true).
            boolean dualPane = messageWindow.activity.getResources().getBoolean(R.bool.dual_pane);
            if (!dualPane) {
                messageWindow.activity.getSupportActionBar().setTitle((CharSequence) null);
                messageWindow.activity.getSupportActionBar().setSubtitle((CharSequence) null);
                messageWindow.activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
                messageWindow.activity.getSupportActionBar().setCustomView((View) null);
                Toolbar toolbar = messageWindow.toolbar;
                if (toolbar != null) {
                    // Records the toolbar's navigation content inset in selectedIndex only while
                    // it is still negative, so the first value is kept.
                    if (messageWindow.selectedIndex < 0) {
                        messageWindow.selectedIndex = toolbar.getContentInsetStartWithNavigation();
                    }
                    messageWindow.toolbar.setClipChildren(false);
                    // Posted rather than run now, so the badge work happens after the action bar
                    // changes above have been applied.
                    messageWindow.toolbar.post(new NavIconRunnable(this));
                }
            } else {
                messageWindow.toolbar.setTitle((CharSequence) null);
            }
            // No Contact_Name view means the toolbar has no title layout yet, so one is inflated
            // below; otherwise the existing child views are reused.
            TextView nameView = (TextView) messageWindow.toolbar.findViewById(R.id.Contact_Name);
            ContactListTreeHelper.StatusIcon statusIcon = (ContactListTreeHelper.StatusIcon) messageWindow.toolbar.findViewById(R.id.Contact_StatusIcon);
            TextView statusMessageView = (TextView) messageWindow.toolbar.findViewById(R.id.Contact_StatusMessage);
            ContactListTreeHelper.AvatarImageView avatarImageView = (ContactListTreeHelper.AvatarImageView) messageWindow.toolbar.findViewById(R.id.Contact_Avatar);
            if (nameView == null) {
                // Inflated with attachToRoot false, so it gets toolbar layout params but is
                // attached only by the branch below.
                View titleView = LayoutInflater.from(messageWindow.getContext()).inflate(R.layout.message_window_title, messageWindow.toolbar, false);
                nameView = (TextView) titleView.findViewById(R.id.Contact_Name);
                statusIcon = (ContactListTreeHelper.StatusIcon) titleView.findViewById(R.id.Contact_StatusIcon);
                statusMessageView = (TextView) titleView.findViewById(R.id.Contact_StatusMessage);
                avatarImageView = (ContactListTreeHelper.AvatarImageView) titleView.findViewById(R.id.Contact_Avatar);
                if (!dualPane) {
                    messageWindow.activity.getSupportActionBar().setDisplayShowCustomEnabled(true);
                    messageWindow.activity.getSupportActionBar().setCustomView(titleView);
                    ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
                    if (layoutParams != null) {
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        titleView.setLayoutParams(layoutParams);
                    }
                } else {
                    messageWindow.toolbar.addView(titleView);
                }
                View spinnerView = titleView.findViewById(R.id.ReconnectSpinner);
                // dividerView holds the reconnect spinner, VISIBLE (0) while the API reports
                // reconnecting and GONE (8) otherwise; this is set only when the layout is
                // inflated.
                messageWindow.dividerView = spinnerView;
                if (spinnerView != null) {
                    spinnerView.setVisibility(TrillianAPI.GetInstance().IsInReconnectingState() ? 0 : 8);
                }
                titleView.setOnClickListener(new TitleClickListener(this));
            }
            // Width from the avatar's parent layout params, used as the size for both the status
            // icon and the avatar load.
            int avatarWidth = ((ViewGroup) avatarImageView.getParent()).getLayoutParams().width;
            MessageWindow session = messageWindow.messageWindow;
            if (session == null) {
                return;
            }
            String displayName = session == null ? null : session.contact.getDisplayName(null);
            ContactList.Contact contact = messageWindow.messageWindow.contact;
            String formattedName = CountryDialCodes.formatInternational(displayName, contact.getName());
            // Style 1 is Typeface.BOLD, keeping the current font family.
            nameView.setTypeface(nameView.getTypeface(), 1);
            nameView.setText(formattedName);
            nameView.setVisibility(nameView.getText().length() > 0 ? 0 : 8);
            nameView.requestLayout();
            statusIcon.setVisibility(View.VISIBLE);
            ContactList.Contact iconContact = messageWindow.messageWindow.contact;
            statusIcon.setStatus(true, avatarWidth, iconContact.getStatus(), iconContact.isGroupChat());
            // A separate try, so a failure building the status line or avatar leaves the name and
            // status icon already set.
            try {
                ContactList.Contact statusContact = messageWindow.messageWindow.contact;
                String status = statusContact.getStatusDetail();
                // An away contact shows only its status detail; anyone else gets detail, title and
                // department joined with " | ", skipping blanks. With no detail, title "Engineer"
                // and department "Sales" the result is "Engineer | Sales".
                if (StringUtils.safeEquals(statusContact.getStatus(), "away")) {
                    status = messageWindow.messageWindow.contact.getStatusDetail();
                } else {
                    if (status == null) {
                        status = "";
                    }
                    String title = StringUtils.trimOrEmpty(messageWindow.messageWindow.contact.getProperty("title"));
                    String department = StringUtils.trimOrEmpty(messageWindow.messageWindow.contact.getProperty("department"));
                    if (StringUtils.nullIfBlank(title) != null) {
                        String separator = status.length() > 0 ? " | " : "";
                        status = status + separator + title;
                    }
                    if (StringUtils.nullIfBlank(department) != null) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(status);
                        sb.append((status == null || status.length() <= 0) ? "" : " | ");
                        sb.append(department);
                        status = sb.toString();
                    }
                    // Phone-number contacts without a status show their formatted number instead.
                    if (status.length() <= 0 && contact.getName().charAt(0) == '+' && !StringUtils.isSameNumber(contact.getName(), contact.getDisplayName(null))) {
                        String address = contact.getName();
                        status = CountryDialCodes.formatInternational(address, address);
                    }
                }
                statusMessageView.setText(status);
                // An empty status hides the line (8 is GONE) so the name can take its space.
                statusMessageView.setVisibility(statusMessageView.getText().length() > 0 ? 0 : 8);
                ContactListTreeHelper.loadAvatar(avatarImageView, true, contact, ContactListTreeView.resolveAvatarContact(contact), formattedName, avatarWidth, true, false);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void run() {
        // Delegates to updateTitle so the whole refresh can be posted to a view or handler.
        updateTitle();
    }
}
