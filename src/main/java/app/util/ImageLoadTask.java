package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
		if (args == null || args.length < 2 || args[0] == null || args[0].isEmpty() || args[1] == null) {
			return null;
		}
		File target = new File(args[1]);
		File part = new File(args[1] + ".part");
		HttpURLConnection conn = null;
		try {
			File dir = target.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			conn = (HttpURLConnection) new URL(args[0]).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					data.write(buf, 0, n);
				}
			}
			byte[] bytes = data.toByteArray();
			if (bytes.length == 0) {
				return null;
			}
			try (OutputStream out = new FileOutputStream(part)) {
				out.write(bytes);
			}
			if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (!keepFile) {
				target.delete();
			}
			return bitmap;
		} catch (Exception e) {
			return null;
		} finally {
			part.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (callback != null) {
			callback.onBitmapLoaded(bitmap);
		}
	}
}
