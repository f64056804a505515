/*
 * Shows one word of the current picture book for reading aloud, and lets the reader record a take
 * of it, hear it back and see its score. onViewCreated clamps AppState.wordIndex into the list,
 * fills in the word, phonetic and meaning, and wires up the controls. A single MediaPlayer plays
 * both the word's audio and the recorded take, and its completion listener uses recordState to
 * tell which one ended. RecordClickListener asks for the microphone and runs the shared TaskRunner
 * recorder on basePath; a second tap stops it. ScoreCallback turns the result into text and
 * shields, and the navigation buttons lead back to the word list or on to the id_huibenwordwrite
 * destination.
 */
package com.nordetor.mjxxyytbx.columns.huiben;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.core.model.AppState;
import app.common.core.model.WordItem;
import app.core.main.base.BaseFragment;
import app.ui.huiben.RecordUploadTask;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reading aloud the word at AppState.wordIndex: its audio, a recording of the reader that is
 * played back and scored (RecordUploadTask, ScoreCallback), then on to spelling (hbWordWrite).
 */
public class hbWordRead extends BaseFragment {
    /**
     * Read from AppState when the fragment is constructed, so it is the list AppState held at that
     * moment; onViewCreated indexes it with AppState.wordIndex.
     */
    public final ArrayList<WordItem> wordList = AppState.wordList;
    public WordItem currentWord;
    public MediaPlayer player;
    public TextView wordText, tipText, scoreText;
    public ImageView audioIcon;
    public Button recordButton;
    /** 0 idle, 1 recording, 2 recording ended, 3 playing the take back. */
    public int recordState;
    /**
     * recording is set when a take starts; while it is set, the word audio and take playback taps
     * are ignored, and onDestroyView releases the shared recorder.
     */
    public boolean recording, recordStarted;
    /** The control whose sound is playing: ivAudio0 (the word) or rlPlayRecord (the take). */
    public int playingViewId;
    /**
     * Path without extension, one per word id; playback reads basePath + ".wav".
     */
    public String basePath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "HBWordRead";
        return inflater.inflate(R.layout.fragment_hbwordread, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(AppState.bookTitle, "绘本单词");
        // An out-of-range index falls back to the first word: with 5 words, an index of 7 or -1
        // becomes 0.
        if (AppState.wordIndex >= wordList.size() || AppState.wordIndex < 0) {
            AppState.wordIndex = 0;
        }
        currentWord = wordList.get(AppState.wordIndex);
        ((TextView) rootView.findViewById(R.id.tvTitle)).setText(String.format(Locale.CHINESE, "跟读单词（第%d/%d个）",
                AppState.wordIndex + 1, wordList.size()));
        wordText = rootView.findViewById(R.id.tvWorden);
        tipText = rootView.findViewById(R.id.tvTip);
        scoreText = rootView.findViewById(R.id.tvScore);
        audioIcon = rootView.findViewById(R.id.ivAudio0);
        recordButton = rootView.findViewById(R.id.rlRecord);
        wordText.setText(currentWord.word);
        ((TextView) rootView.findViewById(R.id.tvPhonetic)).setText(currentWord.phonetic);
        ((TextView) rootView.findViewById(R.id.tvWordcn)).setText(Html.fromHtml(currentWord.meaning.replace("|", "<br>")));
        // The shield row stays hidden until a score with resultCode 0 arrives.
        rootView.findViewById(R.id.llShield).setVisibility(View.INVISIBLE);
        basePath = MainApp.filesPath + "/record/hbword_" + currentWord.id;

        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (destroyed) return;
                // Level 1 is the idle speaker icon; play sets level 0 only for the word's own
                // audio.
                audioIcon.setImageLevel(1);
                // Only the end of a take's playback (state 3) resets the state and the tip; the
                // end of the word audio only restores the icon.
                if (recordState == 3) {
                    recordState = 0;
                    tipText.setText(R.string.hb_read_tip);
                }
                playingViewId = 0;
            }
        });
        audioIcon.setImageLevel(1);
        audioIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) return;
                // A non-empty cached copy named bookId_audioFile is preferred; a missing file has
                // length 0, so the code then streams audioUrl plus the file name through the proxy
                // server.
                String cached = MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + currentWord.audioFile;
                play(new File(cached).length() > 0 ? cached
                        : MainApp.getProxyServer().getProxyUrl(currentWord.audioUrl + "&filename=" + currentWord.audioFile), R.id.ivAudio0);
            }
        });
        recordButton.setOnClickListener(new RecordClickListener());
        rootView.findViewById(R.id.rlPlayRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until a non-empty take exists for this word.
                if (!recording && new File(basePath + ".wav").length() > 0) {
                    play(basePath + ".wav", R.id.rlPlayRecord);
                }
            }
        });
        View.OnClickListener nav = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.playClickSound();
                // btNxt goes to the writing page; btPre and ivBack both return to the word main
                // page.
                mainActivity.navController.navigate(v.getId() == R.id.btNxt ? R.id.id_huibenwordwrite : R.id.id_huibenwordmain, null, null);
            }
        };
        ((Button) rootView.findViewById(R.id.btPre)).setText("上一步");
        rootView.findViewById(R.id.btPre).setOnClickListener(nav);
        rootView.findViewById(R.id.btNxt).setOnClickListener(nav);
        rootView.findViewById(R.id.ivBack).setOnClickListener(nav);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The shared recorder is released only once a take has been started here; the player is
        // always released, so no sound outlives the view.
        if (recording) {
            TaskRunner.Holder.INSTANCE.release();
        }
        player.release();
    }

    /** Plays a file or URL; viewId tells which control it belongs to. */
    public void play(String source, int viewId) {
        // Stopping and resetting first puts the player back in a state that accepts a new data
        // source, whatever was playing before.
        if (player.isPlaying()) player.stop();
        player.reset();
        try {
            player.setDataSource(source);
            // prepare is synchronous, so a proxied URL blocks here until it is ready; on failure
            // only a toast appears and playingViewId keeps its old value.
            player.prepare();
            playingViewId = viewId;
            if (viewId == R.id.ivAudio0) audioIcon.setImageLevel(0);
            player.start();
        } catch (IOException | RuntimeException e) {
            Toast.makeText(mainActivity, "无法播放。", Toast.LENGTH_SHORT).show();
        }
    }

    /** First tap records (once the microphone is allowed), the second ends the take. */
    public class RecordClickListener implements View.OnClickListener, BaseActivity.PermissionCallback {
        public final hbWordRead reader = hbWordRead.this;

        @Override
        public void onClick(View v) {
            // The first tap only requests the permission (code 1); the take itself starts in
            // onPermissionResult.
            if (!recording) {
                mainActivity.requestPermission(1, this, Manifest.permission.RECORD_AUDIO);
                return;
            }
            recordButton.setText(R.string.hb_record);
            tipText.setText("正在评分…");
            try {
                // If stopping throws IllegalStateException, the page drops back to not recording,
                // so the next tap asks to record again.
                TaskRunner.Holder.INSTANCE.stop();
            } catch (IllegalStateException e) {
                recording = false;
            }
        }

        @Override
        public void onPermissionResult(int requestCode, int[] grantResults) {
            if (destroyed) return;
            // An empty result, as when the request is cancelled, counts as a refusal.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mainActivity, "没有录音权限，无法跟读。", Toast.LENGTH_SHORT).show();
                return;
            }
            // Stops the word audio so the take starts from silence.
            if (player.isPlaying()) player.stop();
            // Creates the record directory that holds basePath.
            new File(basePath).getParentFile().mkdirs();
            // The task key is userId_wordId; for example, user 42 and word 7 give "42_7".
            TaskRunner.Holder.INSTANCE.prepare(basePath, new RecordUploadTask(this, basePath, MainApp.settings.userId + "_" + currentWord.id));
            TaskRunner.Holder.INSTANCE.start(null);
            recording = recordStarted = true;
            recordState = 1;
            recordButton.setText(R.string.hb_stop);
            tipText.setText("正在录音，读完请点“停止”。");
            scoreText.setText("");
        }
    }

    /** The score of the take: text, comment and one shield per star. */
    public class ScoreCallback implements SpeechEvaluator.EvaluateCallback {
        @Override
        public void onResult(int resultCode, String score, int stars, String comment) {
            if (destroyed) return;
            // For example, score "85" with a comment shows "得分：85" followed by two spaces and the
            // comment.
            scoreText.setText(String.format(Locale.CHINESE, "得分：%s  %s", score, comment));
            int[] shields = {R.id.ivShield1, R.id.ivShield2, R.id.ivShield3, R.id.ivShield4, R.id.ivShield5};
            // With 3 stars, shields 1–3 get the full_d image and 4–5 get full_u.
            for (int i = 0; i < shields.length; i++) {
                ((ImageView) rootView.findViewById(shields[i])).setImageResource(i < stars ? R.drawable.ic_shield_full_d : R.drawable.ic_shield_full_u);
            }
            // The shields are shown only for resultCode 0; any other code hides them.
            rootView.findViewById(R.id.llShield).setVisibility(resultCode == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
