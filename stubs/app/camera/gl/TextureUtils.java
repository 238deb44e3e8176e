/*
 * Stand-in for the camera recording library's GL texture helper (the library is not served and
 * can't be identified). The host has no GL context, so a texture here is a copy of a bitmap's
 * pixels kept under its id; StreamController composites painter textures into recorded frames.
 */
package app.camera.gl;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public final class TextureUtils {

    /** An uploaded texture: ARGB pixels, row by row. */
    public static final class Texture {
        public final int width;
        public final int height;
        public final int[] pixels;

        Texture(int width, int height) {
            this.width = width;
            this.height = height;
            this.pixels = new int[width * height];
        }
    }

    private static final Map<Integer, Texture> textures = new HashMap<>();
    private static int lastId;

    private TextureUtils() {
    }

    /**
     * Uploads the bitmap's pixels into texture textureId, or into a new texture when textureId is
     * -1, and returns the id. With recycle, the bitmap is recycled after the upload.
     */
    public static synchronized int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Texture texture = textures.get(textureId);
        if (texture == null || texture.width != width || texture.height != height) {
            if (textureId == -1) textureId = ++lastId;
            texture = new Texture(width, height);
            textures.put(textureId, texture);
        }
        bitmap.getPixels(texture.pixels, 0, width, 0, 0, width, height);
        if (recycle) bitmap.recycle();
        return textureId;
    }

    /** The texture uploaded under id, or null. */
    public static synchronized Texture getTexture(int id) {
        return textures.get(id);
    }
}
