/*
 * Checked exception with no added state; each of its four constructors passes its message and/or
 * cause directly to the Exception constructor.
 */
package com.dalvivik.mobileconnect.exception;

public class VpnConnectionFailedException extends Exception {

  private static final long serialVersionUID = 1L;

  public VpnConnectionFailedException() {
  }

  public VpnConnectionFailedException(final String detailMessage, final Throwable throwable) {
    super(detailMessage, throwable);
  }

  public VpnConnectionFailedException(final String detailMessage) {
    super(detailMessage);
  }

  public VpnConnectionFailedException(final Throwable throwable) {
    super(throwable);
  }

}
