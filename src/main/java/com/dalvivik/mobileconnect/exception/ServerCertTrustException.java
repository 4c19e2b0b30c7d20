/*
 * Server certificate failure that keeps the host and certificate details held by
 * ServerCertException and only changes the error code to 27. The inherited getCertErrorMessage
 * looks up its text through CertErrorCodes.
 */
package com.dalvivik.mobileconnect.exception;

import com.dalvivik.connect.util.CertDetails;

public class ServerCertTrustException extends ServerCertException {

  private static final long serialVersionUID = 1L;

  public ServerCertTrustException(String host, CertDetails serverCert) {
    super(host, serverCert);
  }

  public ServerCertTrustException(String message, Throwable cause, String host, CertDetails serverCert) {
    super(message, cause, host, serverCert);
  }

  public ServerCertTrustException(String message, String host, CertDetails serverCert) {
    super(message, host, serverCert);
  }

  public ServerCertTrustException(Throwable cause, String host, CertDetails serverCert) {
    super(cause, host, serverCert);
  }

	@Override
	public byte getCertError(){
	  return 27;
	}
}
