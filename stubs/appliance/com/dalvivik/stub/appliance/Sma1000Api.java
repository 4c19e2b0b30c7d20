/*
 * Stand-in for the VPN appliance (see Appliance.java), SMA1000 family: the REST calls under /__api__/ that
 * com.dalvivik.connect.api.LogonAgent / AuthAPI make, answered from settings.json ("sma1000" and "accounts",
 * "network", "domains") and the logons' state. JSON names are those of the app's Gson classes in connect.api.
 *
 *   GET    /__api__/Version                  sma1000.versions, sma1000.defaultVersion
 *   GET    /__api__/config/realms            sma1000.realms -> [{name, is_default, method, is_device_vpn}]
 *   POST   /__api__/logon {"name":realm}     new logon (hex id); Location: /__api__/logon/<id>; 404 unknown realm
 *   GET    {loc}/agentinfo                   template {key: ""} of sma1000.agentinfo
 *   POST   {loc}/agentinfo                   answers; 400 unless every key asked is answered
 *   POST   {loc}/authenticate                realm.rounds, one per round: the fields' "check" names the account
 *                                            attribute the answer must equal; a wrong answer repeats the round
 *                                            with realm.refusal as an "error" message; after the last round
 *                                            {"authenticated":true}, with the messages and buttons of realm.notice
 *                                            if it has one
 *   GET    {loc}/interrogation               realm.zone.checks as zone_interrogation_list, sma1000.dependenceFile
 *   POST   {loc}/interrogation               zone by the results (all checks true -> zone.command, else
 *                                            zone.failCommand); registerDeviceState PDA_MUST_REGISTER when
 *                                            zone.registerDevice and the equipmentID is not registered yet
 *   PATCH  {loc}/interrogation               {"registerDeviceResult":bool}: true registers the equipmentID
 *   GET    {loc}/state                       takes a licence (sma1000.licenses; 503 when none is free) and answers
 *                                            sma1000.state with realm, user, community and zone; 403 before the
 *                                            logon is authenticated, interrogated, allowed and registered
 *   GET    {loc}/endpoints                   sma1000.endpoints (appliance defaults to this server)
 *   GET    {loc}/bookmarks                   sma1000.bookmarks ({"system":[...],"user":[...]}) of the settings file as it
 *                                            is at the request
 *   GET    /workplace/access/exec/webifierrdp?webifierId=<id>&host=<h>&port=<p>&res=<W>x<H>
 *   GET    /workplace/access/exec/webifierica?webifierId=<id>[&apd=<app>]&host=<h>&port=<p>&port2=<p2>
 *                                            the .rdp / .ica file of that rdp:// / citrix:// bookmark, for the
 *                                            address the client asks, with the bookmark's display, startup
 *                                            application and single sign-on user ("forward": the signed-in
 *                                            account); Cookie EXTRAWEB_ID=<logonid> of a licensed logon, else 403
 *   GET    {loc}/license, POST {loc}/license {licensed, release, destroy_connections, status}; release frees it
 *   DELETE {loc}                             ends the logon (licence, tunnel) -> {}
 *   GET    {loc}/tunnel                      the engine's tunnel (Appliance.holdTunnel); 403 unless licensed
 * Every {loc} call names a logon; an unknown one gets 404, one not far enough 403.
 */
package com.dalvivik.stub.appliance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.dalvivik.stub.appliance.Appliance.array;
import static com.dalvivik.stub.appliance.Appliance.flag;
import static com.dalvivik.stub.appliance.Appliance.list;
import static com.dalvivik.stub.appliance.Appliance.num;
import static com.dalvivik.stub.appliance.Appliance.obj;
import static com.dalvivik.stub.appliance.Appliance.str;

class Sma1000Api {
    private static final String LOGON = "/__api__/logon";
    private static final String WEBIFIER = "/workplace/access/exec/";
    private final Appliance a;

    Sma1000Api(Appliance appliance) {
        this.a = appliance;
    }

    private JsonObject conf() {
        return obj(a.settings, "sma1000");
    }

    private JsonObject realm(String name) {
        for (JsonElement e : array(conf(), "realms")) {
            if (str(e.getAsJsonObject(), "name", "").equals(name)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject body(Appliance.Request r) {
        try {
            JsonElement e = JsonParser.parseString(r.body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException ex) {
            return new JsonObject();
        }
    }

    private void status(Appliance.Request r, int code, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        a.json(r.ex, code, o);
    }

    void handle(Appliance.Request r) throws Exception {
        String path = r.path;
        if (path.equals("/__api__/Version") && r.method.equals("GET")) {
            JsonObject o = new JsonObject();
            o.add("availableVersions", array(conf(), "versions"));
            o.add("defaultVersion", conf().has("defaultVersion") ? conf().get("defaultVersion") : JsonNull.INSTANCE);
            a.json(r.ex, 200, o);
        } else if (path.equals("/__api__/config/realms") && r.method.equals("GET")) {
            JsonArray realms = new JsonArray();
            for (JsonElement e : array(conf(), "realms")) {
                JsonObject src = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("name", str(src, "name", ""));
                o.addProperty("is_default", flag(src, "default", false));
                o.addProperty("method", num(src, "method", 0));
                o.addProperty("is_device_vpn", flag(src, "deviceVpn", false));
                realms.add(o);
            }
            a.json(r.ex, 200, realms);
        } else if (path.startsWith(WEBIFIER) && r.method.equals("GET")) {
            webifierFile(r, path.substring(WEBIFIER.length()));
        } else if (path.equals(LOGON) && r.method.equals("POST")) {
            startLogon(r);
        } else if (path.startsWith(LOGON + "/")) {
            String rest = path.substring(LOGON.length() + 1);
            int slash = rest.indexOf('/');
            String id = slash < 0 ? rest : rest.substring(0, slash);
            String call = slash < 0 ? "" : rest.substring(slash + 1);
            Appliance.Session s = a.sessions.get(id);
            if (s == null || s.realm == null || !s.alive) {
                status(r, 404, "Logon not found");
                return;
            }
            logonCall(r, s, call);
        } else {
            status(r, 404, "Not found");
        }
    }

    private void startLogon(Appliance.Request r) throws IOException {
        JsonObject realm = realm(str(body(r), "name", ""));
        if (realm == null) {
            status(r, 404, "Realm not found");
            return;
        }
        Appliance.Session s = new Appliance.Session(a.newId(16, true));
        s.realm = realm;
        s.authenticated = array(realm, "rounds").size() == 0;
        a.sessions.put(s.id, s);
        String location = LOGON + "/" + s.id;
        JsonObject o = new JsonObject();
        o.addProperty("logonid", s.id);
        o.addProperty("location", location);
        o.addProperty("subauthenticate", !s.authenticated);
        o.add("certificate_authorities", new JsonArray());
        a.json(r.ex, 201, o, "Location", location);
    }

    private void logonCall(Appliance.Request r, Appliance.Session s, String call) throws Exception {
        String m = r.method;
        if (!s.authenticated && List.of("interrogation", "endpoints", "bookmarks", "license").contains(call)) {
            status(r, 403, "Not authenticated");
            return;
        }
        switch (call) {
            case "":
                if (m.equals("DELETE")) {
                    a.endSession(s);
                    a.json(r.ex, 200, new JsonObject());
                    return;
                }
                break;
            case "agentinfo":
                if (m.equals("GET")) {
                    s.agentKeys = list(conf(), "agentinfo");
                    JsonObject o = new JsonObject();
                    for (String k : s.agentKeys) {
                        o.addProperty(k, "");
                    }
                    a.json(r.ex, 200, o);
                    return;
                } else if (m.equals("POST")) {
                    JsonObject answers = body(r);
                    if (s.agentKeys == null || !answers.keySet().containsAll(answers(s.agentKeys))) {
                        status(r, 400, "Agent information incomplete");
                        return;
                    }
                    s.agentInfoPosted = true;
                    a.reply(r.ex, 200, null, "");
                    return;
                }
                break;
            case "authenticate":
                if (m.equals("POST")) {
                    authenticate(r, s);
                    return;
                }
                break;
            case "interrogation":
                if (m.equals("GET")) {
                    JsonObject o = new JsonObject();
                    o.add("dependence_file", obj(conf(), "dependenceFile"));
                    o.add("zone_interrogation_list", array(obj(s.realm, "zone"), "checks"));
                    a.json(r.ex, 200, o);
                    return;
                } else if (m.equals("POST")) {
                    interrogate(r, s);
                    return;
                } else if (m.equals("PATCH")) {
                    if (s.zoneResult == null || !s.registrationPending) {
                        status(r, 403, "No registration pending");
                        return;
                    }
                    if (flag(body(r), "registerDeviceResult", false)) {
                        a.registeredDevices.add(s.equipmentId);
                        s.registrationPending = false;
                    } else {
                        s.zoneResult = null;
                    }
                    a.reply(r.ex, 200, null, "");
                    return;
                }
                break;
            case "state":
                if (m.equals("GET")) {
                    state(r, s);
                    return;
                }
                break;
            case "endpoints":
                if (m.equals("GET")) {
                    JsonArray out = new JsonArray();
                    for (JsonElement e : array(conf(), "endpoints")) {
                        JsonObject o = e.getAsJsonObject().deepCopy();
                        if (!o.has("appliance")) {
                            o.addProperty("appliance", a.address());
                        }
                        out.add(o);
                    }
                    a.json(r.ex, 200, out);
                    return;
                }
                break;
            case "bookmarks":
                if (m.equals("GET")) {
                    JsonObject b = bookmarks();
                    JsonObject o = new JsonObject();
                    o.add("system", array(b, "system"));
                    o.add("user", array(b, "user"));
                    a.json(r.ex, 200, o);
                    return;
                }
                break;
            case "license":
                if (m.equals("POST")) {
                    JsonObject req = body(r);
                    if (flag(req, "release", false)) {
                        s.licensed = false;
                    }
                    if (flag(req, "destroy_connections", false)) {
                        s.dropTunnel();
                    }
                }
                if (m.equals("GET") || m.equals("POST")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("licensed", s.licensed);
                    o.addProperty("release", !s.licensed);
                    o.addProperty("destroy_connections", false);
                    o.addProperty("status", true);
                    a.json(r.ex, 200, o);
                    return;
                }
                break;
            case "tunnel":
                if (m.equals("GET")) {
                    if (!s.licensed) {
                        status(r, 403, "Logon not licensed");
                        return;
                    }
                    a.holdTunnel(r.ex, s, s.zoneResult == null ? 0 : num(s.zoneResult, "inactivityTimeout", 0));
                    return;
                }
                break;
            default:
                break;
        }
        status(r, 404, "Not found");
    }

    /** The keys the app answers of those asked: MicroInterrogator leaves out the ones it does not know. */
    private static List<String> answers(List<String> asked) {
        List<String> known = List.of("modernTunnelClient", "win", "mac", "osxlion", "linux", "ios", "pda",
                "dynamicExclusions", "qrcodeCapable", "captchaCapable", "android", "chromeos", "mobileConnect",
                "arm64", "x64", "platform", "userLocale", "userAgent");
        List<String> l = new ArrayList<>();
        for (String k : asked) {
            if (known.contains(k)) {
                l.add(k);
            }
        }
        return l;
    }

    // ------------------------------------------------------------------ authentication rounds

    private void authenticate(Appliance.Request r, Appliance.Session s) throws IOException {
        if (!s.agentInfoPosted) {
            status(r, 403, "Agent information missing");
            return;
        }
        JsonArray rounds = array(s.realm, "rounds");
        if (s.authenticated) {
            a.json(r.ex, 200, authenticator(notice(s), null, true));
            return;
        }
        JsonObject req = body(r);
        JsonObject round = rounds.get(s.round).getAsJsonObject();
        if (!req.has("replies") || !req.get("replies").isJsonArray()) {
            // The first request (an empty reply) gets the current round.
            a.json(r.ex, 200, authenticator(round, null, false));
            return;
        }
        if ("cancel".equals(str(req, "button", ""))) {
            a.endSession(s);
            status(r, 401, "Cancelled");
            return;
        }
        List<String> replies = new ArrayList<>();
        for (JsonElement e : req.getAsJsonArray("replies")) {
            replies.add(e.isJsonNull() ? "" : e.getAsString());
        }
        // The answers follow the fields that take one (text, password, select-one), in order.
        JsonObject checks = new JsonObject();
        int i = 0;
        for (JsonElement e : array(round, "fields")) {
            JsonObject f = e.getAsJsonObject();
            String type = str(f, "type", "");
            if (type.contains("text") || type.contains("password") || type.contains("select-one")) {
                String answer = i < replies.size() ? replies.get(i) : "";
                i++;
                if (f.has("check")) {
                    checks.addProperty(str(f, "check", ""), answer);
                }
            }
        }
        JsonObject account = s.account != null ? (matches(s.account, checks) ? s.account : null) : findAccount(s, checks);
        if (account == null) {
            a.json(r.ex, 200, authenticator(round, str(s.realm, "refusal", ""), false));
            return;
        }
        s.account = account;
        s.round++;
        if (s.round >= rounds.size()) {
            s.authenticated = true;
            a.json(r.ex, 200, authenticator(notice(s), null, true));
        } else {
            a.json(r.ex, 200, authenticator(rounds.get(s.round).getAsJsonObject(), null, false));
        }
    }

    /** The realm's "notice", a round shown with the authenticated reply, or none. */
    private static JsonObject notice(Appliance.Session s) {
        return s.realm.has("notice") ? obj(s.realm, "notice") : null;
    }

    private JsonObject findAccount(Appliance.Session s, JsonObject checks) {
        String realmName = str(s.realm, "name", "");
        for (JsonElement e : array(a.settings, "accounts")) {
            JsonObject acc = e.getAsJsonObject();
            if ((!acc.has("realm") || str(acc, "realm", "").equals(realmName)) && matches(acc, checks)) {
                return acc;
            }
        }
        return null;
    }

    private boolean matches(JsonObject account, JsonObject checks) {
        if (checks.size() == 0) {
            return false;
        }
        for (Map.Entry<String, JsonElement> c : checks.entrySet()) {
            String expected = c.getKey().equals("domain") ? a.domainOf(account) : str(account, c.getKey(), null);
            if (expected == null || !expected.equals(c.getValue().getAsString())) {
                return false;
            }
        }
        return true;
    }

    /** An Authenticator reply from a round of the settings; "check" and "options" are the stand-in's own. */
    private JsonObject authenticator(JsonObject round, String refusal, boolean authenticated) {
        JsonObject o = new JsonObject();
        JsonArray messages = new JsonArray();
        JsonArray fields = new JsonArray();
        if (refusal != null && !refusal.isEmpty()) {
            messages.add(prompt("error", refusal, ""));
        }
        if (round != null) {
            for (JsonElement e : array(round, "messages")) {
                JsonObject mm = e.getAsJsonObject();
                messages.add(prompt(str(mm, "type", ""), str(mm, "prompt", ""), str(mm, "text", "")));
            }
            for (JsonElement e : array(round, "fields")) {
                JsonObject f = e.getAsJsonObject();
                String type = str(f, "type", "");
                List<String> options = list(f, "options");
                if (options.isEmpty() && type.contains("select-one") && "domain".equals(str(f, "check", ""))) {
                    options = a.domains();
                }
                if (type.contains("select-one") && !options.isEmpty()) {
                    // The spinner shows the select-one's text, then each following select's prompt.
                    fields.add(prompt(type, str(f, "prompt", ""), options.get(0)));
                    for (String opt : options.subList(1, options.size())) {
                        fields.add(prompt("select", opt, opt));
                    }
                } else {
                    fields.add(prompt(type, str(f, "prompt", ""), str(f, "text", "")));
                }
            }
        }
        o.addProperty("title", round == null ? "" : str(round, "title", ""));
        o.add("messages", messages);
        o.add("fields", fields);
        o.add("buttons", round == null ? new JsonArray() : array(round, "buttons"));
        o.addProperty("authenticated", authenticated);
        return o;
    }

    private static JsonObject prompt(String type, String prompt, String text) {
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.addProperty("prompt", prompt);
        p.addProperty("text", text);
        return p;
    }

    // ------------------------------------------------------------------ interrogation, state

    private void interrogate(Appliance.Request r, Appliance.Session s) throws IOException {
        JsonObject req = body(r);
        JsonObject info = obj(req, "interrogation_info");
        JsonObject zone = obj(s.realm, "zone");
        boolean pass = true;
        for (JsonElement e : array(zone, "checks")) {
            JsonObject result = obj(info, str(e.getAsJsonObject(), "id", ""));
            pass &= flag(result, "result", false);
        }
        boolean recurring = "RECURRING_EPC".equals(str(req, "type", ""));
        s.equipmentId = str(obj(req, "client_info"), "equipmentID", s.equipmentId);
        JsonObject o = new JsonObject();
        o.addProperty("zoneName", pass ? str(zone, "name", "") : str(zone, "failName", ""));
        o.addProperty("zoneType", pass ? str(zone, "type", "") : str(zone, "failType", ""));
        o.addProperty("zoneCommand", pass ? str(zone, "command", "") : str(zone, "failCommand", "DENY"));
        o.addProperty("zoneMessage", str(zone, "message", ""));
        o.addProperty("zoneChanged", s.zoneResult != null
                && !str(s.zoneResult, "zoneName", "").equals(str(o, "zoneName", "")));
        o.addProperty("dataPrivacyWarning", str(zone, "dataPrivacyWarning", ""));
        o.addProperty("epcUpdateInterval", num(zone, "epcUpdateInterval", 0));
        o.addProperty("inactivityTimeout", num(zone, "inactivityTimeout", 0));
        o.addProperty("is_ct_allow", pass);
        o.addProperty("tunnelClientsDisabled", false);
        o.addProperty("sessionContextId", num(zone, "sessionContextId", 0));
        o.add("remediationResourceLinks", array(zone, "remediationResourceLinks"));
        if (!recurring) {
            s.registrationPending = flag(zone, "registerDevice", false)
                    && (s.equipmentId == null || !a.registeredDevices.contains(s.equipmentId));
        }
        if (s.registrationPending) {
            o.addProperty("registerDeviceState", "PDA_MUST_REGISTER");
        }
        s.zoneResult = o;
        String command = str(o, "zoneCommand", "");
        if (command.equals("DENY") || command.equals("LOGOUT")) {
            s.licensed = false;
        }
        a.json(r.ex, 200, o);
    }

    private void state(Appliance.Request r, Appliance.Session s) throws IOException {
        String command = s.zoneResult == null ? "" : str(s.zoneResult, "zoneCommand", "");
        if (!s.authenticated || s.zoneResult == null || s.registrationPending
                || command.equals("DENY") || command.equals("LOGOUT")) {
            status(r, 403, "Logon not allowed");
            return;
        }
        synchronized (a) {
            if (!s.licensed) {
                int used = 0;
                for (Appliance.Session o : a.sessions.values()) {
                    if (o.licensed) {
                        used++;
                    }
                }
                if (used >= num(conf(), "licenses", 1)) {
                    status(r, 503, "No licence available");
                    return;
                }
                s.licensed = true;
            }
        }
        JsonObject o = obj(conf(), "state").deepCopy();
        o.addProperty("realmName", str(s.realm, "name", ""));
        o.addProperty("userCommunityName", str(s.realm, "community", ""));
        o.addProperty("username", s.account == null ? "" : str(s.account, "username", ""));
        o.addProperty("zoneName", str(s.zoneResult, "zoneName", ""));
        o.addProperty("zoneType", str(s.zoneResult, "zoneType", ""));
        String warning = str(s.zoneResult, "dataPrivacyWarning", "");
        o.addProperty("showDataPrivacyWarning", !warning.isEmpty());
        o.addProperty("dataPrivacyWarning", warning);
        a.json(r.ex, 200, o);
    }

    /** sma1000.bookmarks of the settings file as it is now. */
    private JsonObject bookmarks() {
        return obj(obj(a.current(), "sma1000"), "bookmarks");
    }

    /** The bookmark of the settings (system or user) with this id, or null. */
    private JsonObject bookmark(String id) {
        JsonObject b = bookmarks();
        for (String list : new String[] {"system", "user"}) {
            for (JsonElement e : array(b, list)) {
                if (e.isJsonObject() && str(e.getAsJsonObject(), "id", "").equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** A .rdp or .ica file for a remote desktop bookmark (webifierrdp, webifierica). */
    private void webifierFile(Appliance.Request r, String kind) throws IOException {
        Appliance.Session s = a.session(r, "EXTRAWEB_ID", c -> c.realm != null && c.licensed);
        if (s == null) {
            status(r, 403, "No session");
            return;
        }
        JsonObject b = bookmark(r.query.getOrDefault("webifierId", ""));
        String scheme = kind.equals("webifierrdp") ? "rdp://" : kind.equals("webifierica") ? "citrix://" : null;
        String host = r.query.get("host");
        if (b == null || scheme == null || !str(b, "url", "").startsWith(scheme) || host == null
                || !r.query.containsKey("port")) {
            status(r, 404, "Not found");
            return;
        }
        JsonObject attr = b.has("attributes") ? obj(b, "attributes") : b.has("options") ? obj(b, "options") : b;
        JsonObject sso = obj(attr, "singleSignOn");
        String ssoType = str(sso, "type", str(sso, "ssoType", "none"));
        String user = "";
        String domain = "";
        if (ssoType.equalsIgnoreCase("forward")) {
            user = str(s.account, "username", "");
            domain = str(sso, "domain", str(s.account, "domain", ""));
        } else if (!ssoType.equalsIgnoreCase("none")) {
            user = str(sso, "username", "");
            domain = str(sso, "domain", "");
        }
        JsonObject startup = obj(attr, "startupApplication");
        String address = host + ":" + r.query.get("port");
        StringBuilder f = new StringBuilder();
        if (kind.equals("webifierrdp")) {
            String[] res = r.query.getOrDefault("res", "1024x768").split("x");
            JsonObject display = obj(attr, "display");
            f.append("full address:s:").append(address).append("\r\n");
            f.append("desktopwidth:i:").append(res[0]).append("\r\n");
            f.append("desktopheight:i:").append(res.length > 1 ? res[1] : "768").append("\r\n");
            f.append("session bpp:i:").append(str(display, "colorDepth", "32")).append("\r\n");
            f.append("username:s:").append(user).append("\r\n");
            f.append("domain:s:").append(domain).append("\r\n");
            f.append("alternate shell:s:").append(str(startup, "application", "")).append("\r\n");
            f.append("shell working directory:s:").append(str(startup, "directory", "")).append("\r\n");
            a.reply(r.ex, 200, "application/x-rdp", f.toString());
        } else {
            String title = str(b, "title", str(b, "name", "Desktop"));
            String app = r.query.containsKey("apd") ? r.query.get("apd") : str(startup, "application", "");
            f.append("[Encoding]\r\nInputEncoding=UTF8\r\n");
            f.append("[WFClient]\r\nVersion=2\r\nClientName=Android\r\n");
            f.append("[ApplicationServers]\r\n").append(title).append("=\r\n");
            f.append("[").append(title).append("]\r\n");
            f.append("Address=").append(address).append("\r\n");
            if (r.query.containsKey("port2")) {
                f.append("CGPAddress=*:").append(r.query.get("port2")).append("\r\n");
            }
            if (!app.isEmpty()) {
                f.append("InitialProgram=#").append(app).append("\r\n");
            }
            f.append("Username=").append(user).append("\r\nDomain=").append(domain).append("\r\n");
            f.append("TransportDriver=TCP/IP\r\nWinStationDriver=ICA 3.0\r\n");
            a.reply(r.ex, 200, "application/x-ica", f.toString());
        }
    }
}
