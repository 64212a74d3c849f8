package com.belravo.trillian.android.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Avatar crop: the pickers' intent in, a square bitmap of the asked output size back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    @Test
    public void okReturnsTheCroppedSquareAtTheOutputSize() {
        Bitmap photo = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // The intent the pickers build (ImagePickerHelper, PickImageHelper).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class);
        intent.putExtra("outputX", 64);
        intent.putExtra("outputY", 64);
        intent.putExtra("aspectX", 64);
        intent.putExtra("aspectY", 64);
        intent.putExtra("return-data", true);
        intent.putExtra("data", photo);

        ActivityController<CropImage> controller = Robolectric.buildActivity(CropImage.class, intent).setup();
        CropImage screen = controller.get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        okButton(screen).performClick();

        ShadowActivity shadow = Shadows.shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bitmap cropped = shadow.getResultIntent().getParcelableExtra("data");
        assertNotNull(cropped);
        assertEquals(64, cropped.getWidth());
        assertEquals(64, cropped.getHeight());
        assertEquals(Color.RED, cropped.getPixel(32, 32));
    }

    @Test
    public void noImageCancels() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class);
        CropImage screen = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(screen).getResultCode());
    }

    private static Button okButton(CropImage screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        FrameLayout root = (FrameLayout) content.getChildAt(0);
        LinearLayout buttons = (LinearLayout) root.getChildAt(root.getChildCount() - 1);
        return (Button) buttons.getChildAt(1);
    }
}
