/*
 * Stand-in for the credential encryption library's EncryptDecrypt, which is not served anywhere.
 * Encrypts with AES/GCM under a key taken from the system property "encryption.key", else from the
 * environment variable ENCRYPTION_KEY, else from a built-in default; the ciphertext is Base64 of
 * the random IV followed by the encrypted text.
 */
package com.artesia.common.encryption.encryption;

import com.artesia.common.encryption.common.EncryptionException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptDecrypt {

    private static final String DEFAULT_KEY = "adaptive-media-default-key";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encryptString(String data) throws EncryptionException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Unable to encrypt", e);
        }
    }

    /**
     * Fails when the text is not Base64, or was not encrypted under the current key.
     */
    public static String decryptString(String data) throws EncryptionException {
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            if (bytes.length <= IV_LENGTH) {
                throw new EncryptionException("Not an encrypted value");
            }
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new EncryptionException("Unable to decrypt", e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        String key = System.getProperty("encryption.key", System.getenv("ENCRYPTION_KEY"));
        byte[] keyBytes = MessageDigest.getInstance("SHA-256")
                .digest((key != null ? key : DEFAULT_KEY).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
