/*
 * Stand-in for the camera recording library's GL texture helper (the library is not served and
 * can't be identified). The host has no GL context, so loading a texture only hands out its id:
 * StreamController composites each painter's bitmap, which the texture would hold, into the
 * recorded frames.
 */
package app.camera.gl;

import android.graphics.Bitmap;

public final class TextureUtils {

    private static int lastId;

    private TextureUtils() {
    }

    /**
     * "Uploads" the bitmap into texture textureId, or into a new texture when textureId is -1, and
     * returns the id. With recycle, the bitmap is recycled after the upload.
     */
    public static synchronized int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        if (textureId == -1) textureId = ++lastId;
        if (recycle) bitmap.recycle();
        return textureId;
    }
}
