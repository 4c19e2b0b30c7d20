/*
 * Stand-in for libAventailConnect.so, the native library that
 * com.dalvivik.connect.tunnel.AvVpnService loads (System.loadLibrary("AventailConnect")).
 *
 * TransferTunnelFd hands the VPN interface's descriptor to the engine: it connects to the Unix
 * stream socket at mcTunSockPath, where the engine listens, and sends the descriptor with
 * SCM_RIGHTS along with one byte. The caller keeps its own copy of the descriptor.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL
Java_com_dalvivik_connect_tunnel_AvVpnService_TransferTunnelFd(JNIEnv *env, jobject self, jint fd,
                                                              jstring path)
{
    (void) self;
    if (path == NULL) return JNI_FALSE;
    struct sockaddr_un addr;
    memset(&addr, 0, sizeof addr);
    addr.sun_family = AF_UNIX;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) return JNI_FALSE;
    size_t len = strlen(p);
    int dir = -1;
    const char *slash = strrchr(p, '/');
    if (len >= sizeof addr.sun_path && slash != NULL) {
        /* a path longer than sun_path is reached through its folder's descriptor */
        char folder[4096];
        snprintf(folder, sizeof folder, "%.*s", (int) (slash - p), p);
        dir = open(folder, O_PATH | O_DIRECTORY | O_CLOEXEC);
        if (dir >= 0) len = (size_t) snprintf(addr.sun_path, sizeof addr.sun_path, "/proc/self/fd/%d%s", dir, slash);
    }
    if (len >= sizeof addr.sun_path) {
        (*env)->ReleaseStringUTFChars(env, path, p);
        if (dir >= 0) close(dir);
        return JNI_FALSE;
    }
    if (dir < 0) memcpy(addr.sun_path, p, len);
    (*env)->ReleaseStringUTFChars(env, path, p);

    int s = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
    int connected = s >= 0 && connect(s, (struct sockaddr *) &addr, sizeof addr) == 0;
    if (dir >= 0) close(dir);
    if (s < 0) return JNI_FALSE;
    if (!connected) {
        perror("TransferTunnelFd: connect");
        close(s);
        return JNI_FALSE;
    }

    char byte = 0;
    struct iovec iov = {&byte, 1};
    union {
        struct cmsghdr align;
        char buf[CMSG_SPACE(sizeof(int))];
    } control;
    memset(&control, 0, sizeof control);
    struct msghdr msg;
    memset(&msg, 0, sizeof msg);
    msg.msg_iov = &iov;
    msg.msg_iovlen = 1;
    msg.msg_control = control.buf;
    msg.msg_controllen = sizeof control.buf;
    struct cmsghdr *cmsg = CMSG_FIRSTHDR(&msg);
    cmsg->cmsg_level = SOL_SOCKET;
    cmsg->cmsg_type = SCM_RIGHTS;
    cmsg->cmsg_len = CMSG_LEN(sizeof(int));
    int tun = fd;
    memcpy(CMSG_DATA(cmsg), &tun, sizeof tun);

    ssize_t n = sendmsg(s, &msg, MSG_NOSIGNAL);
    if (n != 1) perror("TransferTunnelFd: sendmsg");
    close(s);
    return n == 1 ? JNI_TRUE : JNI_FALSE;
}
