package se.dradedex.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password based encryption of bytes (PBE with MD5 and DES), such as an album manifest protected
 * by the manifest password.
 */
public class DesEncrypter {

    private static final byte[] SALT = {(byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32,
        (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03};
    private static final int ITERATIONS = 19;
    private static final String ALGORITHM = "PBEWithMD5AndDES";

    private final SecretKey key;

    public DesEncrypter(String password) {
        try {
            key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(password.toCharArray()));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public byte[] encrypt(byte[] bytes) {
        try {
            return cipher(Cipher.ENCRYPT_MODE).doFinal(bytes);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The decrypted bytes, or null if they can't be decrypted with this password.
     */
    public byte[] decrypt(byte[] bytes) {
        try {
            return cipher(Cipher.DECRYPT_MODE).doFinal(bytes);
        } catch (GeneralSecurityException ex) {
            return null;
        }
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, key, new PBEParameterSpec(SALT, ITERATIONS));
        return cipher;
    }
}
