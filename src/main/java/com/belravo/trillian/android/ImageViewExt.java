/*
 * Image view whose text baseline sits at its bottom edge, so it lines up with neighbouring text
 * when a layout aligns children by baseline.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewExt extends AppCompatImageView {

  public ImageViewExt(Context context) {
    super(context);
  }

  public ImageViewExt(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ImageViewExt(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public int getBaseline() {
    // Before layout getHeight() is 0, so the measured height supplies the bottom edge; the larger
    // of the two values wins.
    return Math.max(this.getHeight(), View.MeasureSpec.getSize(this.getMeasuredHeight()));
  }
}
