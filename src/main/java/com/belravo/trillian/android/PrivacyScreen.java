/*
 * Shows a screen for setting one contact's privacy state, in one of two modes picked in onCreate.
 * In radio mode, three mutually exclusive radio buttons choose default, block or allow, and saving
 * updates the allow and block privacy lists on the first ASTRA connection. In the other mode, the
 * layout first shows a not-supported message and a contact-list-settings request goes out;
 * setInterfaceXml later fills the layout with views parsed from XML, and saving sends them back as
 * XML. The static fields carry state across calls: launch must set account before the activity is
 * created, and instance lets setInterfaceXml reach the live screen.
 */
package com.belravo.trillian.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.view.MenuItemCompat;

public class PrivacyScreen extends BaseActivity
{
   /**
    * Menu id of the Save item: added in onPrepareOptionsMenu and matched in onOptionsItemSelected;
    * as a final field with a constant initializer it is legal as a case label.
    */
   private final int kMenuSave = 0;

   /**
    * Set in onCreate and cleared in onDestroy; while null, setInterfaceXml does nothing.
    */
   private static PrivacyScreen instance = null;

   /**
    * Static because launch passes only a class to ActivityQueue, so onCreate reads the contact
    * from here; it is not cleared on destroy.
    */
   private static ContactList.Contact account = null;

   /**
    * Assigned only in radio mode; saveAndFinish uses whether it is null to choose between the two
    * save paths.
    */
   private AppCompatRadioButton defaultRadio;

   private AppCompatRadioButton blockRadio;

   private AppCompatRadioButton allowRadio;

   /**
    * -1 means no interface XML has arrived; saveAndFinish sends a result only for a value of 0 or
    * more.
    */
   private static int interfaceId = -1;

   private LinearLayout contactListLayout;

   public static final void launch(ContactList.Contact c)
   {
      account = c;
      ActivityQueue.showActivity(PrivacyScreen.class);
   }

   /**
    * In radio mode nothing is sent if no ASTRA connection exists, but the screen still closes.
    */
   private void saveAndFinish()
   {
      if (defaultRadio != null)
      {
         ConnectionManager.Connection2 connection = ConnectionManager.getInstance().getFirstConnection("ASTRA");
         if (connection != null)
         {
            // Each choice leaves the contact on at most one list: default removes it from both,
            // block removes from allow then adds to block, and allow does the reverse.
            if (defaultRadio.isChecked())
            {
               TrillianAPI.GetInstance().PrivacyListRemove(connection.getDisplayName(), "allow", account.getName());
               TrillianAPI.GetInstance().PrivacyListRemove(connection.getDisplayName(), "block", account.getName());
            }
            else if (blockRadio.isChecked())
            {
               TrillianAPI.GetInstance().PrivacyListRemove(connection.getDisplayName(), "allow", account.getName());
               TrillianAPI.GetInstance().PrivacyListAdd(connection.getDisplayName(), "block", account.getName());
            }
            else if (allowRadio.isChecked())
            {
               TrillianAPI.GetInstance().PrivacyListRemove(connection.getDisplayName(), "block", account.getName());
               TrillianAPI.GetInstance().PrivacyListAdd(connection.getDisplayName(), "allow", account.getName());
            }
         }
      }
      else if (contactListLayout.getChildCount() > 0 && interfaceId >= 0)
      {
         TrillianAPI.GetInstance().InterfaceResult(interfaceId, InterfaceXmlProcessor.getInstance().toXml(contactListLayout));
      }

      try
      {
         finish();
      } catch (Throwable e) { }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         // Up closes without saving.
         case android.R.id.home:
            finish();
            return (true);

         case kMenuSave:
            saveAndFinish();
            return (true);

         default:
            return (super.onOptionsItemSelected(item));
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      super.onPrepareOptionsMenu(menu);

      // Adds the Save item, which onOptionsItemSelected routes to saveAndFinish.
      MenuItemCompat.setShowAsAction(menu.add(0, kMenuSave, 0, getResources().getText(ResourceIds4.menuSave)), 1);
      return (true);
   }

   /**
    * May be called off the UI thread; if no screen is live, the XML is dropped and interfaceId
    * stays unchanged.
    */
   public static final void setInterfaceXml(final int interfaceId, final String xml)
   {
      Activity activity = instance;
      if (activity != null)
      {
         PrivacyScreen.interfaceId = interfaceId;

         activity.runOnUiThread(new Runnable()
         {
            public void run()
            {
               // Checked again because the activity can be destroyed between posting and running.
               if (instance != null)
               {
                  // Clears earlier content, such as the not-supported message, before adding the
                  // parsed views.
                  instance.contactListLayout.removeAllViews();
                  try
                  {
                     InterfaceXmlProcessor.getInstance().parseXml(instance, null, null, interfaceId, xml, false, instance.contactListLayout);
                  }
                  catch (Throwable e)
                  {
                     // A parse failure is only logged, so the layout may be empty or partly
                     // filled.
                     LogFile.GetInstance().Write("PrivacyScreen.SetInterfaceXML() Exception: " + e.toString());
                  }
               }
            }
         });
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(ResourceIds3.layoutPrivacyScreen);
      ActivityBaseStuff.setupToolbar(this);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeAsUpIndicator(android.R.color.transparent);
      getSupportActionBar().setTitle(ResourceIds4.titlePrivacy);

      instance = this;
      contactListLayout = (LinearLayout) findViewById(ResourceIds2.resId2131427599);

      // Reset so an id received for an earlier screen is not sent back from this one.
      interfaceId = -1;

      if (account != null)
      {
         // Radio mode needs server protocol version 12 or higher and ASTRA enabled for the
         // contact's service.
         if (TrillianAPI.GetInstance().GetServerProtocolVersion() >= 12 && StringUtils.isServiceEnabled("ASTRA", account.getServiceName()))
         {
            defaultRadio = (AppCompatRadioButton) findViewById(ResourceIds2.resId2131427598);
            blockRadio = (AppCompatRadioButton) findViewById(ResourceIds2.resId2131427596);
            allowRadio = (AppCompatRadioButton) findViewById(ResourceIds2.resId2131427597);

            // Keep the three radio buttons mutually exclusive
            defaultRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
               @Override
               public void onCheckedChanged(CompoundButton compoundButton, boolean b)
               {
                  // Reacts only to checking, so the setChecked(false) calls made by the other
                  // listeners do not cascade.
                  if (b)
                  {
                     blockRadio.setChecked(false);
                     allowRadio.setChecked(false);
                  }
               }
            }
            );

            blockRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
               @Override
               public void onCheckedChanged(CompoundButton compoundButton, boolean b)
               {
                  if (b)
                  {
                     defaultRadio.setChecked(false);
                     allowRadio.setChecked(false);
                  }
               }
            }
            );

            allowRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
               @Override
               public void onCheckedChanged(CompoundButton compoundButton, boolean b)
               {
                  if (b)
                  {
                     defaultRadio.setChecked(false);
                     blockRadio.setChecked(false);
                  }
               }
            }
            );

            // Neither list gives default; allow is tested before block, so a contact reported as
            // both allowed and blocked shows allow.
            if (!ContactList.getInstance().isAllowed(account) && !ContactList.getInstance().isBlocked(account))
            {
               defaultRadio.setChecked(true);
            }
            else if (ContactList.getInstance().isAllowed(account))
            {
               allowRadio.setChecked(true);
            }
            else if (ContactList.getInstance().isBlocked(account))
            {
               blockRadio.setChecked(true);
            }
         }
         else
         {
            // Other mode: the radio fields stay null, so saveAndFinish takes the interface path.
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView tv = (TextView) vi.inflate(ResourceIds3.layoutListItem, contactListLayout, false);
            tv.setText(ThemeResources2.getInstance().getString2(ResourceIds4.errorNotSupported));
            contactListLayout.removeAllViews();
            contactListLayout.addView(tv);

            TrillianAPI.GetInstance().ContactlistSettings(account.getAccountName(), account.getServiceName(), account.getName());
         }
      }
   }

   @Override
   public void onDestroy()
   {
      // Cleared before the superclass call so setInterfaceXml stops posting work to this activity.
      instance = null;
      super.onDestroy();
   }

}
