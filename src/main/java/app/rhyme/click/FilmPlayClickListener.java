package app.rhyme.click;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.nordetor.mjxxyytbx.columns.rhyme.rhymeMain;
import com.nordetor.mjxxyytbx.columns.video.FilmPlayOnActivity;

public class FilmPlayClickListener implements View.OnClickListener {
    // 引用外部类实例
    public final rhymeMain activity;
    public final String title;

    /**
     * 构造方法
     */
    public FilmPlayClickListener(rhymeMain act, String tle) {
        activity = act;
        title = tle;
    }

    /**
     * 响应点击
     */
    @Override
    public void onClick(View v) {
        // Taps are ignored while a player screen is already being opened, so repeated taps start
        // only one.
        if (activity.filmOpening) {
            return;
        }

        if(TextUtils.isEmpty(activity.videoView.videoPath)) {
            return;
        }

        // This is set only after the URL check, so a tap with no URL leaves the flag clear.
        activity.filmOpening = true;

        final Intent it = new Intent(activity.hostActivity, FilmPlayOnActivity.class);
        it.putExtra("title", title);
        it.putExtra("url", activity.videoView.videoPath);
        // The start time is sent only once playback has moved past 0.
        if (activity.videoView.getCurrentPosition() > 0) {
            it.putExtra("time", activity.videoView.getCurrentPosition());
        }
        // Request code 11 identifies this launch when its result comes back.
        activity.startActivityForResult(it, 11);
    }
}
