/*
 * Stand-in for the native effect engine (libPridatix.so), which is a renderer and is not rebuilt
 * here. It implements each native method of com.pridatix.camera.Engine plainly: it keeps the
 * values it is given, lists EFFECT_COUNT effects, each drawn as a solid colour of its own in the
 * menu thumbnails and in saved photos, draws nothing on screen and drops camera frames.
 */
#include <jni.h>

#define EFFECT_COUNT 8

static const jint effect_colors[EFFECT_COUNT] = {
    (jint) 0xFFE53935, (jint) 0xFFFB8C00, (jint) 0xFFFDD835, (jint) 0xFF43A047,
    (jint) 0xFF00ACC1, (jint) 0xFF1E88E5, (jint) 0xFF8E24AA, (jint) 0xFF6D4C41,
};

static struct {
    int surface_width, surface_height;
    int preview_width, preview_height, orientation, flip;
    int effect, value;
    int ready, paused;
} engine;

static jint effect_color(int effect) {
    return effect_colors[(effect >= 0 && effect < EFFECT_COUNT) ? effect : 0];
}

/* Bitmap.eraseColor(color) */
static void erase(JNIEnv *env, jobject bitmap, jint color) {
    jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "eraseColor", "(I)V"), color);
}

static jobject static_field(JNIEnv *env, const char *cls_name, const char *field, const char *sig) {
    jclass cls = (*env)->FindClass(env, cls_name);
    return (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls, field, sig));
}

JNIEXPORT void JNICALL Java_com_pridatix_camera_Engine_create(JNIEnv *env, jobject self,
        jobject context, jobject assets, jstring path) {
    engine.effect = 0;
    engine.value = 50;
}

JNIEXPORT void JNICALL Java_com_pridatix_camera_Engine_surface(JNIEnv *env, jobject self, jint w, jint h) {
    engine.surface_width = w;
    engine.surface_height = h;
}

JNIEXPORT void JNICALL Java_com_pridatix_camera_Engine_frame(JNIEnv *env, jobject self,
        jbyteArray data, jint width, jint height) {
}

JNIEXPORT void JNICALL Java_com_pridatix_camera_Engine_frame2(JNIEnv *env, jobject self,
        jobject buffer, jint width, jint height, jint stride) {
}

JNIEXPORT void JNICALL Java_com_pridatix_camera_Engine_release(JNIEnv *env, jobject self) {
    engine.ready = 0;
}

JNIEXPORT void JNICALL Java_com_pridatix_camera_Engine_pause(JNIEnv *env, jobject self) {
    engine.paused = 1;
}

JNIEXPORT void JNICALL Java_com_pridatix_camera_Engine_resume(JNIEnv *env, jobject self) {
    engine.paused = 0;
}

JNIEXPORT jint JNICALL Java_com_pridatix_camera_Engine_draw(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT void JNICALL Java_com_pridatix_camera_Engine_blit(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_pridatix_camera_Engine_setReady(JNIEnv *env, jobject self, jboolean ready) {
    engine.ready = ready;
}

JNIEXPORT void JNICALL Java_com_pridatix_camera_Engine_setPreview(JNIEnv *env, jobject self,
        jint width, jint height, jint orientation, jboolean flip) {
    engine.preview_width = width;
    engine.preview_height = height;
    engine.orientation = orientation;
    engine.flip = flip;
}

JNIEXPORT void JNICALL Java_com_pridatix_camera_Engine_setArgs(JNIEnv *env, jobject self, jint fx, jint value) {
    engine.effect = fx;
    engine.value = value;
}

/* The camera texture: a new texture name in the caller's GL context (GLES20.glGenTextures). */
JNIEXPORT jint JNICALL Java_com_pridatix_camera_Engine_context(JNIEnv *env, jobject self, jstring vertex) {
    jclass gl = (*env)->FindClass(env, "android/opengl/GLES20");
    jintArray names = (*env)->NewIntArray(env, 1);
    jint name = 0;
    (*env)->CallStaticVoidMethod(env, gl, (*env)->GetStaticMethodID(env, gl, "glGenTextures", "(I[II)V"),
            1, names, 0);
    (*env)->GetIntArrayRegion(env, names, 0, 1, &name);
    return name;
}

JNIEXPORT jboolean JNICALL Java_com_pridatix_camera_Engine_loadThumb(JNIEnv *env, jobject self,
        jint index, jobject bitmap) {
    if (index < 0 || index >= EFFECT_COUNT)
        return JNI_FALSE;
    erase(env, bitmap, effect_colors[index]);
    return JNI_TRUE;
}

/* Saves the current picture, a preview-sized image in the effect's colour, as a JPEG at path. */
JNIEXPORT jint JNICALL Java_com_pridatix_camera_Engine_save(JNIEnv *env, jobject self, jstring path) {
    int w = engine.preview_width > 0 ? engine.preview_width : 640;
    int h = engine.preview_height > 0 ? engine.preview_height : 480;
    jclass bitmap_cls = (*env)->FindClass(env, "android/graphics/Bitmap");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmap_cls,
            (*env)->GetStaticMethodID(env, bitmap_cls, "createBitmap",
                    "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
            w, h, static_field(env, "android/graphics/Bitmap$Config", "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    if ((*env)->ExceptionCheck(env))
        goto fail;
    erase(env, bitmap, effect_color(engine.effect));

    jclass stream_cls = (*env)->FindClass(env, "java/io/FileOutputStream");
    jobject stream = (*env)->NewObject(env, stream_cls,
            (*env)->GetMethodID(env, stream_cls, "<init>", "(Ljava/lang/String;)V"), path);
    if ((*env)->ExceptionCheck(env))
        goto fail;
    jboolean written = (*env)->CallBooleanMethod(env, bitmap,
            (*env)->GetMethodID(env, bitmap_cls, "compress",
                    "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"),
            static_field(env, "android/graphics/Bitmap$CompressFormat", "JPEG",
                    "Landroid/graphics/Bitmap$CompressFormat;"), 90, stream);
    (*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, stream_cls, "close", "()V"));
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmap_cls, "recycle", "()V"));
    if ((*env)->ExceptionCheck(env))
        goto fail;
    return written ? 0 : -1;
fail:
    (*env)->ExceptionClear(env);
    return -1;
}
