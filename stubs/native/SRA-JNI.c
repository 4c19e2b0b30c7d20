/*
 * Stand-in for libSRA-JNI.so, the SSL VPN native library that
 * com.dalvivik.sra.service.SraVpnServiceImpl loads (System.loadLibrary("SRA-JNI")).
 *
 * - extractFieldsFromEncodedCert: the JDK's CertificateFactory parses the DER certificate; the
 *   subject and issuer names (CN, C, ST, O, OU) are read from the encoded names, the serial is
 *   the certificate's serial in upper-case hex, the fingerprint the SHA-1 of the DER in upper-case
 *   hex pairs joined by ':', the validity dates "Mon dd hh:mm:ss yyyy GMT".
 * - The SSL VPN tunnel: jniVPNTunnelConnect opens TLS (JDK, trusting only the certificate it is
 *   handed) to the appliance at serverAndPort and asks for the tunnel:
 *       GET /cgi-bin/sslvpnclient?tunnel=connect HTTP/1.0
 *       Cookie: swap=<encodedSessionId>
 *       Content-Length: 9223372036854775807   (the body is the tunnel's packets)
 *   A 200 reply carrying "X-Tunnel-Client-IPv4: <address>" establishes the tunnel with that
 *   client address; the appliance keeps the connection open for the life of the tunnel and
 *   closing it, or an empty frame, ends the tunnel (peer disconnected). The tunnel is alive from
 *   connect until disconnect or its end. The descriptor handed by jniSetTunnelSocket is read in a
 *   thread: each read is a packet, counted as sent (packets, bytes) and carried to the appliance
 *   over that connection as a frame, a 2-byte length (big-endian) and the packet; the packets of
 *   the appliance's frames are written into the descriptor and counted as received. Nothing is
 *   compressed.
 * - jniGetAesDecryptedString: AES/CBC/PKCS5Padding (JDK) of the Base64 text, key = the bytes of
 *   derivedPassword (16, 24 or 32), IV = the first 16 bytes of salt; null when it does not decrypt.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_dalvivik_sra_service_SraVpnServiceImpl_##name

enum {
    ERR_NONE = 0,
    ERR_NEGOTIATION = 1,
    ERR_PEER_NOT_RESPONDING = 2,
    ERR_PEER_DISCONNECTED = 3,
    ERR_CERT_VALIDATION = 501,
    ERR_SSL = 503
};

static JavaVM *g_vm;

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static int g_debug;
static char *g_user_agent;

/* Tunnel state; g_gen tells a connect's thread whether its tunnel is still the current one. */
static unsigned g_gen;
static int g_alive;
static int g_established;
static int g_error;
static char g_client_ip[64];
static char g_protocol[32];
static char g_cipher[128];
static jobject g_sock; /* global ref of the SSLSocket to the appliance */
static int g_tun_fd = -1;
static pthread_t g_tun_thread;
static int g_tun_thread_running;
static volatile int g_tun_stop;
static long long g_packets_sent, g_packets_received, g_data_sent, g_data_received;
static long long g_tp_last_bytes, g_tp_max;
static struct timespec g_tp_last_time;

static void dbg(const char *fmt, ...)
{
    if (!g_debug)
        return;
    va_list ap;
    va_start(ap, fmt);
    fprintf(stderr, "SRA-JNI: ");
    vfprintf(stderr, fmt, ap);
    fprintf(stderr, "\n");
    va_end(ap);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* True (and the exception cleared) when the last JNI call threw. */
static int failed(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        if (g_debug)
            (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

static jobject call_static(JNIEnv *env, const char *cls, const char *name, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) return NULL;
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m == NULL) return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject r = (*env)->CallStaticObjectMethodV(env, c, m, ap);
    va_end(ap);
    return r;
}

static jobject call_obj(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (m == NULL) return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject r = (*env)->CallObjectMethodV(env, o, m, ap);
    va_end(ap);
    return r;
}

static void call_void(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (m == NULL) return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, o, m, ap);
    va_end(ap);
}

static jobject new_obj(JNIEnv *env, const char *cls, const char *sig, ...)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) return NULL;
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", sig);
    if (m == NULL) return NULL;
    va_list ap;
    va_start(ap, sig);
    jobject r = (*env)->NewObjectV(env, c, m, ap);
    va_end(ap);
    return r;
}

static jbyteArray byte_array(JNIEnv *env, const void *data, jsize len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a != NULL)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) data);
    return a;
}

/* A Java String of the bytes in the given charset. */
static jstring decode_string(JNIEnv *env, const uint8_t *data, size_t len, const char *charset)
{
    jbyteArray a = byte_array(env, data, (jsize) len);
    if (a == NULL) return NULL;
    return (jstring) new_obj(env, "java/lang/String", "([BLjava/lang/String;)V", a,
                             (*env)->NewStringUTF(env, charset));
}

/* ------------------------------------------------------------------ certificate fields */

/* Reads one DER element at *p; returns 0 and moves *p past it, -1 when malformed. */
static int der_next(const uint8_t **p, const uint8_t *end, int *tag, const uint8_t **val, size_t *len)
{
    const uint8_t *q = *p;
    if (end - q < 2) return -1;
    *tag = *q++;
    size_t l = *q++;
    if (l & 0x80) {
        int n = (int) (l & 0x7f);
        if (n == 0 || n > 4 || end - q < n) return -1;
        l = 0;
        while (n--) l = (l << 8) | *q++;
    }
    if ((size_t) (end - q) < l) return -1;
    *val = q;
    *len = l;
    *p = q + l;
    return 0;
}

enum { NAME_CN, NAME_C, NAME_ST, NAME_O, NAME_OU, NAME_COUNT };

/* Finds the first CN, C, ST, O and OU values of a DER-encoded X.500 Name. */
static void name_fields(JNIEnv *env, jbyteArray encoded, jstring out[NAME_COUNT])
{
    jsize n = (*env)->GetArrayLength(env, encoded);
    uint8_t *buf = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, encoded, 0, n, (jbyte *) buf);

    const uint8_t *p = buf, *end = buf + n, *seq;
    size_t seq_len;
    int tag;
    if (der_next(&p, end, &tag, &seq, &seq_len) == 0 && tag == 0x30) {
        const uint8_t *rp = seq, *rend = seq + seq_len, *set;
        size_t set_len;
        while (rp < rend && der_next(&rp, rend, &tag, &set, &set_len) == 0) {
            const uint8_t *ap = set, *aend = set + set_len, *atv;
            size_t atv_len;
            while (ap < aend && der_next(&ap, aend, &tag, &atv, &atv_len) == 0) {
                const uint8_t *vp = atv, *vend = atv + atv_len, *oid, *val;
                size_t oid_len, val_len;
                int vtag;
                if (der_next(&vp, vend, &tag, &oid, &oid_len) != 0 || tag != 0x06) continue;
                if (der_next(&vp, vend, &vtag, &val, &val_len) != 0) continue;
                /* id-at: 2.5.4.x */
                if (oid_len != 3 || oid[0] != 0x55 || oid[1] != 0x04) continue;
                int field;
                switch (oid[2]) {
                    case 3: field = NAME_CN; break;
                    case 6: field = NAME_C; break;
                    case 8: field = NAME_ST; break;
                    case 10: field = NAME_O; break;
                    case 11: field = NAME_OU; break;
                    default: continue;
                }
                if (out[field] != NULL) continue;
                const char *charset;
                switch (vtag) {
                    case 0x0c: charset = "UTF-8"; break;      /* UTF8String */
                    case 0x1e: charset = "UTF-16BE"; break;   /* BMPString */
                    case 0x1c: charset = "UTF-32BE"; break;   /* UniversalString */
                    default: charset = "ISO-8859-1"; break;   /* Printable, IA5, T61, ... */
                }
                out[field] = decode_string(env, val, val_len, charset);
                if (failed(env)) out[field] = NULL;
            }
        }
    }
    free(buf);
}

static jstring hex_string(JNIEnv *env, const uint8_t *data, size_t len, int colons)
{
    static const char digits[] = "0123456789ABCDEF";
    char *s = malloc(len * 3 + 1), *q = s;
    for (size_t i = 0; i < len; i++) {
        if (colons && i > 0) *q++ = ':';
        *q++ = digits[data[i] >> 4];
        *q++ = digits[data[i] & 15];
    }
    *q = 0;
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

static jstring bytes_hex(JNIEnv *env, jbyteArray a, int colons, int strip_sign_byte)
{
    jsize n = (*env)->GetArrayLength(env, a);
    uint8_t *b = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) b);
    size_t off = (strip_sign_byte && n > 1 && b[0] == 0) ? 1 : 0;
    jstring r = hex_string(env, b + off, n - off, colons);
    free(b);
    return r;
}

/* java.util.Date as "Mon dd hh:mm:ss yyyy GMT". */
static jstring date_string(JNIEnv *env, jobject date)
{
    static const char *months[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                                   "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    jclass c = (*env)->GetObjectClass(env, date);
    jlong ms = (*env)->CallLongMethod(env, date, (*env)->GetMethodID(env, c, "getTime", "()J"));
    if (failed(env)) return NULL;
    time_t t = (time_t) (ms >= 0 ? ms / 1000 : (ms - 999) / 1000);
    struct tm tm;
    gmtime_r(&t, &tm);
    char s[64];
    snprintf(s, sizeof s, "%s %2d %02d:%02d:%02d %d GMT", months[tm.tm_mon], tm.tm_mday,
             tm.tm_hour, tm.tm_min, tm.tm_sec, tm.tm_year + 1900);
    return (*env)->NewStringUTF(env, s);
}

static void set_field(JNIEnv *env, jobject details, const char *setter, jstring value)
{
    if (value == NULL) return;
    call_void(env, details, setter, "(Ljava/lang/String;)V", value);
}

static jobject parse_certificate(JNIEnv *env, jbyteArray der)
{
    jobject factory = call_static(env, "java/security/cert/CertificateFactory", "getInstance",
                                  "(Ljava/lang/String;)Ljava/security/cert/CertificateFactory;",
                                  (*env)->NewStringUTF(env, "X.509"));
    if (failed(env) || factory == NULL) return NULL;
    jobject in = new_obj(env, "java/io/ByteArrayInputStream", "([B)V", der);
    if (failed(env) || in == NULL) return NULL;
    jobject cert = call_obj(env, factory, "generateCertificate",
                            "(Ljava/io/InputStream;)Ljava/security/cert/Certificate;", in);
    if (failed(env)) return NULL;
    return cert;
}

JNIEXPORT jobject JNICALL FN(extractFieldsFromEncodedCert)(JNIEnv *env, jclass cls, jbyteArray der)
{
    (void) cls;
    if (der == NULL) return NULL;
    jobject cert = parse_certificate(env, der);
    if (cert == NULL) return NULL;

    jobject details = new_obj(env, "com/dalvivik/connect/util/CertDetails", "()V");
    if (failed(env) || details == NULL) return NULL;

    static const char *subject_setters[NAME_COUNT] = {
        "setSubjectCommonName", "setSubjectCountryName", "setSubjectStateName",
        "setSubjectOrgName", "setSubjectOrgUnitName"};
    static const char *issuer_setters[NAME_COUNT] = {
        "setIssuerCommonName", "setIssuerCountryName", "setIssuerStateName",
        "setIssuerOrgName", "setIssuerOrgUnitName"};
    const char *principals[2] = {"getSubjectX500Principal", "getIssuerX500Principal"};
    const char **setters[2] = {subject_setters, issuer_setters};
    for (int i = 0; i < 2; i++) {
        jobject principal = call_obj(env, cert, principals[i], "()Ljavax/security/auth/x500/X500Principal;");
        if (failed(env) || principal == NULL) continue;
        jobject encoded = call_obj(env, principal, "getEncoded", "()[B");
        if (failed(env) || encoded == NULL) continue;
        jstring values[NAME_COUNT] = {0};
        name_fields(env, (jbyteArray) encoded, values);
        for (int f = 0; f < NAME_COUNT; f++) {
            set_field(env, details, setters[i][f], values[f]);
            failed(env);
        }
    }

    jobject serial = call_obj(env, cert, "getSerialNumber", "()Ljava/math/BigInteger;");
    if (!failed(env) && serial != NULL) {
        jobject bytes = call_obj(env, serial, "toByteArray", "()[B");
        if (!failed(env) && bytes != NULL)
            set_field(env, details, "setSerial", bytes_hex(env, (jbyteArray) bytes, 0, 1));
        failed(env);
    }

    jobject md = call_static(env, "java/security/MessageDigest", "getInstance",
                             "(Ljava/lang/String;)Ljava/security/MessageDigest;",
                             (*env)->NewStringUTF(env, "SHA-1"));
    if (!failed(env) && md != NULL) {
        jobject digest = call_obj(env, md, "digest", "([B)[B", der);
        if (!failed(env) && digest != NULL)
            set_field(env, details, "setFingerPrint", bytes_hex(env, (jbyteArray) digest, 1, 0));
        failed(env);
    }

    jobject not_before = call_obj(env, cert, "getNotBefore", "()Ljava/util/Date;");
    if (!failed(env) && not_before != NULL)
        set_field(env, details, "setNotBefore", date_string(env, not_before));
    failed(env);
    jobject not_after = call_obj(env, cert, "getNotAfter", "()Ljava/util/Date;");
    if (!failed(env) && not_after != NULL)
        set_field(env, details, "setNotAfter", date_string(env, not_after));
    failed(env);

    return details;
}

/* ------------------------------------------------------------------ SSL VPN tunnel */

struct connect_args {
    unsigned gen;
    char *session_id;
    char *server;
    jbyteArray cert; /* global ref or NULL */
};

/* Splits "host", "host:port", "[v6]" or "[v6]:port"; the port defaults to 443. */
static void split_server(const char *server, char *host, size_t host_size, int *port)
{
    *port = 443;
    const char *colon;
    if (server[0] == '[') {
        const char *close = strchr(server, ']');
        size_t n = close ? (size_t) (close - server - 1) : strlen(server + 1);
        snprintf(host, host_size, "%.*s", (int) n, server + 1);
        colon = close && close[1] == ':' ? close + 1 : NULL;
    } else {
        colon = strchr(server, ':');
        if (colon != NULL && strchr(colon + 1, ':') != NULL) colon = NULL; /* bare IPv6 */
        size_t n = colon ? (size_t) (colon - server) : strlen(server);
        snprintf(host, host_size, "%.*s", (int) n, server);
    }
    if (colon != NULL && colon[1] != 0)
        *port = atoi(colon + 1);
}

/* SSLSocketFactory whose only trust is the certificate given (DER); the default one without. */
static jobject pinned_socket_factory(JNIEnv *env, jbyteArray cert_der)
{
    if (cert_der == NULL)
        return call_static(env, "javax/net/ssl/SSLSocketFactory", "getDefault", "()Ljavax/net/SocketFactory;");
    jobject cert = parse_certificate(env, cert_der);
    if (cert == NULL) return NULL;
    jstring type = (jstring) call_static(env, "java/security/KeyStore", "getDefaultType", "()Ljava/lang/String;");
    if (failed(env)) return NULL;
    jobject ks = call_static(env, "java/security/KeyStore", "getInstance",
                             "(Ljava/lang/String;)Ljava/security/KeyStore;", type);
    if (failed(env) || ks == NULL) return NULL;
    call_void(env, ks, "load", "(Ljava/io/InputStream;[C)V", NULL, NULL);
    if (failed(env)) return NULL;
    call_void(env, ks, "setCertificateEntry", "(Ljava/lang/String;Ljava/security/cert/Certificate;)V",
              (*env)->NewStringUTF(env, "server"), cert);
    if (failed(env)) return NULL;
    jstring alg = (jstring) call_static(env, "javax/net/ssl/TrustManagerFactory", "getDefaultAlgorithm",
                                        "()Ljava/lang/String;");
    if (failed(env)) return NULL;
    jobject tmf = call_static(env, "javax/net/ssl/TrustManagerFactory", "getInstance",
                              "(Ljava/lang/String;)Ljavax/net/ssl/TrustManagerFactory;", alg);
    if (failed(env) || tmf == NULL) return NULL;
    call_void(env, tmf, "init", "(Ljava/security/KeyStore;)V", ks);
    if (failed(env)) return NULL;
    jobject tms = call_obj(env, tmf, "getTrustManagers", "()[Ljavax/net/ssl/TrustManager;");
    if (failed(env)) return NULL;
    jobject ctx = call_static(env, "javax/net/ssl/SSLContext", "getInstance",
                              "(Ljava/lang/String;)Ljavax/net/ssl/SSLContext;",
                              (*env)->NewStringUTF(env, "TLS"));
    if (failed(env) || ctx == NULL) return NULL;
    call_void(env, ctx, "init", "([Ljavax/net/ssl/KeyManager;[Ljavax/net/ssl/TrustManager;Ljava/security/SecureRandom;)V",
              NULL, tms, NULL);
    if (failed(env)) return NULL;
    jobject f = call_obj(env, ctx, "getSocketFactory", "()Ljavax/net/ssl/SSLSocketFactory;");
    if (failed(env)) return NULL;
    return f;
}

/* Ends the tunnel of generation gen with the error, unless it is already over. */
static void tunnel_ended(unsigned gen, int error)
{
    pthread_mutex_lock(&g_mu);
    if (gen == g_gen && g_alive) {
        g_alive = 0;
        g_error = error;
        dbg("tunnel ended, error %d", error);
    }
    pthread_mutex_unlock(&g_mu);
}

static int is_instance(JNIEnv *env, jthrowable t, const char *cls)
{
    jclass c = (*env)->FindClass(env, cls);
    return c != NULL && (*env)->IsInstanceOf(env, t, c);
}

/* Error code for an exception thrown while reaching the appliance. */
static int connect_error(JNIEnv *env)
{
    jthrowable t = (*env)->ExceptionOccurred(env);
    if (g_debug)
        (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    if (t == NULL) return ERR_PEER_NOT_RESPONDING;
    if (is_instance(env, t, "javax/net/ssl/SSLHandshakeException")) return ERR_CERT_VALIDATION;
    if (is_instance(env, t, "javax/net/ssl/SSLException")) return ERR_SSL;
    return ERR_PEER_NOT_RESPONDING;
}

static void copy_jstring(JNIEnv *env, jstring s, char *out, size_t size)
{
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void run_tunnel(JNIEnv *env, struct connect_args *a)
{
    char host[256];
    int port;
    split_server(a->server, host, sizeof host, &port);
    dbg("connecting to %s port %d", host, port);

    jobject factory = pinned_socket_factory(env, a->cert);
    if (factory == NULL) {
        failed(env);
        tunnel_ended(a->gen, ERR_SSL);
        return;
    }
    jobject sock = call_obj(env, factory, "createSocket", "(Ljava/lang/String;I)Ljava/net/Socket;",
                            (*env)->NewStringUTF(env, host), (jint) port);
    if ((*env)->ExceptionCheck(env) || sock == NULL) {
        tunnel_ended(a->gen, connect_error(env));
        return;
    }
    jobject gsock = (*env)->NewGlobalRef(env, sock);
    pthread_mutex_lock(&g_mu);
    int current = a->gen == g_gen && g_alive;
    if (current) g_sock = gsock;
    pthread_mutex_unlock(&g_mu);
    if (!current) {
        call_void(env, sock, "close", "()V");
        failed(env);
        (*env)->DeleteGlobalRef(env, gsock);
        return;
    }

    call_void(env, sock, "startHandshake", "()V");
    if ((*env)->ExceptionCheck(env)) {
        tunnel_ended(a->gen, connect_error(env));
        goto done;
    }
    jobject session = call_obj(env, sock, "getSession", "()Ljavax/net/ssl/SSLSession;");
    if (!failed(env) && session != NULL) {
        jstring protocol = (jstring) call_obj(env, session, "getProtocol", "()Ljava/lang/String;");
        jstring cipher = failed(env) ? NULL : (jstring) call_obj(env, session, "getCipherSuite", "()Ljava/lang/String;");
        if (!failed(env)) {
            pthread_mutex_lock(&g_mu);
            if (a->gen == g_gen) {
                copy_jstring(env, protocol, g_protocol, sizeof g_protocol);
                copy_jstring(env, cipher, g_cipher, sizeof g_cipher);
            }
            pthread_mutex_unlock(&g_mu);
        }
    }

    pthread_mutex_lock(&g_mu);
    const char *ua = g_user_agent ? g_user_agent : "";
    size_t req_size = strlen(a->session_id) + strlen(a->server) + strlen(ua) + 256;
    char *req = malloc(req_size);
    snprintf(req, req_size,
             "GET /cgi-bin/sslvpnclient?tunnel=connect HTTP/1.0\r\n"
             "Host: %s\r\n"
             "User-Agent: %s\r\n"
             "Cookie: swap=%s\r\n"
             "Content-Length: 9223372036854775807\r\n"
             "\r\n", a->server, ua, a->session_id);
    pthread_mutex_unlock(&g_mu);
    jobject out = call_obj(env, sock, "getOutputStream", "()Ljava/io/OutputStream;");
    if (!(*env)->ExceptionCheck(env)) {
        call_void(env, out, "write", "([B)V", byte_array(env, req, (jsize) strlen(req)));
        if (!(*env)->ExceptionCheck(env))
            call_void(env, out, "flush", "()V");
    }
    free(req);
    if ((*env)->ExceptionCheck(env)) {
        tunnel_ended(a->gen, connect_error(env));
        goto done;
    }

    jobject in = call_obj(env, sock, "getInputStream", "()Ljava/io/InputStream;");
    if ((*env)->ExceptionCheck(env)) {
        tunnel_ended(a->gen, connect_error(env));
        goto done;
    }
    jmethodID read1 = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "read", "()I");
    char head[8192];
    size_t n = 0;
    while (n + 1 < sizeof head) {
        jint c = (*env)->CallIntMethod(env, in, read1);
        if ((*env)->ExceptionCheck(env) || c < 0) break;
        head[n++] = (char) c;
        if (n >= 4 && memcmp(head + n - 4, "\r\n\r\n", 4) == 0) break;
    }
    head[n] = 0;
    if ((*env)->ExceptionCheck(env)) {
        tunnel_ended(a->gen, connect_error(env));
        goto done;
    }

    int status = 0;
    sscanf(head, "HTTP/%*s %d", &status);
    char client_ip[64] = "";
    for (char *line = strstr(head, "\r\n"); line != NULL; line = strstr(line + 2, "\r\n")) {
        static const char key[] = "X-Tunnel-Client-IPv4:";
        if (strncasecmp(line + 2, key, sizeof key - 1) == 0) {
            char *v = line + 2 + sizeof key - 1;
            while (*v == ' ' || *v == '\t') v++;
            size_t len = strcspn(v, " \t\r\n");
            snprintf(client_ip, sizeof client_ip, "%.*s", (int) len, v);
            break;
        }
    }
    dbg("tunnel reply %d, client address '%s'", status, client_ip);
    if (status != 200 || client_ip[0] == 0) {
        tunnel_ended(a->gen, ERR_NEGOTIATION);
        goto done;
    }
    pthread_mutex_lock(&g_mu);
    if (a->gen == g_gen && g_alive) {
        snprintf(g_client_ip, sizeof g_client_ip, "%s", client_ip);
        g_established = 1;
    }
    pthread_mutex_unlock(&g_mu);

    /* The tunnel lasts as long as the appliance keeps the connection: its frames go into the descriptor. */
    jobject din = new_obj(env, "java/io/DataInputStream", "(Ljava/io/InputStream;)V", in);
    jclass dc = (*env)->FindClass(env, "java/io/DataInputStream");
    jmethodID read_len = (*env)->GetMethodID(env, dc, "readUnsignedShort", "()I");
    jmethodID read_fully = (*env)->GetMethodID(env, dc, "readFully", "([BII)V");
    jbyteArray buf = (*env)->NewByteArray(env, 65535);
    jbyte *pkt = malloc(65535);
    for (;;) {
        jint len = (*env)->CallIntMethod(env, din, read_len);
        if ((*env)->ExceptionCheck(env) || len == 0) break;
        (*env)->CallVoidMethod(env, din, read_fully, buf, 0, len);
        if ((*env)->ExceptionCheck(env)) break;
        (*env)->GetByteArrayRegion(env, buf, 0, len, pkt);
        pthread_mutex_lock(&g_mu);
        int fd = a->gen == g_gen ? g_tun_fd : -1;
        pthread_mutex_unlock(&g_mu);
        if (fd >= 0 && write(fd, pkt, len) == len) {
            pthread_mutex_lock(&g_mu);
            g_packets_received++;
            g_data_received += len;
            pthread_mutex_unlock(&g_mu);
        }
    }
    free(pkt);
    failed(env);
    tunnel_ended(a->gen, ERR_PEER_DISCONNECTED);

done:
    pthread_mutex_lock(&g_mu);
    if (g_sock == gsock) g_sock = NULL;
    pthread_mutex_unlock(&g_mu);
    call_void(env, sock, "close", "()V");
    failed(env);
    (*env)->DeleteGlobalRef(env, gsock);
}

static void *connect_thread(void *arg)
{
    struct connect_args *a = arg;
    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) {
        tunnel_ended(a->gen, ERR_PEER_NOT_RESPONDING);
    } else {
        (*env)->PushLocalFrame(env, 64);
        run_tunnel(env, a);
        (*env)->PopLocalFrame(env, NULL);
        if (a->cert) (*env)->DeleteGlobalRef(env, a->cert);
        (*g_vm)->DetachCurrentThread(g_vm);
    }
    free(a->session_id);
    free(a->server);
    free(a);
    return NULL;
}

/* Reads what the tunnel descriptor yields, counts it as sent and carries it to the appliance. */
static void *tun_thread(void *arg)
{
    int fd = (int) (intptr_t) arg;
    static unsigned char buf[65537];
    JNIEnv *env;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL) != JNI_OK) return NULL;
    while (!g_tun_stop) {
        struct pollfd pfd = {fd, POLLIN, 0};
        int r = poll(&pfd, 1, 200);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0) break;
        if (r == 0) continue;
        if (pfd.revents & POLLNVAL) break;
        ssize_t n = read(fd, buf + 2, sizeof buf - 2);
        if (n < 0 && (errno == EINTR || errno == EAGAIN)) continue;
        if (n <= 0) break;
        (*env)->PushLocalFrame(env, 16);
        pthread_mutex_lock(&g_mu);
        g_packets_sent++;
        g_data_sent += n;
        jobject sock = g_sock && g_established ? (*env)->NewLocalRef(env, g_sock) : NULL;
        pthread_mutex_unlock(&g_mu);
        buf[0] = (unsigned char) (n >> 8);
        buf[1] = (unsigned char) n;
        jobject out = sock ? call_obj(env, sock, "getOutputStream", "()Ljava/io/OutputStream;") : NULL;
        if (!failed(env) && out != NULL) call_void(env, out, "write", "([B)V", byte_array(env, buf, (jsize) n + 2));
        failed(env);
        (*env)->PopLocalFrame(env, NULL);
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* Stops the descriptor reader and closes the descriptor; called with g_mu not held. */
static void close_tun(void)
{
    pthread_mutex_lock(&g_mu);
    int running = g_tun_thread_running;
    pthread_t th = g_tun_thread;
    int fd = g_tun_fd;
    g_tun_thread_running = 0;
    g_tun_fd = -1;
    g_tun_stop = 1;
    pthread_mutex_unlock(&g_mu);
    if (running) pthread_join(th, NULL);
    if (fd >= 0) close(fd);
}

JNIEXPORT jint JNICALL FN(jniVPNTunnelInit)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    pthread_mutex_lock(&g_mu);
    g_error = ERR_NONE;
    pthread_mutex_unlock(&g_mu);
    return 0;
}

JNIEXPORT void JNICALL FN(jniSetDebugLogging)(JNIEnv *env, jobject self, jboolean debug)
{
    (void) env; (void) self;
    g_debug = debug ? 1 : 0;
}

JNIEXPORT void JNICALL FN(jniSetUserAgentString)(JNIEnv *env, jobject self, jstring ua)
{
    (void) self;
    char *copy = NULL;
    if (ua != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, ua, NULL);
        if (c != NULL) {
            copy = strdup(c);
            (*env)->ReleaseStringUTFChars(env, ua, c);
        }
    }
    pthread_mutex_lock(&g_mu);
    free(g_user_agent);
    g_user_agent = copy;
    pthread_mutex_unlock(&g_mu);
}

/* Nothing is compressed, whatever the server supports. */
JNIEXPORT void JNICALL FN(jniSetTunnelCompression)(JNIEnv *env, jobject self, jboolean on)
{
    (void) env; (void) self; (void) on;
}

JNIEXPORT jint JNICALL FN(jniVPNTunnelConnect)(JNIEnv *env, jobject self, jstring session_id,
                                               jstring server, jstring client_ipv6, jboolean sslvpn200,
                                               jbyteArray cert)
{
    (void) self; (void) client_ipv6; (void) sslvpn200;
    close_tun();

    struct connect_args *a = calloc(1, sizeof *a);
    const char *c = session_id ? (*env)->GetStringUTFChars(env, session_id, NULL) : NULL;
    a->session_id = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, session_id, c);
    c = server ? (*env)->GetStringUTFChars(env, server, NULL) : NULL;
    a->server = strdup(c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, server, c);
    a->cert = cert ? (*env)->NewGlobalRef(env, cert) : NULL;

    pthread_mutex_lock(&g_mu);
    a->gen = ++g_gen;
    g_alive = 1;
    g_established = 0;
    g_error = ERR_NONE;
    g_client_ip[0] = 0;
    g_protocol[0] = 0;
    g_cipher[0] = 0;
    g_packets_sent = g_packets_received = g_data_sent = g_data_received = 0;
    g_tp_last_bytes = 0;
    g_tp_max = 0;
    clock_gettime(CLOCK_MONOTONIC, &g_tp_last_time);
    pthread_mutex_unlock(&g_mu);

    pthread_t th;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&th, &attr, connect_thread, a) != 0) {
        tunnel_ended(a->gen, ERR_PEER_NOT_RESPONDING);
        if (a->cert) (*env)->DeleteGlobalRef(env, a->cert);
        free(a->session_id);
        free(a->server);
        free(a);
        pthread_attr_destroy(&attr);
        return -1;
    }
    pthread_attr_destroy(&attr);
    return 0;
}

JNIEXPORT jint JNICALL FN(jniVPNTunnelDisconnect)(JNIEnv *env, jobject self)
{
    (void) self;
    pthread_mutex_lock(&g_mu);
    g_alive = 0;
    g_established = 0;
    jobject sock = g_sock ? (*env)->NewLocalRef(env, g_sock) : NULL;
    pthread_mutex_unlock(&g_mu);
    if (sock != NULL) {
        call_void(env, sock, "close", "()V");
        failed(env);
    }
    close_tun();
    return 0;
}

JNIEXPORT jboolean JNICALL FN(jniIsPppTunnelEstablished)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    pthread_mutex_lock(&g_mu);
    jboolean r = g_alive && g_established;
    pthread_mutex_unlock(&g_mu);
    return r;
}

JNIEXPORT jboolean JNICALL FN(jniVPNIsTunnelAlive)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    pthread_mutex_lock(&g_mu);
    jboolean r = g_alive ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&g_mu);
    return r;
}

static jstring state_string(JNIEnv *env, const char *s)
{
    char copy[128];
    pthread_mutex_lock(&g_mu);
    snprintf(copy, sizeof copy, "%s", s);
    pthread_mutex_unlock(&g_mu);
    return copy[0] ? (*env)->NewStringUTF(env, copy) : NULL;
}

JNIEXPORT jstring JNICALL FN(jniGetClientIpAddr)(JNIEnv *env, jobject self)
{
    (void) self;
    return state_string(env, g_client_ip);
}

JNIEXPORT jstring JNICALL FN(jniGetTunnelProtocol)(JNIEnv *env, jobject self)
{
    (void) self;
    return state_string(env, g_protocol);
}

JNIEXPORT jstring JNICALL FN(jniGetTunnelCipher)(JNIEnv *env, jobject self)
{
    (void) self;
    return state_string(env, g_cipher);
}

JNIEXPORT jint JNICALL FN(jniGetTunnelDisconnectError)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    pthread_mutex_lock(&g_mu);
    jint r = g_error;
    pthread_mutex_unlock(&g_mu);
    return r;
}

/* The socket to the appliance is the JDK's, which shows no descriptor. */
JNIEXPORT jint JNICALL FN(jniGetServerSSLSocket)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return -1;
}

JNIEXPORT void JNICALL FN(jniSetTunnelSocket)(JNIEnv *env, jobject self, jint fd)
{
    (void) env; (void) self;
    close_tun();
    pthread_mutex_lock(&g_mu);
    g_tun_fd = fd;
    g_tun_stop = 0;
    g_tun_thread_running = pthread_create(&g_tun_thread, NULL, tun_thread, (void *) (intptr_t) fd) == 0;
    pthread_mutex_unlock(&g_mu);
}

static jlong counter(long long *c)
{
    pthread_mutex_lock(&g_mu);
    jlong r = *c;
    pthread_mutex_unlock(&g_mu);
    return r;
}

JNIEXPORT jlong JNICALL FN(jniGetPacketsSent)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return counter(&g_packets_sent);
}

JNIEXPORT jlong JNICALL FN(jniGetPacketsReceived)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return counter(&g_packets_received);
}

JNIEXPORT jlong JNICALL FN(jniGetDataSent)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return counter(&g_data_sent);
}

JNIEXPORT jlong JNICALL FN(jniGetDataReceived)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return counter(&g_data_received);
}

/* Nothing is compressed, so the bytes on the wire are the data. */
JNIEXPORT jlong JNICALL FN(jniGetBytesSent)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return counter(&g_data_sent);
}

JNIEXPORT jlong JNICALL FN(jniGetBytesReceived)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return counter(&g_data_received);
}

JNIEXPORT jboolean JNICALL FN(jniIsCompressionOn)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return JNI_FALSE;
}

/* Bytes per second through the tunnel since the previous call. */
JNIEXPORT jlong JNICALL FN(jniGetCurrentThroughputInBytesPerSecond)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    pthread_mutex_lock(&g_mu);
    long long total = g_data_sent + g_data_received;
    double secs = (now.tv_sec - g_tp_last_time.tv_sec) + (now.tv_nsec - g_tp_last_time.tv_nsec) / 1e9;
    long long rate = secs > 0 ? (long long) ((total - g_tp_last_bytes) / secs) : 0;
    g_tp_last_bytes = total;
    g_tp_last_time = now;
    if (rate > g_tp_max) g_tp_max = rate;
    pthread_mutex_unlock(&g_mu);
    return rate;
}

JNIEXPORT jlong JNICALL FN(jniGetMaxThroughputInBytesPerSecond)(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return counter(&g_tp_max);
}

/* ------------------------------------------------------------------ SSO password */

JNIEXPORT jstring JNICALL FN(jniGetAesDecryptedString)(JNIEnv *env, jobject self, jstring text,
                                                       jstring password, jstring salt)
{
    (void) self;
    if (text == NULL || password == NULL || salt == NULL) return NULL;
    jstring utf8 = (*env)->NewStringUTF(env, "UTF-8");
    jobject key = call_obj(env, password, "getBytes", "(Ljava/lang/String;)[B", utf8);
    if (failed(env)) return NULL;
    jobject salt_bytes = call_obj(env, salt, "getBytes", "(Ljava/lang/String;)[B", utf8);
    if (failed(env)) return NULL;
    jobject decoder = call_static(env, "java/util/Base64", "getMimeDecoder", "()Ljava/util/Base64$Decoder;");
    if (failed(env)) return NULL;
    jobject data = call_obj(env, decoder, "decode", "(Ljava/lang/String;)[B", text);
    if (failed(env)) return NULL;
    jobject key_spec = new_obj(env, "javax/crypto/spec/SecretKeySpec", "([BLjava/lang/String;)V", key,
                               (*env)->NewStringUTF(env, "AES"));
    if (failed(env)) return NULL;
    jobject iv_spec = new_obj(env, "javax/crypto/spec/IvParameterSpec", "([BII)V", salt_bytes, 0, 16);
    if (failed(env)) return NULL;
    jobject cipher = call_static(env, "javax/crypto/Cipher", "getInstance",
                                 "(Ljava/lang/String;)Ljavax/crypto/Cipher;",
                                 (*env)->NewStringUTF(env, "AES/CBC/PKCS5Padding"));
    if (failed(env)) return NULL;
    call_void(env, cipher, "init", "(ILjava/security/Key;Ljava/security/spec/AlgorithmParameterSpec;)V",
              (jint) 2 /* Cipher.DECRYPT_MODE */, key_spec, iv_spec);
    if (failed(env)) return NULL;
    jobject plain = call_obj(env, cipher, "doFinal", "([B)[B", data);
    if (failed(env)) return NULL;
    jstring r = (jstring) new_obj(env, "java/lang/String", "([BLjava/lang/String;)V", plain, utf8);
    if (failed(env)) return NULL;
    return r;
}
