/*
 * Speaks road-sign announcements through Android TextToSpeech, preferring the Google engine and
 * falling back to the device default engine in English. The constructor starts TTS on the Google
 * package, records whether that engine is installed, builds an English-only Resources view and
 * picks "ru" or "en" from the system locale. onInit later applies the matching locale or rebuilds
 * TTS on the default engine. announceSign turns a sign type into text and speaks it on the main
 * thread through SpeakResultRunnable. It then marks the type in signSpoken until a delayed
 * SignResetTask clears it, so the same sign is not repeated within the configured interval.
 */
package app.detect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;

import app.util.AppUtils;
import app.util.Preferences;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class TtsManager implements TextToSpeech.OnInitListener {

    public final Activity activity;
    public boolean fallbackUsed;
    public boolean googleTtsAvailable;
    public boolean installPrompted;
    public String language;
    public Locale locale;
    public final Resources englishResources;
    /**
     * One flag per sign type, set while that type is in its repeat window; announceSign only
     * indexes 0 to 5, since other types return earlier.
     */
    public final boolean[] signSpoken;
    public TextToSpeech tts;
    /**
     * Current speed, read by announceSign for the not-moving check and the speed-limit wording;
     * nothing in this class assigns it.
     */
    public double speed;

    public TtsManager(Activity activity) {
        if (activity == null) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            throw null;
        }
        this.activity = activity;
        this.language = "en";
        new HashMap<>();
        this.signSpoken = new boolean[]{false, false, false, false, false, false, false, false, false};
        Context appContext = App.getContext();
        // Passing this as the listener makes onInit run once the engine has finished starting.
        tts = new TextToSpeech(appContext, this, "com.google.android.tts");
        
        // googleTtsAvailable is decided here from the installed engine list, before onInit runs;
        // onInit uses it to choose between keeping this engine and switching to the fallback.
        Iterator<TextToSpeech.EngineInfo> iterator = tts.getEngines().iterator();
        while (iterator.hasNext()) {
            TextToSpeech.EngineInfo engine = iterator.next();
            if (Intrinsics.areEqual(engine.name, "com.google.android.tts")) {
                this.googleTtsAvailable = true;
                break;
            }
        }
        
        Resources appResources = App.getContext().getResources();
        Intrinsics.checkNotNullExpressionValue(appResources, "App.context.resources");
        Configuration config = appResources.getConfiguration();
        // A copy of the current configuration with only the locale changed, so englishResources
        // resolves strings in English whatever the device language is.
        Configuration englishConfig = new Configuration(config);
        englishConfig.setLocale(Locale.ENGLISH);
        
        Context configContext = App.getContext().createConfigurationContext(englishConfig);
        Intrinsics.checkNotNullExpressionValue(configContext, "localizedContext");
        Resources englishResources = configContext.getResources();
        Intrinsics.checkNotNullExpressionValue(englishResources, "localizedContext.resources");
        this.englishResources = englishResources;
        
        Locale currentLocale = AppUtils.getSystemLocale();
        Locale englishLocale = Locale.ENGLISH;
        Intrinsics.checkNotNullExpressionValue(englishLocale, "Locale.ENGLISH");
        // Starts as English; onInit replaces it with the chosen language only when the Google
        // engine is kept.
        this.locale = englishLocale;
        
        Intrinsics.checkNotNullExpressionValue(currentLocale, "locale");
        String currentLanguage = currentLocale.getLanguage();
        String russianLanguage = new Locale("ru").getLanguage();
        // Only Russian changes the language; every other system language keeps "en".
        if (Intrinsics.areEqual(currentLanguage, russianLanguage)) {
            this.language = "ru";
        }
    }

    /**
     * Returns the string in the app's current language when the Google engine is in use, and the
     * English version otherwise, matching the English voice that the fallback in onInit sets.
     */
    public final String getLocalizedString(int resId) {
        String text;
        if (this.googleTtsAvailable) {
            text = AppUtils.getString(resId);
            Intrinsics.checkNotNullExpressionValue(text, "Utils.getString(id)");
        } else {
            text = this.englishResources.getString(resId);
            Intrinsics.checkNotNullExpressionValue(text, "resourcesEng.getString(id)");
        }
        return text;
    }

    /**
     * Any Exception thrown by shutdown is caught and ignored, so this call does not pass it on.
     */
    public final void shutdownTts() {
        try {
            tts.shutdown();
        } catch (Exception ignored) {
        }
    }

    public final void announceSign(final int signType, int speedLimit) {
        // Nothing is said unless both the voice assistant and sign sounds are enabled in
        // preferences; with the not-moving option on, speeds below 3 also stay silent.
        if (Preferences.isVoiceAssistant() && Preferences.isSoundSign()) {
            if (Preferences.isSoundNotMoving() && this.speed < 3) {
                return;
            }
            // Holder handed to SpeakResultRunnable, which receives the final text through its
            // element field.
            final Ref.ObjectRef signText = new Ref.ObjectRef();
            String text = null;
            switch (signType) {
                case 0:
                    text = getLocalizedString(R.string.sign_cross);
                    break;
                case 1:
                    text = getLocalizedString(R.string.sign_main);
                    break;
                case 2:
                    text = getLocalizedString(R.string.sign_yield);
                    break;
                case 3:
                    text = getLocalizedString(R.string.sign_stop);
                    break;
                case 4:
                    // Example: a limit of 60 at speed 72 picks low_speed, giving "<low_speed> 60
                    // <kilometers>"; at speed 50 the sign_speed wording is used instead.
                    if (speedLimit > 0) {
                        String speedKey;
                        if (this.speed > speedLimit) {
                            speedKey = getLocalizedString(R.string.low_speed);
                        } else {
                            speedKey = getLocalizedString(R.string.sign_speed);
                        }
                        text = new StringBuilder()
                                .append(speedKey)
                                .append(' ')
                                .append(speedLimit)
                                .append(' ')
                                .append(getLocalizedString(R.string.kilometers))
                                .toString();
                    }
                    break;
                case 5:
                    text = getLocalizedString(R.string.sign_main_end);
                    break;
                // Unknown sign types return here, before signSpoken is indexed.
                default:
                    return;
            }
            
            // A speed limit of zero or less gives no text, and nothing is announced.
            if (text == null) {
                return;
            }
            signText.element = text;
            // A type that is already flagged is dropped, not queued, until its SignResetTask runs.
            if (!signSpoken[signType]) {
                signSpoken[signType] = true;
                AppUtils.postOnMainThread(new SpeakResultRunnable(this, signText));
                // The flag is cleared after the configured repeat delay, which opens the window
                // for the next announcement of this type.
                AppUtils.postOnMainThreadDelayed(new SignResetTask(this, signType), Preferences.getRepeatVoiceMs());
            }
        }
    }

    /**
     * Speaks any given text on the main thread, without the preference checks or repeat flags that
     * announceSign applies.
     */
    public final void speak(String str) {
        AppUtils.postOnMainThread(new SpeakRunnable(this, str));
    }

    @Override
    public void onInit(int status) {
        // On the first callback without the Google engine, TTS is shut down and rebuilt on the
        // default engine.
        // fallbackUsed makes the second callback skip straight to setLanguage.
        if (!fallbackUsed) {
            if (!googleTtsAvailable) {
                Locale locale = Locale.ENGLISH;
                Intrinsics.checkNotNullExpressionValue(locale, "Locale.ENGLISH");
                String lang = locale.getLanguage();
                this.locale = new Locale(lang);
                fallbackUsed = true;
                tts.shutdown();
                tts = new TextToSpeech(App.getContext(), this);
                return;
            }
            googleTtsAvailable = true;
            // Applies the "en" or "ru" choice made in the constructor.
            this.locale = new Locale(language);
        }
        // Any status other than SUCCESS skips language setup.
        if (status == TextToSpeech.SUCCESS) {
            // On the fallback path this sets English; on the Google path it sets the chosen
            // language.
            int result = tts.setLanguage(locale);
            // installPrompted limits the install prompt to once per instance.
            if ((result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) && !installPrompted) {
                installPrompted = true;
                Intent intent = new Intent();
                intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
                // The result comes back to the activity's onActivityResult under request code 56.
                activity.startActivityForResult(intent, 56);
            }
        }
    }
}
