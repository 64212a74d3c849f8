package com.belravo.trillian.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;

import com.belravo.trillian.stubs.SessionServer;

import java.io.File;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Sending an image, a file, a camera shot and a voice clip from a chat: the message bar takes the picked
 * (or recorded) file, the send uploads it to the media side (new upload, HEAD, PUT) and the file's URL
 * goes to the contact.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSendTest
{
	private static final String ALICE = "alice@trillian.im";
	private static final String BOB = "bob@trillian.im";

	private SessionServer server;
	private MessageWindows.MessageWindow window;
	private ActivityController<MessageWindowsActivity> chat;

	@Before
	public void setUp() throws Exception
	{
		server = MediaTestSupport.startServer();
		server.addAccount(ALICE, "alice's secret");
		server.addAccount(BOB, "bob's secret");
	}

	private void signIn() throws Exception
	{
		MediaTestSupport.signIn(ALICE, "alice's secret");
		window = MediaTestSupport.openWindow(BOB);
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

	/** Attaches the file as the message bar does with a picker's (or the camera's) result, sends, and answers what bob got. */
	private String send(String fileName, byte[] content, boolean fromCamera) throws Exception
	{
		signIn();
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
		Files.write(picked.toPath(), content);
		NewMessageBar.AddSendingOfFileElementRequest(null, window, null, picked.getPath(), null, true, false, null, fromCamera);
		// the bar makes the file's preview on its job thread, then lists it on the main thread
		java.util.concurrent.atomic.AtomicBoolean previewed = new java.util.concurrent.atomic.AtomicBoolean();
		JobThreads.RunLooper("JobThreads.ModalDialog_Stuff_Thread", () -> previewed.set(true));
		assertTrue(SignInSupport.waitFor(previewed::get));
		MediaTestSupport.settle(100);
		NewMessageBar.SendPendingMessages(0, window);
		if (!SignInSupport.waitFor(() -> !server.waitingMessages(BOB).isEmpty()))
			return null;
		return server.waitingMessages(BOB).get(0)[2];
	}

	@Test
	public void aPickedImageIsUploadedAndItsUrlSent() throws Exception
	{
		byte[] png = MediaTestSupport.png();
		String url = send("picked.png", png, false);
		assertTrue(url, MediaServerDownloader.IsGeneralTrillianMediaUrl(url));
		assertArrayEquals(png, server.mediaBytes(url));
	}

	@Test
	public void aFileIsUploadedWithItsName() throws Exception
	{
		server.setPro(ALICE);   // files go from paid accounts only
		byte[] text = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
		String url = send("minutes.txt", text, false);
		assertArrayEquals(text, server.mediaBytes(url));
		SessionServer.Media m = server.media().get(url.substring(url.indexOf("?q=") + 3));
		assertNotNull(m);
		assertTrue(m.toString(), m.name.endsWith(".txt"));
	}

	@Test
	public void aFreeAccountSendsNoFile() throws Exception
	{
		assertNull(send("minutes.txt", "minutes".getBytes(StandardCharsets.UTF_8), false));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.TEXT__MessageWindowScreen__Alert__Error_file_type_blocked_due_to_domain_policy),
				ShadowToast.getTextOfLatestToast());
		assertTrue(server.media().isEmpty());
	}

	@Test
	public void aCameraShotIsUploaded() throws Exception
	{
		byte[] shot = MediaTestSupport.png(120, 90, android.graphics.Color.GREEN);
		String url = send("IMG_0001.png", shot, true);
		assertEquals(shot.length, server.mediaBytes(url).length);
	}

	@Test
	public void aVoiceClipIsRecordedAndSent() throws Exception
	{
		server.addContact(ALICE, BOB, "Buddies");   // his row on alice's launch pad opens the chat
		MediaTestSupport.signIn(ALICE, "alice's secret");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		chat = ChatTestSupport.openChatWithBob();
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
