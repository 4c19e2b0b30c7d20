package com.dalvivik.mobileconnect.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalvivik.mobileconnect.R;
import com.dalvivik.mobileconnect.dao.AppState;
import com.dalvivik.mobileconnect.dao.VPNConfiguration;
import com.dalvivik.sra.authentication.PasswordChangeDialog;
import com.dalvivik.sra.epc.SraRecurEPCThread;
import com.dalvivik.stub.appliance.Appliance;
import com.dalvivik.stub.appliance.Family;
import com.dalvivik.stub.host.DeviceKeyChain;
import com.dalvivik.stub.host.Host;
import com.dalvivik.workplace.ui.SraBrowserActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The SMA100/UTM sign-ins beyond a password, device registration and end point control, each started from the
 * Connection tab's switch against the appliance stand-in, whose settings decide what the user is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class SraSignInTest {
    private Appliance appliance;
    private HomeActivity home;
    private AppState state;

    @After
    public void tearDown() {
        // The app's service manager outlives the test: leave it disconnected, as the next test's app expects.
        if (home != null) {
            Jobs.turnOff(home);
        }
        // The app's own delayed work (a stop one second after a declined registration) ends in this test.
        Host.waitFor(() -> false, 1500);
        appliance.stop();
    }

    @Test
    public void oneTimePasswordIsAskedAgainWhenWrong() throws Exception {
        open(Family.SMA100, "alice", json -> account(json, "alice").addProperty("otp", "246810"));
        signIn("alice-pass");
        answer("OtpDialog", "Enter the one-time password sent to you:", "111111");
        answer("OtpDialog", "The one-time password is wrong. Enter it again:", "246810");
        connected();
    }

    /** A token without a PIN: the user sets one, signs in again with PIN and code, and gives the next code. */
    @Test
    public void rsaUserPinThenNextCode() throws Exception {
        open(Family.SMA100, "alice", json -> account(json, "alice").add("securid", json("['135790','246802']")));
        signIn("135790");
        DialogFragment pin = Jobs.await(home, "OtpDialog");
        assertEquals("Enter a new PIN of 4 to 8 digits:", text(pin, R.id.messageTextView));
        ((EditText) pin.getView().findViewById(R.id.pinEditText)).setText("2468");
        ((EditText) pin.getView().findViewById(R.id.pinConfirmEditText)).setText("2468");
        pin.getView().findViewById(R.id.loginButton).performClick();
        assertEquals("New PIN accepted. Wait for the token code to change, then sign in with your PIN and the code.",
                alert());
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.DEFAULT, 20000));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        signIn("2468135790");
        answer("RsaNextCodeDialog", "Wait for the token code to change, then enter the new code:", "246802");
        connected();
    }

    @Test
    public void radiusChallengeIsAnswered() throws Exception {
        open(Family.UTM, "alice", json -> account(json, "alice").add("radius",
                json("{'challenge':'Enter the code sent to your phone:','reply':'4321'}")));
        signIn("alice-pass");
        answer("RadiusHandshakeDialog", "Enter the code sent to your phone:", "4321");
        connected();
    }

    /** Signed in on another device: the user confirms, the appliance ends that session and keeps the new one. */
    @Test
    public void pendingSessionIsConfirmed() throws Exception {
        open(Family.SMA100, "alice", json -> account(json, "alice").addProperty("signedInElsewhere", true));
        assertEquals(1, appliance.sessionCount());
        signIn("alice-pass");
        assertEquals("alice is already signed in from another device. Sign in here and end that session?", alert());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        connected();
        assertEquals(1, appliance.sessionCount());
    }

    /** The password expires soon and may be changed: the user says yes and changes it while connected. */
    @Test
    public void expiringPasswordIsChangedWhenTheUserAgrees() throws Exception {
        open(Family.SMA100, "alice", json -> {
            account(json, "alice").addProperty("passwordExpiresInDays", 5);
            account(json, "alice").addProperty("mayChangePassword", true);
        });
        signIn("alice-pass");
        connected();
        Dialog warning = Jobs.await(home, "PasswordExpireAlertDialog").getDialog();
        assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().contains("5"));
        warning.findViewById(android.R.id.button1).performClick();
        changePassword("alice-pass", "alice-new");
        assertEquals(home.getString(R.string.authPasswordChangeSuccess),
                ((TextView) Jobs.await(home, "ErrorDialog").getDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(AppState.UiState.CONNECTED, state.getAppUIState());
    }

    /** The password has expired: it must be changed before the appliance lets the session be used. */
    @Test
    public void expiredPasswordMustBeChangedBeforeConnecting() throws Exception {
        open(Family.SMA100, "alice", json -> {
            account(json, "alice").addProperty("passwordExpiresInDays", -1);
            account(json, "alice").addProperty("mayChangePassword", true);
        });
        signIn("alice-pass");
        assertEquals(home.getString(R.string.authPasswordMustChange), changePassword("alice-pass", "alice-new"));
        connected();
    }

    /** The new password is confirmed with a keyboard's Enter key: it is changed once, and the user connects. */
    @Test
    public void expiredPasswordChangedWithTheEnterKeyConnects() throws Exception {
        open(Family.SMA100, "alice", json -> {
            account(json, "alice").addProperty("passwordExpiresInDays", -1);
            account(json, "alice").addProperty("mayChangePassword", true);
        });
        signIn("alice-pass");
        assertTrue(Host.waitFor(() -> Jobs.showing(home, "SraLoginActivity") instanceof PasswordChangeDialog, 20000));
        DialogFragment change = Jobs.showing(home, "SraLoginActivity");
        ((EditText) change.getView().findViewById(R.id.oldPasswordEditText)).setText("alice-pass");
        ((EditText) change.getView().findViewById(R.id.newPasswordEditText)).setText("alice-new");
        EditText again = change.getView().findViewById(R.id.newPasswordAgainEditText);
        again.setText("alice-new");
        again.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        again.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Host.pump();
        connected();
    }

    @Test
    public void expiredPasswordThatMayNotBeChangedIsRefused() throws Exception {
        open(Family.SMA100, "alice", json -> account(json, "alice").addProperty("passwordExpiresInDays", -1));
        signIn("alice-pass");
        assertEquals(home.getString(R.string.authPasswordMustChange), alert());
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.DEFAULT, 20000));
    }

    /** Declined, nothing connects; switched on again, the user registers the device and it connects. */
    @Test
    public void deviceRegistrationDeclinedThenAcceptedConnects() throws Exception {
        open(Family.SMA100, "alice", registration(5));
        signIn("alice-pass");
        Jobs.await(home, "PDAConfirmDialog").getView().findViewById(R.id.refuseButton).performClick();
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.DEFAULT, 20000));
        assertTrue(Host.waitFor(() -> appliance.sessionCount() == 0, 10000));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // The app stops its service one second after the decline.
        Host.waitFor(() -> false, 1500);
        signIn("alice-pass");
        DialogFragment pda = Jobs.await(home, "PDAConfirmDialog");
        assertEquals("The appliance records this device.", text(pda, R.id.pdaStatementTextView));
        pda.getView().findViewById(R.id.acceptButton).performClick();
        connected();
        assertEquals(1, appliance.sessionCount());
    }

    /** The appliance has no room for another device: its statement is shown and nothing connects. */
    @Test
    public void deviceRegistrationRefusedWhenTheApplianceIsFull() throws Exception {
        open(Family.SMA100, "alice", registration(0));
        signIn("alice-pass");
        assertEquals("No more devices can be registered (0 are).", alert());
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.DEFAULT, 20000));
    }

    /** The device meets an allow profile (its name escaped on the wire) and no deny profile. */
    @Test
    public void endPointControlProfileThatPassesConnects() throws Exception {
        String dir = Files.createTempDirectory("managed").toString();
        open(Family.SMA100, "alice", epc("{'allow':{'Corp: managed':['DIRECTORY,,@','OSVERSION,,>=,5.x']},"
                + "'deny':{'Rooted':['FILE,,@/su']}}", dir));
        signIn("alice-pass");
        connected();
    }

    /**
     * The allow profile asks for an antivirus product. The OESIS licence check refuses the app's placeholder key, so
     * no product is detected and the profile fails: the appliance's quarantine page, opened by the app, says why.
     */
    @Test
    public void endPointControlProfileThatFailsShowsWhy() throws Exception {
        open(Family.SMA100, "alice", epc("{'allow':{'Antivirus':['OPSWATAV,,,Acme,Acme Antivirus,>=,1.0']},"
                + "'showCustomMessage':true}", ""));
        signIn("alice-pass");
        Intent browser = browser();
        String page = browser.getStringExtra("url");
        assertEquals(appliance.url() + "/cgi-bin/epcquarantine?action=show", page);
        assertTrue(fetch(page, null), fetch(page, null).contains(
                "Profile Antivirus not met: OPSWATAV,,,Acme,Acme Antivirus,&gt;=,1.0."));
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.DEFAULT, 20000));
        assertTrue(Host.waitFor(() -> appliance.sessionCount() == 0, 10000));
    }

    /** The recurring check finds the device no longer compliant: the tunnel is ended and the user told why. */
    @Test
    public void recurringEndPointControlCheckDisconnects() throws Exception {
        Path badge = Files.createTempFile("badge", ".txt");
        open(Family.UTM, "alice", epc("{'allow':{'Badge':['FILE,,@']},'recurringPeriod':1}", badge.toString())
                .andThen(json -> json.getAsJsonObject("tunnel").addProperty("prefer", "WIREGUARD")));
        signIn("alice-pass");
        connected();
        Files.delete(badge);
        // A minute passes: the check thread's wait is cut short.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof SraRecurEPCThread) {
                ((SraRecurEPCThread) t).setEPCInterval(1);
                t.interrupt();
            }
        }
        assertEquals("VPN connection is disconnected by EPC policy", alert());
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.DEFAULT, 20000));
    }

    /** The appliance wants a client certificate: the user picks the one installed on the device. */
    @Test
    public void clientCertificateChosenByTheUserSignsIn() throws Exception {
        open(Family.SMA100, "alice", json -> {
            account(json, "alice").addProperty("certificate", true);
            json.add("clientCertificates", json("['client.crt']"));
        });
        DeviceKeyChain.install(Paths.get("stubs/host/client.p12"), "appliance");
        signIn("alice-pass");
        assertTrue(Host.waitFor(DeviceKeyChain::asking, 20000));
        DeviceKeyChain.choose("alice");
        connected();
    }

    /** The first sign-in: the profile holds only its server; the user picks the domain from the fetched list. */
    @Test
    public void firstSignInPicksTheFetchedDomain() throws Exception {
        open(Family.SMA100, null, json -> {});
        turnOn();
        DialogFragment login = Jobs.await(home, "SraLoginActivity");
        acceptCertificate();
        Spinner domains = login.getView().findViewById(R.id.domainSpinner);
        assertTrue(Host.waitFor(() -> domains.getCount() > 1 && "LocalDomain".equals(domains.getItemAtPosition(1)), 20000));
        domains.setSelection(1);
        ((EditText) login.getView().findViewById(R.id.usernameEditText)).setText("alice");
        ((EditText) login.getView().findViewById(R.id.passwordEditText)).setText("alice-pass");
        login.getView().findViewById(R.id.okButton).performClick();
        connected();
    }

    /** A SAML domain: the user signs in at the identity provider's page, and its result page calls the app's bridge. */
    @Test
    public void samlSignInCompletesThroughTheBrowser() throws Exception {
        open(Family.SMA100, "sam", json -> {
            json.getAsJsonArray("domains").add("Cloud");
            json.add("samlDomains", json("['Cloud']"));
            json.getAsJsonArray("accounts").add(json("{'username':'sam','password':'sam-pass','domain':'Cloud'}"));
        });
        turnOn();
        acceptCertificate();
        Intent intent = browser();
        assertTrue(intent.getBooleanExtra("SAMLRequest", false));
        SraBrowserActivity page = Robolectric.buildActivity(SraBrowserActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        String idp = shadow.getLastLoadedUrl();
        assertTrue(idp, idp.startsWith(appliance.url() + "/idp/sso?logon="));
        String consumer = fetch(idp, "logon=" + idp.replaceAll(".*logon=", "") + "&username=sam&password=sam-pass");
        shadow.getWebViewClient().onPageStarted(web, consumer, null);
        assertTrue(shadow.getLastLoadedUrl().contains("Android.onSubmit"));
        Object bridge = shadow.getJavascriptInterface("Android");
        Method onSubmit = bridge.getClass().getMethod("onSubmit", String.class);
        onSubmit.setAccessible(true);
        onSubmit.invoke(bridge, "");
        connected();
    }

    /** DUO: the user approves the push on the appliance's DUO page; the page's finish starts the app's polling. */
    @Test
    public void duoPushApprovedCompletesTheSignIn() throws Exception {
        open(Family.SMA100, "alice", json -> account(json, "alice").addProperty("duo", true));
        signIn("alice-pass");
        Intent intent = browser();
        assertTrue(intent.getBooleanExtra("DUORequest", false));
        SraBrowserActivity page = Robolectric.buildActivity(SraBrowserActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        String html = fetch(url.replaceAll("\\s", ""), null);
        assertTrue(html, html.contains("Duo_Init: approve the sign-in on your phone"));
        Matcher action = Pattern.compile("action='([^']*)'").matcher(html);
        assertTrue(action.find());
        fetch(appliance.url() + action.group(1), "");
        // A file the page offers is saved to Downloads and handed to a viewer through the app's FileProvider.
        // As on a device, external storage is mounted and holds Download, and the user has allowed writing to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(web).getDownloadListener().onDownloadStart(url, null, "attachment; filename=duo.html", "text/html", 0);
        assertTrue(Host.waitFor(() -> {
            Intent next = shadowOf(page).peekNextStartedActivity();
            if (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
                shadowOf(page).getNextStartedActivity();
            }
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        }, 10000));
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals("content", view.getData().getScheme());
        try (InputStream in = page.getContentResolver().openInputStream(view.getData())) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Duo_Init"));
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        connected();
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject account(JsonObject json, String name) {
        for (JsonElement e : json.getAsJsonArray("accounts")) {
            if (name.equals(e.getAsJsonObject().get("username").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Consumer<JsonObject> registration(int limit) {
        return json -> {
            account(json, "alice").addProperty("registerDevice", true);
            json.add("registration", json("{'statement':'The appliance records this device.','limit':" + limit + "}"));
        };
    }

    /** The "epc" section, @ standing for the given path. */
    private static Consumer<JsonObject> epc(String section, String dir) {
        return json -> json.add("epc", json(section.replace("@", dir)));
    }

    /** JSON written with ' for ". */
    private static JsonElement json(String text) {
        return JsonParser.parseString(text.replace('\'', '"'));
    }

    /** Starts the appliance (its settings as edited), a profile on it with this user name (if any), and the home screen. */
    private void open(Family family, String username, Consumer<JsonObject> edit) throws Exception {
        appliance = Jobs.appliance(family, edit);
        ContentValues v = new ContentValues();
        if (username != null) {
            v.put("username", username);
            v.put("domain", username.equals("sam") ? "Cloud" : "LocalDomain");
            v.put("samlauth", username.equals("sam") ? 1 : 0);
        }
        home = Jobs.office(appliance, family == Family.UTM ? VPNConfiguration.AppType.UTM : VPNConfiguration.AppType.SMA100, v);
        state = Jobs.state();
    }

    /** Turns the switch on and allows the VPN. */
    private void turnOn() {
        // The switch ignores a tap within 700 ms of the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.connectSwitch).performClick();
        Host.pump();
        ShadowActivity.IntentForResult consent = shadowOf(home).getNextStartedActivityForResult();
        ShadowVpnService.setPrepareResult(null);
        if (consent != null) {
            shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
    }

    private void acceptCertificate() {
        Jobs.await(home, "CertDialog").getDialog().findViewById(R.id.acceptButton).performClick();
    }

    /** Turns the switch on and signs in with this password (accepting the appliance's certificate the first time). */
    private void signIn(String password) {
        turnOn();
        DialogFragment login = Jobs.await(home, "SraLoginActivity");
        Jobs.awaitDomains(home, login);
        ((EditText) login.getView().findViewById(R.id.passwordEditText)).setText(password);
        login.getView().findViewById(R.id.okButton).performClick();
        Host.pump();
    }

    /** Answers the password prompt shown with this tag, after checking the appliance's question. */
    private void answer(String tag, String question, String reply) {
        assertTrue(Host.waitFor(() -> Jobs.showing(home, tag) != null && question.equals(text(Jobs.showing(home, tag),
                R.id.messageTextView)), 20000));
        DialogFragment prompt = Jobs.showing(home, tag);
        ((EditText) prompt.getView().findViewById(R.id.passwordEditText)).setText(reply);
        prompt.getView().findViewById(R.id.loginButton).performClick();
        Host.pump();
    }

    /** Changes the password in the change dialog; gives the dialog's message. */
    private String changePassword(String old, String next) {
        assertTrue(Host.waitFor(() -> Jobs.showing(home, "SraLoginActivity") instanceof PasswordChangeDialog, 20000));
        DialogFragment change = Jobs.showing(home, "SraLoginActivity");
        String message = text(change, R.id.messageTextView);
        ((EditText) change.getView().findViewById(R.id.oldPasswordEditText)).setText(old);
        ((EditText) change.getView().findViewById(R.id.newPasswordEditText)).setText(next);
        ((EditText) change.getView().findViewById(R.id.newPasswordAgainEditText)).setText(next);
        change.getView().findViewById(R.id.loginButton).performClick();
        Host.pump();
        return message;
    }

    private void connected() {
        assertTrue(Host.waitFor(() -> state.getAppUIState() == AppState.UiState.CONNECTED, 30000));
    }

    /** The message of the alert the app shows. */
    private static String alert() {
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog()
                .isShowing() && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null, 20000));
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The browser activity the app starts. */
    private static Intent browser() {
        Intent[] browser = new Intent[1];
        assertTrue(Host.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(SraBrowserActivity.class.getName())) {
                    browser[0] = i;
                    return true;
                }
            }
            return false;
        }, 20000));
        return browser[0];
    }

    private static String text(DialogFragment d, int id) {
        return ((TextView) d.getView().findViewById(id)).getText().toString();
    }

    /** What a browser gets from the appliance for this URL (a form posted if given): the page, or where it redirects. */
    private static String fetch(String url, String form) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/appliance/appliance.p12"))) {
            store.load(in, "appliance".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() == 302) {
            return c.getHeaderField("Location");
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
