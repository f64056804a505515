/*
 * Animation-end listener that hides the owning playback page's top bar when the animation it is
 * attached to ends. GONE also frees the bar's layout space.
 */
package app.video.ui;

import android.view.View;
import android.view.animation.Animation;

import com.nordetor.mjxxyytbx.columns.video.FilmPlayOnActivity;

/**
 * 隐藏视图动画类，需要修改视频播放页面
 */
public class HideViewAfterAnimation extends FilmPlayOnActivity.AnimationEndListener {
    /**
     * 对所属视频播放页面的引用
     */
    public final FilmPlayOnActivity activity;

    @Override
    public void onAnimationEnd(Animation animation) {
        // The page's topBar must already exist when the animation ends; nothing here checks it for
        // null.
        activity.topBar.setVisibility(View.GONE);
    }

    /**
     * 隐藏视图动画类的构造方法
     * @param activity 隐藏视图动画类的所属Activity
     */
    public HideViewAfterAnimation(FilmPlayOnActivity activity) {
        this.activity = activity;
    }
}
