package app.phonetic.player;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import app.common.FileUtils;
import app.audio.ScoreUtil;
import app.common.core.model.ExerciseItem;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.columns.phonetic.PhoneticFollow;

/**
 * Runs after a phonetic follow recording. It converts to WAV, writes the score into item.score,
 * and plays the take back.
 */
public class FollowEvaluateTask implements TaskRunner.TaskCallback
{
    public final PhoneticFollow.FollowAdapter adapter;
    public final String path;
    public final ExerciseItem item;
    public final String label;
    public final ImageView icon;
    public FollowEvaluateTask(PhoneticFollow.FollowAdapter adapter, String path, ExerciseItem item, String label, ImageView ivPlayRecord) {
        this.adapter = adapter;
        this.path = path;
        this.item = item;
        this.label = label;
        this.icon = ivPlayRecord;
    }
    @Override
    public void onTaskDone() {
        if (adapter.outer.destroyed) return;

        String rawFile = path + "_out.pcm";
        final String wavPath = path + ".wav";
        ScoreUtil.pcmToWav(rawFile, wavPath, true);
        if (FileUtils.exists(wavPath)) {
            new SpeechEvaluator(item.evalType, label, wavPath, 0,
                    "pcm", new SpeechEvaluator.EvaluateCallback() {
                @Override
                public void onResult(int resultCode, String score, int stars, String comment)
                {
                    if(adapter.outer.destroyed) return;
                    // A failed scoring (resultCode not 0) leaves the row unscored and shows why; the
                    // last argument is the comment.
                    if (resultCode != 0) {
                        Toast.makeText(adapter.outer.activity, comment, Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // An empty result counts as a score of 0.
                    if (TextUtils.isEmpty(score)) score = "0.0";
                    // The result text is parsed as a float and floored, so "87.6" gives 87.
                    // Only a successful result comes here, and its score is numeric text.
                    item.score = (int) Math.floor(Float.parseFloat(score));
                    adapter.notifyDataSetChanged();
                }
            });
            // recordPath is set only when the WAV exists.
            item.recordPath = wavPath;
            adapter.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(adapter.outer.destroyed) return;
                    // Recording is cleared on the UI thread, just before playback.
                    item.recording = false;
                    PhoneticFollow.playRecord(adapter.outer, wavPath, FollowEvaluateTask.this.icon);
                }
            });
        } else {
            // No take to score or play: the row leaves its recording state.
            item.recording = false;
            adapter.notifyDataSetChanged();
        }
    }
}
