/*
 * Finishes a recording for one RecordItem once the recording task reports done. It converts the
 * pcm capture to a wav. If the wav exists, it sends the wav with the item's text to
 * SpeechEvaluator, whose result sets the item's score. It also stores the wav as the item's record
 * and posts onRecordFinished to the UI thread.
 */
package app.ui.huiben;

import android.text.TextUtils;

import app.audio.ScoreUtil;
import app.common.FileUtils;
import app.common.core.model.RecordItem;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.columns.huiben.hbMain;

public class RecordEvaluateTask implements TaskRunner.TaskCallback {
    public final hbMain.RecordAdapter adapter;
    public final String baseName;
    public final RecordItem item;
    public final String label;

    public RecordEvaluateTask(hbMain.RecordAdapter adapter, String baseName, RecordItem item, String label) {
        this.adapter = adapter;
        this.baseName = baseName;
        this.item = item;
        this.label = label;
    }

    @Override
    public void onTaskDone() {
        // Returns before writing any file once the owner is destroyed; the result handler repeats
        // this check.
        if (adapter.owner.destroyed) return;

        String pcm = baseName + "_out.pcm";
        String wav = baseName + ".wav";
        ScoreUtil.pcmToWav(pcm, wav, true);

        if (FileUtils.exists(wav)) {
            new SpeechEvaluator(item.text, label, wav, 0, "pcm", new SpeechEvaluator.EvaluateCallback() {
                @Override
                public void onResult(int resultCode, String score, int stars, String comment) {
                    if (adapter.owner.destroyed) return;
                    // An empty score counts as 0.0. Otherwise the string must parse as a float,
                    // and its floor is kept, so "87.6" becomes 87.
                    if (TextUtils.isEmpty(score)) score = "0.0";
                    item.score = (int) Math.floor(Float.parseFloat(score));
                    item.scored = true;
                    adapter.notifyDataSetChanged();
                }
            });
            // Set right after the evaluator is built, without waiting for its result; when no wav
            // exists these fields stay unchanged.
            item.recording = false;
            item.hasRecord = true;
            item.recordPath = wav;
            adapter.main.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hbMain.RecordAdapter.onRecordFinished(adapter);
                }
            });
        }
    }
}
