package com.belravo.trillian.android;

import static com.belravo.trillian.android.SignInSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.belravo.trillian.stubs.SessionServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The chat jobs' set-up: the session server stand-in with two users who have each other on their
 * contact lists; the app signed in as alice, and bob at another client (a Peer speaking the session
 * protocol to the same server).
 */
final class ChatTestSupport {

	static final String ALICE = "alice@trillian.im";
	static final String BOB = "bob@trillian.im";
	static final String CAROL = "carol@trillian.im";
	static final String PASSWORD = "correct horse";

	private ChatTestSupport() {
	}

	/** The server with alice, bob and carol, alice and bob on each other's lists; the app points at it. */
	static SessionServer startServer() throws Exception {
		SessionServer server = new SessionServer();
		for (String name : new String[] { ALICE, BOB, CAROL }) {
			server.addAccount(name, PASSWORD);
		}
		server.addContact(ALICE, BOB, "Buddies");
		server.addContact(BOB, ALICE, "Buddies");
		server.addContact(ALICE, CAROL, "Buddies");
		SignInSupport.pointAppAt(server, true);
		return server;
	}

	/** Alice signs in on the short login form, as the user does, and the session gets ready. */
	static void signInAlice() throws Exception {
		SignInSupport.signIn(PASSWORD);
		if (!waitFor(() -> TrillianAPI.GetInstance().IsSessionReady())) {
			throw new AssertionError("alice's session is not ready");
		}
	}

	static ContactList.Contact bobContact() {
		return ContactList.getInstance().findContact(BOB, "ASTRA", false);
	}

	/** The window's message with that text (by the ids the list hands out), or null. */
	static ChatMessageItem item(MessageWindows.MessageWindow w, String text) {
		for (int id = 0; id < 200; id++) {
			ChatMessageItem it = w.getMessageList().findItemById(id);
			if (it != null && text.equals(it.getText())) {
				return it;
			}
		}
		return null;
	}

	static boolean shows(MessageWindows.MessageWindow w, String text) {
		return item(w, text) != null;
	}

	/** Bob, as the contact list holds him (a list entry as the server's list makes it, until the list is built from the server). */
	static ContactList.Contact bob() {
		ContactList.Contact c = bobContact();
		return c != null ? c : new ContactList.Contact("ASTRA", BOB, ALICE, BOB, null, null, "Online", null);
	}

	/**
	 * Alice taps bob's row in the launch pad's contact list: his window, opened in the chat screen. Her settings
	 * show offline contacts (the global preferences' choice), so his row is there whether he is signed in or not.
	 */
	static ActivityController<MessageWindowsActivity> openChatWithBob() throws Exception {
		MediaFileCache.getInstance().setAccountOption("Account.ContactListTree.ShowOfflineContacts", "show");
		InitialAppLoadingScreen home = ContactsTestSupport.startApp();
		ContactListTreeView contacts = ContactsTestSupport.trees(home.getWindow().getDecorView()).get(1);
		assertTrue("bob's row on the launch pad", waitFor(() -> ContactsTestSupport.row(contacts, BOB) != null));
		ContactsTestSupport.row(contacts, BOB).performClick();
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("the chat screen is started", started);
		assertEquals(MessageWindowsActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<MessageWindowsActivity> chat = Robolectric.buildActivity(MessageWindowsActivity.class, started).setup();
		MessageWindows.MessageWindow w = MessageWindowsActivity.GetCurrentMessageWindowActivity().messageWindow;
		assertTrue("the server opens the window", waitFor(() -> !w.HasFictionalWindowID()));
		return chat;
	}

	/** The first view under v that shows text containing {@code text}. */
	static android.view.View findText(android.view.View v, String text) {
		if (v instanceof android.widget.TextView && String.valueOf(((android.widget.TextView) v).getText()).contains(text)) {
			return v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				android.view.View f = findText(((android.view.ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	static void stop(SessionServer server) {
		TrillianAPI.GetInstance().CancelAstraLogin();
		server.close();
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Another user's client: signs in over TLS, sends commands and keeps what its polls bring. */
	static final class Peer {
		private final String url;
		private final String name;
		private final SSLContext tls;
		private String session;
		private final AtomicInteger sequence = new AtomicInteger();
		private final List<Map<String, String>> events = new ArrayList<>();
		private volatile boolean polling = true;

		Peer(SessionServer server, String name) throws Exception {
			this(server.getAddress(), name);
		}

		/** The peer at the server's address (after a restart of the app, whose new process has no server object). */
		Peer(String address, String name) throws Exception {
			this.url = "https://" + address + "/trillian";
			this.name = name;
			tls = SSLContext.getInstance("TLS");
			tls.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] c, String a) {
				}

				public void checkServerTrusted(X509Certificate[] c, String a) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			post("c=versionRequest&xusername=" + enc(name));
			List<Map<String, String>> info = post("c=sessionLogin&client=Peer&version=1&platform=Test&protocol=2&xusername=" + enc(name)
					+ "&xpassword=" + enc(PASSWORD) + "&device=peer");
			session = info.get(0).get("session");
			sequence.set(Integer.parseInt(info.get(0).get("sequence")));
			Thread t = new Thread(() -> {
				while (polling) {
					try {
						List<Map<String, String>> got = command("c=sessionPoll");
						synchronized (events) {
							events.addAll(got);
						}
					} catch (Exception e) {
						return;
					}
				}
			}, "peer-poll");
			t.setDaemon(true);
			t.start();
		}

		/** Sends a command of the session ("c=...&k=v"); answers its events. */
		List<Map<String, String>> command(String request) throws Exception {
			List<Map<String, String>> got = post(request + "&xsession=" + session + "&xsequence=" + sequence.incrementAndGet()
					+ "&xusername=" + enc(name));
			if (!request.startsWith("c=sessionPoll")) {
				synchronized (events) {
					events.addAll(got);
				}
			}
			return got;
		}

		/** The first event of that name (and, given, those values) the peer has got, waiting for it. */
		Map<String, String> await(String event, String... kv) throws Exception {
			Map<String, String>[] found = new Map[1];
			waitFor(() -> {
				synchronized (events) {
					for (Map<String, String> e : events) {
						boolean match = event.equals(e.get("e"));
						for (int i = 0; match && i + 1 < kv.length; i += 2) {
							match = kv[i + 1].equals(e.get(kv[i]));
						}
						if (match) {
							found[0] = e;
							return true;
						}
					}
				}
				return false;
			});
			if (found[0] == null) {
				synchronized (events) {
					throw new AssertionError("peer got no " + event + "; got " + events);
				}
			}
			return found[0];
		}

		/** How many events of that name the peer has got whose value of key contains part. */
		int count(String event, String key, String part) {
			synchronized (events) {
				return (int) events.stream().filter(e -> event.equals(e.get("e")) && String.valueOf(e.get(key)).contains(part)).count();
			}
		}

		/** The window the server opened for the peer with that contact or group chat, waiting for it. */
		String windowWith(String contact) throws Exception {
			return await("messagewindow_open", "name", contact).get("window");
		}

		void close() {
			polling = false;
			try {
				command("c=sessionLogout");
			} catch (Exception e) {
			}
		}

		private List<Map<String, String>> post(String body) throws Exception {
			HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
			c.setSSLSocketFactory(tls.getSocketFactory());
			c.setHostnameVerifier((h, s) -> true);
			c.setDoOutput(true);
			c.setReadTimeout(60000);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.ISO_8859_1));
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				in.transferTo(b);
			}
			return parse(b.toString("ISO-8859-1"));
		}

		/** "n=K&e0=..&k0=.." as one map per event, keys without their index ("e" is the event's name). */
		private static List<Map<String, String>> parse(String answer) throws Exception {
			Map<String, String> all = new LinkedHashMap<>();
			for (String pair : answer.split("&")) {
				int e = pair.indexOf('=');
				if (e > 0) {
					all.put(pair.substring(0, e), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
				}
			}
			List<Map<String, String>> out = new ArrayList<>();
			int n = all.containsKey("n") ? Integer.parseInt(all.get("n")) : 0;
			for (int i = 0; i < n; i++) {
				Map<String, String> ev = new LinkedHashMap<>();
				String suffix = String.valueOf(i);
				for (Map.Entry<String, String> kv : all.entrySet()) {
					String k = kv.getKey();
					if (k.endsWith(suffix) && k.length() > suffix.length()
							&& !Character.isDigit(k.charAt(k.length() - suffix.length() - 1))) {
						ev.put(k.substring(0, k.length() - suffix.length()), kv.getValue());
					}
				}
				out.add(ev);
			}
			return out;
		}
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
