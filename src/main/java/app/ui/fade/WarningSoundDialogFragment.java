package app.ui.fade;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;
import androidx.preference.Preference;

import app.util.Preferences;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.R;

import java.util.HashMap;

public final class WarningSoundDialogFragment extends a.o.n
{
    @Override
    public void D()
    {
        super.D();
        if (viewCache != null)
        {
            viewCache.clear();
        }
    }

    /**
     * Stops any earlier preview first, so previews never overlap.
     */
    public static final void playSound(final WarningSoundDialogFragment fragment, final int resource)
    {
        fragment.stopSound();

        final App.Companion companion = App.companion;
        final Context context = App.Companion.getAppContext();
        // MediaPlayer.create returns null when the resource cannot be prepared, and in that case
        // start is skipped.
        fragment.player = MediaPlayer.create(context, resource);
        if (fragment.player != null)
        {
            fragment.player.start();
        }
    }

    @Override
    public void a(final a.b.a.l.a_2 builder)
    {
        final String[] sounds = {a(R.string.warning_sound_1), a(R.string.warning_sound_2), a(R.string.warning_sound_3),
                a(R.string.warning_sound_4), a(R.string.warning_sound_5), a(R.string.warning_sound_6)};
        // A shared holder lets the selection listener and the OK listener see the same index.
        final d.d.b.f_2 selected = new d.d.b.f_2();
        selected.a = Preferences.getSafeZoneSound();

        if (builder != null)
        {
            // Show the sounds as a single-choice list with the stored sound checked
            final int checkedItem = selected.a;
            final WarningSoundSelectListener listener = new WarningSoundSelectListener(this, selected);
            final AlertController.a_2 params = builder.a_5;
            params.v = sounds;
            params.x = listener;
            // The stored sound index preselects its row. Its order must match the sounds array.
            params.I = checkedItem;
            params.H = true;
        }

        if (builder != null)
        {
            builder.b(android.R.string.ok, new WarningSoundConfirmListener(selected));
        }
    }

    @Override
    public final void d(final boolean positiveResult)
    {
        // Ends any preview whatever positiveResult is.
        stopSound();
    }

    /**
     * Runs pause, stop, reset and release in that order. Each step re-checks player, and pause
     * runs only while playing.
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
            d.d.b.d_2.a("preference");
            throw null;
        }
        final WarningSoundDialogFragment fragment = new WarningSoundDialogFragment();
        final Bundle bundle = new Bundle(1);
        bundle.putString("key", preference.r());
        fragment.e(bundle);
        return fragment;
    }

    public MediaPlayer player;
    public HashMap viewCache;
}
