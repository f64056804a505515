/*
 * Plays a song video beside its script, split into timed sentences, and lets the learner record a
 * sentence and play the take back. onViewCreated parses the Script field into Sentence objects,
 * points the video at a proxy URL and starts rangeWatcher. rangeWatcher pauses the video once it
 * passes stopAt, so tapping a row plays just that sentence through playRange. recordState links
 * the buttons: RecordHandler sets 1 once the microphone is allowed, stopRecording sets 2, and
 * playing the take sets 3 until onCompletion returns it to 0. ScoreCallback drops results for a
 * sentence that is no longer current.
 */
package com.nordetor.mjxxyytbx.columns.song;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.audio.ScoreUtil;
import app.core.main.base.BaseFragment;
import app.song.record.SongRecordCallback;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;
import com.nordetor.mjxxyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A song of songList: its video (a tap plays or pauses it), its sentences from the script
 * (lines "startMs|endMs|English|Chinese"), a sentence played from the video, recorded, scored
 * and played back. rhymeMain and videoMain are the same screen for a rhyme and for a video.
 */
public class songMain extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        MediaPlayer.OnCompletionListener {
    /**
     * onClick reads its mediaPlayer field to tell whether a tap should pause or start the video.
     */
    public CustomVideoView videoView;
    public ListView sentenceList;
    public TextView tvRecord, tvPlay, tvScore, tvMore;
    public ImageView ivRecord, ivPlay;
    public View layoutScore;
    public ProgressBar pbRecord;
    /** Plays the takes; kept until the screen is destroyed. */
    public MediaPlayer recordPlayer;
    /** The current unit; its id goes with each take to the evaluator. */
    public BookInfo.UnitInfo unit;
    /**
     * The keys VideoName, Script, FileURL, FileName and VideoID are read through String.valueOf or
     * string concatenation, so a missing key gives the text "null" rather than an exception.
     */
    public HashMap<String, Object> video;
    /**
     * Rebuilt each time the view is created; its indices match the list rows and currentIndex.
     */
    public final ArrayList<Sentence> sentences = new ArrayList<>();
    /** 0 idle, 1 recording, 2 converting, 3 playing the take. */
    public int recordState;
    /**
     * currentIndex is the chosen row, 0 until a row is tapped; recordDuration is the countdown
     * length in ms; textMode picks which columns showSentences fills.
     */
    public int currentIndex, recordDuration, textMode;
    /** Where the video stops (ms), -1 when it plays on. */
    public int stopAt = -1;
    public CountDownTimer recordTimer;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs every 50 ms on the main thread for the whole life of the view, so a sentence end can be
     * overshot by up to about 50 ms; it always reschedules itself and stops only when
     * onDestroyView removes it.
     */
    public final Runnable rangeWatcher = new Runnable() {
        @Override
        public void run() {
            if (stopAt >= 0 && videoView.getCurrentPosition() >= stopAt) {
                // Cleared before pausing so that a later manual play is not stopped again at the
                // same point.
                stopAt = -1;
                videoView.pause();
            }
            handler.postDelayed(this, 50);
        }
    };

    /**
     * start and end are ms in the video; scoreMode is 1 when the English field has text and 0 when
     * it is empty.
     */
    public static class Sentence {
        public int scoreMode, start, end;
        public String content, translation;
    }

    /** Starts or stops the recording of the current sentence. */
    public class RecordHandler implements View.OnClickListener {
        public final songMain outer = songMain.this;

        @Override
        public void onClick(View v) {
            // A tap while recording stops it; in state 2 taps are ignored, and an empty script
            // leaves nothing to record.
            if (recordState == 1) {
                stopRecording();
            } else if (recordState != 2 && !sentences.isEmpty()) {
                // The answer comes later, so startRecording checks destroyed and recordState again
                // itself.
                hostActivity.requestPermission(1, new BaseActivity.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode, int[] results) {
                        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                            startRecording(RecordHandler.this);
                        } else {
                            Toast.makeText(hostActivity, R.string.song_no_mic, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, Manifest.permission.RECORD_AUDIO);
            }
        }
    }

    /** Shows the score of the take of sentence index while it is still the current one. */
    public class ScoreCallback implements SpeechEvaluator.EvaluateCallback {
        public final int index;

        public ScoreCallback(int index) {
            // Fixed when the take is sent, so the result can be matched against the row shown when
            // it returns.
            this.index = index;
        }

        @Override
        public void onResult(int resultCode, String score, int stars, String comment) {
            // The result arrives asynchronously; if the user has left or moved to another row, it
            // belongs to a take no longer shown and is dropped.
            if (destroyed || index != currentIndex) {
                return;
            }
            if (resultCode == 0) {
                // The score arrives as text and is rounded to a whole number, e.g. "87.6" shows as
                // 88.
                tvScore.setText(String.valueOf(Math.round(Float.parseFloat(score))));
            } else {
                // On failure the score area is hidden and the evaluator's comment is shown
                // instead.
                layoutScore.setVisibility(View.INVISIBLE);
                Toast.makeText(hostActivity, comment, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "SongMain";
        return inflater.inflate(R.layout.fragment_songmain, container, false);
    }

    /** The chosen row of songList. */
    public HashMap<String, Object> currentVideo() {
        // Reads the row at unit.StudyingIndex of unit.m_songlist.
        return unit.m_songlist.get(unit.StudyingIndex);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unit = MainApp.currentBook.currentUnit;
        video = currentVideo();
        mainActivity.setBarTitles("视频学习", String.valueOf(video.get("VideoName")));
        videoView = view.findViewById(R.id.videoView);
        sentenceList = view.findViewById(R.id.lvSentences);
        tvRecord = view.findViewById(R.id.tvRecord);
        ivRecord = view.findViewById(R.id.ivRecord);
        tvPlay = view.findViewById(R.id.tvPlay);
        ivPlay = view.findViewById(R.id.ivPlay);
        tvScore = view.findViewById(R.id.tvScore);
        layoutScore = view.findViewById(R.id.llScore);
        pbRecord = view.findViewById(R.id.pbRecord);
        tvMore = view.findViewById(R.id.tvMore);
        tvMore.setText(R.string.song_videos);
        tvMore.setOnClickListener(this);
        // Level 1 is the idle icon of the record and play buttons; level 0 is set while recording
        // or playing.
        ivRecord.setImageLevel(1);
        ivPlay.setImageLevel(1);
        view.findViewById(R.id.llRecord).setOnClickListener(new RecordHandler());
        view.findViewById(R.id.llPlay).setOnClickListener(this);
        // One player is reused for every take; its completion resets recordState through
        // onCompletion.
        recordPlayer = new MediaPlayer();
        recordPlayer.setOnCompletionListener(this);
        // Cleared so that recreating the view on the same fragment does not append the script
        // twice.
        sentences.clear();
        // Lines are split on CRLF, and a line without four fields is skipped; e.g.
        // "1200|3400|Hello there|…" gives start 1200 and end 3400.
        for (String line : String.valueOf(video.get("Script")).split("\r\n")) {
            // The limit of 4 keeps any further '|' inside the translation field.
            String[] f = line.split("\\|", 4);
            if (f.length == 4) {
                Sentence s = new Sentence();
                s.start = ScoreUtil.toInt(f[0], 0);
                s.end = ScoreUtil.toInt(f[1], 0);
                s.content = f[2];
                s.translation = f[3];
                s.scoreMode = s.content.isEmpty() ? 0 : 1;
                sentences.add(s);
            }
        }
        showSentences();
        sentenceList.setOnItemClickListener(this);
        String url = String.valueOf(video.get("FileURL"));
        // The file is streamed through the app's local proxy; filename is appended with '&', which
        // assumes FileURL already carries a query string.
        videoView.setVideoPath(MainApp.getProxyServer().getProxyUrl(url + "&filename=" + video.get("FileName")));
        videoView.setOnClickListener(this);
        handler.post(rangeWatcher);
    }

    /** The sentences in the text mode: 1 English, 2 Chinese, else both. */
    public void showSentences() {
        // Hiding a language puts an empty string in its column rather than dropping the key, so
        // every row still fills both TextViews; call this again after changing textMode.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (Sentence s : sentences) {
            HashMap<String, String> row = new HashMap<>();
            row.put("en", textMode == 2 ? "" : s.content);
            row.put("cn", textMode == 1 ? "" : s.translation);
            rows.add(row);
        }
        sentenceList.setAdapter(new SimpleAdapter(getContext(), rows, R.layout.item_song_sentence,
                new String[]{"en", "cn"}, new int[]{R.id.tvEn, R.id.tvCn}));
        // A new adapter clears the list's checked state, so the chosen row is marked again.
        sentenceList.setItemChecked(currentIndex, true);
    }

    /** Plays the video from the start of sentence from to the end of sentence to. */
    public void playRange(int from, int to) {
        // Both indices must be valid; a from below to plays a block of sentences, and rangeWatcher
        // pauses at the end of to.
        videoView.seekTo(sentences.get(from).start);
        stopAt = sentences.get(to).end;
        videoView.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row can't change mid-recording, because the take is tied to currentIndex.
        if (recordState == 1) {
            return;
        }
        currentIndex = position;
        // Any score on show belongs to the previous sentence.
        layoutScore.setVisibility(View.INVISIBLE);
        playRange(position, position);
    }

    /** The take of sentence index: base + "_out.pcm" is recorded, base + ".wav" is played. */
    public String recordBase(int index) {
        // E.g. user 7, VideoID 12 and index 3 give filesPath + "/record/7_12_3".
        return MainApp.filesPath + "/record/" + MainApp.settings.userId + "_" + video.get("VideoID") + "_" + index;
    }

    public TaskRunner.TaskCallback newRecordCallback(RecordHandler owner, String base, Sentence sentence, String label) {
        // The callback gets the RecordHandler, the file base, the sentence and the base's file
        // name without its directory.
        return new SongRecordCallback(owner, base, sentence, label);
    }

    public void startRecording(RecordHandler owner) {
        if (destroyed || recordState == 1) {
            return;
        }
        // A take still playing is stopped first, and the video is paused before the microphone
        // opens.
        stopTake();
        videoView.pause();
        Sentence s = sentences.get(currentIndex);
        String base = recordBase(currentIndex);
        TaskRunner recorder = TaskRunner.Holder.INSTANCE;
        // TaskRunner is a shared single instance; prepare must come before start.
        recorder.prepare(base, newRecordCallback(owner, base, s, new File(base).getName()));
        recorder.start(null);
        recordState = 1;
        // Twice the sentence length, with a 2 s floor: a 1500 ms sentence gets 3000 ms, and a 600
        // ms one gets 2000 ms.
        recordDuration = Math.max(2000, (s.end - s.start) * 2);
        tvRecord.setText("点击停止");
        ivRecord.setImageLevel(0);
        layoutScore.setVisibility(View.INVISIBLE);
        // Ticks every 100 ms to show the elapsed time on the bar; when it runs out, the recording
        // stops on its own.
        recordTimer = new CountDownTimer(recordDuration, 100) {
            @Override
            public void onTick(long left) {
                setRecordProgress(recordDuration - (int) left, recordDuration);
            }

            @Override
            public void onFinish() {
                stopRecording();
            }
        }.start();
    }

    public void stopRecording() {
        // Only state 1 is stopped, so a second call (a tap and the timer ending together) does
        // nothing.
        if (recordState != 1) {
            return;
        }
        recordTimer.cancel();
        // State 2 makes RecordHandler ignore taps while the take is converted.
        recordState = 2;
        TaskRunner.Holder.INSTANCE.stop();
    }

    public void setRecordProgress(int current, int total) {
        pbRecord.setMax(total);
        pbRecord.setProgress(current);
    }

    public void stopTake() {
        // Only while a take plays; onCompletion is called by hand because pausing does not fire
        // the completion listener.
        if (recordState == 3) {
            recordPlayer.pause();
            onCompletion(recordPlayer);
        }
    }

    @Override
    public void onClick(View v) {
        // One handler serves the video-list link, the video itself and the play-take button, told
        // apart by the view.
        if (v == tvMore) {
            mainActivity.dismissOverlays();
            mainActivity.navController.navigate(R.id.id_videolist, null, null);
        } else if (v == videoView) {
            // A manual tap clears the range, so the video plays on past the sentence.
            stopAt = -1;
            if (videoView.mediaPlayer.isPlaying()) {
                videoView.pause();
            } else {
                videoView.start();
            }
        } else if (recordState == 3) {
            stopTake();
        } else if (recordState == 0 && new File(recordBase(currentIndex) + ".wav").isFile()) {
            try {
                // reset is needed before setDataSource on a player that has already played.
                recordPlayer.reset();
                recordPlayer.setDataSource(recordBase(currentIndex) + ".wav");
                recordPlayer.prepare();
                recordPlayer.start();
                recordState = 3;
                tvPlay.setText("点击停止");
                ivPlay.setImageLevel(0);
            } catch (IOException e) {
                // If the file can't be opened, recordState stays 0 and the buttons keep their idle
                // look.
                e.printStackTrace();
            }
        }
    }

    /** The end of the take's playback. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the take player changes the record state.
        if (mp == recordPlayer) {
            recordState = 0;
            tvPlay.setText(R.string.song_play);
            ivPlay.setImageLevel(1);
        }
    }

    /** Another screen (the full-screen film) covers this one. */
    @Override
    public void onPause() {
        super.onPause();
        // Only the video is paused; rangeWatcher keeps polling.
        videoView.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the polling loop, which would otherwise keep touching a video view that is gone.
        handler.removeCallbacks(rangeWatcher);
        // A recording under way is dropped: the timer is cancelled so it can't call stopRecording
        // later, and the shared recorder is released.
        if (recordState == 1) {
            recordTimer.cancel();
            TaskRunner.Holder.INSTANCE.release();
        }
        recordPlayer.release();
    }
}
