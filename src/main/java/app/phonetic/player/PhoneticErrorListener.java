/*
 * After a playback error, resets the exercise screen's shared player and shows the accent play
 * icon again. Returning false makes MediaPlayer then call the completion listener.
 */
package app.phonetic.player;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticExercise;

public class PhoneticErrorListener implements MediaPlayer.OnErrorListener
{
    public final PhoneticExercise outer;
    public final ImageView icon;
    public PhoneticErrorListener(PhoneticExercise outer, ImageView icon) {
        this.outer = outer;
        this.icon = icon;
    }
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        outer.mediaPlayer.reset();
        this.icon.setImageResource(R.drawable.ic_play_accent);
        return false;
    }
}
