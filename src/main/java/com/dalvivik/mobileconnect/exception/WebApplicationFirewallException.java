/*
 * Checked exception with no added state; each of its four constructors forwards the given message,
 * cause, both or neither unchanged to the Exception constructor.
 */
package com.dalvivik.mobileconnect.exception;

public class WebApplicationFirewallException extends Exception {
  private static final long serialVersionUID = 1L;

  public WebApplicationFirewallException() {
    super();
  }

  public WebApplicationFirewallException(final String detailMessage) {
    super(detailMessage);
  }

  public WebApplicationFirewallException(final Throwable throwable) {
    super(throwable);
  }

  public WebApplicationFirewallException(final String detailMessage, final Throwable throwable) {
    super(detailMessage, throwable);
  }
}
