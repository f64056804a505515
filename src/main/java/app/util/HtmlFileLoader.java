/*
 * Downloads an HTML document into the cache with DownloadTask and shows it in a scrolling dialog.
 * load starts the download, and the task's onDownloaded reads the file on the UI thread and passes
 * the text, or null on a read failure, to show. show drops the head element, renders the rest with
 * Html.fromHtml and keeps the dialog in the dialog field.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.main.base.ApiRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Base of the three document loaders (policy, licence, children's policy): downloads the HTML
 * document at url off the UI thread and shows it in a dialog under the given title. A failed
 * download shows a toast instead.
 */
public class HtmlFileLoader {
	public final Activity activity;
	public final String url;
	public final String title;
	/** The dialog once shown (null before, or when the download failed). */
	public AlertDialog dialog;

	public HtmlFileLoader(Activity activity, String url, String title) {
		this.activity = activity;
		this.url = url;
		this.title = title;
	}

	/** Downloads through DownloadTask into the cache, then reads the file on the UI thread. */
	public void load() {
		// Gives one cache file per URL, named by the URL's hash code, which may be negative, as in
		// "doc-12345.html"; a null url is hashed as "null".
		File file = new File(activity.getCacheDir(), "doc" + String.valueOf(url).hashCode() + ".html");
		// Deleting first means a failed download leaves no file, so the read throws and a toast is
		// shown instead of an old copy.
		file.delete();
		new DownloadTask(new DownloadTask.ProgressCallback() {
			@Override
			public void onProgress(Integer... values) {
			}

			@Override
			public void onDownloaded(String filePath) {
				try {
					show(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				} catch (IOException e) {
					show(null);
				}
			}
		}).executeOnExecutor(ApiRequest.executor, url, file.getPath());
	}

	/** UI thread: html is null when the download failed. */
	public void show(String html) {
		// Shows nothing when the download ends after the activity is already finishing or
		// destroyed.
		if (activity.isFinishing() || activity.isDestroyed()) {
			return;
		}
		if (html == null) {
			Toast.makeText(activity, "文件下载失败，请稍后再试。", Toast.LENGTH_SHORT).show();
			return;
		}
		// The head (its <title> included) is not body text.
		String body = html.replaceAll("(?is)<head.*?</head>", "");
		TextView text = new TextView(activity);
		// 16 dp in pixels; at density 2.0 this is 32 px.
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT));
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(text);
		dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
				.setPositiveButton("关闭", null).create();
		dialog.show();
	}
}
