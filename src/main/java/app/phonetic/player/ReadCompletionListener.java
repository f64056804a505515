/*
 * Ends playback of one read-aloud row, unless the read screen is destroyed. The icon returns to
 * the dd play image, the row's playing flag is cleared, and the read adapter is told to redraw the
 * list from that cleared flag.
 */
package app.phonetic.player;

import android.media.MediaPlayer;
import android.widget.ImageView;

import app.common.core.model.PhoneticItem;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticRead;

public class ReadCompletionListener implements MediaPlayer.OnCompletionListener
{
    public final PhoneticRead read;
    public final ImageView icon;
    public final PhoneticItem item;
    public ReadCompletionListener(PhoneticRead read, ImageView icon, PhoneticItem item) {
        this.read = read;
        this.icon = icon;
        this.item = item;
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (read.destroyed) return;
        this.icon.setImageResource(R.drawable.ic_playdd);
        this.item.playing = false;
        this.read.adapter.notifyDataSetChanged();
    }
}
