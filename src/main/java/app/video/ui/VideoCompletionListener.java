/*
 * When the video reaches its end, the play button, time text and seek bar are reset to their
 * starting look. The playback page is then finished, so it closes after a single playthrough.
 */
package app.video.ui;

import android.media.MediaPlayer;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.video.FilmPlayOnActivity;

/**
 * 视频结束监听器类，需要修改视频播放页面
 */
public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    /**
     * 对所属视频播放页面的引用
     */
    public final FilmPlayOnActivity activity;

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        activity.playButton.setImageResource(R.drawable.video_btn_down);
        activity.currentTimeText.setText("00:00");
        activity.seekBar.setProgress(0);
        // finish comes last, after the controls show 00:00 and progress 0.
        activity.finish();
    }

    /**
     * 视频结束监听器类的构造方法
     * @param activity 视频结束监听器类的所属Activity
     */
    public VideoCompletionListener(FilmPlayOnActivity activity) {
        this.activity = activity;
    }
}
