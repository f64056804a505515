/*
 * Resets the main screen's player after a playback error; returning false lets MediaPlayer also
 * call the completion listener.
 */
package app.phonetic.player;

import android.media.MediaPlayer;

import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticMain;

public class MainErrorListener implements MediaPlayer.OnErrorListener
{
    public MainErrorListener(PhoneticMain main) {}
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        mediaPlayer.reset();
        return false;
    }
}
