/*
 * Gives static access to the app's default SharedPreferences, opened once in a static initializer,
 * through typed getters and setters for each setting. Many numeric settings are stored as text,
 * parsed on every read, and scaled into milliseconds or bytes. Outside getRecordMaxMillis, a
 * non-numeric stored value makes those parses throw NumberFormatException. getRecordDir and
 * chooseRecordResolution also write back the value they settle on, so later calls return it
 * directly.
 */
package app.util;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lorsabex.ugvassistant.App;

import java.io.File;
import java.util.List;

public class Preferences {
    /**
     * Shared by every static method. It is assigned when the class loads, so App.getContext() must
     * already return a usable context at that point.
     */
    public static SharedPreferences prefs;

    static {
        prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    public static boolean getPrefBoolean(String pref, boolean defaultVal) {
        return prefs.getBoolean(pref, defaultVal);
    }

    public static int getPrefInt(String pref, int defaultVal) {
        return prefs.getInt(pref, defaultVal);
    }

    public static String getPrefString(String pref, String defaultVal) {
        return prefs.getString(pref, defaultVal);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * straight after a put sees the new value.
     */
    public static void putBoolean(String pref, boolean value) {
        prefs.edit().putBoolean(pref, value).apply();
    }

    public static void putString(String pref, String value) {
        prefs.edit().putString(pref, value).apply();
    }

    /**
     * Returns true on the first call only. The default is true, and when the key is absent it is
     * then stored as false, so later calls read false. When the key already exists, its stored
     * value is returned and nothing is written.
     */
    public static boolean isGpsFirstClick() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        boolean prefGpsFirstClick = getPrefBoolean("prefGpsFirstClick", true);
        if (!defaultSharedPreferences.contains("prefGpsFirstClick")) {
            defaultSharedPreferences.edit().putBoolean("prefGpsFirstClick", false).apply();
        }
        return prefGpsFirstClick;
    }

    public static void setFirstRun(boolean firstRun) {
        putBoolean("firstrun", firstRun);
    }

    /**
     * Reads true until setFirstRun stores a value.
     */
    public static boolean isFirstRun() {
        return getPrefBoolean("firstrun", true);
    }

    public static boolean isCameraSetup() {
        return getPrefBoolean("prefCameraSetup", true);
    }

    // Fixed off; not backed by a stored preference.
    public static boolean isFeatureEnabled() {
        return false;
    }

    public static long getRecordMinCardSize() {
        // The value is stored as megabytes in text. The default "60" gives 60 × 1024 × 1024 =
        // 62,914,560 bytes, computed in long arithmetic because parseLong returns a long.
        return Long.parseLong(getPrefString("prefRecordMinCardSize", "60")) * 1024 * 1024;
    }

    public static void setAssistWarning(boolean v) {
        putBoolean("prefAssistWarning", v);
    }

    public static boolean isVoiceAssistant() {
        return getPrefBoolean("prefVoiceAssistant", true);
    }

    public static void setVoiceAssistant(boolean v) {
        putBoolean("prefVoiceAssistant", v);
    }

    public static double getBrakingDistance() {
        // The value is stored as an int in tenths. The default 50 gives 5.0, and a stored 37 gives
        // 3.7.
        return getPrefInt("prefBrakingDistance", 50) / 10.0d;
    }

    public static void setDistanceCtrl(boolean v) {
        putBoolean("prefDistanceCtrl", v);
    }

    public static boolean isDistanceCtrl() {
        return getPrefBoolean("prefDistanceCtrl", false);
    }

    public static void setDonatePopup(boolean v) {
        putBoolean("donatePopup", v);
    }

    public static boolean isDonatePopup() {
        return getPrefBoolean("donatePopup", true);
    }

    public static void setEnLoc(boolean v) {
        putBoolean("prefEnLoc", v);
    }

    public static boolean isEnLoc() {
        return getPrefBoolean("prefEnLoc", false);
    }

    public static boolean isEnLocDisp() {
        return getPrefBoolean("prefEnLocDisp", false);
    }

    public static void setEnSpeed(boolean v) {
        putBoolean("prefEnSpeed", v);
    }

    public static boolean isEnSpeed() {
        return getPrefBoolean("prefEnSpeed", true);
    }

    public static void setEnTime(boolean v) {
        putBoolean("prefEnTime", v);
    }

    public static boolean isEnTime() {
        return getPrefBoolean("prefEnTime", true);
    }

    public static boolean isFragmentRecording() {
        return getPrefBoolean("prefFragmentRecording", false);
    }

    public static void setGpsSpeed(boolean v) {
        putBoolean("prefGpsSpeed", v);
    }

    public static boolean isGpsSpeed() {
        return getPrefBoolean("prefGpsSpeed", false);
    }

    public static boolean isGpsAccuracy() {
        return getPrefBoolean("prefGpsAccuracy", false);
    }

    public static void setGpsAccuracy(boolean v) {
        putBoolean("prefGpsAccuracy", v);
    }

    public static void setLanes(boolean v) {
        putBoolean("prefLanes", v);
    }

    public static boolean isLanes() {
        return getPrefBoolean("prefLanes", false);
    }

    public static boolean isMphUnits() {
        return getPrefBoolean("prefMphUnits", false);
    }

    public static void setRecordAudio(boolean v) {
        putBoolean("prefRecordAudio", v);
    }

    public static boolean isRecordAudio() {
        return getPrefBoolean("prefRecordAudio", true);
    }

    public static boolean isRecordAutoRemove() {
        return getPrefBoolean("prefRecordAutoRemove", false);
    }

    public static boolean isRecordAugmentedReality() {
        return getPrefBoolean("prefRecordAugmentedReality", false);
    }

    public static boolean isRecordIfMoving() {
        return getPrefBoolean("prefRecordIfMoving", false);
    }

    public static boolean isShowRects() {
        return getPrefBoolean("prefShowRects", false);
    }

    public static boolean isSignCrossEn() {
        return getPrefBoolean("prefSignCrossEn", true);
    }

    public static boolean isSignMainEn() {
        return getPrefBoolean("prefSignMainEn", true);
    }

    public static boolean isSignSpeedEn() {
        return getPrefBoolean("prefSignSpeedEn", true);
    }

    public static boolean isSignStopEn() {
        return getPrefBoolean("prefSignStopEn", true);
    }

    public static boolean isSignYieldEn() {
        return getPrefBoolean("prefSignYieldEn", true);
    }

    public static void setSignDetection(boolean v) {
        putBoolean("prefSignDetection", v);
    }

    public static boolean isSignDetection() {
        return getPrefBoolean("prefSignDetection", false);
    }

    public static boolean isSoundNotMoving() {
        return getPrefBoolean("prefSoundNotMoving", false);
    }

    public static boolean isAzimuth() {
        return getPrefBoolean("prefAzimuth", false);
    }

    public static void setCameraHeight(int value) {
        // The value is saved as text so that getCameraHeight can parse it back with
        // Integer.parseInt.
        putString("prefCameraHeight", String.valueOf(value));
    }

    public static int getCameraHeight() {
        // The default "110" is used until setCameraHeight stores a value.
        return Integer.parseInt(getPrefString("prefCameraHeight", "110"));
    }

    public static void setCarWidth(int value) {
        putString("prefCarWidth", String.valueOf(value));
    }

    public static int getCarWidth() {
        // The value is stored as text by setCarWidth and defaults to "180".
        return Integer.parseInt(getPrefString("prefCarWidth", "180"));
    }

    public static void setSoundLane(boolean value) {
        putBoolean("prefSoundLane", value);
    }

    public static boolean isSoundLane() {
        return getPrefBoolean("prefSoundLane", true);
    }

    public static void setARLane(boolean value) {
        putBoolean("prefARLane", value);
    }

    public static boolean isARLane() {
        return getPrefBoolean("prefARLane", true);
    }

    public static void setARrSign(boolean value) {
        putBoolean("prefARrSign", value);
    }

    public static boolean isARrSign() {
        return getPrefBoolean("prefARrSign", true);
    }

    public static void setSoundSign(boolean value) {
        putBoolean("prefSoundSign", value);
    }

    public static boolean isSoundSign() {
        return getPrefBoolean("prefSoundSign", true);
    }

    public static void setSoundVehicle(boolean value) {
        putBoolean("prefSoundVehicle", value);
    }

    public static boolean isSoundVehicle() {
        return getPrefBoolean("prefSoundVehicle", true);
    }

    public static void setARVehicle(boolean value) {
        putBoolean("prefARVehicle", value);
    }

    public static boolean isARVehicle() {
        return getPrefBoolean("prefARVehicle", true);
    }

    /**
     * The value is multiplied by 3,600,000, so it is read as hours. The default "4" gives
     * 14,400,000 ms. Stored values of 597 or more exceed the int range and wrap, because 597 ×
     * 3,600,000 = 2,149,200,000.
     */
    public static int getRecordMaxMillis() {
        try {
            return Integer.parseInt(getPrefString("prefRecordMaxSec", "4")) * 3600000;
        } catch (NumberFormatException e) {
            putString("prefRecordMaxSec", "24");
            return 86400000;
        }
    }

    public static long getRecordMaxSize() {
        // The value is in megabytes. The default 10000 gives 10,485,760,000 bytes, which needs the
        // long arithmetic.
        return Long.parseLong(getPrefString("prefRecordMaxSize", "10000")) * 1024 * 1024;
    }

    public static long getVideoSpace() {
        // The value is in gigabytes. The default 100 gives 100 × 1024³ = 107,374,182,400 bytes.
        return Long.parseLong(getPrefString("prefVideoSpace", "100")) * 1024 * 1024 * 1024;
    }

    public static int getVideoCount() {
        return Integer.parseInt(getPrefString("prefVideoCount", "5000"));
    }

    public static void setRecordPath(String path) {
        putString("prefRecordPath", path);
    }

    public static void setSafeZoneSound(int selectedItemId) {
        // Stored as an int, unlike most numeric settings here. getSafeZoneSound reads it back, and
        // BeepPlayer maps it to a sound resource.
        prefs.edit().putInt("prefSafeZoneSound", selectedItemId).apply();
    }

    public static int getSafeZoneSound() {
        return getPrefInt("prefSafeZoneSound", 0);
    }

    public static int getRepeatVoiceMs() {
        // Stored in seconds as an int. The default 6 gives 6000 ms.
        return getPrefInt("prefRepeatVoice", 6) * 1000;
    }

    public static int getCameraId() {
        return getPrefInt("prefCameraId", 0);
    }

    public static String getRecordRes() {
        return getPrefString("prefRecordRes", "");
    }

    public static int getFragmentLengthMs() {
        // Converts minutes to milliseconds. The default "10" gives 600,000 ms, while
        // getFragmentLength returns the same stored value unscaled.
        return Integer.parseInt(getPrefString("prefFragmentLength", "10")) * 60000;
    }

    public static int getFragmentLength() {
        return Integer.parseInt(getPrefString("prefFragmentLength", "10"));
    }

    public static int getRecordBitrate() {
        return Integer.parseInt(getPrefString("prefRecordBitrate", "7000000"));
    }

    public static boolean isAssistOn() {
        return getPrefBoolean("prefAssistOn", false);
    }

    public static boolean isAssistWarning() {
        return getPrefBoolean("prefAssistWarning", true);
    }

    public static boolean isFocusModeVideo() {
        return getPrefBoolean("prefFocusModeVideo", true);
    }

    // Fixed off; not backed by a stored preference.
    public static boolean isOptionEnabled() {
        return false;
    }

    public static int getOrientation() {
        return Integer.parseInt(getPrefString("prefOrientation", "0"));
    }

    /**
     * Returns the recording folder path. It creates the folder when needed and makes sure the path
     * contains a "UGV Videos" folder, saving any changed path.
     */
    public static String getRecordDir() {
        // The fallback is a "UGV Videos" folder directly under the external storage root.
        String defaultDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "UGV Videos";
        String path = getPrefString("prefRecordPath", defaultDir);
        File recordDir = new File(path);
        // If the stored folder is missing and mkdir cannot create it, the default folder is used
        // instead. mkdir creates only the last path element, so a stored path whose parent is gone
        // also falls back.
        if (!recordDir.exists() && !recordDir.mkdir()) {
            recordDir = new File(defaultDir);
            if (!recordDir.exists()) {
                recordDir.mkdir();
            }
            path = defaultDir;
        }
        // A path without "UGV Videos" anywhere gets that folder appended and saved, so the next
        // call returns it unchanged. For example, "/sdcard/Movies" becomes "/sdcard/Movies/UGV
        // Videos".
        if (!path.contains("UGV Videos")) {
            path = new StringBuilder(path).append(File.separator).append("UGV Videos").toString();
            setRecordPath(path);
            File newRecordDir = new File(path);
            if (!newRecordDir.exists()) {
                newRecordDir.mkdir();
            }
            if (recordDir.exists()) {
                // Only files accepted by AppUtils.recordingFilter in the previous folder are
                // moved. A null or empty listing skips the move.
                File[] oldRecordings = recordDir.listFiles(AppUtils.recordingFilter);
                if (oldRecordings != null && oldRecordings.length > 0) {
                    // Move existing recordings into the new folder in the background.
                    new Thread(() -> {
                        for (File oldRecording : oldRecordings) {
                            try {
                                oldRecording.renameTo(new File(newRecordDir, oldRecording.getName()));
                            } catch (SecurityException e) {
                                // Skip files that cannot be moved.
                            }
                        }
                    }).start();
                }
            }
        }
        return path;
    }

    /**
     * Keeps the stored resolution if the given list contains it. Otherwise it prefers 1280x720,
     * then 1920x1080, then the last entry of the list, and stores whichever it picks. For example,
     * the list [640x480, 1920x1080] with no matching stored value yields and saves 1920x1080. An
     * empty list reaches recordSizes.get(-1), which throws IndexOutOfBoundsException.
     */
    public static String chooseRecordResolution(List<String> recordSizes) {
        String recordRes = getRecordRes();
        if (recordSizes.contains(recordRes)) {
            return recordRes;
        }
        String defaultRes = "1280x720";
        if (!recordSizes.contains(defaultRes)) {
            if (recordSizes.contains("1920x1080")) {
                putString("prefRecordRes", "1920x1080");
                return "1920x1080";
            }
            defaultRes = recordSizes.get(recordSizes.size() - 1);
        }
        putString("prefRecordRes", defaultRes);
        return defaultRes;
    }
}
