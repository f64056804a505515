/*
 * ImageLoadTask callback that shows the loaded bitmap in the fullImage view of its FullScreenClass
 * owner.
 */
package app.ui.ganhuo;

import android.graphics.Bitmap;

import app.util.ImageLoadTask;

import com.nordetor.mjxxyytbx.columns.ganhuo.FullScreenClass;

public class FullScreenBitmapCallback implements ImageLoadTask.BitmapCallback {
    public final FullScreenClass owner;
    public FullScreenBitmapCallback(FullScreenClass owner) { this.owner = owner; }
    @Override
    public void onBitmapLoaded(Bitmap bitmap) { this.owner.fullImage.setImageBitmap(bitmap); }
}
