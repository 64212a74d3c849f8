package com.belravo.trillian.android;

import static com.belravo.trillian.android.SignInSupport.waitFor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import com.belravo.trillian.stubs.SessionServer;

import java.io.ByteArrayOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Shared set-up of the media tests: the stand-in, the app pointed at it, waiting, a small picture. */
final class MediaTestSupport
{
	private MediaTestSupport()
	{
	}

	/** The app is told to use the stand-in (its server override) and has accepted its certificate before. */
	static SessionServer startServer() throws Exception
	{
		SessionServer server = new SessionServer();
		SignInSupport.pointAppAt(server, true);
		return server;
	}

	/** The media server as a session names it for the account (what sign-in puts in the list). */
	static Utils.DNSSRVRecord useMediaServer(SessionServer server)
	{
		Utils.DNSSRVRecord record = new Utils.DNSSRVRecord(server.getAddress());
		record.isOurMediaServer = true;
		record.directAccess = true;
		TrillianAPI.GetInstance().GetMediaServerList().clear();
		TrillianAPI.GetInstance().GetMediaServerList().add(record);
		return record;
	}

	static byte[] png(int width, int height, int color)
	{
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	static byte[] png()
	{
		return png(64, 48, Color.BLUE);
	}

	/** Signs the account in from the short login screen's form and waits for the ready session. */
	static void signIn(String name, String password) throws Exception
	{
		ShortLoginScreen screen = Robolectric.buildActivity(ShortLoginScreen.class).setup().get();
		((EditText) screen.findViewById(R.id.username_field)).setText(name);
		((EditText) screen.findViewById(R.id.password_field)).setText(password);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.login_button).performClick();
		if (!waitFor(() -> TrillianAPI.GetInstance().IsSessionReady()))
			throw new AssertionError("session not ready");
	}

	/** The chat window with a user, opened on the server (it has the server's window id). */
	static MessageWindows.MessageWindow openWindow(String name) throws Exception
	{
		MessageWindows.MessageWindow w = MessageWindows.getInstance().openWindowForContact("ASTRA",
				TrillianAPI.GetInstance().GetAstraAccountName(), name, null);
		if (!waitFor(() -> !w.HasFictionalWindowID()))
			throw new AssertionError("window not opened on the server");
		return w;
	}

	/** Lets the main looper run for a while. */
	static void settle(long millis) throws Exception
	{
		waitFor(() -> false, millis, 0);
	}
}
