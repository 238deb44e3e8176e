/*
 * ugvlib: the app's native helpers. rgbIntToByte turns ARGB pixels into the RGB bytes that the
 * object detection model reads, writing them into a direct ByteBuffer.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_lorsabex_ugvassistant_detectmodules_obstacledetection_TFLiteObjectDetection_rgbIntToByte(
        JNIEnv *env, jobject self, jintArray pixels, jobject byteBuffer) {
    unsigned char *out = (unsigned char *) (*env)->GetDirectBufferAddress(env, byteBuffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, byteBuffer);
    jsize count = (*env)->GetArrayLength(env, pixels);
    if (out == NULL || capacity < 0) {
        return;
    }
    if ((jlong) count * 3 > capacity) {
        count = (jsize) (capacity / 3);
    }
    jint *in = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jsize i = 0; i < count; i++) {
        jint pixel = in[i];
        out[3 * i] = (unsigned char) ((pixel >> 16) & 0xff);
        out[3 * i + 1] = (unsigned char) ((pixel >> 8) & 0xff);
        out[3 * i + 2] = (unsigned char) (pixel & 0xff);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, in, JNI_ABORT);
}
