/*
 * Starts read-aloud playback as soon as the player is prepared and swaps the given icon to the dd
 * pause image, which the completion listener later replaces.
 */
package app.phonetic.player;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticRead;

public class ReadPreparedListener implements MediaPlayer.OnPreparedListener
{
    public final ImageView icon;
    public ReadPreparedListener(PhoneticRead read, final ImageView icon) {
        this.icon = icon;
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        this.icon.setImageResource(R.drawable.ic_pausedd);
    }
}
