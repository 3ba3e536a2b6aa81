package com.galroto.codesearch.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Password-based symmetric encryption of strings with a built-in shared passphrase.
 * The encrypted form is the scheme name in braces followed by the Base64 encoding
 * of a random salt and the ciphertext.
 */
public class SharedkeyAesEncrypter {

    private static final String PBE_STRONG_ENCRYPTION_SCHEME = "PBEWITHSHA1AND128BITAES-CBC-BC";
    private static final String PBE_WEAK_ENCRYPTION_SCHEME = "PBEWITHMD5ANDRC2";
    private static final String PASSPHRASE_PART_1 = "<passphrase-part-1>";
    private static final int iterations = 2000;
    private static final String PASSPHRASE_PART_2 = "<passphrase-part-2>";
    private static final int keyLength = 256;
    private static final String PASSPHRASE_PART_3 = "<passphrase-part-3>";
    private static final String PASSPHRASE_PART_4 = "<passphrase-part-4>";
    private static final int saltLength = 16;

    private static final SecureRandom random = new SecureRandom((System.currentTimeMillis() + "").getBytes());
    private static String encryptionScheme = PBE_STRONG_ENCRYPTION_SCHEME;

    static {
        // Position 1 makes Bouncy Castle the first provider consulted, which resolves the strong
        // scheme name.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    public static void main(String[] args) {
        try {
            SharedkeyAesEncrypter se = new SharedkeyAesEncrypter();
            String text = "Hello, world!";
            System.out.println("Initial: " + text);

            String encrypted = se.encrypt(text);
            System.out.println("Encrypted: [" + encrypted + "] - isEncrypted: " + se.isEncrypted(encrypted));
            String decrypted = se.decrypt(encrypted);
            System.out.println("Decrypted: [" + decrypted + "] - isEncrypted: " + se.isEncrypted(decrypted));

            String mangled = mangle(encrypted);
            System.out.println("Mangled: [" + mangled + "] - isEncrypted: " + se.isEncrypted(mangled));

            if (se.isEncrypted(mangled))
                System.out.println("Mangled decrypted: " + se.decrypt(mangled));

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Shifts every byte except '=' padding up by one, giving altered input to exercise
     * isEncrypted.
     */
    private static String mangle(String encrypted) {
        byte[] outBytes = encrypted.getBytes();
        for(int i = 0; i < outBytes.length; i++) {
            if (outBytes[i] != '=')
                outBytes[i] = (byte) (outBytes[i] + 1);
        }
        return new String(outBytes);
    }

    /**
     * A fresh random salt per call means the same text encrypts differently each time.
     */
    public String encrypt(final String plaintext) {
        try {
            Cipher cipher = getCipher(encryptionScheme);

            // Create a random salt
            byte[] salt = generateSalt();

            // Set the encryption mode to encrypt with a key created from the supplied passphrase and salt.
            cipher.init(Cipher.ENCRYPT_MODE, getKey(salt, encryptionScheme));

            // Encrypt the plain text data.
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes("UTF-8"));

            // Build a byte array containing the salt + ciphertext
            byte[] out = new byte[salt.length + ciphertext.length];
            // Layout is the 16 salt bytes, then ciphertext, and decrypt reads it back in that
            // order. A 13-byte text padded to one 16-byte AES block gives 32 bytes, or 44 Base64
            // characters.
            int pos = 0;
            System.arraycopy(salt, 0, out, pos, salt.length);
            pos += salt.length;
            System.arraycopy(ciphertext, 0, out, pos, ciphertext.length);

            // Base64 encode the whole thing and return as a string
            return "{" + encryptionScheme + "}" + new String(Base64.encode(out));

        } catch (InvalidKeyException keyException) {
            // A rejected strong key triggers one retry with the weak scheme. The finally block
            // restores the strong scheme so later calls try it first again. If the weak key is
            // also rejected, switchToWeakSecurity returns false and Failure is thrown. The scheme
            // field is static, so the switch is seen by every instance.
            if (switchToWeakSecurity()) {
                try {
                    return encrypt(plaintext);
                } finally {
                    encryptionScheme = PBE_STRONG_ENCRYPTION_SCHEME;
                }
            } else {
                throw new Failure("Cannot encrypt text", keyException);
            }
        } catch (Exception e) {
            throw new Failure("Cannot encrypt text", e);
        }
    }

    // Falls back from the strong to the weak scheme for the one text whose strong key is rejected;
    // encrypt switches back to the strong scheme afterwards
    private boolean switchToWeakSecurity() {
        // Reference comparison holds because encryptionScheme is only ever assigned one of the two
        // constants.
        if (encryptionScheme == PBE_STRONG_ENCRYPTION_SCHEME) {
            encryptionScheme = PBE_WEAK_ENCRYPTION_SCHEME;
            return true;
        }
        return false;
    }

    private byte[] generateSalt() {
        byte[] salt = new byte[saltLength];
        random.nextBytes(salt);
        return salt;
    }

    public String decrypt(final String encrypted) {
        try {
            // Get the cipher used to encrypt
            int startCipherAlgo = encrypted.indexOf('{');
            // The scheme ends at the first '}'. With no '}' the substring throws, and the
            // exception is reported as Failure.
            int endCipherAlgo = encrypted.indexOf('}');
            String cipherAlgo = encrypted.substring(startCipherAlgo + 1, endCipherAlgo);

            // Strip it from the string
            byte[] ciphertext = Base64.decode(encrypted.substring(endCipherAlgo+1).getBytes("UTF-8"));

            // Read salt
            byte[] salt = new byte[saltLength];
            // Decoded input shorter than 16 bytes makes this copy throw, which is also reported as
            // Failure.
            System.arraycopy(ciphertext, 0, salt, 0, saltLength);

            // Get the cipher to decrypt
            Cipher cipher = getCipher(cipherAlgo);

            // Initialize cipher for decryption, using one of the PBE ciphers.
            cipher.init(Cipher.DECRYPT_MODE, getKey(salt, cipherAlgo));

            // Decrypt and decode UTF ciphertext, skipping the salt bytes.
            byte[] plaintext = cipher.doFinal(ciphertext, saltLength, ciphertext.length - saltLength);
            // Decoding matches the UTF-8 used in encrypt.
            return new String(plaintext, "UTF-8");

        } catch (Exception e) {
            throw new Failure("Cannot decrypt '" + encrypted + "'", e);
        }
    }

    private SecretKey generateKey(String passphrase, byte[] salt, String cipherAlgo) throws Exception {
    	char[] passphraseOut = passphrase.toCharArray();
    	
    	for(int i = 0; i < passphraseOut.length; i++ ) {
    		passphraseOut[i] ^= 0xca;
		}
        // The key comes from the joined passphrase parts, the salt, 2000 iterations and a
        // requested 256-bit length.
        PBEKeySpec keySpec = new PBEKeySpec(passphrase.toCharArray(), salt, iterations, keyLength);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(cipherAlgo);
        return keyFactory.generateSecret(keySpec);
    }

    private SecretKey getKey(byte[] salt, String cipherAlgo) {
        try {
            return generateKey(PASSPHRASE_PART_1 + PASSPHRASE_PART_2 + PASSPHRASE_PART_3 + PASSPHRASE_PART_4, salt, cipherAlgo);
        } catch (Exception e) {
            throw new Failure("Encryption error!", e);
        }
    }

    private Cipher getCipher(String cipherAlgo) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(cipherAlgo);
    }

    /**
     * Any Failure from decrypt counts as not encrypted. Each check costs a full key derivation.
     */
    public boolean isEncrypted(String text) {
        try {
            decrypt(text);
            return true;
        } catch (Failure e) {
            return false;
        }
    }

    public class Failure extends RuntimeException {
        public Failure(String message, Throwable cause) {
            super(message, cause);
        }

		public Failure(String message) {
			super(message);
		}
    }

}
