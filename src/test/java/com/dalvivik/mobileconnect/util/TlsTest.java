/*
 * Runs the app's HTTPS client classes against a loopback server that uses a certificate made fresh
 * for each test. setUp runs the JDK keytool to write a self-signed RSA key into a temporary PKCS12
 * file, loads it, and serves it from an HttpsServer on a free port. The server's handler records
 * each request body in posted and always answers with the same JSON authenticator and a "SMA/12.4"
 * Server header. The tests check the probe's trust failure and certificate details, the cipher
 * setup of the socket factory, and LogonAgent's request and reply JSON. tearDown stops the server
 * after each test.
 */
package com.dalvivik.mobileconnect.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvivik.connect.api.AuthPrompt;
import com.dalvivik.connect.api.AuthReply;
import com.dalvivik.connect.api.Authenticator;
import com.dalvivik.connect.api.LogonAgent;
import com.dalvivik.connect.util.CertDetails;
import com.dalvivik.mobileconnect.exception.ServerCertException;
import com.dalvivik.mobileconnect.exception.ServerCertTrustException;
import com.sun.net.httpserver.HttpsConfigurator;
import com.dalvivik.stub.host.Host;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * The app's HTTPS client stack against a server on loopback with a fresh self-signed certificate: MCSSLSocketFactory,
 * MCX509TrustManager, the certificate fields from the native SRA-JNI, the accept step, and LogonAgent's JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class TlsTest {
    private static final char[] PW = "secret1".toCharArray();
    /**
     * The nanoTime suffix gives each test's certificate a distinct subject name.
     */
    private final String cn = "TLS Test " + System.nanoTime();
    private X509Certificate cert;
    private HttpsServer server;
    private String host;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String posted;

    @Before
    public void setUp() throws Exception {
        Host.start();
        File p12 = File.createTempFile("tls", ".p12");
        // createTempFile leaves an empty file, which keytool would try to open as an existing
        // keystore; deleting it lets keytool create a new one.
        p12.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "secret1", "-keypass", "secret1",
                "-alias", "s", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=" + cn + ", OU=QA, O=Dalvivik Test, C=DE", "-ext", "san=ip:127.0.0.1").inheritIO().start();
        // A non-zero keytool exit code fails setup before any certificate is read.
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, PW);
        }
        p12.delete();
        cert = (X509Certificate) ks.getCertificate("s");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PW);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers: the server asks the client for no certificate.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which host then records.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", ex -> {
            // The body is recorded before the reply is sent, so it is set by the time the client
            // call returns.
            posted = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = ("{\"title\":\"IDS_AUTHENTICATION_TITLE\",\"fields\":[{\"type\":\"text,is-username\","
                    + "\"prompt\":\"IDS_USERNAME\",\"text\":\"ann\"},{\"type\":\"password,is-password\",\"prompt\":\"IDS_PASSWORD\"}],"
                    + "\"messages\":null}").getBytes(StandardCharsets.UTF_8);
            // The probe is expected to take the version from this header: "SMA/12.4" yields "12.4"
            // in the second probe.
            ex.getResponseHeaders().add("Server", "SMA/12.4");
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void untrustedServerShowsItsCertificateAndPassesOnceAccepted() throws Exception {
        Object[] result = new Object[3];
        ApplianceProbeListener listener = (ok, resolved, version, e) -> { result[0] = ok; result[1] = e; result[2] = version; };
        ApplianceProbe probe = new ApplianceProbe(host, listener);
        probe.onPostExecute(probe.doInBackground());
        // The first probe must fail, because nothing yet trusts the fresh self-signed certificate.
        assertEquals(false, result[0]);
        ServerCertException trust = ServerCertException.retrieveFromSSLHandShakeException((Throwable) result[1]);
        assertTrue(String.valueOf(result[1]), trust instanceof ServerCertTrustException);

        CertDetails details = trust.getServerCert();
        // Four subject fields joined by spaces are compared at once, for example "TLS Test 123 QA
        // Dalvivik Test DE".
        assertEquals(cn + " QA Dalvivik Test DE", details.getSubjectCommonName() + " " + details.getSubjectOrgUnitName()
                + " " + details.getSubjectOrgName() + " " + details.getSubjectCountryName());
        // The certificate is self-signed, so the issuer's common name equals the subject's.
        assertEquals(cn, details.getIssuerCommonName());
        // The serial is a hex string; parsing it in base 16 must give the certificate's serial
        // number.
        assertEquals(cert.getSerialNumber(), new BigInteger(details.getSerial(), 16));
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded())) {
            // Builds the expected fingerprint as uppercase hex byte pairs joined by colons, with
            // no colon before the first pair, for example "0A:FF:…".
            sha1.append(sha1.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        assertEquals(sha1.toString(), details.getFingerPrint());
        Calendar notAfter = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        notAfter.setTime(cert.getNotAfter());
        // Only the not-after year and the GMT suffix are checked.
        assertTrue(details.getNotAfter(), details.getNotAfter().endsWith(notAfter.get(Calendar.YEAR) + " GMT"));
        assertArrayEquals(cert.getEncoded(), details.getDerEncoded());

        // Accepting the certificate for this host and port lets a new probe pass: there is no
        // error, and the version comes from the Server header.
        details.acceptForServer(host);
        probe = new ApplianceProbe(host, listener);
        probe.onPostExecute(probe.doInBackground());
        assertNull(result[1]);
        assertEquals("12.4", result[2]);
    }

    @Test
    public void socketsGetTheAppsProtocolsAndCiphers() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {new MCX509TrustManager()}, new SecureRandom());
        try (SSLSocket socket = (SSLSocket) new MCSSLSocketFactory(ctx).createSocket("127.0.0.1", server.getAddress().getPort())) {
            // Each enabled protocol and cipher suite must come from the app's lists in Util, and
            // at least one suite must stay enabled.
            assertTrue(Arrays.asList(Util.MCSSLProtocols).containsAll(Arrays.asList(socket.getEnabledProtocols())));
            assertTrue(Arrays.asList(Util.MCSSLCipherSuites).containsAll(Arrays.asList(socket.getEnabledCipherSuites())));
            assertFalse(socket.getEnabledCipherSuites().length == 0);
        }
    }

    @Test
    public void logonAgentPostsTheReplyAndReadsTheAuthenticator() throws Exception {
        // Trust is granted from the DER bytes directly, without a failed probe first.
        CertDetails.createFromDerEncoded(cert.getEncoded()).acceptForServer(host);
        LogonAgent agent = new LogonAgent(host, (byte) 0);
        agent.setLocation(new URI("https://" + host + "/__api__/logon/7"));

        Authenticator auth = agent.reqAuthentication(new AuthReply()).first;
        // An AuthReply with nothing set is sent as "{}", so unset fields are left out.
        assertEquals("{}", posted);
        assertEquals("IDS_AUTHENTICATION_TITLE", auth.getTitle());
        // A null messages value and a missing buttons key both come back as empty lists.
        assertTrue(auth.getMessages().isEmpty() && auth.getButtons().isEmpty());
        AuthPrompt user = auth.getFields().get(0);
        assertEquals("text,is-username IDS_USERNAME ann", user.getType() + " " + user.getPrompt() + " " + user.getText());

        AuthReply reply = new AuthReply();
        reply.setReplies(Arrays.asList("ann", "pw"));
        reply.setButton("ok");
        // The second element of the returned pair is the HTTP status.
        assertEquals(200, (int) agent.reqAuthentication(reply).second);
        // The reply is serialised with replies before button.
        assertEquals("{\"replies\":[\"ann\",\"pw\"],\"button\":\"ok\"}", posted);
    }
}
