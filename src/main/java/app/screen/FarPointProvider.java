/*
 * Provides a constant point at (1000000, 1000000), well beyond usual screen coordinates.
 */
package app.screen;

import android.graphics.Point;

public final class FarPointProvider implements PointProvider {

    @Override
    public Point getPoint() {
        return new Point(1000000, 1000000);
    }
}
