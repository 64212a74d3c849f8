/*
 * Checks under Robolectric that the ids held in the app's id holder classes resolve to resources
 * of the expected type and that an anim id loads as an animation. It also checks that theme
 * attributes still resolve through a Material theme.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import com.google.android.material.button.MaterialButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numeric ids that the code reads from its id holders resolve to resources of their type. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void holderIdsResolveThroughTheResourceApk() {
        Application app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        // The drawable id decodes to a bitmap and reports type drawable, and the holder constant
        // equals the R value for the same resource.
        assertTrue(res.getDrawable(ResourceIds.resourceIdG2, null) instanceof BitmapDrawable);
        assertEquals("drawable", res.getResourceTypeName(ResourceIds.resourceIdG2));
        assertEquals("id", res.getResourceTypeName(ResourceIds2.resId2131427600));
        assertEquals("raw", res.getResourceTypeName(SharedResourceIds.resIdThird));
        assertEquals(R.drawable.resource_id_g2, ResourceIds.resourceIdG2);

        // anim has the code's type 0x01 (traded with aapt's attr), and attributes still resolve.
        assertEquals("com.belravo.trillian.android:anim/show_anim_res", res.getResourceName(AnimationResIds.showAnimRes));
        // Loading through AnimationUtils shows the id works as an animation resource, not only by
        // name.
        assertTrue(AnimationUtils.loadAnimation(app, AnimationResIds.showAnimRes) instanceof AlphaAnimation);

        ContextThemeWrapper themed = new ContextThemeWrapper(app, R.style.Theme_MaterialComponents_Light_NoActionBar);
        TypedValue colorPrimary = new TypedValue();
        // The Material theme's colorPrimary resolves to the library's default primary colour, and
        // a MaterialButton built with that theme tints its enabled background with it.
        assertTrue(themed.getTheme().resolveAttribute(R.attr.colorPrimary, colorPrimary, true));
        assertEquals(themed.getColor(R.color.design_default_color_primary), colorPrimary.data);
        MaterialButton button = new MaterialButton(themed);
        assertEquals(colorPrimary.data, button.getBackgroundTintList().getColorForState(new int[] {android.R.attr.state_enabled}, 0));
    }
}
