/*
 * Drives the main screen with a simulated game rotation vector sensor and checks how the
 * controller's trajectory cursor, centre and tilt indicators follow it. start() registers the
 * sensor on the shadow SensorManager before the screen starts. turn() then builds a quaternion
 * from azimuth, pitch and roll with quaternion() and times(), and sends it to every registered
 * listener. Each turn idles the looper for 100 ms so the screen handles the event before the
 * assertions run, and tearDown resets Host between tests.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import app.processing.FrameProcessor2;
import app.processing.MainScreen;

import com.lorsabex.ugvassistant.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.SCREEN)
public class OrientationListenerTest {
    private SensorManager sensors;
    private Sensor rotation;

    @After
    public void tearDown() {
        Host.reset();
    }

    /** The main screen with azimuth and camera setup on, on a device with a rotation sensor. */
    private FrameProcessor2 start() {
        sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        return MainScreen.start("prefAzimuth", true, "prefCameraSetup", true).get().controller;
    }

    /** The rotation sensor reports azimuth, pitch and roll, in degrees. */
    private void turn(double azimuth, double pitch, double roll) {
        // Rotates about z by minus the azimuth, then about x by minus the pitch, then about y by
        // the roll; the values go out as x, y, z with the scalar last.
        double[] q = times(times(quaternion(2, -azimuth), quaternion(0, -pitch)), quaternion(1, roll));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{(float) q[0], (float) q[1], (float) q[2], (float) q[3]}).build());
        Host.idle(100);
    }

    private static double[] quaternion(int axis, double degrees) {
        // Unit quaternion for a rotation about one axis (0 = x, 1 = y, 2 = z), scalar last:
        // quaternion(2, 90) gives {0, 0, 0.707, 0.707}.
        double[] q = {0, 0, 0, Math.cos(Math.toRadians(degrees) / 2)};
        q[axis] = Math.sin(Math.toRadians(degrees) / 2);
        return q;
    }

    private static double[] times(double[] a, double[] b) {
        // Hamilton product a × b, with the vector part in indices 0 to 2 and the scalar at index
        // 3, the same layout quaternion() uses.
        return new double[]{a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    @Test
    public void theTrajectoryFollowsTheAzimuthAndATiltedCameraIsShown() {
        FrameProcessor2 controller = start();
        // Upright (roll 90) and level: the first reading leaves the cursor at 640, with no tilt
        // lines and no camera warning.
        turn(170.5, 0, 90);
        assertEquals(640, controller.trajectory.mCursorPoint.x);
        assertEquals(View.INVISIBLE, controller.pitchLine.getVisibility());
        assertEquals(View.INVISIBLE, controller.rollLine.getVisibility());
        assertEquals(View.INVISIBLE, controller.wrongCameraView.getVisibility());

        // 350 to 11 degrees across north: a 21 degree turn of a 60 degree view, half of it.
        turn(-169.5, 10, 70);
        // 21 / 60 of the 640 pixels from centre to edge is 224; the 10 degree pitch and the 20
        // degrees of roll away from upright bring up both tilt lines and the camera warning.
        assertEquals(640 + 224, controller.trajectory.mCursorPoint.x);
        assertEquals(View.VISIBLE, controller.pitchLine.getVisibility());
        assertEquals(View.VISIBLE, controller.rollLine.getVisibility());
        assertEquals(View.VISIBLE, controller.wrongCameraView.getVisibility());
    }

    @Test
    public void aTurnBackAcrossNorthMovesLeftAsFarAsTheSafeZone() {
        FrameProcessor2 controller = start();
        turn(-169.5, 0, 90);
        turn(170.5, 0, 90);
        // Turning back across north moves the centre left by the same 224 pixels, to 640 − 224 =
        // 416.
        assertEquals(640 - 224, controller.centerX);
        turn(-169.5, 0, 90);
        // From 190.5 (the same heading as −169.5) back to 122.5 is a 68 degree turn, which would
        // carry the centre further left than allowed, so centerX is held at safeZoneTop.
        turn(122.5, 0, 90);
        assertEquals(controller.safeZoneTop, controller.centerX);
    }
}
