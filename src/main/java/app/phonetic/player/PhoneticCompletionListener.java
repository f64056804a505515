/*
 * Turns an exercise play icon back to the accent play image when playback ends. Once the exercise
 * screen is destroyed, the callback does nothing, so no view of a closed screen is updated.
 */
package app.phonetic.player;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticExercise;

public class PhoneticCompletionListener implements MediaPlayer.OnCompletionListener
{
    public final PhoneticExercise  outer;
    public final ImageView         icon;
    public PhoneticCompletionListener(PhoneticExercise outer, ImageView icon) {
        this.outer = outer;
        this.icon = icon;
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (outer.destroyed) return;
        this.icon.setImageResource(R.drawable.ic_play_accent);
    }
}
