/*
 * Shows the volume in a short toast at the bottom of the screen, 100 px up, with a custom volume
 * view as its content. The toast and view are built on the first showVolume call and reused, so
 * later calls only update the progress and show the same toast again.
 */
package app.video.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.video.VolumnView;

/**
 * 音量吐司类
 */
public class VolumeToast {
    /**
     * 音量吐司对象
     */
    public Toast toast;
    /**
     * 音量视图对象
     */
    public VolumnView volumeView;
    /**
     * 上下文
     */
    public Context context;

    public VolumeToast(Context context) {
        this.context = context;
    }

    /**
     * 显示音量
     * @param volume 音量值
     */
    public void showVolume(float volume) {
        // volumeView is assigned only together with the toast, so it is set whenever toast is
        // non-null.
        if (toast == null) {
            toast = new Toast(context);
            View toastView = LayoutInflater.from(context).inflate(R.layout.vv_ling, null);
            volumeView = (VolumnView) toastView.findViewById(R.id.volumnView);
            toast.setView(toastView);
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // volume is passed unchanged to the view; its range is whatever VolumnView accepts.
        volumeView.setProgress(volume);
        toast.show();
    }
}
