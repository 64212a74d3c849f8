package com.belravo.trillian.android;

import static com.belravo.trillian.android.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;

import com.belravo.trillian.stubs.SessionServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * A picture bob sends in a chat, tapped there: shown full screen (ImageRenderingScreen), zoomed in
 * and out with a double tap; once downloaded, shown again after a restart of the app without being
 * fetched again. A file he sends, tapped once fetched, goes to a viewer as a URI of the app's provider.
 * Native graphics: what the screens show is drawn.
 */
@RunWith(Restart.NewProcess.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerTest
{
	private SessionServer server;
	private Peer bob;
	private ActivityController<MessageWindowsActivity> chat;

	@After
	public void tearDown()
	{
		if (restarted)
		{
			server.close();   // the ended process is left as it was
			return;
		}
		if (chat != null)
			chat.pause().stop().destroy();
		bob.close();
		stop(server);
		MessageWindows.getInstance().clearAllWindows(true);
	}

	/** A finger's tap at (x, y) of the window the view is in. */
	private static void tap(View window, float x, float y, long downTime)
	{
		window.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 30, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void doubleTap(ZoomableImageView v)
	{
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f, SystemClock.uptimeMillis());
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f, SystemClock.uptimeMillis());
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static float zoom(ZoomableImageView v)
	{
		float[] values = new float[9];
		v.suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** The middle of the yellow the screen shows, and how many pixels of it (null: none). */
	private static int[] yellow(View screen)
	{
		Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shown));
		long x = 0, y = 0, n = 0;
		for (int i = 0; i < shown.getWidth(); i++)
			for (int j = 0; j < shown.getHeight(); j++)
				if (shown.getPixel(i, j) == Color.YELLOW)
				{
					x += i;
					y += j;
					n++;
				}
		return n == 0 ? null : new int[] { (int) (x / n), (int) (y / n), (int) n };
	}

	/** Bob sends the picture's link; the file is listed at the list's foot, and alice taps it: the chat screen. */
	private static View tapTheFile(Peer bob, String url) throws Exception
	{
		MessageWindows.MessageWindow w = MessageWindowsActivity.GetCurrentMessageWindowActivity().messageWindow;
		bob.command("c=messagewindowOpen&medium=ASTRA&name=" + enc(ALICE));
		bob.command("c=messageSend&window=" + bob.windowWith(ALICE) + "&id=1&message=" + enc(url));
		assertTrue(SignInSupport.waitFor(() -> {
			for (int id = 0; id < 200; id++)
				if (w.getMessageList().findItemById(id) != null && w.getMessageList().findItemById(id).hasAttachment())
					return true;
			return false;
		}));
		return tapTheFoot();
	}

	/** alice taps the message at the foot of the chat's list. */
	private static View tapTheFoot()
	{
		View list = MessageWindowsActivity.GetCurrentMessageWindowActivity().scrollView;
		View screen = list.getRootView();
		int[] at = new int[2];
		list.getLocationInWindow(at);
		Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(drawn));
		int foot = at[1] + list.getHeight() - 1;
		while (foot > at[1] && drawn.getPixel(list.getWidth() / 3, foot) == drawn.getPixel(list.getWidth() - 1, at[1] + 1))
			foot--;
		tap(screen, list.getWidth() / 3f, foot - 10, SystemClock.uptimeMillis());
		return screen;
	}

	/** The full-screen viewer the chat started, once it shows the picture across the screen's width. */
	private static ImageRenderingScreen shownFullScreen() throws Exception
	{
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("the full-screen viewer is started", started);
		assertEquals(ImageRenderingScreen.class.getName(), started.getComponent().getClassName());
		ImageRenderingScreen viewer = Robolectric.buildActivity(ImageRenderingScreen.class, started).setup().get();
		View full = viewer.getWindow().getDecorView();
		assertTrue("the picture fills the screen's width", SignInSupport.waitFor(() -> {
			int[] shown = yellow(full);
			return shown != null && shown[2] > full.getWidth() * full.getWidth() * 3 / 4 * 9 / 10;
		}, 20000, 50));
		return viewer;
	}

	/** alice signed in with bob's chat open; bob's picture waits on the stand-in for its link to be sent. */
	private String aPictureFromBob() throws Exception
	{
		server = startServer();
		bob = new Peer(server, BOB);
		signInAlice();
		chat = openChatWithBob();
		return server.addMedia(BOB, "beach.png", "image/png", MediaTestSupport.png(400, 300, Color.YELLOW));
	}

	@Test
	public void aPictureTappedInTheChatIsShownFullScreenAndZoomed() throws Exception
	{
		String url = aPictureFromBob();
		// the picture comes and shows in the chat; alice taps it there
		View screen = tapTheFile(bob, url);
		assertTrue("the picture shows in the chat", SignInSupport.waitFor(() -> yellow(screen) != null, 20000, 50));
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		int[] picture = yellow(screen);
		tap(screen, picture[0], picture[1], SystemClock.uptimeMillis());
		ImageRenderingScreen viewer = shownFullScreen();

		ZoomableImageView view = (ZoomableImageView) viewer.viewPager.getChildAt(0);
		assertEquals(1f, zoom(view), 0.01f);
		doubleTap(view);
		assertEquals(2f, zoom(view), 0.01f);
		doubleTap(view);
		assertEquals(1f, zoom(view), 0.01f);
	}

	@Test
	public void aFileTappedInTheChatOpensInAViewerThatCanReadIt() throws Exception
	{
		aPictureFromBob();
		byte[] minutes = "the minutes".getBytes(StandardCharsets.UTF_8);
		String url = server.addMedia(BOB, "minutes.txt", "text/plain", minutes);
		// the first tap fetches the file, the next one opens it
		tapTheFile(bob, url);
		SessionServer.Media file = server.media().get(url.substring(url.indexOf('=') + 1));
		assertTrue("fetched", SignInSupport.waitFor(() -> file.downloads == 1, 60000, 50));
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		tapTheFoot();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("a viewer is started", started);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(started.getData().toString(), "content", started.getData().getScheme());
		// the app's provider serves the file to the viewer
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(started.getData(), null, null, null, null))
		{
			assertTrue(c != null && c.moveToFirst());
			assertEquals(minutes.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void aPictureDownloadedBeforeARestartOpensAfterItWithoutBeingFetchedAgain() throws Throwable
	{
		String url = aPictureFromBob();
		View screen = tapTheFile(bob, url);
		assertTrue("the picture shows in the chat", SignInSupport.waitFor(() -> yellow(screen) != null, 20000, 50));
		SessionServer.Media picture = server.media().get(url.substring(url.indexOf('=') + 1));
		assertEquals(1, picture.downloads);

		System.setProperty(PICTURE, url);
		restarted = true;
		Restart.newProcess(AfterRestart.class);
		assertEquals("fetched again after the restart", 1, picture.downloads);
	}

	private static final String PICTURE = "ImageViewerTest.picture";
	private boolean restarted;

	/** The app started again in a new process: alice signs in, bob sends the picture's link again, and it opens from the file kept. */
	@RunWith(Restart.NewProcess.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class AfterRestart
	{
		@Test
		public void thePictureOpensFromTheFileKept() throws Exception
		{
			String url = System.getProperty(PICTURE);
			Peer bob = new Peer(url.substring("https://".length(), url.indexOf("/media/")), BOB);
			signInAlice();
			openChatWithBob();
			// bob sends the link again; alice taps the file in the chat: the picture kept shows there and opens full screen
			View screen = tapTheFile(bob, url);
			assertTrue("the picture shows in the chat", SignInSupport.waitFor(() -> yellow(screen) != null, 20000, 50));
			shownFullScreen();
		}
	}
}
