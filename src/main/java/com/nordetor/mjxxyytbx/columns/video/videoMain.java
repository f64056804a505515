/*
 * Extends songMain's sentence player to a video. It loads four settings from the "YSMJFiles"
 * preferences before songMain's setup runs. It then relabels the more button as settings, gives
 * the record area its own listener so takes go through RecordAndPlayTask, and takes over the end
 * of the video. A tapped sentence plays either the original, optionally running on to the last
 * sentence, or the user's own take. The settings dialog reports back through onSettingsChanged,
 * which redraws the sentences.
 */
package com.nordetor.mjxxyytbx.columns.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.TaskRunner;
import app.video.ui.RecordAndPlayTask;
import app.video.ui.VideoSettingsDialog;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.application.MainApp;
import com.nordetor.mjxxyytbx.columns.song.songMain;
import com.nordetor.mjxxyytbx.userdata.BookInfo;

import java.io.File;

/**
 * A video of VideoList read sentence by sentence: songMain's sentences and recording, whose take
 * RecordAndPlayTask plays after the original sentence, with the settings of VideoSettingsDialog
 * (text shown, original or own voice, continuous reading, what follows the end of the video).
 */
public class videoMain extends songMain implements VideoSettingsDialog.VideoSettingsListener {
    public TextView recordText, playRecordText, scoreText;
    public ImageView recordImage, playRecordImage;
    public View scoreLayout;
    public BookInfo.UnitInfo unitInfo;
    /** The sentence whose take is being scored. */
    public int recordIndex;
    public int onCompleteMode;
    public boolean originalSound, continueReading;

    /**
     * A copy of one sentence's score mode and text, handed to RecordAndPlayTask.
     */
    public static class SentenceItem {
        public int scoreMode;
        public String text;
    }

    /** The record button; RecordAndPlayTask reaches the screen through it. */
    public class RecordClickListener extends RecordHandler {
        /**
         * Exposes the enclosing fragment as a public field.
         */
        public final videoMain outer = videoMain.this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "VideoMain";
        return inflater.inflate(R.layout.fragment_songmain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        unitInfo = MainApp.currentBook.currentUnit;
        // Read before super.onViewCreated, so the values are in place while songMain sets up the
        // page. The defaults are text mode 0, stop at the end, original sound and no continuous
        // reading.
        SharedPreferences sp = requireContext().getSharedPreferences("YSMJFiles", Context.MODE_PRIVATE);
        textMode = sp.getInt("VideoShowTextMode", 0);
        onCompleteMode = sp.getInt("OnCompleteMode", 0);
        originalSound = sp.getBoolean("VideoOriginalSound", true);
        continueReading = sp.getBoolean("VideoReadTextContinue", false);
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles(getString(R.string.song_videos), null);
        // Aliases of songMain's record, play and score views under this class's names.
        recordText = tvRecord;
        recordImage = ivRecord;
        playRecordText = tvPlay;
        playRecordImage = ivPlay;
        scoreText = tvScore;
        scoreLayout = layoutScore;
        tvMore.setText(R.string.song_settings);
        // This replaces the click listener songMain may have put on llRecord, so recording starts
        // through RecordClickListener.
        view.findViewById(R.id.llRecord).setOnClickListener(new RecordClickListener());
        // Completion is routed to this class's onCompletion, which adds the end-of-video modes.
        videoView.setOnCompletionListener(this);
    }

    @Override
    public TaskRunner.TaskCallback newRecordCallback(RecordHandler owner, String base, Sentence sentence, String label) {
        // Captured when the take starts, so scoring refers to that sentence even if currentIndex
        // moves on.
        recordIndex = currentIndex;
        SentenceItem item = new SentenceItem();
        item.scoreMode = sentence.scoreMode;
        item.text = sentence.content;
        // owner must be a RecordClickListener, like the one set on llRecord; any other
        // RecordHandler makes the cast throw.
        return new RecordAndPlayTask((RecordClickListener) owner, base, item, label);
    }

    /** A sentence plays in the original voice, or as the own take when that is chosen and made. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While recordState is 1, sentence taps are ignored.
        if (recordState == 1) {
            return;
        }
        // The own take plays only if it is chosen and its .wav exists for that sentence. The
        // current take is stopped, the index moves, and the play button's click path plays the
        // take.
        if (!originalSound && new File(recordBase(position) + ".wav").isFile()) {
            stopTake();
            currentIndex = position;
            onClick(ivPlay);
        } else {
            super.onItemClick(parent, view, position, id);
            if (continueReading) {
                // Plays from the tapped sentence to the last one: tapping sentence 2 of 8 gives
                // playRange(2, 7).
                playRange(position, sentences.size() - 1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvMore) {
            new VideoSettingsDialog(getContext(), this, textMode, originalSound, continueReading, onCompleteMode).show();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onSettingsChanged(int isOK, int textMode, boolean originalSound, boolean continueReading, int onCompleteMode) {
        // Only a confirmed dialog (isOK 1) applies its values; otherwise the current settings
        // stay.
        if (isOK == 1) {
            this.textMode = textMode;
            this.originalSound = originalSound;
            this.continueReading = continueReading;
            this.onCompleteMode = onCompleteMode;
            showSentences();
        }
    }

    /** The end of the video: 1 plays it again, 2 opens the next open video of the list, else stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // songMain's handling runs first. The user's take ending (recordPlayer), or a completion
        // after destruction, triggers no end-of-video mode.
        super.onCompletion(mp);
        if (mp == recordPlayer || destroyed) {
            return;
        }
        // Mode 2 needs a next row that exists and is open. At StudyingIndex 3 of 5 videos, next is
        // 4 and opens; at 4, next is 5, which is out of range, so playback stops.
        int next = unitInfo.StudyingIndex + 1;
        if (onCompleteMode == 1) {
            videoView.seekTo(0);
            videoView.start();
        } else if (onCompleteMode == 2 && next < unitInfo.m_songlist.size()
                && (int) unitInfo.m_songlist.get(next).get("UserType") > 0) {
            unitInfo.StudyingIndex = next;
            // Navigates to the same destination, which picks up the new StudyingIndex.
            mainActivity.navController.navigate(R.id.id_videomain, null, null);
        }
    }
}
