/*
 * Robolectric shadow for android.renderscript.Allocation. Robolectric's RenderScript is inert, so
 * this keeps the bytes copied into an allocation and the pixels a script wrote into it, and copies
 * those pixels into bitmaps. Registered in src/test/resources/robolectric.properties.
 */
package shadows.renderscript;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Allocation.class)
public class ShadowAllocation {
    /** The bytes last copied in with copyFrom(byte[]). */
    public byte[] bytes;
    /** ARGB pixels, row by row over the allocation's type, that a script wrote. */
    public int[] pixels;

    @Implementation
    protected void copyFrom(byte[] d) {
        bytes = d.clone();
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        int width = b.getWidth();
        int height = b.getHeight();
        // Without script output this writes all-zero pixels and, unlike Allocation.copyTo, never
        // checks the bitmap's size against the allocation.
        b.setPixels(pixels != null ? pixels : new int[width * height], 0, width, 0, 0, width, height);
    }
}
