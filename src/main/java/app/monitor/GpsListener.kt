/*
 * Turns location fixes into a speed in km/h and, when a location preference is on, a
 * reverse-geocoded address. Both go to the callback and out as local broadcasts. startUpdates
 * seeds lastLocation, registers for updates and schedules a PeriodicCheckTask 30 s later.
 * stopUpdates cancels that task, unregisters, broadcasts zero speed and a null address, and
 * cancels any lookup. Each onLocationChanged filters the fix against lastLocation, derives speed
 * and starts at most one geocode job at a time, at least 5 s after the previous one began. The job
 * geocodes on the IO dispatcher and delivers its result on Main.
 */
package app.monitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.SystemClock
import app.settings.SpeedUpdateListener
import app.util.AppUtils
import app.util.Preferences
import com.lorsabex.ugvassistant.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.coroutines.CoroutineContext

class GpsListener(private val activity: Activity, @JvmField val callback: LocationCallback) : LocationListener,
    CoroutineScope {
    /**
     * Taken from the application context rather than the activity, so it does not depend on the
     * activity's own context.
     */
    private val locationManager = App.getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var job: Job? = null
    private var geocoder: Geocoder? = null
    /**
     * The reference fix for both the acceptance test and the derived speed; startUpdates seeds it
     * and onLocationChanged replaces it only with accepted fixes.
     */
    private var lastLocation: Location? = null
    private var timeoutTask: Runnable? = null

    @JvmField var updateCount = 0
    @JvmField var fixCount = 0
    /**
     * Uptime in milliseconds at which the last lookup coroutine started; 0 lets the first lookup
     * run at once.
     */
    private var lastLookupTime: Long = 0

    /**
     * With only Dispatchers.Main as context, launched coroutines have no parent job and are
     * cancelled solely through the job field.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    /**
     * A geocoder is built here only if a location preference is already on; onLocationChanged
     * creates one later if needed.
     */
    init {
        if (Preferences.isEnLocDisp() || Preferences.isEnLoc())
            geocoder = Geocoder(App.getContext(), AppUtils.getSystemLocale())
    }

    fun startUpdates() {
        Preferences.setGpsSpeed(true)

        try {
            val lastGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val lastNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // The newer cached fix wins and a tie goes to network: network time 1000 against GPS
            // 900 gives 100 >= 0, so network. If both are null, 0 - 0 picks the null network fix.
            lastLocation = if ((lastNetwork?.time ?: 0) - (lastGps?.time ?: 0) >= 0) lastNetwork else lastGps
        } catch (se: SecurityException) {
            lastLocation = null
        }

        try {
            // Zero minimum time and distance deliver every fix; the network provider joins only
            // when the accuracy preference is set.
            if (Preferences.isGpsAccuracy()) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, this)
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this)

            AppUtils.checkLocationSettings(activity)
        } catch (se: SecurityException) {
            se.printStackTrace()
        }

        // Removing the earlier task first keeps repeated startUpdates calls from stacking several
        // timeouts.
        if (timeoutTask != null) AppUtils.removeMainThreadCallback(timeoutTask!!)
        timeoutTask = PeriodicCheckTask(this)
        AppUtils.postOnMainThreadDelayed(timeoutTask!!, 30000)
    }

    fun stopUpdates() {
        if (timeoutTask != null) AppUtils.removeMainThreadCallback(timeoutTask!!)

        locationManager.removeUpdates(this)
        // Consumers are reset to zero speed and no address so they do not keep showing stale
        // values.
        broadcastNoSpeed()
        broadcastNoAddress()
        job?.cancel()
    }

    override fun onLocationChanged(location: Location) {
        if (location == null) return
        // Counts every delivered fix, including ones rejected below.
        updateCount++

        val last = lastLocation

        // With no previous fix the new one is accepted without comparison.
        if (last != null) {
            val delta = location.time - last.time
            val isSignificantlyNewer = delta > 120000
            val isSignificantlyOlder = delta < -120000
            val isNewer = delta > 0
            // Accuracy is a radius in metres, so a larger value is worse; toInt truncates, so a
            // 0.9 m difference counts as equal.
            val accuracyDelta = (location.accuracy - last.accuracy).toInt()
            val isLessAccurate = accuracyDelta > 0
            val isMoreAccurate = accuracyDelta < 0
            val isSignificantlyLessAccurate = accuracyDelta > 200
            val isFromSameProvider = location.provider?.equals(last.provider) ?: (last.provider == null)

            // Accept the new fix only if it is better than the previous one
            var needAccept = when {
                // Order matters: a fix 150 s newer passes whatever its accuracy. One 60 s newer
                // whose accuracy goes from 10 to 250 m (delta 240 > 200) is rejected. Going from
                // 10 to 50 m is accepted only from the same provider.
                isSignificantlyNewer -> true
                isSignificantlyOlder -> false
                isMoreAccurate -> true
                isNewer && !isLessAccurate -> true
                isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> true
                else -> false
            }

            if (!needAccept) return
        }

        // Falls back to distance over elapsed seconds against the previous fix, which is still in
        // lastLocation: 30 m over 2000 ms gives 15 m/s.
        val speed = when {
            location.hasSpeed() -> location.speed
            lastLocation == null -> 0f
            // A fix no newer than the last gives no elapsed time to divide by.
            location.time <= lastLocation!!.time -> 0f
            else -> (lastLocation!!.distanceTo(location) / ((location.time - lastLocation!!.time) / 1000.0f))
        }

        // Converts m/s to km/h, so 15 m/s becomes 54.
        var speedVal = (speed * 3.6f)
        // A NaN speed is reported as 0.
        if (speedVal.isNaN()) speedVal = 0f

        // The callback is only cast and called once the app is initialized, and it must implement
        // SpeedUpdateListener.
        if (App.initialized)
            (callback as SpeedUpdateListener).onSpeedChanged(speedVal)

        val speedIntent = Intent("com.lorsabex.ugvassistant.gps")
        speedIntent.putExtra("speed", speedVal)
        if (Preferences.isEnLoc()) {
            speedIntent.putExtra("lat", location.latitude)
            speedIntent.putExtra("lng", location.longitude)
        }
        AppUtils.sendLocalBroadcast(speedIntent)

        if (Preferences.isEnLoc() || Preferences.isEnLocDisp()) {
            val lat = location.latitude
            val lng = location.longitude

            // A lookup starts only if none is running and more than 5000 ms have passed since the
            // last one began; other fixes skip geocoding.
            if ((job == null || !job!!.isActive)
                && SystemClock.uptimeMillis() - lastLookupTime > 5000
            ) {
                // Either preference may be switched on after construction, when init made no
                // geocoder.
                if (geocoder == null) geocoder = Geocoder(App.getContext(), AppUtils.getSystemLocale())
                // lat and lng are copied into locals first, so a later fix cannot change the
                // coordinates this lookup uses.
                job = launch {
                    lastLookupTime = SystemClock.uptimeMillis()
                    // getFromLocation blocks, so it runs on the IO dispatcher and the result comes
                    // back on Main.
                    val address = withContext(Dispatchers.IO) {
                        reverseGeocode(geocoder!!, lat, lng)
                    }

                    // Preferences are read again after the lookup, so a switch flipped meanwhile
                    // takes effect.
                    if (Preferences.isEnLocDisp()) {
                        if (App.initialized)
                            (callback as SpeedUpdateListener).setLocationText(address)
                    }

                    if (Preferences.isEnLoc()) {
                        val addressIntent = Intent("com.lorsabex.ugvassistant.address")
                        addressIntent.putExtra("location", address)
                        AppUtils.sendLocalBroadcast(addressIntent)
                    }
                }
            }
        }

        // Reached only for accepted fixes, since rejected ones return early.
        lastLocation = location
    }

    /**
     * Returns street, number, locality and admin area from the first result, joined by commas. It
     * returns null when there is no result, every part is null or an IOException occurs.
     */
    private fun reverseGeocode(geocoder: Geocoder, lat: Double, lon: Double): String? {
        var strAddress: String? = null
        try {
            val addresses = geocoder.getFromLocation(lat, lon, 1)
            if (addresses != null && addresses.size > 0) {
                val address = addresses[0]
                strAddress = strAddress.joinAddress(address.thoroughfare)
                strAddress = strAddress.joinAddress(address.subThoroughfare)
                strAddress = strAddress.joinAddress(address.locality)
                strAddress = strAddress.joinAddress(address.adminArea)
            }
        } catch (e: IOException) {
            //Ignore
        }
        return strAddress
    }

    /**
     * Null parts are skipped and only non-null ones get a comma: null joined with "A" is "A", and
     * "A" joined with "B" is "A, B".
     */
    private fun String?.joinAddress(newPart: String?): String? {
        if (newPart == null) return this

        return if (this != null) {
            "$this, $newPart"
        } else {
            newPart
        }
    }

    fun broadcastNoAddress() {
        val addressIntent = Intent("com.lorsabex.ugvassistant.address")

        // A null location extra tells receivers there is no address.
        addressIntent.putExtra("location", null as String?)
        AppUtils.sendLocalBroadcast(addressIntent)

        if (App.initialized)
            (callback as SpeedUpdateListener).setLocationText(null)
    }

    fun broadcastNoSpeed() {
        val speedIntent = Intent("com.lorsabex.ugvassistant.gps")
        speedIntent.putExtra("speed", 0f)
        // lat/lng are zeroed only when isEnLoc is set, matching the extras onLocationChanged
        // sends.
        if (Preferences.isEnLoc()) {
            speedIntent.putExtra("lat", 0.0)
            speedIntent.putExtra("lng", 0.0)
        }
        AppUtils.sendLocalBroadcast(speedIntent)

        if (App.initialized)
            (callback as SpeedUpdateListener).onSpeedChanged(0f)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        //Ignored
    }

    override fun onProviderEnabled(provider: String) {
        //Ignored
    }

    override fun onProviderDisabled(provider: String) {
        //Ignored
    }

    /**
     * This class reaches these methods through a cast to SpeedUpdateListener rather than through
     * this interface.
     */
    interface LocationCallback {
        fun onSpeedChanged(speed: Float)
        fun refreshGpsButton()
        fun setLocationText(address: String?)
    }
}
