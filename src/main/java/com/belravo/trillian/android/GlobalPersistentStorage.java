/*
 * Keeps the app's global string options in one process-wide instance, loads them from a private
 * file and writes them back when a change is flushed. Reading goes through GeneralEncodedFileRead,
 * which checks the file's first byte and either parses plain name/value records or unwraps an
 * RSA-encrypted metadata block and AES-decrypts the records before handing them to the same
 * parser. Saving serializes the records on the caller's thread under the singleton lock. A named
 * background job then encrypts them on KitKat and later, writes a temporary file and renames it
 * over the target. Three theme options are mirrored into a plain SharedPreferences file so they
 * can be read before ReadStorage has run, and each loaded or set value is reported to the
 * registered listeners.
 */
package com.belravo.trillian.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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

import org.apache.http.util.ByteArrayBuffer;

/**
 * Only one instance exists, reached through GetInstance or getInstance, and every synchronized
 * block in the class locks on that instance, so reads, saves and DeleteAllData never interleave
 * with each other.
 */
public class GlobalPersistentStorage {

	private static final String PREFS_FILE_NAME = "global_prefs.dat";
	private static final String PREFS_FILE_NAME_TMP_COPY = "global_prefs_tmp.dat";
	
	
	/**
	 * Live option map. Hashtable makes single get/put calls thread-safe even where SetOptionValue
	 * touches it without holding the singleton lock.
	 */
	private Hashtable<String, String> options_ = new Hashtable<String, String>(10);
	/**
	 * Created lazily on the first save and kept for later saves, so each save reuses one partial
	 * wake lock.
	 */
	private android.os.PowerManager.WakeLock mWakeLock_;
	/**
	 * Copy of options_ as last read or queued for writing; SaveToFile compares against it to skip
	 * a save when nothing changed, and a failed write sets it to null so the next save is not
	 * skipped.
	 */
	private Hashtable<String,String> optionsLastUsedInSaving_;

	private boolean delayedSaving_ = false; //Note: when 'true' it MUST BE retried to be saved at some later time otherwise data loss is possible
	
	/**
	 * The first byte of the file: 1 means plain records, 2 and 3 mean encrypted content, with 3
	 * using the _v2 keystore aliases.
	 */
	private static final int FILE_FORMAT_VERSION_1_BASE = 0 + 1;
	private static final int FILE_FORMAT_VERSION_2_ENCRYPTED_API_18 = FILE_FORMAT_VERSION_1_BASE + 1;
	private static final int FILE_FORMAT_VERSION_2_ENCRYPTED_API_18_v2 = FILE_FORMAT_VERSION_2_ENCRYPTED_API_18 + 1;
	/**
	 * Version written by new saves when crypto is available; older versions are still accepted on
	 * read.
	 */
	private static final int BINARY_VER_LAST = FILE_FORMAT_VERSION_2_ENCRYPTED_API_18_v2;
	
	/**
	 * Plain marker placed at the start of the AES plaintext; after decryption the reader compares
	 * the first 10 bytes with it before trusting the data.
	 */
	private static final String FILE_FORMAT_VERSION_2_ENCRYPTED_API_18__VALUE_RSA_HEADER = "rsa header";
	/**
	 * Aliases of the v1 keys are used for version-2 files and the _v2 aliases for version-3 files,
	 * in both the reader and the writer.
	 */
	private static final String CRYPTO_KEY_AES_ALIAS_v1 = "trillian.general.key_aes_gcm";
	private static final String CRYPTO_KEY_RSA_ALIAS_v1 = "trillian.general.key_pair.rsa_4096";
	private static final String CRYPTO_KEY_AES_ALIAS_v2 = "trillian.general.key_aes_gcm_v2";
	private static final String CRYPTO_KEY_RSA_ALIAS_v2 = "trillian.general.key_pair.rsa_4096_v2";
	/**
	 * Maximum RSA ciphertext size in bytes, shared by all instances. It stays 0 until
	 * GetCryptoKeyRSA or EncryptRSA sets it, and Add_Secured_Random_RSA_PADDING_ForRSA depends on
	 * it being set first.
	 */
	private static int RSA_BLOCK_SIZE_IN_BYTES = 0;
	/**
	 * Tag bytes that start each field inside the RSA-encrypted metadata block; the reader
	 * dispatches on them, so fields may appear in any order.
	 */
	private static final int PARSER_FIELD_ALGORITHM_PARAMS = 1;
	private static final int PARSER_FIELD_AES_KEY = 2;
	private static final int PARSER_FIELD_AES_CYPHER_TRANSFORMATION = 3;
	
	
	/**
	 * Tag passed to PowerManager.newWakeLock when the save wake lock is created.
	 */
	private static final String WAKELOCK_KEY = "com.belravo.trillian.android.GlobalPersistentStorage:wakelock_tag";
	
	/**
	 * Called once per option name/value pair loaded from the file and once per SetOptionValue
	 * call; a null value means the option was removed.
	 */
	public interface EventListener
	{
		public void OnGlobalOptionSetValue(String optionName, String optionValue);
	};
	
	/**
	 * Holds EventListener objects; OnGlobalOptionSetValue casts each element back to
	 * EventListener.
	 */
	private Vector<Object> listeners_ = new Vector<Object>(3);

	/**
	 * Duplicates are judged by equals, so adding the same listener object twice keeps one entry.
	 */
	public void AddListener(EventListener evListener)
	{
		if (!listeners_.contains(evListener))
		{
			listeners_.addElement(evListener);
		}
	}
	
	public void RemoveListener(EventListener evListener)
	{
		listeners_.removeElement(evListener);
	}
	
	/**
	 * Wipes both the in-memory options and the stored file. The delayed-save flag is cleared first
	 * so a pending FlushUnsavedData job will not write the old data back.
	 */
	public void DeleteAllData()
	{
		synchronized(singelton_) {
			delayedSaving_ = false;
			options_.clear();
			try {
				// Any failure to delete the file is ignored, so the method continues even if the
				// file is missing.
				Utils.RemoveFile(PREFS_FILE_NAME);
			} catch (Throwable e) {
			}
			// Runs after the options are cleared, while the lock is still held.
			GlobalPersistentStorageOptions.Initialize();
		}
	}
	
	/**
	 * Private so that singelton_ stays the only instance.
	 */
	private GlobalPersistentStorage()
	{
		
	}

	/**
	 * Becomes true only after ReadStorage has finished, whether or not the file could be parsed;
	 * until then GetOptionValue answers a few options from other sources.
	 */
	public boolean IsInitialized() {
		return isInitialized_;
	}

	private boolean isInitialized_ = false;

	private static final GlobalPersistentStorage singelton_ = new GlobalPersistentStorage();

	/**
	 * Encryption is used from API 19 on. Below that, saves use the plain version-1 format and both
	 * key getters return null.
	 */
	private boolean CanUseCrypto() {
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT);
	}
	
	/**
	 * Carries one of two AES keys: keyInStorage lives in the Android keystore and cannot be
	 * exported, while keyGeneratedNew is a software key that the writer must store, RSA-encrypted,
	 * inside the file so it can be read back.
	 */
	private static class GetCryptoKeyAESResult {
		public GetCryptoKeyAESResult(KeyStore.SecretKeyEntry keyInStorage, KeyStore.SecretKeyEntry keyGeneratedNew) {
			this.keyInStorage = keyInStorage;
			this.keyGeneratedNew = keyGeneratedNew;
		}
		public KeyStore.SecretKeyEntry GetKey() {
			// The keystore key wins when both are present.
			return (keyInStorage == null) ? keyGeneratedNew : keyInStorage;
		}
		KeyStore.SecretKeyEntry keyInStorage;
		KeyStore.SecretKeyEntry keyGeneratedNew;
	}
	
	/**
	 * Returns the RSA key pair entry under the given alias, creating it in AndroidKeyStore if it
	 * is missing, unreadable or of the wrong entry type. As a side effect it sets
	 * RSA_BLOCK_SIZE_IN_BYTES, which the padding step needs before encrypting.
	 */
	private KeyStore.PrivateKeyEntry GetCryptoKeyRSA(String ALIAS) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA Start");
		
		if (!CanUseCrypto())
			return null;
			
		// The "AndroidKeyStore" provider keeps the private key inside the platform keystore; only
		// a handle to it is returned.
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Before the keystore can be accessed, it must be loaded.
        keyStore.load(null);
        
        // A getEntry failure is treated like a damaged entry: it is deleted so that a fresh pair
        // is generated below, which means older files encrypted with it can no longer be read.
        KeyStore.Entry keyEntry = null;
        try {
			keyEntry = keyStore.getEntry(ALIAS, null);
		} catch (Throwable e) {
			LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA 1 getEntry exception: " + e.toString());
			keyStore.deleteEntry(ALIAS);
		}
        // An entry under this alias of another type, for example a secret key, is deleted and
        // replaced.
        if ((keyEntry != null) && (!(keyEntry instanceof KeyStore.PrivateKeyEntry))) {
        	LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA 2 wrong class entry = " + keyEntry);
        	keyStore.deleteEntry(ALIAS);
        	keyEntry = null;
        }
        if (keyEntry != null) {
        	try {
        		LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA Mid entry != null");
    		} catch (Throwable e) {
    		}
        }
        // Generation stores the new pair under ALIAS inside the keystore; the entry is then
        // fetched again so the caller gets the same object type as on later runs.
        if (keyEntry == null) {
        	
        	LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA entry == null");
        	
        	int sdkVersion = android.os.Build.VERSION.SDK_INT;
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            // Create a start date timestamp.
            Calendar start = Calendar.getInstance();
            // Create an end date timestamp, 100 years of validity.
            Calendar end = Calendar.getInstance();
            // Validity end used for the self-signed certificate in the pre-M KeyPairGeneratorSpec.
            end.add(Calendar.YEAR, 100);
            
            // On API 23 and later the key is limited to encrypt/decrypt with OAEP and SHA-256, so
            // EncryptRSA and DecryptRSA must use the OAEP transformation on these versions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            	// 4096-bit modulus: 4096 / 8 = 512 bytes per RSA block.
            	RSA_BLOCK_SIZE_IN_BYTES = 4096 / 8;
            	keyGen.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT).setKeySize(RSA_BLOCK_SIZE_IN_BYTES*8)
            			.setDigests(KeyProperties.DIGEST_SHA256)
            			.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            			.setCertificateSubject( new X500Principal(String.format("CN=%s, OU=%s", ALIAS, com.belravo.trillian.android.TrillianApplication.GetTrillianAppInstance().getPackageName())) )
            			.build());
            }
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            	// API 18–22 path: the older KeyPairGeneratorSpec needs an explicit subject, serial
            	// number and validity window for the certificate that wraps the public key.
            	KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(com.belravo.trillian.android.TrillianApplication.GetTrillianAppInstance())
                .setAlias(ALIAS)
                .setSubject(new X500Principal(String.format("CN=%s, OU=%s", ALIAS, com.belravo.trillian.android.TrillianApplication.GetTrillianAppInstance().getPackageName())))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime());
	            // Key size can only be set on this builder from API 19; on API 18 the provider's
	            // default size is used and the block size is measured instead.
	            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
	            	RSA_BLOCK_SIZE_IN_BYTES = 4096 / 8;
		            builder.setKeySize(RSA_BLOCK_SIZE_IN_BYTES*8);
	            }
	            
	            // Initialize the RSA KeyPair generator of the AndroidKeyStore.
                keyGen.initialize(builder.build());
            }

            keyGen.generateKeyPair();
            keyEntry = keyStore.getEntry(ALIAS, null);
        }
        // Overrides any earlier value, so on API 19 and later the block size is always taken as
        // 512 bytes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
        	RSA_BLOCK_SIZE_IN_BYTES = 4096 / 8;
        }
        else {
        	//just to calculate RSA_BLOCK_SIZE_IN_BYTES
        	EncryptRSA(new byte[16], 0, 16, (KeyStore.PrivateKeyEntry)keyEntry);
        }
        
        LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyRSA END");
        
        return (KeyStore.PrivateKeyEntry)keyEntry;
	}
	
	/**
	 * Encrypts with the public half of the pair. The certificate's public key is rebuilt through
	 * KeyFactory from its X.509 encoding, so the cipher is given a regular public key object
	 * instead of the keystore entry.
	 */
	private byte[] EncryptRSA(byte[] buffer, int pos, int length, KeyStore.PrivateKeyEntry key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeySpecException, NoSuchProviderException {
		LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptRSA data.length = " + (buffer != null ? buffer.length : 0));
		
		Cipher cipher;
		// The padding has to match the key's allowed padding chosen in GetCryptoKeyRSA: OAEP on
		// API 23 and later, PKCS#1 v1.5 before that.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
			// OAEP with SHA-256 as the main digest and SHA-1 for MGF1; DecryptRSA must pass
			// exactly the same parameters or decryption fails.
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance(key.getCertificate().getPublicKey().getAlgorithm()).generatePublic(new X509EncodedKeySpec(key.getCertificate().getPublicKey().getEncoded())), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
		} else {
			// Encrypt the text using the Provider
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance(key.getCertificate().getPublicKey().getAlgorithm()).generatePublic(new X509EncodedKeySpec(key.getCertificate().getPublicKey().getEncoded())));
		}

    	// Only fills in the block size when nothing has set it yet; getOutputSize(1) returns the
    	// full ciphertext length, which for RSA equals the modulus size in bytes.
    	if (RSA_BLOCK_SIZE_IN_BYTES <= 0)
    	{
    		RSA_BLOCK_SIZE_IN_BYTES = cipher.getOutputSize(1);
    	}
		
		return cipher.doFinal(buffer, pos, length);
	}
	
	/**
	 * Decrypts with the private key held in the keystore; the transformation and OAEP parameters
	 * mirror EncryptRSA for the same API level.
	 */
	private byte[] DecryptRSA(byte[] buffer, int pos, int length, KeyStore.PrivateKeyEntry key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchProviderException {
		Cipher cipher;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        	cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key.getPrivateKey(), new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        } else {
    		cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
          	cipher.init(Cipher.DECRYPT_MODE, key.getPrivateKey());
        }
		
		return cipher.doFinal(buffer, pos, length);
	}
	
	/**
	 * Returns the AES key to use under the given alias. A usable keystore entry is returned as
	 * keyInStorage. If none exists, a new one is generated in the keystore, and if that fails a
	 * software key is returned as keyGeneratedNew, which the caller must persist. Returns null
	 * below API 19.
	 */
	private GetCryptoKeyAESResult GetCryptoKeyAES(String ALIAS) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException, NoSuchProviderException, InvalidAlgorithmParameterException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchPaddingException, InvalidKeySpecException {
		LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES Start");

		if (!CanUseCrypto())
			return null;

		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Before the keystore can be accessed, it must be loaded.
        keyStore.load(null);

        // Both fields start null; exactly one of them is filled on a normal return.
        GetCryptoKeyAESResult res = new GetCryptoKeyAESResult(null, null);
        KeyStore.Entry keyEntry = null;
        try {
			keyEntry = keyStore.getEntry(ALIAS, null);
		} catch (Throwable e) {
			LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES 1 getEntry Exception: " + e.toString());
			keyStore.deleteEntry(ALIAS);			
		}
        // Same recovery as for the RSA key: a non-secret-key entry under this alias is deleted and
        // regenerated.
        if ((keyEntry != null) && (!(keyEntry instanceof KeyStore.SecretKeyEntry))) {
        	LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES 2 wrong class entry = " + keyEntry);
        	keyStore.deleteEntry(ALIAS);
        	keyEntry = null;
        }
        if (keyEntry != null) {
        	try {
        		LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES Mid entry != null");
    		} catch (Throwable e) {
    		}
        }	
        
        if (keyEntry == null) {
        	int sdkVersion = android.os.Build.VERSION.SDK_INT;
        	try {
            	// Create new key if needed
        		KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            	
            	// On API 23 and later the key permits GCM and CBC with no padding or PKCS7,
            	// matching the transformations the reader may be told to use.
            	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

    				Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.YEAR, 100);

		            /*
		             * Set purpose to both  encryption and decryption. This will
		             * allow future calls to re-use the same key for both operations
		             * by referencing the KeyEntry in the AndroidKeyStore for use.
		             */

                	KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM, KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE, KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setKeySize(256)
                            ;
                	    
                    // The key is valid for 100 years from now.
                    builder.setKeyValidityStart(start.getTime());
                    builder.setKeyValidityEnd(end.getTime());
            	 
                    // Must be initialised with the spec before generateKey so the key is created
                    // under ALIAS in the keystore.
                    keyGenerator.init(builder.build());
                    
	            keyGenerator.generateKey();
            	}
            	else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {        
	            	// Pre-M path: only a key size is given. Any failure here, or in reading the
	            	// entry back, drops into the catch and the software-key fallback.
	            	keyGenerator.init(256);
	            	keyGenerator.generateKey();
            	}
            	// The cast throws if the stored entry is not a secret key; that also leads to the
            	// fallback.
            	res.keyInStorage = (KeyStore.SecretKeyEntry)keyStore.getEntry(ALIAS, null);
        	}
        	catch (Throwable e) {
        		// Fallbacks run in order: a software AES KeyGenerator first, then raw SecureRandom
        		// bytes. Each result goes into keyGeneratedNew, so the writer knows it must embed
        		// the key in the file.
        		LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES Key gen Exception: " + e.toString());
        		
        		//Try to generate a local key:
        		try {
        			KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
	            	keyGenerator.init(256);
	            	SecretKey localKey = keyGenerator.generateKey();
	            	res.keyGeneratedNew = new KeyStore.SecretKeyEntry(localKey);
        		} catch (Throwable e2) {
        		}
        		//Last resort to SecureRandom:
        		try {
        			if (res.keyGeneratedNew == null) {
	        			SecureRandom random = new SecureRandom();
	        			// 32 random bytes give a 256-bit AES key, the same size requested from the
	        			// key generators above.
	        			byte[] key_bytes = new byte[32]; //= 256 bits
	        			random.nextBytes(key_bytes);
	        			SecretKeySpec localKeySpec = new SecretKeySpec(key_bytes, "AES");
	        			res.keyGeneratedNew = new KeyStore.SecretKeyEntry(localKeySpec);
        			}
        			LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES Key gen workaround res.keyGeneratedNew");
        		} catch (Throwable e2) {
        			// Only a failure in the SecureRandom fallback reaches the caller; failures in
        			// the earlier steps were already absorbed.
        			throw e2;
        		}
            }
        }
        else {
        	res.keyInStorage = (KeyStore.SecretKeyEntry)keyEntry;
        }

        LogFile.GetInstance().Write("GlobalPersistentStorage.GetCryptoKeyAES End");
        
        return res;
	}
	
	/**
	 * GCM appends a 16-byte authentication tag and needs no padding, so ciphertext length =
	 * plaintext length + 16.
	 */
	private static final String CRYPTO_TRANSFORMATION_PER_BLOCK = "AES/GCM/NoPadding";
	
	/**
	 * Holds what a reader needs besides the key: the transformation name, the parameters (IV and
	 * tag length for GCM) and the ciphertext.
	 */
	private static class EncryptAESResult {
		String transformation;
		byte[] encryptedData;
		AlgorithmParameters algorithmParameters;
	}
	
	//Note: Returns a result without encryptedData if the buffer/length are invalid or the encryption fails
	private EncryptAESResult EncryptAES(byte[] buffer, int pos, int length, KeyStore.SecretKeyEntry key) throws NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidParameterSpecException {

		LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES encrypting " + length + " bytes...");
		
		EncryptAESResult result = new EncryptAESResult();
        // Empty or missing input returns an object with no transformation, parameters or data.
        if (buffer == null || length <= 0)
        	return result;
       
        /* Getting the authentication tag adds 16 bytes to the output cipher text */
        Cipher cipher = Cipher.getInstance(CRYPTO_TRANSFORMATION_PER_BLOCK);
        // No IV is passed, so the cipher generates a fresh random one; getParameters below is the
        // only way to recover it for decryption.
        cipher.init(Cipher.ENCRYPT_MODE, key.getSecretKey());

        result.transformation = CRYPTO_TRANSFORMATION_PER_BLOCK;
        result.algorithmParameters = cipher.getParameters();
        
        // Without parameters the IV could not be stored, so the result is returned without data
        // instead of producing unreadable ciphertext.
        if (result.algorithmParameters == null || cipher.getIV() == null) {
        	LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES failed to generate algorithm parameters and/or IV?!");
        	return result;
        }
        
		// GCM tag size in bytes, used to check the single-shot output and to size the buffer.
		int blockSize = 16;
        ByteArrayBuffer byteBuffer = new ByteArrayBuffer(length + blockSize);

        try {
        	// Normal path: one call encrypts everything. Example: 1,000 bytes in must give 1,016
        	// bytes out to count as success.
        	byte[] part = cipher.doFinal(buffer, pos, length);
        	LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES doFinal returned " + part.length + " bytes");
        	if (part.length == length + blockSize)
        	{
        		result.encryptedData = part;
        		LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES doFinal success!");
        		return result;
        	}
        	// A new init produces a new IV, so the parameters are taken again; keeping the old
        	// ones would make the chunked output undecryptable.
        	cipher.init(Cipher.ENCRYPT_MODE, key.getSecretKey());
            result.algorithmParameters = cipher.getParameters();
        	LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES doFinal failure, trying in blocks");
        	
        	// Chunked fallback in 32 KiB steps. Example: 80,000 bytes are fed as 32,768 + 32,768 +
        	// 14,464, then doFinal emits the remainder and the tag.
        	int done = 0;
        	while (done != length) {
        		int chunkLength = Math.min(1024*32, length - done);
        		part = cipher.update(buffer, pos + done, chunkLength);
        		done += chunkLength;
        		LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES encrypted " + part.length + " bytes");
        		
        		if (part.length > 0)
        		{
        			byteBuffer.append(part, 0, part.length);
        		}
        	}
    		// GCM emits the authentication tag only from doFinal, so this step must not be
    		// skipped.
    		part = cipher.doFinal();
    		if (part != null && part.length > 0)
    		{
    			LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES doFinal " + (part != null ? part.length : 0) + " bytes");
    			byteBuffer.append(part, 0, part.length);
    		}
    		
        } catch (Throwable e) {
        	LogFile.GetInstance().Write("GlobalPersistentStorage.EncryptAES exception: " + e.toString());
        	return result;
        }
        
        // Reached only by the chunked path; any exception inside it returned earlier with
        // encryptedData left null.
        result.encryptedData = byteBuffer.toByteArray();
        
        return result;
	}
	
	//Note: Returns 'null' if the decryption fails, the decrypted data on success
	private byte[] DecryptAES(byte[] buffer, int pos, int length, KeyStore.SecretKeyEntry key, EncryptAESResult encryptedData) throws NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException, NoSuchProviderException, InvalidAlgorithmParameterException {

		// Decrypts data produced by EncryptAES using the transformation and parameters stored with
		// it, or taken from the file's metadata. Returns null when decryption or tag verification
		// throws.
		LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES decrypting " + length + "bytes...");
		
        Cipher cipher = Cipher.getInstance(encryptedData.transformation);
        // The stored parameters carry the IV; decrypting with any other IV fails the GCM tag
        // check.
        cipher.init(Cipher.DECRYPT_MODE, key.getSecretKey(), encryptedData.algorithmParameters);
		int blockSize = 16;
        ByteArrayBuffer byteBuffer = new ByteArrayBuffer(length);
        try {
        	// Single-shot first. Example: 1,016 bytes of GCM input yield 1,000 bytes on success,
        	// matching length - 16.
        	byte[] part = cipher.doFinal(buffer, pos, length);
        	LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES doFinal returned " + (part != null ? part.length : 0) + " bytes");
        	if (part != null && part.length == length - blockSize)
        	{
        		LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES doFinal success!");
        		return part;
        	}       	
        	
        	// Re-init with the same parameters before streaming, since the failed doFinal call
        	// above left the cipher state undefined.
        	cipher.init(Cipher.DECRYPT_MODE, key.getSecretKey(), encryptedData.algorithmParameters);
        	
        	int done = 0;
        	// GCM decryption may hold back output until doFinal has verified the tag, so most
        	// bytes may arrive from the final call.
        	while (done < length)
        	{
        		int chunkLength = Math.min(1024*32, length - done);
        		part = cipher.update(buffer, pos + done, chunkLength);
	    		LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES update returned " + (part != null ? part.length : 0) + " bytes");
	    		done += chunkLength;
	    		
	    		if (part != null && part.length > 0)
	    		{
	    			byteBuffer.append(part, 0, part.length);
	    		}
        	}
        	
    		part = cipher.doFinal();
    		LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES doFinal returned " + (part != null ? part.length : 0) + " bytes");
    		if (part != null && part.length > 0)
    		{
    			byteBuffer.append(part, 0, part.length);
    		}
    		
        } catch (Throwable e) {
        	LogFile.GetInstance().Write("GlobalPersistentStorage.DecryptAES exception: " + e.toString());
            return null;
        }
        
        // Joined output of the chunked path.
        return byteBuffer.toByteArray();
	}

	/**
	 * Appends random bytes so the RSA plaintext fills the largest size the padding scheme allows,
	 * keeping the metadata length out of the ciphertext. The reader ignores the tail because the
	 * metadata carries its own length prefix.
	 */
	private byte[] Add_Secured_Random_RSA_PADDING_ForRSA(byte[] data) {
		
		// PKCS#1 v1.5 needs 11 bytes of overhead per block.
		int rsaBlockOverheadInBytes = 11; /* must be always supported/is standard */
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// OAEP overhead is 2 + 2 × hash length; with SHA-256 that is 2 + 64 = 66 bytes.
			rsaBlockOverheadInBytes = 2 + 2*32/*SHA-256*/;
		}
		
		// Example on API 23+: 512 - 66 - 120 bytes of metadata = 326 random bytes, giving 446
		// bytes, the largest OAEP input a 4096-bit key accepts; with PKCS#1 it would be 512 - 11 -
		// 120 = 381 bytes, giving 501.
		int randomRSAPaddingLengthBytes = RSA_BLOCK_SIZE_IN_BYTES
				- rsaBlockOverheadInBytes
				- data.length;
		// If the data already fills the block, or RSA_BLOCK_SIZE_IN_BYTES is still 0, the data is
		// returned unchanged.
		if (randomRSAPaddingLengthBytes > 0)
		{
			SecureRandom random = new SecureRandom();
			
			byte[] rsaPaddingBuffer = new byte[randomRSAPaddingLengthBytes];
			random.nextBytes(rsaPaddingBuffer);
			
			byte[] dataPadded = new byte[data.length + randomRSAPaddingLengthBytes];
			System.arraycopy(data, 0, dataPadded, 0, data.length);
			System.arraycopy(rsaPaddingBuffer, 0, dataPadded, data.length, rsaPaddingBuffer.length);
			
			return dataPadded;
		}
		else
			return data;
	}
	
	/**
	 * Loads the options file into options_ and marks the store initialized. It should run before
	 * SetOptionValue, because it clears any values set earlier in memory.
	 */
	public void ReadStorage()
	{
		synchronized(singelton_)  {
			
			options_.clear();
			// The handler routes decrypted content to ReadStorageActuallData; version-1 files
			// reach that method directly from GeneralEncodedFileRead.
			GeneralEncodedFileRead(new IGeneralEncodedFileHandler() {
				@Override
				public void OnSaveAppendActualData(ByteArrayBuffer arr) {
				}
				
				@Override
				public void OnReadActualData(byte[] buffer, int pos, int length)
				{
					ReadStorageActuallData(buffer, pos, length);
				}
			}, PREFS_FILE_NAME);
			
			// Baseline for SaveToFile, so an unchanged set of options is not rewritten right after
			// loading.
			optionsLastUsedInSaving_ = (Hashtable<String,String>)options_.clone();
			
			// Set even when reading failed, so GetOptionValue stops using its pre-load fallbacks
			// from here on.
			isInitialized_ = true;
			
			// public data for backup/restore
			try {
				// Copies the three theme options into the plain preferences file, so the next
				// start can read them before this store is loaded.
				SharedPreferences.Editor edit = TrillianApplication.GetTrillianAppInstance().getSharedPreferences("GlobalPersistentStorage.public", Context.MODE_PRIVATE).edit();
				edit.putString("GLOBAL_OPTION_APP_THEME", GetOptionValue("GLOBAL_OPTION_APP_THEME"));
				edit.putString("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME", GetOptionValue("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME"));
				edit.putString("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME", GetOptionValue("GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME"));
                edit.commit();
			}catch (Throwable ex) {
			}
		}
	}
	
	/**
	 * Lets the file format code serve different payloads: on save the handler appends raw record
	 * bytes after the version byte, and on read it receives the decrypted payload range.
	 */
	interface IGeneralEncodedFileHandler {
		public void OnSaveAppendActualData(ByteArrayBuffer dest);
		public void OnReadActualData(byte[] input, int pos, int length);
	};

	/**
	 * Reads and decodes fileName. On success it clears the "hadExceptionDuringReadingSuspendDat"
	 * flag in the "suspend.dat_exception" preferences. Any exception is logged, shown in a toast
	 * and recorded by setting that flag instead. An empty, missing or unknown-version file loads
	 * nothing and still counts as success.
	 */
	public void GeneralEncodedFileRead(IGeneralEncodedFileHandler handler, String fileName)
	{
		synchronized(singelton_) {
			try {
				byte[] fileContent = Utils.FileContentRead(fileName);
				if (fileContent != null && fileContent.length > 0)
				{
					// Byte 0 is the format version; the rest depends on it.
					int binaryVerRead = fileContent[0];
					if (binaryVerRead == FILE_FORMAT_VERSION_1_BASE) {
						// Version 1: plain records from byte 1 to the end of the file; -1 tells
						// the parser to read to the end.
						ReadStorageActuallData(fileContent, 1, -1);
					}
					else if (binaryVerRead == FILE_FORMAT_VERSION_2_ENCRYPTED_API_18 || binaryVerRead == FILE_FORMAT_VERSION_2_ENCRYPTED_API_18_v2) {
						
						// Version 2 uses the v1 aliases and version 3 uses the v2 aliases,
						// matching the writer.
						String CRYPTO_KEY_RSA_ALIAS = CRYPTO_KEY_RSA_ALIAS_v1;
						String CRYPTO_KEY_AES_ALIAS = CRYPTO_KEY_AES_ALIAS_v1;
						if (binaryVerRead >= FILE_FORMAT_VERSION_2_ENCRYPTED_API_18_v2) {
							CRYPTO_KEY_RSA_ALIAS = CRYPTO_KEY_RSA_ALIAS_v2;
							CRYPTO_KEY_AES_ALIAS = CRYPTO_KEY_AES_ALIAS_v2;
						}
						
						// Layout after the version byte: a 5-byte RSA ciphertext length, the RSA
						// ciphertext holding the metadata, then AES ciphertext up to the end of
						// the file.
						ParserRes pr = new ParserRes();
						pr.pos = 1;
						ParserReadInt(fileContent, pr);
						KeyStore.PrivateKeyEntry cryptoKeyRSA = GetCryptoKeyRSA(CRYPTO_KEY_RSA_ALIAS);
						// The RSA ciphertext decrypts to a 5-byte metadata length, the metadata
						// fields, and random padding that is ignored.
						byte[] decryptedRSA = DecryptRSA(fileContent, pr.pos, pr.resInt, cryptoKeyRSA);
						pr.pos += pr.resInt;
						
						byte[] byteBuffer = null;
						// Default transformation for files whose metadata has no transformation
						// field; a stored field 3 overrides it.
						String crypyoTransformation = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M  ? "AES/GCM/NoPadding" : "AES/CBC/NoPadding";
						
						ParserRes prEncryptedBlock = new ParserRes();
						prEncryptedBlock.pos = 0;
						
						ParserReadInt(decryptedRSA, prEncryptedBlock);
						int encryptedBlockSize = prEncryptedBlock.resInt;
						byteBuffer = new byte[encryptedBlockSize];
						// Copies only the declared metadata length, which drops the random padding
						// added by Add_Secured_Random_RSA_PADDING_ForRSA.
						System.arraycopy(decryptedRSA, prEncryptedBlock.pos, byteBuffer, 0, prEncryptedBlock.resInt);
						
						AlgorithmParameters algoAesParams = null;
						SecretKey cryptoKeyAES = null;
						
						prEncryptedBlock.pos = 0;
						// Each field is a tag byte, then 5-byte length/value pairs: two pairs
						// (algorithm name and encoded parameters) for field 1, one pair for fields
						// 2 and 3. An unknown tag only advances past the tag byte.
						while (prEncryptedBlock.pos < encryptedBlockSize) {
							int fieldType = byteBuffer[prEncryptedBlock.pos++];
							
							if (fieldType == PARSER_FIELD_ALGORITHM_PARAMS) {
								ParserReadInt(byteBuffer, prEncryptedBlock);
								byte[] buffer = new byte[prEncryptedBlock.resInt];
								System.arraycopy(byteBuffer, prEncryptedBlock.pos, buffer, 0, prEncryptedBlock.resInt);
								prEncryptedBlock.pos += prEncryptedBlock.resInt;
								// The parameter type is created from the stored algorithm name,
								// then filled from the stored encoding, restoring the IV used at
								// save time.
								algoAesParams = AlgorithmParameters.getInstance(new String(buffer, "ISO-8859-1"));

								ParserReadInt(byteBuffer, prEncryptedBlock);
								buffer = new byte[prEncryptedBlock.resInt];
								System.arraycopy(byteBuffer, prEncryptedBlock.pos, buffer, 0, prEncryptedBlock.resInt);
								prEncryptedBlock.pos += prEncryptedBlock.resInt;
								algoAesParams.init(buffer);
							}
							else if (fieldType == PARSER_FIELD_AES_KEY) {
								ParserReadInt(byteBuffer, prEncryptedBlock);
								byte[] buffer = new byte[prEncryptedBlock.resInt];
								System.arraycopy(byteBuffer, prEncryptedBlock.pos, buffer, 0, prEncryptedBlock.resInt);
								prEncryptedBlock.pos += prEncryptedBlock.resInt;
								// A key stored in the file is the software key written when
								// keystore generation failed; it takes priority over the keystore
								// key.
								cryptoKeyAES = new SecretKeySpec(buffer, "AES");
							}
							else if (fieldType == PARSER_FIELD_AES_CYPHER_TRANSFORMATION) {
								ParserReadInt(byteBuffer, prEncryptedBlock);
								byte[] buffer = new byte[prEncryptedBlock.resInt];
								System.arraycopy(byteBuffer, prEncryptedBlock.pos, buffer, 0, prEncryptedBlock.resInt);
								prEncryptedBlock.pos += prEncryptedBlock.resInt;
								crypyoTransformation = new String(buffer, "ISO-8859-1");
							}
						}
						
						//without a key stored in the file the key from the key store is used
						if (cryptoKeyAES == null) {
							// Key lookup uses the same alias as at save time; if no keystore key
							// exists anymore, a new one is generated here and cannot decrypt this
							// file.
							GetCryptoKeyAESResult res = GetCryptoKeyAES(CRYPTO_KEY_AES_ALIAS);
							cryptoKeyAES = res.keyInStorage.getSecretKey();
						}
						
						EncryptAESResult parserMetaDataAES = new EncryptAESResult();
						parserMetaDataAES.algorithmParameters = algoAesParams;
						parserMetaDataAES.transformation = crypyoTransformation;
						
						// Decrypts everything after the RSA block.
						byte[] decryptedAES = DecryptAES(fileContent, pr.pos, fileContent.length - pr.pos, new KeyStore.SecretKeyEntry(cryptoKeyAES), parserMetaDataAES);
						
						// The plaintext begins with the 10-byte header and a 5-byte length, so
						// more than 15 bytes means at least one byte of records; shorter content
						// or a header mismatch loads nothing.
						if (decryptedAES.length > 15) {
							pr.pos = 0;
							if (Utils.ConvertToString(decryptedAES, pr.pos, FILE_FORMAT_VERSION_2_ENCRYPTED_API_18__VALUE_RSA_HEADER.length(), "UTF-8").equals(FILE_FORMAT_VERSION_2_ENCRYPTED_API_18__VALUE_RSA_HEADER))
							{
								pr.pos += FILE_FORMAT_VERSION_2_ENCRYPTED_API_18__VALUE_RSA_HEADER.length();
								ParserReadInt(decryptedAES, pr);
					    		// Passes only the declared record length, starting just after the
					    		// header and length.
					    		handler.OnReadActualData(decryptedAES, pr.pos, pr.resInt);
							}
						}
					}
				}
			}catch (Throwable ex) {
				try {
					LogFile.GetInstance().Write("GlobalPersistentStorage.ReadStorage exception: " + ex.toString());
					// The toast is posted to the UI thread, as this method may run on any thread.
					ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TrillianApplication.GetTrillianAppInstance(),
									ResourcesStuff.GetInstance().GetString(R.string.TEXT__System__Error_During_Reading_GlobalPersistentStorage, new String[] {"exception", ex.toString()}),
									Toast.LENGTH_LONG).show();
						}});
				}catch (Throwable ex2) {
					// Only an error while logging or posting the toast leaves the method; the flag
					// update below is then skipped.
					throw ex2;
				}
				try {
					SharedPreferences.Editor edit = TrillianApplication.GetTrillianAppInstance().getSharedPreferences("suspend.dat_exception", Context.MODE_PRIVATE).edit();
					edit.putBoolean("hadExceptionDuringReadingSuspendDat",true);
	                edit.commit();
				}catch (Throwable ex2) {
				}
				// Skips the success branch below, so the flag stays true.
				return;
			}
			try {
				SharedPreferences.Editor edit = TrillianApplication.GetTrillianAppInstance().getSharedPreferences("suspend.dat_exception", Context.MODE_PRIVATE).edit();
				edit.putBoolean("hadExceptionDuringReadingSuspendDat",false);
                edit.commit();
			}catch (Throwable ex) {
			}		
		}
	}
	
	/**
	 * Read cursor for the 5-byte integer format: pos moves forward with each read and resInt holds
	 * the last value.
	 */
	private class ParserRes {
		int resInt;
		int pos;
	}
	
	/**
	 * Decodes five bytes of 6 bits each, high bits first, and advances pos by 5. Example: bytes
	 * 0,0,0,4,44 give 4<<6 | 44 = 300.
	 */
	private ParserRes ParserReadInt(byte[] buffer, ParserRes res)
	{
		int int1 = buffer[res.pos]<<24;
		int int2 = buffer[res.pos + 1]<<18;
		int int3 = buffer[res.pos + 2]<<12;
		int int4 = buffer[res.pos + 3]<<6;
		int int5 = buffer[res.pos + 4];
		res.resInt = int1|int2|int3|int4|int5;
		res.pos += 5;
		return res;
	}
	
	/**
	 * Writes val as five bytes of 6 bits each, the inverse of ParserReadInt. Only values below
	 * 2^30 round-trip, since higher bits are masked off. Example: 300 becomes 0,0,0,4,44.
	 */
	private void ParserWriteInt(ByteArrayBuffer buffer, int val)
	{
		buffer.append((val>>24)&0x3F);
		buffer.append((val>>18)&0x3F);
		buffer.append((val>>12)&0x3F);
		buffer.append((val>>6)&0x3F);
		buffer.append((val)&0x3F);
	}
		
	/**
	 * Parses consecutive records, each a length-prefixed UTF-8 name followed by a length-prefixed
	 * UTF-8 value, into options_. Each pair is passed to the listeners as it is read.
	 */
	private void ReadStorageActuallData(byte[] buffer, int pos, int length)
	{
		synchronized(singelton_) {
			if (buffer == null)
				return;
			try {
				ParserRes pr = new ParserRes();
				pr.pos = pos;
				// A negative length means read to the end of the buffer. Example: pos 1 and length
				// -1 give 1 + buffer.length, which is then clamped to buffer.length.
				int posMax = pr.pos + (length < 0 ? buffer.length : length);
				posMax = Math.min(posMax, buffer.length);
				while (pr.pos < posMax)
				{
					ParserReadInt(buffer, pr);
					// A length that runs past the buffer throws and ends the loop; pairs already
					// parsed stay in options_.
					String optionName = new String(buffer, pr.pos, pr.resInt, "UTF-8");
					pr.pos += pr.resInt;
	
					ParserReadInt(buffer, pr);
					String optionValue = new String(buffer, pr.pos, pr.resInt, "UTF-8");
					pr.pos += pr.resInt;
	
					this.options_.put(optionName, optionValue);
					// A listener exception is swallowed so that one faulty listener does not stop
					// the rest of the load.
					try {
						this.OnGlobalOptionSetValue(optionName, optionValue);
					} catch (Exception e2) {
						//dont care
					}
				}
			}catch (Throwable ex) {
				ActivityQueue.GetInstance().PostToUIThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(TrillianApplication.GetTrillianAppInstance(),
								ResourcesStuff.GetInstance().GetString(R.string.TEXT__System__Error_During_Reading_GlobalPersistentStorage, new String[] {"exception", ex.toString()}),
								Toast.LENGTH_LONG).show();
					}});
			}
		}
	}
	
	public static final GlobalPersistentStorage GetInstance()
	{
		return singelton_;
	}
	
	/**
	 * Before ReadStorage has run, only the files-directory path and the three mirrored theme
	 * options have answers; any other name returns null, as it does after loading when the option
	 * is absent.
	 */
	public String GetOptionValue(String optionName)
	{
		if (!IsInitialized())
		{
			if (Utils.strEqual(optionName, "GLOBAL_OPTION_TRILLIAN_FILE_PATH"))
			{
				String filesDir = com.belravo.trillian.android.TrillianApplication.GetTrillianAppInstance().getFilesDir().getAbsolutePath();
				// Guarantees a trailing slash, so callers can append file names directly.
				filesDir = filesDir + (filesDir.endsWith("/") ? "" : "/");
				try {
					Utils.MakeDir(filesDir);
				} catch (Throwable e) {
					/*Ooops, cannot create a directory*/
				}
				return filesDir;
			}
			else if (Utils.strEqual(optionName, "GLOBAL_OPTION_APP_THEME") || 
					Utils.strEqual(optionName, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME") ||
					Utils.strEqual(optionName, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME"))
			{
				// Answers from the plain mirror written by ReadStorage and SetOptionValue; returns
				// "" when nothing has been mirrored yet.
				return TrillianApplication.GetTrillianAppInstance().getSharedPreferences("GlobalPersistentStorage.public", Context.MODE_PRIVATE).getString(optionName, "");
			}
		}
		return this.options_.get(optionName);
	}
	
	/**
	 * Returns 0 for a missing or non-numeric value, so 0 cannot be told apart from "not set".
	 */
	public int GetOptionValueInt(String optionName)
	{
		try {
			return Integer.parseInt(GetOptionValue(optionName));
		}catch (Throwable ex) {
			return 0;
		}
	}
	
	/**
	 * Stores, removes (null value) or updates one option and notifies the listeners. With
	 * doNotFlushNow the write is deferred until FlushUnsavedData runs; otherwise a save is queued
	 * at once.
	 */
	public void SetOptionValue(String optionName, String optionValue, boolean doNotFlushNow)
	{
		// Theme options are also committed to the plain mirror, so the next start sees them before
		// loading; removing one leaves the mirror unchanged.
		if (optionValue != null && (Utils.strEqual(optionName, "GLOBAL_OPTION_APP_THEME") || 
				Utils.strEqual(optionName, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_LIGHT_THEME") ||
				Utils.strEqual(optionName, "GLOBAL_OPTION_ACCENT_THEME_COLOR_INDEX_FOR_DARK_THEME")))
		{
			SharedPreferences.Editor edit = TrillianApplication.GetTrillianAppInstance().getSharedPreferences("GlobalPersistentStorage.public", Context.MODE_PRIVATE).edit();
			edit.putString(optionName, optionValue);
	                edit.commit();
		}
		
		if (optionValue != null)
			this.options_.put(optionName, optionValue);
		else
			this.options_.remove(optionName);

		// Deferring only sets delayedSaving_; the data stays in memory until something calls
		// FlushUnsavedData or triggers another save.
		if (!doNotFlushNow)
			SaveToFile();
		else
			delayedSaving_ = true;

		OnGlobalOptionSetValue(optionName, optionValue);
	}
	
	/**
	 * Queues a save on a job thread only if a deferred change is pending.
	 */
	public final void FlushUnsavedData()
	{
		if (delayedSaving_)
		{
			JobThreads.Run(new Runnable() {
				@Override
				public void run() {
					// Checked again on the job thread because another save may have written the
					// data, and cleared the flag, in the meantime.
					if (delayedSaving_)
					{
						SaveToFile();
					}
				}
			});
		}
	}
	
	/**
	 * Clears the pending flag, skips unchanged data, and otherwise serializes options_ and hands
	 * it to the background writer.
	 */
	private void SaveToFile()
	{
		synchronized(singelton_) {

			delayedSaving_ = false;

			// Hashtable equality compares every key/value pair, so a set-and-revert since the last
			// save results in no write.
			if (optionsLastUsedInSaving_ != null && optionsLastUsedInSaving_.equals(options_))
			{
				return;
			}
			
			// The snapshot is taken when the write is queued, not when it finishes. A failed write
			// clears it so that the next save runs again.
			this.optionsLastUsedInSaving_ = (Hashtable<String,String>)options_.clone();
			// The handler runs right away under the lock, so the serialized records reflect
			// options_ at this moment, not when the background job runs.
			GeneralEncodedFileSaveInBackgroundThread(new IGeneralEncodedFileHandler() {
				@Override
				public void OnSaveAppendActualData(ByteArrayBuffer buf) {
					try {
						Enumeration<String> keys = options_.keys();
						while (keys.hasMoreElements())
						{
							String key = keys.nextElement();
							String value = options_.get(key);
							// Null values are written as empty strings; ReadStorageActuallData
							// then loads them back as "".
							value = value != null ? value : "";
							byte[] keyBuffer = key.getBytes("UTF-8");
							// save length of the buffer.length
							ParserWriteInt(buf, keyBuffer.length);
							buf.append(keyBuffer, 0, keyBuffer.length);
							byte[] valueBuffer = value.getBytes("UTF-8");
							// save length of the buffer.length
							ParserWriteInt(buf, valueBuffer.length);
							buf.append(valueBuffer, 0, valueBuffer.length);
						}
					} catch (Throwable ex) {
						// Clearing also removes the version byte already in the buffer, so the
						// writer sees length 0 and writes nothing.
						buf.clear();
						optionsLastUsedInSaving_ = null;
						LogFile.GetInstance().Write("GlobalPersistentStorage.SaveToFile prepare buffer Exception: " + ex.toString());
					}
				}
				@Override
				public void OnReadActualData(byte[] buffer, int pos, int length)
				{
				}				
			}, PREFS_FILE_NAME);
		}
	}
	
	private static final String GLOBAL_PERSISTENT_STORAGE_THREAD_NAME = "GLOBAL_PERSISTENT_STORAGE_THREAD_NAME";
	
	/**
	 * Adds the version byte and the handler's payload to a buffer on the calling thread, then a
	 * background job writes that buffer to fileName: plain for version 1, otherwise wrapped in AES
	 * and RSA. The job writes to a temporary file first and then renames it over fileName.
	 */
	public void GeneralEncodedFileSaveInBackgroundThread(IGeneralEncodedFileHandler handler, String fileName)
	{	
		synchronized(singelton_) {
		  try {
				// The wake lock keeps the CPU awake for up to 40 seconds while the background job
				// runs; it is released at the end of the job, or expires on its own.
				if (mWakeLock_ == null) {
				    PowerManager powerManager = (PowerManager)TrillianApplication.GetTrillianAppInstance().getSystemService(Context.POWER_SERVICE);
				    mWakeLock_ = powerManager.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY );
				}
				mWakeLock_.acquire(40000);
		   }catch (Throwable e) {}

		   
		   // Writing to a separate file first means a write that fails part-way does not overwrite
		   // the existing file.
		   final String fileNameTmp = fileName + ".tmp";
	 	   ByteArrayBuffer buf = new ByteArrayBuffer(20000);
	 	   
	 	   final int binaryVer = BINARY_VER_LAST;
			
		   // Devices below API 19 always get the plain format, which is why the reader still
		   // accepts version 1.
		   final int binaryVerFinal = (!CanUseCrypto()) ? FILE_FORMAT_VERSION_1_BASE : binaryVer;
		   
		   ///////////// WRITE VERSIONING
	 	   
		   //////////// WRITE VERSION (DEFAULT)
		   buf.append(binaryVerFinal);

		   /////// AND THE ACTUAL DATA
		   handler.OnSaveAppendActualData(buf);
		   // Snapshot taken right after serialization; the plain path stores it as the last-saved
		   // state once the write succeeds.
		   final Hashtable<String,String> optionsWritten = (Hashtable<String,String>)options_.clone();
    
	 	   // Jobs share one named thread, so saves are expected to run one after another in queue
	 	   // order.
	 	   JobThreads.Run(GLOBAL_PERSISTENT_STORAGE_THREAD_NAME, new Runnable() {
	
				@Override
				public void run() {
					try {
						// Zero length means the handler cleared the buffer after a serialization
						// error, so nothing is written.
						if (buf.length() > 0)
						{
							if (binaryVerFinal == FILE_FORMAT_VERSION_1_BASE)
							{
								try {
							  	    Utils.FileContentWrite(fileNameTmp, buf.buffer(), 0, buf.length(), 0, false);
							  	    Utils.RenameFile(fileNameTmp, fileName);
							  	    optionsLastUsedInSaving_ = optionsWritten;
								} catch (IOException ex) {
									// Clearing the snapshot for the options file makes the next
									// SaveToFile write again instead of treating the data as
									// already saved.
									if (fileName.equals(PREFS_FILE_NAME)) optionsLastUsedInSaving_ = null;
						 			LogFile.GetInstance().Write("GlobalPersistentStorage.SaveToFile save to file Exception: " + ex.toString());
						 		}
							}
							else if (binaryVerFinal == FILE_FORMAT_VERSION_2_ENCRYPTED_API_18 || binaryVerFinal == FILE_FORMAT_VERSION_2_ENCRYPTED_API_18_v2)
							{
								try {
									String CRYPTO_KEY_RSA_ALIAS = CRYPTO_KEY_RSA_ALIAS_v1;
									String CRYPTO_KEY_AES_ALIAS = CRYPTO_KEY_AES_ALIAS_v1;
									if (binaryVerFinal >= FILE_FORMAT_VERSION_2_ENCRYPTED_API_18_v2) {
										CRYPTO_KEY_RSA_ALIAS = CRYPTO_KEY_RSA_ALIAS_v2;
										CRYPTO_KEY_AES_ALIAS = CRYPTO_KEY_AES_ALIAS_v2;
									}
									
									// Initial capacity only: the payload plus room for the header
									// and length; the buffer grows if more is needed.
									final int maxBufferSize = buf.length() + 512 + 100;
									
									ByteArrayBuffer bufAll = null;
		   							bufAll = new ByteArrayBuffer(maxBufferSize);

									// Payload size without the version byte. Example: a 201-byte
									// buffer gives 200 bytes of records.
									int toEncryptSizeInBytes = buf.length()-1 /* minus 1 byte 'versionBin' */;
									
									// Layout before encryption: version byte, "rsa header", 5-byte
									// payload length, payload; everything after the version byte
									// becomes the AES plaintext.
									bufAll.append(binaryVerFinal);

									//Write HEADER NAME
									byte[] rsaHeaderBuffer = Utils.GetBytesOfString(FILE_FORMAT_VERSION_2_ENCRYPTED_API_18__VALUE_RSA_HEADER, "UTF-8");
							  	    bufAll.append(rsaHeaderBuffer, 0, rsaHeaderBuffer.length);

							  	    //ENCODE Length
							        ParserWriteInt(bufAll, toEncryptSizeInBytes);
							        
			        				bufAll.append(buf.buffer(), 1, buf.length() - 1 /* minus 1 byte 'versionBin' */);
									
			        				//ENCODE AES
				        			GetCryptoKeyAESResult cryptoKeyAESRes = GetCryptoKeyAES(CRYPTO_KEY_AES_ALIAS);
			        				// Encrypts from index 1. Example: 10 + 5 + 200 = 215 bytes
			        				// become 231 bytes with the GCM tag.
			        				EncryptAESResult encryptedRes = EncryptAES(bufAll.buffer(), 1, bufAll.length()-1, cryptoKeyAESRes.GetKey()/*the AES key*/);

			        				// Keeps only the version byte; the RSA length, RSA block and
			        				// AES ciphertext are appended after it in that order, which is
			        				// the order the reader expects.
			        				bufAll.setLength(1); //starts adding again after the versionBin
			        				
			        				//ENCODE AES REST
			        				KeyStore.PrivateKeyEntry cryptoKeyRSA = GetCryptoKeyRSA(CRYPTO_KEY_RSA_ALIAS);
			        				ByteArrayBuffer byteBufferMeta = new ByteArrayBuffer(512);
			        				//Store the following: AES key, algorithm parameters, transformation
			        				byte[] params = encryptedRes.algorithmParameters.getEncoded();
			        				
			        				// A software key exists only when the keystore could not
			        				// supply one; it is stored in the metadata, which is protected
			        				// only by the RSA encryption.
			        				if (cryptoKeyAESRes.keyGeneratedNew != null)
			        				{
				        				byte[] keyEncoded = cryptoKeyAESRes.keyGeneratedNew.getSecretKey().getEncoded();
				        				
				        				byteBufferMeta.append(PARSER_FIELD_AES_KEY);
				        				// save length of the buffer.length
									    ParserWriteInt(byteBufferMeta, keyEncoded.length);
									    byteBufferMeta.append(keyEncoded, 0, keyEncoded.length);
			        				}
			        				
				        			// Stores the algorithm name and encoded parameters so the
				        			// reader can rebuild the IV.
				        			if (params != null && params.length > 0)
				        			{
				        				byteBufferMeta.append(PARSER_FIELD_ALGORITHM_PARAMS);
				        				//algorithm name as bytes
				        				byte[] algoNameArr = encryptedRes.algorithmParameters.getAlgorithm().getBytes("ISO-8859-1");
				        				// save length of the buffer.length
									    ParserWriteInt(byteBufferMeta, algoNameArr.length);
									    byteBufferMeta.append(algoNameArr, 0, algoNameArr.length);
									    
									    // save length of the buffer.length
									    ParserWriteInt(byteBufferMeta, params.length);
									    byteBufferMeta.append(params, 0, params.length);
				        			}
									
				        			// Stored so the reader uses the transformation actually used
				        			// here instead of its own per-API default.
				        			if (encryptedRes.transformation != null)
				        			{
				        				byteBufferMeta.append(PARSER_FIELD_AES_CYPHER_TRANSFORMATION);
				        				byte[] transformation = Utils.GetBytesOfString(encryptedRes.transformation, "ISO-8859-1");
			        				    // save length of the buffer.length
									    ParserWriteInt(byteBufferMeta, transformation.length);
									    byteBufferMeta.append(transformation, 0, transformation.length);
				        			}
		
			        				
			        				// The metadata gets its own 5-byte length prefix so the reader
			        				// can separate it from the random RSA padding.
			        				ByteArrayBuffer byteBufferMetaWithLength = new ByteArrayBuffer(byteBufferMeta.length() + 5);
			        				ParserWriteInt(byteBufferMetaWithLength, byteBufferMeta.length());
			        				byteBufferMetaWithLength.append(byteBufferMeta.buffer(), 0, byteBufferMeta.length());
			        				
			        				// Must run after GetCryptoKeyRSA, which sets
			        				// RSA_BLOCK_SIZE_IN_BYTES used for the padding size.
			        				byte[] metaPadded = Add_Secured_Random_RSA_PADDING_ForRSA(byteBufferMetaWithLength.toByteArray());
			        				byte[] encryptedRSA = EncryptRSA(metaPadded, 0, metaPadded.length /* with secured padding */, cryptoKeyRSA);
			        				// With a 4096-bit key the RSA ciphertext is 512 bytes; the
			        				// reader uses this length to find where the AES data starts.
			        				ParserWriteInt(bufAll, encryptedRSA.length /* with secured padding */);

			        				bufAll.append(encryptedRSA, 0, encryptedRSA.length /* with secured padding */);
			  	                    bufAll.append(encryptedRes.encryptedData, 0, encryptedRes.encryptedData.length);
									  	                    
			  	                    ////////////WRITE TO FILE
					  	    		Utils.FileContentWrite(fileNameTmp, bufAll.buffer(), 0, bufAll.length(), 0, false);
					  	    		// The rename replaces the old file only after the temporary
					  	    		// file has been written in full.
					  	    		Utils.RenameFile(fileNameTmp, fileName);
								} catch (Throwable ex) {
									if (fileName.equals(PREFS_FILE_NAME)) optionsLastUsedInSaving_ = null;
						 			LogFile.GetInstance().Write("GlobalPersistentStorage.SaveToFile encrypting/save to file Exception: " + ex.toString());
						 		}					
							}
						}
					} catch (Throwable ex) {}
					
					// Runs whether or not the write succeeded, so each save job ends by releasing
					// the lock it acquired.
					try {
						if (mWakeLock_ != null) {
							mWakeLock_.release();
						}
					} catch (Throwable ex) {
						// A failed release drops the wake lock object, and the next save creates a
						// new one.
						mWakeLock_ = null;
					}
				}});
		}
	}

	/**
	 * The listener count is read once, so listeners added during the loop are not called this
	 * time.
	 */
	private void OnGlobalOptionSetValue(String optionName, String optionValue) {
		int count = listeners_.size();
		for (int i = 0 ; i < count ; ++i)
		{
			((EventListener)listeners_.elementAt(i)).OnGlobalOptionSetValue(optionName, optionValue);
		}
	}

	// camelCase names used by the newer callers for the same storage.
	public static final GlobalPersistentStorage getInstance()
	{
		return singelton_;
	}

	/**
	 * Each of the short methods below forwards to the method with the same behaviour above and
	 * adds no logic of its own.
	 */
	public String getString3(String optionName) { return GetOptionValue(optionName); }

	public String get(String optionName) { return GetOptionValue(optionName); }

	public int getInt(String optionName) { return GetOptionValueInt(optionName); }

	public void setString(String optionName, String optionValue, boolean doNotFlushNow) { SetOptionValue(optionName, optionValue, doNotFlushNow); }

	public void put(String optionName, String optionValue, boolean doNotFlushNow) { SetOptionValue(optionName, optionValue, doNotFlushNow); }

	public void save() { FlushUnsavedData(); }

	public interface ValueListener
	{
		public void onValueChanged(String key, String value);
	}

	/**
	 * Each call wraps the listener in a new EventListener from a method reference. The wrapper is
	 * not kept, so it cannot be passed to RemoveListener, and the duplicate check in AddListener
	 * sees each wrapper as new.
	 */
	public void addListener(ValueListener listener)
	{
		AddListener(listener::onValueChanged);
	}

	public interface StorageCallback
	{
		public void onRead(byte[] data, int offset, int length);
		public void onWrite(ByteArrayBuffer dest);
	}

	/**
	 * Adapts a StorageCallback to the internal handler interface, so outside callers can use the
	 * same file format and encryption.
	 */
	private IGeneralEncodedFileHandler toFileHandler(final StorageCallback callback)
	{
		return new IGeneralEncodedFileHandler() {
			@Override
			public void OnSaveAppendActualData(ByteArrayBuffer dest) {
				callback.onWrite(dest);
			}
			@Override
			public void OnReadActualData(byte[] input, int pos, int length) {
				callback.onRead(input, pos, length);
			}
		};
	}

	/**
	 * The save path is the same as for options, including version, encryption, temporary file and
	 * wake lock; the last-saved snapshot is cleared only on failures for the options file.
	 */
	public void writeStorage(StorageCallback callback, String fileName)
	{
		GeneralEncodedFileSaveInBackgroundThread(toFileHandler(callback), fileName);
	}

	/** The plain preferences kept beside the encrypted store (what is read before it is loaded). */
	public SharedPreferences getSharedPreferences()
	{
		// Same preferences file that holds the theme mirror written by ReadStorage and
		// SetOptionValue.
		return TrillianApplication.getAppContext().getSharedPreferences("GlobalPersistentStorage.public", Context.MODE_PRIVATE);
	}
}
