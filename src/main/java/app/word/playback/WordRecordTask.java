/*
 * Called when a word recording task finishes on the word reading page. Unless the page is
 * finishing or destroyed, it converts the PCM capture to WAV and marks the take as recorded (state
 * 2), not yet scored and not yet played out. If the WAV exists, it starts scoring it against the
 * shown word under the given label. It also posts playback of the take on the UI thread (state 3).
 * State, flags, views and the audio player are all those of owner.outer.
 */
package app.word.playback;

import app.common.FileUtils;
import app.audio.ScoreUtil;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.word.WordRead;

import java.io.IOException;

/**
 * 单词记录任务类
 * 执行录音评分任务
 */
public class WordRecordTask implements TaskRunner.TaskCallback {
    /**
     * 所属的词录页面
     */
    public final WordRead.RecordClickListener owner;

    /**
     * 基名
     */
    public final String baseName;
    /**
     * 评分标签（用户ID_单词ID）
     */
    public final String label;

    /**
     * 构造方法
     * @param owner 所属的词录页面
     * @param baseName 基名
     * @param label 评分标签（用户ID_单词ID）
     */
    public WordRecordTask(final WordRead.RecordClickListener owner, final String baseName, final String label) {
        this.owner = owner;
        this.baseName = baseName;
        this.label = label;
    }

    @Override
    public void onTaskDone() {
        // The page may have closed while the task ran. The same check is repeated inside the
        // posted Runnable because that Runnable runs later.
        if (!owner.outer.activity.isFinishing() && !owner.outer.destroyed) {
            String pcmName = baseName + "_out.pcm";
            // 执行录音评分的输出文件
            final String wavName = baseName + ".wav";
            // The names follow baseName: "w1" reads "w1_out.pcm" and writes "w1.wav".
            ScoreUtil.pcmToWav(pcmName, wavName, true);
            owner.outer.recordState = 2;
            // Both flags are cleared for the new take before scoring and playback start.
            owner.outer.scored = false;
            owner.outer.playbackFinished = false;
            // With no WAV, nothing more happens here and recordState stays at 2.
            if (FileUtils.exists(wavName)) {
                new SpeechEvaluator(owner.outer.wordText.getText().toString(), label, wavName, owner.outer.unitInfo._id, "pcm", owner.outer.new RecordScoreCallback());
                // 播放录音
                owner.outer.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!owner.outer.activity.isFinishing() && !owner.outer.destroyed) {
                            owner.outer.recordState = 3;
                            owner.outer.recordHintText.setText("正在播放您的录音。");
                            // The same player may still be playing a word or an earlier take, so
                            // it is stopped and reset before the new source is set.
                            if (owner.outer.audioPlayer.isPlaying()) {
                                owner.outer.audioPlayer.stop();
                            }
                            owner.outer.audioPlayer.reset();
                            try {
                                owner.outer.audioPlayer.setDataSource(wavName);
                                owner.outer.audioPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Nothing plays: the page takes taps again, as after playback.
                                owner.outer.recordState = 0;
                                owner.outer.playbackFinished = true;
                                return;
                            }
                            // lastAudioId is set to the play-record text view's id just before
                            // playback starts.
                            if (!owner.outer.audioPlayer.isPlaying()) {
                                owner.outer.lastAudioId = R.id.tvPlayrecordText;
                                owner.outer.audioPlayer.start();
                            }
                        }
                    }
                });
            }
        }
    }
}
