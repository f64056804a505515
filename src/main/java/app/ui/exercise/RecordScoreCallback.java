/*
 * Finishes one pronunciation take for an exerType8 exercise once the recording task reports done.
 * It converts the raw pcm capture to a wav file and resets the exercise's recording flags. If the
 * wav exists, it hands the file to SpeechEvaluator, with results going to the exercise's
 * ScoreCallback. It also posts a UI step that shows the scoring panel and plays the take back
 * through the exercise's shared mediaPlayer. All the state it reads and writes lives on
 * owner.exercise.
 */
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
    public final exerType8.RecordClickListener owner;
    public RecordScoreCallback(exerType8.RecordClickListener owner, String baseName, String wavName) {
        this.owner = owner;
        this.baseName = baseName;
        this.wavName = wavName;
    }

    @Override
    public void onTaskDone() {
        // Returns before touching files or state when the activity is finishing or the exercise is
        // destroyed; no wav is written and recordState keeps its old value.
        if (owner.exercise.activity.isFinishing() || owner.exercise.destroyed) return;

        // 合成 wav
        String pcmFile = baseName + "_out.pcm";
        // Both names derive from baseName: for example baseName /a/r1 reads /a/r1_out.pcm and
        // writes /a/r1.wav.
        String wavFile = baseName  + ".wav";
        ScoreUtil.pcmToWav(pcmFile, wavFile, true);

        // State 2 and the cleared flags are set whether or not the conversion produced a file.
        owner.exercise.recordState = 2;
        owner.exercise.recording = false;
        owner.exercise.recordStarted = false;

        // 调用评测系统返回评分
        if (FileUtils.exists(wavFile)) {
            // The evaluator gets the English word text, wavName as its label, the wav path and the
            // current exercise id; its result goes to a new inner ScoreCallback of the exercise.
            new SpeechEvaluator(
                    owner.exercise.wordEnText.getText().toString(), wavName, wavFile, owner.exercise.currentExercise.id, "pcm", owner.exercise.new ScoreCallback()
            );

            // 播放录音
            owner.exercise.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the activity can finish between posting this step and
                    // running it.
                    if (owner.exercise.activity.isFinishing() || owner.exercise.destroyed) return;

                    owner.exercise.llScore.setVisibility(View.VISIBLE);
                    owner.exercise.pb1.setVisibility(View.VISIBLE);
                    owner.exercise.commentText.setVisibility(View.INVISIBLE);
                    owner.exercise.scoreText.setText("正在评分，请稍候...");
                    owner.exercise.recordState = 3;
                    owner.exercise.tvRemiss.setText("正在播放您的录音。");
                    if (owner.exercise.mediaPlayer.isPlaying()) owner.exercise.mediaPlayer.stop();
                    // reset returns the player to the idle state, which setDataSource requires
                    // after any earlier playback.
                    owner.exercise.mediaPlayer.reset();
                    try {
                        owner.exercise.mediaPlayer.setDataSource(wavFile);
                        owner.exercise.mediaPlayer.prepare();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                    if (!owner.exercise.mediaPlayer.isPlaying()) {
                        owner.exercise.lastClickedId = R.id.tvPlayrecordText;
                        owner.exercise.mediaPlayer.start();
                    }
                }
            });
        }
    }
}
