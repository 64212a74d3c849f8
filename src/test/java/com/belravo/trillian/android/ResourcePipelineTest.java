package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numeric ids that the code reads from its id holders resolve to resources of their type. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void holderIdsResolveThroughTheResourceApk() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertTrue(res.getDrawable(ResourceIds.resourceIdG2, null) instanceof BitmapDrawable);
        assertEquals("drawable", res.getResourceTypeName(ResourceIds.resourceIdG2));
        assertEquals("id", res.getResourceTypeName(ResourceIds2.resId2131427600));
        assertEquals("raw", res.getResourceTypeName(SharedResourceIds.resIdThird));
        assertEquals(R.drawable.resource_id_g2, ResourceIds.resourceIdG2);
    }
}
