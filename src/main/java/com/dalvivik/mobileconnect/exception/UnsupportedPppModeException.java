/*
 * Checked exception with no added state; each of its four constructors hands the message, the
 * cause, both or neither unchanged to the Exception constructor.
 */
package com.dalvivik.mobileconnect.exception;

public class UnsupportedPppModeException extends Exception {

  private static final long serialVersionUID = -1326968350985351364L;

  public UnsupportedPppModeException() {
    super();
  }

  public UnsupportedPppModeException(final String detailMessage) {
    super(detailMessage);
  }

  public UnsupportedPppModeException(final Throwable throwable) {
    super(throwable);
  }

  public UnsupportedPppModeException(final String detailMessage, final Throwable throwable) {
    super(detailMessage, throwable);
  }
}
