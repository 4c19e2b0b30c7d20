/*
 * Unchecked exception with no added state, so methods may throw it without declaring it; each
 * constructor passes the message and/or cause straight to RuntimeException.
 */
package com.dalvivik.mobileconnect.exception;

public class EstablishVpnInterfaceException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public EstablishVpnInterfaceException() {
  }

  public EstablishVpnInterfaceException(final String message) {
    super(message);
  }

  public EstablishVpnInterfaceException(final Throwable cause) {
    super(cause);
  }

  public EstablishVpnInterfaceException(final String message, final Throwable cause) {
    super(message, cause);
  }

}
