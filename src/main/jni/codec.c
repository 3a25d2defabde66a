/*
 * Native codecs of jp.co.bravino.MediaCtrler.AudioCodecCtrler: G.711 u-law and Speex narrowband,
 * both 8 kHz with 160-sample (20 ms) frames. RtpCtrler keeps one codec at a time, so the Speex
 * state is kept here once for the library; encoding and decoding use separate states, as the
 * sender and receiver threads run them concurrently.
 */
#include <jni.h>
#include <string.h>
#include <speex/speex.h>

#define FRAME 160

/* ---- G.711 u-law (ITU-T G.711) ---- */

#define ULAW_BIAS 0x84
#define ULAW_CLIP 32635

static unsigned char linear_to_ulaw(int pcm)
{
    int sign = 0, exponent = 7, mantissa;
    if (pcm < 0) {
        sign = 0x80;
        pcm = -pcm;
    }
    if (pcm > ULAW_CLIP)
        pcm = ULAW_CLIP;
    pcm += ULAW_BIAS;
    for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1)
        exponent--;
    mantissa = (pcm >> (exponent + 3)) & 0x0f;
    return (unsigned char)~(sign | (exponent << 4) | mantissa);
}

static short ulaw_to_linear(unsigned char u)
{
    int t;
    u = (unsigned char)~u;
    t = ((u & 0x0f) << 3) + ULAW_BIAS;
    t <<= (u & 0x70) >> 4;
    return (short)((u & 0x80) ? ULAW_BIAS - t : t - ULAW_BIAS);
}

JNIEXPORT void JNICALL
Java_jp_co_bravino_MediaCtrler_AudioCodecCtrler_g711uInitialize(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL
Java_jp_co_bravino_MediaCtrler_AudioCodecCtrler_g711uFinalize(JNIEnv *env, jobject self)
{
}

/* Encodes size samples into size bytes; returns the byte count. */
JNIEXPORT jint JNICALL
Java_jp_co_bravino_MediaCtrler_AudioCodecCtrler_g711uEncode(JNIEnv *env, jobject self,
        jshortArray pcm, jbyteArray out, jint size)
{
    jshort in[FRAME];
    jbyte enc[FRAME];
    int n = size;
    if (pcm == NULL || out == NULL || n <= 0)
        return 0;
    if (n > (*env)->GetArrayLength(env, pcm))
        n = (*env)->GetArrayLength(env, pcm);
    if (n > (*env)->GetArrayLength(env, out))
        n = (*env)->GetArrayLength(env, out);
    for (int done = 0; done < n; done += FRAME) {
        int k = n - done < FRAME ? n - done : FRAME;
        (*env)->GetShortArrayRegion(env, pcm, done, k, in);
        for (int i = 0; i < k; i++)
            enc[i] = (jbyte)linear_to_ulaw(in[i]);
        (*env)->SetByteArrayRegion(env, out, done, k, enc);
    }
    return n;
}

/* Decodes up to size bytes, at most one frame and no more than pcm holds; returns the samples. */
JNIEXPORT jint JNICALL
Java_jp_co_bravino_MediaCtrler_AudioCodecCtrler_g711uDecode(JNIEnv *env, jobject self,
        jbyteArray in, jshortArray pcm, jint size)
{
    jbyte enc[FRAME];
    jshort dec[FRAME];
    int n = size;
    if (in == NULL || pcm == NULL || n <= 0)
        return 0;
    if (n > FRAME)
        n = FRAME;
    if (n > (*env)->GetArrayLength(env, in))
        n = (*env)->GetArrayLength(env, in);
    if (n > (*env)->GetArrayLength(env, pcm))
        n = (*env)->GetArrayLength(env, pcm);
    (*env)->GetByteArrayRegion(env, in, 0, n, enc);
    for (int i = 0; i < n; i++)
        dec[i] = ulaw_to_linear((unsigned char)enc[i]);
    (*env)->SetShortArrayRegion(env, pcm, 0, n, dec);
    return n;
}

/* ---- Speex narrowband ---- */

static void *spx_enc, *spx_dec;
static SpeexBits spx_enc_bits, spx_dec_bits;

JNIEXPORT void JNICALL
Java_jp_co_bravino_MediaCtrler_AudioCodecCtrler_speexInitialize(JNIEnv *env, jobject self)
{
    if (spx_enc != NULL)
        return;
    spx_enc = speex_encoder_init(&speex_nb_mode);
    spx_dec = speex_decoder_init(&speex_nb_mode);
    speex_bits_init(&spx_enc_bits);
    speex_bits_init(&spx_dec_bits);
}

JNIEXPORT void JNICALL
Java_jp_co_bravino_MediaCtrler_AudioCodecCtrler_speexFinalize(JNIEnv *env, jobject self)
{
    if (spx_enc == NULL)
        return;
    speex_encoder_destroy(spx_enc);
    speex_decoder_destroy(spx_dec);
    speex_bits_destroy(&spx_enc_bits);
    speex_bits_destroy(&spx_dec_bits);
    spx_enc = spx_dec = NULL;
}

/* Encodes the whole 160-sample frames of size samples; returns the byte count. */
JNIEXPORT jint JNICALL
Java_jp_co_bravino_MediaCtrler_AudioCodecCtrler_speexEncode(JNIEnv *env, jobject self,
        jshortArray pcm, jbyteArray out, jint size)
{
    jshort in[FRAME];
    char enc[1024];
    int n = size, outlen, len;
    if (spx_enc == NULL || pcm == NULL || out == NULL)
        return 0;
    if (n > (*env)->GetArrayLength(env, pcm))
        n = (*env)->GetArrayLength(env, pcm);
    outlen = (*env)->GetArrayLength(env, out);
    if (outlen > (int)sizeof(enc))
        outlen = sizeof(enc);
    speex_bits_reset(&spx_enc_bits);
    for (int done = 0; done + FRAME <= n; done += FRAME) {
        (*env)->GetShortArrayRegion(env, pcm, done, FRAME, in);
        speex_encode_int(spx_enc, in, &spx_enc_bits);
    }
    len = speex_bits_write(&spx_enc_bits, enc, outlen);
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *)enc);
    return len;
}

/* Decodes the first frame of size bytes (the rest is padding) into at most 160 samples. */
JNIEXPORT jint JNICALL
Java_jp_co_bravino_MediaCtrler_AudioCodecCtrler_speexDecode(JNIEnv *env, jobject self,
        jbyteArray in, jshortArray pcm, jint size)
{
    char enc[1024];
    jshort dec[FRAME];
    int n = size, out;
    if (spx_dec == NULL || in == NULL || pcm == NULL || n <= 0)
        return 0;
    if (n > (int)sizeof(enc))
        n = sizeof(enc);
    if (n > (*env)->GetArrayLength(env, in))
        n = (*env)->GetArrayLength(env, in);
    (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *)enc);
    speex_bits_read_from(&spx_dec_bits, enc, n);
    if (speex_decode_int(spx_dec, &spx_dec_bits, dec) != 0)
        return 0;
    out = (*env)->GetArrayLength(env, pcm);
    if (out > FRAME)
        out = FRAME;
    (*env)->SetShortArrayRegion(env, pcm, 0, out, dec);
    return out;
}
