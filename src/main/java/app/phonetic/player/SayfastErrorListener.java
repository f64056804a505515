/*
 * After a say-fast playback error, resets the player and restores the icon that the prepared
 * listener stored as playing: ic_playdd for the hf_iv view, ic_play_accent otherwise. It then
 * clears the mark; returning false lets MediaPlayer call the completion listener.
 */
package app.phonetic.player;

import android.media.MediaPlayer;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticSayfast;

public class SayfastErrorListener implements MediaPlayer.OnErrorListener
{
    public final PhoneticSayfast sayfast;
    public SayfastErrorListener(PhoneticSayfast sayfast) {
        this.sayfast = sayfast;
    }
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (sayfast.destroyed) return false;
        mediaPlayer.reset();
        if(sayfast.playingIcon != null) {
            sayfast.playingIcon.setImageResource(sayfast.playingIcon.getId() == R.id.hf_iv ? R.drawable.ic_playdd : R.drawable.ic_play_accent);//用id作判断
            sayfast.playingIcon = null;
        }
        return false;
    }
}
