/*
 * Stand-in for the camera recording library's preview configuration (the library is not served
 * and can't be identified): the context and the size of the view that shows the preview.
 */
package camera.stream;

import android.content.Context;

public class PreviewConfig {
    public final Context context;
    public final int width;
    public final int height;

    public PreviewConfig(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
    }
}
