package com.dalvivik.mobileconnect.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.dalvivik.connect.ui.CertDialog;
import com.dalvivik.connect.ui.CertDialogListener;
import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.exception.ServerCertException;
import com.dalvivik.mobileconnect.exception.ServerCertHostnameMismatchException;
import com.dalvivik.mobileconnect.logging.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

/**
 * An asynchronous utility class tasked with determining what type of appliance
 * is behind the provided hostname.
 */
public class ApplianceTypeChecker
{
  private static final Logger logger = Logger.getInstance();

  private enum CheckResult
  {
    RESULT_UNKNOWN,
    RESULT_EX_AVENTAIL,
    RESULT_SRA,
    RESULT_UTM,
    RESULT_UNREACHABLE,
    RESULT_CANCEL
  };

  private String mServer;
  private ApplianceTypeCheckerListener mListener;
  private Worker mDefaultWorker, mPortParserWorker;
  private final Object mListenerLock = new Object();
  private boolean mUtmSupport;
  private boolean mTypeDetected;
  private boolean mCertDialogShowing;
  private int mCustomPort;

  private static final String TAG = "ApplianceTypeChecker";

  /**
   * Create an object to detect what type of appliance is associated with a
   * string hostname.
   */
  public ApplianceTypeChecker(ApplianceTypeCheckerListener listener)
  {
    setListener(listener);
    mTypeDetected = false;
    mCertDialogShowing = false;
  }

  /**
   * Kicks off a process to determine what type of appliance is associated with
   * 'server'
   *
   * @param server The server hostname to check.
   * @param utmSupport Whether DalviVik UTM appliances are supported.
   */
  public void checkApplianceTypeForServer(String server, boolean utmSupport)
  {
    if (server.contains("://") && !server.startsWith("https://"))
      throw new IllegalArgumentException("Invalid server syntax");

    mUtmSupport = utmSupport;
    mServer = server;
    restart();
  }

  private void restart()
  {
    // Passing false keeps the listener, so the new probe still reports to it.
    cancel(false);
    mTypeDetected = false;
    // Reloads accepted certificates each time, so a certificate accepted in the dialog counts for
    // the probe that follows.
    if (mListener != null && mListener.getActivity() != null)
      CertDetails.loadAcceptedCertsFromPersistentStorage(mListener.getActivity());
    mDefaultWorker = new Worker(mServer, false);
    mDefaultWorker.execute();
  }

  public String getServer()
  {
    return mServer;
  }

  /**
   * Cancel any ongoing processes associated with this object. If
   * 'removeListener' is true the listener callback will be set to a "null"
   * listener.
   */
  public void cancel(boolean removeListener)
  {
    if (mDefaultWorker != null)
    {
      mDefaultWorker.cancel(true);
      mDefaultWorker = null;
    }
    if (mPortParserWorker != null)
    {
      mPortParserWorker.cancel(true);
      mPortParserWorker = null;
    }
    if (removeListener)
      setListener(null);
  }

  /**
   * Sets the listener object that will receive callback events. If the
   * listener is null, it will be set to a do-nothing wrapper of the interface,
   * so there is never any need to test if (mListener != null). The object can
   * safely call methods of mListener anytime it needs to.
   */
  public void setListener(ApplianceTypeCheckerListener l)
  {
    synchronized(mListenerLock)
    {
      if (l == null)
      {
        mListener = new NullApplianceTypeCheckerListener();
        return;
      }

      mListener = l;
    }
  }

  /**
   * Maps a worker's result to at most one listener callback. Once a final type is reported,
   * cancel(true) swaps in the null listener, so any later results return early.
   */
  private void onWorkerFinish(Worker worker, CheckResult result)
  {
    synchronized(mListenerLock)
    {
      logger.logDebug(TAG, "onWorkerFinish(" + worker.mWorkerServer + "): " + result);

      // If this object has had its listener removed, by definition it is
      // finished, so we have nothing to do.
      if (mListener == null || mListener instanceof NullApplianceTypeCheckerListener)
      {
        logger.logDebug(TAG, "onWorkerFinish: cancelled; returning");
        return;
      }

      switch(result)
      {
        case RESULT_EX_AVENTAIL:
          mListener.onDetectAventailEXAppliance(this);
          cancel(true);
          mTypeDetected = true;
          break;
        case RESULT_SRA:
          mListener.onDetectDalviVikSRAAppliance(this);
          cancel(true);
          mTypeDetected = true;
          break;
        // From the first probe this only reports the type, and a port search may follow. From the
        // port parser it reports the port and ends the check.
        case RESULT_UTM:
          if (worker == mDefaultWorker)
          {
            mListener.onDetectDalviVikUTMAppliance(this);
            checkForCustomPort();
          }
          else if (worker == mPortParserWorker)
          {
            mListener.onDetectDalviVikUTMAppliance(this, mCustomPort);
            cancel(true);
            mTypeDetected = true;
          }
          break;
        case RESULT_UNKNOWN:
          if (!mTypeDetected)
          {
            // While the port parser is still running, an unknown result from the first probe is
            // held back.
            if (worker == mDefaultWorker)
            {
              if (mPortParserWorker != null)
                break;
              else
                mListener.onDetectUnknownApplianceType(this, true);
            }
            else if (mDefaultWorker == null && mPortParserWorker == null)
            {
              mListener.onDetectUnknownApplianceType(this, true);
            }
          }
          break;
        // Only the first probe's failure is reported. The port parser runs after UTM was already
        // reported.
        case RESULT_UNREACHABLE:
          if (!mTypeDetected && worker == mDefaultWorker)
            mListener.onCouldNotReachAppliance(this);
          break;
        // A rejected or unshowable certificate ends as a non-definitive unknown.
        case RESULT_CANCEL:
          if (!mTypeDetected)
          {
            if (worker == mDefaultWorker || mDefaultWorker == null)
              mListener.onDetectUnknownApplianceType(this, false);
          }
      }
    }

    // References are cleared only after the switch, so the worker comparisons above still see the
    // finishing worker.
    if (worker == mDefaultWorker)
      mDefaultWorker = null;
    else if (worker == mPortParserWorker)
      mPortParserWorker = null;
  }

  /**
   * Checks for another port if it there is a UTM appliance detected.
   */
  private void checkForCustomPort()
  {
    logger.logDebug(TAG, "checkForCustomPort()");

    /*
     * We need to detect the firewall's custom port. This code
     * will parse the returned HTML looking for "new serviceObj('.*',[0-9]+,[0-9]+,[0-9]+,"
     */
    if (!mServer.endsWith(":4433"))
    {
      logger.logDebug(TAG, "port is not 4433()");
      mPortParserWorker = new PortParserWorker(mServer);
      mPortParserWorker.execute();
    }
  }

  /**
   * Background task that probes the server to detect its appliance type.
   */
  private class Worker
    extends AsyncTask<Void, Void, CheckResult>
    implements TrustManagerListener
  {
    String mWorkerServer;
    boolean mDelayStart;

    private Worker(String p, boolean delayStart)
    {
      mWorkerServer = p;
      mDelayStart = delayStart;
    }

    /**
     * The trust manager also serves as hostname verifier and reports back to this worker, so
     * certificate and hostname problems both end in the cert dialog.
     */
    void initSsl(HttpsURLConnection conn)
      throws NoSuchAlgorithmException, KeyManagementException
    {
      final SSLContext ctx = SSLContext.getInstance("TLS");
      final MCX509TrustManager tm = new MCX509TrustManager();
      tm.setListener(this);
      ctx.init(null, new TrustManager[] { tm }, new SecureRandom());
      conn.setSSLSocketFactory(new MCSSLSocketFactory(ctx));
      conn.setHostnameVerifier(tm);
    }

    // Show server cert dialog
    private void showServerCertDialog(String p, final ServerCertException serverCertException)
    {
      // Only one certificate dialog is shown at a time.
      if (serverCertException == null || mListener == null || mCertDialogShowing)
        return;

      final CertDetails cert = serverCertException.getServerCert();

      // Waits once, for 1 s, for an Activity to appear, then reads it again.
      if (mListener.getActivity() == null)
      {
        try
        {
          Thread.sleep(1000);
        }
        catch (InterruptedException ex)
        {
        }
      }
      final String server = p;

      final Activity act = mListener.getActivity();
      mCertDialogShowing = true;

      logger.logWarn(TAG, "Certificate warning for '" + server + "': " + serverCertException.getCertErrorMessage());

      if(act != null)
      {
        act.runOnUiThread(new Runnable()
        {
          public void run()
          {
            CertDialog dialog = CertDialog.newInstance
            (
              new CertDialogListener()
              {
                public void onRejectCertificate(short reason, X509Certificate certificate)
                {
                  mCertDialogShowing = false;

                  ApplianceTypeChecker.this.cancel(false);
                  onWorkerFinish(Worker.this, CheckResult.RESULT_CANCEL);
                }

                public void onAcceptCertificate(short reason, X509Certificate certificate)
                {
                  mCertDialogShowing = false;

                  cert.acceptForServer(server);
                  cert.acceptForServer(mServer);
                  restart();
                }

                public void onTrustCertificateAlways(short reason, X509Certificate certificate)
                {
                  mCertDialogShowing = false;

                  cert.acceptForServer(mServer);
                  cert.alwaysTrustForServer(server, act);
                  restart();
                }
              },
              cert,
              serverCertException.getCertError()
            );

            dialog.show(act.getFragmentManager(), "CertDialog");
          }
        });
      }
      else
      {
        logger.logWarn(TAG, "Certificate warning but can't show the dialogue");
        mCertDialogShowing = false;

        ApplianceTypeChecker.this.cancel(false);
        onWorkerFinish(Worker.this, CheckResult.RESULT_CANCEL);
      }


    }

    /**
     * Returns 0 when cancelled or after a certificate problem. The
     * caller reads 0 as "don't retry".
     */
    private int getResponseCode(HttpsURLConnection conn)
      throws IOException, CertificateEncodingException
    {
      synchronized(ApplianceTypeChecker.this)
      {
        if (isCancelled())
          return 0;

        int respCode = 0;
        try
        {
          respCode = conn.getResponseCode();
          logger.logDebug(TAG, "respCode=" + respCode);
        }
        catch (SSLHandshakeException e)
        {
          logger.logDebug(TAG, "SSLHandshakeException");
          ServerCertException serverCertException = ServerCertException.retrieveFromSSLHandShakeException(e);
          // A handshake failure without certificate details is thrown on, so the caller does not
          // retry.
          if(serverCertException == null) throw e;
          else
          {
            String p = conn.getURL().getHost();
            // getPort() is -1 when the URL has no explicit port, and then only the host is used.
            if (conn.getURL().getPort() != -1)
              p += ":" + conn.getURL().getPort();

            showServerCertDialog(p, serverCertException);
            ApplianceTypeChecker.this.cancel(false);
          }
        }
        // I/O errors are passed on.
        catch (IOException ioe)
        {
          if (ioe instanceof EOFException || (ioe.getCause() != null && ioe.getCause() instanceof EOFException))
          {
            logger.logDebug(TAG, "java.io.EOFException");
            throw ioe;
          }

          logger.logDebug(TAG, "SSL IOException: " + ioe.toString());
          throw ioe;
        }
        return respCode;
      }
    }

    @Override
    protected CheckResult doInBackground(Void... unused)
    {
      try
      {
        if (mDelayStart)  // sleep for 0.5 sec before starting
          Thread.sleep(500);
      }
      catch (InterruptedException e) {}

      logger.logDebug(TAG, "detectAppliance(\"" + mWorkerServer + "\")");
      try
      {
        if (!mWorkerServer.startsWith("https://"))
          mWorkerServer = "https://" + mWorkerServer;

        HttpsURLConnection conn = (HttpsURLConnection)
          new URL(mWorkerServer + "/__api__/config/realms").openConnection();

        initSsl(conn);
        conn.setConnectTimeout(5000);
        conn.setRequestProperty("User-Agent", Util.getUserAgentString());

        boolean bRetryConfig = true;
        int respCode = 0;
        try
        {
          respCode = getResponseCode(conn);
          if(respCode == 0) bRetryConfig = false;
        }
        catch(Exception e)
        {
          e.printStackTrace();
          // A non-EOF I/O error means the server could not be reached.
          if (e instanceof IOException && !(e instanceof SSLHandshakeException)
              && !(e instanceof EOFException || e.getCause() instanceof EOFException))
            return CheckResult.RESULT_UNREACHABLE;
          // An EOF or other thrown error leads to a retry on the server root, except for handshake
          // failures.
          bRetryConfig = !(e instanceof SSLHandshakeException);
          respCode = 0;
        }

        // A cancelled AsyncTask delivers to onCancelled, not onPostExecute, so this value does not
        // reach onWorkerFinish.
        if (isCancelled())
          return CheckResult.RESULT_UNKNOWN;

        // A 200 that carries "X-NE-message" falls through to the Server header scan on the same
        // connection.
        if (respCode == 200)
        {
          // A 200 response without an "X-NE-message" header means Aventail EX.
          if (conn.getHeaderField("X-NE-message") == null)
            return CheckResult.RESULT_EX_AVENTAIL;
        }
        else if (bRetryConfig)
        {
          // Retry against the server root to read its headers.
          logger.logDebug(TAG, "retrying...");
          conn = (HttpsURLConnection) new URL(mWorkerServer).openConnection();
          initSsl(conn);
          conn.setConnectTimeout(5000);
          conn.setRequestProperty("User-Agent", Util.getUserAgentString());
        }

        // Stops at the first null key past index 0 (where a status line has none), so only a Server header seen
        // before it counts.
        for (int i = 0; ; i++)
        {
          final String key = conn.getHeaderFieldKey(i);
          if (key == null && i > 0) break;
          if (key == null) continue;

          if (key.equalsIgnoreCase("Server"))
          {
            final String value = conn.getHeaderField(i);
            // SRA matches on a case-insensitive prefix. UTM needs the whole value to equal
            // "DalviVik", ignoring case.
            if (value.toLowerCase().startsWith("dalvivik ssl-vpn web server"))
            {
              return CheckResult.RESULT_SRA;
            }

            if (value.equalsIgnoreCase("DalviVik"))
              return CheckResult.RESULT_UTM;
          }
        }
      }
      // A connection could not be made to the given address.
      catch (IOException ex)
      {
        return CheckResult.RESULT_UNREACHABLE;
      }
      catch (Exception ex) // Catch rogue exceptions
      {
        logger.logError(TAG, ex);
      }

      return CheckResult.RESULT_UNKNOWN;
    }

    @Override
    protected void onPostExecute(CheckResult result)
    {
      onWorkerFinish(this, result);
    }

    @Override
    public void onFailVerifyHostname(String p, CertDetails cert)
    {

      showServerCertDialog(p, new ServerCertHostnameMismatchException(p, cert));
      ApplianceTypeChecker.this.cancel(false);
    }
  }

  /**
   * This worker is spawned when a DalviVik UTM appliance is detected. It
   * parses the SSL-VPN login page to find the appliance's custom port.
   */
  private class PortParserWorker
    extends Worker
  {
    private PortParserWorker(String p)
    {
      super(p, false);
    }

    @Override
    protected CheckResult doInBackground(Void... unused)
    {
      try
      {
        if (!mWorkerServer.startsWith("https://"))
          mWorkerServer = "https://" + mWorkerServer;

        HttpsURLConnection conn = (HttpsURLConnection)
          new URL(mWorkerServer + "/sslvpnLogin.html").openConnection();

        initSsl(conn);
        conn.setConnectTimeout(5000);
        conn.setRequestProperty("User-Agent", Util.getUserAgentString());
        String contents = readResponseContents(conn.getInputStream());
        // The fifth numeric argument is taken as the port. For example, "new
        // serviceObj('x',1,2,3,4433,5,6)" gives 4433.
        Pattern regex = Pattern.compile(
          "new serviceObj\\('.*',[0-9]+,[0-9]+,[0-9]+,([0-9]+),[0-9]+,[0-9]+\\)");
        Matcher matcher = regex.matcher(contents);
        if (matcher.find())
        {
          // A digit run too long for an int throws NumberFormatException, which the generic catch
          // turns into RESULT_UNKNOWN.
          mCustomPort = Integer.parseInt(matcher.group(1));
          return CheckResult.RESULT_UTM;
        }
      }
      catch (IOException ex)
      {
        return CheckResult.RESULT_UNREACHABLE;
      }
      catch (Exception ex) // Catch rogue exceptions
      {
        logger.logError(TAG, ex);
      }
      return CheckResult.RESULT_UNKNOWN;
    }

    String readResponseContents(InputStream is) throws IOException
    {
      // Decodes with the platform default charset and reads to end of stream.
      InputStreamReader in = new InputStreamReader(is);
      StringBuilder str = new StringBuilder();

      int bytesRead;
      char[] buffer = new char[4096];

      try
      {
        while ((bytesRead = in.read(buffer)) != -1)
        {
          str.append(buffer, 0, bytesRead);
        }
      }
      finally
      {
        in.close();
      }

      return str.toString();
    }
  }
}
