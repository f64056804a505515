/*
 * Starts follow-reading playback as soon as the player is prepared and switches the tapped icon to
 * its pause image. Storing the icon in follow.playingIcon is what lets the error listener find and
 * reset it later; with a null icon, the audio plays and no icon changes.
 */
package app.phonetic.player;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticFollow;

public class FollowPreparedListener implements MediaPlayer.OnPreparedListener
{
    public final PhoneticFollow follow;
    public final ImageView icon;
    public FollowPreparedListener(PhoneticFollow follow, final ImageView icon) {
        this.follow = follow;
        this.icon = icon;
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        if(this.icon != null) {
            follow.playingIcon = this.icon;
            this.icon.setImageResource(this.icon.getId() == R.id.hf_iv ? R.drawable.ic_pausedd : R.drawable.ic_pause_accent);//用id作判断
        }
    }
}
