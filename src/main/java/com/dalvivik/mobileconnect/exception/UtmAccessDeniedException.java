/*
 * Checked exception with no added state; each of its four constructors hands the message, the
 * cause, both or neither unchanged to Exception.
 */
package com.dalvivik.mobileconnect.exception;

public class UtmAccessDeniedException extends Exception {
  private static final long serialVersionUID = 1L;

  public UtmAccessDeniedException() {
    super();
  }

  public UtmAccessDeniedException(final String detailMessage) {
    super(detailMessage);
  }

  public UtmAccessDeniedException(final Throwable throwable) {
    super(throwable);
  }

  public UtmAccessDeniedException(final String detailMessage, final Throwable throwable) {
    super(detailMessage, throwable);
  }
}
