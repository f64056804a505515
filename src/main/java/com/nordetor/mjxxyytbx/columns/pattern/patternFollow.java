/*
 * Runs sentence follow-reading for the current unit: a list of its pattern sentences, each with a
 * video, a reference sound and the reader's own take. onViewCreated loads the text and playback
 * settings from the "YSMJFiles" preferences, builds one Sentence per PatternItem and selects the
 * unit's StudyingIndex. One MediaPlayer serves every sound, and recordState is shared by the list,
 * the record and play buttons and the completion listener, so taps cannot cut into a recording.
 * RecordClickListener starts a timed take on the shared TaskRunner, stopRecording ends it,
 * ScoreCallback stores each sentence's score, and SettingsClickListener applies dialog changes to
 * the fields in memory.
 */
package com.nordetor.mjxxyytbx.columns.pattern;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.common.core.model.PatternItem;
import app.core.main.base.BaseFragment;
import app.study.core.columns.pattern.FollowRecordTask;
import app.study.core.columns.pattern.VideoSettingsDialog;
import app.util.SpeechEvaluator;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.userdata.BookInfo;
import com.nordetor.mjxxyytbx.utilitis.BaseActivity;
import com.nordetor.mjxxyytbx.utilitis.CustomVideoView;

import java.io.File;
import java.util.ArrayList;

/**
 * Follow-read of the unit's sentence patterns: the chosen sentence's video, the sentences (shown in
 * English, Chinese or both), a sentence's sound on a tap, and per sentence a recording that
 * FollowRecordTask turns into a WAV, has scored and plays back. The play settings come from
 * VideoSettingsDialog and are kept in the preferences.
 */
public class patternFollow extends BaseFragment {
    /**
     * Captured when the fragment is constructed, from the book's current unit.
     */
    public final BookInfo.UnitInfo currentUnit = MainApp.currentBook.currentUnit;
    public final ArrayList<Sentence> sentences = new ArrayList<>();
    /** 0 idle, 1 recording, 2 finishing the recording, 3 playing. */
    public int recordState;
    /**
     * currentIndex is the highlighted, playing sentence; recordIndex is the sentence the last take
     * was started on.
     */
    public int currentIndex, recordIndex;
    /**
     * True while a reference sound plays; only its completion chains on through afterSentence.
     */
    public boolean playingOriginal;
    public TextView recordText, scoreText, playText;
    public ImageView recordImage, playImage;
    public View scoreLayout;
    public MediaPlayer mediaPlayer;
    public CustomVideoView videoView;
    public TaskRunner recorder;
    public CountDownTimer recordTimer;
    public SentenceAdapter adapter;
    public String cacheDir;
    /**
     * textMode 0 shows English with the Chinese below, and 2 shows the Chinese as the main text;
     * completeMode 1 makes playback loop.
     */
    public int textMode, completeMode;
    /**
     * With originalSound off, select plays the reader's own take whenever one exists; continueText
     * moves on to the next sentence after each one.
     */
    public boolean originalSound, continueText;

    public class Sentence {
        public PatternItem item;
        /**
         * score stays "" until a result arrives; the adapter and select both test it with isEmpty.
         */
        public String content, translation, evalType, score = "";
        public int scoreMode = 1;
    }

    /** The owner that FollowRecordTask reports to. */
    public class RecordListener {
        public final patternFollow outer = patternFollow.this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "PatternFollow";
        return inflater.inflate(R.layout.fragment_patternfollow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(currentUnit.unitname, "句型跟读");
        // The defaults are text mode 0, complete mode 0, original sound on and read-on off.
        SharedPreferences sp = mainActivity.getApplicationContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        textMode = sp.getInt("PatternShowTextMode", 0);
        completeMode = sp.getInt("PatternCompleteMode", 0);
        originalSound = sp.getBoolean("PatternOriginalSound", true);
        continueText = sp.getBoolean("PatternReadTextContinue", false);
        cacheDir = MainApp.filesPath + "/book" + MainApp.currentBook.bookId + "/pattern/";
        // One folder holds both the cached reference sounds and the takes.
        new File(cacheDir).mkdirs();
        for (PatternItem item : currentUnit.m_patternlist) {
            Sentence s = new Sentence();
            s.item = item;
            s.content = item.sentence;
            s.translation = item.translation;
            s.evalType = item.evalType;
            sentences.add(s);
        }
        currentIndex = currentUnit.StudyingIndex;
        recordText = rootView.findViewById(R.id.tvRecordText);
        recordImage = rootView.findViewById(R.id.ivRecord);
        recordImage.setImageLevel(1);
        playText = rootView.findViewById(R.id.tvPlayText);
        playImage = rootView.findViewById(R.id.ivPlay);
        scoreLayout = rootView.findViewById(R.id.llScore);
        scoreText = rootView.findViewById(R.id.tvScore);
        videoView = rootView.findViewById(R.id.vvVideo);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Any completion returns to idle, but only a reference sound leads to the next
                // sentence.
                if (destroyed) return;
                recordState = 0;
                playText.setText("播放录音");
                if (playingOriginal) afterSentence();
            }
        });
        ListView list = rootView.findViewById(R.id.lvSentence);
        adapter = new SentenceAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // List taps are ignored while recording or finishing a take.
                if (recordState == 1 || recordState == 2) return;
                select(position);
            }
        });
        rootView.findViewById(R.id.llRecord).setOnClickListener(new RecordClickListener());
        rootView.findViewById(R.id.llPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while playing stops the sound; while idle it tries the current sentence's
                // take and says "无录音" if there is none; in states 1 and 2 it does nothing.
                if (recordState == 3) {
                    stopPlaying();
                } else if (recordState == 0 && !play(takePath(currentIndex) + ".wav", false)) {
                    playText.setText("无录音");
                }
            }
        });
        rootView.findViewById(R.id.ivSettings).setOnClickListener(new SettingsClickListener());
        select(currentIndex);
    }

    /** Makes a sentence current: its video (when it has one) and its sound. */
    public void select(int index) {
        currentIndex = index;
        PatternItem item = sentences.get(index).item;
        // The video changes only for sentences that have one; a non-empty cached copy named
        // bookId_videoFile is preferred over videoUrl.
        if (item.videoFile != null && !item.videoFile.isEmpty()) {
            File cached = new File(MainApp.videoCachePath + MainApp.currentBook.bookId + "_" + item.videoFile);
            videoView.setVideoPath(cached.length() > 0 ? cached.getPath() : item.videoUrl);
            videoView.start();
        }
        String audioPath = cacheDir + item.audioFile;
        boolean own = !originalSound && new File(takePath(index) + ".wav").length() > 0;
        // With original sound off and a take present, the take plays as non-original; otherwise
        // the cached reference sound plays, or audioUrl when the cache is missing or empty, marked
        // as original.
        play(own ? takePath(index) + ".wav" : new File(audioPath).length() > 0 ? audioPath : item.audioUrl, !own);
        scoreText.setText(sentences.get(index).score.isEmpty() ? "" : "得分：" + sentences.get(index).score);
        // refreshItems redraws every row, so the highlight follows currentIndex.
        refreshItems(index, index);
    }

    /** After a sentence's sound: the next one when reading on, else once more when looping. */
    public void afterSentence() {
        // With 5 sentences at index 4 and read-on set, completeMode 1 wraps to (4+1)%5 = 0, while
        // mode 0 stops; without read-on, mode 1 repeats index 4.
        if (continueText && (currentIndex + 1 < sentences.size() || completeMode == 1)) {
            select((currentIndex + 1) % sentences.size());
        } else if (!continueText && completeMode == 1) {
            select(currentIndex);
        }
    }

    public boolean play(String path, boolean original) {
        // Any path starting with "http" passes unchecked; a local path needs a non-empty file; a
        // rejection returns false and leaves the state as it was.
        if (path == null || path.isEmpty() || (!path.startsWith("http") && new File(path).length() <= 0)) return false;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // State and labels change only after start succeeds.
        playingOriginal = original;
        recordState = 3;
        playText.setText("点击停止");
        return true;
    }

    public void stopPlaying() {
        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        recordState = 0;
        playText.setText("播放录音");
    }

    /** The recording of a sentence, without extension (as patternMain names it). */
    public String takePath(int index) {
        // For user 42 and item 7 this is cacheDir + "42_7"; callers add ".wav".
        return cacheDir + MainApp.settings.userId + "_" + sentences.get(index).item.id;
    }

    public void refreshItems(int from, int to) {
        adapter.notifyDataSetChanged();
    }

    public class RecordClickListener implements View.OnClickListener, BaseActivity.PermissionCallback {
        @Override
        public void onClick(View v) {
            // State 1 stops the take, 0 or 3 requests the microphone (code 10), and state 2 is
            // ignored.
            if (recordState == 1) {
                stopRecording();
            } else if (recordState == 0 || recordState == 3) {
                mainActivity.requestPermission(10, this, Manifest.permission.RECORD_AUDIO);
            }
        }

        @Override
        public void onPermissionResult(int requestCode, int[] grantResults) {
            // A refusal or an empty result returns silently, with no message.
            if (destroyed || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            Sentence sentence = sentences.get(currentIndex);
            recordIndex = currentIndex;
            recordState = 1;
            playingOriginal = false;
            recordImage.setImageLevel(0);
            recordText.setText("点击停止");
            String path = takePath(currentIndex);
            recorder = TaskRunner.Holder.INSTANCE;
            recorder.prepare(path, new FollowRecordTask(new RecordListener(), path, sentence,
                    MainApp.settings.userId + "_" + sentence.item.id));
            // Allows content length / 12 + 2 seconds, using integer division: a 30-character
            // sentence gets 2 + 2 = 4 seconds before the timer stops the take.
            recordTimer = new CountDownTimer((sentence.content.length() / 12 + 2) * 1000L, 1000) {
                @Override
                public void onTick(long left) {
                }

                @Override
                public void onFinish() {
                    stopRecording();
                }
            };
            recordTimer.start();
            // The timer is already running when the recorder starts.
            recorder.start(null);
        }
    }

    public void stopRecording() {
        // Cancelling and clearing the timer keeps it from calling here again after a manual stop.
        if (recordTimer != null) recordTimer.cancel();
        recordTimer = null;
        // Only a take still in state 1 is stopped; recordState itself is not changed here, and a
        // repeated call just clears the references.
        if (recorder != null && recordState == 1) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        recorder = null;
    }

    /** The score of the sentence recorded at index (on the UI thread). */
    public class ScoreCallback implements SpeechEvaluator.EvaluateCallback {
        /**
         * Bound when created, so the score goes to the recorded sentence even after another one is
         * selected.
         */
        public final int index;

        public ScoreCallback(int index) {
            this.index = index;
        }

        @Override
        public void onResult(int resultCode, String totalScore, int stars, String comment) {
            if (destroyed) return;
            // null is stored as "" so the isEmpty checks keep working.
            sentences.get(index).score = totalScore == null ? "" : totalScore;
            // The score label changes only if that sentence is still current; its row is redrawn
            // either way.
            if (index == currentIndex) scoreText.setText("得分：" + totalScore);
            refreshItems(index, index);
        }
    }

    public class SettingsClickListener implements View.OnClickListener {
        public interface SettingsCallback extends VideoSettingsDialog.SettingsListener {
            void onSettingsChanged(int flag, int textMode, boolean originalSound, boolean continueText, int completeMode);
        }

        @Override
        public void onClick(View v) {
            VideoSettingsDialog settings = new VideoSettingsDialog(mainActivity, new SettingsCallback() {
                @Override
                public void onSettingsChanged(int flag, int text, boolean original, boolean goOn, int complete) {
                    // Only flag 1 applies the values, and they are not written back to the
                    // preferences here.
                    if (flag != 1) return;
                    textMode = text;
                    originalSound = original;
                    continueText = goOn;
                    completeMode = complete;
                    refreshItems(0, sentences.size() - 1);
                }
            }, textMode, originalSound, continueText, completeMode);
            // The dialog's view must be set before it is shown.
            settings.dialog.setContentView(settings.view);
            settings.dialog.show();
        }
    }

    public class SentenceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sentences.size();
        }

        @Override
        public Object getItem(int position) {
            return sentences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_videosection, parent, false);
            }
            Sentence s = sentences.get(position);
            String sub = textMode == 0 ? s.translation : "";
            // With textMode 0 the score follows the translation; otherwise trim removes the
            // leading spaces, leaving just "得分：90".
            if (!s.score.isEmpty()) sub = (sub + "  得分：" + s.score).trim();
            ((TextView) view.findViewById(R.id.tvSectionName)).setText(textMode == 2 ? s.translation : s.content);
            ((TextView) view.findViewById(R.id.tvSubName)).setText(sub);
            // The current sentence's row gets the accent colour.
            view.setBackgroundColor(getResources().getColor(position == currentIndex ? R.color.colorAccent : R.color.colorPrimary));
            return view;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recordTimer != null) recordTimer.cancel();
        // The recorder is non-null only between a take's start and stopRecording, so only a take
        // in progress is released.
        if (recorder != null) recorder.release();
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
