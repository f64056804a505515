/*
 * On a playback error for a read-aloud row, resets the player, clears the screen's current item
 * and the row's playing flag, then redraws the list. Returning false lets MediaPlayer call the
 * completion listener afterwards.
 */
package app.phonetic.player;

import android.media.MediaPlayer;

import app.common.core.model.PhoneticItem;

import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticRead;

public class ReadErrorListener implements MediaPlayer.OnErrorListener
{
    public final PhoneticRead read;
    public final PhoneticItem item;
    public ReadErrorListener(PhoneticRead read, PhoneticItem item) {
        this.read = read;
        this.item = item;
    }
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (read.destroyed) return false;
        mediaPlayer.reset();
        read.currentItem = null;
        this.item.playing = false;
        this.read.adapter.notifyDataSetChanged();
        return false;
    }
}
