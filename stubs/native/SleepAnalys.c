/*
 * STAND-IN for the sleep-analysis library libSleepAnalys.so, which can't be had here.
 * It is not the real algorithm: it fills com.renledex.jni.SleepAnalysis_Out with plain figures
 * computed from the arrays it gets (averages, minima and maxima, counts, times and a simple score).
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libSleepAnalys.so SleepAnalys.c
 * and put the directory on java.library.path (SleepHelperJni calls loadLibrary("SleepAnalys")).
 *
 * Arguments, read by position as PillowFragment passes them through SleepHelperJni.analysis:
 *   year   = start of the night, epoch seconds      month  = UTC offset of the phone, seconds
 *   day    = 1 (not used here)                      hour   = seconds per record (60)
 *   mimute = record count
 *   hr = breath rate per record, breathRat = heart rate per record (both read as unsigned bytes),
 *   bodyMove = status per record, delay = status value per record, RegionLevel (not used here).
 * The number of records is the record count, cut to the shortest non-null array.
 *
 * Meaning given to a record here:
 *   heart 0 and breath 0          out of bed (a leave-bed episode starts where one begins)
 *   breath 0, heart > 0           breath stop          heart 0, breath > 0    heart stop
 *   status 1                      body move            status 2               turn over
 *   status value                  movement strength: in bed with a value of 20 or more is awake,
 *                                 otherwise asleep
 *   asleep stages                 deep: value 0 and heart below the night's average heart;
 *                                 light: value 5 or more or a status other than 0; else REM
 * Times are in minutes, except MdLeaveBedAllTime, MdBreathStopAllTime and MdHeartStopAllTime
 * (seconds). Percentages are shares of all records. The score is 100 minus the md_*_decrease_scale
 * deductions, at least 0, and 0 when no record is asleep.
 */
#include <jni.h>
#include <stdlib.h>

#define OUT_CLASS "com/renledex/jni/SleepAnalysis_Out"

static int at(const jbyte *a, int i)
{
    return a == NULL ? 0 : ((unsigned char) a[i]);
}

static int cap(int v, int max)
{
    return v > max ? max : v;
}

static jshort to_short(long v)
{
    if (v > 32767) return 32767;
    if (v < -32768) return -32768;
    return (jshort) v;
}

static void set_short(JNIEnv *env, jclass cls, jobject obj, const char *name, long v)
{
    jfieldID id = (*env)->GetFieldID(env, cls, name, "S");
    if (id != NULL) (*env)->SetShortField(env, obj, id, to_short(v));
}

static void set_int(JNIEnv *env, jclass cls, jobject obj, const char *name, long v)
{
    jfieldID id = (*env)->GetFieldID(env, cls, name, "I");
    if (id != NULL) (*env)->SetIntField(env, obj, id, (jint) v);
}

static jbyte *elements(JNIEnv *env, jbyteArray a, int *n)
{
    if (a == NULL) return NULL;
    jsize len = (*env)->GetArrayLength(env, a);
    if (len < *n) *n = len;
    return (*env)->GetByteArrayElements(env, a, NULL);
}

static void release(JNIEnv *env, jbyteArray a, jbyte *e)
{
    if (a != NULL && e != NULL) (*env)->ReleaseByteArrayElements(env, a, e, JNI_ABORT);
}

JNIEXPORT jobject JNICALL Java_com_renledex_jni_SleepHelperJni_sleepAnalysis(JNIEnv *env, jobject self,
        jint year, jint month, jint day, jint hour, jint mimute,
        jbyteArray hr, jbyteArray breathRat, jbyteArray bodyMove, jbyteArray delay, jbyte regionLevel)
{
    int n = mimute > 0 ? mimute : 0;
    int secPerRecord = hour > 0 ? hour : 60;
    jbyte *breath = elements(env, hr, &n);
    jbyte *heart = elements(env, breathRat, &n);
    jbyte *status = elements(env, bodyMove, &n);
    jbyte *value = elements(env, delay, &n);
    jclass cls = (*env)->FindClass(env, OUT_CLASS);
    jobject out = NULL;
    (void) self; (void) day; (void) regionLevel;

    if (cls != NULL) {
        jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
        out = init == NULL ? NULL : (*env)->NewObject(env, cls, init);
    }
    if (out != NULL) {
        /* per record: 0 out of bed, 1 awake in bed, 2 light, 3 REM, 4 deep */
        unsigned char *stage = (unsigned char *) calloc(n > 0 ? n : 1, 1);
        long heartSum = 0, breathSum = 0;
        int heartN = 0, breathN = 0;
        int heartMin = 0, heartMax = 0, breathMin = 0, breathMax = 0;
        int heartHigh = 0, heartLow = 0, breathHigh = 0, breathLow = 0;
        int leaveBedCnt = 0, leaveBedRecords = 0, turnOver = 0, bodyMoveCnt = 0;
        int breathStopCnt = 0, breathStopRecords = 0, heartStopCnt = 0, heartStopRecords = 0;
        int asleep = 0, deep = 0, light = 0, rem = 0, wakeCnt = 0;
        int first = -1, last = -1, aver = 0, i;

        for (i = 0; i < n; i++) {
            int h = at(heart, i), b = at(breath, i);
            if (h > 0) {
                heartSum += h; heartN++;
                if (heartN == 1 || h < heartMin) heartMin = h;
                if (h > heartMax) heartMax = h;
                if (h > 100) heartHigh++;
                if (h < 50) heartLow++;
            }
            if (b > 0) {
                breathSum += b; breathN++;
                if (breathN == 1 || b < breathMin) breathMin = b;
                if (b > breathMax) breathMax = b;
                if (b > 24) breathHigh++;
                if (b < 10) breathLow++;
            }
        }
        aver = heartN > 0 ? (int) (heartSum / heartN) : 0;

        for (i = 0; i < n; i++) {
            int h = at(heart, i), b = at(breath, i), s = at(status, i), v = at(value, i);
            int prevOut = i > 0 && at(heart, i - 1) == 0 && at(breath, i - 1) == 0;
            int prevBreathStop = i > 0 && at(breath, i - 1) == 0 && at(heart, i - 1) > 0;
            int prevHeartStop = i > 0 && at(heart, i - 1) == 0 && at(breath, i - 1) > 0;
            if (h == 0 && b == 0) {
                stage[i] = 0;
                leaveBedRecords++;
                if (!prevOut) leaveBedCnt++;
                continue;
            }
            if (b == 0) { breathStopRecords++; if (!prevBreathStop) breathStopCnt++; }
            if (h == 0) { heartStopRecords++; if (!prevHeartStop) heartStopCnt++; }
            if (s == 1) bodyMoveCnt++;
            if (s == 2) turnOver++;
            if (v >= 20) {
                stage[i] = 1;
            } else if (v == 0 && h > 0 && h < aver) {
                stage[i] = 4;
            } else if (v >= 5 || s != 0) {
                stage[i] = 2;
            } else {
                stage[i] = 3;
            }
            if (stage[i] >= 2) {
                asleep++;
                if (first < 0) first = i;
                last = i;
                if (stage[i] == 4) deep++; else if (stage[i] == 2) light++; else rem++;
            }
        }
        /* a wake episode: an awake or out-of-bed record right after an asleep one, before the last */
        for (i = first + 1; first >= 0 && i <= last; i++) {
            if (stage[i] < 2 && stage[i - 1] >= 2) wakeCnt++;
        }

        {
            long sleepMin = (long) asleep * secPerRecord / 60;
            long allMin = (long) n * secPerRecord / 60;
            long fallAsleep = first < 0 ? 0 : (long) first * secPerRecord / 60;
            long wakeUp = last < 0 ? 0 : (long) (last + 1) * secPerRecord / 60;
            int deepPerc = n > 0 ? deep * 100 / n : 0;
            int lightPerc = n > 0 ? light * 100 / n : 0;
            int remPerc = n > 0 ? rem * 100 / n : 0;
            int wakePerc = n > 0 ? 100 - deepPerc - lightPerc - remPerc : 0;
            /* start of the night as local time of day, in minutes */
            long local = ((long) year + month) % 86400L;
            int startMin = (int) ((local < 0 ? local + 86400L : local) / 60);
            int perHalfHour = 1800 / secPerRecord > 0 ? 1800 / secPerRecord : 1;
            int dStart = startMin >= 20 * 60 ? 0 : (startMin < 12 * 60 ? cap(startMin / 30, 10) : 5);
            int isLong = sleepMin > 600 ? 1 : 0;
            int dSleep = sleepMin >= 360 ? (isLong ? 5 : 0) : cap((int) ((360 - sleepMin) / 12), 30);
            int dFall = fallAsleep > 30 ? cap((int) ((fallAsleep - 30) / 6), 10) : 0;
            int dWake = cap(wakeCnt * 2, 10);
            int dLeave = cap(leaveBedCnt * 2, 10);
            int dDeep = deepPerc < 15 ? cap((15 - deepPerc) / 2 + 1, 10) : 0;
            int dHeartLow = cap(heartLow / perHalfHour, 5);
            int dHeartHigh = cap(heartHigh / perHalfHour, 5);
            int dBreathLow = cap(breathLow / perHalfHour, 5);
            int dBreathHigh = cap(breathHigh / perHalfHour, 5);
            int dMove = cap(bodyMoveCnt / 10, 5);
            int dBreathStop = cap(breathStopCnt, 5);
            int dHeartStop = cap(heartStopCnt, 5);
            int score = 100 - (dStart + dSleep + dFall + dWake + dLeave + dDeep + dHeartLow + dHeartHigh
                    + dBreathLow + dBreathHigh + dMove + dBreathStop + dHeartStop);
            if (score < 0 || asleep == 0) score = 0;

            set_short(env, cls, out, "MdRemSleepPerc", remPerc);
            set_short(env, cls, out, "MdLightSleepPerc", lightPerc);
            set_short(env, cls, out, "MdDeepSleepPerc", deepPerc);
            set_short(env, cls, out, "MdWakeSleepPerc", wakePerc);
            set_short(env, cls, out, "MdFallasleepTime", fallAsleep);
            set_short(env, cls, out, "MdTurnOverCnt", turnOver);
            set_short(env, cls, out, "MdBodyMoveCnt", bodyMoveCnt);
            set_short(env, cls, out, "MdBreathRateMin", breathMin);
            set_short(env, cls, out, "MdBreathRateMax", breathMax);
            set_short(env, cls, out, "MdAverBreathRate", breathN > 0 ? breathSum / breathN : 0);
            set_short(env, cls, out, "MdHeartRateMin", heartMin);
            set_short(env, cls, out, "MdHeartRateMax", heartMax);
            set_short(env, cls, out, "MdAverHeartRate", aver);
            set_short(env, cls, out, "MdLightAllTime", (long) light * secPerRecord / 60);
            set_short(env, cls, out, "MdDeepAllTime", (long) deep * secPerRecord / 60);
            set_short(env, cls, out, "MdRemAllTime", (long) rem * secPerRecord / 60);
            set_short(env, cls, out, "MdWakeAllTime", allMin - sleepMin);
            set_short(env, cls, out, "MdWakeAllTimes", wakeCnt);
            set_int(env, cls, out, "MdLeaveBedAllTime", (long) leaveBedRecords * secPerRecord);
            set_short(env, cls, out, "MdLeaveBedCnt", leaveBedCnt);
            set_short(env, cls, out, "MdHeartRateHigthAllTime", (long) heartHigh * secPerRecord / 60);
            set_short(env, cls, out, "MdHeartRateLowAllTime", (long) heartLow * secPerRecord / 60);
            set_short(env, cls, out, "MdBreathRateHigthAllTime", (long) breathHigh * secPerRecord / 60);
            set_short(env, cls, out, "MdBreathRateLowAllTime", (long) breathLow * secPerRecord / 60);
            set_short(env, cls, out, "MdWakeUpTime", wakeUp);
            set_short(env, cls, out, "mdSleepAllTime", sleepMin);
            set_short(env, cls, out, "sleepScore", score);
            set_short(env, cls, out, "md_start_time_decrease_scale", dStart);
            set_short(env, cls, out, "md_sleep_time_decrease_scale", dSleep);
            set_short(env, cls, out, "md_fall_asleep_time_decrease_scale", dFall);
            set_short(env, cls, out, "md_wake_cnt_decrease_scale", dWake);
            set_short(env, cls, out, "md_leave_bed_decrease_scale", dLeave);
            set_short(env, cls, out, "md_perc_deep_decrease_scale", dDeep);
            set_short(env, cls, out, "md_heart_low_decrease_scale", dHeartLow);
            set_short(env, cls, out, "md_heart_high_decrease_scale", dHeartHigh);
            set_short(env, cls, out, "md_breath_low_decrease_scale", dBreathLow);
            set_short(env, cls, out, "md_breath_high_decrease_scale", dBreathHigh);
            set_short(env, cls, out, "md_body_move_decrease_scale", dMove);
            set_short(env, cls, out, "md_breath_stop_decrease_scale", dBreathStop);
            set_short(env, cls, out, "md_heart_stop_decrease_scale", dHeartStop);
            set_short(env, cls, out, "md_is_sleep_time_long", isLong);
            set_short(env, cls, out, "MdBreathStopCnt", breathStopCnt);
            set_int(env, cls, out, "MdBreathStopAllTime", (long) breathStopRecords * secPerRecord);
            set_short(env, cls, out, "MdHeartStopCnt", heartStopCnt);
            set_int(env, cls, out, "MdHeartStopAllTime", (long) heartStopRecords * secPerRecord);
            set_short(env, cls, out, "major", 1);
            set_short(env, cls, out, "minor", 0);
            set_short(env, cls, out, "minor_2", 0);
        }

        {
            /* per-record arrays: stage, asleep flag, and a depth curve (0 awake .. 3 deep) */
            jbyteArray stages = (*env)->NewByteArray(env, n);
            jshortArray flags = (*env)->NewShortArray(env, n);
            jfloatArray plot = (*env)->NewFloatArray(env, n);
            jbyte *st = (jbyte *) calloc(n > 0 ? n : 1, sizeof(jbyte));
            jshort *fl = (jshort *) calloc(n > 0 ? n : 1, sizeof(jshort));
            jfloat *depth = (jfloat *) calloc(n > 0 ? n : 1, sizeof(jfloat));
            if (stages != NULL && flags != NULL && plot != NULL && st != NULL && fl != NULL && depth != NULL) {
                for (i = 0; i < n; i++) {
                    st[i] = (jbyte) stage[i];
                    fl[i] = (jshort) (stage[i] >= 2 ? 1 : 0);
                    depth[i] = (jfloat) (stage[i] >= 2 ? stage[i] - 1 : 0);
                }
                (*env)->SetByteArrayRegion(env, stages, 0, n, st);
                (*env)->SetShortArrayRegion(env, flags, 0, n, fl);
                (*env)->SetFloatArrayRegion(env, plot, 0, n, depth);
                (*env)->SetObjectField(env, out, (*env)->GetFieldID(env, cls, "SleepStages", "[B"), stages);
                (*env)->SetObjectField(env, out, (*env)->GetFieldID(env, cls, "SleepFlag_array", "[S"), flags);
                (*env)->SetObjectField(env, out, (*env)->GetFieldID(env, cls, "SleepCycle_plot", "[F"), plot);
            }
            free(st);
            free(fl);
            free(depth);
        }
        free(stage);
    }

    release(env, hr, breath);
    release(env, breathRat, heart);
    release(env, bodyMove, status);
    release(env, delay, value);
    return out;
}
