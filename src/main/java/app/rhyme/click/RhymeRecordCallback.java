/*
 * Called when a rhyme recording task finishes, it moves the fragment's recordState to 2 while the
 * take is converted, then to 3 once playback is set up, or to 0 when no WAV exists or it will not
 * open. Each view change is posted to the host activity's UI thread. Each step first checks the
 * fragment's destroyed flag. Scoring results go to a ScoreCallback built with the index that is
 * current at conversion time.
 */
package app.rhyme.click;

import android.view.View;

import app.audio.ScoreUtil;
import app.common.FileUtils;
import app.common.core.model.AppState;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.columns.rhyme.rhymeMain;

import java.io.IOException;

/**
 * Runs when a sentence is recorded. It converts the PCM capture to WAV, starts scoring when
 * enabled, then plays the take back.
 */
public class RhymeRecordCallback implements TaskRunner.TaskCallback {
    // 引用外部类RecordHandler
    public final rhymeMain.RecordHandler owner;
    public final String label;
    public final String baseName;
    public final rhymeMain.Sentence sentence;

    /**
     * 构造方法
     */
    public RhymeRecordCallback(rhymeMain.RecordHandler o, String basename, rhymeMain.Sentence sentence, String lb) {
        owner = o;
        baseName = basename;
        this.sentence = sentence;
        label = lb;
    }

    /**
     * 回调方法
     */
    @Override
    public void onTaskDone() {
        // A destroyed fragment's views and players must not be touched, so nothing runs, not even
        // the conversion.
        if (owner.outer.destroyed) {
            return;
        }

        // Set on this thread before posting, so the new state holds at once while the UI update
        // still waits in the queue.
        owner.outer.recordState = 2;

        owner.outer.hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment may be destroyed between posting and running, so the flag is
                // checked again.
                if (owner.outer.destroyed) {
                    return;
                }

                int duration = owner.outer.recordDuration;
                owner.outer.setRecordProgress(duration, duration);
                owner.outer.tvRecord.setText("点击录音");
                owner.outer.ivRecord.setImageLevel(1);
            }
        });

        // 录音文件名
        String pcmpathname = baseName + "_out.pcm";
        // For a base name of s1 the capture is read from s1_out.pcm and written to s1.wav.
        String wavpathname = baseName + ".wav";
        ScoreUtil.pcmToWav(pcmpathname, wavpathname, true);

        // The WAV's presence is the only sign that conversion worked; both scoring and playback
        // read that file.
        if (FileUtils.exists(wavpathname)) {
            // Scoring starts only for sentences whose scoreMode is above 0; the callback receives
            // currentIndex as read at this moment.
            if (sentence.scoreMode > 0) {
                // 开始评分
                new SpeechEvaluator(sentence.content, label, wavpathname, AppState.bookId, "pcm", owner.outer.new ScoreCallback(owner.outer.currentIndex));
            }

            owner.outer.hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (owner.outer.destroyed) {
                        return;
                    }

                    owner.outer.recordState = 3;

                    // The score area is shown but blanked, so no score from an earlier take stays
                    // visible while evaluation runs.
                    if (sentence.scoreMode > 0) {
                        owner.outer.layoutScore.setVisibility(View.VISIBLE);
                        owner.outer.tvScore.setText("");
                    }

                    // 播放录音
                    owner.outer.recordPlayer.reset();
                    // reset() above lets the player take a new source whatever state the last take
                    // left it in; prepare() blocks until the file is ready for start().
                    try {
                        owner.outer.recordPlayer.setDataSource(wavpathname);
                        owner.outer.recordPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The take cannot be played: back to idle, as at the end of a playback.
                        owner.outer.recordState = 0;
                        return;
                    }
                    owner.outer.recordPlayer.start();

                    owner.outer.tvPlay.setText("点击停止");
                    owner.outer.ivPlay.setImageLevel(0);
                }
            });
        } else {
            // No WAV was produced: the state goes back to idle and the play button shows that no
            // take exists.
            owner.outer.recordState = 0;
            owner.outer.tvPlay.setText("无录音");
            owner.outer.ivPlay.setImageLevel(0);
        }
    }
}
