/*
 * Checked exception that adds no fields or behaviour; each of its four constructors passes the
 * message, the cause, both or neither straight to Exception.
 */
package com.dalvivik.mobileconnect.exception;

public class EncryptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public EncryptionException() {
        super();
    }

    public EncryptionException(String detailMessage) {
        super(detailMessage);
    }

    public EncryptionException(Throwable throwable) {
        super(throwable);
    }

    public EncryptionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
