/*
 * Stand-in for the camera recording library's callback list (the library is not served and can't
 * be identified): the overlay painters a stream draws into each recorded frame, in order.
 */
package camera.callback;

import app.camera.overlay.OverlayPainter;

import java.util.ArrayList;
import java.util.List;

public class CallbackList {
    public final List<OverlayPainter> list = new ArrayList<>();
}
