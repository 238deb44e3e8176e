/*
 * Loads the beep sound picked by the safe-zone sound preference into a MediaPlayer when
 * constructed, and records when that player reports it is prepared. The sound is chosen once per
 * instance, so a changed preference only applies to a BeepPlayer created afterwards.
 */
package app.util;

import android.media.MediaPlayer;

import com.lorsabex.ugvassistant.App;
import com.lorsabex.ugvassistant.R;

public final class BeepPlayer implements MediaPlayer.OnPreparedListener {
    /**
     * Set to true only by onPrepared; it starts false.
     */
    public boolean prepared;
    public final MediaPlayer player;

    @Override // android.media.MediaPlayer.OnPreparedListener
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
    }

    public BeepPlayer() {
        int id;
        // Stored values 1 to 5 select beep_2 to beep_6. Zero, which is the default, and any other
        // value fall back to beep_1. For example, a stored 3 selects beep_4.
        switch (Preferences.getSafeZoneSound()) {
            case 1:
                id = R.raw.beep_2;
                break;
            case 2:
                id = R.raw.beep_3;
                break;
            case 3:
                id = R.raw.beep_4;
                break;
            case 4:
                id = R.raw.beep_5;
                break;
            case 5:
                id = R.raw.beep_6;
                break;
            default:
                id = R.raw.beep_1;
                break;
        }
        player = MediaPlayer.create(App.getContext(), id);
        player.setOnPreparedListener(this);
    }
}
