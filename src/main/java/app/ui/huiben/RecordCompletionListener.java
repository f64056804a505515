/*
 * When the player finishes, marks the RecordItem as no longer playing and calls
 * notifyDataSetChanged so the RecordAdapter redraws its rows.
 */
package app.ui.huiben;

import android.media.MediaPlayer;

import app.common.core.model.RecordItem;

import com.nordetor.mjxxyytbx.columns.huiben.hbMain;

public class RecordCompletionListener implements MediaPlayer.OnCompletionListener {
    public final hbMain.RecordAdapter adapter;
    public final RecordItem item;

    public RecordCompletionListener(hbMain.RecordAdapter adapter, RecordItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        item.playing = false;
        adapter.notifyDataSetChanged();
    }
}
