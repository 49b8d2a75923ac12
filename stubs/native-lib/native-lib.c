/*
 * Stand-in for the app's native library "native-lib", whose sources are absent from this
 * repository. It provides every `external fun` of both programs (studio and canvas) with
 * plain behaviour: it finds no markers and no faces, leaves images unchanged (dst gets a copy
 * of the input's pixels) and decodes no config (the bytes are handed back as they came).
 * Detector/remover "addresses" are a dummy 1, so callers that treat 0 as "not created yet"
 * do not retry on every frame.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define DUMMY_ADDR ((jlong)1)
#define NOT_FOUND (-1.0f) /* result code outside 0,1,2,7: "nothing recognised" */

/* Copies the overlapping top-left area of src into dst via Bitmap.getPixels/setPixels. */
static void copy_bitmap(JNIEnv *env, jobject src, jobject dst)
{
    jclass cls;
    jmethodID gw, gh, gp, sp;
    jint sw, sh, dw, dh, w, h;
    jintArray buf;

    if (src == NULL || dst == NULL) return;
    cls = (*env)->FindClass(env, "android/graphics/Bitmap");
    if (cls == NULL) return;
    gw = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    gh = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    gp = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    sp = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (!gw || !gh || !gp || !sp) return;

    sw = (*env)->CallIntMethod(env, src, gw); if ((*env)->ExceptionCheck(env)) return;
    sh = (*env)->CallIntMethod(env, src, gh); if ((*env)->ExceptionCheck(env)) return;
    dw = (*env)->CallIntMethod(env, dst, gw); if ((*env)->ExceptionCheck(env)) return;
    dh = (*env)->CallIntMethod(env, dst, gh); if ((*env)->ExceptionCheck(env)) return;
    w = sw < dw ? sw : dw;
    h = sh < dh ? sh : dh;
    if (w <= 0 || h <= 0) return;

    buf = (*env)->NewIntArray(env, w * h);
    if (buf == NULL) return;
    (*env)->CallVoidMethod(env, src, gp, buf, 0, w, 0, 0, w, h);
    if (!(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, dst, sp, buf, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, buf);
}

/* Detector result: [0] = code, [1] unused, [2..9] = four corners; all zero but the code. */
static jfloatArray no_marker(JNIEnv *env)
{
    jfloat code = NOT_FOUND;
    jfloatArray a = (*env)->NewFloatArray(env, 10);
    if (a != NULL) (*env)->SetFloatArrayRegion(env, a, 0, 1, &code);
    return a;
}

/* ---- studio: com.solroro.studio.components.arCameraView.ARContainerView ---- */

JNIEXPORT jlong JNICALL Java_com_solroro_studio_components_arCameraView_ARContainerView_initMCDetector(
    JNIEnv *env, jobject self, jint minCorners, jboolean snap, jint cornerAlike, jint dist)
{ return DUMMY_ADDR; }

JNIEXPORT void JNICALL Java_com_solroro_studio_components_arCameraView_ARContainerView_destroyMCDetector(
    JNIEnv *env, jobject self, jlong addr) {}

JNIEXPORT jfloatArray JNICALL Java_com_solroro_studio_components_arCameraView_ARContainerView_detect(
    JNIEnv *env, jobject self, jlong addr, jbyteArray yuv, jint w, jint h, jint rowStride, jint rot)
{ return no_marker(env); }

JNIEXPORT void JNICALL Java_com_solroro_studio_components_arCameraView_ARContainerView_restartDetector(
    JNIEnv *env, jobject self, jlong addr) {}

JNIEXPORT jfloat JNICALL Java_com_solroro_studio_components_arCameraView_ARContainerView_estimateAspectRatio(
    JNIEnv *env, jobject self, jfloatArray corners, jint w, jint h, jfloat focal)
{ return 1.0f; }

/* ---- studio: com.solroro.studio.screens.photoEditor.PhotoEditorViewModel ---- */

JNIEXPORT void JNICALL Java_com_solroro_studio_screens_photoEditor_PhotoEditorViewModel_vectorize(
    JNIEnv *env, jobject self, jobject in, jobject dst, jint turdsize, jfloat lineApprox, jfloat sigma)
{ copy_bitmap(env, in, dst); }

JNIEXPORT void JNICALL Java_com_solroro_studio_screens_photoEditor_PhotoEditorViewModel_vectorizeColors(
    JNIEnv *env, jobject self, jobject in, jobject dst, jfloatArray levels, jintArray colors,
    jint turdsize, jfloat sigma)
{ copy_bitmap(env, in, dst); }

JNIEXPORT void JNICALL Java_com_solroro_studio_screens_photoEditor_PhotoEditorViewModel_makeGrayscaleBitmap(
    JNIEnv *env, jobject self, jobject in, jobject dst)
{ copy_bitmap(env, in, dst); }

/* ---- canvas: com.solroro.canvas.Utils.AppConfig (Kotlin object: instance method) ---- */

JNIEXPORT jstring JNICALL Java_com_solroro_canvas_Utils_AppConfig_decryptConfig(
    JNIEnv *env, jobject self, jbyteArray b, jint size)
{
    jsize len;
    char *s;
    jstring r;

    if (b == NULL) return (*env)->NewStringUTF(env, "");
    len = (*env)->GetArrayLength(env, b);
    if (size < 0) size = 0;
    if (size > len) size = len;
    s = malloc((size_t)size + 1);
    if (s == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, b, 0, size, (jbyte *)s);
    s[size] = '\0';
    r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

/* ---- canvas: com.solroro.canvas.Model.PersonalPhotosModel ---- */

JNIEXPORT jlong JNICALL Java_com_solroro_canvas_Model_PersonalPhotosModel_initBGRemover(
    JNIEnv *env, jobject self, jobject assets)
{ return DUMMY_ADDR; }

JNIEXPORT jboolean JNICALL Java_com_solroro_canvas_Model_PersonalPhotosModel_backgroundBlur(
    JNIEnv *env, jobject self, jobject in, jobject dst, jfloat sigma, jlong addr)
{ copy_bitmap(env, in, dst); return JNI_TRUE; }

JNIEXPORT jboolean JNICALL Java_com_solroro_canvas_Model_PersonalPhotosModel_destroyBGRemover(
    JNIEnv *env, jobject self, jlong addr)
{ return JNI_TRUE; }

JNIEXPORT jlong JNICALL Java_com_solroro_canvas_Model_PersonalPhotosModel_initFaceDetector(
    JNIEnv *env, jobject self, jobject assets)
{ return DUMMY_ADDR; }

JNIEXPORT jfloatArray JNICALL Java_com_solroro_canvas_Model_PersonalPhotosModel_detectFaces(
    JNIEnv *env, jobject self, jobject in, jlong addr)
{ return (*env)->NewFloatArray(env, 0); }

JNIEXPORT void JNICALL Java_com_solroro_canvas_Model_PersonalPhotosModel_destroyFaceDetector(
    JNIEnv *env, jobject self, jlong addr) {}

JNIEXPORT void JNICALL Java_com_solroro_canvas_Model_PersonalPhotosModel_vectorize(
    JNIEnv *env, jobject self, jobject in, jobject dst, jint turdsize, jfloat lineApprox, jfloat sigma)
{ copy_bitmap(env, in, dst); }

/* ---- canvas: com.solroro.canvas.View.Activity.MainActivity ---- */

JNIEXPORT jlong JNICALL Java_com_solroro_canvas_View_Activity_MainActivity_initMCDetector(
    JNIEnv *env, jobject self, jobject assets, jint minCorners, jboolean snap,
    jint minCornerDiff, jint minCornersMoved)
{ return DUMMY_ADDR; }

JNIEXPORT void JNICALL Java_com_solroro_canvas_View_Activity_MainActivity_perspectiveTransform(
    JNIEnv *env, jobject self, jobject in, jobject dst, jfloatArray srcPts, jfloatArray dstPts,
    jint w, jint h)
{ copy_bitmap(env, in, dst); }

JNIEXPORT jfloatArray JNICALL Java_com_solroro_canvas_View_Activity_MainActivity_detect(
    JNIEnv *env, jobject self, jlong addr, jbyteArray src, jint w, jint h, jint rot)
{ return no_marker(env); }

JNIEXPORT void JNICALL Java_com_solroro_canvas_View_Activity_MainActivity_yuvBytesToMat(
    JNIEnv *env, jobject self, jbyteArray src, jintArray rgba, jint w, jint h, jint rot) {}

JNIEXPORT void JNICALL Java_com_solroro_canvas_View_Activity_MainActivity_setErrorOnWrongOrientation(
    JNIEnv *env, jobject self, jlong addr, jboolean enabled) {}

JNIEXPORT void JNICALL Java_com_solroro_canvas_View_Activity_MainActivity_setReportRemoval(
    JNIEnv *env, jobject self, jlong addr, jboolean enabled) {}

JNIEXPORT void JNICALL Java_com_solroro_canvas_View_Activity_MainActivity_restartDetector(
    JNIEnv *env, jobject self, jlong addr) {}

/* ---- canvas: com.solroro.canvas.View.Fragment.TextEditorFragment ---- */

JNIEXPORT void JNICALL Java_com_solroro_canvas_View_Fragment_TextEditorFragment_getContoursOutline(
    JNIEnv *env, jobject self, jobject in, jobject dst, jint thickness, jint w, jint h)
{ copy_bitmap(env, in, dst); }
