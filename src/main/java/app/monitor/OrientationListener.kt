/*
 * Reads rotation-vector events as azimuth, pitch and roll in whole degrees and drives the
 * controller obtained by casting the callback to ControllerCallback. An azimuth change above 3°
 * shifts controller.centerX by a pixel amount and redraws the trajectory. A pitch or roll change
 * above 1° updates the roll and pitch guide lines and the wrong-camera flag. The last* fields here
 * filter jitter, while controller.lastSensorValue carries the previous shifted azimuth between
 * events. This class does not register itself with sensorManager.
 */
package app.monitor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import app.processing.ControllerCallback
import app.util.AppUtils
import app.util.Preferences
import com.lorsabex.ugvassistant.App
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class OrientationListener(private val sensorsDataCallback: OrientationCallback) : SensorEventListener {
    /**
     * Exposed so callers can register and unregister this listener.
     */
    @JvmField val sensorManager = App.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager

    private var lastAzimuth = 0

    private var lastPitch = 0
    private var lastRoll = 0

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return

        // New arrays are allocated for every event.
        val orientation = FloatArray(3)
        val R = FloatArray(9)
        // event.values are read as a rotation vector, so the registered sensor must deliver one.
        SensorManager.getRotationMatrixFromVector(R, event.values)
        SensorManager.getOrientation(R, orientation)

        if (Preferences.isAzimuth()) {
            // getOrientation gives azimuth in radians from -π to π, so this is roughly -180..180
            // degrees, truncated toward zero.
            val azimuth = Math.toDegrees(orientation[0].toDouble()).toInt()

            if (lastAzimuth != azimuth && abs(lastAzimuth - azimuth) > 3) {
                lastAzimuth = azimuth

                val controller = (sensorsDataCallback as ControllerCallback).controller
                if (controller.trajectory != null) {
                    // Adding 180 moves the azimuth into 0..360: -170 becomes 10.
                    var calcAzimuth = azimuth + 180
                    // Shift the trajectory by the azimuth change, handling the wrap-around at 0/360 degrees
                    if (controller.lastSensorValue != -1) {
                        // -1 means no previous value, so the first event only stores calcAzimuth.
                        // This branch handles crossing 360 upward: 350 then 10 gives 360 - 350 +
                        // 10 = 20 degrees, shifting right.
                        if (controller.lastSensorValue > 300 && calcAzimuth >= 0 && calcAzimuth < 60) {
                            val degrees = ((360 - controller.lastSensorValue + calcAzimuth).toDouble())
                            // The degree change is scaled through mapRange with maxAngle and
                            // viewWidth, then halved, to get the pixel shift.
                            val centerShift = AppUtils.mapRange(0.0, degrees, controller.maxAngle, 0.0, AppUtils.viewWidth.toDouble()).toInt()  / 2
                            // centerX is kept between safeZoneTop and safeZoneBottom after every
                            // shift.
                            controller.centerX += centerShift
                            if (controller.centerX > controller.safeZoneBottom)
                                controller.centerX = controller.safeZoneBottom
                            controller.updateTrajectory(controller.centerX)
                        } else if (controller.lastSensorValue < 60 && calcAzimuth > 300 && calcAzimuth <= 360) {
                            // Crossing 0 downward: 20 then 340 gives 360 - 340 + 20 = 40 degrees,
                            // shifting left.
                            val degrees = ((360 - calcAzimuth + controller.lastSensorValue).toDouble())
                            val centerShift = AppUtils.mapRange(0.0, degrees, controller.maxAngle, 0.0, AppUtils.viewWidth.toDouble()).toInt()  / 2
                            controller.centerX -= centerShift
                            if (controller.centerX < controller.safeZoneTop)
                                controller.centerX = controller.safeZoneTop
                            controller.updateTrajectory(controller.centerX)
                        } else if (controller.lastSensorValue > calcAzimuth) {
                            // Without wrap-around a decrease shifts left and an increase shifts
                            // right; equal values shift nothing.
                            val degrees = ((controller.lastSensorValue - calcAzimuth).toDouble())
                            val centerShift = AppUtils.mapRange(0.0, degrees, controller.maxAngle, 0.0, AppUtils.viewWidth.toDouble()).toInt()  / 2
                            controller.centerX -= centerShift
                            if (controller.centerX < controller.safeZoneTop)
                                controller.centerX = controller.safeZoneTop
                            controller.updateTrajectory(controller.centerX)
                        } else if (controller.lastSensorValue < calcAzimuth) {
                            val degrees = ((calcAzimuth - controller.lastSensorValue).toDouble())
                            val centerShift = AppUtils.mapRange(0.0, degrees, controller.maxAngle, 0.0, AppUtils.viewWidth.toDouble()).toInt()  / 2
                            controller.centerX += centerShift
                            if (controller.centerX > controller.safeZoneBottom)
                                controller.centerX = controller.safeZoneBottom
                            controller.updateTrajectory(controller.centerX)
                        }
                    }
                    // Stored even when no branch shifted, so the next event is measured from here.
                    controller.lastSensorValue = calcAzimuth
                }
            }
        }

        if (Preferences.isCameraSetup()) {
            val pitch = Math.toDegrees(orientation[1].toDouble()).toInt()
            val roll = Math.toDegrees(orientation[2].toDouble()).toInt()

            // Either angle moving more than 1° triggers a redraw.
            if ((lastPitch != pitch && abs(lastPitch - pitch) > 1)
                || (lastRoll != roll && abs(lastRoll - roll) > 1)
            ) {
                lastPitch = pitch
                lastRoll = roll

                val controller = (sensorsDataCallback as ControllerCallback).controller
                var isWrong = false

                // The roll window depends on orientation: 31..144 in portrait and -144..-31 in
                // landscape; outside it the roll line is hidden.
                if ((controller.portrait && roll > 30 && roll < 145)
                    || (!controller.portrait && roll > -145 && roll < -30)) {
                    val rollNr = abs(roll)

                    // |roll| from 86 to 94 counts as level. Otherwise the roll line is drawn at a
                    // height mapped from |roll| over 0..180.
                    if ((rollNr < 86) || (rollNr > 94)) {
                        val rollNrInt = AppUtils.mapRange(0.0, rollNr.toDouble(), 180.0, 0.0, AppUtils.viewHeight.toDouble()).toInt()
                        controller.rollLine.setLine(0.0f, rollNrInt.toFloat(), AppUtils.viewWidth.toFloat(), rollNrInt.toFloat())
                        controller.rollLine.show()
                        isWrong = true
                    } else {
                        controller.rollLine.hide()
                    }
                } else {
                    controller.rollLine.hide()
                }

                // A pitch beyond ±4° draws the pitch line.
                if (pitch < -4 || pitch > 4) {
                    val negPitch = (pitch * PI / 180.0 * -1.0)
                    // (x, y) lies on a circle of radius viewWidth/2 around the view centre: pitch
                    // 10 with viewWidth 1000 gives x = 500 + 500·sin(-0.1745), about 413.
                    val x = ((AppUtils.viewWidth / 2) + ((AppUtils.viewWidth / 2) * sin(negPitch))).toInt()
                    val y = ((AppUtils.viewHeight / 2) + ((AppUtils.viewWidth / 2) * cos(negPitch))).toInt()
                    // The line's start on the top edge (y = 0) is derived with mapRange from the
                    // centre and (x, y).
                    val xA = AppUtils.mapRange(AppUtils.viewHeight.toDouble() / 2, 0.0, y.toDouble(), AppUtils.viewWidth.toDouble() / 2, x.toDouble()).toInt()
                    controller.pitchLine.setLine(xA.toFloat(), 0.0f, x.toFloat(), y.toFloat())
                    controller.pitchLine.show()
                    isWrong = true
                } else {
                    controller.pitchLine.hide()
                }

                // The warning shows if either guide line was shown.
                controller.setWrongCameraVisible(isWrong)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        //Ignored
    }

    /**
     * An instance must also be a ControllerCallback, or the first processed change throws
     * ClassCastException.
     */
    interface OrientationCallback
}
