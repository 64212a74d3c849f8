/*
 * Shows one contact's details (display name, title, department, phone, email) as tappable
 * preference rows, for the contact handed to launch(). The contact is held in a static field,
 * because launch only asks ActivityQueue to show the screen and passes nothing else, and onCreate
 * finishes at once when none is set. For a business account viewing its own contact with no
 * properties, onCreate shows a progress bar and starts a user search. The search callbacks arrive
 * while the screen is resumed and registered with ContactList; they swap in the found contact and
 * rebuild the fragment's rows through a posted Runnable.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.belravo.trillian.android.ContactList.Contact;
import com.belravo.trillian.android.ContactList.ContactListListener;

public class ContactUserInfoDetailsScreen
extends BaseActivity
implements ContactListListener {
    /**
     * Shared by launch, the activity and the static nested fragment, so there is one selected
     * contact for all instances. It is set before the activity starts and replaced when a matching
     * search result arrives.
     */
    private static Contact selectedContact;
    /**
     * Created in onCreate; both search callbacks call populateFields on it, so they rely on
     * onCreate having run.
     */
    private ContactInfoFragment infoFragment;
    /**
     * Set only when onCreate starts a search; onUserSearchCompleted acts only on a query that
     * matches it.
     */
    private String pendingQuery;
    /**
     * Looked up in onCreate and may be null if the layout lacks the view, which is why the
     * callbacks check it before hiding it.
     */
    private ProgressBar progressBar;

    /**
     * The field must be set before showActivity, because the new activity's onCreate reads it and
     * closes itself if it is null.
     */
    public static void launch(Contact c) {
        ContactUserInfoDetailsScreen.selectedContact = c;
        ActivityQueue.showActivity(ContactUserInfoDetailsScreen.class);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onContactAdded(Contact contact) {
    }

    @Override
    public void onContactFoundInSearch(Contact contact) {
        // A found contact is taken only when its group matches the selected one ignoring case and
        // its name matches exactly; any other search hit is ignored.
        if (selectedContact == null || !StringUtils.equalsIgnoreCase(selectedContact.getGroup(), contact.getGroup()) || !StringUtils.equalsSafe(selectedContact.getName(), contact.getName())) return;
        ContactUserInfoDetailsScreen.selectedContact = contact;
        // The progress bar and rows are updated inside a Runnable posted through ActivityQueue
        // rather than directly in the listener callback.
        ActivityQueue.getInstance().post(new Runnable(){

            @Override
            public void run() {
                // findViewById may return null, so the bar is checked first.
                if (ContactUserInfoDetailsScreen.this.progressBar != null) {
                    ContactUserInfoDetailsScreen.this.progressBar.setVisibility(View.GONE);
                }
                // Rebuilds every row from the contact just stored, so newly received properties
                // such as title or phone appear.
                ContactUserInfoDetailsScreen.this.infoFragment.populateFields();
            }
        });
    }

    @Override
    public void onUserSearchCompleted(String query, String result) {
        // Results for any other query are dropped, so unrelated searches do not hide the bar or
        // rebuild the rows.
        if (!StringUtils.equalsSafe(this.pendingQuery, query)) return;
        ActivityQueue.getInstance().post(new Runnable(){

            @Override
            public void run() {
                if (ContactUserInfoDetailsScreen.this.progressBar != null) {
                    ContactUserInfoDetailsScreen.this.progressBar.setVisibility(View.GONE);
                }
                // The result string is not read; the rows are rebuilt from whatever
                // selectedContact holds at that moment.
                ContactUserInfoDetailsScreen.this.infoFragment.populateFields();
            }
        });
    }

    @Override
    public void onContactListChanged() {
    }

    @Override
    public void onContactListReset() {
    }

    @Override
    public void onContactOnlineChanged(Contact contact) {
    }

    @Override
    public void onContactPresenceChanged(Contact contact) {
    }

    @Override
    public void onContactRemoved(Contact contact) {
    }

    @Override
    public void onContactRenamed(Contact contact) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a contact there is nothing to show, for example when the activity is started
        // without launch having stored one, so the screen closes before any layout is built.
        if (selectedContact == null) {
            this.finish();
            return;
        }
        this.setContentView(ResourceIds3.contactUserInfoDetailsScreen);
        ActivityBaseStuff.setupToolbar(this);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setIcon(android.R.color.transparent);
            this.getSupportActionBar().setTitle(ResourceIds4.contactInfoScreenTitle);
        }
        // A new fragment is made on each onCreate, and replace leaves it as the only fragment in
        // the container.
        this.infoFragment = new ContactInfoFragment();
        this.getSupportFragmentManager().beginTransaction().replace(ViewIds.contactInfoFragmentContainer, this.infoFragment).commit();
        this.progressBar = (ProgressBar)this.findViewById(ViewIds.contactInfoProgressBar);
        // The self-lookup below happens only for business accounts; other accounts show the
        // contact's properties as they are.
        if (TrillianAPI.GetInstance().IsBusinessAccount()) {
            // Both names are normalized and then compared ignoring case; if either normalizes to
            // null, no search is started.
            String normalizedAccount = StringUtils.normalize(TrillianAPI.GetInstance().GetAstraAccountName());
            String normalizedContactName = StringUtils.normalize(selectedContact.getName());
            // Looking at the own account without details: fetch them by searching for it
            if (normalizedAccount != null && normalizedContactName != null && StringUtils.equalsIgnoreCase(normalizedAccount, normalizedContactName) && !selectedContact.hasProperties()) {
                // Either search callback hides it again.
                this.progressBar.setVisibility(View.VISIBLE);
                // The query is stored before the search starts so that a quick completion callback
                // can already match it.
                this.pendingQuery = selectedContact.getName();
                TrillianAPI.GetInstance().UserSearchByQuery(this.pendingQuery);
            }
        }
    }

    @Override
    public void onContactListLoaded() {
    }

    @Override
    public void onAvatarUpdated2(Contact contact) {
    }

    @Override
    public void onConnectionStateChanged(boolean isConnected, boolean isConnecting) {
    }

    @Override
    public void onContactBlocked(Contact contact) {
    }

    @Override
    public void onContactAvatarChanged(Contact contact) {
    }

    @Override
    public void onContactGroupChanged(Contact contact) {
    }

    @Override
    public void onBatchOperationsComplete() {
    }

    @Override
    public void onContactIdleChanged(Contact contact) {
    }

    @Override
    public void onContactMoved(Contact contact, Contact oldContact, Contact newContact) {
    }

    @Override
    public void onContactPending(Contact contact) {
    }

    @Override
    public void onContactInfoChanged(Contact contact) {
    }

    @Override
    public void onContactAddedEvent(Contact contact) {
    }

    @Override
    public void onContactUpdated(Contact contact) {
    }

    @Override
    public void onContactDeletedEvent(Contact contact) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item falls through to finish the screen; every other item is passed
        // to the superclass.
        switch (item.getItemId()) {
            default: {
                return super.onOptionsItemSelected(item);
            }
            case android.R.id.home: 
        }
        this.finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so contact-list callbacks reach this screen
        // only while it is in the foreground.
        ContactList.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContactList.getInstance().addListener(this);
    }

    @Override
    public void onContactAlertChanged(Contact contact) {
    }

    @Override
    public void onContactAliasChanged(Contact contact, String alias, String dispName) {
    }

    @Override
    public void onContactAvatarUpdated(Contact contact) {
    }

    /**
     * Builds the detail rows in code rather than from XML, reading the outer class's static
     * selectedContact directly.
     */
    public static class ContactInfoFragment
    extends PreferenceFragmentCompatThemed {
        /**
         * Hold the rows from the latest populateFields call; the phone and email click handlers
         * read their summaries to get the number and address.
         */
        Preference emailPref;
        Preference namePref;
        Preference phonePref;
        Preference titlePref;
        Preference departmentPref;

        /**
         * Clears the screen, then adds one row for each non-empty value in a fixed order: name,
         * title, department, phone, email. An empty or missing property produces no row. It needs
         * the preference screen created in onCreate and a non-null selectedContact.
         */
        private void populateFields() {
            Context context = this.getPreferenceManager().getContext();
            PreferenceGroup rootScreen = this.getPreferenceScreen();
            // Removing everything first makes repeated calls from the search callbacks replace the
            // rows instead of duplicating them.
            rootScreen.removeAll();
            if (!StringUtils.isEmpty(ContactUserInfoDetailsScreen.selectedContact.getDisplayText())) {
                this.namePref = new Preference(context);
                this.namePref.setKey("ContactUserInfoDetailsScreenFragment.namePref");
                rootScreen.addPreference(this.namePref);
                this.namePref.setTitle(ResourceIds4.contactInfoName);
                this.namePref.setSummary((CharSequence)ContactUserInfoDetailsScreen.selectedContact.getDisplayText());
                // The name, title and department rows consume the tap and do nothing else.
                this.namePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return true;
                    }
                });
            }
            if (!StringUtils.isEmpty(ContactUserInfoDetailsScreen.selectedContact.getProperty("title"))) {
                this.titlePref = new Preference(context);
                this.titlePref.setKey("ContactUserInfoDetailsScreenFragment.titlePref");
                rootScreen.addPreference(this.titlePref);
                this.titlePref.setTitle(ResourceIds4.contactInfoTitle);
                this.titlePref.setSummary((CharSequence)ContactUserInfoDetailsScreen.selectedContact.getProperty("title"));
                this.titlePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return true;
                    }
                });
            }
            if (!StringUtils.isEmpty(ContactUserInfoDetailsScreen.selectedContact.getProperty("department"))) {
                this.departmentPref = new Preference(context);
                this.departmentPref.setKey("ContactUserInfoDetailsScreenFragment.departmentPref");
                rootScreen.addPreference(this.departmentPref);
                this.departmentPref.setTitle(ResourceIds4.contactInfoDepartment);
                this.departmentPref.setSummary((CharSequence)ContactUserInfoDetailsScreen.selectedContact.getProperty("department"));
                this.departmentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        return true;
                    }
                });
            }
            if (!StringUtils.isEmpty(ContactUserInfoDetailsScreen.selectedContact.getProperty("phone"))) {
                this.phonePref = new Preference(context);
                this.phonePref.setKey("ContactUserInfoDetailsScreenFragment.phonePref");
                rootScreen.addPreference(this.phonePref);
                this.phonePref.setTitle(ResourceIds4.contactInfoPhone);
                this.phonePref.setSummary((CharSequence)ContactUserInfoDetailsScreen.selectedContact.getProperty("phone"));
                this.phonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // Opens the dialer with the number prefilled, using a tel: URI built
                            // from the row's summary; the new-task flag is added. Any failure,
                            // such as no app handling the intent, is silently swallowed.
                            Intent i = new Intent("android.intent.action.DIAL", Uri.parse((String)("tel:" + ContactInfoFragment.this.phonePref.getSummary().toString())));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ContactInfoFragment.this.startActivity(i);
                        }
                        catch (Throwable t) {}
                        return true;
                    }
                });
            }
            if (!StringUtils.isEmpty(ContactUserInfoDetailsScreen.selectedContact.getProperty("email"))) {
                this.emailPref = new Preference(context);
                this.emailPref.setKey("ContactUserInfoDetailsScreenFragment.emailPref");
                rootScreen.addPreference(this.emailPref);
                this.emailPref.setTitle(ResourceIds4.contactInfoEmail);
                this.emailPref.setSummary((CharSequence)ContactUserInfoDetailsScreen.selectedContact.getProperty("email"));
                this.emailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            // Builds a mailto: SENDTO intent with the address also in the EMAIL
                            // extra, shown through a chooser titled from theme resources; any
                            // failure is silently swallowed.
                            Intent i = new Intent("android.intent.action.SENDTO", Uri.fromParts((String)"mailto", (String)ContactInfoFragment.this.emailPref.getSummary().toString(), null));
                            i.putExtra("android.intent.extra.EMAIL", new String[]{ContactInfoFragment.this.emailPref.getSummary().toString()});
                            ContactInfoFragment.this.startActivity(Intent.createChooser(i, ThemeResources2.getInstance().getString2(ResourceIds4.sendEmailChooserTitle)));
                        }
                        catch (Throwable t) {}
                        return true;
                    }
                });
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Context context = this.getPreferenceManager().getContext();
            // The empty preference screen is created here, so onCreatePreferences has nothing to
            // do and populateFields has a root to fill.
            this.setPreferenceScreen(this.getPreferenceManager().createPreferenceScreen(context));
            // Skips building rows when no contact is set; the activity closes itself in that case
            // anyway.
            if (ContactUserInfoDetailsScreen.selectedContact != null) {
                this.populateFields();
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }

}
