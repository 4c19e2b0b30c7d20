/*
 * Checked exception that adds no fields or behaviour; each of its four constructors passes the
 * message, the cause, both or neither straight to Exception.
 */
package com.dalvivik.mobileconnect.exception;

public class DecryptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public DecryptionException() {
        super();
    }

    public DecryptionException(String detailMessage) {
        super(detailMessage);
    }

    public DecryptionException(Throwable throwable) {
        super(throwable);
    }

    public DecryptionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
