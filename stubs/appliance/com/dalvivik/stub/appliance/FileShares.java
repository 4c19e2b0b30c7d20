/*
 * Stand-in for the VPN appliance (see Appliance.java), both families: the file shares that the app's files browser
 * (MCFilesFragment, MCFilesDownloadFragment) reaches through /cgi-bin/sonicfiles, served from a real folder
 * (settings "files": folder, servers, loginShares, permissions) on which the requests do the real file operations.
 * A path "//<server>/<share>/<rest>" (a server of files.servers) is the folder's <share>/<rest>;
 * "//<server>/" lists the shares.
 *
 *   RacNumber=16 Arg1=<proto><path>   listing "name|size|time|perms?..." ("na" for no value; perms d, r, w, h; ftp/sftp
 *                                     send the time as text, smb in epoch milliseconds); a dot name is hidden (h)
 *   RacNumber=38 Arg1=<proto>         opens the ftp/sftp session that later ftp/sftp listings need (else 400)
 *   RacNumber=25 Arg1=<proto><path>   the file's bytes
 *   RacNumber=9  Arg1=<path of the new folder>; 12/13 Arg1=<path> delete a file / an empty folder (807 if not empty);
 *   RacNumber=14 Arg1=<parent/> Arg2=<old> Arg3=<new>; 31 Arg1=<dir/> Arg2=<name> Arg3=<size> check before upload
 *                                     (409 if it exists); 36 the same with the bytes as POST body (length Arg3)
 *   GET /filePermissions/<proto>/<path segments>   {status, perms{apps,offline,copy,print}} (files.permissions.<share>,
 *                                     each true unless set) or {status, reason}
 * The session: SMA100/UTM the swap cookie, SMA1000 Cookie EXTRAWEB_ID=<logon id> of an authenticated logon; else
 * 403. A share of loginShares needs X-Authorization-User/-Pass/-Domn (Base64) naming an account, else 401.
 * A name holding a character of \ / : * ? " < > | (the listing's separators among them) is refused with 400;
 * a path leaving the folder, or another server, with 404.
 */
package com.dalvivik.stub.appliance;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.dalvivik.stub.appliance.Appliance.flag;
import static com.dalvivik.stub.appliance.Appliance.list;
import static com.dalvivik.stub.appliance.Appliance.obj;
import static com.dalvivik.stub.appliance.Appliance.str;

class FileShares {
    private static final String BAD_CHARS = "\\/:*?\"<>|";
    private final Appliance a;
    private final Set<String> ftpSessions = ConcurrentHashMap.newKeySet();

    FileShares(Appliance appliance) {
        this.a = appliance;
    }

    private JsonObject conf() {
        return obj(a.settings, "files");
    }

    /** files.folder: absolute, or beside the settings file, or under stubs/appliance of the working folder. */
    private Path root() {
        Path p = Paths.get(str(conf(), "folder", "files"));
        if (!p.isAbsolute()) {
            Path beside = a.settingsPath.getParent().resolve(p);
            p = Files.isDirectory(beside) ? beside : Paths.get("stubs", "appliance").resolve(p).toAbsolutePath();
        }
        return p.normalize();
    }

    static boolean handles(String path) {
        return path.equals("/cgi-bin/sonicfiles") || path.startsWith("/filePermissions/");
    }

    void handle(Appliance.Request r) throws IOException {
        Appliance.Session s = a.or403(r, a.family == Family.SMA1000
                ? a.session(r, "EXTRAWEB_ID", l -> l.realm != null && l.authenticated) : a.swapSession(r));
        if (s == null) {
            return;
        }
        String session = s.id;
        if (r.path.startsWith("/filePermissions/")) {
            permissions(r);
            return;
        }
        String rac = r.query.getOrDefault("RacNumber", "");
        String arg1 = r.query.getOrDefault("Arg1", "");
        String proto = arg1.startsWith("smb:") ? "smb:" : arg1.startsWith("sftp:") ? "sftp:" : arg1.startsWith("ftp:") ? "ftp:" : "";
        String path = arg1.substring(proto.length());
        if (rac.equals("38")) {
            ftpSessions.add(session);
            a.reply(r.ex, 200, "text/plain", "");
            return;
        }
        if (!proto.equals("smb:") && !ftpSessions.contains(session)) {
            a.reply(r.ex, 400, "text/plain", "No ftp session");
            return;
        }
        int status = authorize(r, path);
        if (status != 200) {
            a.reply(r.ex, status, "text/plain", "");
            return;
        }
        Path p = resolve(path);
        String name = r.query.getOrDefault("Arg2", "");
        String value = r.query.getOrDefault("Arg3", "");
        switch (rac) {
            case "16":
                listing(r, p, path, proto);
                return;
            case "25":
                if (p == null || !Files.isRegularFile(p)) {
                    a.reply(r.ex, 404, "text/plain", "");
                    return;
                }
                a.reply(r.ex, 200, "application/octet-stream", Files.readAllBytes(p));
                return;
            case "9":
                status = p == null || !Files.isDirectory(p.getParent()) ? 404 : badName(p) ? 400
                        : Files.exists(p) ? 409 : create(p);
                break;
            case "12":
                status = p == null || !Files.isRegularFile(p) ? 404 : delete(p);
                break;
            case "13":
                status = p == null || !Files.isDirectory(p) || p.equals(root()) ? 404 : delete(p);
                break;
            case "14": {
                Path from = p == null || name.isEmpty() ? null : resolve(path + name);
                Path to = from == null || value.isEmpty() ? null : from.resolveSibling(value);
                status = to == null || !Files.exists(from) ? 404 : badName(to) || !to.getParent().equals(from.getParent()) ? 400
                        : Files.exists(to) ? 409 : move(from, to);
                break;
            }
            case "31":
            case "36": {
                Path to = p == null || name.isEmpty() || !Files.isDirectory(p) ? null : resolve(path + name);
                status = to == null ? 404 : badName(to) || !to.getParent().equals(p) ? 400 : Files.exists(to) ? 409 : 200;
                if (status == 200 && rac.equals("36")) {
                    status = Long.toString(r.raw.length).equals(value) ? write(to, r.raw) : 400;
                }
                break;
            }
            default:
                status = 998;
        }
        a.reply(r.ex, status, "text/plain", "");
    }

    /** 200, or 401 when the path is in a login share and the request names no account in its headers. */
    private int authorize(Appliance.Request r, String path) {
        String share = path.replaceFirst("^//[^/]*/?", "");
        share = share.contains("/") ? share.substring(0, share.indexOf('/')) : share;
        if (!list(conf(), "loginShares").contains(share)) {
            return 200;
        }
        return a.findAccount(header(r, "X-Authorization-User"), header(r, "X-Authorization-Pass"),
                header(r, "X-Authorization-Domn")) == null ? 401 : 200;
    }

    private static String header(Appliance.Request r, String name) {
        String v = r.header(name);
        return v == null ? null : new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8);
    }

    /** The folder's file for "//server/share/rest", or null when the server differs or the path leaves the folder. */
    private Path resolve(String path) {
        String host = path.startsWith("//") ? path.substring(2).replaceFirst("/.*", "") : null;
        if (host == null || !list(conf(), "servers").contains(host)) {
            return null;
        }
        String prefix = "//" + host + "/";
        Path root = root();
        Path p = root.resolve(path.length() > prefix.length() ? path.substring(prefix.length()) : "").normalize();
        return p.startsWith(root) ? p : null;
    }

    private static boolean badName(Path p) {
        String n = p.getFileName().toString();
        for (char c : n.toCharArray()) {
            if (BAD_CHARS.indexOf(c) >= 0 || c < 32) {
                return true;
            }
        }
        return n.isEmpty() || n.equals(".") || n.equals("..");
    }

    private void listing(Appliance.Request r, Path dir, String path, String proto) throws IOException {
        if (dir == null || !Files.isDirectory(dir)) {
            a.reply(r.ex, 404, "text/plain", "");
            return;
        }
        boolean shares = dir.equals(root());
        SimpleDateFormat text = new SimpleDateFormat("MMM d yyyy HH:mm");
        List<String> records;
        try (Stream<Path> s = Files.list(dir)) {
            records = s.sorted().filter(f -> !shares || Files.isDirectory(f)).map(f -> {
                try {
                    boolean d = Files.isDirectory(f);
                    long t = Files.getLastModifiedTime(f).toMillis();
                    String name = f.getFileName().toString();
                    String perms = (d ? "d" : "") + (Files.isReadable(f) ? "r" : "") + (Files.isWritable(f) ? "w" : "")
                            + (name.startsWith(".") ? "h" : "");
                    return name + "|" + (d ? "na" : Long.toString(Files.size(f))) + "|"
                            + (shares ? "na" : proto.equals("smb:") ? Long.toString(t) : text.format(new Date(t))) + "|"
                            + (perms.isEmpty() ? "na" : perms);
                } catch (IOException e) {
                    return null;
                }
            }).filter(x -> x != null).collect(Collectors.toList());
        }
        a.reply(r.ex, 200, "text/plain; charset=utf-8", String.join("?", records));
    }

    private void permissions(Appliance.Request r) throws IOException {
        // /filePermissions/<proto>/<server>/<share>/<rest>, each segment form-encoded
        String[] seg = r.path.substring("/filePermissions/".length()).split("/");
        StringBuilder path = new StringBuilder("/");
        for (int i = 1; i < seg.length; i++) {
            path.append('/').append(URLDecoder.decode(seg[i], "UTF-8"));
        }
        JsonObject o = new JsonObject();
        Path p = authorize(r, path.toString()) == 200 ? resolve(path.toString()) : null;
        if (p == null || !Files.isRegularFile(p) || r.header("X-Files-BookmarkId") == null) {
            o.addProperty("status", "failure");
            o.addProperty("reason", p == null ? "Access denied" : "File not found");
        } else {
            JsonObject perms = new JsonObject();
            JsonObject conf = obj(obj(conf(), "permissions"), seg.length > 2 ? URLDecoder.decode(seg[2], "UTF-8") : "");
            for (String k : new String[] {"apps", "offline", "copy", "print"}) {
                perms.addProperty(k, flag(conf, k, true));
            }
            o.addProperty("status", "success");
            o.add("perms", perms);
        }
        a.json(r.ex, 200, o);
    }

    private static int create(Path p) throws IOException {
        Files.createDirectory(p);
        return 200;
    }

    private static int delete(Path p) throws IOException {
        try {
            Files.delete(p);
            return 200;
        } catch (DirectoryNotEmptyException e) {
            return 807;
        }
    }

    private static int move(Path from, Path to) throws IOException {
        Files.move(from, to);
        return 200;
    }

    private static int write(Path p, byte[] bytes) throws IOException {
        Files.write(p, bytes);
        return 200;
    }
}
