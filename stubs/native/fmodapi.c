/*
 * Stand-in for the FMOD audio engine's native library libFMODAPI (outside code that can't be had
 * here): the native methods of com.qualavel.android.FMODAPI, on 16-bit PCM WAV files. Each returns
 * "OK" (FMODAPI.RESULT_PROCESS_OK) or the text of the error.
 * - trim: the [startTime, endTime] range, in ms;
 * - fadeOut: the audio up to endTime, faded linearly to silence from startTime to endTime (ms);
 * - mix: the inputs summed, as long as the longest, in the first input's format, the inputs after
 *   the first at mixLevel; the callers pass 1.0 (voice + original soundtrack of the same length)
 *   and 0.5 (voice + music that runs 1.5 s longer to fade out);
 * - processDSPs: the DSPs one after the other (echo, flange, low/high pass, pitch, reverb,
 *   distortion, chorus; compression and tempo copy the audio through);
 * - processDSPGroups: each group's DSPs applied to the input, the results summed.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

typedef struct {
    int channels;
    int rate;
    long frames;
    float *data; /* interleaved samples, -1..1 */
} Audio;

static char error[512];

static uint32_t le32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

static int le16(const unsigned char *p) {
    return p[0] | p[1] << 8;
}

static int read_wav(const char *path, Audio *a) {
    unsigned char head[12], chunk[8], fmt[16];
    int format = 0, bits = 0;
    FILE *f = fopen(path, "rb");
    memset(a, 0, sizeof *a);
    if (!f) {
        snprintf(error, sizeof error, "cannot open %s", path);
        return 0;
    }
    if (fread(head, 1, 12, f) == 12 && !memcmp(head, "RIFF", 4) && !memcmp(head + 8, "WAVE", 4)) {
        while (fread(chunk, 1, 8, f) == 8) {
            uint32_t size = le32(chunk + 4);
            if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, f) == 16) {
                format = le16(fmt);
                a->channels = le16(fmt + 2);
                a->rate = (int) le32(fmt + 4);
                bits = le16(fmt + 14);
                fseek(f, size - 16 + (size & 1), SEEK_CUR);
            } else if (!memcmp(chunk, "data", 4)) {
                long start = ftell(f), n, i;
                unsigned char *pcm;
                if ((format != 1 && format != 0xFFFE) || bits != 16 || a->channels < 1 || a->rate < 1) {
                    break;
                }
                fseek(f, 0, SEEK_END);
                if ((long) size > ftell(f) - start) {
                    size = (uint32_t) (ftell(f) - start);
                }
                fseek(f, start, SEEK_SET);
                a->frames = size / (2 * a->channels);
                n = a->frames * a->channels;
                pcm = malloc(n * 2 + 1);
                a->data = malloc(n * sizeof *a->data + 1);
                n = (long) fread(pcm, 2, n, f);
                for (i = 0; i < n; i++) {
                    a->data[i] = (int16_t) le16(pcm + 2 * i) / 32768.0f;
                }
                a->frames = n / a->channels;
                free(pcm);
                fclose(f);
                return 1;
            } else {
                fseek(f, size + (size & 1), SEEK_CUR);
            }
        }
    }
    fclose(f);
    snprintf(error, sizeof error, "%s is not a 16-bit PCM WAV file", path);
    return 0;
}

static void put32(unsigned char *p, uint32_t v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static int write_wav(const char *path, const Audio *a) {
    unsigned char head[44];
    long n = a->frames * a->channels, i;
    uint32_t size = (uint32_t) (n * 2);
    FILE *f = fopen(path, "wb");
    if (!f) {
        snprintf(error, sizeof error, "cannot write %s", path);
        return 0;
    }
    memcpy(head, "RIFF", 4); put32(head + 4, 36 + size); memcpy(head + 8, "WAVEfmt ", 8);
    put32(head + 16, 16); put32(head + 20, 1 | a->channels << 16); put32(head + 24, a->rate);
    put32(head + 28, a->rate * a->channels * 2); put32(head + 32, (a->channels * 2) | 16 << 16);
    memcpy(head + 36, "data", 4); put32(head + 40, size);
    fwrite(head, 1, 44, f);
    for (i = 0; i < n; i++) {
        float v = a->data[i] * 32768.0f;
        int s = v >= 32767.0f ? 32767 : v <= -32768.0f ? -32768 : (int) lrintf(v);
        unsigned char b[2] = {(unsigned char) s, (unsigned char) (s >> 8)};
        fwrite(b, 1, 2, f);
    }
    if (fclose(f) != 0) {
        snprintf(error, sizeof error, "cannot write %s", path);
        return 0;
    }
    return 1;
}

/* Frame at a time in ms, within the audio */
static long frame_at(const Audio *a, jlong ms) {
    long frame = (long) (ms * a->rate / 1000);
    return frame < 0 ? 0 : frame > a->frames ? a->frames : frame;
}

/* Linear interpolation of x at a fractional position, 0 outside */
static float tap(const float *x, long n, double pos) {
    long i = (long) floor(pos);
    double t = pos - i;
    float a = i >= 0 && i < n ? x[i] : 0, b = i + 1 >= 0 && i + 1 < n ? x[i + 1] : 0;
    return (float) (a + (b - a) * t);
}

static float db(float decibels) {
    return powf(10.0f, decibels / 20.0f);
}

/**** EFFECTS, on one channel of n samples ****/

static void echo(float *x, long n, int rate, float delayMs, float feedback, float dryDb, float wetDb) {
    long d = (long) (delayMs * rate / 1000), i;
    float *e = malloc(n * sizeof *e + 1), dry = db(dryDb), wet = db(wetDb);
    for (i = 0; i < n; i++) {
        float delayed = d > 0 && i >= d ? e[i - d] : 0;
        e[i] = x[i] + feedback / 100.0f * delayed;
        x[i] = dry * x[i] + wet * delayed;
    }
    free(e);
}

/* Mixes in a copy delayed by baseMs + sweepMs * (1 + sin) / 2, the sine at rateHz */
static void modulated_delay(float *x, long n, int rate, float mixPercent, float baseMs, float sweepMs, float rateHz) {
    float *in = malloc(n * sizeof *in + 1), m = mixPercent / 100.0f;
    long i;
    memcpy(in, x, n * sizeof *in);
    for (i = 0; i < n; i++) {
        double ms = baseMs + sweepMs * (1 + sin(2 * M_PI * rateHz * i / rate)) / 2;
        x[i] = (1 - m) * in[i] + m * tap(in, n, i - ms * rate / 1000);
    }
    free(in);
}

/* Second order low or high pass at cutOff Hz, resonance as Q */
static void pass_filter(float *x, long n, int rate, int high, float cutOff, float resonance) {
    double w = 2 * M_PI * fmin(cutOff, rate * 0.49) / rate, alpha = sin(w) / (2 * fmax(resonance, 0.1));
    double c = cos(w), a0 = 1 + alpha, b1 = high ? -(1 + c) : 1 - c, b0 = fabs(b1) / 2;
    double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
    long i;
    for (i = 0; i < n; i++) {
        double y = (b0 * x[i] + b1 * x1 + b0 * x2 + 2 * c * y1 - (1 - alpha) * y2) / a0;
        x2 = x1; x1 = x[i]; y2 = y1; y1 = y;
        x[i] = (float) y;
    }
}

/* Pitch shift that keeps the length: two read heads moving at the pitch ratio through a window
 * of 2 * fftSize samples, half a window apart, each faded out where it wraps */
static void pitch_shift(float *x, long n, float pitch, float fftSize) {
    double window = 2 * fmax(fftSize, 64);
    float *in = malloc(n * sizeof *in + 1);
    long i;
    memcpy(in, x, n * sizeof *in);
    for (i = 0; i < n; i++) {
        double d1 = fmod((1 - pitch) * (double) i, window), d2;
        if (d1 < 0) d1 += window;
        d2 = fmod(d1 + window / 2, window);
        x[i] = (float) (tap(in, n, i - d1) * (1 - fabs(2 * d1 / window - 1))
                + tap(in, n, i - d2) * (1 - fabs(2 * d2 / window - 1)));
    }
    free(in);
}

/* Four feedback combs and two allpasses, the combs set to fade by 60 dB in decayTime */
static void reverb(float *x, long n, int rate, float decayMs, float earlyMs, float lateMs, float wetDb, float dryDb) {
    static const double combMs[4] = {29.7, 37.1, 41.1, 43.7}, allpassMs[2] = {5.0, 1.7};
    float *wet = calloc(n + 1, sizeof *wet), *comb = malloc(n * sizeof *comb + 1), dry = db(dryDb), gain = db(wetDb);
    long pre = (long) ((earlyMs + lateMs) * rate / 1000), i;
    int k;
    for (k = 0; k < 4; k++) {
        long d = (long) (combMs[k] * rate / 1000);
        float g = powf(10.0f, (float) (-3 * combMs[k] / fmax(decayMs, 1)));
        for (i = 0; i < n; i++) {
            comb[i] = (i >= pre ? x[i - pre] : 0) + (i >= d ? g * comb[i - d] : 0);
            wet[i] += comb[i] / 4;
        }
    }
    for (k = 0; k < 2; k++) {
        long d = (long) (allpassMs[k] * rate / 1000);
        for (i = 0; i < n; i++) {
            comb[i] = wet[i] + (i >= d ? 0.7f * comb[i - d] : 0);
            wet[i] = (i >= d ? comb[i - d] : 0) - 0.7f * comb[i];
        }
    }
    for (i = 0; i < n; i++) {
        x[i] = dry * x[i] + gain * wet[i];
    }
    free(wet);
    free(comb);
}

static void distortion(float *x, long n, float level) {
    float k = 2 * fminf(level, 0.99f) / (1 - fminf(level, 0.99f));
    long i;
    for (i = 0; i < n; i++) {
        x[i] = (1 + k) * x[i] / (1 + k * fabsf(x[i]));
    }
}

/**** DSP OBJECTS ****/

static float field(JNIEnv *env, jobject dsp, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, dsp);
    float value = (*env)->GetFloatField(env, dsp, (*env)->GetFieldID(env, cls, name, "F"));
    (*env)->DeleteLocalRef(env, cls);
    return value;
}

/* Applies one com.qualavel.android.dsp.FMODDSP, by its type, to each channel */
static void apply_dsp(JNIEnv *env, jobject dsp, Audio *a) {
    jclass cls = (*env)->GetObjectClass(env, dsp);
    int type = (*env)->GetIntField(env, dsp, (*env)->GetFieldID(env, cls, "type", "I")), c;
    float p[5] = {0};
    long i;
    float *x = malloc(a->frames * sizeof *x + 1);
    (*env)->DeleteLocalRef(env, cls);
    switch (type) {
        case 2: p[0] = field(env, dsp, "delay"); p[1] = field(env, dsp, "feedback");
            p[2] = field(env, dsp, "dryLevel"); p[3] = field(env, dsp, "wetLevel"); break;
        case 3: case 10: p[0] = field(env, dsp, "mix"); p[1] = field(env, dsp, "depth");
            p[2] = field(env, dsp, "rate"); break;
        case 4: case 5: p[0] = field(env, dsp, "cutOff"); p[1] = field(env, dsp, "resonance"); break;
        case 6: p[0] = field(env, dsp, "pitch"); p[1] = field(env, dsp, "fftSize"); break;
        case 7: p[0] = field(env, dsp, "decayTime"); p[1] = field(env, dsp, "earlyDelay");
            p[2] = field(env, dsp, "lateDelay"); p[3] = field(env, dsp, "wetLevel");
            p[4] = field(env, dsp, "dryLevel"); break;
        case 8: p[0] = field(env, dsp, "level"); break;
    }
    for (c = 0; c < a->channels; c++) {
        for (i = 0; i < a->frames; i++) x[i] = a->data[i * a->channels + c];
        switch (type) {
            case 2: echo(x, a->frames, a->rate, p[0], p[1], p[2], p[3]); break;
            /* flange: depth 0..1 sweeps up to 10 ms; chorus: depth in ms around 20 ms */
            case 3: modulated_delay(x, a->frames, a->rate, p[0], 0, p[1] * 10, p[2]); break;
            case 10: modulated_delay(x, a->frames, a->rate, p[0], 20, p[1], p[2]); break;
            case 4: pass_filter(x, a->frames, a->rate, 0, p[0], p[1]); break;
            case 5: pass_filter(x, a->frames, a->rate, 1, p[0], p[1]); break;
            case 6: pitch_shift(x, a->frames, p[0], p[1]); break;
            case 7: reverb(x, a->frames, a->rate, p[0], p[1], p[2], p[3], p[4]); break;
            case 8: distortion(x, a->frames, p[0]); break;
        }
        for (i = 0; i < a->frames; i++) a->data[i * a->channels + c] = x[i];
    }
    free(x);
}

static void apply_dsps(JNIEnv *env, jobjectArray dsps, Audio *a) {
    jsize i, count = dsps ? (*env)->GetArrayLength(env, dsps) : 0;
    for (i = 0; i < count; i++) {
        jobject dsp = (*env)->GetObjectArrayElement(env, dsps, i);
        apply_dsp(env, dsp, a);
        (*env)->DeleteLocalRef(env, dsp);
    }
}

/**** JNI ****/

static jstring result(JNIEnv *env, int ok) {
    return (*env)->NewStringUTF(env, ok ? "OK" : error);
}

/* Reads the input, runs the operation on it and writes the output */
typedef int (*Operation)(JNIEnv *env, Audio *a, jlong p1, jlong p2, jobject objects);

static jstring process(JNIEnv *env, jstring input, jstring output, Operation op, jlong p1, jlong p2, jobject objects) {
    const char *in = (*env)->GetStringUTFChars(env, input, NULL);
    const char *out = (*env)->GetStringUTFChars(env, output, NULL);
    Audio a;
    int ok = read_wav(in, &a) && op(env, &a, p1, p2, objects) && write_wav(out, &a);
    free(a.data);
    (*env)->ReleaseStringUTFChars(env, input, in);
    (*env)->ReleaseStringUTFChars(env, output, out);
    return result(env, ok);
}

static int op_trim(JNIEnv *env, Audio *a, jlong start, jlong end, jobject unused) {
    long from = frame_at(a, start), to = frame_at(a, end);
    if (end < start) {
        snprintf(error, sizeof error, "end time %lld before start time %lld", (long long) end, (long long) start);
        return 0;
    }
    memmove(a->data, a->data + from * a->channels, (to - from) * a->channels * sizeof *a->data);
    a->frames = to - from;
    return 1;
}

static int op_fade_out(JNIEnv *env, Audio *a, jlong start, jlong end, jobject unused) {
    double s = start * (double) a->rate / 1000, e = end * (double) a->rate / 1000;
    long i;
    int c;
    a->frames = frame_at(a, end);
    for (i = (long) ceil(fmax(s, 0)); i < a->frames; i++) {
        for (c = 0; c < a->channels; c++) a->data[i * a->channels + c] *= (float) ((e - i) / (e - s));
    }
    return 1;
}

static int op_dsps(JNIEnv *env, Audio *a, jlong unused1, jlong unused2, jobject dsps) {
    apply_dsps(env, dsps, a);
    return 1;
}

static int op_dsp_groups(JNIEnv *env, Audio *a, jlong unused1, jlong unused2, jobject groups) {
    jsize g, count = (*env)->GetArrayLength(env, groups);
    long n = a->frames * a->channels, i;
    float *sum = calloc(n + 1, sizeof *sum);
    Audio copy = *a;
    copy.data = malloc(n * sizeof *copy.data + 1);
    for (g = 0; g < count; g++) {
        jobject group = (*env)->GetObjectArrayElement(env, groups, g);
        jclass cls = (*env)->GetObjectClass(env, group);
        jobject list = (*env)->GetObjectField(env, group, (*env)->GetFieldID(env, cls, "dsps", "Ljava/util/ArrayList;"));
        memcpy(copy.data, a->data, n * sizeof *copy.data);
        if (list) {
            jclass listCls = (*env)->GetObjectClass(env, list);
            jobjectArray dsps = (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env, listCls, "toArray", "()[Ljava/lang/Object;"));
            apply_dsps(env, dsps, &copy);
            (*env)->DeleteLocalRef(env, dsps);
            (*env)->DeleteLocalRef(env, listCls);
            (*env)->DeleteLocalRef(env, list);
        }
        for (i = 0; i < n; i++) sum[i] += copy.data[i];
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, group);
    }
    free(copy.data);
    free(a->data);
    a->data = sum;
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_qualavel_android_FMODAPI_trim(JNIEnv *env, jclass cls,
        jstring inputFilePath, jstring outputFilePath, jlong startTime, jlong endTime) {
    return process(env, inputFilePath, outputFilePath, op_trim, startTime, endTime, NULL);
}

JNIEXPORT jstring JNICALL Java_com_qualavel_android_FMODAPI_fadeOut(JNIEnv *env, jclass cls,
        jstring inputFilePath, jstring outputFilePath, jlong startTime, jlong endTime) {
    return process(env, inputFilePath, outputFilePath, op_fade_out, startTime, endTime, NULL);
}

JNIEXPORT jstring JNICALL Java_com_qualavel_android_FMODAPI_processDSPs(JNIEnv *env, jclass cls,
        jstring inputFilePath, jstring outputFilePath, jobjectArray effects) {
    return process(env, inputFilePath, outputFilePath, op_dsps, 0, 0, effects);
}

JNIEXPORT jstring JNICALL Java_com_qualavel_android_FMODAPI_processDSPGroups(JNIEnv *env, jclass cls,
        jstring inputFilePath, jstring outputFilePath, jobjectArray effects) {
    return process(env, inputFilePath, outputFilePath, op_dsp_groups, 0, 0, effects);
}

JNIEXPORT jstring JNICALL Java_com_qualavel_android_FMODAPI_mix(JNIEnv *env, jclass cls,
        jobjectArray input, jfloat mixLevel, jstring outputPath) {
    jsize k, count = (*env)->GetArrayLength(env, input);
    Audio *in = calloc(count + 1, sizeof *in), mixed = {0};
    int ok = count > 0, c;
    long i;
    for (k = 0; ok && k < count; k++) {
        jstring path = (*env)->GetObjectArrayElement(env, input, k);
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        ok = read_wav(p, &in[k]);
        (*env)->ReleaseStringUTFChars(env, path, p);
        (*env)->DeleteLocalRef(env, path);
    }
    if (ok) {
        mixed.rate = in[0].rate;
        mixed.frames = in[0].frames;
        for (k = 0; k < count; k++) {
            long frames = (long) (in[k].frames * (double) in[0].rate / in[k].rate);
            mixed.frames = frames > mixed.frames ? frames : mixed.frames;
            mixed.channels = in[k].channels > mixed.channels ? in[k].channels : mixed.channels;
        }
        mixed.data = calloc(mixed.frames * mixed.channels + 1, sizeof *mixed.data);
        /* Each input in the first input's rate, linearly resampled */
        for (k = 0; k < count; k++) {
            double step = (double) in[k].rate / in[0].rate;
            float level = k == 0 ? 1.0f : mixLevel;
            float *x = malloc(in[k].frames * sizeof *x + 1);
            int ch = in[k].channels;
            for (c = 0; c < mixed.channels; c++) {
                for (i = 0; i < in[k].frames; i++) x[i] = in[k].data[i * ch + (c < ch ? c : ch - 1)];
                for (i = 0; i < mixed.frames; i++) mixed.data[i * mixed.channels + c] += level * tap(x, in[k].frames, i * step);
            }
            free(x);
        }
        const char *out = (*env)->GetStringUTFChars(env, outputPath, NULL);
        ok = write_wav(out, &mixed);
        (*env)->ReleaseStringUTFChars(env, outputPath, out);
    } else if (count == 0) {
        snprintf(error, sizeof error, "nothing to mix");
    }
    for (k = 0; k < count; k++) free(in[k].data);
    free(in);
    free(mixed.data);
    return result(env, ok);
}
