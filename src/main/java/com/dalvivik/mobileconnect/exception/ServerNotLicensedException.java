/*
 * Checked exception with no added state whose constructors forward the message and/or cause to
 * Exception. The fixed serialVersionUID keeps its serialized form stable across recompiles.
 */
package com.dalvivik.mobileconnect.exception;

public class ServerNotLicensedException extends Exception {

  private static final long serialVersionUID = 8852868848299231187L;

  public ServerNotLicensedException() {}

  public ServerNotLicensedException(final String detailMessage) {
    super(detailMessage);
  }

  public ServerNotLicensedException(final Throwable throwable) {
    super(throwable);
  }

  public ServerNotLicensedException(final String detailMessage, final Throwable throwable) {
    super(detailMessage, throwable);
  }
}
