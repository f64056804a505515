package app.ui.exercise;

import android.view.View;

import app.audio.ScoreUtil;
import app.common.FileUtils;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.exercise.exerType8;

import java.io.IOException;

// 录音评测分析完成后，封装为 TaskRunner.TaskCallback；
// 在 onTaskDone() 中：合成 wav、调用 SpeechEvaluator 评分、并在 UI 线程播放录音。
public class RecordScoreCallback implements TaskRunner.TaskCallback {

    public final String baseName;
    public final String wavName;
    public final com.nordetor.mjxxyytbx.columns.exercise.RecordClickListener owner;
    public RecordScoreCallback(com.nordetor.mjxxyytbx.columns.exercise.RecordClickListener owner, String baseName, String wavName) {
        this.owner = owner;
        this.baseName = baseName;
        this.wavName = wavName;
    }

    @Override
    public void onTaskDone() {
        // Stop if the screen is finishing or the exercise was left, so no files are built and no
        // views are touched on a dead screen.
        if (owner.exercise.activity.isFinishing() || owner.exercise.exited) return;

        // 合成 wav
        String pcmFile = FileUtils.concat(new StringBuilder(), baseName, "_out.pcm");
        // The wav sits beside the pcm under the same base name, e.g. base "abc" gives "abc.wav".
        String wavFile = baseName  + ".wav";
        ScoreUtil.pcmToWav(pcmFile, wavFile, true);

        // State 2 means recording has ended. The UI-thread step below moves it to 3 while the
        // recording plays.
        owner.exercise.recordState = 2;
        owner.exercise.recording = false;
        owner.exercise.recordStarted = false;

        // 调用评测系统返回评分
        if (FileUtils.exists(wavFile)) {
            // Scoring starts only if the wav exists. The result comes back through the exercise's
            // ScoreCallback.
            new SpeechEvaluator(
                    owner.exercise.wordText.getText().toString(), wavName, wavFile, owner.exercise.question._id, "pcm", owner.exercise.new ScoreCallback()
            );

            // 播放录音
            owner.exercise.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, since the screen may close before this runs.
                    if (owner.exercise.activity.isFinishing() || owner.exercise.exited) return;

                    owner.exercise.evalPanel.setVisibility(View.VISIBLE);
                    owner.exercise.evalProgress.setVisibility(View.VISIBLE);
                    owner.exercise.resultView.setVisibility(View.INVISIBLE);
                    owner.exercise.evalStatusText.setText("正在评分，请稍候...");
                    owner.exercise.recordState = 3;
                    owner.exercise.tipText.setText("正在播放您的录音。");
                    // The shared player is stopped and reset to idle, where MediaPlayer accepts a
                    // new data source.
                    if (owner.exercise.player.isPlaying()) owner.exercise.player.stop();
                    owner.exercise.player.reset();
                    try {
                        owner.exercise.player.setDataSource(wavFile);
                        owner.exercise.player.prepare();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    if (!owner.exercise.player.isPlaying()) {
                        // Marks which control the current playback belongs to.
                        owner.exercise.playingViewId = R.id.tvPlayrecordText;
                        owner.exercise.player.start();
                    }
                }
            });
        }
    }
}
