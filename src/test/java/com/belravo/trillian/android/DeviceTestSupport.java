/*
 * Helpers for tests that touch the device. waitForStart and signIn bring the app through its start
 * and its login form to a ready session. AddressBook is a ContentProvider serving fixed rows to
 * contacts queries. Peer is a second client that logs in over HTTPS when it is built, keeps a
 * session id and a rising sequence number, and stores polled events in an unread list. await takes
 * events from that list by name. A Peer can only be built once the server runs, because its
 * constructor logs in at once.
 */
package com.belravo.trillian.android;

import static com.belravo.trillian.android.SignInSupport.waitFor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.belravo.trillian.stubs.SessionServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** Shared steps of the calls/notifications/services/logs/address-book tests. */
final class DeviceTestSupport {
    /**
     * Only static helpers and nested types; no instances.
     */
    private DeviceTestSupport() {
    }

    /** Waits for the application's start thread (storage read, notification channels). */
    static void waitForStart() throws Exception {
        // The wait's result is ignored, so after a timeout the looper still idles and the test
        // goes on.
        waitFor(() -> !TrillianApplication.getInstance().isStartingUp());
        // Runs the tasks the start thread posted to the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The phone's address book as the system's contacts provider serves it to ContactsSync: contacts
     * (_id, display_name) and their mobile numbers; no IM rows. Register it with
     * ShadowContentResolver.registerProviderInternal("com.android.contacts", book).
     */
    static final class AddressBook extends ContentProvider {
        /**
         * Each entry is {id, name, number}, with the id held as text.
         */
        private final List<String[]> contacts = new ArrayList<>();

        AddressBook add(String name, String number) {
            // The id is the 1-based position at the time of adding: the first add gets "1", the
            // second "2". Nothing is removed, so ids stay unique.
            contacts.add(new String[] { String.valueOf(contacts.size() + 1), name, number });
            return this;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are the caller's projection, so only requested columns appear.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the "/data/phones" and "/contacts" paths get rows; any other path gets an empty
            // cursor.
            boolean phones = uri.getPath().equals("/data/phones");
            if (phones || uri.getPath().equals("/contacts"))
                for (String[] c : contacts) {
                    Map<String, Object> row = new HashMap<>();
                    // Phone rows point back to their contact through contact_id, while contact
                    // rows carry their own _id.
                    row.put(phones ? "contact_id" : "_id", Long.valueOf(c[0]));
                    row.put("display_name", c[1]);
                    row.put("data1", c[2]);
                    row.put("data2", 2); // mobile
                    // A requested column missing from the row map gets null, e.g. a projection
                    // {_id, lookup} yields {1, null}.
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++)
                        values[i] = row.get(projection[i]);
                    cursor.addRow(values);
                }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing and report no row, so the book holds only what add put in.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Signs in through the short login screen's form, as SignInTest does, and waits for the ready session. */
    static void signIn(SessionServer server, String name, String password) throws Exception {
        // The start thread has to finish before the login form is built.
        waitForStart();
        SignInSupport.pointAppAt(server, true);
        SignInSupport.submit(Robolectric.buildActivity(ShortLoginScreen.class).setup().get(), name, password);
        // Waits until both the app's session and the server's view of the user are ready.
        if (!waitFor(() -> TrillianAPI.GetInstance().IsSessionReady() && server.isReady(name)))
            throw new AssertionError("session of " + name + " not ready");
    }

    /**
     * The other user: a plain client of the session server on another device, signed in over TLS
     * (protocol 11, password), sending commands and polling for its events.
     */
    static final class Peer {
        private final SessionServer server;
        private final String name;
        private final SSLContext tls;
        /**
         * Taken from the login answer and sent with every later command.
         */
        private String session;
        /**
         * The last sequence number sent; send raises it before each command.
         */
        private int sequence;
        /**
         * Events that polls brought but no await has taken yet, oldest first.
         */
        private final List<Map<String, String>> unread = new ArrayList<>();

        Peer(SessionServer server, String name, String password) throws Exception {
            this.server = server;
            this.name = name;
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty key store, so the only trusted certificate is the
            // one the server hands over.
            trust.load(null, null);
            trust.setCertificateEntry("server", server.getCertificate());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            tls = SSLContext.getInstance("TLS");
            tls.init(null, tmf.getTrustManagers(), null);
            // The login carries no session; the first event of its answer gives the session id and
            // the starting sequence.
            List<Map<String, String>> info = events(post("c=sessionLogin&xusername=" + enc(name) + "&xpassword=" + enc(password)));
            session = info.get(0).get("session");
            sequence = Integer.parseInt(info.get(0).get("sequence"));
        }

        /** Sends one session command ("c=...&..."); answers its events. */
        List<Map<String, String>> send(String command) throws Exception {
            // Raised before sending, so each command carries one more than the last: if login gave
            // 5, the first send uses 6.
            sequence++;
            return events(post(command + "&xsession=" + enc(session) + "&xusername=" + enc(name) + "&xsequence=" + sequence));
        }

        /**
         * The oldest event of the given name that the polls brought and no await took, polling until one
         * arrives (30 s at most); a poll's other events wait for their own await.
         */
        Map<String, String> await(String event) throws Exception {
            // The deadline is checked only between polls, so a poll the server holds can run past
            // the 30 s.
            long until = System.currentTimeMillis() + 30000;
            while (true) {
                for (Map<String, String> e : unread)
                    if (event.equals(e.get("e"))) {
                        // Returning straight after the removal ends the loop, so the list is not
                        // iterated after it changed.
                        unread.remove(e);
                        return e;
                    }
                if (System.currentTimeMillis() >= until)
                    throw new AssertionError(name + " got no " + event);
                // the poll is held by the server until an event waits; the app's main thread runs meanwhile
                java.util.concurrent.FutureTask<List<Map<String, String>>> poll = new java.util.concurrent.FutureTask<>(() -> send("c=sessionPoll"));
                // The poll runs on its own thread because the server holds it open. Meanwhile this
                // thread idles the main looper every 25 ms, so the app can act and cause the
                // awaited event.
                new Thread(poll, "peer-poll").start();
                while (!poll.isDone()) {
                    Shadows.shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(25);
                }
                // get() rethrows a failed poll as an ExecutionException.
                unread.addAll(poll.get());
            }
        }

        private String post(String body) throws Exception {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + server.getAddress() + "/trillian").openConnection();
            c.setSSLSocketFactory(tls.getSocketFactory());
            // Any host name passes, so the server's address need not match the name in its
            // certificate.
            c.setHostnameVerifier((host, s) -> true);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            try (OutputStream out = c.getOutputStream()) {
                // The body is URL-encoded text, and ISO-8859-1 writes each character as a single
                // byte.
                out.write(body.getBytes(StandardCharsets.ISO_8859_1));
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
        }

        private static String enc(String s) throws Exception {
            // Form encoding turns a space into '+', e.g. "correct horse" becomes "correct+horse".
            return URLEncoder.encode(s, "UTF-8");
        }

        /** "n=2&e0=...&window0=...&e1=..." as one map per event, the index taken off the keys. */
        private static List<Map<String, String>> events(String answer) throws Exception {
            // All pairs go into one flat map; a repeated key keeps its last value, and pairs with
            // no '=' or a leading '=' are skipped.
            Map<String, String> all = new HashMap<>();
            for (String pair : answer.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    all.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            List<Map<String, String>> out = new ArrayList<>();
            // A missing "n" means no events.
            int n = Integer.parseInt(all.getOrDefault("n", "0"));
            for (int i = 0; i < n; i++) {
                Map<String, String> e = new HashMap<>();
                String suffix = String.valueOf(i);
                // A key belongs to event i if it ends in i, has at least one character before it,
                // and that character is not a digit. So for i = 1, "e11" is skipped while "e1"
                // gives "e", and for i = 0 "window0" gives "window".
                for (Map.Entry<String, String> kv : all.entrySet())
                    if (kv.getKey().endsWith(suffix) && kv.getKey().length() > suffix.length()
                            && !Character.isDigit(kv.getKey().charAt(kv.getKey().length() - suffix.length() - 1)))
                        e.put(kv.getKey().substring(0, kv.getKey().length() - suffix.length()), kv.getValue());
                out.add(e);
            }
            return out;
        }
    }
}
