/*
 * Declares the record made for each detected object, along with a one-line text form of it.
 */
package app.vision;

import android.graphics.RectF;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public interface Detections {

    final class Detection {
        
        public final int classId;
        public final String label;
        /**
         * Null when no score is available; toString then leaves out the percentage.
         */
        public final Float confidence;
        /**
         * May be null, in which case toString leaves out the box.
         */
        public final RectF box;
        /**
         * The only constructor argument that is rejected when null.
         */
        public final VehicleRect vehicle;

        public Detection(int classId, String label, Float confidence, RectF rectF, VehicleRect vehicleRect) {
            if (vehicleRect == null) {
                Intrinsics.checkNotNullParameter(vehicleRect, "vehicleRect");
                throw null;
            }
            this.classId = classId;
            this.label = label;
            this.confidence = confidence;
            this.box = rectF;
            this.vehicle = vehicleRect;
        }

        @Override
        public String toString() {
            String string = "[" + classId + "] " + label + ' ';
            if (confidence != null) {
                // Formats the score as a percentage with one decimal in the default locale: 0.875
                // gives "(87.5%) ".
                String format = String.format("(%.1f%%) ", Arrays.copyOf(new Object[]{confidence * 100.0f}, 1));
                Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(format, *args)");
                string = string + format;
            }
            if (box != null) {
                string = string + box + ' ';
            }
            // Trim characters <= ' ' from both ends
            int length = string.length() - 1;
            int start = 0;
            boolean startFound = false;
            while (start <= length) {
                boolean match = string.charAt(startFound ? length : start) <= ' ';
                if (!startFound) {
                    if (!match) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!match) {
                        break;
                    }
                    length--;
                }
            }
            return string.subSequence(start, length + 1).toString();
        }
    }
}
