/*
 * Stand-in for the belt maker's native library ASWearModule, which can't be had here.
 * It has the twelve native methods that com.teltetec.aswear.ProcessModule declares and computes
 * plain results from what is pushed, not the maker's algorithms:
 *  - breath: the fibre data smoothed over iSmoothOrder samples, a breath counted at each peak of
 *    the smoothed wave; the stats give the count, the last amplitude and the first and last
 *    packet times;
 *  - sleep: one graph point per block of samples, 0 / 0.5 / 1 by how much the acceleration
 *    moved, and a score from those points;
 *  - flight: a record spanning the first to the last packet time.
 * Built by the pom with gcc into target/native.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define SUCCESS 0
#define INVALID_PARAMETERS 3
#define MAX_SMOOTH 256
#define SLEEP_BLOCK 10

static const char *TIME_CLASS = "Lcom/teltetec/aswear/ProcessModule$SmartBelt_Time;";
static const char *TIME_FIELDS[7] = {
	"iYear", "iMonth", "iDay", "iHour", "iMinute", "iSecond", "iMilliSecond"
};

typedef struct {
	int start[7], end[7];
	int packets;
} Span;

typedef struct {
	double window[MAX_SMOOTH];
	double sum;
	long samples;
	double prev, prev2, trough, amplitude;
	long breaths;
	Span span;
} Breath;

typedef struct {
	double last[3];
	double moved;
	int inBlock;
	long samples;
	double *points;
	int count;
} Sleep;

static jobject getObject(JNIEnv *env, jobject obj, const char *name, const char *sig) {
	return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig));
}

static void setObject(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value) {
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig), value);
}

static jfieldID fieldOf(JNIEnv *env, jobject obj, const char *name, const char *sig) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

/* Records the packet time of data: the first one as start, every one as end. */
static int addPacket(JNIEnv *env, Span *span, jobject data) {
	jobject time = getObject(env, data, "SPktTime", TIME_CLASS);
	int i;
	if (time == NULL) return INVALID_PARAMETERS;
	for (i = 0; i < 7; i++) {
		span->end[i] = (*env)->GetIntField(env, time, fieldOf(env, time, TIME_FIELDS[i], "I"));
		if (span->packets == 0) span->start[i] = span->end[i];
	}
	span->packets++;
	return SUCCESS;
}

static void putTime(JNIEnv *env, jobject owner, const char *name, const int *values) {
	jobject time = getObject(env, owner, name, TIME_CLASS);
	int i;
	if (time == NULL) return;
	for (i = 0; i < 7; i++)
		(*env)->SetIntField(env, time, fieldOf(env, time, TIME_FIELDS[i], "I"), values[i]);
}

static jdoubleArray newArray(JNIEnv *env, const double *values, jsize n) {
	jdoubleArray array = (*env)->NewDoubleArray(env, n);
	(*env)->SetDoubleArrayRegion(env, array, 0, n, values);
	return array;
}

/* Copies the acceleration array name of data into the wave field waveName, as given. */
static void copyAcc(JNIEnv *env, jobject data, const char *name, jobject wave, const char *waveName) {
	jdoubleArray acc = getObject(env, data, name, "[D");
	jdoubleArray copy = NULL;
	if (acc != NULL) {
		jsize n = (*env)->GetArrayLength(env, acc);
		double *values = (*env)->GetDoubleArrayElements(env, acc, NULL);
		copy = newArray(env, values, n);
		(*env)->ReleaseDoubleArrayElements(env, acc, values, JNI_ABORT);
	}
	setObject(env, wave, waveName, "[D", copy);
}

JNIEXPORT jlong JNICALL Java_com_teltetec_aswear_ProcessModule_InitDataProcMdl(JNIEnv *env, jclass cls, jobject info) {
	if (info == NULL) return 0;
	return (jlong) (intptr_t) calloc(1, sizeof(Breath));
}

JNIEXPORT jint JNICALL Java_com_teltetec_aswear_ProcessModule_SendBreathDataToDataProcMdl(JNIEnv *env, jclass cls,
		jlong inst, jobject data, jobject wave) {
	Breath *b = (Breath *) (intptr_t) inst;
	jdoubleArray fibre;
	jsize n, i;
	int order;
	double *in, *smooth, *slope;
	if (b == NULL || data == NULL || wave == NULL) return INVALID_PARAMETERS;
	fibre = getObject(env, data, "daFbrSnsrData", "[D");
	if (fibre == NULL || addPacket(env, &b->span, data) != SUCCESS) return INVALID_PARAMETERS;
	order = (*env)->GetIntField(env, data, fieldOf(env, data, "iSmoothOrder", "I"));
	if (order < 1) order = 1;
	if (order > MAX_SMOOTH) order = MAX_SMOOTH;

	n = (*env)->GetArrayLength(env, fibre);
	in = (*env)->GetDoubleArrayElements(env, fibre, NULL);
	smooth = malloc(sizeof(double) * (n + 1));
	slope = malloc(sizeof(double) * (n + 1));
	for (i = 0; i < n; i++) {
		/* moving average over the last order samples, across packets */
		long k = b->samples % order;
		double v;
		if (b->samples >= order) b->sum -= b->window[k];
		b->window[k] = in[i];
		b->sum += in[i];
		b->samples++;
		v = b->sum / (b->samples < order ? b->samples : order);
		smooth[i] = v;
		slope[i] = b->samples > 1 ? v - b->prev : 0;

		/* a breath is the peak between two troughs of the smoothed wave */
		if (b->samples == 1) {
			b->trough = v;
		} else if (b->samples > 2 && b->prev > b->prev2 && b->prev >= v && b->prev > b->trough) {
			b->breaths++;
			b->amplitude = b->prev - b->trough;
			b->trough = v;
		}
		if (v < b->trough) b->trough = v;
		b->prev2 = b->prev;
		b->prev = v;
	}
	(*env)->ReleaseDoubleArrayElements(env, fibre, in, JNI_ABORT);

	setObject(env, wave, "daBrthWave", "[D", newArray(env, smooth, n));
	setObject(env, wave, "daBrthSlopeVaryRto", "[D", newArray(env, slope, n));
	copyAcc(env, data, "daAccXData", wave, "daAccXWave");
	copyAcc(env, data, "daAccYData", wave, "daAccYWave");
	copyAcc(env, data, "daAccZData", wave, "daAccZWave");
	free(smooth);
	free(slope);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_teltetec_aswear_ProcessModule_RcvBreathStatsFrmDataProcMdl(JNIEnv *env, jclass cls,
		jlong inst, jobject stats) {
	Breath *b = (Breath *) (intptr_t) inst;
	if (b == NULL || stats == NULL) return INVALID_PARAMETERS;
	(*env)->SetLongField(env, stats, fieldOf(env, stats, "lTotalBrthCnt", "J"), b->breaths);
	(*env)->SetDoubleField(env, stats, fieldOf(env, stats, "dAmplitude", "D"), b->amplitude);
	putTime(env, stats, "SStartTime", b->span.start);
	putTime(env, stats, "SEndTime", b->span.end);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_teltetec_aswear_ProcessModule_ExitDataProcMdl(JNIEnv *env, jclass cls, jlong inst) {
	free((Breath *) (intptr_t) inst);
	return SUCCESS;
}

JNIEXPORT jlong JNICALL Java_com_teltetec_aswear_ProcessModule_InitSleepAnalyzer(JNIEnv *env, jclass cls) {
	return (jlong) (intptr_t) calloc(1, sizeof(Sleep));
}

JNIEXPORT jint JNICALL Java_com_teltetec_aswear_ProcessModule_SendDataToSleepAnalyzer(JNIEnv *env, jclass cls,
		jlong inst, jdouble x, jdouble y, jdouble z) {
	Sleep *s = (Sleep *) (intptr_t) inst;
	if (s == NULL) return INVALID_PARAMETERS;
	if (s->samples > 0)
		s->moved += fabs(x - s->last[0]) + fabs(y - s->last[1]) + fabs(z - s->last[2]);
	s->last[0] = x;
	s->last[1] = y;
	s->last[2] = z;
	s->samples++;
	if (++s->inBlock == SLEEP_BLOCK) {
		/* mean movement per sample in the block: still is deep sleep, a little is light, more is awake */
		double m = s->moved / SLEEP_BLOCK;
		s->points = realloc(s->points, sizeof(double) * (s->count + 1));
		s->points[s->count++] = m < 0.05 ? 0 : (m < 0.5 ? 0.5 : 1);
		s->moved = 0;
		s->inBlock = 0;
	}
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_teltetec_aswear_ProcessModule_RcvDataFrmSleepAnalyzer(JNIEnv *env, jclass cls,
		jlong inst, jint hourStart, jobject out) {
	Sleep *s = (Sleep *) (intptr_t) inst;
	double awake = 0;
	int i;
	if (s == NULL || out == NULL) return INVALID_PARAMETERS;
	for (i = 0; i < s->count; i++) awake += s->points[i];
	setObject(env, out, "dSleepGraph", "[D", newArray(env, s->points, s->count));
	(*env)->SetLongField(env, out, fieldOf(env, out, "iSleepQualityScore", "J"),
			s->count == 0 ? 0 : (jlong) lround(100 * (1 - awake / s->count)));
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_teltetec_aswear_ProcessModule_ExitSleepAnalyzer(JNIEnv *env, jclass cls, jlong inst) {
	Sleep *s = (Sleep *) (intptr_t) inst;
	if (s != NULL) free(s->points);
	free(s);
	return SUCCESS;
}

JNIEXPORT jlong JNICALL Java_com_teltetec_aswear_ProcessModule_InitUnderwearDataProcFunction(JNIEnv *env, jclass cls) {
	return (jlong) (intptr_t) calloc(1, sizeof(Span));
}

JNIEXPORT jint JNICALL Java_com_teltetec_aswear_ProcessModule_SendUnderwearDataToDataProcMdl(JNIEnv *env, jclass cls,
		jlong inst, jobject data) {
	Span *span = (Span *) (intptr_t) inst;
	if (span == NULL || data == NULL) return INVALID_PARAMETERS;
	return addPacket(env, span, data);
}

JNIEXPORT jint JNICALL Java_com_teltetec_aswear_ProcessModule_RcvUnderwearAnalysedData(JNIEnv *env, jclass cls,
		jlong inst, jobject record) {
	Span *span = (Span *) (intptr_t) inst;
	if (span == NULL || record == NULL) return INVALID_PARAMETERS;
	putTime(env, record, "SFlightStartTime", span->start);
	putTime(env, record, "SFlightEndTime", span->end);
	return SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_teltetec_aswear_ProcessModule_ExitUnderwearDataProcFunction(JNIEnv *env, jclass cls, jlong inst) {
	free((Span *) (intptr_t) inst);
	return SUCCESS;
}
