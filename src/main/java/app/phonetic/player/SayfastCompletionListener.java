/*
 * Returns a say-fast play icon to the dd play image once its clip ends, after the prepared
 * listener set it to pause. It does nothing if the say-fast screen is already destroyed.
 */
package app.phonetic.player;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticSayfast;

public class SayfastCompletionListener implements MediaPlayer.OnCompletionListener
{
    public final PhoneticSayfast sayfast;
    public final ImageView icon;
    public SayfastCompletionListener(PhoneticSayfast sayfast, ImageView icon) {
        this.sayfast = sayfast;
        this.icon = icon;
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (sayfast.destroyed) return;
        this.icon.setImageResource(R.drawable.ic_playdd);
    }
}
