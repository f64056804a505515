/*
 * Called when a sentence recording task on the video main page finishes. It marks the recording as
 * done (recordState 2), replays the current sentence and resets the record button. It then
 * converts the PCM capture to WAV and, if that file exists, starts scoring when the sentence asks
 * for it and plays the take back (state 3). If the file is missing, it returns to idle (state 0).
 * All state, players and views are those of owner.outer, and view work is posted with
 * runOnUiThread.
 */
package app.video.ui;

import android.view.View;

import app.common.FileUtils;
import app.audio.ScoreUtil;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.columns.video.videoMain;

import java.io.IOException;

/**
 * 录音和播放任务类
 */
public class RecordAndPlayTask implements TaskRunner.TaskCallback {

    /**
     * 视频主页面录音监听器的引用
     */
    public final videoMain.RecordClickListener owner;

    /**
     * 文件名基名
     */
    public final String baseName;

    /**
     * 任务配置
     */
    public final videoMain.SentenceItem config;

    /**
     * 目标名
     */
    public final String outputName;

    /**
     * 构造方法
     * @param owner 视频主页面录音监听器
     * @param baseName 基名
     * @param config 任务配置
     * @param outputName 目标名
     */
    public RecordAndPlayTask(videoMain.RecordClickListener owner, final String baseName, final videoMain.SentenceItem config, final String outputName) {
        this.owner = owner;
        this.baseName = baseName;
        this.config = config;
        this.outputName = outputName;
    }

    @Override
    public void onTaskDone() {
        // State 2 is set on the calling thread before any posted UI work runs, so it already holds
        // while the conversion below is under way.
        owner.outer.recordState = 2;
        owner.outer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The current index is passed as both ends of the range.
                owner.outer.playRange(owner.outer.currentIndex, owner.outer.currentIndex);
                owner.outer.recordText.setText("点击录音");
                owner.outer.recordImage.setImageLevel(1);
            }
        });
        // Both names come from baseName. For example, baseName "r/s1" reads "r/s1_out.pcm" and
        // writes "r/s1.wav". Whether that WAV exists decides between playback and the no-recording
        // state.
        String pcmName = baseName + "_out.pcm";
        final String wavName = baseName + ".wav";
        ScoreUtil.pcmToWav(pcmName, wavName, true);
        if (FileUtils.exists(wavName)) {
            // Scoring starts only for a positive scoreMode. The score callback is built with the
            // page's recordIndex as it is at this moment.
            if (config.scoreMode > 0) {
                new SpeechEvaluator(config.text, outputName, wavName, owner.outer.unitInfo._id, "pcm", owner.outer.new ScoreCallback(owner.outer.recordIndex));
            }
            owner.outer.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    owner.outer.recordState = 3;
                    if (config.scoreMode > 0) {
                        // The score area is shown with empty text so that the evaluator's result
                        // can fill it.
                        owner.outer.scoreLayout.setVisibility(View.VISIBLE);
                        owner.outer.scoreText.setText("");
                    }
                    // reset is needed so the player can take a new data source after an earlier
                    // take or playback.
                    owner.outer.recordPlayer.reset();
                    try {
                        owner.outer.recordPlayer.setDataSource(wavName);
                        owner.outer.recordPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The take cannot be played: back to idle, as at the end of a playback.
                        owner.outer.recordState = 0;
                        return;
                    }
                    owner.outer.recordPlayer.start();
                    owner.outer.playRecordText.setText("点击停止");
                    owner.outer.playRecordImage.setImageLevel(0);
                }
            });
        } else {
            // No WAV was produced, so the page goes back to idle and the play control reports that
            // there is no recording.
            owner.outer.recordState = 0;
            owner.outer.playRecordText.setText("无录音");
            owner.outer.playRecordImage.setImageLevel(0);
        }
    }
}
