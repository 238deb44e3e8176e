package app.screen;

import android.graphics.Point;

public interface PointProvider {

    Point getPoint();

    /**
     * Shared instance that returns the fixed far point and holds no state.
     */
    PointProvider FARTHEST = new FarPointProvider();
}
