/*
 * Keeps a process-wide table of string settings and saves it to one file, encrypted with keys held
 * in the Android keystore. setString changes the in-memory Hashtable and either saves at once or
 * marks it dirty for saveIfDirty. load reads the file back through readStorage, which passes the
 * decrypted entry bytes to parseEntries. writeStorage turns the entries into bytes on the caller's
 * thread while holding the INSTANCE lock, then encrypts and writes on a background thread: an
 * AES-GCM key wraps the entries and an RSA-OAEP pair wraps the AES parameters. Three theme keys
 * are also copied into SharedPreferences so they can be read before load, and registered listeners
 * hear of every value that is set or parsed.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Singleton reached through INSTANCE; several methods lock on INSTANCE, not this, and both name
 * the same object, so the locks are shared.
 */
public class PrefStore {

    /**
     * Live settings, name to value. A value is never null, because setString removes the key
     * instead of storing null.
     */
    private Hashtable values;
    /**
     * dirty means a deferred setString has not been saved yet, or a background write failed and
     * must run again. loaded turns true when load finishes, and it switches getString3 from its
     * pre-load answers to the table.
     */
    private boolean dirty, loaded;
    /**
     * Made on the first write and then reused. Each write acquires it with a 40-second timeout,
     * and the background job releases it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Version byte that starts the file. 1 means the entries follow in the clear; 2 and 3 both use
     * the RSA+AES layout and differ only in which key aliases they use.
     */
    private static final int FORMAT_PLAIN = 1;
    private static final int FORMAT_RSA_V1 = FORMAT_PLAIN + 1;
    private static final int FORMAT_RSA_V2 = FORMAT_RSA_V1 + 1;
    /**
     * Format used for every new write; readStorage still accepts all three versions.
     */
    private static final int CURRENT_FORMAT = FORMAT_RSA_V2;
    /**
     * Copy of values as last loaded or written. saveToFile skips the write while values still
     * equals it, and a failed write sets it to null so the next save runs.
     */
    private Hashtable snapshot;
    /**
     * Registered ValueListener objects, called in the order they were added.
     */
    private Vector listeners;
    /**
     * RSA modulus length in bytes, static and so shared by all calls. getRsaKey sets it to 512 and
     * padWithRandom reads it, so a key must be fetched before padding, or no padding is added.
     */
    private static int rsaBlockSize;
    private static final PrefStore INSTANCE = new PrefStore();

    /**
     * Called for each value change, on the thread that called setString or parsed the file; val is
     * null when a key was removed.
     */
    public static interface ValueListener {
        public void onValueChanged(String key, String value);
    }

    /**
     * Only initial capacities are set here. The table stays empty, and getString3 uses its
     * fallbacks, until load runs.
     */
    private PrefStore() {
        values = new Hashtable(10);
        dirty = false;
        loaded = false;
        listeners = new Vector(3);
    }

    /**
     * Grows the RSA plaintext with random bytes up to the most one OAEP/SHA-256 block can hold.
     * Example: rsaBlockSize 512 and a 120-byte block give remaining = 512-66-120 = 326, so 446
     * bytes go out; the reader takes the real length from the block's own prefix and never looks
     * at the padding.
     */
    private byte[] padWithRandom(byte[] data) {
        byte[] padding;
        // fill up to the RSA-OAEP (SHA-256) plaintext limit with random bytes
        int remaining = rsaBlockSize - 66 - data.length;
        // Zero or less when rsaBlockSize is still 0 or the data already fills the block; the data
        // is then returned unchanged.
        if(remaining > 0) {
            SecureRandom rnd = new SecureRandom();
            padding = new byte[remaining];
            rnd.nextBytes(padding);

            byte[] newData = new byte[data.length + padding.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            System.arraycopy(padding, 0, newData, data.length, padding.length);
            data = newData;
        }

        return data;
    }

    /**
     * Returns true, so writeStorage always picks CURRENT_FORMAT and both key getters always go
     * through the keystore.
     */
    private boolean isKeystoreAvailable() {
        return true;
    }

    /**
     * Result of getAesKey. primaryEntry is a key kept inside the Android keystore; backupEntry is
     * a key made in memory after keystore generation failed. Only the backup key's raw bytes are
     * written into the RSA block, and that is how a file encrypted with it can be read later.
     */
    private class KeyEntries {
        KeyStore.SecretKeyEntry primaryEntry, backupEntry;
        public KeyEntries(KeyStore.SecretKeyEntry p, KeyStore.SecretKeyEntry b /*This key method used as backup*/) {
            primaryEntry = p;
            backupEntry = b;
        }
        /**
         * Prefers the keystore key and falls back to the in-memory one; both are null when
         * getAesKey found an entry in neither form.
         */
        public KeyStore.SecretKeyEntry getPrimary() {
            if(primaryEntry != null) {
                return primaryEntry;
            }
            return backupEntry;
        }
    }
    /**
     * Passes between encryptAes, writeStorage and decryptAes. It carries the ciphertext plus the
     * transformation string and cipher parameters, which for GCM encode the IV and tag length
     * needed to decrypt.
     */
    private class EncryptedBlob {
        AlgorithmParameters params;
        byte[] data;
        String transformation;
    }
    /**
     * Decrypts size bytes from offset with the transformation and parameters stored in result. GCM
     * output is 16 bytes shorter than its input because the tag is removed, so size-16 is the
     * expected length; any other length starts a second pass that feeds 32 KB chunks to update.
     * Errors thrown by init reach the caller, while any error during decryption, such as a tag
     * mismatch from a wrong key or changed bytes, returns null.
     */
    private byte[] decryptAes(byte[] data, int offset, int size, KeyStore.SecretKeyEntry key, EncryptedBlob result) throws GeneralSecurityException {
        LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES decrypting " + size + "bytes...");

        Cipher c = Cipher.getInstance(result.transformation);
        c.init(Cipher.DECRYPT_MODE, key.getSecretKey(), result.params);
        try {
            byte[] resDecr = c.doFinal(data, offset, size);
            LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES doFinal returned " + (resDecr != null ? resDecr.length : 0) + " bytes");
            if(resDecr != null && resDecr.length == size - 16) {
                LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES doFinal success!");
                return resDecr;
            }
            // unexpected output size: decrypt again in blocks
            c.init(Cipher.DECRYPT_MODE, key.getSecretKey(), result.params);
            // The cipher is initialised again with the same parameters to start a clean pass. GCM
            // decryption may hold back output until doFinal, so update can return empty or null
            // arrays, which are skipped.
            ByteArrayBuffer bb = new ByteArrayBuffer(size);
            final int buffer_size = 1024 * 32;
            for(int p = 0; p < size; p += buffer_size) {
                byte[] tempRes = c.update(data, offset + p, Math.min(buffer_size, size - p));
                LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES update returned " + (tempRes != null ? tempRes.length : 0) + " bytes");
                if(tempRes != null && tempRes.length > 0) {
                    bb.append(tempRes, 0, tempRes.length);
                }
            }
            resDecr = c.doFinal();
            LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES doFinal returned " + (resDecr != null ? resDecr.length : 0) + " bytes");
            if(resDecr != null && resDecr.length > 0) {
                bb.append(resDecr, 0, resDecr.length);
            }
            return bb.toByteArray();
        } catch(Throwable ex) {
            LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES exception: " + ex.toString());
            return null;
        }
    }
    /**
     * Encrypts with AES/GCM under the given key. Init gets no parameters, so the cipher picks the
     * IV, and the returned blob records it together with the transformation. The output should be
     * the input plus the 16-byte tag. The blob's data stays null when data is null, size is 0,
     * parameters are missing or encryption throws.
     */
    private EncryptedBlob encryptAes(byte[] data, int offset, int size, KeyStore.SecretKeyEntry key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES encrypting " + size + " bytes...");
        EncryptedBlob result = new EncryptedBlob();
        if(data != null && size > 0) {
            ByteArrayBuffer bb = new ByteArrayBuffer(size + 16);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key.getSecretKey());
            result.transformation = "AES/GCM/NoPadding";
            result.params = c.getParameters();
            // Without parameters or an IV the ciphertext could not be decrypted later, so nothing
            // is encrypted and data stays null.
            if(result.params == null || c.getIV() == null) {
                LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES failed to generate algorithm parameters and/or IV?!");
            } else {
                try {
                    byte[] enc = c.doFinal(data, offset, size);
                    LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES doFinal returned " + enc.length + " bytes");
                    // Example: 1000 bytes in should give 1016 bytes out; any other count takes the
                    // chunked path.
                    if(enc.length == size + 16) {
                        result.data = enc;
                        LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES doFinal success!");
                    } else {
                        c.init(Cipher.ENCRYPT_MODE, key.getSecretKey());
                        // Initialising again draws a new IV, so the saved parameters are replaced
                        // to match the ciphertext built below.
                        result.params = c.getParameters();
                        LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES doFinal failure, trying in blocks");
                        final int buffer_size = 1024 * 32;
                        for(int p = 0; p < size; p += buffer_size) {
                            byte[] encUpdate = c.update(data, offset + p, Math.min(buffer_size, size - p));
                            LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES encrypted " + encUpdate.length + " bytes");
                            if(encUpdate.length > 0) {
                                bb.append(encUpdate, 0, encUpdate.length);
                            }
                        }
                        enc = c.doFinal();
                        if(enc != null && enc.length > 0) {
                            LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES doFinal " + enc.length + " bytes");
                            bb.append(enc, 0, enc.length);
                        }
                        result.data = bb.toByteArray();
                    }
                } catch(Throwable ex) {
                    LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES exception: " + ex.toString());
                    result.data = null;
                }
            }
        }

        return result;
    }
    /**
     * RSA-OAEP decryption with SHA-256 as the main digest and SHA-1 inside MGF1. These settings
     * must match encryptRsa exactly, or doFinal fails; all exceptions, including a key mismatch,
     * go to the caller.
     */
    private byte[] decryptRsa(byte[] data, int offset, int size, KeyStore.PrivateKeyEntry key) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        c.init(Cipher.DECRYPT_MODE, key.getPrivateKey(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        return c.doFinal(data, offset, size);
    }
    /**
     * Encrypts one block with the public half of the keystore pair. The public key is rebuilt from
     * its X.509 encoding through KeyFactory and used with the same OAEP settings that decryptRsa
     * expects. The input must fit one block, at most rsaBlockSize-66 bytes, and padWithRandom
     * stays within that limit.
     */
    private byte[] encryptRsa(byte[] data, int offset, int size, KeyStore.PrivateKeyEntry key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptRSA data.length = " + (data != null ? data.length : 0));
        byte[] result = null;
        Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        KeyFactory keyFactory = KeyFactory.getInstance(key.getCertificate().getPublicKey().getAlgorithm());
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key.getCertificate().getPublicKey().getEncoded());
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        c.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        // Runs only if no key fetch has set the size yet; for RSA, the output size of one block is
        // the modulus length in bytes.
        if(rsaBlockSize <= 0) {
            rsaBlockSize = c.getOutputSize(1);
        }

        result = c.doFinal(data, offset, size);

        return result;
    }
    /**
     * Looks up the AES key under alias in the Android keystore. A missing entry, one that cannot
     * be read or one of the wrong type (deleted first) leads to a new 256-bit key usable with GCM
     * and CBC. If generation throws, a 256-bit key is made in memory instead, from KeyGenerator or
     * else from 32 SecureRandom bytes, and returned as backupEntry. Returns null only when the
     * keystore is reported unavailable.
     */
    private KeyEntries getAesKey(String alias) throws GeneralSecurityException, IOException {
        KeyEntries res = null;
        LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES Start");
        boolean androidKeyStoreAvailable = isKeystoreAvailable();
        if(androidKeyStoreAvailable) {
            KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            res = new KeyEntries(null, null);
            KeyStore.Entry entry = null;
            try {
                entry = androidKeyStore.getEntry(alias, null);
            } catch(Throwable ex) {
                LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES 1 getEntry Exception: " + ex.toString());
                // An entry that cannot be read is deleted and treated as missing, so a new key is
                // generated under the same alias.
                androidKeyStore.deleteEntry(alias);
                entry = null;
            }
            if(entry != null) {
                // An entry under this alias that is not a secret key is deleted so an AES key can
                // take its place.
                if(!(entry instanceof KeyStore.SecretKeyEntry)) {
                    LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES 2 wrong class entry = " + entry);
                    androidKeyStore.deleteEntry(alias);
                    entry = null;
                }
            }
            if(entry != null) {
                try {
                    LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES Mid entry != null");
                } catch(Throwable ex) {
                }
            }
            if(entry == null) {
                try {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    Calendar currTime = Calendar.getInstance();
                    Calendar startTime = currTime;
                    Calendar endTime = Calendar.getInstance();
                    // Validity runs from now until 100 years from now.
                    endTime.add(Calendar.YEAR, 100);
                    KeyGenParameterSpec.Builder interBuilder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM, KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE, KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setKeySize(256);
                    interBuilder.setKeyValidityStart(startTime.getTime());
                    interBuilder.setKeyValidityEnd(endTime.getTime());
                    keyGenerator.init(interBuilder.build());
                    keyGenerator.generateKey();
                    androidKeyStore.store(null);
                    res.primaryEntry = (KeyStore.SecretKeyEntry) androidKeyStore.getEntry(alias, null);
                } catch(Throwable ex) {
                    LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES Key gen Exception: " + ex.toString());
                    // The fallback key exists only in this KeyEntries. writeStorage stores its
                    // bytes inside the RSA block so that a later read can decrypt without a
                    // keystore key.
                    try {
                        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                        keyGenerator.init(256);
                        SecretKey key1 = keyGenerator.generateKey();
                        res.backupEntry = new KeyStore.SecretKeyEntry(key1);
                    } catch(Throwable ex1) {
                    }
                    // Used when KeyGenerator itself fails: 32 random bytes give the same 256-bit
                    // AES key size.
                    if(res.backupEntry == null) {
                        SecureRandom rnd = new SecureRandom();
                        byte[] temp = new byte[32];
                        rnd.nextBytes(temp);
                        SecretKeySpec spec = new SecretKeySpec(temp, "AES");
                        res.backupEntry = new KeyStore.SecretKeyEntry(spec);
                    }
                    LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES Key gen workaround res.keyGeneratedNew");
                }
            }
            else {
                res.primaryEntry = (KeyStore.SecretKeyEntry) entry;
            }
            LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES End");
        }
        return res;
    }
    /**
     * Returns the RSA pair under alias. An entry that cannot be read, or that is not a private
     * key, is deleted first, and a 4096-bit OAEP/SHA-256 pair is generated when none is left.
     * Unlike getAesKey there is no in-memory fallback, so generation errors reach the caller.
     * Whenever the keystore is used it sets rsaBlockSize to 512, which padWithRandom relies on.
     */
    private KeyStore.PrivateKeyEntry getRsaKey(String alias) throws GeneralSecurityException, IOException {
        KeyStore.PrivateKeyEntry result = null;
        LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA Start");
        boolean androidKeyStoreAvailable = isKeystoreAvailable();
        if(androidKeyStoreAvailable) {
            KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            KeyStore.Entry entry;
            try {
                entry = androidKeyStore.getEntry(alias, null);
            } catch(Throwable ex) {
                LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA 1 getEntry exception: " + ex.toString());
                androidKeyStore.deleteEntry(alias);
                entry = null;
            }
            if(entry != null) {
                if(!(entry instanceof KeyStore.PrivateKeyEntry)) {
                    LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA 2 wrong class entry = " + entry);
                    androidKeyStore.deleteEntry(alias);
                    entry = null;
                }
            }
            if(entry != null) {
                try {
                    LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA Mid entry != null");
                } catch(Throwable ex) {
                }
            }
            if(entry == null) {
                LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA entry == null");
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                Calendar currTime = Calendar.getInstance();
                Calendar startTime = currTime;
                Calendar endTime = Calendar.getInstance();
                endTime.add(Calendar.YEAR, 100);
                // The key size is given in bits: 512 bytes * 8 = 4096.
                rsaBlockSize = 4096 / 8;
                KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(rsaBlockSize * 8)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setCertificateSubject(new X500Principal(String.format("CN=%s, OU=%s", alias, TrillianApplication.getAppContext().getPackageName())))
                        .build();
                g.initialize(spec);
                g.generateKeyPair();
                androidKeyStore.store(null);
                result = (KeyStore.PrivateKeyEntry) androidKeyStore.getEntry(alias, null);
            } else {
                result = (KeyStore.PrivateKeyEntry) entry;
            }
            // Also set when the pair already existed, so the shared size is known on every path
            // through this method.
            rsaBlockSize = 4096 / 8;
            LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA END");
        }

        return result;
    }
    public final static PrefStore getInstance() {
        return INSTANCE;
    }
    /**
     * Calls each listener in order. An exception from one ends the loop and reaches the caller;
     * parseEntries catches it, setString does not.
     */
    private void notifyListeners(String key, String val) {
        for(int pos = 0, count = listeners.size(); pos < count; ++pos) {
            ((ValueListener) listeners.elementAt(pos)).onValueChanged(key, val);
        }
    }

    /**
     * Read position shared across readLength calls: offset moves past each field, and length holds
     * the last length read.
     */
    private class ReadCursor {
        int offset;
        int length;
    }

    // lengths are stored as five bytes of 6 bits each
    private ReadCursor readLength(byte[] data, ReadCursor r) {
        // Rebuilds the value written by writeLength and moves offset past the five bytes. Example:
        // bytes 0,0,0,1,36 give (1<<6)|36 = 100. Each byte must be under 64 so the shifted parts
        // do not overlap, and writeLength guarantees that.
        r.length = (data[r.offset] << 24) |
                (data[r.offset + 1] << 18) |
                (data[r.offset + 2] << 12) |
                (data[r.offset + 3] << 6) |
                (data[r.offset + 4]);
        r.offset += 5;
        return r;
    }
    /**
     * Writes v as five groups, most significant first, each masked to 0..63. Only values below
     * 2^30 come back unchanged through readLength. Example: 100 becomes 0,0,0,1,36.
     */
    private void writeLength(ByteArrayBuffer bb, int v) {
        bb.append((v >> 24) & 63);
        bb.append((v >> 18) & 63);
        bb.append((v >> 12) & 63);
        bb.append((v >> 6) & 63);
        bb.append(v & 63);
    }
    /**
     * Reads name/value pairs from off up to off+size, or to the end of data when size is negative,
     * never past data.length. Each pair is a length-prefixed UTF-8 name followed by a
     * length-prefixed UTF-8 value. Pairs go into values and out to listeners as they are read, so
     * a failure partway keeps the earlier pairs, and the error is shown as a toast instead of
     * being thrown. A repeated name keeps its last value.
     */
    private void parseEntries(byte[] data, int off, int size) {
        synchronized(INSTANCE) {
            if(data != null) {
                try {
                    ReadCursor r = new ReadCursor();
                    r.offset = off;
                    // Example: off 1 and size -1 on a 200-byte array read bytes 1..199; off 15 and
                    // size 300 on the same array stop at 200.
                    int end = Math.min(size < 0 ? data.length : off + size, data.length);
                    while(r.offset < end) {
                        readLength(data, r);
                        String name = new String(data, r.offset, r.length, "UTF-8");
                        r.offset += r.length;
                        readLength(data, r);
                        String val = new String(data, r.offset, r.length, "UTF-8");
                        r.offset += r.length;
                        values.put(name, val);
                        // A listener exception is dropped so the remaining entries still load.
                        try {
                            notifyListeners(name, val);
                        } catch(Exception ex) {
                        }
                    }
                } catch(final Throwable e) {
                    ActivityQueue.getInstance().post(new Runnable() {
                        public void run() {
                            Toast.makeText(TrillianApplication.getAppContext(), ThemeResources2.getInstance().getFormattedString(ResourceIds4.EXCEPTION_MESSAGE, new String[]{"exception", e.toString()}), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }
    /**
     * Clears dirty, then starts a write only when values differs from snapshot. writeStorage runs
     * the writeData callback below right away on this thread, re-entering the INSTANCE lock, so
     * the bytes reflect values at this moment; only encryption and file I/O happen later.
     */
    private void saveToFile() {
        synchronized(INSTANCE) {
            dirty = false;
            if(snapshot == null || !snapshot.equals(values)) {
                // The snapshot is taken when the write is scheduled, not when it finishes on the
                // background thread. A failed write clears it so that the next save runs again.
                snapshot = (Hashtable) values.clone();
                writeStorage(new StorageCallback() {
                    public void writeData(ByteArrayBuffer bb) {
                        try {
                            // Each pair is written as length, name bytes, length, value bytes, the
                            // layout parseEntries reads.
                            Enumeration e = values.keys();
                            while(e.hasMoreElements()) {
                                String name = (String) e.nextElement();
                                String val = (String) values.get(name);
                                if(val == null) {
                                    val = "";
                                }
                                byte[] temp = name.getBytes("UTF-8");
                                writeLength(bb, temp.length);
                                bb.append(temp, 0, temp.length);
                                temp = val.getBytes("UTF-8");
                                writeLength(bb, temp.length);
                                bb.append(temp, 0, temp.length);
                            }
                        } catch(Throwable ex) {
                            // Clearing the buffer also removes the format byte, so its length
                            // becomes 0 and the background job writes nothing. A null snapshot and
                            // dirty set to true make the next saveIfDirty try again.
                            bb.clear();
                            snapshot = null;
                            dirty = true;
                            LogFile.GetInstance().Write("GlobalPersistentStorage.SaveToFile prepare buffer Exception: " + ex.toString());
                        }
                    }

                    public void onDataRead(byte[] data, int off, int size) {
                    }
                }, "global_prefs.dat");
            }
        }
    }
    /**
     * Adds l only if the Vector does not already contain it by equals, so a listener is never
     * called twice for one change.
     */
    public void addListener(ValueListener l) {
        if(!listeners.contains(l)) {
            listeners.addElement(l);
        }
    }
    /**
     * Empties the table and deletes the file, ignoring a failed delete. dirty is cleared, so a
     * deferred save that was already queued finds nothing to do.
     */
    public void clearAll() {
        synchronized(INSTANCE) {
            dirty = false;
            values.clear();
            try {
                StringUtils.deleteFile("global_prefs.dat");
            } catch(Throwable ex) {
            }
            // The accent colour is read from the store each time (ThemeResources2.getAccentColor), so
            // clearing the store resets it.
        }
    }
    /**
     * Schedules saveToFile off the caller's thread. dirty is checked again inside the job because
     * a save that ran in between may already have cleared it.
     */
    public final void saveIfDirty() {
        if(dirty) {
            JobScheduler.runAsync(new Runnable() {
                public void run() {
                    if(dirty) {
                        saveToFile();
                    }
                }
            });
        }
    }

    /**
     * Link between the file layer and the entry format. writeStorage calls writeData once to fill
     * the buffer after the format byte, and readStorage calls onDataRead with the decrypted entry
     * bytes. Plain files are parsed directly by readStorage, without onDataRead.
     */
    interface StorageCallback {
        void writeData(ByteArrayBuffer bb);
        void onDataRead(final byte[] data, final int off, final int size);
    }

    /**
     * Reads fileName and picks the layout from its first byte. An encrypted file holds the
     * version, a length plus the RSA ciphertext, then the AES ciphertext up to the end. The RSA
     * block gives back the AES parameters, the transformation and, when present, the key bytes;
     * the AES part gives a 10-byte header text, a length and the entry bytes handed to cb. A
     * missing or empty file, or an unknown version, leaves values as it was.
     */
    public void readStorage(StorageCallback cb, String fileName) {
        synchronized(INSTANCE) {
            byte[] array = null;
            try {
                array = StringUtils.readFile(fileName);
                if(array != null && array.length > 0) {
                    // Example: first byte 1 parses from offset 1; 2 and 3 take the encrypted path;
                    // any other value is ignored without error.
                    int ver = array[0];
                    if(ver == FORMAT_PLAIN) {
                        parseEntries(array, 1, -1);
                    } else {
                        boolean v1 = ver == FORMAT_RSA_V1;
                        boolean v2 = ver == FORMAT_RSA_V2;
                        if(v1 || v2) {
                            // Format 3 uses the same aliases with a suffix. writeStorage chooses
                            // aliases by the same rule, so a file is read with the keys of its own
                            // format.
                            String rsaKeyAlias = "trillian.general.key_pair.rsa_4096";
                            String aesKeyAlias = "trillian.general.key_aes_gcm";
                            if(v2) {
                                rsaKeyAlias += "_v2";
                                aesKeyAlias += "_v2";
                            }

                            ReadCursor r = new ReadCursor();
                            r.offset = 1;
                            readLength(array, r);
                            KeyStore.Entry key = getRsaKey(rsaKeyAlias);
                            // Fetching the pair may generate a new one when none exists;
                            // decrypting with that pair then fails, and the catch below handles
                            // it.
                            byte[] decrypted = decryptRsa(array, r.offset, r.length, (KeyStore.PrivateKeyEntry) key);
                            r.offset += r.length;
                            SecretKey plainAesKey = null;
                            AlgorithmParameters plainAesParams = null;
                            String aesTransformation = "AES/GCM/NoPadding";
                            ReadCursor propsCursor = new ReadCursor();
                            propsCursor.offset = 0;
                            readLength(decrypted, propsCursor);
                            // the RSA block holds a length-prefixed list of tagged properties, followed by random padding
                            int propsLength = propsCursor.length;
                            // Copying only propsLength bytes leaves out the random padding, so the
                            // loop never reads it.
                            byte[] props = new byte[propsLength];
                            System.arraycopy(decrypted, propsCursor.offset, props, 0, propsLength);
                            propsCursor.offset = 0;
                            while(propsCursor.offset < propsLength) {
                                // writeStorage emits tags 1, 2 and 3; for any other tag only the
                                // tag byte is consumed.
                                int id = props[propsCursor.offset++];
                                if(id == 1) {
                                    // params
                                    readLength(props, propsCursor);
                                    byte algBytes[] = new byte[propsCursor.length];
                                    System.arraycopy(props, propsCursor.offset, algBytes, 0, algBytes.length);
                                    propsCursor.offset += propsCursor.length;
                                    // Tag 1 has two fields. The algorithm name selects an
                                    // AlgorithmParameters instance, and the encoded bytes that
                                    // follow (for GCM, the IV and tag length) initialise it.
                                    plainAesParams = AlgorithmParameters.getInstance(new String(algBytes, "ISO-8859-1"));
                                    readLength(props, propsCursor);
                                    byte paramBytes[] = new byte[propsCursor.length];
                                    System.arraycopy(props, propsCursor.offset, paramBytes, 0, paramBytes.length);
                                    propsCursor.offset += propsCursor.length;
                                    plainAesParams.init(paramBytes);
                                } else if(id == 2) {
                                    // key value
                                    readLength(props, propsCursor);
                                    byte keyValueBytes[] = new byte[propsCursor.length];
                                    System.arraycopy(props, propsCursor.offset, keyValueBytes, 0, keyValueBytes.length);
                                    propsCursor.offset += propsCursor.length;
                                    // Present only when the file was written with an in-memory AES
                                    // key.
                                    plainAesKey = new SecretKeySpec(keyValueBytes, "AES");
                                } else if(id == 3) {
                                    // aes transformation
                                    readLength(props, propsCursor);
                                    byte transformationBytes[] = new byte[propsCursor.length];
                                    System.arraycopy(props, propsCursor.offset, transformationBytes, 0, transformationBytes.length);
                                    propsCursor.offset += propsCursor.length;
                                    aesTransformation = new String(transformationBytes, "ISO-8859-1");
                                }
                            }
                            // No key in the block means the keystore AES key was used, so it is
                            // fetched by the alias for this file's version. If that fetch fell
                            // back to an in-memory key, primaryEntry is null and the call throws
                            // into the catch.
                            if(plainAesKey == null) {
                                KeyEntries e = getAesKey(aesKeyAlias);
                                plainAesKey = e.primaryEntry.getSecretKey();
                            }
                            EncryptedBlob data = new EncryptedBlob();
                            data.params = plainAesParams;
                            data.transformation = aesTransformation;
                            // The AES ciphertext runs from just after the RSA block to the end of
                            // the file.
                            byte[] aesDecrypted = decryptAes(array, r.offset, array.length - r.offset, new KeyStore.SecretKeyEntry(plainAesKey), data);
                            // 16-1 = 15 = 10 header bytes + 5 length bytes; a shorter result
                            // cannot hold both and is ignored.
                            if(aesDecrypted.length > 16 - 1) {
                                r.offset = 0;
                                // Only when the header text written by writeStorage matches are
                                // the length read and the entries passed on; anything else loads
                                // nothing.
                                String header = StringUtils.newString(aesDecrypted, 0, 10, "UTF-8");
                                if(header.equals("rsa header")) {
                                    r.offset += 10;
                                    readLength(aesDecrypted, r);
                                    cb.onDataRead(aesDecrypted, r.offset, r.length);
                                }
                            }
                        }
                    }
                }
            } catch(final Throwable e) {
                // Any failure, such as a missing or wrong key, a bad tag or malformed bytes, is
                // logged, shown as a toast and recorded as true in a SharedPreferences flag; a
                // read that does not throw records false below.
                LogFile.GetInstance().Write("GlobalPersistentStorage.ReadStorage exception: " + e.toString());
                ActivityQueue.getInstance().post(new Runnable() {
                    public void run() {
                        Toast.makeText(TrillianApplication.getAppContext(), ThemeResources2.getInstance().getFormattedString(ResourceIds4.EXCEPTION_MESSAGE, new String[]{"exception", e.toString()}), Toast.LENGTH_LONG).show();
                    }
                });
                try {
                    SharedPreferences.Editor ed = TrillianApplication.getAppContext().getSharedPreferences("suspend.dat_exception", Context.MODE_PRIVATE).edit();
                    ed.putBoolean("hadExceptionDuringReadingSuspendDat", true);
                    ed.commit();
                } catch(Throwable ex) {
                }
                return;
            }
            try {
                SharedPreferences.Editor ed = TrillianApplication.getAppContext().getSharedPreferences("suspend.dat_exception", Context.MODE_PRIVATE).edit();
                ed.putBoolean("hadExceptionDuringReadingSuspendDat", false);
                ed.commit();
            } catch(Throwable ex) {
            }
        }

    }

    /**
     * Builds the bytes on the calling thread under the lock: the format byte, then whatever cb
     * writes. File work runs on a named background thread, which writes fileName.tmp and then
     * renames it to fileName. A partial wake lock keeps the CPU running for up to 40 s. A failure
     * in either format sets snapshot to null and dirty to true so a later save tries again.
     */
    public void writeStorage(final StorageCallback cb, final String fileName) {
        synchronized(INSTANCE) {
            final int format = !isKeystoreAvailable() ? FORMAT_PLAIN : CURRENT_FORMAT;
            final String tempName = fileName + ".tmp";
            final ByteArrayBuffer buffer = new ByteArrayBuffer(20 * 1000);
            try {
                if(wakeLock == null) {
                    wakeLock = ((PowerManager) TrillianApplication.getAppContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.belravo.trillian.android.GlobalPersistentStorage:wakelock_tag");
                }
                // Because of the timeout the lock ends after 40 s even if the release below is
                // never reached; a failure to acquire is ignored and the write goes ahead.
                wakeLock.acquire(40000);
            } catch(Throwable ex) {
            }
            buffer.append(format);
            cb.writeData(buffer);
            JobScheduler.runOnThread("GLOBAL_PERSISTENT_STORAGE_THREAD_NAME", new Runnable() {
                public void run() {
                    try {
                        // An empty buffer means writeData failed and cleared it, so nothing is
                        // written.
                        if(buffer.length() > 0) {
                            if(format == FORMAT_PLAIN) {
                                try {
                                    StringUtils.writeFile(tempName, buffer.buffer(), 0, buffer.length(), 0, false);
                                    StringUtils.renameFile(tempName, fileName);
                                    snapshot = (Hashtable) values.clone();
                                } catch(IOException cex) {
                                    synchronized(INSTANCE) {
                                        snapshot = null;
                                        dirty = true;
                                    }
                                    LogFile.GetInstance().Write("GlobalPersistentStorage.SaveToFile save to file Exception: " + cex.toString());
                                }
                            } else if(format == FORMAT_RSA_V1 || format == FORMAT_RSA_V2) {
                                try {
                                    // b is first filled with the AES plaintext: format byte,
                                    // header text, entry length and the entries without their
                                    // format byte. Starting at offset 1 keeps the format byte out
                                    // of the ciphertext. Example: 500 entry bytes make b
                                    // 1+10+5+500 = 516 bytes, of which 515 are encrypted.
                                    ByteArrayBuffer b = new ByteArrayBuffer(buffer.length() + 100 + 256*2);
                                    int payloadLen = buffer.length() - 1;
                                    b.append(format);

                                    byte[] temp = StringUtils.getBytes("rsa header", "UTF-8");
                                    b.append(temp, 0, temp.length);
                                    writeLength(b, payloadLen);
                                    b.append(buffer.buffer(), 1, buffer.length() - 1);

                                    KeyEntries entries = getAesKey(format < FORMAT_RSA_V2 ? "trillian.general.key_aes_gcm" : "trillian.general.key_aes_gcm_v2");
                                    EncryptedBlob aesResult = encryptAes(b.buffer(), 1, b.length() - 1, entries.getPrimary());
                                    // Cutting b back to the format byte reuses it for the file
                                    // image: version, RSA length and block, then the AES
                                    // ciphertext.
                                    b.setLength(1);
                                    // Fetching the RSA key here sets rsaBlockSize, which
                                    // padWithRandom needs below.
                                    KeyStore.PrivateKeyEntry rsaEntry = getRsaKey(format < FORMAT_RSA_V2 ? "trillian.general.key_pair.rsa_4096" : "trillian.general.key_pair.rsa_4096_v2");

                                    ByteArrayBuffer rsaBuilder = new ByteArrayBuffer(512);

                                    byte[] aesParams = aesResult.params.getEncoded();
                                    // Only an in-memory key is written as tag 2; a keystore key is
                                    // found by its alias when the file is read.
                                    if(entries.backupEntry != null) {
                                        byte[] aesKeyBytes = entries.backupEntry.getSecretKey().getEncoded();

                                        rsaBuilder.append(2);
                                        writeLength(rsaBuilder, aesKeyBytes.length);
                                        rsaBuilder.append(aesKeyBytes, 0, aesKeyBytes.length);
                                    }
                                    // Tag 1 holds the parameters' algorithm name and their
                                    // encoding, which readStorage needs to rebuild the GCM IV.
                                    if(aesParams != null && aesParams.length > 0) {
                                        rsaBuilder.append(1);
                                        temp = aesResult.params.getAlgorithm().getBytes("ISO-8859-1");
                                        writeLength(rsaBuilder, temp.length);
                                        rsaBuilder.append(temp, 0, temp.length);
                                        writeLength(rsaBuilder, aesParams.length);
                                        rsaBuilder.append(aesParams, 0, aesParams.length);
                                    }
                                    if(aesResult.transformation != null) {
                                        rsaBuilder.append(3);
                                        temp = StringUtils.getBytes(aesResult.transformation, "ISO-8859-1");
                                        writeLength(rsaBuilder, temp.length);
                                        rsaBuilder.append(temp, 0, temp.length);
                                    }

                                    // The property list gets its own length prefix so the reader
                                    // can tell it apart from the random padding added next. A key
                                    // field alone takes 1+5+32 = 38 bytes.
                                    ByteArrayBuffer rsaBlock = new ByteArrayBuffer(rsaBuilder.length() + 1 + 4);
                                    writeLength(rsaBlock, rsaBuilder.length());
                                    rsaBlock.append(rsaBuilder.buffer(), 0, rsaBuilder.length());

                                    temp = rsaBlock.toByteArray();
                                    temp = padWithRandom(temp);
                                    temp = encryptRsa(temp, 0, temp.length, rsaEntry);
                                    // readStorage uses this length to find where the AES
                                    // ciphertext starts.
                                    writeLength(b, temp.length);
                                    b.append(temp, 0, temp.length);
                                    // If encryption left data null, this line throws and the catch
                                    // below marks the store for another save.
                                    temp = aesResult.data;
                                    b.append(temp, 0, temp.length);

                                    StringUtils.writeFile(tempName, b.buffer(), 0, b.length(), 0, false);
                                    StringUtils.renameFile(tempName, fileName);
                                } catch(Throwable cex) {
                                    synchronized(INSTANCE) {
                                        snapshot = null;
                                        dirty = true;
                                    }
                                    LogFile.GetInstance().Write("GlobalPersistentStorage.SaveToFile encrypting/save to file Exception: " + cex.toString());
                                }
                            }
                        }
                    } catch(Throwable ex) {
                    } finally {
                        try {
                            // Runs whether or not the write succeeded. If release throws, the
                            // field is cleared so the next write creates a new lock.
                            if(wakeLock != null) {
                                wakeLock.release();
                            }
                        } catch(Throwable ex) {
                            wakeLock = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the value for key, or null when it is absent. Before load, the app-file-path key
     * returns the app's files directory with a trailing slash, creating it first, and the three
     * theme keys come from the SharedPreferences copy ("" if never saved). Other keys use the
     * table, which may still be empty.
     */
    private String getString3(String key) {
        String val;
        if(!loaded()) {
            boolean add = StringUtils.stringsEqual(key, "GLOBAL_OPTION_TRILLIAN_FILE_PATH");
            if(add) {
                String path = TrillianApplication.getAppContext().getFilesDir().getAbsolutePath();
                path += !path.endsWith("/") ? "/" : "";
                // The return inside finally drops any exception from createDirectory, so the path
                // is returned either way.
                try {
                    StringUtils.createDirectory(path);
                } finally {
                    return path;
                }
            } else if(StringUtils.stringsEqual(key, "GLOBAL_OPTION_APP_THEME")
                    || StringUtils.stringsEqual(key, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME")
                    || StringUtils.stringsEqual(key, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME")) {
                val = TrillianApplication.getAppContext().getSharedPreferences("GlobalPersistentStorage.public", Context.MODE_PRIVATE).getString(key, "");
            } else {
                val = (String) values.get(key);
            }
        } else {
            val = (String) values.get(key);
        }
        return val;
    }

    /**
     * Parses the stored string as a decimal int. A missing key (null) or text that is not a number
     * gives 0: "42" gives 42, while "abc" or an absent key gives 0.
     */
    public int getInt(String key) {
        try {
            return Integer.parseInt(getString3(key));
        } catch(Throwable ex) {
            return 0;
        }
    }
    public boolean loaded() {
        return loaded;
    }
    /**
     * Replaces values with the file's contents; parseEntries fills the table through the callback.
     * The snapshot is taken right after, so a save with no changes writes nothing. loaded is set
     * before the copy step, so getString3 reads the three theme keys from the loaded table and
     * they are copied to SharedPreferences for use before the next load.
     */
    public void load() {
        synchronized(INSTANCE) {
            values.clear();
            readStorage(new StorageCallback() {
                public void writeData(ByteArrayBuffer bb) {
                }

                public void onDataRead(final byte[] data, final int off, final int size) {
                    parseEntries(data, off, size);
                }
            }, "global_prefs.dat");
            snapshot = (Hashtable) values.clone();
            loaded = true;
            try {
                SharedPreferences.Editor ed = TrillianApplication.getAppContext().getSharedPreferences("GlobalPersistentStorage.public", Context.MODE_PRIVATE).edit();
                ed.putString("GLOBAL_OPTION_APP_THEME", getString3("GLOBAL_OPTION_APP_THEME"));
                ed.putString("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME", getString3("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME"));
                ed.putString("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME", getString3("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME"));
                ed.commit();
            } catch(Throwable ex) {
            }
        }
    }

    /**
     * Sets key to val, or removes it when val is null, then writes at once or marks dirty for
     * saveIfDirty. A theme key with a non-null value is first committed to the SharedPreferences
     * copy so getString3 can read it before the next load; a removal leaves that copy as it is.
     * Listeners are told last, with val null for a removal.
     */
    public void setString(String key, String val, boolean defer) {
        if(val != null && (StringUtils.stringsEqual(key, "GLOBAL_OPTION_APP_THEME")
                || StringUtils.stringsEqual(key, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME")
                || StringUtils.stringsEqual(key, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME"))) {
            SharedPreferences.Editor ed = TrillianApplication.getAppContext().getSharedPreferences("GlobalPersistentStorage.public", Context.MODE_PRIVATE).edit();
            ed.putString(key, val);
            ed.commit();
        }
        if(val != null) {
            values.put(key, val);
        } else {
            values.remove(key);
        }
        if(!defer) {
            saveToFile();
        } else {
            dirty = true;
        }
        notifyListeners(key, val);
    }
}
