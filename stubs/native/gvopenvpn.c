/*
 * Stand-in for the native OpenVPN engine "gvopenvpn" that OpenVpnSession loads, which can't be
 * had here. It opens no connection: nativeRun reads the profile's own lines and drives
 * OpenVpnSession.Callbacks as the engine does (tunnel, address, routes, DNS, MTU, establish,
 * CONNECTED), then counts the bytes it reads from the tunnel until nativeStop asks it to return.
 * Built by the Maven build with gcc for the machine it runs on.
 */
#include <jni.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>

typedef struct {
    jobject callbacks;
    int stop;
    jlong in;
    jlong out;
} session;

static session *of(jlong handle) {
    return (session *) (intptr_t) handle;
}

/* A dotted netmask as a prefix length; anything else (such as a point-to-point peer) is 32. */
static int prefix(const char *mask) {
    struct in_addr value;
    if (mask == NULL || inet_pton(AF_INET, mask, &value) != 1) return 32;
    uint32_t bits = ntohl(value.s_addr);
    int count = 0;
    while (count < 32 && (bits & (0x80000000u >> count))) count++;
    return (uint32_t) (bits << count) == 0 ? count : 32;
}

static jboolean call_string(JNIEnv *env, jobject target, const char *name, const char *value,
                            int number, int with_number) {
    jclass type = (*env)->GetObjectClass(env, target);
    jstring text = (*env)->NewStringUTF(env, value);
    jboolean result = with_number
            ? (*env)->CallBooleanMethod(env, target,
                    (*env)->GetMethodID(env, type, name, "(Ljava/lang/String;I)Z"), text, number)
            : (*env)->CallBooleanMethod(env, target,
                    (*env)->GetMethodID(env, type, name, "(Ljava/lang/String;)Z"), text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, type);
    return result && !(*env)->ExceptionCheck(env);
}

/* Applies one profile line of the given keyword; returns 0 when a callback refuses it. */
static int apply(JNIEnv *env, jobject target, char *line, const char *wanted) {
    char *rest = NULL;
    char *word = strtok_r(line, " \t\r", &rest);
    if (word == NULL || strcmp(word, wanted) != 0) return 1;
    char *first = strtok_r(NULL, " \t\r", &rest);
    char *second = strtok_r(NULL, " \t\r", &rest);
    if (first == NULL) return 1;
    if (strcmp(word, "ifconfig") == 0) return call_string(env, target, "address", first, prefix(second), 1);
    if (strcmp(word, "route") == 0) return call_string(env, target, "route", first, prefix(second), 1);
    if (strcmp(word, "dhcp-option") == 0) {
        return strcmp(first, "DNS") != 0 || second == NULL
                || call_string(env, target, "dns", second, 0, 0);
    }
    jclass type = (*env)->GetObjectClass(env, target);
    jboolean result = (*env)->CallBooleanMethod(env, target,
            (*env)->GetMethodID(env, type, "mtu", "(I)Z"), (jint) atoi(first));
    (*env)->DeleteLocalRef(env, type);
    return result && !(*env)->ExceptionCheck(env);
}

/* Runs apply over every line of the profile for one keyword. */
static int each(JNIEnv *env, jobject target, const char *profile, const char *wanted) {
    char *copy = strdup(profile);
    char *rest = NULL;
    int ok = 1;
    for (char *line = strtok_r(copy, "\n", &rest); ok && line != NULL;
            line = strtok_r(NULL, "\n", &rest)) {
        ok = apply(env, target, line, wanted);
    }
    free(copy);
    return ok;
}

static int has_remote(const char *profile) {
    char *copy = strdup(profile);
    char *rest = NULL;
    int found = 0;
    for (char *line = strtok_r(copy, "\n", &rest); !found && line != NULL;
            line = strtok_r(NULL, "\n", &rest)) {
        char *inner = NULL;
        char *word = strtok_r(line, " \t\r", &inner);
        found = word != NULL && strcmp(word, "remote") == 0;
    }
    free(copy);
    return found;
}

JNIEXPORT jlong JNICALL Java_com_sollevio_mobile_OpenVpnSession_nativeCreate(
        JNIEnv *env, jclass owner, jobject callbacks) {
    session *created = calloc(1, sizeof(session));
    if (created == NULL) return 0;
    created->callbacks = (*env)->NewGlobalRef(env, callbacks);
    return (jlong) (intptr_t) created;
}

JNIEXPORT void JNICALL Java_com_sollevio_mobile_OpenVpnSession_nativeStop(
        JNIEnv *env, jclass owner, jlong handle) {
    __atomic_store_n(&of(handle)->stop, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_sollevio_mobile_OpenVpnSession_nativeDestroy(
        JNIEnv *env, jclass owner, jlong handle) {
    (*env)->DeleteGlobalRef(env, of(handle)->callbacks);
    free(of(handle));
}

JNIEXPORT jlongArray JNICALL Java_com_sollevio_mobile_OpenVpnSession_nativeStats(
        JNIEnv *env, jclass owner, jlong handle) {
    jlong values[2] = {
            __atomic_load_n(&of(handle)->in, __ATOMIC_SEQ_CST),
            __atomic_load_n(&of(handle)->out, __ATOMIC_SEQ_CST)};
    jlongArray result = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, result, 0, 2, values);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_sollevio_mobile_OpenVpnSession_nativeRun(
        JNIEnv *env, jclass owner, jlong handle, jstring text) {
    session *self = of(handle);
    jobject target = self->callbacks;
    jclass type = (*env)->GetObjectClass(env, target);
    const char *profile = (*env)->GetStringUTFChars(env, text, NULL);
    const char *reason = "CALLBACK_FAILED";
    int tunnel = -1;
    if (!has_remote(profile)) {
        reason = "PROFILE_INVALID";
    } else if ((*env)->CallBooleanMethod(env, target, (*env)->GetMethodID(env, type, "newTunnel", "()Z"))
            && each(env, target, profile, "ifconfig") && each(env, target, profile, "route")
            && each(env, target, profile, "dhcp-option") && each(env, target, profile, "tun-mtu")) {
        tunnel = (*env)->CallIntMethod(env, target, (*env)->GetMethodID(env, type, "establish", "()I"));
    }
    (*env)->ReleaseStringUTFChars(env, text, profile);
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (tunnel < 0) return (*env)->NewStringUTF(env, reason);
    jstring connected = (*env)->NewStringUTF(env, "CONNECTED");
    (*env)->CallVoidMethod(env, target,
            (*env)->GetMethodID(env, type, "event", "(Ljava/lang/String;ZZ)V"), connected, JNI_FALSE, JNI_FALSE);
    jmethodID traffic = (*env)->GetMethodID(env, type, "traffic", "(JJ)V");
    reason = "STOPPED";
    char packet[65536];
    while (!(*env)->ExceptionCheck(env) && !__atomic_load_n(&self->stop, __ATOMIC_SEQ_CST)) {
        struct pollfd ready = {tunnel, POLLIN, 0};
        if (poll(&ready, 1, 100) <= 0) continue;
        ssize_t count = read(tunnel, packet, sizeof packet);
        if (count <= 0) {
            reason = "DISCONNECTED";
            break;
        }
        jlong total = __atomic_add_fetch(&self->in, count, __ATOMIC_SEQ_CST);
        (*env)->CallVoidMethod(env, target, traffic, total, self->out);
    }
    close(tunnel);
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->CallVoidMethod(env, target, (*env)->GetMethodID(env, type, "teardown", "()V"));
    }
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (*env)->NewStringUTF(env, reason);
}
