/*
 * Finishes a pattern-screen recording. It converts the raw PCM take to WAV, resets the scored and
 * recorded flags, and sets recordState to 2. If the WAV exists, it sends the take for scoring and
 * plays it back on the UI thread with recordState 3. Both the task and the posted playback step
 * return early once the activity is finishing or the screen is destroyed.
 */
package app.study.core.columns.pattern;

import app.common.FileUtils;
import app.audio.ScoreUtil;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.pattern.patternMain;

import java.io.IOException;

public class PatternRecordTask implements TaskRunner.TaskCallback
{
    public final patternMain.RecordListener owner;
    public final String path;
    public final String label;
    public PatternRecordTask(patternMain.RecordListener owner, String path, String label)
    {
        this.owner = owner;
        this.path = path;
        this.label = label;
    }

    @Override
    public void onTaskDone() {
        if(owner.outer.activity.isFinishing() || owner.outer.destroyed) return;

        String rawFile = path + "_out.pcm";
        final String wavPath = path + ".wav";
        ScoreUtil.pcmToWav(rawFile, wavPath, true);
        // These flags are reset before the file check, so a take whose WAV was not produced still
        // leaves the screen unscored and unrecorded.
        owner.outer.recordState = 2;
        owner.outer.scored = false;
        owner.outer.hasRecorded = false;
        if (FileUtils.exists(wavPath)) {
            new SpeechEvaluator(owner.outer.currentItem.evalType, label, wavPath, 0, "pcm", owner.outer.new ScoreCallback(null));
            owner.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(owner.outer.activity.isFinishing() || owner.outer.destroyed) return;

                    owner.outer.recordState = 3;
                    owner.outer.recordText.setText("正在播放您的录音。");
                    if(owner.outer.mediaPlayer.isPlaying()){
                        owner.outer.mediaPlayer.stop();
                    }
                    owner.outer.mediaPlayer.reset();
                    try { owner.outer.mediaPlayer.setDataSource(wavPath); owner.outer.mediaPlayer.prepare(); } catch (IOException e) { e.printStackTrace(); }
                    // After reset and prepare the player is not playing, so this branch starts the
                    // take and marks the play-record control as the selected view.
                    if(!owner.outer.mediaPlayer.isPlaying()){//当前为暂停状态
                        owner.outer.selectedViewId = R.id.rlPlayRecord;
                        owner.outer.mediaPlayer.start();
                    }
                }
            });
        }
    }
}
