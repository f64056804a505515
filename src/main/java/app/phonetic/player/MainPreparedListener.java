/*
 * Starts main-screen playback once the player is prepared and turns the icon into a pause image.
 * The three play icons held by the main screen, compared by identity, get the accent pause image;
 * every other icon gets the dd one.
 */
package app.phonetic.player;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticMain;

public class MainPreparedListener implements MediaPlayer.OnPreparedListener
{
    public final PhoneticMain main;
    public final ImageView icon;
    public MainPreparedListener(PhoneticMain main, final ImageView icon) {
        this.main = main;
        this.icon = icon;
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        this.icon.setImageResource((this.icon == main.symbolPlayIcon || this.icon == main.sentencePlayIcon || this.icon == main.wordPlayIcon) ? R.drawable.ic_pause_accent : R.drawable.ic_pausedd);
    }
}
