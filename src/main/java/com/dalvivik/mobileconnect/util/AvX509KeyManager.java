package com.dalvivik.mobileconnect.util;

import com.dalvivik.mobileconnect.logging.Logger;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509ExtendedKeyManager;

/**
 * A Java KeyManager object that simply returns the private key/certificate of
 * this "key store" instance when it is requested.
 */
public class AvX509KeyManager
  extends X509ExtendedKeyManager
{
  private final String mClientAlias;
  private final X509Certificate[] mCertificateChain;
  private final PrivateKey mPrivateKey;

  private static final String TAG = "AvX509KeyManager";
  private static final Logger logger = Logger.getInstance();

  /**
   * Create an AvX509KeyManager with the given alias, certificate chain and
   * private key.
   *
   * @param clientAlias The alias returned when a client alias is requested.
   * @param certificateChain The client certificates.
   * @param privateKey The private key.
   */
  public AvX509KeyManager(
    String clientAlias,
    X509Certificate[] certificateChain,
    PrivateKey privateKey)
  {
    mClientAlias = clientAlias;
    mCertificateChain = certificateChain;
    mPrivateKey = privateKey;
  }

  /**
   * Lists no aliases, yet chooseClientAlias below still offers mClientAlias.
   */
  @Override
  public String[] getClientAliases(String keyType, Principal[] issuers)
  {
    return new String[0];
  }

  @Override
  public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
  {
    logger.logDebug(TAG, "Requesting a client cert alias for " + Arrays.toString(keyTypes));

    return mClientAlias;
  }

  @Override
  public String[] getServerAliases(String keyType, Principal[] issuers)
  {
    return new String[0];
  }

  /**
   * Never acts as a server key manager.
   */
  @Override
  public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
  {
    return null;
  }

  @Override
  public X509Certificate[] getCertificateChain(String alias)
  {
    logger.logDebug(TAG, "Requesting a client certificate chain for alias " +
      "[" + alias + "]");

    return mCertificateChain;
  }

  @Override
  public PrivateKey getPrivateKey(String alias)
  {
    logger.logDebug(TAG, "Requesting a client private key for alias " +
      "[" + alias + "]");

    return mPrivateKey;
  }
}
