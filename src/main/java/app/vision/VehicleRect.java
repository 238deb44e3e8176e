/*
 * Mutable holder pairing a name and an active flag with a rectangle.
 */
package app.vision;

import android.graphics.RectF;

public final class VehicleRect {
    public boolean active;
    public String name;
    public RectF rect;
}
