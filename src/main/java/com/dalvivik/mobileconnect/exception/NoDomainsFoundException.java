/*
 * Checked exception with no added state; its four constructors cover none, a message, a cause, or
 * both, each forwarded unchanged to the Exception constructor.
 */
package com.dalvivik.mobileconnect.exception;

public class NoDomainsFoundException extends Exception {
  private static final long serialVersionUID = 1L;

  public NoDomainsFoundException() {
    super();
  }

  public NoDomainsFoundException(final String detailMessage) {
    super(detailMessage);
  }

  public NoDomainsFoundException(final Throwable throwable) {
    super(throwable);
  }

  public NoDomainsFoundException(final String detailMessage, final Throwable throwable) {
    super(detailMessage, throwable);
  }
}
