/*
 * Builds the app's settings screen on PreferenceFragmentCompat after replacing the library's
 * PreferenceManager with a PreferenceManagerFix through reflection. The companion's init finds the
 * manager field once, when the class is loaded. onCreate writes the new manager into that field,
 * inflates R.xml.preferences into it, and then sets summaries, listeners, enabled flags and icons
 * key by key, working through the SettingsFragment view of the same object. Activity results are
 * passed down the finished preference tree to every preference that listens for them.
 * displayDialog attaches a given fragment under the library's dialog tag, passing the preference
 * key as its argument and this fragment as its target.
 */
package app.settings2

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceManagerFix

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
import com.takisoft.preferencex.PreferenceActivityResultListener

import java.lang.reflect.Field

import unnamed.DonateNotReadyListener
import unnamed.PreferenceActionListener

/**
 * Every subclass must also be a SettingsFragment, because onCreate() casts this to that type and throws
 * ClassCastException otherwise.
 */
abstract class SettingsFragmentBase : PreferenceFragmentCompat() {

    // The preferences are built in onCreate below, once the preference manager is replaced.
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    }

    /**
     * The order of steps matters here: the library's own setup, then the manager swap, then the
     * AppUtils reset, then inflation, and last the per-key wiring. Each lookup step needs the
     * screen that the inflation step set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // replace the preference manager through reflection
        val context = preferenceManager.context
        // A new instance is built from that context and written into the superclass field found by the
        // companion's init, in place of the one super.onCreate() left there.
        val preferenceManager = PreferenceManagerFix(context)
        // super.onCreate() registered this fragment on the old manager, so the new instance is
        // given the same navigate-to-screen listener before it takes the old one's place.
        preferenceManager.setOnNavigateToScreenListener(this)
        try {
            // Only IllegalAccessException is caught. If init found no such field, reading
            // preferenceManagerField throws UninitializedPropertyAccessException here and is not
            // caught.
            preferenceManagerField.set(this, preferenceManager)
        } catch (e: IllegalAccessException) {
            // A failed write is only logged, and the method goes on with the manager that
            // super.onCreate() created.
            e.printStackTrace()
        }

        val arguments = this.arguments
        if (arguments != null) {
            arguments.getString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT")
        }
        val settingsFragment = this as SettingsFragment

        // Every time the fragment is created, these shared AppUtils values are reset: the sizes
        // and heights to 0, and the scale and zoom factors to 1.0. Any code that reads them
        // afterwards sees these values until something assigns them again.
        AppUtils.recordWidth = 0
        AppUtils.recordHeight = 0
        AppUtils.frameHeight = 0
        AppUtils.previewWidth = 0
        AppUtils.previewHeight = 0
        AppUtils.viewHeight = 0
        AppUtils.viewWidth = 0
        AppUtils.scaleX = 1.0
        AppUtils.scaleY = 1.0
        AppUtils.zoomMin = 1.0
        AppUtils.zoomMax = 1.0

        // This reads through the getter, which returns the field written above. So the inflation
        // below runs on the PreferenceManagerFix when the reflective write succeeded.
        val hierarchy = settingsFragment.preferenceManager
        // The hierarchy only exists once super.onCreate() has run, so a null here means the call order is
        // wrong.
        if (hierarchy == null) {
            throw RuntimeException("This should be called after super.onCreate.")
        } else {
            // The current root is passed in. The swap below happens only when a different object
            // comes back, and the old root is detached before it is dropped.
            val newRoot = hierarchy.inflateFromResource(settingsFragment.requireContext(), R.xml.preferences, hierarchy.preferenceScreen)
            setPreferenceScreen(newRoot)

            // All of these lookups depend on the keys in R.xml.preferences. A missing key throws
            // NullPointerException, and the "as" casts throw if a key has another type.
            val brakingDistancePreference = findPreference("prefBrakingDistance") as SeekBarPreferenceDouble
            // The decimal, divisor and minimum settings are applied before the summary and
            // listener. SeekBarPreferenceDouble handles them itself.
            brakingDistancePreference.setDecimal(true)
            brakingDistancePreference.setDivisor(10.0)
            brakingDistancePreference.setMin(20)
            // The summary is formatted from a string resource with the stored braking distance, so
            // it shows the saved value as soon as the screen opens.
            brakingDistancePreference.summary = settingsFragment.getString(R.string.current_speed, Preferences.getBrakingDistance())
            // Within each listener class the numeric code tells the preferences apart.
            // PreferenceValueListener uses 0x00 to 0x03 and SettingsChangeListener uses 0x00 to
            // 0x04, and no code repeats within a class.
            brakingDistancePreference.setOnPreferenceChangeListener(PreferenceValueListener(0x00, settingsFragment, brakingDistancePreference))

            val minCardSizePreference = findPreference("prefRecordMinCardSize") as EditTextPreference
            minCardSizePreference.setOnPreferenceChangeListener(SettingsChangeListener(0x02, settingsFragment))
            val maxSecPreference = findPreference("prefRecordMaxSec") as EditTextPreference
            maxSecPreference.setOnPreferenceChangeListener(SettingsChangeListener(0x03, settingsFragment))
            val fragmentLengthPreference = findPreference("prefFragmentLength") as EditTextPreference
            fragmentLengthPreference.setOnPreferenceChangeListener(PreferenceValueListener(0x01, settingsFragment, fragmentLengthPreference))
            // For example, a stored length of 5 gives the summary "5 " followed by the localized
            // minutes text. camHeight and carWidth below follow the same pattern with the cm text.
            fragmentLengthPreference.summary = Preferences.getFragmentLength().toString() + " " + settingsFragment.getString(R.string.minutes)
            val maxSizePreference = findPreference("prefRecordMaxSize") as EditTextPreference
            maxSizePreference.setOnPreferenceChangeListener(SettingsChangeListener(0x04, settingsFragment))


            //video count input
            val videoCountPreference = findPreference("prefVideoCount") as EditTextPreference
            // These two preferences use shared listener instances from NumberInputListener instead
            // of new objects, and they get no summary here.
            videoCountPreference.setOnPreferenceChangeListener(NumberInputListener.VIDEO_COUNT)
            val videoSpacePreference = findPreference("prefVideoSpace") as EditTextPreference
            videoSpacePreference.setOnPreferenceChangeListener(NumberInputListener.VIDEO_SPACE)

            //pref camera height
            val camHeight = findPreference("prefCameraHeight") as EditTextPreference
            val carWidth = findPreference("prefCarWidth") as EditTextPreference
            camHeight.summary = Preferences.getCameraHeight().toString() + " " + settingsFragment.getString(R.string.cm)
            camHeight.setOnPreferenceChangeListener(PreferenceValueListener(0x02, settingsFragment, camHeight))
            //pref car width
            carWidth.summary = Preferences.getCarWidth().toString() + " " + settingsFragment.getString(R.string.cm)
            carWidth.setOnPreferenceChangeListener(PreferenceValueListener(0x03, settingsFragment, carWidth))


            val repeatVoicePreference = findPreference("prefRepeatVoice") as SeekBarPreferenceDouble
            repeatVoicePreference.setMin(3)

            val recordResPreference = findPreference("prefRecordRes") as ListPreference
            var resolution = Preferences.getRecordRes()
            // A resolution containing "1920", such as "1920x1080", gets the localized warning
            // appended. Any other value is left as stored.
            if (resolution.contains("1920")) resolution += " " + settingsFragment.getString(R.string.fullhd_warning)
            // An empty stored resolution leaves the summary from the XML in place.
            if (resolution.length > 0) recordResPreference.summary = resolution
            // The same list preference gets both a click listener and a change listener, so it
            // reacts when it is opened and again when its value changes.
            recordResPreference.setOnPreferenceClickListener(ListPreferenceClickListener(settingsFragment, recordResPreference))
            recordResPreference.setOnPreferenceChangeListener(SettingsChangeListener(0x00, settingsFragment))
            val prefRecordPath = findPreference("prefRecordPath")!!
            // The summary shows the stored recording directory. Choosing a new one is left to
            // PreferenceActionListener code 0x00.
            prefRecordPath.summary = Preferences.getRecordDir()
            prefRecordPath.setOnPreferenceClickListener(PreferenceActionListener(0x00, settingsFragment))
            val prefVersion = findPreference("prefVersion")!!
            // The summary is set to fixed text.
            prefVersion.summary = "1.21"
            val prefFeedback = findPreference("prefFeedback")!!
            // The translation credit is appended after a blank line to whatever summary the XML
            // gave.
            prefFeedback.summary = prefFeedback.summary.toString() + "\n\n" + settingsFragment.getString(R.string.chinese_translation)
            val prefPrivacy = findPreference("prefPrivatePrivacy")!!
            prefPrivacy.setOnPreferenceClickListener(PreferenceActionListener(0x01, settingsFragment))
            // The same prefFeedback preference as above gets the action listener.
            prefFeedback.setOnPreferenceClickListener(PreferenceActionListener(0x02, settingsFragment))
            val prefShare = findPreference("prefShare")!!
            prefShare.setOnPreferenceClickListener(PreferenceActionListener(0x03, settingsFragment))
            val prefDonate = findPreference("prefDonate")!!
            // Donate and remove-logo use the PRIMARY and SECONDARY shared instances of
            // DonateNotReadyListener.
            prefDonate.setOnPreferenceClickListener(DonateNotReadyListener.PRIMARY)
            val prefRemoveLogo = findPreference("prefRemoveLogo")!!
            prefRemoveLogo.setOnPreferenceClickListener(DonateNotReadyListener.SECONDARY)

            // The remove-logo item is disabled only when AppUtils.enabled is set.
            if (AppUtils.enabled) prefRemoveLogo.isEnabled = false
            // activity!! throws if the fragment is not attached. The Purchase object is stored on
            // the fragment as recorder and receives both purchase-related preferences through
            // LogoPreferenceListener.
            settingsFragment.recorder = Purchase(activity!!, LogoPreferenceListener(settingsFragment, prefDonate, prefRemoveLogo))
            val assistOnPreference = findPreference("prefAssistOn") as SwitchPreferenceCompat
            // On API levels below 21 the icon, the change listener and the disabled sound and sign
            // settings are applied. On 21 and above the switch is only disabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Only on this branch does prefAssistOn get its icon, because it is not in the
                // icon list below.
                settingsFragment.setPreferenceIcon("prefAssistOn", R.drawable.ic_assistant)
                settingsFragment.setSoundAndSignsEnabled(false)
                assistOnPreference.setOnPreferenceChangeListener(SettingsChangeListener(0x01, settingsFragment))
            } else {
                assistOnPreference.isEnabled = false
            }

            val prefRate = findPreference("prefRate")!!
            prefRate.setOnPreferenceClickListener(PreferenceActionListener(0x04, settingsFragment))
            val prefDebugMode = findPreference("prefDebugMode")!!
            // These items stay visible but cannot be changed from this screen.
            prefDebugMode.isEnabled = false
            val firstRun = findPreference("firstrun")!!
            firstRun.isEnabled = false
            val prefFps = findPreference("prefFps")!!
            prefFps.isEnabled = false
            // The same prefRate preference as above, whose action listener was just set.
            prefRate.isEnabled = false

            // Icons are applied by key through SettingsFragment.setPreferenceIcon. Some drawables
            // are shared, such as ic_checkboxes for prefSounds and prefEncode and
            // settings_storage_1 for two storage items, and disabled items such as prefFps and
            // prefRate still get theirs.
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
     * super is not called, so the result reaches only the preferences in the current screen,
     * through the tree walk below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        forwardActivityResult(preferenceScreen, requestCode, resultCode, data)
    }

    /**
     * Walks the tree depth first. A group that is also a PreferenceActivityResultListener receives the
     * result itself and then passes it on to its children.
     */
    fun forwardActivityResult(pref: PreferenceGroup, requestCode: Int, resultCode: Int, data: Intent?) {
        // The child count is read once before the loop.
        val count = pref.preferenceCount
        for (index in 0 until count) {
            val preference = pref.getPreference(index)
            if (preference is PreferenceActivityResultListener) {
                preference.onActivityResult(requestCode, resultCode, data)
            }
            // The walk goes into nested groups, so for example a listener inside a category inside
            // the screen is still reached.
            if (preference is PreferenceGroup)
                forwardActivityResult(preference, requestCode, resultCode, data)
        }
    }

    // Looks a preference up by key; a missing key throws NullPointerException.
    fun findPreference(key: String): Preference = findPreference<Preference>(key as CharSequence)!!

    /**
     * The key is passed in the arguments, so the shown fragment can find its preference. Handing
     * over fragment state this way follows the library's own dialog flow.
     */
    fun displayDialog(fragment: Fragment, key: String?) {
        val fragmentManager = fragmentManager
        // Nothing is shown when there is no fragment manager.
        if (fragmentManager != null) {
            // The Bundle is sized for its single "key" entry. A null key is stored as null.
            val args = Bundle(1)
            args.putString("key", key)
            fragment.arguments = args
            // The target link with request code 0 lets the shown fragment reach this one through
            // targetFragment.
            fragment.setTargetFragment(this, 0)
            if (fragment is DialogFragment) {
                // The tag is the same string PreferenceFragmentCompat uses for its own preference
                // dialogs, so lookups by that tag find this fragment as well.
                fragment.show(fragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
            } else {
                // A fragment that is not a dialog is added without a container view, as a fragment
                // with no layout slot.
                val ft = fragmentManager.beginTransaction()
                ft.add(fragment, "androidx.preference.PreferenceFragment.DIALOG")
                // commit() throws IllegalStateException if it runs after the host has saved its
                // state.
                ft.commit()
            }
        }
    }

    /**
     * Both members are static to the class, so every instance of every subclass shares one map and
     * one reflected field.
     */
    companion object {

        @JvmField
        val dialogFragmentMap = HashMap<Class<out Preference>, Class<out Fragment>>()
        /**
         * The field is assigned only in init, and only if a match is found. Every onCreate writes
         * through this one Field object.
         */
        lateinit var preferenceManagerField: Field

        /**
         * This runs once, when the companion is first loaded. It keeps the first field declared
         * directly on PreferenceFragmentCompat whose type is exactly PreferenceManager, makes it
         * accessible and stops there.
         */
        init {
            // declaredFields covers only fields declared directly on PreferenceFragmentCompat, not
            // inherited ones, and reflection gives no fixed order for them.
            for (f in PreferenceFragmentCompat::class.java.declaredFields) {
                // The identity check accepts only a field whose declared type is exactly
                // PreferenceManager. A field typed as a subclass or a superclass does not match.
                if (f.type === PreferenceManager::class.java) {
                    preferenceManagerField = f
                    // Making the field accessible is what lets set() in onCreate write a
                    // non-public field without IllegalAccessException.
                    f.isAccessible = true
                    break
                }
            }
        }

    }

}
