/*
 * Starts exercise playback once the player is prepared and shows the accent pause image on the
 * given icon. This is the counterpart of the play image that the completion and error listeners
 * restore.
 */
package app.phonetic.player;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticExercise;

public class PhoneticPreparedListener implements MediaPlayer.OnPreparedListener
{
    public final ImageView icon;
    public PhoneticPreparedListener(PhoneticExercise outer, final ImageView icon) {
        this.icon = icon;
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        this.icon.setImageResource(R.drawable.ic_pause_accent);
    }
}
