/*
 * Stand-in for the VPN appliance (see Appliance.java), SMA100/UTM part: signing in (POST /cgi-bin/userLogin and the
 * steps that follow a password), device registration and end point control, answered from the settings file and the
 * appliance's state (sessions, challenges, PINs, registered devices, the last end point control failure).
 *
 * Keys of an account (settings "accounts"), each optional:
 *   "otp": "<code>"                      a one-time password follows the password (X-NE-tf 1, POST /cgi-bin/otpLogin)
 *   "securid": ["<code>", "<next code>"] RSA SecurID token: the password is the user's PIN followed by the code; while
 *                                        the user has no PIN the code alone asks for a new one (X-NE-tf 2); PIN and
 *                                        code then ask for the next code (X-NE-tf 4)
 *   "radius": {"challenge": "<text>", "reply": "<answer>"}  a RADIUS challenge follows the password (X-NE-tf 5)
 *   "duo": true                          a DUO push follows the password (X-NE-tf 7, X-MC-logonid); the page under
 *                                        /__api__/v1/logon/<id>/ that carries ?serverreply= holds the approve form
 *   "passwordExpiresInDays": n, "mayChangePassword": true|false   X-NE-pwdexpdays / X-NE-maychangepwd; -1: the
 *                                        password must be changed (POST /cgi-bin/loginChangePass) before the session works
 *   "signedInElsewhere": true            the account has a session from the start; signing in again asks to end it
 *                                        (X-NE-pendingId)
 *   "registerDevice": true               the device must be registered first (X-NE-pda, POST /cgi-bin/registerDevice)
 *   "certificate": true                  the password alone is refused: the account signs in over a TLS connection
 *                                        whose client certificate is named CN=<user name> (POST /cert-bin/certVerifyLogin)
 * Sections: "registration": {"statement": "<text shown to the user>", "limit": <devices>};
 *   "epc": {"allow": {"<profile>": ["<literal>", ...]}, "deny": {...}, "recurringPeriod": <minutes>,
 *           "showCustomMessage": true|false, "logDetail": true|false}   (a device passes when it meets one allow
 *           profile, if there are any, and no deny profile; GET /cgi-bin/epcquarantine shows the last failure);
 *   "samlDomains": ["<domain>"]          their accounts sign in at this appliance's identity provider page /idp/sso;
 *   "clientCertificates": ["<file>"]     the client certificates (PEM, beside the settings or in stubs/appliance) the
 *                                        appliance trusts; with them it asks every TLS client for a certificate.
 * A session whose sign-in has steps left (one-time password, password change, registration) serves nothing else.
 */
package com.dalvivik.stub.appliance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

final class SraSignIn {
    private final Appliance a;
    /** Sessions whose sign-in has steps left ("otp", "change", "register"), by swap id. */
    private final Map<String, Deque<String>> waiting = new ConcurrentHashMap<>();
    private final Map<String, Appliance.Session> held = new ConcurrentHashMap<>();
    /** Open challenges (RSA PIN, next code, RADIUS) by the X-NE-rsastate they were sent with; sign-ins waiting for
     *  the user to end another session by X-NE-pendingId; SAML and DUO logons by id. */
    private final Map<String, Step> challenges = new ConcurrentHashMap<>();
    private final Map<String, Step> pending = new ConcurrentHashMap<>();
    private final Map<String, Step> logons = new ConcurrentHashMap<>();
    /** PINs the RSA users have set, by user name; the device each waiting registration is about, by swap id. */
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private volatile String lastEpcFailure = "";

    /** An account in the middle of signing in (SAML: and the domain it signs in to). */
    private static final class Step {
        final String kind;
        JsonObject account;
        String domain;
        boolean done;

        Step(String kind, JsonObject account) {
            this.kind = kind;
            this.account = account;
        }
    }

    SraSignIn(Appliance a) {
        this.a = a;
        if (a.family == Family.SMA1000) {
            return;
        }
        for (JsonElement e : Appliance.array(a.settings, "accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (Appliance.flag(account, "signedInElsewhere", false)) {
                Appliance.Session s = new Appliance.Session(a.newId(48, false));
                s.account = account;
                a.sessions.put(s.id, s);
            }
        }
    }

    /** Answers the request if it belongs to signing in, registration or end point control; tells whether it did. */
    boolean handle(Appliance.Request r) throws IOException {
        String p = r.path;
        if (p.equals("/cgi-bin/userLogin") && "POST".equals(r.method)) {
            userLogin(r);
        } else if (p.equals("/cert-bin/certVerifyLogin")) {
            certificateLogin(r);
        } else if (p.equals("/cgi-bin/otpLogin")) {
            otpLogin(r);
        } else if (p.equals("/cgi-bin/loginChangePass")) {
            changePassword(r);
        } else if (p.equals("/cgi-bin/registerDevice")) {
            registerDevice(r);
        } else if (p.equals("/cgi-bin/sslvpnclient") && r.query.containsKey("getepcprofiles")) {
            epcProfiles(r);
        } else if (p.equals("/cgi-bin/epcs")) {
            epcResult(r);
        } else if (p.equals("/cgi-bin/epcquarantine")) {
            a.reply(r.ex, 200, "text/html", "<html><body><h1>End point control</h1><p>"
                    + Appliance.html(lastEpcFailure) + "</p></body></html>\n");
        } else if (p.startsWith("/__api__/v1/logon")) {
            logonApi(r);
        } else if (p.equals("/idp/sso")) {
            identityProvider(r);
        } else {
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------ password and challenges

    private void userLogin(Appliance.Request r) throws IOException {
        Map<String, String> f = r.form();
        if (f.containsKey("state")) {
            challengeReply(r, f);
            return;
        }
        String pendingId = r.header("X-NE-pendingId");
        if (pendingId != null) {
            Step st = pending.remove(pendingId);
            if (st == null || !pendingId.equals(f.get("pendingId"))) {
                refuse(r, "The sign-in to confirm has expired");
                return;
            }
            for (Appliance.Session s : a.sessions.values()) {
                if (s.account == st.account) {
                    a.endSession(s);
                }
            }
            signIn(r, st.account, false);
            return;
        }
        String username = f.getOrDefault("username", "");
        String password = f.getOrDefault("password", "");
        String domain = f.getOrDefault("domain", "");
        if (Appliance.list(a.settings, "samlDomains").contains(domain)) {
            a.reply(r.ex, 200, "text/html", "", "X-NE-saml", "authType:SAML");
            return;
        }
        JsonObject token = byName(username, domain);
        if (token != null && token.has("securid")) {
            List<String> codes = Appliance.list(token, "securid");
            String pin = pins.get(username);
            if (pin == null && password.equals(codes.get(0))) {
                challenge(r, new Step("pin", token), "2", "Enter a new PIN of 4 to 8 digits:");
            } else if (pin != null && password.equals(pin + codes.get(0))) {
                challenge(r, new Step("next", token), "4",
                        "Wait for the token code to change, then enter the new code:");
            } else {
                refuse(r, "Login failed - Incorrect username/password");
            }
            return;
        }
        JsonObject account = a.findAccount(username, password, domain);
        if (account == null) {
            refuse(r, "Login failed - Incorrect username/password");
        } else if (Appliance.flag(account, "certificate", false)) {
            refuse(r, "Unable to verify client certificate");
        } else if (account.has("radius")) {
            challenge(r, new Step("radius", account), "5",
                    Appliance.str(Appliance.obj(account, "radius"), "challenge", ""));
        } else if (Appliance.flag(account, "duo", false)) {
            String id = a.newId(16, true);
            logons.put(id, new Step("duo", account));
            a.reply(r.ex, 200, "text/html", "", "X-NE-tf", "7", "X-MC-logonid", id,
                    "X-NE-message", "Duo_Init: approve the sign-in on your phone");
        } else if ("true".equals(r.header("X-NE-SESSIONPROMPT")) && hasSession(account)) {
            String id = a.newId(12, true);
            pending.put(id, new Step("pending", account));
            a.reply(r.ex, 200, "text/html", "", "X-NE-pendingId", id, "X-NE-message",
                    username + " is already signed in from another device. Sign in here and end that session?");
        } else {
            signIn(r, account, false);
        }
    }

    /** A sign-in over a connection that presented a client certificate: it must name the account's user. */
    private void certificateLogin(Appliance.Request r) throws IOException {
        Map<String, String> f = r.form();
        String username = f.getOrDefault("username", "");
        JsonObject account = a.findAccount(username, f.getOrDefault("password", ""), f.getOrDefault("domain", ""));
        String subject = null;
        try {
            subject = ((X509Certificate) ((HttpsExchange) r.ex).getSSLSession().getPeerCertificates()[0])
                    .getSubjectX500Principal().getName();
        } catch (SSLPeerUnverifiedException e) {
            // no certificate: refused below
        }
        if (subject == null) {
            refuse(r, "Unable to verify client certificate");
        } else if (account == null || !subject.equals("CN=" + username)) {
            refuse(r, "Login failed - the certificate does not belong to " + username);
        } else {
            signIn(r, account, false);
        }
    }

    /** Trust in the client certificates of the settings, or null when there are none. */
    TrustManager[] clientTrust(Path settingsDir) throws Exception {
        List<String> files = Appliance.list(a.settings, "clientCertificates");
        if (files.isEmpty()) {
            return null;
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        for (String name : files) {
            Path file = settingsDir.resolve(name);
            if (!Files.exists(file)) {
                file = Paths.get("stubs", "appliance", name);
            }
            try (InputStream in = Files.newInputStream(file)) {
                store.setCertificateEntry(name, CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        return tmf.getTrustManagers();
    }

    private void challenge(Appliance.Request r, Step st, String tf, String message) throws IOException {
        String state = a.newId(12, true);
        challenges.put(state, st);
        a.reply(r.ex, 200, "text/html", "", "X-NE-tf", tf, "X-NE-message", message, "X-NE-rsastate", state);
    }

    private void challengeReply(Appliance.Request r, Map<String, String> f) throws IOException {
        Step st = challenges.remove(f.getOrDefault("pstate", ""));
        if (st == null) {
            a.reply(r.ex, 200, "text/html", "", "X-NE-tfresult", "2", "X-NE-message", "The challenge has expired");
            return;
        }
        String user = Appliance.str(st.account, "username", "");
        List<String> codes = Appliance.list(st.account, "securid");
        if (st.kind.equals("radius") && "RADIUSCHALLENGE".equals(f.get("state"))) {
            if (Appliance.str(Appliance.obj(st.account, "radius"), "reply", "").equals(f.get("radiusReply"))) {
                signIn(r, st.account, true);
                return;
            }
        } else if (st.kind.equals("pin") && f.containsKey("reply")) {
            String pin = f.get("reply");
            if (pin.equals(f.get("rereply")) && pin.matches("[0-9]{4,8}")) {
                pins.put(user, pin);
                a.reply(r.ex, 200, "text/html", "", "X-NE-tfresult", "0", "X-NE-message",
                        "New PIN accepted. Wait for the token code to change, then sign in with your PIN and the code.");
            } else {
                challenge(r, st, "2", "The PIN must be 4 to 8 digits. Enter a new PIN:");
            }
            return;
        } else if (st.kind.equals("next") && f.containsKey("nextcode")) {
            if (codes.size() > 1 && codes.get(1).equals(f.get("nextcode"))) {
                signIn(r, st.account, true);
                return;
            }
        }
        a.reply(r.ex, 200, "text/html", "", "X-NE-tfresult", "2", "X-NE-message", "Login failed - wrong response");
    }

    /** Makes the account's session; it serves once the steps its settings ask for (OTP, change, registration) are done. */
    private void signIn(Appliance.Request r, JsonObject account, boolean afterChallenge) throws IOException {
        Appliance.Session s = new Appliance.Session(a.newId(48, false));
        s.account = account;
        Deque<String> steps = new ArrayDeque<>();
        if (account.has("otp")) {
            steps.add("otp");
        }
        if (Appliance.num(account, "passwordExpiresInDays", Integer.MAX_VALUE) == -1) {
            steps.add("change");
        }
        if (Appliance.flag(account, "registerDevice", false)) {
            steps.add("register");
        }
        List<String> h = new ArrayList<>(List.of("Set-Cookie", "swap=" + s.id + "; path=/; secure"));
        if ("otp".equals(steps.peek())) {
            h.addAll(List.of("X-NE-tf", "1", "X-NE-message", "Enter the one-time password sent to you:"));
        } else {
            if (afterChallenge) {
                h.addAll(List.of("X-NE-tf", "0", "X-NE-tfresult", "0"));
            }
            nextStepHeaders(account, steps, h);
        }
        hold(s, steps);
        a.reply(r.ex, 200, "text/html", "<html><body>Welcome</body></html>\n", h.toArray(new String[0]));
    }

    /** The headers that tell the client the password's expiry and the steps left after the first one is done. */
    private void nextStepHeaders(JsonObject account, Deque<String> steps, List<String> h) {
        if (account.has("passwordExpiresInDays")) {
            h.addAll(List.of("X-NE-pwdexpdays", String.valueOf(Appliance.num(account, "passwordExpiresInDays", 0)),
                    "X-NE-maychangepwd", Appliance.flag(account, "mayChangePassword", false) ? "1" : "0"));
        }
        if (steps.contains("register")) {
            h.addAll(List.of("X-NE-pda", "pdarequired"));
        }
    }

    private void hold(Appliance.Session s, Deque<String> steps) {
        if (steps.isEmpty()) {
            a.sessions.put(s.id, s);
        } else {
            waiting.put(s.id, steps);
            held.put(s.id, s);
        }
    }

    /** The held session of the request's swap cookie whose next step is this one, or null. */
    private Appliance.Session heldAt(Appliance.Request r, String step) {
        for (String id : r.cookies("swap")) {
            Deque<String> steps = waiting.get(id);
            if (steps != null && step.equals(steps.peek())) {
                return held.get(id);
            }
        }
        return null;
    }

    private void stepDone(Appliance.Session s) {
        Deque<String> steps = waiting.get(s.id);
        steps.poll();
        if (steps.isEmpty()) {
            waiting.remove(s.id);
            held.remove(s.id);
            a.sessions.put(s.id, s);
        }
    }

    private void otpLogin(Appliance.Request r) throws IOException {
        Appliance.Session s = heldAt(r, "otp");
        if (s == null) {
            a.reply(r.ex, 200, "text/html", "", "X-NE-tfresult", "2", "X-NE-message", "No sign-in waits for a code");
            return;
        }
        if (!Appliance.str(s.account, "otp", "").equals(r.form().get("password"))) {
            a.reply(r.ex, 200, "text/html", "", "X-NE-tfresult", "1", "X-NE-message",
                    "The one-time password is wrong. Enter it again:");
            return;
        }
        stepDone(s);
        List<String> h = new ArrayList<>(List.of("X-NE-tfresult", "0"));
        nextStepHeaders(s.account, waiting.getOrDefault(s.id, new ArrayDeque<>()), h);
        a.reply(r.ex, 200, "text/html", "", h.toArray(new String[0]));
    }

    private void changePassword(Appliance.Request r) throws IOException {
        Map<String, String> f = r.form();
        JsonObject account = a.findAccount(f.getOrDefault("username", ""), f.getOrDefault("oldPass", ""),
                f.getOrDefault("domain", ""));
        String next = f.getOrDefault("newPass1", "");
        String message = null;
        if (account == null) {
            message = "The old password is wrong.";
        } else if (next.isEmpty() || !next.equals(f.get("newPass2")) || next.equals(f.get("oldPass"))) {
            message = "The new password must be new and typed the same twice.";
        }
        if (message != null) {
            a.reply(r.ex, 200, "text/html", "", "X-PWD-change", "1", "X-NE-message", message);
            return;
        }
        account.addProperty("password", next);
        account.remove("passwordExpiresInDays");
        Appliance.Session s = heldAt(r, "change");
        if (s != null) {
            stepDone(s);
        }
        a.reply(r.ex, 200, "text/html", "", "X-PWD-change", "0");
    }

    private boolean hasSession(JsonObject account) {
        for (Appliance.Session s : a.sessions.values()) {
            if (s.account == account) {
                return true;
            }
        }
        return false;
    }

    private JsonObject byName(String username, String domain) {
        for (JsonElement e : Appliance.array(a.settings, "accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (Appliance.str(account, "username", "").equals(username) && a.domainOf(account).equals(domain)) {
                return account;
            }
        }
        return null;
    }

    private void refuse(Appliance.Request r, String message) throws IOException {
        a.reply(r.ex, 200, "text/html", "<html><body>Login failed</body></html>\n", "X-NE-message", message);
    }

    // ------------------------------------------------------------------ device registration

    private void registerDevice(Appliance.Request r) throws IOException {
        Appliance.Session s = heldAt(r, "register");
        JsonObject reg = Appliance.obj(a.settings, "registration");
        if (s == null) {
            a.reply(r.ex, 200, "text/plain", "pdaStatement=No sign-in waits for a registration\n", "X-NE-pda", "rejected");
            return;
        }
        Map<String, String> f = r.form();
        if ("register".equals(f.get("pdaAction"))) {
            // The client sends the Base64 text as it is, not form-encoded: read it raw.
            String raw = r.body.replaceAll("^.*pdajson=", "").replaceAll("&.*$", "");
            JsonObject info = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(raw),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String device = Appliance.str(info, "deviceid", "");
            if (a.registeredDevices.contains(device)) {
                approved(r, s);
            } else if (a.registeredDevices.size() >= Appliance.num(reg, "limit", Integer.MAX_VALUE)) {
                waiting.remove(s.id);
                held.remove(s.id);
                a.reply(r.ex, 200, "text/plain", "pdaStatement=No more devices can be registered ("
                        + a.registeredDevices.size() + " are).\n", "X-NE-pda", "full");
            } else {
                devices.put(s.id, device);
                a.reply(r.ex, 200, "text/plain", "pdaStatement=" + Appliance.str(reg, "statement", "") + "\n",
                        "X-NE-pda", "new");
            }
        } else if ("accept".equals(f.get("pdaResult")) && devices.containsKey(s.id)) {
            a.registeredDevices.add(devices.remove(s.id));
            approved(r, s);
        } else {
            devices.remove(s.id);
            waiting.remove(s.id);
            held.remove(s.id);
            a.reply(r.ex, 200, "text/plain", "pdaStatement=The device was not registered.\n", "X-NE-pda", "declined");
        }
    }

    private void approved(Appliance.Request r, Appliance.Session s) throws IOException {
        stepDone(s);
        List<String> h = new ArrayList<>(List.of("X-NE-pda", "approved"));
        nextStepHeaders(s.account, new ArrayDeque<>(), h);
        a.reply(r.ex, 200, "text/plain", "pdaStatement=The device is registered.\n", h.toArray(new String[0]));
    }

    // ------------------------------------------------------------------ end point control

    private void epcProfiles(Appliance.Request r) throws IOException {
        if (a.or403(r, a.swapSession(r)) == null) {
            return;
        }
        JsonObject epc = Appliance.obj(a.settings, "epc");
        int period = Appliance.num(epc, "recurringPeriod", 0);
        a.reply(r.ex, 200, "text/plain", "X-NE-sslvpnnac-allow: " + profileSet(Appliance.obj(epc, "allow")) + "\n"
                + "X-NE-sslvpnnac-deny: " + profileSet(Appliance.obj(epc, "deny")) + "\n"
                + "X-NE-recurring-mode: " + (period > 0 ? 1 : 0) + "\nX-NE-recurring-period: " + period + "\n"
                + "X-NE-log-detail-message: " + (Appliance.flag(epc, "logDetail", false) ? 1 : 0) + "\n"
                + "X-NE-show-custom-message: " + (Appliance.flag(epc, "showCustomMessage", false) ? 1 : 0) + "\n");
    }

    /** {name:[literal;literal]|name:[literal]}, the separators within names and literals escaped with '\'. */
    private static String profileSet(JsonObject profiles) {
        StringBuilder sb = new StringBuilder("{");
        for (String name : profiles.keySet()) {
            sb.append(sb.length() > 1 ? "|" : "").append(escape(name)).append(":[");
            List<String> literals = Appliance.list(profiles, name);
            for (int i = 0; i < literals.size(); i++) {
                sb.append(i > 0 ? ";" : "").append(escape(literals.get(i)));
            }
            sb.append("]");
        }
        return sb.append("}").toString();
    }

    private static String escape(String s) {
        return s.replaceAll("([{\\[:;|\\\\\\]}])", "\\\\$1");
    }

    /** Parses a profile set as profileSet writes it: name to its literals. */
    private static Map<String, List<String>> parseSet(String set) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (set == null || set.length() < 2) {
            return m;
        }
        StringBuilder cur = new StringBuilder();
        String name = null;
        List<String> literals = null;
        for (int i = 1; i < set.length() - 1; i++) {
            char c = set.charAt(i);
            if (c == '\\' && i + 1 < set.length() - 1) {
                cur.append(set.charAt(++i));
            } else if (c == ':' && name == null) {
                name = cur.toString();
                literals = new ArrayList<>();
                m.put(name, literals);
                cur.setLength(0);
                i++; // '['
            } else if ((c == ';' || c == ']') && literals != null) {
                if (cur.length() > 0) {
                    literals.add(cur.toString());
                }
                cur.setLength(0);
                if (c == ']') {
                    name = null;
                    literals = null;
                }
            } else if (c != '|' || name != null) {
                cur.append(c);
            }
        }
        return m;
    }

    private void epcResult(Appliance.Request r) throws IOException {
        if (a.or403(r, a.swapSession(r)) == null) {
            return;
        }
        Map<String, String> f = r.form();
        JsonObject epc = Appliance.obj(a.settings, "epc");
        Map<String, List<String>> allowSent = parseSet(f.get("epcallow"));
        Map<String, List<String>> denySent = parseSet(f.get("epcdeny"));
        String failure = null;
        for (String name : Appliance.obj(epc, "deny").keySet()) {
            List<String> found = denySent.get(name);
            if (found == null || !found.isEmpty()) {
                failure = "Denied by profile " + name + ": " + (found == null ? "not checked" : String.join("; ", found));
            }
        }
        JsonObject allow = Appliance.obj(epc, "allow");
        if (failure == null && allow.size() > 0) {
            failure = "";
            for (String name : allow.keySet()) {
                List<String> missing = allowSent.get(name);
                if (missing != null && missing.isEmpty()) {
                    failure = null;
                    break;
                }
                failure += (failure.isEmpty() ? "" : " ") + "Profile " + name + " not met: "
                        + (missing == null ? "not checked" : String.join("; ", missing)) + ".";
            }
        }
        if (failure == null) {
            a.reply(r.ex, 200, "text/plain", "X-NE-epcret: pass\n");
        } else {
            lastEpcFailure = failure;
            a.reply(r.ex, 200, "text/plain", "X-NE-epcret: fail\nX-NE-epcmsg: " + failure + "\n");
        }
    }

    // ------------------------------------------------------------------ SAML and DUO logons

    private void logonApi(Appliance.Request r) throws IOException {
        String[] parts = r.path.substring("/__api__/v1/logon".length()).split("/");
        String id = parts.length > 1 ? parts[1] : "";
        String what = parts.length > 2 ? parts[2] : "";
        Step st = logons.get(id);
        JsonObject o = new JsonObject();
        if (id.isEmpty()) {
            id = a.newId(16, true);
            logons.put(id, new Step("saml", null));
            o.addProperty("logonid", id);
        } else if (id.equals("logout") || what.equals("logout")) {
            Appliance.Session s = a.swapSession(r);
            if (s != null) {
                a.endSession(s);
            }
            logons.remove(id);
        } else if (st == null) {
            o.addProperty("status", "failure");
            o.addProperty("message", "Unknown logon");
        } else if (what.equals("authenticate")) {
            st.domain = r.query.get("domainName");
            o.addProperty("location", Base64.getEncoder().encodeToString(
                    (a.url() + "/idp/sso?logon=" + id).getBytes(StandardCharsets.UTF_8)));
        } else if (what.equals("status")) {
            if (!st.done) {
                o.addProperty("status", st.kind.equals("duo") ? "needChallenge" : "failure");
                o.addProperty("message", "The sign-in is not complete");
            } else {
                logons.remove(id);
                Appliance.Session s = new Appliance.Session(a.newId(48, false));
                s.account = st.account;
                a.sessions.put(s.id, s);
                o.addProperty("status", "success");
                a.json(r.ex, 200, o, "Set-Cookie", "swap=" + s.id + "; path=/; secure");
                return;
            }
        } else if (st.kind.equals("duo") && r.query.containsKey("serverreply")) {
            a.reply(r.ex, 200, "text/html", "<html><body><p>" + Appliance.html(new String(Base64.getMimeDecoder().decode(
                    r.query.get("serverreply").replace(' ', '+')), StandardCharsets.UTF_8)) + "</p><form method='post' action='"
                    + r.path.replaceAll("/[^/]*$", "/approve") + "'><button>Approve</button></form></body></html>\n");
            return;
        } else if (st.kind.equals("duo") && what.equals("approve") && "POST".equals(r.method)) {
            st.done = true;
            a.reply(r.ex, 200, "text/html", "<html><body>Approved</body></html>\n");
            return;
        } else {
            a.reply(r.ex, 404, "text/html", "<html><body>Not Found</body></html>\n");
            return;
        }
        a.json(r.ex, 200, o);
    }

    /** The identity provider's sign-in page of a SAML logon; a good password sends the browser to the consumer. */
    private void identityProvider(Appliance.Request r) throws IOException {
        Map<String, String> f = "POST".equals(r.method) ? r.form() : r.query;
        Step st = logons.get(f.getOrDefault("logon", ""));
        if (st != null && "POST".equals(r.method)) {
            JsonObject account = a.findAccount(f.getOrDefault("username", ""), f.getOrDefault("password", ""),
                    st.domain);
            if (account != null) {
                st.account = account;
                st.done = true;
                a.reply(r.ex, 302, "text/html", "", "Location",
                        a.url() + "/__api__/v1/logon/" + f.get("logon") + "/saml2ssoconsumer");
                return;
            }
        }
        a.reply(r.ex, st == null ? 404 : 200, "text/html", "<html><body><form method='post' action='/idp/sso'>"
                + "<input type='hidden' name='logon' value='" + Appliance.html(f.getOrDefault("logon", "")) + "'>"
                + "<input name='username'><input type='password' name='password'><button>Sign in</button>"
                + "</form></body></html>\n");
    }
}
