/*
 * Adds row dividers and shared window styling to a preferences list. A divider ItemDecoration is
 * built lazily and attached or removed through setDividersEnabled, and onCreateView drops the old
 * decoration and reapplies the stored flag to each new list view. The nested preference types
 * supply the rows. The text and list types restyle the decor view of the window, and of a dialog
 * fragment on top, after each click; themeDialog does the same for other dialogs.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class PreferenceFragmentCompatThemed extends PreferenceFragmentCompat {
   /**
    * Built only when dividers are enabled and a list view exists. It is null otherwise, and after
    * each onCreateView until setDividersEnabled runs.
    */
   private RecyclerView.ItemDecoration dividerDecoration = null;
   private boolean dividersEnabled = true;

   /**
    * Styles the activity window, reached through the base context of the preference context, and
    * then the topmost fragment of the parent manager when that is a DialogFragment. Each part
    * fails silently and on its own, so a missing dialog still leaves the window styled.
    */
   private void updateDecorView() {
      try {
         ContextThemeWrapper themeWrapper = (ContextThemeWrapper)this.getPreferenceManager().getContext();
         androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity)themeWrapper.getBaseContext();
         Window window = activity.getWindow();
         if (window != null && window.getDecorView() != null) {
            ActivityBaseStuff.applyDecorViewStyle(window.getDecorView());
         }
      } catch (Throwable ignored) {
      }

      try {
         List fragments = this.getParentFragmentManager().getFragments();
         if (fragments.size() > 0 && fragments.get(fragments.size() - 1) instanceof androidx.fragment.app.DialogFragment) {
            androidx.fragment.app.DialogFragment dialogFragment = (androidx.fragment.app.DialogFragment)fragments.get(fragments.size() - 1);
            ActivityBaseStuff.applyDecorViewStyle(dialogFragment.requireDialog().getWindow().getDecorView());
         }
      } catch (Throwable ignored) {
      }

   }

   private void ensureDividerDecoration() {
      if (this.dividerDecoration == null) {
         this.dividerDecoration = new RecyclerView.ItemDecoration() {
            final Paint paint = new Paint();
            final Drawable divider;
            final int dividerHeight;

            {
               this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
               // A grey fill with alpha 102 of 255 and a height of 2 px is used only when the
               // theme provides no listDivider drawable. Otherwise the drawable and its intrinsic
               // height are used.
               this.paint.setColor(Color.argb(102, 204, 204, 204));
               int[] attrs = {android.R.attr.listDivider};
               TypedArray styledAttributes = PreferenceFragmentCompatThemed.this.getContext().obtainStyledAttributes(attrs);
               this.divider = styledAttributes.getDrawable(0);
               if (this.divider == null) {
                  this.dividerHeight = 2;
               } else {
                  this.dividerHeight = this.divider.getIntrinsicHeight();
               }

               styledAttributes.recycle();
            }

            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
               // Reserves dividerHeight pixels below every item, including the positions where
               // onDraw draws nothing.
               rect.set(0, 0, 0, this.dividerHeight);
            }

            @Override
            public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
               LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
               // Only the visible positions, from first to last inclusive, are considered for
               // drawing.
               int lastPos = layoutManager.findFirstVisibleItemPosition();
               int lastPosI = layoutManager.findLastVisibleItemPosition();
               int left = recyclerView.getPaddingLeft();
               int right = recyclerView.getWidth() - recyclerView.getPaddingRight();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               for(int i = lastPos; i <= lastPosI; ++i) {
                  // Nothing is drawn below the last item, or where this item or the next one is a
                  // category; for other adapters, view type 0 is treated the same way. Example:
                  // for rows A, a category and B, no divider is drawn under A or under the
                  // category.
                  if (adapter.getItemCount() - 1 > i) {
                     // No divider next to a category header
                     if (adapter instanceof PreferenceGroupAdapter) {
                        PreferenceGroupAdapter prefAdapter = (PreferenceGroupAdapter)adapter;
                        if (prefAdapter.getItem(i) instanceof PreferenceCategory || prefAdapter.getItem(i + 1) instanceof PreferenceCategory) {
                           continue;
                        }
                     } else {
                        int curItemViewType = adapter.getItemViewType(i);
                        int nextItemViewType = adapter.getItemViewType(i + 1);
                        if (curItemViewType == 0 || nextItemViewType == 0) {
                           continue;
                        }
                     }

                     // The divider starts at the child's bottom plus its bottom padding and spans
                     // the list width inside its padding. A bottom of 200, a padding of 0 and a
                     // height of 2 fill rows 200 to 202.
                     View child = layoutManager.findViewByPosition(i);
                     int top = child.getBottom() + child.getPaddingBottom();
                     int bottom = top + this.dividerHeight;
                     if (this.divider == null) {
                        canvas.drawRect(left, top, right, bottom, this.paint);
                     } else {
                        this.divider.setBounds(left, top, right, bottom);
                        this.divider.draw(canvas);
                     }
                  }
               }

            }
         };
      }
   }

   /** Gives a dialog shown over the settings the same decor styling as the settings window. */
   public static void themeDialog(android.app.Dialog dialog) {
      try {
         ActivityBaseStuff.applyDecorViewStyle(dialog.getWindow().getDecorView());
      } catch (Throwable ignored) {
      }
   }

   /**
    * The flag is stored even when no list view exists yet, so onCreateView can apply it later.
    * Enabling again while a decoration is attached adds nothing.
    */
   public void setDividersEnabled(boolean enabled) {
      RecyclerView rv = this.getListView();
      this.dividersEnabled = enabled;
      if (rv != null) {
         if (!enabled) {
            if (this.dividerDecoration != null) {
               rv.removeItemDecoration(this.dividerDecoration);
               this.dividerDecoration = null;
            }
         } else if (this.dividerDecoration == null) {
            this.ensureDividerDecoration();
            rv.addItemDecoration(this.dividerDecoration);
         }
      }

   }

   /**
    * The finally block runs after super has built the new list view. It discards the previous
    * view's decoration so that setDividersEnabled attaches a fresh one to the new view.
    */
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      try {
         return super.onCreateView(inflater, container, savedInstanceState);
      } finally {
         this.dividerDecoration = null;
         this.setDividersEnabled(this.dividersEnabled);
      }
   }

   public class CheckBoxPreferenceThemed extends CheckBoxPreference {
      public CheckBoxPreferenceThemed(Context context) {
         super(context);
      }
   }

   public class SwitchPreferenceCompatThemed extends SwitchPreferenceCompat {
      public SwitchPreferenceCompatThemed(Context context) {
         super(context);
      }
   }

   public class EditTextPreferenceThemed extends EditTextPreference {
      public EditTextPreferenceThemed(Context context) {
         super(context);
      }

      public EditTextPreferenceThemed(Context context, android.util.AttributeSet attrs) {
         super(context, attrs);
      }

      /**
       * Styling runs in a task posted after super.onClick, and again in a second task that the
       * first one posts. This gives updateDecorView two later chances to find the dialog fragment
       * on top.
       */
      protected void onClick() {
         super.onClick();
         ActivityQueue.getInstance().post(new Runnable() {
            public void run() {
               PreferenceFragmentCompatThemed.this.updateDecorView();
               ActivityQueue.getInstance().post(new Runnable() {
                  public void run() {
                     PreferenceFragmentCompatThemed.this.updateDecorView();
                  }
               });
            }
         });
      }
   }

   public class ListPreferenceThemed extends ListPreference {
      public ListPreferenceThemed(Context context) {
         super(context);
      }

      public ListPreferenceThemed(Context context, android.util.AttributeSet attrs) {
         super(context, attrs);
      }

      /**
       * Uses the same two-step posted styling as the text preference above, so a list dialog
       * opened by the click gets the window decor style.
       */
      protected void onClick() {
         super.onClick();
         ActivityQueue.getInstance().post(new Runnable() {
            public void run() {
               PreferenceFragmentCompatThemed.this.updateDecorView();
               ActivityQueue.getInstance().post(new Runnable() {
                  public void run() {
                     PreferenceFragmentCompatThemed.this.updateDecorView();
                  }
               });
            }
         });
      }
   }

   public class PreferenceCategoryThemed extends PreferenceCategory {
      private final int[] themeAttrs = new int[]{androidx.appcompat.R.attr.colorAccent};

      public PreferenceCategoryThemed(Context context) {
         super(context);
      }

      public PreferenceCategoryThemed(Context context, android.util.AttributeSet attrs) {
         super(context, attrs);
      }

      public void onBindViewHolder(PreferenceViewHolder holder) {
         super.onBindViewHolder(holder);
      }
   }
}
