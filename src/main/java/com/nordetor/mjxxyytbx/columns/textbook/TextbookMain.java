/*
 * Shows a unit's text as timed sentences over one audio track, plays it with a seek bar, and
 * records and replays the learner's reading of one sentence. onViewCreated reads the saved
 * settings, wires the views and sends request 140; onResponse fills items, picks the cached audio
 * file or a proxy URL, and loads it. A single MediaPlayer plays both the text audio and takes, and
 * playingPath tells which is loaded. The progress runnable updates the bar every 100 ms, pauses at
 * stopAt and moves the highlight to the sentence being heard. While recorder is non-null, play,
 * seek, row taps and take playback are blocked until stopRecording clears it.
 */
package com.nordetor.mjxxyytbx.columns.textbook;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.common.core.model.ReadItem;
import app.core.main.base.ApiRequest;
import app.core.main.base.BaseFragment;
import app.textbook.dialog.TextSettingsDialog;
import app.textbook.dialog.TextbookRecordCallback;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The text of the current unit (request 140): its audio with a progress bar, its sentences as the
 * saved reading settings show them (TextSettingsDialog), and recording the chosen sentence, which
 * TextbookRecordCallback plays back and, in evaluate mode, has scored.
 */
public class TextbookMain extends BaseFragment {
    /** The unit whose text is read; its _id goes to the evaluator. */
    public BookInfo.UnitInfo unit;
    /**
     * Filled only by onResponse; until the reply arrives it is empty, which keeps play and record
     * disabled.
     */
    public List<ReadItem> items = new ArrayList<>();
    /** 0 idle, 1 recording, 2 converting the take, 3 playing it. */
    public int recordState;
    /**
     * currentIndex is the chosen or playing sentence; maxProgress is the bar's span in ms, either
     * of the loaded sound or of a recording.
     */
    public int currentIndex, maxProgress;
    public boolean recording, recordFinished, readFinished, evaluateMode;
    public TextView tvCurrentTime, tvTotalTime, tvScore;
    public SeekBar sbProgress;
    /**
     * activeButton is the button whose icon pause() returns to level 1; only the take-playback
     * button is ever put here.
     */
    public ImageView ivPlay, ivRecord, ivPlayback, activeButton;
    public View layoutScore;
    public MediaPlayer player;
    /** Takes are recordDir + userId + "_" + recordName + ".wav". */
    public String recordDir, recordName, audioPath = "", playingPath = "";
    /** Where the sentence being played ends (ms); -1 plays on. */
    public long stopAt = -1;
    /** The reading settings, saved in YSMJFiles by TextSettingsDialog. */
    public int speed, readTime, showTextMode;
    /**
     * When originalSound is false, a row tap plays the learner's own take if one exists;
     * continueRead lets a row play on past its sentence.
     */
    public boolean originalSound, showDetail, continueRead;
    /**
     * Non-null exactly while a recording runs, from startRecording until stopRecording; the other
     * handlers test it as the recording flag.
     */
    public TaskRunner recorder;
    public CountDownTimer recordTimer;
    public TextAdapter adapter;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ends itself when the player stops or the view is destroyed; startPlay starts it again.
     */
    public final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (destroyed || !player.isPlaying()) return;
            int pos = player.getCurrentPosition();
            sbProgress.setProgress(pos);
            tvCurrentTime.setText(time(pos));
            // The sentence end has been reached; pause also removes any further runs.
            if (stopAt >= 0 && pos >= stopAt) {
                pause();
                return;
            }
            // Only for the text audio: the highlight follows the sentence with start <= pos < end,
            // e.g. pos 5300 selects a sentence spanning 5000–7000; a gap between sentences leaves
            // the highlight where it was.
            for (int i = 0; playingPath.equals(audioPath) && i < items.size(); i++) {
                if (i != currentIndex && pos >= items.get(i).startTime && pos < items.get(i).endTime) {
                    currentIndex = i;
                    adapter.notifyDataSetChanged();
                }
            }
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "TextbookMain";
        return inflater.inflate(R.layout.fragment_textbookmain, container, false);
    }

    @Override
    public void onDestroyView() {
        // The recording is stopped first, so its timer and the shared recorder end before the
        // views and player go.
        stopRecording();
        super.onDestroyView();
        handler.removeCallbacks(progress);
        if (player != null) player.release();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unit = MainApp.currentBook.currentUnit;
        // Without a unit, the screen returns to the unit list and sets nothing up, which leaves
        // player null; this is why onDestroyView checks it.
        if (unit == null) {
            Toast.makeText(mainActivity, "单元信息出错。", Toast.LENGTH_SHORT).show();
            mainActivity.navController.navigate(R.id.id_textbookunit, null, null);
            return;
        }
        mainActivity.setBarTitles("课文详解", unit.unitname + " " + unit.unittitle);
        SharedPreferences prefs = mainActivity.getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        // Defaults: speed 10 plays at 1.0x, the read-after time is 3 s, and text mode 0 shows both
        // languages.
        speed = prefs.getInt("TextSpeed", 10);
        readTime = prefs.getInt("ReadTime", 3);
        showTextMode = prefs.getInt("ShowTextMode", 0);
        originalSound = prefs.getBoolean("OriginalSound", true);
        showDetail = prefs.getBoolean("ShowTextDetail", false);
        continueRead = prefs.getBoolean("ReadTextContinue", false);
        recordDir = MainApp.filesPath + "/record/";
        // Makes sure the take directory exists before anything is recorded into it.
        new File(recordDir).mkdirs();

        player = new MediaPlayer();
        tvCurrentTime = rootView.findViewById(R.id.tvCurrentTime);
        tvTotalTime = rootView.findViewById(R.id.tvTotalTime);
        tvScore = rootView.findViewById(R.id.tvScore);
        sbProgress = rootView.findViewById(R.id.sbProgress);
        layoutScore = rootView.findViewById(R.id.layoutScore);
        ivPlay = rootView.findViewById(R.id.ivPlay);
        ivRecord = rootView.findViewById(R.id.ivRecord);
        ivPlayback = rootView.findViewById(R.id.ivPlayback);
        ivRecord.setImageLevel(1);
        // Playback icon level 2 means no take exists, 1 a take exists, and 0 a take is playing.
        ivPlayback.setImageLevel(2);
        ivRecord.setOnClickListener(new RecordHandler());
        rootView.findViewById(R.id.btSettings).setOnClickListener(new SettingsClick());
        ((CheckBox) rootView.findViewById(R.id.cbEvaluate)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                evaluateMode = checked;
            }
        });
        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    pause();
                } else if (!items.isEmpty() && recorder == null) {
                    if (!playingPath.equals(audioPath)) load(audioPath);
                    stopAt = -1;
                    startPlay(player.getCurrentPosition());
                }
            }
        });
        ivPlayback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the current sentence's take from its start; activeButton lets pause()
                // reset this icon later.
                if (recorder == null && new File(takePath(currentIndex)).isFile()) {
                    load(takePath(currentIndex));
                    activeButton = ivPlayback;
                    ivPlayback.setImageLevel(0);
                    stopAt = -1;
                    startPlay(0);
                }
            }
        });
        adapter = new TextAdapter();
        ListView list = rootView.findViewById(R.id.lvText);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                if (recorder != null) return;
                currentIndex = position;
                adapter.notifyDataSetChanged();
                layoutScore.setVisibility(View.GONE);
                boolean ownTake = new File(takePath(position)).isFile();
                // The playback icon shows whether this sentence has a take.
                ivPlayback.setImageLevel(ownTake ? 1 : 2);
                if (!originalSound && ownTake) {
                    load(takePath(position));
                    stopAt = -1;
                    startPlay(0);
                } else {
                    if (!playingPath.equals(audioPath)) load(audioPath);
                    // With continueRead the audio plays on; otherwise a sentence spanning
                    // 4000–6500 starts at 4000 and pauses at 6500.
                    stopAt = continueRead ? -1 : items.get(position).endTime;
                    startPlay(computeStart(position, 0));
                }
            }
        });
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only drags by the user seek, and never while recording, when the bar shows the
                // recording time instead.
                if (fromUser && recorder == null) player.seekTo(value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) return;
                pause();
                // The bar is pushed to its end because the last 100 ms tick may have stopped short
                // of it.
                sbProgress.setProgress(sbProgress.getMax());
                tvCurrentTime.setText(tvTotalTime.getText());
                // The end of a take returns state 3 to idle.
                if (recordState == 3) recordState = 0;
            }
        });
        // The reply is handled in onResponse.
        new ApiRequest(mainActivity).request("140", String.valueOf(unit._id));
    }

    /** Reply 140: [audio file, audio URL, rows [english, chinese, start ms, end ms]]. */
    @Override
    public void onResponse(int code, String key, JSONArray data, String status, byte[] bytes) {
        // Replies to other requests are ignored here.
        if (code != 140) return;
        if (data == null) {
            Toast.makeText(mainActivity, "课文加载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray rows = data.optJSONArray(2);
        // Missing rows leave items empty, so play and record stay disabled.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            ReadItem item = new ReadItem();
            item.content = rows.optJSONArray(i).optString(0);
            item.translation = rows.optJSONArray(i).optString(1);
            item.startTime = rows.optJSONArray(i).optInt(2);
            item.endTime = rows.optJSONArray(i).optInt(3);
            items.add(item);
        }
        // The cached copy is videoCachePath + bookId + "_" + file name; if it is absent or empty,
        // the audio streams through the local proxy instead.
        audioPath = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + data.optString(0);
        File file = new File(audioPath);
        if (!file.exists() || file.length() <= 0) {
            audioPath = MainApp.getProxyServer().getProxyUrl(data.optString(1) + "&filename=" + data.optString(0));
        }
        // Loaded at once so that the bar and total time show the track's length before any play.
        load(audioPath);
        adapter.notifyDataSetChanged();
    }

    public String takePath(int index) {
        // The same name startRecording builds, e.g. user 7, unit 40 and sentence 2 give
        // 7_40_2.wav.
        return recordDir + MainApp.settings.userId + "_" + unit._id + "_" + index + ".wav";
    }

    public static String time(long ms) {
        // E.g. 125300 ms gives 02:05; minutes are not wrapped into hours, so 3725000 ms gives
        // 62:05.
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    /** Loads a sound into the player; the bar then spans it. */
    public void load(String path) {
        // reset first lets the player be loaded again from any state.
        player.reset();
        playingPath = path;
        try {
            player.setDataSource(path);
            player.prepare();
            maxProgress = player.getDuration();
        } catch (IOException | IllegalStateException e) {
            // A sound that can't be prepared leaves a bar of zero length, but playingPath still
            // names it.
            maxProgress = 0;
        }
        sbProgress.setMax(maxProgress);
        sbProgress.setProgress(0);
        tvTotalTime.setText(time(maxProgress));
        tvCurrentTime.setText(time(0));
    }

    /** Where to start: a sentence's start plus offset in the text's audio, the offset in a take. */
    public long computeStart(int index, int offset) {
        // Sentence times apply only to the text audio: with a start of 4000 and offset 0 this
        // gives 4000 in the text and 0 in a take.
        return playingPath.equals(audioPath) && index < items.size() ? items.get(index).startTime + offset : offset;
    }

    /** Plays the loaded sound from position at the set speed. */
    public void startPlay(long position) {
        player.seekTo((int) position);
        player.start();
        try {
            // speed is in tenths, so 8 plays at 0.8x; a RuntimeException from the player is
            // printed and playback goes on without the new speed.
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed / 10f));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        ivPlay.setImageResource(R.drawable.ic_bottom_pause);
        // Removing before posting keeps a single progress loop running.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    public void pause() {
        if (player.isPlaying()) player.pause();
        handler.removeCallbacks(progress);
        ivPlay.setImageResource(R.drawable.ic_bottom_play);
        // Only the take-playback icon is reset here; the main play icon is set just above.
        if (activeButton != null) {
            activeButton.setImageLevel(1);
            activeButton = null;
        }
    }

    /** Records the chosen sentence for its length plus the read-after time. */
    public void startRecording(RecordHandler owner) {
        pause();
        recordName = unit._id + "_" + currentIndex;
        String base = recordDir + MainApp.settings.userId + "_" + recordName;
        recording = true;
        // recorder, set below, is what the other handlers test; recordState and recording are set
        // here alongside it.
        recordState = 1;
        stopAt = -1;
        ivRecord.setImageLevel(0);
        layoutScore.setVisibility(View.GONE);
        recorder = TaskRunner.Holder.INSTANCE;
        recorder.prepare(base, new TextbookRecordCallback(owner, base, MainApp.settings.userId + "_" + recordName));
        recorder.start(null);
        // The sentence length plus readTime seconds: a 2500 ms sentence with readTime 3 records
        // for 5500 ms.
        final int total = items.get(currentIndex).endTime - items.get(currentIndex).startTime + readTime * 1000;
        maxProgress = total;
        sbProgress.setMax(total);
        sbProgress.setProgress(0);
        tvTotalTime.setText(time(total));
        // Ticks every 100 ms to show the elapsed time on the bar and clock; when it runs out, the
        // recording stops on its own.
        recordTimer = new CountDownTimer(total, 100) {
            @Override
            public void onTick(long left) {
                sbProgress.setProgress((int) (total - left));
                tvCurrentTime.setText(time(total - left));
            }

            @Override
            public void onFinish() {
                stopRecording();
            }
        }.start();
    }

    public void stopRecording() {
        // Nothing happens when no recording runs, so onDestroyView can call it every time.
        if (recorder == null) return;
        recordTimer.cancel();
        try {
            // An IllegalStateException from the runner is printed and the cleanup goes on.
            recorder.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Clearing recorder lets play, seek, row taps and take playback work again.
        recorder = null;
        ivRecord.setImageLevel(1);
    }

    /** The record button: records the chosen sentence, or stops the recording under way. */
    public class RecordHandler implements View.OnClickListener {
        public final TextbookMain outer = TextbookMain.this;

        @Override
        public void onClick(View v) {
            if (recorder != null) {
                stopRecording();
                return;
            }
            if (items.isEmpty()) return;
            // The answer may arrive after the view is gone, hence the destroyed check before
            // anything is touched.
            mainActivity.requestPermission(2, new BaseActivity.PermissionCallback() {
                @Override
                public void onPermissionResult(int requestCode, int[] grantResults) {
                    if (destroyed) return;
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startRecording(RecordHandler.this);
                    } else {
                        Toast.makeText(mainActivity, "请允许使用麦克风后再录音", Toast.LENGTH_SHORT).show();
                    }
                }
            }, Manifest.permission.RECORD_AUDIO);
        }
    }

    /** Shows the score of the take of items.get(currentIndex) (TextbookRecordCallback passes no item). */
    public class ScoreCallback implements SpeechEvaluator.EvaluateCallback {
        public ScoreCallback(ReadItem item) {
        }

        @Override
        public void onResult(int resultCode, String score, int stars, String comment) {
            if (destroyed) return;
            layoutScore.setVisibility(View.VISIBLE);
            // A successful score shows as the number with a suffix; on failure, the evaluator's
            // comment takes its place.
            tvScore.setText(resultCode == 0 ? score + "分" : comment);
        }
    }

    /** The settings button: shows TextSettingsDialog with the current settings. */
    public class SettingsClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            TextSettingsDialog settings = new TextSettingsDialog(mainActivity, new SettingsResult(), speed, readTime,
                    showTextMode, originalSound, showDetail, continueRead);
            settings.dialog.setContentView(settings.view);
            settings.dialog.show();
            // The dialog spans 88% of the screen width, and its height fits its content.
            settings.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        /** The dialog's answer: code 1 with the saved settings, 0 when cancelled. */
        public class SettingsResult implements TextSettingsDialog.OnSettingsChangeListener {
            public void onSettingsChanged(int code, int newSpeed, int newReadTime, int newTextMode, boolean newOriginalSound,
                                          boolean newShowDetail, boolean newContinueRead) {
                // Any code other than 1 keeps every current setting.
                if (code != 1) return;
                speed = newSpeed;
                readTime = newReadTime;
                showTextMode = newTextMode;
                originalSound = newOriginalSound;
                showDetail = newShowDetail;
                continueRead = newContinueRead;
                // Redrawing applies the new text mode; the new speed takes effect at the next
                // startPlay.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads items, currentIndex and showTextMode directly, so notifyDataSetChanged is needed after
     * changing any of them.
     */
    public class TextAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /** Text mode 1 shows the English, 2 the Chinese, any other both; the chosen sentence is marked. */
        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A row handed back by the list is reused; otherwise a new one is inflated.
            if (row == null) row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_textbook_sentence, parent, false);
            TextView en = row.findViewById(R.id.tvEn);
            TextView zh = row.findViewById(R.id.tvZh);
            en.setText(items.get(position).content);
            zh.setText(items.get(position).translation);
            en.setVisibility(showTextMode == 2 ? View.GONE : View.VISIBLE);
            zh.setVisibility(showTextMode == 1 ? View.GONE : View.VISIBLE);
            // The chosen sentence is drawn in the accent colour, all others in the dark text
            // colour.
            en.setTextColor(getResources().getColor(position == currentIndex ? R.color.colorAccent : R.color.colorTextDark));
            return row;
        }
    }
}
