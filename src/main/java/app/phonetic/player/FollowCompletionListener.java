/*
 * Puts a follow-reading play icon back to its play image when the clip ends, unless the follow
 * screen is already destroyed. A null icon is skipped; the hf_iv view gets ic_playdd and any other
 * view gets ic_play_accent.
 */
package app.phonetic.player;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticFollow;

public class FollowCompletionListener implements MediaPlayer.OnCompletionListener
{
    public final PhoneticFollow follow;
    public final ImageView icon;
    public FollowCompletionListener(PhoneticFollow follow, ImageView icon) {
        this.follow = follow;
        this.icon = icon;
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (follow.destroyed) return;
        if(this.icon != null)
            this.icon.setImageResource(this.icon.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);//用id作判断
    }
}
