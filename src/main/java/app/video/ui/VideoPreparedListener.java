/*
 * Runs once the video is prepared. It sizes the custom video view to the media, starts playback
 * and jumps to any saved position. It then schedules the controls to hide after five seconds and
 * shows the duration. Last, it starts a timer that sends message 1 to the page's handler every
 * second, from the start, until the page is finishing or destroyed.
 */
package app.video.ui;

import android.media.MediaPlayer;

import com.nordetor.mjxxyytbx.columns.video.FilmPlayOnActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频准备监听器类，需要修改视频播放页面
 */
public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    /**
     * 对所属视频播放页面的引用
     */
    public final FilmPlayOnActivity activity;
    /**
     * The timer of the last preparation: a new preparation cancels it, and it cancels itself once
     * the page is finishing.
     */
    public Timer timer;

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        activity.videoView.setVideoWidth(mediaPlayer.getVideoWidth());
        activity.videoView.setVideoHeight(mediaPlayer.getVideoHeight());
        activity.videoView.start();
        int seekPosition = activity.seekPosition;
        // A seekPosition of 0 means play from the beginning; any other value jumps there after
        // start.
        if (seekPosition != 0) {
            activity.videoView.seekTo(seekPosition);
        }
        // The pending hide is removed before it is posted, so repeated preparations restart the
        // 5000 ms delay instead of stacking hides.
        activity.handler.removeCallbacks(activity.hideControlsRunnable);
        activity.handler.postDelayed(activity.hideControlsRunnable, 5000);
        activity.durationText.setText(activity.formatTime(activity.videoView.getDuration()));
        // 每秒向处理器发送一次消息1
        if (timer != null) {
            timer.cancel();
        }
        final Timer current = timer = new Timer();
        current.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task cancels the local timer it captured, not the field. That way an older
                // task that stops never cancels a newer timer.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    current.cancel();
                    return;
                }
                activity.handler.sendEmptyMessage(1);
            }
        }, 0, 1000);
    }

    /**
     * 视频准备监听器类的构造方法
     * @param activity 视频准备监听器类的所属Activity
     */
    public VideoPreparedListener(FilmPlayOnActivity activity) {
        this.activity = activity;
    }
}
