/*
 * Rhyme screen built on songMain: it takes songMain's video, sentences and recording and adds two
 * tabs, a lyrics text and a full-screen button. currentVideo picks the entry of AppState.videoList
 * at AppState.videoIndex, and newRecordCallback swaps in RhymeRecordCallback for recordings. The
 * full-screen film is started for request 11. When it returns, onActivityResult clears filmOpening
 * and resumes the video at the position the film sent back.
 */
package com.nordetor.mjxxyytbx.columns.rhyme;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.common.core.model.AppState;
import app.rhyme.click.FilmPlayClickListener;
import app.rhyme.click.RhymeRecordCallback;
import app.rhyme.click.RhymeTabOneListener;
import app.rhyme.click.RhymeTabTwoListener;
import app.util.TaskRunner;

import com.nordetor.mjxxyytbx.R;
import com.nordetor.mjxxyytbx.columns.song.songMain;

import java.util.HashMap;

/**
 * A rhyme of rhymeList: songMain's video and recording under two tabs, follow-read and lyrics,
 * with the film in full screen (FilmPlayOnActivity, request 11), which hands its position back.
 */
public class rhymeMain extends songMain {
    public TextView tvTabOne, tvTabTwo;
    public View layoutTabOne, layoutTabTwo;
    /** Set while the full-screen film is open, so that a second tap opens no second one. */
    public boolean filmOpening;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "RhymeMain";
        return inflater.inflate(R.layout.fragment_rhymemain, container, false);
    }

    @Override
    public HashMap<String, Object> currentVideo() {
        // AppState.videoIndex must lie within AppState.videoList.
        return AppState.videoList.get(AppState.videoIndex);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setBarTitles("经典童谣", AppState.videoName);
        tvTabOne = view.findViewById(R.id.tvTabOne);
        tvTabTwo = view.findViewById(R.id.tvTabTwo);
        layoutTabOne = view.findViewById(R.id.layoutTabOne);
        layoutTabTwo = view.findViewById(R.id.layoutTabTwo);
        tvTabOne.setOnClickListener(new RhymeTabOneListener(this));
        tvTabTwo.setOnClickListener(new RhymeTabTwoListener(this));
        tvMore.setText(R.string.song_fullscreen);
        tvMore.setOnClickListener(new FilmPlayClickListener(this, AppState.videoName));
        // Each sentence adds its text, a newline, its translation and a blank line, and trim drops
        // the trailing blank line; e.g. "A"/"甲" and "B"/"乙" become "A\n甲\n\nB\n乙".
        StringBuilder lyrics = new StringBuilder();
        for (Sentence s : sentences) {
            lyrics.append(s.content).append('\n').append(s.translation).append("\n\n");
        }
        ((TextView) view.findViewById(R.id.tvLyrics)).setText(lyrics.toString().trim());
    }

    @Override
    public TaskRunner.TaskCallback newRecordCallback(RecordHandler owner, String base, Sentence sentence, String label) {
        // Every recording made on this screen reports through RhymeRecordCallback with the owner,
        // base path, sentence and label it is given.
        return new RhymeRecordCallback(owner, base, sentence, label);
    }

    /** The film is closed: it may open again, and the video goes on where the film stopped. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            // Cleared whatever the result code, so a cancelled film can be opened again.
            filmOpening = false;
            if (data != null && videoView != null) {
                // A missing "time" extra restarts the video from 0.
                videoView.seekTo(data.getIntExtra("time", 0));
                videoView.start();
            }
        }
    }
}
