package widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view base of the touch-driven image views (ZoomableImageView).
 */
public class TouchImageBase extends AppCompatImageView {

    public TouchImageBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
