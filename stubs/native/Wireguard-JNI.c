/*
 * Stand-in for libWireguard-JNI.so, the WireGuard tunnel library that
 * com.dalvivik.sra.service.SraVpnServiceImpl loads (System.loadLibrary("Wireguard-JNI")).
 *
 * jniWgTurnOn takes the settings text it is handed (WireGuard's userspace "set" form:
 * private_key, listen_port, replace_peers, then per peer public_key, preshared_key, endpoint,
 * persistent_keepalive_interval, allowed_ip) under a new handle, opens the tunnel's UDP sockets
 * (IPv4 and IPv6, on listen_port or a free port) and reads the tunnel descriptor in a thread.
 * Each packet read from the descriptor goes to the peer whose allowed_ip holds its destination
 * (longest prefix) and is counted to its tx_bytes: a datagram to the peer's endpoint, the 32-byte
 * public key of private_key (X25519, OpenSSL) and the packet. A datagram of the key alone (the
 * handshake) goes to each peer at once and again after persistent_keepalive_interval seconds
 * without sending. A datagram from a peer's endpoint that starts with that key is an exchange,
 * whose time is the peer's handshake time; the packet after the key, if any, is written into the
 * descriptor and counted to rx_bytes. No WireGuard cryptography. jniWgGetConfig answers in the
 * userspace "get" form from the kept settings, the counters and the handshake times.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#include <openssl/crypto.h>
#include <openssl/evp.h>

#define FN(name) Java_com_dalvivik_sra_service_SraVpnServiceImpl_##name

#define MAX_TUNNELS 16
#define MAX_PEERS 32
#define MAX_IPS 64

struct allowed_ip {
    int family;
    uint8_t addr[16];
    int cidr;
};

struct peer {
    char public_key[65];
    char preshared_key[65];
    char endpoint[80];
    struct sockaddr_storage endpoint_addr;
    int has_endpoint;
    int keepalive;
    struct allowed_ip ips[MAX_IPS];
    int nips;
    long long rx_bytes, tx_bytes;
    time_t last_tx;
    struct timespec handshake;
};

struct tunnel {
    int used;
    char private_key[65];
    uint8_t public_key[32];
    int listen_port;
    int tun_fd, sock4, sock6;
    int tun_done;
    struct peer peers[MAX_PEERS];
    int npeers;
    pthread_t thread;
    volatile int stop;
};

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static struct tunnel g_tunnels[MAX_TUNNELS];

static int parse_endpoint(const char *s, struct sockaddr_storage *out)
{
    char host[64];
    const char *colon;
    memset(out, 0, sizeof *out);
    if (s[0] == '[') {
        const char *close = strchr(s, ']');
        if (close == NULL || close[1] != ':') return -1;
        snprintf(host, sizeof host, "%.*s", (int) (close - s - 1), s + 1);
        colon = close + 1;
        struct sockaddr_in6 *a = (struct sockaddr_in6 *) out;
        a->sin6_family = AF_INET6;
        a->sin6_port = htons((uint16_t) atoi(colon + 1));
        return inet_pton(AF_INET6, host, &a->sin6_addr) == 1 ? 0 : -1;
    }
    colon = strrchr(s, ':');
    if (colon == NULL) return -1;
    snprintf(host, sizeof host, "%.*s", (int) (colon - s), s);
    struct sockaddr_in *a = (struct sockaddr_in *) out;
    a->sin_family = AF_INET;
    a->sin_port = htons((uint16_t) atoi(colon + 1));
    return inet_pton(AF_INET, host, &a->sin_addr) == 1 ? 0 : -1;
}

static int parse_allowed_ip(const char *s, struct allowed_ip *ip)
{
    char addr[64];
    const char *slash = strchr(s, '/');
    snprintf(addr, sizeof addr, "%.*s", (int) (slash ? slash - s : (long) strlen(s)), s);
    if (inet_pton(AF_INET, addr, ip->addr) == 1) {
        ip->family = AF_INET;
        ip->cidr = slash ? atoi(slash + 1) : 32;
        return ip->cidr >= 0 && ip->cidr <= 32 ? 0 : -1;
    }
    if (inet_pton(AF_INET6, addr, ip->addr) == 1) {
        ip->family = AF_INET6;
        ip->cidr = slash ? atoi(slash + 1) : 128;
        return ip->cidr >= 0 && ip->cidr <= 128 ? 0 : -1;
    }
    return -1;
}

/* Applies the "set" text to the tunnel; -EINVAL on a line it cannot take. */
static int apply_settings(struct tunnel *t, const char *settings)
{
    char *copy = strdup(settings), *save = NULL;
    struct peer *p = NULL;
    int rc = 0;
    for (char *line = strtok_r(copy, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save)) {
        char *eq = strchr(line, '=');
        if (eq == NULL) { rc = -EINVAL; break; }
        *eq = 0;
        const char *key = line, *value = eq + 1;
        if (strcmp(key, "private_key") == 0) {
            snprintf(t->private_key, sizeof t->private_key, "%s", value);
        } else if (strcmp(key, "listen_port") == 0) {
            t->listen_port = atoi(value);
        } else if (strcmp(key, "replace_peers") == 0) {
            if (strcmp(value, "true") == 0) t->npeers = 0;
        } else if (strcmp(key, "public_key") == 0) {
            p = NULL;
            for (int i = 0; i < t->npeers; i++)
                if (strcmp(t->peers[i].public_key, value) == 0) p = &t->peers[i];
            if (p == NULL) {
                if (t->npeers == MAX_PEERS) { rc = -ENOSPC; break; }
                p = &t->peers[t->npeers++];
                memset(p, 0, sizeof *p);
                snprintf(p->public_key, sizeof p->public_key, "%s", value);
            }
        } else if (p == NULL) {
            if (strcmp(key, "fwmark") != 0) { rc = -EINVAL; break; }
        } else if (strcmp(key, "preshared_key") == 0) {
            snprintf(p->preshared_key, sizeof p->preshared_key, "%s", value);
        } else if (strcmp(key, "endpoint") == 0) {
            snprintf(p->endpoint, sizeof p->endpoint, "%s", value);
            p->has_endpoint = parse_endpoint(value, &p->endpoint_addr) == 0;
        } else if (strcmp(key, "persistent_keepalive_interval") == 0) {
            p->keepalive = atoi(value);
        } else if (strcmp(key, "replace_allowed_ips") == 0) {
            if (strcmp(value, "true") == 0) p->nips = 0;
        } else if (strcmp(key, "allowed_ip") == 0) {
            if (p->nips == MAX_IPS) { rc = -ENOSPC; break; }
            if (parse_allowed_ip(value, &p->ips[p->nips]) != 0) { rc = -EINVAL; break; }
            p->nips++;
        }
    }
    free(copy);
    return rc;
}

static int prefix_match(const uint8_t *a, const uint8_t *b, int bits)
{
    int bytes = bits / 8, rest = bits % 8;
    if (memcmp(a, b, bytes) != 0) return 0;
    if (rest == 0) return 1;
    uint8_t mask = (uint8_t) (0xff << (8 - rest));
    return (a[bytes] & mask) == (b[bytes] & mask);
}

/* The peer whose allowed_ip holds the packet's destination, longest prefix first. */
static struct peer *route(struct tunnel *t, const uint8_t *pkt, ssize_t n)
{
    int family;
    const uint8_t *dst;
    if (n >= 20 && (pkt[0] >> 4) == 4) { family = AF_INET; dst = pkt + 16; }
    else if (n >= 40 && (pkt[0] >> 4) == 6) { family = AF_INET6; dst = pkt + 24; }
    else return NULL;
    struct peer *best = NULL;
    int best_cidr = -1;
    for (int i = 0; i < t->npeers; i++)
        for (int j = 0; j < t->peers[i].nips; j++) {
            struct allowed_ip *ip = &t->peers[i].ips[j];
            if (ip->family == family && ip->cidr > best_cidr && prefix_match(ip->addr, dst, ip->cidr)) {
                best = &t->peers[i];
                best_cidr = ip->cidr;
            }
        }
    return best;
}

static int same_endpoint(const struct sockaddr_storage *a, const struct sockaddr_storage *b)
{
    if (a->ss_family != b->ss_family) return 0;
    if (a->ss_family == AF_INET) {
        const struct sockaddr_in *x = (const void *) a, *y = (const void *) b;
        return x->sin_port == y->sin_port && x->sin_addr.s_addr == y->sin_addr.s_addr;
    }
    const struct sockaddr_in6 *x = (const void *) a, *y = (const void *) b;
    return x->sin6_port == y->sin6_port && memcmp(&x->sin6_addr, &y->sin6_addr, 16) == 0;
}

/* The key, then the packet (n bytes at buf + 32), to the peer. */
static void send_to(struct tunnel *t, struct peer *p, uint8_t *buf, size_t n)
{
    memcpy(buf, t->public_key, 32);
    int s = p->endpoint_addr.ss_family == AF_INET ? t->sock4 : t->sock6;
    sendto(s, buf, n + 32, 0, (struct sockaddr *) &p->endpoint_addr, sizeof p->endpoint_addr);
    p->last_tx = time(NULL);
}

static void *tunnel_thread(void *arg)
{
    struct tunnel *t = arg;
    static __thread uint8_t buf[65536 + 32];
    while (!t->stop) {
        pthread_mutex_lock(&g_mu);
        for (int i = 0; i < t->npeers; i++) {
            struct peer *p = &t->peers[i];
            if (p->has_endpoint && (p->last_tx == 0 || (p->keepalive > 0 && time(NULL) - p->last_tx >= p->keepalive)))
                send_to(t, p, buf, 0);
        }
        pthread_mutex_unlock(&g_mu);
        struct pollfd fds[3] = {{t->tun_done ? -1 : t->tun_fd, POLLIN, 0}, {t->sock4, POLLIN, 0}, {t->sock6, POLLIN, 0}};
        int r = poll(fds, 3, 200);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) { if (r < 0) break; continue; }
        if (fds[0].revents & POLLIN) {
            ssize_t n = read(t->tun_fd, buf + 32, sizeof buf - 32);
            if (n > 0) {
                pthread_mutex_lock(&g_mu);
                struct peer *p = route(t, buf + 32, n);
                if (p != NULL) p->tx_bytes += n;
                if (p != NULL && p->has_endpoint) send_to(t, p, buf, n);
                pthread_mutex_unlock(&g_mu);
            } else if (n == 0 || (errno != EINTR && errno != EAGAIN)) {
                t->tun_done = 1;
            }
        }
        for (int k = 1; k < 3; k++) {
            if (!(fds[k].revents & POLLIN)) continue;
            struct sockaddr_storage from;
            socklen_t len = sizeof from;
            ssize_t n = recvfrom(fds[k].fd, buf, sizeof buf, 0, (struct sockaddr *) &from, &len);
            if (n < 32 || memcmp(buf, t->public_key, 32) != 0) continue;
            pthread_mutex_lock(&g_mu);
            for (int i = 0; i < t->npeers; i++)
                if (t->peers[i].has_endpoint && same_endpoint(&t->peers[i].endpoint_addr, &from)) {
                    clock_gettime(CLOCK_REALTIME, &t->peers[i].handshake);
                    if (n > 32 && write(t->tun_fd, buf + 32, n - 32) == n - 32) t->peers[i].rx_bytes += n - 32;
                }
            pthread_mutex_unlock(&g_mu);
        }
    }
    return NULL;
}

static int udp_socket(int family, int port)
{
    int s = socket(family, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (s < 0) return -1;
    int one = 1;
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    int rc;
    if (family == AF_INET) {
        struct sockaddr_in a = {0};
        a.sin_family = AF_INET;
        a.sin_port = htons((uint16_t) port);
        rc = bind(s, (struct sockaddr *) &a, sizeof a);
    } else {
        setsockopt(s, IPPROTO_IPV6, IPV6_V6ONLY, &one, sizeof one);
        struct sockaddr_in6 a = {0};
        a.sin6_family = AF_INET6;
        a.sin6_port = htons((uint16_t) port);
        rc = bind(s, (struct sockaddr *) &a, sizeof a);
    }
    if (rc != 0) { close(s); return -1; }
    return s;
}

static int local_port(int s)
{
    struct sockaddr_storage a;
    socklen_t len = sizeof a;
    if (s < 0 || getsockname(s, (struct sockaddr *) &a, &len) != 0) return 0;
    return ntohs(a.ss_family == AF_INET ? ((struct sockaddr_in *) &a)->sin_port
                                        : ((struct sockaddr_in6 *) &a)->sin6_port);
}

static struct tunnel *tunnel_of(jint handle)
{
    if (handle < 0 || handle >= MAX_TUNNELS || !g_tunnels[handle].used) return NULL;
    return &g_tunnels[handle];
}

JNIEXPORT jint JNICALL FN(jniWgTurnOn)(JNIEnv *env, jobject self, jstring ifname, jint tun_fd, jstring settings)
{
    (void) self; (void) ifname;
    if (settings == NULL) return -EINVAL;
    const char *c = (*env)->GetStringUTFChars(env, settings, NULL);
    if (c == NULL) return -ENOMEM;

    pthread_mutex_lock(&g_mu);
    int handle = -1;
    for (int i = 0; i < MAX_TUNNELS; i++)
        if (!g_tunnels[i].used) { handle = i; break; }
    if (handle < 0) {
        pthread_mutex_unlock(&g_mu);
        (*env)->ReleaseStringUTFChars(env, settings, c);
        return -ENOSPC;
    }
    struct tunnel *t = &g_tunnels[handle];
    memset(t, 0, sizeof *t);
    t->sock4 = t->sock6 = -1;
    int rc = apply_settings(t, c);
    (*env)->ReleaseStringUTFChars(env, settings, c);
    long len = 0;
    unsigned char *priv = OPENSSL_hexstr2buf(t->private_key, &len);
    EVP_PKEY *key = priv && len == 32 ? EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv, 32) : NULL;
    size_t publen = 32;
    if (key != NULL) EVP_PKEY_get_raw_public_key(key, t->public_key, &publen);
    EVP_PKEY_free(key);
    OPENSSL_free(priv);
    if (rc == 0) {
        t->sock4 = udp_socket(AF_INET, t->listen_port);
        t->sock6 = udp_socket(AF_INET6, t->listen_port ? t->listen_port : local_port(t->sock4));
        if (t->sock4 < 0 && t->sock6 < 0) rc = -EADDRINUSE;
    }
    if (rc == 0) {
        t->listen_port = local_port(t->sock4 >= 0 ? t->sock4 : t->sock6);
        t->tun_fd = tun_fd;
        t->used = 1;
        if (pthread_create(&t->thread, NULL, tunnel_thread, t) != 0) {
            t->used = 0;
            rc = -EAGAIN;
        }
    }
    if (rc != 0) {
        if (t->sock4 >= 0) close(t->sock4);
        if (t->sock6 >= 0) close(t->sock6);
        memset(t, 0, sizeof *t);
        pthread_mutex_unlock(&g_mu);
        return rc;
    }
    pthread_mutex_unlock(&g_mu);
    return handle;
}

JNIEXPORT void JNICALL FN(jniWgTurnOff)(JNIEnv *env, jobject self, jint handle)
{
    (void) env; (void) self;
    pthread_mutex_lock(&g_mu);
    struct tunnel *t = tunnel_of(handle);
    if (t == NULL) { pthread_mutex_unlock(&g_mu); return; }
    t->stop = 1;
    pthread_mutex_unlock(&g_mu);
    pthread_join(t->thread, NULL);
    pthread_mutex_lock(&g_mu);
    if (t->tun_fd >= 0) close(t->tun_fd);
    if (t->sock4 >= 0) close(t->sock4);
    if (t->sock6 >= 0) close(t->sock6);
    memset(t, 0, sizeof *t);
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT jint JNICALL FN(jniWgGetSocketV4)(JNIEnv *env, jobject self, jint handle)
{
    (void) env; (void) self;
    pthread_mutex_lock(&g_mu);
    struct tunnel *t = tunnel_of(handle);
    int s = t ? t->sock4 : -1;
    pthread_mutex_unlock(&g_mu);
    return s;
}

JNIEXPORT jint JNICALL FN(jniWgGetSocketV6)(JNIEnv *env, jobject self, jint handle)
{
    (void) env; (void) self;
    pthread_mutex_lock(&g_mu);
    struct tunnel *t = tunnel_of(handle);
    int s = t ? t->sock6 : -1;
    pthread_mutex_unlock(&g_mu);
    return s;
}

static void append(char **buf, size_t *len, size_t *cap, const char *fmt, ...)
{
    for (;;) {
        va_list ap;
        va_start(ap, fmt);
        int n = vsnprintf(*buf + *len, *cap - *len, fmt, ap);
        va_end(ap);
        if ((size_t) n < *cap - *len) { *len += n; return; }
        *cap = *cap * 2 + n;
        *buf = realloc(*buf, *cap);
    }
}

JNIEXPORT jstring JNICALL FN(jniWgGetConfig)(JNIEnv *env, jobject self, jint handle)
{
    (void) self;
    pthread_mutex_lock(&g_mu);
    struct tunnel *t = tunnel_of(handle);
    if (t == NULL) { pthread_mutex_unlock(&g_mu); return NULL; }
    size_t len = 0, cap = 1024;
    char *s = malloc(cap);
    s[0] = 0;
    if (t->private_key[0]) append(&s, &len, &cap, "private_key=%s\n", t->private_key);
    append(&s, &len, &cap, "listen_port=%d\n", t->listen_port);
    for (int i = 0; i < t->npeers; i++) {
        struct peer *p = &t->peers[i];
        append(&s, &len, &cap, "public_key=%s\n", p->public_key);
        if (p->preshared_key[0]) append(&s, &len, &cap, "preshared_key=%s\n", p->preshared_key);
        append(&s, &len, &cap, "protocol_version=1\n");
        if (p->endpoint[0]) append(&s, &len, &cap, "endpoint=%s\n", p->endpoint);
        append(&s, &len, &cap, "last_handshake_time_sec=%lld\nlast_handshake_time_nsec=%ld\n",
               (long long) p->handshake.tv_sec, p->handshake.tv_nsec);
        append(&s, &len, &cap, "tx_bytes=%lld\nrx_bytes=%lld\n", p->tx_bytes, p->rx_bytes);
        append(&s, &len, &cap, "persistent_keepalive_interval=%d\n", p->keepalive);
        for (int j = 0; j < p->nips; j++) {
            char a[INET6_ADDRSTRLEN];
            inet_ntop(p->ips[j].family, p->ips[j].addr, a, sizeof a);
            append(&s, &len, &cap, "allowed_ip=%s/%d\n", a, p->ips[j].cidr);
        }
    }
    append(&s, &len, &cap, "errno=0\n");
    pthread_mutex_unlock(&g_mu);
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

JNIEXPORT jstring JNICALL FN(jniWgVersion)(JNIEnv *env, jobject self)
{
    (void) self;
    return (*env)->NewStringUTF(env, "0.0.0-stand-in");
}
