/*
 * Finishes one read-aloud take for hbWordRead once the recording task reports done. It converts
 * the pcm capture to a wav and resets the reader's recording flags. If the wav exists, it passes
 * the wav with the word text and label to SpeechEvaluator, with results going to the reader's
 * ScoreCallback. It then posts a UI step that plays the take through the reader's shared player.
 * If the file cannot be prepared, that step returns recordState to 0.
 */
package app.ui.huiben;

import app.audio.ScoreUtil;
import app.common.FileUtils;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.huiben.hbWordRead;

import java.io.IOException;

// 录音评测分析完成后，封装为 TaskRunner.TaskCallback；
// 在 onTaskDone() 中：合成 wav、调用 SpeechEvaluator 评分、并在 UI 线程播放录音。
public class RecordUploadTask implements TaskRunner.TaskCallback {
    public final hbWordRead.RecordClickListener owner;
    public final String baseName;
    public final String label;

    public RecordUploadTask(hbWordRead.RecordClickListener owner, String baseName, String label) {
        this.owner = owner;
        this.baseName = baseName;
        this.label = label;
    }

    @Override
    public void onTaskDone() {
        // Returns before writing files or changing state once the activity is finishing or the
        // reader is destroyed.
        if (owner.reader.activity.isFinishing() || owner.reader.destroyed) return;

        // 合成 wav
        String pcmFile = baseName + "_out.pcm";
        // For baseName /a/r1 this reads /a/r1_out.pcm and writes /a/r1.wav.
        String wavFile = baseName + ".wav";
        ScoreUtil.pcmToWav(pcmFile, wavFile, true);

        // State 2 and the cleared flags are set even when the conversion produced no file.
        owner.reader.recordState = 2;
        owner.reader.recording = false;
        owner.reader.recordStarted = false;

        // 调用评测系统返回评分
        if (FileUtils.exists(wavFile)) {
            new SpeechEvaluator(
                    owner.reader.wordText.getText().toString(), label, wavFile, 0, "pcm", owner.reader.new ScoreCallback()
            );

            // 播放录音
            owner.reader.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again, since the activity may finish before the posted step runs.
                    if (owner.reader.activity.isFinishing() || owner.reader.destroyed) return;
                    owner.reader.recordState = 3;
                    owner.reader.tipText.setText("正在播放您的录音。");
                    if (owner.reader.player.isPlaying()) owner.reader.player.stop();
                    // reset returns the player to idle, which setDataSource needs after any
                    // earlier use.
                    owner.reader.player.reset();
                    try {
                        owner.reader.player.setDataSource(wavFile);
                        owner.reader.player.prepare();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // Nothing plays, so the take is over as at the end of a playback.
                        owner.reader.recordState = 0;
                        owner.reader.tipText.setText(R.string.hb_read_tip);
                        return;
                    }

                    // Start is skipped if the player is already playing; playingViewId records the
                    // view id before playback begins.
                    if (!owner.reader.player.isPlaying()) {
                        owner.reader.playingViewId = R.id.rlPlayRecord;
                        owner.reader.player.start();
                    }
                }
            });
        }
    }
}
