package app.word.playback;

import com.nordetor.mjxxyytbx.columns.word.WordMain;

import java.io.File;
import java.io.FileInputStream;

/**
 * 播放声音任务类
 */
public class AudioPlaybackTask implements Runnable {
    /**
     * 单词识记页面实例
     */
    public final WordMain main;

    /**
     * 要播放的文件
     */
    public final File file;

    /**
     * 播放失败时触发的回调
     */
    public final WordMain.CompletionCallback callback;

    /**
     * 构造方法
     * @param main 单词识记页面实例
     * @param file 要播放的文件
     * @param callback 播放失败时触发的回调
     */
    public AudioPlaybackTask(final WordMain main, final File file, final WordMain.CompletionCallback callback) {
        this.main = main;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The stream is closed when the try ends; the player keeps its own copy of the descriptor.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            // A playing clip is stopped first. reset() then returns the player to idle, so a new
            // source can be set.
            if (main.mediaPlayer.isPlaying()) {
                main.mediaPlayer.stop();
            }
            main.mediaPlayer.reset();
            // The source is given as the stream's file descriptor, not a path.
            main.mediaPlayer.setDataSource(inputStream.getFD());
            main.mediaPlayer.prepare();
            main.mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing file, goes to onComplete. The callback is used
            // only on failure.
            callback.onComplete();
        }
    }
}
