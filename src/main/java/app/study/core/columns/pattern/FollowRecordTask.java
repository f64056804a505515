/*
 * Finishes a follow-reading recording: it marks the take as ended, converts the raw PCM capture to
 * WAV, optionally sends it for scoring, then plays it back. View updates are posted to the
 * activity's UI thread. recordState moves from 2 (recording over) to 3 (playing the take), or to 0
 * when there is no usable take. The playback step rechecks destroyed before it acts.
 */
package app.study.core.columns.pattern;

import android.view.View;

import app.common.FileUtils;
import app.audio.ScoreUtil;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.columns.pattern.patternFollow;

import java.io.IOException;

public class FollowRecordTask implements TaskRunner.TaskCallback
{
    public final patternFollow.RecordListener owner;
    public final String path;
    public final patternFollow.Sentence item;
    public final String label;
    public FollowRecordTask(patternFollow.RecordListener owner, String path, patternFollow.Sentence item, String label)
    {
        this.owner = owner;
        this.path = path;
        this.item = item;
        this.label = label;
    }
    @Override
    public void onTaskDone()
    {
        if (owner.outer.destroyed ) return;

        owner.outer.recordState = 2;
        owner.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.outer.refreshItems(owner.outer.currentIndex, owner.outer.currentIndex);
                owner.outer.recordText.setText("点击录音");
                owner.outer.recordImage.setImageLevel(1);
            }
        });

        // File names come from the recording base path: "/x/r1" reads "/x/r1_out.pcm" and writes
        // "/x/r1.wav".
        String rawFile = path + "_out.pcm";
        final String wavPath = path + ".wav";
        ScoreUtil.pcmToWav(rawFile, wavPath, true);
        if (FileUtils.exists(wavPath)) {
            // Only items with a positive scoreMode are scored. The callback receives recordIndex
            // as it is at this moment, so the score is tied to the row just recorded even if the
            // field changes later.
            if(item.scoreMode > 0) {
                //如果有评测任务
                new SpeechEvaluator(item.evalType, label, wavPath, owner.outer.currentUnit._id, "pcm", owner.outer.new ScoreCallback(owner.outer.recordIndex));
            }
            //更新UI播放录音
            owner.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The screen may be destroyed between posting this step and running it, so the
                    // check is repeated here.
                    if (owner.outer.destroyed) return;
                    owner.outer.recordState = 3;
                    if(item.scoreMode > 0) {
                        //如果有评测任务
                        owner.outer.scoreLayout.setVisibility(View.VISIBLE);
                        owner.outer.scoreText.setText("");
                    }
                    // Reset returns the shared player to its idle state, the only state in which
                    // MediaPlayer accepts setDataSource.
                    owner.outer.mediaPlayer.reset();
                    try {
                        owner.outer.mediaPlayer.setDataSource(wavPath);
                        owner.outer.mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The take cannot be played: back to idle, as at the end of a playback.
                        owner.outer.recordState = 0;
                        return;
                    }
                    owner.outer.mediaPlayer.start();
                    owner.outer.playText.setText("点击停止");
                    owner.outer.playImage.setImageLevel(0);
                }
            });
        }
        else {//录音失败，本次录音无效
            owner.outer.recordState = 0;
            owner.outer.playText.setText("无录音");
            owner.outer.playImage.setImageLevel(0);
        }
    }
}
