/*
 * Stand-in for the app's native library libllamada (not in the sources; loaded with
 * System.loadLibrary("llamada")). It implements the natives of
 * es.dorsatia.android_ayuda.manda_printfJNI:
 *   - every log line goes to standard output and, while a debug file is set, is appended to it;
 *   - the debug limit is kept in memory;
 *   - dame_nonce returns a fresh random value;
 *   - comprueba_respuesta always refuses (0): the support challenge is a licence-like check.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char log_file[4096];
static int debug_limit;

static void write_line(JNIEnv *env, const char *kind, jstring text) {
    if (text == NULL) return;
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    if (s == NULL) return;
    pthread_mutex_lock(&lock);
    printf("%s%s\n", kind, s);
    fflush(stdout);
    if (log_file[0] != '\0') {
        FILE *f = fopen(log_file, "a");
        if (f != NULL) {
            fprintf(f, "%s%s\n", kind, s);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, text, s);
}

JNIEXPORT void JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_manda_1printf(JNIEnv *env, jclass cls, jstring text) {
    write_line(env, "", text);
}

JNIEXPORT void JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_manda_1info(JNIEnv *env, jclass cls, jstring text) {
    write_line(env, "[info] ", text);
}

JNIEXPORT void JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_registra_1mac(JNIEnv *env, jclass cls, jstring text) {
    write_line(env, "[mac] ", text);
}

JNIEXPORT jstring JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_dame_1nonce(JNIEnv *env, jclass cls) {
    unsigned char bytes[4] = {0};
    FILE *r = fopen("/dev/urandom", "rb");
    if (r != NULL) {
        if (fread(bytes, 1, sizeof bytes, r) != sizeof bytes) memset(bytes, 0, sizeof bytes);
        fclose(r);
    }
    unsigned long n = ((unsigned long) bytes[0] << 24 | (unsigned long) bytes[1] << 16
                       | (unsigned long) bytes[2] << 8 | bytes[3]) % 100000000UL;
    char buf[16];
    snprintf(buf, sizeof buf, "%08lu", n);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jint JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_comprueba_1respuesta(JNIEnv *env, jclass cls, jstring nonce, jstring code) {
    return 0;
}

JNIEXPORT void JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_escribe_1limite_1debug(JNIEnv *env, jclass cls, jint limit) {
    pthread_mutex_lock(&lock);
    debug_limit = limit;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_lee_1limite_1debug(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    jint limit = debug_limit;
    pthread_mutex_unlock(&lock);
    return limit;
}

JNIEXPORT void JNICALL Java_es_dorsatia_android_1ayuda_manda_1printfJNI_fich_1log_1debug_1set(JNIEnv *env, jclass cls, jstring path) {
    const char *s = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    if (s == NULL) log_file[0] = '\0';
    else snprintf(log_file, sizeof log_file, "%s", s);
    pthread_mutex_unlock(&lock);
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, path, s);
}
