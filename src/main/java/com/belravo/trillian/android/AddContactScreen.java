/*
 * Collects the connections that can add contacts and fills the medium spinner with them in a
 * sorted order, followed by an optional phone-number entry. It then adds the handle typed in
 * either as a contact on the chosen connection or as a phone contact on the first ASTRA
 * connection. fillMediumLists builds three parallel vectors (connections, display labels, network
 * ids). Spinner positions index into these vectors, so position i is the connection at mediums[i],
 * and the position just past the last connection is the phone entry. setEditTarget must run before
 * the activity starts for onCreate to prefill an existing entry.
 */
package com.belravo.trillian.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;

import java.util.Locale;
import java.util.Vector;

public class AddContactScreen extends BaseActivity {
   Spinner accountSpinner;
   /**
    * Static so setEditTarget can set them before the activity exists. onCreate reads them to
    * prefill the form, and addContact compares against them to spot an unchanged group chat.
    */
   private static ContactList.Contact editEntry;
   private static ConnectionManager.Connection2 editMedium;
   private EditText handleEdit;
   private TextView hintText;
   private EditText nicknameEdit;
   private Spinner mediumSpinner;
   private ContactGroupView groupView;
   /**
    * Holds network ids parallel to the spinner entries, not the visible labels; updateForSelection
    * derives the handle hint from them.
    */
   private String[] spinnerLabels;
   private final int flags = 0;
   /**
    * Connections in spinner order, so spinner position i selects mediums.elementAt(i); a spinner
    * position equal to its size means the phone entry.
    */
   Vector mediums = new Vector();

   /**
    * Stores the entry to edit and its connection in the static fields, then asks ActivityQueue to
    * open this screen, whose onCreate will read them.
    */
   public static final void setEditTarget(ContactList.Contact target, ConnectionManager.Connection2 medium) {
      editEntry = target;
      editMedium = medium;
      ActivityQueue.showActivity(AddContactScreen.class);
   }

   /**
    * Rebuilds the vectors and rebinds the spinner; the visible labels go to the adapter, and the
    * parallel network ids go to spinnerLabels.
    */
   private void refreshMediumSpinner() {
      String[] netArray = null;
      this.spinnerLabels = null;
      Vector labels = new Vector();
      Vector networks = new Vector();
      fillMediumLists(this.mediums, labels, networks);
      if (labels.size() > 0) {
         this.spinnerLabels = new String[networks.size()];
         networks.copyInto(this.spinnerLabels);
         netArray = new String[labels.size()];
         labels.copyInto(netArray);
      } else {
         netArray = new String[0];
         this.spinnerLabels = netArray;
      }
      ArrayAdapter aa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, netArray);
      aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.mediumSpinner.setAdapter(aa);
      // When the only entry has network "ASTRA" there is nothing to choose, so the spinner is
      // hidden.
      if (this.spinnerLabels.length == 1) {
         boolean onlyAstra = StringUtils.stringsEqual(this.spinnerLabels[0], "ASTRA");
         if (onlyAstra) {
            this.mediumSpinner.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Clears all three vectors, then keeps connections that are online and whose network supports
    * adding contacts. Each is inserted sorted by the network's rank in the supported medium list,
    * then by lowercase display name. Finally it builds one label and one network id per kept
    * connection, plus the phone entry when ASTRA is available.
    */
   public static void fillMediumLists(Vector mediums, Vector labels, Vector networks) {
      mediums.removeAllElements();
      labels.removeAllElements();
      networks.removeAllElements();
      String[] mediumOrder = TrillianAPI.GetInstance().GetSupportedMediumsWithAstra();
      int size = ConnectionManager.getInstance().getConnectionCount();
      int next = 0;
      while (true) {
         int index = next;
         if (index >= size) {
            break;
         }
         ConnectionManager.Connection2 medium = ConnectionManager.getInstance().getConnectionAt(index);
         if (TrillianAPI.GetInstance().IsAddContactSupportedMedium(medium.getNetwork()) && medium.isOnline()) {
            // Sorted insert: by position in the supported medium list, then by display name
            boolean inserted = false;
            int count = mediums.size();
            int insertAt = 0;
            while (insertAt < count && !inserted) {
               ConnectionManager.Connection2 compare = (ConnectionManager.Connection2)mediums.elementAt(insertAt);
               // diff < 0 means the existing entry's network ranks earlier. Example with order [A,
               // B], list [A:bob, B:x] and new B:amy: at A, diff = 0 - 1 = -1, so skip; at B, diff
               // = 0, so the run scan runs.
               int diff = StringUtils.indexOfString(mediumOrder, compare.getNetwork()) - StringUtils.indexOfString(mediumOrder, medium.getNetwork());
               if (diff <= 0) {
                  if (diff != 0) {
                     insertAt++;
                     continue;
                  }
                  // Walks the run of same-network entries and inserts before the first whose name
                  // sorts after the new one. For example, new A:amy before A:bob gives [A:amy,
                  // A:bob, B:x].
                  for (; insertAt < count; insertAt++) {
                     ConnectionManager.Connection2 runEntry = (ConnectionManager.Connection2)mediums.elementAt(insertAt);
                     if (!StringUtils.stringsEqual(runEntry.getNetwork(), medium.getNetwork())) {
                        break;
                     }
                     int comp = StringUtils.compareStrings(runEntry.getDisplayName().toLowerCase(Locale.US), medium.getDisplayName().toLowerCase(Locale.US));
                     if (comp > 0) {
                        mediums.insertElementAt(medium, insertAt);
                        inserted = true;
                        break;
                     }
                  }
                  // The increment is harmless, because inserted now stops the outer loop.
                  if (inserted) {
                     insertAt++;
                     continue;
                  }
                  // No larger name was found, so insertAt points just past the run and the new
                  // connection ends it.
                  mediums.insertElementAt(medium, insertAt);
               } else {
                  // The existing entry's network ranks later, so the new connection goes before
                  // it.
                  mediums.insertElementAt(medium, insertAt);
               }
               inserted = true;
               break;
            }
            // Reached when every existing entry ranks earlier, or the list is empty.
            if (!inserted) {
               mediums.addElement(medium);
            }
         }
         next = index + 1;
      }
      int sizeNetworks = mediums.size();
      for (int i = 0; i < sizeNetworks; i++) {
         ConnectionManager.Connection2 connection = (ConnectionManager.Connection2)mediums.elementAt(i);
         labels.addElement(connection.getDisplayName() + " " + ThemeResources2.getInstance().getString2(ResourceIds4.viaLabel) + " " + ThemeResources2.getInstance().localizeNetworkLabel(connection.getNetwork()));
         networks.addElement(connection.getNetwork());
      }
      // The phone entry gets a label and network id but no connection, which makes labels and
      // networks one longer than mediums.
      if (TrillianAPI.GetInstance().GetCurrentAstraAccount().isAstraAvailable()) {
         labels.add(ThemeResources2.getInstance().getString2(ResourceIds4.astraByPhoneLabel));
         networks.addElement("ASTRA_BY_PHONE");
      }
   }

   // The entry after the last connection is the Astra by phone one
   private boolean isAstraSelected() {
      return this.mediums.size() == this.mediumSpinner.getSelectedItemPosition();
   }

   private void updateForSelection() {
      // Any failure, such as a -1 position on an empty spinner, just leaves the hint unchanged.
      try {
         this.handleEdit.setHint(StringUtils.getHintFor(this.spinnerLabels[this.mediumSpinner.getSelectedItemPosition()]));
      } catch (Throwable th) {
      }
      // The phone entry uses the country spinner instead of the hint and group picker; ordinary
      // connections swap them back.
      if (isAstraSelected()) {
         this.accountSpinner.setVisibility(View.VISIBLE);
         this.hintText.setVisibility(View.GONE);
         this.groupView.setVisibility(View.GONE);
      } else {
         this.accountSpinner.setVisibility(View.GONE);
         this.hintText.setVisibility(View.VISIBLE);
         this.groupView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * First normalizes with no country only to check that something was typed. It then normalizes
    * again with the selected country's dial and ISO codes, and adds "@" plus the cleaned account
    * name when the account uses a domain suffix. Returns false without a message when no country
    * is selected or no ASTRA connection exists.
    */
   public boolean addAstraContact() {
      String normPhone = PhoneInviteHelper.normalizePhone(null, null, this.handleEdit.getText().toString());
      if (normPhone != null && normPhone.length() > 0) {
         int selAcc = this.accountSpinner.getSelectedItemPosition();
         if (selAcc >= 0) {
            CountryDialCodes.CountryCode code = (CountryDialCodes.CountryCode)this.accountSpinner.getSelectedItem();
            String cleaned_handle = PhoneInviteHelper.normalizePhone(code.dialCode, code.isoCode, this.handleEdit.getText().toString());
            if (TrillianAPI.GetInstance().GetCurrentAstraAccount().hasDomainSuffix()) {
               String domain_name = StringUtils.cleanAccountName(TrillianAPI.GetInstance().GetAstraAccountName());
               if (domain_name != null) {
                  cleaned_handle = cleaned_handle + "@" + domain_name;
               }
            }
            ConnectionManager.Connection2 astra = ConnectionManager.getInstance().getFirstConnection("ASTRA");
            if (astra != null) {
               TrillianAPI.GetInstance().AddContact(astra.getNetwork(), astra.getDisplayName(), cleaned_handle, this.nicknameEdit.getText().toString(), astra.getIdentity(), null, false);
               try {
                  // finish only schedules closing, so the lookup and auth dialog below still run.
                  finish();
               } catch (Throwable th) {
               }
               // When the contact can be found right after AddContact, its message window is
               // opened and the authorization dialog is shown.
               ContactList.Contact added = ContactList.getInstance().lookupContact(astra.getIdentity(), astra.getNetwork(), cleaned_handle);
               if (added != null) {
                  MessageWindows.MessageWindow addWindow = MessageWindows.getInstance().getOrOpenWindow(added);
                  addWindow.showAuthDialog();
               }
               return true;
            }
            return false;
         }
         return false;
      }
      ActivityQueue.showMessage(ThemeResources2.getInstance().getString2(ResourceIds4.enterPhoneMessage));
      return false;
   }

   /**
    * Trims the handle, and takes the group and multi-chat flag from the group picker when one is
    * selected. Returns false with a message for an empty handle, and false silently when no medium
    * is selected.
    */
   public boolean addContact() {
      String handle = StringUtils.trimOrNull(this.handleEdit.getText().toString());
      String group = null;
      boolean is_multi_chat = false;
      ContactList.Contact selectedGroup = this.groupView.getSelectedEntry();
      if (selectedGroup != null) {
         group = selectedGroup.getLabelText();
         is_multi_chat = selectedGroup.isMultiChat();
      }
      if (handle != null && handle.length() > 0) {
         int selAcc = this.mediumSpinner.getSelectedItemPosition();
         if (selAcc >= 0) {
            // Only reached for non-phone positions, which onOptionsItemSelected ensures, so the
            // index stays within mediums.
            ConnectionManager.Connection2 connection = (ConnectionManager.Connection2)this.mediums.elementAt(selAcc);
            // When editing a group chat on the same connection with the handle unchanged, the
            // nickname is sent to its open window instead of adding the contact again; without an
            // open window nothing is sent.
            if (editEntry != null && editEntry.isGroupChat() && editMedium == connection && StringUtils.stringsEqual(editEntry.getName(), handle)) {
               MessageWindows.MessageWindow mw = MessageWindows.getInstance().findWindowFor(editEntry);
               if (mw != null) {
                  TrillianAPI.GetInstance().GroupChatAdd(mw.getWindowId(), this.nicknameEdit.getText().toString());
               }
            } else {
               TrillianAPI.GetInstance().AddContact(connection.getNetwork(), connection.getDisplayName(), handle, this.nicknameEdit.getText().toString(), connection.getIdentity(), group, is_multi_chat);
               ContactList.Contact added = ContactList.getInstance().lookupContact(connection.getIdentity(), connection.getNetwork(), handle);
               if (added != null) {
                  MessageWindows.MessageWindow addWindow = MessageWindows.getInstance().getOrOpenWindow(added);
                  addWindow.showAuthDialog();
               }
            }
            try {
               finish();
            } catch (Throwable th) {
            }
            return true;
         }
         return false;
      }
      ActivityQueue.showMessage(ThemeResources2.getInstance().getString2(ResourceIds4.selectMediumMessage));
      return false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(ResourceIds3.layoutAddContact);
      ActivityBaseStuff.setupToolbar(this);
      getActionBarCompat().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
      getActionBarCompat().setTitle(ResourceIds4.addContactTitle);
      getActionBarCompat().setDisplayHomeAsUpEnabled(true);
      this.handleEdit = (EditText)findViewById(ResourceIds2.addContactHandle);
      this.nicknameEdit = (EditText)findViewById(ResourceIds2.addContactNickname);
      this.mediumSpinner = (Spinner)findViewById(ResourceIds2.addContactMedium);
      this.groupView = (ContactGroupView)findViewById(ResourceIds2.addContactGroup);
      this.accountSpinner = (Spinner)findViewById(ResourceIds2.addContactCountry);
      this.hintText = (TextView)findViewById(ResourceIds2.addContactHint);
      // Each selection refreshes the hint and visibility. The size check skips the phone entry,
      // which has no connection whose groups could be listed.
      this.mediumSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
         public void onItemSelected(AdapterView parent, View view, int position, long id) {
            AddContactScreen.this.updateForSelection();
            if (AddContactScreen.this.mediums.size() > position) {
               AddContactScreen.this.groupView.populate(((ConnectionManager.Connection2)AddContactScreen.this.mediums.elementAt(position)).getIdentity());
            }
         }

         public void onNothingSelected(AdapterView parent) {
         }
      });
      ArrayAdapter aa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, CountryDialCodes.getDefaultCountries());
      aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.accountSpinner.setAdapter(aa);
      int default_index = CountryDialCodes.findDefaultCountryIndex();
      // A negative result from the country lookup falls back to the first country.
      if (default_index <= 0) {
         default_index = 0;
      }
      this.accountSpinner.setSelection(default_index);
      // Must run before the edit-target matching below, which searches the freshly built mediums
      // vector.
      refreshMediumSpinner();
      if (editEntry != null) {
         this.handleEdit.setText(editEntry.getName());
         this.groupView.populate(editEntry.getService());
         if (editMedium != null) {
            // Matches the edit connection by identity (==) against the rebuilt list; if it is no
            // longer listed, the spinner keeps its default selection.
            int mediumIndex = -1;
            int size = this.mediums.size();
            int i = 0;
            while (true) {
               if (i < size) {
                  if (this.mediums.elementAt(i) != editMedium) {
                     i++;
                  } else {
                     mediumIndex = i;
                     break;
                  }
               } else {
                  break;
               }
            }
            if (mediumIndex >= 0) {
               this.mediumSpinner.setSelection(mediumIndex);
            }
         }
      }
      // Applies hint and visibility immediately for the initial selection rather than relying on
      // the listener alone.
      updateForSelection();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      super.onPrepareOptionsMenu(menu);
      // Adds the Save item with id 0, which onOptionsItemSelected handles, and keeps it always on
      // the action bar.
      MenuItemCompat.setShowAsAction(menu.add(0, 0, 0, getResources().getText(ResourceIds4.saveLabel)), MenuItem.SHOW_AS_ACTION_ALWAYS);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            return true;
         case 0:
            // Chooses the add path by spinner position; the boolean results are ignored, since
            // failures either show their own message or do nothing.
            if (isAstraSelected()) {
               addAstraContact();
               return true;
            }
            addContact();
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }
}
