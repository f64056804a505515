/*
 * Plays an audio file through hbWordMain's shared player when run. If busy, the player is stopped;
 * it is then reset, given the file's descriptor, prepared and started. On success the callback is
 * not called here. Any exception along the way calls callback.onPlaybackDone at once.
 */
package app.ui.huiben;

import com.nordetor.mjxxyytbx.columns.huiben.hbWordMain;

import java.io.File;
import java.io.FileInputStream;

public class PlayFileTask implements Runnable {
    public final hbWordMain main;
    public final File file;
    public final hbWordMain.AudioCallback callback;

    public PlayFileTask(hbWordMain main, File file, hbWordMain.AudioCallback callback) {
        this.main = main;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            FileInputStream fis = new FileInputStream(file);
            if (main.player.isPlaying()) main.player.stop();
            main.player.reset();
            main.player.setDataSource(fis.getFD());
            main.player.prepare();
            main.player.start();
        } catch (Exception e) {
            // Any failure from opening through start ends the playback through the callback.
            e.printStackTrace();
            callback.onPlaybackDone();
        }
    }
}
