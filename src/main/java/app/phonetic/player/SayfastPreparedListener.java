/*
 * Starts say-fast playback when the player is prepared and shows the dd pause image. It records
 * the icon as the screen's playing icon so that the error listener can restore it.
 */
package app.phonetic.player;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticSayfast;

public class SayfastPreparedListener implements MediaPlayer.OnPreparedListener
{
    public final PhoneticSayfast sayfast;
    public final ImageView icon;
    public SayfastPreparedListener(PhoneticSayfast sayfast, final ImageView icon) {
        this.sayfast = sayfast;
        this.icon = icon;
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        sayfast.playingIcon = this.icon;
        this.icon.setImageResource(R.drawable.ic_pausedd);
    }
}
