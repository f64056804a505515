/*
 * An AnimationDrawable forced to one-shot. Its start reports onAnimationStart at once and posts
 * onAnimationEnd on the main looper totalDuration ms later. The end time comes only from that
 * value, not from the frames' own durations.
 */
package app.util;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * A frame animation that plays once and tells its callback when it starts and, after the total
 * duration set with setTotalDuration, when it ends.
 */
public class FrameAnimation extends AnimationDrawable {
    public interface Callback {
        void onAnimationStart();

        void onAnimationEnd();
    }

    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int totalDuration;

    public FrameAnimation(Callback callback) {
        this.callback = callback;
        setOneShot(true);
    }

    public void setTotalDuration(int totalDuration) {
        this.totalDuration = totalDuration;
    }

    @Override
    public void start() {
        super.start();
        if (callback != null) {
            callback.onAnimationStart();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If totalDuration was never set it is 0, and this runs on the next main-loop
                    // turn; each start call posts its own end.
                    callback.onAnimationEnd();
                }
            }, totalDuration);
        }
    }
}
