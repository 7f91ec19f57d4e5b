/*
 * Stand-in for the credential encryption library's EncryptionException, which is not served
 * anywhere.
 */
package com.artesia.common.encryption.common;

public class EncryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EncryptionException(String message) {
        super(message);
    }

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
