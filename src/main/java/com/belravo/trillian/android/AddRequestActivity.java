/*
 * Shows pending contact requests and pinned message windows in a multiple-choice list, and
 * authorizes or rejects the checked rows in one step. onCreate builds the rows on a background
 * thread, pending requests first and then pinned windows, and hands them to populateRequestList,
 * which installs the adapter on the UI thread. The accept and deny handlers read the checked
 * positions back through the adapter, act on each row by its kind and then close the screen.
 * ItemGroupView lets a row layout report its checked state through its own check box.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AddRequestActivity extends ListActivityBase {
   private Button acceptButton;
   private Button denyButton;
   private LayoutInflater inflater;

   /**
    * Builds the adapter on the calling thread, which is the background worker, and posts only the
    * ListView changes to the UI thread.
    */
   private final void populateRequestList(ArrayList selections) {
      final ArrayAdapter listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, selections) {
         @Override
         public View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows already carry a holder in their tag, so only newly inflated rows look
            // up their label and icon.
            if (convertView == null) {
               view = (ViewGroup)AddRequestActivity.this.inflater.inflate(ResourceIds3.layoutRequestItem, parent, false);
               ListViewHolder holder = new ListViewHolder();
               holder.label = (TextView)view.findViewById(ResourceIds2.requestItemLabel);
               holder.icon = (ImageView)view.findViewById(ResourceIds2.requestItemIcon);
               view.setTag(holder);
            }
            ListRow request = (ListRow)getItem(pos);
            ListViewHolder holderInstance = (ListViewHolder)view.getTag();
            // A request row takes its icon from the network of the connection found by the
            // request's type. A pinned-window row uses its contact's group as the network key.
            if (request.request != null) {
               holderInstance.label.setText(request.request.getName());
               holderInstance.icon.setImageResource(ContactStatus.getMediumTypeId(ConnectionManager.getInstance().findConnectionById(request.request.getType()).getNetwork()));
            } else if (request.contact != null) {
               holderInstance.label.setText(request.contact.getContact().getName());
               holderInstance.icon.setImageResource(ContactStatus.getMediumTypeId(request.contact.getContact().getGroup()));
            }
            return view;
         }
      };
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Multiple-choice mode is what makes getCheckItemIds in the button handlers return the
            // checked rows.
            AddRequestActivity.this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            AddRequestActivity.this.getListView().setAdapter(listAdapter);
         }
      });
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(ResourceIds3.layoutAddRequest);
      ActivityBaseStuff.setupToolbar(this);
      getActionBarCompat().setDisplayHomeAsUpEnabled(true);
      getActionBarCompat().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
      getActionBarCompat().setTitle(ResourceIds4.addRequestTitle);
      this.inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.acceptButton = (Button)findViewById(ResourceIds2.addRequestAccept);
      this.denyButton = (Button)findViewById(ResourceIds2.addRequestDeny);
      // The buttons stay disabled until a selection or click handler reports checked rows.
      this.acceptButton.setEnabled(false);
      this.denyButton.setEnabled(false);
      this.acceptButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // ArrayAdapter uses the position as item id, so each checked id is cast back to a
            // position in the adapter.
            long[] checked = AddRequestActivity.this.getListView().getCheckItemIds();
            if (checked != null && checked.length > 0) {
               int i = 0;
               while (i < checked.length) {
                  ListRow request = (ListRow)AddRequestActivity.this.getListView().getAdapter().getItem((int)checked[i]);
                  // Pending requests are authorized by their type and name and then dropped from
                  // the pending list. Pinned windows are authorized through the connection
                  // matching the contact's group and window display name, then unpinned and
                  // closed.
                  if (request.request != null) {
                     TrillianAPI.GetInstance().ContactlistAuthorize(request.request.getType(), request.request.getName(), "accept");
                     MessageWindows.getInstance().removePendingRequest(request.request.getType(), request.request.getName());
                  } else if (request.contact != null) {
                     ConnectionManager.Connection2 conn = ConnectionManager.getInstance().findConnection(request.contact.getContact().getGroup(), request.contact.getDisplayName());
                     TrillianAPI.GetInstance().ContactlistAuthorize(conn.getDisplayName(), request.contact.getContact().getName(), "accept");
                     request.contact.setPinned(false);
                     MessageWindows.getInstance().closeWindow(request.contact);
                  }
                  i++;
               }
               // Closes only when something was checked; with nothing checked the click does
               // nothing.
               AddRequestActivity.this.finish();
            }
         }
      });
      this.denyButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Mirrors the accept handler, sending "deny" instead of "accept" for every checked
            // row.
            long[] checked = AddRequestActivity.this.getListView().getCheckItemIds();
            if (checked != null && checked.length > 0) {
               int i = 0;
               while (i < checked.length) {
                  ListRow request = (ListRow)AddRequestActivity.this.getListView().getAdapter().getItem((int)checked[i]);
                  if (request.request != null) {
                     TrillianAPI.GetInstance().ContactlistAuthorize(request.request.getType(), request.request.getName(), "deny");
                     MessageWindows.getInstance().removePendingRequest(request.request.getType(), request.request.getName());
                  } else if (request.contact != null) {
                     ConnectionManager.Connection2 conn = ConnectionManager.getInstance().findConnection(request.contact.getContact().getGroup(), request.contact.getDisplayName());
                     TrillianAPI.GetInstance().ContactlistAuthorize(conn.getDisplayName(), request.contact.getContact().getName(), "deny");
                     request.contact.setPinned(false);
                     MessageWindows.getInstance().closeWindow(request.contact);
                  }
                  i++;
               }
               AddRequestActivity.this.finish();
            }
         }
      });
      // Any selection enables both buttons, even when the count is zero, and puts the current
      // checked count into each label through the "num" placeholder.
      getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         public void onItemSelected(AdapterView parent, View view, int position, long id) {
            int checked = StringUtils.countCheckedItems((ListView)parent);
            AddRequestActivity.this.acceptButton.setEnabled(true);
            AddRequestActivity.this.denyButton.setEnabled(true);
            AddRequestActivity.this.acceptButton.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.acceptLabelFormat, new String[]{"num", String.valueOf(checked)}));
            AddRequestActivity.this.denyButton.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.denyLabelFormat, new String[]{"num", String.valueOf(checked)}));
         }

         public void onNothingSelected(AdapterView parent) {
            AddRequestActivity.this.acceptButton.setEnabled(false);
            AddRequestActivity.this.denyButton.setEnabled(false);
         }
      });
      // Clicks toggle checks, so the buttons are enabled only while at least one row is checked,
      // and the labels show the new count.
      getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView parent, View view, int position, long id) {
            int checked = StringUtils.countCheckedItems((ListView)parent);
            AddRequestActivity.this.acceptButton.setEnabled(checked > 0);
            AddRequestActivity.this.denyButton.setEnabled(checked > 0);
            AddRequestActivity.this.acceptButton.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.acceptLabelFormat, new String[]{"num", String.valueOf(checked)}));
            AddRequestActivity.this.denyButton.setText(ThemeResources2.getInstance().getFormattedString(ResourceIds4.denyLabelFormat, new String[]{"num", String.valueOf(checked)}));
         }
      });
      // Gathers the rows off the UI thread. Pending requests come first and pinned windows after,
      // and the adapter keeps this order, so list positions follow it.
      BackgroundExecutor.execute(new Runnable() {
         @Override
         public void run() {
            ArrayList data = new ArrayList();
            int num = MessageWindows.getInstance().getPendingCount();
            for (int i = 0; i < num; i++) {
               ListRow row = new ListRow();
               row.request = MessageWindows.getInstance().getPendingRequest(i);
               data.add(row);
            }
            int nWindowCount = MessageWindows.getInstance().getWindowCount();
            for (int i = 0; i < nWindowCount; i++) {
               MessageWindows.MessageWindow mw = MessageWindows.getInstance().getWindow(i);
               // Only pinned windows are listed; accepting or denying unpins them and closes them.
               if (mw.isPinned()) {
                  ListRow row = new ListRow();
                  row.contact = mw;
                  data.add(row);
               }
            }
            AddRequestActivity.this.populateRequestList(data);
         }
      });
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Exactly one field is set per row as built in onCreate: request for a pending request, contact
    * for a pinned window.
    */
   private final class ListRow {
      MessageWindows.PendingRequest request;
      MessageWindows.MessageWindow contact;
   }

   private final class ListViewHolder {
      TextView label;
      ImageView icon;
   }

   /**
    * Row layout that reports its checked state through its child check box, so the ListView's
    * choice mode can check and uncheck rows.
    */
   public static class ItemGroupView extends LinearLayout implements Checkable {
      CheckBox checkBox;

      public ItemGroupView(Context context, AttributeSet attrs) {
         super(context, attrs);
         ensureCheckBox();
      }

      /**
       * Looks the check box up lazily and retries on each call, because children inflated from XML
       * are not yet attached when the constructor runs.
       */
      private final void ensureCheckBox() {
         if (this.checkBox == null) {
            this.checkBox = (CheckBox)findViewById(ResourceIds2.requestItemCheck);
         }
      }

      @Override
      public boolean isChecked() {
         ensureCheckBox();
         return this.checkBox.isChecked();
      }

      @Override
      public void setChecked(boolean checked) {
         ensureCheckBox();
         this.checkBox.setChecked(checked);
      }

      @Override
      public void toggle() {
         ensureCheckBox();
         this.checkBox.toggle();
      }
   }
}
