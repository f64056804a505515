package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.core.main.base.ApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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

	public void load() {
		new FetchTask(this).executeOnExecutor(ApiRequest.executor, url);
	}

	/** UI thread: html is null when the download failed. */
	public void show(String html) {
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
		int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setText(Html.fromHtml(body, Html.FROM_HTML_MODE_COMPACT));
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(text);
		dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll)
				.setPositiveButton("关闭", null).create();
		dialog.show();
	}

	/** Reads the document as UTF-8 text; null on any failure. */
	public static String fetch(String address) {
		if (address == null || address.isEmpty()) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				return new String(out.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static class FetchTask extends AsyncTask<String, Void, String> {
		public final HtmlFileLoader loader;

		public FetchTask(HtmlFileLoader loader) {
			this.loader = loader;
		}

		@Override
		protected String doInBackground(String... args) {
			return fetch(args[0]);
		}

		@Override
		protected void onPostExecute(String html) {
			loader.show(html);
		}
	}
}
