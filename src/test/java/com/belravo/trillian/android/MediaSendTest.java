package com.belravo.trillian.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belravo.trillian.stubs.SessionServer;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * Sending a picked image, a file, a camera shot and a voice clip from a chat: the bar's button starts the picker
 * or the camera, whose result (a content URI of the phone's media store) the bar lists; the send button uploads
 * it to the media side (new upload, HEAD, PUT) and the file's URL goes to the contact.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaSendTest
{
	private static final String ALICE = "alice@trillian.im";
	private static final String BOB = "bob@trillian.im";

	private SessionServer server;
	private final MediaTestSupport.PhoneMediaStore phone = new MediaTestSupport.PhoneMediaStore();
	private ActivityController<MessageWindowsActivity> chat;

	@Before
	public void setUp() throws Exception
	{
		server = MediaTestSupport.startServer();
		server.addAccount(ALICE, "alice's secret");
		server.addAccount(BOB, "bob's secret");
		ShadowContentResolver.registerProviderInternal("media", phone);
		// the user lets the app at the phone's pictures and files, the camera and the microphone
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO,
				Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	@After
	public void tearDown()
	{
		if (chat != null)
			chat.pause().stop().destroy();
		TrillianAPI.GetInstance().CancelAstraLogin();
		MessageWindows.getInstance().clearAllWindows(true);   // the next test is a new start of the app
		server.close();
	}

	/** alice signs in and opens bob's chat. */
	private void openChat() throws Exception
	{
		server.addContact(ALICE, BOB, "Buddies");   // his row on alice's launch pad opens the chat
		MediaTestSupport.signIn(ALICE, "alice's secret");
		chat = ChatTestSupport.openChatWithBob();
	}

	/** The user taps a shown control of the chat screen. */
	private void tap(int id)
	{
		View control = chat.get().findViewById(id);
		assertTrue("shown: " + control, control.isShown());
		control.performClick();
		ChatTestSupport.idle();
	}

	/** The user drags a shown control up by dy pixels, the screen laid out as the finger moves. */
	private void dragUp(int id, int dy)
	{
		View control = chat.get().findViewById(id);
		assertTrue("shown: " + control, control.isShown());
		int[] at = new int[2];
		control.getLocationInWindow(at);
		float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
		View screen = chat.get().getWindow().getDecorView();
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
		{
			screen.dispatchTouchEvent(MotionEvent.obtain(0, 16 * i, MotionEvent.ACTION_MOVE, x, y - dy * i / 10f, 0));
			Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
		}
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, y - dy, 0));
	}

	/** A file on the phone's storage, as the media store lists it. */
	private Uri onPhone(Uri table, String name, byte[] content, String type) throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Download"), name);
		Files.write(file.toPath(), content);
		return phone.add(table, file, type);
	}

	/**
	 * The app the tap started answers: a picker with the picked file's URI, or (picked null) the camera, which
	 * writes its shot into the media store row the app reserved. Answers whether the bar then lists the attachment
	 * (false once the app says why not).
	 */
	private boolean answer(Uri picked) throws Exception
	{
		ShadowActivity screen = Shadows.shadowOf(chat.get());
		ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
		assertNotNull("the picker or the camera starts", started);
		if (picked == null)
		{
			Uri reserved = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			Bitmap shot = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
			shot.eraseColor(Color.GREEN);
			try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(reserved))
			{
				shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		screen.receiveResult(started.intent, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
		ViewGroup listed = chat.get().findViewById(R.id.MessageWindowPane_SendingImageListContainer);
		SignInSupport.waitFor(() -> listed.getChildCount() > 0 || ShadowToast.getLatestToast() != null);
		return listed.getChildCount() > 0;
	}

	/** The user taps send; answers what bob gets (the file's URL). */
	private String send() throws Exception
	{
		tap(R.id.MessageWindowScreen_Button_Send);
		assertTrue("bob gets it", SignInSupport.waitFor(() -> !server.waitingMessages(BOB).isEmpty()));
		return server.waitingMessages(BOB).get(0)[2];
	}

	/** How many red pixels the screen shows. */
	private static int redPixels(View screen)
	{
		Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shown));
		int red = 0;
		for (int x = 0; x < shown.getWidth(); x++)
			for (int y = 0; y < shown.getHeight(); y++)
				red += Color.red(shown.getPixel(x, y)) > 150 && Color.green(shown.getPixel(x, y)) < 90 && Color.blue(shown.getPixel(x, y)) < 90 ? 1 : 0;
		return red;
	}

	@Test
	public void aPickedImageIsUploadedAndItsUrlSent() throws Exception
	{
		byte[] png = MediaTestSupport.png();
		Uri picked = onPhone(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "picked.png", png, "image/png");
		openChat();
		// the pictures bar, dragged up by its handle, fills the chat; its picker button opens the phone's picker
		tap(R.id.NewMessageBar_Left_Button_Pictures);
		View pictures = chat.get().findViewById(R.id.NewMessageBar_BarContainer);
		assertTrue(SignInSupport.waitFor(() -> pictures.getHeight() > 0, 5000, 50));
		dragUp(R.id.NewMessageBar_BarContainer_HeaderDragButton, 300);
		View chatPane = (View) pictures.getParent();
		assertTrue("the bar fills the chat", SignInSupport.waitFor(() -> pictures.getHeight() == chatPane.getHeight(), 5000, 50));
		tap(R.id.NewMessageBar_Pictures_Bar_ImagePickerButton);
		assertTrue(answer(picked));
		String url = send();
		assertTrue(url, MediaServerDownloader.IsGeneralTrillianMediaUrl(url));
		assertArrayEquals(png, server.mediaBytes(url));
	}

	@Test
	public void aFileIsUploadedWithItsName() throws Exception
	{
		server.setPro(ALICE);   // files go from paid accounts only
		byte[] table = "date,minutes\n2024-05-01,42\n".getBytes(StandardCharsets.UTF_8);
		Uri picked = onPhone(MediaStore.Files.getContentUri("external"), "minutes.csv", table, "text/csv");
		openChat();
		tap(R.id.NewMessageBar_Button_Plus);
		tap(R.id.NewMessageBar_Button_Files);
		assertTrue(answer(picked));
		String url = send();
		assertArrayEquals(table, server.mediaBytes(url));
		SessionServer.Media m = server.media().get(url.substring(url.indexOf("?q=") + 3));
		assertTrue(m.toString(), m.name.endsWith(".csv"));
		// the bar drew the file's icon and sent it as the thumbnail
		assertNotNull(BitmapFactory.decodeByteArray(m.thumbnail, 0, m.thumbnail.length));
	}

	@Test
	public void aFailedUploadIsMarkedOnItsMessage() throws Exception
	{
		server.setPro(ALICE);
		Uri picked = onPhone(MediaStore.Files.getContentUri("external"), "minutes.csv", "date,minutes\n".getBytes(StandardCharsets.UTF_8), "text/csv");
		openChat();
		// the media server is down: nothing listens where the session names it
		try (ServerSocket gone = new ServerSocket(0))
		{
			MediaTestSupport.useMediaServer(server).port = gone.getLocalPort();
		}
		tap(R.id.NewMessageBar_Button_Plus);
		tap(R.id.NewMessageBar_Button_Files);
		assertTrue(answer(picked));
		tap(R.id.MessageWindowScreen_Button_Send);
		// the message shows its upload's progress in red ("0 B of 13 B"); after its tries the upload gives up and
		// the label says so ("Error, 0 B of 13 B")
		View screen = chat.get().getWindow().getDecorView();
		int[] uploading = new int[1];
		assertTrue(SignInSupport.waitFor(() -> (uploading[0] = redPixels(screen)) > 0, 30000, 0));
		assertTrue("marked as not sent", SignInSupport.waitFor(() -> redPixels(screen) > uploading[0] * 3 / 2, 30000, 0));
		assertTrue(server.waitingMessages(BOB).isEmpty());
	}

	@Test
	public void aFreeAccountSendsNoFile() throws Exception
	{
		Uri picked = onPhone(MediaStore.Files.getContentUri("external"), "minutes.txt", "minutes".getBytes(StandardCharsets.UTF_8), "text/plain");
		openChat();
		tap(R.id.NewMessageBar_Button_Plus);
		assertFalse("no Files button", chat.get().findViewById(R.id.NewMessageBar_Button_Files).isShown());
		// a picture picker that hands back another kind of file
		tap(R.id.NewMessageBar_Button_Pictures);
		tap(R.id.NewMessageBar_Pictures_Bar_ImagePickerButton);
		assertFalse(answer(picked));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.TEXT__MessageWindowScreen__Alert__Error_file_type_blocked_due_to_domain_policy),
				ShadowToast.getTextOfLatestToast());
		assertTrue(server.media().isEmpty());
	}

	@Test
	public void aCameraShotIsUploaded() throws Exception
	{
		openChat();
		tap(R.id.NewMessageBar_Left_Button_Camera);
		assertTrue(answer(null));
		byte[] got = server.mediaBytes(send());
		Bitmap shot = BitmapFactory.decodeByteArray(got, 0, got.length);
		assertEquals(120, shot.getWidth());
		assertEquals(90, shot.getHeight());
	}

	@Test
	public void aVoiceClipIsRecordedAndSent() throws Exception
	{
		openChat();
		NewMessageBar bar = MessageWindowsActivity.GetCurrentMessageWindowActivity().inputPanel;
		// a long press on the (empty composer's) send button starts recording into a cache file (its context menu stays empty)
		bar.findViewById(R.id.MessageWindowScreen_Button_Send).performLongClick();
		File[] clip = new File[1];
		assertTrue("the recorder opens its file", SignInSupport.waitFor(() -> {
			File[] found = new File(AstraAccountProfile.GetInstance().GetImageCacheFullPathForFileName("")).listFiles((d, n) -> n.endsWith(".mp4"));
			clip[0] = found != null && found.length == 1 && found[0].length() == 0 ? found[0] : null;
			return clip[0] != null;
		}));
		// Robolectric's recorder encodes nothing: the test writes the sound the microphone would give
		byte[] sound = "ftyp M4A  voice".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(clip[0].toPath(), sound);
		MediaTestSupport.settle(600);   // shorter clips count as cancelled
		View recordBar = ContactsTestSupport.descendant(chat.get().getWindow().getDecorView(), AudioRecordButtonsBarContainer.class);
		// the record bar's bottom button stops and holds the clip, its top button sends it
		recordBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, recordBar.getWidth() / 2f, recordBar.getHeight() - 30, 0));
		MediaTestSupport.settle(1500);
		assertTrue(server.waitingMessages(BOB).isEmpty());
		recordBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, recordBar.getWidth() / 2f, 30, 0));
		assertTrue("bob gets the clip", SignInSupport.waitFor(() -> !server.waitingMessages(BOB).isEmpty()));
		String url = server.waitingMessages(BOB).get(0)[2];
		assertArrayEquals(url, sound, server.mediaBytes(url));
		SessionServer.Media m = server.media().get(url.substring(url.indexOf("?q=") + 3));
		assertEquals("audio/mp4", m.type);
		assertTrue(m.name, m.name.endsWith(".mp4"));
	}
}
