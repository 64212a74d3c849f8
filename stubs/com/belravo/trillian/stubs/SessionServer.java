/*
 * Stands in for the chat service's session server ("octopus", POST /trillian, reachability probe
 * GET /crossdomain.xml), its sign-up host (POST /client/signup/) and the user API's account recovery
 * (POST /api/user/0.1/index.php/security/email and .../username) and phone invitations (.../invite), its
 * diagnostic log upload (POST /client/diagnosticlog.php), and its tokens host (POST
 * /v2/<domain>/users/<user>/tokens/ and .../security/derivedkeys/, the expired-password change, and the
 * calls' relay (TURN) token: .../tokens/ with im and the session token or password), as the
 * app's ConnectionState,
 * ConnectionThread and TrillianAPI talk to them. One port serves plain HTTP and TLS (told apart by the
 * first byte); the TLS certificate is made when the server starts. The app is pointed at it through its
 * own server override (GLOBAL_OPTION_SERVER_OVERRIDE = "127.0.0.1:<port>").
 *
 * Keeps accounts, sessions, contact lists and messages in memory; every answer is computed from the
 * request. Accounts come from sign-up or from addAccount (a run's own set-up). Hosts that no app
 * setting covers reach it with the server as the run's HTTP proxy (CONNECT is granted, absolute-URI
 * requests are taken).
 *
 * Its media side (the app's MediaServerDownloader): POST /v4/<domain>/users|channels/<name>/media/ opens
 * an upload (Location: its upload URL), HEAD on that URL tells the bytes received (or the finished
 * file's URL), PUT [?offset=n] adds bytes there until the announced size is reached (Location: the file's
 * URL https://<address>/media/?q=<id>); HEAD and GET /media/?q=<id> (and ?m=<id>, the thumbnail as
 * ?m=<id>t) serve it back. Files are kept in memory.
 */
package com.belravo.trillian.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

public final class SessionServer
{
	/** Value of the Server header the app looks for (TrillianAPI.ContainsOctopusHeader). */
	public static final String SERVER_HEADER = "Octopus";

	/** How long a sessionPoll is held open when no event is waiting (the app reads for 40 s). */
	static long pollHoldMillis = 25000L;

	/** Requests of a session whose responses are kept for sessionResend and repeated sequences. */
	private static final int WINDOW = 64;

	private final int protocol;
	private final ServerSocket listener;
	private final SSLContext tls;
	private final X509Certificate certificate;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new ConcurrentHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private volatile boolean running = true;
	private final List<String> outbox = new ArrayList<>();      // "kind address" of each mail the server sent
	private final Map<String, String[]> tokens = new HashMap<>();   // token -> {account, scope}
	private final Map<String, List<String>> groups = new HashMap<>();   // group chat name -> member names
	private final Map<String, List<String[]>> logs = new HashMap<>();   // a chat's messages {sender, text, time}, oldest first (logOf)
	private volatile int failStatus;
	private volatile int failCount;
	/** The GIF search service and its media host (TenorSearch), on the same port. */
	public final TenorSearch tenor = new TenorSearch("https://media.tenor.com");

	static final class Account
	{
		final String name;
		String password;
		String email;
		String displayName;
		String twoFactorCode;
		boolean passwordExpired;
		boolean pro;                  // a paid (pro) account, as its subscription on the service makes it
		String firstName, middleName, lastName, gender, country, phone;
		int birthYear, birthMonth, birthDay;
		byte[] salt;
		final Map<String, String> contacts = new LinkedHashMap<>();   // name -> group
		final List<String> offline = new ArrayList<>();             // events waiting for the next session
		final List<String[]> offlineMessages = new ArrayList<>();   // {peer, sender, text, time} waiting for the next session
		final Map<String, ImAccount> imAccounts = new LinkedHashMap<>();   // "medium/user" -> account on another network
		String statusMessage;                                        // what the account's contacts see under its name
		String status;                                               // the status it set (statusSet); online when none
		String mobileIndicator, awayMessage;                         // what its client told at sign-in and in sessionUpdate
		String pushToken;                                            // the push token its client told (nsdata) there
		byte[] avatar;                                               // its picture; its hash names it in contact lists
		final Map<String, String> settings = new LinkedHashMap<>();  // the account's settings the server hands out at sign-in
		final List<String> blocked = new ArrayList<>();              // its block list (privacy)
		final Map<String, String> privacy = new HashMap<>();         // privacy...Set command -> the value it set
		final Map<Integer, String> forms = new HashMap<>();          // privacy form id -> the contact it is about
		boolean privacyChoice;                                       // its privacy form asks with a choice (radio button), not a checkbox
		boolean privacyEmptyWhenOff;                                 // its privacy form sends an empty value, not 0, for a contact not blocked

		Account(String name, String password)
		{
			this.name = name;
			this.password = password;
		}
	}

	static final class Session
	{
		final String id;
		final String nonce;
		final Account account;
		final int firstSequence;
		final boolean tls;
		int highestSequence;
		boolean ready;
		boolean waitingForTwoFactor;
		boolean waitingForCrypto;
		String ended;                 // session_logout or session_suspend once the client ended it
		int twoFactorId;
		String token;
		String device, platform;      // what the login named, listed among the account's devices
		final long loginTime = System.currentTimeMillis();
		final List<String> events = new ArrayList<>();
		final TreeMap<Integer, String> answered = new TreeMap<>();
		final Map<Integer, String> windows = new HashMap<>();      // window id -> contact or group chat name
		int nextWindow = 1;
		final Mac hmac;

		Session(String id, String nonce, Account account, int firstSequence, boolean tls) throws Exception
		{
			this.id = id;
			this.nonce = nonce;
			this.account = account;
			this.firstSequence = firstSequence;
			this.highestSequence = firstSequence;
			this.tls = tls;
			hmac = Mac.getInstance("HmacSHA1");
			hmac.init(new SecretKeySpec(nonce.getBytes(StandardCharsets.ISO_8859_1), "HMAC"));
		}
	}

	/** Starts on 127.0.0.1 (port 0: any free port), answering protocol version {@code protocol}. */
	public SessionServer(int port, int protocol) throws Exception
	{
		this.protocol = protocol;
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048, random);
		KeyPair pair = kpg.generateKeyPair();
		certificate = makeCertificate(pair);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		char[] pw = new char[0];
		ks.setKeyEntry("server", pair.getPrivate(), pw, new X509Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, random);

		listener = new ServerSocket();
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this::acceptLoop, "session-server");
		t.setDaemon(true);
		t.start();
	}

	public SessionServer() throws Exception
	{
		this(0, 11);
	}

	public int getPort()
	{
		return listener.getLocalPort();
	}

	/** What the app's server override is set to: host and port of this server. */
	public String getAddress()
	{
		return "127.0.0.1:" + getPort();
	}

	public X509Certificate getCertificate()
	{
		return certificate;
	}

	public void close()
	{
		running = false;
		try
		{
			listener.close();
		}
		catch (IOException e)
		{
		}
		synchronized (this)
		{
			notifyAll();
		}
	}

	/** A run's own set-up: an account the app can sign in with. */
	public void addAccount(String name, String password)
	{
		accounts.put(key(name), new Account(key(name), password));
	}

	/** A run's own set-up: {@code contact} is on the account's contact list, in {@code group}. */
	public void addContact(String name, String contact, String group)
	{
		accounts.get(key(name)).contacts.put(key(contact), group);
	}

	/** The user takes {@code contact} off the account's list elsewhere: the account's sessions hear contactlist_remove. */
	public synchronized void removeContact(String name, String contact)
	{
		accounts.get(key(name)).contacts.remove(key(contact));
		deliver(accounts.get(key(name)), contactEntry("contactlist_remove", key(contact), null));
	}

	/** Asks for a code after the password; {@code code} is what the user must type. */
	public void requireTwoFactor(String name, String code)
	{
		accounts.get(key(name)).twoFactorCode = code;
	}

	/** The account's privacy form asks with a choice (a radio button) instead of a checkbox. */
	public void askPrivacyAsChoice(String name)
	{
		accounts.get(key(name)).privacyChoice = true;
	}

	/** The account's privacy form leaves the value empty, not 0, for a contact that is not blocked. */
	public void leavePrivacyValueEmpty(String name)
	{
		accounts.get(key(name)).privacyEmptyWhenOff = true;
	}

	/** Sign-in with the right password is refused as expired until the password is changed. */
	public void expirePassword(String name)
	{
		accounts.get(key(name)).passwordExpired = true;
	}

	public String getPassword(String name)
	{
		return accounts.get(key(name)).password;
	}

	/** The account's picture as its user last set it (identityAvatarUpdate), or null. */
	public byte[] getAvatar(String name)
	{
		return accounts.get(key(name)).avatar;
	}

	/**
	 * The next {@code count} requests to /trillian (other than versionRequest) are answered with
	 * {@code status} and no body: 503 while the service restarts, 408 when a request timed out.
	 */
	public void answerWithStatus(int status, int count)
	{
		failStatus = status;
		failCount = count;
	}

	/** Ends every session of the account the way the server does when it drops them. */
	public synchronized void abandonSessions(String name)
	{
		for (Session s : new ArrayList<>(sessions.values()))
			if (s.account.name.equals(key(name)))
				sessions.remove(s.id);
		// a held poll answers session_abandoned now
		notifyAll();
	}

	/** The account's email address, where recovery mails go. */
	public void setEmail(String name, String email)
	{
		accounts.get(key(name)).email = email;
	}

	/** Mails and texts sent so far, each "password <address>", "username <address>" or "invite <phone number>". */
	public synchronized List<String> getOutbox()
	{
		return new ArrayList<>(outbox);
	}

	public synchronized boolean hasSession(String name)
	{
		for (Session s : sessions.values())
			if (s.account.name.equals(key(name)))
				return true;
		return false;
	}

	/** Sessions the account has signed in (each login makes one; ended ones are gone). */
	public synchronized int sessionCount(String name)
	{
		int n = 0;
		for (Session s : sessions.values())
			if (s.account.name.equals(key(name)))
				n++;
		return n;
	}

	public synchronized boolean isReady(String name)
	{
		for (Session s : sessions.values())
			if (s.account.name.equals(key(name)) && s.ready)
				return true;
		return false;
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		SessionServer server = new SessionServer(port, 11);
		for (int i = 1; i + 1 < args.length; i += 2)
			server.addAccount(args[i], args[i + 1]);
		System.out.println("session server on " + server.getAddress());
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- transport

	private void acceptLoop()
	{
		while (running)
		{
			try
			{
				final Socket s = listener.accept();
				Thread t = new Thread(() -> serve(s), "session-server-conn");
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (!running)
					return;
			}
		}
	}

	private void serve(Socket raw)
	{
		try (Socket closeMe = raw)
		{
			PushbackInputStream peek = new PushbackInputStream(raw.getInputStream(), 1);
			int first = peek.read();
			if (first < 0)
				return;
			peek.unread(first);
			InputStream in = peek;
			OutputStream out = raw.getOutputStream();
			if (first == 'C')
			{
				// A run that reaches the REST hosts through this server as its HTTP proxy: the
				// tunnel's CONNECT is granted here and the tunnelled connection is served as any other.
				String h;
				while ((h = readLine(in)) != null && !h.isEmpty())
					;
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				if ((first = peek.read()) < 0)
					return;
				peek.unread(first);
			}
			boolean secure = first == 0x16;     // TLS handshake record
			if (secure)
			{
				SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(raw, peek, true);
				ssl.setUseClientMode(false);
				ssl.startHandshake();
				in = ssl.getInputStream();
				out = ssl.getOutputStream();
			}
			while (running)
			{
				if (!handleOne(in, out, secure))
					return;
			}
		}
		catch (IOException e)
		{
		}
	}

	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0)
		{
			if (c == '\n')
				break;
			if (c != '\r')
				b.write(c);
		}
		if (c < 0 && b.size() == 0)
			return null;
		return b.toString("ISO-8859-1");
	}

	private boolean handleOne(InputStream in, OutputStream out, boolean secure) throws IOException
	{
		String line = readLine(in);
		if (line == null || line.isEmpty())
			return false;
		String[] parts = line.split(" ");
		String method = parts[0];
		String path = parts.length > 1 ? parts[1] : "/";
		int length = 0;
		boolean close = false;
		String h;
		while ((h = readLine(in)) != null && !h.isEmpty())
		{
			int c = h.indexOf(':');
			if (c < 0)
				continue;
			String name = h.substring(0, c).trim().toLowerCase(Locale.ROOT);
			String value = h.substring(c + 1).trim();
			if (name.equals("content-length"))
				length = Integer.parseInt(value);
			else if (name.equals("connection") && value.equalsIgnoreCase("close"))
				close = true;
		}
		byte[] body = in.readNBytes(length);
		int q = path.indexOf('?');
		String query = q >= 0 ? path.substring(q + 1) : "";
		if (q >= 0)
			path = path.substring(0, q);
		if (path.startsWith("http://"))       // a plain request through this server as a proxy
			path = path.substring(Math.max(path.indexOf('/', 7), 7));

		int status = 200;
		String type = "text/plain; charset=ISO-8859-1";
		String answer;
		if (path.equals("/crossdomain.xml"))
		{
			type = "text/xml";
			answer = "<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\"/></cross-domain-policy>";
		}
		else if (path.startsWith("/client/signup") && method.equals("POST"))
		{
			type = "text/xml";
			answer = signUp(parseForm(new String(body, StandardCharsets.ISO_8859_1)));
		}
		else if (path.equals("/api/user/0.1/index.php/change/email") && method.equals("POST"))
			answer = changeEmail(parseForm(new String(body, StandardCharsets.ISO_8859_1)));
		else if (path.startsWith("/api/user/0.1/index.php/confirm/") && method.equals("POST"))
			answer = confirmPhone(path.substring("/api/user/0.1/index.php/confirm/".length()),
					parseForm(new String(body, StandardCharsets.ISO_8859_1)));
		else if (path.startsWith("/api/user/0.1/index.php/") && method.equals("POST"))
		{
			String what = path.substring("/api/user/0.1/index.php/".length());
			Map<String, String> form = parseForm(new String(body, StandardCharsets.ISO_8859_1));
			answer = what.equals("invite") ? invite(form) : recover(what, form);
		}
		else if (path.startsWith("/v2/") && method.equals("POST"))
		{
			String[] r = usersApi(path, parseForm(new String(body, StandardCharsets.ISO_8859_1)));
			status = Integer.parseInt(r[0]);
			type = "text/xml";
			answer = r[1];
		}
		else if (TenorSearch.handles(path) && method.equals("GET"))
		{
			String[] r = tenor.answer(path, query);
			status = Integer.parseInt(r[0]);
			type = r[1];
			answer = r[2];
		}
		else if (path.equals("/trillian") && method.equals("POST"))
		{
			String raw = new String(body, StandardCharsets.ISO_8859_1);
			if (failCount > 0 && !raw.startsWith("c=versionRequest"))
			{
				failCount--;
				status = failStatus;
				answer = "";
			}
			else
				answer = command(raw, secure);
		}
		else if (path.startsWith("/v4/") || path.equals("/media/"))
			return media(method, path, query, body, out) && !close;
		else if (path.equals("/client/diagnosticlog.php") && method.equals("POST"))
			answer = diagnosticLog(parseForm(new String(body, StandardCharsets.ISO_8859_1)));
		else
		{
			status = 404;
			answer = "";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
		String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\n"
				+ "Server: " + SERVER_HEADER + "\r\n"
				+ "Content-Type: " + type + "\r\n"
				+ "Content-Length: " + bytes.length + "\r\n"
				+ (close ? "Connection: close\r\n" : "")
				+ "\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
		return !close;
	}

	private static String reason(int status)
	{
		switch (status)
		{
			case 200:
				return "OK";
			case 201:
				return "Created";
			case 204:
				return "No Content";
			case 401:
				return "Unauthorized";
			case 404:
				return "Not Found";
			case 408:
				return "Request Timeout";
			case 503:
				return "Service Unavailable";
			default:
				return "Error";
		}
	}

	static Map<String, String> parseForm(String body)
	{
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : body.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int e = pair.indexOf('=');
			String k = e < 0 ? pair : pair.substring(0, e);
			String v = e < 0 ? "" : pair.substring(e + 1);
			try
			{
				m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
			catch (Exception ex)
			{
				m.put(k, v);
			}
		}
		return m;
	}

	static String enc(String s)
	{
		try
		{
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static String key(String name)
	{
		return name == null ? "" : name.trim().toLowerCase(Locale.ENGLISH);
	}

	/** Builds "n=K&e0=..&k0=..&e1=..", each event given as name followed by key/value pairs. */
	static String events(List<String> events)
	{
		StringBuilder b = new StringBuilder("n=").append(events.size());
		for (int i = 0; i < events.size(); i++)
			b.append(events.get(i).replace("#", String.valueOf(i)));
		return b.toString();
	}

	/** One event: "&e#=name&key#=value..." with # replaced by its index when the answer is built. */
	static String event(String name, String... kv)
	{
		StringBuilder b = new StringBuilder("&e#=").append(enc(name));
		for (int i = 0; i + 1 < kv.length; i += 2)
			b.append('&').append(kv[i]).append("#=").append(enc(kv[i + 1]));
		return b.toString();
	}

	private static String error(String reason)
	{
		return "n=1&e0=session_error&reason0=" + reason;
	}

	// ---------------------------------------------------------------- sign-up host

	private String signUp(Map<String, String> f)
	{
		String name = key(f.get("au"));
		String password = f.get("ap");
		if (name.isEmpty() || password == null || password.isEmpty())
			return "<gatekeeper><failure ask=\"au\">missing</failure></gatekeeper>";
		Account a = new Account(name, password);
		a.email = f.get("ae");
		String fn = f.get("fn"), ln = f.get("ln");
		if (fn != null || ln != null)
			a.displayName = ((fn == null ? "" : fn) + " " + (ln == null ? "" : ln)).trim();
		a.firstName = fn;
		a.lastName = ln;
		if (f.get("av") != null)
			a.avatar = Base64.getDecoder().decode(f.get("av"));   // the picture chosen in the wizard
		if (accounts.putIfAbsent(name, a) != null)
			return "<gatekeeper><failure ask=\"astra\">taken</failure></gatekeeper>";   // the account name
		return "<gatekeeper><success/></gatekeeper>";
	}

	// ---------------------------------------------------------------- user API: account recovery

	/** security/email mails a password reset to the account's address; username mails the names registered to it. */
	private synchronized String recover(String what, Map<String, String> f)
	{
		String email = f.get("ae");
		if (email == null || email.isEmpty())
			return "failure";
		if (what.equals("security/email"))
		{
			Account a = accounts.get(key(f.get("au")));
			if (a == null || a.email == null || !a.email.equalsIgnoreCase(email))
				return "failure";
			outbox.add("password " + a.email);
			return "success";
		}
		if (what.equals("username"))
		{
			for (Account a : accounts.values())
				if (a.email != null && a.email.equalsIgnoreCase(email))
				{
					outbox.add("username " + a.email);
					return "success";
				}
			return "failure";
		}
		return "failure";
	}

	/**
	 * invite: the signed-in account (au, ap) has a text message sent to each number of pn, which the app
	 * sends comma-separated with a trailing comma ("+15551234567,+15557654321,"); a list holding
	 * anything but international numbers is refused.
	 */
	private synchronized String invite(Map<String, String> f)
	{
		Account a = accounts.get(key(f.get("au")));
		if (a == null || !a.password.equals(f.get("ap")))
			return "failure";
		List<String> numbers = new ArrayList<>();
		for (String number : (f.get("pn") == null ? "" : f.get("pn")).split(","))
			if (!number.trim().isEmpty())
				numbers.add(number.trim());
		for (String number : numbers)
			if (!number.matches("\\+[0-9]{4,15}"))
				return "failure";     // not a phone number: nothing is sent
		for (String number : numbers)
			outbox.add("invite " + number);
		return numbers.isEmpty() ? "failure" : "success";
	}

	/** The code last texted to each account's number (account -> {number, code}), as confirm/generate sent it. */
	private final Map<String, String[]> phoneCodes = new HashMap<>();

	/**
	 * confirm/generate: the signed-in account (au, ap) has a code texted to the number pn; confirm/verify:
	 * the code cc for that number makes it the account's phone. A wrong code leaves the phone as it was.
	 */
	private synchronized String confirmPhone(String what, Map<String, String> f)
	{
		Account a = accounts.get(key(f.get("au")));
		String number = f.getOrDefault("pn", "");
		if (a == null || !a.password.equals(f.get("ap")) || !number.matches("\\+?[0-9]{4,}"))
			return "failure";
		if (what.equals("generate"))
		{
			String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
			phoneCodes.put(a.name, new String[] { number, code });
			outbox.add("code " + number + " " + code);
			return "success";
		}
		String[] sent = phoneCodes.get(a.name);
		if (what.equals("verify") && sent != null && sent[0].equals(number) && sent[1].equals(f.get("cc")))
		{
			phoneCodes.remove(a.name);
			a.phone = number;
			return "success";
		}
		return "failure";
	}

	/** change/email: the account (au, ap) takes the address ae; a session's membershipGet then answers it. */
	private synchronized String changeEmail(Map<String, String> f)
	{
		Account a = accounts.get(key(f.get("au")));
		String email = f.getOrDefault("ae", "");
		if (a == null || !a.password.equals(f.get("ap")) || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return "failure";
		a.email = email;
		return "success";
	}

	// ---------------------------------------------------------------- tokens host

	/** Answers {status, body}: a scoped token for the account's password, then the password change it allows. */
	private synchronized String[] usersApi(String path, Map<String, String> f) throws IOException
	{
		// /v2/<domain>/users/<user>/<what>/
		String[] p = path.split("/");
		if (p.length < 6 || !p[3].equals("users"))
			return new String[] { "404", "" };
		String user = URLDecoder.decode(p[4], "UTF-8");
		String what = String.join("/", java.util.Arrays.copyOfRange(p, 5, p.length));
		if (what.equals("tokens") && f.containsKey("im"))
		{
			// The call's relay (TURN) credentials: the account named by im (an account without a domain
			// gets one appended by the app), proved by a token of one of its sessions or its password.
			// Answers the token's name (the secret) and its owner (the relay user name).
			Account a = accounts.get(key(f.get("im")));
			if (a == null)
				a = accounts.get(key(user));
			boolean proved = false;
			if (a != null && f.get("token") != null)
				for (Session s : sessions.values())
					if (s.account == a && f.get("token").equals(s.token))
						proved = true;
			if (a != null && !proved && f.get("password") != null)
				proved = a.password.equals(f.get("password"));
			if (!proved || !a.name.startsWith(key(user)))
				return new String[] { "401", "" };
			String token = new BigInteger(96, random).toString(36);
			tokens.put(token, new String[] { a.name, f.getOrDefault("scope", "") });
			return new String[] { "201", "<token name=\"" + token + "\"><owner>" + a.name.replace("&", "&amp;").replace("<", "&lt;") + "</owner></token>" };
		}
		if (what.equals("tokens"))
		{
			Account a = accounts.get(key(f.get("owner")));
			if (a == null || !a.name.startsWith(key(user)) || !a.password.equals(f.get("password")))
				return new String[] { "401", "" };
			String token = new BigInteger(96, random).toString(36);
			tokens.put(token, new String[] { a.name, f.getOrDefault("scope", "") });
			return new String[] { "201", "<token name=\"" + token + "\"></token>" };
		}
		if (what.equals("security/derivedkeys"))
		{
			String[] t = tokens.remove(f.getOrDefault("token", ""));
			String password = f.get("password");
			if (t == null || !t[1].equals("POST " + path.substring(3)) || password == null || password.isEmpty())
				return new String[] { "401", "" };
			Account a = accounts.get(t[0]);
			a.password = password;
			a.passwordExpired = false;
			return new String[] { "204", "" };
		}
		return new String[] { "404", "" };
	}

	// ---------------------------------------------------------------- session protocol

	private String command(String raw, boolean secure)
	{
		Map<String, String> f = parseForm(raw);
		String c = f.getOrDefault("c", "");
		try
		{
			switch (c)
			{
				case "versionRequest":
					return "n=1&e0=version_response&version0=" + protocol;
				case "sessionLogin":
					return login(f, secure);
				default:
					return sessionCommand(c, f, raw, secure);
			}
		}
		catch (Exception e)
		{
			return error("command_not_implemented");
		}
	}

	private String login(Map<String, String> f, boolean secure) throws Exception
	{
		if (!secure)
			return error("tls_required");
		Account a = accounts.get(key(f.get("xusername")));
		String token = f.get("xtoken");
		boolean byToken = false;
		if (a != null && token != null)
		{
			for (Session s : sessions.values())
				if (s.account == a && token.equals(s.token))
					byToken = true;
			if (!byToken && f.get("xpassword") == null && protocol < 12)
				return error("token_invalid");
		}
		if (a == null || (!byToken && protocol < 12 && !a.password.equals(f.get("xpassword"))))
			return error("password_invalid");
		if (a.passwordExpired)
			return error("password_expired");

		String id = new BigInteger(64, random).toString(16);
		byte[] n = new byte[12];
		random.nextBytes(n);
		String nonce = Base64.getEncoder().encodeToString(n);
		int first = 1 + random.nextInt(1000);
		Session s = new Session(id, nonce, a, first, false);
		s.token = new BigInteger(96, random).toString(36);
		s.device = f.getOrDefault("device", "");
		s.platform = f.getOrDefault("platform", "");
		clientPresence(a, f);
		if (protocol >= 12 && !byToken)
		{
			s.waitingForCrypto = true;
			a.salt = new byte[16];
			random.nextBytes(a.salt);
			s.events.add(event("session_cryptoPbkdf2Request", "salt", Base64.getEncoder().encodeToString(a.salt),
					"iterations", "1000"));
		}
		else
			afterPassword(s);
		synchronized (this)
		{
			sessions.put(id, s);
			notifyAll();
		}
		return "n=1&e0=session_info&session0=" + enc(id) + "&nonce0=" + enc(nonce) + "&sequence0=" + first
				+ "&tls0=off&protocol0=" + protocol + "&pro0=" + (a.pro ? 1 : 0) + "&ads0=0";
	}

	/** Password accepted: either a code is asked for or the session is ready. */
	private void afterPassword(Session s)
	{
		if (s.account.twoFactorCode != null)
		{
			s.waitingForTwoFactor = true;
			s.twoFactorId = 1 + random.nextInt(100000);
			s.events.add(event("session_2faRequest", "id", String.valueOf(s.twoFactorId), "hint", "code",
					"text", "Enter the code sent to " + s.account.name));
		}
		else
			becomeReady(s);
	}

	private void becomeReady(Session s)
	{
		s.ready = true;
		s.events.add(event("session_ready", "token", s.token));
		// the GIF search's key (TenorSearch.apiKey) is one of every account's settings
		Map<String, String> settings = new LinkedHashMap<>(s.account.settings);
		settings.putIfAbsent("trillian.tenor.key", tenor.apiKey);
		StringBuilder lines = new StringBuilder();
		for (Map.Entry<String, String> e : settings.entrySet())
			lines.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
		s.events.add(event("session_settings", "settings", lines.toString()));
		s.events.add(event("connection_add", "medium", "ASTRA", "name", s.account.name, "identity", s.account.name, "id", "1", "status", "online"));
		s.events.add(event("identity_add", "name", s.account.name, "displayname", s.account.displayName == null ? s.account.name : s.account.displayName));
		s.events.add(event("identity_accountAdd", "identity", s.account.name, "medium", "ASTRA", "name", s.account.name, "enabled", "1"));
		for (ImAccount im : s.account.imAccounts.values())
			s.events.addAll(imAccountEvents(s.account, im));
		s.events.add(event("contactlist_begin"));
		for (Map.Entry<String, String> e : s.account.contacts.entrySet())
			s.events.add(contactEntry("contactlist_add", e.getKey(), e.getValue()));
		s.events.add(event("contactlist_end"));
		announcePresence(s.account);
		s.events.addAll(s.account.offline);
		s.account.offline.clear();
		for (String[] m : s.account.offlineMessages)
			messageTo(s, m[0], m[1], m[2], m[3]);
		s.account.offlineMessages.clear();
	}

	/** The session's window for a contact or group chat; a new one is announced with messagewindow_open. */
	private int windowFor(Session s, String peer, List<String> out)
	{
		for (Map.Entry<Integer, String> e : s.windows.entrySet())
			if (e.getValue().equals(peer))
				return e.getKey();
		int id = s.nextWindow++;
		s.windows.put(id, peer);
		// it takes images (1), buzzes (2, not in group chats) and confirms each sent message (message_sent: echo, 4)
		out.add(event("messagewindow_open", "window", String.valueOf(id), "medium", "ASTRA", "name", peer, "capabilities", groups.containsKey(peer) ? "5" : "7"));
		List<String> members = groups.get(peer);
		if (members != null)
			for (int i = 0; i < members.size(); i++)
				out.add(event("messagewindow_member", "window", String.valueOf(id), "name", members.get(i),
						"displayname", members.get(i), "last", i == members.size() - 1 ? "1" : "0"));
		return id;
	}

	/** A message in the window of {@code peer} (a contact's name, or a group chat's) of one session. */
	private void messageTo(Session s, String peer, String sender, String text, String time)
	{
		int w = windowFor(s, peer, s.events);
		s.events.add(event("message_receive", "window", String.valueOf(w), "name", sender, "message", text, "time", time));
	}

	/** Hands a message to every ready session of an account, or keeps it for its next one. */
	private void deliverMessage(Account to, String peer, String sender, String text, String time)
	{
		boolean sent = false;
		for (Session o : sessions.values())
			if (o.account == to && o.ready)
			{
				messageTo(o, peer, sender, text, time);
				sent = true;
			}
		if (!sent)
			to.offlineMessages.add(new String[] { peer, sender, text, time });
		notifyAll();
	}

	private boolean online(Account a)
	{
		for (Session s : sessions.values())
			if (s.account == a && s.ready)
				return true;
		return false;
	}

	private String sessionCommand(String c, Map<String, String> f, String raw, boolean secure) throws Exception
	{
		Session s = sessions.get(f.getOrDefault("xsession", ""));
		if (s == null)
			return error("session_invalid");

		// sign: HMAC-SHA1 keyed with the nonce over everything before &xhmac= (hex or base64); or, over TLS, the credentials
		int h = raw.indexOf("&xhmac=");
		if (h >= 0)
		{
			byte[] digest;
			synchronized (s.hmac)
			{
				digest = s.hmac.doFinal(raw.substring(0, h).getBytes(StandardCharsets.ISO_8859_1));
			}
			String given = raw.substring(h + 7);
			int amp = given.indexOf('&');
			if (amp >= 0)
				given = given.substring(0, amp);
			if (!sameDigest(digest, given))
				return error("session_invalid");
		}
		else
		{
			// over TLS the session id is enough; credentials that come with it must be right
			if (!secure || !s.account.name.equals(key(f.get("xusername"))))
				return error("session_invalid");
			String t = f.get("xtoken");
			if (t != null && !t.equals(s.token))
				return error("token_invalid");
			String pw = f.get("xpassword");
			if (pw != null && !pw.equals(s.account.password))
				return error("password_invalid");
		}

		if (c.equals("sessionSuspend"))
		{
			synchronized (this)
			{
				s.ended = "session_suspend";
				sessions.remove(s.id);
				notifyAll();
			}
			return "n=1&e0=session_suspend";
		}

		int seq;
		try
		{
			seq = Integer.parseInt(f.get("xsequence"));
		}
		catch (Exception e)
		{
			return error("sequence_out_of_range");
		}
		synchronized (this)
		{
			if (c.equals("sessionResend") || s.answered.containsKey(seq))
			{
				String kept = s.answered.get(seq);
				if (kept != null)
					return kept;
				if (c.equals("sessionResend"))
					return error("sequence_stale");
			}
			if (seq <= s.firstSequence || seq <= s.highestSequence - WINDOW)
				return error("sequence_stale");
			if (seq > s.highestSequence + WINDOW)
				return error("sequence_out_of_range");
			s.highestSequence = Math.max(s.highestSequence, seq);
			// a held poll is answered now: the app takes answers in sequence order
			notifyAll();
		}

		String answer;
		if (c.equals("sessionPoll"))
			answer = poll(s, seq);
		else
			answer = perform(c, f, s);
		synchronized (this)
		{
			s.answered.put(seq, answer);
			while (s.answered.size() > WINDOW)
				s.answered.pollFirstEntry();
		}
		return answer;
	}

	/** The account's membership and, after it, one membership_device event per signed-in session. */
	private String membership(Account a)
	{
		List<String> out = new ArrayList<>();
		out.add(event("membership_info", "email", a.email == null ? "" : a.email, "emaillocked", "0",
				"phone", a.phone == null ? "" : a.phone, "country", a.country == null ? "" : a.country,
				"first", a.firstName == null ? "" : a.firstName, "middle", a.middleName == null ? "" : a.middleName,
				"last", a.lastName == null ? "" : a.lastName, "gender", a.gender == null ? "" : a.gender,
				"year", String.valueOf(a.birthYear), "month", String.valueOf(a.birthMonth), "day", String.valueOf(a.birthDay),
				"pro", a.pro ? "1" : "0", "lifetime", "0", "expires", "0"));
		for (Session o : sessions.values())
			if (o.account == a)
				out.add(event("membership_device", "name", o.device, "platform", o.platform, "description", o.device,
						"ip", "127.0.0.1", "time", String.valueOf(o.loginTime)));
		return events(out);
	}

	private static int parseInt(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private static boolean sameDigest(byte[] digest, String given)
	{
		String g = given;
		try
		{
			g = URLDecoder.decode(given.replace("+", "%2B"), "ISO-8859-1");
		}
		catch (Exception e)
		{
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
			hex.append(String.format("%02x", b & 0xff));
		if (hex.toString().equalsIgnoreCase(given))
			return true;
		String plain = Base64.getEncoder().encodeToString(digest);
		String url = Base64.getUrlEncoder().encodeToString(digest);
		for (String cand : new String[] { plain, url, plain.replace("=", ""), url.replace("=", "") })
			if (cand.equals(g) || cand.equals(given))
				return true;
		return false;
	}

	/** Held until an event waits, the session ends, a later request of the session arrives, or time is up. */
	private String poll(Session s, int seq) throws InterruptedException
	{
		long until = System.currentTimeMillis() + pollHoldMillis;
		synchronized (this)
		{
			while (s.events.isEmpty() && running && sessions.get(s.id) == s && s.ended == null && s.highestSequence <= seq)
			{
				long left = until - System.currentTimeMillis();
				if (left <= 0)
					break;
				wait(left);
			}
			if (s.ended != null)
				return "n=1&e0=" + s.ended;
			if (sessions.get(s.id) != s)
				return error("session_abandoned");
			List<String> out = new ArrayList<>(s.events);
			s.events.clear();
			return events(out);
		}
	}

	private void deliver(Account to, String ev)
	{
		boolean sent = false;
		for (Session o : sessions.values())
			if (o.account == to && o.ready)
			{
				o.events.add(ev);
				sent = true;
			}
		if (!sent)
			to.offline.add(ev);
		notifyAll();
	}

	private synchronized String perform(String c, Map<String, String> f, Session s) throws Exception
	{
		List<String> out = new ArrayList<>();
		switch (c)
		{
			case "sessionLogout":
				s.ended = "session_logout";
				sessions.remove(s.id);
				notifyAll();
				return "n=1&e0=session_logout";
			case "session2faResponse":
			{
				if (!s.waitingForTwoFactor)
					return error("command_not_implemented");
				if (s.account.twoFactorCode.equals(f.get("code")))
				{
					s.waitingForTwoFactor = false;
					becomeReady(s);
					notifyAll();
					return "n=0";
				}
				out.add(event("session_2faRequest", "id", String.valueOf(s.twoFactorId), "hint", "code",
						"text", "The code is not right"));
				return events(out);
			}
			case "sessionCryptoPbkdf2Response":
			{
				if (!s.waitingForCrypto)
					return error("command_not_implemented");
				SecretKeyFactory kf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
				byte[] want = kf.generateSecret(new PBEKeySpec(s.account.password.toCharArray(), s.account.salt, 1000, 256)).getEncoded();
				byte[] got = Base64.getDecoder().decode(f.getOrDefault("hash", ""));
				if (!MessageDigest.isEqual(want, got))
				{
					sessions.remove(s.id);
					return error("password_invalid");
				}
				s.waitingForCrypto = false;
				afterPassword(s);
				notifyAll();
				return "n=0";
			}
			case "sessionUpdate":
				clientPresence(s.account, f);
				return "n=0";
			case "privacyCloudLoggingSet":
			case "privacyReadReceiptsSet":
			case "privacyAutoHistorySet":
				s.account.privacy.put(c, f.get("value"));
				return "n=0";
			case "membershipNamesUpdate":
				s.account.firstName = f.get("first");
				s.account.middleName = f.get("middle");
				s.account.lastName = f.get("last");
				return membership(s.account);
			case "membershipGenderUpdate":
				s.account.gender = f.get("gender");
				return membership(s.account);
			case "membershipDobUpdate":
				s.account.birthYear = parseInt(f.get("year"));
				s.account.birthMonth = parseInt(f.get("month"));
				s.account.birthDay = parseInt(f.get("day"));
				return membership(s.account);
			case "membershipCountryUpdate":
				s.account.country = f.get("country");
				return membership(s.account);
			case "membershipPasswordUpdate":
			{
				String pw = f.get("password");
				if (pw == null || pw.isEmpty())
					return events(List.of(event("membership_passwordUpdateResponse", "success", "0")));
				s.account.password = pw;
				return events(List.of(event("membership_passwordUpdateResponse", "success", "1")));
			}
			case "membershipGet":
				return membership(s.account);
			case "contactlistAdd":
			{
				String name = key(f.get("name"));
				Account other = accounts.get(name);
				if (other == null)
					return events(List.of(event("contactlist_addError", "name", name, "reason", "unknown_user")));
				s.account.contacts.put(name, f.getOrDefault("group", "Buddies"));
				out.add(contactEntry("contactlist_add", name, f.getOrDefault("group", "Buddies")));
				deliver(other, event("contactlist_authorizationRequest", "medium", "ASTRA", "name", s.account.name, "account", other.name));
				return events(out);
			}
			case "contactlistAuthorize":
			{
				// accept: the one who asked joins our list too; deny: nothing changes
				String name = key(f.get("name"));
				Account other = accounts.get(name);
				if (other == null)
					return events(List.of(event("contactlist_addError", "name", name, "reason", "unknown_user")));
				if (!"accept".equals(f.get("answer")))
					return "n=0";
				s.account.contacts.put(name, "Buddies");
				return events(List.of(contactEntry("contactlist_add", name, "Buddies")));
			}
			case "messagewindowOpen":
			{
				String name = key(f.get("name"));
				if (!accounts.containsKey(name) && !groups.containsKey(name))
					return events(List.of(event("message_error", "name", name, "reason", "unknown_user")));
				windowFor(s, name, out);
				return events(out);
			}
			case "messageSend":
			{
				// the window names the contact or the group chat; each other side gets it in its own window
				String window = f.getOrDefault("window", "");
				String peer = s.windows.get(parseInt(window));
				if (peer == null)
					return events(List.of(event("message_error", "window", window, "reason", "window_invalid")));
				String text = f.getOrDefault("message", "");
				String time = String.valueOf(System.currentTimeMillis());
				logOf(s.account.name, peer).add(new String[] { s.account.name, text, time });
				List<String> members = groups.get(peer);
				if (members != null)
				{
					for (String m : members)
						if (!m.equals(s.account.name) && accounts.get(m) != null)
							deliverMessage(accounts.get(m), peer, s.account.name, text, time);
				}
				else
					deliverMessage(accounts.get(peer), s.account.name, s.account.name, text, time);
				return events(List.of(event("message_sent", "window", window, "id", f.getOrDefault("id", "0"))));
			}
			case "rtcSignalMessageSend":
			{
				// a call's signal (call, ring, accept, hang up...) goes to the other user's signed-in sessions
				// only: a call is not kept for later
				Account to = accounts.get(key(f.get("name")));
				if (to != null)
					for (Session o : sessions.values())
						if (o.account == to && o.ready)
							o.events.add(event("rtc_signal", "call", f.getOrDefault("call", ""), "type", f.getOrDefault("type", ""),
									"from", s.account.name, "to", to.name, "data", f.getOrDefault("data", ""),
									"time", String.valueOf(System.currentTimeMillis() / 1000)));
				notifyAll();
				return events(out);
			}
			case "messageTyping":
			{
				String peer = s.windows.get(parseInt(f.getOrDefault("window", "")));
				Account to = peer == null ? null : accounts.get(peer);
				if (to != null)
					for (Session o : sessions.values())
						if (o.account == to && o.ready)
						{
							int w = windowFor(o, s.account.name, o.events);
							o.events.add(event("message_typing", "window", String.valueOf(w), "name", s.account.name,
									"typing", f.getOrDefault("typing", "0")));
						}
				notifyAll();
				return "n=0";
			}
			case "groupchatMembersAdd":
			{
				// window 0 makes a new group chat of us and the members; else the members join the window's chat
				int window = parseInt(f.getOrDefault("window", "0"));
				List<String> added = new ArrayList<>();
				for (int i = 0; f.containsKey("member" + i); i++)
				{
					String m = key(f.get("member" + i));
					if (!accounts.containsKey(m))
						return events(List.of(event("message_error", "name", m, "reason", "unknown_user")));
					added.add(m);
				}
				String group = window == 0 ? null : s.windows.get(window);
				if (group == null || !groups.containsKey(group))
				{
					if (window != 0)
						return events(List.of(event("message_error", "window", String.valueOf(window), "reason", "window_invalid")));
					group = "groupchat-" + new BigInteger(40, random).toString(36);
					groups.put(group, new ArrayList<>(List.of(s.account.name)));
				}
				List<String> members = groups.get(group);
				for (String m : added)
					if (!members.contains(m))
						members.add(m);
				// the sessions already in the chat, ours too, see the added join (as groupchatLeave tells a leave)
				for (Session o : sessions.values())
					for (Map.Entry<Integer, String> w : o.windows.entrySet())
						if (o.ready && w.getValue().equals(group))
							for (String m : added)
								(o == s ? out : o.events).add(event("messagewindow_member", "window", String.valueOf(w.getKey()), "name", m,
										"displayname", m, "last", "1"));
				windowFor(s, group, out);
				for (String m : members)
					for (Session o : sessions.values())
						if (o.account.name.equals(m) && o.ready && o != s)
							windowFor(o, group, o.events);
				notifyAll();
				return events(out);
			}
			case "avatarGet":
			{
				// the picture of a user, named by its hash as the contact list announced it
				Account other = accounts.get(key(f.get("name")));
				if (other == null || other.avatar == null || !avatarHash(other).equals(f.get("hash")))
					return events(List.of(event("avatar_error", "name", key(f.get("name")), "reason", "avatar_unknown")));
				return events(List.of(event("avatar_data", "medium", "ASTRA", "name", other.name, "hash", avatarHash(other),
						"data", Base64.getEncoder().encodeToString(other.avatar))));
			}
			case "userSearch":
			{
				if (f.containsKey("phone"))     // the asked numbers ('&'-separated) that are other users' phones
				{
					StringBuilder found = new StringBuilder();
					for (String number : f.get("phone").split("&"))
						for (Account a : accounts.values())
							if (a != s.account && !number.isEmpty() && number.equals(a.phone))
								found.append(number).append('&');
					return events(List.of(event("user_searchResult", "phone", found.toString())));
				}
				// users whose name or display name holds the query (not the one asking), as <u/> rows
				String query = f.getOrDefault("query", "").toLowerCase(Locale.ENGLISH);
				StringBuilder xml = new StringBuilder("<users>");
				for (Account a : accounts.values())
					if (a != s.account && !query.isEmpty() && (a.name.contains(query)
							|| (a.displayName != null && a.displayName.toLowerCase(Locale.ENGLISH).contains(query))))
					{
						xml.append("<u u=\"").append(xmlText(a.name)).append("\" n=\"").append(xmlText(a.displayName == null ? a.name : a.displayName))
								.append("\" s=\"").append(online(a) ? 1 : 0).append("\" p=\"").append(xmlText(a.phone == null ? "" : a.phone))
								.append("\" t=\"\" d=\"\" e=\"").append(xmlText(a.email == null ? "" : a.email)).append('"');
						if (a.statusMessage != null)
							xml.append(" sm=\"").append(xmlText(a.statusMessage)).append('"');
						if (a.avatar != null)
							xml.append(" a=\"").append(avatarHash(a)).append('"');
						xml.append("/>");
					}
				xml.append("</users>");
				return events(List.of(event("user_searchResult", "query", f.getOrDefault("query", ""), "xml", xml.toString())));
			}
			case "statusSet":
			{
				// the account's status and message: its contacts see them now (invisible shows as offline),
				// and its own session is told what it now has
				s.account.status = f.getOrDefault("status", "online");
				s.account.statusMessage = f.getOrDefault("message", "");
				announcePresence(s.account);
				return events(List.of(event("session_status", "status", s.account.status, "statusmsg", s.account.statusMessage,
						"expires", f.getOrDefault("expires", "0"))));
			}
			case "identityDisplaynameUpdate":
				// The identity's name as shown (its contacts see it in their lists); the session is told
				s.account.displayName = f.get("displayname");
				return events(List.of(event("identity_update", "name", s.account.name, "displayname", s.account.displayName)));
			case "identityAvatarUpdate":
			{
				// The identity's own picture (an empty one removes it); contacts find it by its hash
				byte[] picture = Base64.getDecoder().decode(f.getOrDefault("avatar", ""));
				s.account.avatar = picture.length == 0 ? null : picture;
				return events(List.of());
			}
			case "identityAccountConnect":
			case "identityAccountUpdate":
			{
				// Another IM network's account linked to this identity: kept with its password and
				// connected (an update with autoconnect=0 leaves it linked and disconnected).
				String medium = f.getOrDefault("medium", ""), user = f.getOrDefault("username", "");
				if (medium.isEmpty() || user.isEmpty() || medium.equalsIgnoreCase("ASTRA"))
					return events(List.of());
				ImAccount im = s.account.imAccounts.computeIfAbsent(medium + "/" + user.toLowerCase(Locale.ROOT),
						k -> new ImAccount(medium, user, s.account.imAccounts.size() + 2));
				if (f.get("password") != null)
					im.password = f.get("password");
				if (c.equals("identityAccountConnect") || "1".equals(f.get("autoconnect")))
					im.online = true;
				else if ("0".equals(f.get("autoconnect")))
					im.online = false;
				return events(imAccountEvents(s.account, im));
			}
			case "identityAccountDisconnect":
			{
				ImAccount im = s.account.imAccounts.get(f.getOrDefault("medium", "") + "/" + f.getOrDefault("username", "").toLowerCase(Locale.ROOT));
				if (im == null)
					return events(List.of());
				im.online = false;
				return events(imAccountEvents(s.account, im));
			}
			case "identityAccountRemove":
			{
				ImAccount im = s.account.imAccounts.remove(f.getOrDefault("medium", "") + "/" + f.getOrDefault("username", "").toLowerCase(Locale.ROOT));
				if (im == null)
					return events(List.of());
				return events(List.of(event("identity_accountRemove", "identity", s.account.name, "medium", im.medium, "name", im.user)));
			}
			case "groupchatLeave":
			{
				// we leave the group chat named by name (or by the window of room): the others see us go
				String group = groups.containsKey(f.get("name")) ? f.get("name") : s.windows.get(parseInt(f.get("room")));
				List<String> members = group == null ? null : groups.get(group);
				if (members == null || !members.remove(s.account.name))
					return events(List.of(event("message_error", "name", String.valueOf(f.get("name")), "reason", "window_invalid")));
				for (Session o : sessions.values())
					for (Map.Entry<Integer, String> w : o.windows.entrySet())
						if (o != s && o.ready && w.getValue().equals(group))
							o.events.add(event("messagewindow_member", "window", String.valueOf(w.getKey()), "name", s.account.name,
									"remove", "1", "last", "1"));
				notifyAll();
				for (Map.Entry<Integer, String> w : new ArrayList<>(s.windows.entrySet()))
					if (w.getValue().equals(group))
					{
						s.windows.remove(w.getKey());
						out.add(event("messagewindow_close", "window", String.valueOf(w.getKey())));
					}
				return events(out);
			}
			case "contactlistSettings":
			{
				// a contact's privacy as a form (interface XML); the filled form comes back with interfaceResult
				String name = key(f.get("name"));
				int id = s.account.forms.size() + 1;
				s.account.forms.put(id, name);
				String form = "<interface type='form'><page label='Privacy'><x xmlns='jabber:x:data' type='form'>"
						+ "<field type='" + (s.account.privacyChoice ? "choice" : "boolean") + "' var='block' label='Block " + xmlText(name) + "'><value>" + (s.account.blocked.contains(name) ? "1" : s.account.privacyEmptyWhenOff ? "" : "0")
						+ "</value></field></x></page></interface>";
				return events(List.of(event("contactlist_settings", "id", String.valueOf(id), "name", name, "xml", form)));
			}
			case "interfaceResult":
			{
				String name = s.account.forms.get(parseInt(f.get("id")));
				if (name == null)
					return events(List.of(event("interface_error", "id", f.getOrDefault("id", ""), "reason", "interface_unknown")));
				boolean block = f.getOrDefault("xml", "").replace('"', '\'').matches("(?s).*var='block'[^>]*><value>(1|on|true)</value>.*");
				s.account.blocked.remove(name);
				if (block)
					s.account.blocked.add(name);
				return "n=0";
			}
			case "privacyListAdd":
			case "privacyListRemove":
			{
				String name = key(f.get("name"));
				if ("block".equals(f.get("list")))
				{
					s.account.blocked.remove(name);
					if (c.equals("privacyListAdd"))
						s.account.blocked.add(name);
				}
				return "n=0";
			}
			case "messageAttachmentAdd":
			case "messageEdit":
			case "messageBuzz":
			{
				// a reaction (attachment), an edit or a buzz on a window's message goes to the other side's window
				String window = f.getOrDefault("window", "");
				String peer = s.windows.get(parseInt(window));
				if (peer == null)
					return events(List.of(event("message_error", "window", window, "reason", "window_invalid")));
				String name = c.equals("messageAttachmentAdd") ? "message_attachmentAdd" : c.equals("messageEdit") ? "message_edit" : "message_buzz";
				List<String> to = groups.containsKey(peer) ? groups.get(peer) : List.of(peer);
				for (String m : to)
					for (Session o : sessions.values())
						if (o.account.name.equals(m) && o.account != s.account && o.ready)
						{
							int w = windowFor(o, groups.containsKey(peer) ? peer : s.account.name, o.events);
							o.events.add(event(name, "window", String.valueOf(w), "name", s.account.name,
									"timestamp", f.getOrDefault("timestamp", ""), "type", f.getOrDefault("type", ""),
									"value", f.getOrDefault("value", ""), "message", f.getOrDefault("message", ""),
									"time", String.valueOf(System.currentTimeMillis())));
						}
				notifyAll();
				return "n=0";
			}
			case "messageGet":
			{
				// a page of the window's chat, as the history XML: the newest messages first asked (start 0
				// or -1), then those before the start cursor of the last page; cursors 0 and 0: none older left
				String window = f.getOrDefault("window", "");
				String peer = s.windows.get(parseInt(window));
				if (peer == null)
					return events(List.of(event("message_error", "window", window, "reason", "window_invalid")));
				List<String[]> log = logOf(s.account.name, peer);
				int start = parseInt(f.get("start"));
				int to = start > 0 ? Math.min(start - 1, log.size()) : log.size();   // messages count from 1, oldest first
				int from = Math.max(1, to - HISTORY_PAGE + 1);
				StringBuilder xml = new StringBuilder();
				for (int i = from; i <= to; i++)
				{
					String[] m = log.get(i - 1);
					String type = (m[0].equals(s.account.name) ? "outgoing_" : "incoming_") + (groups.containsKey(peer) ? "groupMessage" : "privateMessage");
					xml.append("<i ts='").append(m[2]).append("' ea='").append(m[2]).append("' ty='").append(type).append("' u='").append(m[0])
							.append("' r='").append(m[0]).append("' te=\"").append(xmlText(m[1])).append("\"/>");
				}
				boolean older = from > 1;
				return events(List.of(event("message_set", "window", window, "start", older ? String.valueOf(from) : "0",
						"end", older ? String.valueOf(to) : "0", "data", xml.toString())));
			}
			default:
				return error("command_not_implemented");
		}
	}

	/** How many messages one messageGet answers. */
	public static final int HISTORY_PAGE = 20;

	/** The messages of a chat, of a group chat or of two users (either's view of it), as the server keeps them. */
	private List<String[]> logOf(String user, String peer)
	{
		String chat = groups.containsKey(peer) ? peer : user.compareTo(peer) < 0 ? user + " " + peer : peer + " " + user;
		return logs.computeIfAbsent(chat, k -> new ArrayList<>());
	}

	/** The account's own picture as the server keeps it (null: none). */
	public synchronized byte[] avatarOf(String name)
	{
		return accounts.get(key(name)).avatar;
	}

	/** An account on another IM network that the server keeps connected for the user's identity. */
	static final class ImAccount
	{
		final String medium, user;
		final int connection;          // its connection id (1 is the account's own)
		String password;
		boolean online;

		ImAccount(String medium, String user, int connection)
		{
			this.medium = medium;
			this.user = user;
			this.connection = connection;
		}
	}

	/** The identity's account (identity_accountAdd, enabled as connected) and its connection's status (connection_add). */
	private static List<String> imAccountEvents(Account a, ImAccount im)
	{
		return List.of(event("identity_accountAdd", "identity", a.name, "medium", im.medium, "name", im.user, "enabled", im.online ? "1" : "0"),
				event("connection_add", "medium", im.medium, "name", im.user, "identity", a.name, "id", String.valueOf(im.connection),
						"status", im.online ? "online" : "offline"));
	}

	// ---------------------------------------------------------------- contact lists

	/** The members of each group chat the account is in, as the server keeps them: group -> members. */
	public synchronized Map<String, List<String>> groupChatsOf(String name)
	{
		Map<String, List<String>> out = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> g : groups.entrySet())
			if (g.getValue().contains(key(name)))
				out.put(g.getKey(), new ArrayList<>(g.getValue()));
		return out;
	}

	/** The account's block list as the server keeps it. */
	public synchronized List<String> blockedBy(String name)
	{
		return new ArrayList<>(accounts.get(key(name)).blocked);
	}

	/** A run's own set-up: a setting the server hands the account at sign-in ("trillian.contacts.search.impp" 1...). */
	public synchronized void setSetting(String name, String key, String value)
	{
		accounts.get(key(name)).settings.put(key, value);
	}

	private static String xmlText(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** A run's own set-up: what the account's contacts see of it (any part may be null). */
	public synchronized void setProfile(String name, String displayName, String statusMessage, byte[] avatar)
	{
		Account a = accounts.get(key(name));
		a.displayName = displayName;
		a.statusMessage = statusMessage;
		a.avatar = avatar;
	}

	/** The user signs in on another device (a ready session of its own): its contacts see it online. */
	public void signInElsewhere(String name) throws Exception
	{
		Session s = new Session(new BigInteger(64, random).toString(16), "elsewhere", accounts.get(key(name)), 1, true);
		s.ready = true;
		synchronized (this)
		{
			sessions.put(s.id, s);
		}
		announcePresence(s.account);
	}

	/** The user, signed in elsewhere (signInElsewhere), sends a command ("c=contactlistAdd&name=..."); answers as to a client. */
	public String sendAs(String name, String form) throws Exception
	{
		for (Session s : sessions.values())
			if (s.account.name.equals(key(name)) && "elsewhere".equals(s.nonce))
				return perform(parseForm(form).getOrDefault("c", ""), parseForm(form), s);
		throw new IllegalStateException(name + " is not signed in elsewhere");
	}

	/** The account's contact list as the server keeps it: name -> group. */
	public synchronized Map<String, String> contactsOf(String name)
	{
		return new LinkedHashMap<>(accounts.get(key(name)).contacts);
	}

	/** One entry of a contact list: the user's name, group, status and what it shows of itself. */
	private String contactEntry(String kind, String name, String group)
	{
		Account other = accounts.get(name);
		List<String> kv = new ArrayList<>(List.of("medium", "ASTRA", "name", name, "status", shownStatus(other)));
		if (group != null)
			kv.addAll(List.of("group", group));
		if (other != null && other.displayName != null)
			kv.addAll(List.of("displayname", other.displayName));
		if (other != null && other.statusMessage != null)
			kv.addAll(List.of("statusmsg", other.statusMessage));
		if (other != null && other.avatar != null)
			kv.addAll(List.of("avatar", avatarHash(other)));
		return event(kind, kv.toArray(new String[0]));
	}

	/** The status the account's contacts see: offline when signed out or invisible. */
	private String shownStatus(Account a)
	{
		return a == null || !online(a) ? "offline" : a.status == null ? "online" : a.status.equals("invisible") ? "offline" : a.status;
	}

	/** What the account's contacts see of it now: its status and its status message. */
	public synchronized String[] presenceOf(String name)
	{
		Account a = accounts.get(key(name));
		return new String[] { shownStatus(a), a.statusMessage };
	}

	/** The account's client tells whether it is on a phone and the message its session shows while idle. */
	private static void clientPresence(Account a, Map<String, String> f)
	{
		a.mobileIndicator = f.getOrDefault("mobileindicator", a.mobileIndicator);
		a.awayMessage = f.getOrDefault("awaymsg", a.awayMessage);
		a.pushToken = f.getOrDefault("nsdata", a.pushToken);
	}

	/** What the account's client last told: its mobile indicator ("on"/"off") and its away message. */
	public synchronized String[] clientPresenceOf(String name)
	{
		Account a = accounts.get(key(name));
		return new String[] { a.mobileIndicator, a.awayMessage };
	}

	/** The push token the account's client last told, at sign-in or in sessionUpdate. */
	public synchronized String pushTokenOf(String name)
	{
		return accounts.get(key(name)).pushToken;
	}

	/** The value the account's client last set with a privacy...Set command (online history, read receipts, auto history). */
	public synchronized String privacyOf(String name, String command)
	{
		return accounts.get(key(name)).privacy.get(command);
	}

	/** Everyone who lists the account and is signed in hears its status now. */
	private synchronized void announcePresence(Account a)
	{
		for (Session o : sessions.values())
			if (o.ready && o.account != a && o.account.contacts.containsKey(a.name))
				o.events.add(contactEntry("contactlist_update", a.name, null));
		notifyAll();
	}

	private static String avatarHash(Account a)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(a.avatar))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- certificate made at start

	private X509Certificate makeCertificate(KeyPair pair) throws Exception
	{
		V3TBSCertificateGenerator g = new V3TBSCertificateGenerator();
		X500Name name = new X500Name("CN=localhost, O=Session server stand-in");
		AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
		g.setSerialNumber(new ASN1Integer(new BigInteger(64, random)));
		g.setIssuer(name);
		g.setSubject(name);
		g.setStartDate(new Time(new Date(System.currentTimeMillis() - 3600_000L)));
		g.setEndDate(new Time(new Date(System.currentTimeMillis() + 7L * 86400_000L)));
		g.setSignature(alg);
		g.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
		GeneralNames san = new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"),
				new GeneralName(GeneralName.iPAddress, "127.0.0.1") });
		g.setExtensions(new Extensions(new Extension(Extension.subjectAlternativeName, false, new DEROctetString(san))));
		TBSCertificate tbs = g.generateTBSCertificate();
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(pair.getPrivate());
		sig.update(tbs.getEncoded());
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(alg);
		v.add(new DERBitString(sig.sign()));
		byte[] der = new DERSequence(v).getEncoded();
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der));
	}

	// ---------------------------------------------------------------- media side

	public static final class Media
	{
		public String owner, name, type;
		long size;
		public byte[] thumbnail;
		public int downloads;          // GETs of the file (its thumbnail aside)
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		boolean done;
	}

	private final Map<String, Media> media = new ConcurrentHashMap<>();

	/** Files uploaded to the media side, by the id in their URL. */
	public Map<String, Media> media()
	{
		return media;
	}

	/** The bytes of a finished upload named by its media URL (…/media/?q=<id>), or null. */
	public byte[] mediaBytes(String url)
	{
		Media m = media.get(url.substring(url.indexOf('=') + 1));
		return m == null || !m.done ? null : m.data.toByteArray();
	}

	/** A finished file put in place by a run's own set-up (a file someone else sent); answers its URL. */
	public String addMedia(String owner, String name, String type, byte[] bytes)
	{
		Media m = new Media();
		m.owner = owner;
		m.name = name;
		m.type = type;
		m.size = bytes.length;
		m.data.writeBytes(bytes);
		m.done = true;
		String id = new BigInteger(64, random).toString(36);
		media.put(id, m);
		return "https://" + getAddress() + "/media/?q=" + id;
	}

	private boolean tokenValid(String token)
	{
		if (token == null)
			return true;    // the app sends none where the media host asks for none (no token policy)
		synchronized (this)
		{
			if (tokens.containsKey(token))
				return true;
		}
		for (Session s : sessions.values())
			if (token.equals(s.token))
				return true;
		return false;
	}

	private boolean media(String method, String path, String query, byte[] body, OutputStream out) throws IOException
	{
		Map<String, String> q = parseForm(query);
		Map<String, String> headers = new LinkedHashMap<>();
		byte[] answer = new byte[0];
		int status;
		String[] p = path.split("/");   // "", "v4", domain, users|channels, name, "media", [id]
		if (!tokenValid(q.get("token")))
			status = 401;
		else if (path.equals("/media/"))
		{
			// ?q=<id> the file, ?m=<id> the file or, with a trailing t, its thumbnail
			String id = q.containsKey("q") ? q.get("q") : q.getOrDefault("m", "");
			boolean thumb = !q.containsKey("q") && id.endsWith("t") && media.containsKey(id.substring(0, id.length() - 1));
			Media m = media.get(thumb ? id.substring(0, id.length() - 1) : id);
			if (m == null || !m.done || (thumb && m.thumbnail == null) || !(method.equals("GET") || method.equals("HEAD")))
				status = 404;
			else
			{
				status = 200;
				byte[] bytes = thumb ? m.thumbnail : m.data.toByteArray();
				headers.put("Content-Type", thumb ? "image/jpeg" : m.type);
				headers.put("Trillian-Media-Name", m.name);
				headers.put("Trillian-Media-Size", String.valueOf(m.size));
				if (m.thumbnail != null && !thumb)
					headers.put("Trillian-Media-Thumbnail", id + "t");
				if (method.equals("GET"))
				{
					answer = bytes;
					m.downloads += thumb ? 0 : 1;
				}
				else
					headers.put("Content-Length", String.valueOf(bytes.length));
			}
		}
		else if (p.length == 6 && method.equals("POST") && p[5].equals("media") && (p[3].equals("users") || p[3].equals("channels")))
		{
			// a new upload: name, type and size are needed; the thumbnail is base64
			Map<String, String> f = parseForm(new String(body, StandardCharsets.ISO_8859_1));
			long size = -1;
			try
			{
				size = Long.parseLong(f.getOrDefault("size", ""));
			}
			catch (NumberFormatException e)
			{
			}
			if (!tokenValid(f.get("token")))
				status = 401;
			else if (size < 0 || f.get("name") == null || f.get("type") == null)
				status = 400;
			else
			{
				Media m = new Media();
				m.owner = URLDecoder.decode(p[4], StandardCharsets.UTF_8) + "@" + URLDecoder.decode(p[2], StandardCharsets.UTF_8);
				m.name = f.get("name");
				m.type = f.get("type");
				m.size = size;
				if (f.get("thumbnail") != null)
					m.thumbnail = Base64.getMimeDecoder().decode(f.get("thumbnail"));
				String id = new BigInteger(64, random).toString(36);
				media.put(id, m);
				status = 201;
				headers.put("Location", "https://" + getAddress() + path + id + "/");
			}
		}
		else if (p.length == 7 && p[5].equals("media") && media.containsKey(p[6]) && (method.equals("HEAD") || method.equals("PUT")))
		{
			Media m = media.get(p[6]);
			String url = "https://" + getAddress() + "/media/?q=" + p[6];
			status = 200;
			if (method.equals("HEAD"))
			{
				// how far the upload got, or where the finished file is
				if (m.done)
					headers.put("Trillian-Media-Url", url);
				else
					headers.put("Trillian-Media-Received-Size", String.valueOf(m.data.size()));
				headers.put("Content-Length", "0");
			}
			else
			{
				// the bytes go on at offset, which must be what was received so far
				long offset = Long.parseLong(q.getOrDefault("offset", "0"));
				if (m.done || offset != m.data.size() || offset + body.length > m.size)
					status = 409;
				else
				{
					m.data.writeBytes(body);
					m.done = m.data.size() == m.size;
					if (m.done)
					{
						status = 201;
						headers.put("Location", url);
					}
				}
			}
		}
		else
			status = 404;
		StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " " + reason(status) + "\r\nServer: " + SERVER_HEADER + "\r\n");
		if (!headers.containsKey("Content-Length"))
			headers.put("Content-Length", String.valueOf(answer.length));
		for (Map.Entry<String, String> h : headers.entrySet())
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(answer);
		out.flush();
		return true;
	}

	/** Messages kept for an account until its next session ({peer, sender, text, time}). */
	public synchronized List<String[]> waitingMessages(String name)
	{
		Account a = accounts.get(key(name));
		return a == null ? List.of() : new ArrayList<>(a.offlineMessages);
	}

	/** Makes an account a paid (pro) one, as a subscription bought for it would: only a run's own set-up calls it. */
	public void setPro(String name)
	{
		accounts.get(key(name)).pro = true;
	}

	/** Diagnostic logs received (log name -> text), in the order they came. */
	private final Map<String, String> uploadedLogs = new LinkedHashMap<>();

	/**
	 * The log-upload host (POST /client/diagnosticlog.php): keeps the log under its logname; with
	 * encoding=url the log is URL-encoded once more inside the form.
	 */
	private synchronized String diagnosticLog(Map<String, String> f)
	{
		String log = f.get("log");
		if (log == null || log.isEmpty())
			return "failure";
		if ("url".equals(f.get("encoding")))
			log = URLDecoder.decode(log, StandardCharsets.UTF_8);
		uploadedLogs.put(f.getOrDefault("logname", ""), log);
		return "success";
	}

	public synchronized Map<String, String> getUploadedLogs()
	{
		return new LinkedHashMap<>(uploadedLogs);
	}

	/** The account's phone number, as a confirmed phone (confirm/verify) sets it: userSearch&phone= finds it. */
	public void setPhone(String name, String number)
	{
		accounts.get(key(name)).phone = number;
	}
}
