package app.settings

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.preference.EditTextPreferenceDialogFragmentCompat
import androidx.preference.ListPreference
import androidx.preference.ListPreferenceDialogFragmentCompat
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat
import androidx.preference.Preference
import androidx.preference.PreferenceDialogFragmentCompat
import androidx.preference.MultiSelectListPreference
import app.settings2.SettingsFragmentBase
import app.ui.fade.EncodeDialogFragment
import app.ui.fade.LaneDialogFragment
import app.ui.fade.VehicleDialogFragment
import app.ui.fade.WarningSoundDialogFragment
import app.util.AppUtils
import app.util.Preferences
import app.util.Purchase
import com.lorsabex.ugvassistant.R
import com.lorsabex.ugvassistant.views.CheckDialogPreference
import com.lorsabex.ugvassistant.views.RadioDialogPreference
import com.takisoft.preferencex.EditTextPreference
import java.io.File
import java.io.IOException
import java.util.ArrayList

/**
 * Settings screen built on SettingsFragmentBase. It routes dialog display for the app's own
 * preference types, stores a picked recording folder, toggles the sound and sign preferences as a
 * group, fills the resolution list from the camera, and sets preference icons per API level.
 */
class SettingsFragment : SettingsFragmentBase() {

    /**
     * Null until assigned from outside. If present, it receives activity results for request code
     * 143 and is released when the fragment is destroyed.
     */
    var recorder: Purchase? = null

    companion object {
        // The static form that the Java listeners call.
        @JvmStatic
        fun getRecorder(settings: SettingsFragment): Purchase? = settings.recorder
    }

    /**
     * The safe call means nothing is released when no recorder was set.
     */
    override fun onDestroy() {
        super.onDestroy()
        recorder?.release()
    }

    /**
     * Shows the privacy policy in an alert dialog whose body is the info_text layout, filled with
     * the HTML-formatted policy string and a title.
     */
    fun showPrivacyPolicy() {
        val builder = AlertDialog.Builder(context!!)
        builder.setPositiveButton(getString(R.string.ok), DismissOnClickListener.INSTANCE)
        val dialog = builder.create()
        val infoView = View.inflate(context!!, R.layout.info_text, null)
        (infoView.findViewById<View>(R.id.textView) as TextView).text = Html.fromHtml(getString(R.string.private_policy_text))
        (infoView.findViewById<View>(R.id.title) as TextView).setText(R.string.private_policy)
        dialog.setView(infoView)
        dialog.show()
        // Copies the window's current attributes so that only width and height change: full width,
        // with height fitted to the content.
        val lp = WindowManager.LayoutParams()
        val window = dialog.window!!
        lp.copyFrom(window.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        window.attributes = lp
    }

    /**
     * With request code 143 and data, the result goes to the recorder and the method returns. If
     * there is no recorder, handling continues to the request code 3 check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 143 && data != null) {
            recorder?.let {
                it.handleActivityResult(data)
                return
            }
        }
        if (requestCode == 3) {
            if (data != null) {
                // Folder picked for recordings: resolve it under the root and store it as the record path
                val uris = ArrayList<Uri?>()
                // A multi-select result carries a string list of paths in an extra; otherwise the
                // single data URI is used. Only the first entry is used below.
                if (data.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                    val paths = data.getStringArrayListExtra("infocomltdfpicker.intent.PATHS")
                    if (paths != null) {
                        for (path in paths) {
                            uris.add(Uri.parse(path))
                        }
                    }
                } else {
                    uris.add(data.data)
                }
                // An empty list leaves the stored path and summary unchanged.
                if (uris.size == 0) {
                    return
                }
                // The encoded path is split at the first '/' after the leading one. For example,
                // "/root/storage/emulated/0/Movies" gives type "root" and path
                // "storage/emulated/0/Movies", each URI-decoded.
                val encodedPath = uris[0]!!.encodedPath
                val separatorIndex = encodedPath!!.indexOf('/', 1)
                val type = Uri.decode(encodedPath.substring(1, separatorIndex))
                val path = Uri.decode(encodedPath.substring(separatorIndex + 1))
                val basePath: String?
                basePath = if ("root".equals(type, ignoreCase = true)) {
                    "/"
                } else {
                    throw IllegalArgumentException("")
                }
                val baseFile = File(basePath)
                val targetFile = File(baseFile, path)
                val canonicalFile: File
                // Canonicalizing resolves ".." segments and symbolic links before the prefix
                // check. An IOException is rethrown as IllegalArgumentException.
                try {
                    canonicalFile = targetFile.canonicalFile
                } catch (e: IOException) {
                    throw IllegalArgumentException("")
                }
                // A resolved path that does not start with the base path is rejected with
                // SecurityException.
                if (!canonicalFile.path.startsWith(baseFile.path)) {
                    throw SecurityException("")
                }
                // A "UGV Videos" subfolder is appended unless that text already appears anywhere
                // in the path. For example, "/storage/emulated/0/Movies" becomes
                // "/storage/emulated/0/Movies/UGV Videos", while a path already holding that text
                // is kept as is.
                var videoFolderPath = canonicalFile.absolutePath
                if (!videoFolderPath.contains("UGV Videos")) {
                    videoFolderPath = "$videoFolderPath${File.separator}UGV Videos"
                }
                // The summary shows the new folder immediately, and the same value is saved
                // through Preferences.
                findPreference("prefRecordPath").summary = videoFolderPath
                Preferences.setRecordPath(videoFolderPath)
            }
        }
    }

    /**
     * Enables or disables the sound and sign categories together with the listed preferences, all
     * with the same flag.
     */
    fun setSoundAndSignsEnabled(enabled: Boolean) {
        findPreference("categorySound").isEnabled = enabled
        findPreference("prefSafeZoneSound").isEnabled = enabled
        findPreference("prefSounds").isEnabled = enabled
        findPreference("prefRepeatVoice").isEnabled = enabled
        findPreference("prefSoundNotMoving").isEnabled = enabled
        findPreference("categorySigns").isEnabled = enabled
        findPreference("prefSignCrossEn").isEnabled = enabled
        findPreference("prefSignSpeedEn").isEnabled = enabled
        findPreference("prefSignYieldEn").isEnabled = enabled
        findPreference("prefSignMainEn").isEnabled = enabled
        findPreference("prefSignCrossEn").isEnabled = enabled
        findPreference("prefShowRects").isEnabled = enabled
    }

    /**
     * Custom preference types are handled first with the app's own dialog fragments. The remaining
     * types follow the androidx flow: base-class map, activity callback, then the standard
     * dialogs.
     */
    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference == null) {
            return
        }
        var f: PreferenceDialogFragmentCompat
        var key: String?
        if (preference is RadioDialogPreference) {
            f = WarningSoundDialogFragment.newInstance(preference)
            f.setTargetFragment(this, 0)
            f.show(fragmentManager!!, "android.support.v7.preference.PreferenceFragment.DIALOG")
        } else if (preference is CheckDialogPreference) {
            // For CheckDialogPreference the dialog is chosen by key. Any key not listed returns
            // without showing a dialog.
            f = when (preference.key) {
                "prefEncode" -> EncodeDialogFragment.newInstance(preference)
                "prefSounds" -> LaneDialogFragment.newInstance(preference)
                "prefARElements" -> VehicleDialogFragment.newInstance(preference)
                else -> return
            }
            f.setTargetFragment(this, 0)
            f.show(fragmentManager!!, "android.support.v7.preference.PreferenceFragment.DIALOG")
        } else if (fragmentManager!!.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") == null) {
            // The takisoft EditTextPreference is shown through the base class's displayDialog,
            // using its key.
            if (preference is EditTextPreference) {
                key = preference.getKey()
                displayDialog(EditTextPreferenceDialogFragmentCompat(), key)
                return
            } else if (SettingsFragmentBase.dialogFragmentMap.containsKey(preference.javaClass)) {
                try {
                    val dialogFragment = SettingsFragmentBase.dialogFragmentMap[preference.javaClass]!!.newInstance()
                    key = preference.getKey()
                    displayDialog(dialogFragment, key)
                    return
                } catch (e1: InstantiationException) {
                    e1.printStackTrace()
                    return
                } catch (e1: IllegalAccessException) {
                    e1.printStackTrace()
                    return
                }
            }
            // The hosting activity may take over the dialog; a true result ends handling here.
            if ((activity as? androidx.preference.PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback)?.onPreferenceDisplayDialog(this, preference) == true) {
                return
            }
            // Checked again because the activity callback may have shown a dialog itself.
            if (fragmentManager!!.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null) {
                return
            }
            // Each standard type gets its matching dialog fragment, with the preference key passed
            // as the "key" argument. Any other type throws.
            if (preference is androidx.preference.EditTextPreference) {
                key = preference.key
                f = EditTextPreferenceDialogFragmentCompat()
                val args = Bundle(1)
                args.putString("key", key)
                f.arguments = args
            } else if (preference is ListPreference) {
                key = preference.key
                f = ListPreferenceDialogFragmentCompat()
                val args = Bundle(1)
                args.putString("key", key)
                f.arguments = args
            } else {
                if (preference !is MultiSelectListPreference) {
                    throw java.lang.IllegalArgumentException("Tried to display dialog for unknown preference type. Did you forget to override onDisplayPreferenceDialog()?")
                }
                key = preference.key
                f = MultiSelectListPreferenceDialogFragmentCompat()
                val args = Bundle(1)
                args.putString("key", key)
                f.arguments = args
            }
            // The dialog finds its preference by the "key" argument through this target fragment.
            f.setTargetFragment(this, 0)
            f.show(fragmentManager!!, "androidx.preference.PreferenceFragment.DIALOG")
        }
    }

    /**
     * Fills a list preference with the preview resolutions of the camera chosen in Preferences.
     * The camera is released right after its parameters are read. Each entry is also its value, so
     * the stored value equals the displayed text.
     */
    fun populateResolutionList(preference: ListPreference) {
        val camera = Camera.open(Preferences.getCameraId())
        val parameters = camera.parameters
        val previewSizes = parameters.supportedPreviewSizes
        camera.release()
        val resolutions = AppUtils.getSupportedResolutions(previewSizes)
        val entries = resolutions.toTypedArray()
        preference.entries = entries
        preference.entryValues = entries
    }

    /**
     * On API 21 and above the resource id is set directly. Below that, the drawable is loaded
     * through AppCompatResources, drawn into an ARGB_8888 bitmap at its intrinsic size, and the
     * drawable is then set as the icon.
     */
    fun setPreferenceIcon(key: String, drawableRes: Int) {
        if (Build.VERSION.SDK_INT >= 21) {
            findPreference(key).setIcon(drawableRes)
        } else {
            val drawable = AppCompatResources.getDrawable(context!!, drawableRes)
            val bitmap = Bitmap.createBitmap(
                drawable!!.intrinsicWidth,
                drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            findPreference(key).icon = drawable
        }
    }
}
