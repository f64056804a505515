/*
 * ImageLoadTask callback that sets the loaded bitmap on the ImageView given at construction; the
 * hbMain argument is not stored.
 */
package app.ui.huiben;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.util.ImageLoadTask;

import com.nordetor.mjxxyytbx.columns.huiben.hbMain;

public class HuibenBitmapCallback implements ImageLoadTask.BitmapCallback {
    public final ImageView imageView;
    public HuibenBitmapCallback(hbMain main, ImageView imageView) { this.imageView = imageView; }
    @Override
    public void onBitmapLoaded(Bitmap bitmap) { this.imageView.setImageBitmap(bitmap); }
}
