/*
 * Stand-in for the CMX native library (libcmx): the JNI methods of CmxCompressor and
 * CmxDecompressor, compressing each block with zlib. A block is a 24-byte header (little-endian
 * ints: block length with header, decompressed length, decompressed position of the block,
 * major and minor version, 0) and one zlib stream. Every block but the last is zero-padded to the
 * 64 KiB compressed buffer, so splits at 64 KiB multiples start on a header.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <zlib.h>

#define HDR 24
#define MAJOR 1
#define MINOR 0
#define F(c, n, s) (*env)->GetFieldID(env, c, n, s)
#define BB "Ljava/nio/ByteBuffer;"
#define C(m) JNICALL Java_com_ibm_biginsights_compress_CmxCompressor_##m
#define D(m) JNICALL Java_com_ibm_biginsights_compress_CmxDecompressor_##m

/* Uncompressed bytes of the block being built and its zlib form. */
typedef struct { unsigned char *pend, *tmp; int pendLen, inOff, max, blk, curLen; unsigned pos; } cmx_t;

static jfieldID cUnc, cUncLmt, cCmp, cCmpLmt, cMax, cPad, cHandle, dCmp, dCmpLmt, dDec, dFileMaj, dFileMin, dDecMaj;

static void put32(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }
static unsigned get32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24; }
static unsigned char *addr(JNIEnv *env, jobject o, jfieldID f) { return (*env)->GetDirectBufferAddress(env, (*env)->GetObjectField(env, o, f)); }
static cmx_t *state(JNIEnv *env, jobject o) { return (cmx_t *)(intptr_t)(*env)->GetLongField(env, o, cHandle); }

JNIEXPORT void C(nativeInitIDs)(JNIEnv *env, jclass c)
{
    cUnc = F(c, "uncompressedBuf", BB); cUncLmt = F(c, "uncompressedBufLmt", "I");
    cCmp = F(c, "compressedBuf", BB); cCmpLmt = F(c, "compressedBufLmt", "I");
    cMax = F(c, "decompressedBufMax", "I"); cPad = F(c, "isPadLastChunkWithZeros", "I"); cHandle = F(c, "nativeHandle", "J");
}

/* The Java side passes the buffer sizes in compressedBufLmt and decompressedBufMax. */
JNIEXPORT void C(nativeInit)(JNIEnv *env, jobject o)
{
    cmx_t *s = calloc(1, sizeof *s);
    s->blk = (*env)->GetIntField(env, o, cCmpLmt);
    s->max = (*env)->GetIntField(env, o, cMax);
    s->pend = malloc(s->max);
    s->tmp = malloc(compressBound(s->max));
    (*env)->SetLongField(env, o, cHandle, (jlong)(intptr_t)s);
}

JNIEXPORT void C(nativeHardReset)(JNIEnv *env, jobject o)
{
    cmx_t *s = state(env, o);
    s->pendLen = s->inOff = s->curLen = 0;
    s->pos = 0;
}

JNIEXPORT void C(nativeFree)(JNIEnv *env, jobject o)
{
    cmx_t *s = state(env, o);
    if (s) { free(s->pend); free(s->tmp); free(s); (*env)->SetLongField(env, o, cHandle, 0); }
}

/* Adds uncompressedBuf[inOff, uncompressedBufLmt) to the block in compressedBuf; returns 1 when
 * all of it was taken, 2 when the block is full, 4 when it holds decompressedBufMax bytes. */
JNIEXPORT jint C(nativeCompress)(JNIEnv *env, jobject o)
{
    cmx_t *s = state(env, o);
    unsigned char *in = addr(env, o, cUnc), *out = addr(env, o, cCmp);
    int n = (*env)->GetIntField(env, o, cUncLmt), take = n - s->inOff, rc = 0;
    uLong room = s->blk - HDR, base = s->curLen ? s->curLen - HDR : 0;
    uLongf len;
    if (take > s->max - s->pendLen)
        take = s->max - s->pendLen;
    memcpy(s->pend + s->pendLen, in + s->inOff, take);
    while (take > 0) {
        len = compressBound(s->max);
        if (compress(s->tmp, &len, s->pend, s->pendLen + take) != Z_OK)
            return 0;
        if (len <= room) {
            s->pendLen += take; s->inOff += take; s->curLen = HDR + len;
            memcpy(out + HDR, s->tmp, len);
            break;
        }
        take = (uLong)take * (room - base) / (len - base); /* the share the block still holds */
    }
    if (!s->pendLen)
        return 0;
    if (s->inOff == n) { rc = 1; s->inOff = 0; }
    if (s->pendLen == s->max) rc |= 4; else if (!rc) rc = 2;
    if (rc != 1) { memset(out + s->curLen, 0, s->blk - s->curLen); s->curLen = s->blk; }
    put32(out, s->curLen); put32(out + 4, s->pendLen); put32(out + 8, s->pos);
    put32(out + 12, MAJOR); put32(out + 16, MINOR); put32(out + 20, 0);
    (*env)->SetIntField(env, o, cCmpLmt, s->curLen);
    /* A full block, or the last one after finish(), is handed out: start the next. */
    if (rc != 1 || (*env)->GetIntField(env, o, cPad)) { s->pos += s->pendLen; s->pendLen = 0; s->curLen = 0; }
    return rc;
}

JNIEXPORT void D(nativeInitIDs)(JNIEnv *env, jclass c)
{
    dCmp = F(c, "compressedBuf", BB); dCmpLmt = F(c, "compressedBufLmt", "I"); dDec = F(c, "decompressedBuf", BB);
    dFileMaj = F(c, "fileMajorVersion", "I"); dFileMin = F(c, "fileMinorVersion", "I"); dDecMaj = F(c, "decompressorMajorVersion", "I");
}

/* Each block is inflated in one call, so a decompressor keeps no native state. */
JNIEXPORT void D(nativeInit)(JNIEnv *env, jobject o) {}
JNIEXPORT void D(nativeReset)(JNIEnv *env, jobject o) {}
JNIEXPORT void D(nativeFree)(JNIEnv *env, jobject o) {}

/* Inflates the block in compressedBuf[0, compressedBufLmt) into decompressedBuf. */
JNIEXPORT jint D(nativeDecompress)(JNIEnv *env, jobject o)
{
    unsigned char *in = addr(env, o, dCmp);
    jobject dec = (*env)->GetObjectField(env, o, dDec);
    uLongf len = (*env)->GetDirectBufferCapacity(env, dec);
    uLong clen = (*env)->GetIntField(env, o, dCmpLmt) - HDR;
    if (get32(in + 12) > MAJOR)
        return -2;
    if (uncompress((*env)->GetDirectBufferAddress(env, dec), &len, in + HDR, clen) != Z_OK)
        return 0;
    return len == get32(in + 4) ? 1 : -1;
}

JNIEXPORT void D(nativeGetFileVersion)(JNIEnv *env, jobject o)
{
    unsigned char *in = addr(env, o, dCmp);
    (*env)->SetIntField(env, o, dFileMaj, get32(in + 12));
    (*env)->SetIntField(env, o, dFileMin, get32(in + 16));
}

JNIEXPORT void D(nativeGetDecompressorVersion)(JNIEnv *env, jobject o)
{
    (*env)->SetIntField(env, o, dDecMaj, MAJOR);
}
