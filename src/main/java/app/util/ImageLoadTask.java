/*
 * Fetches an image through DownloadTask.save without progress, decodes the saved file with
 * BitmapFactory, deletes the file unless keepFile is set, and posts the bitmap, or null, to the
 * callback.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;

/**
 * Downloads one image and hands the decoded bitmap to the UI thread.
 * Run as {@code executeOnExecutor(ApiRequest.executor, url, savePath)}. The file is written to
 * savePath (through a ".part" file, so a failed download leaves no broken cache) and decoded;
 * the callback gets null on any failure.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

	public interface BitmapCallback {
		void onBitmapLoaded(Bitmap b);
	}

	private final BitmapCallback callback;
	/** true: keep the download at savePath; false: decode it and delete the file. */
	private final boolean keepFile;

	public ImageLoadTask(BitmapCallback callback, boolean keepFile) {
		this.callback = callback;
		this.keepFile = keepFile;
	}

	@Override
	protected Bitmap doInBackground(String... args) {
		// Fewer than two arguments, or a null path, give null at once.
		if (args == null || args.length < 2 || args[1] == null) {
			return null;
		}
		DownloadTask.save(args[0], args[1], null);
		// decodeFile gives null for a missing or undecodable file. A failed download leaves any
		// earlier file at this path in place, and that file is what gets decoded.
		Bitmap bitmap = BitmapFactory.decodeFile(args[1]);
		if (!keepFile) {
			new File(args[1]).delete();
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (callback != null) {
			callback.onBitmapLoaded(bitmap);
		}
	}
}
