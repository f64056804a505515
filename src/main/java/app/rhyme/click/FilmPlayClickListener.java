/*
 * Opens the full-screen player for the fragment's current video on click, passing the title, the
 * video path and, when past the start, the playback position. The fragment's filmOpening flag
 * blocks a second launch; this listener sets it but never clears it.
 */
package app.rhyme.click;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.nordetor.mjxxyytbx.columns.rhyme.rhymeMain;
import com.nordetor.mjxxyytbx.columns.video.FilmPlayOnActivity;

public class FilmPlayClickListener implements View.OnClickListener {
    // 引用外部类实例
    public final rhymeMain fragment;
    public final String title;

    /**
     * 构造方法
     */
    public FilmPlayClickListener(rhymeMain act, String tle) {
        fragment = act;
        title = tle;
    }

    /**
     * 响应点击
     */
    @Override
    public void onClick(View v) {
        // A launch is already under way, so a quick second tap would otherwise open a second
        // player.
        if (fragment.filmOpening) {
            return;
        }

        if(TextUtils.isEmpty(fragment.videoView.videoPath)) {
            return;
        }

        fragment.filmOpening = true;

        final Intent it = new Intent(fragment.hostActivity, FilmPlayOnActivity.class);
        it.putExtra("title", title);
        it.putExtra("url", fragment.videoView.videoPath);
        // At position 0 no time extra is added, so the player receives no start offset at all.
        if (fragment.videoView.getCurrentPosition() > 0) {
            it.putExtra("time", fragment.videoView.getCurrentPosition());
        }
        fragment.startActivityForResult(it, 11);
    }
}
