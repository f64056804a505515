/*
 * Resets the follow screen's player after a playback error. It returns the icon that the prepared
 * listener marked as playing to its play image, then clears that mark so a later error leaves the
 * view alone.
 */
package app.phonetic.player;

import android.media.MediaPlayer;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticFollow;

public class FollowErrorListener implements MediaPlayer.OnErrorListener
{
    public final PhoneticFollow follow;
    public FollowErrorListener(PhoneticFollow follow) {
        this.follow = follow;
    }
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (follow.destroyed) return false;
        mediaPlayer.reset();
        if(follow.playingIcon != null) {
            follow.playingIcon.setImageResource(follow.playingIcon.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);//用id作判断
            follow.playingIcon = null;
        }
        // Returning false makes MediaPlayer call its completion listener as well.
        return false;
    }
}
