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
import androidx.preference.h_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class PreferenceFragmentCompatThemed extends h_2 {
   private RecyclerView.o_2 dividerDecoration = null;
   private boolean dividersEnabled = true;

   private void updateDecorView() {
      try {
         ContextThemeWrapper themeWrapper = (ContextThemeWrapper)this.Y1().c();
         androidx.appcompat.app.c_2 activity = (androidx.appcompat.app.c_2)themeWrapper.getBaseContext();
         Window window = activity.getWindow();
         if (window != null && window.getDecorView() != null) {
            ActivityBaseStuff.applyDecorViewStyle(window.getDecorView());
         }
      } catch (Throwable ignored) {
      }

      try {
         List fragments = this.getFragmentManager().t0();
         if (fragments.size() > 0 && fragments.get(fragments.size() - 1) instanceof androidx.fragment.app.d_2) {
            androidx.fragment.app.d_2 dialogFragment = (androidx.fragment.app.d_2)fragments.get(fragments.size() - 1);
            ActivityBaseStuff.applyDecorViewStyle(dialogFragment.Z1().getWindow().getDecorView());
         }
      } catch (Throwable ignored) {
      }

   }

   private void ensureDividerDecoration() {
      if (this.dividerDecoration == null) {
         this.dividerDecoration = new RecyclerView.o_2() {
            final Paint paint = new Paint();
            final Drawable divider;
            final int dividerHeight;

            {
               this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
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
            public void e(Rect rect, View view, RecyclerView recyclerView, RecyclerView.A_2 state) {
               rect.set(0, 0, 0, this.dividerHeight);
            }

            @Override
            public void g(Canvas canvas, RecyclerView recyclerView, RecyclerView.A_2 state) {
               LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
               int lastPos = layoutManager.g2();
               int lastPosI = layoutManager.i2();
               int left = recyclerView.getPaddingLeft();
               int right = recyclerView.getWidth() - recyclerView.getPaddingRight();
               RecyclerView.h_2 adapter = recyclerView.getAdapter();

               for(int i = lastPos; i <= lastPosI; ++i) {
                  if (adapter.h() - 1 > i) {
                     // No divider next to a category header
                     if (adapter instanceof androidx.preference.i_2) {
                        androidx.preference.i_2 prefAdapter = (androidx.preference.i_2)adapter;
                        if (prefAdapter.G(i) instanceof PreferenceCategory || prefAdapter.G(i + 1) instanceof PreferenceCategory) {
                           continue;
                        }
                     } else {
                        int curItemViewType = adapter.j(i);
                        int nextItemViewType = adapter.j(i + 1);
                        if (curItemViewType == 0 || nextItemViewType == 0) {
                           continue;
                        }
                     }

                     View child = layoutManager.H(i);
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

   public void setDividersEnabled(boolean enabled) {
      RecyclerView rv = this.X1();
      this.dividersEnabled = enabled;
      if (rv != null) {
         if (!enabled) {
            if (this.dividerDecoration != null) {
               rv.h1(this.dividerDecoration);
               this.dividerDecoration = null;
            }
         } else if (this.dividerDecoration == null) {
            this.ensureDividerDecoration();
            rv.k(this.dividerDecoration);
         }
      }

   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      try {
         return super.onCreateView(inflater, container, savedInstanceState);
      } finally {
         this.setDividersEnabled(this.dividersEnabled);
      }
   }

   public class CheckBoxPreferenceThemed extends CheckBoxPreference {
      public CheckBoxPreferenceThemed(Context context) {
         super(context);
      }
   }

   public class EditTextPreferenceThemed extends EditTextPreference {
      public EditTextPreferenceThemed(Context context) {
         super(context);
      }

      protected void Y() {
         super.Y();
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

      protected void Y() {
         super.Y();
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
      private final int[] themeAttrs = new int[]{e.a_2.q};

      public PreferenceCategoryThemed(Context context) {
         super(context);
      }

      public void X(androidx.preference.l_2 holder) {
         super.X(holder);
      }
   }
}
