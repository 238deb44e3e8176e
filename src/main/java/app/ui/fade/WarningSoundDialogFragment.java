/*
 * Preference dialog for picking one of six warning sounds, playing a preview on each tap. The
 * stored index goes into an IntRef shared by two listeners: WarningSoundSelectListener updates it
 * and calls playSound, and WarningSoundConfirmListener saves it on OK. player holds the one
 * preview in use, and both playSound and closing the dialog stop it through stopSound first.
 */
package app.ui.fade;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;

import app.util.Preferences;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.R;

import java.util.HashMap;

public final class WarningSoundDialogFragment extends androidx.preference.PreferenceDialogFragmentCompat
{
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (viewCache != null)
        {
            viewCache.clear();
        }
    }

    public static final void playSound(final WarningSoundDialogFragment fragment, final int resource)
    {
        // Stops the previous preview first so two previews do not overlap.
        fragment.stopSound();

        final Context context = App.getContext();
        // create returns null if the sound cannot be set up, and then nothing plays.
        fragment.player = MediaPlayer.create(context, resource);
        if (fragment.player != null)
        {
            fragment.player.start();
        }
    }

    @Override
    public void onPrepareDialogBuilder(final AlertDialog.Builder builder)
    {
        // Row order here is the position WarningSoundSelectListener maps to beep_1 through beep_6.
        final String[] sounds = {getString(R.string.warning_sound_1), getString(R.string.warning_sound_2), getString(R.string.warning_sound_3),
                getString(R.string.warning_sound_4), getString(R.string.warning_sound_5), getString(R.string.warning_sound_6)};
        final kotlin.jvm.internal.Ref.IntRef selected = new kotlin.jvm.internal.Ref.IntRef();
        // This index is the row checked when the dialog opens.
        selected.element = Preferences.getSafeZoneSound();

        if (builder != null)
        {
            // Show the sounds as a single-choice list with the stored sound checked
            final int checkedItem = selected.element;
            // The listener gets this fragment so it can play previews through its player.
            final WarningSoundSelectListener listener = new WarningSoundSelectListener(this, selected);
            builder.setSingleChoiceItems(sounds, checkedItem, listener);
        }

        if (builder != null)
        {
            builder.setPositiveButton(android.R.string.ok, new WarningSoundConfirmListener(selected));
        }
    }

    @Override
    public final void onDialogClosed(final boolean positiveResult)
    {
        // Runs on OK and on cancel alike, so a preview stops when the dialog closes.
        stopSound();
    }

    /**
     * Takes the player through pause, stop, reset and release; an IllegalStateException is printed
     * and the remaining steps are skipped.
     */
    public final void stopSound()
    {
        // MediaPlayer throws IllegalStateException when called in an invalid state
        try
        {
            if (player != null && player.isPlaying())
            {
                player.pause();
            }

            if (player != null)
            {
                player.stop();
            }

            if (player != null)
            {
                player.reset();
            }

            if (player != null)
            {
                player.release();
            }
        }
        catch (final IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    public static final WarningSoundDialogFragment newInstance(final Preference preference)
    {
        if (preference == null)
        {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(preference, "preference");
            throw null;
        }
        final WarningSoundDialogFragment fragment = new WarningSoundDialogFragment();
        final Bundle bundle = new Bundle(1);
        bundle.putString("key", preference.getKey());
        fragment.setArguments(bundle);
        return fragment;
    }

    public MediaPlayer player;
    public HashMap viewCache;
}
