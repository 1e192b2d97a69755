/*
 * Stand-in for the game engine's native library (libctrm). Each JNI function only
 * prints one line through Java's System.out naming class, method and arguments,
 * and returns the plain answer.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define N 1024
#define F(ret, name) JNIEXPORT ret JNICALL Java_##name
#define B(b) ((b) ? "true" : "false")

/* Drop a trailing incomplete (modified) UTF-8 sequence left by truncation. */
static void trim(char *s)
{
    size_t n = strlen(s), i = n;
    unsigned char c;
    while (i > 0 && ((unsigned char)s[i - 1] & 0xC0) == 0x80)
        i--;
    if (i == 0)
        return;
    c = (unsigned char)s[i - 1];
    if (c >= 0xC0 && n - (i - 1) < (c >= 0xE0 ? 3u : 2u))
        s[i - 1] = 0;
}

static void say(JNIEnv *env, const char *fmt, ...)
{
    char buf[4096];
    va_list ap;
    jclass sys;
    jfieldID out;
    jobject ps = NULL;
    jclass psc = NULL;
    jmethodID println;
    jstring line;

    if ((*env)->ExceptionCheck(env))
        return;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    trim(buf);
    if (!(sys = (*env)->FindClass(env, "java/lang/System")))
        return;
    if ((out = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;")) &&
        (ps = (*env)->GetStaticObjectField(env, sys, out)) &&
        (psc = (*env)->GetObjectClass(env, ps)) &&
        (println = (*env)->GetMethodID(env, psc, "println", "(Ljava/lang/String;)V")) &&
        (line = (*env)->NewStringUTF(env, buf))) {
        (*env)->CallVoidMethod(env, ps, println, line);
        (*env)->DeleteLocalRef(env, line);
    }
    (*env)->DeleteLocalRef(env, psc);
    (*env)->DeleteLocalRef(env, ps);
    (*env)->DeleteLocalRef(env, sys);
}

static const char *jstr(JNIEnv *env, jstring s, char *buf, int quote)
{
    const char *u;
    size_t n;
    if (!s || !(u = (*env)->GetStringUTFChars(env, s, NULL)))
        return "null";
    buf[0] = '"';
    snprintf(buf + 1, N - 2, "%s", u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    trim(buf + 1);
    if (!quote)
        return buf + 1;
    n = strlen(buf);
    buf[n] = '"';
    buf[n + 1] = 0;
    return buf;
}

static const char *jobj(JNIEnv *env, jobject o, char *buf)
{
    jclass c, k;
    jmethodID m;
    jstring s = NULL;
    const char *r;
    if (!o)
        return "null";
    c = (*env)->GetObjectClass(env, o);
    k = (*env)->GetObjectClass(env, c);
    if ((m = (*env)->GetMethodID(env, k, "getName", "()Ljava/lang/String;")))
        s = (*env)->CallObjectMethod(env, c, m);
    r = (*env)->ExceptionCheck(env) ? "?" : jstr(env, s, buf, 0);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, c);
    return r;
}

static const char *jbytes(JNIEnv *env, jbyteArray a, char *buf)
{
    if (!a)
        return "null";
    snprintf(buf, N, "byte[%d]", (int)(*env)->GetArrayLength(env, a));
    return buf;
}

/* com.zaldelix.ctrm */
F(void, com_zaldelix_ctrm_CTRMActivity_takeBonus)(JNIEnv *env, jobject self)
{ say(env, "ctrm CTRMActivity.takeBonus()"); }

F(void, com_zaldelix_ctrm_BranchHelper_nativeSetBranchReward)(JNIEnv *env, jclass cls, jstring rewards)
{ char a[N]; say(env, "ctrm BranchHelper.nativeSetBranchReward(%s)", jstr(env, rewards, a, 1)); }

F(void, com_zaldelix_ctrm_BranchHelper_nativeBranchInitFinished)(JNIEnv *env, jclass cls, jstring json)
{ char a[N]; say(env, "ctrm BranchHelper.nativeBranchInitFinished(%s)", jstr(env, json, a, 1)); }

/* com.zf */
F(void, com_zf_ZVideoActivity_nativePlaybackFinished)(JNIEnv *env, jclass cls)
{ say(env, "ctrm ZVideoActivity.nativePlaybackFinished()"); }

F(void, com_zf_pushes_ZPushes_pushRegIdReceived)(JNIEnv *env, jclass cls, jstring id)
{ char a[N]; say(env, "ctrm ZPushes.pushRegIdReceived(%s)", jstr(env, id, a, 1)); }

F(jstring, com_zf_pushes_ZPushesManagerOL_getTags)(JNIEnv *env, jobject self)
{ say(env, "ctrm ZPushesManagerOL.getTags()"); return NULL; }

F(void, com_zf_ZRenderer_nativeSurfaceCreated)(JNIEnv *env, jobject self)
{ say(env, "ctrm ZRenderer.nativeSurfaceCreated()"); }

F(void, com_zf_ZRenderer_nativeSurfaceChanged)(JNIEnv *env, jobject self, jlong width, jlong height)
{ say(env, "ctrm ZRenderer.nativeSurfaceChanged(%lld, %lld)", (long long)width, (long long)height); }

F(void, com_zf_ZRenderer_nativeDrawFrame)(JNIEnv *env, jobject self, jlong dt)
{ say(env, "ctrm ZRenderer.nativeDrawFrame(%lld)", (long long)dt); }

F(void, com_zf_ZRenderer_nativeViewCreated)(JNIEnv *env, jobject self, jobject jniManager, jobject assetManager)
{
    char a[N], b[N];
    say(env, "ctrm ZRenderer.nativeViewCreated(%s, %s)", jobj(env, jniManager, a), jobj(env, assetManager, b));
}

F(void, com_zf_ZRenderer_nativePassAccelerometer)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{ say(env, "ctrm ZRenderer.nativePassAccelerometer(%g, %g, %g)", x, y, z); }

F(void, com_zf_ZRenderer_nativePassTouch)(JNIEnv *env, jobject self, jfloat x, jfloat y, jint touch, jint action)
{ say(env, "ctrm ZRenderer.nativePassTouch(%g, %g, %d, %d)", x, y, touch, action); }

F(void, com_zf_ZRenderer_nativeOnPause)(JNIEnv *env, jobject self)
{ say(env, "ctrm ZRenderer.nativeOnPause()"); }

F(void, com_zf_ZRenderer_nativeOnResume)(JNIEnv *env, jobject self)
{ say(env, "ctrm ZRenderer.nativeOnResume()"); }

F(void, com_zf_ZRenderer_nativeOnDestroy)(JNIEnv *env, jobject self)
{ say(env, "ctrm ZRenderer.nativeOnDestroy()"); }

F(jboolean, com_zf_ZRenderer_nativeBackPressed)(JNIEnv *env, jobject self)
{ say(env, "ctrm ZRenderer.nativeBackPressed()"); return JNI_FALSE; }

F(jboolean, com_zf_ZRenderer_nativeMenuPressed)(JNIEnv *env, jobject self)
{ say(env, "ctrm ZRenderer.nativeMenuPressed()"); return JNI_FALSE; }

F(void, com_zf_ZRenderer_nativeSaveState)(JNIEnv *env, jobject self, jobject outState)
{ char a[N]; say(env, "ctrm ZRenderer.nativeSaveState(%s)", jobj(env, outState, a)); }

F(void, com_zf_ZRenderer_nativeRestoreState)(JNIEnv *env, jobject self, jobject outState)
{ char a[N]; say(env, "ctrm ZRenderer.nativeRestoreState(%s)", jobj(env, outState, a)); }

F(void, com_zf_ZRenderer_nativeEmulateResolution)(JNIEnv *env, jobject self, jint x, jint y)
{ say(env, "ctrm ZRenderer.nativeEmulateResolution(%d, %d)", x, y); }

F(void, com_zf_ZRenderer_nativeResetEmulatedResolution)(JNIEnv *env, jobject self)
{ say(env, "ctrm ZRenderer.nativeResetEmulatedResolution()"); }

/* com.zf.rewards.Rewards */
F(void, com_zf_rewards_Rewards_nativeRewardsOnShowInterstitial)(JNIEnv *env, jobject self)
{ say(env, "ctrm Rewards.nativeRewardsOnShowInterstitial()"); }

F(void, com_zf_rewards_Rewards_nativeRewardsOnHideInterstitial)(JNIEnv *env, jobject self)
{ say(env, "ctrm Rewards.nativeRewardsOnHideInterstitial()"); }

F(void, com_zf_rewards_Rewards_nativeRewardsEventFinished)(JNIEnv *env, jobject self, jstring eventName, jboolean success)
{ char a[N]; say(env, "ctrm Rewards.nativeRewardsEventFinished(%s, %s)", jstr(env, eventName, a, 1), B(success)); }

F(void, com_zf_rewards_Rewards_nativeRewardsEventFailed)(JNIEnv *env, jobject self, jstring eventName)
{ char a[N]; say(env, "ctrm Rewards.nativeRewardsEventFailed(%s)", jstr(env, eventName, a, 1)); }

F(void, com_zf_rewards_Rewards_nativeRewardsOnContent)(JNIEnv *env, jobject self, jstring contentId, jint amount)
{ char a[N]; say(env, "ctrm Rewards.nativeRewardsOnContent(%s, %d)", jstr(env, contentId, a, 1), amount); }

F(void, com_zf_rewards_Rewards_nativeRewardsStartChallenge)(JNIEnv *env, jobject self, jstring campaignId,
                                                           jint duration, jint staus, jint score)
{
    char a[N];
    say(env, "ctrm Rewards.nativeRewardsStartChallenge(%s, %d, %d, %d)", jstr(env, campaignId, a, 1),
        duration, staus, score);
}

F(void, com_zf_ZView_nativeInitAdMarvelAds)(JNIEnv *env, jobject self)
{ say(env, "ctrm ZView.nativeInitAdMarvelAds()"); }

F(void, com_zf_ZURLLoader_nativeAsyncLoadFinished)(JNIEnv *env, jobject self, jbyteArray data, jint requestId,
                                                   jint statusCode)
{
    char a[N];
    say(env, "ctrm ZURLLoader.nativeAsyncLoadFinished(%s, %d, %d)", jbytes(env, data, a), requestId, statusCode);
}

/* com.zf.ZActivities */
F(jboolean, com_zf_ZActivities_nativeShouldChangeText)(JNIEnv *env, jobject self, jstring oldText, jstring newText,
                                                       jint start, jint count)
{
    char a[N], b[N];
    say(env, "ctrm ZActivities.nativeShouldChangeText(%s, %s, %d, %d)", jstr(env, oldText, a, 1),
        jstr(env, newText, b, 1), start, count);
    return JNI_TRUE;
}

F(void, com_zf_ZActivities_systemOKCancelPopupFinished)(JNIEnv *env, jobject self, jboolean value)
{ say(env, "ctrm ZActivities.systemOKCancelPopupFinished(%s)", B(value)); }

F(void, com_zf_ZActivities_systemTextPopupFinished)(JNIEnv *env, jobject self, jstring text)
{ char a[N]; say(env, "ctrm ZActivities.systemTextPopupFinished(%s)", jstr(env, text, a, 1)); }

F(void, com_zf_ZActivities_systemTextPopupCancelled)(JNIEnv *env, jobject self)
{ say(env, "ctrm ZActivities.systemTextPopupCancelled()"); }

F(void, com_zf_ZActivities_systemPopupCanceled)(JNIEnv *env, jobject self)
{ say(env, "ctrm ZActivities.systemPopupCanceled()"); }

/* com.zf.ZKeyboardManager */
F(jboolean, com_zf_ZKeyboardManager_nativeShouldChangeText)(JNIEnv *env, jobject self, jlong text,
                                                            jstring replacement, jint location, jint length)
{
    char a[N];
    say(env, "ctrm ZKeyboardManager.nativeShouldChangeText(%lld, %s, %d, %d)", (long long)text,
        jstr(env, replacement, a, 1), location, length);
    return JNI_TRUE;
}

F(void, com_zf_ZKeyboardManager_nativeReturnPressed)(JNIEnv *env, jobject self, jlong text)
{ say(env, "ctrm ZKeyboardManager.nativeReturnPressed(%lld)", (long long)text); }

F(void, com_zf_ZKeyboardManager_nativeTextChanged)(JNIEnv *env, jobject self, jlong text, jstring newText)
{ char a[N]; say(env, "ctrm ZKeyboardManager.nativeTextChanged(%lld, %s)", (long long)text, jstr(env, newText, a, 1)); }
