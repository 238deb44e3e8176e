/*
 * Points at a view's centre in window coordinates, recomputed on each call. Integer division
 * rounds down, so width 101 gives 50.
 */
package app.screen;

import android.graphics.Point;
import android.view.View;

public class ViewCenterPointProvider implements PointProvider {

    public final View v;

    public ViewCenterPointProvider(View v) {
        this.v = v;
    }

    @Override
    public Point getPoint() {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return new Point(loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2);
    }
}
