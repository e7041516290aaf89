/* Stand-in for the reader maker's libraries crtdriver and crtdrive (-DDESKTOP). The USB reader, a device, is
 * not rebuilt: an open one answers each command with itself. Returns -1 when not open or the write fails. */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define JOIN(cls, method) Java_com_fenvavio_##cls##_##method
#define FUNCTION(cls, method) JOIN(cls, method)
#define JNI(type, method, ...) JNIEXPORT type FUNCTION(CLASS, method)(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define USB_PORT -2

static int log_on, device, usb_fd = -1, wait_ms; /* the reply wait of the port opened last */

/* To stderr in place of logcat */
static void log_line(int logfd, const char *what, int value, int ret) {
    if (log_on) dprintf(2, "dev %d: %s %d -> %d\n", device, what, value, ret);
    if (logfd >= 0) dprintf(logfd, "dev %d: %s %d -> %d\n", device, what, value, ret);
}

static int open_port(JNIEnv *env, jstring name, int wait, int baud, int logfd) {
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY);
    struct termios tio;
    if (fd >= 0 && isatty(fd) && (tcgetattr(fd, &tio) || (cfmakeraw(&tio), 0)
            || (baud && cfsetspeed(&tio, baud)) || tcsetattr(fd, TCSANOW, &tio))) {
        close(fd);
        fd = -1;
    }
    if (fd >= 0) wait_ms = wait;
    log_line(logfd, path, wait, fd);
    (*env)->ReleaseStringUTFChars(env, name, path);
    return fd;
}

JNI(jstring, getVersion) {
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNI(jint, SetLogCatModel, jint intlog) {
    log_on = intlog != 0;
    return 0;
}

JNI(void, Select_1Dev, jint index) {
    device = index;
}

JNI(jint, R_1Open, jstring name, jint timeoutOrBaudrate) {
#ifdef DESKTOP
    return open_port(env, name, 3000, timeoutOrBaudrate, -1);
#else
    return open_port(env, name, timeoutOrBaudrate, 0, -1);
#endif
}

JNI(jint, R_1Open2, jstring name, jint timeout, jint logfd) {
    return open_port(env, name, timeout, 0, logfd);
}

JNI(jint, R_1Close, jint fd) {
    int ret = close(fd);
    log_line(-1, "R_Close", fd, ret);
    return ret;
}

/* -2: no reply in time */
JNI(jint, R_1ExeCommandB2, jint fd, jbyteArray command, jint len, jbyteArray out, jintArray outLen, jint logFd) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, command, NULL), *reply = (*env)->GetByteArrayElements(env, out, NULL);
    int n = (*env)->GetArrayLength(env, command), ret = 0;
    struct pollfd port = {fd, POLLIN, 0};
    len = len < n ? len : n;
    n = (*env)->GetArrayLength(env, out);
    if (fd == USB_PORT) {
        memcpy(reply, bytes, n = len < n ? len : n);
    } else if (fd < 0 || write(fd, bytes, len) != len) {
        ret = -1;
    } else if (poll(&port, 1, wait_ms) <= 0 || (n = read(fd, reply, n)) <= 0) {
        ret = -2;
    }
    if (ret == 0) (*env)->SetIntArrayRegion(env, outLen, 0, 1, &n);
    (*env)->ReleaseByteArrayElements(env, out, reply, 0);
    (*env)->ReleaseByteArrayElements(env, command, bytes, JNI_ABORT);
    log_line(logFd, "exchange", fd, ret);
    return ret;
}

JNI(jint, R_1ExeCommandS2, jint fd, jstring command, jint len, jbyteArray out, jintArray outLen, jint logFd) {
    jmethodID getBytes = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, command), "getBytes", "()[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, command, getBytes);
    return FUNCTION(CLASS, R_1ExeCommandB2)(env, self, fd, bytes, len, out, outLen, logFd);
}

JNI(jint, R_1ExeCommandB, jint fd, jbyteArray command, jint len, jbyteArray out, jintArray outLen) {
    return FUNCTION(CLASS, R_1ExeCommandB2)(env, self, fd, command, len, out, outLen, -1);
}

JNI(jint, R_1ExeCommandS, jint fd, jstring command, jint len, jbyteArray out, jintArray outLen) {
    return FUNCTION(CLASS, R_1ExeCommandS2)(env, self, fd, command, len, out, outLen, -1);
}

/* The UsbDeviceConnection owns the descriptor */
JNI(jint, U_1Open, jint fd) {
    usb_fd = fd;
    return fd < 0;
}

JNI(jint, U_1Close) {
    int ret = usb_fd < 0 ? -1 : 0;
    usb_fd = -1;
    return ret;
}

JNI(jint, U_1ExeCommandB, jbyteArray command, jint len, jbyteArray out, jintArray outLen) {
    return FUNCTION(CLASS, R_1ExeCommandB2)(env, self, usb_fd < 0 ? -1 : USB_PORT, command, len, out, outLen, -1);
}
