package gesture;

import android.content.Context;
import android.view.GestureDetector;

import androidx.core.view.GestureDetectorCompat;

/**
 * Holds the gesture detector that a view feeds its touch events to.
 */
public class GestureHelper {

    public final GestureDetectorCompat detector;

    public GestureHelper(Context context, GestureDetector.OnGestureListener listener) {
        detector = new GestureDetectorCompat(context, listener);
        if (listener instanceof GestureDetector.OnDoubleTapListener) {
            detector.setOnDoubleTapListener((GestureDetector.OnDoubleTapListener) listener);
        }
    }
}
