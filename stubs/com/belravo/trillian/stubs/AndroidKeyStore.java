/*
 * Serves three kinds of lookup under the provider name: KeyStore, RSA key pair generation and AES
 * key generation, all through one service class whose newInstance picks the implementation by
 * service type. Every generated or set key is written at once through putEntry, which rereads the
 * whole file, adds the alias and writes the file back by way of a temporary file. Each KeyStore
 * lookup reloads the file first, so separate KeyStore objects see the same keys. install must run
 * before any use, since until it sets the file path, reads give nothing and writes fail with
 * IllegalStateException.
 */
package com.belravo.trillian.stubs;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the device's key store, the platform's "AndroidKeyStore" security provider, which
 * Robolectric does not have. It serves the three things the app asks that provider for:
 * KeyStore "AndroidKeyStore", KeyPairGenerator "RSA" and KeyGenerator "AES", both initialised with
 * an android.security.keystore.KeyGenParameterSpec naming the alias, as on a device.
 *
 * As on a device, a generated key is kept under its alias at once (no KeyStore.store is needed, and
 * store is not supported), load takes no stream, and getEntry(alias, null) gives the stored entry.
 * Unlike a device, the keys are plain software keys: they live in a file under the app's files dir
 * (so they outlast a restart of the app within one run) and the JDK's own ciphers use them. The RSA
 * key pair comes with a certificate that carries its public key.
 *
 * {@link #install(Context)} registers it (replacing an earlier registration) before the app starts.
 */
public final class AndroidKeyStore extends Provider {

	public static final String NAME = "AndroidKeyStore";
	private static final String FILE_NAME = "android_keystore.dat";

	private static File storeFile;

	private AndroidKeyStore() {
		super(NAME, "1.0", "Device key store stand-in (software keys kept in the app's files dir)");
		putService(new StandInService(this, "KeyStore", NAME));
		putService(new StandInService(this, "KeyPairGenerator", "RSA"));
		putService(new StandInService(this, "KeyGenerator", "AES"));
	}

	/** Registers the provider for the app of this context; its keys are kept in the app's files dir. */
	public static synchronized void install(Context context) {
		storeFile = new File(context.getFilesDir(), FILE_NAME);
		Security.removeProvider(NAME);
		Security.addProvider(new AndroidKeyStore());
	}

	private static final class StandInService extends Provider.Service {
		StandInService(Provider provider, String type, String algorithm) {
			super(provider, type, algorithm, AndroidKeyStore.class.getName() + "$" + type, null, null);
		}

		@Override
		public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
			switch (getType()) {
			case "KeyStore":
				return new KeyStoreImpl();
			case "KeyPairGenerator":
				return new RsaKeyPairGenerator();
			case "KeyGenerator":
				return new AesKeyGenerator();
			default:
				throw new NoSuchAlgorithmException(getType());
			}
		}
	}

	// --- the stored entries

	/** A stored key: a secret key, or a private key with the certificate of its public key. */
	private static final class StoredEntry {
		final SecretKey secretKey;
		final PrivateKey privateKey;
		final PublicKeyCertificate certificate;
		final Date created;

		StoredEntry(SecretKey secretKey, PrivateKey privateKey, PublicKeyCertificate certificate, Date created) {
			this.secretKey = secretKey;
			this.privateKey = privateKey;
			this.certificate = certificate;
			this.created = created;
		}
	}

	private static synchronized Map<String, StoredEntry> readEntries() throws IOException {
		Map<String, StoredEntry> entries = new LinkedHashMap<String, StoredEntry>();
		if (storeFile == null || !storeFile.exists()) {
			return entries;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(storeFile))) {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String alias = in.readUTF();
				boolean secret = in.readBoolean();
				String algorithm = in.readUTF();
				Date created = new Date(in.readLong());
				byte[] first = new byte[in.readInt()];
				in.readFully(first);
				if (secret) {
					entries.put(alias, new StoredEntry(new SecretKeySpec(first, algorithm), null, null, created));
				} else {
					byte[] second = new byte[in.readInt()];
					in.readFully(second);
					KeyFactory factory = KeyFactory.getInstance(algorithm);
					PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(first));
					PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(second));
					entries.put(alias, new StoredEntry(null, privateKey, new PublicKeyCertificate(publicKey), created));
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Key store file unreadable: " + e, e);
		}
		return entries;
	}

	private static synchronized void writeEntries(Map<String, StoredEntry> entries) throws IOException {
		if (storeFile == null) {
			throw new IOException("AndroidKeyStore stand-in not installed");
		}
		storeFile.getParentFile().mkdirs();
		File tmp = new File(storeFile.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
			out.writeInt(entries.size());
			for (Map.Entry<String, StoredEntry> e : entries.entrySet()) {
				StoredEntry entry = e.getValue();
				out.writeUTF(e.getKey());
				out.writeBoolean(entry.secretKey != null);
				if (entry.secretKey != null) {
					out.writeUTF(entry.secretKey.getAlgorithm());
					out.writeLong(entry.created.getTime());
					writeBytes(out, entry.secretKey.getEncoded());
				} else {
					out.writeUTF(entry.privateKey.getAlgorithm());
					out.writeLong(entry.created.getTime());
					writeBytes(out, entry.privateKey.getEncoded());
					writeBytes(out, entry.certificate.getPublicKey().getEncoded());
				}
			}
		}
		if (!tmp.renameTo(storeFile)) {
			throw new IOException("Cannot replace " + storeFile);
		}
	}

	private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
		out.writeInt(data.length);
		out.write(data);
	}

	private static synchronized void putEntry(String alias, StoredEntry entry) {
		try {
			Map<String, StoredEntry> entries = readEntries();
			entries.put(alias, entry);
			writeEntries(entries);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot keep key " + alias + ": " + e, e);
		}
	}

	private static String aliasOf(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		if (!(params instanceof KeyGenParameterSpec)) {
			throw new InvalidAlgorithmParameterException("Unsupported params: " + params + "; a KeyGenParameterSpec is required");
		}
		return ((KeyGenParameterSpec) params).getKeystoreAlias();
	}

	// --- KeyStore

	public static final class KeyStoreImpl extends KeyStoreSpi {
		private Map<String, StoredEntry> entries = Collections.emptyMap();

		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			if (stream != null) {
				throw new IllegalArgumentException("InputStream not supported");
			}
			if (password != null) {
				throw new IllegalArgumentException("password not supported");
			}
			entries = readEntries();
		}

		@Override
		public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
			if (param != null) {
				throw new IllegalArgumentException("Unsupported param type: " + param.getClass());
			}
			entries = readEntries();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
		}

		private void reload() {
			try {
				entries = readEntries();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			reload();
			StoredEntry entry = entries.get(alias);
			if (entry == null) {
				return null;
			}
			return entry.secretKey != null ? entry.secretKey : entry.privateKey;
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate certificate = engineGetCertificate(alias);
			return certificate == null ? null : new Certificate[] { certificate };
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			reload();
			StoredEntry entry = entries.get(alias);
			return entry == null ? null : entry.certificate;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			reload();
			StoredEntry entry = entries.get(alias);
			return entry == null ? null : entry.created;
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
			reload();
			StoredEntry entry = entries.get(alias);
			if (entry == null) {
				return null;
			}
			if (entry.secretKey != null) {
				return new KeyStore.SecretKeyEntry(entry.secretKey);
			}
			return new KeyStore.PrivateKeyEntry(entry.privateKey, new Certificate[] { entry.certificate });
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			StoredEntry entry;
			if (key instanceof SecretKey) {
				entry = new StoredEntry(new SecretKeySpec(key.getEncoded(), key.getAlgorithm()), null, null, new Date());
			} else if (key instanceof PrivateKey && chain != null && chain.length > 0) {
				entry = new StoredEntry(null, (PrivateKey) key, new PublicKeyCertificate(chain[0].getPublicKey()), new Date());
			} else {
				throw new KeyStoreException("Unsupported key: " + key);
			}
			putEntry(alias, entry);
			reload();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Operation not supported because key encoding is unknown");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Certificate entries are not kept by this stand-in");
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			try {
				Map<String, StoredEntry> all = readEntries();
				if (all.remove(alias) != null) {
					writeEntries(all);
				}
				entries = all;
			} catch (IOException e) {
				throw new KeyStoreException("Failed to delete entry: " + alias, e);
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			reload();
			return Collections.enumeration(entries.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			reload();
			return entries.containsKey(alias);
		}

		@Override
		public int engineSize() {
			reload();
			return entries.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return engineContainsAlias(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			reload();
			for (Map.Entry<String, StoredEntry> e : entries.entrySet()) {
				if (e.getValue().certificate != null && e.getValue().certificate.equals(cert)) {
					return e.getKey();
				}
			}
			return null;
		}
	}

	// --- key generation

	public static final class RsaKeyPairGenerator extends KeyPairGeneratorSpi {
		private String alias;
		private int keySize = 2048;
		private SecureRandom random;

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new InvalidParameterException("Cannot initialize without a KeyGenParameterSpec parameter");
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			// Only the alias and key size are taken from the spec; purposes, block modes,
			// paddings, validity and user authentication are ignored. A key made here therefore
			// works with any use, mode or padding, where a device's key store rejects any use the
			// spec did not authorise.
			alias = aliasOf(params);
			int size = ((KeyGenParameterSpec) params).getKeySize();
			keySize = size > 0 ? size : 2048;
			this.random = random;
		}

		@Override
		public KeyPair generateKeyPair() {
			if (alias == null) {
				throw new IllegalStateException("Not initialized");
			}
			try {
				java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				generator.initialize(new RSAKeyGenParameterSpec(keySize, RSAKeyGenParameterSpec.F4), random != null ? random : new SecureRandom());
				KeyPair pair = generator.generateKeyPair();
				putEntry(alias, new StoredEntry(null, pair.getPrivate(), new PublicKeyCertificate(pair.getPublic()), new Date()));
				return pair;
			} catch (Exception e) {
				throw new IllegalStateException("Failed to generate RSA key pair: " + e, e);
			}
		}
	}

	public static final class AesKeyGenerator extends KeyGeneratorSpi {
		private String alias;
		private int keySize = 128;
		private SecureRandom random;

		@Override
		protected void engineInit(SecureRandom random) {
			throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			// As for RSA, only the alias and size count here; the spec's other restrictions are
			// not enforced on the key.
			alias = aliasOf(params);
			int size = ((KeyGenParameterSpec) params).getKeySize();
			if (size != -1 && size != 128 && size != 192 && size != 256) {
				throw new InvalidAlgorithmParameterException("Unsupported key size: " + size);
			}
			keySize = size > 0 ? size : 128;
			this.random = random;
		}

		@Override
		protected SecretKey engineGenerateKey() {
			if (alias == null) {
				throw new IllegalStateException("Not initialized");
			}
			byte[] keyBytes = new byte[keySize / 8];
			(random != null ? random : new SecureRandom()).nextBytes(keyBytes);
			SecretKey key = new SecretKeySpec(keyBytes, "AES");
			putEntry(alias, new StoredEntry(key, null, null, new Date()));
			return key;
		}
	}

	/** The certificate kept with a generated key pair: it carries the pair's public key. */
	static final class PublicKeyCertificate extends Certificate {
		private final PublicKey publicKey;

		PublicKeyCertificate(PublicKey publicKey) {
			// A device gives an X.509 self-signed certificate for a generated pair. This one has
			// the type "AndroidKeyStore", encodes as the bare public key, and its verify only
			// checks that the key given equals its own, without checking any signature.
			super("AndroidKeyStore");
			this.publicKey = publicKey;
		}

		@Override
		public byte[] getEncoded() throws CertificateEncodingException {
			return publicKey.getEncoded();
		}

		@Override
		public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
			if (!key.equals(publicKey)) {
				throw new SignatureException("Not this certificate's key");
			}
		}

		@Override
		public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
			verify(key);
		}

		@Override
		public String toString() {
			return "AndroidKeyStore certificate of " + publicKey.getAlgorithm() + " key";
		}

		@Override
		public PublicKey getPublicKey() {
			return publicKey;
		}
	}
}
