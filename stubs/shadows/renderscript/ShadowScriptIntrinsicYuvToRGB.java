/*
 * Robolectric shadow for android.renderscript.ScriptIntrinsicYuvToRGB, which Robolectric leaves
 * inert: forEach converts the input allocation's NV21 bytes into the output allocation's pixels
 * (as the intrinsic does: BT.601, video range, opaque) with the camera stand-in's Nv21.toArgb.
 * Registered in src/test/resources/robolectric.properties together with ShadowAllocation.
 */
package shadows.renderscript;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import app.camera.core.Nv21;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowScriptIntrinsicYuvToRGB {
    private Allocation input;

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        // Only bytes given through copyFrom(byte[]) reach the conversion; input data written any
        // other way goes unseen, unlike the real intrinsic.
        byte[] nv21 = ((ShadowAllocation) Shadow.extract(input)).bytes;
        Type type = aout.getType();
        ((ShadowAllocation) Shadow.extract(aout)).pixels = Nv21.toArgb(nv21, type.getX(), type.getY());
    }
}
