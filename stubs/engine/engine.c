/*
 * Stands in for the VPN engine ("Mobile Connect"), the program that
 * com.dalvivik.connect.tunnel.MCHandler starts as <nativeLibraryDir>/libMobileConnect.so:
 *
 *   libMobileConnect.so --app-dir=<dataDir> [-d] -b -p<port>
 *
 * It connects to 127.0.0.1:<port> and speaks the project's IPC messages (com.dalvivik.connect.net:
 * 8-byte header, then IpcBuffer records, integers in the machine's byte order):
 *   Init          -> Init ack: engine version, VPN ID (random per process), log file, PID
 *   Connect       -> checks that the server (host[:port]) can be reached, then the Connect ack
 *                    (or Error type 3 with the errno of the failed connect)
 *   StartTunnel   -> decrypts the logon ID with the VPN ID (as connect.util.AvEncryption encrypts it),
 *                    pushes TunnelStatus 1 (contacting), opens TLS to the appliance, pushes TunnelStatus 2
 *                    (negotiating), sends CertAlert when the appliance's certificate does not verify and
 *                    waits for the answer, asks the appliance for the tunnel of that logon
 *                    (GET /__api__/logon/<logonid>/tunnel, HTTP/1.0, Content-Length 2^63-1 as its body is the
 *                    tunnel's packets, settings in X-Tunnel-* reply headers, connection held while the tunnel
 *                    lives; 403 = unknown logon), sends TunnelConfig,
 *                    takes the tunnel descriptor from the Unix socket <app-dir>/.dalvivik/run/MobileConnect
 *                    (SCM_RIGHTS, AvVpnService.TransferTunnelFd) and, once Java's TunnelConfig reply is in,
 *                    sends the StartTunnel ack with the cipher that TLS negotiated, then TunnelStatus 5
 *   TunnelStatus  -> state and the packet/byte counters of the traffic read from / written to the descriptor
 *   ReStartTunnel -> ack, then joins the appliance again (TunnelStatus 3, then 5 and a StartTunnel ack, or a
 *                    new TunnelConfig when the appliance's settings changed)
 *   Settings      -> log level / clears the log; ack
 *   Disconnect    -> drops the tunnel and answers Disconnect; option 1 keeps the process, otherwise it
 *                    exits when Java closes the socket
 * The appliance closing the tunnel connection, or sending an empty frame, makes it join again (TunnelStatus 3);
 * a refusal then ends the session with Disconnect carrying the error. Traffic: every IP packet read from the
 * descriptor counts as sent and goes to the appliance over the tunnel connection as a frame, a 2-byte length
 * (big-endian) and the packet; the packets of the appliance's frames are written into the descriptor and count
 * as received.
 * It exits on EOF of the IPC socket and on SIGTERM. Log: <app-dir>/Common/.dalvivik/logs/MobileConnect.log.
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <signal.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/ssl.h>
#include <openssl/x509v3.h>

#define ENGINE_VERSION "12.4.0-stub"

/* message types (connect.net.util.MessageConstants) */
enum { M_INIT = 1, M_ERROR, M_CONNECT, M_CERT, M_ALERT, M_START, M_RESTART, M_TCONFIG, M_TSTATUS,
       M_NETCHANGE, M_SETTINGS, M_DISCONNECT };
/* IpcBuffer types */
enum { B_BYTES = 1, B_STR, B_BYTE, B_I64 };
/* TunnelStatus states */
enum { ST_CONTACTING = 1, ST_NEGOTIATING, ST_RECONNECTING, ST_RESUMING, ST_CONNECTED };
/* engine's own phases */
enum { P_IDLE, P_WAIT_CERT, P_WAIT_TUN, P_UP, P_SUSPENDED };

/* ------------------------------------------------------------------------------------------------ state */
static char app_dir[1024] = ".";
static int debug_log;
static FILE *logf;
static char log_path[1200];
static int jfd = -1;            /* IPC socket to Java */
static int ufd = -1;            /* Unix listener for the tunnel descriptor */
static int tfd = -1;            /* tunnel descriptor */
static volatile sig_atomic_t term;
static uint64_t vpn_id;
static uint16_t next_sync = 1;

static char server[512];        /* Connect: host[:port] */
static char user_agent[128];

static char st_host[512];       /* StartTunnel */
static char logon_hex[512];
static char odid[256];
static uint16_t st_sync;
static int have_logon;

static int phase = P_IDLE;
static int tstate;              /* last TunnelStatus state pushed */
static int cfg_acked, restarting;
static uint16_t cert_sync;
static unsigned char accepted_fp[EVP_MAX_MD_SIZE];     /* certificate accepted once, for rejoins */
static unsigned int accepted_fpl;

static SSL_CTX *ctx;
static SSL *ssl;                /* tunnel connection to the appliance */
static int lfd = -1;            /* its socket */
static char peer_ip[INET6_ADDRSTRLEN];
static long ping_ms;

static unsigned char last_cfg[65536];   /* body of the last TunnelConfig sent */
static size_t last_cfg_len;

static uint64_t sent_pkts, sent_bytes, rcv_pkts, rcv_bytes;
static unsigned char tbuf[262144];
static size_t tlen;
static unsigned char lbuf[2 * 65537];   /* frames from the appliance not yet written */
static size_t llen;
static int exiting;             /* Disconnect without option 1: wait for EOF */
static time_t exit_deadline;

static void logm(int dbg, const char *fmt, ...)
{
    if (!logf || (dbg && !debug_log)) return;
    char ts[32];
    time_t now = time(NULL);
    strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", gmtime(&now));
    fprintf(logf, "%s [%d] %s ", ts, (int) getpid(), dbg ? "DEBUG" : "INFO ");
    va_list ap;
    va_start(ap, fmt);
    vfprintf(logf, fmt, ap);
    va_end(ap);
    fputc('\n', logf);
    fflush(logf);
}

static void mkdirs(const char *path)
{
    char tmp[1200];
    snprintf(tmp, sizeof tmp, "%s", path);
    for (char *p = tmp + 1; *p; p++) {
        if (*p == '/') { *p = 0; mkdir(tmp, 0700); *p = '/'; }
    }
    mkdir(tmp, 0700);
}

/* ------------------------------------------------------------------------------------------------ messages out */
typedef struct { unsigned char *b; size_t n, cap; } buf_t;

static void b_put(buf_t *m, const void *d, size_t n)
{
    if (m->n + n > m->cap) {
        m->cap = (m->n + n) * 2 + 256;
        m->b = realloc(m->b, m->cap);
    }
    memcpy(m->b + m->n, d, n);
    m->n += n;
}

static void b_rec(buf_t *m, int type, int id, const void *d, uint32_t len, uint32_t padded)
{
    unsigned char h[2] = { (unsigned char) type, (unsigned char) id };
    b_put(m, h, 2);
    b_put(m, &len, 4);
    b_put(m, &padded, 4);
    b_put(m, d, len);
    static const unsigned char zero[8];
    for (uint32_t i = len; i < padded; ) {
        uint32_t k = padded - i > 8 ? 8 : padded - i;
        b_put(m, zero, k);
        i += k;
    }
}

static void b_str(buf_t *m, int id, const char *s)
{
    uint32_t l = s ? strlen(s) : 0;
    b_rec(m, B_STR, id, s ? s : "", l, l ? ((l + 4) & ~3u) : 4);
}

static void b_bytes(buf_t *m, int id, const void *d, uint32_t l)
{
    b_rec(m, B_BYTES, id, d, l, l ? ((l + 3) & ~3u) : 4);
}

static void b_byte(buf_t *m, int id, int v)
{
    unsigned char c = (unsigned char) v;
    b_rec(m, B_BYTE, id, &c, 1, 4);
}

static void b_i64(buf_t *m, int id, int64_t v)
{
    b_rec(m, B_I64, id, &v, 8, 8);
}

/* a header in front of body, ready to write */
static void frame(buf_t *out, int type, int ack, uint16_t sync, const buf_t *body)
{
    unsigned char h[4] = { (unsigned char) ((1 << 4) | (ack ? 1 : 0)), (unsigned char) type };
    int32_t len = 8 + (int32_t) (body ? body->n : 0);
    out->n = 0;
    b_put(out, h, 2);
    b_put(out, &sync, 2);
    b_put(out, &len, 4);
    if (body && body->n) b_put(out, body->b, body->n);
}

static void send_msg(int type, int ack, uint16_t sync, const buf_t *body)
{
    buf_t out = {0};
    frame(&out, type, ack, sync, body);
    size_t off = 0;
    while (off < out.n) {
        ssize_t w = write(jfd, out.b + off, out.n - off);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) { logm(0, "IPC write failed: %s", strerror(errno)); break; }
        off += (size_t) w;
    }
    logm(1, "sent type %d ack %d sync %u len %zu", type, ack, sync, out.n);
    free(out.b);
}

static void error_body(buf_t *e, int type, int64_t ecode, int64_t excode, int64_t scode, const char *desc)
{
    b_byte(e, 1, type);
    b_i64(e, 2, ecode);
    b_i64(e, 3, excode);
    b_i64(e, 4, scode);
    b_str(e, 5, desc);
}

static void send_error(int type, int64_t ecode, int64_t excode, int64_t scode, const char *desc)
{
    buf_t e = {0};
    error_body(&e, type, ecode, excode, scode, desc);
    logm(0, "Error type %d code %lld/%lld/%lld: %s", type, (long long) ecode, (long long) excode,
         (long long) scode, desc);
    send_msg(M_ERROR, 0, 0, &e);
    free(e.b);
}

/* Disconnect carrying a complete IPC_Error_Msg (header included) */
static void send_disconnect_error(int type, int64_t ecode, int64_t excode, int64_t scode, const char *desc)
{
    buf_t e = {0}, whole = {0}, d = {0};
    error_body(&e, type, ecode, excode, scode, desc);
    frame(&whole, M_ERROR, 0, 0, &e);
    b_bytes(&d, 2, whole.b, (uint32_t) whole.n);
    logm(0, "Disconnect, error type %d code %lld: %s", type, (long long) ecode, desc);
    send_msg(M_DISCONNECT, 0, 0, &d);
    free(e.b); free(whole.b); free(d.b);
}

static void push_status(int state, int ack, uint16_t sync)
{
    buf_t s = {0};
    tstate = state;
    b_byte(&s, 1, state);
    b_i64(&s, 2, (int64_t) sent_pkts);
    b_i64(&s, 3, 0);
    b_i64(&s, 4, (int64_t) rcv_pkts);
    b_i64(&s, 5, 0);
    b_i64(&s, 6, (int64_t) sent_bytes);
    b_i64(&s, 7, 0);
    b_i64(&s, 8, (int64_t) rcv_bytes);
    b_i64(&s, 9, 0);
    b_i64(&s, 10, ping_ms);
    b_byte(&s, 11, 0);
    send_msg(M_TSTATUS, ack, sync, &s);
    free(s.b);
}

/* ------------------------------------------------------------------------------------------------ messages in */
typedef struct { int type, id; uint32_t len; const unsigned char *d; } rec_t;

/* next record of [*p, end); 0 at the end or on a malformed record */
static int next_rec(const unsigned char **p, const unsigned char *end, rec_t *r)
{
    if (end - *p < 10) return 0;
    uint32_t len, pad;
    memcpy(&len, *p + 2, 4);
    memcpy(&pad, *p + 6, 4);
    if (pad > (uint32_t) (end - *p - 10) || len > pad) return 0;
    r->type = (*p)[0];
    r->id = (*p)[1];
    r->len = len;
    r->d = *p + 10;
    *p += 10 + pad;
    return 1;
}

static void rec_str(const rec_t *r, char *dst, size_t cap)
{
    size_t n = r->len < cap - 1 ? r->len : cap - 1;
    memcpy(dst, r->d, n);
    dst[n] = 0;
}

static int rec_byte(const rec_t *r) { return r->len ? r->d[0] : 0; }

/* ------------------------------------------------------------------------------------------------ helpers */
static int b64_decode(const char *in, unsigned char *out, size_t cap)
{
    int val = 0, bits = 0;
    size_t n = 0;
    for (; *in; in++) {
        int c = (unsigned char) *in, v;
        if (c >= 'A' && c <= 'Z') v = c - 'A';
        else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
        else if (c >= '0' && c <= '9') v = c - '0' + 52;
        else if (c == '+') v = 62;
        else if (c == '/') v = 63;
        else if (c == '=') break;
        else continue;
        val = (val << 6) | v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            if (n >= cap) return -1;
            out[n++] = (unsigned char) ((val >> bits) & 0xff);
        }
    }
    return (int) n;
}

/* AvEncryption.decryptAES128: key and IV from EVP_BytesToKey(SHA-1, 8 zero bytes of salt, 1 round) over
 * the 8 bytes of the VPN ID, AES-128-CBC with PKCS#5 padding, Base64 text */
static int decrypt_logon(const char *b64, char *plain, size_t cap)
{
    unsigned char ct[1024], key[16], iv[16], salt[8] = {0};
    unsigned char k8[8];
    memcpy(k8, &vpn_id, 8);
    int n = b64_decode(b64, ct, sizeof ct);
    if (n <= 0) return -1;
    if (!EVP_BytesToKey(EVP_aes_128_cbc(), EVP_sha1(), salt, k8, 8, 1, key, iv)) return -1;
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int l1 = 0, l2 = 0, ok = EVP_DecryptInit_ex(c, EVP_aes_128_cbc(), NULL, key, iv)
        && (size_t) n + 16 < cap
        && EVP_DecryptUpdate(c, (unsigned char *) plain, &l1, ct, n)
        && EVP_DecryptFinal_ex(c, (unsigned char *) plain + l1, &l2);
    EVP_CIPHER_CTX_free(c);
    if (!ok) return -1;
    plain[l1 + l2] = 0;
    return l1 + l2;
}

/* host and port to reach the appliance: the StartTunnel host, with the port of the Connect server */
static void split_hostport(const char *hp, char *host, size_t cap, char *port)
{
    strcpy(port, "443");
    if (hp[0] == '[') {
        const char *e = strchr(hp, ']');
        size_t n = e ? (size_t) (e - hp - 1) : strlen(hp + 1);
        snprintf(host, cap, "%.*s", (int) n, hp + 1);
        if (e && e[1] == ':') snprintf(port, 8, "%s", e + 2);
        return;
    }
    const char *c = strchr(hp, ':');
    if (c && !strchr(c + 1, ':')) {
        snprintf(host, cap, "%.*s", (int) (c - hp), hp);
        snprintf(port, 8, "%s", c + 1);
    } else {
        snprintf(host, cap, "%s", hp);
    }
}

static void appliance_addr(char *host, size_t cap, char *port)
{
    char h2[512], p1[8];
    const char *hp = st_host[0] ? st_host : server, *c = strchr(hp, ':');
    int has_port = hp[0] == '[' ? strstr(hp, "]:") != NULL : (c && !strchr(c + 1, ':'));
    split_hostport(hp, host, cap, p1);
    split_hostport(server, h2, sizeof h2, port);
    if (has_port) strcpy(port, p1);
}

/* TCP connect; errno-style code on failure */
static int tcp_connect(const char *host, const char *port, int *err)
{
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(host, port, &hints, &res);
    if (rc) { *err = EHOSTUNREACH; return -1; }
    int s = -1;
    *err = ECONNREFUSED;
    for (ai = res; ai; ai = ai->ai_next) {
        s = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (s < 0) continue;
        struct timeval tv = { 15, 0 };
        setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(s, ai->ai_addr, ai->ai_addrlen) == 0) break;
        *err = errno;
        close(s);
        s = -1;
    }
    freeaddrinfo(res);
    return s;
}

static void to_hex(const unsigned char *d, int n, char *out)
{
    for (int i = 0; i < n; i++) sprintf(out + 2 * i, "%02x", d[i]);
    out[2 * n] = 0;
}

static void trust_dir(char *out, size_t cap)
{
    snprintf(out, cap, "%s/.dalvivik/certificates/PUB_CERT", app_dir);
}

/* certificates that were accepted always (CertAlert choice 2) */
static void load_trusted(X509_STORE *st)
{
    char dir[1200];
    trust_dir(dir, sizeof dir);
    DIR *d = opendir(dir);
    if (!d) return;
    struct dirent *e;
    while ((e = readdir(d))) {
        if (e->d_name[0] == '.') continue;
        char path[1500];
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        FILE *f = fopen(path, "r");
        if (!f) continue;
        X509 *x;
        while ((x = PEM_read_X509(f, NULL, NULL, NULL))) {
            X509_STORE_add_cert(st, x);
            X509_free(x);
        }
        ERR_clear_error();
        fclose(f);
    }
    closedir(d);
}

static void close_link(void)
{
    if (ssl) { SSL_free(ssl); ssl = NULL; }
    if (lfd >= 0) { close(lfd); lfd = -1; }
    llen = 0;
}

static void close_tun(void)
{
    if (tfd >= 0) { close(tfd); tfd = -1; }
    tlen = 0;
}

/* ------------------------------------------------------------------------------------------------ session */
static void ask_tunnel(void);

static void name_field(X509_NAME *n, int nid, char *out, size_t cap)
{
    out[0] = 0;
    if (n) X509_NAME_get_text_by_NID(n, nid, out, (int) cap);
}

static void asn1_time_str(const ASN1_TIME *t, char *out, size_t cap)
{
    BIO *b = BIO_new(BIO_s_mem());
    ASN1_TIME_print(b, t);
    int n = BIO_read(b, out, (int) cap - 1);
    out[n > 0 ? n : 0] = 0;
    BIO_free(b);
}

static void send_cert_alert(X509 *x, long verr)
{
    buf_t m = {0};
    char s[512];
    X509_NAME *sub = X509_get_subject_name(x), *iss = X509_get_issuer_name(x);
    static const int nids[5] = { NID_commonName, NID_countryName, NID_stateOrProvinceName,
                                 NID_organizationName, NID_organizationalUnitName };
    b_i64(&m, 1, verr);
    for (int i = 0; i < 5; i++) { name_field(sub, nids[i], s, sizeof s); b_str(&m, 2 + i, s); }
    for (int i = 0; i < 5; i++) { name_field(iss, nids[i], s, sizeof s); b_str(&m, 7 + i, s); }
    BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
    char *hex = BN_bn2hex(bn);
    b_str(&m, 12, hex);
    OPENSSL_free(hex);
    BN_free(bn);
    unsigned char md[EVP_MAX_MD_SIZE];
    unsigned int mdl = 0;
    X509_digest(x, EVP_sha1(), md, &mdl);
    char fp[EVP_MAX_MD_SIZE * 3 + 1];
    for (unsigned int i = 0; i < mdl; i++) sprintf(fp + 3 * i, "%02X%s", md[i], i + 1 < mdl ? ":" : "");
    fp[mdl ? 3 * mdl - 1 : 0] = 0;
    b_str(&m, 13, fp);
    asn1_time_str(X509_get0_notBefore(x), s, sizeof s);
    b_str(&m, 14, s);
    asn1_time_str(X509_get0_notAfter(x), s, sizeof s);
    b_str(&m, 15, s);
    unsigned char *der = NULL;
    int dl = i2d_X509(x, &der);
    b_bytes(&m, 16, der, dl > 0 ? (uint32_t) dl : 0);
    OPENSSL_free(der);
    cert_sync = next_sync++;
    if (!next_sync) next_sync = 1;
    logm(0, "Server certificate does not verify (%ld: %s), asking the user", verr,
         X509_verify_cert_error_string(verr));
    send_msg(M_CERT, 0, cert_sync, &m);
    free(m.b);
}

/* opens TLS to the appliance; 0 ok (phase may turn P_WAIT_CERT), -1 failed (error sent) */
static int open_link(void)
{
    char host[512], port[8];
    appliance_addr(host, sizeof host, port);
    int err;
    push_status(restarting ? ST_RECONNECTING : ST_CONTACTING, 0, 0);
    logm(0, "Contacting %s port %s", host, port);
    lfd = tcp_connect(host, port, &err);
    if (lfd < 0) {
        send_error(3, err, 0, 0, strerror(err));
        return -1;
    }
    struct sockaddr_storage sa;
    socklen_t sl = sizeof sa;
    getpeername(lfd, (struct sockaddr *) &sa, &sl);
    getnameinfo((struct sockaddr *) &sa, sl, peer_ip, sizeof peer_ip, NULL, 0, NI_NUMERICHOST);

    if (!restarting) push_status(ST_NEGOTIATING, 0, 0);
    if (ctx) SSL_CTX_free(ctx);
    ctx = SSL_CTX_new(TLS_client_method());
    SSL_CTX_set_default_verify_paths(ctx);
    load_trusted(SSL_CTX_get_cert_store(ctx));
    ssl = SSL_new(ctx);
    SSL_set_verify(ssl, SSL_VERIFY_NONE, NULL);
    struct in6_addr a6;
    if (inet_pton(AF_INET, host, &a6) == 1 || inet_pton(AF_INET6, host, &a6) == 1) {
        X509_VERIFY_PARAM_set1_ip_asc(SSL_get0_param(ssl), host);
    } else {
        SSL_set_tlsext_host_name(ssl, host);
        X509_VERIFY_PARAM_set1_host(SSL_get0_param(ssl), host, 0);
    }
    SSL_set_fd(ssl, lfd);
    if (SSL_connect(ssl) != 1) {
        unsigned long e = ERR_get_error();
        const char *why = e ? ERR_reason_error_string(e) : "ssl handshake failure";
        send_error(3, 0xff01, e ? ERR_GET_REASON(e) : 1, 0, why ? why : "ssl handshake failure");
        close_link();
        return -1;
    }
    long verr = SSL_get_verify_result(ssl);
    X509 *peer = SSL_get1_peer_certificate(ssl);
    unsigned char fp[EVP_MAX_MD_SIZE];
    unsigned int fpl = 0;
    if (peer) X509_digest(peer, EVP_sha256(), fp, &fpl);
    if (verr != X509_V_OK && peer && !(fpl && fpl == accepted_fpl && !memcmp(fp, accepted_fp, fpl))) {
        send_cert_alert(peer, verr);
        X509_free(peer);
        phase = P_WAIT_CERT;
        return 0;
    }
    X509_free(peer);
    ask_tunnel();
    return 0;
}

static void tunnel_config(const char *hdrs);
static const char *hdr1(const char *hdrs, const char *name, char *out, size_t cap);

/* asks the appliance for the tunnel of the logon; its reply head carries the settings */
static void ask_tunnel(void)
{
    char host[512], port[8], req[2048];
    appliance_addr(host, sizeof host, port);
    snprintf(req, sizeof req,
             "GET /__api__/logon/%s/tunnel HTTP/1.0\r\nHost: %s%s%s\r\nUser-Agent: %s\r\nX-Client-ID: %s\r\n"
             "Content-Length: 9223372036854775807\r\n\r\n",
             logon_hex, host, strcmp(port, "443") ? ":" : "", strcmp(port, "443") ? port : "",
             user_agent[0] ? user_agent : "CT", odid);
    struct timespec t0, t1;
    clock_gettime(CLOCK_MONOTONIC, &t0);
    if (SSL_write(ssl, req, (int) strlen(req)) <= 0) {
        send_error(3, ECONNRESET, 0, 0, strerror(ECONNRESET));
        close_link();
        phase = P_IDLE;
        return;
    }
    static char resp[65536];
    size_t n = 0;
    char *end = NULL;
    while (n < sizeof resp - 1) {
        int r = SSL_read(ssl, resp + n, (int) (sizeof resp - 1 - n));
        if (r <= 0) break;
        n += (size_t) r;
        resp[n] = 0;
        if ((end = strstr(resp, "\r\n\r\n"))) break;
    }
    clock_gettime(CLOCK_MONOTONIC, &t1);
    ping_ms = (t1.tv_sec - t0.tv_sec) * 1000 + (t1.tv_nsec - t0.tv_nsec) / 1000000;
    resp[n] = 0;
    int status = 0;
    sscanf(resp, "HTTP/%*s %d", &status);
    if (status != 200 || !end) {
        /* the reply's text: the body, else the status line */
        char msg[512] = "";
        if (end) {
            /* as long as the reply says: the connection stays open while the request's body may come */
            char cl[32];
            size_t have = n - (size_t) (end + 4 - resp);
            size_t want = hdr1(resp, "Content-Length", cl, sizeof cl) ? (size_t) atol(cl) : 400;
            while (have < 400 && have < want) {
                int r = SSL_read(ssl, resp + n, (int) (sizeof resp - 1 - n));
                if (r <= 0) break;
                n += (size_t) r;
                have += (size_t) r;
            }
            resp[n] = 0;
            snprintf(msg, sizeof msg, "%s", end + 4);
        }
        if (!msg[0]) {
            char *eol = strstr(resp, "\r\n");
            snprintf(msg, sizeof msg, "%.*s", eol ? (int) (eol - resp) : (int) n, resp);
        }
        if (!status) {
            send_error(3, ECONNRESET, 0, 0, msg[0] ? msg : strerror(ECONNRESET));
        } else if (restarting && phase == P_UP) {
            close_tun();
            send_disconnect_error(4, 0, 1, status, msg);
        } else {
            /* the appliance does not know (or no longer has) this logon */
            send_error(3, 0xff03, 0, status, msg);
        }
        close_link();
        phase = P_IDLE;
        restarting = 0;
        return;
    }
    end[2] = 0;
    /* from here the connection is only watched for its end */
    fcntl(lfd, F_SETFL, fcntl(lfd, F_GETFL) | O_NONBLOCK);
    logm(0, "Tunnel granted by %s (%ld ms)", peer_ip, ping_ms);
    tunnel_config(resp);
}

/* ------------------------------------------------------------------------------------------------ TunnelConfig */
typedef struct { char *v[64]; int n; } list_t;

static void hdr_values(const char *hdrs, const char *name, list_t *l)
{
    size_t nl = strlen(name);
    l->n = 0;
    for (const char *p = strstr(hdrs, "\r\n"); p && l->n < 64; p = strstr(p, "\r\n")) {
        p += 2;
        if (!strncasecmp(p, name, nl) && p[nl] == ':') {
            const char *v = p + nl + 1, *e = strstr(v, "\r\n");
            while (*v == ' ' || *v == '\t') v++;
            size_t len = e ? (size_t) (e - v) : strlen(v);
            while (len && (v[len - 1] == ' ' || v[len - 1] == '\t')) len--;
            l->v[l->n++] = strndup(v, len);
        }
    }
}

static void free_list(list_t *l)
{
    for (int i = 0; i < l->n; i++) free(l->v[i]);
    l->n = 0;
}

static const char *hdr1(const char *hdrs, const char *name, char *out, size_t cap)
{
    list_t l;
    hdr_values(hdrs, name, &l);
    if (!l.n) { free_list(&l); return NULL; }
    snprintf(out, cap, "%s", l.v[0]);
    free_list(&l);
    return out;
}

static void b_strlist(buf_t *m, int id, char **v, int n)
{
    buf_t in = {0};
    for (int i = 0; i < n; i++) b_str(&in, 0, v[i]);
    b_bytes(m, id, in.b, (uint32_t) in.n);
    free(in.b);
}

/* "addr/len" or "addr/mask" or "addr" -> record with the prefix length as ID */
static void b_route(buf_t *in, const char *cidr)
{
    char a[128];
    snprintf(a, sizeof a, "%s", cidr);
    char *sl = strchr(a, '/');
    int v6 = strchr(a, ':') != NULL, plen = v6 ? 128 : 32;
    if (sl) {
        *sl++ = 0;
        struct in_addr m;
        if (strchr(sl, '.') && inet_pton(AF_INET, sl, &m) == 1) {
            plen = __builtin_popcount(m.s_addr);
        } else {
            plen = atoi(sl);
        }
    }
    b_str(in, plen, a);
}

static void b_routes(buf_t *m, int cid, int lid, char **v, int n)
{
    buf_t in = {0};
    for (int i = 0; i < n; i++) b_route(&in, v[i]);
    b_i64(m, cid, n);
    b_bytes(m, lid, in.b, (uint32_t) in.n);
    free(in.b);
}

static int listen_unix(void)
{
    if (ufd >= 0) return 0;
    char run[1200];
    snprintf(run, sizeof run, "%s/.dalvivik/run", app_dir);
    mkdirs(run);
    /* bound by its name inside the run folder, so a long app folder does not matter here */
    if (chdir(run) != 0) return -1;
    unlink("MobileConnect");
    ufd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    struct sockaddr_un a = {0};
    a.sun_family = AF_UNIX;
    strcpy(a.sun_path, "MobileConnect");
    if (ufd < 0 || bind(ufd, (struct sockaddr *) &a, sizeof a) != 0 || listen(ufd, 4) != 0) {
        logm(0, "Cannot listen on %s/MobileConnect: %s", run, strerror(errno));
        if (ufd >= 0) close(ufd);
        ufd = -1;
        return -1;
    }
    logm(1, "Listening for the tunnel descriptor on %s/MobileConnect", run);
    return 0;
}

static void send_start_ack(void);

static void tunnel_config(const char *hdrs)
{
    list_t v4, v6, routes, dns, sfx;
    char tmp[256];
    hdr_values(hdrs, "X-Tunnel-Client-IPv4", &v4);
    hdr_values(hdrs, "X-Tunnel-Client-IPv6", &v6);
    hdr_values(hdrs, "X-Tunnel-Route", &routes);
    hdr_values(hdrs, "X-Tunnel-DNS", &dns);
    hdr_values(hdrs, "X-Tunnel-DNS-Suffix", &sfx);
    long mtu = hdr1(hdrs, "X-Tunnel-MTU", tmp, sizeof tmp) ? atol(tmp) : 0;
    int all = hdr1(hdrs, "X-Tunnel-All", tmp, sizeof tmp) ? atoi(tmp) : 0;
    long idle = hdr1(hdrs, "X-Tunnel-Inactivity-Timeout", tmp, sizeof tmp) ? atol(tmp) : 0;
    if (!mtu) {
        /* none given: the path MTU of the link to the appliance less the TLS and record overhead */
        int pm = 0;
        socklen_t pl = sizeof pm;
        if (getsockopt(lfd, IPPROTO_IP, IP_MTU, &pm, &pl) != 0 || pm <= 0) pm = 1500;
        mtu = pm > 1600 ? 1500 : pm - 100;
    }

    char *addrs[128];
    int na = 0;
    for (int i = 0; i < v4.n; i++) addrs[na++] = v4.v[i];
    for (int i = 0; i < v6.n; i++) addrs[na++] = v6.v[i];
    /* redirect-all: default routes, and the appliance itself stays outside the tunnel */
    char *rt[80], *ex[4];
    int nr = 0, nx = 0;
    for (int i = 0; i < routes.n && nr < 76; i++) rt[nr++] = routes.v[i];
    char ex1[80];
    if (all) {
        if (v4.n) rt[nr++] = "0.0.0.0/0";
        if (v6.n) rt[nr++] = "::/0";
        snprintf(ex1, sizeof ex1, "%s/%d", peer_ip, strchr(peer_ip, ':') ? 128 : 32);
        ex[nx++] = ex1;
    }

    buf_t m = {0};
    b_i64(&m, 0, (int64_t) vpn_id);
    b_byte(&m, 1, v4.n && v6.n ? 2 : (v6.n ? 1 : 0));
    b_byte(&m, 2, na);
    b_strlist(&m, 3, addrs, na);
    b_byte(&m, 6, all ? 2 : 1);                 /* RA : ST */
    b_i64(&m, 7, mtu);
    b_byte(&m, 8, dns.n);
    b_strlist(&m, 9, dns.v, dns.n);
    b_byte(&m, 10, sfx.n);
    b_strlist(&m, 11, sfx.v, sfx.n);
    b_routes(&m, 12, 13, rt, nr);
    b_routes(&m, 14, 15, ex, nx);
    b_i64(&m, 16, idle);
    b_byte(&m, 19, all ? 2 : 1);
    b_i64(&m, 24, lfd);
    b_str(&m, 31, peer_ip);
    logm(0, "Tunnel: %d address(es) (%s), %d route(s), %d DNS, MTU %ld, %s", na, na ? addrs[0] : "-", nr,
         dns.n, mtu, all ? "redirect all" : "split");

    int same = tfd >= 0 && m.n == last_cfg_len && !memcmp(m.b, last_cfg, m.n);
    if (m.n <= sizeof last_cfg) { memcpy(last_cfg, m.b, m.n); last_cfg_len = m.n; }
    if (same) {
        /* rejoined with unchanged settings: the descriptor in hand still fits */
        phase = P_UP;
        restarting = 0;
        push_status(ST_CONNECTED, 0, 0);
        send_start_ack();
    } else {
        close_tun();
        cfg_acked = 0;
        if (listen_unix() == 0) {
            phase = P_WAIT_TUN;
            send_msg(M_TCONFIG, 0, 0, &m);
        } else {
            send_error(1, EACCES, 0, 0, "cannot receive the tunnel descriptor");
            close_link();
            phase = P_IDLE;
        }
    }
    free(m.b);
    free_list(&v4); free_list(&v6); free_list(&routes); free_list(&dns); free_list(&sfx);
}

/* cipher details of the TLS session, IpcCipherDetails IDs 1-9 */
static void b_cipher(buf_t *m, int id)
{
    buf_t c = {0};
    const SSL_CIPHER *ci = SSL_get_current_cipher(ssl);
    char desc[256] = "", kx[64] = "", au[64] = "", enc[64] = "", mac[64] = "", bits[16] = "", ec[64] = "";
    if (ci) SSL_CIPHER_description(ci, desc, sizeof desc);
    for (char *t = strtok(desc, " \n"); t; t = strtok(NULL, " \n")) {
        if (!strncmp(t, "Kx=", 3)) snprintf(kx, sizeof kx, "%s", t + 3);
        else if (!strncmp(t, "Au=", 3)) snprintf(au, sizeof au, "%s", t + 3);
        else if (!strncmp(t, "Enc=", 4)) snprintf(enc, sizeof enc, "%s", t + 4);
        else if (!strncmp(t, "Mac=", 4)) snprintf(mac, sizeof mac, "%s", t + 4);
    }
    EVP_PKEY *k = NULL;
    if (SSL_get_peer_tmp_key(ssl, &k) == 1 && k) {
        snprintf(bits, sizeof bits, "%d", EVP_PKEY_get_bits(k));
        size_t gl = 0;
        if (EVP_PKEY_get_utf8_string_param(k, "group", ec, sizeof ec, &gl) != 1) {
            const char *tn = EVP_PKEY_get0_type_name(k);
            snprintf(ec, sizeof ec, "%s", tn && (!strcmp(tn, "X25519") || !strcmp(tn, "X448")) ? tn : "");
        }
        EVP_PKEY_free(k);
    }
    if (!strcmp(kx, "any")) {
        /* TLS 1.3: the group is the key exchange */
        int g = SSL_get_negotiated_group(ssl);
        const char *gn = g ? SSL_group_to_name(ssl, g) : NULL;
        snprintf(kx, sizeof kx, "%s", gn && !strncmp(gn, "ffdhe", 5) ? "DHE" : "ECDHE");
        if (!ec[0] && gn) snprintf(ec, sizeof ec, "%s", gn);
        X509 *p = SSL_get0_peer_certificate(ssl);
        EVP_PKEY *pk = p ? X509_get0_pubkey(p) : NULL;
        if (pk) snprintf(au, sizeof au, "%s", EVP_PKEY_get0_type_name(pk));
    }
    b_str(&c, 1, ci ? SSL_CIPHER_get_name(ci) : "");
    b_str(&c, 2, SSL_get_version(ssl));
    b_str(&c, 3, kx);
    b_str(&c, 4, au);
    b_str(&c, 5, enc);
    b_str(&c, 6, mac);
    b_str(&c, 7, "");
    b_str(&c, 8, bits);
    b_str(&c, 9, ec);
    b_bytes(m, id, c.b, (uint32_t) c.n);
    free(c.b);
}

static void send_start_ack(void)
{
    buf_t m = {0};
    /* no compression, ESP or proxy is negotiated on this tunnel: flags off, the TLS cipher */
    b_byte(&m, 13, 0);
    b_byte(&m, 14, 0);
    b_byte(&m, 15, 0);
    if (ssl) b_cipher(&m, 16);
    phase = P_UP;
    restarting = 0;
    logm(0, "Tunnel up (%s, %s)", ssl ? SSL_get_version(ssl) : "-", ssl ? SSL_get_cipher_name(ssl) : "-");
    send_msg(M_START, 1, st_sync, &m);
    free(m.b);
}

static void maybe_up(void)
{
    if (phase == P_WAIT_TUN && tfd >= 0 && cfg_acked) {
        send_start_ack();
        push_status(ST_CONNECTED, 0, 0);
    }
}

static void rejoin(void)
{
    restarting = 1;
    close_link();
    if (open_link() != 0) {
        restarting = 0;
        if (phase == P_UP) {
            close_tun();
            phase = P_IDLE;
        }
    }
}

/* ------------------------------------------------------------------------------------------------ tunnel traffic */
static void tun_write(const unsigned char *p, size_t n)
{
    if (write(tfd, p, n) == (ssize_t) n) {
        rcv_pkts++;
        rcv_bytes += n;
    }
}

/* carries a packet read from the descriptor to the appliance */
static void tun_packet(unsigned char *p, size_t n)
{
    static unsigned char f[65537];
    sent_pkts++;
    sent_bytes += n;
    if (!ssl || phase != P_UP || n > 65535) return;
    f[0] = (unsigned char) (n >> 8);
    f[1] = (unsigned char) n;
    memcpy(f + 2, p, n);
    SSL_write(ssl, f, (int) n + 2);
}

/* writes the packets of the appliance's frames into the descriptor; -1 when the tunnel connection ended */
static int link_read(void)
{
    int r;
    while ((r = SSL_read(ssl, lbuf + llen, (int) (sizeof lbuf - llen))) > 0) {
        size_t off = 0, n;
        llen += (size_t) r;
        while (llen - off >= 2 && llen - off >= 2 + (n = (size_t) (lbuf[off] << 8 | lbuf[off + 1]))) {
            if (n == 0) return -1;
            if (tfd >= 0) tun_write(lbuf + off + 2, n);
            off += 2 + n;
        }
        memmove(lbuf, lbuf + off, llen - off);
        llen -= off;
    }
    int e = SSL_get_error(ssl, r);
    return e == SSL_ERROR_WANT_READ || e == SSL_ERROR_WANT_WRITE ? 0 : -1;
}

static void tun_read(void)
{
    ssize_t n = read(tfd, tbuf + tlen, sizeof tbuf - tlen);
    if (n <= 0) {
        if (n < 0 && (errno == EAGAIN || errno == EINTR)) return;
        logm(0, "Tunnel descriptor closed");
        close_tun();
        return;
    }
    tlen += (size_t) n;
    /* one packet per read on a TUN device; split by the IP length when a stream delivers several */
    size_t off = 0;
    while (tlen - off >= 20) {
        unsigned char *p = tbuf + off;
        size_t len;
        if ((p[0] >> 4) == 4) len = (size_t) (p[2] << 8 | p[3]);
        else if ((p[0] >> 4) == 6 && tlen - off >= 40) len = 40 + (size_t) (p[4] << 8 | p[5]);
        else if ((p[0] >> 4) == 6) break;
        else len = tlen - off;      /* not IP: count what came as one unit */
        if (len < 20) len = tlen - off;
        if (len > tlen - off) break;
        tun_packet(p, len);
        off += len;
    }
    memmove(tbuf, tbuf + off, tlen - off);
    tlen -= off;
    if (tlen == sizeof tbuf) tlen = 0;
}

static void accept_fd(void)
{
    int c = accept4(ufd, NULL, NULL, SOCK_CLOEXEC);
    if (c < 0) return;
    char byte;
    struct iovec iov = { &byte, 1 };
    union { struct cmsghdr a; char b[CMSG_SPACE(sizeof(int) * 4)]; } ctl;
    struct msghdr mh = {0};
    mh.msg_iov = &iov;
    mh.msg_iovlen = 1;
    mh.msg_control = ctl.b;
    mh.msg_controllen = sizeof ctl.b;
    struct timeval tv = { 5, 0 };
    setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (recvmsg(c, &mh, MSG_CMSG_CLOEXEC) >= 0) {
        for (struct cmsghdr *cm = CMSG_FIRSTHDR(&mh); cm; cm = CMSG_NXTHDR(&mh, cm)) {
            if (cm->cmsg_level == SOL_SOCKET && cm->cmsg_type == SCM_RIGHTS) {
                int fd;
                memcpy(&fd, CMSG_DATA(cm), sizeof fd);
                close_tun();
                tfd = fd;
                fcntl(tfd, F_SETFL, fcntl(tfd, F_GETFL) | O_NONBLOCK);
                logm(0, "Tunnel descriptor received (%d)", tfd);
            }
        }
    }
    close(c);
    maybe_up();
}

/* ------------------------------------------------------------------------------------------------ IPC dispatch */
static void on_message(int type, uint16_t sync, const unsigned char *body, size_t blen)
{
    const unsigned char *p = body, *end = body + blen;
    rec_t r;
    logm(1, "received type %d sync %u len %zu", type, sync, blen + 8);
    switch (type) {
    case M_INIT: {
        char os[128] = "";
        while (next_rec(&p, end, &r)) {
            if (r.id == 1) debug_log = debug_log || rec_byte(&r) > 0;
            else if (r.id == 2 && rec_byte(&r) == 1 && logf) ftruncate(fileno(logf), 0);
            else if (r.id == 3) rec_str(&r, os, sizeof os);
        }
        logm(0, "Init from Android %s, VPN ID %llu", os, (unsigned long long) vpn_id);
        buf_t m = {0};
        b_str(&m, 4, ENGINE_VERSION);
        b_i64(&m, 5, (int64_t) vpn_id);
        b_str(&m, 6, log_path);
        b_i64(&m, 7, getpid());
        send_msg(M_INIT, 1, sync, &m);
        free(m.b);
        break;
    }
    case M_CONNECT: {
        while (next_rec(&p, end, &r)) {
            if (r.id == 1) rec_str(&r, server, sizeof server);
            else if (r.id == 2) rec_str(&r, user_agent, sizeof user_agent);
        }
        char host[512], port[8];
        split_hostport(server, host, sizeof host, port);
        int err, s = tcp_connect(host, port, &err);
        logm(0, "Connect %s (%s): %s", server, user_agent, s >= 0 ? "reachable" : strerror(err));
        if (s < 0) {
            send_error(3, err, 0, 0, strerror(err));
        } else {
            close(s);
            send_msg(M_CONNECT, 1, sync, NULL);
        }
        break;
    }
    case M_START: {
        char enc[2048] = "", plain[1024];
        st_host[0] = odid[0] = 0;
        while (next_rec(&p, end, &r)) {
            if (r.id == 1) rec_str(&r, st_host, sizeof st_host);
            else if (r.id == 2) rec_str(&r, enc, sizeof enc);
            else if (r.id == 7) rec_str(&r, odid, sizeof odid);
        }
        st_sync = sync;
        unsigned char raw[512];
        int n = decrypt_logon(enc, plain, sizeof plain) < 0 ? -1 : b64_decode(plain, raw, sizeof raw);
        if (n <= 0 || n > 250) {
            send_error(4, 2, 0, 0, "decrypt error");
            break;
        }
        to_hex(raw, n, logon_hex);
        have_logon = 1;
        restarting = 0;
        close_link();
        logm(0, "StartTunnel to %s", st_host);
        open_link();
        break;
    }
    case M_CERT: {
        int choice = -1;
        while (next_rec(&p, end, &r)) if (r.id == 17) choice = rec_byte(&r);
        if (phase != P_WAIT_CERT || sync != cert_sync || !ssl) break;
        X509 *x = SSL_get1_peer_certificate(ssl);
        long verr = SSL_get_verify_result(ssl);
        logm(0, "Certificate answer %d", choice);
        if (choice == 1 || choice == 2) {
            if (x) X509_digest(x, EVP_sha256(), accepted_fp, &accepted_fpl);
            if (choice == 2 && x) {
                char dir[1200], path[1400];
                unsigned char md[EVP_MAX_MD_SIZE];
                unsigned int ml = 0;
                char hex[2 * EVP_MAX_MD_SIZE + 1];
                trust_dir(dir, sizeof dir);
                mkdirs(dir);
                X509_digest(x, EVP_sha1(), md, &ml);
                to_hex(md, (int) ml, hex);
                snprintf(path, sizeof path, "%s/%s.pem", dir, hex);
                FILE *f = fopen(path, "w");
                if (f) { PEM_write_X509(f, x); fclose(f); }
            }
            phase = P_IDLE;
            ask_tunnel();
        } else {
            close_link();
            phase = P_IDLE;
            send_disconnect_error(3, verr, 0, 0, X509_verify_cert_error_string(verr));
        }
        X509_free(x);
        break;
    }
    case M_TCONFIG: {
        char name[256] = "";
        int64_t appfd = -1;
        while (next_rec(&p, end, &r)) {
            if (r.id == 32) rec_str(&r, name, sizeof name);
            else if (r.id == 33 && r.len >= 8) memcpy(&appfd, r.d, 8);
        }
        logm(0, "Tunnel interface of session '%s' set up (app fd %lld)", name, (long long) appfd);
        if (phase == P_WAIT_TUN) {
            cfg_acked = 1;
            if (tfd < 0 && ufd >= 0) {
                /* the descriptor was sent before this reply: take it now */
                struct pollfd pf = { ufd, POLLIN, 0 };
                if (poll(&pf, 1, 2000) > 0) { accept_fd(); break; }
            }
            maybe_up();
        }
        break;
    }
    case M_TSTATUS:
        push_status(phase == P_UP ? ST_CONNECTED : (tstate ? tstate : ST_CONTACTING), 1, sync);
        break;
    case M_RESTART:
        send_msg(M_RESTART, 1, sync, NULL);
        logm(0, "ReStartTunnel");
        if (have_logon) rejoin();
        break;
    case M_SETTINGS:
        while (next_rec(&p, end, &r)) {
            if (r.id == 1) { debug_log = rec_byte(&r) > 0; logm(0, "Log level %d", rec_byte(&r)); }
            else if (r.id == 2 && rec_byte(&r) == 1 && logf) { ftruncate(fileno(logf), 0); logm(0, "Log cleared"); }
        }
        send_msg(M_SETTINGS, 1, sync, NULL);
        break;
    case M_DISCONNECT: {
        int option = 0;
        while (next_rec(&p, end, &r)) if (r.id == 1) option = rec_byte(&r);
        logm(0, "Disconnect (option %d): sent %llu pkts / %llu bytes, received %llu pkts / %llu bytes", option,
             (unsigned long long) sent_pkts, (unsigned long long) sent_bytes, (unsigned long long) rcv_pkts,
             (unsigned long long) rcv_bytes);
        close_link();
        close_tun();
        phase = option == 1 ? P_SUSPENDED : P_IDLE;
        send_msg(M_DISCONNECT, 1, sync, NULL);
        if (option != 1) {
            exiting = 1;
            exit_deadline = time(NULL) + 10;
        }
        break;
    }
    default:
        logm(0, "Unknown message type %d", type);
        break;
    }
}

static int read_full(int fd, void *b, size_t n)
{
    size_t off = 0;
    while (off < n) {
        ssize_t r = read(fd, (char *) b + off, n - off);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        off += (size_t) r;
    }
    return 0;
}

static void on_term(int sig) { (void) sig; term = 1; }

int main(int argc, char **argv)
{
    int port = 0;
    for (int i = 1; i < argc; i++) {
        if (!strncmp(argv[i], "--app-dir=", 10)) snprintf(app_dir, sizeof app_dir, "%s", argv[i] + 10);
        else if (!strcmp(argv[i], "-d")) debug_log = 1;
        else if (!strncmp(argv[i], "-p", 2)) port = atoi(argv[i][2] ? argv[i] + 2 : (i + 1 < argc ? argv[++i] : "0"));
    }
    if (port <= 0) {
        fprintf(stderr, "usage: %s --app-dir=<folder> [-d] [-b] -p<port>\n", argv[0]);
        return 2;
    }
    char logdir[1100];
    snprintf(logdir, sizeof logdir, "%s/Common/.dalvivik/logs", app_dir);
    mkdirs(logdir);
    snprintf(log_path, sizeof log_path, "%s/MobileConnect.log", logdir);
    logf = fopen(log_path, "a");

    struct sigaction sa = {0};
    sa.sa_handler = on_term;
    sigaction(SIGTERM, &sa, NULL);
    sigaction(SIGINT, &sa, NULL);
    signal(SIGPIPE, SIG_IGN);

    FILE *ur = fopen("/dev/urandom", "r");
    if (!ur || fread(&vpn_id, 8, 1, ur) != 1) vpn_id = ((uint64_t) time(NULL) << 20) ^ (uint64_t) getpid();
    if (ur) fclose(ur);
    vpn_id &= 0x7fffffffffffffffULL;

    struct sockaddr_in a = {0};
    a.sin_family = AF_INET;
    a.sin_port = htons((uint16_t) port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    jfd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (jfd < 0 || connect(jfd, (struct sockaddr *) &a, sizeof a) != 0) {
        logm(0, "Cannot connect to 127.0.0.1:%d: %s", port, strerror(errno));
        return 1;
    }
    int one = 1;
    setsockopt(jfd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    logm(0, "Engine %s started, pid %d, app folder %s, IPC port %d", ENGINE_VERSION, (int) getpid(), app_dir, port);

    while (!term) {
        struct pollfd pf[4];
        int n = 0, ij = -1, iu = -1, it = -1, il = -1;
        pf[n] = (struct pollfd) { jfd, POLLIN, 0 }; ij = n++;
        if (ufd >= 0) { pf[n] = (struct pollfd) { ufd, POLLIN, 0 }; iu = n++; }
        if (tfd >= 0) { pf[n] = (struct pollfd) { tfd, POLLIN, 0 }; it = n++; }
        if (lfd >= 0 && phase == P_UP) { pf[n] = (struct pollfd) { lfd, POLLIN, 0 }; il = n++; }
        int rc = poll(pf, (nfds_t) n, 1000);
        if (rc < 0) {
            if (errno == EINTR) continue;
            break;
        }
        if (exiting && time(NULL) > exit_deadline) break;
        if (rc == 0) continue;
        if (pf[ij].revents) {
            unsigned char h[8];
            if (read_full(jfd, h, 8) != 0) { logm(0, "IPC socket closed"); break; }
            int32_t len;
            uint16_t sync;
            memcpy(&sync, h + 2, 2);
            memcpy(&len, h + 4, 4);
            if (len < 8 || (h[0] >> 4) != 1) { logm(0, "Bad IPC header (len %d)", len); break; }
            unsigned char *body = malloc((size_t) len - 8 + 1);
            if (read_full(jfd, body, (size_t) len - 8) != 0) { free(body); logm(0, "IPC socket closed"); break; }
            on_message(h[1], sync, body, (size_t) len - 8);
            free(body);
        }
        if (iu >= 0 && ufd >= 0 && pf[iu].revents) accept_fd();
        if (it >= 0 && tfd >= 0 && pf[it].revents) tun_read();
        if (il >= 0 && lfd >= 0 && phase == P_UP && pf[il].revents && link_read() != 0) {
            logm(0, "The appliance closed the tunnel connection, joining again");
            rejoin();
        }
    }
    logm(0, "Engine exits");
    close_link();
    close_tun();
    if (ufd >= 0) { close(ufd); unlink("MobileConnect"); }
    if (jfd >= 0) close(jfd);
    return 0;
}
