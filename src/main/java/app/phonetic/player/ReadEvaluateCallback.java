/*
 * Both download callbacks are empty, so progress updates and a finished download leave the read
 * screen's state unchanged.
 */
package app.phonetic.player;

import app.util.DownloadTask;

import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticRead;

public class ReadEvaluateCallback implements DownloadTask.ProgressCallback
{
    public ReadEvaluateCallback(PhoneticRead read) {}
    @Override
    public void onProgress(Integer... values) {
    }
    @Override
    public void onDownloaded(String filePath) {
    }
}
