package app.settings2

import a.h.a.C
import a.h.a.a_2
import a.h.a.e_2
import a.h.a.h
import a.o.q
import a.o.w
import a.o.x

import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreferenceCompat

import app.settings.ListPreferenceClickListener
import app.settings.LogoPreferenceListener
import app.settings.SettingsFragment
import app.util.AppUtils
import app.util.Preferences
import app.util.Purchase

import com.lorsabex.ugvassistant.R
import com.lorsabex.ugvassistant.views.SeekBarPreferenceDouble

import java.lang.reflect.Field

/**
 * Every subclass must also be a SettingsFragment, because b() casts this to that type and throws
 * ClassCastException otherwise.
 */
abstract class SettingsFragmentBase : q() {

    override fun b(savedInstanceState: Bundle?) {
        super.b(savedInstanceState)

        // replace the preference manager through reflection
        val context = X.a_5
        // A new instance is built from X.a_5 and written into the superclass field found by the
        // companion's init, in place of the one super.b() left there.
        val preferenceManager = x(context)
        preferenceManager.l = this
        try {
            // Only IllegalAccessException is caught. If init found no field of type w, reading
            // preferenceManagerField throws UninitializedPropertyAccessException here and is not
            // caught.
            preferenceManagerField.set(this, preferenceManager)
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        val arguments = this.g_3
        if (arguments != null) {
            arguments.getString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT")
        }
        val settingsFragment = this as SettingsFragment

        // These shared AppUtils values are cleared every time this fragment is created: sizes go
        // to 0 and the zoom values to 1.0.
        AppUtils.retryCount = 0
        AppUtils.frameWidth = 0
        AppUtils.frameHeight = 0
        AppUtils.previewWidth = 0
        AppUtils.previewHeight = 0
        AppUtils.viewHeight = 0
        AppUtils.viewWidth = 0
        AppUtils.viewHeight = 0
        AppUtils.scaleX = 1.0
        AppUtils.scaleY = 1.0
        AppUtils.zoomMin = 1.0
        AppUtils.zoomMax = 1.0

        val hierarchy = settingsFragment.X
        // The hierarchy only exists once super.b() has run, so a null here means the call order is
        // wrong.
        if (hierarchy == null) {
            throw RuntimeException("This should be called after super.onCreate.")
        } else {
            // The current root is passed in. The swap below happens only when a different object
            // comes back, and J() is called on the old root before it is dropped.
            val newRoot = hierarchy.a(settingsFragment.ba, R.xml.preferences, hierarchy.i)
            val oldRoot = hierarchy.i
            if (newRoot !== oldRoot) {
                oldRoot?.J()
                hierarchy.i = newRoot
            }

            // Message 1 is posted only when none is already pending, so repeated calls queue it at
            // most once.
            if(newRoot !== oldRoot && newRoot != null) {
                this.Z = true
                if (this.aa && !this.ea.hasMessages(1)) {
                    this.ea.obtainMessage(1).sendToTarget()
                }
            }

            // All of these lookups depend on the keys in R.xml.preferences. The "as" casts throw
            // if a key is missing or has another type, and the "!!" lookups throw
            // NullPointerException if a key is missing.
            val seekbarPreference = X?.i?.c("prefBrakingDistance") as SeekBarPreferenceDouble
            seekbarPreference.e(true)
            seekbarPreference.a(10.0)
            seekbarPreference.h(20)
            seekbarPreference.a(settingsFragment.a(R.string.current_speed, Preferences.getBrakingDistance()))
            seekbarPreference.a(PreferenceValueListener(0x00, settingsFragment, seekbarPreference))

            val editTextPreference1 = X?.i?.c("prefRecordMinCardSize") as EditTextPreference
            editTextPreference1.a(SettingsChangeListener(0x02, settingsFragment))
            val editPreferenceAdjSize2 = X?.i?.c("prefRecordMaxSec") as EditTextPreference
            editPreferenceAdjSize2.a(SettingsChangeListener(0x03, settingsFragment))
            val editPreferenceAdjSize3 = X?.i?.c("prefFragmentLength") as EditTextPreference
            editPreferenceAdjSize3.a(PreferenceValueListener(0x01, settingsFragment, editPreferenceAdjSize3))
            // With a fragment length of 5 the summary reads "5 " followed by the minutes string.
            editPreferenceAdjSize3.a(Preferences.getFragmentLength().toString() + " " + settingsFragment.a(R.string.minutes))
            val editPreferenceAdjSize4 = X?.i?.c("prefRecordMaxSize") as EditTextPreference
            editPreferenceAdjSize4.a(SettingsChangeListener(0x04, settingsFragment))


            //video count input
            val editPreferenceCameraCount = X?.i?.c("prefVideoCount") as EditTextPreference
            editPreferenceCameraCount.a(NumberInputListener.VIDEO_COUNT)
            val editPreferenceVideoSpace = X?.i?.c("prefVideoSpace") as EditTextPreference
            editPreferenceVideoSpace.a(NumberInputListener.VIDEO_SPACE)

            //pref camera height
            val camHeight = X?.i?.c("prefCameraHeight") as EditTextPreference
            val carWidth = X?.i?.c("prefCarWidth") as EditTextPreference
            // With a stored value of 120 the summary reads "120 " followed by the cm string.
            camHeight.a(Preferences.getCameraHeight().toString() + " " + settingsFragment.a(R.string.cm))
            camHeight.a(PreferenceValueListener(0x02, settingsFragment, camHeight))
            //pref car width
            carWidth.a(Preferences.getCarWidth().toString() + " " + settingsFragment.a(R.string.cm))
            carWidth.a(PreferenceValueListener(0x03, settingsFragment, carWidth))


            val seekbarPreference2 = X?.i?.c("prefRepeatVoice") as SeekBarPreferenceDouble
            seekbarPreference2.h(3)

            val listPreference1 = X?.i?.c("prefRecordRes") as ListPreference
            var resolution = Preferences.getRecordRes()
            // A value such as "1920x1080" gets the Full HD warning after a space. Any other
            // resolution is shown as stored.
            if (resolution.contains("1920")) resolution += " " + settingsFragment.a(R.string.fullhd_warning)
            // An empty stored value leaves the summary from the XML unchanged.
            if (resolution.length > 0) listPreference1.a(resolution)
            listPreference1.a(ListPreferenceClickListener(settingsFragment, listPreference1))
            listPreference1.a(SettingsChangeListener(0x00, settingsFragment))
            val prefRecordPath = X?.i?.c("prefRecordPath")!!
            prefRecordPath.a(Preferences.getRecordDir())
            prefRecordPath.a(PreferenceActionListener(0x00, settingsFragment))
            val prefVersion = X?.i?.c("prefVersion")!!
            prefVersion.a("1.21")
            val prefFeedback = X?.i?.c("prefFeedback")!!
            // The translation credit goes after a blank line, following the text read from this
            // preference.
            prefFeedback.a(prefFeedback.x().toString() + "\n\n" + settingsFragment.a(R.string.chinese_translation))
            val prefPrivacy = X?.i?.c("prefPrivatePrivacy")!!
            prefPrivacy.a(PreferenceActionListener(0x01, settingsFragment))
            // This is the same key as prefFeedback above, so the action listener is attached to
            // that same preference.
            val prefFeedbackTwo = X?.i?.c("prefFeedback")!!
            prefFeedbackTwo.a(PreferenceActionListener(0x02, settingsFragment))
            val prefShare = X?.i?.c("prefShare")!!
            prefShare.a(PreferenceActionListener(0x03, settingsFragment))
            val prefDonate = X?.i?.c("prefDonate")!!
            prefDonate.a(DonateNotReadyListener.PRIMARY)
            val prefRemoveLogo = X?.i?.c("prefRemoveLogo")!!
            prefRemoveLogo.a(DonateNotReadyListener.SECONDARY)

            // The remove-logo item gets d(false) only when AppUtils.enabled is set.
            if (AppUtils.enabled) prefRemoveLogo.d(false)
            settingsFragment.recorder = Purchase(h()!!, LogoPreferenceListener(settingsFragment, prefDonate, prefRemoveLogo))
            val camera2ApiPreference = X?.i?.c("prefAssistOn") as SwitchPreferenceCompat
            // On API levels below 21 the icon, the change listener and the disabled sound and sign
            // settings are applied. On 21 and above the switch only gets d(false).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                settingsFragment.setPreferenceIcon("prefAssistOn", R.drawable.ic_assistant)
                settingsFragment.setSoundAndSignsEnabled(false)
                camera2ApiPreference.a(SettingsChangeListener(0x01, settingsFragment))
            } else {
                camera2ApiPreference.d(false)
            }

            val prefRate = X?.i?.c("prefRate")!!
            prefRate.a(PreferenceActionListener(0x04, settingsFragment))
            val prefDebugMode = X?.i?.c("prefDebugMode")!!
            prefDebugMode.d(false)
            val firstRun = X?.i?.c("firstrun")!!
            firstRun.d(false)
            val prefFps = X?.i?.c("prefFps")!!
            prefFps.d(false)
            // This is the same key as prefRate above, whose action listener was just set.
            val prefReview = X?.i?.c("prefRate")!!
            prefReview.d(false)

            settingsFragment.setPreferenceIcon("prefDonate", R.drawable.ic_donate)
            settingsFragment.setPreferenceIcon("prefRemoveLogo", R.drawable.ic_image)
            settingsFragment.setPreferenceIcon("prefRecordIfMoving", R.drawable.ic_motion)
            settingsFragment.setPreferenceIcon("prefAzimuth", R.drawable.ic_azimuth)
            settingsFragment.setPreferenceIcon("prefCameraSetup", R.drawable.ic_camera_setup_1)
            settingsFragment.setPreferenceIcon("prefRecordPath", R.drawable.ic_folder)
            settingsFragment.setPreferenceIcon("prefShowRects", R.drawable.settings_range)
            settingsFragment.setPreferenceIcon("prefSignCrossEn", R.drawable.ic_sign_5_19_2)
            settingsFragment.setPreferenceIcon("prefSignSpeedEn", R.drawable.s40)
            settingsFragment.setPreferenceIcon("prefSignYieldEn", R.drawable.ic_sign_2_4)
            settingsFragment.setPreferenceIcon("prefSignMainEn", R.drawable.ic_sign_2_1)
            settingsFragment.setPreferenceIcon("prefSignStopEn", R.drawable.ic_sign_2_5)
            settingsFragment.setPreferenceIcon("prefRepeatVoice", R.drawable.settings_repeat)
            settingsFragment.setPreferenceIcon("prefGpsSpeed", R.drawable.settings_gps)
            settingsFragment.setPreferenceIcon("prefGpsAccuracy", R.drawable.settings_internet)
            settingsFragment.setPreferenceIcon("prefFocusModeVideo", R.drawable.settings_focus)
            settingsFragment.setPreferenceIcon("prefRecordRes", R.drawable.settings_hd)
            settingsFragment.setPreferenceIcon("prefRecordMinCardSize", R.drawable.settings_storage_1)
            settingsFragment.setPreferenceIcon("prefVideoSpace", R.drawable.settings_storage_1)
            settingsFragment.setPreferenceIcon("prefRecordMaxSize", R.drawable.settings_video_size)
            settingsFragment.setPreferenceIcon("prefRecordMaxSec", R.drawable.settings_timelapse)
            settingsFragment.setPreferenceIcon("prefRecordAudio", R.drawable.settings_record_audio)
            settingsFragment.setPreferenceIcon("prefRecordBitrate", R.drawable.settings_quality)
            settingsFragment.setPreferenceIcon("prefCameraHeight", R.drawable.ic_camera_setup_height)
            settingsFragment.setPreferenceIcon("prefCarWidth", R.drawable.ic_car_width)
            settingsFragment.setPreferenceIcon("prefSafeZoneSound", R.drawable.ic_warning_black_24px)
            settingsFragment.setPreferenceIcon("prefRecordAugmentedReality", R.drawable.ic_triangle)
            settingsFragment.setPreferenceIcon("prefFps", R.drawable.ic_fps)
            settingsFragment.setPreferenceIcon("prefSounds", R.drawable.ic_checkboxes)
            settingsFragment.setPreferenceIcon("prefSoundNotMoving", R.drawable.ic_cursor_move)
            settingsFragment.setPreferenceIcon("prefMphUnits", R.drawable.ic_mph)
            settingsFragment.setPreferenceIcon("prefRecordAutoRemove", R.drawable.ic_video_remove)
            settingsFragment.setPreferenceIcon("prefFragmentRecording", R.drawable.ic_pref_fragment)
            settingsFragment.setPreferenceIcon("prefFragmentLength", R.drawable.ic_pref_fragment_length)
            settingsFragment.setPreferenceIcon("prefEncode", R.drawable.ic_checkboxes)
            settingsFragment.setPreferenceIcon("prefBrakingDistance", R.drawable.ic_braking_distance)
            settingsFragment.setPreferenceIcon("prefEnLocDisp", R.drawable.ic_address)
            settingsFragment.setPreferenceIcon("prefOrientation", R.drawable.ic_screen_rotation)
            settingsFragment.setPreferenceIcon("prefVideoCount", R.drawable.ic_counter)
            settingsFragment.setPreferenceIcon("prefVersion", R.drawable.ic_information_outline)
            settingsFragment.setPreferenceIcon("prefPrivatePrivacy", R.drawable.ic_card_text_outline)
            settingsFragment.setPreferenceIcon("prefShare", R.drawable.ic_share_variant)
            settingsFragment.setPreferenceIcon("prefFeedback", R.drawable.ic_message_alert_outline)
            settingsFragment.setPreferenceIcon("prefRate", R.drawable.ic_thumb_up_outline)
            settingsFragment.setPreferenceIcon("prefARElements", R.drawable.ic_buffer)
        }
    }

    /**
     * Results are sent to every preference under the root, not only to the one that started the
     * request.
     */
    override fun a(requestCode: Int, resultCode: Int, data: Intent?) {
        forwardActivityResult(X.i, requestCode, resultCode, data)
    }

    /**
     * Walks the tree depth first. A group that is also an ActivityResultPreference receives the
     * result itself and then passes it on to its children.
     */
    fun forwardActivityResult(pref: PreferenceGroup, requestCode: Int, resultCode: Int, data: Intent?) {
        val count = pref.Q()
        for (index in 0 until count) {
            val preference = pref.g(index)
            if (preference is ActivityResultPreference) {
                preference.onActivityResult(requestCode, resultCode, data)
            }
            if (preference is PreferenceGroup)
                forwardActivityResult(preference as PreferenceGroup, requestCode, resultCode, data)
        }
    }

    fun displayDialog(fragment: h, key: String) {
        val fragmentManager = s
        // Nothing is shown when s is null.
        if (fragmentManager != null) {
            // The single argument is the preference key, stored under "key".
            val args = Bundle(1)
            args.putString("key", key)
            fragment.e(args)
            fragment.a(this, 0)
            // Both branches use the same tag, so a lookup by that tag finds the dialog whichever
            // way it was added.
            if (fragment is e_2) {
                (fragment as e_2).a(fragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
            } else {
                val ft: C = a_2(fragmentManager)
                ft.a(0, fragment, "androidx.preference.PreferenceFragment.DIALOG", 1)
                ft.a()
            }
        }
    }

    companion object {

        @JvmField
        val dialogFragmentMap = HashMap<Class<out Preference>, Class<out h>>()
        lateinit var preferenceManagerField: Field

        /**
         * This runs once, when the companion is first loaded. It keeps the first field declared
         * directly on q whose type is exactly w, makes it accessible and stops there.
         */
        init {
            for (f in q::class.java.declaredFields) {
                if (f.type === w::class.java) {
                    preferenceManagerField = f
                    f.isAccessible = true
                    break
                }
            }
        }

    }

}
