/*
 * BradavoCodec: the native side of com.bradavo.audio.NativeGSMCodec, on libgsm.
 * A frame of 160 little-endian 16-bit samples (320 bytes, 8000 samples a second)
 * codes to 33 bytes, the same formats as the Java GSM codec.
 * The codec state is kept in the Java field "codecData".
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <gsm.h>

#define SAMPLE_RATE     8000
#define FRAME_SAMPLES   160
#define RAW_FRAME_LEN   (2 * FRAME_SAMPLES)
#define CODED_FRAME_LEN 33

typedef struct {
    gsm enc;
    gsm dec;
} CodecState;

static jfieldID stateField(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "codecData", "J");
}

static void throwException(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/lang/Exception");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, msg);
}

/* the state of this codec, or NULL with an exception thrown */
static CodecState *getState(JNIEnv *env, jobject self)
{
    CodecState *st = (CodecState *)(intptr_t)(*env)->GetLongField(env, self, stateField(env, self));
    if (st == NULL)
        throwException(env, "native codec is disposed");
    return st;
}

/* the state of this codec for a frame of these arrays, or NULL with an exception thrown */
static CodecState *frameState(JNIEnv *env, jobject self, jbyteArray raw, jbyteArray coded)
{
    CodecState *st = getState(env, self);
    if (st != NULL && ((*env)->GetArrayLength(env, raw) != RAW_FRAME_LEN
                       || (*env)->GetArrayLength(env, coded) != CODED_FRAME_LEN)) {
        throwException(env, "byte array sizes do not match");
        return NULL;
    }
    return st;
}

JNIEXPORT void JNICALL
Java_com_bradavo_audio_NativeGSMCodec_initCodec(JNIEnv *env, jobject self, jstring id)
{
    CodecState *st = calloc(1, sizeof(CodecState));
    if (st != NULL) {
        st->enc = gsm_create();
        st->dec = gsm_create();
    }
    if (st == NULL || st->enc == NULL || st->dec == NULL) {
        if (st != NULL) {
            if (st->enc != NULL)
                gsm_destroy(st->enc);
            if (st->dec != NULL)
                gsm_destroy(st->dec);
            free(st);
        }
        throwException(env, "cannot create gsm codec");
        return;
    }
    (*env)->SetLongField(env, self, stateField(env, self), (jlong)(intptr_t)st);
}

JNIEXPORT jint JNICALL
Java_com_bradavo_audio_NativeGSMCodec_getBytesPerSecond(JNIEnv *env, jobject self)
{
    return (SAMPLE_RATE / FRAME_SAMPLES) * CODED_FRAME_LEN;
}

JNIEXPORT jint JNICALL
Java_com_bradavo_audio_NativeGSMCodec_getRawFrameLen(JNIEnv *env, jobject self)
{
    return RAW_FRAME_LEN;
}

JNIEXPORT jint JNICALL
Java_com_bradavo_audio_NativeGSMCodec_getCodedFrameLen(JNIEnv *env, jobject self)
{
    return CODED_FRAME_LEN;
}

JNIEXPORT void JNICALL
Java_com_bradavo_audio_NativeGSMCodec_encode(JNIEnv *env, jobject self, jbyteArray data, jbyteArray encData)
{
    jbyte raw[RAW_FRAME_LEN];
    gsm_signal pcm[FRAME_SAMPLES];
    gsm_byte coded[CODED_FRAME_LEN];
    int i;
    CodecState *st = frameState(env, self, data, encData);
    if (st == NULL)
        return;
    (*env)->GetByteArrayRegion(env, data, 0, RAW_FRAME_LEN, raw);
    for (i = 0; i < FRAME_SAMPLES; i++)
        pcm[i] = (gsm_signal)((raw[2 * i + 1] << 8) | (raw[2 * i] & 0xFF));
    gsm_encode(st->enc, pcm, coded);
    (*env)->SetByteArrayRegion(env, encData, 0, CODED_FRAME_LEN, (jbyte *)coded);
}

JNIEXPORT void JNICALL
Java_com_bradavo_audio_NativeGSMCodec_decode(JNIEnv *env, jobject self, jbyteArray encData, jbyteArray data)
{
    jbyte raw[RAW_FRAME_LEN];
    gsm_signal pcm[FRAME_SAMPLES];
    gsm_byte coded[CODED_FRAME_LEN];
    int i;
    CodecState *st = frameState(env, self, data, encData);
    if (st == NULL)
        return;
    (*env)->GetByteArrayRegion(env, encData, 0, CODED_FRAME_LEN, (jbyte *)coded);
    if (gsm_decode(st->dec, coded, pcm) != 0) {
        throwException(env, "invalid gsm frame");
        return;
    }
    for (i = 0; i < FRAME_SAMPLES; i++) {
        raw[2 * i] = (jbyte)(pcm[i] & 0xFF);
        raw[2 * i + 1] = (jbyte)((pcm[i] >> 8) & 0xFF);
    }
    (*env)->SetByteArrayRegion(env, data, 0, RAW_FRAME_LEN, raw);
}

JNIEXPORT void JNICALL
Java_com_bradavo_audio_NativeGSMCodec_dispose(JNIEnv *env, jobject self)
{
    jfieldID field = stateField(env, self);
    CodecState *st = (CodecState *)(intptr_t)(*env)->GetLongField(env, self, field);
    if (st == NULL)
        return;
    (*env)->SetLongField(env, self, field, (jlong)0);
    gsm_destroy(st->enc);
    gsm_destroy(st->dec);
    free(st);
}
