package app.vision;

import android.graphics.Matrix;

public final class TransformFactory {
    static {
        new TransformFactory();
    }

    private TransformFactory() {
    }

    /*
     * @param srcWidth Source image width.
     * @param srcHeight Source image height.
     * @param dstWidth Destination image width.
     * @param dstHeight Destination image height.
     * @param applyRotation Rotation in degrees.
     * @param cropToFill Scales both axes by the larger factor.
     */
    public static final Matrix createTransform(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int applyRotation, boolean cropToFill) {
        Matrix result = new Matrix();
        // Rotation is about the source centre and is moved back to the destination centre at the
        // end. Without rotation the origin stays top-left.
        if (applyRotation != 0) {
            result.postTranslate(-srcWidth / 2f, -srcHeight / 2f);
            result.postRotate(applyRotation);
        }

        // Rotations of ±90 and ±270 swap the axes, so a 640x480 source rotated 90 is scaled as
        // 480x640.
        boolean rotateSwap = (Math.abs(applyRotation) + 90) % 180 == 0;
        int inWidth = rotateSwap ? srcHeight : srcWidth;
        int inHeight = rotateSwap ? srcWidth : srcHeight;

        if (inWidth != dstWidth || inHeight != dstHeight) {
            float widthScale = (float)dstWidth / inWidth;
            float heightScale = (float)dstHeight / inHeight;
            if (cropToFill) {
                // The larger factor keeps the aspect ratio and overflows one axis. Otherwise
                // 640x480 to 300x300 stretches by 0.469 and 0.625.
                float scaleFactor = Math.max(widthScale, heightScale);
                result.postScale(scaleFactor, scaleFactor);
            } else {
                result.postScale(widthScale, heightScale);
            }
        }

        if (applyRotation != 0) {
            result.postTranslate(dstWidth / 2f, dstHeight / 2f);
        }
        return result;
    }
}
