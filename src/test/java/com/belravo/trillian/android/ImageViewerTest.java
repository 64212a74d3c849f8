package com.belravo.trillian.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A picture of a chat shown full screen (ImageRenderingScreen), zoomed in and out with a double tap. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest
{
	private static void tap(ZoomableImageView v, long downTime)
	{
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 30, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void doubleTap(ZoomableImageView v)
	{
		long t = SystemClock.uptimeMillis();
		tap(v, t);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		tap(v, SystemClock.uptimeMillis());
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static float zoom(ZoomableImageView v)
	{
		float[] values = new float[9];
		v.suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void aPictureIsShownFullScreenAndZoomed() throws Exception
	{
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "beach.png");
		Files.write(picture.toPath(), MediaTestSupport.png(400, 300, Color.YELLOW));

		Robolectric.buildActivity(ShortLoginScreen.class).setup();   // a screen of the app on top, as the chat is
		ImageRenderingScreen.showPath(picture.getPath());
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(ImageRenderingScreen.class.getName(), started.getComponent().getClassName());
		ImageRenderingScreen screen = Robolectric.buildActivity(ImageRenderingScreen.class, started).setup().visible().get();

		ZoomableImageView view = (ZoomableImageView) screen.viewPager.getChildAt(0);
		assertNotNull(view);
		assertTrue("picture shown", SignInSupport.waitFor(() -> view.getDrawable() != null));
		assertEquals(400, view.getDrawable().getIntrinsicWidth());
		assertEquals(1f, zoom(view), 0.01f);

		doubleTap(view);
		assertEquals(2f, zoom(view), 0.01f);
		doubleTap(view);
		assertEquals(1f, zoom(view), 0.01f);
	}
}
