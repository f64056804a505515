/*
 * Resets a main-screen play icon when its clip finishes. The symbol, sentence and word play icons
 * held by the main screen, compared by identity, get the accent image; any other icon gets the dd
 * image, which matches the pause choice made at start.
 */
package app.phonetic.player;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticMain;

public class MainCompletionListener implements MediaPlayer.OnCompletionListener
{
    public final PhoneticMain main;
    public final ImageView icon;
    public MainCompletionListener(PhoneticMain main, ImageView icon) {
        this.main = main;
        this.icon = icon;
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (main.destroyed) return;
        this.icon.setImageResource((this.icon == main.symbolPlayIcon || this.icon == main.sentencePlayIcon || this.icon == main.wordPlayIcon) ? R.drawable.ic_play_accent : R.drawable.ic_playdd);
    }
}
