/*
 * Stand-in for the credential encryption library's EncryptDecryptWrapper, which is not served
 * anywhere: the modes "e" and "d" encrypt or decrypt a string, "ef" and "df" a file in place (a
 * plain file becomes one line of ciphertext, and back).
 */
package com.artesia.common.encryption.encryption;

import com.artesia.common.encryption.common.EncryptionException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class EncryptDecryptWrapper {

    /**
     * Returns the encrypted or decrypted string, null for null data; for the file modes, the path.
     */
    public static String doEncryptDecrypt(String mode, String data) throws EncryptionException {
        if (data == null) {
            return null;
        }
        switch (mode) {
            case "e":
                return EncryptDecrypt.encryptString(data);
            case "d":
                return EncryptDecrypt.decryptString(data);
            case "ef":
                rewrite(Paths.get(data), true);
                return data;
            case "df":
                rewrite(Paths.get(data), false);
                return data;
            default:
                throw new EncryptionException("Unknown mode : " + mode);
        }
    }

    private static void rewrite(Path file, boolean encrypt) throws EncryptionException {
        try {
            String text = Files.readString(file);
            Files.writeString(file, encrypt ? EncryptDecrypt.encryptString(text) + "\n"
                    : EncryptDecrypt.decryptString(text.trim()));
        } catch (IOException e) {
            throw new EncryptionException("Unable to rewrite " + file, e);
        }
    }
}
