/*
 * ImageLoadTask callback that shows the loaded bitmap in the slideImage view of its classMain
 * owner.
 */
package app.ui.ganhuo;

import android.graphics.Bitmap;

import app.util.ImageLoadTask;

import com.nordetor.mjxxyytbx.columns.ganhuo.classMain;

public class ClassMainBitmapCallback implements ImageLoadTask.BitmapCallback {
    public final classMain owner;
    public ClassMainBitmapCallback(classMain owner) { this.owner = owner; }
    @Override
    public void onBitmapLoaded(Bitmap bitmap) { this.owner.slideImage.setImageBitmap(bitmap); }
}
