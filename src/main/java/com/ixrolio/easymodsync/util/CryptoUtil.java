/*
 * AES-GCM helpers for the external transfer: a 256-bit key for each session, a fresh 12-byte IV
 * for each response, and ciphers with a 128-bit tag, which adds 16 bytes to the encrypted data.
 */
package com.ixrolio.easymodsync.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int TAG_BITS = 128;

    public static byte[] generateAesKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256, RANDOM);
        return generator.generateKey().getEncoded();
    }

    public static byte[] generateIv() {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        return iv;
    }

    public static Cipher getEncryptionCipher(byte[] key, byte[] iv) throws GeneralSecurityException {
        return createCipher(Cipher.ENCRYPT_MODE, key, iv);
    }

    public static Cipher getDecryptionCipher(byte[] key, byte[] iv) throws GeneralSecurityException {
        return createCipher(Cipher.DECRYPT_MODE, key, iv);
    }

    private static Cipher createCipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
