/*
 * Exception with no added state that extends IOException. This lets it pass through any method
 * declaring IOException and be caught by handlers of that type.
 */
package com.dalvivik.mobileconnect.exception;

import java.io.IOException;

public class SessionIdNotFoundException extends IOException {

  private static final long serialVersionUID = -4503611596921541549L;

  public SessionIdNotFoundException() {
  }

  public SessionIdNotFoundException(final String msg) {
    super(msg);
  }

  public SessionIdNotFoundException(final Throwable throwable) {
    super(throwable);
  }

  public SessionIdNotFoundException(final String detailMessage, final Throwable throwable) {
    super(detailMessage, throwable);
  }
}
