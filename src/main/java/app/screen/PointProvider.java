/*
 * Showcase target that yields a screen point. FARTHEST is a shared far-point instance.
 */
package app.screen;

import android.graphics.Point;

import com.github.amlcurran.showcaseview.targets.Target;

public interface PointProvider extends Target {

    Point getPoint();

    PointProvider FARTHEST = new FarPointProvider();
}
