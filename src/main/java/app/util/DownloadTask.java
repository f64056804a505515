/*
 * Runs one download on the executor given to executeOnExecutor. doInBackground hands the URL and
 * path to save, which streams the body into path + ".part", publishes changes in percent, and
 * moves the finished part file over the target. onPostExecute always passes the path to the
 * callback, so success must be checked on disk. ImageLoadTask calls save directly with no task, so
 * no progress is published.
 */
package app.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file to a path. Run as {@code executeOnExecutor(ApiRequest.executor, url, savePath)}.
 * The file is written through a ".part" file, so a failed download leaves nothing at savePath.
 * The callback (may be null) hears the progress in percent and, on the UI thread, the save path:
 * {@code onDownloaded} fires once per task even when the download fails, because callers count
 * finished tasks against started ones. Whether the file arrived is {@code new File(path).exists()}.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

	public interface ProgressCallback {
		void onProgress(Integer... values);

		void onDownloaded(String filePath);
	}

	private final ProgressCallback callback;

	public DownloadTask(ProgressCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... args) {
		// A missing or null path becomes "". With fewer than two arguments nothing is downloaded,
		// yet onDownloaded still fires with that path.
		String path = args != null && args.length > 1 && args[1] != null ? args[1] : "";
		if (args != null && args.length > 1) {
			save(args[0], path, this);
		}
		return path;
	}

	/** Downloads url to path through a ".part" file; task (may be null) hears the progress. */
	static void save(String url, String path, DownloadTask task) {
		if (url == null || url.isEmpty() || path == null || path.isEmpty()) {
			return;
		}
		File target = new File(path);
		File part = new File(path + ".part");
		HttpURLConnection conn = null;
		try {
			File dir = target.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			long total = conn.getContentLengthLong();
			long done = 0;
			int lastPercent = -1;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					done += n;
					// Example: a total of 200000 with 8192 done gives 4. An unknown length (-1)
					// gives -1 every time, which equals the starting lastPercent, so nothing is
					// published.
					int percent = total > 0 ? (int) (done * 100 / total) : -1;
					if (percent != lastPercent && task != null) {
						lastPercent = percent;
						task.publishProgress(percent, (int) done);
					}
				}
			}
			// An empty body, or an old target that cannot be deleted, leaves the target as it was.
			if (part.length() > 0 && (!target.exists() || target.delete())) {
				part.renameTo(target);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// After a successful rename the part file is gone and this does nothing; otherwise it
			// removes the partial or unused download.
			part.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (callback != null) {
			callback.onProgress(values);
		}
	}

	@Override
	protected void onPostExecute(String filePath) {
		if (callback != null) {
			callback.onDownloaded(filePath);
		}
	}
}
