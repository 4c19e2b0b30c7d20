package com.dalvivik.mobileconnect.exception;

import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.util.CertErrorCodes;

import java.io.IOException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;

/**
 * Extends IOException, so any handler catching IOException also receives it. Host and serverCert
 * are stored as given, null included.
 */
public class ServerCertException extends IOException {

  private static final long serialVersionUID = 2L;

  private final String host;

  private final CertDetails serverCert;

  public ServerCertException(final String message, final Throwable cause, final String host,
      final CertDetails serverCert) {
    super(message, cause);

    this.host = host;
    this.serverCert = serverCert;
  }

  public ServerCertException(final String message, final String host, final CertDetails serverCert) {
    super(message);

    this.host = host;
    this.serverCert = serverCert;
  }

  public ServerCertException(final Throwable cause, final String host, final CertDetails serverCert) {
    super(cause);

    this.host = host;
    this.serverCert = serverCert;
  }

  public ServerCertException(final String host, final CertDetails serverCert) {
    this.host = host;
    this.serverCert = serverCert;
  }

  public String getHost() {
    return host;
  }

  public CertDetails getServerCert() {
    return serverCert;
  }


  /**
   * Base code is 1. Subclasses override this with their own code, and getCertErrorMessage looks
   * the code up in CertErrorCodes.
   */
  public byte getCertError(){
    return 1;
  }

  public String getCertErrorMessage() {
    return CertErrorCodes.getInstance().getErrorString(getCertError());
  }

  /**
   * Returns the ServerCertException wrapped in a CertificateException that caused the given
   * SSLHandshakeException, or null if there is none.
   */
  public static ServerCertException retrieveFromSSLHandShakeException(Throwable t){
    // Only the exact chain SSLHandshakeException, then CertificateException, then
    // ServerCertException matches. Null input, other types or different nesting depths return
    // null. A handshake exception that a connection rethrows wrapped in a new one of its type (as the JDK's
    // HttpsURLConnection does after a header read) is unwrapped first.
    if (t instanceof SSLHandshakeException && t.getCause() instanceof SSLHandshakeException) t = t.getCause();
    if (t instanceof SSLHandshakeException) {
      Throwable cause = t.getCause();
      if (cause != null && cause instanceof CertificateException) {
        cause = cause.getCause();

        if (cause != null && cause instanceof ServerCertException)
          return (ServerCertException)cause;
      }
    }
    return null;
  }

}
