/*
 * Finishes a textbook recording: after conversion to WAV it either starts evaluation in
 * evaluateMode or marks the recording finished, and in both cases the take is played through the
 * page's main player. recordState goes to 2 here, then to 3 once playback is set up, or to 0 if
 * the WAV will not open; when no WAV exists nothing after the conversion runs. recordFinished and
 * readFinished are cleared first. The non-evaluating branch sets recordFinished and closes the
 * cycle itself only if readFinished is already true.
 */
package app.textbook.dialog;

import android.view.View;

import app.audio.ScoreUtil;
import app.common.FileUtils;
import app.common.core.model.ReadItem;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.textbook.TextbookMain;

import java.io.File;
import java.io.IOException;

public class TextbookRecordCallback implements TaskRunner.TaskCallback {
    // 引用外部类RecordHandler
    public final TextbookMain.RecordHandler owner;
    public final String baseName;
    public final String label;

    /**
     * 构造方法
     */
    public TextbookRecordCallback(TextbookMain.RecordHandler o, String basename, String lb) {
        owner = o;
        baseName = basename;
        label = lb;
    }

    /**
     * 回调方法
     */
    @Override
    public void onTaskDone() {
        if (owner.outer.destroyed) {
            return;
        }

        owner.outer.recordState = 2;
        // Both flags are cleared before this take's outcome is known, so values left from an
        // earlier take do not carry into this one.
        owner.outer.recordFinished = false;
        owner.outer.readFinished = false;

        owner.outer.hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.outer.destroyed) {
                    return;
                }

                // Copying the total time into the current-time label and moving the bar to
                // maxProgress marks the capture as complete.
                owner.outer.tvCurrentTime.setText(owner.outer.tvTotalTime.getText());
                owner.outer.sbProgress.setProgress(owner.outer.maxProgress);
            }
        });

        // 录音文件名
        String pcmpathname = baseName + "_out.pcm";
        String wavpathname = baseName + ".wav";
        ScoreUtil.pcmToWav(pcmpathname, wavpathname, true);
        if (FileUtils.exists(wavpathname)) {
            if (owner.outer.evaluateMode) {
                // The item at currentIndex supplies the reference text; the ScoreCallback is given
                // null rather than an index.
                ReadItem item = owner.outer.items.get(owner.outer.currentIndex);
                // 开始评分
                new SpeechEvaluator(item.content, label, wavpathname, owner.outer.unit._id, "pcm", owner.outer.new ScoreCallback(null));
            } else {
                owner.outer.recordFinished = true;

                // Only once reading has also finished: the record button goes back to level 1, and
                // playback is offered only if a saved recording file exists.
                if (owner.outer.readFinished) {
                    owner.outer.ivRecord.setImageLevel(1);
                    // With userId u1 and recordName p3 this is recordDir followed by u1_p3.wav.
                    String name = owner.outer.recordDir + MainApp.settings.userId + "_" + owner.outer.recordName + ".wav";
                    File current = new File(name);
                    // A zero-length file counts as no recording, so the playback button stays at
                    // level 0.
                    if (current.exists() && current.isFile() && current.length() > 0) {
                        owner.outer.ivPlayback.setImageLevel(1);
                    } else {
                        owner.outer.ivPlayback.setImageLevel(0);
                    }

                    // This idle state is overwritten with 3 when the playback runnable posted
                    // below runs.
                    owner.outer.recordState = 0;
                }
            }

            owner.outer.hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (owner.outer.destroyed) {
                        return;
                    }

                    owner.outer.recording = false;
                    owner.outer.recordState = 3;

                    if (owner.outer.evaluateMode) {
                        owner.outer.layoutScore.setVisibility(View.VISIBLE);
                        owner.outer.tvScore.setText("");
                    }

                    // 播放录音
                    if (owner.outer.player.isPlaying()) {
                        owner.outer.player.pause();
                        owner.outer.ivPlay.setImageResource(R.drawable.ic_bottom_play);
                    }
                    owner.outer.player.reset();
                    try {
                        // playingPath names the take before loading, so it holds this path even if
                        // prepare() then fails.
                        owner.outer.playingPath = wavpathname;
                        owner.outer.player.setDataSource(owner.outer.playingPath);
                        owner.outer.player.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The take cannot be played: back to idle, as at the end of a playback.
                        owner.outer.recordState = 0;
                        return;
                    }
                    // computeStart(0, 0) supplies the offset passed to startPlay; activeButton
                    // then becomes the playback button, shown at level 0.
                    long position = owner.outer.computeStart(0, 0);
                    owner.outer.startPlay(position);
                    owner.outer.activeButton = owner.outer.ivPlayback;
                    owner.outer.activeButton.setImageLevel(0);
                }
            });
        }
    }
}
