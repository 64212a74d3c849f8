/*
 * Signs in with a contact on a session server that also answers GIF searches, opens the chat with
 * that contact, and sends "/gif" commands through the input panel. setUp registers the searchable
 * GIFs before sign-in. send compares the contact's waiting messages before and after each send, so
 * it returns only the new message. The tests check the link in what was sent, the GIF painted in
 * the chat window, and the order in which repeated searches hand out results. tearDown closes the
 * chat activity, stops the server and clears the message windows.
 */
package com.belravo.trillian.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.belravo.trillian.stubs.SessionServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** "/gif words" typed in a chat: the GIF search picks a GIF, its link goes to the contact and the chat shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifSearchTest
{
	private static final String ALICE = "alice@trillian.im";
	private static final String BOB = "bob@trillian.im";

	private SessionServer server;
	private ActivityController<MessageWindowsActivity> chat;

	@Before
	public void setUp() throws Exception
	{
		server = AccountJobsSupport.startServer();   // the GIF hosts through the stand-in as the run's proxy
		server.addAccount(ALICE, "alice's secret");
		server.addAccount(BOB, "bob's secret");
		server.addContact(ALICE, BOB, "Buddies");
		// Each GIF is registered with an id, a description, search tags, image bytes, width and
		// height. The first test expects a link built from the description and the id.
		server.tenor.addGif("4711", "Cat waves hello", new String[] { "cat", "hello" }, gif(40, 30), 40, 30);
		server.tenor.addGif("4712", "Dog runs", new String[] { "dog" }, gif(40, 30), 40, 30);
		MediaTestSupport.signIn(ALICE, "alice's secret");
	}

	@After
	public void tearDown()
	{
		// chat stays null when a test fails before openChat, so there is nothing to close.
		if (chat != null)
			chat.pause().stop().destroy();
		AccountJobsSupport.stopServer(server);
		// Windows are cleared so that no chat from this test is still open in the next one.
		MessageWindows.getInstance().clearAllWindows(true);
	}

	private static Bitmap draw(Activity activity)
	{
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's current size, so the window must already be laid out;
		// at zero size createBitmap would throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static byte[] gif(int width, int height) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Every pixel gets the same color, the magenta later counted on screen, so the picture is
		// a single solid color.
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, 0xFF00FF);
		ImageIO.write(image, "gif", out);
		return out.toByteArray();
	}

	/** The chat with bob, opened as a tap on his contact opens it. */
	private MessageWindowActivity openChat() throws Exception
	{
		assertTrue(SignInSupport.waitFor(() -> ChatTestSupport.bobContact() != null));
		chat = ChatTestSupport.openChatWithBob();
		return MessageWindowsActivity.GetCurrentMessageWindowActivity();
	}

	/** Types the text and taps send; answers what bob gets for it. */
	private String send(MessageWindowActivity pane, String text) throws Exception
	{
		// The count before sending is the index the new message will have, so a message already
		// waiting is never returned by mistake. Index 2 of each entry is read as its text.
		int before = server.waitingMessages(BOB).size();
		((EditText) pane.inputPanel.findViewById(R.id.MessageWindowScreen_NewMessage)).setText(text);
		pane.inputPanel.findViewById(R.id.MessageWindowScreen_Button_Send).performClick();
		assertTrue("bob gets the GIF", SignInSupport.waitFor(() -> server.waitingMessages(BOB).size() > before));
		return server.waitingMessages(BOB).get(before)[2];
	}

	@Test
	public void aSearchedGifIsSentAndShown() throws Exception
	{
		String sent = send(openChat(), "/gif Cat");
		// Search matching ignores the capital "C": "Cat" finds the GIF tagged "cat".
		assertTrue(sent, sent.contains("https://tenor.com/view/cat-waves-hello-gif-4711"));

		// the GIF (solid magenta) is fetched and drawn in its bubble
		assertTrue("the GIF is drawn in the chat", SignInSupport.waitFor(() -> {
			// The count must exceed the 40 × 30 = 1200 pixels of the GIF itself.
			return RenderTestSupport.pixels(draw(chat.get()), Color.MAGENTA) > 40 * 30;
		}));
	}

	@Test
	public void theSameWordsAgainPickTheNextGif() throws Exception
	{
		// A second dog GIF is added, so the dog search has two results: 4712 and then 4713.
		server.tenor.addGif("4713", "Dog sleeps", new String[] { "dog" }, gif(40, 30), 40, 30);
		MessageWindowActivity pane = openChat();
		assertTrue(send(pane, "/gif dog").contains("-gif-4712"));
		assertTrue(send(pane, "/gif dog").contains("-gif-4713"));
		// The third search wraps back to the first result, so the same words step through the
		// results in turn.
		assertTrue("the results go round", send(pane, "/gif dog").contains("-gif-4712"));
	}
}
