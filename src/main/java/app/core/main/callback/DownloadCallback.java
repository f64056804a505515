/*
 * Counts AppMarket's finished image downloads. Once that count reaches the started count, it
 * closes the waiting popup and redraws the list.
 */
package app.core.main.callback;

import app.util.DownloadTask;

import com.nordetor.mjxxyytbx.columns.AppMarket;

/**
 * AppMarket's image downloads report here. Each finished task (downloaded or failed) counts once;
 * when the count reaches the number started, the waiting popup closes and the list redraws with
 * the images now on disk (mirrors AppMarket.onResponse when nothing had to be downloaded).
 */
public class DownloadCallback implements DownloadTask.ProgressCallback {
	public final AppMarket market;

	public DownloadCallback(AppMarket market) {
		this.market = market;
	}

	@Override
	public void onProgress(Integer... values) {
	}

	@Override
	public void onDownloaded(String filePath) {
		market.finishedDownloads += 1;
		// With 3 started, the third call closes the popup. Nulling popupWindow keeps any later
		// call from dismissing it a second time.
		if (market.finishedDownloads >= market.startedDownloads) {
			if (market.popupWindow != null) {
				market.popupWindow.dismiss();
				market.popupWindow = null;
			}
			if (market.adapter != null) {
				market.adapter.notifyDataSetChanged();
			}
		}
	}
}
