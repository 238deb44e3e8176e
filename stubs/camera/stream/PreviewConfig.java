/*
 * Stand-in for the camera recording library's preview configuration (the library is not served
 * and can't be identified): the context of the view that shows the preview. The view's size,
 * which the stream takes from the camera instead, is not kept.
 */
package camera.stream;

import android.content.Context;

public class PreviewConfig {
    public final Context context;

    public PreviewConfig(Context context, int width, int height) {
        this.context = context;
    }
}
